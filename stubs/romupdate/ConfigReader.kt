// Stand-in for the OEM ROM-update (RUS) service's config reader: it reads a config that the
// service delivered from the service's content provider (one row per config name, the XML in
// column "xml"). Without the service, or without a row, the content is empty.
package romupdate

import android.content.Context
import android.net.Uri

object ConfigReader {

    val CONTENT_URI: Uri = Uri.parse("content://com.oplus.romupdate.provider/configs")

    @JvmStatic
    fun readConfig(context: Context, configName: String): String {
        return try {
            context.contentResolver.query(CONTENT_URI, arrayOf("xml"), "name=?", arrayOf(configName), null)
                ?.use { if (it.moveToFirst()) it.getString(0) ?: "" else "" } ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
