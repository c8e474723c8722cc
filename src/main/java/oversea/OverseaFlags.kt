package oversea

import java.util.Locale

object OverseaFlags {
    /**
     * True when the device region is outside mainland China.
     */
    @JvmStatic
    val isOversea: Boolean
        get() = !"CN".equals(Locale.getDefault().country, ignoreCase = true)
}
