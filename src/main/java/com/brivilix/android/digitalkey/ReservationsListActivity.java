/*
 * Shows the guest's hotel reservation as a single-row list and drives the steps needed before a
 * digital key can be used: saving link parameters, getting tokens and config headers, setting up
 * the ZDK, fetching the reservation and creating a key. State is shared through the
 * "MyPreferences" SharedPreferences file and the reservation held in the AppData singleton.
 * refreshReservation is the hub: it reads that state to pick the next step, and most steps end by
 * calling it again. Network callbacks arrive off the main thread and are moved back with
 * runOnUiThread before any view or dialog is touched.
 */
package com.brivilix.android.digitalkey;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.dortanex.zdk.ErrorType;
import com.dortanex.zdk.Key;
import com.dortanex.zdk.ZDK;
import com.dortanex.zdk.DortanexException;
import com.dortanex.zdk.DortanexManager;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationsListActivity extends AppCompatActivity {
    /**
     * Log tag built from the fully qualified class name; the two ZDK setup listeners log their
     * setup result under it.
     */
    private static final String TAG = ReservationsListActivity.class.getName();

    /**
     * Refresh button; a tap reruns the whole refreshReservation decision chain, not just the
     * reservation fetch.
     */
    ImageButton imageButtonRefresh;
    ImageButton imageButtonShare;

    /*List variables*/
    private List<ReservationDetails> mReservations;
    /**
     * Adapter built over the mReservations list object itself, so clearing or adding to
     * mReservations and then calling notifyDataSetChanged is how the screen's single row gets
     * updated.
     */
    private ReservationsListActivity.ReservationsAdapter mReservationAdapter;
    private ListView mReservationsList;

    /**
     * Shared Gson instance used to map the reservation response into ReservationData;
     * getHeaderValues creates its own Gson instances for the constant maps instead.
     */
    private Gson gson;
    /**
     * HTTP helper reused for most calls in this screen; setHeaderValues is called on it before
     * each reservation or key request so the latest stored header values are applied.
     */
    private HttpRequest httpRequest;
    /**
     * Loading overlay; showLoadingBar and hideLoadingBar always set its visibility and the
     * txtViewLoadingMsg text together.
     */
    private View mProgressBlock;
    private TextView txtViewLoadingMsg;

    /**
     * Full-screen error panel used for a missing GUID and for checked-out or invalid reservations;
     * only findReservation hides it again, at the start of each fetch.
     */
    private View fullScreenErrorBlock;
    private TextView txtViewErrorMsgFullScreen;

    /**
     * Request code sent with the location permission request.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_SOME_LOCATION = 123;

    /**
     * Toolbar recoloured from the theme constants in applyUiConfigConstants, or set to the fixed
     * default colour when no GUID is stored.
     */
    private Toolbar toolbarHeader;
    //title
    private TextView txtViewWelcomeText;
    /**
     * Title inside the toolbar; shows the configured header plus the app version, or the fixed
     * text "HOTEL KEY".
     */
    private TextView mtxtTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservations_list);

        // The views must be looked up before hideLoadingBar and the later refresh calls touch
        // them, since those methods dereference these fields without null checks.
        mProgressBlock = findViewById(R.id.progress_block);
        fullScreenErrorBlock = findViewById(R.id.errorblock_fullscreen);
        txtViewLoadingMsg = findViewById(R.id.loadingText);
        txtViewErrorMsgFullScreen = findViewById(R.id.fullscreen_errorText);
        mtxtTitle = findViewById(R.id.txt_title);
        toolbarHeader = findViewById(R.id.toolbarHeader);

        // The screen starts with the overlay hidden; each network step shows it again with its own
        // message.
        hideLoadingBar();
        txtViewWelcomeText = findViewById(R.id.welcomeText);
        // The span covers the second line only: "Welcome to\n" is 11 characters and "My Hotel Key"
        // is 12, so characters 11 through 22 are drawn at 1.7 times the base text size.
        SpannableString text = new SpannableString("Welcome to\nMy Hotel Key");
        text.setSpan(new RelativeSizeSpan(1.7f), 11, 23, 0);
        txtViewWelcomeText.setText(text);

        // The list view gets its adapter further down, once mReservations exists.
        mReservationsList = findViewById(R.id.list_reservations);

        // Both helpers must exist before refreshBlobToken below, which uses httpRequest right
        // away.
        gson = new Gson();
        httpRequest = new HttpRequest();

        // A reservation link (digitalkey://reservation?guId=..&domain=..) brings the guest's values
        Uri link = getIntent().getData();
        // Each of the eight keys is read by its string-resource value as a query parameter name.
        // Only parameters present in the link overwrite stored values, so a link carrying just a
        // GUID keeps any domain or names stored earlier. commit() writes synchronously, so the
        // values are already readable when onResume runs refreshReservation.
        for (int key : new int[]{R.string.KEY_GUID, R.string.KEY_DOMAIN_NAME, R.string.KEY_TENANT, R.string.KEY_PROPERTY_ID,
                R.string.KEY_IS_JOINER, R.string.KEY_SOURCE, R.string.KEY_FIRST_NAME, R.string.KEY_LAST_NAME}) {
            if (link != null && link.getQueryParameter(getString(key)) != null) {
                getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString(getString(key), link.getQueryParameter(getString(key))).commit();
            }
        }

        // Fire-and-forget refresh of the stored blob token; its result only goes into preferences
        // and nothing here waits for it.
        refreshBlobToken();

        // When header values are already stored from an earlier run, the ZDK is set up early
        // without a follow-up refresh; onResume does the refresh.
        if (AppData.getInstance().hasHeaders(this)) {
            new SetupZDKAsynctaskWithoutCallback().execute();
        }
        // The list must exist before the adapter is built, because the adapter wraps this same
        // list instance.
        mReservations = new ArrayList<>();
        mReservationAdapter = new ReservationsListActivity.ReservationsAdapter(getApplicationContext());

        mReservationsList.setAdapter(mReservationAdapter);
        // The tap ignores position and acts on the reservation held in AppData, as the list only
        // ever holds that one reservation. With no key zuid and a non-empty room number a key is
        // created; with a key zuid ReservationActivity opens; with neither nothing happens here,
        // unlike clickCardEvent, which refreshes in that case.
        mReservationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                try {
                    if (AppData.getInstance().objReservationDetails.getKeyZuid() == null || AppData.getInstance().objReservationDetails.getKeyZuid().equals("")) {
                        RoomDetails objRoom = AppData.getInstance().objReservationDetails.getRoomDetails();
                        if (!getRoomNumber(objRoom).equals(""))
                            createDortanexKey();
                    } else {
                        openReservationActivity();
                    }
                } catch (Exception ex) {
                    // Any failure here, including reservation data missing from AppData, is only
                    // logged and the tap has no visible effect.
                    Log.w("Exception", Objects.requireNonNull(ex.getMessage()));
                    Log.d("Exception stackTrace", Log.getStackTraceString(ex));
                }
            }

        });
        imageButtonRefresh = findViewById(R.id.btn_refresh);
        // Clears nothing itself; refreshReservation decides whether to fetch, set up the ZDK or
        // show an error.
        imageButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                refreshReservation();
            }
        });

        // The permission prompt is requested on every create; onResume follows and starts the
        // reservation flow whatever the user answers.
        checkLocationPermission();
    }

    void checkNotification() {
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            //The key argument here must match that used in the other activity
            Utils.alertDialog(this, extras.getString("PN_Title"), extras.getString("PN_Body"), new Callback() {
                @Override
                public void onCallback(Object object) {
                    refreshReservation();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Empty Back press
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("Refresh reservation", "onResume");
        if (AppData.getInstance().hasGUID(this) && AppData.getInstance().hasHeaders(this)) {
            if (AppData.getInstance().objReservationDetails != null && AppData.getInstance().objReservationDetails.getIsVerified()) {
                // Launch reservation screen
                refreshReservationStatus();
            } else {
                refreshReservation();
            }
        } else {
            refreshReservation();
        }
    }

    /**
     * Asks only when neither fine nor coarse location is granted; if either one is held, nothing
     * is requested.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // From API 29 both location permissions are requested; on older versions only coarse
            // location is asked for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        ReservationsListActivity.MY_PERMISSIONS_REQUEST_ACCESS_SOME_LOCATION);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        ReservationsListActivity.MY_PERMISSIONS_REQUEST_ACCESS_SOME_LOCATION);
            }
        }
    }

    /**
     * Shows the overlay and replaces its message; calling it again while visible just swaps the
     * text.
     */
    private void showLoadingBar(String message) {
        mProgressBlock.setVisibility(View.VISIBLE);
        txtViewLoadingMsg.setText(message);
    }

    /**
     * Hiding also clears the message text; calling it when already hidden changes nothing visible.
     */
    private void hideLoadingBar() {
        mProgressBlock.setVisibility(View.GONE);
        txtViewLoadingMsg.setText("");
    }

    /**
     * The panel stays up until the next findReservation call hides it, so an error remains on
     * screen across other steps.
     */
    private void showFullScreenErrorMessage(String strMsg) {
        fullScreenErrorBlock.setVisibility(View.VISIBLE);
        txtViewErrorMsgFullScreen.setText(strMsg);
    }

    private void hideFullScreenErrorMessage() {
        fullScreenErrorBlock.setVisibility(View.GONE);
        txtViewErrorMsgFullScreen.setText("");
    }

    /**
     * Picks the next step from stored state, checked in this order: GUID, then header values, then
     * device id, then a PMS check-in confirmation, a pending joiner update, or a plain reservation
     * fetch. With a GUID but no headers it starts the token chain through getTokenAndHeaderValues.
     * ZDK setup, the joiner update and the header chain all call back into this method, so each
     * pass moves one step further.
     */
    private void refreshReservation() {
        //Check if GUID value is there
        if (!AppData.getInstance().hasGUID(this)) {
            //Show error message to scan QR Code
            showFullScreenErrorMessage(getString(R.string.WARNING_MSG_NoReservationFound));
            // Without a GUID no theme constants can be used, so the title and colours are fixed
            // defaults: #40A8FE background and #FFFFFF text.
            mtxtTitle.setText("HOTEL KEY");

            toolbarHeader.setBackgroundColor(Color.parseColor("#40A8FE"));
            mtxtTitle.setTextColor(Color.parseColor("#FFFFFF"));

            txtViewErrorMsgFullScreen.setBackgroundColor(Color.parseColor("#40A8FE"));
            txtViewErrorMsgFullScreen.setTextColor(Color.parseColor("#FFFFFF"));
            // setAlpha takes 0 to 255, so 225 leaves the panel background about 88% opaque (225 /
            // 255 ≈ 0.88).
            txtViewErrorMsgFullScreen.getBackground().setAlpha(225);


            txtViewWelcomeText.setBackgroundColor(Color.parseColor("#40A8FE"));
            txtViewWelcomeText.setTextColor(Color.parseColor("#FFFFFF"));
            txtViewWelcomeText.getBackground().setAlpha(225);
        } else if (!AppData.getInstance().hasHeaders(this)) {
            // Get Token and getconfigheaders
            getTokenAndHeaderValues();
        } else {
            // Check if check in confirmation screen is enable in the office and activity need to be opened
            String strDeviceZuid = "";
            // The device id is the ZDK device zuid stored by a setup task; it stays absent until a
            // setup completes, and a device-id error from the server removes it.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            if (prefs.contains(getString(R.string.KEY_DEVICE_ID))) {
                strDeviceZuid = prefs.getString(getString(R.string.KEY_DEVICE_ID), null);
            }
            // A PMS-sourced link must go through check-in confirmation first; a missing
            // confirmation flag counts as NO. The contains check guards the source lookup, whose
            // null default would otherwise be dereferenced.
            if (prefs.contains(getString(R.string.KEY_SOURCE)) && prefs.getString(getString(R.string.KEY_SOURCE), null).equalsIgnoreCase(getString(R.string.SOURCE_PMS))
                    && prefs.getString(getString(R.string.KEY_IS_CHECK_IN_CONFIRMED), getString(R.string.KEY_NO)).equalsIgnoreCase(getString(R.string.KEY_NO))) {
                // Without a device id the ZDK is set up first; its completion stores the id and
                // calls this method again, which then reaches the confirmation screen.
                if (strDeviceZuid == null || strDeviceZuid.equals("")) {
                    setupZDK();
                } else {
                    openCheckInConfirmationActivity();
                }
            } else if (prefs.contains(getString(R.string.KEY_FIRST_NAME)) && prefs.contains(getString(R.string.KEY_LAST_NAME))) {
                // First and last names arrive only through a joiner's link. A successful
                // updateJoinerInMiddleLayer removes both keys, so the following pass falls through
                // to findReservation.
                if (strDeviceZuid == null || strDeviceZuid.equals("")) {
                    setupZDK();
                } else {
                    // Both values are non-null here, because the branch requires both keys to be
                    // present.
                    updateJoinerInMiddleLayer(prefs.getString(getString(R.string.KEY_FIRST_NAME), null), prefs.getString(getString(R.string.KEY_LAST_NAME), null));
                }
            } else {
                // Theme constants are applied before the fetch so the title and colours are
                // already set while the loading overlay shows.
                applyUiConfigConstants();
                findReservation();
            }
        }
    }

    /**
     * Each call starts a new setup task; the refreshReservation call made on its completion is
     * what continues the flow.
     */
    private void setupZDK() {
        new SetupZDKAsynctaskWithRefreshReservation().execute();
    }

    /**
     * Joins the room list with commas, for example ["101", "102"] gives "101,102" and a one-entry
     * list gives that entry alone. An empty or missing list falls back to roomNo; a null
     * RoomDetails or blank roomNo yields "", which every caller treats as no room assigned yet.
     */
    private String getRoomNumber(RoomDetails roomDetails) {
        String roomNumbers = "";
        if (roomDetails != null) {

            if (roomDetails.getRoomList() != null && roomDetails.getRoomList().size() != 0) {
                for (int i = 0; i < roomDetails.getRoomList().size(); i++) {
                    if (i == 0) {
                        roomNumbers = roomDetails.getRoomList().get(i);
                    } else {
                        roomNumbers += "," + roomDetails.getRoomList().get(i);
                    }
                }
            } else if (roomDetails.getRoomNo() != null && !roomDetails.getRoomNo().equals("")) {
                roomNumbers = roomDetails.getRoomNo();
            }
        }
        return roomNumbers;
    }

    /**
     * Runs when ZDK setup fails and picks the alert text by connectivity: server failure when a
     * network is connected, network advice when not. With stored headers the configured text is
     * looked up, but when the lookup returns the key name itself, meaning nothing is configured,
     * the built-in English text is used instead.
     */
    private void validatePrerequisites() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        String strErrorMessage = "";
        // getActiveNetworkInfo returns null when there is no active network, which takes the
        // offline branch.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            strErrorMessage = "There is an error with the Digital Key.  Please try again later or visit the front desk for a Physical Key.";
            if (AppData.getInstance().hasHeaders(this)) {
                strErrorMessage = AppData.getInstance().getConfigConstants(this, getString(R.string.INFO_DortanexServerFailed));
            }
            if (strErrorMessage.equals(getString(R.string.INFO_DortanexServerFailed))) {
                strErrorMessage = "There is an error with the Digital Key.  Please try again later or visit the front desk for a Physical Key.";
            }
        } else {
            strErrorMessage = "Cannot connect to network, check network settings and try again";
            if (AppData.getInstance().hasHeaders(this)) {
                strErrorMessage = AppData.getInstance().getConfigConstants(this, getString(R.string.INFO_CheckInternetConnection));
            }
            if (strErrorMessage.equals(getString(R.string.INFO_CheckInternetConnection))) {
                strErrorMessage = "Cannot connect to network, check network settings and try again";
            }
        }
        // A null callback means the dialog just closes with no follow-up step.
        Utils.alertDialog(this, getString(R.string.application_popup_header_Error), strErrorMessage, null);
    }

    /**
     * Renders the reservation cached in AppData. A checked-out reservation shows the full-screen
     * message; a verified one fills the single-row list; an unverified one routes to the privacy
     * policy or proof screens.
     */
    private void refreshReservationStatus() {
        try {
            if (AppData.getInstance().objReservationDetails.getIsCheckedOut()) {
                showFullScreenErrorMessage(AppData.getInstance().getConfigConstants(this, getString(R.string.INFO_CheckedOutReservation)));
            } else {
                applyUiConfigConstants();
                //Show reservation screen
                if (AppData.getInstance().objReservationDetails.getIsVerified()) {
                    // Launch reservation screen
                    mReservations.clear();
                    // Clearing first keeps repeated refreshes from adding the same reservation
                    // twice; the list holds exactly this one entry afterwards.
                    mReservations.add(AppData.getInstance().objReservationDetails.getReservationDetails());
                    mReservationAdapter.notifyDataSetChanged();
                    if (AppData.getInstance().objReservationDetails.getRoomDetails() != null) {
                        RoomDetails objRoom = AppData.getInstance().objReservationDetails.getRoomDetails();
                        // The inner branches only re-notify the adapter; getView reads room and
                        // key state from AppData itself and chooses between waiting text, the
                        // create-key button and the use-key button.
                        if (getRoomNumber(objRoom).equals("")) {
                            mReservationAdapter.notifyDataSetChanged();
                        } else if (AppData.getInstance().objReservationDetails.getKeyZuid() != null && !AppData.getInstance().objReservationDetails.getKeyZuid().equals("")) {
                            // For an existing key the device zuid on the reservation is refreshed
                            // from the ZDK manager; getDeviceZuid may throw DortanexException,
                            // which is caught below.
                            DortanexManager dortanexManager = ZDK.getDortanexManager();
                            AppData.getInstance().objReservationDetails.setDeviceZuid(dortanexManager.getDeviceZuid());
                            mReservationAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    //Check for Privacy policy
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    // Expects the privacy-policy enabled flag stored by getHeaderValues, since its
                    // null default is dereferenced. Enabled and not yet accepted (a missing
                    // acceptance flag counts as NO) opens the privacy screen and keeps this
                    // activity; otherwise proof verification opens.
                    if ((prefs.getString(getString(R.string.KEY_PrivacyPolicy_IsEnabled), null).equalsIgnoreCase(getString(R.string.KEY_YES))) && (prefs.getString(getString(R.string.KEY_PrivacyPolicy_IsAccepted), getString(R.string.KEY_NO)).equalsIgnoreCase(getString(R.string.KEY_NO)))) {
                        openPrivacyPolicyActivity();
                    } else {
                        openProofActivity();
                        // finish removes this screen, so leaving the proof screen does not return
                        // here.
                        this.finish();
                    }
                }
            }
        } catch (DortanexException ex) {
            // Only ZDK errors are caught here; the reservation is left as it was and nothing is
            // shown.
            Log.w("DortanexException", Objects.requireNonNull(ex.getMessage()));
            Log.d("DortanexException", Log.getStackTraceString(ex));
        }
    }

    private void openReservationActivity() {
        Intent intent = new Intent(this, ReservationActivity.class);
        startActivity(intent);
    }

    private void openPrivacyPolicyActivity() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    private void openCheckInConfirmationActivity() {
        Intent intent = new Intent(this, CheckInConfirmationActivity.class);
        startActivity(intent);
    }

    private void openProofActivity() {
        Intent intent = new Intent(this, ProofVerifyActivity.class);
        startActivity(intent);
    }

    /**
     * Only warns: an alert appears when offline, but nothing is returned and callers go on to send
     * their request anyway.
     */
    public void checkInternetConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (!isConnected) {
            Utils.alertDialog(this, getString(R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(this, getString(R.string.INFO_CheckInternetConnection)), null);
        }
    }

    /**
     * Fetches the reservation for the stored GUID. It first clears the error panel and the list
     * and shows the overlay. A device id is required: without one it starts ZDK setup, whose
     * completion re-enters refreshReservation instead of fetching here.
     */
    private void findReservation() {

        try {
            hideFullScreenErrorMessage();
            checkInternetConnection();
            if (mReservationAdapter != null)
                mReservationAdapter.clear(true);
            showLoadingBar(getString(R.string.LOADING_MSG_FetchingReservation));
            // Headers are reapplied before every request so values saved by getHeaderValues are
            // picked up.
            httpRequest.setHeaderValues(this);
            String strDeviceZuid = "";
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            if (prefs.contains(getString(R.string.KEY_DEVICE_ID))) {
                strDeviceZuid = prefs.getString(getString(R.string.KEY_DEVICE_ID), null);
            }
            // The overlay stays visible in this branch until the refresh that follows setup hides
            // it.
            if (strDeviceZuid == null || strDeviceZuid.equals("")) {
                new SetupZDKAsynctaskWithRefreshReservation().execute();
            } else {
                // The RequestHandler callbacks run off the main thread, so each one posts its work
                // through runOnUiThread.
                httpRequest.getRequest(AppData.getInstance().getReservationURL(this), new RequestHandler() {
                    @Override
                    public void onFailure(String error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A transport failure only hides the overlay and logs; the list
                                // stays empty and no message appears.
                                hideLoadingBar();
                            }
                        });
                        Log.d("tag", error);
                    }

                    @Override
                    public void onSuccess(String responseData) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d("tag", responseData);
                                    hideLoadingBar();
                                    JSONObject jsonObj = new JSONObject(responseData);
                                    Log.d("tag", jsonObj.toString());
                                    // Check for error field
                                    if (jsonObj.has("errorMsgKey")) {
                                        // Both keys mean the reservation can no longer be used, so
                                        // the checked-out message replaces the list;
                                        // equalsIgnoreCase and toLowerCase().equals match the same
                                        // way for these keys.
                                        if (jsonObj.getString("errorMsgKey").equalsIgnoreCase("errormsginvalidguid") || jsonObj.getString("errorMsgKey").toLowerCase().equals("errormsgfieldnotupdatedindb")) {
                                            // Show error message on screen
                                            showFullScreenErrorMessage(AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.INFO_CheckedOutReservation)));
                                        } else if (jsonObj.getString("errorMsgKey").equalsIgnoreCase("errormsgdeviceid")) {
                                            // The server rejected the device id, so it is dropped
                                            // and the SDK is set up again. Its completion stores
                                            // the SDK's id and triggers a fresh refreshReservation.
                                            getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().remove(getString(R.string.KEY_DEVICE_ID)).commit();
                                            // The id is removed before setup so its completion
                                            // stores the new zuid, since completion only writes
                                            // when no id is stored.
                                            setupZDK();
                                        } else {

                                            // Any other error key is itself looked up in the
                                            // config constants to get the text shown.
                                            Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(ReservationsListActivity.this, jsonObj.getString("errorMsgKey")), null);
                                        }
                                    } else if (jsonObj.has("reservationDetails")) {
                                        // The whole response, not just reservationDetails, is
                                        // mapped into ReservationData and stored in the AppData
                                        // singleton, where getView and the click handlers read it.
                                        ReservationData reservationData = gson.fromJson(jsonObj.toString(), ReservationData.class);
                                        AppData.getInstance().objReservationDetails = reservationData;
                                        refreshReservationStatus();
                                    } else {
                                        // A response with neither an error key nor
                                        // reservationDetails gets a generic retry message.
                                        Utils.alertDialog(ReservationsListActivity.this, "Error", "Please try again.", null);
                                    }
                                } catch (JSONException ex) {
                                    // An unparsable response is only logged; the overlay was
                                    // already hidden above.
                                    Log.w("JSONException", Objects.requireNonNull(ex.getMessage()));
                                    Log.d("JSONException", Log.getStackTraceString(ex));
                                }
                            }
                        });
                    }
                });
            }
        } catch (Exception ex) {
            Log.w("Exception", Objects.requireNonNull(ex.getMessage()));
            Log.d("Exception stackTrace", Log.getStackTraceString(ex));
        }
    }

    private void updateBackendBeforeDortanexKeyCreation() {
        try {

            checkInternetConnection();
            //Show Loader
            showLoadingBar(getString(R.string.LOADING_MSG_CreatingDigitalKeyPlsWait));
            httpRequest.setHeaderValues(this);
            httpRequest.getRequest(AppData.getInstance().getReservationURL(this), new RequestHandler() {
                @Override
                public void onFailure(String error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingBar();
                        }
                    });
                    Log.d("tag", error);
                }

                @Override
                public void onSuccess(String responseData) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            createDortanexKey();
                        }
                    });
                }
            });
        } catch (Exception ex) {
            Log.w("Exception", Objects.requireNonNull(ex.getMessage()));
            Log.d("Exception stackTrace", Log.getStackTraceString(ex));
        }
    }

    private void doFetchKeysAfterCreateDortanexKey(String msgSuccess) {
        try {
            showLoadingBar(getString(R.string.LOADING_MSG_FetchingKeys));
            ZDK.getDortanexManager().fetchKeys(new DortanexManager.OnFetchKeysListener() {

                @Override

                public void onFetchKeysFinished(List<Key> keys) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (keys.size() > 0) {
                                hideLoadingBar();
                                Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Success), msgSuccess, null);
                            } else {
                                hideLoadingBar();
                                Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Warning), "No Key Size", null);
                            }
                        }
                    });
                }

                @Override
                public void onFetchKeysFailed(final ErrorType errorType, final List<Key> keys) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean blnKeyFound = false;
                            for (Key key : keys) {
                                if (key.getState() == Key.State.Active && key.getZuid().equals(AppData.getInstance().objReservationDetails.getKeyZuid())) {
                                    blnKeyFound = true;
                                    break;
                                }
                            }
                            if (blnKeyFound) {
                                hideLoadingBar();
                                Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Success), msgSuccess, null);

                            } else {
                                hideLoadingBar();
                                SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                if (prefs.contains(getString(R.string.KEY_ShowAppVersion)) && prefs.getString(getString(R.string.KEY_ShowAppVersion), null).equalsIgnoreCase(getString(R.string.KEY_YES))) {
                                    Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Warning), errorType.getMessage(), null);

                                } else {
                                    Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Warning), AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.INFO_DortanexServerFailed)), null);

                                }
                            }
                        }
                    });

                }
            });
        } catch (DortanexException ex) {
            hideLoadingBar();
            Log.w("DortanexException", Objects.requireNonNull(ex.getMessage()));
            Log.d("DortanexException", Log.getStackTraceString(ex));
        }
    }

    /**
     * Requests a new digital key for AppData's reservation and records the returned key zuid.
     * Callers first check that a room number exists, because roomDetails is dereferenced directly
     * here.
     */
    private void createDortanexKey() {
        try {

            MediaType mediaType = MediaType.parse("application/json");
            ReservationDetails reservationDetails = AppData.getInstance().objReservationDetails.getReservationDetails();
            RoomDetails roomDetails = AppData.getInstance().objReservationDetails.getRoomDetails();
            DortanexManager dortanexManager = ZDK.getDortanexManager();
            // The current ZDK device zuid is stored on the reservation first, so the request below
            // carries it.
            AppData.getInstance().objReservationDetails.setDeviceZuid(dortanexManager.getDeviceZuid());
            JSONObject keyRequestJson = new JSONObject();
            // String.valueOf turns a null value into the text "null" rather than leaving the field
            // out.
            keyRequestJson.put("device_zuid", String.valueOf(AppData.getInstance().objReservationDetails.getDeviceZuid()));
            // The site id comes from the config constants saved by getHeaderValues.
            keyRequestJson.put("site_zuid", String.valueOf(AppData.getInstance().getConfigConstants(this, getString(R.string.CONFIG_DORTANEX_SITE_ID))));
            keyRequestJson.put("firstName", String.valueOf(reservationDetails.getFirstName()));
            keyRequestJson.put("lastName", String.valueOf(reservationDetails.getLastName()));
            // Only roomNo is sent, not the comma-joined list that getRoomNumber builds for the
            // row.
            keyRequestJson.put("room", String.valueOf(roomDetails.getRoomNo()));
            keyRequestJson.put("valid_from", String.valueOf(reservationDetails.getArrivalDate()));
            keyRequestJson.put("valid_to", String.valueOf(reservationDetails.getDepartureDate()));
            keyRequestJson.put("reference", "ExampleVendor");
            keyRequestJson.put("callback_url", "undefined");
            keyRequestJson.put("callback_auth_header", "undefined");
            // The JSON text becomes the request body with content type application/json.
            RequestBody body = RequestBody.create(mediaType, keyRequestJson.toString());

            showLoadingBar(getString(R.string.LOADING_MSG_CreatingDigitalKeyPlsWait));

            httpRequest.setHeaderValues(this);
            httpRequest.postRequest(AppData.getInstance().getCreateKeyURL(this), body,
                    new RequestHandler() {
                        @Override
                        public void onFailure(String error) {

                            // Every failure is reported to the user with the same timeout message,
                            // whatever the logged error says.
                            Log.d("tag failed", error);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.alertDialog(ReservationsListActivity.this, "Error", "Request Timeout. Please try again.", null);

                                    hideLoadingBar();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(String responseData) {

                            Log.d("tag success", responseData);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The overlay is hidden before parsing, so it is gone on every
                                    // response path, including parse errors.
                                    hideLoadingBar();
                                    try {
                                        JSONObject jsonObj = new JSONObject(responseData);
                                        if (jsonObj.has("success")) {
                                            if (jsonObj.getBoolean("success") == true) {
                                                // The success text is the config constant named by
                                                // successMsgKey with the literal FULLNAME replaced
                                                // by first and last name joined by a space; for
                                                // example "Key ready for FULLNAME" with names A and
                                                // B becomes "Key ready for A B".
                                                String msgSuccess = AppData.getInstance().getConfigConstants(ReservationsListActivity.this, jsonObj.getString("successMsgKey"));
                                                String strFullName = AppData.getInstance().objReservationDetails.getReservationDetails().getFirstName() + " " + AppData.getInstance().objReservationDetails.getReservationDetails().getLastName();
                                                msgSuccess = msgSuccess.replace("FULLNAME", strFullName);
                                                //Update Reservation with KeyZuid
                                                AppData.getInstance().objReservationDetails.setKeyZuid(jsonObj.getString("key_zuid"));
                                                mReservations.clear();
                                                mReservations.add(AppData.getInstance().objReservationDetails.getReservationDetails());
                                                mReservationAdapter.notifyDataSetChanged();
                                                hideLoadingBar();
                                                Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Success), msgSuccess, null);


                                            } else {
                                                // A false success flag shows the text looked up from
                                                // errorMsgKey; if errorMsgKey is absent, getString
                                                // throws and the JSONException below is only logged.
                                                String msgError = AppData.getInstance().getConfigConstants(ReservationsListActivity.this, jsonObj.getString("errorMsgKey"));


                                                Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Error), msgError, null);
                                            }
                                        } else {
                                            // With no success field at all the same errorMsgKey
                                            // lookup is used.
                                            String msgError = AppData.getInstance().getConfigConstants(ReservationsListActivity.this, jsonObj.getString("errorMsgKey"));


                                            Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Error), msgError, null);
                                        }
                                    } catch (JSONException ex) {
                                        Log.d("exception", ex.getMessage());
                                    }
                                }
                            });
                        }
                    });
        } catch (Exception ex) {
            Log.w("Exception", Objects.requireNonNull(ex.getMessage()));
            Log.d("Exception stackTrace", Log.getStackTraceString(ex));
        }
    }

    /**
     * Applies the theme constants saved by getHeaderValues. Each colour lookup returns its own key
     * name when unset, and that case takes the defaults #40A8FE and #FFFFFF; a set value must be a
     * colour string Color.parseColor accepts, or it throws IllegalArgumentException.
     */
    void applyUiConfigConstants() {
        // The card images are saved before the adapter draws rows, since getView reads the card
        // image from AppData.
        AppData.getInstance().saveCardImage(this);
        AppData.getInstance().saveCardDetailImage(this);
        //Set Header Title
        String strAppHeader = AppData.getInstance().getConfigConstants(this, AppData.getInstance().getConfigConstants(this, getString(R.string.DISPLAY_APPLICATION_HEADER)));
        String strAppBg = AppData.getInstance().getColorConstants(this, getString(R.string.COLOR_AppThemeBg));
        String strAppFont = AppData.getInstance().getColorConstants(this, getString(R.string.COLOR_AppThemeFont));


        String strVersionNo = strAppHeader + AppData.getInstance().getAppVersion(this);
        // A non-empty header gets the app version appended with no separator; an empty one falls
        // back to the fixed title.
        mtxtTitle.setText(!strAppHeader.isEmpty() ? strVersionNo : "HOTEL KEY");


        toolbarHeader.setBackgroundColor(Color.parseColor(strAppBg.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : strAppBg));
        mtxtTitle.setTextColor(Color.parseColor(strAppFont.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : strAppFont));

        txtViewErrorMsgFullScreen.setBackgroundColor(Color.parseColor(strAppBg.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : strAppBg));
        txtViewErrorMsgFullScreen.setTextColor(Color.parseColor(strAppFont.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : strAppFont));
        // Same 225 of 255 alpha as the no-GUID defaults, so both paths give the panel the same
        // translucency.
        txtViewErrorMsgFullScreen.getBackground().setAlpha(225);

        txtViewWelcomeText.setBackgroundColor(Color.parseColor(strAppBg.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : strAppBg));
        txtViewWelcomeText.setTextColor(Color.parseColor(strAppFont.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : strAppFont));
        txtViewWelcomeText.getBackground().setAlpha(225);

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(strAppBg.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : strAppBg));
        }

    }

    /**
     * Third step of the token chain: fetches header details using the first token, flattens the
     * config constants into preferences, stores the permissions as YES or NO, then starts ZDK
     * setup, whose completion re-enters refreshReservation.
     */
    private void getHeaderValues(String strToken) {
        try {
            checkInternetConnection();
            if (mReservationAdapter != null)
                mReservationAdapter.clear(true);
            showLoadingBar(getString(R.string.LOADING_MSG_Authenticating));
            httpRequest.getTokenHeaderRequest(strToken, AppData.getInstance().getHeaderDetailsURL(this), new RequestHandler() {
                @Override
                public void onFailure(String error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingBar();
                        }
                    });
                    Log.d("tag", error);
                }

                @Override
                public void onSuccess(String responseData) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                JSONObject jsonObj = new JSONObject(responseData);
                                // Check for error field
                                if (jsonObj.has("errorMsgKey")) {
                                    // An error key is shown as its configured text and the chain
                                    // stops; the overlay stays visible.
                                    Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(ReservationsListActivity.this, jsonObj.getString("errorMsgKey")), null);

                                } else if (jsonObj.getBoolean("Success")) {
                                    // Reached only when Success is true; a missing Success field
                                    // throws JSONException, which is logged and leaves the overlay
                                    // showing.
                                    JSONObject objRGuestObject = jsonObj.getJSONObject("rGuestMessages");
                                    JSONObject objRGuestDigitalKeyMsg = objRGuestObject.getJSONObject("digitalKeyMsg");
                                    JSONObject objuiConstants = objRGuestDigitalKeyMsg.getJSONObject("uiConstants");
                                    JSONObject objbackendConstants = objRGuestDigitalKeyMsg.getJSONObject("backendConstants");
                                    JSONObject objUrlMap = jsonObj.getJSONObject("UrlMap");
                                    // Gson into a raw HashMap turns JSON numbers into Double, so a
                                    // numeric constant 5 is stored as "5.0" once toString runs
                                    // below; nested objects are stored in their Map.toString form.
                                    Map mapuiConstants = new Gson().fromJson(objuiConstants.toString(), HashMap.class);
                                    Map mapbackendConstants = new Gson().fromJson(objbackendConstants.toString(), HashMap.class);
                                    Map mapUrlMap = new Gson().fromJson(objUrlMap.toString(), HashMap.class);
                                    // Merge order decides conflicts: rich text, then UI, then
                                    // backend, then UrlMap, so a key in several sections keeps the
                                    // value from the last one. For example a key in both
                                    // uiConstants and UrlMap ends up with the UrlMap value.
                                    Map<String, String> mapAll = new HashMap<String, String>();
                                    //Get RichText
                                    if (objRGuestDigitalKeyMsg.has("richTextConstants")) {
                                        JSONObject objRichTextConstants = objRGuestDigitalKeyMsg.getJSONObject("richTextConstants");
                                        Map maprichTextConstants = new Gson().fromJson(objRichTextConstants.toString(), HashMap.class);
                                        for (Map.Entry entry : (Set<Map.Entry>) maprichTextConstants.entrySet()) {
                                            mapAll.put(entry.getKey().toString(), entry.getValue().toString());

                                        }
                                    }
                                    //Iterate through all along with urlmap
                                    for (Map.Entry entry : (Set<Map.Entry>) mapuiConstants.entrySet()) {
                                        mapAll.put(entry.getKey().toString(), entry.getValue().toString());

                                    }
                                    for (Map.Entry entry : (Set<Map.Entry>) mapbackendConstants.entrySet()) {
                                        mapAll.put(entry.getKey().toString(), entry.getValue().toString());

                                    }
                                    for (Map.Entry entry : (Set<Map.Entry>) mapUrlMap.entrySet()) {
                                        mapAll.put(entry.getKey().toString(), entry.getValue().toString());

                                    }
                                    // permissions.digitalKeyPermissions is required; if it or any
                                    // of the fields read below is missing, a JSONException is
                                    // thrown before commit, so none of these values are written.
                                    JSONObject objPermission = jsonObj.getJSONObject("permissions");
                                    JSONObject objDigitalKeyPermission = objPermission.getJSONObject("digitalKeyPermissions");

                                    // All merged constants go into one JSON string under
                                    // KEY_CONFIG_CONSTANTS, the store for the later config and
                                    // colour lookups.
                                    String jsonConstants = new Gson().toJson(mapAll);
                                    //Save Values into SharedPreferences
                                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString(getString(R.string.KEY_CLIENT_ID), jsonObj.getString("ClientId"));
                                    editor.putString(getString(R.string.KEY_NONCE), jsonObj.getString("Nonce"));
                                    editor.putString(getString(R.string.KEY_API_USERNAME), jsonObj.getString("ApiUserName"));
                                    editor.putString(getString(R.string.KEY_CONTEXT_ID), jsonObj.getString("ContextId"));

                                    // Each permission boolean is saved as the KEY_YES or KEY_NO
                                    // string, which other checks compare with equalsIgnoreCase.
                                    editor.putString(getString(R.string.KEY_PrivacyPolicy_IsEnabled), objDigitalKeyPermission.getBoolean("splashScreen") ? getString(R.string.KEY_YES) : getString(R.string.KEY_NO));
                                    editor.putString(getString(R.string.KEY_ShowAppVersion), objDigitalKeyPermission.getBoolean("showAppVersionNo") ? getString(R.string.KEY_YES) : getString(R.string.KEY_NO));
                                    editor.putString(getString(R.string.KEY_EnableShareKeyOption), objDigitalKeyPermission.getBoolean("enableShareKeyOption") ? getString(R.string.KEY_YES) : getString(R.string.KEY_NO));
                                    editor.putString(getString(R.string.KEY_CONFIG_CONSTANTS), jsonConstants);

                                    // commit() writes synchronously, so the setup and refresh that
                                    // follow already see the new values.
                                    editor.commit();

                                    setupZDK();
                                } else {
                                    Utils.alertDialog(ReservationsListActivity.this, "Error", "Please try again.", null);

                                }
                            } catch (JSONException ex) {
                                Log.w("JSONException", Objects.requireNonNull(ex.getMessage()));
                                Log.d("JSONException", Log.getStackTraceString(ex));
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {
            Log.w("Exception", Objects.requireNonNull(ex.getMessage()));
            Log.d("Exception stackTrace", Log.getStackTraceString(ex));
        }
    }

    /**
     * First step of the token chain, run when no header values are stored: create token, then
     * getBlobToken, then getHeaderValues, then ZDK setup and refreshReservation. Each step starts
     * only from the previous step's success callback, so a failure anywhere stops the chain with
     * the overlay hidden.
     */
    private void getTokenAndHeaderValues() {

        try {
            checkInternetConnection();
            if (mReservationAdapter != null)
                mReservationAdapter.clear(true);
            showLoadingBar(getString(R.string.LOADING_MSG_Authenticating));
            // The literal string "null" is passed as the token argument for this first request.
            String strToken = "null";
            //Get Token
            httpRequest.getTokenHeaderRequest(strToken, AppData.getInstance().getCreateTokenURL(this), new RequestHandler() {
                @Override
                public void onFailure(String error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingBar();
                        }
                    });
                    Log.d("tag", error);
                }

                @Override
                public void onSuccess(String responseData) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            try {

                                JSONObject jsonObj = new JSONObject(responseData);
                                // Check for error field
                                if (jsonObj.has("errorMsgKey")) {
                                    Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(ReservationsListActivity.this, jsonObj.getString("errorMsgKey")), null);

                                } else if (jsonObj.has("token")) {
                                    // The created token is not stored; it is handed down the chain
                                    // and later used for the header-details request.
                                    getBlobToken(jsonObj.getString("token"));
                                } else {
                                    Utils.alertDialog(ReservationsListActivity.this, "Error", "Please try again.", null);

                                }


                            } catch (JSONException ex) {
                                Log.w("JSONException", Objects.requireNonNull(ex.getMessage()));
                                Log.d("JSONException", Log.getStackTraceString(ex));
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {
            Log.w("Exception", Objects.requireNonNull(ex.getMessage()));
            Log.d("Exception stackTrace", Log.getStackTraceString(ex));
        }
    }

    /**
     * Second step: fetches and stores the blob token, then passes the earlier token, not the blob
     * token, to getHeaderValues. It does not show the overlay itself; the one shown by
     * getTokenAndHeaderValues stays up.
     */
    private void getBlobToken(final String strPreviousToken) {
        try {
            checkInternetConnection();
            if (mReservationAdapter != null)
                mReservationAdapter.clear(true);
            String strToken = "null";
            //Get Token
            httpRequest.getTokenHeaderRequest(strToken, AppData.getInstance().getCreateBlobTokenURL(this), new RequestHandler() {
                @Override
                public void onFailure(String error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingBar();
                        }
                    });
                    Log.d("tag", error);
                }

                @Override
                public void onSuccess(String responseData) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                JSONObject jsonObj = new JSONObject(responseData);
                                // Check for error field
                                if (jsonObj.has("errorMsgKey")) {
                                    Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(ReservationsListActivity.this, jsonObj.getString("errorMsgKey")), null);
                                } else if (jsonObj.has("token")) {
                                    //Save Values into SharedPreferences
                                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // The blob token overwrites any value saved by
                                    // refreshBlobToken.
                                    editor.putString(getString(R.string.KEY_BLOB_TOKEN), jsonObj.getString("token"));
                                    editor.commit();
                                    // Called only after commit, so the blob token is stored before
                                    // the header request starts.
                                    getHeaderValues(strPreviousToken);
                                } else {
                                    Utils.alertDialog(ReservationsListActivity.this, "Error", "Please try again.", null);
                                }
                            } catch (JSONException ex) {
                                Log.w("JSONException", Objects.requireNonNull(ex.getMessage()));
                                Log.d("JSONException", Log.getStackTraceString(ex));
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {
            Log.w("Exception", Objects.requireNonNull(ex.getMessage()));
            Log.d("Exception stackTrace", Log.getStackTraceString(ex));
        }
    }

    /**
     * Registers a joiner's first and last name against the stored GUID; with no header values
     * stored it does nothing, not even an alert. A separate HttpRequest instance is used, with
     * headers applied to it.
     */
    private void updateJoinerInMiddleLayer(String firstName, String lastName) {
        if (AppData.getInstance().hasHeaders(this)) {
            MediaType mediaType = MediaType.parse("application/json");
            // Show Loading bar

            showLoadingBar(getString(R.string.LOADING_MSG_UpdatingReservationDetailsPlsWait));
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            String strGuid = prefs.getString(getApplicationContext().getString(R.string.KEY_GUID), null);
            JSONObject requestJson = null;
            try {
                JSONObject joinerJson = new JSONObject();
                joinerJson.put("firstName", String.valueOf(firstName));
                joinerJson.put("lastName", String.valueOf(lastName));
                requestJson = new JSONObject();
                // guId is taken from preferences; if it is missing, String.valueOf sends the text
                // "null".
                requestJson.put("guId", String.valueOf(strGuid));
                requestJson.put("joinerDetails", new JSONArray().put(joinerJson));
                // When both names are empty, the request is rebuilt with only guId and the joiner
                // array is dropped. A null name would fail equals here; refreshReservation passes
                // values it has checked are present.
                if (firstName.equals("") && lastName.equals("")) {
                    requestJson = new JSONObject();
                    requestJson.put("guId", String.valueOf(strGuid));
                }
                Log.d("requestJson.toString()", requestJson.toString());
                RequestBody body = RequestBody.create(mediaType, requestJson.toString());
                HttpRequest httpReq = new HttpRequest();
                httpReq.setHeaderValues(this);
                // Logs the stored device id, which refreshReservation checked is non-empty before
                // calling.
                Log.d("updateReservation", prefs.getString(getApplicationContext().getString(R.string.KEY_DEVICE_ID), null));

                httpReq.postRequest(AppData.getInstance().getUpdateJoinerDetailsURL(this), body, new RequestHandler() {

                    @Override
                    public void onSuccess(final String responseData) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d("ReservationResponse", responseData);
                                    JSONObject jsonObj = new JSONObject(responseData);
                                    // Check for error field
                                    if (jsonObj.has("errorMsgKey")) {
                                        hideLoadingBar();
                                        // Same error handling as findReservation: unusable
                                        // reservation keys show the checked-out message, and a
                                        // device-id error drops the stored id and reruns setup.
                                        if (jsonObj.getString("errorMsgKey").equalsIgnoreCase("errormsginvalidguid") || jsonObj.getString("errorMsgKey").toLowerCase().equals("errormsgfieldnotupdatedindb")) {
                                            // Show error message on screen
                                            showFullScreenErrorMessage(AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.INFO_CheckedOutReservation)));
                                        } else if (jsonObj.getString("errorMsgKey").equalsIgnoreCase("errormsgdeviceid")) {
                                            getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().remove(getString(R.string.KEY_DEVICE_ID)).commit();
                                            setupZDK();
                                        } else {

                                            Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(ReservationsListActivity.this, jsonObj.getString("errorMsgKey")), null);
                                        }
                                    } else if (jsonObj.has("errorMessage")) {
                                        hideLoadingBar();
                                        // An errorMessage field is shown as returned, with no
                                        // config lookup.
                                        Utils.alertDialog(ReservationsListActivity.this, getString(R.string.application_popup_header_Error), jsonObj.getString("errorMessage"), null);
                                    } else if (jsonObj.has("success")) {
                                        // On Android, getString also turns a JSON boolean true
                                        // into "true", so both a boolean and a string flag match.
                                        if (jsonObj.getString("success").equalsIgnoreCase("true")) {
                                            SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            // The names are removed before refreshReservation, so
                                            // that pass does not send this update again and goes
                                            // to findReservation; the overlay stays until that
                                            // fetch hides it.
                                            editor.remove(getString(R.string.KEY_FIRST_NAME));
                                            editor.remove(getString(R.string.KEY_LAST_NAME));
                                            editor.commit();

                                            refreshReservation();
                                        } else {
                                            hideLoadingBar();
                                            Utils.alertDialog(ReservationsListActivity.this, "Error", "Please try again.", null);
                                        }
                                    } else {
                                        hideLoadingBar();
                                        Utils.alertDialog(ReservationsListActivity.this, "Error", "Please try again.", null);
                                    }
                                } catch (JSONException e) {
                                    Log.w("JSONException", Objects.requireNonNull(e.getMessage()));
                                    hideLoadingBar();
                                    // An unparsable response hides the overlay and asks for a
                                    // retry; the names stay stored, so the next refresh sends the
                                    // update again.
                                    Utils.alertDialog(ReservationsListActivity.this, "Error", "Please try again.", null);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingBar();
                                // A transport failure shows a toast; the stored names remain, so
                                // the next refresh retries the update.
                                Toast.makeText(ReservationsListActivity.this, "Update Joiner details failed. please try again later", Toast.LENGTH_LONG).show();
                            }
                        });
                        Log.d("ReservationRequestError", error);
                    }
                });
            } catch (JSONException e) {
                Log.d("exception", e.getMessage());
            }
        }
    }

    /**
     * Standalone blob-token refresh started from onCreate; unlike getBlobToken it shows no overlay
     * or alert and starts no follow-up step. A response without a token field throws
     * JSONException, which is logged, and the previously stored token stays.
     */
    private void refreshBlobToken() {

        try {

            String strToken = "null";

            //Get Token
            httpRequest.getTokenHeaderRequest(strToken, AppData.getInstance().getCreateBlobTokenURL(this), new RequestHandler() {
                @Override
                public void onFailure(String error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    Log.d("tag", error);
                }

                @Override
                public void onSuccess(String responseData) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                JSONObject jsonObj = new JSONObject(responseData);

                                //Save Values into SharedPreferences
                                SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Stored under the same key that getBlobToken writes, so whichever
                                // response arrives last wins.
                                editor.putString(getString(R.string.KEY_BLOB_TOKEN), jsonObj.getString("token"));
                                editor.commit();
                            } catch (JSONException ex) {
                                Log.w("JSONException", Objects.requireNonNull(ex.getMessage()));
                                Log.d("JSONException", Log.getStackTraceString(ex));
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {
            Log.w("Exception", Objects.requireNonNull(ex.getMessage()));
            Log.d("Exception stackTrace", Log.getStackTraceString(ex));
        }
    }

    /**
     * Handler for the row's status button. It makes the same choice as the list item click, except
     * that with no key zuid and no room number it reruns refreshReservation.
     */
    private void clickCardEvent() {
        try {
            if (AppData.getInstance().objReservationDetails.getKeyZuid() == null || AppData.getInstance().objReservationDetails.getKeyZuid().equals("")) {
                RoomDetails objRoom = AppData.getInstance().objReservationDetails.getRoomDetails();
                if (!getRoomNumber(objRoom).equals(""))
                    createDortanexKey();
                else
                    refreshReservation();

            } else {
                openReservationActivity();
            }

        } catch (Exception ex) {
            Log.w("Exception", Objects.requireNonNull(ex.getMessage()));
            Log.d("Exception stackTrace", Log.getStackTraceString(ex));
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView imageView;
        TextView keyFirstName;
        TextView valueFirstName;
        TextView keyLastName;
        TextView valueLastName;
        TextView keyArrivalDate;
        TextView valueArrivalDate;
        TextView keyDepartureDate;
        TextView valueDepartureDate;
        TextView keySuiteNumber;
        TextView valueSuiteNumber;
        Button btnStatus;
        TextView waitingInfo;
    }

    private class AsyncImageDownloader extends AsyncTask<String, Integer, Bitmap> {
        private WeakReference<PrivacyPolicyActivity> activityReference;

        // only retain a weak reference to the activity
        AsyncImageDownloader(PrivacyPolicyActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.connect();
                Bitmap bitmap = BitmapFactory.decodeStream(con.getInputStream());
                return bitmap;
            } catch (Exception ex) {
                Log.w("Exception", Objects.requireNonNull(ex.getMessage()));
                Log.d("Exception stackTrace", Log.getStackTraceString(ex));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            PrivacyPolicyActivity activity = activityReference.get();
            if (bitmap != null) {
                ReservationsListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ReservationsListActivity.this.hideLoadingBar();
                    }
                });
            }
        }
    }

    /**
     * ArrayAdapter over mReservations that inflates row_reservation. Each row shows the item's
     * names and dates, while room, key state and the button come from AppData's current
     * reservation.
     */
    private class ReservationsAdapter extends ArrayAdapter<ReservationDetails> {
        private Context mContext;

        public ReservationsAdapter(Context context) {
            // Passing mReservations makes the activity's list the adapter's backing list, which is
            // why clear(boolean) below edits that list directly.
            super(context, R.layout.row_reservation, mReservations);
            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            ReservationsListActivity.ViewHolder viewHolder; // view lookup cache stored in tag

            // Only newly inflated rows get a holder and a button listener; recycled rows reuse
            // both through the tag.
            if (convertView == null) {

                viewHolder = new ReservationsListActivity.ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.row_reservation, parent, false);
                viewHolder.imageView = convertView.findViewById(R.id.imageView);
                viewHolder.keyFirstName = convertView.findViewById(R.id.first_name_key);
                viewHolder.valueFirstName = convertView.findViewById(R.id.first_name);
                viewHolder.keyLastName = convertView.findViewById(R.id.last_name_key);
                viewHolder.valueLastName = convertView.findViewById(R.id.last_name);
                viewHolder.keyArrivalDate = convertView.findViewById(R.id.arrival_date_key);
                viewHolder.valueArrivalDate = convertView.findViewById(R.id.arrival_date);
                viewHolder.keyDepartureDate = convertView.findViewById(R.id.dep_date_key);
                viewHolder.valueDepartureDate = convertView.findViewById(R.id.dep_date);
                viewHolder.keySuiteNumber = convertView.findViewById(R.id.suite_number_key);
                viewHolder.valueSuiteNumber = convertView.findViewById(R.id.suite_number);
                viewHolder.waitingInfo = convertView.findViewById(R.id.status_waiting_info);
                viewHolder.btnStatus = convertView.findViewById(R.id.btn_status);
                // The listener ignores which row was tapped and acts on AppData's reservation
                // through clickCardEvent.
                viewHolder.btnStatus.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        clickCardEvent();
                    }
                });

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ReservationsListActivity.ViewHolder) convertView.getTag();
            }
            ReservationDetails reservationDetails = mReservations.get(position);
            // Dates arrive as yyyy-MM-dd and are shown as MM-dd-yyyy
            String[] arrDate = reservationDetails.getArrivalDate().split("-");
            // Each date needs three dash-separated parts, or the indexing below throws
            // ArrayIndexOutOfBoundsException; the first part, the year, is moved to the end.
            String[] depDate = reservationDetails.getDepartureDate().split("-");
            String strArrDate = arrDate[1] + "-" + arrDate[2] + "-" + arrDate[0];
            String strDepDate = depDate[1] + "-" + depDate[2] + "-" + depDate[0];
            // The bitmap comes from AppData, where applyUiConfigConstants saved it.
            viewHolder.imageView.setImageBitmap(AppData.getInstance().getCardImage(ReservationsListActivity.this));
            // The field labels are config constants, so their wording follows the stored config.
            viewHolder.keyFirstName.setText(AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.DISPLAY_TABLE_KEY_LABEL_FIRST_NAME)));
            viewHolder.keyLastName.setText(AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.DISPLAY_TABLE_KEY_LABEL_LAST_NAME)));
            viewHolder.keyArrivalDate.setText(AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.DISPLAY_TABLE_KEY_LABEL_ARRIVAL_DATE)));
            viewHolder.keyDepartureDate.setText(AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.DISPLAY_TABLE_KEY_LABEL_DEPARTURE_DATE)));
            viewHolder.valueFirstName.setText(reservationDetails.getFirstName());
            viewHolder.valueLastName.setText(reservationDetails.getLastName());
            viewHolder.valueArrivalDate.setText(strArrDate);
            viewHolder.valueDepartureDate.setText(strDepDate);
            // Room text, button and waiting info are reset first, because a recycled row may still
            // show the previous state.
            viewHolder.keySuiteNumber.setText("");
            viewHolder.valueSuiteNumber.setText("");
            viewHolder.btnStatus.setVisibility(View.GONE);
            viewHolder.waitingInfo.setVisibility(View.GONE);
            // Room and key state come from AppData rather than from reservationDetails; AppData's
            // reservation must be set before any row is drawn.
            RoomDetails objRoom = AppData.getInstance().objReservationDetails.getRoomDetails();
            // An unset theme colour comes back as its key and takes the default, as in applyUiConfigConstants.
            String strAppBg = AppData.getInstance().getColorConstants(ReservationsListActivity.this, getString(R.string.COLOR_AppThemeBg));
            String strAppFont = AppData.getInstance().getColorConstants(ReservationsListActivity.this, getString(R.string.COLOR_AppThemeFont));
            // Three states: a key zuid shows the room and a use-key button; no room shows the
            // waiting message and no button; a room without a key shows a create-key button.
            if (AppData.getInstance().objReservationDetails.getKeyZuid() != null && !AppData.getInstance().objReservationDetails.getKeyZuid().equals("")) {

                viewHolder.keySuiteNumber.setText(AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.DISPLAY_TABLE_KEY_LABEL_ROOM_NUMBER)));
                viewHolder.valueSuiteNumber.setText(getRoomNumber(objRoom));
                viewHolder.btnStatus.setVisibility(View.VISIBLE);
                viewHolder.waitingInfo.setVisibility(View.GONE);
                viewHolder.btnStatus.setText(AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.DISPLAY_ClickToUseDigitalKey)));
                // An unset colour falls back to #40A8FE for the button background and #FFFFFF for
                // its text.
                viewHolder.btnStatus.setBackgroundColor(Color.parseColor(strAppBg.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : strAppBg));
                viewHolder.btnStatus.setTextColor(Color.parseColor(strAppFont.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : strAppFont));
                Log.d("tag", "Go to reservation");
            } else if (getRoomNumber(objRoom).equals("")) {
                viewHolder.btnStatus.setVisibility(View.GONE);
                viewHolder.waitingInfo.setVisibility(View.VISIBLE);
                // The waiting text is a config constant shown while no room is assigned.
                viewHolder.waitingInfo.setText(AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.INFO_RoomReadyNotification)));
            } else {
                viewHolder.keySuiteNumber.setText(AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.DISPLAY_TABLE_KEY_LABEL_ROOM_NUMBER)));
                viewHolder.valueSuiteNumber.setText(getRoomNumber(objRoom));
                viewHolder.btnStatus.setVisibility(View.VISIBLE);
                viewHolder.waitingInfo.setVisibility(View.GONE);
                // Same colours as the use-key button; only the label differs.
                viewHolder.btnStatus.setText(AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.DISPLAY_CreateDigitalKey)));
                viewHolder.btnStatus.setBackgroundColor(Color.parseColor(strAppBg.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : strAppBg));
                viewHolder.btnStatus.setTextColor(Color.parseColor(strAppFont.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : strAppFont));

            }


            // Return the completed view to render on screen
            return convertView;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        /**
         * Empties the shared backing list; blnNotify decides whether the list view is redrawn at
         * once. This overload is separate from ArrayAdapter.clear().
         */
        public void clear(boolean blnNotify) {
            mReservations.clear();
            if (blnNotify)
                notifyDataSetChanged();
        }
    }

    /**
     * Sets up the ZDK off the main thread with the brand name and server identifier taken from the
     * config constants. On completion the device zuid is stored only when none is stored yet, so
     * an existing id is kept; no refresh follows.
     */
    private class SetupZDKAsynctaskWithoutCallback extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            ZDK.setup(getApplicationContext(), AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.CONFIG_DORTANEX_BRAND_NAME)), AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.CONFIG_DORTANEX_SERVER_IDENTIFIER)), new ZDK.OnSetupListener() {

                @Override
                public void onSetupComplete(final DortanexManager manager) {
                    Log.d(TAG, "Setup complete!");
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    String strDeviceZuid = prefs.getString(getString(R.string.KEY_DEVICE_ID), null);
                    if (strDeviceZuid == null || strDeviceZuid.equals("")) {
                        try {
                            DortanexManager dortanexManager = ZDK.getDortanexManager();
                            // Logs the zuid from ZDK.getDortanexManager() while storing the one
                            // from the listener's manager argument.
                            Log.d("tag", dortanexManager.getDeviceZuid());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.KEY_DEVICE_ID), manager.getDeviceZuid());
                            // commit() writes synchronously, so a refreshReservation run right
                            // after finds the id.
                            editor.commit();
                        } catch (Exception ex) {
                            Log.w("Exception", Objects.requireNonNull(ex.getMessage()));
                            Log.d("Exception stackTrace", Log.getStackTraceString(ex));
                        }

                    }
                }

                @Override
                public void onSetupFailed(ErrorType errorType) {

                    Log.d(TAG, "Setup failed! ");
                    // A failed setup only shows an alert; the flow stops until the next onResume
                    // or refresh-button tap.
                    validatePrerequisites();
                }
            });


            return null;
        }

    }

    /**
     * Same setup as SetupZDKAsynctaskWithoutCallback, but completion also reapplies the theme and
     * calls refreshReservation; this is how setupZDK and findReservation continue once a device id
     * exists.
     */
    private class SetupZDKAsynctaskWithRefreshReservation extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            ZDK.setup(getApplicationContext(), AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.CONFIG_DORTANEX_BRAND_NAME)), AppData.getInstance().getConfigConstants(ReservationsListActivity.this, getString(R.string.CONFIG_DORTANEX_SERVER_IDENTIFIER)), new ZDK.OnSetupListener() {

                @Override
                public void onSetupComplete(final DortanexManager manager) {
                    Log.d(TAG, "Setup complete!");
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    String strDeviceZuid = prefs.getString(getString(R.string.KEY_DEVICE_ID), null);
                    if (strDeviceZuid == null || strDeviceZuid.equals("")) {
                        try {
                            DortanexManager dortanexManager = ZDK.getDortanexManager();
                            Log.d("tag", dortanexManager.getDeviceZuid());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.KEY_DEVICE_ID), manager.getDeviceZuid());
                            editor.commit();
                        } catch (Exception ex) {
                            Log.w("Exception", Objects.requireNonNull(ex.getMessage()));
                            Log.d("Exception stackTrace", Log.getStackTraceString(ex));
                        }

                    }
                    // Runs after the id is stored, so the refreshReservation below no longer takes
                    // the setup branch and moves on to the reservation, confirmation or joiner
                    // step.
                    applyUiConfigConstants();
                    refreshReservation();
                }

                @Override
                public void onSetupFailed(ErrorType errorType) {

                    Log.d(TAG, "Setup failed! ");
                    // Failure shows the same connectivity-based alert as the other setup task and
                    // does not refresh.
                    validatePrerequisites();
                }
            });


            return null;
        }

    }

}
