/*
 * Writes plain data into the currently selected file. After the length, state and MAC checks, the
 * key set for the session's key reference is looked up and checked against the given KeyCipher.
 * The bytes from the APDU are then written unchanged at a two-byte offset. A bad state or MAC
 * gives status -128, a missing or disallowed key gives -127, and the reply uses command code 4.
 */
package com.telmerex.mobile.sdk.apdu;

import java.io.ByteArrayOutputStream;
import com.telmerex.mobile.sdk.listener.ApduListener;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;
import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.session.KeyCipher;
import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.card.CardTypes.CardState;
import com.telmerex.mobile.sdk.keystore.KeyNotFoundException;
import com.telmerex.mobile.sdk.keystore.KeySet;
import com.telmerex.mobile.sdk.keystore.KeyStore2;

public class WriteDataCommand extends BaseCommand 
{
	public static byte[] writeData(CardSession cardSession, KeyCipher keyCipher, KeyStore2 keyStore, ApduListener apduListener, byte[] hostAPDU) throws ApduException
	{
		byte errorCode = 1;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(10);		
		
		int lengthByte = hostAPDU[0]&0xff;
		int writeOffset = 0;
		int dataLength = 0;
		
		try {			
			// With an 8-byte MAC the bounds follow from 4 header bytes after the length byte:
			// 4+16+8 gives 28 and 4+224+8 gives 236.
			checkLengthRange(28, 
					236, 
					lengthByte,//actual length byte
					hostAPDU.length);//full APDU length
			
			CardState currentChipState = cardSession.getState();
			
			if (!(currentChipState == CardState.eLC_State_file_rw_authenticated || 
					currentChipState == CardState.eLC_State_file_wo_authenticated))
			{					
					throw new ApduException((byte) -128);			
			}
			
			// Here the MAC is checked before any key lookup, and the data is never decrypted.
			if (!verifyMac(cardSession.getKeyCipher(), hostAPDU))
			{
				throw new ApduException((byte) -128);				
			}
			
			FileKeyRef keyRef = cardSession.getKeyRef();

			if (keyRef == null)
			{
				throw new ApduException((byte) -127);				
			}				
			
			KeySet keySet;
			
			try 
			{
				keySet = keyStore.getKeySet(keyRef, false);
			} 
			catch(KeyNotFoundException ex)
			{
				throw new ApduException((byte) -127);
			}
			
			if (!isKeyAllowed(keySet, keyCipher))
			{
				throw new ApduException((byte) -127);
			}
			
			// The offset is big-endian in bytes 2 and 3, so it stays within 0 to 65535; bytes 0x01
			// 0x2C give 300.
			writeOffset = ((hostAPDU[2]&0xFF)<<0x08);
			writeOffset|=(hostAPDU[3]&0xFF);
			
			dataLength = hostAPDU[4]&0xFF;
			
			// The offset range is checked against the file size before the declared length is
			// compared with what the APDU actually carries.
			checkRange(dataLength, writeOffset, keySet.getDataSize());
			checkDataLength(dataLength, lengthByte - 4 - MAC_LENGTH);		
			
			byte bytesToWrite[] = new byte[dataLength];
			
			System.arraycopy(hostAPDU, 5, bytesToWrite, 0, dataLength);
			
			keyStore.writeData(keySet ,writeOffset, bytesToWrite);	
			
			if (apduListener != null)
				apduListener.onDataWritten(
						keySet.getKeyRef(),
						keySet.getFileInfo(),
						keySet.getStorageId(),
						cardSession.getSessionId(), 
						cardSession.getCardContext(),
						writeOffset, 
						dataLength);									
			
			// Length 10 counts the command code and status plus the MAC computed over the buffer
			// so far.
			baos.write(10);			
			baos.write(4);
			baos.write(0);			
			baos.write(computeMac(cardSession.getKeyCipher(), baos));
			
			return baos.toByteArray();
		}
		catch(Exception e)
		{
			if (e instanceof ApduException)
				errorCode = ((ApduException)e).getStatus();
			
			baos.write(2);
			baos.write(4);
			baos.write(errorCode);
			
			throw new ApduException((byte) 4, errorCode, baos.toByteArray());			
		}			
	}	
}
