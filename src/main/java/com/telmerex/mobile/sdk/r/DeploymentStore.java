/*
 * Declares the core's operations by group: lifecycle, backend and pinning settings, BLE tuning,
 * registration, file requests and lookups, activation and default flags, per-transport switches,
 * and message sending. Each request that answers through listeners has a fail method taking an
 * SdkFailure, so a caller that can't start the request still reports through those listeners.
 * Methods that can fail declare StorageException; the fail methods and the listener methods
 * declare none.
 */
package com.telmerex.mobile.sdk.r;

import android.content.Context;

import com.telmerex.mobile.sdk.aj.DefaultScope;
import com.telmerex.mobile.sdk.aj.FileParameter;
import com.telmerex.mobile.sdk.aj.MessageMode;
import com.telmerex.mobile.sdk.aj.TransportType;
import com.telmerex.mobile.sdk.ak.Deployment;
import com.telmerex.mobile.sdk.ak.FileDefinitionName;
import com.telmerex.mobile.sdk.ak.FileId;
import com.telmerex.mobile.sdk.ak.PushType;
import com.telmerex.mobile.sdk.ak.SendTarget;
import com.telmerex.mobile.sdk.ao.ConfirmationMethod;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.BleRole;
import com.telmerex.mobile.sdk.as.SdkFailure;
import com.telmerex.mobile.sdk.as.SupportInfo;
import com.telmerex.mobile.sdk.transporttypes.IdMode;

import java.util.List;

/**
 * The SDK's core: the stored registration and file deployments, the backend requests and the reader
 * links. Registration, synchronization and file requests run asynchronously and answer through the
 * listeners; the fail methods report a request refused before it started to the same listeners.
 */
public interface DeploymentStore {

    void initialize(Context context);

    void startup() throws StorageException;

    /**
     * Starts the core for one LC project against the backend at backendUrl, with the client's id
     * and secret.
     */
    void start(long projectId, String backendUrl, String clientId, String clientSecret) throws StorageException;

    boolean isStarted();

    String getVersion();

    boolean isRegisteredToBackend();

    /**
     * A plain switch that getLcProjectAddressingMode reads back.
     */
    void setLcProjectAddressingMode(boolean enable);

    boolean getLcProjectAddressingMode();

    /**
     * Pinning is switched by two separate methods; isCertificatePinningEnabled reports the current
     * choice.
     */
    void enableCertificatePinning();

    void disableCertificatePinning();

    boolean isCertificatePinningEnabled();

    int getBleRssiConnectionThreshold();

    void setBleRssiConnectionThreshold(int threshold);

    BleRole getCurrentBleRole();

    BleOutputPower getBleOutputPower();

    /**
     * Unlike setBleRssiConnectionThreshold, changing the output power declares StorageException.
     */
    void setBleOutputPower(BleOutputPower outputPower) throws StorageException;

    /**
     * Takes the device name, the push token and its type, the transports the device supports and
     * how registration is confirmed; register then takes the confirmation code.
     */
    void initiateRegistration(String deviceName, String pushToken, PushType pushType, SupportInfo supportInfo,
                              ConfirmationMethod confirmationMethod) throws StorageException;

    void failInitiateRegistration(SdkFailure failure);

    void register(String confirmationCode) throws StorageException;

    void failRegister(SdkFailure failure);

    void unregister() throws StorageException;

    void failUnregister(SdkFailure failure);

    void synchronizeWithBackend() throws StorageException;

    void failSynchronize(SdkFailure failure);

    void addFile(Deployment deployment) throws StorageException;

    /**
     * Overload that also loads key-value parameters into the file as it is added.
     */
    void addFile(Deployment deployment, List<FileParameter> parameters) throws StorageException;

    void failAddFile(SdkFailure failure);

    void removeFile(Deployment deployment) throws StorageException;

    void failRemoveFile(SdkFailure failure);

    /**
     * Declares no StorageException, unlike the two lookups below.
     */
    List<Deployment> getAllDeployments();

    /**
     * A file is found either by project plus file id or by its definition name, the two ways a
     * file is identified.
     */
    Deployment findByFileId(FileId fileId) throws StorageException;

    Deployment findByName(FileDefinitionName name) throws StorageException;

    void activateDeployment(Deployment deployment) throws StorageException;

    void setActive(Deployment deployment, boolean active) throws StorageException;

    void setDefault(Deployment deployment, DefaultScope scope, boolean isDefault) throws StorageException;

    boolean isDefault(Deployment deployment, DefaultScope scope);

    SupportInfo getSupportInfo();

    boolean isHardwareEnabled(TransportType transport);

    boolean isActive(TransportType transport);

    /** Whether readers of this id (an LC project in the given mode) are served over the transport. */
    boolean isModeEnabled(long id, IdMode mode, TransportType transport) throws StorageException;

    /**
     * enableMode and disableMode set the switch that isModeEnabled reports for the same id, mode
     * and transport.
     */
    void enableMode(long id, IdMode mode, TransportType transport) throws StorageException;

    void disableMode(long id, IdMode mode, TransportType transport) throws StorageException;

    void activateTransport(TransportType transport) throws StorageException;

    void deactivateTransport(TransportType transport) throws StorageException;

    void sendLcMessage(byte[] message, MessageMode mode, TransportType transport) throws StorageException;

    /**
     * projectId is a boxed Long, so unlike the long ids elsewhere it may be null.
     */
    void sendToBackend(byte[] message, SendTarget target, Long projectId) throws StorageException;

    int getNumberOfLcMessagesForBackend();

    /**
     * Answers a reader's password request over the given transport.
     */
    void sendPassword(byte[] password, TransportType transport) throws StorageException;

    /**
     * Takes a new push token with its push type, as initiateRegistration does, and declares no
     * StorageException.
     */
    void setPushToken(String pushToken, PushType pushType);

    void registerListener(TelmerexMobileSdkBaseEventListener listener);

    void unregisterListener(TelmerexMobileSdkBaseEventListener listener);

    void unregisterAnyListener(TelmerexMobileSdkBaseEventListener listener);
}
