package keystore;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Registers the Android Keystore stand-in when Robolectric sets up each test's application state, the point
 * where a device's process already has the platform's "AndroidKeyStore" provider (listed in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin).
 */
public class AndroidKeyStoreSetup implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        // Installed for every test, so KeyStore.getInstance("AndroidKeyStore") resolves as it does
        // on a device.
        AndroidKeyStoreProvider.install();
    }
}
