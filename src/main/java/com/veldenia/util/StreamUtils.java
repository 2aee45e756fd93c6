package com.veldenia.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

    /**
     * Closes the stream, if any. A failure to close is thrown only when no exception is pending;
     * otherwise it is added to the pending one as suppressed, so that one is never masked.
     */
    public static void closeStream(Closeable stream, Exception pending) throws IOException {
        // A null stream is allowed and does nothing.
        if (stream == null) {
            return;
        }
        try {
            // Only IOException is handled. A runtime failure from close propagates even when an
            // exception is pending.
            stream.close();
        } catch (IOException e) {
            if (pending == null) {
                throw e;
            }
            pending.addSuppressed(e);
        }
    }
}
