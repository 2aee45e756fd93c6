// Stand-in for the mobile-keys SDK's MobileKey (com.assaabloy, no registry serves it): one key issued to this
// device; the callers only count them.
package com.assaabloy.mobilekeys.api

class MobileKey(val identifier: String)
