/*
 * Adapts the Telmerex mobile SDK to the KeyHandler contract. One handler is cached per keystore
 * id; it lazily starts a manager with the keystore's wallet credentials and subscribes itself to
 * every SDK event kind. Register, synchronize and unregister each queue their caller's listener
 * and return; the matching backend event later polls that listener and reports success or code
 * 509, while a second call during a pending one fails with 508. An unlock finds the file whose hex
 * id equals the key's identifier, activates it as project default, marks the attempt STARTED and
 * starts a 40 s timeout. Reader events then carry it on: a connect sets LOCK_FOUND, a file read
 * sends an LC message, and the lock's reply is evaluated on the main thread into SUCCEEDED or
 * REJECTED, with every outcome logged as an unlock event.
 */
package com.dortanex.sdk.keystore.kaba;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileMetaValueType;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.dortanex.sdk.DortanexException;
import com.dortanex.sdk.domain.Device;
import com.dortanex.sdk.internal.Utils;
import com.dortanex.sdk.keystore.AbstractUnlockHandler;
import com.dortanex.sdk.keystore.KeyHandler;
import com.dortanex.sdk.keystore.LocalKey;
import com.dortanex.sdk.keystore.UnlockResult;
import com.dortanex.sdk.keystore.UnlockState;
import com.dortanex.zdk.Key;
import com.dortanex.zdk.ZDKErrorType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Implementing all six Telmerex listener interfaces lets registerListeners subscribe this one
 * instance for every event kind, so backend and reader callbacks all act on the same listener
 * queues and unlock state.
 */
