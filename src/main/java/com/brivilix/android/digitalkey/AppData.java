/*
 * Keeps app-wide state in one lazily created instance: it builds backend request URLs, reads
 * configuration from the private "MyPreferences" store, and caches two card images. Every method
 * first loads the preferences handle if it is still null, so any of them can be the first call.
 * The URL builders fill the %s slots of the format constants positionally, starting with the
 * stored domain, then tenant, then property id where the format has them. Configuration values are
 * kept as one JSON object under KEY_CONFIG_CONSTANTS and parsed again on each lookup. Card images
 * are fetched on a background thread and stored as Base64 JPEG in preferences. They are served
 * from memory first, then from storage, and otherwise a bundled default image is returned.
 */
package com.brivilix.android.digitalkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

class AppData {

    /**
     * Preferences handle, loaded lazily by whichever method runs first and reused after that;
     * every read and write in this class goes through it.
     */
    SharedPreferences mSharedPreferences;
    /**
     * Holds the one instance returned by getInstance, so the cached bitmaps and the preferences
     * handle are shared by every caller.
     */
    private static AppData singletonObj;
    //branded app variables
    public String colorAppTheme;
    public String colorFontTheme;
    public String phoneFrontDesk;

    /**
     * In-memory card image. It is set either by decoding the stored Base64 in getCardImage or by
     * the background download in saveCardImage, and it is checked before either step is attempted.
     */
    public Bitmap bitmapCardImage;
    /**
     * In-memory card detail image, filled the same way as bitmapCardImage but by the detail-image
     * methods and their own preference key.
     */
    public Bitmap bitmapCardDetailImage;

    public ReservationData objReservationDetails; // Reservation Data

    /**
     * The %s slots are filled in order with the domain, tenant and property id; the path ends with
     * a fixed app name.
     */
    public static final String GENERATE_TOKEN_URL_FORMAT = "%s/wbe-admin-service/generatetoken/tenants/%s/propertyId/%s/appName/cico";
    public static final String CONFIG_DETAILS_URL_FORMAT = "%s/wbe-property-service/property/tenants/%s/propertyId/%s/appName/digitalkey";
    public static final String GENERATE_BLOB_TOKEN_URL_FORMAT = "%s/wbe-admin-service/generateAzureBlobStorageSAS";
    /**
     * The context segment is filled with the stored property id, and isJoiner with the literal
     * "true" or "false".
     */
    public static final String GET_RESERVATION_URL_FORMAT = "%s/wbe-digitalkey-service/tenants/%s/context/%s/getReservationDetails?appName=cico&guId=%s&isJoiner=%s";
    /**
     * Same query as GET_RESERVATION_URL_FORMAT, with four check-in values appended after isJoiner.
     */
    public static final String GET_RESERVATION_WITH_CHECK_IN_DATA_URL_FORMAT = "%s/wbe-digitalkey-service/tenants/%s/context/%s/getReservationDetails?appName=cico&guId=%s&isJoiner=%s&lastName=%s&firstName=%s&departureDate=%s&confirmationId=%s";
    public static final String VALIDATION_URL_FORMAT = "%s/wbe-digitalkey-service/tenants/%s/context/%s/validateUser?guId=%s";
    /**
     * Only the domain and tenant fill this format; there is no property segment.
     */
    public static final String LOG_SDK_RESPONSE_FORMAT = "%s/wbe-digitalkey-service/tenants/%s/storeTransactions";
    public static final String CREATE_KEY_URL_FORMAT = "%s/wbe-subscription-service/tenants/%s/context/%s/createKey?guId=%s&isJoiner=%s";
    /**
     * The source query value is filled from the KEY_SOURCE preference.
     */
    public static final String UPDATE_RESERVATION_DETAILS = "%s/wbe-subscription-service/tenants/%s/propertyId/%s/reservation?source=%s";
    /**
     * The name slots take the first name and then the last name, in the same order as
     * generateDeepLinkUrl's parameters.
     */
    public static final String CREATE_DEEP_LINK_FOR_JOINER = "%s/wbe-subscription-service/tenants/%s/context/%s/generateGuId?source=app&isJoiner=true&guId=%s&firstName=%s&lastName=%s";

