package com.oplus.cardigitalkey.dkf.key

import android.annotation.SuppressLint
import android.content.Context
import com.oplus.cardigitalkey.dkf.storage2.DkfDataBase
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.dkf.storage2.TorderenVehicleOemCaCertBean
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import org.torderen.android.digitalkey.DigitalKeyData
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The second maker's (TORDEREN) keys stored in the app database, cached in memory by hex key id.
 * Listeners registered for a key (by key id or applet id) hear every change of its data; keys the
 * accessory discovery reported are kept apart until their discovery is dropped.
 */
@SuppressLint("StaticFieldLeak")
class DigitalKeyManager private constructor(private val context: Context) {

    private class KeyListener(val id: String, val packageName: String, val block: (DigitalKeyData) -> Unit)

    private val keys = LinkedHashMap<String, TorderenDkDatabean>()
    private val discoveredKeys = HashSet<String>()
    private val listeners = CopyOnWriteArrayList<KeyListener>()
    private var loaded = false

    private fun dao() = DkfDataBase.getInstance(context)?.getDigitalKeyDataDao()

    @Synchronized
    private fun cache(): MutableMap<String, TorderenDkDatabean> {
        if (!loaded) {
            dao()?.getAllDatas()?.forEach { keys[it.keyId.uppercase()] = it }
            loaded = true
        }
        return keys
    }

    fun findKeyById(keyId: ByteArray): TorderenDkDatabean? = findKeyById(ByteUtils.toHex(keyId))

    @Synchronized
    fun findKeyById(keyId: String): TorderenDkDatabean? = cache()[keyId.uppercase()]

    /** The keys of the calling app's car maker (its OEM id from the whitelist). */
    @Synchronized
    fun getAllDigitalKeyData(packageName: String): List<TorderenDkDatabean> {
        val oemId = RusManager.getInstance(context).handler.getOemIdByPackage(packageName) ?: return emptyList()
        return cache().values.filter { it.vehicleOemId.equals(oemId, true) }
    }

    @Synchronized
    fun findKeyByVehicleIdIgnoreCase(vehicleId: ByteArray): TorderenDkDatabean? {
        val vin = ByteUtils.toHex(vehicleId)
        return cache().values.find { it.vehicleId.equals(vin, true) }
    }

    fun getDigitalKeyDataByVehicleId(vehicleId: ByteArray): TorderenDkDatabean? = findKeyByVehicleIdIgnoreCase(vehicleId)

    /** Stores each key (replacing one with the same id) and tells its listeners. */
    fun saveDigitalKeyData(list: List<TorderenDkDatabean>) {
        for (bean in list) {
            synchronized(this) {
                dao()?.insertData(bean)
                cache()[bean.keyId.uppercase()] = bean
            }
            notifyListeners(bean)
        }
    }

    /** Removes the key from the database; false when it was not stored. */
    fun deleteKey(keyId: ByteArray): Boolean {
        val id = ByteUtils.toHex(keyId).uppercase()
        synchronized(this) {
            val bean = cache().remove(id) ?: return false
            dao()?.deleteData(bean.keyId)
            discoveredKeys.remove(id)
        }
        return true
    }

    /** Drops the in-memory state of the key (cache and discovery); the stored row stays. */
    @Synchronized
    fun clearKey(keyId: ByteArray) {
        val id = ByteUtils.toHex(keyId).uppercase()
        keys.remove(id)
        discoveredKeys.remove(id)
        loaded = false
    }

    /** A suspended key becomes active again. */
    fun resumeKey(keyId: ByteArray) {
        val bean = findKeyById(keyId) ?: return
        bean.status = STATUS_ACTIVATED
        saveDigitalKeyData(listOf(bean))
    }

    fun addDiscoverKey(keyId: ByteArray) {
        synchronized(this) { discoveredKeys.add(ByteUtils.toHex(keyId).uppercase()) }
    }

    fun removeDiscoverKey(keyId: ByteArray) {
        synchronized(this) { discoveredKeys.remove(ByteUtils.toHex(keyId).uppercase()) }
    }

    /** The SE reported the key activated again (not its first activation): store the status. */
    fun handleActivatedEvent(keyId: ByteArray) {
        val bean = findKeyById(keyId)
        if (bean == null) {
            Logger2.error(TAG, "activated key ${ByteUtils.toHex(keyId)} not stored")
            return
        }
        bean.status = STATUS_ACTIVATED
        saveDigitalKeyData(listOf(bean))
    }

    /** The key's first activation: its listeners hear the current data. */
    fun notifyActivatedEvent(keyId: ByteArray) {
        findKeyById(keyId)?.let { notifyListeners(it) }
    }

    fun registerListener(id: ByteArray, packageName: String, listener: (DigitalKeyData) -> Unit) {
        val hex = ByteUtils.toHex(id).uppercase()
        listeners.removeAll { it.id == hex && it.packageName == packageName && packageName.isNotEmpty() }
        listeners.add(KeyListener(hex, packageName, listener))
    }

    fun unregisterListener(id: ByteArray, packageName: String) {
        val hex = ByteUtils.toHex(id).uppercase()
        listeners.removeAll { it.id == hex && it.packageName == packageName }
    }

    private fun notifyListeners(bean: TorderenDkDatabean) {
        val data = bean.toDigitalKeyData()
        val id = bean.keyId.uppercase()
        listeners.filter { it.id == id || it.packageName.isEmpty() }.forEach {
            try {
                it.block(data)
            } catch (e: Exception) {
                Logger2.error(TAG, "key listener of ${it.packageName} failed", e)
            }
        }
    }

    fun saveOemCaCert(companyId: String, vehicleOemCaCert: ByteArray, brandId: String) {
        val bean = TorderenVehicleOemCaCertBean()
        bean.oemId = companyId
        bean.vehicleOemCaCert = vehicleOemCaCert
        bean.brandId = brandId
        DkfDataBase.getInstance(context)?.dkfDao?.saveOemCaCert(bean)
    }

    companion object {
        private const val TAG = "DigitalKeyManager"
        private const val STATUS_ACTIVATED = 3

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DigitalKeyManager? = null

        fun getInstance(context: Context): DigitalKeyManager =
            instance ?: synchronized(this) {
                instance ?: DigitalKeyManager(context.applicationContext).also { instance = it }
            }
    }
}
