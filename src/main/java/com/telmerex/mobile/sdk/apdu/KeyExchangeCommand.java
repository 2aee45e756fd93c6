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

/**
 * Handles command code 2: resolves the key set named in the APDU, selects its file and returns its
 * cipher spec and 16-bit value.
 */
public class KeyExchangeCommand extends BaseCommand
{
	public static byte[] exchangeKeys(CardSession cardSession, KeyCipher cipher, KeyStore2 keyStore, byte[] hostAPDU) throws ApduException
	{
		// Length byte of the data field, checked against the full APDU length before any copy.
		int lengthByte = hostAPDU[0]&0xff;		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(16);
		
		// Stays 1 for any failure that is not an ApduException, so unexpected errors still give a
		// three-byte error response.
		byte errorCode = 1;
		
		try 
		{			
			// The data field must be exactly 0x11 bytes: one byte before the 16-byte key reference
			// copied from offset 2.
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
			byte sourceKeyId = keySet.getSourceKeyId();
			
			// Source key ids other than 0 and 1 are rejected before the session state is touched.
			if (sourceKeyId != 0 && sourceKeyId != 1)
			{
				// only source key ids 0 and 1 are accepted
				throw new ApduException((byte) 1);
			}
			
			// mark the file as selected
			cardSession.setState(CardState.eLC_State_file_selected);

			// State and key reference are set before the read permission check, so a rejected read
			// still leaves the file selected.
			cardSession.setKeyRef(keyRef);	
			
			if (!keySet.isReadValueAllowed())
			{
				// operation disabled in keyset
				throw new ApduException((byte) 1);
			}
	
			// Only the low 16 bits are returned, e.g. 0x00012345 is reported as 0x2345.
			long value = keySet.getValue()&0xFFFFL;
			byte[] keyCipherSpec = ResponseEncoder.encodeBytes(0, keySet.getCipherSpec());
			byte[] valueField = ResponseEncoder.encodeInt(1, (int)value);
			
				// create response in output buffer				
				baos.write(2+keyCipherSpec.length+valueField.length);

				// Command code 2 followed by status 0 marks success.
				baos.write(2);
				baos.write(0);
				
				baos.write(keyCipherSpec);
				baos.write(valueField);

				return baos.toByteArray();
		}
		catch(Exception e)
		{
			if (e instanceof ApduException)
				errorCode = ((ApduException)e).getStatus();
			
			// Error response: length 2, command code 2, then the error code.
			baos.write(2);
			baos.write(2);
			baos.write(errorCode);
						
			throw new ApduException((byte) 2, errorCode, baos.toByteArray());
		}			
	}
}
