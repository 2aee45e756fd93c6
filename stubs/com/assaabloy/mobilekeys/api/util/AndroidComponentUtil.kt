// Stand-in for the mobile-keys SDK's AndroidComponentUtil (com.assaabloy, no registry serves it).
package com.assaabloy.mobilekeys.api.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object AndroidComponentUtil {
    @JvmStatic
    fun toggleComponent(context: Context, component: Class<*>, enabled: Boolean) {
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, component),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }
}
