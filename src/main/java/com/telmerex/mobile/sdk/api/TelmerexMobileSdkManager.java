/*
 * Declares the operations an app uses on the SDK: lifecycle and settings, backend registration and
 * synchronization, file requests and file flags, RF interface control, LC message and password
 * exchange, and listener registration. Calls that declare no exception report their outcome as a
 * TelmerexMobileSdkStatus in a listener event, so their result arrives only through a registered
 * listener. Each listener kind has its own register and unregister pair, while unregisterAnyEvents
 * accepts the shared base type that every listener interface extends.
 */
package com.telmerex.mobile.sdk.api;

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
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkPushType;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileParameter;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;

import java.util.List;

/**
 * The SDK's public surface. Registration, synchronization and file requests answer through the
 * registered listeners; the other calls answer directly or throw {@link TelmerexMobileSdkException}.
 */
public interface TelmerexMobileSdkManager {

    boolean isStarted() throws TelmerexMobileSdkException;

    void start(long projectId, String backendUrl, String clientId, String clientSecret)
            throws TelmerexMobileSdkException;

    String getVersion();

    boolean isRegisteredToBackend() throws TelmerexMobileSdkException;

    void setLcProjectAddressingMode(boolean enable) throws TelmerexMobileSdkException;

    boolean getLcProjectAddressingMode() throws TelmerexMobileSdkException;

    void disableCertificatePinning() throws TelmerexMobileSdkException;

    void enableCertificatePinning() throws TelmerexMobileSdkException;

    boolean isCertificatePinningEnabled() throws TelmerexMobileSdkException;

    int getBleRssiConnectionThreshold() throws TelmerexMobileSdkException;

    void setBleRssiConnectionThreshold(int rssiThresholdLevel) throws TelmerexMobileSdkException;

    /**
     * BleRole defines only PERIPHERAL, the side that readers connect to.
     */
    BleRole getCurrentBleRole() throws TelmerexMobileSdkException;

    BleOutputPower getBleOutputPower() throws TelmerexMobileSdkException;

    void setBleOutputPower(BleOutputPower outputPower) throws TelmerexMobileSdkException;

    /**
     * The outcome arrives as backendRegistrationStartDoneEvent; LcConfirmationMethod EMAIL, SMS or
     * NONE chooses how the backend confirms the registration to its user.
     */
    void initiateRegistration(String deviceName, List<RfInterface> transports, LcConfirmationMethod confirmationType);

    /**
     * Same as the overload above, but also passes a push token and its service type, the same pair
     * that setPushToken takes.
     */
    void initiateRegistration(String deviceName, List<RfInterface> transports, LcConfirmationMethod confirmationType, String pushtoken, TelmerexMobileSdkPushType pushType);

    /**
     * Completes the registration with the code delivered by the chosen confirmation method; the
     * outcome is reported by backendRegistrationFinishedDoneEvent.
     */
    void register(String confirmationCode);

    /**
     * The outcome is reported by backendUnregisterDoneEvent.
     */
    void unregister();

    /**
     * Reports backendSynchronizeStartEvent when it begins and backendSynchronizeDoneEvent with the
     * outcome; files changed by the synchronization arrive as backendFileChangedEvent.
     */
    void synchronizeWithBackend();

    /**
     * The outcome arrives as backendRequestAddFileDoneEvent.
     */
    void requestAddFile(TelmerexNeonFile file);

    /**
     * Sends key-value parameters along with the add request.
     */
    void requestAddFile(TelmerexNeonFile file, List<TelmerexNeonFileParameter> parameters);

    /**
     * The outcome arrives as backendRequestRemoveFileDoneEvent.
     */
    void requestRemoveFile(TelmerexNeonFile file);

    List<TelmerexNeonFile> getAllFiles() throws TelmerexMobileSdkException;

    List<TelmerexNeonFile> getAllFilesWithState(TelmerexNeonFileState state) throws TelmerexMobileSdkException;

    void activateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException;

    void deactivateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException;

