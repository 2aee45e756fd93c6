/*
 * Checks which projects the controller has the store serve in project mode on each transport.
 * files seeds deployments into shared preferences, starts a fresh store and builds a controller.
 * It applies the store's support info before enabling the controller, on a device registered for
 * BLE but not NFC. Serving follows the app mode, the controller's enabled flag, the transports the
 * device registered for and each file's deployed and active state. Each test covers one case of
 * these.
 */
package com.telmerex.mobile.sdk.transport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telmerex.mobile.sdk.aj.TransportType;
import com.telmerex.mobile.sdk.ak.Deployment;
import com.telmerex.mobile.sdk.r.DeploymentStoreImpl;
import com.telmerex.mobile.sdk.transporttypes.IdMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which LC projects TransportController has the store serve on each transport. */
@RunWith(RobolectricTestRunner.class)
public class TransportControllerTest {

    /**
     * Application id under which the app mode is switched on and off.
     */
    private static final long APP = 100;

    private DeploymentStoreImpl store;
    private TransportController controller;

    /** A store holding these files, on a device registered for BLE only. */
    private void files(String... files) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("com.telmerex.mobile.sdk", Context.MODE_PRIVATE).edit()
                .putString("deployments", "[" + String.join(",", files) + "]")
                .putBoolean("support_ble", true).putBoolean("support_nfc", false).commit();
        store = new DeploymentStoreImpl();
        store.initialize(context);
        store.startup();
        controller = new TransportController(store);
        controller.applyCapabilities(store.getSupportInfo());
        controller.setEnabled(true);
    }

    private static String file(long project, String organization, String state, boolean active) {
        // Files carry only project, organization, state and active flag, which is all these tests
        // need.
        return "{'project_id': " + project + ", 'organization_id': '" + organization + "', 'state': '" + state
                + "', 'active': " + active + "}";
    }

    private boolean served(long project, TransportType transport) throws Exception {
        // A project counts as served when its project mode is enabled for that transport.
        return store.isModeEnabled(project, IdMode.ProjectIdMode, transport);
    }

    @Test
    public void theActiveDeployedFilesProjectsAreServedWhileTheAppModeIsOn() throws Exception {
        files(file(1, "x", "deployed", true), file(3, "y", "deployed", false), file(4, "z", "available", true));
        // Nothing is served until the app mode is switched on.
        assertFalse(served(1, TransportType.BLE));

        controller.enableMode(APP, IdMode.MobileAppIdMode, TransportType.BLE);
        assertTrue(controller.queryMode(APP, IdMode.MobileAppIdMode, TransportType.BLE));
        assertTrue(served(1, TransportType.BLE));
        assertFalse(served(3, TransportType.BLE));
        // Project 3's file is inactive and project 4's is only "available", so neither is served.
        assertFalse(served(4, TransportType.BLE));

        // Index 1 is project 3's file, the second in the seeded order.
        Deployment inactive = store.getAllDeployments().get(1);
        inactive.setActive(true);
        controller.register(inactive);
        assertTrue(served(3, TransportType.BLE));

        // Switching the app mode off also drops the project added through register.
        controller.disableMode(APP, IdMode.MobileAppIdMode, TransportType.BLE);
        assertFalse(served(1, TransportType.BLE));
        assertFalse(served(3, TransportType.BLE));

        controller.enableMode(APP, IdMode.MobileAppIdMode, TransportType.BLE);
        // Disabling the controller turns serving off even while the app mode stays on.
        controller.setEnabled(false);
        assertFalse(served(1, TransportType.BLE));
        assertFalse(served(3, TransportType.BLE));
    }

    @Test
    public void aTransportTheDeviceDidNotRegisterForServesNoProject() throws Exception {
        files(file(1, "x", "deployed", true));
        // HCE was not registered for, so enabling fails and the mode stays off.
        assertThrows(TransportException.class, () -> controller.enableMode(APP, IdMode.MobileAppIdMode, TransportType.HCE));
        assertFalse(controller.queryMode(APP, IdMode.MobileAppIdMode, TransportType.HCE));
        assertFalse(served(1, TransportType.HCE));
    }

    @Test
    public void anOrganizationsInactiveFileUnregistersTheProjectTheOrganizationWasServedWith() throws Exception {
        files(file(2, "x", "deployed", false), file(1, "x", "deployed", true));
        controller.enableMode(APP, IdMode.MobileAppIdMode, TransportType.BLE);
        assertTrue(served(1, TransportType.BLE));

        // Index 0 is organization x's inactive file for project 2. Registering it stops project 1
        // without serving project 2.
        controller.register(store.getAllDeployments().get(0));
        assertFalse(served(1, TransportType.BLE));
        assertFalse(served(2, TransportType.BLE));
    }

    @Test
    public void anOrganizationsFileWithAnotherProjectMovesTheOrganizationToThatProject() throws Exception {
        files(file(1, "x", "deployed", true));
        controller.enableMode(APP, IdMode.MobileAppIdMode, TransportType.BLE);
        // The organization's file moves to project 2.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.telmerex.mobile.sdk", Context.MODE_PRIVATE).edit()
                .putString("deployments", "[" + file(2, "x", "deployed", true) + "]").commit();
        // startup is called again so the store reloads the rewritten deployments.
        store.startup();
        controller.register(store.getAllDeployments().get(0));
        assertTrue(served(2, TransportType.BLE));
        assertFalse(served(1, TransportType.BLE));
    }
}
