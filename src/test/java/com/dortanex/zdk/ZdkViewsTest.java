package com.dortanex.zdk;

import static com.dortanex.zdk.StandInRule.RESERVATION;
import static com.dortanex.zdk.StandInRule.SITE;
import static com.dortanex.zdk.StandInRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.State;

/**
 * The signing pad and the payment verification view against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ZdkViewsTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @After
    public void forgetProviderHost() {
        // System properties last for the whole process, so a host left set would change later
        // tests.
        System.clearProperty(VerificationView.PROVIDER_HOST_SETTING);
    }

    /**
     * The views find the reservation in the SDK's store, where a fetch from the server puts it.
     */
    private void fetchReservation() {
        StandInRule.Outcome fetched = new StandInRule.Outcome();
        // NETWORK_ONLY makes the reservation come from the server; value() waits for it and fails
        // the test if the fetch fails.
        standIn.manager.fetchReservation(CachePolicy.NETWORK_ONLY, RESERVATION, fetched.as(DortanexManager.OnFetchReservationListener.class));
        fetched.value();
    }

    @Test
    public void aSignatureDrawnOnThePadIsSavedToTheReservation() {
        fetchReservation();
        FingertipSigningView pad = new FingertipSigningView(RuntimeEnvironment.getApplication());
        // This 300 by 120 layout is the width and height the server record must show.
        pad.layout(0, 0, 300, 120);
        StandInRule.Outcome unsigned = new StandInRule.Outcome();
        pad.save(RESERVATION, unsigned.as(Reservation.OnSignatureRegisterListener.class));
        // Saving before any stroke is refused with INVALID_SIGNATURE.
        assertEquals(ZDKErrorType.INVALID_SIGNATURE.name(), unsigned.error().name());

        // A single stroke goes down at (10,10), moves to (150,60) and lifts at (290,100), at 0, 10
        // and 20 ms; after it the pad holds a valid signature.
        pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 60, 0));
        pad.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 290, 100, 0));
        assertTrue(pad.isSignatureValid());
        StandInRule.Outcome saved = new StandInRule.Outcome();
        pad.save(RESERVATION, saved.as(Reservation.OnSignatureRegisterListener.class));
        saved.value();

        // The saved signature is found by its reservation zuid.
        JsonObject signature = standIn.record("signatures", "reservation_zuid", RESERVATION);
        assertEquals(300, signature.get("width").getAsInt());
        assertEquals(120, signature.get("height").getAsInt());
    }

    /**
     * The proxy gives a value only for getUrl; every other method returns null.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    /**
     * Returns the href that directly follows the given id in the page, and fails the test if there
     * is none; id="accept" href="X" gives X.
     */
    private static String link(String page, String id) {
        Matcher matcher = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    public void theProviderPageAcceptsWithACardTokenOrDeclines() throws Exception {
        System.setProperty(VerificationView.PROVIDER_HOST_SETTING, "127.0.0.1");
        fetchReservation();
        // The list is synchronized because the listener may be called on another thread.
        List<Object> told = Collections.synchronizedList(new ArrayList<>());
        VerificationView view = new VerificationView(RuntimeEnvironment.getApplication(), new VerificationView.OnPaymentVerificationListener() {
            @Override
            public void onRegisterPayment(String zuid) {
                told.add(zuid);
            }

            @Override
            public void onRegisterPaymentFailed(ErrorType errorType) {
                told.add(errorType);
            }

            @Override
            public void onLoadingFinished() {
            }
        });
        view.startVerification(RESERVATION, Collections.singletonList(new PaymentWindow(0, 24000)), "EUR", Reservation.PaymentType.AUTHORIZE);
        // The shadow only records the loaded URL, so the test reads the page itself over HTTP.
        await(() -> shadowOf(view).getLastLoadedUrl() != null);
        String page;
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        WebViewClient client = shadowOf(view).getWebViewClient();

        // The accept link is taken over by the client, and the listener is then given the new
        // payment's zuid.
        assertTrue(client.shouldOverrideUrlLoading(view, request(link(page, "accept"))));
        await(() -> !told.isEmpty());
        JsonObject payment = standIn.record("payments", "zuid", (String) told.get(0));
        // A payment stored this way must carry the provider token as its card token.
        assertEquals(State.text(payment, "provider_token"), State.text(payment, "card_token"));
        assertTrue(client.shouldOverrideUrlLoading(view, request(link(page, "cancel"))));
        // This is checked without await, so the decline has already been reported by the time the
        // cancel link's call returns.
        assertEquals(ZDKErrorType.PAYMENT_VERIFICATION_ERROR.name(), ((ErrorType) told.get(1)).name());
        // A link on another host is left to the web view.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://norbay.example/accept")));
    }

    @Test
    public void aPaymentWithoutVerificationUrlFails() {
        fetchReservation();
        JsonObject site = standIn.record("sites", "site_zuid", SITE);
        // Server threads read this record, so it is changed under the state's lock.
        synchronized (standIn.server.state()) {
            // The site stays offline from before the view starts until the payment record has lost
            // its verification url.
            site.addProperty("pms_online", false);
        }
        StandInRule.Outcome registered = new StandInRule.Outcome();
        VerificationView view = new VerificationView(RuntimeEnvironment.getApplication(), registered.as(VerificationView.OnPaymentVerificationListener.class));
        view.startVerification(RESERVATION, Collections.singletonList(new PaymentWindow(0, 24000)), "EUR", Reservation.PaymentType.AUTHORIZE);
        await(() -> standIn.record("payments", "reservation_zuid", RESERVATION) != null);
        synchronized (standIn.server.state()) {
            // Both changes are made in one locked block, so the server never sees one without the
            // other.
            standIn.record("payments", "reservation_zuid", RESERVATION).remove("payment_provider_verification_url");
            site.addProperty("pms_online", true);
        }

        // Missing its verification url, the payment fails with PAYMENT_VERIFICATION_ERROR.
        assertEquals(ZDKErrorType.PAYMENT_VERIFICATION_ERROR.name(), registered.error().name());
    }

    @Test
    public void aViewFromALayoutTellsItsListenerOnTheMainThread() throws Exception {
        System.setProperty(VerificationView.PROVIDER_HOST_SETTING, "127.0.0.1");
        // The layout constructor takes no listener, so one is set afterwards.
        VerificationView view = new VerificationView(RuntimeEnvironment.getApplication(), (AttributeSet) null);
        List<Thread> told = Collections.synchronizedList(new ArrayList<>());
        view.setOnPaymentVerificationListener((VerificationView.OnPaymentVerificationListener) Proxy.newProxyInstance(
                VerificationView.class.getClassLoader(), new Class<?>[]{VerificationView.OnPaymentVerificationListener.class},
                (proxy, method, args) -> told.add(Thread.currentThread()) ? null : null));
        WebViewClient client = shadowOf(view).getWebViewClient();

        // The web view asks for the cancel page's resource on a thread of its own.
        Thread webThread = new Thread(() -> client.shouldInterceptRequest(view, request("http://127.0.0.1/cancel")));
        webThread.start();
        webThread.join();
        // Idling the main looper runs whatever the view posted from the web thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one call came, and it came on the test thread, which runs the main looper, not
        // on the web thread.
        assertEquals(Collections.singletonList(Thread.currentThread()), told);
    }
}
