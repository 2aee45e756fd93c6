package com.dortanex.sdk.domain;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.dortanex.sdk.Request;
import com.dortanex.sdk.Source;
import com.dortanex.sdk.DortanexException;
import com.dortanex.sdk.internal.Action;
import com.dortanex.sdk.internal.HelperLocator;
import com.dortanex.sdk.internal.NetworkHelper;
import com.dortanex.sdk.internal.StorageClient;
import com.dortanex.sdk.internal.Transaction;
import com.dortanex.sdk.internal.Utils;
import com.dortanex.zdk.CachePolicy;

import java.util.Date;

/**
 * The type Device.
 */
public class Device {

    /**
     * Tag for logging, taken from the class name.
     */
    private static final String TAG = Device.class.getSimpleName();


    /**
     * Get device source.
     *
     * @return the source
     */
    public static Source<Data> getDevice() {

        // The work runs only when the returned Source runs this action; ids are read from storage
        // then, not when getDevice() is called.
        return Source.prepare(new Action<Data>() {
            @Override public Data invoke() {
                StorageClient storage = HelperLocator.storage();
                // Both ids come from storage; if either is missing, String.format writes "null"
                // into the path and the request still goes ahead.
                String url = String.format("/v3/accounts/%s/devices/%s",
                        storage.get("account_id", String.class),
                        storage.get("device_id", String.class));

                // The cache policy comes from the Source, so the same url serves as both the
                // network path and the storage key.
                return getDeviceFromSource(url, getSourceType());
            }
        });

    }

    /**
     * Fetches the device and, on success, caches it under its url and records its id as
     * "device_id", which later calls use to build their urls.
     */
    private static Data getDeviceFromNetwork(String url) throws DortanexException {

        // 1 get device from backend
        // 2 if found -> save locally
        // 3 return found or not found

        final Data firstPartyDevice = NetworkHelper.getInstance()
                .withTransaction(Transaction.Type.READ_DEVICE)
                .get(url, Data.class);

        // A null result writes nothing, so earlier cached data and the stored device id stay as
        // they were.
        if (firstPartyDevice != null) {

            // save to default store
            final StorageClient storage = HelperLocator.storage();

            // The storage key is the request url, which is the key the cached branches of
            // getDeviceFromSource read back.
            storage.save(url, firstPartyDevice);

            // save device id
            storage.save("device_id", firstPartyDevice.id());
        }


        // May be null; the caller decides whether that is an error.
        return firstPartyDevice;
    }


    /**
     * Picks network, cache or both by policy. It never returns null: a missing result ends in a
     * NullPointerException naming the policy and url.
     */
    private static Data getDeviceFromSource(String url, CachePolicy policy) throws DortanexException {

        Data result;

        switch (policy) {
            case NETWORK_ONLY: {

                // Network failures propagate as DortanexException; the cache is not consulted.
                result = getDeviceFromNetwork(url);

            }

            break;

            case CACHED_ONLY: {

                // Reads only the value getDeviceFromNetwork saved under the same url; no request
                // is made.
                result = HelperLocator.storage().get(url, Data.class);
            }

            break;

            case NETWORK_ELSE_CACHED: {

                try {

                    // A null response is turned into a DortanexException so that it, like a network
                    // error, falls back to the cache below.
                    result = getDeviceFromNetwork(url);

                    if (result == null) {
                        throw new DortanexException(new NullPointerException());
                    }

                } catch (DortanexException e) {

                    // Fallback for both a failed request and an empty response; it may also be
                    // null, which the check after the switch reports.
                    result = HelperLocator.storage().get(url, Data.class);
                }

            }

            break;

            case CACHED_ELSE_NETWORKED: {

                // Cache first; the network is used only when nothing is stored for this url.
                result = HelperLocator.storage().get(url, Data.class);

                if (result == null) {

                    // Errors from this request are not caught here and reach the caller.
                    result = getDeviceFromNetwork(url);
                }

            }

            break;

            default:
                // Reached only for a policy constant this switch does not list.
                throw new IllegalStateException("Unknown data source type: " + policy);

        }


        //No point in moving on
        if (result == null) {
            // Every branch can leave result null, so callers get this exception instead of a null
            // device.
            throw new NullPointerException("No content: (" + policy + ") " + url);
        }

        return result;
    }

    /**
     * Gets device id.
     *
     * @return the device id
     */
    public static String getDeviceId() {

        // Reads the id saved by getDeviceFromNetwork; null until a device has been fetched and
        // stored.
        StorageClient storage = HelperLocator.storage();
        return storage.get("device_id",String.class);
    }

    /**
     * Update device request.
     *
     * @param sdkVersion       the sdk version
     * @param pushRegistration the push registration
     * @return the request
     */
    public static Request<Void> updateDevice(final String sdkVersion, final String pushRegistration) {

        // Runs when the request runs, so the account and device ids are the ones stored at that
        // moment.
        return Request.enqueue(() -> {

            final StorageClient storage = HelperLocator.storage();

            final String accountId = storage.get("account_id", String.class);
            final String deviceId = storage.get("device_id", String.class);

            JsonObject data = new JsonObject();

            // Null arguments are sent as JSON null, since JsonObject.addProperty stores a null
            // value as JsonNull.
            data.addProperty("sw_version", sdkVersion);
            data.addProperty("push_reference", pushRegistration);

            String url = String.format("/v3/accounts/%s/devices/%s", accountId, deviceId);
            // Nothing is stored locally after this post; the response body is not read.
            NetworkHelper.getInstance()
                    .withTransaction(Transaction.Type.UPDATE_DEVICE)
                    .post(url, data, Void.class);

            return null;
        });
    }

