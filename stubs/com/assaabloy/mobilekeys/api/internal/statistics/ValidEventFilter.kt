// Stand-in for the mobile-keys SDK's ValidEventFilter (com.assaabloy, no registry serves it): the names of the
// statistics events the server wants; also the JSON form of the server's answer ({"events": [...]}).
package com.assaabloy.mobilekeys.api.internal.statistics

class ValidEventFilter(val events: Set<String>)
