/*
 * Selects a file by a 16-byte key reference and returns its value block. The key set found through
 * resolveKeySet becomes the session's selected file, and the state moves to file selected, which
 * file key authentication accepts. The block holds the cipher specification, four two-byte
 * terminal id fields, the value and the source key id. When read-value is allowed the value takes
 * two bytes in a 15-byte block passed to ResponseEncoder with 1; otherwise it takes four bytes in
 * a 17-byte block passed with 2. The response code is 6; failures give a three-byte frame.
 */
package com.telmerex.mobile.sdk.apdu;

import java.io.ByteArrayOutputStream;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;
import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.session.KeyCipher;
import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.protocol.ResponseEncoder;
import com.telmerex.mobile.sdk.card.CardTypes.CardState;
import com.telmerex.mobile.sdk.keystore.KeySet;
import com.telmerex.mobile.sdk.keystore.KeyStore2;

public class ReadValueCommand extends BaseCommand
{		
	public static byte[] readValue(CardSession cardSession, KeyCipher cipher, KeyStore2 keyStore, byte[] hostAPDU) throws ApduException
	{
		int lengthByte = hostAPDU[0]&0xff;		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(16);
		
		byte errorCode = 1;
			
		try 
		{			
			// The expected length byte is 0x11 (17); the key reference starts at index 2 and fills
			// 16 bytes.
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
			
			// mark the file as selected
			cardSession.setState(CardState.eLC_State_file_selected);

			// The key set's own reference is stored, not the array parsed from the APDU. State and
			// reference are set before the block is built, so a later exception still leaves the
			// new file selected.
			cardSession.setKeyRef(keyRef);	
			
			byte sourceKeyId = keySet.getSourceKeyId();
			boolean allowReadValue = keySet.isReadValueAllowed();					
			long longValue = keySet.getValue();	
			byte[] keyCipherSpecification = keySet.getCipherSpec();
			
			byte[] shortValueBlock = new byte[15];
			byte[] longValueBlock = new byte[17];		
			
			byte[] termIdDefault = keySet.getTerminalIdDefault();
			byte[] termIdLong = keySet.getTerminalIdLong();
			byte[] termIdShort = keySet.getTerminalIdShort();
			byte[] termIdBits = keySet.getTerminalIdBits();
			
			byte[] buffer;
				
				if (allowReadValue)
				{
					// layout with a 16-bit value
					System.arraycopy(keyCipherSpecification, 0, shortValueBlock, 0, keyCipherSpecification.length);
					// Terminal id fields sit at offsets 4..11 in both layouts, two bytes each;
					// block bytes not covered by the cipher specification stay zero.
					System.arraycopy(termIdDefault, 0, shortValueBlock, 4, 2);
					System.arraycopy(termIdLong, 0, shortValueBlock, 6, 2);
					System.arraycopy(termIdShort, 0, shortValueBlock, 8, 2);
					System.arraycopy(termIdBits, 0, shortValueBlock, 10, 2);
					// Only the low 16 bits of the value are kept, big-endian; for example,
					// 0x012345 yields 0x23 0x45.
					shortValueBlock[12] = (byte)(longValue>>8&0xffL);
					shortValueBlock[13] = (byte)(longValue&0xffL);
					shortValueBlock[14] = sourceKeyId;
					
					buffer = ResponseEncoder.encodeBytes(1, shortValueBlock);							
				}
				else
				{
					// layout with a 32-bit value
					System.arraycopy(keyCipherSpecification, 0, longValueBlock, 0, keyCipherSpecification.length);
					System.arraycopy(termIdDefault, 0, longValueBlock, 4, 2);
					System.arraycopy(termIdLong, 0, longValueBlock, 6, 2);
					System.arraycopy(termIdShort, 0, longValueBlock, 8, 2);
					System.arraycopy(termIdBits, 0, longValueBlock, 10, 2);
					// The low 32 bits are written big-endian; for example, 70000 (0x00011170)
					// becomes 00 01 11 70.
					longValueBlock[12] = (byte)(longValue>>24&0xffL);
					longValueBlock[13] = (byte)(longValue>>16&0xffL);
					longValueBlock[14] = (byte)(longValue>>8&0xffL);
					longValueBlock[15] = (byte)(longValue&0xffL);
					longValueBlock[16] = sourceKeyId;
					
					buffer = ResponseEncoder.encodeBytes(2, longValueBlock);							
				}
										
				// create response in output buffer				
				baos.write(2+buffer.length);
				baos.write(6);
				baos.write(0);			
				baos.write(buffer);
			
				return baos.toByteArray();				
		}
		catch(Exception e)
		{
			// Non-APDU exceptions keep status 1.
			if (e instanceof ApduException)
				errorCode = ((ApduException)e).getStatus();
			
			baos.write(2);
			baos.write(6);
			baos.write(errorCode);
						
			// The three-byte failure frame carries no data-length byte, unlike the read commands.
			throw new ApduException((byte) 6, errorCode, baos.toByteArray());
		}			
	}
}