public class KabaKeyHandler
    extends AbstractUnlockHandler
    implements KeyHandler, TelmerexMobileSdkRegistrationEventListener, TelmerexMobileSdkSynchronizeEventListener,
               TelmerexMobileSdkEventListener, TelmerexMobileSdkPasswordEventListener, TelmerexNeonFileEventListenerV2,
               TelmerexReaderEventListenerV2 {
    /**
     * Metadata key on a Telmerex file holding the check-in time as text in yyyy-MM-dd HH:mm:ss
     * form, which getKeys reformats into dtstart; CHECKOUT_DATE feeds dtend the same way.
     */
    public static final String CHECKIN_DATE = "CheckinDate";

    public static final String CHECKOUT_DATE = "CheckoutDate";

    public static final String FAILED_TO_SEND_MESSAGE_TO_LOCK_ERROR_MESSAGE =
        "Failed to send message to lock. Error message: ";

    public static final String SYNCHRONIZATION_IS_ONGOING_PLEASE_RETRY_LATER =
        "Synchronization is ongoing. Please retry later";

    public static final String BLE_COMMUNICATION_WITH_LOCK_FAILED = "BLE communication with lock failed.";

    /**
     * Tick interval of the unlock timeout timer; the timer's total length is set separately in
     * startTimer, and its ticks do no work.
     */
    public static final long COUNTDOWN_MILLIS = 1000;

    /**
     * The setting (Java system property) naming the Telmerex backend the SDK connects to.
     */
    public static final String TELMEREX_SERVER_SETTING = "telmerex.server";

    private static final String KEY_ZUID = "UID";

    /**
     * One handler per keystore id, shared across createKeyHandler calls; finalize drops a handler
     * from it by value.
     */
    private static final ConcurrentMap<Long, KabaKeyHandler> instantiatedKeyHandlers = new ConcurrentHashMap<>();

    private static final String SOMETHING_IS_WRONG_WITH_THE_TELMEREX_PERSISTENT_STORE_FOR_DORMAKABA_MOBILE_KEYS =
        "Something is wrong with the Telmerex PersistentStore for dormakaba mobile keys";

    private static final String COULDN_T_SYNCHRONIZE_TELMEREX_KEYSTORE_MESSAGE =
        "Couldn't synchronize Telmerex keystore. Message: ";

    private static final String ERROR_MSG_KEYSTORE_NOT_SETUP =
        "dormakaba/telmerex Keystore has already not been setup and registered. Consider register.";

    private static final String ERROR_MSG_KEYSTORE_ALREADY_SETUP =
        "dormakaba/telmerex Keystore has already been setup and registered. Consider unregister.";

    private static final String TAG = KabaKeyHandler.class.getName();

    /**
     * Each queue holds the caller waiting for the matching backend event: the operation refuses a
     * new caller with 508 while its queue is non-empty, and the event handler polls the head to
     * report the outcome, which empties the queue again.
     */
    private final ConcurrentLinkedQueue<OnSynchronizeListener> synchronizeListeners = new ConcurrentLinkedQueue<>();

    private final ConcurrentLinkedQueue<KabaUnlockCallable> unlockReceivers = new ConcurrentLinkedQueue<>();

    private final ConcurrentLinkedQueue<OnRegisterListener> registrationListeners = new ConcurrentLinkedQueue<>();

    private final ConcurrentLinkedQueue<OnUnregisterListener> unregistrationListeners = new ConcurrentLinkedQueue<>();

    /**
     * Read by getKeys: null or false keeps only files carrying UID metadata, TRUE keeps every
     * file, and the value is copied onto each LocalKey as-is.
     */
    public Boolean isAmbiance;

    /**
     * Listener, key and result of the unlock attempt being tracked; the private unlock replaces
     * all three at each attempt, and later reader events, the timeout and failingUnlock write into
     * or report through them.
     */
    private Key.OnUnlockListener listener = null;

    private com.dortanex.sdk.domain.Key.Data key = null;

    private final KabaConfiguration configuration;

    private final Context context;

    /**
     * Set only by getTelmerexMobileSdkManager; while it is null, getKeys returns an empty list and
     * isRegistered returns false.
     */
    private TelmerexMobileSdkManager telmerexMobileSdkManager;

    private UnlockResult unlockResult;

    /**
     * Timeout for the current unlock; startTimer cancels any earlier one before creating a new
     * one, and a lock connect, a lock reply or an SDK failure during unlock cancels it.
     */
    private CountDownTimer timer = null;

    private KabaKeyHandler(@NonNull Context context, @NonNull com.dortanex.sdk.domain.Key.Store keystore) {
        super();
        this.context = context;
        // The configuration is copied out of the keystore once here; since handlers are cached by
        // keystore id, later changes to that keystore's fields do not reach an existing handler.
        this.configuration = new KabaConfiguration(
            keystore.getKabaWalletId(),
            keystore.getRegistrationDeviceId(),
            keystore.getRegistrationCode(),
            keystore.getRegistrationUrl(),
            keystore.getKabaWalletUser(),
            keystore.getKabaWalletPassword()
        );
    }

    public static void createKeyHandler(
        @NonNull Context context,
        @NonNull com.dortanex.sdk.domain.Key.Store keystore,
        @NonNull Function1<? super KeyHandler, Unit> keyHandlerCallback
    ) {
        // The handler is obtained before the Telmerex manager is touched, so a cached handler is
        // reused even when the manager start below throws.
        KabaKeyHandler kabaKeyHandler = instantiateKeyHandler(context, keystore);
        // The manager is started here only when not already started, and the callback runs
        // synchronously on success. The started manager is not stored in the handler's field, so
        // the handler's listeners are not subscribed until a later call reaches
        // getTelmerexMobileSdkManager.
        try {
            TelmerexMobileSdkManager manager = TelmerexMobileSdkManagerFactory.getInstance(context);
            if (!manager.isStarted()) {
                String version = manager.getVersion();
                String msg = "Telmerex SDK version " + version;
                KabaConfiguration config = kabaKeyHandler.getConfiguration();
                // The wallet id is kept as a string in the configuration and must parse as a long
                // here, otherwise NumberFormatException escapes instead of DortanexException.
                manager.start(
                    Long.parseLong(config.walletId()),
                    System.getProperty(TELMEREX_SERVER_SETTING),
                    config.user(),
                    config.password()
                );
            }
            // Project addressing mode is set on every call, whether or not the manager was started
            // just now.
            manager.setLcProjectAddressingMode(true);
            keyHandlerCallback.invoke(kabaKeyHandler);
        } catch (TelmerexMobileSdkException exception) {
            // Only Telmerex SDK failures are wrapped as KEYSTORE_SETUP_ERROR; the callback is not
            // invoked in that case.
            throw new DortanexException(
                ZDKErrorType.KEYSTORE_SETUP_ERROR.getCode(),
                "Failed to create Telmerex / Kaba key manager",
                exception
            );
        }
    }

    /**
     * Renders bytes as uppercase hex, two digits each; %02X on a negative byte prints its unsigned
     * value, so {0x0A, (byte) 0xFF} becomes "0AFF". Null data gives an empty string instead of
     * throwing. This form is what both unlock methods compare file ids in and what getKeys stores
     * as the key identifier.
     */
    private String dataToByteString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : data) {
            stringBuilder.append(String.format("%02X", b));
        }
        return stringBuilder.toString();
    }

    /**
     * Deactivates every file the manager holds; the first SDK failure ends the loop, so files
     * after it are left as they were.
     */
    private void deactivateAllCards() {
        try {
            for (TelmerexNeonFile telmerexNeonFile: telmerexMobileSdkManager.getAllFiles()) {
                telmerexMobileSdkManager.deactivateFile(telmerexNeonFile);
            }
        } catch (TelmerexMobileSdkException exception) {
            exception.printStackTrace();
        }
    }

    private static void deleteKabaKeyHandler(@NonNull KabaKeyHandler handler) {
        // Removes one entry whose value is this handler, whatever keystore id it was stored under.
        instantiatedKeyHandlers.values().remove(handler);
    }

    /**
     * Builds the metric from the lock reply and posts the result handling to the main looper, so
     * the unlock listener is called on the main thread whichever thread delivered the reader
     * event.
     */
    private void evaluateUnlock(byte[] data) {
        BleDataHandler bleDataHandler = new BleDataHandler(data);

        com.dortanex.sdk.domain.Key.UnlockLogEvent.Metric metric = new com.dortanex.sdk.domain.Key.UnlockLogEvent.Metric();
        metric.setBatteryStatus(bleDataHandler.getBatteryStatus());
        metric.setBatteryVoltage(bleDataHandler.getBatteryVoltage());
        metric.setErrorCode(bleDataHandler.getErrorCode());

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> successfullyCommunicatedWithLock(metric, bleDataHandler.isAccessGranted()));
    }

    /**
     * Requires an unlock to have been started, since it writes into unlockResult and calls
     * listener, both set by unlock.
     */
    private void failingUnlock(String errorMessage, int nativeErrorCode) {
        unlockResult.setTimestamp(System.currentTimeMillis());
        // The native code passes through translateNativeErrorCodeToDortanexErrorCode, and the
        // listener is given the error type derived from that translated code, not from the native
        // one.
        unlockResult.setErrorCode(translateNativeErrorCodeToDortanexErrorCode(nativeErrorCode));
        unlockResult.setErrorMessage(errorMessage);
        unlockResult.setUnlockState(UnlockState.FAILED);
        listener.onUnlockFailed(getErrorTypeFromErrorCode(unlockResult.getErrorCode()));
        logUnlockAttempt(createUnlockLogEvent(unlockResult, key));
    }

    @NonNull
    private KabaConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Prefers the status reason's error code, falls back to the status error value, and gives 0
     * when the status is null or has neither part; getErrorMessageFromException picks in the same
     * order between the reason description and the error name, else an empty message.
     */
    private int getErrorCodeFromException(
            @NonNull TelmerexMobileSdkException exception
    ) {
        int errorCode = 0;
        if(exception.getStatus() != null && exception.getStatus().getReason() != null) {
            errorCode = exception.getStatus().getReason().getErrorCode();
        } else if(exception.getStatus() != null && exception.getStatus().getError() != null) {
            errorCode = exception.getStatus().getError().getValue();
        }

        return errorCode;
    }

    private String getErrorMessageFromException(
            @NonNull TelmerexMobileSdkException exception
    ) {
        String message = "";
        if(exception.getStatus() != null && exception.getStatus().getReason() != null) {
            message = exception.getStatus().getReason().getErrorDescription();
        }else if(exception.getStatus() != null && exception.getStatus().getError() != null) {
            message = exception.getStatus().getError().name();
        }
        return message;
    }

    /**
     * Synchronized so concurrent callers build and start the manager at most once per handler;
     * once set, the field is never reassigned, and later calls return it directly.
     */
    private synchronized TelmerexMobileSdkManager getTelmerexMobileSdkManager(
        @NonNull Context context) throws TelmerexMobileSdkException {
        if (telmerexMobileSdkManager == null) {
            telmerexMobileSdkManager = TelmerexMobileSdkManagerFactory.getInstance(context);
            registerListeners();
            // The field is assigned before registerListeners and start run, so if either throws,
            // later calls find it non-null and return it without trying to start again.
            telmerexMobileSdkManager.start(
                Long.parseLong(getConfiguration().walletId()),
                System.getProperty(TELMEREX_SERVER_SETTING),
                getConfiguration().user(),
                getConfiguration().password()
            );
            telmerexMobileSdkManager.setLcProjectAddressingMode(true);
        }
        return telmerexMobileSdkManager;
    }

    @NonNull
    private static KabaKeyHandler instantiateKeyHandler(
        @NonNull Context context,
        @NonNull com.dortanex.sdk.domain.Key.Store keystore
    ) {
        KabaKeyHandler keyHandler = null;

        // A cached handler keeps the context and configuration it was first built with; the
        // arguments of later calls for the same id are then ignored.
        if (instantiatedKeyHandlers.containsKey(keystore.getId())) {
            keyHandler = instantiatedKeyHandlers.get(keystore.getId());
        }

        if (keyHandler == null) {
            keyHandler = new KabaKeyHandler(context, keystore);
            instantiatedKeyHandlers.put(keystore.getId(), keyHandler);
        }

        return keyHandler;
    }

    /**
     * Each getter runs inside the try so that any property that throws, such as getFileState
     * returning null before toString, is caught and logged once instead of escaping to the caller.
     */
    private void logFile(TelmerexNeonFile telmerexNeonFile) {
        if (telmerexNeonFile == null) {
            return;
        }
        try {
            String description = "getDescription = " + telmerexNeonFile.getDescription();
            String hasFileId = "hasFileId = " + telmerexNeonFile.hasFileId();
            String mobileAppDefault = "isMobileAppDefault = " + telmerexNeonFile.isMobileAppDefault();
            String displayName = "getDisplayName = " + telmerexNeonFile.getDisplayName();
            String fileDefinitionName = "getFileDefinitionName = " + telmerexNeonFile.getFileDefinitionName();
            String activated = "isActivated = " + telmerexNeonFile.isActivated();
            String lcProjectDefault = "isLcProjectDefault = " + telmerexNeonFile.isLcProjectDefault();
            String containsVcp = "containsVcp = " + telmerexNeonFile.containsVcp();
            String fileState = "getFileState = " + telmerexNeonFile.getFileState().toString();
            String lcProjectId = "getLcProjectId = " + telmerexNeonFile.getLcProjectId();
            String iconData = "getIconData = " + telmerexNeonFile.getIconData();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get TelmerexNeonFile properties: " + e.toString());
        }
    }

    /**
     * Returns at once while the manager field is still unset; getter failures are caught and
     * logged the same way as in logFile.
     */
    private void logSdkManagerState() {
        if (telmerexMobileSdkManager == null) {
            return;
        }
        try {
            String version = "getVersion = " + telmerexMobileSdkManager.getVersion();
            String registered = "isRegisteredToBackend = " + telmerexMobileSdkManager.isRegisteredToBackend();
            String bleRole = "getCurrentBleRole = " + telmerexMobileSdkManager.getCurrentBleRole().toString();
            String bleOutputPower = "getBleOutputPower = " + telmerexMobileSdkManager.getBleOutputPower().toString();
            String rssiThreshold = "getBleRssiConnectionThreshold = " + telmerexMobileSdkManager.getBleRssiConnectionThreshold();
            String addressingMode = "getLcProjectAddressingMode = " + telmerexMobileSdkManager.getLcProjectAddressingMode();
            String messagesForBackend = "getNumberOfLcMessagesForBackend = " + telmerexMobileSdkManager.getNumberOfLcMessagesForBackend();
            String certificatePinning = "isCertificatePinningEnabled = " + telmerexMobileSdkManager.isCertificatePinningEnabled();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get TelmerexMobileSdkManager properties: " + e.toString());
        }
    }

    /**
     * Subscribes this handler to all six Telmerex event kinds; getTelmerexMobileSdkManager calls
     * it before starting the manager.
     */
    private void registerListeners() throws TelmerexMobileSdkException {
        telmerexMobileSdkManager.registerForFileEvents(this);
        telmerexMobileSdkManager.registerForPasswordEvents(this);
        telmerexMobileSdkManager.registerForReaderEvents(this);
        telmerexMobileSdkManager.registerForRegistrationEvents(this);
        telmerexMobileSdkManager.registerForSdkEvents(this);
        telmerexMobileSdkManager.registerForSynchronizeEvents(this);
    }


    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        // 10 * 4000 gives a 40000 ms (40 s) timeout, ticking every COUNTDOWN_MILLIS with nothing
        // done on each tick.
        timer = new CountDownTimer(10 * 4000, COUNTDOWN_MILLIS) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Only an attempt still in STARTED times out: a connect moves it to LOCK_FOUND and
                // a finished attempt holds another state, so the timeout never overwrites or
                // re-reports them. Code 504 is set directly here, not through the native-code
                // translation.
                if(unlockResult.getUnlockState() == UnlockState.STARTED) {
                    unlockResult.setTimestamp(System.currentTimeMillis());
                    unlockResult.setUnlockState(UnlockState.TIMEOUT);
                    unlockResult.setErrorCode(504);
                    unlockResult.setErrorMessage("Please use the lock");
                    String errorMessage = unlockResult.getErrorMessage();
                    listener.onUnlockFailed(getErrorTypeFromErrorCode(unlockResult.getErrorCode()));
                    logUnlockAttempt(createUnlockLogEvent(unlockResult, key));
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread through evaluateUnlock. Cancels the timeout and stores the metric,
     * then sets SUCCEEDED with a battery summary as message or REJECTED with code 518, and logs
     * the attempt in either case.
     */
    private void successfullyCommunicatedWithLock(com.dortanex.sdk.domain.Key.UnlockLogEvent.Metric metric, boolean accessGranted) {
        if(timer != null ) {
            timer.cancel();
        }
        unlockResult.setMetric(metric);
        if (accessGranted) {
            unlockResult.setUnlockState(UnlockState.SUCCEEDED);
            unlockResult.setTimestamp(System.currentTimeMillis());
            unlockResult.setErrorMessage(
                String.format(
                    "Access granted, battery status: %s, battery voltage: %s",
                    metric.getBatteryStatus(),
                    metric.getBatteryVoltage()
                )
            );
            listener.onUnlock();
        } else {
            unlockResult.setTimestamp(System.currentTimeMillis());
            unlockResult.setErrorCode(518);
            unlockResult.setErrorMessage("The unlock was actively rejected by the dorma kaba lock");
            unlockResult.setUnlockState(UnlockState.REJECTED);
            listener.onUnlockFailed(getErrorTypeFromErrorCode(unlockResult.getErrorCode()));  
        }
        logUnlockAttempt(createUnlockLogEvent(unlockResult, key));
    }

    /**
     * Each branch, including the fallback, returns 505, so every native code maps to 505;
     * ACTIVATE_FILE_FAILED and GENERAL_ERROR give the same result as any other value.
     */
    private int translateNativeErrorCodeToDortanexErrorCode(int errorCode) {
        if (TelmerexMobileSdkError.ACTIVATE_FILE_FAILED.getValue() == errorCode) {
            return 505;
        }
        if (TelmerexMobileSdkError.GENERAL_ERROR.getValue() == errorCode) {
            return 505;
        } else {
            return 505;
        }
    }

    /**
     * Undoes the six subscriptions made by registerListeners.
     */
    private void unregisterListeners() {
        telmerexMobileSdkManager.unregisterForFileEvents(this);
        telmerexMobileSdkManager.unregisterForPasswordEvents(this);
        telmerexMobileSdkManager.unregisterForReaderEvents(this);
        telmerexMobileSdkManager.unregisterForRegistrationEvents(this);
        telmerexMobileSdkManager.unregisterForSdkEvents(this);
        telmerexMobileSdkManager.unregisterForSynchronizeEvents(this);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // Cards are deactivated only when this handler had set up its manager; the handler is then
        // dropped from the cache either way.
        if (telmerexMobileSdkManager != null) {
            this.deactivateAllCards();
        }
        deleteKabaKeyHandler(this);
    }

    //<editor-fold desc="NativeTelmerexMobileSDKListener">

    @Override
    public void backendFileChangedEvent(
            @NonNull TelmerexNeonFile telmerexNeonFile) {
        String msg = "Telmerex file i.e a key has changed. We should resync Northwind backend. Key id file id " + telmerexNeonFile;
    }

    @Override
    public void backendRegistrationFinishedDoneEvent(
            @NonNull TelmerexMobileSdkStatus telmerexMobileSdkStatus) {
        // Completes the flow begun in register: the head of registrationListeners is the listener
        // register queued, and poll removes it so a new registration can begin. A failure reads
        // the status reason's description for the message.
        if (telmerexMobileSdkStatus.isSuccess()) {
            registrationListeners.poll().onSuccess();
        } else {
            registrationListeners.poll().onFailure(509, telmerexMobileSdkStatus.getReason().getErrorDescription());
        }
    }


    @Override
    public void backendRegistrationStartDoneEvent(
            @NonNull TelmerexMobileSdkStatus telmerexMobileSdkStatus) {
        // First step of registration: a successful start sends the configured registration code,
        // and its outcome arrives later in backendRegistrationFinishedDoneEvent; a failed start
        // ends the registration here with 509.
        if (telmerexMobileSdkStatus.isSuccess()) {
            telmerexMobileSdkManager.register(getConfiguration().registrationCode());
        } else {
            registrationListeners.poll().onFailure(509, telmerexMobileSdkStatus.getReason().getErrorDescription());
        }
    }

    @Override
    public void backendRequestAddFileDoneEvent(
            @NonNull TelmerexMobileSdkStatus telmerexMobileSdkStatus) {
        String msg = "Telmerex file i.e a key has been added. We should resync Northwind backend. " +
                "Telmerex SDK status for this is " + telmerexMobileSdkStatus;

    }

    @Override
    public void backendRequestRemoveFileDoneEvent(
            @NonNull TelmerexMobileSdkStatus telmerexMobileSdkStatus) {
        String msg = "Telmerex file i.e a key has been removed. We should resync Northwind backend. " +
                "Telmerex SDK status for this is " + telmerexMobileSdkStatus;
    }

    @Override
    public void backendSynchronizeStartEvent() {

    }

    @Override
    public void backendSynchronizeDoneEvent(
            @NonNull TelmerexMobileSdkStatus telmerexMobileSdkStatus) {
        // Ends the call made by synchronize by polling its listener, which empties the queue so
        // synchronize accepts a new caller.
        if (telmerexMobileSdkStatus.isSuccess()) {
            synchronizeListeners.poll().onSuccess();
        } else {
            synchronizeListeners.poll().onFailure(509, telmerexMobileSdkStatus.getReason().getErrorDescription());
        }
    }

    @Override
    public void backendUnregisterDoneEvent(
            @NonNull TelmerexMobileSdkStatus telmerexMobileSdkStatus) {
        // Ends the call made by unregister the same way, polling its queued listener with success
        // or 509.
        if (telmerexMobileSdkStatus.isSuccess()) {
            unregistrationListeners.poll().onSuccess();
        } else {
            unregistrationListeners.poll().onFailure(509, telmerexMobileSdkStatus.getReason().getErrorDescription());
        }
    }

    @Override
    public void readerAddedLcMessageEvent(
            int messageCount,
            @NonNull RfInterface rfInterface) {
    }

    @Override
    public void readerConnectEvent(
            long rfId,
            @NonNull TelmerexMobileSdkFileAddressingMode addressingMode,
            int maxTransceiveTimeMs,
            @NonNull RfInterface rfInterface) {
        String msg = "LC connect event, event identifier : " + rfId + " addressing mode: " +
                 addressingMode + " telmerex read chip: " + maxTransceiveTimeMs + "on interface: " + rfInterface;
        // A reader may connect to a file left active before any unlock was started on this handler.
        if (unlockResult == null) {
            return;
        }
        // LOCK_FOUND takes the attempt out of STARTED, so the timeout could no longer report it
        // even if it fired; the timer is cancelled as well.
        unlockResult.setUnlockState(UnlockState.LOCK_FOUND);
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void readerLcMessageEvent(byte[] data, @NonNull LcMessageMode lcMessageMode,
            @NonNull RfInterface rfInterface) {
        String msg = "LC message event, data: " + dataToByteString(data) + " mode: " + lcMessageMode + " on interface " + rfInterface;
        // The lock's reply to the message sent in readerReadFileEvent; evaluateUnlock turns it
        // into the final SUCCEEDED or REJECTED result.
        evaluateUnlock(data);
    }

    @Override
    public void readerLcMessagePollingEvent(@NonNull LcMessageMode lcMessageMode, @NonNull RfInterface rfInterface) {
        String msg = "LC message polling event, mode: " + lcMessageMode + " on interface " + rfInterface;
    }

    @Override
    public void readerPasswordRequestEvent(byte[] data, @NonNull RfInterface rfInterface) {
        String msg = "Lock is requiring a password. WTF we should never end up here in a hospitality application. On interface " + rfInterface;
    }

    /**
     * When the lock reads the active file during an unlock, a three byte LC message is sent encrypted
     * and MACed with the file keys; the lock answers through readerLcMessageEvent.
     */
    @Override
    public void readerReadFileEvent(@NonNull TelmerexNeonFile telmerexFile, @NonNull RfInterface rfInterface) {
        // Without a started attempt there is no result to report into, so the read is ignored and
        // no message is sent.
        if (unlockResult == null) {
            return;
        }
        byte[] bytes = {
                (byte) 0x00,
                (byte) 0x01,
                (byte) 0x01
        };
        try {
            telmerexMobileSdkManager.sendLcMessage(bytes, LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, rfInterface);
        } catch (TelmerexMobileSdkException e) {
            // A send failure ends the attempt as FAILED through failingUnlock, using the code and
            // message picked from the exception's status.
            String errorMessage = getErrorMessageFromException(e);
            int errorCode = getErrorCodeFromException(e);
            Log.e(TAG, errorMessage, e);
            failingUnlock(errorMessage, errorCode);
        }
    }

    @Override
    public void readerReadSubFileEvent(
            @NonNull TelmerexNeonSubFile telmerexSubFile,
            @NonNull TelmerexNeonFile telmerexFile,
            @NonNull RfInterface rfInterface) {
    }

    @Override
    public void readerWriteFileEvent(@NonNull TelmerexNeonFile telmerexFile, @NonNull RfInterface rfInterface) {
        String msg = "Reader write Event on file  " + telmerexFile + " on interface " + rfInterface;
    }

    @Override
    public void readerWriteSubFileEvent(TelmerexNeonSubFile telmerexSubFile, TelmerexNeonFile telmerexFile,
            @NonNull RfInterface rfInterface) {
    }

    @Override
    public void sdkActivatedEvent(long eventIdentifier, @NonNull TelmerexMobileSdkFileAddressingMode addressingMode,
            @NonNull RfInterface rfInterface) {
        String msg = "Telmerex SDK activated with addressing mode " + addressingMode.name() + " for interface " + rfInterface.name();
    }

    @Override
    public void sdkDeactivatedEvent(long eventIdentifier, @NonNull TelmerexMobileSdkFileAddressingMode addressingMode,
            @NonNull RfInterface rfInterface) {
        String msg = "Telmerex SDK deactivated with addressing mode " + addressingMode.name() + " on interface " + rfInterface;
    }

    @Override
    public void sdkRfInterfaceChangeEvent(@NonNull RfInterface rfInterface, @NonNull RfInterfaceState rfInterfaceState) {
    }

    //</editor-fold>

    //<editor-fold desc="KeyHandler">

    @Override
    public List<LocalKey> getKeys() {
        // Maps each Telmerex file to a LocalKey with its metadata as JSON, hex file id and
        // reformatted stay dates; the list starts empty and is returned as-is while the manager
        // field is unset.
        List<LocalKey> keys = new ArrayList<>();
        if(telmerexMobileSdkManager == null) return keys;
        try {
            List<TelmerexNeonFile> telmerexNeonFiles = telmerexMobileSdkManager.getAllFiles();
            if(telmerexNeonFiles != null) {
                for(TelmerexNeonFile file: telmerexNeonFiles) {
                    LocalKey key = new LocalKey();

                    // The UID metadata links a Telmerex file to a Dortanex key.
                    if(file.getMetaData().containsKey(KEY_ZUID)) {
                        key.dortanex_key_zuid = file.getMetaDataStringValue(KEY_ZUID);
                    }

                    // Dump out all key properties into a simple map and convert metadata to JSON-string
                    Map<String, Object> metadata = new HashMap<>();
                    for(String name : file.getMetaData().keySet()) {
                        TelmerexNeonFileMetaValueType metaValueType = file.getMetaDataType(name);
                        if(metaValueType.equals(TelmerexNeonFileMetaValueType.stringValue)) {
                            metadata.put(name, file.getMetaDataStringValue(name));
                        } else if(metaValueType.equals(TelmerexNeonFileMetaValueType.longValue)) {
                            metadata.put(name, file.getMetaDataLongValue(name));
                        } else if(metaValueType.equals(TelmerexNeonFileMetaValueType.base64Value)) {
                            metadata.put(name, file.getMetaDataBase64BinaryValue(name));
                        } else {
                            // Other value types are skipped
                        }
                    }
                    key.dormakaba_ambiance = isAmbiance;
                    key.key_type = 1;
                    key.third_party_content = new Gson().toJson(metadata);
                    // The hex file id is what both unlock methods compare against to find this
                    // file again.
                    key.third_party_key_identifier = dataToByteString(file.getFileId());
                    // Both formatters use the device's default time zone, so parse then format
                    // copies the wall-clock fields unchanged and the trailing Z is literal text,
                    // not a conversion to UTC.
                    SimpleDateFormat telmerexDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US );
                    SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US );

                    try {
                        // If check-in is missing or fails to parse, check-out is not attempted and both stay
                        // unset.
                        key.dtstart = utcDateFormat.format(telmerexDateFormat.parse(file.getMetaDataStringValue(CHECKIN_DATE)));
                        key.dtend = utcDateFormat.format(telmerexDateFormat.parse(file.getMetaDataStringValue(CHECKOUT_DATE)));
                    } catch (ParseException | NullPointerException exception) {
                        String exceptionMsg = "Failed to parse valid to and valid from from Telmerex key data. " +
                            "Reason: " + exception.getMessage();
                        Log.e(TAG, exceptionMsg, exception);
                    }
                    // Only files carrying a UID are kept, unless this is an ambiance keystore
                    if(file.getMetaData().containsKey(KEY_ZUID) || Boolean.TRUE.equals(isAmbiance)) {
                        keys.add(key);
                    }

                }
            }
        } catch (TelmerexMobileSdkException e) {
            // An SDK failure is logged and the keys collected before it are returned.
            String msg = "Failed to retreive all Telmerex cards from keystore. Reason: " + e.getMessage();
            Log.e(TAG, msg, e);
        }
        return keys;
    }

    @Override
    public boolean isRegistered() {
        // Reports false when the manager field is unset or the SDK throws while checking
        // registration.
        if(telmerexMobileSdkManager != null) {
            try {
                return telmerexMobileSdkManager.isRegisteredToBackend();
            } catch (TelmerexMobileSdkException exception) {
                Log.e(TAG,
                    SOMETHING_IS_WRONG_WITH_THE_TELMEREX_PERSISTENT_STORE_FOR_DORMAKABA_MOBILE_KEYS,
                    exception);
            }
        }

        return false;
    }

    @Override
    public void register(@NonNull Context context, @NonNull OnRegisterListener onRegisterListener) {
        // A non-empty queue means an earlier registration has not finished, so this caller gets
        // 508 and nothing is queued.
        if(!registrationListeners.isEmpty()) {
            onRegisterListener.onFailure(508, "Registration is already ongoing");
        } else {
            try {
                // Queued before the manager is obtained so the backend event handlers find it at
                // the head; any exception below takes it back out and reports 509 with the
                // exception's message.
                registrationListeners.add(onRegisterListener);
                if(telmerexMobileSdkManager == null) {
                    getTelmerexMobileSdkManager(context);
                }
                if(!telmerexMobileSdkManager.isRegisteredToBackend()) {
                    telmerexMobileSdkManager.initiateRegistration(
                            getConfiguration().registrationDeviceId(),
                            Collections.singletonList(RfInterface.BLE),
                            LcConfirmationMethod.NONE);
                } else {
                    // Already registered: poll removes the listener just queued and reports
                    // success at once, without initiating a new registration.
                    registrationListeners.poll().onSuccess();
                }
            } catch (Exception e) {
                registrationListeners.remove(onRegisterListener);
                onRegisterListener.onFailure(509, e.getMessage());
            }
        }
    }

    @Override
    public void synchronize(@NonNull Context context, @NonNull OnSynchronizeListener onSynchronizeListener) {
        // Same one-at-a-time rule as register: a pending synchronization makes this call fail with
        // 508.
        if(!synchronizeListeners.isEmpty()) {
            onSynchronizeListener.onFailure(508, "Synchronizations of TELMEREX keystore is already ongoing ...");
            return;
        }
        try {
            if(telmerexMobileSdkManager == null) {
                getTelmerexMobileSdkManager(context);
            }
            synchronizeListeners.add(onSynchronizeListener);
            telmerexMobileSdkManager.synchronizeWithBackend();
        } catch (TelmerexMobileSdkException exception) {
            // poll removes the listener queued above; if getting the manager threw first, nothing
            // was queued and poll finds the queue empty.
            synchronizeListeners.poll();
            onSynchronizeListener.onFailure(509,
                COULDN_T_SYNCHRONIZE_TELMEREX_KEYSTORE_MESSAGE + exception.getMessage());
            Log.e(TAG,
                COULDN_T_SYNCHRONIZE_TELMEREX_KEYSTORE_MESSAGE + exception.getMessage(),
                exception);
        }
    }

    /**
     * Activates and makes default the file whose hex id equals fileId, or fails the callable when no
     * file has that id; it does not set the listener, result or timer used by the BLE result path.
     */
    public void unlock(String fileId, KabaUnlockCallable listener) {
        try {
            // Uses the manager field directly, so it must already have been set by a call through
            // getTelmerexMobileSdkManager.
            List<TelmerexNeonFile> telmerexNeonFiles = telmerexMobileSdkManager.getAllFiles();
            String msg = "DEBUG_TELMEREX_GET_ALL_WALLET_APPLICATIONS Card count: " + telmerexNeonFiles.size();
            boolean found = false;
            if(Utils.notEmpty(telmerexNeonFiles)) {
              // The loop does not stop at the first match, so every file with this hex id is
              // activated and set as default.
              for (TelmerexNeonFile telmerexNeonFile : telmerexNeonFiles) {
                  String hexFileId = dataToByteString(telmerexNeonFile.getFileId());
                  if(hexFileId.equals(fileId)) {
                      found = true;
                      if(!telmerexMobileSdkManager.getLcProjectAddressingMode()) {
                          telmerexMobileSdkManager.setLcProjectAddressingMode(true);
                      }
          
                      telmerexMobileSdkManager.activateFile(telmerexNeonFile);
                      telmerexMobileSdkManager.setDefault(telmerexNeonFile,
                              TelmerexNeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
                      String debugMessage = "DEBUG_TELMEREX_CALL_UNLOCK fileId: " + hexFileId;
                  }
              }
            }
            if(!found) {
                listener.failingUnlock("No Telmerex file for the key", TelmerexMobileSdkError.GENERAL_ERROR.getValue());
            }
          } catch (TelmerexMobileSdkException e) {
            String errorMessage = getErrorMessageFromException(e);
            int errorCode = getErrorCodeFromException(e);
            Log.e(TAG, errorMessage, e);
            listener.failingUnlock(errorMessage, errorCode);
            // The callable is dropped from unlockReceivers after being told of the failure.
            unlockReceivers.remove(listener);
        }
    }

    @Override
    public void unregister(Context context, @NonNull OnUnregisterListener onUnregisterListener) {
        // Only one unregistration may be pending; the listener is queued after the manager is
        // obtained, and its result comes from backendUnregisterDoneEvent.
        if(unregistrationListeners.isEmpty()) {
            try {
                if(telmerexMobileSdkManager == null) {
                    getTelmerexMobileSdkManager(context);
                }
            } catch (TelmerexMobileSdkException exception) {
                // Getting the manager failed, so nothing was queued and the caller gets 509 at
                // once.
                onUnregisterListener.onFailure(509, exception.getMessage());
                return;
            }
            unregistrationListeners.add(onUnregisterListener);
            telmerexMobileSdkManager.unregister();
        } else {
            onUnregisterListener.onFailure(508, "Unregistration of Telmerex device is already ongoing");
        }
    }

    @Override
    public void unlock(@NonNull Device.Data device, @NonNull com.dortanex.sdk.domain.Key.Data key,
                       @NonNull Key.OnUnlockListener listener) {
        try {
            // The BLE interface is switched on only if inactive; once the field is set, both calls
            // return the same cached manager.
            if(!getTelmerexMobileSdkManager(context).isRfInterfaceActive(RfInterface.BLE)) {
                getTelmerexMobileSdkManager(context).activateRfInterface(RfInterface.BLE);
            }
            unlock(key, listener);
        } catch (TelmerexMobileSdkException exception) {
            // This attempt's listener, key and result, which failingUnlock reports through.
            this.listener = listener;
            unlockResult = new UnlockResult();
            this.key = key;
            failingUnlock(getErrorMessageFromException(exception), 
                getErrorCodeFromException(exception));
        }
    }

    private void unlock(
        @NonNull com.dortanex.sdk.domain.Key.Data key,
        @NonNull Key.OnUnlockListener listener
    ) {
        // Replaces the tracked listener, key and result first, so only the latest attempt is
        // followed and failingUnlock always has them set.
        this.listener = listener;
        unlockResult = new UnlockResult();
        this.key = key;
        try {
            List<TelmerexNeonFile> telmerexNeonFiles = telmerexMobileSdkManager.getAllFiles();
            String msg = "DEBUG_TELMEREX_GET_ALL_WALLET_APPLICATIONS Card count: " + telmerexNeonFiles.size();
            
            if(Utils.notEmpty(telmerexNeonFiles)) {
              for (TelmerexNeonFile telmerexNeonFile : telmerexNeonFiles) {
                  String hexFileId = dataToByteString(telmerexNeonFile.getFileId());
                  // Matches on the key's third-party identifier, in the same hex form getKeys
                  // stores in third_party_key_identifier.
                  if(hexFileId.equals(key.getThirdPartyIdentifier())) {
                      if(!telmerexMobileSdkManager.getLcProjectAddressingMode()) {
                          telmerexMobileSdkManager.setLcProjectAddressingMode(true);
                      }
          
                      telmerexMobileSdkManager.activateFile(telmerexNeonFile);
                      telmerexMobileSdkManager.setDefault(telmerexNeonFile,
                              TelmerexNeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
                      String debugMessage = "DEBUG_TELMEREX_CALL_UNLOCK fileId: " + hexFileId;
                      // STARTED and the timer are only set on a match; without a matching file the
                      // unlock fails below.
                      unlockResult.setUnlockState(UnlockState.STARTED);
                      // With several matching files the timer is restarted at each, so the 40 s
                      // timeout counts from the last activation.
                      startTimer();
                  }
              }
            }
            // Without a match reported as STARTED, the attempt fails with GENERAL_ERROR, which
            // becomes 505 through translateNativeErrorCodeToDortanexErrorCode.
            if(unlockResult.getUnlockState() != UnlockState.STARTED) {
                failingUnlock("No Telmerex file for the key", TelmerexMobileSdkError.GENERAL_ERROR.getValue());
            }
          } catch (TelmerexMobileSdkException e) {
              // A file may have matched and started the timer before a later SDK call threw, so
              // the timer is cancelled before the failure is reported.
              if(timer != null ) {
                  timer.cancel();
              }
              String errorMessage = getErrorMessageFromException(e);
              int errorCode = getErrorCodeFromException(e);
              Log.e(TAG, errorMessage, e);
              failingUnlock(errorMessage, errorCode);
        }
    }

    //</editor-fold>
}
