/*
 * Keeps the SDK's state in the app's SharedPreferences: the registration data, the file
 * deployments, the queued backend messages and the transport settings. The deployments and queued
 * messages are also held in memory under the instance lock. Backend operations check their input
 * on the caller's thread, then request queues the work onto one worker thread, which calls the
 * backend through call and reports a status to the listeners through fire; each fail method
 * reports a given failure on that same thread. initialize must run before anything reads
 * preferences, startup loads the stored lists, and start stores the backend credentials and
 * switches the transports that were active back on. Reader connections are Link objects, at most
 * one per transport, created by connect and used by readFile, receiveLcMessage, transceive and
 * sendLcMessage until disconnect removes them.
 */
package com.telmerex.mobile.sdk.r;

import static com.telmerex.mobile.sdk.bf.FileMapper.toFile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.telmerex.mobile.sdk.aj.DefaultScope;
import com.telmerex.mobile.sdk.aj.FileParameter;
import com.telmerex.mobile.sdk.aj.MessageMode;
import com.telmerex.mobile.sdk.aj.TransportType;
import com.telmerex.mobile.sdk.ak.Deployment;
import com.telmerex.mobile.sdk.ak.DeploymentState;
import com.telmerex.mobile.sdk.ak.FileDefinitionName;
import com.telmerex.mobile.sdk.ak.FileId;
import com.telmerex.mobile.sdk.ak.PushType;
import com.telmerex.mobile.sdk.ak.SendTarget;
import com.telmerex.mobile.sdk.ao.ConfirmationMethod;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.BleRole;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.as.SdkFailure;
import com.telmerex.mobile.sdk.as.SupportInfo;
import com.telmerex.mobile.sdk.bf.StatusMapper;
import com.telmerex.mobile.sdk.keystore.KeyStore2;
import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.transport.TransportController;
import com.telmerex.mobile.sdk.transport.TransportException;
import com.telmerex.mobile.sdk.transporttypes.IdMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The SDK's core. It keeps the registration, the file deployments and the settings in the app's
 * preferences, runs the backend requests one after another on its own thread and reports their
 * outcome to the listeners, and serves the readers that connect over an active transport: a reader
 * reads the file the addressing mode selects and exchanges LC messages protected with that file's key.
 *
 * Backend (JSON over HTTP, below the URL given to start): POST /projects/{p}/registrations
 * (client credentials) opens a registration, POST .../registrations/{r}/confirm with the code
 * registers the device; with the device token: DELETE /projects/{p}/devices/{d} unregisters,
 * GET .../devices/{d}/files lists the wallet's files, POST .../files requests one, DELETE
 * .../files/{fileId} removes one, POST .../messages takes the LC messages queued for the backend.
 */
public class DeploymentStoreImpl implements DeploymentStore {

    private static final String TAG = DeploymentStoreImpl.class.getName();
    /**
     * Reported as is by getVersion.
     */
    private static final String VERSION = "1.0.0";
    private static final String PREFERENCES = "com.telmerex.mobile.sdk";
    /**
     * This key and BACKEND_MESSAGES hold JSON arrays that save writes and startup reads back.
     */
    private static final String DEPLOYMENTS = "deployments";
    private static final String BACKEND_MESSAGES = "backend_messages";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String DEVICE_ID = "device_id";
    private static final String DEVICE_TOKEN = "device_token";
    private static final String SUPPORT_BLE = "support_ble";
    private static final String SUPPORT_NFC = "support_nfc";
    private static final String PUSH_TOKEN = "push_token";
    private static final String PUSH_TYPE = "push_type";
    /**
     * A string set of TransportType names; TRANSPORT_MODES holds strings that join a transport, a
     * mode and an id with slashes.
     */
    private static final String ACTIVE_TRANSPORTS = "active_transports";
    private static final String TRANSPORT_MODES = "transport_modes";
    private static final String LC_PROJECT_ADDRESSING = "lc_project_addressing";
    private static final String CERTIFICATE_PINNING = "certificate_pinning";
    private static final String RSSI_THRESHOLD = "rssi_threshold";
    private static final String OUTPUT_POWER = "output_power";
    /**
     * connect refuses a BLE reader whose rssi is below the threshold: with -80, a reader at -81 is
     * refused and one at -80 is accepted.
     */
    private static final int DEFAULT_RSSI_THRESHOLD = -80;
    /**
     * Used as both the connect timeout and the read timeout of each backend call, so one call can
     * wait up to 15 s for each.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final Gson GSON = new Gson();
    /**
     * The TypeToken keeps the generic element type, so Gson builds Deployment objects rather than
     * maps.
     */
    private static final Type DEPLOYMENT_LIST = new TypeToken<List<Deployment>>() { }.getType();
    /**
     * The status request reports when a request finishes without an exception.
     */
    private static final TelmerexMobileSdkStatus SUCCESS = new TelmerexMobileSdkStatus(null, null);

    /** The device as readers in range reach it: the core of this app's SDK. */
    private static volatile DeploymentStoreImpl device;