    /**
     * mode chooses which default flag is meant, and isDefault sets or clears it; the isDefault
     * query below reads the same flag for the same mode.
     */
    void setDefault(TelmerexNeonFile file, TelmerexNeonFileDefaultMode mode, boolean isDefault)
            throws TelmerexMobileSdkException;

    boolean isDefault(TelmerexNeonFile file, TelmerexNeonFileDefaultMode mode) throws TelmerexMobileSdkException;

    /**
     * Three separate checks follow: whether the device supports the interface, whether its
     * hardware is switched on, and whether it is active.
     */
    boolean isRfInterfaceSupported(RfInterface transport) throws TelmerexMobileSdkException;

    boolean isRfInterfaceHardwareEnabled(RfInterface transport) throws TelmerexMobileSdkException;

    boolean isRfInterfaceActive(RfInterface transport) throws TelmerexMobileSdkException;

    /**
     * State changes of an interface reach SDK listeners as sdkRfInterfaceChangeEvent.
     */
    void activateRfInterface(RfInterface transport) throws TelmerexMobileSdkException;

    void deactivateRfInterface(RfInterface transport) throws TelmerexMobileSdkException;

    /**
     * messageMode says whether the bytes are protected with the file keys or sent plain, the same
     * modes that readerLcMessageEvent reports.
     */
    void sendLcMessage(byte[] incomingLcMessage, LcMessageMode messageMode, RfInterface transport)
            throws TelmerexMobileSdkException;

    /**
     * Takes the file whose LC project the message goes through; the mobile-app variant below needs
     * no file.
     */
    void sendLcMessageThroughLcProject(byte[] rawLcMessage, TelmerexNeonFile file) throws TelmerexMobileSdkException;

    void sendLcMessageThroughLcMobileApp(byte[] rawLcMessage) throws TelmerexMobileSdkException;

    int getNumberOfLcMessagesForBackend() throws TelmerexMobileSdkException;

    /**
     * Answers a readerPasswordRequestEvent; the request and this call each name an RfInterface.
     */
    void sendPassword(byte[] rawPassword, RfInterface transport) throws TelmerexMobileSdkException;

    void setPushToken(String fcmToken, TelmerexMobileSdkPushType pushType) throws TelmerexMobileSdkException;

    void handlePushMessage(Object message) throws TelmerexMobileSdkException;

    /**
     * Overloads exist for the first and second listener forms; the first form declares no events
     * of its own.
     */
    void registerForFileEvents(TelmerexNeonFileEventListener listener) throws TelmerexMobileSdkException;

    void unregisterForFileEvents(TelmerexNeonFileEventListener listener);

    void registerForFileEvents(TelmerexNeonFileEventListenerV2 listener) throws TelmerexMobileSdkException;

    void unregisterForFileEvents(TelmerexNeonFileEventListenerV2 listener);

    void registerForReaderEvents(TelmerexReaderEventListener listener) throws TelmerexMobileSdkException;

    void unregisterForReaderEvents(TelmerexReaderEventListener listener);

    void registerForReaderEvents(TelmerexReaderEventListenerV2 listener) throws TelmerexMobileSdkException;

    void unregisterForReaderEvents(TelmerexReaderEventListenerV2 listener);

    void registerForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener listener)
            throws TelmerexMobileSdkException;

    void unregisterForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener listener);

    void registerForSdkEvents(TelmerexMobileSdkEventListener listener) throws TelmerexMobileSdkException;

    void unregisterForSdkEvents(TelmerexMobileSdkEventListener listener);

    void registerForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener listener)
            throws TelmerexMobileSdkException;

    void unregisterForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener listener);

    void registerForPasswordEvents(TelmerexMobileSdkPasswordEventListener listener) throws TelmerexMobileSdkException;

    void unregisterForPasswordEvents(TelmerexMobileSdkPasswordEventListener listener);

    void unregisterAnyEvents(TelmerexMobileSdkBaseEventListener listener);
}
