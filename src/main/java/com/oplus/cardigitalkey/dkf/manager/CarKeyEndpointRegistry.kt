/*
 * Keeps one process-wide list of car key endpoints in the companion object, so every caller shares
 * the same entries. Endpoints are added, found by the hex form of their key ID, or removed by
 * value or by matching device. Removing by value also asks CarKeyBleManager to disconnect that
 * endpoint's device.
 */
package com.oplus.cardigitalkey.dkf.manager

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ByteUtils

class CarKeyEndpointRegistry private constructor(context: Context){
    companion object {
        private var instance: CarKeyEndpointRegistry? = null
        private var appContext: Context? = null
        private val endpoints: MutableList<CarKeyEndpoint> = mutableListOf()

        /**
         * The lock on the companion means concurrent first calls create only one instance, and the
         * context passed on any later call is ignored.
         */
        @Synchronized
        fun getInstance(context: Context): CarKeyEndpointRegistry {
            if (instance == null) {
                instance = CarKeyEndpointRegistry(context)
            }
            return instance!!
        }


        fun getEndpoints(): List<CarKeyEndpoint> {
            return endpoints
        }

        /**
         * Duplicates are detected by equals through contains, and the method returns true whether
         * or not the endpoint was new.
         */
        fun addEndpoint(endPoint: CarKeyEndpoint): Boolean {
            synchronized(endpoints) {
                if (endpoints.contains(endPoint)) {
                    return true
                }
                endpoints.add(endPoint)
                return true
            }
        }

        fun findEndpointById(id: String) : CarKeyEndpoint?{
            synchronized(endpoints) {
                endpoints.forEach { endpoint ->
                    if (ByteUtils.toHex(endpoint.keyId) == id){
                        return endpoint
                    }
                }
                return null
            }
        }

        fun removeEndpoint(endPoint: CarKeyEndpoint): Boolean {
            synchronized(endpoints) {
                if (endpoints.contains(endPoint)) {
                    // The device is disconnected before the endpoint leaves the list, and both
                    // steps happen under the same lock.
                    CarKeyBleManager.disconnect(endPoint.mDevice)
                    endpoints.remove(endPoint)
                    return true
                }
                return true
            }
        }
        fun removeEndpointByDevice(device: BluetoothDevice): Boolean {
            val iterator = endpoints.iterator()
            while (iterator.hasNext()) {
                val d = iterator.next().mDevice!!
                if (d == device) {
                    // Only the first endpoint whose device matches is removed.
                    iterator.remove()
                    return true
                }
            }
            return false
        }
    }

    init {
        appContext = context
    }

}
