/*
 * Saves OEM CA certificate records and returns all of them as a list.
 */
package com.oplus.cardigitalkey.dkf.storage2

interface TorderenVehicleOemCaStore {
    fun saveOemCaCert(bean: TorderenVehicleOemCaCertBean)
    fun getOemCaCerts(): List<TorderenVehicleOemCaCertBean>
}
