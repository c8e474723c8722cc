package com.oplus.cardigitalkey.utils

import android.os.SystemProperties

class ConfigUtil {

    /**
     * @Name ConfigHelper
     * @Description
     * {flagB 钥匙贴卡}
     * {flagC 测试模式}
     * {flagD 车钥匙}
     * {flagE 无网认证}
     * {flagF 倒车唤醒}
     */
    companion object ConfigHelper {
        /**
         * These flags live in the companion, so one copy is shared by the whole process and reset
         * to these defaults on restart.
         */
        private var flagB: Boolean = true
        var flagC: Boolean = false
        var flagD: Boolean = true // 车钥匙
        var flagE: Boolean = true // 无网认证
        var flagF: Boolean = true //倒车唤醒
        var flagG: Boolean = true //多克隆同传
        var flagH: Boolean = false //终端授权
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

        // flagC: test mode
        val isDebugMode: Boolean get() = flagC

        fun isTestEnabled(): Boolean = flagC

        fun isFixedSlotIdEnabled(): Boolean = flagC

        /** Outside test mode the SCP03 keys come from the server, in test mode the built-in ones. */
        fun isCccUserMode(): Boolean = !flagC

        fun isTorderenUserMode(): Boolean = !flagC

        fun useServerKeys(): Boolean = !flagC

        // fast pairing hands the new key on to UWB ranging, so it needs a phone with UWB
        fun isFastPairingEnabled(): Boolean = uwbSupported

        // flagD: car key, with its BLE keys
        fun isKbleEnabled(): Boolean = flagD

        fun isExtendedKeysEnabled(): Boolean = flagD

        // flagE: authentication without network; certificates then come from the bundled resources
        fun isCertQueryUrl(): Boolean = !flagE

        fun isNetworkSigningEnabled(): Boolean = !flagE

        fun isCertUploadEnabled(): Boolean = !flagE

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
