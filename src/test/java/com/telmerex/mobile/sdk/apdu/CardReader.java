/*
 * Builds a card session over a key store holding two file deployments parsed from JSON, and plays
 * the reader's half of the exchange with AES-CBC under a zero IV. authenticate must run first,
 * because it sets the session key that encrypt, decrypt, maced and checkMac all use. The
 * ApduListener callbacks only append text to events and return acceptForward, so tests check what
 * the card reported by reading that list.
 */
package com.telmerex.mobile.sdk.apdu;

import android.content.Context;

import com.google.gson.Gson;
import com.telmerex.mobile.sdk.aj.MessageMode;
import com.telmerex.mobile.sdk.ak.Deployment;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.card.CardTypes;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;
import com.telmerex.mobile.sdk.keystore.KeyStore2;
import com.telmerex.mobile.sdk.listener.ApduListener;
import com.telmerex.mobile.sdk.session.CardSession;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper: the card with two deployed files (A active, B not) and the reader's side of the
 * protocol (authentication, session-key encryption and MACs); records what the card reports.
 */
final class CardReader implements ApduListener {

    /**
     * Key refs and keys are 32 hex digits, that is 16 bytes, the AES-128 key size used by aes.
     */
    static final String REF_A = "A0000000000000000000000000000001";
    static final String REF_B = "B0000000000000000000000000000002";
    static final String RO = "00000000000000000000000000000001";
    static final String RW = "00000000000000000000000000000002";
    static final String WO = "00000000000000000000000000000003";

    final CardSession card = new CardSession(7, RuntimeEnvironment.getApplication(), new byte[] {1, 2, 3, 4}, 0);
    final KeyStore2 keyStore;
    final List<String> events = new ArrayList<>();
    /**
     * Returned from onDataForwarded; setting it to false makes the reader decline forwarded data.
     */
    boolean acceptForward = true;
    /**
     * Null until authenticate succeeds, so encrypting before that fails for lack of a key.
     */
    private byte[] sessionKey;

    /**
     * keySetA becomes file A's key_set JSON; file B is always inactive and holds only an RW key.
     */
    CardReader(String keySetA) {
        List<Deployment> files = Arrays.asList(file(9001, "0A0A0A0A", true, keySetA),
                file(9002, "0B0B0B0B", false, "{'key_ref': '" + REF_B + "', 'rw_key': '" + b64(RW) + "'}"));
        keyStore = new KeyStore2(() -> files, RuntimeEnvironment.getApplication().getSharedPreferences("cards", Context.MODE_PRIVATE));
        card.setKeyRef(new FileKeyRef(hex(REF_A)));
        // The card starts with file A selected, the state that file key authentication starts
        // from.
        card.setState(CardTypes.CardState.eLC_State_file_selected);
    }

    CardReader() {
        this("{'key_ref': '" + REF_A + "', 'ro_key': '" + b64(RO) + "', 'rw_key': '" + b64(RW) + "', 'wo_key': '" + b64(WO)
                + "', 'data_size': 64, 'key_id': 5}");
    }

    static Deployment file(long project, String fileId, boolean active, String keySet) {
        // Gson parses this single-quoted text leniently, and keySet is inserted as a JSON object,
        // not a string.
        return new Gson().fromJson("{'project_id': " + project + ", 'file_id': '" + fileId + "', 'state': 'deployed', 'active': "
                + active + ", 'organization_id': 'org-" + project + "', 'key_set': " + keySet + "}", Deployment.class);
    }

    /** Authenticates with the key of this type (0 RO, 1 RW, 2 WO) and returns the card's last response. */
    byte[] authenticate(int keyType, String key) throws Exception {
        // The challenge response is length, code and status, then the 16-byte block taken below.
        byte[] challenge = FileKeyAuthCommand.authenticateFileKey(card, keyStore, new byte[] {2, (byte) 0xF0, (byte) keyType});
        byte[] rndB = aes(Cipher.DECRYPT_MODE, hex(key), Arrays.copyOfRange(challenge, 3, 19));
        // A fixed rndA keeps the derived session key the same in every run.
        byte[] rndA = hex("0102030405060708090A0B0C0D0E0F10");
        // The answer is two blocks, rndA and rndB rotated left by one byte, encrypted together in
        // CBC mode.
        byte[] answer = aes(Cipher.ENCRYPT_MODE, hex(key), concat(rndA, rotate(rndB)));
        byte[] response = MutualAuthCommand.mutualAuthenticate(card, concat(new byte[] {33, (byte) 0xF1}, answer));
        // The card proves it holds the key by returning rndA rotated and encrypted in its response
        // block.
        if (!Arrays.equals(aes(Cipher.DECRYPT_MODE, hex(key), Arrays.copyOfRange(response, 3, 19)), rotate(rndA))) {
            throw new AssertionError("the card does not hold the key");
        }
        // The 16-byte session key joins bytes 0–3 of rndA, 0–3 of rndB, 12–15 of rndA and 12–15 of
        // rndB; with the fixed rndA it starts 01 02 03 04.
        sessionKey = concat(Arrays.copyOf(rndA, 4), Arrays.copyOf(rndB, 4), Arrays.copyOfRange(rndA, 12, 16),
                Arrays.copyOfRange(rndB, 12, 16));
        return response;
    }

