/*
 * Selects a file by key reference. The 16 bytes after the header are resolved to a key set, and
 * the session is switched to the selected state with that set's key reference. A reply under
 * command code 11 then returns a 17-byte block of the set's parameters, followed by the key
 * reference bytes.
 */
package com.telmerex.mobile.sdk.apdu;

import java.io.ByteArrayOutputStream;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;
import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.session.KeyCipher;
import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.card.CardTypes.CardState;
import com.telmerex.mobile.sdk.keystore.KeySet;
import com.telmerex.mobile.sdk.keystore.KeyStore2;

public class SelectFileCommand extends BaseCommand
{	
	public static byte[] selectFile(CardSession cardSession, KeyCipher cipher, KeyStore2 keyStore, byte[] hostAPDU) throws ApduException
	{
		int lengthByte = hostAPDU[0]&0xff;		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(16);
		
		byte errorCode = 1;
			
		try 
		{			
			checkLength(0x11, 
					lengthByte,//actual length byte
					hostAPDU.length);//full APDU length				
				
			byte[] keyRefArray = new byte[16];
			
			// copy the key reference identified in the APDU 
			System.arraycopy(hostAPDU, 2, keyRefArray, 0, 16);		
			
			// look up the key set for the key reference
			KeySet keySet = resolveKeySet(cardSession, new FileKeyRef(keyRefArray), cipher, keyStore);
			
			// read output data from the key set
			FileKeyRef keyRef = keySet.getKeyRef();
			
			// One byte; it goes last in the block at index 16.
			byte sourceKeyId = keySet.getSourceKeyId();
			
			// mark the file as selected
			cardSession.setState(CardState.eLC_State_file_selected);

			// The session state and key reference are stored before the reply is built, so a
			// failure after this point still leaves the file selected.
			cardSession.setKeyRef(keyRef);		
			
			long longValue = keySet.getValue(); 		
			byte[] cipherSpec = keySet.getCipherSpec();
			byte[] values = new byte[17];
			
			byte[] termIdDefault = keySet.getTerminalIdDefault();
			byte[] termIdLong = keySet.getTerminalIdLong();
			byte[] termIdShort = keySet.getTerminalIdShort();
			byte[] termIdBits = keySet.getTerminalIdBits();

				// The cipher spec is copied from index 0 at its own length. The four two-byte
				// terminal IDs follow at 4, 6, 8 and 10.
				System.arraycopy(cipherSpec, 0, values, 0, cipherSpec.length);
				System.arraycopy(termIdDefault, 0, values, 4, 2);
				System.arraycopy(termIdLong, 0, values, 6, 2);
				System.arraycopy(termIdShort, 0, values, 8, 2);
				System.arraycopy(termIdBits, 0, values, 10, 2);
				// The value is written big-endian at indexes 12 to 15, keeping only its low 32
				// bits; for 0x01020304 the bytes are 01 02 03 04.
				values[12] = (byte)(longValue>>24&0xffL);
				values[13] = (byte)(longValue>>16&0xffL);
				values[14] = (byte)(longValue>>8&0xffL);
				values[15] = (byte)(longValue&0xffL);
				values[16] = sourceKeyId;

				// create response in output buffer
				byte[] keyRefBytes = keyRef.toBytes();
				
				// The length byte counts the command code and status plus the 17 value bytes and
				// the key reference bytes.
				baos.write(2+values.length+keyRefBytes.length);
				baos.write(11);
				baos.write(0);			
				baos.write(values);
				baos.write(keyRefBytes);
			
				return baos.toByteArray();	
			}
			catch(Exception e)
			{
				if (e instanceof ApduException)
					errorCode = ((ApduException)e).getStatus();
				
				// An error replies with length 2, code 11 and the status, which is 1 when the
				// failure was not an ApduException.
				baos.write(2);
				baos.write(11);
				baos.write(errorCode);
							
				throw new ApduException((byte) 11, errorCode, baos.toByteArray());				
			}			
	}
}
