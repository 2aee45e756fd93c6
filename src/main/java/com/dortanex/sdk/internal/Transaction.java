/*
 * Builds a client-side transaction record that Gson serializes to JSON; when read back from the
 * server it also carries a result flag and error fields. The constructor takes a global lock to
 * derive a time-ordered 64-bit id from the clock and a per-millisecond sequence. It appends 64
 * random bits and hex-encodes both as the transaction id, and begin_at is recovered from that same
 * id. addEvent appends events, each stamped with the current time and the owning transaction id,
 * and toString emits the whole record, events included.
 */
package com.dortanex.sdk.internal;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;

public class Transaction {

    /**
     * Generator state shared by every instance; last_ts and sequence are only read and written
     * inside synchronized(LOCK), and being static these fields are left out by Gson.
     */
    private static final transient Object LOCK = new Object();
    private static final transient long   TWEPOCH = 1142974214000L;
    private static final transient int    ANDROID_IDGEN = 1;
    private static transient long         last_ts = -1L;
    private static transient int          sequence;
    private static transient Random       random;

    public static final transient String EMPTY_ZUID = "00000000000000000000000000000000";

    // Filled in only when a transaction is read back from the server
    @SerializedName("result")
    private final Boolean result = null;
    @SerializedName("error_text")
    private final String error_text = null;
    @SerializedName("error_code")
    private final String error_code = null;

    @SerializedName("transaction_id")
    private final String transaction_id;
    @SerializedName("transaction_type")
    private final int transaction_type;
    @SerializedName("account_zuid")
    private final String account_zuid;
    @SerializedName("begin_at")
    private final long begin_at;
    @SerializedName("events")
    private final ArrayList<Event> events;


    public enum Type {
        CREATE_ROLE(0),
        READ_ROLE(1),
        UPDATE_ROLE(2),
        DELETE_ROLE(3),
        BIND_ROLE_TO_ENTITY(4),
        UNBIND_ROLE_FROM_ENTITY(5),
        BIND_ACCOUNT_TO_ENTITY_ROLE(6),
        UNBIND_ACCOUNT_FROM_ENTITY_ROLE(7),
        ADD_ACCESSIBLE_TYPE(8),
        READ_ACCESSIBLE_TYPE(9),
        REMOVE_ACCESSIBLE_TYPE(10),
        SET_ACCESS_TO_OBJECT(11),
        REMOVE_ACCESS_TO_OBJECT(12),
        CREATE_CREDENTIALS(13),
        READ_ACCOUNTS_FROM_ENTITY_ROLE(14),
        READ_ENTITY_ROLE_FROM_ACCOUNT(15),
        CREATE_GATEWAY(100),
        READ_GATEWAY(101),
        UPDATE_GATEWAY(102),
        DELETE_GATEWAY(103),
        CREATE_LOCK(104),
        READ_LOCK(105),
        UPDATE_LOCK(106),
        DELETE_LOCK(107),
        LOGIN_GATEWAY(108),
        LOGOUT_GATEWAY(109),
        BIND_LOCK_TO_GATEWAY(110),
        UNBIND_LOCK_FROM_GATEWAY(111),
        PING_HARDWARE(120),
        CREATE_PARTNER(300),
        READ_PARTNER(301),
        UPDATE_PARTNER(302),
        DELETE_PARTNER(303),
        CREATE_CUSTOMER(304),
        READ_CUSTOMER(305),
        UPDATE_CUSTOMER(306),
        DELETE_CUSTOMER(307),
        CREATE_SITE(308),
        READ_SITE(309),
        UPDATE_SITE(310),
        DELETE_SITE(311),
        CREATE_DOOR(312),
        READ_DOOR(313),
        UPDATE_DOOR(314),
        DELETE_DOOR(315),
        BIND_DOOR_TO_LOCK(316),
        UNBIND_LOCK_FROM_DOOR(317),
        CREATE_OWNER(320),
        READ_OWNER(321),
        UPDATE_OWNER(322),
        DELETE_OWNER(323),
        ASSIGN_HARDWARE_TO_SITE(370),
        UNASSIGN_HARDWARE_FROM_SITE(371),
        ASSIGN_HARDWARE_TO_CUSTOMER(372),
        UNASSIGN_HARDWARE_FROM_CUSTOMER(373),
        ASSIGN_HARDWARE_TO_PARTNER(374),
        UNASSIGN_HARDWARE_FROM_PARTNER(375),
        CREATE_ACCOUNT(400),
        READ_ACCOUNT(401),
        UPDATE_ACCOUNT(402),
        DELETE_ACCOUNT(403),
        VALIDATE_IDENTITY(404),
        CREATE_IDENTITY(405),
        READ_IDENTITY(406),
        UPDATE_IDENTITY(407),
        DELETE_IDENTITY(408),
        LOGIN_DEVICE(409),
        READ_DEVICE(410),
        UPDATE_DEVICE(411),
        LOGOUT_DEVICE(412),
        LOGIN_ACCOUNT(413),
        LOGOUT_ACCOUNT(414),
        UPDATE_THIRD_PARTY_KEYSTORE(420),
        DELETE_DEVICE(430),
        BLOCK_DEVICE(431),
        CREATE_KEY(500),
        READ_KEY(501),
        UPDATE_KEY(502),
        REVOKE_KEY(503),
        SHARE_KEY(504),
        UNLOCK(520),
        CLAIM_KEY(530),
        SYNC_KEYS(540),
        CREATE_FOB(600),
        READ_FOB(601),
        UPDATE_FOB(602),
        REVOKE_FOB(603),
        CLAIM_FOB(630),
        CREATE_ISSUE(700),
        READ_ISSUE(701),
        UPDATE_ISSUE(702),
        DELETE_ISSUE(703),
        LOG_THIRD_PARTY_UNLOCK(800),
        CREATE_RESERVATION(900),
        READ_RESERVATION(901),
        UPDATE_RESERVATION(902),
        DELETE_RESERVATION(903),
        CREATE_OFFER(1000),
        READ_OFFER(1001),
        UPDATE_OFFER(1002),
        DELETE_OFFER(1003);


