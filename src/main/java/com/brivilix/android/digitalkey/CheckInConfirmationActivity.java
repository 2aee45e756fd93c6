/*
 * Runs the check-in confirmation screen. It themes the views from configured colours and texts,
 * gathers name, departure date and confirmation number into a data-bound CheckInConfirmationState,
 * and looks up the reservation over HTTP when the button is tapped. When first and last names are
 * stored in the "MyPreferences" file, the joiner update is posted first, and only its success
 * removes those names and starts the lookup. The lookup response either shows an error or, for a
 * reservation that is not checked out, saves a confirmed flag and closes the screen. Both response
 * handlers run their view work on the main thread, and one shared loading block covers each
 * request.
 */
package com.brivilix.android.digitalkey;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;

import com.brivilix.android.digitalkey.bindingutils.TextWatcherAdapter;
import com.brivilix.android.digitalkey.databinding.ActivityCheckInConfirmationBinding;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInConfirmationActivity extends AppCompatActivity {
    /**
     * Bound to the layout in onCreate. Its fields hold the form input and the error texts, and it
     * builds the query map for the lookup.
     */
    public CheckInConfirmationState checkInConfirmationState = new CheckInConfirmationState();
    public Gson gson = new Gson();
    public HttpRequest httpRequest = new HttpRequest();
    private View mProgressBlock,fullScreenErrorBlock;
    private TextView txtViewLoadingMsg, txtViewErrorMsgFullScreen, mtxtTitle, txtViewWelcomeText, txtHeaderContent, mtxtCheckInInstructions;
    private Toolbar toolbarHeader;
    private Button btnGetReservation;
    private EditText checkInDate, confirmationNumber;
    /**
     * Holds the last picked date and starts at the current time. It seeds the picker's opening
     * position, and because only year, month and day are ever set, its time of day stays as it was
     * at creation.
     */
    final Calendar myCalendar = Calendar.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCheckInConfirmationBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_check_in_confirmation);
        // Hands the state object to the layout, which ties the form fields to its bindable
        // strings.
        binding.setCheckInConfirmationState(checkInConfirmationState);
        // Any edit in any of the four fields re-runs validate, so the error messages refresh while
        // the user types and not only on the button tap.
        TextWatcherAdapter watcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                checkInConfirmationState.validate(getResources());
            }
        };
        binding.checkInFirstName.addTextChangedListener(watcher);
        binding.checkInLastName.addTextChangedListener(watcher);
        binding.checkInDepartureDate.addTextChangedListener(watcher);
        binding.checkInConfirmationNumber.addTextChangedListener(watcher);
        fullScreenErrorBlock = findViewById(R.id.errorblock_fullscreen);
        txtViewErrorMsgFullScreen = findViewById(R.id.fullscreen_errorText);
        toolbarHeader = findViewById(R.id.toolbarHeader);
        mtxtTitle = findViewById(R.id.txt_title);
        btnGetReservation = findViewById(R.id.go_to_reservation_button);
        mProgressBlock = findViewById(R.id.progress_block);
        txtViewLoadingMsg = findViewById(R.id.loadingText);
        checkInDate = findViewById(R.id.check_in_departure_date);
        confirmationNumber = findViewById(R.id.check_in_confirmation_number);
        mtxtCheckInInstructions = findViewById(R.id.check_in_instruction_text);
        txtHeaderContent = findViewById(R.id.check_in_card_header);
        txtViewWelcomeText = findViewById(R.id.welcomeText);
        // "Welcome to" is 10 characters and the newline sits at index 10, so the span from 11 to
        // 23 covers exactly "My Hotel Key" and draws it 1.7 times larger.
        SpannableString str = new SpannableString("Welcome to\nMy Hotel Key");
        str.setSpan(new RelativeSizeSpan(1.7f), 11, 23, 0);
        txtViewWelcomeText.setText(str);

        // Must run after the findViewById calls above, because it themes those views.
        updateUIBasedOnConfig();

        // create an OnDateSetListener
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Writes both the field text and the state's selectedDate from this calendar, so
                // the two stay in step for each pick.
                updateLabel();
            }
        };

        checkInDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the soft keyboard before showing the date picker
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(CheckInConfirmationActivity.this.getCurrentFocus().getWindowToken(), 0);
                }
                //pass the listener, the current year, month and day to the DatePickerDialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(CheckInConfirmationActivity.this,
                        dateSetListener,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // Days before today cannot be picked, so no past departure date can be entered
                // through the dialog.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });

        // A tap on the end drawable clears the date
        checkInDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift is tested. Down and move events return false and pass on to
                // the view's normal handling.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    TextView previousCheckInDate = (TextView)v;
                    // The end drawable sits inside the end compound padding. With a width of 600
                    // and end padding of 80, a lift at x 520 or beyond clears the text. Returning
                    // true consumes the event, so the click listener does not open the date picker
                    // for that tap.
                    if(event.getX()  >= ((previousCheckInDate.getWidth() - previousCheckInDate.getCompoundPaddingEnd()))){
                        previousCheckInDate.setText("");
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });

        btnGetReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Validate all fields before making API calls
                if(checkInConfirmationState.validateAllFields()){
                    SharedPreferences preferences =
                            getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    // Both name keys must be present to run the joiner update. If either is
                    // absent, the lookup runs straight away.
                    if(preferences.contains(getString(R.string.KEY_FIRST_NAME)) &&
                            preferences.contains(getString(R.string.KEY_LAST_NAME))){
                        String firstName = preferences.getString(getString(R.string.KEY_FIRST_NAME), null);
                        String lastName = preferences.getString(getString(R.string.KEY_LAST_NAME), null);
                        updateJoinerInMiddleLayer(firstName, lastName);

                    } else {
                        getReservationDetails();
                    }
                }
            }
        });

    }

    private void updateUIBasedOnConfig() {
        String displayAppHeader = AppData.getInstance().getConfigConstants(this, getString(R.string.DISPLAY_APPLICATION_HEADER));
        displayAppHeader = AppData.getInstance().getConfigConstants(this, displayAppHeader);
        String appBgColor = AppData.getInstance().getColorConstants(this, getString(R.string.COLOR_AppThemeBg));
        String appFontColor = AppData.getInstance().getColorConstants(this, getString(R.string.COLOR_AppThemeFont));
        // When the returned colour equals its own key name, ignoring case, the fixed fallback
        // colour is used instead. The same test repeats for every background below.
        txtViewErrorMsgFullScreen.setBackgroundColor(Color.parseColor(appBgColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : appBgColor));
        // The font color falls back to white the same way, checked against its own key.
        txtViewErrorMsgFullScreen.setTextColor(Color.parseColor(appFontColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : appFontColor));
        // An alpha of 225 out of 255 leaves the background about 88 percent opaque.
        txtViewErrorMsgFullScreen.getBackground().setAlpha(225);
        txtViewWelcomeText.setBackgroundColor(Color.parseColor(appBgColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : appBgColor));
        txtViewWelcomeText.setTextColor(Color.parseColor(appFontColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : appFontColor));
        txtViewWelcomeText.getBackground().setAlpha(225);
        // An empty header falls back to the fixed title. Otherwise the app version string is
        // appended directly after the header text, with no separator.
        if(displayAppHeader.isEmpty()){
            mtxtTitle.setText("HOTEL KEY");
        }else{
            mtxtTitle.setText(displayAppHeader + AppData.getInstance().getAppVersion(this));
        }
        toolbarHeader.setBackgroundColor(Color.parseColor(appBgColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : appBgColor));
        mtxtTitle.setTextColor(Color.parseColor(appFontColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : appFontColor));

        // The button label and the card header come from config constants rather than from layout
        // strings.
        btnGetReservation.setText(AppData.getInstance().getConfigConstants(this, getString(R.string.DISPLAY_ConfirmationButtonContent)));
        btnGetReservation.setBackgroundColor(Color.parseColor(appBgColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : appBgColor));
        txtHeaderContent.setText(AppData.getInstance().getConfigConstants(this, getString(R.string.DISPLAY_ConfirmationReservationInfoHeader)));
        btnGetReservation.setTextColor(Color.parseColor(appFontColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : appFontColor));
        mtxtCheckInInstructions.setBackgroundColor(Color.parseColor(appBgColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : appBgColor));
        mtxtCheckInInstructions.setTextColor(Color.parseColor(appFontColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ? "#FFFFFF" : appFontColor));
        GradientDrawable shape = new GradientDrawable();
        // The stroke width of 4 is in pixels, as GradientDrawable takes it, and the stroke is
        // drawn in the theme background colour around the form box.
        shape.setStroke(4, Color.parseColor(appBgColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : appBgColor));

        RelativeLayout relativeLayout = findViewById(R.id.border_box);
        relativeLayout.setBackground(shape);

        /*Set status bar colour based on the brand setting, Lollipop and above only*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(Color.parseColor(appBgColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : appBgColor));
        }
    }

    /**
     * The override does not call super, so the back key does nothing here. Within this class the
     * screen closes only through updateAndFinish.
     */
    @Override
    public void onBackPressed() {
    }


    //Logic for date picker dialogue
    private void updateLabel() {
        // The field shows month/day/year in Locale.US. The date is also stored in the state so
        // that getCheckInState can send it as yyyy-MM-dd, whatever this display format is.
        String myFormat = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        checkInConfirmationState.setSelectedDate(myCalendar.getTime());
        checkInDate.setText(sdf.format(myCalendar.getTime()));
    }


    /**
     * Shows an alert only when there is no active network or it is not connected. It returns
     * nothing, so getReservationDetails carries on after calling it.
     */
    public void checkInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetInfo == null || !activeNetInfo.isConnected()){
            Utils.alertDialog(this, getString(R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(this,getString(R.string.INFO_CheckInternetConnection)), null);
        }
    }

    private void getReservationDetails() {
        try {
            checkInternetConnection();
            String guId = null;
            SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);
            guId = pref.getString(getString(R.string.KEY_GUID), null);
            // A missing or empty GUID stops here with a toast, and no loading block is shown and
            // no request is sent.
            if (guId == null || guId.equals("")) {
                Toast.makeText(this, "Reservation details not found. please try again later", Toast.LENGTH_LONG).show();
            } else {
                showLoadingBar(getString(R.string.LOADING_MSG_FetchingReservation));
                String fetchReservationURL =
                        AppData.getInstance().getReservationWithCheckInDataURL(this,checkInConfirmationState.getCheckInState());
                // Header values are set on the shared request object right before each GET.
                httpRequest.setHeaderValues(this);
                httpRequest.getRequest(fetchReservationURL, reservationResponseHandler());
            }
        } catch (Exception e) {
            // Any exception raised while setting up the lookup is logged with its stack trace and
            // not rethrown.
            Log.w("Exception",Objects.requireNonNull(e.getMessage()));
            Log.d("Exception", Log.getStackTraceString(e));
        }
    }

    /**
     * Runs only when AppData reports headers. Otherwise it returns without a request, loading
     * block or message, and the lookup is not started either.
     */
    private void updateJoinerInMiddleLayer(String firstName, String lastName){
        if(AppData.getInstance().hasHeaders(this)) {
            showLoadingBar(getString(R.string.LOADING_MSG_UpdatingReservationDetailsPlsWait));
            SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);
            String guId = pref.getString(getApplicationContext().getString(R.string.KEY_GUID), null);
            try {
                JSONObject joiner = new JSONObject();
                joiner.put("firstName", firstName);
                joiner.put("lastName", lastName);
                JSONObject payload = new JSONObject();
                payload.put("guId", guId);
                // The payload has the form {guId, joinerDetails: [{firstName, lastName}]}, with a
                // one-element array.
                payload.put("joinerDetails", new JSONArray().put(joiner));
                // When both names are empty strings, the payload is rebuilt to hold only guId, so
                // no empty joiner entry is sent.
                if(firstName.equals("") && lastName.equals("")){
                    payload = new JSONObject();
                    payload.put("guId", guId);
                }

                RequestBody body =
                        RequestBody.create(MediaType.parse("application/json"), payload.toString());
                // A new HttpRequest is used here instead of the httpRequest field, so its header
                // values are set on this instance separately.
                HttpRequest httpRequest = new HttpRequest();
                httpRequest.setHeaderValues(this);
                httpRequest.postRequest(AppData.getInstance().getUpdateJoinerDetailsURL(this), body, updateJoinerResponseHandler());

            } catch (JSONException e) {
                Log.d("exception", e.getMessage());
            }

        }
    }

    /**
     * Both callbacks go through runOnUiThread so that view changes happen on the main thread,
     * whichever thread delivers the result.
     */
    private RequestHandler updateJoinerResponseHandler() {
        return new RequestHandler() {
            @Override
            public void onFailure(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingBar();
                        Toast.makeText(CheckInConfirmationActivity.this, "Update Joiner details failed. please try again later", Toast.LENGTH_LONG).show();
                    }
                });
                Log.d("ReservationRequestError", error);

            }

            @Override
            public void onSuccess(final String responseBody) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("ReservationResponse", responseBody);
                            JSONObject data = new JSONObject(responseBody);
                                // The keys are tested in order: errorMsgKey, then errorMessage,
                                // then success. A body that carries more than one of them is
                                // handled only by the first match.
                                if (data.has("errorMsgKey")) {
                                    hideLoadingBar();
                                    // These two keys, compared without regard to case, both show
                                    // the configured checked-out text. Any other key is itself
                                    // looked up as a config constant to give the dialog text.
                                    if (data.getString("errorMsgKey").equalsIgnoreCase("errormsginvalidguid") || data.getString("errorMsgKey").toLowerCase().equals("errormsgfieldnotupdatedindb")) {
                                        Utils.alertDialog(CheckInConfirmationActivity.this, getString(R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(CheckInConfirmationActivity.this, getString(R.string.INFO_CheckedOutReservation)), null);
                                    } else {
                                        Utils.alertDialog(CheckInConfirmationActivity.this, getString(R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(CheckInConfirmationActivity.this, data.getString("errorMsgKey")), null);
                                    }
                                } else  if(data.has("errorMessage")){
                                    hideLoadingBar();
                                    // Unlike errorMsgKey, this text is shown exactly as the server
                                    // sent it, with no config lookup.
                                    Utils.alertDialog(CheckInConfirmationActivity.this, getString(R.string.application_popup_header_Error), data.getString("errorMessage"), null);
                                } else if (data.has("success") && data.getString("success").equalsIgnoreCase("true")) {
                                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPreferences", MODE_PRIVATE).edit();
                                    editor.remove(getString(R.string.KEY_FIRST_NAME));
                                    editor.remove(getString(R.string.KEY_LAST_NAME));
                                    // commit is synchronous, so the names are gone before the
                                    // lookup below; a later tap then goes straight to the lookup.
                                    editor.commit();
                                    getReservationDetails();
                                } else {
                                    hideLoadingBar();
                                    // Any body without these keys, or with success set to
                                    // something other than "true", gets a generic retry dialog.
                                    Utils.alertDialog(CheckInConfirmationActivity.this,"Error","Please try again.",null);
                                }
                        } catch (JSONException e) {
                            Log.w("JSONException",Objects.requireNonNull(e.getMessage()));
                            hideLoadingBar();
                            Utils.alertDialog(CheckInConfirmationActivity.this,"Error","Please try again.",null);
                        }
                    }
                });
            }
        };
    }

    /**
     * After a response arrives, the loading block is hidden before parsing, on every path. The two
     * guid and db error keys go to the full-screen block here, instead of to a dialog as in the
     * joiner handler.
     */
    private RequestHandler reservationResponseHandler() {
        return new RequestHandler() {
            @Override
            public void onFailure(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingBar();
                        Toast.makeText(CheckInConfirmationActivity.this, "Reservation fetching failed. please try again later", Toast.LENGTH_LONG).show();
                    }
                });
                Log.d("ReservationRequestError", error);

            }

            @Override
            public void onSuccess(final String responseBody) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            hideLoadingBar();
                            Log.d("ReservationResponse", responseBody);
                            JSONObject data = new JSONObject(responseBody);
                                if (data.has("errorMsgKey")) {
                                    if (data.getString("errorMsgKey").equalsIgnoreCase("errormsginvalidguid") || data.getString("errorMsgKey").toLowerCase().equals("errormsgfieldnotupdatedindb")) {
                                        showFullScreenErrorMessage(AppData.getInstance().getConfigConstants(CheckInConfirmationActivity.this, getString(R.string.INFO_CheckedOutReservation)));
                                    } else {
                                        Utils.alertDialog(CheckInConfirmationActivity.this, getString(R.string.application_popup_header_Error), AppData.getInstance().getConfigConstants(CheckInConfirmationActivity.this, data.getString("errorMsgKey")), null);
                                    }
                                } else  if (data.has("reservationDetails")) {
                                    // Gson maps the whole response object onto ReservationData,
                                    // not only the reservationDetails value.
                                    ReservationData reservationData = gson.fromJson(data.toString(), ReservationData.class);
                                    if(reservationData.getIsCheckedOut()){
                                        showFullScreenErrorMessage(AppData.getInstance().getConfigConstants(CheckInConfirmationActivity.this, getString(R.string.INFO_CheckedOutReservation)));
                                    }else{
                                        // This is the only path in the handler that closes the
                                        // screen.
                                        updateAndFinish();
                                    }
                                }else{
                                    Utils.alertDialog(CheckInConfirmationActivity.this,"Error","Please try again.",null);
                                }
                        } catch (JSONException e) {
                            Log.w("JSONException",Objects.requireNonNull(e.getMessage()));
                            Log.d("JSONException", Log.getStackTraceString(e));
                        }
                    }
                });
            }
        };
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * finish can follow straight away.
     */
    private void updateAndFinish(){
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
        editor.putString(getString(R.string.KEY_IS_CHECK_IN_CONFIRMED), getString(R.string.KEY_YES));
        editor.apply();
        finish();
    }


    private void showFullScreenErrorMessage(String msg) {
        fullScreenErrorBlock.setVisibility(View.VISIBLE);
        txtViewErrorMsgFullScreen.setText(msg);
    }

    private void hideFullScreenErrorMessage() {
        fullScreenErrorBlock.setVisibility(View.GONE);
        txtViewErrorMsgFullScreen.setText("");
    }

    /**
     * There is no count of pending requests. Each show replaces the message, and a single
     * hideLoadingBar call hides the block however many shows came before it.
     */
    private void showLoadingBar(String message) {
        mProgressBlock.setVisibility(View.VISIBLE);
        txtViewLoadingMsg.setText(message);
    }

    private void hideLoadingBar() {
        mProgressBlock.setVisibility(View.GONE);
        txtViewLoadingMsg.setText("");
    }
}
