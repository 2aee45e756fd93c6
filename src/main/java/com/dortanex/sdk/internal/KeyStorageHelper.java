package com.dortanex.sdk.internal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortanex.sdk.domain.Key;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * The key vault: a store of its own, so that resetting it leaves the SDK's other data alone. All
 * its entries are encrypted with the device reference of the SDK store, so that getAllKeys can
 * read every row without knowing the keys they were saved under.
 */
public class KeyStorageHelper extends StorageHelper {
    private static final String KEYS_DB_NAME = "keys.db";
    private final StorageHelper storage;

    public KeyStorageHelper(Context context, StorageHelper storage) {
        super(context);
        this.storage = storage;
    }

    @Override
    protected String getDatabaseName() {
        return KEYS_DB_NAME;
    }

    @Override
    protected AesCbcWithIntegrity.SecretKeys getSecretKeys(String password, String salt) throws GeneralSecurityException {
        // The given password is not used: every vault entry is keyed by the SDK store's device
        // reference plus its own salt, so any row can be decrypted without knowing what it was
        // saved under.
        return super.getSecretKeys(storage.get("device_reference", String.class), salt);
    }

    /**
     * Every key in the vault; rows that do not decrypt are left out.
     */
    public synchronized List<Key.Data> getAllKeys() {
        List<Key.Data> keys = new ArrayList<>();
        SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE, new String[]{CONTENT, SALT}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String value = cursor.getString(0);
                String salt = cursor.getString(1);
                try {
                    // A row without a salt was stored as plain text and is parsed as it is.
                    if (Utils.notEmpty(salt)) {
                        // A row that fails to decrypt, or was saved under another device
                        // reference, throws here and is skipped.
                        value = AesCbcWithIntegrity.decryptString(new AesCbcWithIntegrity.CipherTextIvMac(value), getSecretKeys(null, salt));
                    }
                    keys.add(parse(value, Key.Data.class));
                } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                    // not readable with this device's secret
                }
            }
        } finally {
            // Closed after every read, even when the query or a parse throws.
            db.close();
        }
        return keys;
    }
}
