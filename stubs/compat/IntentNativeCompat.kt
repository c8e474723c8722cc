// Stand-in for the OEM framework's IntentNative compat SDK, which no registry serves: it records
// the OEM launch flags on the intent (extra "oplus.intent.extra.OPLUS_FLAGS"), where the OEM
// framework would read them when launching on another screen.
package compat

import android.content.Intent

object IntentNativeCompat {
    const val EXTRA_OPLUS_FLAGS = "oplus.intent.extra.OPLUS_FLAGS"

    @JvmStatic
    fun applyFlags(intent: Intent, flags: Int) {
        intent.putExtra(EXTRA_OPLUS_FLAGS, intent.getIntExtra(EXTRA_OPLUS_FLAGS, 0) or flags)
    }
}
