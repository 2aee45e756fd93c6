package com.dortanex.sdk.domain;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.dortanex.sdk.Request;
import com.dortanex.sdk.internal.HelperLocator;
import com.dortanex.sdk.internal.NetworkHelper;
import com.dortanex.sdk.internal.StorageClient;
import com.dortanex.sdk.internal.Transaction;
import com.dortanex.sdk.internal.Utils;
import com.dortanex.sdk.keystore.LocalKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The type Key.
 */
public class Key {

    /**
     * Tag for logging, taken from the class name.
     */
    private static final String TAG = Key.class.getSimpleName();

    /**
     * Shared transaction key: the sync upload posts with it and getUploadSyncData reads with it,
     * linking the later poll to that upload.
     */
    private static final String SYNC_TRANSACTION_KEY = "sync_transaction_key";

    /**
     * Get keys by zuids request.
     *
     * @param accountId the account id
     * @param deviceId  the device id
     * @param keyZuids  the key zuids
     * @return the request
     */
    public static Request<Data[]> getKeysByZuids(final String accountId, final String deviceId, final List<String> keyZuids) {

        // Builds one "keys[]=<zuid>" pair per entry joined by "&"; e.g. ["a","b"] gives
        // "keys[]=a&keys[]=b". Values are not URL-encoded.
        return Request.enqueue(() -> {

            StringBuilder keysParamsSb = new StringBuilder();

            // An empty list leaves the query string empty, so the url ends in "keys?".
            for (int i = 0; i < keyZuids.size(); i++) {
                if (i > 0) {
                    keysParamsSb.append("&");
                }

                keysParamsSb.append(String.format("keys[]=%s", keyZuids.get(i)));
            }

            // The caller supplies both ids here, unlike other requests in this class that read
            // them from storage.
            String url = String.format("/v3/accounts/%s/devices/%s/keys?%s", accountId, deviceId, keysParamsSb.toString());

            // getKeys() never returns null, so an empty response body gives an empty array.
            return NetworkHelper.getInstance()
                    .withTransaction(Transaction.Type.SHARE_KEY)
                    .get(url, KeysResponse.class).getKeys();
        });

    }

    /**
     * Get keys for account and device request.
     *
     * @param accountId the account id
     * @param deviceId  the device id
     * @return the request
     */
    public static Request<Data[]> getKeysForAccountAndDevice(final String accountId, final String deviceId) {
        // Same endpoint as getKeysByZuids with no filter; presumably all keys for the device.
        return Request.enqueue(() -> {
            String url = String.format("/v3/accounts/%s/devices/%s/keys", accountId, deviceId);
            return NetworkHelper.getInstance()
                    .withTransaction(Transaction.Type.SHARE_KEY)
                    .get(url, KeysResponse.class).getKeys();
        });
    }

    /**
     * Get upload sync data.
     */
    public static Request<SyncData> getUploadSyncData() {
        // Polls the sync result under the same transaction key used by upload and uploadLocalKeys.
        return Request.enqueue(() -> {
            SyncData response = NetworkHelper.getInstance()
                    .withTransaction(SYNC_TRANSACTION_KEY)
                    .get("/v3/keys/synced", SyncData.class);

            // The key vault is rewritten only when the server reports FINISH_OK; pending, failed
            // or unknown states leave it unchanged.
            if (response.getState() == SyncState.FINISH_OK) {

                // update vault with new keys list

                Data[] keyList = response.getKeys();

                // Secure key storage, not the default store used for device data.
                StorageClient secureStore = HelperLocator.keyStorage();

                // reset existing keys
                secureStore.reset();

                // Save keys to key storage
                for (Data key : keyList) {
                    // Reset runs first, so a server list without a key removes it locally; each
                    // key is stored under "/v3/keys/<id>".
                    secureStore.saveSecure(String.format("/v3/keys/%s", key.getId()), key);
                }
            }
            // The response is returned in every state so the caller can poll again while it is
            // PENDING.
            return response;
        });
    }

