// Stand-in for the mobile-keys SDK's MobileKeys interface (com.assaabloy, no registry serves it): the keys of
// this device's endpoint. apdu.describe.MobileKeysImpl implements it. Written from its callers.
package com.assaabloy.mobilekeys.api;

import java.util.List;

public interface MobileKeys {
    EndpointInfo getEndpointInfo();

    List<MobileKey> listMobileKeys();
}
