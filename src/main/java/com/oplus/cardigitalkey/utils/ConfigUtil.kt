package com.oplus.cardigitalkey.utils

import android.os.SystemProperties

class ConfigUtil {

    /**
     * @Name ConfigHelper
     * @Description
     * {keyCardTap 钥匙贴卡}
     * {testMode 测试模式}
     * {carKey 车钥匙}
     * {offlineAuth 无网认证}
     * {reverseWake 倒车唤醒}
     */
    companion object ConfigHelper {
        /**
         * These flags live in the companion, so one copy is shared by the whole process and reset
         * to these defaults on restart.
         */
        private var keyCardTap: Boolean = true
        var testMode: Boolean = false
        var carKey: Boolean = true // 车钥匙
        var offlineAuth: Boolean = true // 无网认证
        var reverseWake: Boolean = true //倒车唤醒
        var multiCloneSync: Boolean = true //多克隆同传
        var terminalAuth: Boolean = false //终端授权
        var bytes = byteArrayOf()
        var chipsetType: CHIPSET_TYPE = CHIPSET_TYPE.NXP_SN110
            @JvmName("chipsetTypeValue") get
            @JvmName("chipsetTypeValue") set
        private var uwbSupported: Boolean = false

        val helper: ConfigHelper get() = this

        // The CPLC read from the SE lives in bytes.
        val cplc: ByteArray
            @JvmName("cplcValue") get() = bytes

        fun cplc(): ByteArray = bytes

        fun getCplc(): ByteArray = bytes

        fun setCplc(cplc: ByteArray) {
            bytes = cplc
        }

        fun chipsetType(): CHIPSET_TYPE = chipsetType

        fun getChipsetType(): CHIPSET_TYPE = chipsetType

        fun setChipsetType(type: CHIPSET_TYPE) {
            chipsetType = type
        }

        /** The config key is the device's CPLC. */
        fun getConfigKey(): ByteArray = bytes

        val isDebugMode: Boolean get() = testMode

        fun isTestEnabled(): Boolean = testMode

        fun isFixedSlotIdEnabled(): Boolean = testMode

        /** Outside test mode the SCP03 keys come from the server, in test mode the built-in ones. */
        fun isCccUserMode(): Boolean = !testMode

        fun isTorderenUserMode(): Boolean = !testMode

        fun useServerKeys(): Boolean = !testMode

        // fast pairing hands the new key on to UWB ranging, so it needs a phone with UWB
        fun isFastPairingEnabled(): Boolean = uwbSupported

        // carKey: car key, with its BLE keys
        fun isKbleEnabled(): Boolean = carKey

        fun isExtendedKeysEnabled(): Boolean = carKey

        // offlineAuth: authentication without network; certificates then come from the bundled resources
        fun isCertQueryUrl(): Boolean = !offlineAuth

        fun isNetworkSigningEnabled(): Boolean = !offlineAuth

        fun isCertUploadEnabled(): Boolean = !offlineAuth

        val isUwbEnabled: Boolean get() = uwbSupported

        fun isUwbSupported(): Boolean = uwbSupported

        fun setUwbSupported(supported: Boolean) {
            uwbSupported = supported
        }

        fun isNetAccessEnabled(): Boolean = SystemProperties.getBoolean("persist.sys.ccc_net_access", true)

        fun isTorderenNetAccessEnabled(): Boolean =
            SystemProperties.getBoolean("persist.sys.torderen_ccc_net_access", true)
    }

    enum class CHIPSET_TYPE {
        NXP_SN100, NXP_SN110, NXP_SN220, TMS_THN31S
    }
}