    /**
     * Log unlock attempt request.
     *
     * @param unlockEvents the unlock log events
     */
    public static Request<Void> logUnlockAttempt(final ArrayList<UnlockLogEvent> unlockEvents) {
        // The events are wrapped as {"unlock_events": [...]}, the field name taken from
        // UnlockLogEvents.
        return Request.enqueue(() -> {
            UnlockLogEvents unlockLogEvents = new UnlockLogEvents();
            unlockLogEvents.unlock_events = unlockEvents;

            // Each event's fields are serialized by their SerializedName, e.g. "created_at" in
            // seconds.
            JsonElement event = new Gson().toJsonTree(unlockLogEvents);

            NetworkHelper.getInstance()
                    .withTransaction(Transaction.Type.LOG_THIRD_PARTY_UNLOCK)
                    .post("/v3/keys/logunlock", event, Void.class);

            return null;
        });
    }

    /**
     * Share key request.
     *
     * @param keyZuid      the key zuid
     * @param identityZuid the identity zuid
     * @param sharecode    the sharecode
     * @return the request
     */
    public static Request<Void> shareKey(final String keyZuid, final String identityZuid, final String sharecode) {

        // Ids travel only in the path; the posted body is an empty JSON object.
        return Request.enqueue(() -> {

            final JsonObject body = new JsonObject();

            String url = String.format("/v3/keys/%s/identities/%s/codes/%s", keyZuid, identityZuid, sharecode);
            NetworkHelper.getInstance()
                    .withTransaction(Transaction.Type.SHARE_KEY)
                    .post(url, body, Void.class);

            return null;
        });
    }

    /**
     * Update third party key store state in network call
     *
     * @return the request
     */
    public static Request<Void> updateKeyStoreState(
            final long keystoreId,
            final Key.Type keystoreKeyType,
            final Key.StoreState newState) {

        // Account and device ids are read from storage when the request runs.
        return Request.enqueue(() -> {

            StorageClient storage = HelperLocator.storage();
            final String accountId = storage.get("account_id", String.class);
            final String deviceId = storage.get("device_id", String.class);

            String url = String.format("/v3/accounts/%s/devices/%s/thirdpartykeystores/%s",
                    accountId, deviceId, keystoreId);

            final JsonObject thirdPartyKeystores = new JsonObject();
            // Enum names are sent as text, e.g. "KEY_KABA" and "OPERATIONAL", the same form
            // Store.getKeyType and Store.getState parse back.
            thirdPartyKeystores.addProperty("key_type", keystoreKeyType.name());
            thirdPartyKeystores.addProperty("state", newState.name());

            final JsonObject wrapper = new JsonObject();
            // The body is nested as {"third_party_keystore": {"key_type": ..., "state": ...}}.
            wrapper.add("third_party_keystore", thirdPartyKeystores);

            NetworkHelper.getInstance()
                    .withTransaction(Transaction.Type.UPDATE_THIRD_PARTY_KEYSTORE)
                    .put(url, wrapper, Void.class);

            return null;
        });
    }

    /**
     * Post list of keys to backend
     *
     * @param localKeysList  offline keys
     */
    public static Request<Void> upload(final List<String> localKeysList) {

        // Each string must be valid JSON; JsonParser.parseString throws on malformed input and the
        // request fails before anything is sent.
        return Request.enqueue(() -> {
            JsonArray localKeys = new JsonArray();
            for (String key : localKeysList) {
                localKeys.add(JsonParser.parseString(key));
            }

            JsonObject requestBody = new JsonObject();

            requestBody.add("local_keys", localKeys);

            requestBody.addProperty("device_zuid", HelperLocator.storage().get("device_id", String.class));
            // count and offset are always 0 and encryption_key_hex always empty in this request.
            requestBody.addProperty("count", 0);
            requestBody.addProperty("offset", 0);
            requestBody.addProperty("encryption_key_hex", "");


                // Posting with SYNC_TRANSACTION_KEY lets getUploadSyncData pick up the outcome of
                // this sync.
                NetworkHelper.getInstance()
                        .withTransaction(Transaction.Type.SYNC_KEYS, SYNC_TRANSACTION_KEY)
                        .post("/v3/keys/sync", requestBody, Void.class);

            return null;
        });
    }

