package com.dortanex.sdk.domain;

import android.content.Context;
import android.os.Bundle;

import com.dortanex.sdk.CredentialsManager;
import com.dortanex.sdk.Request;
import com.dortanex.sdk.internal.HelperLocator;
import com.dortanex.sdk.internal.KeyStorageHelper;
import com.dortanex.sdk.internal.NetworkHelper;
import com.dortanex.sdk.internal.StorageClient;
import com.dortanex.sdk.internal.StorageHelper;
import com.dortanex.sdk.internal.Transaction;
import com.dortanex.sdk.internal.Utils;

import java.util.List;

/**
 * Entry point for the SDK.
 *
 * <p>To use this SDK, start by calling - {@link #setup} with relevant parameters.
 *
 * <pre class="prettyprint">
 * // Initialize SDK with your credentials. Can be cleaner to extract credentials in constants.
 * // ...
 * Dortanex.{@link #setup setup}(getApplicationContext(), apiRootUrl, wcRootUrl, apiKey, accountUrl, activationKey);
 * // ...
 * </pre>
 *
 */
public class Dortanex {

    private static final String TAG = "Dortanex";
    /**
     * Set only at the end of the setup task; every builder and the credentials manager read it, so
     * using them before that task runs throws NullPointerException.
     */
    private static StorageClient storage;

    public static Request<Bundle> buildCheckInWebControlData(Reservation.Data reservation) {
        // Storage is read inside the task, so the URL uses the values current when the task runs,
        // not when it is built.
        return Request.enqueueLocal(
                () -> {
                    final String wcRootUrl = storage.get("wc_root_url", String.class);
                    final String userId = storage.get("account_id", String.class);
                    String url =
                            String.format(
                                    "%s/checkin/%s/%s",
                                    wcRootUrl,
                                    userId,
                                    reservation != null
                                            ? reservation.id()
                                            : Transaction.EMPTY_ZUID);
                    return buildWebControlDataBundle(url);
                });
    }

    public static Request<Bundle> buildCheckOutWebControlData(Reservation.Data reservation) {
        return Request.enqueueLocal(
                () -> {
                    final String wcRootUrl = storage.get("wc_root_url", String.class);
                    final String userId = storage.get("account_id", String.class);
                    String url =
                            String.format(
                                    "%s/checkout/%s/%s",
                                    wcRootUrl,
                                    userId,
                                    reservation != null
                                            ? reservation.id()
                                            : Transaction.EMPTY_ZUID);
                    return buildWebControlDataBundle(url);
                });
    }

    public static Request<Bundle> buildClaimOfferWebControlData(
            Reservation.Data reservation, Offer.Data offer) {
        return Request.enqueueLocal(
                () -> {
                    final String wcRootUrl = storage.get("wc_root_url", String.class);
                    final String userId = storage.get("account_id", String.class);
                    final String reservationId =
                            reservation != null
                                    ? reservation.id()
                                    : Transaction.EMPTY_ZUID;
                    final String offerId =
                            offer != null ? offer.id() : Transaction.EMPTY_ZUID;
                    final String url;
                    // Without an override URI the standard add_offer path is used; a null offer
                    // also falls back to it.
                    if (offer == null || Utils.isEmpty(offer.processUriOverride())) {
                        url =
                                String.format(
                                        "%s/add_offer/%s/%s/%s",
                                        wcRootUrl,
                                        userId,
                                        reservationId,
                                        offerId);
                    } else {
                        // The override URI gets the three ids as bare query items joined by "&",
                        // e.g. "u?acc&res&off", with no key names; it must not already contain
                        // "?".
                        url =
                                String.format(
                                        "%s?%s&%s&%s",
                                        offer.processUriOverride(),
                                        userId,
                                        reservationId,
                                        offerId);
                    }
                    return buildWebControlDataBundle(url);
                });
    }

    public static Request<Bundle> buildCreateKeyControlData(String reservationId) {
        return Request.enqueueLocal(
                () -> {
                    final String wcRootUrl = storage.get("wc_root_url", String.class);
                    final String userId = storage.get("account_id", String.class);
                    String url =
                            String.format(
                                    "%s/create_key/%s/%s", wcRootUrl, userId, reservationId);
                    return buildWebControlDataBundle(url);
                });
    }

    public static Request<Bundle> buildFaqWebControlData() {
        // Uses enqueue rather than enqueueLocal, unlike the builders that include the account id.
        return Request.enqueue(
                () -> {
                    final String wcRootUrl = storage.get("wc_root_url", String.class);
                    String url = String.format("%s/about/faq/", wcRootUrl);
                    return buildWebControlDataBundle(url);
                });
    }

    public static Request<Bundle> buildNewReservationWebControlData(Site.Data site) {
        return Request.enqueueLocal(
                () -> {
                    final String wcRootUrl = storage.get("wc_root_url", String.class);
                    final String userId = storage.get("account_id", String.class);
                    // The site id comes before the user id here, the reverse of the other paths.
                    String url =
                            String.format(
                                    "%s/new_reservation/%s/%s",
                                    wcRootUrl,
                                    site != null ? site.id() : Transaction.EMPTY_ZUID,
                                    userId);
                    return buildWebControlDataBundle(url);
                });
    }

    public static Request<Bundle> buildPolicyWebControlData() {
        return Request.enqueue(
                () -> {
                    final String wcRootUrl = storage.get("wc_root_url", String.class);
                    String url = String.format("%s/about/gdpr/", wcRootUrl);
                    return buildWebControlDataBundle(url);
                });
    }

