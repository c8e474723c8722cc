package com.oplus.cardigitalkey.dkf.key

import android.annotation.SuppressLint
import android.content.Context
import com.oplus.cardigitalkey.dkf.storage2.DkfDataBase
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDataStore
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.dkf.storage2.TorderenVehicleOemCaCertBean
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import org.torderen.android.digitalkey.DataConsumer

/**
 * The TORDEREN keys kept on this device (DKF.db) and the callers' key-change listeners.
 * Key ids are compared as upper-case hex.
 */
class DigitalKeyManager private constructor(private val context: Context) {

    private data class ListenerEntry(val keyId: String, val packageName: String, val listener: DataConsumer)

    private val listeners = ArrayList<ListenerEntry>()

    private val keyStore: TorderenDkDataStore
        get() = DkfDataBase.getInstance(context)!!.getDigitalKeyDataDao()

    private fun hex(keyId: ByteArray) = ByteUtils.toHex(keyId).uppercase()

    fun findKeyById(keyId: ByteArray): TorderenDkDatabean? {
        val id = hex(keyId)
        return keyStore.getAllDatas().firstOrNull { it.keyId.uppercase() == id }
    }

    fun findKeyByVehicleIdIgnoreCase(vehicleId: ByteArray): TorderenDkDatabean? {
        val id = hex(vehicleId)
        return keyStore.getAllDatas().firstOrNull { it.vehicleId.equals(id, ignoreCase = true) }
    }

    /**
     * The keys a caller may see: those of the vehicle OEM that the whitelist names for its package,
     * or every key for a package the whitelist does not name (this app itself).
     */
    fun getAllDigitalKeyData(packageName: String): List<TorderenDkDatabean> {
        val all = keyStore.getAllDatas()
        val oemId = RusManager.getInstance(context).handler.getOemIdByPackage(packageName)
            ?: return all
        return all.filter { it.vehicleOemId.equals(oemId, ignoreCase = true) }
    }

    /** Inserts or replaces each key, then tells its listeners. */
    fun saveDigitalKeyData(keys: List<TorderenDkDatabean>) {
        keys.forEach {
            keyStore.insertData(it)
            notifyListeners(it)
        }
    }

    /** Removes the key; true when there was one. Its listeners get it as terminated (5). */
    fun deleteKey(keyId: ByteArray): Boolean {
        val key = findKeyById(keyId) ?: return false
        keyStore.deleteData(key.keyId)
        key.status = STATUS_TERMINATED
        notifyListeners(key)
        return true
    }

    /** Marks the key suspended (4) on this device. */
    fun clearKey(keyId: ByteArray) = updateStatus(keyId, STATUS_SUSPENDED)

    /** Marks the key activated (3) again. */
    fun resumeKey(keyId: ByteArray) = updateStatus(keyId, STATUS_ACTIVATED)

    /** The car has used the key (SE transaction): an inactive key becomes activated. */
    fun handleActivatedEvent(keyId: ByteArray) {
        val key = findKeyById(keyId) ?: return
        if (key.status == STATUS_INACTIVE) updateStatus(keyId, STATUS_ACTIVATED) else notifyListeners(key)
    }

    /** First use of the key: it is activated and its listeners are told. */
    fun notifyActivatedEvent(keyId: ByteArray) = updateStatus(keyId, STATUS_ACTIVATED)

    /** A key the discovery service reported but this device does not hold: drop its listeners. */
    fun removeDiscoverKey(keyId: ByteArray) {
        val id = hex(keyId)
        synchronized(listeners) { listeners.removeAll { it.keyId == id } }
    }

    private fun updateStatus(keyId: ByteArray, status: Int) {
        val key = findKeyById(keyId) ?: return
        key.status = status
        saveDigitalKeyData(listOf(key))
    }

    fun saveOemCaCert(companyId: String, vehicleOemCaCert: ByteArray, brandId: String) {
        DkfDataBase.getInstance(context)!!.dkfDao.saveOemCaCert(TorderenVehicleOemCaCertBean().apply {
            this.oemId = companyId
            this.vehicleOemCaCert = vehicleOemCaCert
            this.brandId = brandId
        })
    }

    /** One listener per key and package; a second registration replaces the first. */
    fun registerListener(keyId: ByteArray, packageName: String, listener: DataConsumer) {
        val id = hex(keyId)
        synchronized(listeners) {
            listeners.removeAll { it.keyId == id && it.packageName == packageName }
            listeners.add(ListenerEntry(id, packageName, listener))
        }
    }

    fun unregisterListener(keyId: ByteArray, packageName: String) {
        val id = hex(keyId)
        synchronized(listeners) { listeners.removeAll { it.keyId == id && it.packageName == packageName } }
    }

    private fun notifyListeners(key: TorderenDkDatabean) {
        val id = key.keyId.uppercase()
        val targets = synchronized(listeners) { listeners.filter { it.keyId == id } }
        if (targets.isEmpty()) return
        val data = key.toDigitalKeyData()
        targets.forEach {
            // A caller that has gone away must not stop the others from being told.
            runCatching { it.listener.accept(data) }.onFailure { e ->
                Logger2.error(TAG, "notify ${it.packageName} failed", e)
            }
        }
    }

    companion object {
        private const val TAG = "DigitalKeyManager"
        private const val STATUS_INACTIVE = 2
        private const val STATUS_ACTIVATED = 3
        private const val STATUS_SUSPENDED = 4
        private const val STATUS_TERMINATED = 5

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DigitalKeyManager? = null

        @JvmStatic
        fun getInstance(context: Context): DigitalKeyManager =
            instance ?: synchronized(this) {
                instance ?: DigitalKeyManager(context.applicationContext ?: context).also { instance = it }
            }
    }
}
