// Stand-in for the mobile-keys SDK's EndpointInfo (com.assaabloy, no registry serves it): the state of this
// device's registration with the key server. Written from its callers.
package com.assaabloy.mobilekeys.api

import java.util.Date

class EndpointInfo(val isPersonalized: Boolean, val expirationDate: Date?)
