/*
 * Exposes the SDK's public manager API through one lazily created instance that forwards every
 * operation to a DeploymentStore core. Most public methods follow the same sequence: enter(), a
 * started check (plus a registration check for messaging, synchronization and RF interface
 * switching), translation of public enums and file handles into internal types, one core call, and
 * exit() in a finally block. Failures surface in two ways. Query and command methods rethrow a
 * StorageException as a TelmerexMobileSdkException with a TelmerexMobileSdkError code, while
 * registration, synchronization and add/remove-file requests hand the failure to a matching core
 * fail method and return normally. File activation and RF interface switching serialize on a
 * shared lock.
 */
package com.telmerex.mobile.sdk;

import static com.telmerex.mobile.sdk.bf.FileMapper.toFile;
import static com.telmerex.mobile.sdk.bf.StatusMapper.toStatus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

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
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.BleRole;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkPushType;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileParameter;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.as.SdkFailure;
import com.telmerex.mobile.sdk.as.SupportInfo;
import com.telmerex.mobile.sdk.ao.ConfirmationMethod;
import com.telmerex.mobile.sdk.r.DeploymentStore;
import com.telmerex.mobile.sdk.r.DeploymentStoreImpl;
import com.telmerex.mobile.sdk.r.ErrorCode;
import com.telmerex.mobile.sdk.r.ErrorFactory;
import com.telmerex.mobile.sdk.r.StorageException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The implementation for the {@link TelmerexMobileSdkManager} interface.
 *
 * The unique instance of this implementation can be accessed with
 * {@link #getInstance(Context)}. After a successful SDK start with
 * {@link #start(long, String, String, String)} it can be checked with
 * {@link #isRegisteredToBackend()} whether the device is registered already.
 * If the device is not registered yet a registration has to be initiated with
 * {@link #initiateRegistration(String, List, LcConfirmationMethod)} followed by
 * {@link #register(String)}.
 */
public class TelmerexMobileSdkManagerImpl implements TelmerexMobileSdkManager {

    /**
     * Monitor held by activateFile, deactivateFile, activateRfInterface and deactivateRfInterface,
     * so these four never overlap on this instance; no other method takes it.
     */
    private final Object fileLock;
    /**
     * Static because getInstance needs it before any instance exists; it guards only the creation
     * and publication of the singleton.
     */
    private static final Object instanceLock = new Object();
    /**
     * The store every public call delegates to; assigned once in the constructor and never
     * replaced afterwards.
     */
    private DeploymentStore core;
    /** The unique instance. */
    private static volatile TelmerexMobileSdkManager instance;
    /** The android application context instance the SDK is used for. */
    private static Context appContext;

    /**
     * Constructor of the SDK. This constructor must not be called directly.
     * 
     * @param context
     *                The android context, usually the application context
     */
    private TelmerexMobileSdkManagerImpl(Context context) throws TelmerexMobileSdkException {
        super();
        // create the core
        core = new DeploymentStoreImpl();
        // The context is given to the core before startup() is called, and the constructor keeps
        // that order.
        core.initialize(context);
        // create locks
        fileLock = new Object();
        // initially starting the Sdk
        try {
            core.startup();
        } catch (StorageException e) {
            // A startup failure becomes GENERAL_ERROR with the StorageException handed to
            // toStatus, and throwing from the constructor means no object is returned or
            // published.
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        }
    }

    /**
     * Function to get the {@link TelmerexMobileSdkManager} instance.
     * 
     * @param context
     *                The android context, usually the application context.
     * @return The instance of {@link TelmerexMobileSdkManagerImpl}.
     * @throws TelmerexMobileSdkException
     *                                 Exception with an
     *                                 {@link TelmerexMobileSdkStatus} providing more
     *                                 information on the occurred exception
     */
    public static TelmerexMobileSdkManager getInstance(Context context) throws TelmerexMobileSdkException {
        // get the unique instance
        TelmerexMobileSdkManager instance = TelmerexMobileSdkManagerImpl.instance;
        // create a new Manager if needed
        if (instance == null) {
            // Double-checked locking: the unlocked read above skips the lock once an instance
            // exists, and the locked re-read here stops two racing threads from both constructing
            // one.
            synchronized (instanceLock) {
                instance = TelmerexMobileSdkManagerImpl.instance;
                if (instance == null) {

                    // The context is only checked when an instance has to be created; once one
                    // exists, any context, including null, simply gets the existing instance back.
                    if (context == null) {
                        // not valid context
                        SdkFailure failure = ErrorFactory.create(ErrorCode.GENERAL_ERROR,
                                "Context is null, not valid");
                        TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR,
                                failure);
                        throw new TelmerexMobileSdkException(errorStatus);
                    }

                    // The application context is preferred over the caller's context, so the
                    // long-lived singleton does not keep a reference to a short-lived component
                    // such as an Activity.
                    TelmerexMobileSdkManagerImpl.appContext = context.getApplicationContext();
                    // Falls back to the passed context only when it is a Service; any other
                    // context whose application context is null is rejected just below.
                    if (TelmerexMobileSdkManagerImpl.appContext == null && context instanceof Service) {
                        TelmerexMobileSdkManagerImpl.appContext = context;
                    }
                    if (TelmerexMobileSdkManagerImpl.appContext == null) {
                        // not valid context
                        SdkFailure failure = ErrorFactory.create(ErrorCode.GENERAL_ERROR,
                                "Context is null, not valid");
                        TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR,
                                failure);
                        throw new TelmerexMobileSdkException(errorStatus);
                    }

                    // The constructor initializes and starts up the core, so a StorageException
                    // there surfaces here as a TelmerexMobileSdkException and the instance field
                    // stays null, letting a later call retry.
                    instance = new TelmerexMobileSdkManagerImpl(TelmerexMobileSdkManagerImpl.appContext);
                    // The volatile field is written only after construction has completed, so
                    // threads that read it without the lock see a fully built instance.
                    TelmerexMobileSdkManagerImpl.instance = instance;
                }
            }
        }

        // Returns the local copy, which avoids a second volatile read of the field.
        return instance;
    }

    @Override
    public boolean isStarted() throws TelmerexMobileSdkException {
        try {
            // No checkStarted here, since this method reports that same state.
            enter();
            return core.isStarted();
        } catch (Exception e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    /**
     * Starts the {@link TelmerexMobileSdkManagerImpl} instance. Most other functions
     * of the {@link TelmerexMobileSdkManagerImpl} fail until this method has been
     * called.
     * 
     * @param projectId
     *                     The id of the project
     * @param backendUrl
     *                     Url of the backend server
     * @param clientId
     *                     The client id
     * @param clientSecret
     *                     The client secret
     * @throws TelmerexMobileSdkException
     *                                 Exception with an
     *                                 {@link TelmerexMobileSdkStatus} providing more
     *                                 information on the occurred exception
     */
    @Override
    public void start(long projectId, String backendUrl, String clientId, String clientSecret)
            throws TelmerexMobileSdkException {
        try {
            enter();
            // No checkStarted here: this is the call that starts the core, and it may be repeated.
            core.start(projectId, backendUrl, clientId, clientSecret);
        } catch (NullPointerException | StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    /**
     * @return The version of the SDK
     */
    @Override
    public String getVersion() {
        // Runs without enter(), checkStarted or any error mapping, so the version can be read
        // before start.
        return core.getVersion();
    }

    @Override
    public boolean isRegisteredToBackend() throws TelmerexMobileSdkException {
        try {
            enter();
            // If the SDK is not started, checkStarted throws a StorageException carrying
            // NOT_STARTED; it is caught below and reported as GENERAL_ERROR, with the exception
            // passed to toStatus.
            checkStarted();
            return core.isRegisteredToBackend();
        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void setLcProjectAddressingMode(boolean enable) throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            // Only the started check guards this setter; the flag is passed to the core unchanged
            // and registration is not required.
            core.setLcProjectAddressingMode(enable);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public boolean getLcProjectAddressingMode() throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            return core.getLcProjectAddressingMode();
        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void disableCertificatePinning() throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            // Turning pinning on or off is a plain core call; whether the change lasts across
            // restarts is decided by the core.
            core.disableCertificatePinning();

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void enableCertificatePinning() throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            core.enableCertificatePinning();

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public boolean isCertificatePinningEnabled() throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            return core.isCertificatePinningEnabled();
        } catch (Exception e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public int getBleRssiConnectionThreshold() throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            return core.getBleRssiConnectionThreshold();

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void setBleRssiConnectionThreshold(int rssiThresholdLevel) throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            // The threshold is not range-checked here; any int, negative values included, goes to
            // the core as given.
            core.setBleRssiConnectionThreshold(rssiThresholdLevel);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public BleRole getCurrentBleRole() throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            // A read-only query guarded only by checkStarted; a device that is not registered
            // still gets an answer.
            return core.getCurrentBleRole();

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public BleOutputPower getBleOutputPower() throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            return core.getBleOutputPower();
        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void setBleOutputPower(BleOutputPower outputPower) throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            // The power value, null included, is handed to the core without translation, unlike
            // the RF interface and mode enums, which go through mapping helpers.
            core.setBleOutputPower(outputPower);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    /**
     * Starts the registration process. The registration process will not be
     * finished by a call of this function.
     * 
     * @param deviceName
     *                        The display name of the mobile device the SDK is
     *                        running on
     * @param transports
     *                        A list of interfaces that should be supported
     * @param confirmationType
     *                        An enum of type {@link LcConfirmationMethod} which
     *                        specify the way of the confirmation of the
     *                        registration process
     */
    @Override
    public void initiateRegistration(String deviceName, List<RfInterface> transports,
                                     LcConfirmationMethod confirmationType) {
        // Delegates with a null push token and a null push type; toInternalPushType turns the null
        // type into PushType.UNKNOWN.
        this.initiateRegistration(deviceName, transports, confirmationType, null, null);
    }

    /**
     * Starts the registration process. The registration process will not be
     * finished by a call of this function.
     *
     * @param deviceName
     *                        The display name of the mobile device the SDK is
     *                        running on
     * @param transports
     *                        A list of interfaces that should be supported
     * @param confirmationType
     *                        An enum of type {@link LcConfirmationMethod} which
     *                        specify the way of the confirmation of the
     *                        registration process
     * @param pushtoken
     *                        The push token of the app which should be provided for
     *                        registration.
     * @param pushType
     *                        The push Type of the app which should be provided for
     *                        registration (FCM or GCM)
     */
    @Override
    public void initiateRegistration(String deviceName, List<RfInterface> transports,
                                     LcConfirmationMethod confirmationType, String pushtoken, TelmerexMobileSdkPushType pushType) {
        try {
            enter();
            // A NOT_STARTED failure from this check is not thrown to the caller; the outer catch
            // hands it to core.failInitiateRegistration.
            checkStarted();

            ConfirmationMethod confirmationMethod;

            // confirmationType must be non-null because the switch dereferences it; EMAIL, SMS and
            // NONE map by name to ConfirmationMethod.
            switch (confirmationType) {
                case EMAIL:
                    confirmationMethod = ConfirmationMethod.EMAIL;
                    break;
                case SMS:
                    confirmationMethod = ConfirmationMethod.SMS;
                    break;
                case NONE:
                    confirmationMethod = ConfirmationMethod.NONE;
                    break;
                // Any other constant falls back to ConfirmationMethod.NONE instead of being
                // rejected.
                default:
                    confirmationMethod = ConfirmationMethod.NONE;
                    break;
            }

            // get transport settings
            boolean bleSupported = false;
            boolean nfcSupported = false;

            // transports must be non-null. Duplicates are harmless and values other than BLE and
            // NFC_HCE are ignored; for example, [BLE, BLE] gives bleSupported true and
            // nfcSupported false.
            for (RfInterface transport : transports) {
                if (transport == RfInterface.BLE) {
                    bleSupported = true;
                }
                if (transport == RfInterface.NFC_HCE) {
                    nfcSupported = true;
                }
            }
            SupportInfo transportInfo = new SupportInfo(bleSupported, nfcSupported);

            PushType internalPushType;

            // The inner try reports an unsupported push type with its own message, then returns
            // before the core registration call; the outer finally still runs exit().
            try {
                internalPushType = toInternalPushType(pushType);
            } catch (StorageException ex) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unknown Push Token type");

                core.failInitiateRegistration(failure);
                return;
            }

            // All inputs are passed in their internal forms; pushtoken and deviceName are
            // forwarded without any checks here.
            core.initiateRegistration(deviceName,pushtoken,internalPushType,transportInfo, confirmationMethod);

        } catch (StorageException e) {
            // The method declares no checked exception, so every StorageException in this path
            // goes to core.failInitiateRegistration and the caller returns normally.
            core.failInitiateRegistration(e.getFailure());
        } finally {
            exit();
        }
    }

    @Override
    public void register(String confirmationCode) {
        try {
            enter();
            // Only the started check applies: registration cannot require being registered
            // already.
            checkStarted();

            core.register(confirmationCode);

        } catch (StorageException e) {
            // Failures, including NOT_STARTED, go to core.failRegister instead of being thrown.
            core.failRegister(e.getFailure());
        } finally {
            exit();
        }
    }

    @Override
    public void unregister() {
        try {
            enter();
            checkStarted();

            core.unregister();

        } catch (StorageException e) {
            // As with register, failures are routed to the core's unregister failure handler, not
            // thrown.
            core.failUnregister(e.getFailure());
        } finally {
            exit();
        }
    }

    @Override
    public void synchronizeWithBackend() {
        try {
            enter();
            checkStarted();
            // Synchronizing requires both a started SDK and a registered device; either failure
            // reaches core.failSynchronize with its own error code, NOT_STARTED or
            // SDK_NOT_REGISTERED.
            checkRegistered();

            core.synchronizeWithBackend();
        } catch (StorageException e) {
            core.failSynchronize(e.getFailure());
        } finally {
            exit();
        }
    }

    /**
     * Requests adding a {@link TelmerexNeonFile} to the device. The adding process
     * will not be finished by a call of this function.
     * 
     * @param file
     *             The file to be added.
     */
    @Override
    public void requestAddFile(TelmerexNeonFile file) {
        try {
            enter();
            checkStarted();

            Deployment deployment;
            try {
                // The inner catch throws away the detail of the resolution error and reports a new
                // GENERAL_ERROR failure with no message to core.failAddFile.
                deployment = resolveFile(file);
            } catch (TelmerexMobileSdkException ex) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.GENERAL_ERROR);

                core.failAddFile(failure);
                return;
            }

            // Uses the overload without parameters, unlike the two-argument requestAddFile.
            core.addFile(deployment);

        } catch (StorageException e) {
            core.failAddFile(e.getFailure());
        } finally {
            exit();
        }
    }

    /**
     * Requests adding a {@link TelmerexNeonFile} to the device with the given
     * parameters. The adding process will not be finished by a call of this
     * function.
     *
     * @param file
     *             The file to be added.
     * @param parameters
     *             The key-value parameters to be loaded to the file.
     */
    @Override
    public void requestAddFile(TelmerexNeonFile file, List<TelmerexNeonFileParameter> parameters) {
        try {
            enter();
            checkStarted();

            Deployment deployment;
            try {
                deployment = resolveFile(file);
            } catch (TelmerexMobileSdkException ex) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.GENERAL_ERROR);

                core.failAddFile(failure);
                return;
            }

            // A null parameters list reaches the core as null, while an empty list becomes an
            // empty ArrayList, so the core receives the two cases differently.
            List<FileParameter> parameterItems = null;
            if (parameters != null) {
                parameterItems = new ArrayList<>(parameters.size());
                for (TelmerexNeonFileParameter parameter : parameters) {
                    // Each key/value pair is copied into a FileParameter in the caller's order;
                    // duplicate keys are kept as separate entries.
                    parameterItems.add(new FileParameter(parameter.getKey(), parameter.getValue()));
                }
            }
            core.addFile(deployment, parameterItems);

        } catch (StorageException e) {
            core.failAddFile(e.getFailure());
        } finally {
            exit();
        }
    }

    /**
     * Requests removing a file from the device. The removal process will not be
     * finished by a call of this function.
     * 
     * @param file
     *             The file which is to be removed.
     */
    @Override
    public void requestRemoveFile(TelmerexNeonFile file) {
        try {
            enter();
            checkStarted();

            Deployment deployment;
            try {
                // File resolution failures are handled as in requestAddFile, but reported through
                // core.failRemoveFile.
                deployment = resolveFile(file);
            } catch (TelmerexMobileSdkException ex) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.GENERAL_ERROR);

                core.failRemoveFile(failure);
                return;
            }
            // Only the removal request is passed on; the resulting state change is not awaited
            // here.
            core.removeFile(deployment);

        } catch (StorageException e) {
            core.failRemoveFile(e.getFailure());
        } finally {
            exit();
        }
    }

    @Override
    public List<TelmerexNeonFile> getAllFiles() throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();

            // Returns every deployment the core holds, whatever its state; getAllFilesWithState
            // applies the filter.
            List<Deployment> files = core.getAllDeployments();

            // Each internal deployment is converted to a public TelmerexNeonFile; the returned list
            // is a new list, so changes to it do not affect the core.
            List<TelmerexNeonFile> result = new ArrayList<>(files.size());
            for (Deployment deployment : files) {
                result.add(toFile(deployment));
            }

            return result;
        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public List<TelmerexNeonFile> getAllFilesWithState(TelmerexNeonFileState state) throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();

            List<Deployment> files = core.getAllDeployments();
            // state must be non-null because the mapping switches on it; an unmapped constant
            // becomes DeploymentState.unknown, so only deployments in that state would match.
            DeploymentState internalState = toInternalFileState(state);

            List<TelmerexNeonFile> result = new ArrayList<>(files.size());
            for (Deployment deployment : files) {
                // Enum identity comparison. For example, DEPLOYED maps to deployed, and only
                // deployments in exactly that state are converted; if none match, the result is an
                // empty list.
                if (deployment.getState() == internalState) {
                    result.add(toFile(deployment));
                }
            }

            return result;
        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }


    /**
     * Marks the {@link TelmerexNeonFile} as active to be used with the reader.
     * 
     * @param file
     *             The {@link TelmerexNeonFile} to activate
     * @throws TelmerexMobileSdkException
     */
    @Override
    public void activateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException {
        // The lock is taken outside the try, so enter(), the core call and exit() all run while it
        // is held.
        synchronized (fileLock) {
            try {
                enter();
                checkStarted();

                // resolveFile throws TelmerexMobileSdkException directly, so resolution failures
                // reach the caller as GENERAL_ERROR, not ACTIVATE_FILE_FAILED.
                Deployment deployment = resolveFile(file);
                // A StorageException from the core is reported with ACTIVATE_FILE_FAILED instead
                // of the general code.
                core.activateDeployment(deployment);

            } catch (StorageException e) {
                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.ACTIVATE_FILE_FAILED, e);
                throw new TelmerexMobileSdkException(errorStatus);
            } finally {
                exit();
            }
        }
    }

    /**
     * Marks the {@link TelmerexNeonFile} as inactive to be used with the reader.
     * 
     * @param file
     *             The {@link TelmerexNeonFile} to deactivate.
     * @throws TelmerexMobileSdkException
     */
    @Override
    public void deactivateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException {
        synchronized (fileLock) {
            try {
                enter();
                checkStarted();

                // As in activateFile, a resolution failure propagates unchanged as GENERAL_ERROR.
                Deployment deployment = resolveFile(file);
                // Deactivation calls setActive with false, not a dedicated deactivate method, and
                // its failures are coded DEACTIVATE_FILE_FAILED.
                core.setActive(deployment, false);

            } catch (StorageException e) {
                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.DEACTIVATE_FILE_FAILED, e);
                throw new TelmerexMobileSdkException(errorStatus);
            } finally {
                exit();
            }
        }
    }

    @Override
    public void setDefault(TelmerexNeonFile file, TelmerexNeonFileDefaultMode mode, boolean isDefault)
            throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();

            // The mode is translated before the file is resolved, so an unknown mode fails with
            // WRONG_PARAMETER (reported as GENERAL_ERROR) before any lookup. LC_PROJECT_DEFAULT
            // maps to PROJECT_DEFAULT and MOBILE_APP_DEFAULT to GLOBAL_DEFAULT.
            DefaultScope scope = toInternalDefaultMode(mode);

            // resolveFile throws TelmerexMobileSdkException, which the StorageException catch
            // below does not intercept, so it reaches the caller as is.
            Deployment deployment = resolveFile(file);
            core.setDefault(deployment, scope, isDefault);
        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public boolean isDefault(TelmerexNeonFile file, TelmerexNeonFileDefaultMode mode)
            throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();

            DefaultScope scope = toInternalDefaultMode(mode);
            Deployment deployment = resolveFile(file);

            // Same translation and resolution order as setDefault; the scope decides which default
            // flag is read.
            return core.isDefault(deployment, scope);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public boolean isRfInterfaceSupported(RfInterface transport) throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();

            // transport must be non-null. Unlike the hardware and active queries, an interface
            // other than BLE or NFC_HCE returns false here instead of throwing.
            SupportInfo info = core.getSupportInfo();
            switch (transport) {
                case BLE:
                    return info.isBleSupported();
                case NFC_HCE:
                    return info.isNfcSupported();
                default:
                    return false;
            }

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public boolean isRfInterfaceHardwareEnabled(RfInterface transport) throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();

            // toInternalRfInterface rejects interfaces other than BLE and NFC_HCE with
            // WRONG_PARAMETER, and the catch below reports that as GENERAL_ERROR.
            TransportType internalTransport = toInternalRfInterface(transport);
            return core.isHardwareEnabled(internalTransport);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public boolean isRfInterfaceActive(RfInterface transport) throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();

            TransportType internalTransport = toInternalRfInterface(transport);
            // Same mapping as the hardware query; this asks the core whether the transport is
            // currently active rather than whether the hardware is enabled.
            return core.isActive(internalTransport);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void activateRfInterface(RfInterface transport) throws TelmerexMobileSdkException {
        // Shares fileLock with file activation, so switching a transport cannot interleave with
        // activating or deactivating a file.
        synchronized (fileLock) {
            try {
                enter();
                checkStarted();
                // Unlike file activation, switching a transport requires registration;
                // SDK_NOT_REGISTERED is reported as ACTIVATE_RF_INTERFACE_FAILED.
                checkRegistered();

                TransportType internalTransport = toInternalRfInterface(transport);
                core.activateTransport(internalTransport);

            } catch (StorageException e) {
                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.ACTIVATE_RF_INTERFACE_FAILED, e);
                throw new TelmerexMobileSdkException(errorStatus);
            } finally {
                exit();
            }
        }
    }

    @Override
    public void deactivateRfInterface(RfInterface transport) throws TelmerexMobileSdkException {
        synchronized (fileLock) {
            try {
                enter();
                checkStarted();
                checkRegistered();

                TransportType internalTransport = toInternalRfInterface(transport);
                core.deactivateTransport(internalTransport);

            } catch (StorageException e) {
                // Any failure in this path, including NOT_STARTED, SDK_NOT_REGISTERED or an
                // unsupported interface, is reported with DEACTIVATE_RF_INTERFACE_FAILED.
                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.DEACTIVATE_RF_INTERFACE_FAILED, e);
                throw new TelmerexMobileSdkException(errorStatus);
            } finally {
                exit();
            }
        }
    }

    @Override
    public void sendLcMessage(byte[] incomingLcMessage, LcMessageMode messageMode, RfInterface transport)
            throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            checkRegistered();

            // A defensive copy, so changes the caller makes to the array after this point do not
            // affect the bytes that are checked and sent.
            byte[] lcMessage = incomingLcMessage == null ? null : incomingLcMessage.clone();

            MessageMode mode;
            // messageMode must be non-null. An unsupported mode throws a
            // TelmerexMobileSdkException directly, which bypasses the StorageException catch, and
            // it is checked before the null message check, so a null message with a bad mode
            // reports the mode error.
            switch (messageMode) {
                case ENCRYPTED_MACED_FILE_KEYS:
                    mode = MessageMode.ENCRYPTED_MACED_FILE_KEYS;
                    break;
                case PLAIN:
                    mode = MessageMode.PLAIN;
                    break;
                default:
                    SdkFailure failure = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message mode is not supported");
                    TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, failure);
                    throw new TelmerexMobileSdkException(errorStatus);
            }

            // check parameters
            if (lcMessage == null) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be null");
                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, failure);
                throw new TelmerexMobileSdkException(errorStatus);
            }
            // Inclusive limit for the RF path: 200 bytes is accepted and 201 is rejected, much
            // tighter than the 5120-byte backend limit in isWithinMessageLimit.
            if (lcMessage.length > 200) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message can not be longer than 200 bytes");
                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, failure);
                throw new TelmerexMobileSdkException(errorStatus);
            }

            // The transport is mapped only after the message checks, so for an unsupported
            // interface the message errors win.
            TransportType internalTransport = toInternalRfInterface(transport);

            core.sendLcMessage(lcMessage, mode, internalTransport);
        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally{
            exit();
        }


    }

    @Override
    public void sendLcMessageThroughLcProject(byte[] rawLcMessage, TelmerexNeonFile file) throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            checkRegistered();

            byte[] lcMessage = rawLcMessage == null ? null : rawLcMessage.clone();

            // Null and size errors use LC_MESSAGE_TO_BACKEND_FAILED, unlike the
            // LC_MESSAGE_SEND_FAILED code of the RF path.
            if (lcMessage == null) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be null");

                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, failure);
                throw new TelmerexMobileSdkException(errorStatus);
            }

            // For the backend path the bound is 5120 bytes inclusive, checked by
            // isWithinMessageLimit.
            if (!isWithinMessageLimit(lcMessage)) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Message to large");
                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, failure);
                throw new TelmerexMobileSdkException(errorStatus);
            }

            // Resolution failures escape as GENERAL_ERROR, not LC_MESSAGE_TO_BACKEND_FAILED,
            // because resolveFile throws TelmerexMobileSdkException directly.
            Deployment deployment = resolveFile(file);

            // Only deployments the core reports as ready may carry a message; any other state
            // fails with GENERAL_ERROR wrapped as LC_MESSAGE_TO_BACKEND_FAILED.
            if (!deployment.isReady()) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "File in wrong state");
                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, failure);
                throw new TelmerexMobileSdkException(errorStatus);
            }

            // The project id comes from the resolved deployment, not from the caller's file
            // object.
            core.sendToBackend(lcMessage, SendTarget.LCPROJ, deployment.getProjectId());
        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
           exit();
        }
    }

    @Override
    public void sendLcMessageThroughLcMobileApp(byte[] rawLcMessage) throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            checkRegistered();

            byte[] lcMessage = rawLcMessage == null ? null : rawLcMessage.clone();

            if (lcMessage == null) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be null");

                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, failure);
                throw new TelmerexMobileSdkException(errorStatus);
            }

            if (!isWithinMessageLimit(lcMessage)) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Message to large");
                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, failure);
                throw new TelmerexMobileSdkException(errorStatus);
            }

            // The mobile-app target needs no file, so the project id is null; the same 5120-byte
            // limit applies as for the project target.
            core.sendToBackend(lcMessage, SendTarget.LCMOB, null);
        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public int getNumberOfLcMessagesForBackend() throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();
            checkRegistered();

            // Requires start and registration; failures of either check, like core errors, become
            // GENERAL_ERROR.
            return core.getNumberOfLcMessagesForBackend();

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void sendPassword(byte[] rawPassword, RfInterface transport) throws TelmerexMobileSdkException {
        try {
            enter();
            // Unlike sendLcMessage, sending a password does not require registration, only a
            // started SDK.
            checkStarted();


            byte[] password = rawPassword.clone();

            if (password == null) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.WRONG_PARAMETER,"password must not be null");
                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.PASSWORD_SEND_FAILED,
                        failure);
                throw new TelmerexMobileSdkException(errorStatus);
            }
            // Same inclusive 200-byte bound as the RF LC message: 200 bytes passes and 201 fails
            // with PASSWORD_SEND_FAILED.
            if (password.length > 200) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.WRONG_PARAMETER,"password can not be longer than 200 bytes");
                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.PASSWORD_SEND_FAILED, failure);
                throw new TelmerexMobileSdkException(errorStatus);
            }

            // An unsupported interface becomes a WRONG_PARAMETER StorageException, which the catch
            // reports as PASSWORD_SEND_FAILED.
            TransportType internalTransport = toInternalRfInterface(transport);

            core.sendPassword(password, internalTransport);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.PASSWORD_SEND_FAILED, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void setPushToken(String fcmToken, TelmerexMobileSdkPushType pushType) throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();

            // A null push type maps to PushType.UNKNOWN; an unmapped type throws WRONG_PARAMETER,
            // reported as GENERAL_ERROR. The token is forwarded without checks.
            PushType internalPushType = toInternalPushType(pushType);
            core.setPushToken(fcmToken, internalPushType);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void handlePushMessage(Object message) throws TelmerexMobileSdkException {
        try {
            enter();
            checkStarted();


            // A null message is ignored silently, after the started check has passed.
            if (message == null) {
                return;
            }

            String collapseKey = null;

            // Intents are handled without Firebase. An intent with no collapse_key extra is
            // ignored; one with the extra but a null value is dropped by the null check below.
            if (message instanceof Intent) {
                Intent intent = (Intent)message;
                if (intent.hasExtra("collapse_key")) {
                    collapseKey = intent.getStringExtra("collapse_key");
                }
                else {
                    return;
                }
            }
            else {
                // read the collapse key of a Firebase RemoteMessage via reflection
                try {
                    // The Firebase class is loaded by name, so the SDK needs no compile-time
                    // Firebase dependency. If the class is absent or the message is not a
                    // RemoteMessage, reflection throws and the message is ignored.
                    Class<?> remoteMessageClass = Class.forName("com.google.firebase.messaging.RemoteMessage");
                    Method getCollapseKey = remoteMessageClass.getDeclaredMethod("getCollapseKey");
                    collapseKey = (String)getCollapseKey.invoke(message);
                }
                catch (Exception ex) {
                    return;
                }
            }


            if (collapseKey == null) {
                return;
            }

            // Only the exact, case-sensitive collapse key "synchDevice" triggers work; every other
            // key is ignored.
            if (!collapseKey.equals("synchDevice")) {
                return;
            }


            // synchronizeWithBackend does its own started and registered checks and reports
            // failures through core.failSynchronize rather than throwing, so the catch here only
            // sees this method's own checkStarted failure.
            synchronizeWithBackend();

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void registerForFileEvents(TelmerexNeonFileEventListener listener) throws TelmerexMobileSdkException {
        try {
            enter();
            // No checkStarted, so listeners can be registered before start; only a null listener
            // is rejected, as WRONG_PARAMETER reported as GENERAL_ERROR.
            checkListener(listener);

            core.registerListener(listener);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
           throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void unregisterForFileEvents(TelmerexNeonFileEventListener listener) {
        // A null listener is a no-op; otherwise the core call is made directly, without enter() or
        // exit().
        if (listener == null) {
            return;
        }

        core.unregisterListener(listener);
    }

    @Override
    public void registerForFileEvents(TelmerexNeonFileEventListenerV2 listener) throws TelmerexMobileSdkException {
        try {
            enter();
            checkListener(listener);

            core.registerListener(listener);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void unregisterForFileEvents(TelmerexNeonFileEventListenerV2 listener) {
        try {
            enter();

            // Returning early inside try still runs the finally block, so exit() is paired with
            // enter() on this path too.
            if (listener == null) {
                return;
            }

            // The unregister methods declare no checked exception; a StorageException from the
            // core is dropped by the empty catch below.
            core.unregisterListener(listener);

        } catch (StorageException e) {

        } finally {
            exit();
        }
    }

    @Override
    public void registerForReaderEvents(TelmerexReaderEventListener listener) throws TelmerexMobileSdkException {
        try {
            enter();
            // Reader listener registration follows the file listener pattern: null rejection only,
            // no started or registered check.
            checkListener(listener);

            core.registerListener(listener);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void unregisterForReaderEvents(TelmerexReaderEventListener listener) {
        try {
            enter();

            if (listener == null) {
                return;
            }

            core.unregisterListener(listener);

        } catch (StorageException e) {

        } finally {
            exit();
        }
    }

    @Override
    public void registerForReaderEvents(TelmerexReaderEventListenerV2 listener) throws TelmerexMobileSdkException {
        try {
            enter();
            checkListener(listener);

            // The V2 overload goes to the same core.registerListener name, and Java overload
            // resolution picks the core method by the listener's static type.
            core.registerListener(listener);
        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void unregisterForReaderEvents(TelmerexReaderEventListenerV2 listener) {
        try {
            enter();

            if (listener == null) {
                return;
            }

            core.unregisterListener(listener);

        } catch (StorageException e) {

        } finally {
            exit();
        }
    }

    @Override
    public void registerForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener listener) throws TelmerexMobileSdkException {
        try {
            enter();
            checkListener(listener);

            // Registration event listeners can be registered before start, so a caller can attach
            // them ahead of initiateRegistration.
            core.registerListener(listener);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void unregisterForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener listener) {
        try {
            enter();

            if (listener == null) {
                return;
            }

            core.unregisterListener(listener);

        } catch (StorageException e) {

        } finally {
            exit();
        }
    }

    @Override
    public void registerForSdkEvents(TelmerexMobileSdkEventListener listener) throws TelmerexMobileSdkException {
        try {
            enter();
            checkListener(listener);

            core.registerListener(listener);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void unregisterForSdkEvents(TelmerexMobileSdkEventListener listener) {
        try {
            enter();

            if (listener == null) {
                return;
            }

            // Same early-return-on-null pattern as the other unregister methods; the catch
            // variable is named ignored but behaves like the others.
            core.unregisterListener(listener);

        } catch (StorageException ignored) {

        } finally {
            exit();
        }
    }

    @Override
    public void registerForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener listener) throws TelmerexMobileSdkException {
        try {
            enter();
            checkListener(listener);

            // Registering a synchronize listener does not require registration, even though
            // synchronizeWithBackend itself does.
            core.registerListener(listener);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void unregisterForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener listener) {
        try {
            enter();

            if (listener == null) {
                return;
            }

            core.unregisterListener(listener);

        } catch (StorageException e) {

        } finally {
            exit();
        }
    }
    @Override
    public void registerForPasswordEvents(TelmerexMobileSdkPasswordEventListener listener) throws TelmerexMobileSdkException {
        try {
            enter();
            checkListener(listener);

            // Password listeners follow the same rule: only null is rejected.
            core.registerListener(listener);

        } catch (StorageException e) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(errorStatus);
        } finally {
            exit();
        }
    }

    @Override
    public void unregisterForPasswordEvents(TelmerexMobileSdkPasswordEventListener listener) {
        try {
            enter();

            if (listener == null) {
                return;
            }

            core.unregisterListener(listener);

        } catch (StorageException e) {

        } finally {
            exit();
        }
    }

    @Override
    public void unregisterAnyEvents(TelmerexMobileSdkBaseEventListener listener) {
        try {
            enter();

            if (listener == null) {
                return;
            }

            // Takes the base listener type and calls unregisterAnyListener, not the per-type
            // unregisterListener overloads used by the specific unregister methods.
            core.unregisterAnyListener(listener);
        } catch (StorageException e) {

        } finally {
            exit();
        }
    }

    /* ===============================================================================================
     * private helper
     * ===============================================================================================*/

    /**
     * Called on entry of public Manager functions.
     */
    private void enter() throws StorageException {
    }

    /**
     * Called on exit of public Manager functions, normally in the finally block.
     */
    private void exit() {

    }

    /**
     * Checks if the core has been started properly. Throws an exception otherwise.
     *
     */
    private void checkStarted() throws StorageException {
        // Queries the core every time rather than caching, so a start done by another thread is
        // seen on the next call. The NOT_STARTED failure names start(...) in its message.
        if (!core.isStarted()) {
            String msg = "SDK is not started. Call start(...) at least once.";
            SdkFailure failure = ErrorFactory.create(ErrorCode.NOT_STARTED, msg);

            throw new StorageException(failure, msg);
        }
    }

    /**
     * Checks if the Backend is registered. Throws an exception otherwise.
     */
    private void checkRegistered() throws StorageException {
        // The failure object is built on every call, even when registration succeeds; it is thrown
        // only when the core reports the device unregistered.
        String msg = "SDK is not registered.";
        SdkFailure failure = ErrorFactory.create(ErrorCode.SDK_NOT_REGISTERED, msg);

        // Asks the core each time with no caching, so unregister() takes effect for the next
        // guarded call.
        if (!core.isRegisteredToBackend()) {
            throw new StorageException(failure, msg);
        }
    }

    /**
     * checks the length of the message.
     *
     * @param lcMessage
     *                  the LC message that will be checked
     *
     * @return Returns {@code true} if within limit, otherwise {@code false}.
     *
     */
    private boolean isWithinMessageLimit(byte[] lcMessage) throws TelmerexMobileSdkException {
        // A null array counts as over the limit, although both callers reject null before calling
        // this.
        if (lcMessage == null) {
            return false;
        }

        // 5 * 1024 = 5120 bytes, inclusive: a 5120-byte message passes and 5121 bytes fails.
        final long MESSAGE_LIMIT = 5 * 1024;

        return lcMessage.length <= MESSAGE_LIMIT;
    }

    /**
     * Resolves a TelmerexNeonFile from the public interface.
     *
     * @param file
     *            the TelmerexNeonFile representation from the user
     *
     * @return an instance of Deployment, corresponding to the user perception of that file
     *
     */
    private Deployment resolveFile(TelmerexNeonFile file) throws TelmerexMobileSdkException {
        // Any failure, including a null file or a failing core lookup, leaves here as a
        // TelmerexMobileSdkException with GENERAL_ERROR, which is why callers that catch only
        // StorageException let it through.
        try {
            if (file == null) {
                SdkFailure failure = ErrorFactory.create(ErrorCode.FILE_INVALID,"File not valid");
                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, failure);
                throw new TelmerexMobileSdkException(errorStatus);
            }

            // handle if file is created with the LC Project
            if (file.hasFileId()) {
                // A file id takes precedence: when the file has both a file id and a definition
                // name, only the id is used for the lookup, paired with the file's LC project id.
                FileId fileId = new FileId(file.getLcProjectId(), file.getFileId());
                return core.findByFileId(fileId);
            } else if (file.hasFileDefinitionName()) { // handling with Definition Name
                FileDefinitionName definitionName =
                        new FileDefinitionName(file.getLcProjectId(), file.getFileDefinitionName());
                // The definition name is likewise paired with the file's LC project id before the
                // core lookup.
                return core.findByName(definitionName);
            } else {
                SdkFailure failure = ErrorFactory.create(ErrorCode.FILE_INVALID, "File not valid");

                TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, failure);
                throw new TelmerexMobileSdkException(errorStatus);
            }
        } catch(Exception ex) {
            TelmerexMobileSdkStatus errorStatus = toStatus(TelmerexMobileSdkError.GENERAL_ERROR, ex);
            throw new TelmerexMobileSdkException(errorStatus);
        }

    }

    /**
     * Maps each public state to the internal state of the same name; state must be non-null
     * because of the switch.
     */
    private DeploymentState toInternalFileState(TelmerexNeonFileState state) {
        switch (state) {

            case AVAILABLE:
                return DeploymentState.available;
            case DEPLOY_IN_PROGRESS:
                return DeploymentState.deploy_in_progress;
            case DEPLOYED:
                return DeploymentState.deployed;
            case REMOVE_IN_PROGRESS:
                return DeploymentState.remove_in_progress;
            case REMOVED:
                return DeploymentState.removed;
            case REQUEST_ADD:
                return DeploymentState.request_add;
            case REQUEST_REMOVE:
                return DeploymentState.request_remove;
            case REJECTED:
                return DeploymentState.rejected;
            default:
                // Public states without an internal counterpart become unknown rather than
                // failing.
                return DeploymentState.unknown;
        }
    }

    /**
     * NFC_HCE maps to TransportType.HCE. Anything else throws a WRONG_PARAMETER StorageException,
     * which each caller reports with its own code, for example ACTIVATE_RF_INTERFACE_FAILED in
     * activateRfInterface.
     */
    private TransportType toInternalRfInterface(RfInterface transport) throws StorageException {
        switch (transport) {
            case BLE:
                return TransportType.BLE;
            case NFC_HCE:
                return TransportType.HCE;
            default:
                String msg = "RF interface not supported";
                SdkFailure failure = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, msg);
                throw new StorageException(failure, msg);
        }
    }

    /**
     * The public names differ from the internal ones: the mobile-app default is the internal
     * global scope, and the LC project default is the project scope.
     */
    private DefaultScope toInternalDefaultMode(TelmerexNeonFileDefaultMode mode) throws StorageException {
        switch (mode) {
            case LC_PROJECT_DEFAULT:
                return DefaultScope.PROJECT_DEFAULT;

            case MOBILE_APP_DEFAULT:
                return DefaultScope.GLOBAL_DEFAULT;

            default:
                String msg = "Unknown File Default mode";
                SdkFailure failure = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, msg);
                throw new StorageException(failure, msg);
        }
    }

    /**
     * Used by initiateRegistration and setPushToken; null is allowed and means no push type was
     * given.
     */
    private PushType toInternalPushType(TelmerexMobileSdkPushType pushType) throws StorageException {

        if (pushType == null) {
            // return default
            return PushType.UNKNOWN;
        }

        switch (pushType) {
            case FCM:
                return PushType.FCM;

            case GCM:
                return PushType.GCM;

            // A non-null value other than FCM or GCM throws WRONG_PARAMETER, which
            // initiateRegistration replaces with its own unknown-push-type failure.
            default:
                String msg = "Unknown Push Type";
                SdkFailure failure = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, msg);
                throw new StorageException(failure, msg);
        }
    }

    /**
     * Accepts the common base listener type, so one null check serves every register method.
     */
    private void checkListener(TelmerexMobileSdkBaseEventListener listener) throws StorageException {
        if (listener == null) {
            String msg = "Listener is not valid";
            SdkFailure failure = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, msg);
            throw new StorageException(failure, msg);
        }
    }
}
