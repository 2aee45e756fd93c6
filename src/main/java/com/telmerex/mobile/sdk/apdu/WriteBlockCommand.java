/*
 * Writes an encrypted block into the currently selected file. After the length and state checks,
 * the block is decrypted with the session cipher and the MAC is verified. The key set for the
 * session's key reference is then looked up and checked against the given KeyCipher, and the data
 * is written at the requested offset. The listener is told of the write, and the reply is a
 * MAC-protected status under command code 8.
 */
package com.telmerex.mobile.sdk.apdu;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import com.telmerex.mobile.sdk.listener.ApduListener;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;
import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.session.KeyCipher;
import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.card.CardTypes.CardState;
import com.telmerex.mobile.sdk.keystore.KeyNotFoundException;
import com.telmerex.mobile.sdk.keystore.KeySet;
import com.telmerex.mobile.sdk.keystore.KeyStore2;

public class WriteBlockCommand extends BaseCommand 
{	
	public static byte[] writeBlock(CardSession cardSession, KeyCipher keyCipher, KeyStore2 keyStore, ApduListener apduListener, byte[] hostAPDU) throws ApduException
	{
		int lengthByte = hostAPDU[0]&0xFF;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(10);				
				
		byte errorCode = 1;
		
		try 
		{
						
			// With an 8-byte MAC these bounds match the data limits below: 6 header bytes plus 16
			// data bytes plus 8 gives 30, and 6 plus 224 plus 8 gives 238.
			checkLengthRange(30, 
					238, 
					lengthByte,//actual length byte
					hostAPDU.length);//full APDU length
			
			CardState currentChipState = cardSession.getState();
			
			if (!(currentChipState == CardState.eLC_State_file_rw_authenticated ||
					currentChipState == CardState.eLC_State_file_wo_authenticated))
			{
				// Only read-write or write-only authentication allows writes; any other state gets
				// status 4.
				throw new ApduException((byte) 4);
			}
			

			// Bytes 2 to 5 hold the offset into the file and byte 6 holds the block length; the
			// block itself starts at index 7.
			int offset = ByteUtils.toInt(Arrays.copyOfRange(hostAPDU, 2, 6));
			
			int bytesToWrite = hostAPDU[6]&0xFF;
			
			if ((bytesToWrite > 224) ||
					(bytesToWrite < 16))
			{
				throw new ApduException(WRONG_PARAMETER);
			}				
				
			checkDataLength(bytesToWrite, 
									lengthByte - 6 - MAC_LENGTH);					
				
			byte data[] = new byte[bytesToWrite];
			
			System.arraycopy(hostAPDU, 7, data, 0, bytesToWrite);								
			
			// Decryption uses the session's cipher, while the key set check further down uses the
			// keyCipher argument.
			data = cardSession.getKeyCipher().decrypt(data);
			
			if (!verifyMac(cardSession.getKeyCipher(), hostAPDU))
			{
				throw new ApduException((byte) 1);
			}
				
			// The key reference comes from an earlier file selection stored in the session, not
			// from this APDU.
			FileKeyRef keyRef = cardSession.getKeyRef();

			if (keyRef == null)
			{
				throw new ApduException((byte) 1);
			}				
			
			KeySet keySet;
			
			try 
			{
				keySet = keyStore.getKeySet(keyRef, false);
			} 
			catch(KeyNotFoundException ex)
			{
				throw new ApduException((byte) 1);
			}
				
			if (!isKeyAllowed(keySet, keyCipher))
			{
				throw new ApduException((byte) 1);
			}
				
			checkRange(bytesToWrite, 
									offset, 
									keySet.getDataSize());
			keyStore.writeData(keySet, offset, data);	
			
			if (apduListener != null)
				apduListener.onDataWritten(
						keySet.getKeyRef(),
						keySet.getFileInfo(), 
						keySet.getStorageId(), 
						cardSession.getSessionId(),
						cardSession.getCardContext(), 
						offset, 
						bytesToWrite);
						
			// Length 10 counts the command code and status plus the MAC that computeMac appends
			// over these bytes.
			baos.write(10);
			baos.write(8);
			baos.write(0);
			baos.write(computeMac(cardSession.getKeyCipher(), baos));
			
			return baos.toByteArray();
		}
		catch(Exception e)
		{
			if (e instanceof ApduException)
				errorCode = ((ApduException)e).getStatus();
			
			baos.write(2);
			baos.write(8);
			baos.write(errorCode);
			
			throw new ApduException((byte) 8, errorCode, baos.toByteArray());			
		}			
	}	
}
