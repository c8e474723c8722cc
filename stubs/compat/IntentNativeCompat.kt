// Stand-in for the vendor framework's IntentNative (the OEM flags field of an Intent, used to
// continue an activity on another screen). AOSP's Intent has no such field, so the flags are kept
// on the intent in an int extra, OR-ed with any set before.
package compat

import android.content.Intent

object IntentNativeCompat {
    private const val EXTRA_OPLUS_FLAGS = "oplus.intent.extra.OPLUS_FLAGS"

    fun applyFlags(intent: Intent, flags: Int) {
        intent.putExtra(EXTRA_OPLUS_FLAGS, intent.getIntExtra(EXTRA_OPLUS_FLAGS, 0) or flags)
    }
}
