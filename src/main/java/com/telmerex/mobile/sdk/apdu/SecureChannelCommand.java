/*
 * Handles a tunneled secure-channel command. The body of the host APDU is decrypted with the
 * session's KeyCipher, verifyMac is checked against the host APDU, and the first decrypted byte
 * selects a sub-command. Sub-command 0 pushes data to the listener and polls the session's
 * outgoing data. Sub-commands 1, 2 and 3 start, extend and finish a multi-chunk transfer held in
 * the session's incoming buffer, and the collected bytes go to the listener at the end. The reply
 * echoes the sub-command, is zero-padded to the block size, encrypted, framed under command code 9
 * and closed with a MAC.
 */
package com.telmerex.mobile.sdk.apdu;

import java.io.ByteArrayOutputStream;
import com.telmerex.mobile.sdk.listener.ApduListener;
import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.card.CardTypes.CardState;

public class SecureChannelCommand extends BaseCommand
{
	public static byte[] secureChannel(CardSession cardSession, ApduListener apduListener, byte[] hostAPDU) throws ApduException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(24+195);
		
		int lengthByte = hostAPDU[0]&0xff;
		
		byte errorCode = 1;
			
		try 
		{
			// Only the three authenticated file states let the channel run. Any other state,
			// including a merely selected file, ends in the error reply.
			CardState currentChipState = cardSession.getState();
			
			// card must be in authenticated state
			if (currentChipState != CardState.eLC_State_file_rw_authenticated &&
					currentChipState != CardState.eLC_State_file_ro_authenticated &&
					currentChipState != CardState.eLC_State_file_wo_authenticated)
			{
				throw new ApduException((byte) 1);			
			}
				
			if (cardSession.getKeyCipher() == null)
				throw new ApduException((byte) 1);
			
			checkLengthRange(25, 
					233, 
					lengthByte,//actual length byte
					hostAPDU.length);//full APDU length
			
			// tunneled data without header and trailing MAC
			int tunneledLength = hostAPDU.length-10;
			
			byte[] tunneledAPDU = new byte[tunneledLength];
			
			System.arraycopy(hostAPDU, 2, tunneledAPDU, 0, tunneledAPDU.length);
			
			if (tunneledAPDU.length < 16)			
				throw new ApduException((byte) 1);
			
			tunneledAPDU = cardSession.getKeyCipher().decrypt(tunneledAPDU);
			
			if (!verifyMac(cardSession.getKeyCipher(), hostAPDU))
				throw new ApduException((byte) 1);

			int bytesAvailableFromTerminal = 0;
			int bytesToBeProcessedByApplet = 0;			
			byte[] responseData = null;
			byte status = 0;
			byte[] padding = new byte[0];			
			byte[] hostSentData = new byte[0];
			int payloadLength;			

			// The first decrypted byte is the sub-command and the second its data length, with the
			// data starting at index 2.
			switch (tunneledAPDU[0])
			{
				// push data to the applet
				case 0:
					
					bytesAvailableFromTerminal = tunneledAPDU[1]&0xff;					
					 
					// With a length of zero nothing is cleared or pushed, so this step only polls
					// whatever outgoing data the session already holds.
					if (bytesAvailableFromTerminal > 0)
					{
						if (bytesAvailableFromTerminal > 200)
						{
							throw new ApduException(WRONG_PARAMETER);
						}
						
						checkBounds(
								bytesAvailableFromTerminal+0x02, 
								tunneledLength);
					
						// Outgoing data is cleared before the listener sees the push, so the reply
						// read below holds only data queued after this point.
						cardSession.clearOutgoingData();
						
						// copy the data to push to applet
						hostSentData = new byte[bytesAvailableFromTerminal];
						System.arraycopy(tunneledAPDU, 2, hostSentData, 0, hostSentData.length);
						
						if (apduListener != null)
						{
							apduListener.onDataPushed(
									hostSentData, 
									cardSession.getSessionId(),
									cardSession.getCardContext());	
						}
					}
					
					responseData = cardSession.getOutgoingData(); 
					payloadLength = (short)responseData.length;	

					// Status -128 tells the host there was nothing to return; the reply still
					// carries the sub-command and a zero length.
					if (payloadLength == 0)
					{
						// no data available
						status = (byte) -128;
					}
					
					break;	
					
				// forward the collected data to the applet
				case 3:
					
					// Sub-commands 2 and 3 are accepted only while a transfer started by
					// sub-command 1 is active.
					if (!cardSession.isTransferActive())
						throw new ApduException((byte) 1);

					bytesToBeProcessedByApplet = tunneledAPDU[1]&0xff;
					
					if (bytesToBeProcessedByApplet > 210)
					{
						throw new ApduException(WRONG_PARAMETER);
					}
				
					// copies the validation data for the applet
					hostSentData = new byte[bytesToBeProcessedByApplet];
					System.arraycopy(tunneledAPDU,2,hostSentData, 0, hostSentData.length);
					
					cardSession.appendIncomingData(hostSentData);
								
					byte[] collectedData = cardSession.getIncomingData();
					
					if (apduListener == null)
					{
						throw new ApduException((byte) 1);
					}
					
					boolean success = apduListener.onDataForwarded(
							collectedData, 
							cardSession.getSessionId(),
							cardSession.getKeyRef(),
							cardSession.getCardContext());
						
					// On refusal the exception skips the reset below, so the transfer stays active
					// and the collected data stays in place.
					if (!success)
					{
						throw new ApduException((byte) 1);
					}
					
					cardSession.setTransferActive(false);
					
					cardSession.clearIncomingData();

					responseData = new byte[0];
					payloadLength = responseData.length;
					
					status = 0;
					
					break;					
					
				// continue collecting data
				case 2:

					if (!cardSession.isTransferActive())
						throw new ApduException((byte) 1);
					
					int chunkLength = tunneledAPDU[1]&0xff;
					
					if (chunkLength > 210)
					{
						throw new ApduException(WRONG_PARAMETER);
					}

					hostSentData = new byte[chunkLength];
					System.arraycopy(tunneledAPDU,2,hostSentData, 0, hostSentData.length);
					
					cardSession.appendIncomingData(hostSentData);		
					
					responseData = new byte[0];
					payloadLength = responseData.length;
					
					status = 0;
					
					break;
					
				// start collecting data
				case 1:

					// The incoming buffer is cleared when a transfer starts, so a new sub-command
					// 1 restarts collection even if an earlier transfer was left active.
					cardSession.setTransferActive(true);
					
					cardSession.clearIncomingData();	
					
					int firstChunkLength = tunneledAPDU[1]&0xff;

					if (firstChunkLength > 210)
					{
						throw new ApduException(WRONG_PARAMETER);
					}
					
					byte[] data = new byte[firstChunkLength];
					
					System.arraycopy(tunneledAPDU,2,data, 0, data.length);
					
					cardSession.appendIncomingData(data);
					
					responseData = new byte[0];
					payloadLength = responseData.length;
					
					status = 0;
					
					break;	

				default:
					throw new ApduException(WRONG_PARAMETER);
			}
			
			ByteArrayOutputStream dataToEncrypt = new ByteArrayOutputStream(payloadLength+0x02);
			
			dataToEncrypt.write(tunneledAPDU[0]);
			dataToEncrypt.write((byte)payloadLength);
			dataToEncrypt.write(responseData);			

			// pad with zeros to a multiple of the block size
			int finalPayload = (payloadLength+2)%BLOCK == 0 ? payloadLength+2 : ((payloadLength+2)/BLOCK+1)*BLOCK;
			padding = new byte[finalPayload-(payloadLength+2)];
			dataToEncrypt.write(padding);

			// encrypt payload
			if (dataToEncrypt.size() > 0)
			{
				
				byte[] temp = dataToEncrypt.toByteArray();				
				
				temp = cardSession.getKeyCipher().encrypt(temp);
				
				// re-create the buffer with encrypted content
				dataToEncrypt = new ByteArrayOutputStream(temp.length);
				
				dataToEncrypt.write(temp);
			}	

			// create a response			
						
			// byte 0: length
			baos.write(MAC_LENGTH+2+dataToEncrypt.size()); 
			
			// format response data
			// Command code 9 and the sub-command status; the length byte before them also counts
			// the 8-byte MAC.
			baos.write(9);
			baos.write(status);
			// The encrypted block follows the unencrypted command code and status. computeMac is
			// given the buffer with everything written so far, length byte included, so the MAC
			// has to be appended last.
			baos.write(dataToEncrypt.toByteArray());

			// append the MAC
			baos.write(computeMac(cardSession.getKeyCipher(), baos));
			
			return baos.toByteArray();
		}
		catch(Exception e)
		{
			// Any other exception keeps the default error code 1.
			if (e instanceof ApduException)
				errorCode = ((ApduException)e).getStatus();
			
			// The error reply carries no encryption and no MAC. Its length 3 counts the command
			// code 9, the error code and a trailing zero.
			baos.write(3);
			baos.write(9);
			baos.write(errorCode);					
			baos.write(0);

			throw new ApduException((byte) 9, errorCode, baos.toByteArray());			
		}			
	}
		
}
