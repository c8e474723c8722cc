/*
 * Builds a content URI from the host package name plus a fixed suffix, once, when the companion
 * object first loads.
 */
package app.provider

import android.net.Uri
import com.oplus.nearx.track.internal.common.content.TrackConfig

class TrackEventProviderUris() {
    companion object {
        private val packageName = TrackConfig.Companion.getContext().packageName
        private val authority = "$packageName.Track.TrackEventProvider"

        @JvmStatic
        val uri: Uri = Uri.parse("content://$authority")
    }
}
