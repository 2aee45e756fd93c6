/*
 * Default HTTP client built on HttpURLConnection. setup creates the one instance and stores the
 * root URL, brand, credentials manager and language in static fields. getInstance wraps that
 * instance in a Config, which sets the transaction before each request. post, put and get prepend
 * the root URL to the path and add the common headers. They send JSON bodies as UTF-8, turn status
 * 400 and above into DortanexException, and parse the body with Gson. setup must run before
 * getInstance, otherwise Config receives a null client.
 */
package com.dortanex.sdk.internal;

import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dortanex.sdk.CredentialsManager;
import com.dortanex.sdk.DortanexException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Default HTTP network client implementation.
 *
 * Supports JSON received responses and JSON parameters.
 */
public class NetworkHelper implements NetworkClient {
    private static final String TAG = NetworkHelper.class.getSimpleName();
    private static final String JSON_CONTENT_TYPE = "application/json";

    /**
     * Set by setup or overrideInstance, and null before either runs.
     */
    private static NetworkClient instance = null;
    /**
     * Set only by setup. setCommonHeaders reads it on every request of every instance.
     */
    private static CredentialsManager credentialsManager = null;
    private static String rootUrl = null;
    private static String brandName = null;
    private static String acceptLanguage = null;

    /**
     * Per instance, but shared by everyone using that instance. setCommonHeaders dereferences it
     * on every request, so a transaction must be set through Config first.
     */
    private Transaction transaction = null;

    private NetworkHelper() {
    }

    /**
     * Uses UTF-8 when the connection reports no content encoding.
     */
    private String getContentJson(HttpURLConnection connection) throws IOException, DortanexException {
        String encoding = connection.getContentEncoding();
        if (!Utils.notEmpty(encoding)) {
            encoding = "UTF-8";
        }

        return getStringFromInputStream(connection.getInputStream(), encoding);
    }

    /**
     * Reads line by line and appends without separators, so line breaks are dropped; for example,
     * "a\nb" becomes "ab". Closes the reader and the stream once it is done.
     */
    private String getStringFromInputStream(InputStream is, String encoding) throws IOException {
        StringBuilder strbuilder = new StringBuilder();
        InputStreamReader inputStreamReader = new InputStreamReader(is, encoding);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        String line;
        while ((line = reader.readLine()) != null) {
            strbuilder.append(line);
        }
        reader.close();
        inputStreamReader.close();
        is.close();

        return (strbuilder.toString());
    }

    /**
     * Gets the {@link NetworkHelper} instance to perform operations.
     *
     * @return {@link Config} object that holds a reference to @{@link NetworkHelper} instance
     * and configuration object
     */
    public static Config getInstance() {
        // Each call creates a new Config around the same static instance and credentials manager.
        return new Config(instance, credentialsManager);
    }

    /**
     * Allows to override the default instance to perform operations.
     *
     * @param instance {@link NetworkHelper} new instance
     */
    public static void overrideInstance(NetworkClient instance) {
        // Replaces only the client. The root URL, brand, language and credentials manager stay as
        // setup left them.
        NetworkHelper.instance = instance;
    }

    /**
     * Returns null for empty JSON, a null class or Void.class. For String.class it returns the raw
     * text unchanged. Otherwise it uses Gson and rethrows JsonSyntaxException to the caller
     * unwrapped.
     */
    private <T> T parseJson(String json, Class<T> dtoClass) {
        if (!Utils.isEmpty(json) && dtoClass != null && dtoClass != Void.class) {
            if (dtoClass == String.class) {
                return (T) json;
            } else {
                try {
                    return (new Gson()).fromJson(json, dtoClass);
                } catch (JsonSyntaxException jse) {
                    String exMsg = "Json parse exception: " + json;
                    throw jse;
                }
            }
        }

        return null;
    }

    /**
     * Recurses on the remainder past the first 4000 characters. For example, 9000 characters
     * recurse on 5000, and then on 1000.
     */
    public static void largeLog(String tag, String content) {
        if (content.length() > 4000) {
            String slice = content.substring(0, 4000);
            largeLog(tag, content.substring(4000));
        }
    }

    /**
     * Set common headers to the HTTP client.
     *
     * @param c {@link HttpURLConnection} client
     * @param url URL for which the operation is performed
     */
    private void setCommonHeaders(HttpURLConnection c, String url) {
        String authToken = null;
        String deviceId = null;
        // Without a credentials manager, no Authorization header is sent and the event gets a null
        // device id.
        if (NetworkHelper.credentialsManager != null) {
            authToken = NetworkHelper.credentialsManager.getAuthToken();
            deviceId = NetworkHelper.credentialsManager.getDeviceId();
        }
        if (Utils.notEmpty(authToken)) {
            // The token is sent with the "Zauth " scheme prefix.
            c.setRequestProperty("Authorization", "Zauth " + authToken);
        }
        if (Utils.notEmpty(url)) {
            // The event for this path is added before the transaction is serialized, so the
            // Z-Transaction header already includes the current call.
            this.transaction.addEvent(url, deviceId);
        }
        c.setRequestProperty("Z-Transaction", this.transaction.toString());
        c.setRequestProperty("Z-Branding", NetworkHelper.brandName);
        c.setRequestProperty("Accept-Language", NetworkHelper.acceptLanguage);
    }

