/*
 * Carries one reservation through the app: the guest, the room, the key id and the checkout and
 * verification flags as parsed, plus the SDK key object that is matched to it afterwards.
 */
package com.brivilix.android.digitalkey;

import com.dortanex.zdk.Key;

/**
 * The getReservationDetails answer (Gson). The device zuid and the SDK key are filled in locally.
 */
public class ReservationData {
    private ReservationDetails reservationDetails;
    private RoomDetails roomDetails;
    private String keyZuid;
    private boolean isCheckedOut;
    private boolean isVerified;
    private String deviceZuid;
    /**
     * Being transient, Gson neither reads nor writes it, so it stays null after parsing until
     * setDigitalKey is called.
     */
    private transient Key digitalKey;

    public ReservationDetails getReservationDetails() {
        return reservationDetails;
    }

    public RoomDetails getRoomDetails() {
        return roomDetails;
    }

    public String getKeyZuid() {
        return keyZuid;
    }

    public void setKeyZuid(String keyZuid) {
        this.keyZuid = keyZuid;
    }

    /**
     * Gson leaves an absent boolean at its default, so a missing isCheckedOut entry reads as
     * false; the same holds for isVerified.
     */
    public boolean getIsCheckedOut() {
        return isCheckedOut;
    }

    public boolean getIsVerified() {
        return isVerified;
    }

    public String getDeviceZuid() {
        return deviceZuid;
    }

    public void setDeviceZuid(String deviceZuid) {
        this.deviceZuid = deviceZuid;
    }

    public Key getDigitalKey() {
        return digitalKey;
    }

    public void setDigitalKey(Key digitalKey) {
        this.digitalKey = digitalKey;
    }

    @Override
    public String toString() {
        // The guest, the room and the device zuid are left out of this text.
        return "ReservationData{keyZuid=" + keyZuid + ", isCheckedOut=" + isCheckedOut + ", isVerified=" + isVerified + "}";
    }
}
