/*
 * A BaseListener subclass whose state enum adds a connect-failure case beside connected and
 * unconnected.
 */
package com.oplus.cardigitalkey.dkf.listener

class VehicleConnectionStateListener : BaseListener() {

    enum class ConnectState() {
        // 已经连接
        CONNECTED_STATE,

        // 未连接
        UNCONNECTED_STATE,

        CONNECT_FAILURE_STATE
    }

    companion object

}
