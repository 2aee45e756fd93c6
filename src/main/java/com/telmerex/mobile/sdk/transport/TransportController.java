package com.telmerex.mobile.sdk.transport;

import com.telmerex.mobile.sdk.transporttypes.IdMode;
import com.telmerex.mobile.sdk.transporttypes.TransportState;
import com.telmerex.mobile.sdk.aj.TransportType;
import com.telmerex.mobile.sdk.ak.Deployment;
import com.telmerex.mobile.sdk.ak.DeploymentState;
import com.telmerex.mobile.sdk.as.SupportInfo;
import com.telmerex.mobile.sdk.r.DeploymentStore;
import com.telmerex.mobile.sdk.r.StorageException;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Controls transport-specific operation.
 *
 * Based on:
 *  - Capabilities: Known transport capabilities of the hardware.
 *  - Transport state: Known transport states.
 *  - Switch states: State that user has set.
 *  - Deployments: Current deployments in the system.
 * controls which registrations have to be actively used by the transport
 * components.
 */
public class TransportController {
    private DeploymentStore repository;

    private boolean bleActive;
    private boolean hceActive;
    private boolean bleSupported;
    private boolean hceSupported;
    private boolean bleHwEnabled;
    private boolean hceHwEnabled;
    private boolean bleMobileAppIdActive;
    private boolean hceMobileAppIdActive;

    private boolean enabled;

    /**
     * Maps organizationId to project identifier for the identifiers currently registered on this
     * transport.
     */
    private HashMap<String, Long> hceProjectIds;
    private HashMap<String,Long> bleProjectIds;

    /**
     * Used for synchronized around registration changes. busy, kept next to it, is the cooperative
     * flag set by acquireLock and cleared by releaseLock.
     */
    private final Object lock;
    private boolean busy;

    public TransportController(DeploymentStore repository)
    {
        this.repository = repository;
        bleActive =false;
        hceActive =false;
        bleSupported =false;
        hceSupported =false;
        bleHwEnabled =false;
        hceHwEnabled =false;
        bleMobileAppIdActive =false;
        hceMobileAppIdActive =false;

        enabled = false;

        hceProjectIds = new HashMap<>(10);
        bleProjectIds = new HashMap<>(10);

        lock = new Object();
        busy = false;
    }

    /**
     * Apply transport capabilities.
     *
     * @param supportInfo
     */
    public void applyCapabilities(SupportInfo supportInfo)
    {
        // Sets the initial supported flags. A later updateTransportState call may overwrite them.
        bleSupported = supportInfo.isBleSupported();
        hceSupported = supportInfo.isNfcSupported();
    }

