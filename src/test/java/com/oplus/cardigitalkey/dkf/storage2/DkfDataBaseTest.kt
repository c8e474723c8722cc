/*
 * Exercises DkfDataBase's DAOs on a fresh database and the opening of a version-4 database file.
 * getInstance keeps the opened database in a static field, so @Before clears that field by
 * reflection before each test opens the file in its own data directory. The first test writes,
 * reads and deletes a key certificate row, a key data row and an OEM CA row. The second test
 * builds the version-4 tables with raw SQL, inserts one row, and then lets getInstance open and
 * upgrade the file.
 */
package com.oplus.cardigitalkey.dkf.storage2

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.database.sqlite.SQLiteDatabase
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DkfDataBaseTest {

    @Before
    fun forgetOpenedDatabase() {
        // each test has its own data dir: the singleton must not outlive it
        DkfDataBase::class.java.getDeclaredField("dkfDataBase").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun keyCertificateAndOemCaAreWrittenAndReadBack() {
        // getInstance returns a nullable value; !! makes the test fail at once if the database
        // cannot be opened.
        val db = DkfDataBase.getInstance(RuntimeEnvironment.getApplication())!!

        // the key's certificate row: insert replaces by digitalKeyId, publicKey may stay unset
        val certs = db.vehicleOemCaCertDao!!
        val cert = TorderenDkCertbean().apply {
            digitalKeyId = "0102"; privateKey = "aa"; ownerDkCert = "bb"; vehicleOemCert = "cc"; vehicleCert = "dd"
        }
        certs.insertCert(cert)
        // apply changes the same object, so the second insert repeats every first value plus
        // kPersistent. single() then shows that it replaced the row instead of adding a second
        // one.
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
        // keyPrivilege was never set, so it must come back as null rather than an empty string.
        assertNull(key.keyPrivilege)
        data.deleteData("0102")
        assertTrue(data.getAllDatas().isEmpty())
        // deleteCert returns the number of rows removed; 1 shows the certificate row was still
        // there after the data row's deletion.
        assertEquals(1, certs.deleteCert("0102"))

        db.dkfDao.saveOemCaCert(TorderenVehicleOemCaCertBean().apply {
            oemId = "oem"; brandId = "b"; vehicleOemCaCert = byteArrayOf(1, 2)
        })
        val ca = db.dkfDao.getOemCaCerts().single()
        assertArrayEquals(byteArrayOf(1, 2), ca.vehicleOemCaCert)
        // vehicleOemAuthCert is left unset and reads back as null.
        assertNull(ca.vehicleOemAuthCert)
    }

    @Test
    fun version4DatabaseKeepsItsRowsThroughTheMigration() {
        val app = RuntimeEnvironment.getApplication()
        // getInstance is expected to open this same DKF.db path. The parent directory is created
        // because SQLiteDatabase does not create missing directories.
        val file = app.getDatabasePath("DKF.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `DigitalKeyCert` (`digitalKeyId` TEXT NOT NULL, `privateKey` TEXT NOT NULL, `publicKey` TEXT, `ownerDkCert` TEXT NOT NULL, `vehicleOemCert` TEXT NOT NULL, `vehicleCert` TEXT NOT NULL, `kPersistent` TEXT NOT NULL, `vehicleProprietaryData` TEXT NOT NULL, PRIMARY KEY(`digitalKeyId`))")
            db.execSQL("CREATE TABLE `DigitalKeyData` (`vehicleId` TEXT NOT NULL, `keyId` TEXT NOT NULL, `friendlyName` TEXT NOT NULL, `startDate` TEXT, `endDate` TEXT, `keyPrivilege` TEXT, `keyType` INTEGER NOT NULL, `status` INTEGER NOT NULL, `vehicleOemId` TEXT NOT NULL, `brandId` TEXT NOT NULL, `vehicleProprietaryData` TEXT NOT NULL, `vehicleProfile` TEXT, `bluetoothKeyStatus` INTEGER NOT NULL, `oemData` TEXT NOT NULL, `imageUrl` TEXT NOT NULL DEFAULT '', `vehicleModel` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`keyId`))")
            // This VehicleOemCaCert table has no brandId column, unlike the bean written in the
            // first test.
            db.execSQL("CREATE TABLE `VehicleOemCaCert` (`oemId` TEXT NOT NULL, `vehicleOemCaCert` BLOB NOT NULL, `vehicleOemAuthCert` BLOB, PRIMARY KEY(`oemId`))")
            db.execSQL("INSERT INTO VehicleOemCaCert (oemId, vehicleOemCaCert) VALUES ('oem', x'0102')")
            // Storing version 4 makes the next open go through the upgrade from version 4 instead
            // of creating the tables.
            db.version = 4
        }

        val ca = DkfDataBase.getInstance(app)!!.dkfDao.getOemCaCerts().single()
        assertEquals("oem", ca.oemId)
        // The old row gains brandId during the upgrade, and the test expects it to hold an empty
        // string.
        assertEquals("", ca.brandId)
    }
}
