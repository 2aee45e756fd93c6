package com.telmerex.mobile.sdk.keystore;

import static com.telmerex.mobile.sdk.bf.FileMapper.toFile;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.telmerex.mobile.sdk.ak.Deployment;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * The key set of a deployed file, as the backend deploys it with the file ("key_set"): the key
 * reference readers name it by, its RO, RW and WO keys (base64), and the parameters the card
 * reports: cipher spec and terminal ids (hex), value, source key id, whether the value may be read,
 * the size of the file's data and the key id.
 */
public class KeySet {

    private final Deployment file;
    private final JsonObject keys;

    /**
     * The JSON object is taken from the deployment once; the getters read it on each call.
     */
    public KeySet(Deployment file) {
        this.file = file;
        this.keys = file.getKeySet();
    }

    public FileKeyRef getKeyRef() {
        return new FileKeyRef(hex("key_ref"));
    }

    public byte[] getReadOnlyKey() {
        return base64("ro_key");
    }

    public byte[] getReadWriteKey() {
        return base64("rw_key");
    }

    public byte[] getWriteOnlyKey() {
        return base64("wo_key");
    }

    public byte getSourceKeyId() {
        // Only the low eight bits are kept: a stored 0x1A3 reads as 0xA3.
        return (byte) number("source_key_id");
    }

    public boolean isReadValueAllowed() {
        // A key set without "read_value" does not allow reading the value.
        return keys.has("read_value") && keys.get("read_value").getAsBoolean();
    }

    public long getValue() {
        return number("value");
    }

    public byte[] getCipherSpec() {
        return hex("cipher_spec");
    }

    public byte[] getTerminalIdDefault() {
        return hex("terminal_id_default");
    }

    public byte[] getTerminalIdLong() {
        return hex("terminal_id_long");
    }

    public byte[] getTerminalIdShort() {
        return hex("terminal_id_short");
    }

    public byte[] getTerminalIdBits() {
        return hex("terminal_id_bits");
    }

    public int getDataSize() {
        // Narrowed to int; KeyStore2 allocates this many zero bytes for data never written.
        return (int) number("data_size");
    }

    public int getKeyId() {
        return (int) number("key_id");
    }

    /** The file's LC project. */
    public long getProjectId() {
        return file.getProjectId();
    }

    public byte[] getFileId() {
        return file.getFileId();
    }

    public TelmerexNeonFile getFileInfo() {
        return toFile(file);
    }

    /** The name the file's data is stored under on the device. */
    public String getStorageId() {
        // The key reference is read as an unsigned number in lowercase hex: project 12 with
        // reference bytes 00 1F gives "12/1f".
        return file.getProjectId() + "/" + new BigInteger(1, getKeyRef().toBytes()).toString(16);
    }

    /** Whether this is the key set of the file readers name with this reference. */
    boolean isNamedBy(FileKeyRef keyRef) {
        // Without the has check a key set lacking "key_ref" would match an empty reference, since
        // hex gives an empty array for a missing field.
        return keys.has("key_ref") && Arrays.equals(getKeyRef().toBytes(), keyRef.toBytes());
    }

    private long number(String name) {
        // A missing field reads as 0.
        return keys.has(name) ? keys.get(name).getAsLong() : 0;
    }

    private byte[] base64(String name) {
        // A missing key is null; crypt then fails with a KeyDerivationException.
        return keys.has(name) ? Base64.decode(keys.get(name).getAsString(), Base64.NO_WRAP) : null;
    }

    private byte[] hex(String name) {
        // A missing field gives an empty array; an odd last digit is dropped ("0A1" gives {0x0A})
        // and a non-hex pair throws NumberFormatException.
        String hex = keys.has(name) ? keys.get(name).getAsString() : "";
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