    /**
     * Post list of keys to backend
     *
     * @param localKeysList offline keys
     */
    public static Request<Void> uploadLocalKeys(final List<LocalKey> localKeysList) {

        // Same request as upload, but each LocalKey is turned into JSON with Gson instead of being
        // parsed from text.
        return Request.enqueue(() -> {
            JsonArray localKeys = new JsonArray();
            Gson gson = new Gson();
            for (LocalKey key : localKeysList) {
                localKeys.add(gson.toJsonTree(key));
            }

            JsonObject requestBody = new JsonObject();

            requestBody.add("local_keys", localKeys);

            requestBody.addProperty("device_zuid", HelperLocator.storage().get("device_id", String.class));
            requestBody.addProperty("count", 0);
            requestBody.addProperty("offset", 0);
            requestBody.addProperty("encryption_key_hex", "");


                NetworkHelper.getInstance()
                        .withTransaction(Transaction.Type.SYNC_KEYS, SYNC_TRANSACTION_KEY)
                        .post("/v3/keys/sync", requestBody, Void.class);

            return null;
        });
    }

    /**
     * The enum Key state.
     */
    public enum State {
        /**
         * Created key state.
         */
        CREATED,
        /**
         * Claimed key state.
         */
        CLAIMED,
        /**
         * Active key state.
         */
        ACTIVE,
        /**
         * Rejected key state.
         */
        REJECTED,
        /**
         * Revoked key state.
         */
        REVOKED,
        /**
         * Forreclaim key state.
         */
        FORRECLAIM,
        /**
         * Pending external create request key state.
         */
        PENDING_EXTERNAL_CREATE_REQUEST,
        /**
         * Pending external create key state.
         */
        PENDING_EXTERNAL_CREATE,
        /**
         * Pending external delete request key state.
         */
        PENDING_EXTERNAL_DELETE_REQUEST,
        /**
         * Pending external delete key state.
         */
        PENDING_EXTERNAL_DELETE,
        /**
         * Pending claim key state.
         */
        PENDING_CLAIM,
        /**
         * Error remote key state.
         */
        ERROR_REMOTE,
        /**
         * Error no device key state.
         */
        ERROR_NO_DEVICE,
        /**
         * Card active key state.
         */
        CARD_ACTIVE;

        /**
         * Value of state.
         *
         * @param value the value
         * @return the state
         */
        public static State valueOf(int value) {
            // Maps a server integer to a constant by position, so the order of the constants above
            // must match the server's numbering; e.g. 2 gives ACTIVE.
            State[] values = State.values();
            // Out-of-range input, including the -1 used by Data.getState for a missing state,
            // yields CREATED.
            if (value >= 0 && value < values.length) {
                return values[value];
            } else {
                return CREATED;
            }
        }
    }

    /**
     * The enum Third party key store state.
     */
    public enum StoreState {
        /**
         * Keystore created.
         */
        CREATED,
        /**
         * Keystore waiting setup.
         */
        PENDING_SETUP,
        /**
         * Keystore operational.
         */
        OPERATIONAL,
        /**
         * Keystore failed.
         */
        FAILED,
        /**
         * Keystore invalid.
         */
        INVALID,
        /**
         * Keystore unknown.
         */
        UNKNOWN

    }


    /**
     * The enum Sync keys state.
     */
    public enum SyncState {
        /**
         * Pending sync.
         */
        PENDING,
        /**
         * Sync finished.
         */
        FINISH_OK,
        /**
         * Sync failed.
         */
        FINISH_FAIL,
        /**
         * Holds any value of "are_keys_synced" that is missing or matches no constant, so getState
         * never throws.
         */
        UNKNOWN
    }


    /**
     * The enum Key type.
     */
    public enum Type {
        /**
         * Dortanex key type
         */
        KEY_DORTANEX(0),
        /**
         * Kaba key type
         */
        KEY_KABA(1),
        /**
         * Vingcard key type
         */
        KEY_VINGCARD(2),
        /**
         * Salto key type
         */
        KEY_SALTO(3),
        /**
         * Onity key type
         */
        KEY_ONITY(4),

        /**
         * Dortanex V2 key type
         */
        KEY_DORTANEX_V2(5);


        /**
         * The integer value of the type.
         */
        public final int value;