    /** Each listener with the number of its registrations; an event reaches it once. */
    private final Map<TelmerexMobileSdkBaseEventListener, Integer> listeners = new IdentityHashMap<>();
    /**
     * One thread runs every queued request in submission order, one at a time. The fail methods
     * queue their events on it too, so those events come after the outcome of any request queued
     * earlier. The daemon flag keeps this thread from holding the process open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "telmerex-sdk");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guarded by its own monitor, not by the store's lock; a second connect over the same
     * transport overwrites the entry.
     */
    private final Map<TransportType, Link> links = new EnumMap<>(TransportType.class);
    /**
     * incrementAndGet makes the first link id 1, and each later id is one higher.
     */
    private final AtomicLong linkIds = new AtomicLong();
    /** Decides which LC projects each transport serves; calls into it hold this store's lock first. */
    private final TransportController transports = new TransportController(this);
    /**
     * Set in initialize; transceive passes it to the card emulation.
     */
    private KeyStore2 keyStore;
    private Context context;
    private SharedPreferences preferences;
    /**
     * Guarded by this. startup, merge and unregister replace the list rather than edit it in
     * place, and getAllDeployments hands out copies.
     */
    private List<Deployment> deployments = new ArrayList<>();
    /**
     * Each entry is an object with target, project_id and Base64 data. Entries are guarded by this
     * and persisted by save, and stay queued until a synchronization has uploaded them.
     */
    private JsonArray backendMessages = new JsonArray();
    /**
     * volatile so that isStarted on another thread sees the write made by start.
     */
    private volatile boolean started;
    /**
     * These four fields are set by start and read by call on the worker thread; projectId also
     * keys the mobile-app mode of each transport.
     */
    private long projectId;
    private String backendUrl;
    private String clientId;
    private String clientSecret;

    /** A reader connected over a transport, and the file the device presents to it. */
    private static final class Link {
        /**
         * Reported as rfId in the reader events, and used by link and disconnect to find this
         * link.
         */
        final long id;
        final TransportType transport;
        /**
         * Chosen once, in connect; later changes to the default flags do not change what an open
         * link presents.
         */
        final Deployment file;
        /**
         * Over HCE this is the peer from CardEmulation.present; otherwise it is the reader passed
         * to connect.
         */
        final ReaderPeer reader;
        /**
         * Reported in the activated and deactivated events of this link.
         */
        final TelmerexMobileSdkFileAddressingMode addressingMode;

        Link(long id, TransportType transport, Deployment file, ReaderPeer reader,
             TelmerexMobileSdkFileAddressingMode addressingMode) {
            this.id = id;
            this.transport = transport;
            this.file = file;
            this.reader = reader;
            this.addressingMode = addressingMode;
        }
    }

    /**
     * A backend step that may throw; request turns any StorageException or RuntimeException it
     * throws into a failure status.
     */
    private interface Request {
        void run() throws StorageException;
    }

    /** The core of the SDK in this app, when one of its transports is active and readers can reach it. */
    public static DeploymentStoreImpl inRange(TransportType transport) {
        // The volatile field is read once, so the null check and isActive use the same instance;
        // the result is null before initialize or while the transport is inactive.
        DeploymentStoreImpl current = device;
        return current != null && current.isActive(transport) ? current : null;
    }

    @Override
    public void initialize(Context context) {
        // Kept for the hardware checks and for HCE card emulation.
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The key store gets getAllDeployments as a method reference rather than a list, and a
        // preferences file of its own, separate from the SDK's settings.
        keyStore = new KeyStore2(this::getAllDeployments, context.getSharedPreferences(PREFERENCES + ".files", Context.MODE_PRIVATE));
        // Published last, after preferences and keyStore are set, so that inRange never sees an
        // instance without them.
        device = this;
    }

    @Override
    public synchronized void startup() throws StorageException {
        try {
            // Missing keys default to "[]", so the first startup yields an empty file list and an
            // empty message queue.
            List<Deployment> stored = GSON.fromJson(preferences.getString(DEPLOYMENTS, "[]"), DEPLOYMENT_LIST);
            // Copied into an ArrayList so that the list can be edited whatever list type Gson
            // returned.
            deployments = new ArrayList<>(stored);
            backendMessages = JsonParser.parseString(preferences.getString(BACKEND_MESSAGES, "[]")).getAsJsonArray();
        } catch (RuntimeException e) {
            // Malformed JSON, or a stored value that is not an array, ends up here as
            // GENERAL_ERROR.
            throw StorageException.of(ErrorCode.GENERAL_ERROR, "Stored SDK state is unreadable: " + e.getMessage());
        }
    }

