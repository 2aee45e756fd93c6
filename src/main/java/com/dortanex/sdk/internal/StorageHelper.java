/*
 * Key-value store kept in one SQLite table. Caller keys are stored as SHA-1 hex ids, and values
 * are stored as raw strings or Gson JSON. Secure values are encrypted with AesCbcWithIntegrity,
 * using a key derived from the original caller key and a random per-record salt kept in the same
 * row. get decrypts when a salt is present, deletes rows that fail to decrypt, and parses the text
 * into the requested class. The table is dropped and recreated on create, upgrade, downgrade and
 * reset, so any schema version change wipes all stored data.
 */
package com.dortanex.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Default implementation of the {@link StorageClient} interface that uses
 * an SQLite database as data store.
 */
public class StorageHelper implements StorageClient {
    /**
     * Returned by getDatabaseName, which subclasses can override to use another file.
     */
    protected static final String DB_NAME = "data.db";

    protected static final String TABLE = "store";
    protected static final String ID = "id";
    protected static final String CONTENT = "content";
    /**
     * Null for plain records, so a non-empty salt is what marks a row as encrypted.
     */
    protected static final String SALT = "salt";

    protected final SQLiteOpenHelper sqLiteOpenHelper;

    public StorageHelper(Context context) {
        // Version 1. Finding any other version on disk calls onUpgrade or onDowngrade, and both
        // erase the table.
        sqLiteOpenHelper = new SQLiteOpenHelper(context, getDatabaseName(), null, 1) {
            @Override
            public synchronized void onCreate(SQLiteDatabase db) {
                reset(db);
            }

            @Override
            public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                reset(db);
            }

            @Override
            public synchronized void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                reset(db);
            }
        };
    }

    /**
     * Receives an already hashed key. It returns the number of rows updated, or else the insert's
     * row id, which is -1 on failure; callers therefore test for a result greater than 0.
     */
    private synchronized long persist(String key, String json, String salt) {
        ContentValues cv = new ContentValues(3);
        cv.put(ID, key);
        cv.put(CONTENT, json);
        if (Utils.isEmpty(salt)) {
            cv.putNull(SALT);
        } else {
            cv.put(SALT, salt);
        }
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        // Try update, if doesn't exists insert
        long update = db.update(TABLE, cv, String.format("%s=?", ID), new String[]{key});
        long ret = update == 0 ? db.insert(TABLE, null, cv) : update;

        db.close();
        return ret;
    }

    @Override
    public synchronized boolean delete(String key) {
        boolean ret = false;
        if (!Utils.isEmpty(key)) {
            // Uses the same hashing as save, so the caller's raw key finds the stored row.
            String hash = getKey(key);
            String where = String.format("%s=?", ID);
            String[] args = new String[]{hash};
            int affectedRows = sqLiteOpenHelper.getWritableDatabase().delete(TABLE, where, args);
            ret = affectedRows > 0;
        }

        return ret;
    }

    @Override
    public synchronized boolean exists(String key) {
        boolean ret = false;
        if (!Utils.isEmpty(key)) {
            final String hash = getKey(key);
            final String where = String.format("%s=?", ID);
            final String[] args = new String[]{hash};
            final SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
            final Cursor cursor = db.query(TABLE, null, where, args, null, null, null);
            try {
                // On a fresh cursor, moveToNext lands on the first row.
                if (cursor.moveToNext()) { // Check first record only
                    ret = true;
                }
            } finally {
                cursor.close();
                db.close();
            }
        }

        return ret;
    }


    @Override
    public synchronized <T> T get(String key, Class<T> dtoClass) {
        T ret = null;
        if (!Utils.isEmpty(key)) {
            // Only the hash is used for the lookup. The raw key is still needed below to derive
            // the decryption key.
            final String hash = getKey(key);
            final String where = String.format("%s=?", ID);
            final String[] args = new String[]{hash};
            final SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
            Cursor cursor = db.query(TABLE, null, where, args, null, null, null);
            if (cursor.moveToFirst()) {
                // Plain rows hold SQL NULL here, so salt comes back null and decryption is
                // skipped.
                String salt = cursor.getString(cursor.getColumnIndex(SALT));
                String value = cursor.getString(cursor.getColumnIndex(CONTENT));
                cursor.close();

                if (Utils.notEmpty(salt)) {
                    try {
                        // Derived from the raw caller key and the stored salt, so reading a secure
                        // record needs the same key that was passed to saveSecure.
                        final AesCbcWithIntegrity.SecretKeys keys = getSecretKeys(key, salt);
                        final AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = new AesCbcWithIntegrity.CipherTextIvMac(value);
                        value = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
                    } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                        // If there is something wrong while decrypting then delete the malformed data
                        db.delete(TABLE, where, args);
                        return ret;
                    }
                }
                db.close();

                // parse throws a RuntimeException if a stored plain value is not valid JSON for
                // dtoClass.
                ret = parse(value, dtoClass);
            } else {
                cursor.close();
                db.close();
            }
        }
        return ret;
    }

    protected String getKey(String key) {
        // SHA-1 of the UTF-8 bytes in lowercase hex, always 40 characters.
        return Hashing.sha1().hashString(key, Charsets.UTF_8).toString();
    }

    /**
     * Overridable key derivation. Overrides must give the same result in saveSecure and get, or
     * stored records stop decrypting.
     */
    protected AesCbcWithIntegrity.SecretKeys getSecretKeys(String password, String salt) throws GeneralSecurityException {
        return AesCbcWithIntegrity.generateKeyFromPassword(password, salt);
    }

    /**
     * Same rules as the network parser, except that syntax errors become a RuntimeException whose
     * message is the offending JSON.
     */
    protected synchronized <T> T parse(String json, Class<T> dtoClass) {
        if (!Utils.isEmpty(json) && dtoClass != null && dtoClass != Void.class) {
            if (dtoClass == String.class) {
                return (T) json;
            } else {
                try {
                    return (new Gson()).fromJson(json, dtoClass);
                } catch (JsonSyntaxException e) {
                    throw new RuntimeException(json, e);
                }
            }
        }

        return null;
    }

    @Override
    public synchronized void reset() {
        final SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        reset(db);
        db.close();
    }

    @Override
    public boolean save(String key, Object value) {
        boolean ret = false;
        // String values get a second emptiness check and are stored verbatim. Other values are
        // serialized with Gson.
        if (!Utils.isEmpty(key) && !Utils.isEmpty(value)) {
            String content;
            if (value instanceof String) {
                content = (String) value;
                if (Utils.isEmpty(content)) {
                    return false;
                }
            } else {
                content = (new Gson()).toJson(value);
            }
            // Passing a null salt stores the row as plain text, which get reads without
            // decryption.
            if (persist(getKey(key), content, null) > 0) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean saveSecure(String key, Object value) {
        boolean ret = false;
        // The emptiness check uses value.toString(), so an object whose toString is empty is
        // rejected even though it would serialize to non-empty JSON.
        if (!Utils.isEmpty(key) && value != null && !Utils.isEmpty(value.toString())) {
            try {
                String json;
                if (value instanceof String) {
                    json = (String) value;
                } else {
                    json = new Gson().toJson(value);
                }
                // A fresh salt on every save means saving the same value twice gives different
                // ciphertext and replaces the stored salt.
                final String salt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt());

                final AesCbcWithIntegrity.SecretKeys keys = getSecretKeys(key, salt);
                final AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = AesCbcWithIntegrity.encrypt(json, keys, "UTF-8");
                // Stored in the string form that the CipherTextIvMac string constructor parses
                // back in get.
                ret = persist(getKey(key), cipherTextIvMac.toString(), salt) > 0;
            } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                // Ignore result
            }
        }
        return ret;
    }

    /**
     * The drop and create run in one transaction. If either statement throws, endTransaction rolls
     * back without success being marked.
     */
    private void reset(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", TABLE));
            // Three untyped TEXT columns with no key or constraints; uniqueness of id relies on
            // persist.
            db.execSQL(String.format("CREATE TABLE `%s` (`%s` TEXT, `%s` TEXT, `%s` TEXT)",
                TABLE, ID, CONTENT, SALT));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    protected String getDatabaseName() {
        return DB_NAME;
    }
}
