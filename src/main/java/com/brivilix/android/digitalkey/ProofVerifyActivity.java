/*
 * Walks the user through capturing identity documents and a selfie, then submits them for
 * validation. Two segmented switches act as a step machine: the title switch picks ID card or
 * passport, and the type switch marks the current capture step. The launch button opens either the
 * MiSnap document workflow or the facial capture workflow, depending on proofType; both use
 * request code 3. Each result comes back through onActivityResult into onResultDataSet, which
 * stores it in resultImageMap and moves to the next step. After the last step, verifyIDProof posts
 * the collected values with the reservation holder's name and shows the server's outcome in a
 * dialog.
 */
package com.brivilix.android.digitalkey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanlazo.facialcapture.workflow.FacialCaptureWorkflowActivity;
import com.lanlazo.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener; init attaches only the launch button to onClick.
 */
public class ProofVerifyActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btnLaunchCamera;
    private Toolbar toolbarHeader;
    private TextView mtxtTitle,textProofLabel;
    private SwitchMultiButton mSwitchSegmentTitle, mSwitchSegmentType;
    public static final String EXTRA_RESERVATION_DATA = "com.dortanex.zdk.referenceapp.ReservationData";

    private View mProgressBlock, fullScreenErrorBlock, idBackCaptureAnimation;
    private TextView txtViewLoadingMsg, txtViewErrorMsgFullScreen, txtViewWelcomeText;

    /**
     * Holds the value handed to the capture workflow: a MiSnap document type for document steps,
     * or CAMERA_ONLY to select the facial capture workflow for the selfie step.
     */
    private String proofType;
    private HttpRequest httpRequest;

    private AlertDialog.Builder builder;

    /**
     * Taps on the document-capture path that come less than this many milliseconds after the last
     * accepted one are ignored.
     */
    private static final long PREVENT_DOUBLE_CLICK_TIME_MS = 1000;
    /**
     * Time in milliseconds of the last accepted document-capture launch. It starts at 0, so the
     * first tap always passes the double-tap check.
     */
    private long mTime;
    private int mUxWorkflow = 1;

    // MiTek Facial Capture
    private static final String LICENSE_KEY = "FACIAL_CAPTURE_LICENSE_KEY_PLACEHOLDER";

    private final String FRONT_KEY = "FRONT_KEY";
    /**
     * Collects captured results by FRONT_KEY, BACK_KEY and SELFIE_KEY until verifyIDProof reads
     * them. Switching the title segment clears it, but reset does not, so a later pass overwrites
     * the entries.
     */
    private HashMap<String, String> resultImageMap;
    private final String BACK_KEY = "BACK_KEY";
    private final String SELFIE_KEY = "SELFIE_KEY";
    /**
     * Tab indexes of the title switch: 0 selects the ID-card flow and 1 selects the passport flow.
     */
    private final int SEGMENT_ID = 0;
    private final int SEGMENT_PASSPORT = 1;
    /**
     * Set to true while the validation request is in flight and cleared in both request callbacks.
     */
    private boolean isVerifyingID = false;
    private ImageView imageProof;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proof_verify);

        mSwitchSegmentTitle = findViewById(R.id.switch_segment_title);
        mSwitchSegmentType = findViewById(R.id.switch_segment_type);
        mtxtTitle = findViewById(R.id.txt_title);
        toolbarHeader = findViewById(R.id.toolbarHeader);
        imageProof = findViewById(R.id.image_proof);
        textProofLabel = findViewById(R.id.proof_label);
        btnLaunchCamera = findViewById(R.id.btn_launch_camera);
        mProgressBlock = findViewById(R.id.progress_block);
        fullScreenErrorBlock = findViewById(R.id.errorblock_fullscreen);
        txtViewLoadingMsg = findViewById(R.id.loadingText);
        txtViewErrorMsgFullScreen = findViewById(R.id.fullscreen_errorText);
        idBackCaptureAnimation = findViewById(R.id.idcapture_animation_block);
        idBackCaptureAnimation.setVisibility(View.GONE);

        // This view consumes every touch by returning true, so touches on it never reach the views
        // beneath it.
        View dummy = findViewById(R.id.dummy_view);
        dummy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        String bgColor = AppData.getInstance().getColorConstants(this,getString(R.string.COLOR_AppThemeBg));
        String fontColor = AppData.getInstance().getColorConstants(this,getString(R.string.COLOR_AppThemeFont));
        // When the looked-up color equals its own key string, the fixed fallback #40A8FE is used
        // instead. The same rule with #FFFFFF applies to font colors throughout onCreate.
        mSwitchSegmentTitle.setSelectedColor(Color.parseColor(bgColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : bgColor));
        btnLaunchCamera.setBackgroundColor(Color.parseColor(bgColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : bgColor));
        btnLaunchCamera.setTextColor(Color.parseColor(fontColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ?"#FFFFFF":fontColor));
        textProofLabel.setText(AppData.getInstance().getConfigConstants(this,getString(R.string.DISPLAY_UPLOAD_IDFrontImage)));

        mSwitchSegmentTitle.setOnSwitchListener(onSwitchTitleListener);
        // Removing the touch listener, together with the disabling in init, leaves the step switch
        // to be moved only through setSelectedTab calls in this class.
        mSwitchSegmentType.setOnTouchListener(null);


        txtViewWelcomeText = findViewById(R.id.welcomeText);
        SpannableString str = new SpannableString("Welcome to\nMy Hotel Key");
        // In "Welcome to\n", "Welcome to" is 10 characters and the newline is index 10. So the
        // span covers indexes 11 to 23, which is the 12-character "My Hotel Key", shown 1.7 times
        // larger.
        str.setSpan(new RelativeSizeSpan(1.7f), 11, 23, 0);
        txtViewWelcomeText.setText(str);


        // The configured value for the header key is itself used as a key, and the result of that
        // second lookup becomes the title text.
        String headerText = AppData.getInstance().getConfigConstants(this,AppData.getInstance().getConfigConstants(this,getString(R.string.DISPLAY_APPLICATION_HEADER)));

        // An empty header falls back to "HOTEL KEY". Otherwise the app version is appended
        // directly, with no separator.
        mtxtTitle.setText(headerText.isEmpty() ? "HOTEL KEY" : headerText+ AppData.getInstance().getAppVersion(this));
        toolbarHeader.setBackgroundColor(Color.parseColor(bgColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : bgColor));
        mtxtTitle.setTextColor(Color.parseColor(fontColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ?"#FFFFFF":fontColor));

        txtViewErrorMsgFullScreen.setBackgroundColor(Color.parseColor(bgColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : bgColor));
        txtViewErrorMsgFullScreen.setTextColor(Color.parseColor(fontColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ?"#FFFFFF":fontColor));
        // An alpha of 225 out of 255 makes the background about 88 percent opaque. It is applied
        // after setBackgroundColor so that it acts on the color just set.
        txtViewErrorMsgFullScreen.getBackground().setAlpha(225);

        txtViewWelcomeText.setBackgroundColor(Color.parseColor(bgColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : bgColor));
        txtViewWelcomeText.setTextColor(Color.parseColor(fontColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeFont)) ?"#FFFFFF":fontColor));
        txtViewWelcomeText.getBackground().setAlpha(225);

        // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their
        // default status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(Color.parseColor(bgColor.equalsIgnoreCase(getString(R.string.COLOR_AppThemeBg)) ? "#40A8FE" : bgColor));
        }

        init();

    }

    /**
     * Sets the starting state: the step switch cannot be used directly, no loading block is shown,
     * and the flow begins at the ID-card front step. Both the result map and the HTTP client are
     * created here, so they exist before any capture or request can run.
     */
    private void init() {
        mSwitchSegmentType.setEnabled(false);
        mSwitchSegmentType.setClickable(false);
        hideLoadingBar();
        btnLaunchCamera.setOnClickListener( this::onClick);
        resultImageMap = new HashMap<>();
        httpRequest = new HttpRequest();
        proofType = "ID_CARD_FRONT";
    }

    /**
     * Shows the progress block with the given message; hideLoadingBar reverses both changes.
     */
    private void showLoadingBar(String msg) {
        mProgressBlock.setVisibility(View.VISIBLE);
        txtViewLoadingMsg.setText(msg);
    }

    private void hideLoadingBar() {
        mProgressBlock.setVisibility(View.GONE);
        txtViewLoadingMsg.setText("");
    }

    /**
     * Returns the step switch to its first tab and resets proofType to the first step of the
     * currently selected document type. Verification success calls it so that a new pass can
     * begin.
     */
    private void reset()
    {
        mSwitchSegmentType.setSelectedTab(0);

        if (mSwitchSegmentTitle.getSelectedTab() == 0){
            proofType = "ID_CARD_FRONT";
            textProofLabel.setText(AppData.getInstance().getConfigConstants(this,getString(R.string.DISPLAY_UPLOAD_IDFrontImage)));
        }
        else{
            proofType = "PASSPORT";
            textProofLabel.setText(AppData.getInstance().getConfigConstants(this,getString(R.string.DISPLAY_UPLOAD_PassportFrontImage)));
        }
    }


    /**
     * Only shows an error dialog when there is no active connected network. It returns nothing and
     * throws nothing, so the caller continues either way.
     */
    public void checkInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected())
            return;
        else
        {
            Utils.alertDialog(this,
                    getString(R.string.application_popup_header_Error),
                    AppData.getInstance().getConfigConstants(this,getString(R.string.INFO_CheckInternetConnection)),
                    null);
        }

    }

    /**
     * Choosing a document type discards any results captured so far and restarts at step 0. The
     * picture, the step labels, the prompt and proofType are all updated to match that type.
     */
    private SwitchMultiButton.OnSwitchListener onSwitchTitleListener = new SwitchMultiButton.OnSwitchListener() {
        @Override
        public void onSwitch(int position, String tabText) {
            resultImageMap.clear();


            if (position == 0)
            {
                imageProof.setImageDrawable(getResources().getDrawable(R.drawable.dl));
                mSwitchSegmentType.setText(getResources().getStringArray(R.array.segment_type_id));
                textProofLabel.setText(AppData.getInstance().getConfigConstants(ProofVerifyActivity.this,getString(R.string.DISPLAY_UPLOAD_IDFrontImage)));
                mSwitchSegmentType.setSelectedTab(0);
                proofType = "ID_CARD_FRONT";
            }
            else if(position == 1)
            {
                imageProof.setImageDrawable(getResources().getDrawable(R.drawable.passport));
                mSwitchSegmentType.setText(getResources().getStringArray(R.array.segment_type_passport));
                textProofLabel.setText(AppData.getInstance().getConfigConstants(ProofVerifyActivity.this,getString(R.string.DISPLAY_UPLOAD_PassportFrontImage)));
                mSwitchSegmentType.setSelectedTab(0);
                proofType = "PASSPORT";
            }
        }
    };


    /**
     * The branch depends on the proofType field, not on the documentType argument. From onClick
     * both hold the same value.
     */
    private void startMiSnapWorkflow(String documentType) {
        if (proofType.equals("CAMERA_ONLY")) {
            ParameterOverrides parameterOverrides = new ParameterOverrides(this);
            Map<String, Integer> parameterOverridesMap = parameterOverrides.load();

            // MiSnapAllowScreenshots is set before the loaded overrides, so an override can
            // replace it. MiSnapCaptureMode and the license key are set after the loop, so no
            // override can change them.
            JSONObject jobSettings = new JSONObject();
            try {
                jobSettings.put("MiSnapAllowScreenshots", 1);
                for (Map.Entry<String, Integer> integerEntry : parameterOverridesMap.entrySet()) {
                    jobSettings.put(integerEntry.getKey(), integerEntry.getValue());
                }
                jobSettings.put("MiSnapCaptureMode", 2);
                jobSettings.put("FacialCaptureLicenseKey", LICENSE_KEY);
            } catch (JSONException e) {
                Log.w("JSONException", Objects.requireNonNull(e.getMessage()));
                Log.d("JSONException", Log.getStackTraceString(e));
            }

            JSONObject workflowParameters = new JSONObject();
            try {
                workflowParameters.put("FACIALCAPTURE_WORKFLOW_MESSAGE_DELAY", 500);
            } catch (JSONException e) {
                Log.w("JSONException", Objects.requireNonNull(e.getMessage()));
                Log.d("JSONException", Log.getStackTraceString(e));
            }

            Intent intent = new Intent(this, FacialCaptureWorkflowActivity.class);
            intent.putExtra("misnap.lanlazo.com.JobSettings", jobSettings.toString());
            intent.putExtra("FacialCapture.WORKFLOW.EXTRA_WORKFLOW_PARAMETERS", workflowParameters.toString());
            // Both workflows share request code 3, so onActivityResult treats their results alike.
            // The current step decides what each result means.
            startActivityForResult(intent, 3);
        }
        else {
            // Prevent possible user double-taps of the capture button
            long timeNow = System.currentTimeMillis();
            // The double-tap check applies only to the document-capture branch. For example, an
            // accepted tap at 5000 ms followed by one at 5400 ms gives 400, which is below 1000,
            // so the second tap returns without launching anything.
            if (timeNow - mTime < PREVENT_DOUBLE_CLICK_TIME_MS) {
                Log.e("UxStateMachine", "Double-press detected");
                return;
            }
            mTime = System.currentTimeMillis();
            JSONObject jobSettings = new JSONObject();
            try {
                jobSettings.put("MiSnapDocumentType", documentType);
            } catch (JSONException e) {
                Log.w("JSONException", Objects.requireNonNull(e.getMessage()));
                Log.d("JSONException", Log.getStackTraceString(e));
            }
            // The MiSnap UX2 workflow receives only the document type in its job settings, for
            // example ID_CARD_FRONT, BARCODES or PASSPORT.
            Intent intent = new Intent(this, MiSnapWorkflowActivity_UX2.class);
            intent.putExtra("misnap.lanlazo.com.JobSettings", jobSettings.toString());
            startActivityForResult(intent, 3);
        }
    }

    /* MiSnap SDK Code start */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from request code 3 with RESULT_OK and non-null data advance the flow. A
        // cancel shows a toast and leaves the step unchanged.
        if (3 == requestCode) {
            if (RESULT_OK == resultCode) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    String resultCodeString = extras.getString("com.lanlazo.misnap.ResultCode");

                    // A missing result code counts as an unmatched one. Unmatched codes are ignored
                    // and leave the step unchanged.
                    switch (String.valueOf(resultCodeString)) {
                        case "SuccessVideo":
                        case "SuccessStillCamera":
                            byte[] imageBytes = data.getByteArrayExtra("com.lanlazo.misnap.PICTURE");
                            // The picture bytes are turned into Base64 text so they can be stored
                            // in the string map and later placed in the JSON body. Base64.DEFAULT
                            // inserts line breaks into long output.
                            String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                            onResultDataSet(encodedImage);
                            break;
                        case "SuccessPDF417":
                            // For a PDF417 result, the decoded barcode text is passed on instead
                            // of an image. The value stored for that step is therefore text rather
                            // than Base64 image data.
                            String pdf417String = extras.getString("com.lanlazo.misnap.PDF417");
                            onResultDataSet(pdf417String);
                            break;
                    }
                }
            } else if (RESULT_CANCELED == resultCode) {
                Toast.makeText(this, "Operation canceled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /* MiSnap SDK Code end */

    @Override
    public void onClick(View v) {
        // The current proofType is passed along, so whatever step onResultDataSet last set decides
        // which workflow opens.
        if (v.getId() == R.id.btn_launch_camera)
            startMiSnapWorkflow(proofType);
    }

    /**
     * Advances the step machine using the two switches' selected tabs as state. In the ID flow,
     * the front goes to tab 1 with BARCODES, the back goes to tab 2 with CAMERA_ONLY, and the
     * selfie triggers verification. In the passport flow, the front goes to tab 1 with
     * CAMERA_ONLY, and the selfie triggers verification.
     */
    private void onResultDataSet(String result){

        if (mSwitchSegmentTitle.getSelectedTab() == SEGMENT_ID) {
            if (mSwitchSegmentType.getSelectedTab() == 0){
                textProofLabel.setText(AppData.getInstance().getConfigConstants(this,getString(R.string.DISPLAY_UPLOAD_IDBackImage)));
                resultImageMap.put(FRONT_KEY,result);
                mSwitchSegmentType.setSelectedTab(1);
                proofType = "BARCODES";

            }else if (mSwitchSegmentType.getSelectedTab() == 1){
                // Briefly shows the back-capture animation once the back result has been stored,
                // just as the selfie step begins.
                showIdBackCaptureAnimation();
                textProofLabel.setText(AppData.getInstance().getConfigConstants(this,getString(R.string.DISPLAY_UPLOAD_SelfieImage)));
                resultImageMap.put(BACK_KEY,result);
                mSwitchSegmentType.setSelectedTab(2);
                proofType = "CAMERA_ONLY";
            }else if (mSwitchSegmentType.getSelectedTab() == 2){
                resultImageMap.put(SELFIE_KEY,result);
                textProofLabel.setText("");
                // Verification starts only after the selfie has been stored, so all of this flow's
                // keys are in the map when the body is built.
                verifyIDProof();
            }
        }else if(mSwitchSegmentTitle.getSelectedTab() == SEGMENT_PASSPORT) {
            // Passport has no back step, so BACK_KEY is never stored in this branch.
            if (mSwitchSegmentType.getSelectedTab() == 0) {
                textProofLabel.setText(AppData.getInstance().getConfigConstants(this, getString(R.string.DISPLAY_UPLOAD_SelfieImage)));
                resultImageMap.put(FRONT_KEY, result);
                proofType = "CAMERA_ONLY";

                mSwitchSegmentType.setSelectedTab(1);
            } else if (mSwitchSegmentType.getSelectedTab() == 1) {
                resultImageMap.put(SELFIE_KEY, result);
                textProofLabel.setText("");
                verifyIDProof();
            }
        }
    }

    /**
     * Shows the animation block and hides it again after 2000 ms. The Handler is bound to the main
     * looper, so the hiding runs on the UI thread.
     */
    private void showIdBackCaptureAnimation(){
        idBackCaptureAnimation.setVisibility(View.VISIBLE);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                idBackCaptureAnimation.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * Builds a JSON body from the reservation holder's name and the captured values, sends it to
     * the validation URL, and handles the reply on the UI thread.
     */
    private void verifyIDProof()
    {
        try{
            checkInternetConnection();

            isVerifyingID = true;
            MediaType mediaType = MediaType.parse("application/json");
            // Each value is wrapped with JSONObject.quote so that quotes and backslashes are
            // escaped before the text is parsed. fullName joins the names with one space, so
            // firstName "A" and lastName "B" give "A B".
            JSONObject postData = new JSONObject("{\"type\":\"IdDocument\",\"firstName\":"+JSONObject.quote(AppData.getInstance().objReservationDetails.getReservationDetails().getFirstName())+",\"lastName\":"+JSONObject.quote(AppData.getInstance().objReservationDetails.getReservationDetails().getLastName())+",\"frontImage\":"+JSONObject.quote(resultImageMap.get(FRONT_KEY))+",\"backImage\":"+JSONObject.quote(resultImageMap.get(BACK_KEY))+",\"selfie\":"+JSONObject.quote(resultImageMap.get(SELFIE_KEY))+",\"fullName\":"+JSONObject.quote(String.format("%1$s %2$s",AppData.getInstance().objReservationDetails.getReservationDetails().getFirstName(), AppData.getInstance().objReservationDetails.getReservationDetails().getLastName()))+"}");

            // The selected title tab decides the final body. The ID-card variant includes
            // backImage, while the passport variant leaves it out.
            if (mSwitchSegmentTitle.getSelectedTab() == SEGMENT_ID) {
                postData  = new JSONObject("{\"type\":\"IdDocument\",\"firstName\":"+JSONObject.quote(AppData.getInstance().objReservationDetails.getReservationDetails().getFirstName())+",\"lastName\":"+JSONObject.quote(AppData.getInstance().objReservationDetails.getReservationDetails().getLastName())+",\"frontImage\":"+JSONObject.quote(resultImageMap.get(FRONT_KEY))+",\"backImage\":"+JSONObject.quote(resultImageMap.get(BACK_KEY))+",\"selfie\":"+JSONObject.quote(resultImageMap.get(SELFIE_KEY))+",\"fullName\":"+JSONObject.quote(String.format("%1$s %2$s",AppData.getInstance().objReservationDetails.getReservationDetails().getFirstName(), AppData.getInstance().objReservationDetails.getReservationDetails().getLastName()))+"}");
            }else if(mSwitchSegmentTitle.getSelectedTab() == SEGMENT_PASSPORT) {
                postData  = new JSONObject("{\"type\":\"IdDocument\",\"firstName\":"+JSONObject.quote(AppData.getInstance().objReservationDetails.getReservationDetails().getFirstName())+",\"lastName\":"+JSONObject.quote(AppData.getInstance().objReservationDetails.getReservationDetails().getLastName())+",\"frontImage\":"+JSONObject.quote(resultImageMap.get(FRONT_KEY))+",\"selfie\":"+JSONObject.quote(resultImageMap.get(SELFIE_KEY))+",\"fullName\":"+JSONObject.quote(String.format("%1$s %2$s",AppData.getInstance().objReservationDetails.getReservationDetails().getFirstName(), AppData.getInstance().objReservationDetails.getReservationDetails().getLastName()))+"}");

            }

            // The body is sent with the media type application/json.
            RequestBody body = RequestBody.create(mediaType, postData.toString());
            // The loading bar appears only after the body has been built. If parsing throws, the
            // outer catch runs before any spinner is shown.
            showLoadingBar(getString(R.string.LOADING_MSG_Validating));

            httpRequest.setHeaderValues(ProofVerifyActivity.this);
            // The validation URL is called with a PUT through httpRequest.putRequest. Both
            // callbacks then route their work through runOnUiThread.
            httpRequest.putRequest(AppData.getInstance().getValidationURL(ProofVerifyActivity.this), body, new RequestHandler() {

                @Override
                public void onFailure(String result) {
                    // View changes and dialogs are posted with runOnUiThread, so they run on the
                    // main thread whichever thread the handler calls back on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("tag failed", result);
                            hideLoadingBar();
                            isVerifyingID = false;
                            Utils.alertDialog(ProofVerifyActivity.this, getString(R.string.application_popup_header_Error), "Please try again.", null);

                        }
                    });
                }
                @Override
                public void onSuccess(String responseBody) {
                    Log.d("tag success",responseBody);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingBar();
                            // Any reply the server sends resets the step state before the response
                            // is parsed, so the next tap starts from the first step again.
                            reset();
                            isVerifyingID =  false;
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(responseBody);
                                // A missing "success" field is treated like a failure, and
                                // errorMsgKey is read for the message. If that key is absent,
                                // getString throws and a generic error is shown.
                                if (jsonObject.has("success"))
                                {
                                    if (jsonObject.getBoolean("success"))
                                    {
                                        // The server returns a message key, which is resolved
                                        // through the config constants. If successMsgKey is
                                        // missing, getString throws and the catch below shows the
                                        // generic error.
                                        String msg = AppData.getInstance().getConfigConstants(ProofVerifyActivity.this,jsonObject.getString("successMsgKey"));
                                        if (msg.contains("FULLNAME"))
                                        {
                                            // Any FULLNAME token in the message is replaced with
                                            // the first and last name joined by one space.
                                            msg = msg.replace("FULLNAME",AppData.getInstance().objReservationDetails.getReservationDetails().getFirstName()+ " "+AppData.getInstance().objReservationDetails.getReservationDetails().getLastName());
                                        }

                                        // The reservation details are cleared only after the name
                                        // has been read into the message, because the replacement
                                        // above depends on them.
                                        AppData.getInstance().objReservationDetails = null;


                                        // Passing true makes closing the dialog open the
                                        // reservations list.
                                        alertDialog(getString(R.string.application_popup_header_Success),msg,true);
                                    }
                                    else
                                    {
                                        Utils.alertDialog(ProofVerifyActivity.this,
                                                getString(R.string.application_popup_header_Error),
                                                AppData.getInstance().getConfigConstants(ProofVerifyActivity.this,jsonObject.getString("errorMsgKey")),
                                                null);
                                    }

                                }
                                else
                                {
                                    Utils.alertDialog(ProofVerifyActivity.this,
                                            getString(R.string.application_popup_header_Error),
                                            AppData.getInstance().getConfigConstants(ProofVerifyActivity.this,jsonObject.getString("errorMsgKey")),
                                            null);

                                }

                            } catch (JSONException e) {
                                // This also catches a reply body that is not valid JSON, as well
                                // as any missing message key, and shows the generic retry message.
                                Log.d("exception", e.getMessage());
                                Utils.alertDialog(ProofVerifyActivity.this, getString(R.string.application_popup_header_Error), "Please try again.", null);
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // Reached when building postData fails. Only a log entry is written, and no request is
            // sent.
            Log.d("exception", e.getMessage());
        }
    }

    /**
     * Shows a dialog through Utils.alertDialog. When showReservationsList is true, its callback
     * opens ReservationsListActivity.
     */
    private void alertDialog(String title,String msg,boolean showReservationsList)
    {
        Utils.alertDialog(ProofVerifyActivity.this,
                title,msg,
                new Callback() {
                    @Override
                    public void onCallback(Object result) {
                        if (showReservationsList){
                            Intent intent = new Intent(ProofVerifyActivity.this, ReservationsListActivity.class);
                            // CLEAR_TOP finishes any activities above an existing reservations
                            // list in the task, including this one, so back navigation does not
                            // return to the finished capture flow.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });

    }
}
