/*
 * Hosts a payment provider's verification page in a WebView and turns the provider's final
 * redirect into listener callbacks. startVerification fetches the reservation with the CACHED_ONLY
 * policy, registers a payment, stores it in currentPayment and loads its verification URL. The
 * client then checks each request and navigation. A URL on the provider host under /cancel reports
 * a declined payment. A URL under /accept reports success, after first registering any card token
 * found after /paycard/ through Reservation.registerToken. The same decision runs in
 * shouldInterceptRequest, on a background thread where callbacks are posted to the main looper,
 * and in shouldOverrideUrlLoading, where they are called directly.
 */
package com.dortanex.zdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

public class VerificationView extends WebView {
    /**
     * Callbacks for one verification run; onRegisterPayment gets the zuid of the payment held in
     * currentPayment, and onLoadingFinished fires for each finished page, so it can arrive more
     * than once per run.
     */
    public interface OnPaymentVerificationListener {
        void onRegisterPayment(String zuid);
        void onRegisterPaymentFailed(ErrorType errorType);
        void onLoadingFinished();
    }

    /**
     * Uses ZDK's fully qualified class name as the tag, so this view logs under the same tag as
     * ZDK.
     */
    private static final String TAG = ZDK.class.getName();
    /**
     * The payment provider's host; the setting (Java system property) "dortanex.provider.host"
     * points it elsewhere, e.g. at a provider page on this machine.
     */
    public static final String PROVIDER_HOST_SETTING = "dortanex.provider.host";
    /**
     * Read once per instance when the view is constructed, so the system property must be set
     * before the view is created to take effect; the accept and cancel targets below are derived
     * from it.
     */
    private final String PROVIDER_HOST = System.getProperty(PROVIDER_HOST_SETTING, "norbay.example");
    /**
     * Host and path joined, "norbay.example/accept" by default; matchesRegistrationUrl splits this
     * at the first slash back into host and path.
     */
    private final String REGISTRATION_URL_ACCEPT = PROVIDER_HOST + "/accept";
    private final String REGISTRATION_URL_CANCEL = PROVIDER_HOST + "/cancel";
    /**
     * Marker that precedes the card token in an accept URL; everything after its last occurrence
     * in the decoded URL is taken as the token.
     */
    private final String TOKEN_DELIMITER = "/paycard/";

