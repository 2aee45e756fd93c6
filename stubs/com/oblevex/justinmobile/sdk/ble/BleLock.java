package com.oblevex.justinmobile.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.oblevex.justinmobile.obscured.KeyTag;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a device, not part of the SDK: the BLE lock in radio range. Its GATT service notifies
 * on B6E60002 and takes writes on B6E60003. On subscription it sends HELLO (stack version 0200 and
 * a fresh challenge); a proof (HMAC-SHA256 of the challenge) made with the secret of a key it was
 * given opens it (status 2), any other is refused (status 3); after the phone's ACK it disconnects.
 */
public class BleLock {

    static final UUID SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
    static final UUID NOTIFY = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    static final UUID WRITE = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");

    private static volatile BleLock inRange;

    private final List<byte[]> secrets = new ArrayList<>();
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private byte[] challenge;

    /** A lock that opens for the given key data (the keys' third-party content). */
    public BleLock(String... keyData) {
        for (String data : keyData) {
            secrets.add(new MobileKey(data).getKeyTag(new KeyTag(KeyTag.SECRET)).getValue());
        }
        service.addCharacteristic(new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /** Puts this lock in radio range of the phone, in place of any other; null leaves none in range. */
    public static void setInRange(BleLock lock) {
        inRange = lock;
    }

    static BleLock inRange() {
        return inRange;
    }

    List<BluetoothGattService> getServices() {
        return Collections.singletonList(service);
    }

    /** Notifications switched on: the lock starts an exchange. */
    byte[] subscribe(UUID characteristic) {
        if (!NOTIFY.equals(characteristic)) {
            return null;
        }
        challenge = new byte[8];
        new SecureRandom().nextBytes(challenge);
        final byte[] hello = Arrays.copyOf(new byte[]{0x01, 0x02, 0x00}, 3 + challenge.length);
        System.arraycopy(challenge, 0, hello, 3, challenge.length);
        return hello;
    }

    /** A write from the phone: a proof gets RESULT, anything else (the ACK) ends the link (null). */
    byte[] write(UUID characteristic, byte[] frame) {
        if (!WRITE.equals(characteristic) || frame == null || frame.length == 0 || frame[0] != 0x02 || challenge == null) {
            return null;
        }
        final byte[] proof = Arrays.copyOfRange(frame, 1, frame.length);
        final byte[] answered = challenge;
        challenge = null;
        for (byte[] secret : secrets) {
            if (secret != null && MessageDigest.isEqual(proof, hmac(secret, answered))) {
                return new byte[]{0x03, 0x02};
            }
        }
        return new byte[]{0x03, 0x03};
    }

    private static byte[] hmac(byte[] secret, byte[] challenge) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(challenge);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
