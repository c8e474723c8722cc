package com.oplus.cardigitalkey.dkf.storage2

/**
 * TorderenDigitalKeyRepoFactory switches on the constant itself, not on its type string.
 */
enum class OperateType(val type: String) {
    DB("db"),
    APPLET("applet"),
    OTHER("")
}
