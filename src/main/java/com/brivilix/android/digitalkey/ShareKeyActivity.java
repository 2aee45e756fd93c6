/*
 * Lets a guest share a digital key with another person. onCreate binds the views, applies
 * configured texts and theme colors, and calls getReservationDetails, whose success handler fills
 * mSharedKeys with names the key was already shared with; SharedKeysAdapter shows that same list.
 * A share click runs validateRequiredInput, then validateDuplicateName against the reservation
 * owner and mSharedKeys, then getDeepLinkUrl. Its response handler passes the returned short link
 * to showShareIntent, and returning from the system chooser ends the activity in onActivityResult.
 * Network callbacks hand all view work to the main thread through runOnUiThread.
 */
package com.brivilix.android.digitalkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ShareKeyActivity extends Activity {

    public KeyShareState keyShareState = new KeyShareState();
    public Gson gson = new Gson();
    /**
     * Used for both the reservation fetch and the deep-link post; setHeaderValues is called on it
     * right before each request.
     */
    public HttpRequest httpRequest = new HttpRequest();

    /**
     * Holds "first last" strings built from the server's joinerDetails; the adapter and
     * validateDuplicateName both read this one list, so it is cleared and refilled in place rather
     * than replaced.
     */
    private List<String> mSharedKeys;
    private ListView mSharedKeysList;
    private EditText firstName;
    private EditText lastName;
    private TextView txtShareKeyHeader;
    private TextView mtxtTitle;
    private TextView txtShareContentHeader;
    private TextView txtViewLoadingMsg;
    private Toolbar toolbarHeader;
    private Button keyShareButton;
    private View mProgressBlock;
    private SharedKeysAdapter mSharedKeysAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_key);

        mSharedKeysList = findViewById(R.id.shared_list);
        // Must be created before the adapter on the next line, because the SharedKeysAdapter
        // constructor passes this field to ArrayAdapter; swapping the two lines would hand the
        // adapter null.
        mSharedKeys = new ArrayList<>();
        mSharedKeysAdapter = new SharedKeysAdapter(getApplicationContext());
        mSharedKeysList.setAdapter(mSharedKeysAdapter);

        keyShareButton = this.findViewById(R.id.share_key_button);
        toolbarHeader = findViewById(R.id.toolbarHeader);
        mtxtTitle =  findViewById(R.id.txt_title);
        mProgressBlock = findViewById(R.id.progress_block);
        txtViewLoadingMsg = findViewById(R.id.loadingText);

        txtShareKeyHeader = findViewById(R.id.sharekey_header_text);

        txtShareContentHeader = findViewById(R.id.share_card_header);
        firstName = findViewById(R.id.share_first_name);
        lastName = findViewById(R.id.share_last_name);

        // Header Text
        String header = AppData.getInstance().getConfigConstants(ShareKeyActivity.this, getString(R.string.DISPLAY_APPLICATION_HEADER));
        // The first lookup's result is used as the key of a second lookup, and only that second
        // result is shown; the button and card header below are resolved the same two-step way.
        header = AppData.getInstance().getConfigConstants(ShareKeyActivity.this, header);

        // Theme Colors
        String appThemeBG = AppData.getInstance().getColorConstants(ShareKeyActivity.this, getString(R.string.COLOR_AppThemeBg));
        String appThemeFont = AppData.getInstance().getColorConstants(ShareKeyActivity.this, getString(R.string.COLOR_AppThemeFont));

        txtShareKeyHeader.setText("");

        keyShareButton.setText(AppData.getInstance().getConfigConstants(ShareKeyActivity.this, AppData.getInstance().getConfigConstants(ShareKeyActivity.this, getString(R.string.DISPLAY_ShareButtonContent))));
        txtShareContentHeader.setText(AppData.getInstance().getConfigConstants(ShareKeyActivity.this, AppData.getInstance().getConfigConstants(ShareKeyActivity.this, getString(R.string.DISPLAY_ShareHeaderContent))));

        // An empty header shows the fixed title without a version; otherwise the version string is
        // appended directly, with no separator.
        mtxtTitle.setText(header.isEmpty() ? "HOTEL KEY" : header + AppData.getInstance().getAppVersion(this));
        // A color lookup that returns its own key name is treated as not configured, and a fixed
        // blue is used instead; the status bar below applies the same test.
        toolbarHeader.setBackgroundColor(Color.parseColor(appThemeBG.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : appThemeBG));
        // The font color falls back to white the same way, checked against its own key.
        mtxtTitle.setTextColor(Color.parseColor(appThemeFont.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : appThemeFont));
        // changing status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21 (Lollipop), which the surrounding version
            // check guards.
            getWindow().setStatusBarColor( Color.parseColor(appThemeBG.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : appThemeBG));
        }

        keyShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        keyShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateRequiredInput shows its own warning when it fails, but
                // validateDuplicateName only returns false, so the duplicate-name warning is
                // raised here instead.
                if (validateRequiredInput()) {
                    if (validateDuplicateName()) {
                        getDeepLinkUrl();
                    } else {
                        Utils.alertDialog(ShareKeyActivity.this, getString(R.string.application_popup_header_Warning), AppData.getInstance().getConfigConstants(ShareKeyActivity.this, getString(R.string.INFO_MsgNameValidationExisting)), null);
                    }
                }
            }
        });

        getReservationDetails();
    }

    /**
     * Any extras at all on the launching intent trigger the alert, even without PN_Title or
     * PN_Body; the reservation is then reloaded only from the dialog callback, otherwise right
     * away.
     */
    void checkNotification() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            Utils.alertDialog(ShareKeyActivity.this, extras.getString("PN_Title"), extras.getString("PN_Body"), new Callback() {
                @Override
                public void onCallback(Object obj) {
                    getReservationDetails();
                }
            });
        } else {
            getReservationDetails();
        }
    }

    /**
     * Checks that both names are filled in and contain no digits or special characters.
     */
    private boolean validateRequiredInput() {
        boolean blnstatus = true;

        // After trim, a name typed as only spaces counts as empty; the uppercase call does not
        // affect this test.
        if (firstName.getText().toString().trim().toUpperCase().isEmpty() || lastName.getText().toString().trim().toUpperCase().isEmpty()) {
            blnstatus = false;
            Utils.alertDialog(this, getString(R.string.application_popup_header_Warning), AppData.getInstance().getConfigConstants(ShareKeyActivity.this, getString(R.string.INFO_infoMsgNameValidationEmpty)), null);
        } else {
            Pattern digit = Pattern.compile("[0-9]");
            // Only the listed characters are rejected, so an apostrophe or an inner space passes:
            // "O'Neil" is accepted while "Ann-Marie" fails on the hyphen.
            Pattern symbol = Pattern.compile("[!,.@#$%&*()_+=|<>?{}\\[\\]~-]");
            Matcher firstNameDigit = digit.matcher(firstName.getText().toString().trim());
            Matcher firstNameSymbol = symbol.matcher(firstName.getText().toString().trim());

            Matcher lastNameDigit = digit.matcher(lastName.getText().toString().trim());
            Matcher lastNameSymbol = symbol.matcher(lastName.getText().toString().trim());

            // find() succeeds on a single match anywhere in the text, so one digit such as in
            // "Ann2" is enough to reject the input.
            if (firstNameDigit.find() || firstNameSymbol.find() || lastNameDigit.find() || lastNameSymbol.find()) {
                blnstatus = false;
                Utils.alertDialog(this, getString(R.string.application_popup_header_Warning), AppData.getInstance().getConfigConstants(ShareKeyActivity.this, getString(R.string.INFO_infoMsgNameValidationInvalid)), null);
            }
        }

        return blnstatus;
    }

    /**
     * Returns true when the entered name is neither the reservation owner nor an already shared name.
     */
    private boolean validateDuplicateName() {
        boolean blnNameMatched = false;
        // Both first and last name must match the owner, ignoring case; matching only one of them
        // falls through to the shared-names check.
        if (firstName.getText().toString().trim().equalsIgnoreCase(AppData.getInstance().objReservationDetails.getReservationDetails().getFirstName()) &&
                (lastName.getText().toString().trim().equalsIgnoreCase(AppData.getInstance().objReservationDetails.getReservationDetails().getLastName()))) {
            blnNameMatched = true;
        } else {
            if (mSharedKeys.size() > 0) {
                // Built in the same "first last" shape that getReservationDetails stores, and each
                // stored entry is uppercased when compared, so server casing does not matter; e.g.
                // "ann lee" matches the stored "Ann Lee".
                String strFullName = firstName.getText().toString().trim().toUpperCase() + " " + lastName.getText().toString().trim().toUpperCase();
                for (int i = 0; i < mSharedKeys.size(); i++) {
                    if (strFullName.equals(mSharedKeys.get(i).toUpperCase())) {
                        blnNameMatched = true;
                    }
                }
            }
        }
        // Inverted on return: true means the name is new and may be shared.
        return !blnNameMatched;
    }

    /**
     * This method used to create a deep link url
     */
    private void getDeepLinkUrl() {

        try {

            // Only shows an alert when offline and returns nothing, so execution continues to the
            // GUID check and request either way.
            checkInternetConnection();

            // The GUID is only tested for presence here; it is not passed to the URL builder
            // below.
            String strGUID = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString(getString(R.string.KEY_GUID), null);

            if (strGUID != null && !strGUID.equals("")) {
                // Shown before the post; both the failure and success paths of the response
                // handler hide it again.
                showLoadingBar(getString(R.string.LOADING_MSG_CreatingJoinerAccess));
                MediaType mediaType = MediaType.parse("application/json");

                String url = AppData.getInstance().generateDeepLinkUrl(this, firstName.getText().toString().trim().toUpperCase(), lastName.getText().toString().trim().toUpperCase());

                httpRequest.setHeaderValues(this);

                // The body is an empty JSON object, so the entered names reach the request only
                // through the URL built by generateDeepLinkUrl.
                httpRequest.postRequest(url, RequestBody.create(mediaType, "{}"), getDeepLinkUrlResponseHandler());
            } else {
                Toast.makeText(this, "Reservation details not found. please try again later", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {

        }
    }

    /**
     * This method handles the deep link creation response
     */
    private RequestHandler getDeepLinkUrlResponseHandler() {
        // Both callbacks post their view updates through runOnUiThread, since Android views may
        // only be changed on the main thread.
        return new RequestHandler() {

            @Override
            public void onFailure(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingBar();
                        Toast.makeText(ShareKeyActivity.this, "Failed to create deep link URL. please try again later", Toast.LENGTH_LONG).show();
                    }
                });
                Log.d("ReservationRequestError", error);
            }


            @Override
            public void onSuccess(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            hideLoadingBar();
                            Log.d("ReservationResponse", response);
                            JSONObject jsonObject = new JSONObject(response);
                            // Keys are checked in order: errorMsgKey is resolved through config to
                            // a message, errorMessage is shown as sent, and success opens the
                            // share sheet; a response with none of them only hides the loading
                            // bar.
                            if (jsonObject.has("errorMsgKey")) {
                                Utils.alertDialog(ShareKeyActivity.this, getString(R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(ShareKeyActivity.this, jsonObject.getString("errorMsgKey")), null);
                            } else if (jsonObject.has("errorMessage")) {
                                  Utils.alertDialog(ShareKeyActivity.this, getString(R.string.application_popup_header_Error), jsonObject.getString("errorMessage"), null);
                            } else if (jsonObject.has("success")) {
                                // Hides the soft keyboard before the chooser opens; the null check
                                // is needed because the token comes from the focused view.
                                View view = ShareKeyActivity.this.getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager) ShareKeyActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(ShareKeyActivity.this.getCurrentFocus().getWindowToken(), 0);
                                }
                                // When success is present but shortLink is missing, getString
                                // throws JSONException, which the catch below only logs.
                                showShareIntent(jsonObject.getString("shortLink"));
                            }
                        } catch (JSONException e) {
                            Log.w("JSONException", Objects.requireNonNull(e.getMessage()));
                        }
                    }
                });
            }
        };

    }

    /**
     * This method will check internet connection
     */
    public void  checkInternetConnection(){
        // getActiveNetworkInfo returns null when there is no active network, which the test below
        // treats as offline.
        final NetworkInfo networkStatus = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (!(networkStatus != null && networkStatus.isConnected())) {
            Utils.alertDialog(ShareKeyActivity.this, getString(R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(ShareKeyActivity.this, getString(R.string.INFO_CheckInternetConnection)), null);
        }
    }

    /**
     * Caches row view references so a recycled row skips findViewById; getView fills only
     * firstName, which receives the whole "first last" string.
     */
    static class ViewHolder {
        TextView firstName;
        TextView lastName;
        TextView key;
    }

    /**
     * This method used to show loading bar
     */
    private void showLoadingBar(String loadingMsg){
        mProgressBlock.setVisibility(View.VISIBLE);
        txtViewLoadingMsg.setText(loadingMsg);
    }

    /**
     * This method used to hide loading bar
     */
    private void hideLoadingBar(){
        mProgressBlock.setVisibility(View.GONE);
        txtViewLoadingMsg.setText("");
    }

    private void showShareIntent(String deepLinkUrl) {
        String shareText = AppData.getInstance().getConfigConstants(ShareKeyActivity.this, getString(R.string.INFO_ShareHeaderContent));
        // Every FULLNAME in the text is replaced with the reservation owner's uppercased names;
        // with owner Ann Lee, "FULLNAME shared a key" becomes "ANN LEE shared a key". The text is
        // used unchanged when there is no reservation.
        if (shareText.contains("FULLNAME") && AppData.getInstance().objReservationDetails != null){
            shareText=shareText.replace("FULLNAME", AppData.getInstance().objReservationDetails.getReservationDetails().getFirstName().toUpperCase() + " " + AppData.getInstance().objReservationDetails.getReservationDetails().getLastName().toUpperCase());
        }
        // Clears the inputs before the chooser opens, so the form is empty if this screen is shown
        // again.
        firstName.setText("");
        lastName.setText("");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The share text and the link are joined with one space.
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + " " + deepLinkUrl);
        sendIntent.setType("text/plain");
        // Started for a result so that returning from the chooser reaches onActivityResult, which
        // finishes this screen whatever the request code or result, including a cancelled share.
        startActivityForResult(Intent.createChooser(sendIntent, "Share your digital key"), 111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("requestCode", String.valueOf(requestCode));
        Log.d("data", String.valueOf(data));
        Log.d("resultCode", String.valueOf(resultCode));
        finish();
    }

    // load guest reservation

    private void getReservationDetails() {
        try {

            checkInternetConnection();
            String strGUID = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString(getString(R.string.KEY_GUID), null);

            if (strGUID != null && !strGUID.equals("")) {
                String strURL = AppData.getInstance().getReservationURL(this);
                httpRequest.setHeaderValues(this);

                httpRequest.getRequest(strURL, new RequestHandler() {
                    @Override
                    public void onFailure(final String error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingBar();
                                Toast.makeText(ShareKeyActivity.this, "Reservation fetching failed. please try again later", Toast.LENGTH_LONG).show();
                            }
                        });
                        Log.d("ReservationRequestError", error);
                    }

                    @Override
                    public void onSuccess(final String response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    hideLoadingBar();
                                    Log.d("ReservationResponse", response);
                                    JSONObject jsonObject = new JSONObject(response);
                                    if (jsonObject.has("errorMsgKey")) {
                                        Utils.alertDialog(ShareKeyActivity.this, getString(R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(ShareKeyActivity.this, jsonObject.getString("errorMsgKey")), null);
                                    } else if (jsonObject.has("reservationDetails")) {
                                        // The list is cleared only when the response carries
                                        // reservationDetails; with no joinerDetails it stays empty
                                        // and the header keeps the blank text set in onCreate.
                                        mSharedKeys.clear();
                                        if (jsonObject.has("joinerDetails")) {
                                            // Set whenever the joinerDetails key exists, even if
                                            // its array is empty.
                                            txtShareKeyHeader.setText(AppData.getInstance().getConfigConstants(ShareKeyActivity.this, getString(R.string.DISPLAY_ShareKeyHeader)));
                                            JSONArray joinerDetails = jsonObject.getJSONArray("joinerDetails");
                                            for (int i = 0; i < joinerDetails.length(); i++) {
                                                JSONObject reservation = joinerDetails.getJSONObject(i);
                                                // get() throws JSONException when a name key is
                                                // missing, ending the loop with earlier entries
                                                // kept; a JSON null becomes the text "null".
                                                mSharedKeys.add(reservation.get("firstName").toString() + " " + reservation.get("lastName").toString());
                                                // Notifies after each add so the list view redraws
                                                // from mSharedKeys.
                                                mSharedKeysAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.w("JSONException", Objects.requireNonNull(e.getMessage()));
                                    Log.d("JSONException", Log.getStackTraceString(e));
                                }
                            }
                        });
                    }

                });
                Log.d("URL", ": " + strURL);
            }
            else {
                    Toast.makeText(this, "Reservation details not found. please try again later", Toast.LENGTH_LONG).show();
                }
        } catch (Exception e) {
            Log.w("Exception", Objects.requireNonNull(e.getMessage()));
            Log.d("Exception", Log.getStackTraceString(e));
        }
    }

    // bind shared names to list

    private class SharedKeysAdapter extends ArrayAdapter<String> {

        private Context mContext;

        public SharedKeysAdapter(Context context) {
            // mSharedKeys becomes the adapter's backing list, so the inherited getCount reports
            // its size and changes show after notifyDataSetChanged.
            super(context, R.layout.row_shared_user, mSharedKeys);
            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // check if the view already exists
            // if so, no need to inflate and findViewById again!
            if (convertView == null) {

                // Inflate the custom row layout from your XML.
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.row_shared_user, parent, false);

                // Create a new "holder" with the subviews
                holder = new ViewHolder();
                // Only the first-name view is looked up; the row shows the combined name in it.
                holder.firstName = convertView.findViewById(R.id.shared_user_first_name);

                // Hang onto this holder for future recycling
                convertView.setTag(holder);
            } else {

                // Skip all the expensive inflation/findViewById
                // and just get the holder you already made
                holder = (ViewHolder) convertView.getTag();
            }
            // Reads mSharedKeys directly by position, the same list whose size getCount reports.
            String sharedName = mSharedKeys.get(position);
            holder.firstName.setText(sharedName);
            return convertView;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        /**
         * Empties mSharedKeys directly instead of using ArrayAdapter's clear(), so the list view
         * is refreshed only when shouldNotify is true.
         */
        public void clear(boolean shouldNotify) {
            mSharedKeys.clear();
            if (shouldNotify)
                notifyDataSetChanged();
        }

    }
}
