package com.oplus.cardigitalkey.dkf.storage2

/**
 * Store for TorderenDkDatabean records; deletion is by keyId.
 */
interface TorderenDkDataStore {
    fun insertData(bean: TorderenDkDatabean)
    fun deleteData(keyId: String)
    fun getAllDatas(): List<TorderenDkDatabean>
}
