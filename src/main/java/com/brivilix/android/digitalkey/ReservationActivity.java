/*
 * Shows a guest's reservation and runs the digital-key unlock flow. On each resume it reuses the
 * reservation cached in the AppData singleton, or loads it from the server using the stored GUID.
 * When the reservation has a key id, it fetches keys from the ZDK manager and stores the matching
 * Key back into that shared reservation object. Unlocking is a chain of checks: Bluetooth present
 * and enabled, then GPS provider on, then a location permission granted, then Key.unlock. Fetch
 * and unlock outcomes are posted as JSON to a logging endpoint whose response callbacks also hide
 * the loading overlay, and all view updates from SDK and HTTP callbacks go through runOnUiThread.
 */
package com.brivilix.android.digitalkey;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.dortanex.zdk.ZDKErrorType;
import com.dortanex.zdk.DortanexException;
import com.dortanex.zdk.DortanexManager;

import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationActivity extends AppCompatActivity {

    public static final String EXTRA_RESERVATION_LMS = "ReservationData_LMS";
    private static final String TAG =  ReservationActivity.class.getName();
    /**
     * Request code passed to requestPermissions in checkLocationPermission, so a permission result
     * can be matched to this request.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_SOME_LOCATION = 123;
    private ImageView imageViewCard;
    ImageButton imageButtonRefresh,imageButtonShare;
    /**
     * Reassigned on every detectBluetooth call; it stays null when the device has no Bluetooth
     * adapter.
     */
    BluetoothAdapter bluetoothAdapter;

    /**
     * One shared client for the reservation GET and every log POST; setHeaderValues is called on
     * it before each request.
     */
    private HttpRequest httpRequest;
    private TextView mtxtTitle;
    private Toolbar toolbarHeader;
    private TextView txtViewLoadingMsg,txtViewErrorMsgFullScreen, txtViewWelcomeText;
    private TextView keyFirstName,keyLastName,keyArrivalDate,keyDepartureDate;
    private TextView valueFirstName,valueLastName,valueArrivalDate,valueDepartureDate, valueSuiteNumber, keySuiteNumber;
    private View mProgressBlock, fullScreenErrorBlock;
    /**
     * Maps the whole reservation response object onto ReservationData in findReservation.
     */
    private Gson gson;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);
        httpRequest = new HttpRequest();
        gson = new Gson();

        mtxtTitle = findViewById(R.id.txt_title);
        imageViewCard = findViewById(R.id.imageView);
        toolbarHeader = findViewById(R.id.toolbarHeader);

        mProgressBlock = findViewById(R.id.progress_block);
        fullScreenErrorBlock =  findViewById(R.id.errorblock_fullscreen);

        txtViewLoadingMsg = findViewById(R.id.loadingText);
        txtViewErrorMsgFullScreen = findViewById(R.id.fullscreen_errorText);

        // Starts with the overlay hidden and its text cleared, so nothing shows as loading before
        // onResume begins a fetch.
        hideLoadingBar();

        keyFirstName = findViewById(R.id.first_name_key);
        valueFirstName = findViewById(R.id.first_name);
        keyLastName = findViewById(R.id.last_name_key);
        valueLastName =  findViewById(R.id.last_name);

        keyArrivalDate = findViewById(R.id.arrival_date_key);
        valueArrivalDate =  findViewById(R.id.arrival_date);

        keyDepartureDate = findViewById(R.id.dep_date_key);
        valueDepartureDate = findViewById(R.id.dep_date);

        // Row labels come from configuration constants looked up by the string-resource names, not
        // from the resource values directly.
        keyFirstName.setText(AppData.getInstance().getConfigConstants(this,
                getString(R.string.DISPLAY_TABLE_KEY_LABEL_FIRST_NAME)));
        keyLastName.setText(AppData.getInstance().getConfigConstants(this,
                getString(R.string.DISPLAY_TABLE_KEY_LABEL_LAST_NAME)));
        keyArrivalDate.setText(AppData.getInstance().getConfigConstants(this,
                getString(R.string.DISPLAY_TABLE_KEY_LABEL_ARRIVAL_DATE)));
        keyDepartureDate.setText(AppData.getInstance().getConfigConstants(this,
                getString(R.string.DISPLAY_TABLE_KEY_LABEL_DEPARTURE_DATE)));

        txtViewWelcomeText = findViewById(R.id.welcomeText);
        SpannableString spannableString = new SpannableString("Welcome to\nMy Hotel Key");
        spannableString.setSpan(new RelativeSizeSpan(1.7f), 11, 23, 0);
        txtViewWelcomeText.setText(spannableString);

        // The value found under DISPLAY_APPLICATION_HEADER is itself used as the key for a second
        // lookup, and that second result becomes the header text.
        String headerText = AppData.getInstance().getConfigConstants(this, AppData.getInstance().getConfigConstants(this,
                getString(R.string.DISPLAY_APPLICATION_HEADER)));

        String colorThemeBg = AppData.getInstance().getColorConstants(this, getString(R.string.COLOR_AppThemeBg));
        String colorThemeFont = AppData.getInstance().getColorConstants(this, getString(R.string.COLOR_AppThemeFont));

        // An empty header gives "HOTEL KEY"; otherwise the version string is appended directly
        // with no separator. initData later replaces this title with the room label and number.
        mtxtTitle.setText(headerText.isEmpty() ? "HOTEL KEY" : headerText + AppData.getInstance().getAppVersion(this));
        // If the colour lookup returns the key name itself, it is taken as unset and the default
        // blue is used; the font colour falls back to white the same way.
        toolbarHeader.setBackgroundColor(Color.parseColor(colorThemeBg.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE": colorThemeBg));
        mtxtTitle.setTextColor(Color.parseColor(colorThemeFont.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : colorThemeFont));
        txtViewErrorMsgFullScreen.setBackgroundColor(Color.parseColor(colorThemeBg.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE": colorThemeBg));
        txtViewErrorMsgFullScreen.setTextColor(Color.parseColor(colorThemeFont.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : colorThemeFont));
        // Alpha 225 out of 255 leaves the error banner about 88 percent opaque so the content
        // behind shows faintly.
        txtViewErrorMsgFullScreen.getBackground().setAlpha(225);
        txtViewWelcomeText.setBackgroundColor(Color.parseColor(colorThemeBg.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE": colorThemeBg));
        txtViewWelcomeText.setTextColor(Color.parseColor(colorThemeFont.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : colorThemeFont));
        txtViewWelcomeText.getBackground().setAlpha(225);

        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor(colorThemeBg.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE": colorThemeBg));
        }

        imageButtonRefresh = findViewById(R.id.btn_refresh);
        imageButtonShare = findViewById(R.id.btn_share);

        // Refresh always goes to the server, even when a reservation is already cached in AppData.
        imageButtonRefresh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                findReservation();
            }
        });

        imageButtonShare.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openShareKeyActivity();
            }
        });

        Bitmap cardImage = AppData.getInstance().getCardDetailImage(this);
        imageViewCard.setImageBitmap(cardImage);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        // The share button shows only when the share option is "yes" (any case) and the user is
        // not marked as a joiner. The contains checks stop getString's null default from reaching
        // equalsIgnoreCase or equals.
        if(prefs.contains(getString(R.string.KEY_EnableShareKeyOption)) && prefs.getString(getString(
                R.string.KEY_EnableShareKeyOption), null).equalsIgnoreCase(getString(
                R.string.KEY_YES))){
            // This comparison is case-sensitive, unlike the share-option check above.
            if(prefs.contains(getString(R.string.KEY_IS_JOINER)) && prefs.getString(getString(
                    R.string.KEY_IS_JOINER), null).equals(getString(R.string.KEY_YES))){
                imageButtonShare.setVisibility(View.GONE);
            }else {
                imageButtonShare.setVisibility(View.VISIBLE);
            }

        }else {
            imageButtonShare.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the cached reservation if there is one. A cached key goes straight to the unlock
     * checks, a missing key triggers a key fetch, and no reservation at all triggers a server
     * lookup.
     */
    private void useExistingReservation() {
        if(AppData.getInstance().objReservationDetails != null){
            Log.d(TAG, "objReservationDetails" + AppData.getInstance().objReservationDetails);
            Log.d(TAG, "getDigitalKey" + AppData.getInstance().objReservationDetails.getDigitalKey());
            // Fills the labels before any key work, so the details show even if fetching or
            // unlocking fails later.
            initData();
            if (AppData.getInstance().objReservationDetails.getDigitalKey() != null) {
                detectBluetooth();
            }else {
                doFetchKeys();
            }
        }else {
            findReservation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        useExistingReservation();
    }

    /**
     * Shows the push-notification title and body from the launching intent's extras, if there are
     * any. When the dialog's callback fires, it runs the same reservation and unlock flow as
     * onResume.
     */
    void  checkNotification(){
        Bundle bundle = getIntent().getExtras();
         if(bundle != null){
             Utils.alertDialog(this, bundle.getString("PN_Title"), bundle.getString("PN_Body"), new
                     Callback() {
                         @Override
                         public void onCallback(Object obj) {
                             useExistingReservation();
                         }
                     });
         }
    }

    /**
     * Asks only when neither fine nor coarse location is granted. From API 29 both are requested;
     * below that only coarse is asked for.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {


            String[] permissions;
            if(Build.VERSION.SDK_INT >= 29){
                permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest
                        .permission.ACCESS_FINE_LOCATION};
            }else {
                permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
            }

            // Permission is not granted, request it.
            ActivityCompat.requestPermissions(this,
                    permissions,
                    MY_PERMISSIONS_REQUEST_ACCESS_SOME_LOCATION);
        }
    }

    /**
     * The last gate before unlocking. If neither location permission is held, a dialog leads to
     * this app's system settings page; otherwise the cached key is unlocked.
     */
    private void validateLocationPermission(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            Utils.locationAlertDialog(this, "Allow Access", "Location permission is currently turned off. Please go to your settings, turn on and try again.", new Callback() {
                @Override
                public void onCallback(Object obj) {

                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The "package" URI points the settings screen at this app's own details page
                    // rather than the general settings list.
                    Uri uri = Uri.fromParts("package",
                            getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
        }else {
            // Expects objReservationDetails to be non-null. It is reached only through
            // detectBluetooth, which callers invoke after the reservation has been set.
            unlock(AppData.getInstance().objReservationDetails.getDigitalKey());
        }
    }

    /**
     * Only the GPS provider is checked, so a device with just network location enabled still gets
     * the Location Settings dialog.
     */
    public void validateLocationGeneralSettings() {

        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Utils.locationAlertDialog(this,
                    "Location Settings",
                    "To utilize your digital key, you must enable Location Services in your device\u2019s Settings.",
                    new Callback() {
                        @Override
                        public void onCallback(Object obj) {
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
        } else {
            validateLocationPermission();
        }
    }



    /**
     * The overlay stays up until hideLoadingBar runs. After a key fetch, that happens in the log
     * request's callbacks or in unlock.
     */
    private void showLoadingBar(String msg) {
        mProgressBlock.setVisibility(View.VISIBLE);
        txtViewLoadingMsg.setText(msg);
    }

    /**
     * Clears the message as well, so a later show with a new message never flashes the old text.
     */
    private void  hideLoadingBar(){
        mProgressBlock.setVisibility(View.GONE);
        txtViewLoadingMsg.setText("");
    }

    /**
     * The full-screen block is used for the checked-out state. findReservation hides it again at
     * the start of each lookup.
     */
    private void showFullScreenErrorMessage(String msg) {
        fullScreenErrorBlock.setVisibility(View.VISIBLE);
        txtViewErrorMsgFullScreen.setText(msg);
    }

    private void  hideFullScreenErrorMessage(){
        fullScreenErrorBlock.setVisibility(View.GONE);
        txtViewErrorMsgFullScreen.setText("");
    }

    private void openShareKeyActivity(){
        Intent intent = new Intent(ReservationActivity.this, ShareKeyActivity.class);
        startActivity(intent);
    }

    /**
     * Fills the name, date and room fields from the cached reservation and does nothing when there
     * is none. It does not touch the share button or the error block.
     */
    private void initData(){
        if(AppData.getInstance().objReservationDetails != null){
            valueFirstName.setText(AppData.getInstance().objReservationDetails.getReservationDetails
                    ().getFirstName());
            valueLastName.setText(AppData.getInstance().objReservationDetails.getReservationDetails
                    ().getLastName());
            RoomDetails rdRoomDetails = AppData.getInstance().objReservationDetails.getRoomDetails
                    ();
            // Overwrites the header title from onCreate with the configured room label, a space,
            // and the room number text.
            mtxtTitle.setText(AppData.getInstance().getConfigConstants(this,
                    getString(R.string.DISPLAY_TABLE_KEY_LABEL_ROOM_NUMBER))+" "+getRoomNumber(rdRoomDetails));

            String arrDate = AppData.getInstance().objReservationDetails.getReservationDetails
                    ().getArrivalDate();
            String depDate = AppData.getInstance().objReservationDetails.getReservationDetails
                    ().getDepartureDate();

            // Expects year-month-day strings. A value "A-B-C" is shown as "B-C-A", so the year
            // moves to the end. A value without two dashes would throw
            // ArrayIndexOutOfBoundsException.
            String[] arrDateArray  =  arrDate.split("-");
            String[] depDateArray = depDate.split("-");

            arrDate = arrDateArray[1]+"-"+arrDateArray[2]+"-"+arrDateArray[0];

            depDate = depDateArray[1]+"-"+depDateArray[2]+"-"+depDateArray[0];

            valueArrivalDate.setText(arrDate);
            valueDepartureDate.setText(depDate);
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    @Override
    public void onPause() {
        if(AppData.getInstance().objReservationDetails != null &&
                AppData.getInstance().objReservationDetails.getDigitalKey() != null &&
                AppData.getInstance().objReservationDetails.getDigitalKey().getLockVendor() != Key.LockVendor.Salto)
        {
            AppData.getInstance().objReservationDetails.getDigitalKey().stopUnlock();
        }
        super.onPause();

    }

    @Override
    protected void onDestroy()
    {
        // Same vendor rule as onPause, applied again on destroy in case the key was set after the
        // last pause.
        if(AppData.getInstance().objReservationDetails != null &&
                AppData.getInstance().objReservationDetails.getDigitalKey() != null &&
                AppData.getInstance().objReservationDetails.getDigitalKey().getLockVendor() != Key.LockVendor.Salto)
        {
            AppData.getInstance().objReservationDetails.getDigitalKey().stopUnlock();
        }
        super.onDestroy();
    }

    /**
     * Shows the loading overlay, then asks the ZDK manager to refresh its keys. On success the
     * reservation's Key is picked out by its id and the unlock checks start.
     */
    private void doFetchKeys() {
        try {
            // Fetches the keys from the Salto/Dortanex servers
            showLoadingBar(getString(R.string.LOADING_MSG_FetchingKeys));
            ZDK.getDortanexManager().fetchKeys(new DortanexManager.OnFetchKeysListener() {
                @Override
                public void onFetchKeysFinished(final List<Key> keys) {
                    // Listener results are handed to the UI thread before any dialog, toast or
                    // view change.
                    ReservationActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Any non-empty list counts as success, even if it does not contain
                            // this reservation's key. The key is then resolved by id, not taken
                            // from the list.
                            if (keys.size() > 0) {
                                try {
                                    DortanexManager manager = ZDK.getDortanexManager();
                                    // If getKeyByZuid throws, setDigitalKey is skipped and the
                                    // reservation keeps its previous key, which may still be null
                                    // when unlock runs.
                                    AppData.getInstance().objReservationDetails.setDigitalKey(manager.getKeyByZuid(AppData.getInstance().objReservationDetails.getKeyZuid()));

                                } catch (DortanexException e) {
                                    // key lookup failed
                                }
                                // Besides logging, this POST is what hides the loading overlay,
                                // through its response callbacks.
                                logSDKErrorMessageToMiddleLayer("FETCH_KEY", true, "Android_Key Fetched Successfully");
                                detectBluetooth();
                            } else {
                                // no key in fetched keys
                                logSDKErrorMessageToMiddleLayer("FETCH_KEY", false, "Android_No Key Size");
                                Utils.alertDialog(ReservationActivity.this, getString(R.string.application_popup_header_Warning), "No Key Size", null);
                            }
                        }
                    });
                }

                @Override
                public void onFetchKeysFailed(final ErrorType errorType, final List<Key> keys) {
                    ReservationActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // A busy service is only logged. No dialog is shown, and the overlay
                            // is hidden by the log request's callback.
                            if(ZDKErrorType.SERVICE_BUSY == errorType) {
                                logSDKErrorMessageToMiddleLayer("FETCH_KEY", false, "Android_Ignoring FetchKey Service Busy");
                            }else {
                                // A failed fetch can still return keys. If an Active key with this
                                // reservation's id is among them, the failure is treated as
                                // success.
                                for (Key key : keys) {
                                    if (key.getState() == Key.State.Active && key.getZuid().equals(AppData.getInstance().objReservationDetails.getKeyZuid())) {
                                        try {
                                            DortanexManager manager = ZDK.getDortanexManager();
                                            AppData.getInstance().objReservationDetails.setDigitalKey(manager.getKeyByZuid(AppData.getInstance().objReservationDetails.getKeyZuid()));

                                        } catch (DortanexException e) {
                                            // key lookup failed
                                        }
                                        logSDKErrorMessageToMiddleLayer("FETCH_KEY", true, "Android_Key Fetched Successfully");
                                        detectBluetooth();
                                        // Returning stops the scan and skips the failure logging
                                        // and dialog below.
                                        return;
                                    }
                                }

                                logSDKErrorMessageToMiddleLayer("FETCH_KEY", false, "Android_" + errorType.getMessage());

                                SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                                        "MyPreferences", Context.MODE_PRIVATE);
                                // With the app-version flag set to "yes", the raw SDK error
                                // message is shown. Otherwise the configured server-failure text
                                // is used.
                                if(prefs.contains(getString(R.string.KEY_ShowAppVersion)) && prefs.getString(getString(
                                        R.string.KEY_ShowAppVersion), null).equalsIgnoreCase(getString(
                                        R.string.KEY_YES))){
                                    Utils.alertDialog(ReservationActivity.this, getString(
                                            R.string.application_popup_header_Warning), errorType
                                            .getMessage(), null);
                                }else {
                                    Utils.alertDialog(ReservationActivity.this, getString(
                                            R.string.application_popup_header_Warning), AppData.getInstance().getConfigConstants(ReservationActivity.this, getString(R.string.INFO_DortanexServerFailed)), null);
                                }
                            }

                        }
                    });
                }
            });
        }catch (DortanexException e) {
            // If fetchKeys throws before the listener is registered, no callback will ever hide
            // the overlay, so it is hidden here.
            hideLoadingBar();
        }
    }


    /**
     * Loads the reservation for the stored GUID and stores it in AppData. From the response it
     * shows the checked-out screen, fetches keys, or opens the reservation list. Any exception
     * thrown while starting the request is caught and ignored.
     */
    private void findReservation() {

        try {
            hideFullScreenErrorMessage();
            // Only shows a dialog when offline; the request below is still attempted.
            checkInternetConnection();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "MyPreferences", Context.MODE_PRIVATE);
            /*
            find reservation API
             */

            String guId = prefs.getString(getString(R.string.KEY_GUID), null);
            // Without a GUID there is nothing to ask the server for, so the method stops before
            // showing the overlay.
            if(guId == null || guId.equals("")){
                Toast.makeText(this, "Reservation details not found. please try again later", Toast.LENGTH_LONG).show();
                return;
            }

            showLoadingBar(getString(R.string.LOADING_MSG_FetchingReservation));

            httpRequest.setHeaderValues(this);
            // The reservation URL is built by AppData; the handler's callbacks marshal their work
            // to the UI thread.
            httpRequest.getRequest(AppData.getInstance().getReservationURL(this),new RequestHandler(){
                @Override
                public void onFailure(String message) {
                    ReservationActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            hideLoadingBar();
                            Toast.makeText(ReservationActivity.this, "Reservation fetching failed. please try again later", Toast.LENGTH_LONG).show();
                        }
                    });
                    Log.d("tag", message);
                }

                @Override
                public void onSuccess(final String message) {
                    ReservationActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                hideLoadingBar();
                                JSONObject resObj = new JSONObject(message);

                                // An error key takes priority over any reservation data in the
                                // same response.
                                if(resObj.has("errorMsgKey")){
                                    // Two error keys are treated as checked-out: the first is
                                    // compared case-insensitively and the second after
                                    // lower-casing. Any other error key is looked up as a
                                    // configuration constant to get the text to show.
                                    if(resObj.getString("errorMsgKey").equalsIgnoreCase("errormsginvalidguid") ||
                                            resObj.getString("errorMsgKey").toLowerCase().equals("errormsgfieldnotupdatedindb")){
                                        imageButtonShare.setVisibility(View.GONE);
                                        showFullScreenErrorMessage(AppData.getInstance().getConfigConstants(ReservationActivity.this, getString(R.string.INFO_CheckedOutReservation)));
                                    }else {
                                        Utils.alertDialog(ReservationActivity.this, getString(
                                                R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(ReservationActivity.this, resObj.getString("errorMsgKey")), null);
                                    }

                                }
                                else if(resObj.has("reservationDetails")){

                                    // The top-level response object, not just its
                                    // reservationDetails member, is mapped onto ReservationData.
                                    ReservationData resObjData= gson.fromJson(resObj.toString(),ReservationData.class);

                                    // Stored before the checked-out test, so a checked-out
                                    // reservation also stays cached and onResume will reuse it
                                    // rather than call the server.
                                    AppData.getInstance().objReservationDetails = resObjData;

                                    if(resObjData.getIsCheckedOut()){
                                        imageButtonShare.setVisibility(View.GONE);
                                        showFullScreenErrorMessage(AppData.getInstance().getConfigConstants(ReservationActivity.this, getString(R.string.INFO_CheckedOutReservation)));
                                        return;
                                    }
                                    // Keys are fetched only when roomDetails exists and the key id
                                    // is non-empty. A non-empty id without roomDetails matches
                                    // neither branch, so no fetch and no redirect happen.
                                    if(resObj.has("roomDetails") && resObjData.getKeyZuid() != null && !resObjData.getKeyZuid().equals("")){
                                        doFetchKeys();
                                    }else if (resObjData.getKeyZuid() == null || resObjData.getKeyZuid().equals("")) {
                                        // CLEAR_TOP together with NEW_TASK opens the reservations
                                        // list as the entry point instead of stacking it on top of
                                        // this screen.
                                        Intent intent = new Intent(ReservationActivity.this, ReservationsListActivity.class);
                                        // set the new task and clear flags
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }


                                    // Runs whether keys are being fetched or the list is opening,
                                    // so the labels are filled from the new data either way.
                                    initData();

                                }
                                else{
                                    Toast.makeText(ReservationActivity.this, "Please try again later", Toast.LENGTH_LONG).show();
                                }

                            }
                            catch (JSONException e) {
                            }
                        }
                    });
                }
            });

        }
        catch (Exception e) {

        }
    }

    /**
     * Posts one JSON record for a key fetch or unlock outcome. Its success and failure callbacks
     * both hide the loading overlay, which is how the fetch overlay gets cleared.
     */
    private void logSDKErrorMessageToMiddleLayer(String transactionType, boolean status, String failureReason) {

        try {

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "MyPreferences", Context.MODE_PRIVATE);

            String guId = prefs.getString(getString(R.string.KEY_GUID), null);
            // Values are escaped by JSONObject so quotes in messages keep the body valid
            JSONObject logObj = new JSONObject();
            // String.valueOf turns a missing GUID or key id into the text "null" instead of
            // leaving out the field.
            logObj.put("guId", String.valueOf(guId));
            // Reads the cached reservation, so this method needs objReservationDetails to be set.
            logObj.put("keyZuid", String.valueOf(AppData.getInstance().objReservationDetails.getKeyZuid()));
            logObj.put("transactionStatus", String.valueOf(status));
            logObj.put("transactionType", String.valueOf(transactionType));
            logObj.put("transactionFailureReason", String.valueOf(failureReason));
            // The record is sent as the raw request body with an application/json media type.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), logObj.toString());

            httpRequest.setHeaderValues(this);
            httpRequest.postRequest(AppData.getInstance().getLogSDKResponseURL(this), body, new RequestHandler() {
                @Override
                public void onFailure(String message) {
                    Log.d("tag failed", message);

                    ReservationActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            hideLoadingBar();
                        }
                    });
                }

                @Override
                public void onSuccess(String message) {
                    Log.d("tag success", message);

                    ReservationActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                           hideLoadingBar();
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
     * Only warns through a dialog and returns nothing. Callers carry on either way.
     */
    public void checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if(!isConnected){
            Utils.alertDialog(ReservationActivity.this, getString(
                    R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants
                    (this, getString(R.string.INFO_CheckInternetConnection)), null);
        }
    }

    /**
     * Same test as checkInternetConnection, but without any UI. Unlock callbacks use it to skip
     * logging when offline.
     */
    public boolean hasInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

    // Joins the room list with commas, or falls back to the single room number
    private String getRoomNumber(RoomDetails details){
        String roomNumber = "";
        if(details != null){
            if(details.getRoomList() != null && details.getRoomList().size() != 0){
                // The room list wins over the single room number. For example, a list of "101",
                // "102" and "105" gives "101,102,105". An empty list with room number "12" gives
                // "12". Null details, or neither value set, gives "".
                for(int i=0;i < details.getRoomList().size();i++){
                    if(i == 0){
                        roomNumber = details.getRoomList().get(i);
                    }else{
                        roomNumber = roomNumber+","+details.getRoomList().get(i);
                    }
                }
                return roomNumber;
            }
            else if(details.getRoomNo() != null && !details.getRoomNo().equals("")){
                roomNumber = details.getRoomNo();
                return roomNumber;
            }
        }

        return roomNumber;
    }

    /**
     * First step of the unlock chain. Missing or disabled Bluetooth ends the chain with a dialog,
     * and onResume will try again.
     */
    private void detectBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null)
        {
            Utils.alertDialog(this, getString(R.string.application_popup_header_Error), "Bluetooth not supported in this device", null);
        }else{
            if (bluetoothAdapter.isEnabled()) {

                // A dialog here ends the chain. Unlock is reached only when GPS is on and a
                // location permission is held.
                validateLocationGeneralSettings();
            } else {
                Utils.alertDialog(ReservationActivity.this, getString(
                        R.string.application_popup_header_Warning), AppData.getInstance().getConfigConstants(this, getString(R.string.INFO_BluetoothFailure)), null);
            }
        }
    }

    /**
     * Starts the SDK unlock for the given key. A null key, for example after a failed key lookup,
     * is reported and logged instead.
     */
    private void unlock(Key key) {
        if(key != null){
            // Clears any overlay left from the fetch before the SDK takes over.
            hideLoadingBar();
            key.unlock((new Key.OnUnlockListener() {
                @Override
                public void onUnlock() {

                    ReservationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ReservationActivity.this, AppData.getInstance().getConfigConstants(ReservationActivity.this, getString(R.string.INFO_DoorUnlocked)), Toast.LENGTH_LONG).show();

                            // Logging is skipped offline so the POST is not attempted without a
                            // network.
                            if (hasInternetConnection()) {
                                logSDKErrorMessageToMiddleLayer("UNLOCK_DOOR", true, "Android_Door Unlocked Successfully");
                            }
                        }
                    });

                }

                @Override
                public void onUnlockFailed(final ErrorType errorType) {
                    ReservationActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Failures whose code equals "106", compared case-insensitively,
                            // produce no dialog, no toast and no log entry.
                            if (!errorType.getCode().equalsIgnoreCase("106")) {

                                String message = errorType.getMessage();

                                String unlockFailedMsg = "";
                                // The enum name is matched by substring, so any error type whose
                                // name contains UNLOCK_REJECTED gets the no-access message.
                                if (errorType.name().contains("UNLOCK_REJECTED")) {
                                    unlockFailedMsg = AppData.getInstance().getConfigConstants(ReservationActivity.this, getString(R.string.INFO_DoorUnlockedFailed_NoAccess));
                                } else {
                                    unlockFailedMsg = AppData.getInstance().getConfigConstants(ReservationActivity.this, getString(R.string.INFO_DortanexServerFailed));
                                }

                                // A dialog cannot be shown on a finishing activity, so a toast
                                // carries the message instead.
                                if (!isFinishing()) {
                                    Utils.alertDialog(ReservationActivity.this, getString(R.string.application_popup_header_Info), unlockFailedMsg, null);
                                } else {
                                    Toast.makeText(ReservationActivity.this, unlockFailedMsg, Toast.LENGTH_LONG).show();
                                }
                                if (hasInternetConnection()) {
                                    logSDKErrorMessageToMiddleLayer("UNLOCK_DOOR", false, errorType.getMessage());
                                }

                            }

                        }
                    });

                }
            }));

        }else{
            // Logged before the toast so the server records why no unlock was attempted.
            logSDKErrorMessageToMiddleLayer("UNLOCK_DOOR", false, "Failed to get the key");
            Toast.makeText(ReservationActivity.this, "Failed to get the key", Toast.LENGTH_LONG).show();
        }


    }
}