    @Override
    public void start(long projectId, String backendUrl, String clientId, String clientSecret) throws StorageException {
        if (backendUrl == null || !backendUrl.matches("https?://.+")) {
            throw StorageException.of(ErrorCode.WRONG_PARAMETER, "Backend URL is not valid: " + backendUrl);
        }
        if (clientId == null || clientSecret == null) {
            throw StorageException.of(ErrorCode.WRONG_PARAMETER, "Client id and secret are required");
        }
        this.projectId = projectId;
        this.backendUrl = backendUrl.replaceAll("/+$", "");
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        started = true;
        // The capabilities come from the support flags stored at registration, which are both
        // false until initiateRegistration has succeeded.
        transports.applyCapabilities(getSupportInfo());
        // Turns the mobile-app mode back on for each transport persisted as active from an earlier
        // run; switchTransport only logs a TransportException.
        for (TransportType transport : TransportType.values()) {
            if (isActive(transport)) {
                switchTransport(transport, true);
            }
        }
        // Transports serve readers only while a device token is stored.
        enableTransports(isRegisteredToBackend());
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public boolean isRegisteredToBackend() {
        // register stores the token and unregister removes it, so the token alone marks the device
        // as registered.
        return preferences.getString(DEVICE_TOKEN, null) != null;
    }

    @Override
    public void setLcProjectAddressingMode(boolean enable) {
        preferences.edit().putBoolean(LC_PROJECT_ADDRESSING, enable).apply();
    }

    @Override
    public boolean getLcProjectAddressingMode() {
        // False unless it was set, which means mobile-app addressing: connect then presents the
        // global default file.
        return preferences.getBoolean(LC_PROJECT_ADDRESSING, false);
    }

    @Override
    public void enableCertificatePinning() {
        preferences.edit().putBoolean(CERTIFICATE_PINNING, true).apply();
    }

    @Override
    public void disableCertificatePinning() {
        preferences.edit().putBoolean(CERTIFICATE_PINNING, false).apply();
    }

    @Override
    public boolean isCertificatePinningEnabled() {
        // Defaults to true when it was never set.
        return preferences.getBoolean(CERTIFICATE_PINNING, true);
    }

    @Override
    public int getBleRssiConnectionThreshold() {
        return preferences.getInt(RSSI_THRESHOLD, DEFAULT_RSSI_THRESHOLD);
    }

    @Override
    public void setBleRssiConnectionThreshold(int threshold) {
        preferences.edit().putInt(RSSI_THRESHOLD, threshold).apply();
    }

    @Override
    public BleRole getCurrentBleRole() {
        // Readers are the centrals: they connect to the device.
        return BleRole.PERIPHERAL;
    }

    @Override
    public BleOutputPower getBleOutputPower() {
        // Stored as the enum name, MEDIUM when nothing is stored.
        return BleOutputPower.valueOf(preferences.getString(OUTPUT_POWER, BleOutputPower.MEDIUM.name()));
    }

    @Override
    public void setBleOutputPower(BleOutputPower outputPower) throws StorageException {
        if (outputPower == null) {
            throw StorageException.of(ErrorCode.WRONG_PARAMETER, "Output power must not be null");
        }
        preferences.edit().putString(OUTPUT_POWER, outputPower.name()).apply();
    }

    /* ============================== registration and synchronization ============================== */

    @Override
    public void initiateRegistration(String deviceName, String pushToken, PushType pushType, SupportInfo supportInfo,
                                     ConfirmationMethod confirmationMethod) throws StorageException {
        // These checks throw on the caller's thread; backend failures arrive later as a
        // registration-start event.
        if (deviceName == null || deviceName.isEmpty()) {
            throw StorageException.of(ErrorCode.WRONG_PARAMETER, "Device name must not be empty");
        }
        // A device that holds a token must unregister before it can start a new registration.
        if (isRegisteredToBackend()) {
            throw StorageException.of(ErrorCode.GENERAL_ERROR, "Device is already registered");
        }
        JsonObject body = new JsonObject();
        body.addProperty("device_name", deviceName);
        body.addProperty("push_token", pushToken);
        // pushType, supportInfo and confirmationMethod are used here, so a null one throws
        // NullPointerException on the caller's thread.
        body.addProperty("push_type", pushType.name());
        body.addProperty("ble", supportInfo.isBleSupported());
        body.addProperty("nfc", supportInfo.isNfcSupported());
        body.addProperty("confirmation", confirmationMethod.name());
        // The registration id is stored only after the backend answers, so register fails until
        // this request has finished. The support flags stored with it are what getSupportInfo and
        // checkSupported use from then on.
        request(() -> {
            // Sent with the client credentials. A missing registration_id in the answer throws
            // NullPointerException, which request reports as a failure.
            JsonObject answer = call("POST", "/registrations", body, false);
            preferences.edit()
                    .putString(REGISTRATION_ID, answer.get("registration_id").getAsString())
                    .putBoolean(SUPPORT_BLE, supportInfo.isBleSupported())
                    .putBoolean(SUPPORT_NFC, supportInfo.isNfcSupported())
                    .putString(PUSH_TOKEN, pushToken)
                    .putString(PUSH_TYPE, pushType.name())
                    .apply();
        }, this::registrationStarted);
    }

    @Override
    public void failInitiateRegistration(SdkFailure failure) {
        // Queued on the worker, so the failure is reported after any request queued earlier.
        worker.execute(() -> registrationStarted(failed(failure)));
    }

    @Override
    public void register(String confirmationCode) throws StorageException {
        // Needs the id stored by a finished initiateRegistration request.
        String registrationId = preferences.getString(REGISTRATION_ID, null);
        if (registrationId == null) {
            throw StorageException.of(ErrorCode.GENERAL_ERROR, "No registration was initiated");
        }
        if (confirmationCode == null || confirmationCode.isEmpty()) {
            throw StorageException.of(ErrorCode.WRONG_PARAMETER, "Confirmation code must not be empty");
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", confirmationCode);
        request(() -> {
            JsonObject answer = call("POST", "/registrations/" + registrationId + "/confirm", body, false);
            // The device id and the token are stored in one edit. The registration id is removed
            // with them, so a second register throws "No registration was initiated".
            preferences.edit()
                    .putString(DEVICE_ID, answer.get("device_id").getAsString())
                    .putString(DEVICE_TOKEN, answer.get("token").getAsString())
                    .remove(REGISTRATION_ID)
                    .apply();
            // Transports serve readers from the moment the device is registered.
            enableTransports(true);
        }, this::registrationFinished);
    }

    @Override
    public void failRegister(SdkFailure failure) {
        worker.execute(() -> registrationFinished(failed(failure)));
    }

    @Override
    public void unregister() throws StorageException {
        // Checked on the caller's thread; an unregistered device gets SDK_NOT_REGISTERED at once,
        // with no event.
        checkRegistered();
        request(() -> {
            // The empty path addresses /projects/{p}/devices/{d} itself. Local state is cleared
            // only after this succeeds, so a failed call leaves everything in place.
            call("DELETE", "", null, true);
            // The store's lock is taken before the links lock; no method here takes them in the
            // reverse order.
            synchronized (this) {
                transports.setEnabled(false);
                deployments = new ArrayList<>();
                backendMessages = new JsonArray();
                synchronized (links) {
                    links.clear();
                }
            }
            // Only the registration, files, queue and transport keys are removed. The support
            // flags, push data, addressing mode, pinning, RSSI and output power settings remain.
            preferences.edit().remove(DEVICE_ID).remove(DEVICE_TOKEN).remove(DEPLOYMENTS).remove(BACKEND_MESSAGES)
                    .remove(ACTIVE_TRANSPORTS).remove(TRANSPORT_MODES).apply();
        }, this::unregistered);
    }

    @Override
    public void failUnregister(SdkFailure failure) {
        worker.execute(() -> unregistered(failed(failure)));
    }

    @Override
    public void synchronizeWithBackend() throws StorageException {
        checkRegistered();
        request(() -> {
            // Fired on the worker before any network traffic.
            fire(TelmerexMobileSdkSynchronizeEventListener.class, l -> l.backendSynchronizeStartEvent());
            JsonArray messages;
            synchronized (this) {
                // The copy lets sendToBackend keep appending while the upload runs outside the
                // lock.
                messages = backendMessages.deepCopy();
            }
            if (messages.size() > 0) {
                JsonObject body = new JsonObject();
                body.add("messages", messages);
                // If the upload fails, the exception skips the file fetch and the queue stays
                // intact for the next synchronization.
                call("POST", "/messages", body, true);
                synchronized (this) {
                    // Removes only as many entries from the front as were uploaded. With 3
                    // uploaded and 2 added during the call, the queue holds 5, and the 2 newer
                    // entries remain.
                    for (int i = 0; i < messages.size(); i++) {
                        backendMessages.remove(0);
                    }
                    save();
                }
            }
            // Sent with the device token; the answer's files member is converted into Deployment
            // objects.
            List<Deployment> received = GSON.fromJson(call("GET", "/files", null, true).get("files"), DEPLOYMENT_LIST);
            // One changed event for each new, changed or removed file, fired after merge has
            // stored the new list.
            for (Deployment changed : merge(received)) {
                fire(TelmerexNeonFileEventListenerV2.class, l -> l.backendFileChangedEvent(toFile(changed)));
            }
        }, status -> fire(TelmerexMobileSdkSynchronizeEventListener.class, l -> l.backendSynchronizeDoneEvent(status)));
    }

    @Override
    public void failSynchronize(SdkFailure failure) {
        worker.execute(() -> fire(TelmerexMobileSdkSynchronizeEventListener.class,
                l -> l.backendSynchronizeDoneEvent(failed(failure))));
    }

    /* ============================== files ============================== */

    @Override
    public void addFile(Deployment deployment) throws StorageException {
        addFile(deployment, null);
    }

    @Override
    public void addFile(Deployment deployment, List<FileParameter> parameters) throws StorageException {
        checkRegistered();
        // Only a file in state available can be requested; it switches to request_add and is
        // persisted before the request is queued.
        if (deployment.getState() != DeploymentState.available) {
            throw StorageException.of(ErrorCode.FILE_INVALID, "File is not available to be added");
        }
        JsonObject body = new JsonObject();
        body.addProperty("project_id", deployment.getProjectId());
        body.addProperty("definition_name", deployment.getDefinitionName());
        JsonObject values = new JsonObject();
        // A null parameter list counts as empty; a repeated key replaces the earlier value in the
        // JsonObject.
        for (FileParameter parameter : parameters == null ? new ArrayList<FileParameter>() : parameters) {
            values.addProperty(parameter.getKey(), parameter.getValue());
        }
        body.add("parameters", values);
        changeState(deployment, DeploymentState.request_add);
        request(() -> {
            Deployment deployed;
            try {
                // The backend's answer becomes the deployed file that replaces the requested
                // entry.
                deployed = GSON.fromJson(call("POST", "/files", body, true), Deployment.class);
            } catch (StorageException e) {
                // On failure the state goes back to available before the exception reaches
                // request, which reports it.
                changeState(deployment, DeploymentState.available);
                throw e;
            }
            synchronized (this) {
                // List.remove finds the entry through Deployment.equals.
                deployments.remove(deployment);
                deployments.add(deployed);
                save();
            }
            // This changed event comes before the done event that request fires after run returns.
            fire(TelmerexNeonFileEventListenerV2.class, l -> l.backendFileChangedEvent(toFile(deployed)));
        }, status -> fire(TelmerexNeonFileEventListenerV2.class, l -> l.backendRequestAddFileDoneEvent(status)));
    }

    @Override
    public void failAddFile(SdkFailure failure) {
        worker.execute(() -> fire(TelmerexNeonFileEventListenerV2.class,
                l -> l.backendRequestAddFileDoneEvent(failed(failure))));
    }

    @Override
    public void removeFile(Deployment deployment) throws StorageException {
        checkRegistered();
        // Only a ready file can be removed; it shows request_remove while the request is pending.
        if (!deployment.isReady()) {
            throw StorageException.of(ErrorCode.FILE_INVALID, "File is not deployed");
        }
        changeState(deployment, DeploymentState.request_remove);
        request(() -> {
            try {
                // The file id goes into the path as uppercase hex: the bytes 0x0A, 0xFF become
                // "0AFF".
                call("DELETE", "/files/" + toHex(deployment.getFileId()), null, true);
            } catch (StorageException e) {
                // On failure the state goes back to deployed, and the exception is reported as the
                // outcome.
                changeState(deployment, DeploymentState.deployed);
                throw e;
            }
            synchronized (this) {
                deployments.remove(deployment);
                save();
            }
            // Set after the file has left the list, so that the changed event shows the removed
            // state.
            deployment.setState(DeploymentState.removed);
            fire(TelmerexNeonFileEventListenerV2.class, l -> l.backendFileChangedEvent(toFile(deployment)));
        }, status -> fire(TelmerexNeonFileEventListenerV2.class, l -> l.backendRequestRemoveFileDoneEvent(status)));
    }

    @Override
    public void failRemoveFile(SdkFailure failure) {
        worker.execute(() -> fire(TelmerexNeonFileEventListenerV2.class,
                l -> l.backendRequestRemoveFileDoneEvent(failed(failure))));
    }

    @Override
    public synchronized List<Deployment> getAllDeployments() {
        // A copy, so callers can iterate without the lock; its elements are the stored objects
        // themselves.
        return new ArrayList<>(deployments);
    }

    @Override
    public synchronized Deployment findByFileId(FileId fileId) throws StorageException {
        for (Deployment deployment : deployments) {
            // The ids are compared by content with Arrays.equals, not by array identity; the first
            // match in list order wins.
            if (deployment.getProjectId() == fileId.getProjectId() && Arrays.equals(deployment.getFileId(), fileId.getId())) {
                return deployment;
            }
        }
        // A missing file throws FILE_INVALID rather than returning null.
        throw StorageException.of(ErrorCode.FILE_INVALID, "No file with this id");
    }

    @Override
    public synchronized Deployment findByName(FileDefinitionName name) throws StorageException {
        for (Deployment deployment : deployments) {
            // The first file in list order with this project id and definition name wins.
            if (deployment.getProjectId() == name.getProjectId() && name.getName().equals(deployment.getDefinitionName())) {
                return deployment;
            }
        }
        throw StorageException.of(ErrorCode.FILE_INVALID, "No file with this definition name");
    }

    @Override
    public synchronized void activateDeployment(Deployment deployment) throws StorageException {
        if (!deployment.isReady()) {
            throw StorageException.of(ErrorCode.FILE_INVALID, "File in wrong state");
        }
        // The flag is persisted before the TransportController is told, and all of this runs under
        // the store's lock.
        deployment.setActive(true);
        save();
        transports.register(deployment);
    }

    @Override
    public synchronized void setActive(Deployment deployment, boolean active) throws StorageException {
        // Only activation checks that the file is ready; deactivation works in any state.
        if (active) {
            activateDeployment(deployment);
        } else {
            deployment.setActive(false);
            save();
            // The controller is given the file whether it became active or inactive.
            transports.register(deployment);
        }
    }

    @Override
    public synchronized void setDefault(Deployment deployment, DefaultScope scope, boolean isDefault) {
        // One default per LC project, and one for the whole mobile app.
        for (Deployment other : deployments) {
            // For the global scope, every file's global flag is cleared, the target's included;
            // for the project scope, only files of the same project are cleared. When isDefault is
            // false nothing is cleared: for files A and B of project 7 with B as default,
            // setDefault(A, project scope, true) clears B and then sets A.
            if (isDefault && scope == DefaultScope.GLOBAL_DEFAULT) {
                other.setGlobalDefault(false);
            } else if (isDefault && other.getProjectId() == deployment.getProjectId()) {
                other.setProjectDefault(false);
            }
        }
        if (scope == DefaultScope.GLOBAL_DEFAULT) {
            deployment.setGlobalDefault(isDefault);
        } else {
            deployment.setProjectDefault(isDefault);
        }
        save();
    }

    @Override
    public synchronized boolean isDefault(Deployment deployment, DefaultScope scope) {
        return scope == DefaultScope.GLOBAL_DEFAULT ? deployment.isGlobalDefault() : deployment.isProjectDefault();
    }

    /* ============================== transports and readers ============================== */

    @Override
    public SupportInfo getSupportInfo() {
        // Both flags are false until initiateRegistration has stored them, and unregister keeps
        // them.
        return new SupportInfo(preferences.getBoolean(SUPPORT_BLE, false), preferences.getBoolean(SUPPORT_NFC, false));
    }

    @Override
    public boolean isHardwareEnabled(TransportType transport) {
        // BLE needs an enabled adapter; any other transport is checked as NFC and needs the HCE
        // feature plus an enabled NFC adapter.
        if (transport == TransportType.BLE) {
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            return adapter != null && adapter.isEnabled();
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
                && adapter != null && adapter.isEnabled();
    }

    @Override
    public boolean isActive(TransportType transport) {
        // Membership is tested by enum name in the persisted set.
        return preferences.getStringSet(ACTIVE_TRANSPORTS, new HashSet<>()).contains(transport.name());
    }

    @Override
    public void activateTransport(TransportType transport) throws StorageException {
        // Checks registered support, then the hardware; only after both pass does it persist the
        // flag, switch the mode and fire the event.
        checkSupported(transport);
        if (!isHardwareEnabled(transport)) {
            throw StorageException.of(ErrorCode.GENERAL_ERROR, transport + " is switched off on this device");
        }
        setTransportActive(transport, true);
        switchTransport(transport, true);
        fire(TelmerexMobileSdkEventListener.class, l -> l.sdkRfInterfaceChangeEvent(toRfInterface(transport),
                RfInterfaceState.ACTIVATED));
    }

    @Override
    public void deactivateTransport(TransportType transport) {
        // Checks nothing first. It clears the persisted flag, turns the mobile-app mode off, and
        // then ends any link on this transport.
        setTransportActive(transport, false);
        switchTransport(transport, false);
        Link link;
        synchronized (links) {
            // Only read under the lock; disconnect finds the link again by id and returns quietly
            // if another thread has already ended it. Its deactivated event comes before the
            // interface event.
            link = links.get(transport);
        }
        if (link != null) {
            disconnect(link.id);
        }
        fire(TelmerexMobileSdkEventListener.class, l -> l.sdkRfInterfaceChangeEvent(toRfInterface(transport),
                RfInterfaceState.DEACTIVATED));
    }

    @Override
    public boolean isModeEnabled(long id, IdMode mode, TransportType transport) {
        // Each transport, mode and id combination is one entry in the set.
        return preferences.getStringSet(TRANSPORT_MODES, new HashSet<>()).contains(transport + "/" + mode + "/" + id);
    }

    /** Only a transport the device registered for serves readers. */
    @Override
    public void enableMode(long id, IdMode mode, TransportType transport) throws StorageException {
        checkSupported(transport);
        // Only persists the entry that connect checks; the TransportController is not called here.
        updateSet(TRANSPORT_MODES, transport + "/" + mode + "/" + id, true);
    }

    @Override
    public void disableMode(long id, IdMode mode, TransportType transport) {
        // Unlike enableMode, this does not check support.
        updateSet(TRANSPORT_MODES, transport + "/" + mode + "/" + id, false);
    }

    /**
     * A reader in range connects over an active transport (over BLE only at or above the RSSI
     * threshold) that serves its LC project (TransportController decides). The device presents the
     * active, deployed file that the addressing mode selects: the default file of the reader's LC
     * project, or the mobile app's default file. Over HCE the reader's peer is the card the device
     * emulates (see transceive).
     *
     * @return the link's id, the rfId of the reader events
     */
    public long connect(TransportType transport, long lcProjectId, int rssi, int maxTransceiveTimeMs, ReaderPeer reader)
            throws StorageException {
        // The transport must be persisted as active, and for BLE the signal must reach the
        // threshold.
        if (!isActive(transport)) {
            throw StorageException.of(ErrorCode.GENERAL_ERROR, transport + " is not active");
        }
        if (transport == TransportType.BLE && rssi < getBleRssiConnectionThreshold()) {
            throw StorageException.of(ErrorCode.GENERAL_ERROR, "Reader signal is below the connection threshold");
        }
        // With project addressing, the reader's LC project id must be enabled in ProjectIdMode;
        // otherwise the app's projectId from start must be enabled in MobileAppIdMode.
        boolean projectAddressing = getLcProjectAddressingMode();
        if (!isModeEnabled(projectAddressing ? lcProjectId : projectId,
                projectAddressing ? IdMode.ProjectIdMode : IdMode.MobileAppIdMode, transport)) {
            throw StorageException.of(ErrorCode.FILE_INVALID, "No file of this reader's project is served over " + transport);
        }
        Deployment file = null;
        synchronized (this) {
            // The loop does not stop at a match, so when several files qualify, the last one in
            // list order is presented.
            for (Deployment deployment : deployments) {
                boolean selected = projectAddressing
                        ? deployment.getProjectId() == lcProjectId && deployment.isProjectDefault()
                        : deployment.isGlobalDefault();
                if (selected && deployment.isActive() && deployment.isReady()) {
                    file = deployment;
                }
            }
        }
        if (file == null) {
            throw StorageException.of(ErrorCode.FILE_INVALID, "No active default file for this reader");
        }
        long id = linkIds.incrementAndGet();
        // Over HCE the reader argument is ignored and the emulated card takes its place;
        // transceive relies on that peer being a CardSession.
        ReaderPeer peer = transport == TransportType.HCE ? CardEmulation.present(id, context, file) : reader;
        Link link = new Link(id, transport, file, peer, projectAddressing
                ? TelmerexMobileSdkFileAddressingMode.LC_PROJECT : TelmerexMobileSdkFileAddressingMode.MOBILE_APP);
        synchronized (links) {
            // An earlier link on this transport is replaced without a deactivated event, and its
            // id no longer resolves.
            links.put(transport, link);
        }
        RfInterface rfInterface = toRfInterface(transport);
        // Fired after the link is stored, so a listener can already call readFile with this id.
        fire(TelmerexMobileSdkEventListener.class, l -> l.sdkActivatedEvent(link.id, link.addressingMode, rfInterface));
        fire(TelmerexReaderEventListenerV2.class,
                l -> l.readerConnectEvent(link.id, link.addressingMode, maxTransceiveTimeMs, rfInterface));
        return link.id;
    }

    /** An APDU of the reader connected over HCE, and the emulated card's response. */
    public byte[] transceive(long rfId, byte[] apdu) throws StorageException {
        Link link = link(rfId);
        // Only a link whose peer is a CardSession, which connect creates over HCE, accepts APDUs.
        if (!(link.reader instanceof CardSession)) {
            throw StorageException.of(ErrorCode.GENERAL_ERROR, "Reader link " + rfId + " is not over HCE");
        }
        // A new CardEmulation is created for each APDU, bound to this link's id.
        return new CardEmulation(this, rfId).transceive((CardSession) link.reader, keyStore, apdu);
    }

    /** The connected reader reads the presented file; it learns the file's id. */
    public byte[] readFile(long rfId) throws StorageException {
        Link link = link(rfId);
        // The listeners hear of the read before the file id is returned to the reader.
        fire(TelmerexReaderEventListenerV2.class,
                l -> l.readerReadFileEvent(toFile(link.file), toRfInterface(link.transport)));
        return link.file.getFileId();
    }

    /** An LC message from the connected reader; a protected one is opened with the presented file's key. */
    public void receiveLcMessage(long rfId, byte[] message, MessageMode mode) throws StorageException {
        Link link = link(rfId);
        // An encrypted message is opened with the presented file's key; a plain one is cloned, so
        // listeners get their own array.
        byte[] plain = mode == MessageMode.ENCRYPTED_MACED_FILE_KEYS
                ? LcMessageCipher.open(link.file.getFileKey(), message) : message.clone();
        // Any mode other than PLAIN is reported as ENCRYPTED_MACED_FILE_KEYS.
        LcMessageMode lcMessageMode = mode == MessageMode.PLAIN ? LcMessageMode.PLAIN : LcMessageMode.ENCRYPTED_MACED_FILE_KEYS;
        fire(TelmerexReaderEventListenerV2.class,
                l -> l.readerLcMessageEvent(plain, lcMessageMode, toRfInterface(link.transport)));
    }

    /** The reader leaves; the link ends. */
    public void disconnect(long rfId) {
        Link link;
        synchronized (links) {
            // An unknown or ended id gives a null transport, EnumMap.get returns null for it, and
            // the call returns without an event.
            link = links.get(findTransport(rfId));
            if (link == null) {
                return;
            }
            // Removed under the lock, so only one caller fires the deactivated event of a link.
            links.remove(link.transport);
        }
        fire(TelmerexMobileSdkEventListener.class,
                l -> l.sdkDeactivatedEvent(link.id, link.addressingMode, toRfInterface(link.transport)));
    }

    @Override
    public void sendLcMessage(byte[] message, MessageMode mode, TransportType transport) throws StorageException {
        // Goes to whichever reader is linked on the transport at this moment, sealed with that
        // link's file key when encrypted.
        Link link = linkOn(transport);
        link.reader.onLcMessage(mode == MessageMode.ENCRYPTED_MACED_FILE_KEYS
                ? LcMessageCipher.seal(link.file.getFileKey(), message) : message, mode);
    }

    @Override
    public void sendPassword(byte[] password, TransportType transport) throws StorageException {
        linkOn(transport).reader.onPassword(password);
    }

    @Override
    public synchronized void sendToBackend(byte[] message, SendTarget target, Long projectId) {
        // Queued until the next synchronization hands them to the backend.
        JsonObject entry = new JsonObject();
        entry.addProperty("target", target.name());
        // A null projectId is stored as a JSON null.
        entry.addProperty("project_id", projectId);
        // NO_WRAP keeps the Base64 text on one line.
        entry.addProperty("data", Base64.encodeToString(message, Base64.NO_WRAP));
        backendMessages.add(entry);
        save();
    }

    @Override
    public synchronized int getNumberOfLcMessagesForBackend() {
        // Counts every queued entry, including ones a running synchronization is uploading.
        return backendMessages.size();
    }

    @Override
    public void setPushToken(String pushToken, PushType pushType) {
        preferences.edit().putString(PUSH_TOKEN, pushToken).putString(PUSH_TYPE, pushType.name()).apply();
    }

    /* ============================== listeners ============================== */

    @Override
    public void registerListener(TelmerexMobileSdkBaseEventListener listener) {
        synchronized (listeners) {
            // Counts registrations of the same object, matched by identity rather than equals.
            listeners.merge(listener, 1, Integer::sum);
        }
    }

    @Override
    public void unregisterListener(TelmerexMobileSdkBaseEventListener listener) {
        synchronized (listeners) {
            // Each call takes one registration away, and the listener is dropped when the count
            // would reach zero; an unknown listener is ignored.
            listeners.computeIfPresent(listener, (key, count) -> count > 1 ? count - 1 : null);
        }
    }

    @Override
    public void unregisterAnyListener(TelmerexMobileSdkBaseEventListener listener) {
        synchronized (listeners) {
            // Drops the listener whatever its count.
            listeners.remove(listener);
        }
    }

    /* ============================== helpers ============================== */

    <T> void fire(Class<T> kind, Consumer<T> event) {
        List<TelmerexMobileSdkBaseEventListener> receivers;
        synchronized (listeners) {
            // The snapshot lets listeners register or unregister during dispatch and keeps
            // listener code outside the lock.
            receivers = new ArrayList<>(listeners.keySet());
        }
        for (TelmerexMobileSdkBaseEventListener listener : receivers) {
            // Only listeners that implement the requested interface get the event.
            if (kind.isInstance(listener)) {
                try {
                    event.accept(kind.cast(listener));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Listener failed on an SDK event", e);
                }
            }
        }
    }

    /** Runs a backend request on the SDK's thread and reports its outcome. */
    private void request(Request request, Consumer<TelmerexMobileSdkStatus> report) {
        worker.execute(() -> {
            // report runs after each request, with SUCCESS or with the mapped failure; an
            // exception thrown inside report itself is not caught here.
            TelmerexMobileSdkStatus status = SUCCESS;
            try {
                request.run();
            } catch (StorageException | RuntimeException e) {
                status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            }
            report.accept(status);
        });
    }

    private static TelmerexMobileSdkStatus failed(SdkFailure failure) {
        return StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, failure);
    }

    private void registrationStarted(TelmerexMobileSdkStatus status) {
        fire(TelmerexMobileSdkRegistrationEventListener.class, l -> l.backendRegistrationStartDoneEvent(status));
    }

    private void registrationFinished(TelmerexMobileSdkStatus status) {
        fire(TelmerexMobileSdkRegistrationEventListener.class, l -> l.backendRegistrationFinishedDoneEvent(status));
    }

    private void unregistered(TelmerexMobileSdkStatus status) {
        fire(TelmerexMobileSdkRegistrationEventListener.class, l -> l.backendUnregisterDoneEvent(status));
    }

    private void checkRegistered() throws StorageException {
        if (!isRegisteredToBackend()) {
            throw StorageException.of(ErrorCode.SDK_NOT_REGISTERED, "SDK is not registered.");
        }
    }

    /**
     * A backend request below the project's URL, or the registered device's for a device request,
     * which carries the device token instead of the client credentials.
     */
    private JsonObject call(String method, String path, JsonObject body, boolean asDevice) throws StorageException {
        String url = backendUrl + "/projects/" + projectId
                + (asDevice ? "/devices/" + preferences.getString(DEVICE_ID, "") : "") + path;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Device requests carry the stored token; the others carry clientId:clientSecret,
            // UTF-8 encoded, as Basic credentials.
            connection.setRequestProperty("Authorization", asDevice
                    ? "Bearer " + preferences.getString(DEVICE_TOKEN, "")
                    : "Basic " + Base64.encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8),
                            Base64.NO_WRAP));
            // Only calls with a body write one, so GET and DELETE send no content.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Status 400 and above reads the error stream, which may be null; read then returns
            // "".
            String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            // An empty body becomes an empty object; JSON that is not an object throws and is
            // wrapped below as GENERAL_ERROR.
            JsonObject answer = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            if (code >= 400) {
                // Uses the backend's error string when the answer has one, else "Backend answered"
                // with the status code.
                throw StorageException.of(ErrorCode.GENERAL_ERROR,
                        answer.has("error") ? answer.get("error").getAsString() : "Backend answered " + code);
            }
            return answer;
        } catch (IOException | RuntimeException e) {
            throw StorageException.of(ErrorCode.GENERAL_ERROR, "Backend request failed: " + e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        // A null stream reads as an empty string.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops when read returns -1 at the end of the stream.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** Takes the backend's list; returns the files that are new, changed or gone (then in state removed). */
    private synchronized List<Deployment> merge(List<Deployment> received) {
        // Collects the received files that are new or differ from their stored counterpart,
        // followed by the stored files that the backend no longer lists.
        List<Deployment> changed = new ArrayList<>();
        for (Deployment file : received) {
            Deployment stored = null;
            // The loop does not stop at a match, so the last matching stored file is used.
            for (Deployment deployment : deployments) {
                if (deployment.isSameFile(file)) {
                    stored = deployment;
                }
            }
            if (stored != null) {
                // Takes over the local flags that keepFlagsOf copies before the comparison, so
                // that those flags alone never count as a change.
                file.keepFlagsOf(stored);
            }
            // Compares the full JSON forms, so any difference in a serialized field marks the file
            // as changed.
            if (stored == null || !GSON.toJson(stored).equals(GSON.toJson(file))) {
                changed.add(file);
            }
        }
        for (Deployment stored : deployments) {
            boolean kept = false;
            for (Deployment file : received) {
                kept |= file.isSameFile(stored);
            }
            if (!kept) {
                // A file missing from the backend's list is marked removed and reported, then
                // drops out when the list is replaced.
                stored.setState(DeploymentState.removed);
                changed.add(stored);
            }
        }
        // The received objects replace the stored ones, so a Link opened earlier keeps the object
        // it was given.
        deployments = new ArrayList<>(received);
        save();
        return changed;
    }

    private synchronized void changeState(Deployment deployment, DeploymentState state) {
        // Each state change is persisted at once.
        deployment.setState(state);
        save();
    }

    private synchronized void save() {
        // Both lists are written in one apply, which saves them asynchronously.
        preferences.edit()
                .putString(DEPLOYMENTS, GSON.toJson(deployments, DEPLOYMENT_LIST))
                .putString(BACKEND_MESSAGES, backendMessages.toString())
                .apply();
    }

    private void setTransportActive(TransportType transport, boolean active) {
        updateSet(ACTIVE_TRANSPORTS, transport.name(), active);
    }

    private synchronized void updateSet(String key, String entry, boolean add) {
        // The set from getStringSet is copied before the edit, since SharedPreferences requires
        // callers not to modify the returned set.
        Set<String> entries = new HashSet<>(preferences.getStringSet(key, new HashSet<>()));
        if (add) {
            entries.add(entry);
        } else {
            entries.remove(entry);
        }
        preferences.edit().putStringSet(key, entries).apply();
    }

    private void checkSupported(TransportType transport) throws StorageException {
        SupportInfo support = getSupportInfo();
        // Any transport other than BLE is checked against the NFC support flag.
        if (!(transport == TransportType.BLE ? support.isBleSupported() : support.isNfcSupported())) {
            throw StorageException.of(ErrorCode.GENERAL_ERROR, transport + " was not registered for this device");
        }
    }

    /** Switches the mobile app's mode on a transport; TransportController then registers the active files' projects. */
    private synchronized void switchTransport(TransportType transport, boolean on) {
        // Always acts on the app's own projectId. A TransportException is only logged, so the
        // persisted active flag stays as it was set.
        try {
            if (on) {
                transports.enableMode(projectId, IdMode.MobileAppIdMode, transport);
            } else {
                transports.disableMode(projectId, IdMode.MobileAppIdMode, transport);
            }
        } catch (TransportException e) {
            Log.w(TAG, "Modes of " + transport + " unchanged: " + e.getMessage());
        }
    }

    private synchronized void enableTransports(boolean enable) {
        transports.setEnabled(enable);
    }

    private Link linkOn(TransportType transport) throws StorageException {
        synchronized (links) {
            // Throws, rather than returning null, when no reader is linked on the transport.
            Link link = links.get(transport);
            if (link == null) {
                throw StorageException.of(ErrorCode.GENERAL_ERROR, "No reader is connected over " + transport);
            }
            return link;
        }
    }

    private Link link(long rfId) throws StorageException {
        synchronized (links) {
            // An unknown id gives a null transport, get returns null, and the link counts as
            // ended.
            Link link = links.get(findTransport(rfId));
            if (link == null) {
                throw StorageException.of(ErrorCode.GENERAL_ERROR, "Reader link " + rfId + " has ended");
            }
            return link;
        }
    }

    private TransportType findTransport(long rfId) {
        synchronized (links) {
            // A linear search over the current links, at most one per transport.
            for (Link link : links.values()) {
                if (link.id == rfId) {
                    return link.transport;
                }
            }
            return null;
        }
    }

    private static RfInterface toRfInterface(TransportType transport) {
        // Any transport other than BLE is reported as NFC_HCE.
        return transport == TransportType.BLE ? RfInterface.BLE : RfInterface.NFC_HCE;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two uppercase hex digits per byte; a negative byte prints as its unsigned value, so
            // -1 becomes "FF".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