    public static Request<Bundle> buildSelectMultipleReservationWebControlData(
            List<String> reservationIds) {
        return Request.enqueueLocal(
                () -> {
                    final String wcRootUrl = storage.get("wc_root_url", String.class);
                    final String userId = storage.get("account_id", String.class);

                    StringBuilder resList = new StringBuilder();
                    // Joins ids as ",a,b" and then drops the first comma, giving "a,b".
                    for (String s : reservationIds) {
                        resList.append(",").append(s);
                    }
                    // An empty list leaves the builder empty, so this throws
                    // StringIndexOutOfBoundsException; a null list throws before it.
                    resList.deleteCharAt(0);
                    String url =
                            String.format(
                                    "%s/select_reservation/%s?reservations=%s",
                                    wcRootUrl, userId, resList.toString());
                    return buildWebControlDataBundle(url);
                });
    }

    public static Request<Bundle> buildTermsWebControlData() {
        return Request.enqueue(
                () -> {
                    final String wcRootUrl = storage.get("wc_root_url", String.class);
                    String url = String.format("%s/about/terms_and_conditions/", wcRootUrl);
                    return buildWebControlDataBundle(url);
                });
    }

    public static Request<Bundle> buildTicketDetailsWebControlData(
            String customerZuid, String reservationId, Long ticketId) {
        return Request.enqueueLocal(
                () -> {
                    final String wcRootUrl = storage.get("wc_root_url", String.class);

                    // A null ticketId is formatted as "null" in the fragment.
                    String url =
                            String.format(
                                    "%s/alice/sites/%s/reservations/%s/#ticket%s",
                                    wcRootUrl, customerZuid, reservationId, ticketId);

                    return buildWebControlDataBundle(url);
                });
    }

    /**
     * The web view is told which headers to send by name in "headers", with each header value
     * stored under its own name as key.
     */
    private static Bundle buildWebControlDataBundle(final String url) {
        final String authToken = storage.get("auth_token", String.class);
        final Bundle bundle = new Bundle();
        bundle.putStringArray("headers", new String[]{"Authorization"});
        bundle.putString("Authorization", authToken);
        bundle.putString("url", url);
        return bundle;
    }

    public static void destroy() {
        // Clears only the network helper; stored data and the static storage reference are kept.
        NetworkHelper.overrideInstance(null);
    }

    /**
     * Initializes the SDK with information about how to communicate with Dortanex servers
     * and starts an account session. Same as calling
     * {@link #setup(Context, String, String, String, boolean, String)} with the flag set.
     *
     * @param context       the context required to set up stored data
     * @param apiUrl        the api url for the environment which should be used
     * @param wcUrl         the web control url for the environment which should be used
     * @param apiKey        the api key for the environment which should be used
     * @param accountUrl    not used
     * @param activationKey the dummy app api key to be used as a username for account sync
     */
    public static Request<Void> setup(
            final Context context,
            final String apiUrl,
            final String wcUrl,
            final String apiKey,
            final String accountUrl,
            final String activationKey) {
        // Always resets the session; accountUrl is dropped.
        return setup(
                context,
                apiUrl,
                wcUrl,
                apiKey,
                true,
                activationKey);
    }

    /**
     * Init the SDK
     * Initializes the SDK with information about how to communicate with Dortanex servers.
     * <p>
     * If the flag is set, the returned request is the account session login; otherwise it is
     * the setup request itself. See {@link Request} for more information.
     *
     * @param context       the context required to set up stored data
     * @param apiUrl        the api url for the environment which should be used
     * @param wcUrl         the web control url for the environment which should be used
     * @param apiKey        the api key for the environment which should be used
     * @param resetSession  whether to start an account session via silent login
     * @param activationKey the dummy app api key to be used as a username for account sync
     */
    public static Request<Void> setup(
            final Context context,
            final String apiUrl,
            final String wcUrl,
            final String apiKey,
            final boolean resetSession,
            final String activationKey) {
        Request<Void> setupRequest =
                Request.enqueue(
                        () -> {
                            // The application context is used so the helpers do not hold on to the
                            // caller's context.
                            final Context appContext = context.getApplicationContext();
                            StorageHelper storage = new StorageHelper(appContext);
                            KeyStorageHelper keyStorage =
                                    new KeyStorageHelper(appContext, storage);
                            storage.save("api_root_url", apiUrl);
                            storage.save("wc_root_url", wcUrl);

                            // The credentials manager reads the static storage field, which is
                            // assigned only at the end of this task.
                            NetworkHelper.setup(apiUrl, apiKey, new DefaultCredentialsManager());
                            // Generate a device reference if none is stored yet
                            if (Utils.isEmpty(storage.get("device_reference", String.class))) {
                                final String deviceReference = Utils.generateReferenceId();
                                storage.save("device_reference", deviceReference);
                            }
                            HelperLocator.setup(storage, keyStorage);
                            Dortanex.storage = storage;
                            return null;
                        });
        // When resetSession is true, the setup request is still enqueued but not returned, so the
        // caller only observes the login; the login relies on setup having run first.
        return resetSession ? Account.silentLogin(activationKey) : setupRequest;
    }

    private static final class DefaultCredentialsManager implements CredentialsManager {

        @Override
        public void clearCredentials() {
            // Clears the device id, account id and auth token together so no partial session is
            // left.
            storage.delete("device_id");
            storage.delete("account_id");
            storage.delete("auth_token");
        }

        @Override
        public String getAccountId() {
            return storage.get("account_id", String.class);
        }

        @Override
        public String getAuthToken() {
            return storage.get("auth_token", String.class);
        }

        @Override
        public String getDeviceId() {
            return storage.get("device_id", String.class);
        }

        @Override
        public void updateAuthToken(String authToken) {
            storage.save("auth_token", authToken);
        }
    }
}
