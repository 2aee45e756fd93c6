/*
 * Public API of the SDK once it is set up. Each fetch or find method reports through its own
 * listener interface, with a finished callback and a failed one; every failed callback except the
 * push-token listener's carries an ErrorType. getDeviceZuid, getKeys and the getKey and getDoor
 * lookups return their result directly. Methods that take a CachePolicy let the caller choose
 * where the data comes from. FindParameters builds the field map for findReservations from chained
 * setters.
 */
package com.dortanex.zdk;

import com.dortanex.sdk.internal.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The SDK's manager, given by ZDK once setup has completed: device id, reservations, offers, sites
 * and the device's keys.
 */
public interface DortanexManager {
    String getDeviceZuid();

    void fetchReservation(CachePolicy cachePolicy, String reservationZuid, OnFetchReservationListener listener);

    /**
     * Unlike fetchReservation, this takes no CachePolicy and adds a sharedKeyToken alongside the
     * reservation id.
     */
    void fetchSharedReservation(String reservationZuid, String sharedKeyToken, OnFetchReservationListener listener);

    void getAllOffers(Reservation reservation, OnAllOffersFetchListener listener);

    void getReservationOffers(Reservation reservation, OnOffersFetchListener listener);

    void getSiteOffers(Site site, OnOffersFetchListener listener);

    void getCustomerOffers(OnOffersFetchListener listener);

    void fetchUpdatedReservation(String reservationZuid, OnFetchReservationListener listener);

    /**
     * The overload below also takes a siteZuid; this one has none.
     */
    void findReservationsWithConfirmationReference(String firstName, String lastName, String confirmationReference, Date checkinDate, Date checkoutDate, OnFindReservationsListener listener);

    void findReservationsWithConfirmationReference(String siteZuid, String firstName, String lastName, String confirmationReference, Date checkinDate, Date checkoutDate, OnFindReservationsListener listener);

    /**
     * Takes a PMS reference where the two methods above take a confirmation reference, and has no
     * dates.
     */
    void findReservationsWithPMSReference(String siteZuid, String firstName, String lastName, String pmsReference, OnFindReservationsListener listener);

    void findReservations(FindParameters parameters, OnFindReservationsListener listener);

    void fetchReservations(CachePolicy cachePolicy, OnFetchReservationsListener listener);

    void fetchCustomerSites(CachePolicy cachePolicy, OnFetchCustomerSitesListener listener);

    /**
     * The overload below takes a CachePolicy; this one does not.
     */
    void fetchKeys(OnFetchKeysListener listener);

    void fetchKeys(CachePolicy cachePolicy, OnFetchKeysListener listener);

    /**
     * Returns at once, where fetchKeys reports through a listener.
     */
    List<Key> getKeys();

    Key getKeyByZuid(String zuid);

    Door getDoorByZuid(String zuid);

    void fetchSite(CachePolicy cachePolicy, String siteZuid, OnFetchSiteListener listener);

    void fetchSites(CachePolicy cachePolicy, OnFetchSitesListener listener);

    Key getKeyByDoorReference(String reference);

    void requestSMSChallenge(String phoneNumber, OnPhoneVerificationListener listener);

    void updatePushToken(String pushToken, String deviceId, OnPushTokenSentListener listener);

    void verifyPhone(String responseCode, OnPhoneVerificationListener listener);

    interface OnFetchReservationListener {
        void onFetchReservationFinished(Reservation reservation);

        void onFetchReservationFailed(ErrorType errorType);
    }

    interface OnAllOffersFetchListener {
        void onOffersFetched(Offers offers);

        void onOffersFetchFailed(ErrorType errorType);
    }

    interface OnOffersFetchListener {
        void onOffersFetched(List<Offer> offers);

        void onOffersFetchFailed(ErrorType errorType);
    }

    interface OnFindReservationsListener {
        void onFindReservationsFinished(List<Reservation> reservations);

        void onFindReservationsFailed(ErrorType errorType);
    }

    interface OnFetchReservationsListener {
        void onFetchReservationsFinished(List<Reservation> reservations);

        void onFetchReservationsFailed(ErrorType errorType);
    }

    interface OnFetchCustomerSitesListener {
        void onFetchCustomerSitesFinished(CustomerSites customerSites);

        void onFetchCustomerSitesFailed(ErrorType errorType);
    }

    interface OnFetchKeysListener {
        void onFetchKeysFinished(List<Key> keys);

        /**
         * A failed key fetch still hands over a list of keys along with the error.
         */
        void onFetchKeysFailed(ErrorType errorType, List<Key> keys);
    }

    interface OnFetchSiteListener {
        void onFetchSiteFinished(Site site);

        void onFetchSiteFailed(ErrorType errorType);
    }

    interface OnFetchSitesListener {
        void onFetchSitesFinished(List<Site> sites);

        void onFetchSitesFailed(ErrorType errorType);
    }

    interface OnPhoneVerificationListener {
        void OnPhoneVerificationSuccess();

        void OnPhoneVerificationFailed(ErrorType errorType);
    }

    interface OnPushTokenSentListener {
        void onPushTokenSentSuccess();

        /**
         * The only failure callback here without an ErrorType.
         */
        void onPushTokenSentFailed();
    }

    /**
     * Search fields of a reservation lookup, sent under the reservation's own field names; dates
     * in UTC.
     */
    class FindParameters {
        /**
         * Holds only the fields that were set with a non-null value.
         */
        private final Map<String, String> parameters = new HashMap<>();

        /**
         * A null value is skipped and leaves any earlier value for that name in place:
         * setFirstName("Ann") followed by setFirstName(null) keeps "Ann".
         */
        private FindParameters put(String name, String value) {
            if (value != null) {
                parameters.put(name, value);
            }
            return this;
        }

        /**
         * A null date is skipped in the same way.
         */
        private FindParameters put(String name, Date date) {
            if (date == null) {
                return this;
            }
            // A new formatter for each call, as SimpleDateFormat is not safe to share between
            // threads.
            SimpleDateFormat format = new SimpleDateFormat(Utils.DATE_FORMAT_ISO, Locale.US);
            // Formatted in UTC, so the device's time zone does not shift the date that is sent.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return put(name, format.format(date));
        }

        /**
         * Setters return this, so calls chain: new FindParameters().setSiteZuid(s).setLastName(n).
         */
        public FindParameters setFirstName(String firstName) {
            return put("first_name", firstName);
        }

        public FindParameters setLastName(String lastName) {
            return put("last_name", lastName);
        }

        /**
         * The confirmation reference goes under external_reference, and the PMS reference goes
         * under internal_reference.
         */
        public FindParameters setConfirmatonReference(String confirmationReference) {
            return put("external_reference", confirmationReference);
        }

        public FindParameters setPMSReference(String pmsReference) {
            return put("internal_reference", pmsReference);
        }

        public FindParameters setCheckinDate(Date checkinDate) {
            return put("checkin_at", checkinDate);
        }

        public FindParameters setCheckoutDate(Date checkoutDate) {
            return put("checkout_at", checkoutDate);
        }

        public FindParameters setSiteZuid(String siteZuid) {
            return put("site_zuid", siteZuid);
        }

        /**
         * Returns the live map, so changes made to it change these parameters.
         */
        public Map<String, String> getParameters() {
            return parameters;
        }
    }
}
