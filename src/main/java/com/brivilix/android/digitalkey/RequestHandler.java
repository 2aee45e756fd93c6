package com.brivilix.android.digitalkey;

/**
 * The outcome of one {@link HttpRequest} call, delivered on a network thread: the response body,
 * whatever its status code (the server puts its error keys in the body), or the reason no answer came.
 */
public interface RequestHandler {
    /**
     * Gets the exception's text, not the exception itself.
     */
    void onFailure(String error);

    void onSuccess(String responseData);
}
