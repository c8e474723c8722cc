// Stand-in for the OEM statistics-upload SDK (initialisation), which no registry serves: it keeps
// the application context the uploads are made for.
package statistics

import android.content.Context

object StatisticsInitializer {
    @Volatile
    var context: Context? = null
        private set

    @JvmStatic
    fun initialize(context: Context, config: Any?) {
        this.context = context.applicationContext
    }
}
