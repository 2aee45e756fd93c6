/*
 * Checks how unlock error codes become error types. The codes 518, 504 and 505 give fixed
 * ZDKErrorType constants, and any other code gives a type whose name and code are its decimal
 * string. It also checks that registering an error under a name that already exists keeps that
 * name and code and takes the new message.
 */
package com.dortanex.sdk.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dortanex.sdk.keystore.dortanex_v2.OnlineUnlockHandler;
import com.dortanex.zdk.ErrorType;
import com.dortanex.zdk.ZDKErrorType;

import org.junit.Test;

public class AbstractUnlockHandlerTest {

    @Test
    public void unlockCodesMapToTheirErrorTypesAndOtherCodesKeepTheirNumber() {
        // The OnlineUnlockHandler singleton is used through the abstract type, so the mapping is
        // reached as AbstractUnlockHandler exposes it.
        AbstractUnlockHandler handler = OnlineUnlockHandler.getInstance();

        assertSame(ZDKErrorType.UNLOCK_REJECTED, handler.getErrorTypeFromErrorCode(518));
        assertSame(ZDKErrorType.TIME_OUT_ERROR, handler.getErrorTypeFromErrorCode(504));
        assertSame(ZDKErrorType.UNLOCK_ERROR, handler.getErrorTypeFromErrorCode(505));
        // A code with no mapping still gives an ErrorType, and both its name and its code are
        // "503".
        ErrorType other = handler.getErrorTypeFromErrorCode(503);
        assertEquals("503", other.name());
        assertEquals("503", other.getCode());

        // Registering under an existing name returns a type with the same name and code but with
        // the message given here.
        ErrorType registered = ZDKErrorType.registerError(ZDKErrorType.KEYSTORE_SYNC_ERROR.name(), "Sync errors, []");
        assertEquals(ZDKErrorType.KEYSTORE_SYNC_ERROR.name(), registered.name());
        assertEquals(ZDKErrorType.KEYSTORE_SYNC_ERROR.getCode(), registered.getCode());
        assertEquals("Sync errors, []", registered.getMessage());
    }
}