    /**
     * Enable/disable all transports based on bool param.
     *
     * Disabled: Nothing is enabled.
     * Enabled: All is enabled which could be enabled.
     * @param enable
     */
    public void setEnabled(boolean enable)
    {
        // Repeated calls with the same value do nothing, so enableAll or disableAll only runs on
        // an actual change.
        if(enable == enabled) {
            return; // nothing changes -> return
        }

        enabled = enable;

        if(enabled){
            enableAll();
        }
        else{
            refreshDisabled();
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Register for deployments.
     * @param deployment
     */
    public void register(Deployment deployment) {
        // Unlike enableAll, register neither checks the deployment state nor checks whether
        // control is enabled.
        acquireLock();
        synchronized (lock)
        {
            updateRegistration(deployment, TransportType.BLE,  bleMobileAppIdActive);
            updateRegistration(deployment, TransportType.HCE,  hceMobileAppIdActive);
        }
        releaseLock();
    }

    private void enableAll()
    {
        acquireLock();
        synchronized (lock)
        {
            // enable may activate the transport -> won't be enabled if control is disabled
            if(!enabled) return;

            try
            {
                // A StorageException or any other failure here ends the whole pass silently.
                // Deployments not yet reached keep their previous registration.
                List<Deployment> deployments = repository.getAllDeployments();
                for (Deployment deployment : deployments)
                {
                    // skip undeployed ones
                    if(deployment.getState() != DeploymentState.deployed)
                    {
                        continue;
                    }

                    // register ProjectIds for BLE and HCE
                    updateRegistration(deployment,TransportType.BLE,bleMobileAppIdActive);
                    updateRegistration(deployment,TransportType.HCE,hceMobileAppIdActive);
                }
            }
            catch(Exception ex)
            {
                // ignored
            }

        }
        releaseLock();
    }

    private void disableAll()
    {
        acquireLock();
        synchronized (lock)
        {
            // disable may disable the transport -> won't be disabled if control is enabled
            if(enabled) return;

            try
            {
                List<Deployment> deployments = repository.getAllDeployments();
                for (Deployment deployment : deployments)
                {
                    // skip undeployed ones
                    if(deployment.getState() != DeploymentState.deployed)
                    {
                        continue;
                    }

                    // disable ProjectIds for BLE and HCE
                    updateRegistration(deployment,TransportType.BLE,false);
                    updateRegistration(deployment,TransportType.HCE,false);
                }
            }
            catch(Exception ex)
            {
                // ignored
            }
        }
        releaseLock();
    }

    /**
     * Waits for unlock and secures operation.
     */
    private void acquireLock()
    {
        // Waits at most 10 polls of 10 ms, which is about 100 ms, for another operation to finish.
        // After that it proceeds even though busy is still set. busy is only a soft guard, and the
        // synchronized block does the real serialization.
        int counter = 0;
        // wait up to 100 ms for a running operation, returns even if the lock is still set after timeout
        while(busy && counter<10)
        {
            try{
                // An interruption is swallowed and does not count toward the 10 polls, so the wait
                // can last longer than 100 ms.
                Thread.sleep(10);
                counter++;
            }
            catch(InterruptedException ex)
            {
            }
        }

        if(busy)
        {
            return;  // still busy -> proceed without taking the lock
        }

        busy = true; // lock for operation
    }

    /**
     * Release lock for next operations.
     */
    private void releaseLock()
    {
        busy = false;
    }

    /**
     * Refresh disabled state.
     */
    private void refreshDisabled()
    {
        // Returns if control was switched back on in the meantime, so the active transports are
        // left as they are.
        if (enabled) return; // not modified -> same transports are still active

        disableAll();
    }

    /**
     * Query the current status of a mode in a transport.
     *
     * @param id    Id name the mode is queried for (e.g. projectId)
     * @param mode  The mode for which the status shall be queried (e.g. ProjectIdMode)
     * @param type  The transport
     * @return true if active, otherwise false
     * @throws TransportException
     */
    public boolean queryMode(long id, IdMode mode, TransportType type) throws TransportException {
        return queryStore(id, mode, type);
    }

    /**
     * Enable an ID (ProjectId or HceMobileAppId) in a transport.
     *
     * @param id    Id name the mode is queried for (e.g. projectId)
     * @param mode  Id mode (MobileAppIdMode / ProjectIdMode)
     * @param type  The transport identifier (BLE/HCE)
     *
     * @throws TransportException
     */
    public void enableMode(long id, IdMode mode, TransportType type) throws TransportException {
        // The store is written first. If it throws, the MobileAppId flag and the registrations
        // stay unchanged.
        enableInStore(id, mode, type);

        // register enable mode for ble / hce
        if(mode == IdMode.MobileAppIdMode)
        {
            if(type == TransportType.BLE)
            {
                // The flag must be set before enableAll runs, because enableAll passes it to
                // updateRegistration as the transport switch.
                bleMobileAppIdActive = true;
            }
            else if(type == TransportType.HCE)
            {
                hceMobileAppIdActive = true;
            }
        }

        // activate
        if(enabled) {
            // enableAll runs again over all deployments so that they pick up the new switch value.
            enableAll();
        }
        else{
            refreshDisabled();
        }
    }

    /**
     * @param id    Id name the mode is queried for (e.g. projectId)
     * @param mode  The mode for which the status shall be queried (e.g. ProjectIdMode)
     * @param type  The transport
     *
     * @throws TransportException
     */
    public void disableMode(long id, IdMode mode, TransportType type) throws TransportException {

        // disable in store
        disableInStore(id, mode, type);

        // set mobileAppidActive variable to false
        if(mode == IdMode.MobileAppIdMode)
        {
            if(type == TransportType.BLE)
            {
                // Once the flag is false, the following enableAll unregisters every deployment on
                // this transport.
                bleMobileAppIdActive = false;
            }
            else if(type == TransportType.HCE)
            {
                hceMobileAppIdActive = false;
            }
        }

        // refresh after disable
        if(enabled) {
            enableAll();
        }
        else{
            refreshDisabled();
        }
    }

    /**
     * Apply a transport state.
     *
     * @param type
     * @param transportState
     */
    public void updateTransportState(TransportType type, TransportState transportState) {
        // The transport state also updates the derived flags. ACTIVATED implies that the transport
        // is supported and the hardware is enabled. DEACTIVATED only implies that the hardware is
        // enabled. HW_ENABLED leaves the active flag unchanged.
        if (type == TransportType.BLE) {
            switch (transportState) {
                // UNKNOWN resets every flag of this transport, including supported.
                case UNKNOWN:
                    bleActive = false;
                    bleSupported = false;
                    bleHwEnabled = false;
                    break;
                // Turning off the hardware also marks the transport inactive, while supported
                // keeps its value.
                case NOT_HW_ENABLED:
                    bleActive = false;
                    bleHwEnabled = false;
                    break;
                case HW_ENABLED:
                    bleHwEnabled = true;
                    break;
                case NOT_SUPPORTED: // Hardware is not supported
                    bleSupported = false;
                    bleActive = false;
                    bleHwEnabled = false;
                    break;
                case ACTIVATED:
                    bleActive = true;
                    bleSupported = true;
                    bleHwEnabled = true;
                    break;
                case DEACTIVATED:
                    bleActive = false;
                    bleHwEnabled = true;
                    break;
            }
        } else if (type == TransportType.HCE) {
            switch (transportState) {
                case UNKNOWN:
                    hceActive = false;
                    hceSupported = false;
                    hceHwEnabled = false;
                    break;
                case NOT_HW_ENABLED:
                    hceActive = false;
                    hceHwEnabled = false;
                    break;
                case HW_ENABLED:
                    hceHwEnabled = true;
                    break;
                case NOT_SUPPORTED: // Hardware is not supported
                    hceSupported = false;
                    hceActive = false;
                    hceHwEnabled = false;
                    break;
                case ACTIVATED:
                    hceActive = true;
                    hceSupported = true;
                    hceHwEnabled = true;
                    break;
                case DEACTIVATED:
                    hceActive = false;
                    hceHwEnabled = true;
                    break;
            }
        }
    }

    /**
     * Check if transport instance is active in the system.
     * @return if transport instance is active;
     */
    public boolean isActive(TransportType source) throws TransportException {
        // These getters only report flags kept in memory and never query the hardware. A type
        // other than BLE or HCE always yields false.
        switch (source) {
            case BLE:
                return bleActive;
            case HCE:
                return hceActive;
            default:
                return false;
        }
    }

    public boolean isSupported(TransportType source) throws TransportException {
        switch (source) {
            case BLE:
                return bleSupported;
            case HCE:
                return hceSupported;
            default:
                return false;
        }
    }

    public boolean isHwEnabled(TransportType source) throws TransportException {
        switch (source) {
            case BLE:
                return bleHwEnabled;
            case HCE:
                return hceHwEnabled;
            default:
                return false;
        }
    }

    /**
     * Query the current status of the ID mode in the data store.
     *
     * @param id    Id name the mode is queried for (e.g. projectId)
     * @param mode  The mode for which the status shall be queried (e.g. ProjectIdMode)
     * @param type  The transport
     * @return true if active, otherwise false
     * @throws TransportException
     */
    private boolean queryStore(long id, IdMode mode, TransportType type) throws TransportException {
        try {
            return repository.isModeEnabled(id, mode, type);
        } catch (StorageException ex) {
            // A StorageException is wrapped with the same error code, so callers only need to
            // handle TransportException.
            throw new TransportException(ex.getFailure());
        }
    }

    /**
     * Enable an ID (ProjectId or HceMobileAppId) in a transport.
     *
     * @param id    Id name the mode is queried for (e.g. projectId)
     * @param mode  Id mode (MobileAppIdMode / ProjectIdMode)
     * @param type  The transport identifier (BLE/HCE)
     *
     * @throws TransportException
     */
    private void enableInStore(long id, IdMode mode, TransportType type) throws TransportException {
        try {
            repository.enableMode(id, mode, type);
        } catch (StorageException ex) {
            throw new TransportException(ex.getFailure());
        }
    }

    /**
     * Disable an ID (ProjectId or HceMobileAppId) in a transport.
     *
     * @param id    Id name the mode is queried for (e.g. projectId)
     * @param mode  Id mode (MobileAppIdMode / ProjectIdMode)
     * @param type  The transport identifier (BLE/HCE)
     *
     * @throws TransportException
     */
    private void disableInStore(long id, IdMode mode, TransportType type) throws TransportException {
        try {
            repository.disableMode(id, mode, type);
        } catch (StorageException ex) {
            throw new TransportException(ex.getFailure());
        }
    }

    /**
     * Check if an active deployed file of the organization has the project identifier.
     * @param organizationId
     * @param projectId
     * @return true if there is such a file
     */
    private boolean hasActiveFile(String organizationId, long projectId)
    {
        for (Deployment file : repository.getAllDeployments())
        {
            if(file.isActive() && file.getState() == DeploymentState.deployed && file.getProjectId() == projectId
                    && Objects.equals(file.getOrganizationId(), organizationId)) return true;
        }
        return false;
    }

    /**
     * Update registration of ProjectIds.
     * @param deployment
     * @param type
     * @param state
     */
    private void updateRegistration(Deployment deployment,TransportType type, boolean state)
    {
        // A registration stays only if the deployment is active and the transport's MobileAppId
        // switch is on. Passing false therefore always leads to unregistering.
        boolean activated = deployment.isActive() && state; // deployment state AND transport switch
        boolean active = false; // state of currently registered
        HashMap<String,Long> transportProjectIds;

        // select transportProjectId list
        if(type == TransportType.BLE)
        {
            transportProjectIds = bleProjectIds;
        }
        else if(type == TransportType.HCE)
        {
            transportProjectIds = hceProjectIds;
        }
        else return;


        if(activated)
        {
            // An organization whose deployment now has another project identifier first gives up
            // the one it was registered with, unless another of its active files still has it.
            Long registeredId = transportProjectIds.get(deployment.getOrganizationId());
            if(registeredId != null && registeredId != deployment.getProjectId()
                    && !hasActiveFile(deployment.getOrganizationId(), registeredId)) updateRegistration(deployment, type, false);

            // The project is already registered under some organization. Only the key is
            // refreshed, and the store is not touched again.
            if(transportProjectIds.containsValue(deployment.getProjectId()))
            {
                // deployment already registered
                // register for organizationId (in case organizationId has been modified)
                transportProjectIds.put(deployment.getOrganizationId(), deployment.getProjectId());
                return;
            }

            // check if organizationId already registered - if not, add it to the mapping list
            if(transportProjectIds.get(deployment.getOrganizationId()) == null)
            {
                // the mapping is removed again if the store update fails
                try
                {
                    // add project identifier to store and mapping
                    transportProjectIds.put(deployment.getOrganizationId(), deployment.getProjectId()); // map project identifier with organizationId
                    // If the project identifier is already enabled in the store, it is disabled
                    // first and then enabled again. The store thus always goes through a fresh
                    // enable for a newly mapped organization.
                    active = queryMode(deployment.getProjectId(), IdMode.ProjectIdMode, type);
                    if(active) disableInStore(deployment.getProjectId(), IdMode.ProjectIdMode, type);
                    enableInStore(deployment.getProjectId(), IdMode.ProjectIdMode, type);
                }
                catch(TransportException te)
                {
                    // The mapping is undone if the query or either store call fails. A later
                    // enableAll or register then finds no mapping and retries the whole
                    // registration.
                    transportProjectIds.remove(deployment.getOrganizationId());
                }
            }
        }
        else
        {
            // Nothing was registered for this organization, so there is nothing to disable.
            if(!transportProjectIds.containsKey(deployment.getOrganizationId()))
            {
                return; // no unregister is needed
            }

            try
            {
                // save project identifier and its org id
                long id = transportProjectIds.get(deployment.getOrganizationId());

                // remove organizationId from map
                transportProjectIds.remove(deployment.getOrganizationId());

                // disable in store if no other organization id uses the project identifier
                if (!transportProjectIds.containsValue(id)) disableInStore(id, IdMode.ProjectIdMode, type);
            }
            catch(Exception ex)
            {
                // ignored
            }
        }

    }
}
