package cache

import android.content.Context
import com.calnotec.SpManager

object SpCache {
    /**
     * The trace chains still waiting in the SDK's "SP_CHAIN" store, as one JSON array; null when
     * there are none.
     */
    @JvmStatic
    fun getCache(context: Context): String? {
        val chains = SpManager.getSp("SP_CHAIN", context).sp.all.values.filterIsInstance<String>()
        return if (chains.isEmpty()) null else chains.joinToString(",", "[", "]")
    }
}