    /**
     * The constructor is private, so getInstance is the only way to obtain the object.
     */
    private AppData() {

    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static AppData getInstance() {
        if (singletonObj == null) {
            singletonObj = new AppData();
        }
        return singletonObj;
    }

    /* ---------- Get URL ---------- */
    public String getReservationURL(Context context) {
        // The handle is loaded here rather than in the constructor because the singleton is built
        // without a Context. Every method repeats this check for the same reason.
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        // The joiner flag is compared case-sensitively with the KEY_YES string. A stored value
        // equal to it yields "true", and any other stored value yields "false". A missing domain,
        // tenant, property id or GUID formats as the text "null".
        return String.format(GET_RESERVATION_URL_FORMAT,
                mSharedPreferences.getString(context.getString(R.string.KEY_DOMAIN_NAME), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_TENANT), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_PROPERTY_ID), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_GUID), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_IS_JOINER), null).equals(context.getString(R.string.KEY_YES)) ? "true" : "false");
    }

    public String getValidationURL(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        return String.format(VALIDATION_URL_FORMAT,
                mSharedPreferences.getString(context.getString(R.string.KEY_DOMAIN_NAME), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_TENANT), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_PROPERTY_ID), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_GUID), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_IS_JOINER), null).equals(context.getString(R.string.KEY_YES)) ? "true" : "false");
    }

    public String getLogSDKResponseURL(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        // Only two preferences are read here because LOG_SDK_RESPONSE_FORMAT has only two slots.
        return String.format(LOG_SDK_RESPONSE_FORMAT,
                mSharedPreferences.getString(context.getString(R.string.KEY_DOMAIN_NAME), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_TENANT), null));
    }

    public String getCreateKeyURL(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        return String.format(CREATE_KEY_URL_FORMAT,
                mSharedPreferences.getString(context.getString(R.string.KEY_DOMAIN_NAME), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_TENANT), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_PROPERTY_ID), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_GUID), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_IS_JOINER), null).equals(context.getString(R.string.KEY_YES)) ? "true" : "false");
    }

    public String getCreateBlobTokenURL(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        // The domain is the only value that fills this format.
        return String.format(GENERATE_BLOB_TOKEN_URL_FORMAT,
            mSharedPreferences.getString(context.getString(R.string.KEY_DOMAIN_NAME), null));
    }

    public String getCreateTokenURL(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        // The domain, tenant and property id fill the three slots of GENERATE_TOKEN_URL_FORMAT in
        // that order.
        return String.format(GENERATE_TOKEN_URL_FORMAT,
                mSharedPreferences.getString(context.getString(R.string.KEY_DOMAIN_NAME), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_TENANT), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_PROPERTY_ID), null));
    }

    public String getHeaderDetailsURL(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        // Fills CONFIG_DETAILS_URL_FORMAT, whose path ends in the digitalkey app name, with the
        // domain, tenant and property id.
        return String.format(CONFIG_DETAILS_URL_FORMAT,
            mSharedPreferences.getString(context.getString(R.string.KEY_DOMAIN_NAME), null),
            mSharedPreferences.getString(context.getString(R.string.KEY_TENANT), null),
            mSharedPreferences.getString(context.getString(R.string.KEY_PROPERTY_ID), null));

    }

    /**
     * Reads only the lastName, firstName, departureDate and confirmationId entries of the map; any
     * other entries are ignored.
     */
    public String getReservationWithCheckInDataURL(Context context, HashMap<String, String> checkIndetails) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        // The check-in values are URL-encoded, so a name containing '&' or a space stays one
        // value. Keys that are absent from the map format as "null".
        return String.format(GET_RESERVATION_WITH_CHECK_IN_DATA_URL_FORMAT,
                mSharedPreferences.getString(context.getString(R.string.KEY_DOMAIN_NAME), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_TENANT), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_PROPERTY_ID), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_GUID), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_IS_JOINER), null).equals(context.getString(R.string.KEY_YES)) ? "true" : "false",
                Uri.encode(checkIndetails.get("lastName")),
                Uri.encode(checkIndetails.get("firstName")),
                Uri.encode(checkIndetails.get("departureDate")),
                Uri.encode(checkIndetails.get("confirmationId")));
    }

    /* ---------- SharedPreferences Read Methods ---------- */
    public boolean hasGUID(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }
        // True only for a stored non-empty GUID. A missing key and a stored "" both count as
        // having no GUID.
        String guId = mSharedPreferences.getString(context.getString(R.string.KEY_GUID), null);
        return !(guId == null || guId.equals(""));
    }

    public boolean hasHeaders(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }
        // The result depends only on the stored API username being non-null and non-empty.
        String username = mSharedPreferences.getString(context.getString(R.string.KEY_API_USERNAME), null);
        return !(username == null || username.equals(""));
    }

    /**
     * Only loads the preferences handle; it reads and writes nothing else.
     */
    public void saveMsgConstants(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns the configured value for constKey, or constKey itself when there is no such entry.
     * Example: with stored JSON {"a":"x"}, a lookup of "a" gives "x" and a lookup of "b" gives
     * "b".
     */
    public String getConfigConstants(Context context, String constKey) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        // The JSON is read and parsed again on every call, so a new value saved under
        // KEY_CONFIG_CONSTANTS is seen at once.
        String jsonString = mSharedPreferences.getString(context.getString(R.string.KEY_CONFIG_CONSTANTS), null);
        // The anonymous TypeToken subclass keeps the generic HashMap<String, String> type at
        // runtime, so Gson builds a map of strings.
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        // While KEY_CONFIG_CONSTANTS is not saved, fromJson returns null and every key is unknown.
        HashMap<String,String> map = new Gson().fromJson(jsonString, type);
        if (map != null && map.containsKey(constKey)) {
            return map.get(constKey);
        } else {
            return constKey;
        }
    }

    /**
     * Same lookup as getConfigConstants, but a found value gets a "#" prefix to form a colour
     * string. Example: a stored "1A2B3C" becomes "#1A2B3C". A missing key returns constKey without
     * the prefix.
     */
    public String getColorConstants(Context context, String constKey) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        String jsonString = mSharedPreferences.getString(context.getString(R.string.KEY_CONFIG_CONSTANTS), null);
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        HashMap<String,String> map = new Gson().fromJson(jsonString, type);
        if (map.containsKey(constKey)) {
            return "#" + map.get(constKey);
        } else {
            return constKey;
        }
    }

    /**
     * Returns " v" plus the package versionCode, so versionCode 12 gives " v12". That happens only
     * when KEY_ShowAppVersion is stored and equals KEY_YES, ignoring case. Otherwise, or when the
     * package lookup fails, it returns an empty string.
     */
    public String getAppVersion(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        // The contains check runs first, so the getString below only runs for a key that is
        // present.
        if(mSharedPreferences.contains(context.getString(R.string.KEY_ShowAppVersion))) {
            if (mSharedPreferences.getString(context.getString(R.string.KEY_ShowAppVersion), null).equalsIgnoreCase(context.getString(R.string.KEY_YES)))
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    return " v" + packageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {

                }
        }
        return "";
    }

    public String getPushNotificationId(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        // When no ID has been stored the method returns "" instead of null.
        if(mSharedPreferences.contains(context.getString(R.string.KEY_PUSH_NOTIFICATION_ID)))
            return mSharedPreferences.getString(context.getString(R.string.KEY_PUSH_NOTIFICATION_ID), null);

        return "";
    }

    /**
     * Lets callers tell a real configured value apart from getConfigConstants' fallback, which
     * returns the key itself when the entry is absent.
     */
    public boolean isConfigConstantsContains(Context context, String constKey) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        String jsonString = mSharedPreferences.getString(context.getString(R.string.KEY_CONFIG_CONSTANTS), null);
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        HashMap<String,String> map = new Gson().fromJson(jsonString, type);
        return map.containsKey(constKey);
    }

    /**
     * Starts a download only when there is neither an in-memory bitmap nor a stored copy;
     * otherwise it returns at once. It does not wait for the download, so the image shows up only
     * on a later getCardImage call.
     */
    public void saveCardImage(final Context context){
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        if(bitmapCardImage==null && mSharedPreferences.contains(context.getString(R.string.KEY_CARD_IMAGE_NSDATA)) == false) {
          // Each download gets its own HandlerThread, which quits once the download has run.
          HandlerThread handlerThread= new HandlerThread("URLConnection");
          handlerThread.start();
          // The Handler is bound to the new thread's Looper, so the posted Runnable and its
          // network I/O run there rather than on the caller's thread.
          Handler handler = new Handler(handlerThread.getLooper());
          handler.post(
            new Runnable(){
              @Override
              public void run(){
                try {
                  // The address is the URL_CARD_IMAGE config value with the stored blob token
                  // appended as the query string after "?".
                  String url = getConfigConstants(context, context.getString(R.string.URL_CARD_IMAGE))+"?"+mSharedPreferences.getString(context.getString(R.string.KEY_BLOB_TOKEN), null);
                  HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                  connection.setDoInput(true);
                  connection.connect();
                  InputStream input = connection.getInputStream();
                  // The field is assigned before the null check. A failed decode therefore leaves
                  // it null, and the next getCardImage call with no stored copy starts another
                  // download.
                  bitmapCardImage =  BitmapFactory.decodeStream(input);
                  connection.disconnect();
                  if(bitmapCardImage == null){
                    // Throwing here sends an undecodable response into the same catch as network
                    // errors, so nothing is saved.
                    throw new IOException("Not a decodable image");
                  }
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  // The image is re-encoded as JPEG at quality 100 and stored as Base64 text,
                  // because SharedPreferences holds strings, not bytes.
                  bitmapCardImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                  byte[] byteArrayImage = baos.toByteArray();
                  String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                  // commit blocks until the write is done, which happens on the download thread.
                  // Once the key exists, later saveCardImage calls skip the download.
                  mSharedPreferences.edit().putString(context.getString(R.string.KEY_CARD_IMAGE_NSDATA), encodedImage).commit();
                }catch(IOException e){
                  Log.w( "IOException", String.valueOf( e.getMessage() ) );
                  Log.d( "IOException stackTrace", Log.getStackTraceString( e ) );
                }
              }
            }
          );
          handlerThread.quitSafely();
        }
    }

    /**
     * Resolves the image in three steps. It returns the in-memory bitmap if present, and otherwise
     * decodes the stored Base64 copy and caches it in the field. If neither exists, it starts a
     * background download and returns the bundled default image for now.
     */
    public Bitmap getCardImage(final Context context){
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        //checking bitmap image var
        if(bitmapCardImage == null){
            if(mSharedPreferences.contains(context.getString(R.string.KEY_CARD_IMAGE_NSDATA))){
                String encodedImage = mSharedPreferences.getString(context.getString(R.string.KEY_CARD_IMAGE_NSDATA), null);
                byte[] byteArrayImage = Base64.decode(encodedImage, Base64.DEFAULT);
                // Caching the decoded bitmap means later calls skip both Base64 decoding and image
                // decoding.
                bitmapCardImage = BitmapFactory.decodeByteArray(byteArrayImage, 0, byteArrayImage.length);
                return bitmapCardImage;
            }else{
                // This call returns before the download finishes, so the default image below is
                // what this caller gets.
                saveCardImage(context);
                // exiting function as no data is present
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_image);
            }
        }else{
            return bitmapCardImage;
        }
    }

    /**
     * Works like saveCardImage, but for the detail image, with its own config URL entry and
     * preference key. The two downloads use separate threads and do not wait for each other.
     */
    public void saveCardDetailImage(final Context context){
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        if(bitmapCardDetailImage==null && mSharedPreferences.contains(context.getString(R.string.KEY_CARD_DETAIL_IMAGE_NSDATA)) == false) {
          HandlerThread handlerThread= new HandlerThread("URLConnection");
          handlerThread.start();
          Handler handler = new Handler(handlerThread.getLooper());
          handler.post(
            new Runnable(){
              @Override
              public void run(){
                try {
                  // The address is the URL_CARD_DETAIL_IMAGE config value plus "?" and the same
                  // stored blob token that the card image uses.
                  String url = getConfigConstants(context, context.getString(R.string.URL_CARD_DETAIL_IMAGE))+"?"+mSharedPreferences.getString(context.getString(R.string.KEY_BLOB_TOKEN), null);
                  HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                  connection.setDoInput(true);
                  connection.connect();
                  InputStream input = connection.getInputStream();
                  // As with the card image, a failed decode leaves the field null, so a later
                  // getCardDetailImage call can start another download.
                  bitmapCardDetailImage =  BitmapFactory.decodeStream(input);
                  connection.disconnect();
                  if(bitmapCardDetailImage == null){
                    throw new IOException("Not a decodable image");
                  }
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  bitmapCardDetailImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                  byte[] byteArrayImage = baos.toByteArray();
                  String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                  // Saving under the detail key is what stops later saveCardDetailImage calls from
                  // downloading again.
                  mSharedPreferences.edit().putString(context.getString(R.string.KEY_CARD_DETAIL_IMAGE_NSDATA), encodedImage).commit();
                }catch(IOException e){
                  Log.w( "IOException", String.valueOf( e.getMessage() ) );
                  Log.d( "IOException stackTrace", Log.getStackTraceString( e ) );
                }
              }
            }
          );
          handlerThread.quitSafely();
        }
    }

    /**
     * Resolves the detail image like getCardImage does, and falls back to the same bundled default
     * drawable.
     */
    public Bitmap getCardDetailImage(final Context context){
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        //checking bitmap image var
        if(bitmapCardDetailImage == null){
            if(mSharedPreferences.contains(context.getString(R.string.KEY_CARD_DETAIL_IMAGE_NSDATA))){
                String encodedImage = mSharedPreferences.getString(context.getString(R.string.KEY_CARD_DETAIL_IMAGE_NSDATA), null);
                byte[] byteArrayImage = Base64.decode(encodedImage, Base64.DEFAULT);
                // The decoded detail image is cached in its field, so later calls return it
                // without reading preferences.
                bitmapCardDetailImage = BitmapFactory.decodeByteArray(byteArrayImage, 0, byteArrayImage.length);
                return bitmapCardDetailImage;
            }else{
                saveCardDetailImage(context);
                // exiting function as no data is present
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_image);
            }
        }else{
            return bitmapCardDetailImage;
        }
    }

    //resizing bitmap using scale factors
    public Bitmap getResizedBitmap(Bitmap image, int new_height, int new_width) {
        // Note that the parameters give the height before the width. Example: a 400x200 image with
        // new_height 100 and new_width 200 gets scaleWidth 200/400=0.5 and scaleHeight
        // 100/200=0.5, which yields a 200x100 bitmap.
        int width = image.getWidth();
        int height = image.getHeight();
        // The float cast prevents integer division, which would give 0 for any reduction in size,
        // such as 200/400.
        float scaleWidth = ((float) new_width) / width;
        float scaleHeight = ((float) new_height) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    //returns joiner details url
    public String getUpdateJoinerDetailsURL(Context context) {
        // Builds the reservation update URL used for joiner details; the source slot is filled
        // from the KEY_SOURCE preference.
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        return String.format(UPDATE_RESERVATION_DETAILS,
                mSharedPreferences.getString(context.getString(R.string.KEY_DOMAIN_NAME), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_TENANT), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_PROPERTY_ID), null),
                mSharedPreferences.getString(context.getString(R.string.KEY_SOURCE), null));
    }

    //returns deep link url for joiner
    public String generateDeepLinkUrl(Context context, String firstName, String lastName) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        }

        // The stored GUID fills the guId query value, and the firstName and lastName arguments are
        // inserted as passed.
        return String.format(CREATE_DEEP_LINK_FOR_JOINER,
            mSharedPreferences.getString(context.getString(R.string.KEY_DOMAIN_NAME), null),
            mSharedPreferences.getString(context.getString(R.string.KEY_TENANT), null),
            mSharedPreferences.getString(context.getString(R.string.KEY_PROPERTY_ID), null),
            mSharedPreferences.getString(context.getString(R.string.KEY_GUID), null), firstName, lastName);
    }
}
