package com.oplus.cardigitalkey.dkf.test

import com.oplus.cardigitalkey.dkf.test.ILogRecordHelper.Record
import com.oplus.cardigitalkey.dkf.test.ILogRecordHelper.RecordLevel
import com.oplus.cardigitalkey.utils.Logger2

/**
 * The app's test mode. While it is enabled the servers come from the test config instead of the
 * RUS whitelist, and keys listed in the test config use its BLE keys, key slot and IRK instead of
 * the endpoint's. Off until a test config is applied.
 */
class TestDigitalKeyApiManager private constructor() {

    /**
     * Test values for one digital key, keyed by its id (the BLE connection's config key).
     */
    data class TestKeyConfig(
        val initKeySlot: ByteArray,
        val bleOobKey: ByteArray,
        val bleIntroKey: ByteArray,
        val bluetoothDeviceIrk: ByteArray? = null
    )

    /**
     * Servers used in test mode, and the test keys.
     */
    data class TestConfig(
        private val oemServerUrl: String = "",
        private val relayServerUrl: String = "",
        private val walletUrl: String = "",
        private val carControlUrl: String = "",
        val keys: Map<String, TestKeyConfig> = emptyMap()
    ) {
        fun getOemServerUrl(): String = oemServerUrl

        fun getRelayServerUrl(): String = relayServerUrl

        fun getWalletUrl(): String = walletUrl

        fun getCarControlUrl(): String = carControlUrl
    }

    @Volatile
    var isTestEnabled: Boolean = false

    /**
     * In test mode, true when a real car is on the other side of the BLE link (OOB pairing), false
     * for a test peer (normal pairing).
     */
    @Volatile
    var isRealDevice: Boolean = false

    @Volatile
    private var testConfig: TestConfig = TestConfig()

    var logRecordHelper: ILogRecordHelper = DefaultLogRecordHelper()

    /**
     * Applies the test config and turns test mode on (null turns it off), then refreshes the log
     * level, which depends on test mode.
     */
    @Synchronized
    fun setTestConfig(config: TestConfig?) {
        testConfig = config ?: TestConfig()
        isTestEnabled = config != null
        Logger2.refreshLogLevel()
    }

    fun getTestConfig(): TestConfig = testConfig

    // Other names the callers use for the same switch.
    val isDebug: Boolean get() = isTestEnabled

    fun isEnabled(): Boolean = isTestEnabled

    fun isTestEnv(): Boolean = isTestEnabled

    fun isTestEnvironment(): Boolean = isTestEnabled

    /**
     * True only in test mode and for a key the test config lists.
     */
    fun hasTestConfig(digitalKeyId: String?): Boolean =
        isTestEnabled && digitalKeyId != null && testConfig.keys.containsKey(digitalKeyId)

    fun isTestKey(digitalKeyId: String?): Boolean = hasTestConfig(digitalKeyId)

    fun isTestDigitalKey(digitalKeyId: String?): Boolean = hasTestConfig(digitalKeyId)

    private fun keyConfig(digitalKeyId: String): TestKeyConfig =
        testConfig.keys[digitalKeyId] ?: throw IllegalStateException("no test config for $digitalKeyId")

    fun getInitKeySlot(digitalKeyId: String): ByteArray = keyConfig(digitalKeyId).initKeySlot

    fun getBleOobKey(digitalKeyId: String): ByteArray = keyConfig(digitalKeyId).bleOobKey

    fun getBleIntroKey(digitalKeyId: String): ByteArray = keyConfig(digitalKeyId).bleIntroKey

    fun getBluetoothDeviceIrk(digitalKeyId: String): ByteArray? =
        testConfig.keys[digitalKeyId]?.bluetoothDeviceIrk

    /**
     * Logs at debug level; in test mode the line is also recorded.
     */
    fun log(tag: String, msg: String) {
        Logger2.debug(tag, msg)
        if (isTestEnabled) {
            logRecordHelper.record(Record(tag = tag, message = msg, recordLevel = RecordLevel.LOG))
        }
    }

    fun recordLog(tag: String, msg: String, level: RecordLevel) {
        if (level == RecordLevel.ERROR) Logger2.error(tag, msg) else Logger2.debug(tag, msg)
        if (isTestEnabled) {
            logRecordHelper.record(Record(tag = tag, message = msg, recordLevel = level))
        }
    }

    companion object {
        @JvmField
        val instance: TestDigitalKeyApiManager = TestDigitalKeyApiManager()

        @JvmStatic
        fun getInstance(): TestDigitalKeyApiManager = instance
    }
}
