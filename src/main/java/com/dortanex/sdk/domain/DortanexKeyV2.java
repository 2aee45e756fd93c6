/*
 * Wraps the key unlock endpoints under /v3/keys: unlock posts a timestamped device and key payload
 * and returns the unlock id, getUnlockStatus reads the status and open payload of one unlock, and
 * postUnlockStatus reports a fixed rejected state for it. Each call does its network work inside a
 * Request.enqueue task under the UNLOCK transaction type and reads the reply as a raw string that
 * a new Gson instance parses into the nested classes. Those classes only mirror JSON shapes; their
 * SerializedName keys, not the Java field names, fix the wire format.
 */
package com.dortanex.sdk.domain;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dortanex.sdk.Request;
import com.dortanex.sdk.internal.NetworkHelper;
import com.dortanex.sdk.internal.Transaction;

public class DortanexKeyV2 {

    private static final String TAG = DortanexKeyV2.class.getName();

    public static class OpenPayload {
        @SerializedName("error")
        public String error;

        @SerializedName("result")
        public String result;

        public String getError() {
            return this.error;
        }

        public String getResult() {
            return this.result;
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setResult(String result) {
            this.result = result;
        }
    }

    /**
     * Parsed reply of getUnlockStatus; either field stays null when its key is absent from the
     * JSON.
     */
    public static class StatusResponse {
        @SerializedName("openpayload")
        public OpenPayload openpayload;

        @SerializedName("status")
        public Status status;

        public OpenPayload getOpenpayload() {
            return this.openpayload;
        }

        public Status getStatus() {
            return this.status;
        }

        public void setOpenpayload(OpenPayload openpayload) {
            this.openpayload = openpayload;
        }

        public void setStatus(Status status) {
            this.status = status;
        }
    }

    public static class UnlockResponse {
        @SerializedName("unlock_id")
        public String unlock_id;

        public String getUnlock_id() {
            return this.unlock_id;
        }

        public void setUnlock_id(String unlock_id) {
            this.unlock_id = unlock_id;
        }
    }

    /**
     * Body sent by postUnlockStatus, which never changes these defaults, so the server always
     * receives state 2 (the ordinal of rejected) with the fixed reason text.
     */
    public static class UnlockStatusPost {
        @SerializedName("state")
        public int state = Status.rejected.ordinal();

        @SerializedName("reason")
        public String reason = "Phone timeout";
    }

    static class Data {
        @SerializedName("deviceId")
        public String deviceId;

        @SerializedName("keyid")
        public String keyid;

        public Data(String deviceId, String keyid) {
            this.deviceId = deviceId;
            this.keyid = keyid;
        }

        public String getDeviceId() {
            return this.deviceId;
        }

        public String getKeyid() {
            return this.keyid;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setKeyid(String keyid) {
            this.keyid = keyid;
        }
    }

    /**
     * With Data and UnlockPostJsonWrapper this builds the unlock body
     * {"payload":{"timestamp":..,"data":{"deviceId":..,"keyid":..}},"signature":..}, so the keys
     * and nesting must stay in this shape.
     */
    static class Payload {
        @SerializedName("timestamp")
        public String timestamp;

        @SerializedName("data")
        public Data data;

        public Payload(String timestamp, Data data) {
            this.timestamp = timestamp;
            this.data = data;
        }

        public Data getData() {
            return this.data;
        }

        public String getTimestamp() {
            return this.timestamp;
        }

        public void setData(Data data) {
            this.data = data;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Constant order is part of the wire format: UnlockStatusPost sends ordinal(), giving created
     * 0, success 1, rejected 2, so reordering or inserting a constant before rejected changes the
     * value sent. When parsing, Gson matches these lowercase names against the status string.
     */
    public enum Status {
        created,
        success,
        rejected,
        error,
        expired,
        pending,
        unknown
    }

    static class UnlockPostJsonWrapper {
        @SerializedName("payload")
        public Payload payload;

        @SerializedName("signature")
        public String signature;

        public UnlockPostJsonWrapper(Payload payload, String signature) {
            this.payload = payload;
            this.signature = signature;
        }

        public Payload getPayload() {
            return this.payload;
        }

        public String getSignature() {
            return this.signature;
        }

        public void setPayload(Payload payload) {
            this.payload = payload;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }

    /**
     * Reads the current state of one unlock; keyId and unlockId go into the path through
     * String.format without escaping.
     */
    public static Request<StatusResponse> getUnlockStatus(
            final String keyId, final String unlockId) {
        return Request.enqueue(
                () -> {
                    final String response =
                            NetworkHelper.getInstance()
                                    .withTransaction(Transaction.Type.UNLOCK)
                                    .get(
                                            String.format("/v3/keys/%s/unlocks/%s", keyId, unlockId),
                                            String.class);
                    // A null response yields a null StatusResponse, because Gson.fromJson returns
                    // null for null input.
                    return new Gson().fromJson(response, StatusResponse.class);
                });
    }

    public static Request<StatusResponse> postUnlockStatus(
            final String keyId, final String unlockId) {
        return Request.enqueue(
                () -> {
                    NetworkHelper.getInstance()
                            .withTransaction(Transaction.Type.UNLOCK)
                            .post(
                                    String.format("/v3/keys/%s/unlocks/%s", keyId, unlockId),
                                    new UnlockStatusPost(),
                                    String.class);
                    // The server reply is not read, and the task gives null as the Request's
                    // value.
                    return null;
                });
    }

    public static Request<UnlockResponse> unlock(String keyId, String deviceId) {
        // Taken when unlock is called, not when the queued task runs, as whole seconds since the
        // epoch in decimal text; for example 1700000000123 ms becomes "1700000000".
        String timestamp = System.currentTimeMillis() / 1000 + "";
        UnlockPostJsonWrapper wrapper =
                new UnlockPostJsonWrapper(new Payload(timestamp, new Data(deviceId, keyId)), "");
        return Request.enqueue(
                () -> {
                    String response =
                            NetworkHelper.getInstance()
                                    .withTransaction(Transaction.Type.UNLOCK)
                                    .post(
                                            String.format("/v3/keys/%s/unlock", keyId),
                                            wrapper,
                                            String.class);
                    // Only unlock_id is read from the reply; it is the unlockId that
                    // getUnlockStatus and postUnlockStatus expect in their path.
                    return new Gson().fromJson(response, UnlockResponse.class);
                });
    }
}