        /**
         * Instantiates a new Type.
         *
         * @param value the value
         */
        Type(int value) {
            // The explicit value equals the ordinal, and valueOf(int) indexes by position, so new
            // types must keep that match.
            this.value = value;
        }

        /**
         * Gets keytype value.
         *
         * @param type the type
         * @return the value
         */
        public static int getValue(Type type) {
            // A null type is treated as KEY_DORTANEX.
            type = type == null ? Type.KEY_DORTANEX : type;
            return type.value;
        }

        /**
         * Values value of.
         *
         * @param value the value
         * @return the value of
         */
        public static Type valueOf(int value) {
            Type[] values = Type.values();
            // Numbers outside 0..5 fall back to KEY_DORTANEX rather than throwing.
            if (value >= 0 && value < values.length) {
                return values[value];
            } else {
                return KEY_DORTANEX;
            }
        }

    }

    /**
     * The type Keys response.
     */
    public static class KeysResponse {
        /**
         * The Keys.
         */
        @SerializedName("keys")
        private final Data[] keys = null;

        /**
         * Gets keys.
         *
         * @return the keys
         */
        public Data[] getKeys() {
            // A response without "keys" gives an empty array.
            return Utils.ensureNotNull(keys, Data.class);
        }

    }

    /**
     * The type Sync data.
     */
    public static class SyncData {
        /**
         * The Are keys synced.
         */
        @SerializedName("are_keys_synced")
        private final String are_keys_synced = null;
        /**
         * The Synced keys.
         */
        @SerializedName("synced_keys")
        private final Data[] synced_keys = null;

        /**
         * The Keys in transit.
         */
        @SerializedName("keys_in_transit")
        private final Integer keys_in_transit = null;

        /**
         * Gets keys.
         *
         * @return the keys
         */
        public Data[] getKeys() {
            // Absent "synced_keys" gives an empty array, so the vault rewrite simply clears the
            // store.
            return Utils.ensureNotNull(this.synced_keys, Data.class);
        }

        /**
         * Gets keys in transit
         *
         * @return the keys in transit.
         */
        public int getKeysInTransit() {
            // The field is null when the server omits "keys_in_transit": none in transit.
            return Utils.getNative(this.keys_in_transit, 0);
        }

        /**
         * Gets state.
         *
         * @return the state
         */
        public SyncState getState() {
            SyncState state;
            try {
                // The server sends the state by name, e.g. "FINISH_OK"; matching is exact and
                // case-sensitive.
                state = SyncState.valueOf(this.are_keys_synced);
            } catch (NullPointerException | IllegalArgumentException e) {
                // Null or unknown text becomes UNKNOWN, which getUploadSyncData treats as not
                // finished.
                state = SyncState.UNKNOWN;
            }
            return state;
        }
    }

    /**
     * The type Key data.
     */
    public static class Data {
        /**
         * The Door zuids.
         */
        @SerializedName("door_zuids")
        private final String[] door_zuids = null;
        /**
         * The Door titles.
         */
        @SerializedName("door_titles")
        private final String[] door_titles = null;
        /**
         * The Key details.
         */
        @SerializedName("key_details")
        private final Details key_details = null;
        /**
         * The Key zuid.
         */
        @SerializedName("key_zuid")
        private final String key_zuid = null;
        /**
         * The State.
         */
        @SerializedName("state")
        private final Integer state = null;
        /**
         * The Share depth.
         */
        @SerializedName("share_depth")
        private final Integer share_depth = null;
        /**
         * The Site zuid.
         */
        @SerializedName("site_zuid")
        private final String site_zuid = null;
        /**
         * Whether the key is original.
         */
        @SerializedName("is_original")
        private final String is_original = null;
        /**
         * Whether the key is shareable or not
         */
        @SerializedName("is_shareable")
        private final String is_shareable = null;

        /**
         * Gets door ids.
         *
         * @return the door ids
         */
        public String[] getDoorIds() {
            // Both door getters return an empty array when the field was absent.
            return Utils.ensureNotNull(this.door_zuids, String.class);
        }

        /**
         * Gets door names.
         *
         * @return the door names
         */
        public String[] getDoorNames() {
            return Utils.ensureNotNull(this.door_titles, String.class);
        }

