/*
 * Reservation contract: a stay with dates, guests, site, key and room details, plus asynchronous
 * check-in, check-out, guest updates, room assignment, payments, key claiming and folio or deposit
 * fetches. Each operation returns void and takes a listener with a success callback and a failure
 * callback carrying an ErrorType, so results arrive only through those callbacks. Nested types
 * supply the state and payment enums, a parameter holder for check-in and check-out, and the
 * listeners.
 */
package com.dortanex.zdk;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface Reservation {

    /**
     * Property map key naming a payment provider transaction id.
     */
    public static final String PROPERTY_KEY_PAYMENT_TRANSACTION_ID = "payment_provider_transaction_id";

    String getZuid();

    String getDoorZuid();

    Key getKey();

    Date getCheckinAt();

    Date getCheckoutAt();

    Date getCreatedAt();

    Date getUpdatedAt();

    int getNumberOfAdults();

    Map<String, String> getReferences();

    Map<String, String> getProperties();

    /**
     * Deprecated along with OnFetchPropertiesListener; getProperties reads properties without a
     * callback.
     */
    @Deprecated
    void fetchProperties(CachePolicy cachePolicy, OnFetchPropertiesListener listener);

    int getNumberOfChildren();

    Date getEstimatedArrivalAt();

    String getNotes();

    List<Guest> getAdditionalGuests();

    Guest getGuest();

    Site getSite();

    String getPMSReference();

    String getRoomUnitId();

    Date getPmsCreatedAt();

    /**
     * FingertipSigningView.save calls this after fetching the reservation, passing the drawn
     * bitmap.
     */
    void registerSignature(Bitmap signature, OnSignatureRegisterListener listener);

    List<String> getLinkedOffers();

    boolean hasRoomAssigned();

    ReservationState getReservationState();

    /**
     * Breakfast and soft check-in flags are boxed Booleans, so they can be null.
     */
    Boolean isBreakfastIncluded();

    Boolean isSoftCheckin();

    /**
     * Check-in and check-out take a ReservationParameters holding free-form string parameters.
     */
    void checkIn(ReservationParameters reservationParameters, OnCheckInListener listener);

    void checkOut(ReservationParameters reservationParameters, OnCheckOutListener listener);

    void updateGuest(Guest guest, OnReservationGuestUpdateListener guestUpdateListener);

    void updateAllGuests(List<Guest> guests, OnReservationGuestUpdateListener guestUpdateListener);

    void fetchCurrent(OnReservationFetchListener listener);

    void share(String email, OnReservationShareListener listener);

    /**
     * Room assignment and removal report through OnReservationUpdateListener; fetchAvailableRooms
     * returns Room values.
     */
    void assignRoom(Room room, OnReservationUpdateListener listener);

    void unassignRoom(OnReservationUpdateListener listener);

    void fetchAvailableRooms(OnFetchAvailableRoomsListener listener);

    void fetchRoomState(OnFetchRoomStateListener listener);

    /**
     * Takes an offer UUID and reports via OnReservationUpdateListener, not the payment-register
     * listener.
     */
    void makePayment(String offerUuid, OnReservationUpdateListener listener);

    @Deprecated
    void registerPayment(List<PaymentWindow> windows, String currencyIsoCode, OnReservationPaymentRegisterListener listener);

    /**
     * @deprecated  use {@link #registerPayment(PaymentType, List, String, Map, OnReservationPaymentRegisterListener)}
     */
    @Deprecated
    void registerPayment(List<PaymentWindow> windows, String currencyIsoCode, Map<String, String> properties, OnReservationPaymentRegisterListener listener);

    /**
     * Current overloads put a PaymentType first, and the five-argument one adds a string
     * properties map. On success the listener receives a Payment.
     */
    void registerPayment(final PaymentType paymentType, List<PaymentWindow> windows, String currencyIsoCode, OnReservationPaymentRegisterListener listener);

    void registerPayment(final PaymentType paymentType, List<PaymentWindow> windows, String currencyIsoCode, Map<String, String> properties, OnReservationPaymentRegisterListener listener);

    /**
     * Deposit payments take a single long amount instead of windows; the second overload adds
     * properties.
     */
    void registerDepositPayment(long depositAmount, String currencyIsoCode, OnReservationPaymentRegisterListener listener);

    void registerDepositPayment(final long amount, final String currencyIsoCode, final Map<String, String> properties, final OnReservationPaymentRegisterListener listener);

    /**
     * Claims the key for this reservation, passing the token it was shared with.
     */
    void claimKey(String shareToken, OnReservationKeyClaimListener listener);

    /**
     * Folio and deposit fetches take a CachePolicy, like DortanexManager.fetchReservation.
     */
    void fetchFolio(CachePolicy cachePolicy, OnFetchFolioListener listener);

    void fetchDepositInfo(CachePolicy cachePolicy, OnFetchDepositInfoListener listener);

    /**
     * The assigned room id and RoomInfo are read directly, while room state needs fetchRoomState.
     */
    String getAssignedRoomId();

    RoomInfo getRoomInfo();

    /**
     * States a reservation can report through getReservationState.
     */
    public enum ReservationState {
        UNAUTHORIZED,
        AUTHORIZED,
        CHECKED_IN,
        INHOUSE,
        CHECKED_OUT,
        UNHANDLED_RESERVATION,
        PENDING_CHECKOUT,
        PENDING_CHECKIN,
        PRE_CHECKED_IN,
        UNKNOWN
    }

    /**
     * Payment operation kind passed to the current registerPayment overloads.
     */
    public static enum PaymentType {
        PAY, AUTHORIZE, CAPTURE, TOKENIZE
    }

    /**
     * Holds the caller's map by reference, so later changes to that map, or to the one
     * getParameters returns, show through.
     */
    public class ReservationParameters {

        private Map<String, String> mParameters = new HashMap<String, String>();

        /**
         * A null map leaves the initial empty HashMap in place.
         */
        public ReservationParameters(Map<String,String> parameters){
            setParameters(parameters);
        }

        /**
         * Returns parameters
         *
         * @return  map of parameters
         */
        public Map<String, String> getParameters() {
            // Returns the live map, not a copy.
            return mParameters;
        }

        /**
         * Sets parameters. If passed param is null, parameters will be cleared (empty).
         *
         * @param parameters parameters to be set
         */
        public void setParameters(Map<String, String> parameters) {
            if (parameters != null) {
                mParameters = parameters;
            } else {
                // Clearing affects whatever map is held now, which may be one an earlier caller
                // passed in.
                mParameters.clear();
            }
        }
    }

    /**
     * Every listener below pairs one success callback with one failure callback taking an
     * ErrorType.
     */
    public interface OnReservationUpdateListener {
        void onReservationUpdated();

        void onReservationUpdateFailed(ErrorType error);
    }

    public interface OnReservationFetchListener {
        void onReservationFetched();

        void onReservationFetchFailed(ErrorType error);
    }

    /**
     * Only fetches and payment registration pass data on success: RoomState, rooms, Folio,
     * DepositInfo, properties or Payment.
     */
    public interface OnFetchRoomStateListener {
        void onFetchRoomStateFinished(RoomState roomState);

        void onFetchRoomStateFailed(ErrorType error);
    }

    public interface OnFetchAvailableRoomsListener {

        void onFetchAvailableRoomsFinished(List<Room> rooms);

        void onFetchAvailableRoomsFailed(ErrorType error);
    }

    public interface OnReservationShareListener {
        void onReservationShared();

        void onReservationSharedFailed(ErrorType error);
    }

    public interface OnCheckOutListener {
        void onCheckOut();

        void onCheckOutFailed(ErrorType error);
    }

    public interface OnCheckInListener {
        void onCheckIn();

        void onCheckInFailed(ErrorType error);
    }

    public interface OnReservationGuestUpdateListener {

        void onReservationGuestUpdated();

        void onReservationGuestUpdateFailed(ErrorType error);
    }

    public interface OnReservationPaymentRegisterListener {

        void onReservationPaymentRegistered(Payment payment);

        void onReservationPaymentRegisterFailed(ErrorType error);
    }

    public interface OnReservationKeyClaimListener {

        void onReservationKeyClaimed();

        void onReservationKeyClaimFailed(ErrorType error);
    }

    public interface OnFetchFolioListener {

        void onFetchFolioFinished(Folio folio);

        void onFetchFolioFailed(ErrorType error);
    }

    public interface OnFetchDepositInfoListener {

        void onFetchDepositInfoFinished(DepositInfo depositInfo);

        void onFetchDepositInfoFailed(ErrorType error);
    }

    @Deprecated
    public interface OnFetchPropertiesListener {

        void onFetchPropertiesFinished(Map<String, String> properties);

        void onFetchPropertiesFailed(ErrorType error);
    }

    /**
     * FingertipSigningView.save also reports its own INVALID_SIGNATURE and RESERVATION_NOT_FOUND
     * errors here.
     */
    public interface OnSignatureRegisterListener {
        void onSignatureRegistered();

        void onSignatureRegisterFailed(ErrorType error);
    }
}
