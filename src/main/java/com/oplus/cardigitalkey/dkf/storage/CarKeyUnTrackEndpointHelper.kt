/*
 * Stores car-key endpoint records in a local SQLite table, and reads or deletes them by key
 * identifier. The companion's public save turns an endpoint into a row holder, hex-encoding its
 * byte fields. It then hands that holder to a private save, which checks the required fields and
 * upserts one row keyed by the hex key identifier. getAll rebuilds a row holder from every row
 * through getEndpointByCursor, and delete removes a single row. Each of these calls builds its own
 * helper on the application context and closes it when done, so no connection is shared between
 * calls; onCreate or onUpgrade run on the first open that needs them.
 */
package com.oplus.cardigitalkey.dkf.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteFullException
import android.database.sqlite.SQLiteOpenHelper

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

/**
 * The companion functions create a new instance for each call and close it through use. Opening
 * writableDatabase on a new file runs onCreate, and on a version 1 file it runs onUpgrade.
 */
class CarKeyUnTrackEndpointHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null,
    DATABASE_VERSION
) {
    /**
     * All data access goes through these companion functions, so callers never create or hold a
     * helper themselves.
     */
    companion object {
        private const val DBG = false
        private const val TAG = "CarKeyUnTrackEndpointHelper"

        // Table name
        const val TABLE_NAME = "endpoint_data"

        /**
         * This primary key makes each key identifier map to at most one row, which is what lets
         * save replace a row and lets delete match exactly one.
         */
        const val PRIMARY_KEY_IDENTIFIER = "key_identifier"
        const val COLUMN_PAIRING_TYPE = "pairing_type"
        const val COLUMN_BT_ADDRESS = "address"
        const val COLUMN_IDENTE_BMP = "ident_bmp"
        const val COLUMN_IDENTE_LST = "ident_lst"
        const val COLUMN_VEHICLE_PROP_DAT = "vehicle_prop_data"
        const val COLUMN_KEY_ATT = "key_att"
        const val COLUMN_ENDPIONT_ID = "endpoint_id"
        const val COLUMN_VEHICLE_ID = "vehicle_id"
        const val COLUMN_SIGNALING_OFFSET = "signalingOffset"
        const val COLUMN_PRIVATA_DATA = "private_data"
        const val COLUMN_SSOID_NAME = "ssoid_name"
        const val COLUMN_VEHICLE_NAME = "vehicle_oem_name"
        const val COLUMN_ENDPOINT_CA = "endpoint_ca"
        const val COLUMN_MAIL_CONTENT_OFFSET = "mailContentEndOffset"
        const val COLUMN_FRIENDLY_NAME = "friendly_name"
        const val COLUMN_TOKEN = "token_retrieval_config"
        const val COLUMN_ENCRYPTION_ATT = "encryption_attestation"

        // Database name
        const val DATABASE_NAME = "EndpointData.db"

        // Database version
        const val DATABASE_VERSION = 2

        /**
         * Create the database table.
         *   ............................................
         *  |key_identifier | pairing_type | address|
         */
        const val SQL_CREATE_ENTRIES =
            ("CREATE TABLE " + TABLE_NAME + " ("
                    + PRIMARY_KEY_IDENTIFIER + " TEXT PRIMARY KEY NOT NULL,"
                    + COLUMN_PAIRING_TYPE + " INTEGER,"
                    + COLUMN_BT_ADDRESS + " INTEGER,"
                    + COLUMN_IDENTE_BMP + " TEXT,"
                    + COLUMN_IDENTE_LST + " TEXT,"
                    + COLUMN_VEHICLE_PROP_DAT + " TEXT,"
                    + COLUMN_KEY_ATT + " TEXT,"
                    + COLUMN_ENDPIONT_ID + " TEXT,"
                    + COLUMN_VEHICLE_ID + " TEXT,"
                    + COLUMN_SIGNALING_OFFSET + " INTEGER,"
                    + COLUMN_PRIVATA_DATA + " TEXT,"
                    + COLUMN_SSOID_NAME + " TEXT,"
                    + COLUMN_VEHICLE_NAME + " TEXT,"
                    + COLUMN_ENDPOINT_CA + " TEXT,"
                    + COLUMN_MAIL_CONTENT_OFFSET + " TEXT,"
                    + COLUMN_FRIENDLY_NAME + " TEXT,"
                    + COLUMN_TOKEN + " INTEGER,"
                    + COLUMN_ENCRYPTION_ATT + " TEXT)")

        /**
         * Needs endPoint.keyId to be non-null, since the !! throws otherwise. Needs
         * mailBoxMapping.sigBits to hold at least four entries, because indexes 0 to 3 are read.
         * If a required field ends up null, the private save logs and writes nothing, and no error
         * reaches this caller.
         */
        fun save(endPoint: CarKeyEndpoint) {
            Logger2.logDebug(TAG, "save")
            val data = CarKeyUnTrackEndpointData().also {
                it.friendName = endPoint.friendlyName
                Logger2.logDebug(TAG, "friendname is ${it.friendName}")
                it.vehicleOmeName = endPoint.vehicleOemName
                Logger2.logDebug(TAG, "vehicleOemName is ${it.vehicleOmeName}")
                // The vehicle identifier bytes are stored as a hex string, and they come back from
                // getAll in that hex form, not as bytes.
                it.vehicleId = ByteUtils.toHex(endPoint.endpointConfiguration.vehicleIdentifier)
                Logger2.logDebug(TAG, "car id is ${it.vehicleId}")
                it.endpointId = endPoint.endpointConfiguration.endpointIdentifier
                Logger2.logDebug(TAG, "data.endpointId is ${it.endpointId}")
                // The four sigBits entries go to separate columns. Entry 0 is required by the
                // private save, while entries 1 to 3 may be null and are then stored as NULL.
                it.slotIdentBmp = ByteUtils.toHex(endPoint.mailBoxMapping.sigBits[0])
                Logger2.logDebug(TAG, "data.slotIdentBmp is ${it.slotIdentBmp}")
                it.slotIdentLst = ByteUtils.toHex(endPoint.mailBoxMapping.sigBits[1])
                it.vehiclePropDat = ByteUtils.toHex(endPoint.mailBoxMapping.sigBits[2])
                it.keyAtt = ByteUtils.toHex(endPoint.mailBoxMapping.sigBits[3])
                // The hex key identifier becomes the primary key, so saving the same key again
                // replaces the earlier row instead of adding a second one.
                it.keyId = ByteUtils.toHex(endPoint.keyId!!)
                Logger2.logDebug(TAG, "data.keyId is ${it.keyId}")
                it.address = endPoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleAddress
                it.pairingType = endPoint.mPairingType
                it.signalingOffset = endPoint.mailBoxMapping.signalingBitmapOffset
                // The opaque attestation is kept in the attestation field, which the private save
                // writes to the private_data column and getEndpointByCursor reads back from it.
                it.attestation = ByteUtils.toHex(endPoint.opaqueDKAttestation)
                it.ssoid = endPoint.mSsoid
                it.endpointCa = ByteUtils.toHex(endPoint.endpointCert)
                // This is null when the sharing configuration has no token retrieval config. It is
                // then stored as NULL and reads back as null, because getEndpointByCursor skips
                // NULL columns and the field defaults to null.
                it.tokenRetrievalConfig = endPoint.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig?.toInt()
                it.encryptionAtt = ByteUtils.toHex(endPoint.encryptionAttestation)
            }
            save(data)
        }

        /**
         * Writes one row only when the nine required fields are set. address, slotIdentLst,
         * vehiclePropDat, keyAtt, encryptionAtt and tokenRetrievalConfig may be null and are
         * written as NULL. Only a failure to open the database is caught and logged here; other
         * SQLite errors, such as a full disk, propagate to the caller.
         */
        @Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
        private fun save(data: CarKeyUnTrackEndpointData) {
            Logger2.logDebug(TAG, "save")
            // Returning here stores nothing, and the caller gets no signal beyond the log. So
            // every row written by this method has these nine columns non-null.
            if (data.keyId == null
                || data.slotIdentBmp == null
                || data.ssoid == null
                || data.endpointId == null
                || data.vehicleId == null
                || data.attestation == null
                || data.friendName == null
                || data.vehicleOmeName == null
                || data.endpointCa == null

            ) {
                Logger2.logError(TAG, "data is null, don't save.")
                return
            }

            try {
                // Each write opens a new helper, and use closes it, along with its database, even
                // when the insert throws.
                CarKeyUnTrackEndpointHelper(AppUtil.getAppContext()).use { helper ->
                    helper.writableDatabase.let {
                        val values = ContentValues().apply {
                            put(PRIMARY_KEY_IDENTIFIER, data.keyId)
                            put(COLUMN_PAIRING_TYPE, data.pairingType)
                            put(COLUMN_IDENTE_BMP, data.slotIdentBmp)
                            put(COLUMN_ENDPIONT_ID, data.endpointId)
                            put(COLUMN_VEHICLE_ID, data.vehicleId)
                            put(COLUMN_PRIVATA_DATA, data.attestation)
                            put(COLUMN_VEHICLE_NAME, data.vehicleOmeName)
                            put(COLUMN_FRIENDLY_NAME, data.friendName)
                            put(COLUMN_SIGNALING_OFFSET, data.signalingOffset)
                            put(COLUMN_MAIL_CONTENT_OFFSET, data.mailContentEndOffset)
                            put(COLUMN_SSOID_NAME, data.ssoid)
                            put(COLUMN_ENDPOINT_CA, data.endpointCa)
                            put(COLUMN_TOKEN, data.tokenRetrievalConfig)

                            if (data.address == null) {
                                putNull(COLUMN_BT_ADDRESS)
                            } else {
                                put(COLUMN_BT_ADDRESS, data.address)
                            }

                            if (data.slotIdentLst == null) {
                                putNull(COLUMN_IDENTE_LST)
                            } else {
                                put(COLUMN_IDENTE_LST, data.slotIdentLst)
                            }

                            if (data.vehiclePropDat == null) {
                                putNull(COLUMN_VEHICLE_PROP_DAT)
                            } else {
                                put(COLUMN_VEHICLE_PROP_DAT, data.vehiclePropDat)
                            }

                            if (data.keyAtt == null) {
                                putNull(COLUMN_KEY_ATT)
                            } else {
                                put(COLUMN_KEY_ATT, data.keyAtt)
                            }

                            if (data.encryptionAtt == null) {
                                putNull(COLUMN_ENCRYPTION_ATT)
                            } else {
                                put(COLUMN_ENCRYPTION_ATT, data.encryptionAtt)
                            }
                        }
                        // With CONFLICT_REPLACE, a row that already has the same key_identifier is
                        // removed and the new one is inserted. For example, saving key 0A1B twice
                        // leaves one row holding the second call's values. The returned row id is
                        // ignored.
                        it.insertWithOnConflict(
                            TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE
                        )
                    }
                }
            } catch (e: SQLiteCantOpenDatabaseException) {
                Logger2.logError(TAG, "Cant Open Database ${e.message}")
            }
        }

        /**
         * Returns the rows in the order the query yields them. With no rows, a failure to open, or
         * a full-database error, it returns an empty list, so callers cannot tell an empty table
         * from a failed read. It opens writableDatabase even though it only reads, and that open
         * is what triggers onCreate or onUpgrade.
         */
        @Suppress("TooGenericExceptionCaught")
        fun getAll(): MutableList<CarKeyUnTrackEndpointData> {
            Logger2.logDebug(TAG, "getAll")
            try {
                val updateEndpointList = mutableListOf<CarKeyUnTrackEndpointData>()
                CarKeyUnTrackEndpointHelper(AppUtil.getAppContext()).use { helper ->
                    helper.writableDatabase.rawQuery("select * from $TABLE_NAME", null).use {
                        // A new cursor sits before the first row, so moveToNext visits each row
                        // once and the loop ends when it returns false. An empty table adds
                        // nothing.
                        while (it.moveToNext()) {
                            updateEndpointList.add(getEndpointByCursor(it))
                        }
                    }
                }
                return updateEndpointList
            } catch (e: SQLiteCantOpenDatabaseException) {
                Logger2.logError(TAG, "Cant Open Database ${e.message}")
            } catch (e: SQLiteFullException) {
                Logger2.logError(TAG, "Cant Open Database ${e.message}")
            }
            return mutableListOf()
        }

        /**
         * Returns true only when a row was deleted. keyId must be the same hex string that save
         * stored, and because it is the primary key at most one row matches. An unknown id deletes
         * zero rows and gives false, and so does a failure to open.
         */
        @Suppress("TooGenericExceptionCaught")
        fun delete(keyId: String): Boolean {
            Logger2.logDebug(TAG, "delete")
            try {
                CarKeyUnTrackEndpointHelper(AppUtil.getAppContext()).use { helper ->
                    helper.writableDatabase.let {
                        val whereClause = "$PRIMARY_KEY_IDENTIFIER = ?"
                        // This return exits the whole function from inside use. Because use is
                        // inline, the helper is still closed before the value is returned.
                        return it.delete(
                            TABLE_NAME, whereClause, arrayOf(keyId)
                        ) != 0
                    }
                }
            } catch (e: SQLiteCantOpenDatabaseException) {
                Logger2.logError(TAG, "Cant Open Database ${e.message}")
            }
            return false
        }

        /**
         * The caller must have moved the cursor onto a row. Columns are looked up by name, so the
         * mapping does not depend on the column order that select * returns.
         */
        private fun getEndpointByCursor(cursor: Cursor): CarKeyUnTrackEndpointData {
            Logger2.logDebug(TAG, "getEndpointByCursor")
            return CarKeyUnTrackEndpointData().also {
                // keyId is read without a null check because its column is declared NOT NULL as
                // the primary key.
                it.keyId = cursor.getString(cursor.getColumnIndex(PRIMARY_KEY_IDENTIFIER))
                // A NULL column leaves the field at its default: 0 for non-null ints and null for
                // nullable fields.
                // Rows created under version 1 have NULL in the two columns added by onUpgrade, so
                // they load with tokenRetrievalConfig null and encryptionAtt null.
                var columnIdx = cursor.getColumnIndex(COLUMN_PAIRING_TYPE)
                if (!cursor.isNull(columnIdx)) {
                    it.pairingType = cursor.getInt(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_BT_ADDRESS)
                if (!cursor.isNull(columnIdx)) {
                    it.address = cursor.getString(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_IDENTE_BMP)
                if (!cursor.isNull(columnIdx)) {
                    it.slotIdentBmp = cursor.getString(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_IDENTE_LST)
                if (!cursor.isNull(columnIdx)) {
                    it.slotIdentLst = cursor.getString(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_VEHICLE_PROP_DAT)
                if (!cursor.isNull(columnIdx)) {
                    it.vehiclePropDat = cursor.getString(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_KEY_ATT)
                if (!cursor.isNull(columnIdx)) {
                    it.keyAtt = cursor.getString(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_ENDPIONT_ID)
                if (!cursor.isNull(columnIdx)) {
                    it.endpointId = cursor.getString(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_VEHICLE_ID)
                if (!cursor.isNull(columnIdx)) {
                    it.vehicleId = cursor.getString(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_SIGNALING_OFFSET)
                if (!cursor.isNull(columnIdx)) {
                    it.signalingOffset = cursor.getInt(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_PRIVATA_DATA)
                if (!cursor.isNull(columnIdx)) {
                    it.attestation = cursor.getString(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_VEHICLE_NAME)
                if (!cursor.isNull(columnIdx)) {
                    it.vehicleOmeName = cursor.getString(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_SSOID_NAME)
                if (!cursor.isNull(columnIdx)) {
                    it.ssoid = cursor.getString(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_ENDPOINT_CA)
                if (!cursor.isNull(columnIdx)) {
                    it.endpointCa = cursor.getString(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_MAIL_CONTENT_OFFSET)
                if (!cursor.isNull(columnIdx)) {
                    it.mailContentEndOffset = cursor.getInt(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_FRIENDLY_NAME)
                if (!cursor.isNull(columnIdx)) {
                    it.friendName = cursor.getString(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_TOKEN)
                if (!cursor.isNull(columnIdx)) {
                    it.tokenRetrievalConfig = cursor.getInt(columnIdx)
                }

                columnIdx = cursor.getColumnIndex(COLUMN_ENCRYPTION_ATT)
                if (!cursor.isNull(columnIdx)) {
                    it.encryptionAtt = cursor.getString(columnIdx)
                }
            }
        }
    }

    /**
     * Plain row holder mirroring endpoint_data. Non-null Int fields default to 0 and nullable fields
     * to null, and those defaults are what a NULL column reads back as.
     */
    class CarKeyUnTrackEndpointData {
        /**
         * Hex form of the endpoint key identifier, and the row's primary key.
         */
        var keyId: String? = null
        /**
         * Copied from mPairingType; a NULL column reads back as 0.
         */
        var pairingType = 0
        /**
         * BLE address from the wireless configuration. It may be null and is then stored as NULL.
         */
        var address: String? = null
        /**
         * Hex of sigBits entry 0, required for a row to be saved.
         */
        var slotIdentBmp: String? = null
        /**
         * Hex of sigBits entry 1, optional.
         */
        var slotIdentLst: String? = null
        /**
         * Hex of sigBits entry 2, optional.
         */
        var vehiclePropDat: String? = null
        /**
         * Taken unchanged from the endpoint configuration and required by save.
         */
        var endpointId: String? = null
        var vehicleId: String? = null
        /**
         * Copied from mailBoxMapping.signalingBitmapOffset.
         */
        var signalingOffset = 0
        /**
         * Hex of sigBits entry 3, optional.
         */
        var keyAtt: String? = null
        /**
         * Hex of the opaque attestation, stored in the private_data column and required by save.
         */
        var attestation: String? = null
        /**
         * Copied from mSsoid and required by save.
         */
        var ssoid: String? = null
        var vehicleOmeName: String? = null
        /**
         * Hex of the endpoint certificate, required by save.
         */
        var endpointCa: String? = null
        /**
         * Not set by save(endPoint), so rows written through that path hold 0.
         */
        var mailContentEndOffset = 0
        var friendName: String? = null
        /**
         * This defaults to null, so a NULL token column loads as null and stays distinct from a
         * stored 0.
         */
        var tokenRetrievalConfig:Int?=null

        // encryption attestation
        var encryptionAtt: String? = null

    }

    /**
     * Builds the full version 2 schema directly. A fresh install therefore already has the token
     * and encryption columns and never goes through onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRIES)
    }

    /**
     * Upgrade the database:
     * from version 1 to 2, add the token retrieval config and encryption attestation columns
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only the exact step from version 1 to version 2 alters the table; any other pair of
        // versions leaves it unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            // ADD COLUMN keeps the existing rows, and each of them holds NULL in both new columns
            // until it is saved again.
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN ${COLUMN_TOKEN} INTEGER")
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN ${COLUMN_ENCRYPTION_ATT} TEXT")
        }

    }
}