        /**
         * Gets id.
         *
         * @return the id
         */
        public String getId() {
            return this.key_zuid;
        }

        /**
         * Gets id of keystore the key is added to
         *
         * @return the id of keystore the key is added to
         */
        public long getKeyStoreId() {
            // 0 means the key has no keystore id, whether details or the id are missing.
            long keystoreId = 0;
            if (this.key_details != null) {
                keystoreId = Utils.getNative(this.key_details.keystore_id, 0L);
            }
            return keystoreId;
        }

        /**
         * Gets site zuid.
         *
         * @return the site zuid
         */
        public String getSiteZuid() {
            return this.site_zuid;
        }

        /**
         * Gets state.
         *
         * @return the state
         */
        public State getState() {
            // A missing state becomes -1, which State.valueOf maps to CREATED.
            return State.valueOf(Utils.getNative(this.state, -1));
        }

        /**
         * Gets third party content.
         *
         * @return the third party content
         */
        public String getThirdPartyContent() {
            String content = null;
            if (this.key_details != null) {
                content = this.key_details.third_party_content;
            }
            return content;
        }

        /**
         * Gets third party identifier.
         *
         * @return the third party identifier
         */
        public String getThirdPartyIdentifier() {
            String identifier = null;
            if (this.key_details != null) {
                identifier = this.key_details.third_party_key_identifier;
            }

            return identifier;
        }

        /**
         * Gets key type.
         *
         * @return the key type
         */
        public Type getType() {
            Type keyType;
            try {
                // A missing details object or key_type throws NullPointerException, caught below
                // to give KEY_DORTANEX.
                keyType = Type.valueOf(this.key_details.key_type.intValue());
            } catch (NullPointerException | IllegalArgumentException e) {
                keyType = Type.KEY_DORTANEX;
            }
            return keyType;
        }

        /**
         * Gets validity end.
         *
         * @return the validity end
         */
        public Date getValidityEnd() {
            Date date = null;

            // Null when details or the date text is missing; parseDate is only called on non-null
            // text.
            if (this.key_details != null && this.key_details.dtend != null) {
                date = Utils.parseDate(this.key_details.dtend);
            }

            return date;
        }

        /**
         * Gets validity start.
         *
         * @return the validity start
         */
        public Date getValidityStart() {
            Date date = null;

            if (this.key_details != null && this.key_details.dtstart != null) {
                date = Utils.parseDate(this.key_details.dtstart);
            }

            return date;
        }

        /**
         * Checks whether this key is depended on a valid third party keystore.
         *
         * @return true if key is third party, false otherwise
         */
        public boolean isKeyStoreDependant() {

            boolean result = false;
            // Only Vingcard and Kaba keys rely on a third-party keystore; every other type,
            // including the KEY_DORTANEX fallback, returns false.
            switch (this.getType()) {
                case KEY_VINGCARD:
                case KEY_KABA: {
                    result = true;
                }
                break;
            }

            return result;
        }

        /**
         * This parameter is true if the key belongs to the owner
         *
         * @return true key is original, false key is shared
         */
        public boolean isOriginal() {
            // Absent counts as original; only text containing "false" marks a shared key.
            return (this.is_original == null || !this.is_original.contains("false"));
        }

        /**
         * Checks whether the share_depth is more than 0 which means it can be reshared.
         *
         * @return true=share_depth > 0, false=share_depth <= 0
         */
        public boolean isReshareable() {
            // Absent or zero depth means the key cannot be reshared.
            return (this.share_depth != null && this.share_depth > 0);
        }


        /**
         * Checks shareable flag from the site and returns true if the site shareable.
         *
         * @return true if site is shareable, false otherwise
         */
        public boolean isShareable() {
            // Blocks the calling thread until the site is read from the local store; the server is
            // not asked.
            Site.Data site = Site.getSite(this.site_zuid).fromLocalStore().waitForResult();
            // The key is shareable unless the site's share limit is exactly the string "0".
            return !site.getShareLimit().equals("0");
        }

    }

    /**
     * The type Unlock log event.
     */
    public static class UnlockLogEvent {

