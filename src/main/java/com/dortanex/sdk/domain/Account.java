/*
 * Static entry points for the SDK's account lifecycle: creating an account, logging in by identity
 * lookup or from stored credentials, logging out, changing the password, and confirming a phone
 * identity. Each public method wraps its work in Request.enqueue for network work or
 * Request.enqueueLocal for storage-only work, and returns the Request handle. State is shared
 * through the StorageClient from HelperLocator, keyed by the constants below. Creation and lookup
 * write ACCOUNT_ID and credentials, login writes AUTH_TOKEN and DEVICE_ID, and validatePhone
 * writes IDENTITY_ZUID for validateCode to read, so these calls depend on that order. Nested Gson
 * classes model the JSON request and response bodies exchanged with the API.
 */
package com.dortanex.sdk.domain;

import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.dortanex.sdk.Request;
import com.dortanex.sdk.DortanexException;
import com.tozny.crypto.android.AesCbcWithIntegrity;
import com.dortanex.sdk.internal.HelperLocator;
import com.dortanex.sdk.internal.NetworkHelper;
import com.dortanex.sdk.internal.StorageClient;
import com.dortanex.sdk.internal.Transaction;
import com.dortanex.sdk.internal.Utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Account
{
    /* Storage keys */
    private static final String TAG = "Account";
    /**
     * Keys for values kept in the shared StorageClient; createAccountNow and logout call reset and
     * then write back only a chosen subset of these.
     */
    private static final String USER_NAME = "user_name";
    private static final String ACCOUNT_ID = "account_id";
    private static final String USER_PASSWORD = "user_password";
    private static final String AUTH_TOKEN = "auth_token";
    private static final String DEVICE_REFERENCE = "device_reference";
    private static final String DEVICE_ID = "device_id";
    private static final String PUSH_REFERENCE = "push_reference";
    private static final String IDENTITIES = "identities";
    private static final String CONFIRMED_IDENTITIES = "confirmed_identity";
    private static final String IDENTITY_ZUID = "identityZuid";
    private static final String CONFIRMED = "confirmed";

    /**
     * Root URLs kept in storage; createAccountNow carries both across its storage reset.
     */
    private static final String API_ROOT_URL = "api_root_url";
    private static final String WC_ROOT_URL = "wc_root_url";

    /* Identity types */
    private static final int IDENTITY_TYPE_PHONE = 0;
    /**
     * Identity type codes sent as identity_type in GetIdentityRequestBody; validatePhone passes
     * the phone value 0.
     */
    private static final int IDENTITY_TYPE_EMAIL = 1;

    /**
     * Checks if the current selected account is logged in or not.
     *
     * @return async {@link Request<Boolean>} that can hold a boolean representing the result of the check or any exceptions that might have occured.
     */
    public static Request<Boolean> checkLoggedIn()
    {
        // Only checks whether a token is stored, so it runs on the local queue and makes no server
        // round trip.
        return Request.enqueueLocal(() -> {
            StorageClient storage = HelperLocator.storage();
            String authToken = storage.get(AUTH_TOKEN, String.class);

            final boolean loggedIn = !Utils.isEmpty(authToken);
            return loggedIn;
        });
    }

    /**
     * Creates a new account with the given name and password and stores its credentials.
     *
     * @param identityZuid the name of the new account.
     * @param password the password of the new account.
     * @return async {@link Request<Void>} that can hold exceptions that might have occured.
     */
    public static Request<Void> createAccount(String identityZuid, String password)
    {
        // Any exception thrown by createAccountNow, including the empty-credentials check, ends up
        // in the returned Request rather than reaching the caller directly.
        return Request.enqueue(()-> {

            createAccountNow(identityZuid, password);
            return null;
        });
    }

    /**
     * Registers a new account and rebuilds local storage around it. The password is hashed with a
     * fresh random salt before it is sent and saved. Afterwards storage holds the carried-over
     * push and device references and root URLs, plus the new name, hashed password and account id.
     * No AUTH_TOKEN or DEVICE_ID is written, so loginNow must follow before any authenticated
     * call.
     */
    private static void createAccountNow(String identityZuid, String password)
    {
        // Either argument being empty stops the call before any network or storage work.
        if (Utils.isAnyEmpty(identityZuid, password)) {
            throw new NullPointerException("Credentials mustn't be null");
        }

        String passwordEncrypted = encryptUserPassword(password);

        StorageClient storage = HelperLocator.storage();
        // The third argument is the encryption key, passed as null; no varargs follow it, so
        // identities is an empty array.
        CreateAccountRequestBody requestBody = new CreateAccountRequestBody(identityZuid, passwordEncrypted, null);
        CreateAccountResponseBody responseBody = NetworkHelper.getInstance()
                .withTransaction(Transaction.Type.CREATE_ACCOUNT)
                .post("/v3/accounts", requestBody, CreateAccountResponseBody.class);

        // Stays null when the response has no account object, and is then saved as null.
        String accountZuid = null;
        Data account = responseBody.account();
        if (account != null)
        {
            accountZuid = account.id();
        }

        // These four values must be read before the reset below, which clears everything,
        // including a previous account's token and device id.
        String cachedPushReference = storage.get(PUSH_REFERENCE, String.class);
        String cachedDeviceReference = storage.get(DEVICE_REFERENCE, String.class);
        String cachedApiRootUrl = storage.get(API_ROOT_URL, String.class);
        String cachedWCUrl = storage.get(WC_ROOT_URL, String.class);

        storage.reset();

        storage.save(PUSH_REFERENCE, cachedPushReference);
        storage.save(DEVICE_REFERENCE, cachedDeviceReference);
        // The name and hashed password go through saveSecure; the other keys use plain save.
        storage.saveSecure(USER_NAME, identityZuid);
        storage.saveSecure(USER_PASSWORD, passwordEncrypted);
        storage.save(ACCOUNT_ID, accountZuid);
        storage.save(API_ROOT_URL, cachedApiRootUrl);
        storage.save(WC_ROOT_URL, cachedWCUrl);
    }

    /**
     * Derives the password hash used by login and password change. The salt is "account-" plus the
     * account id, so account id "abc" gives the UTF-8 bytes of "account-abc". The result is the
     * PBKDF2 key as 32 lowercase hex characters, and the same password and id give the same string
     * every time. A null id becomes "account-null" rather than failing. Any exception, such as a
     * null password, is printed and the method returns null.
     */
    private static String encryptUserPassword(String password, String saltValue)
    {
        try {
            saltValue = "account-" + saltValue;

            char[] chars = password.toCharArray();
            byte[] bytes = saltValue.getBytes(StandardCharsets.UTF_8);

            SecretKey key = generateKey(chars, bytes);
            byte[] encoded = key.getEncoded();

            return bytesToHex(encoded);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Lookup table from a nibble value 0–15 to its lowercase hex digit.
     */
    protected static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Writes each byte as two hex digits, high nibble first, so the output is twice the input
     * length.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The 0xFF mask maps a negative byte into 0–255. For byte 0xAF this gives 175, so 175
            // >>> 4 = 10 selects 'a' and 175 & 0x0F = 15 selects 'f'. Without the mask the byte
            // would sign-extend and index outside the table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * PBKDF2 with HMAC-SHA1, 1024 iterations and a 128-bit output gives a 16-byte encoded key.
     * Changing any of these parameters changes every hash this class produces for the same
     * password and salt.
     */
    private static SecretKey generateKey(char[] passwordChars, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        SecretKey key = factory.generateSecret(new PBEKeySpec(passwordChars, salt, 1024, 128));

        return key;
    }

    /**
     * Builds a string of length characters, each picked at random from chars with SecureRandom;
     * silentLogin calls it with 12. A length of zero or less returns an empty string.
     */
    private static String generateRandomPassword(int length)
    {
        String chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ23456789+@_-()&%¤#±\"!*";
        int pos = 0;
        int count = chars.length();

        StringBuilder password = new StringBuilder();

        for (int i=0; i<length; i++) {
            // nextDouble lies in [0, 1), so pos runs from 0 to count - 1 and substring(pos, pos +
            // 1) stays within the string.
            pos = (int)(new SecureRandom().nextDouble() * count);
            String chr = chars.substring(pos, pos+1);

            password.append(chr);
        }

        return password.toString();
    }

    /**
     * Reads the account id written by createAccountNow, loginWith or logout, with no network call.
     */
    public static Request<String> getAccountId()
    {
        return Request.enqueueLocal(()-> {
            StorageClient storage = HelperLocator.storage();
            return storage.get(ACCOUNT_ID, String.class);
        });
    }

    public static Request<Boolean> checkIdentityConfirmed() {
        return Request.enqueue(()-> {
            return fetchIdentityConfirmed();
        });
    }

    /**
     * Fetches the account by its stored id and caches the confirmed_identity array under
     * CONFIRMED_IDENTITIES before deciding the result. The cache is therefore refreshed even when
     * false is returned.
     */
    private static Boolean fetchIdentityConfirmed()
    {

        StorageClient storage = HelperLocator.storage();
        String accountZUID = storage.get(ACCOUNT_ID, String.class);
        String path = String.format("/v3/accounts/%s",accountZUID);

        GetAccountResponseBody responseBody = NetworkHelper.getInstance().withTransaction(Transaction.Type.VALIDATE_IDENTITY)
                .get(path, GetAccountResponseBody.class);

        storage.save(CONFIRMED_IDENTITIES, responseBody.getConfirmedIdentity());

        // the first confirmed identity tells whether the account is confirmed
        JsonArray array = responseBody.getConfirmedIdentity();
        // A missing or empty array yields false; otherwise only element 0 is consulted.
        if (array != null && array.size()>=1) {
            JsonObject obj = array.get(0).getAsJsonObject();
            return obj.get(CONFIRMED).getAsBoolean();
        }
        return false;
    }

    /**
     * Looks up the account of the given identity and logs in to it.
     *
     * @param applicationVersion the application version (used for login).
     * @return async {@link Request<Boolean>} that can hold whether a password change is required or any exceptions that might have occured.
     */

    public static Request<Boolean> loginAccount(String identityZuid, String password, String applicationVersion)
    {
        // The result is loginWith's flag, true when the server marks the account as requiring a
        // password change.
        return Request.enqueue(()-> {
            return loginWith(identityZuid, password, applicationVersion);
        });
    }

    /**
     * Logs in again with credentials already in storage; unlike loginAccount, it makes no lookup
     * call and returns no value.
     */
    public static Request<Void> login(String applicationVersion)
    {
        return Request.enqueue(()-> {
            loginNow(applicationVersion);
            return null;
        });
    }

    /**
     * Sends the first stored identity, or the stored account id when no identities are stored. The
     * stored USER_PASSWORD is sent as-is, since it is already hashed. On success AUTH_TOKEN and
     * DEVICE_ID are saved. If the response has an account but no device matching the stored device
     * reference, the method throws before saving anything.
     */
    private static void loginNow(String applicationVersion) {
        StorageClient storage = HelperLocator.storage();
        String[] identities = storage.get(IDENTITIES, String[].class);
        String password = storage.get(USER_PASSWORD, String.class);
        String discoveredAccountZUID = storage.get(ACCOUNT_ID, String.class);
        String deviceRef = storage.get(DEVICE_REFERENCE, String.class);
        String pushRef = storage.get(PUSH_REFERENCE, String.class);

        String identity = Utils.notEmpty(identities) ? identities[0] : discoveredAccountZUID;
        LoginRequestBody requestBody = new LoginRequestBody(identity, password, deviceRef, pushRef, applicationVersion);
        LoginResponseBody responseBody = NetworkHelper.getInstance().withTransaction(Transaction.Type.LOGIN_ACCOUNT)
                .post("/v3/login", requestBody, LoginResponseBody.class);

        // Stays null when the response carries no account object, and DEVICE_ID is then saved as
        // null.
        String deviceId = null;

        Data account = responseBody.account();
        if (account != null) {
            Device.Data device = account.findDeviceByReference(deviceRef);
            if (device == null) {
                throw new IllegalArgumentException("API didn't provide a device with the expected reference: " + deviceRef);
            }
            deviceId = device.id();
        }
        storage.save(AUTH_TOKEN, responseBody.token());
        storage.save(DEVICE_ID, deviceId);
    }

    /**
     * Two-step login: resolves the identity to an account id via /identity/lookup, then logs in
     * with that id and the password hashed with the id as salt. The checks run in this order:
     * empty identity, unknown identity, then empty password, so an empty password is reported only
     * after the lookup request. ACCOUNT_ID is saved before the login request, so it stays stored
     * even if the login then fails.
     */
    private static boolean loginWith(String identityZuid, String password, String applicationVersion)
    {
        if (Utils.isEmpty(identityZuid)) {
            throw new IllegalArgumentException("IDENTITY_NOT_FOUND");
        }

        GetIdentityLookupRequestBody requestBody = new GetIdentityLookupRequestBody(identityZuid);
        GetIdentityLookupResponseBody responseBody = NetworkHelper.getInstance().withTransaction(Transaction.Type.LOGIN_ACCOUNT)
                .post("/identity/lookup", requestBody, GetIdentityLookupResponseBody.class);

        if (Utils.isEmpty(responseBody.getAccountZuid())) {
            throw new IllegalArgumentException("IDENTITY_NOT_FOUND");
        }

        if (Utils.isEmpty(password)) {
            throw new IllegalArgumentException("PASSWORD_EMPTY");
        }

        StorageClient storage = HelperLocator.storage();
        storage.save(ACCOUNT_ID, responseBody.getAccountZuid());
        String deviceRef = storage.get(DEVICE_REFERENCE, String.class);
        String pushRef = storage.get(PUSH_REFERENCE, String.class);
        // The account id doubles as the salt, matching the hash updatePassword sends for the same
        // password.
        String identitySalt = responseBody.getAccountZuid();


        String userPassword = encryptUserPassword(password, identitySalt);
        LoginRequestBody requestBodyLogin = new LoginRequestBody(responseBody.getAccountZuid(), userPassword, deviceRef, pushRef, applicationVersion);
        LoginResponseBody responseBodyLogin = NetworkHelper.getInstance().withTransaction(Transaction.Type.LOGIN_ACCOUNT)
                .post("/v3/login", requestBodyLogin, LoginResponseBody.class);

        String deviceId = null;

        // With an account present, the matching device must be found or the method throws before
        // AUTH_TOKEN is saved. For example, stored reference "r1" against devices referenced only
        // "r2" leads to the exception.
        Data account = responseBodyLogin.account();
        if (account != null) {
            Device.Data device = account.findDeviceByReference(deviceRef);
            if (device == null) {
                throw new IllegalArgumentException("API didn't provide a device with the expected reference: " + deviceRef);
            }
            deviceId = device.id();
        }
        storage.save(AUTH_TOKEN, responseBodyLogin.token());
        storage.save(DEVICE_ID, deviceId);

        // Reports false when the response has no account object or no required_change_password
        // field.
        return account != null && account.requiredChangePassword();
    }

    /**
     * Logs out from the current selected account.
     *
     * @return async {@link Request<Void>} that can hold exceptions that might have occured.
     */
    public static Request<Void> logout()
    {
        // Notifies the server for the stored device id first. Storage is reset only after that
        // call returns, so a request that throws leaves local state unchanged. After reset only
        // the account id and the push and device references are written back.
        return Request.enqueue(()-> {

            StorageClient storage = HelperLocator.storage();
            String deviceId = storage.get(DEVICE_ID, String.class);
            NetworkHelper.getInstance().withTransaction(Transaction.Type.LOGOUT_DEVICE)
                    .post("/v3/logout", new LogoutRequestBody(deviceId), Void.class);

            // These are read before reset so they can be restored after it.
            String savedAccountId = storage.get(ACCOUNT_ID, String.class);
            String savedPushRef = storage.get(PUSH_REFERENCE, String.class);
            String savedDeviceRef = storage.get(DEVICE_REFERENCE, String.class);

            storage.reset();
            storage.saveSecure(ACCOUNT_ID, savedAccountId);
            storage.save(PUSH_REFERENCE, savedPushRef);
            storage.save(DEVICE_REFERENCE, savedDeviceRef);

            return null;
        });
    }

    /**
     * Creates an anonymous account for new customers (if not already present) and signs in to the created account.
     * The credentials are generated automatically and securely saved.
     * @param applicationVersion the application version (used for login).
     * @return async {@link Request<Void>} that can hold exceptions that might have occured.
     */
    static Request<Void> silentLogin(String applicationVersion)
    {
        // Acts only when no account id is stored: it then creates an account named "Anonymous"
        // with a random 12-character password and logs into it. createAccountNow must finish
        // first, because loginNow reads the ACCOUNT_ID and USER_PASSWORD it saves. When an account
        // id is already present, nothing is done, not even a login.
        return Request.enqueue(()-> {
            StorageClient storage = HelperLocator.storage();

            // Check if we were logged in before
            String accountZUID = storage.get(ACCOUNT_ID, String.class);
            if (Utils.isEmpty(accountZUID)) {
                createAccountNow("Anonymous", generateRandomPassword(12));
                loginNow(applicationVersion);
            }
            return null;
        });
    }

    public static Request<String> switchAuthToken(String newToken)
    {
        // Replaces the stored token and returns the previous one, so a caller can restore it by
        // calling this again with the returned value.
        return Request.enqueueLocal(()-> {
            StorageClient storage = HelperLocator.storage();
            String oldAuthToken = storage.get(AUTH_TOKEN, String.class);
            storage.delete(AUTH_TOKEN);
            storage.save(AUTH_TOKEN, newToken);
            return oldAuthToken;
        });
    }

    /**
     * Changes the password.
     *
     * @param oldPassword the old password.
     * @param newPassword the new password.
     * @return async {@link Request<Void>} that can hold exceptions that might have occured.
     */
    public static Request<Void> changePassword(String oldPassword, String newPassword)
    {
        return Request.enqueue(()-> {

            updatePassword(oldPassword, newPassword);
            return null;
        });
    }

    /**
     * Both passwords are hashed with the stored account id as salt, the scheme loginWith uses, so
     * the server receives the same form login sends. The response's auth_token replaces the stored
     * AUTH_TOKEN.
     */
    private static void updatePassword(String oldPassword, String password)
    {
        // Either password being empty throws the same PASSWORD_EMPTY error before any request, so
        // the error does not say which one was empty.
        if (Utils.isEmpty(oldPassword)) {
            throw new DortanexException("PASSWORD_EMPTY", "Password empty");
        }

        if (Utils.isEmpty(password)) {
            throw new DortanexException("PASSWORD_EMPTY", "Password empty");
        }

        StorageClient storage = HelperLocator.storage();
        String accountZuid = storage.get(ACCOUNT_ID, String.class);

        String oldPasswordEncrypted = encryptUserPassword(oldPassword, accountZuid);
        String passwordEncrypted = encryptUserPassword(password, accountZuid);
        UpdatePasswordRequestBody requestBody = new UpdatePasswordRequestBody(oldPasswordEncrypted, passwordEncrypted);

        String path = String.format("/v3/accounts/%s/password", accountZuid);
        UpdatePasswordResponseBody responseBody = NetworkHelper.getInstance().withTransaction(Transaction.Type.UPDATE_ACCOUNT)
                .put(path, requestBody, UpdatePasswordResponseBody.class);

        storage.save(AUTH_TOKEN, responseBody.token());
    }

    /**
     * Validates the provided confirmation code.
     *
     *
     * @return async {@link Request<Boolean>} that can hold a boolean representing the result of the check or any exceptions that might have occured.
     */

    public static Request<Boolean> validateCode(String code)
    {
        // Needs validatePhone to have run first, since the confirm path uses the IDENTITY_ZUID it
        // stored. The server's confirmed value is saved before the error check, so a failed
        // confirmation still overwrites CONFIRMED. The result is false exactly when the response
        // carries a non-null error.
        return Request.enqueue(()-> {

            // An empty code throws before any storage or network access.
            if (Utils.isAnyEmpty(code)) {
                throw new NullPointerException("identity mustn't be null");
            }

            StorageClient storage = HelperLocator.storage();
            String accountZuid = storage.get(ACCOUNT_ID, String.class);
            String identityZuid = storage.get(IDENTITY_ZUID, String.class);
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("proof", code);

            String path = String.format("/v3/accounts/%s/identity/%s/confirm", accountZuid, identityZuid);
            GetIdentityResponseBody responseBody = NetworkHelper.getInstance().withTransaction(Transaction.Type.UPDATE_ACCOUNT)
                    .post(path, requestBody, GetIdentityResponseBody.class);

            storage.save(CONFIRMED, responseBody.getConfirmed());

            if (responseBody.getError() != null)
            {
                return false;
            }
            else
            {
                return true;
            }
        });
    }

    public static Request<Void> validatePhone(String isdn)
    {
        // Registers the phone number as a new identity of type 0 on the stored account and saves
        // the returned identityZuid for validateCode.
        return Request.enqueue(()-> {

            if (Utils.isAnyEmpty(isdn)) {
                throw new NullPointerException("identity mustn't be null");
            }

            StorageClient storage = HelperLocator.storage();
            String accountZuid = storage.get(ACCOUNT_ID, String.class);
            GetIdentityRequestBody requestBody = new GetIdentityRequestBody(isdn, IDENTITY_TYPE_PHONE);

            String path = String.format("/v3/accounts/%s/identity", accountZuid);
            GetIdentityResponseBody responseBody = NetworkHelper.getInstance().withTransaction(Transaction.Type.UPDATE_ACCOUNT)
                    .post(path, requestBody, GetIdentityResponseBody.class);

            storage.save(IDENTITY_ZUID, responseBody.getIdentityZuid());
            return null;
        });

    }

    /**
     * Hashing used only by createAccountNow. The salt from AesCbcWithIntegrity.generateSalt is
     * fresh on each call and is not kept, so the same password gives a different string on each
     * call. The derived keys are returned through toString, and null is returned if key derivation
     * throws GeneralSecurityException.
     */
    private static String encryptUserPassword(String password)
    {
        try {
            String identitySalt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt());
            AesCbcWithIntegrity.SecretKeys secretKey = AesCbcWithIntegrity.generateKeyFromPassword(password, identitySalt);
            return secretKey.toString();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Account as returned in API responses, filled by Gson from the annotated keys; a field stays
     * null when its key is absent. Some accessors supply defaults, such as an empty device list or
     * false for requiredChangePassword.
     */
    public static class Data {
        @SerializedName("account_zuid")
        private final String account_zuid = null;

        @SerializedName("common_info")
        private final CommonInfo common_info = null;

        @SerializedName("confirmed_identities")
        private final Identity[] confirmed_identities = null;

        public List<Identity> confirmedIdentities() {
            return (confirmed_identities != null) ? Arrays.asList(confirmed_identities) : Collections.singletonList(null);
        }

        @SerializedName("created_at")
        private final String created_at = null;

        public Date createdAt() {
            return Utils.parseDate(created_at);
        }

        @SerializedName("devices")
        private final Device.Data[] devices = null;

        public List<Device.Data> devices() {
            return (devices != null) ? Arrays.asList(devices) : Collections.emptyList();
        }

        /**
         * Returns the first device whose reference equals the argument. It returns null when the
         * reference is empty, there are no devices, or nothing matches. Calling equals on the
         * non-empty argument lets a device with a null reference be skipped without failing.
         */
        public Device.Data findDeviceByReference(String reference) {
            if (Utils.notEmpty(reference) && hasDevices()) {
                for (Device.Data device: devices) {
                    if (reference.equals(device.reference())) {
                        return device;
                    }
                }
            }
            return null;
        }

        public boolean hasConfirmedIdentities() {
            return Utils.notEmpty(confirmed_identities);
        }

        public boolean hasDevices() {
            return Utils.notEmpty(devices);
        }

        public boolean hasPendingIdentities() {
            return Utils.notEmpty(pending_identities);
        }

        public String id() {
            return account_zuid;
        }

        public String name() {
            return (common_info != null) ? common_info.name() : null;
        }

        @SerializedName("password_generation")
        private final Integer password_generation = null;

        public int passwordGeneration() {
            return Utils.getNative(password_generation, -1);
        }

        @SerializedName("pending_identities")
        private final Identity[] pending_identities = null;

        public List<Identity> pendingIdentities() {
            return (pending_identities != null) ? Arrays.asList(pending_identities) : Collections.singletonList(null);
        }

        @SerializedName("updated_at")
        private final String updated_at = null;

        public Date updatedAt() {
            return Utils.parseDate(updated_at);
        }

        @SerializedName("required_change_password")
        private final Boolean required_change_password = null;

        /**
         * A missing required_change_password counts as false.
         */
        public boolean requiredChangePassword() {
            return (required_change_password != null) ? required_change_password : false;
        }

        public static class Identity {
            @SerializedName("identityZuid")
             private final String identityZuid = null;

            @SerializedName("identity")
             private final String identity = null;

            public Identity() {
            }
        }

        /**
         * Not called in this class; Data instances here come from Gson parsing response bodies.
         */
        private Data() {
        }
    }

    /**
     * The account's common_info object; Data.name returns null when it is absent.
     */
    private static final class CommonInfo {
        @SerializedName("name")
        private final String name = null;

        private String name() {
            return name;
        }
    }

    /**
     * JSON body of POST /v3/accounts; locale is filled with a new DortanexLocale at construction.
     */
    private static final class CreateAccountRequestBody {
        @SerializedName("name")
        private final String name;

        @SerializedName("password")
        private final String password;

        @SerializedName("identities")
        private final String[] identities;

        @SerializedName("locale")
        private final DortanexLocale locale;

        @SerializedName("encryption_key")
        private final String encryption_key;

        /**
         * identities is varargs and comes last, so a call with only three arguments sends an empty
         * identities array.
         */
        private CreateAccountRequestBody(String name, String password, String encryptionKey, String... identities) {
            this.name = name;
            this.password = password;
            this.identities = identities;
            this.locale = new DortanexLocale();
            this.encryption_key = encryptionKey;
        }
    }

    private static final class CreateAccountResponseBody {
        @SerializedName("account")
        private final Data account = null;

        private Data account() {
            return account;
        }
    }

    /**
     * JSON body of POST /v3/login shared by loginNow and loginWith; identity holds an identity
     * string or an account id, and password is already hashed.
     */
    private static final class LoginRequestBody {
        @SerializedName("identity")
        private final String identity;

        @SerializedName("password")
        private final String password;

        @SerializedName("device_reference")
        private final String device_reference;

        @SerializedName("push_reference")
        private final String push_reference;

        @SerializedName("platform")
        private final String platform;

        @SerializedName("platform_version")
        private final String platform_version;

        @SerializedName("software_version")
        private final String software_version;

        @SerializedName("locale")
        private final DortanexLocale locale;

        /**
         * platform is fixed to "android" and platform_version comes from Build.VERSION.RELEASE, so
         * only identity, credentials, references and app version vary per call.
         */
        private LoginRequestBody(String identity, String password, String deviceRef, String pushRef, String appVersion) {
            this.identity = identity;
            this.password = password;
            this.device_reference = deviceRef;
            this.push_reference = pushRef;
            this.platform = "android";
            this.platform_version = Build.VERSION.RELEASE;
            this.software_version = appVersion;
            this.locale = new DortanexLocale();
        }
    }

    /**
     * Body of POST /v3/logout, carrying the stored device id under device_zuid.
     */
    private static final class LogoutRequestBody {
        @SerializedName("device_zuid")
        private final String device_zuid;

        private LogoutRequestBody(String deviceId) {
            this.device_zuid = deviceId;
        }
    }



    /**
     * Response of POST /v3/login; the two login methods read only token and account.
     */
    private static final class LoginResponseBody {
        @SerializedName("token")
        private final String token = null;

        @SerializedName("timestamp")
        private final Long timestamp = null;

        @SerializedName("nonce")
        private final String nonce = null;

        @SerializedName("coverage")
        private final String coverage = null;

        @SerializedName("auth")
        private final String auth = null;

        @SerializedName("account")
        private final Data account = null;

        private Data account() {
            return account;
        }

        private String token() {
            return token;
        }
    }

    /**
     * Body of POST /identity/lookup, sending the identity to resolve as value.
     */
    private static final class GetIdentityLookupRequestBody {
        @SerializedName("value")
        private final String value;

        private GetIdentityLookupRequestBody(String value) {
            this.value = value;
        }
    }


    /**
     * Lookup response whose account key holds the id that loginWith stores and uses as salt.
     */
    private static final class GetIdentityLookupResponseBody {
        @SerializedName("identity")
        private final String identity = null;
        @SerializedName("account")
        private final String account = null;
        @SerializedName("confirmed")
        private final String confirmed = null;

        private String getAccountZuid() {
            return account;
        }
        private String getConfirmed() {
            return confirmed;
        }
        private String getIdentityZuid() {
            return identity;
        }

    }

    /**
     * Body for adding an identity to an account; identity_type takes the IDENTITY_TYPE_ constants.
     */
    private static final class GetIdentityRequestBody {
        @SerializedName("identity")
        private final String identity;
        @SerializedName("identity_type")
        private final int identity_type;

        private GetIdentityRequestBody(String identityZuid, int identityType) {
            this.identity = identityZuid;
            this.identity_type = identityType;
        }
    }


    /**
     * Shared by the add-identity and confirm calls: validatePhone reads identityZuid, and
     * validateCode reads confirmed and error.
     */
    private static final class GetIdentityResponseBody {
        @SerializedName("identityZuid")
        private final String identity = null;
        /**
         * validateCode treats any non-null value here as a failed confirmation.
         */
        @SerializedName("error")
        public String error;
        @SerializedName("account")
        private final String account = null;
        @SerializedName("confirmed")
        private final String confirmed = null;

        private String getAccountZuid() {
            return account;
        }
        private String getConfirmed() {
            return confirmed;
        }
        private String getError() { return this.error; }
        private String getIdentityZuid() {
            return identity;
        }

    }

    /**
     * Response of GET /v3/accounts/{id}, kept as raw JsonArray so fetchIdentityConfirmed can store
     * it and read element 0's confirmed flag.
     */
    private static final class GetAccountResponseBody {
        @SerializedName("confirmed_identity")
        private final JsonArray confirmed_identity = null;
        @SerializedName("pending_identity")
        private final JsonArray pending_identity = null;

        private JsonArray getConfirmedIdentity() {
            return confirmed_identity;
        }
        private JsonArray getPendingIdentity() {
            return pending_identity;
        }

    }

    /**
     * Body of PUT /v3/accounts/{id}/password, with both values already hashed by
     * encryptUserPassword.
     */
    private static final class UpdatePasswordRequestBody {
        @SerializedName("old_password")
        private final String old_password;

        @SerializedName("new_password")
        private final String new_password;

        private UpdatePasswordRequestBody(String oldPassword, String newPassword) {
            this.old_password = oldPassword;
            this.new_password = newPassword;
        }
    }


    /**
     * The new token arrives under auth_token, not under the token key that login responses use.
     */
    private static final class UpdatePasswordResponseBody {
        @SerializedName("auth_token")
        private final String auth_token = null;

        private String token() {
            return auth_token;
        }
    }


}
