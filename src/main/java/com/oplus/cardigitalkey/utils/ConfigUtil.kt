package com.oplus.cardigitalkey.utils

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
    }

    enum class CHIPSET_TYPE {
        NXP_SN100, NXP_SN110, NXP_SN220, TMS_THN31S
    }
}