        /**
         * The enum Handled state.
         */
        public enum LogUnlockState {
            /**
             * Unlock state created.
             */
            CREATED,
            /**
             * Unlock success.
             */
            SUCCESS,
            /**
             * Unlock rejected.
             */
            REJECTED,
            /**
             * Unlock error.
             */
            ERROR,
            /**
             * Unlock expired.
             */
            EXPIRED
        }

        /**
         * Public no-argument constructor; fields start at the defaults below and are filled
         * through the setters.
         */
        public UnlockLogEvent(){

        }

        /**
         * The Unlock zuid.
         */
        @SerializedName("unlock_zuid") String unlock_zuid = "";

        /**
         * Gets unlock zuid.
         *
         * @return the unlock zuid
         */
        public String getUnlockZuid() {
            return unlock_zuid;
        }

        /**
         * Sets unlock zuid.
         *
         * @param unlock_zuid the unlock zuid
         */
        public void setUnlockZuid(String unlock_zuid) {
            this.unlock_zuid = unlock_zuid;
        }

        /**
         * The Key zuid.
         */
        @SerializedName("key_zuid") String key_zuid = "";

        /**
         * Gets key zuid.
         *
         * @return the key zuid
         */
        public String getKeyZuid() {
            return key_zuid;
        }

        /**
         * Gets reason.
         *
         * @return the reason
         */
        public String getReason() {
            return this.reason;
        }

        /**
         * Sets key zuid.
         *
         * @param key_zuid the key zuid
         */
        public void setKeyZuid(String key_zuid) {
            this.key_zuid = key_zuid;
        }

        /**
         * The Key type.
         */
        @SerializedName("key_type") int key_type = Key.Type.getValue(Key.Type.KEY_DORTANEX);

        /**
         * Gets key type.
         *
         * @return the key type
         */
        public int getKeyType() {
            return key_type;
        }

        /**
         * Sets key type.
         *
         * @param key_type the key type
         */
        public void setKeyType(int key_type) {
            this.key_type = key_type;
        }

        /**
         * The State.
         */
        @SerializedName("state") int state = 0;

        /**
         * Gets state.
         *
         * @return the state
         */
        public int getState() {
            return state;
        }

        /**
         * Sets state.
         *
         * @param state the state
         */
        public void setState(int state) {
            this.state = state;
        }

        /**
         * The Created at.
         */
        @SerializedName("created_at") final long created_at = System.currentTimeMillis() / 1000;

        /**
         * Gets created at.
         *
         * @return the created at
         */
        public long getCreatedAt() {
            return this.created_at;
        }

        /**
         * The Acked at.
         */
        @SerializedName("acked_at") Long acked_at = null;

        /**
         * Gets acked at.
         *
         * @return the acked at
         */
        public Long getAckedAt() {
            return acked_at;
        }

        /**
         * Sets acked at.
         *
         * @param acked_at the acked at
         */
        public void setAckedAt(long acked_at) {
            this.acked_at = acked_at;
        }

        /**
         * The Metric.
         */
        @SerializedName("metric") Metric metric = new Metric();

        /**
         * Gets metric.
         *
         * @return the metric
         */
        public Metric getMetric() {
            return metric;
        }

        /**
         * Sets metric.
         *
         * @param metric the metric
         */
        public void setMetric(Metric metric) {
            this.metric = metric;
        }

        /**
         * The Door zuid.
         */
        @SerializedName("door_zuid") String door_zuid = "";

        /**
         * Sets door zuid.
         *
         * @param door_zuid the door zuid
         */
        public void setDoorZuid(String door_zuid) {
            this.door_zuid = door_zuid;
        }

        /**
         * Gets door zuid.
         * @return the door zuid
          */
        public String getDoorZuid() {
            return door_zuid;
        }

        /**
         * The Device zuid.
         */
        @SerializedName("device_zuid") String device_zuid = "";

        /**
         * Gets device zuid.
         * @return the device zuid
         */
        public String getDeviceZuid() {
            return device_zuid;
        }

        /**
         * Sets device zuid.
         *
         * @param device_zuid the device zuid
         */
        public void setDeviceZuid(String device_zuid) {
            this.device_zuid = device_zuid;
        }

        /**
         * The Reason.
         */
        @SerializedName("reason") String reason = "";

