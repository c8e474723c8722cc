package com.oplus.cardigitalkey.dkf.storage2

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DkfDataBaseTest {

    @Test
    fun keyCertificateAndOemCaAreWrittenAndReadBack() {
        val db = DkfDataBase.getInstance(RuntimeEnvironment.getApplication())!!

        // the key's certificate row: insert replaces by digitalKeyId, publicKey may stay unset
        val certs = db.vehicleOemCaCertDao!!
        val cert = TorderenDkCertbean().apply {
            digitalKeyId = "0102"; privateKey = "aa"; ownerDkCert = "bb"; vehicleOemCert = "cc"; vehicleCert = "dd"
        }
        certs.insertCert(cert)
        certs.insertCert(cert.apply { kPersistent = "ee" })
        val read = certs.getAllCerts().single()
        assertEquals("0102", read.digitalKeyId)
        assertEquals("ee", read.kPersistent)
        assertEquals("bb", read.ownerDkCert)

        // the key's data row, with the nullable columns left null
        val data = db.getDigitalKeyDataDao()
        data.insertData(TorderenDkDatabean().apply {
            keyId = "0102"; friendlyName = "car"; vehicleId = "v1"; status = 3; oemData = "00"
        })
        val key = data.getAllDatas().single()
        assertEquals("car", key.friendlyName)
        assertEquals(3, key.status)
        assertNull(key.keyPrivilege)
        data.deleteData("0102")
        assertTrue(data.getAllDatas().isEmpty())
        assertEquals(1, certs.deleteCert("0102"))

        db.dkfDao.saveOemCaCert(TorderenVehicleOemCaCertBean().apply {
            oemId = "oem"; brandId = "b"; vehicleOemCaCert = byteArrayOf(1, 2)
        })
        val ca = db.dkfDao.getOemCaCerts().single()
        assertArrayEquals(byteArrayOf(1, 2), ca.vehicleOemCaCert)
        assertNull(ca.vehicleOemAuthCert)
    }
}
