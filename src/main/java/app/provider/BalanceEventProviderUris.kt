package app.provider

import android.net.Uri
import com.jalrovik.utils.AppUtil

class BalanceEventProviderUris() {
    companion object {
        /**
         * Read once, when the companion is first used; AppUtil must already hold the app context by
         * then.
         */
        private val packageName = AppUtil.getAppContext().packageName
        private val authority = "$packageName.Track.BalanceEventProvider"

        @JvmStatic
        val uri: Uri = Uri.parse("content://$authority")
    }
}