    /** An APDU: its length byte, the command code, the parts. */
    static byte[] apdu(int code, byte[]... parts) {
        byte[] body = concat(new byte[] {(byte) code}, concat(parts));
        // The length byte counts the code and the parts but not itself; for example, apdu(0xF0,
        // {1}) gives {2, 0xF0, 1}.
        return concat(new byte[] {(byte) body.length}, body);
    }

    /** An APDU ending in the MAC over its other bytes. */
    byte[] maced(int code, byte[]... parts) throws Exception {
        // Eight placeholder bytes make the length byte include the MAC. They are then cut off, so
        // the MAC covers the length byte, the code and the parts.
        byte[] unmaced = apdu(code, concat(parts), new byte[8]);
        byte[] data = Arrays.copyOf(unmaced, unmaced.length - 8);
        return concat(data, mac(data));
    }

    /** The response's MAC is right; returns the response without it. */
    byte[] checkMac(byte[] response) throws Exception {
        // The last eight bytes are taken as the MAC, so the response must have at least eight.
        byte[] data = Arrays.copyOf(response, response.length - 8);
        if (!Arrays.equals(mac(data), Arrays.copyOfRange(response, response.length - 8, response.length))) {
            throw new AssertionError("wrong MAC");
        }
        return data;
    }

    byte[] encrypt(byte[] data) throws Exception {
        // Zero-pads to a multiple of 16, for example 20 bytes to 32, since the cipher uses no
        // padding.
        return aes(Cipher.ENCRYPT_MODE, sessionKey, Arrays.copyOf(data, (data.length + 15) / 16 * 16));
    }

    byte[] decrypt(byte[] data) throws Exception {
        return aes(Cipher.DECRYPT_MODE, sessionKey, data);
    }

    private byte[] mac(byte[] data) throws Exception {
        // Empty data is replaced by one zero block, because encrypting nothing would leave no
        // block to take the MAC from.
        byte[] encrypted = encrypt(data.length == 0 ? new byte[16] : data);
        // The MAC is the first eight bytes of the last CBC block.
        return Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length - 8);
    }

    static byte[] hex(String hex) {
        // Two hex digits make each byte, in either case; an odd trailing digit is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String b64(String hex) {
        // The key_set JSON holds keys as Base64 of their bytes.
        return java.util.Base64.getEncoder().encodeToString(hex(hex));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] rotate(byte[] block) {
        // Rotates left by one byte: {a, b, c} becomes {b, c, a}.
        return concat(Arrays.copyOfRange(block, 1, block.length), new byte[] {block[0]});
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // A zero IV and no padding make the result depend only on the key and the data, which both
        // sides must share; the data length must be a multiple of 16.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    @Override
    public void onFileKeys(byte[] fileKeys, MessageMode mode, byte[] fileId, int recordNumber) {
        // The keys are recorded as text in the platform's default charset.
        events.add("keys " + mode + " " + new String(fileKeys));
    }

    @Override
    public void onFileKeysRead(MessageMode mode, byte[] fileId, int recordNumber) {
        events.add("keys read " + mode);
    }

    @Override
    public void onFileRead(long projectId, byte[] fileId, int keyId, byte[] sessionFileId, int recordNumber, int offset,
                           int length) {
        events.add("read " + projectId + " key " + keyId + " " + offset + "+" + length);
    }

    @Override
    public void onDataWritten(FileKeyRef keyRef, TelmerexNeonFile fileInfo, String storageId, long sessionId,
                              Context cardContext, int offset, int length) {
        events.add("written " + fileInfo.getLcProjectId() + " " + offset + "+" + length);
    }

    @Override
    public void onDataPushed(byte[] data, long sessionId, Context cardContext) {
        events.add("pushed " + new String(data));
    }

    @Override
    public boolean onDataForwarded(byte[] data, long sessionId, FileKeyRef keyRef, Context cardContext) {
        events.add("forwarded " + new String(data));
        return acceptForward;
    }
}