        /**
         * Read directly by the Transaction constructor; the codes have gaps, so ordinal() could
         * not stand in for them.
         */
        private final int id;


        Type(int typeId) {
            this.id = typeId;
        }

    }


    private static class Event {
        @SerializedName("happened_at")
        private final Long happened_at;
        @SerializedName("name")
        private final String name;
        @SerializedName("transaction_id")
        private final String transaction_id;
        @SerializedName("object_zuid")
        private final String object_zuid;


        Event(long timestamp, String name, String transactionId, String objectZuid) {
            this.happened_at = timestamp;
            this.name = name;
            this.transaction_id = transactionId;
            // A null or empty objectZuid is replaced by EMPTY_ZUID, so every serialized event has
            // an object_zuid value.
            this.object_zuid = Utils.notEmpty(objectZuid)?objectZuid:EMPTY_ZUID;
        }
    }


    public Transaction(Type type, String accountZuid) {

        final long ts = System.currentTimeMillis();

        final long id;

        synchronized (LOCK) {
            // Within the same millisecond as the previous transaction the sequence is bumped so
            // the id differs, and a new millisecond restarts it at 0; three transactions in one
            // millisecond get sequences 0, 1 and 2.
            if (ts == last_ts) {
                sequence = sequence + 1;
            } else {
                sequence = 0;
            }
            last_ts = ts;
            // milliseconds since TWEPOCH, a fixed device bit and the per-millisecond sequence
            id = ((ts - TWEPOCH) << 17) | 0x1000L | sequence;
        }
        // Created on first use and then reused by later transactions to fill the last 8 bytes of
        // the id.
        if (random == null) {
            random = new Random();
        }

        // The first 8 bytes hold the time-based id big-endian and the last 8 the random bits;
        // base16 turns the 16 bytes into 32 hex characters, the same length as EMPTY_ZUID.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(id);
        buffer.putLong(random.nextLong());
        this.transaction_id = BaseEncoding.base16().encode(buffer.array());
        this.transaction_type = type.id;
        this.account_zuid = Utils.notEmpty(accountZuid)?accountZuid:EMPTY_ZUID;
        // Shifting out the 17 low bits drops the flag and sequence and recovers ts: with ts -
        // TWEPOCH = 5 and sequence 0, id = 655360 | 4096 = 659456, and 659456 >> 17 = 5, so
        // begin_at = TWEPOCH + 5 = ts.
        this.begin_at = ( (id >> 17) + TWEPOCH);
        this.events = new ArrayList<>();
    }

    /**
     * Events keep call order; each is timestamped when added, not at transaction start, and
     * returning this allows chained calls.
     */
    public Transaction addEvent(String name, String objectZuid) {
        events.add(new Event(System.currentTimeMillis(), name, transaction_id, objectZuid));
        return this;
    }


    public String errorCode() {
        return error_code;
    }


    public String errorMessage() {
        return error_text;
    }


    /**
     * Returns the result flag read back from the server, and false when result was never set, as
     * for a locally built transaction.
     */
    public boolean hasError() {
        return Utils.getNative(result, false);
    }


    /**
     * True only when error_text is present and non-empty, independent of the result flag.
     */
    public boolean hasErrorMessage() {
        return Utils.notEmpty(error_text);
    }


    /**
     * A fresh Gson writes the instance fields under their SerializedName keys; with default
     * settings the null result and error fields of a locally built transaction are omitted.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public String transactionId() {
        return this.transaction_id;
    }
}
