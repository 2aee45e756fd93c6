package com.dortanex.sdk.keystore.kaba;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds account login details or a set of key references for the Kaba key store, and can be passed
 * between Android components as a Parcelable.
 */
class KabaConfiguration implements Parcelable {

    private final String registrationCode;
    private final String walletId;
    private final String deviceId;
    private final String server;
    private final String user;
    private final String password;
    private final String[] keys;            // A set of Kaba key references

    public static final Parcelable.Creator<KabaConfiguration> CREATOR = new Parcelable.Creator<KabaConfiguration>() {
        @Override
        public KabaConfiguration createFromParcel(Parcel source) {
            return new KabaConfiguration(source);
        }

        @Override
        public KabaConfiguration[] newArray(int size) {
            return new KabaConfiguration[size];
        }
    };

    String[] keys() {
        return keys;
    }

    String password() {
        return password;
    }

    String registrationCode() {
        return registrationCode;
    }

    String registrationDeviceId() {
        return deviceId;
    }

    String server() {
        return server;
    }

    String user() {
        return user;
    }

    String walletId() {
        return walletId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields are written in a fixed order that the Parcel constructor must read back in
        // exactly the same order; reordering either side shifts every later field.
        parcel.writeString(registrationCode);
        parcel.writeString(walletId);
        parcel.writeString(deviceId);
        parcel.writeString(server);
        parcel.writeString(user);
        parcel.writeString(password);
        // The array length goes first so the reader can size its array before calling
        // readStringArray.
        parcel.writeInt(keys.length);
        parcel.writeStringArray(keys);
    }

    private KabaConfiguration(Parcel source) {
        registrationCode = source.readString();
        walletId = source.readString();
        deviceId = source.readString();
        server = source.readString();
        user = source.readString();
        password = source.readString();
        // The array is sized from the length written by writeToParcel, so readStringArray fills it
        // in place.
        keys = new String[source.readInt()];
        source.readStringArray(keys);
    }

    /**
     * Constructor with kaba account login details. No keys are set.
     * @param walletId                  Wallet ID
     * @param registrationDeviceId      Device ID used for the registration
     * @param registrationCode          The registration code
     * @param server                    Server
     * @param user                      User
     * @param password                  Password
     */
    public KabaConfiguration(
            String walletId, String registrationDeviceId, String registrationCode,
            String server, String user, String password)
    {
        this.walletId = walletId;
        this.deviceId = registrationDeviceId;
        this.registrationCode = registrationCode;
        this.server = server;
        this.user = user;
        this.password = password;
        // An empty array rather than null, so writeToParcel can read keys.length.
        this.keys = new String[0];
    }

    /**
     * Constructor with KabaKey information
     * @param walletId              Wallet ID
     * @param registrationCode      The registration code
     * @param keys                  The list of Kaba keys to open
     */
    public KabaConfiguration(String walletId, String registrationCode, String[] keys)
    {
        this.walletId = walletId;
        // This form carries only key references, so the device ID, server and login fields stay
        // null.
        this.deviceId = null;
        this.registrationCode = registrationCode;
        this.server = null;
        this.user = null;
        this.password = null;
        this.keys = keys;
    }
}