    /**
     * Update the device reference.
     *
     * @param currentReference the current device reference.
     * @param newReference     new device reference
     * @return the request
     */
    public static Request<Void> updateDeviceReference(final String currentReference, final String newReference) {

        // Swaps the stored device reference only after the server call returns without throwing.
        return Request.enqueue(() -> {

            final StorageClient storage = HelperLocator.storage();
            final String accountId = storage.get("account_id", String.class);

            JsonObject data = new JsonObject();

            data.addProperty("old_device_reference", currentReference);
            data.addProperty("new_device_reference", newReference);

            String url = String.format("/v3/accounts/%s/deviceref", accountId);
            NetworkHelper.getInstance()
                    .withTransaction(Transaction.Type.UPDATE_DEVICE)
                    .post(url, data, Void.class);

            // Saved after the post, so a failed post leaves the previous reference in storage.
            storage.save("device_reference", newReference);

            return null;
        });
    }

    /**
     * The type Data.
     */
    public static class Data {
        /**
         * The Account zuid.
         */
        @SerializedName("account_zuid")
        private final String account_zuid = null;
        /**
         * The Application version.
         */
        @SerializedName("application_version")
        private final String application_version = null;
        /**
         * The Blocked.
         */
        @SerializedName("blocked")
        private final Boolean blocked = null;
        /**
         * The Created at.
         */
        @SerializedName("created_at")
        private final String created_at = null;
        /**
         * The Device zuid.
         */
        @SerializedName("device_zuid")
        private final String device_zuid = null;
        /**
         * The Device reference.
         */
        @SerializedName("device_reference")
        private final String device_reference = null;
        /**
         * The Locale.
         */
        @SerializedName("locale")
        private final DortanexLocale locale = null;
        /**
         * The Logged in at.
         */
        @SerializedName("logged_in_at")
        private final String logged_in_at = null;
        /**
         * The Platform.
         */
        @SerializedName("platform")
        private final String platform = null;
        /**
         * The Push reference.
         */
        @SerializedName("push_reference")
        private final String push_reference = null;
        /**
         * The Third party key stores.
         */
        @SerializedName("third_party_keystores")
        private final Key.Store[] third_party_keystores = null;

        /**
         * Instantiates a new Data.
         */
        private Data() {
        }


        /**
         * Account id.
         *
         * @return the string
         */
        public String accountId() {
            // Raw values straight from the JSON; any of these getters returns null when the field
            // was absent.
            return account_zuid;
        }

        /**
         * Application version.
         *
         * @return the string
         */
        public String applicationVersion() {
            return application_version;
        }

        /**
         * Created at.
         *
         * @return the date
         */
        public Date createdAt() {
            // Stored as text and parsed on every call; the result depends on Utils.parseDate for
            // absent or odd values.
            return Utils.parseDate(this.created_at);
        }

        /**
         * Has key stores boolean.
         *
         * @return the boolean
         */
        public boolean hasKeyStores() {
            // True only when the server sent at least one third-party key store.
            return Utils.notEmpty(this.third_party_keystores);
        }

        /**
         * Id string.
         *
         * @return the string
         */
        public String id() {
            return this.device_zuid;
        }

        /**
         * Is blocked boolean.
         *
         * @return the boolean
         */
        public boolean isBlocked() {
            // A missing "blocked" field counts as not blocked.
            return Utils.getNative(this.blocked, false);
        }

        /**
         * Logged in at.
         *
         * @return the date
         */
        public Date loggedInAt() {
            return Utils.parseDate(this.logged_in_at);
        }

        /**
         * Platform string.
         *
         * @return the string
         */
        public String platform() {
            return this.platform;
        }

        /**
         * Push reference string.
         *
         * @return the string
         */
        public String pushReference() {
            return this.push_reference;
        }

        /**
         * Reference string.
         *
         * @return the string
         */
        public String reference() {
            return this.device_reference;
        }

        /**
         * Third party key stores.
         *
         * @return the third party key stores
         */
        public Key.Store[] thirdPartyKeyStores() {
            // Goes through Utils.ensureNotNull, so callers can loop over the result without a null
            // check.
            return Utils.ensureNotNull(this.third_party_keystores, Key.Store.class);
        }


        @Override
        public String toString() {
            // Prints every field except locale, one "name: value" line each, and the key stores
            // after them if present.
            StringBuilder ret = new StringBuilder();

            ret.append("account_zuid: " + this.account_zuid + "\n");
            ret.append("application_version: " + this.application_version + "\n");
            ret.append("blocked: " + this.blocked + "\n");
            ret.append("created_at: " + this.created_at + "\n");
            ret.append("device_zuid: " + this.device_zuid + "\n");
            ret.append("device_reference: " + this.device_reference + "\n");
            ret.append("logged_in_at: " + this.logged_in_at + "\n");
            ret.append("platform: " + this.platform + "\n");
            ret.append("push_reference: " + this.push_reference + "\n");

            if(this.third_party_keystores != null) {
                ret.append("Third party keystores: \n");
                for (Key.Store store : this.third_party_keystores)
                    ret.append(store.toString() + "\n");
            }

            return ret.toString();
        }
    }
}