    /**
     * Set up the HTTP client.
     *
     * @param rootUrl URL Will be prepended to the URL service URL.
     * @param brandName Brand name to set to the brandName header
     * @param credentialsManager Credentials manager to use to set the auth toke header and get the accountId for the transaction
     */
    public static void setup(String rootUrl, String brandName, CredentialsManager credentialsManager) {
        // Replaces any client set through overrideInstance. The new instance has no transaction
        // until Config sets one.
        NetworkHelper.instance = new NetworkHelper();
        NetworkHelper.credentialsManager = credentialsManager;
        NetworkHelper.brandName = brandName;
        NetworkHelper.rootUrl = rootUrl;
        // The default locale's language code, such as "fr". It falls back to "en" when the locale
        // yields an empty language.
        NetworkHelper.acceptLanguage = Locale.getDefault().getLanguage();
        if (NetworkHelper.acceptLanguage.isEmpty()) {
            NetworkHelper.acceptLanguage = "en";
        }
    }

    /**
     * Statuses below 400, including 3xx, return normally. Status 400 and above throw with the code
     * as text, such as "404", and the error body or an empty string.
     */
    private void validateResponse(HttpURLConnection con) throws IOException, DortanexException {
        int responseCode;
        if ((responseCode = con.getResponseCode()) >= 400) {
            String encoding = "UTF-8";
            if (Utils.notEmpty(con.getContentEncoding())) {
                encoding = con.getContentEncoding();
            }
            // An error can come without a body to read (e.g. a 401 to a streamed request).
            InputStream errorStream = con.getErrorStream();
            String errorHttpResult = errorStream != null ? getStringFromInputStream(errorStream, encoding) : "";
            throw new DortanexException(Integer.toString(responseCode), errorHttpResult);
        }
    }

    @Override
    public <T> T post(String url, Object dto, Class<T> dtoClass) throws DortanexException {
        HttpURLConnection con = null;
        try {
            // A null dto is sent as the JSON text {}.
            final String raw = dto != null ? (new Gson()).toJson(dto) : "{}";
            final byte[] bytes = raw.getBytes(Charsets.UTF_8);

            // Plain string concatenation, so the path separator must come from rootUrl or from
            // url. Before setup the prefix is "null", so new URL fails and the failure surfaces as
            // DortanexException.
            URL loc = new URL(rootUrl + url);
            con = (HttpURLConnection) loc.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", JSON_CONTENT_TYPE + "; charset=utf-8");
            largeLog(TAG, "post: " + loc + "\n" + raw);
            // Headers have to go in before connect, because HttpURLConnection rejects request
            // properties once connected.
            setCommonHeaders(con, url);
            con.setDoOutput(true);
            // The length is the UTF-8 byte count, not the character count; for example, "é" counts
            // as 2. It must match exactly what is written below.
            con.setFixedLengthStreamingMode(bytes.length);
            con.connect();
            if (bytes.length > 0) {
                BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());
                out.write(bytes);
                out.flush();
                out.close();
            }
            // The status is checked before reading, because getInputStream throws on error
            // statuses; the error body comes from getErrorStream instead.
            validateResponse(con);
            String json = getContentJson(con);
            largeLog(TAG, "response: " + json);

            return parseJson(json, dtoClass);
        } catch (IOException ioex) {
            throw new DortanexException(ioex);
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    @Override
    public <T> T put(String url, Object dto, Class<T> dtoClass) throws DortanexException {
        HttpURLConnection con = null;
        try {
            // Unlike post, a String dto is sent verbatim instead of as a quoted JSON string, so an
            // already serialized body can be passed in.
            final String raw = dto instanceof String ? (String) dto : (dto != null ? (new Gson()).toJson(dto) : "{}");
            final byte[] bytes = raw.getBytes(Charsets.UTF_8);

            URL loc = new URL(rootUrl + url);
            con = (HttpURLConnection) loc.openConnection();
            con.setRequestMethod("PUT");
            con.setRequestProperty("Content-Type", JSON_CONTENT_TYPE + "; charset=utf-8");
            largeLog(TAG, "put: " + loc + "\n" + raw);
            setCommonHeaders(con, url);
            con.setDoOutput(true);
            con.setFixedLengthStreamingMode(bytes.length);
            con.connect();
            if (bytes.length > 0) {
                BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());
                out.write(bytes);
                out.flush();
                out.close();
            }
            validateResponse(con);
            String json = getContentJson(con);
            largeLog(TAG, "response: " + json);

            return parseJson(json, dtoClass);
        } catch (IOException ioex) {
            throw new DortanexException(ioex);
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    @Override
    public <T> T delete(String url, Class<T> dtoClass) throws DortanexException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public <T> T get(String url, Class<T> dtoClass) throws DortanexException {
        HttpURLConnection con = null;
        try {
            URL loc = new URL(rootUrl + url);
            con = (HttpURLConnection) loc.openConnection();
            // GET sends no body and no Content-Type, but it gets the same common headers and
            // transaction event.
            con.setRequestMethod("GET");
            largeLog(TAG, "get: " + loc);
            setCommonHeaders(con, url);
            con.connect();
            validateResponse(con);
            String json = getContentJson(con);
            con.disconnect();
            largeLog(TAG, "response: " + json);
            return parseJson(json, dtoClass);
        } catch (IOException ioex) {
            throw new DortanexException(ioex);
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    @Override
    public void setTransaction(Transaction transaction) {
        // Config calls this before each request. The value then stays for later requests until it
        // is replaced.
        this.transaction = transaction;
    }

    @Override
    public Transaction getTransaction() {
        return this.transaction;
    }
}
