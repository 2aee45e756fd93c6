package com.brivilix.android.digitalkey;

import static com.dortanex.zdk.StandInRule.await;
import static com.lanlazo.misnap.barcode.analyzer.MiSnapBarcodeDetectorTest.frame;
import static com.lanlazo.misnap.barcode.analyzer.MiSnapBarcodeDetectorTest.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlazo.camera.DeviceCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import standin.StandInServer;
import standin.State;

/**
 * The app's jobs, each from the launcher opened with a reservation link, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitalKeyAppTest {
    /**
     * Created anew for each test and stopped after it. Tests edit its state to set up a case and
     * read it back to check what the app sent.
     */
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0, StandInServer.DATA_FILE);
        // Set before any activity is built, so the first screen already sees this server's url.
        // The links from launch also carry the same url as their domain parameter.
        System.setProperty("dortanex.server", server.url());
        // AppData outlives a single test in the same JVM, so it is reset here before every test.
        newProcess();
        // Location permission is granted up front, so later screens such as the reservation screen
        // in openReservation find it already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stop() {
        // Some tests stop the server themselves to force failures. It is stopped here for all the
        // others.
        server.stop();
    }

    @Test
    public void withoutLinkShowsNoReservation() {
        // A launch with no link data: the list shows its full-screen error block and the default
        // title.
        ReservationsListActivity activity = Robolectric.buildActivity(ReservationsListActivity.class).setup().get();
        assertEquals(activity.getString(R.string.WARNING_MSG_NoReservationFound), text(activity, R.id.fullscreen_errorText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorblock_fullscreen).getVisibility());
        assertEquals("HOTEL KEY", text(activity, R.id.txt_title));
    }

    @Test
    public void linkShowsTheReservationAndCreatesItsKey() {
        // Jane's guest record has a reservation but no key yet, so her row offers key creation.
        ReservationsListActivity activity = launch("guId=GUEST-JANE-1001&propertyId=P100&isJoiner=no&source=app").get();
        View row = row(activity);
        assertEquals("GRAND HOTEL", text(activity, R.id.txt_title));
        assertEquals("Jane", ((TextView) row.findViewById(R.id.first_name)).getText().toString());
        assertEquals("12-20-2026", ((TextView) row.findViewById(R.id.dep_date)).getText().toString());
        assertEquals("101", ((TextView) row.findViewById(R.id.suite_number)).getText().toString());
        assertEquals("Create digital key", ((TextView) row.findViewById(R.id.btn_status)).getText().toString());

        // Pressing the button creates the key. The dialog is awaited because the key is created
        // through the server, not on this thread.
        row.findViewById(R.id.btn_status).performClick();
        assertEquals("Jane Doe, your digital key is ready.", awaitDialogMessage());
        // The key id the app keeps in AppData must match the one on Jane's app_guests record. The
        // key record must be tied to the deviceId the app stored in its preferences.
        String keyZuid = AppData.getInstance().objReservationDetails.getKeyZuid();
        assertEquals(keyZuid, State.text(server.state().find("app_guests", "guId", "GUEST-JANE-1001"), "keyZuid"));
        assertEquals(prefs().getString("deviceId", null), State.text(server.state().find("keys", "key_zuid", keyZuid), "device_zuid"));
        // row builds a new view from the adapter, so this text shows the list was refreshed after
        // the key was made.
        assertEquals("Use digital key", ((TextView) row(activity).findViewById(R.id.btn_status)).getText().toString());
    }

    @Test
    public void openedReservationFetchesTheKeyAndUnlocksTheDoor() {
        // openReservation leaves Jane's key created and the reservation screen resumed. That leads
        // to a key fetch and an unlock, and the test waits for the unlock toast.
        ReservationActivity reservation = openReservation();
        await(() -> "Door unlocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Room 101", text(reservation, R.id.txt_title));
        // The first unlock the server recorded must have succeeded and must name the key that the
        // app holds.
        JsonObject unlock = server.state().list("unlocks").get(0).getAsJsonObject();
        assertEquals("success", State.text(unlock, "status"));
        assertEquals(AppData.getInstance().objReservationDetails.getKeyZuid(), State.text(unlock, "key_zuid"));
        // Transactions are logged asynchronously, so the count is awaited before they are read.
        // The fetch comes first, then the unlock, each in the form "type status".
        await(() -> server.state().list("app_transactions").size() == 2);
        assertEquals("FETCH_KEY true", transaction(0));
        assertEquals("UNLOCK_DOOR true", transaction(1));
    }

    @Test
    public void shareKeyChecksTheNameAndSharesTheJoinerLink() throws Exception {
        ReservationActivity reservation = openReservation();
        // A joiner is added on the server after the reservation screen opened. The share screen's
        // list is expected to show it as its only entry.
        server.state().find("app_reservations", "confirmationId", "CONF1001").getAsJsonArray("joinerDetails")
                .add(JsonParser.parseString("{\"firstName\":\"LIN\",\"lastName\":\"HO\"}"));
        reservation.findViewById(R.id.btn_share).performClick();
        // The share screen is built from the intent the reservation screen recorded when its share
        // button was pressed.
        ShareKeyActivity share = Robolectric.buildActivity(ShareKeyActivity.class, shadowOf(reservation).getNextStartedActivity()).setup().get();
        ListView shared = share.findViewById(R.id.shared_list);
        await(() -> shared.getAdapter().getCount() == 1);
        assertEquals("Shared with", text(share, R.id.sharekey_header_text));

        // Each refusal is the message of the dialog that shareWith finds. The refused cases are a
        // blank first name, a name with a digit, the owner's own name in other letter case, and
        // the existing joiner in other letter case.
        assertEquals("Please enter the first and last name.", shareWith(share, " ", "Roe"));
        assertEquals("Names may not contain digits or symbols.", shareWith(share, "John2", "Roe"));
        assertEquals("This guest already has your key.", shareWith(share, "jane", "DOE"));
        assertEquals("This guest already has your key.", shareWith(share, "Lin", "Ho"));
        // A valid name raises no dialog but starts a chooser from the share screen, which
        // awaitStarted picks up.
        shareWith(share, "John", "Roe");
        Intent chooser = awaitStarted(share);
        assertEquals(chooser.toString(), Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The share text starts with the owner's upper-cased name, and the link is cut from where
        // digitalkey: begins.
        assertTrue(text, text.startsWith("JANE DOE shares a digital key with you: digitalkey://reservation?guId="));
        Uri link = Uri.parse(text.substring(text.indexOf("digitalkey:")));
        assertEquals("JOHN", link.getQueryParameter("firstName"));
        // The link's guId must name a new app_guests record marked isJoiner yes, and the first
        // name travels upper-cased.
        assertEquals("yes", server.state().find("app_guests", "guId", link.getQueryParameter("guId")).get("isJoiner").getAsString());

        // the joiner opens the link (on a phone of their own: no reservation in memory) and is added to the reservation
        newProcess();
        // Built directly rather than through launch, so the link keeps only the parameters the
        // share screen wrote.
        ReservationsListActivity joiner = Robolectric.buildActivity(ReservationsListActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertEquals("Jane", ((TextView) row(joiner).findViewById(R.id.first_name)).getText().toString());
        // Opening the link appends JOHN ROE after LIN HO on the reservation's joinerDetails.
        assertEquals("[{\"firstName\":\"LIN\",\"lastName\":\"HO\"},{\"firstName\":\"JOHN\",\"lastName\":\"ROE\"}]",
                server.state().find("app_reservations", "confirmationId", "CONF1001").get("joinerDetails").toString());
        // The names taken from the link are not left in the preferences.
        assertFalse(prefs().contains("firstName"));
    }

    @Test
    public void pmsReservationIsConfirmedOnTheCheckInFormThenListed() {
        // Ann's reservation has source PMS, so the list sends her to the check-in form first. Her
        // departure is set on the server to two days from now, so the date picked below is the
        // stored one.
        Calendar departure = Calendar.getInstance();
        departure.add(Calendar.DAY_OF_MONTH, 2);
        server.state().find("app_reservations", "confirmationId", "CONF1002").addProperty("departureDate",
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(departure.getTime()));
        ActivityController<ReservationsListActivity> list = launch("guId=GUEST-ANN-1002&propertyId=P100&isJoiner=no&source=PMS");
        CheckInConfirmationActivity form = Robolectric.buildActivity(CheckInConfirmationActivity.class, awaitStarted(list.get())).setup().get();
        EditText firstName = form.findViewById(R.id.check_in_first_name);
        EditText date = form.findViewById(R.id.check_in_departure_date);

        // Submitting the empty form marks the first name as required and the confirmation-number
        // group as needing one field. Idling the looper lets those errors be set before they are
        // read.
        form.findViewById(R.id.go_to_reservation_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First name is required", String.valueOf(firstName.getError()));
        assertEquals("Please enter any one of the above fields",
                String.valueOf(((EditText) form.findViewById(R.id.check_in_confirmation_number)).getError()));

        // Clicking the date field opens a DatePickerDialog. Setting the departure and pressing its
        // positive button writes the date into the field as MM/dd/yyyy.
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        picker.updateDate(departure.get(Calendar.YEAR), departure.get(Calendar.MONTH), departure.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(departure.getTime()), date.getText().toString());
        // "Anne Lee" is not the guest, so the server reports no match. " ann " is then accepted,
        // so the test expects names to be compared without surrounding spaces or letter case.
        firstName.setText("Anne");
        ((EditText) form.findViewById(R.id.check_in_last_name)).setText("lee");
        form.findViewById(R.id.go_to_reservation_button).performClick();
        assertEquals("No reservation matches these details.", awaitDialogMessage());
        firstName.setText(" ann ");
        form.findViewById(R.id.go_to_reservation_button).performClick();
        // Success finishes the form and stores isCheckInConfirmed as yes.
        await(form::isFinishing);
        assertEquals("yes", prefs().getString("isCheckInConfirmed", null));

        // Pausing and resuming the list makes it load again, and with the check-in confirmed it
        // now lists Ann's row.
        list.pause().resume();
        assertEquals("Ann", ((TextView) row(list.get()).findViewById(R.id.first_name)).getText().toString());
    }

    @Test
    public void privacyPolicyIsShownAndAcceptedBeforeTheIdProof() {
        // With propertyId P200 the list starts the privacy policy screen first. openProof's P100
        // launch for the same guest goes straight to the proof screen.
        ActivityController<ReservationsListActivity> list = launch("guId=GUEST-MAX-1003&propertyId=P200&isJoiner=no&source=app");
        Intent shown = awaitStarted(list.get());
        assertEquals(PrivacyPolicyActivity.class.getName(), shown.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, shown).setup().get();
        // the accept button is the policy screen's last view
        ViewGroup content = (ViewGroup) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(content.getChildCount() - 1).performClick();
        // Accepting finishes the policy screen and stores privacyPolicyIsAccepted as yes.
        assertTrue(policy.isFinishing());
        assertEquals("yes", prefs().getString("privacyPolicyIsAccepted", null));

        // On resume the list goes on to the ID proof screen and finishes itself.
        list.pause().resume();
        assertEquals(ProofVerifyActivity.class.getName(), awaitStarted(list.get()).getComponent().getClassName());
        assertTrue(list.get().isFinishing());
    }

    @Test
    public void checkedOutReservationIsShownAsSuch() {
        // Tom's reservation is checked out: the full-screen error appears, and the list adapter
        // stays empty.
        ReservationsListActivity activity = launch("guId=GUEST-TOM-1004&propertyId=P100&isJoiner=no&source=app").get();
        await(() -> "This reservation is checked out.".equals(text(activity, R.id.fullscreen_errorText)));
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_reservations)).getAdapter().getCount());
    }

    @Test
    public void serverErrorKeysAreShownWithTheConfiguredText() {
        // a device id left from an earlier setup, which the server refuses (errormsgdeviceid): the SDK's own replaces it
        prefs().edit().putString("deviceId", "OLD-DEVICE").commit();
        // This dialog appears while the launch sets up, so the launch is passed to
        // awaitDialogMessage as its action, which runs after older dialogs are cleared.
        assertEquals("errormsginvalidproperty",
                awaitDialogMessage(() -> launch("guId=GUEST-JANE-1001&propertyId=NO-SUCH-HOTEL&isJoiner=no&source=app")));

        // A guest id the server does not know is shown with the checked-out message.
        ReservationsListActivity unknown = launch("guId=NO-SUCH-GUEST&propertyId=P100&isJoiner=no&source=app").get();
        await(() -> "This reservation is checked out.".equals(text(unknown, R.id.fullscreen_errorText)));

        ReservationsListActivity activity = launch("guId=GUEST-JANE-1001&propertyId=P100&isJoiner=no&source=app").get();
        View row = row(activity);
        // The reservation is checked out on the server only after the row has loaded. The key
        // creation pressed next is refused, and the key id stays empty.
        server.state().find("app_reservations", "confirmationId", "CONF1001").addProperty("isCheckedOut", true);
        row.findViewById(R.id.btn_status).performClick();
        assertEquals("This reservation is checked out.", awaitDialogMessage());
        assertEquals("", AppData.getInstance().objReservationDetails.getKeyZuid());
    }

    @Test
    public void reservationWithoutKeyIdOrFontColourOffersItsKey() {
        // The guest has no keyZuid, and the first app_constants entry has no theme font colour.
        // The button must still offer key creation, with white text.
        server.state().find("app_guests", "guId", "GUEST-JANE-1001").remove("keyZuid");
        server.state().list("app_constants").get(0).getAsJsonObject().getAsJsonObject("uiConstants").remove("COLOR_AppThemeFont");
        ReservationsListActivity activity = launch("guId=GUEST-JANE-1001&propertyId=P100&isJoiner=no&source=app").get();
        TextView button = row(activity).findViewById(R.id.btn_status);
        assertEquals("Create digital key", button.getText().toString());
        assertEquals(Color.WHITE, button.getCurrentTextColor());
        button.performClick();
        assertEquals("Jane Doe, your digital key is ready.", awaitDialogMessage());
    }

    @Test
    public void failedJoinerUpdatesEndTheirLoading() {
        // Names in the link make the app send joiner details. With source PMS they are sent from
        // the check-in form once it is filled in.
        ActivityController<ReservationsListActivity> list = launch("guId=GUEST-ANN-1002&propertyId=P100&isJoiner=no&source=PMS&firstName=JOHN&lastName=ROE");
        CheckInConfirmationActivity form = Robolectric.buildActivity(CheckInConfirmationActivity.class, awaitStarted(list.get())).setup().get();
        ((EditText) form.findViewById(R.id.check_in_first_name)).setText("Ann");
        ((EditText) form.findViewById(R.id.check_in_last_name)).setText("Lee");
        ((EditText) form.findViewById(R.id.check_in_confirmation_number)).setText("CONF1002");
        // answers that are no JSON (an empty 403) and neither error nor success (a 404 of no route)
        for (String domain : new String[]{server.url() + "/images", server.url() + "/moved"}) {
            // The domain preference redirects the app's calls to a server path that answers as the
            // comment above says. Each time, the retry dialog must show and the progress block
            // must be hidden again.
            prefs().edit().putString("domain", domain).commit();
            assertEquals("Please try again.", awaitDialogMessage(() -> form.findViewById(R.id.go_to_reservation_button).performClick()));
            assertEquals(View.GONE, form.findViewById(R.id.progress_block).getVisibility());
        }

        // the list sends the names itself once the check-in is confirmed: the same 404, then no server
        prefs().edit().putString("isCheckInConfirmed", "yes").commit();
        // Refresh on the list now sends the names, with the domain still /moved from the last loop
        // pass.
        assertEquals("Please try again.", awaitDialogMessage(() -> list.get().findViewById(R.id.btn_refresh).performClick()));
        assertEquals(View.GONE, list.get().findViewById(R.id.progress_block).getVisibility());
        // With the server stopped, the failure is reported by a toast instead of a dialog, and the
        // progress block must still be hidden.
        server.stop();
        list.get().findViewById(R.id.btn_refresh).performClick();
        await(() -> "Update Joiner details failed. please try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, list.get().findViewById(R.id.progress_block).getVisibility());
    }

    /**
     * AppData is a process-wide singleton (holding the preferences of the first context it saw): a new one.
     */
    private static void newProcess() throws Exception {
        // The static field is reached by reflection. The first null in set is the target, which a
        // static field ignores, and the second is the value written.
        Field singleton = AppData.class.getDeclaredField("singletonObj");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    @Test
    public void idFrontBarcodeAndSelfieReachValidateUser() throws Exception {
        ProofVerifyActivity proof = openProof();
        // frame(null) gives a frame with no barcode, used as the ID front. The same front and
        // selfie are sent in both rounds.
        byte[] front = jpeg(frame(null));
        byte[] selfie = selfie();
        // The first barcode text is refused, and the reservation stays unverified.
        assertEquals("We could not verify your identity.", proveWithId(proof, front, "DCSDOE\nDACJANE", selfie));
        assertFalse(server.state().find("app_reservations", "confirmationId", "CONF1003").get("isVerified").getAsBoolean());

        // The second barcode text is accepted, the guest is greeted by name, and the reservation
        // becomes verified.
        assertEquals("Thank you Max Roe, you are verified.", proveWithId(proof, front, "DCSROE\nDACMAX", selfie));
        // Index 1 is the second submission. Front and selfie arrive Base64-encoded and must decode
        // to the exact JPEG bytes, while the barcode text is stored as backImage unchanged.
        JsonObject sent = server.state().list("app_id_proofs").get(1).getAsJsonObject();
        assertArrayEquals(front, Base64.decode(State.text(sent, "frontImage"), Base64.DEFAULT));
        assertEquals("DCSROE\nDACMAX", State.text(sent, "backImage"));
        assertArrayEquals(selfie, Base64.decode(State.text(sent, "selfie"), Base64.DEFAULT));
        assertTrue(server.state().find("app_reservations", "confirmationId", "CONF1003").get("isVerified").getAsBoolean());
    }

    /**
     * Captures the ID's front, its back (a frame without a barcode is not taken, then one with this
     * barcode) and the selfie: the message of validateUser's answer.
     */
    private String proveWithId(ProofVerifyActivity proof, byte[] front, String barcode, byte[] selfie) throws Exception {
        // The front capture returns at once, because a frame without a barcode is enough for it.
        capture(proof, front);
        // The back screen is opened showing the barcode-less front frame, so it must stay open.
        Activity back = openCapture(proof, front);
        assertFalse("a frame without a barcode is not taken", back.isFinishing());
        // Once the camera frame carries the barcode, a second of looper time lets the screen see
        // it and finish.
        DeviceCamera.setFrame(jpeg(frame(barcode)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        returnResult(proof, back);
        capture(proof, selfie);
        // The selfie completes the set. The proof screen then sends everything to validateUser and
        // shows the answer in a dialog.
        return awaitDialogMessage();
    }

    @Test
    public void passportAndSelfieReachValidateUserAndShowItsRefusal() throws Exception {
        ProofVerifyActivity proof = openProof();
        // The reservation's last name no longer matches the guest, so validateUser refuses.
        server.state().find("app_reservations", "confirmationId", "CONF1003").addProperty("lastName", "Rowe");
        SwitchMultiButton document = proof.findViewById(R.id.switch_segment_title);
        // A touch released at three quarters of the switch's width lands on its right-hand half
        // and selects the passport. A passport has no back, so only two captures follow.
        document.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, document.getWidth() * 0.75f, 1, 0));
        byte[] passport = jpeg(frame(null));
        capture(proof, passport);
        capture(proof, selfie());

        assertEquals("We could not verify your identity.", awaitDialogMessage());
        JsonObject sent = server.state().list("app_id_proofs").get(0).getAsJsonObject();
        assertArrayEquals(passport, Base64.decode(State.text(sent, "frontImage"), Base64.DEFAULT));
        // No backImage is sent for a passport.
        assertFalse(sent.has("backImage"));
        assertFalse(server.state().find("app_reservations", "confirmationId", "CONF1003").get("isVerified").getAsBoolean());

        // a request that cannot reach the server is reported too
        capture(proof, passport);
        // Stopped after the passport capture and before the selfie, so the request made after the
        // selfie is the one that fails.
        server.stop();
        capture(proof, selfie());
        assertEquals("Please try again.", awaitDialogMessage());
    }

    @Test
    public void cancelledCaptureShowsItsToast() throws Exception {
        ProofVerifyActivity proof = openProof();
        // A null frame leaves the camera screen with nothing to take. Backing out returns a
        // cancelled result, which the proof screen reports as a toast.
        Activity screen = openCapture(proof, null);
        screen.onBackPressed();
        returnResult(proof, screen);
        assertEquals("Operation canceled", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The proof screen that the launcher opens for Max's unverified reservation.
     */
    private ProofVerifyActivity openProof() {
        // Max's reservation is unverified, so the list starts the proof screen. Its intent is
        // awaited because the list decides only after loading.
        ActivityController<ReservationsListActivity> list = launch("guId=GUEST-MAX-1003&propertyId=P100&isJoiner=no&source=app");
        return Robolectric.buildActivity(ProofVerifyActivity.class, awaitStarted(list.get())).setup().get();
    }

    /**
     * Presses the camera button, past its double-tap guard (a second of the wall clock), and opens
     * the capture screen it starts, the camera seeing this frame.
     */
    private static Activity openCapture(ProofVerifyActivity proof, byte[] frame) throws Exception {
        // The guard reads the wall clock, which idleFor does not move, so a real sleep is needed.
        // Idling two seconds of looper time then runs any work posted before.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The frame is set before the click, so the capture screen sees it from the start.
        DeviceCamera.setFrame(frame);
        // Older recorded starts are dropped, so the next started-for-result intent belongs to this
        // click.
        shadowOf(proof).clearNextStartedActivities();
        proof.findViewById(R.id.btn_launch_camera).performClick();
        Intent started = shadowOf(proof).getNextStartedActivityForResult().intent;
        // The class to build is read from the intent, so this one helper serves every capture
        // screen.
        Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
        // Lets the new screen run the work it posted while setting up, such as reading the first
        // frame.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void returnResult(ProofVerifyActivity proof, Activity screen) {
        // The capture screen must have finished, so its result code and data are set. They are
        // handed to the proof screen as if it had received the result in a running app.
        assertTrue(screen.isFinishing());
        shadowOf(proof).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void capture(ProofVerifyActivity proof, byte[] frame) throws Exception {
        // One complete capture: open the screen with this frame, then pass its result back.
        returnResult(proof, openCapture(proof, frame));
    }

    /**
     * A portrait picture of a face: a skin-coloured oval, 360 pixels wide, with two dark eyes.
     */
    private static byte[] selfie() {
        // The face is an ellipse with half-axes 180 and 240, centred on the 480 by 640 picture.
        // The two eyes are discs of radius 22 centred 80 pixels either side of x 240, at y 260.
        // Eyes are tested first so they stay dark inside the face. Pixel (160, 260) has an eye
        // term of 0 and turns dark. Pixel (240, 320) has an eye term of 10000 and a face term of
        // 0, so it gets skin colour.
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(90, 110, 130));
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 480; x++) {
                float face = (x - 240) * (x - 240) / (180f * 180f) + (y - 320) * (y - 320) / (240f * 240f);
                float eye = (Math.abs(x - 240) - 80) * (Math.abs(x - 240) - 80) + (y - 260) * (y - 260);
                if (eye < 22 * 22) {
                    picture.setPixel(x, y, Color.rgb(30, 25, 25));
                } else if (face < 1) {
                    picture.setPixel(x, y, Color.rgb(224, 172, 140));
                }
            }
        }
        return jpeg(picture);
    }

    private ActivityController<ReservationsListActivity> launch(String query) {
        // Every link gets the tenant and the server as its domain. The domain is URL-encoded
        // because the url holds ':' and '/'. setup takes the list through create, start and
        // resume.
        Uri link = Uri.parse("digitalkey://reservation?" + query + "&tenant=grandhotel&domain=" + Uri.encode(server.url()));
        return Robolectric.buildActivity(ReservationsListActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
    }

    /**
     * The list with Jane's key created, its row clicked: the reservation screen, resumed with
     * Bluetooth, location and its permission on.
     */
    private ReservationActivity openReservation() {
        ReservationsListActivity list = launch("guId=GUEST-JANE-1001&propertyId=P100&isJoiner=no&source=app").get();
        // The first click creates the key, and its dialog is awaited. The second click, with the
        // key now present, starts the reservation screen.
        row(list).findViewById(R.id.btn_status).performClick();
        awaitDialogMessage();
        row(list).findViewById(R.id.btn_status).performClick();
        // Bluetooth and GPS are switched on before the screen is built, so its resume finds them
        // on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildActivity(ReservationActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static Intent awaitStarted(Activity from) {
        // peek waits without taking the intent. get then removes it, so a later call waits for the
        // next start.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private String shareWith(ShareKeyActivity share, String firstName, String lastName) {
        ((EditText) share.findViewById(R.id.share_first_name)).setText(firstName);
        ((EditText) share.findViewById(R.id.share_last_name)).setText(lastName);
        // Old dialogs are cleared first. null is returned when the click raised none, which is
        // what a valid name gives.
        ShadowAlertDialog.reset();
        share.findViewById(R.id.share_key_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private View row(ReservationsListActivity activity) {
        ListView list = activity.findViewById(R.id.list_reservations);
        // Waits for the adapter to have data, then builds row 0's view straight from it, so the
        // view shows the adapter's current state.
        await(() -> list.getAdapter().getCount() > 0);
        return list.getAdapter().getView(0, null, list);
    }

    private String awaitDialogMessage() {
        // Runs no action and only waits. Dialogs are cleared first, so it must be called before
        // the awaited dialog appears.
        return awaitDialogMessage(() -> { });
    }

    /**
     * Clears the dialogs, runs the action that brings one (a launch shows it while it sets up) and waits for it.
     */
    private String awaitDialogMessage(Runnable action) {
        // Clearing first means an older dialog cannot be mistaken for the one this action brings.
        ShadowAlertDialog.reset();
        action.run();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String transaction(int index) {
        JsonElement transaction = server.state().list("app_transactions").get(index);
        // Joins transactionType and transactionStatus with a space, giving for example "FETCH_KEY
        // true".
        return State.text(transaction.getAsJsonObject(), "transactionType") + " " + State.text(transaction.getAsJsonObject(), "transactionStatus");
    }

    private static SharedPreferences prefs() {
        // Opens the same preferences file the app writes, through the application context.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
