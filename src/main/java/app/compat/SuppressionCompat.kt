/*
 * Adds a suppressed throwable, calling Throwable.addSuppressed directly when the SDK is KITKAT or
 * newer or unknown, and deferring to SuppressionHelper otherwise.
 */
package app.compat

import android.os.Build
import app.exception.SuppressionHelper

open class SuppressionCompat : SuppressionHelper() {
    // Reads the SDK level by reflection so the class also loads where android.os.Build is missing
    private object BuildVersion {
        /**
         * Null when the lookup fails, the value is not an Int, or it is not positive.
         */
        val sdkInt: Int? = runCatching {
            Class.forName("android.os.Build\$VERSION")
                .getField("SDK_INT")
                .get(null) as? Int
        }.getOrNull()?.takeIf { sdk -> sdk > 0 }
    }

    private fun isSdkAtLeast(sdk: Int): Boolean {
        // An unknown level counts as new enough.
        return BuildVersion.sdkInt?.let { current -> current >= sdk } ?: true
    }

    override fun addSuppressed(primary: Throwable, secondary: Throwable) {
        when {
            isSdkAtLeast(Build.VERSION_CODES.KITKAT) -> {
                primary.addSuppressed(secondary)
            }

            else -> {
                super.addSuppressed(primary, secondary)
            }
        }
    }
}
