// Stand-in for the OEM statistics-upload SDK, which no registry serves: instead of uploading, it
// keeps each event it is sent (app code, log tag, event id, values) in order.
package statistics

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

object StatisticsUploader {

    data class Event(val appCode: String, val logTag: String, val eventId: String, val values: Map<String, String>)

    val events: MutableList<Event> = CopyOnWriteArrayList()

    @JvmStatic
    fun upload(context: Context, appCode: String, logTag: String, eventId: String, values: Map<String, String>) {
        events.add(Event(appCode, logTag, eventId, HashMap(values)))
    }
}