    /**
     * Dereferenced without a null check in every callback, so a view built without a listener
     * needs setOnPaymentVerificationListener before any page finishes loading.
     */
    private OnPaymentVerificationListener listener;
    /**
     * Set in the payment-registered callback and read from the interception thread, hence
     * volatile; its zuid identifies the payment both when a token is registered and when success
     * is reported.
     */
    private volatile Payment currentPayment;
    // shouldInterceptRequest runs on a background thread; the listener is told on the main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            listener.onLoadingFinished();
        }

        @Override
        public void onReceivedError(final WebView view,
                                    final WebResourceRequest request,
                                    final WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Load errors are only logged and never reach the listener.
            Log.e(TAG, "WebResourceError: " + error.toString());
        }

        @Override
        public void onReceivedHttpError(final WebView view,
                                        final WebResourceRequest request,
                                        final WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.e(TAG, "WebResourceResponse: " + errorResponse.toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            // Called off the main thread for each resource the page requests, not only top-level
            // navigations, so accept and cancel URLs requested by frames or scripts are caught as
            // well.
            String urlStr = request.getUrl().toString();
            final boolean isCancel = matchesRegistrationUrl(request.getUrl(), REGISTRATION_URL_CANCEL);
            final boolean isAccept = matchesRegistrationUrl(request.getUrl(), REGISTRATION_URL_ACCEPT);

            if (isCancel && !isAccept) {
                final ErrorType errorType = ZDKErrorType.registerError(
                        ZDKErrorType.PAYMENT_VERIFICATION_ERROR.name(),
                        "Payment declined");
                // Posted because this method runs off the main thread, while the listener is
                // called on the main thread.
                mainHandler.post(() -> listener.onRegisterPaymentFailed(errorType));

                // Returning a response of its own, here an empty text body, keeps WebView from
                // fetching the provider's cancel URL over the network.
                return new WebResourceResponse("text/plain", "utf-8",
                        new ByteArrayInputStream("".getBytes()));
            } else if (isAccept && !isCancel) {
                String decodedUri = "";
                try {
                    // Decodes the whole URL, query included, so a percent-encoded token arrives in
                    // plain form; on failure decodedUri stays empty and the branch below reports
                    // success without a token.
                    decodedUri = URLDecoder.decode(urlStr, "UTF-8");
                } catch(UnsupportedEncodingException e){
                    // This is never thrown but we still need to catch it.
                    Log.e(TAG, "Failed to decode intercepted request URL: " + urlStr + " " +e.toString());
                }

                final boolean containsToken = decodedUri.contains(TOKEN_DELIMITER);
                if (containsToken) {
                    int findIndex = decodedUri.lastIndexOf(TOKEN_DELIMITER);
                    String token = decodedUri.substring(findIndex + TOKEN_DELIMITER.length());
                    try {
                        // Registers the token under the current payment's zuid; success is
                        // reported to the listener only from the success callback, after this
                        // registration succeeds.
                        com.dortanex.sdk.domain.Reservation.registerToken(currentPayment.getZuid(), token).
                                withErrorListener(error -> {
                                    final ErrorType errorType = ZDKErrorType.registerError(
                                            ZDKErrorType.PAYMENT_VERIFICATION_ERROR.name(),
                                            "Failed to register card token with Norbay backend");
                                    Log.e(TAG, "Failed to register card token with Norbay backend registerToken failed " + error.getMessage());
                                    listener.onRegisterPaymentFailed(errorType);
                                    return false;
                                }).withSuccessListener(success -> {
                                listener.onRegisterPayment(currentPayment.getZuid());
                                return false;
                        });
                    } catch (Exception e) {
                        // Covers exceptions thrown while setting up the call, including a null
                        // currentPayment, and reports them as a verification error.
                        final ErrorType errorType = ZDKErrorType.registerError(
                                ZDKErrorType.PAYMENT_VERIFICATION_ERROR.name(),
                                "Failed to register card token with Norbay backend");
                        Log.e(TAG, "Failed to register card token with Norbay backend registerToken failed " + e.getMessage());
                        e.printStackTrace();
                        mainHandler.post(() -> listener.onRegisterPaymentFailed(errorType));
                    }
                } else {
                    // An accept URL without a card token counts as success at once, with no
                    // backend registration.
                    mainHandler.post(() -> listener.onRegisterPayment(currentPayment.getZuid()));
                }

                return new WebResourceResponse("text/plain", "utf-8",
                        new ByteArrayInputStream("".getBytes()));
            } else {
                // Any other URL loads normally.
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view,
                                                final WebResourceRequest request) {
            // Runs on the main thread for navigations, so the same accept and cancel handling
            // calls the listener directly instead of posting.
            String urlStr = request.getUrl().toString();
            final boolean isCancel = matchesRegistrationUrl(request.getUrl(), REGISTRATION_URL_CANCEL);
            final boolean isAccept = matchesRegistrationUrl(request.getUrl(), REGISTRATION_URL_ACCEPT);

            if (isCancel && !isAccept) {
                final ErrorType errorType = ZDKErrorType.registerError(
                        ZDKErrorType.PAYMENT_VERIFICATION_ERROR.name(),
                        "Payment declined");
                listener.onRegisterPaymentFailed(errorType);

                // Returning true stops WebView from navigating to the cancel URL.
                return true;
            } else if (isAccept && !isCancel) {
                String decodedUri = "";
                try {
                    decodedUri = URLDecoder.decode(urlStr, "UTF-8");
                } catch(UnsupportedEncodingException e){
                    // This is never thrown but we still need to catch it.
                    Log.e(TAG, "Failed to decode intercepted request URL: " + urlStr + " " +e.toString());
                }

                final boolean containsToken = decodedUri.contains(TOKEN_DELIMITER);
                if (containsToken) {
                    int findIndex = decodedUri.lastIndexOf(TOKEN_DELIMITER);
                    String token = decodedUri.substring(findIndex + TOKEN_DELIMITER.length());
                    try {
                        com.dortanex.sdk.domain.Reservation.registerToken(currentPayment.getZuid(), token).
                                withErrorListener(error -> {
                                    final ErrorType errorType = ZDKErrorType.registerError(
                                            ZDKErrorType.PAYMENT_VERIFICATION_ERROR.name(),
                                            "Failed to register card token with Norbay backend");
                                    Log.e(TAG, "Failed to register card token with Norbay backend registerToken failed " + error.getMessage());
                                    listener.onRegisterPaymentFailed(errorType);
                                    return false;
                                }).withSuccessListener(success -> {
                            listener.onRegisterPayment(currentPayment.getZuid());
                            return false;
                        });
                    } catch (Exception e) {
                        final ErrorType errorType = ZDKErrorType.registerError(
                                ZDKErrorType.PAYMENT_VERIFICATION_ERROR.name(),
                                "Failed to register card token with Norbay backend");
                        Log.e(TAG, "Failed to register card token with Norbay backend registerToken failed " + e.getMessage());
                        e.printStackTrace();
                        listener.onRegisterPaymentFailed(errorType);
                    }
                } else {
                    listener.onRegisterPayment(currentPayment.getZuid());
                }

                // Returning true keeps WebView from navigating to the accept URL once it has been
                // handled.
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
    };

    /**
     * The host matches case-insensitively, either exactly or as any subdomain, and the path must
     * equal the expected path or lie beneath it. With norbay.example/accept, the host
     * pay.norbay.example with path /accept/paycard/t matches. The path /accepted fails, since it
     * neither equals /accept nor starts with /accept/. A URI without a host or path never matches.
     */
    private static boolean matchesRegistrationUrl(final Uri uri, final String registrationUrl) {
        final String host = uri.getHost();
        final String path = uri.getPath();
        if (host == null || path == null) {
            return false;
        }
        // The first slash divides the registration string into host and path; both constants
        // contain one, since each appends a path to the host.
        final int slash = registrationUrl.indexOf('/');
        final String expectedHost = registrationUrl.substring(0, slash);
        final String expectedPath = registrationUrl.substring(slash);
        final String lowerHost = host.toLowerCase(Locale.ROOT);
        // The leading dot keeps a host such as othernorbay.example from matching norbay.example.
        final boolean hostMatches = lowerHost.equals(expectedHost) || lowerHost.endsWith("." + expectedHost);
        final boolean pathMatches = path.equals(expectedPath) || path.startsWith(expectedPath + "/");
        return hostMatches && pathMatches;
    }

    /**
     * Each constructor enables JavaScript and installs the intercepting client; this one and the
     * AttributeSet one leave the listener unset.
     */
    public VerificationView(final Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(webViewClient);
    }

    /**
     * The only constructor that sets the listener at creation.
     */
    public VerificationView(final Context context,
                            final OnPaymentVerificationListener listener) {
        super(context);
        this.listener = listener;

        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(webViewClient);
    }

    public VerificationView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(webViewClient);
    }

    /**
     * The listener of a view built without one, e.g. inflated from a layout; set it before
     * startVerification.
     */
    public void setOnPaymentVerificationListener(final OnPaymentVerificationListener listener) {
        this.listener = listener;
    }

    /**
     * Reports each failure through onRegisterPaymentFailed. A failed fetch or payment registration
     * passes on its own error. A payment without a verification URL gets a verification error. A
     * DortanexException thrown while starting the fetch becomes RESERVATION_NOT_FOUND.
     */
    public void startVerification(final String reservationIdentifier,
                                  final List<PaymentWindow> paymentWindows,
                                  final String currency,
                                  final Reservation.PaymentType paymentType) {
        try {
            ZDK.getDortanexManager().fetchReservation(CachePolicy.CACHED_ONLY, reservationIdentifier, new DortanexManager.OnFetchReservationListener() {
                @Override
                public void onFetchReservationFinished(final Reservation reservation) {
                    reservation.registerPayment(paymentType, paymentWindows, currency,
                            new Reservation.OnReservationPaymentRegisterListener() {
                        @Override
                        public void onReservationPaymentRegistered(final Payment payment) {
                            final String verificationUrl = payment.getVerificationUrl();

                            if (verificationUrl != null) {
                                // Stored before loadUrl so the interception code can read the
                                // payment's zuid as soon as the accept URL appears.
                                currentPayment = payment;
                                loadUrl(verificationUrl);
                            } else {
                                listener.onRegisterPaymentFailed(ZDKErrorType.registerError(
                                        ZDKErrorType.PAYMENT_VERIFICATION_ERROR.name(),
                                        "No verification URL for the payment"));
                            }
                        }

                        @Override
                        public void onReservationPaymentRegisterFailed(final ErrorType errorType) {
                            listener.onRegisterPaymentFailed(errorType);
                        }
                    });
                }

                @Override
                public void onFetchReservationFailed(final ErrorType errorType) {
                    listener.onRegisterPaymentFailed(errorType);
                }
            });
        } catch (DortanexException e) {
            e.printStackTrace();
            final ErrorType errorType = ZDKErrorType.registerError(
                    ZDKErrorType.RESERVATION_NOT_FOUND.name(),
                    "Couldn't fetch reservation.");
            listener.onRegisterPaymentFailed(errorType);
        }
    }

    /**
     * Stops only the current page load; the listener is not notified and currentPayment stays set.
     */
    public void stopViewLoading() {
        stopLoading();
    }
}
