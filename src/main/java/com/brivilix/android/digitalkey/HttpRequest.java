package com.brivilix.android.digitalkey;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous calls to the hotel's back end. Each call returns at once; its {@link RequestHandler}
 * is called later on an OkHttp thread, so callers move UI work to the main thread themselves.
 * A malformed URL throws IllegalArgumentException at the call.
 */
public class HttpRequest {
    /**
     * One client is shared by every instance, so all calls share its connection pool and threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Filled by setHeaderValues and sent by get, post and put. The token GET leaves it out.
     */
    private final Map<String, String> headers = new HashMap<>();

    /**
     * Sends the credentials that the property config stored (client id, nonce, API user name,
     * context id) and this device's id with every later request of this object.
     */
    public void setHeaderValues(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        int[] keys = {R.string.KEY_CLIENT_ID, R.string.KEY_NONCE, R.string.KEY_API_USERNAME,
                R.string.KEY_CONTEXT_ID, R.string.KEY_DEVICE_ID};
        for (int key : keys) {
            // Keys missing from the preferences are skipped, so no header is sent with a null
            // value.
            String value = prefs.getString(context.getString(key), null);
            if (value != null) {
                // The header name is the preference key's text itself.
                headers.put(context.getString(key), value);
            }
        }
    }

    /**
     * GET with only the given token (the literal "null" before one is issued) as credentials.
     */
    public void getTokenHeaderRequest(String token, String url, RequestHandler handler) {
        send(new Request.Builder().url(url).header("token", token), handler);
    }

    public void getRequest(String url, RequestHandler handler) {
        send(new Request.Builder().url(url).headers(Headers.of(headers)), handler);
    }

    public void postRequest(String url, RequestBody body, RequestHandler handler) {
        send(new Request.Builder().url(url).headers(Headers.of(headers)).post(body), handler);
    }

    public void putRequest(String url, RequestBody body, RequestHandler handler) {
        send(new Request.Builder().url(url).headers(Headers.of(headers)).put(body), handler);
    }

    private void send(Request.Builder request, final RequestHandler handler) {
        CLIENT.newCall(request.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The handler gets only the exception's text, not the exception.
                handler.onFailure(String.valueOf(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the response frees its connection even when the handler throws.
                try (Response r = response) {
                    // Every status code ends here. string() reads the whole body into memory.
                    handler.onSuccess(r.body().string());
                }
            }
        });
    }
}
