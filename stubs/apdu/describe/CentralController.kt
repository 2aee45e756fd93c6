// Stand-in for the mobile-keys SDK's central role (the BLE scanner), device-side: see BleRoleController.
package apdu.describe

class CentralController(
    componentRegistry: ComponentRegistry,
    val listener: KeyModeListener,
    val scanCallbacks: ScanCallbacks,
    val saveKeysSemaphore: SaveKeysSemaphore,
    val isInProgress: FlagStore,
    val keysAccessor: KeysAccessor,
    val modeHolder: BleKeyController.ModeHolder
) : BleRoleController(componentRegistry)
