package com.oplus.cardigitalkey.dkf.storage2

/**
 * Store for TorderenDkCertbean records; deletion takes a key id string and returns an Int.
 */
interface TorderenDkCertStore {
    fun insertCert(bean: TorderenDkCertbean)
    fun deleteCert(keyId: String): Int
    fun getAllCerts(): List<TorderenDkCertbean>
}
