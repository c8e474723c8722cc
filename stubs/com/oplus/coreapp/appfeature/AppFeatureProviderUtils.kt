// Stand-in for the OEM app-feature provider SDK, which no registry serves: a boolean feature is
// read from the global settings under its name (1 on, 0 off), the caller's default when unset.
package com.oplus.coreapp.appfeature

import android.content.ContentResolver
import android.provider.Settings

object AppFeatureProviderUtils {
    @JvmStatic
    fun b(resolver: ContentResolver, feature: String, defaultValue: Boolean): Boolean =
        Settings.Global.getInt(resolver, feature, if (defaultValue) 1 else 0) == 1
}