        /**
         * Sets reason.
         *
         * @param reason the reason
         */
        public void setReason(String reason) {
            this.reason = reason;
        }

        /**
         * The type Metric.
         */
        public static class Metric {

            /**
             * The Access time.
             */
            @SerializedName( "access_time") long access_time = -1;

            /**
             * Gets access time.
             *
             * @return the access time
             */
            public long getAccessTime() {
                return access_time;
            }

            /**
             * The Battery voltage.
             */
            @SerializedName("battery_voltage") String battery_voltage="";

            /**
             * The Disconnect time.
             */
            @SerializedName("disconnect_time") long disconnect_time = -1;

            /**
             * The Battery status.
             */
            @SerializedName("battery_status") String battery_status = "";

            /**
             * The Error code.
             */
            @SerializedName("error_code") int error_code = 0;

            /**
             * Sets access time.
             *
             * @param access_time the access time
             */
            public void setAccessTime(long access_time) {
                this.access_time = access_time;
            }

            /**
             * Sets battery voltage.
             *
             * @param battery_voltage the battery voltage
             */
            public void setBatteryVoltage(String battery_voltage) {
                this.battery_voltage = battery_voltage;
            }

            /**
             * Gets battery voltage.
             *
             * @return the battery voltage
             */
            public String getBatteryVoltage() {
                return battery_voltage;
            }

            /**
             * Gets disconnect time.
             *
             * @return the disconnect time
             */
            public long getDisconnectTime() {
                return disconnect_time;
            }

            /**
             * Sets disconnect time.
             *
             * @param disconnect_time the disconnect time
             */
            public void setDisconnectTime(long disconnect_time) {
                this.disconnect_time = disconnect_time;
            }

            /**
             * Sets battery status.
             *
             * @param battery_status the battery status
             */
            public void setBatteryStatus(String battery_status) {
                this.battery_status = battery_status;
            }

            /**
             * Gets battery status.
             *
             * @return the battery status
             */
            public String getBatteryStatus() {
                return battery_status;
            }

            /**
             * Sets error code.
             *
             * @param error_code the error code
             */
            public void setErrorCode(int error_code) {
                this.error_code = error_code;
            }

            /**
             * Gets error code.
             *
             * @return the error code
             */
            public int getErrorCode() {
                return error_code;
            }


        }
    }

    /**
     * The type UnlockLogEvents.
     */
    public static class UnlockLogEvents {

        /**
         * The Unlock events.
         */
        @SerializedName("unlock_events")
        public ArrayList<UnlockLogEvent> unlock_events;

    }


    /**
     * The type Key details.
     */
    private static class Details {
        /**
         * The Key type.
         */
        @SerializedName("key_type")
        private final Integer key_type = null;
        /**
         * The Third party content.
         */
        @SerializedName("third_party_content")
        private final String third_party_content = null;
        /**
         * The Third party key identifier.
         */
        @SerializedName("third_party_key_identifier")
        private final String third_party_key_identifier = null;
        /**
         * Id of key store the key added to.
         */
        @SerializedName("keystore_id")
        private final Long keystore_id = 0l;
        /**
         * The Dtstart.
         */
        @SerializedName("dtstart")
        private final String dtstart = null;
        /**
         * The Dtend.
         */
        @SerializedName("dtend")
        private final String dtend = null;
    }


    /**
     * The type Key store.
     */
    public static class Store {

        /**
         * The Id.
         */
        @SerializedName("id")
        private final Long id = null;
        /**
         * The Registration device id.
         */
        @SerializedName("registration_device_id")
        private final String registration_device_id = null;
        /**
         * The Registration code.
         */
        @SerializedName("registration_code")
        private final String registration_code = null;
        /**
         * The Registration url.
         */
        @SerializedName("registration_url")
        private final String registration_url = null;
        /**
         * The Key type.
         */
        @SerializedName("key_type")
        private final String key_type = null;
        /**
         * The Site zuid.
         */
        @SerializedName("site_zuid")
        private final String site_zuid = null;
        /**
         * The State.
         */
        @SerializedName("state")
        private final String state = null;


        // parameters subset for kaba
        /**
         * The App wallet password.
         */
        @SerializedName("app_wallet_password")
        private final String app_wallet_password = null;
        /**
         * The App wallet user.
         */
        @SerializedName("app_wallet_user")
        private final String app_wallet_user = null;
        /**
         * The Wallet id.
         */
        @SerializedName("wallet_id")
        private final String wallet_id = null;

        // parameters subset for assa
        /**
         * The Application id.
         */
        @SerializedName("application_id")
        private final String application_id = null;
        /**
         * The Mobile keys option version.
         */
        @SerializedName("mobile_keys_option_version")
        private final String mobile_keys_option_version = null;
        /**
         * The Assa uuids.
         */
        @SerializedName("assa_uuids")
        private final String[] assa_uuids = null;

        /**
         * Private; instances come only from Gson reading server JSON.
         */
        private Store() {
        }

        /**
         * Gets assa app id.
         *
         * @return the assa app id
         */
        public String getAssaAppId() {
            return this.application_id;
        }

        /**
         * Gets assa option version.
         *
         * @return the assa option version
         */
        public String getAssaOptionVersion() {
            return this.mobile_keys_option_version;
        }

        /**
         * Gets assa uuids.
         *
         * @return the assa uuids
         */
        public String[] getAssaUuids() {
            // Returned as is, so this may be null, unlike the arrays wrapped by ensureNotNull.
            return this.assa_uuids;
        }

        /**
         * Gets first site id.
         *
         * @return the first site id
         */
        public String getFirstSiteId() {
            return this.site_zuid;
        }

        /**
         * Gets key store id.
         *
         * @return the key store id
         */
        public long getId() {
            // -1 when the server omitted the id.
            return Utils.getNative(this.id, -1L);
        }

        /**
         * Gets kaba wallet id.
         *
         * @return the kaba wallet id
         */
        public String getKabaWalletId() {
            return this.wallet_id;
        }

        /**
         * Gets kaba wallet password.
         *
         * @return the kaba wallet password
         */
        public String getKabaWalletPassword() {
            return this.app_wallet_password;
        }

        /**
         * Gets kaba wallet user.
         *
         * @return the kaba wallet user
         */
        public String getKabaWalletUser() {
            return this.app_wallet_user;
        }

        /**
         * Gets key type.
         *
         * @return the key type
         */
        public Key.Type getKeyType() {
            Key.Type type;

            try {
                // Parsed by enum name, e.g. "KEY_VINGCARD", not by number; null or unknown text
                // yields KEY_DORTANEX.
                type = Key.Type.valueOf(this.key_type);
            } catch (NullPointerException | IllegalArgumentException e) {
                type = Key.Type.KEY_DORTANEX;
            }

            return type;
        }

        /**
         * Gets registration code.
         *
         * @return the registration code
         */
        public String getRegistrationCode() {
            return this.registration_code;
        }

        /**
         * Gets registration device id.
         *
         * @return the registration device id
         */
        public String getRegistrationDeviceId() {
            return this.registration_device_id;
        }

        /**
         * Gets registration url.
         *
         * @return the registration url
         */
        public String getRegistrationUrl() {
            return this.registration_url;
        }

        /**
         * Gets state.
         *
         * @return the state
         */
        public Key.StoreState getState() {
            Key.StoreState state;
            try {
                // Unmatched or missing state text maps to UNKNOWN instead of throwing.
                state = Key.StoreState.valueOf(this.state);
            } catch (NullPointerException | IllegalArgumentException e) {
                state = Key.StoreState.UNKNOWN;
            }
            return state;
        }

        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder();

            // Prints parsed values, so fallbacks show here: -1 for a missing id, KEY_DORTANEX and
            // UNKNOWN for unreadable type and state.
            ret.append("id: " + this.getId() + "\n");
            ret.append("registration_device_id: " + this.getRegistrationDeviceId() + "\n");
            ret.append("registration_code: " + this.getRegistrationCode() + "\n");
            ret.append("registration_url: " + this.getRegistrationUrl() + "\n");
            ret.append("key_type: " + this.getKeyType() + "\n");
            ret.append("site_zuid: " + this.getFirstSiteId() + "\n");
            ret.append("state: " + this.getState() + "\n");

            return ret.toString();
        }

    }
}
