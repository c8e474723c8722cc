/*
 * Stores one row per car key endpoint in a local SQLite table, keyed by the hex form of the key
 * identifier. Each companion function opens a new helper on the application context, runs one
 * query or write, and closes the helper in a finally block, so calls share no open connection.
 * save turns a CarKeyEndpoint into hex strings and integers and overwrites any row with the same
 * key. getEndpointByKeyId and all rebuild CarKeyInactiveEndpointData objects through
 * getEndpointByCursor. A SQLiteCantOpenDatabaseException is logged and becomes false, an empty
 * list, an empty data object or a save that stores nothing.
 */
package com.oplus.cardigitalkey.dkf.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

class CarKeyInactiveEndpointHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Holds one row as read back; byte fields stay the hex strings save wrote and are not decoded
     * here. A column that is NULL leaves its field at the default shown, except the token column,
     * which sets null.
     */
    class CarKeyInactiveEndpointData {
        var keyId: String? = null
        var tokenRetrievalConfig: Int? = 0
        var slotId: String? = null
        var ephemeralPublicKey: String? = null
        var confidentialMailbox: String? = null
        var keyTrackingResponse: String? = null
        var keyAtt: String? = null
        var signalingOffset: Int? = 0
    }

    companion object {
        private const val TAG = "CarKeyInactiveEndpointHelper"
        private const val DBG = false
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "InactiveEndpointData.db"
        const val TABLE_NAME = "inactive_endpoint_data"
        const val PRIMARY_KEY_IDENTIFIER = "key_identifier"
        const val COLUMN_SLOT_ID = "slot_id"
        const val COLUMN_TOKEN = "token_retrieval_config"
        const val COLUMN_PUBLIC_KEY = "ephemeral_public_key"
        const val COLUMN_KEY_TRACK = "key_tracking_response"
        const val COLUMN_CONFIDENTIAL_MAILBOX = "confidential_mailbox_data"
        const val COLUMN_KEY_ATT = "key_att"
        const val COLUMN_SIGNALING_OFFSET = "signaling_offset"
        /**
         * key_identifier is the primary key, so save's CONFLICT_REPLACE overwrites the row for an
         * existing key instead of adding a second one.
         */
        const val SQL_CREATE_ENTRIES =
            "CREATE TABLE $TABLE_NAME ($PRIMARY_KEY_IDENTIFIER TEXT PRIMARY KEY NOT NULL," +
                "$COLUMN_SLOT_ID TEXT," +
                "$COLUMN_TOKEN INTEGER," +
                "$COLUMN_PUBLIC_KEY TEXT," +
                "$COLUMN_KEY_TRACK TEXT," +
                "$COLUMN_CONFIDENTIAL_MAILBOX TEXT," +
                "$COLUMN_KEY_ATT TEXT," +
                "$COLUMN_SIGNALING_OFFSET INTEGER)"

        /**
         * Reads the cursor's current row. A fresh cursor from getEndpointByKeyId is before the
         * first row and is moved to it. If that cursor is empty, the result has keyId null and
         * both integer fields at 0.
         */
        private fun getEndpointByCursor(cursor: Cursor): CarKeyInactiveEndpointData {
            Logger2.instance.logDebug(TAG, "getEndpointByCursor")
            val carKeyInactiveEndpointData = CarKeyInactiveEndpointData()
            // a cursor already moved onto a row (as in getAll) is read where it stands
            if (!cursor.isBeforeFirst || cursor.moveToFirst()) {
                var index = cursor.getColumnIndex(PRIMARY_KEY_IDENTIFIER)
                carKeyInactiveEndpointData.keyId = cursor.getString(index)
                index = cursor.getColumnIndex(COLUMN_TOKEN)
                // A NULL token column gives null here, while a NULL signaling offset below keeps
                // the default 0, so callers see different empty values for the two integer fields.
                carKeyInactiveEndpointData.tokenRetrievalConfig =
                    if (cursor.isNull(index)) null else cursor.getInt(
                        index
                    )
                index = cursor.getColumnIndex(COLUMN_SLOT_ID)
                if (!cursor.isNull(index)) {
                    carKeyInactiveEndpointData.slotId = cursor.getString(index)
                }
                index = cursor.getColumnIndex(COLUMN_PUBLIC_KEY)
                if (!cursor.isNull(index)) {
                    carKeyInactiveEndpointData.ephemeralPublicKey = cursor.getString(index)
                }
                index = cursor.getColumnIndex(COLUMN_CONFIDENTIAL_MAILBOX)
                if (!cursor.isNull(index)) {
                    carKeyInactiveEndpointData.confidentialMailbox = cursor.getString(index)
                }
                index = cursor.getColumnIndex(COLUMN_KEY_TRACK)
                if (!cursor.isNull(index)) {
                    carKeyInactiveEndpointData.keyTrackingResponse = cursor.getString(index)
                }
                index = cursor.getColumnIndex(COLUMN_KEY_ATT)
                if (!cursor.isNull(index)) {
                    carKeyInactiveEndpointData.keyAtt = cursor.getString(index)
                }

                index = cursor.getColumnIndex(COLUMN_SIGNALING_OFFSET)
                if (!cursor.isNull(index)) {
                    carKeyInactiveEndpointData.signalingOffset = cursor.getInt(index)
                }
            } else {
                Logger2.instance.logError(TAG, "no data!")
            }
            return carKeyInactiveEndpointData
        }

        /**
         * Returns true only if a row was removed. Because the key is the primary key, that is at
         * most one row. keyId must be the same hex text that save stored, or nothing matches.
         */
        fun delete(keyId: String): Boolean {
            Logger2.instance.logDebug(TAG, "delete keyId = $keyId")
            try {
                //create or open database
                val carKeyInactiveEndpointHelper: CarKeyInactiveEndpointHelper =
                    CarKeyInactiveEndpointHelper(AppUtil.getAppContext())
                return try {
                    //get connection
                    val database: SQLiteDatabase = carKeyInactiveEndpointHelper.getReadableDatabase()
                    database.delete(
                        TABLE_NAME,
                        "$PRIMARY_KEY_IDENTIFIER = ?",
                        arrayOf<String?>(keyId)
                    ) != 0
                } finally {
                    carKeyInactiveEndpointHelper.close()
                }
            } catch (e: SQLiteCantOpenDatabaseException) {
                Logger2.instance.logError(TAG, "Cant Open Database " + e.message)
            }
            return false
        }

        /**
         * Each moveToNext leaves the cursor on a row, so getEndpointByCursor reads it in place.
         * Entries are never null, though the type allows it. An empty table or an open failure
         * gives an empty list.
         */
        val all: MutableList<CarKeyInactiveEndpointData?>
            get() {
                Logger2.instance.logDebug(TAG, "getAll")
                val list: MutableList<CarKeyInactiveEndpointData?> =
                    ArrayList<CarKeyInactiveEndpointData?>()
                try {
                    val carKeyInactiveEndpointHelper: CarKeyInactiveEndpointHelper =
                        CarKeyInactiveEndpointHelper(AppUtil.getAppContext())
                    try {
                        carKeyInactiveEndpointHelper.getReadableDatabase()
                            .rawQuery("select * from $TABLE_NAME", null)
                            .use { cursor ->
                                while (cursor.moveToNext()) {
                                    list.add(Companion.getEndpointByCursor(cursor))
                                }
                            }
                    } finally {
                        carKeyInactiveEndpointHelper.close()
                    }
                } catch (e: SQLiteCantOpenDatabaseException) {
                    Logger2.instance.logError(TAG, "Cant Open Database " + e.message)
                }
                return list
            }

        /**
         * keyId must be the stored hex text. The return inside use closes the cursor first, and
         * then the finally closes the helper. A key that is not found gives the same empty object
         * as an empty cursor.
         */
        fun getEndpointByKeyId(keyId: String): CarKeyInactiveEndpointData {
            Logger2.instance.logDebug(TAG, "getEndpointByKeyId keyId = $keyId")
            return try {
                val carKeyInactiveEndpointHelper: CarKeyInactiveEndpointHelper =
                    CarKeyInactiveEndpointHelper(AppUtil.getAppContext())
                try {
                    carKeyInactiveEndpointHelper.getReadableDatabase()
                        .rawQuery(
                            "select * from $TABLE_NAME where $PRIMARY_KEY_IDENTIFIER = ?",
                            arrayOf<String?>(keyId)
                        )
                        .use { cursor -> return@getEndpointByKeyId Companion.getEndpointByCursor(cursor) }
                } finally {
                    carKeyInactiveEndpointHelper.close()
                }
            } catch (e: SQLiteCantOpenDatabaseException) {
                Logger2.instance.logError(TAG, "Cant Open Database " + e.message)
                // This is the same empty object that a missing key produces, so callers cannot
                // tell an open failure from an absent row.
                CarKeyInactiveEndpointData()
            }
        }

        /**
         * keyId, keyTrackResponse and sigBits.get(3) are required, and if one is missing nothing
         * is written. The other fields are optional and are stored as SQL NULL when absent.
         */
        fun save(endpoint: CarKeyEndpoint) {
            if (endpoint.keyId == null || endpoint.keyTrackResponse == null || endpoint.mailBoxMapping.sigBits.get(
                    3
                ) == null
            ) {
                Logger2.instance.logError(TAG, "save endpoint lack data")
                return
            }
            try {
                //create or open database
                val carKeyInactiveEndpointHelper: CarKeyInactiveEndpointHelper =
                    CarKeyInactiveEndpointHelper(AppUtil.getAppContext())
                try {
                    //get connection
                    val database: SQLiteDatabase = carKeyInactiveEndpointHelper.getWritableDatabase()
                    val contentValues = ContentValues()
                    // The key is stored as hex text from ByteUtils.toHex, so delete and
                    // getEndpointByKeyId must pass the same hex form to match this row.
                    contentValues.put(PRIMARY_KEY_IDENTIFIER, ByteUtils.toHex(endpoint.keyId!!))
                    // A null tokenRetrievalConfig passes through the safe call as null, and the
                    // column is then stored as NULL.
                    contentValues.put(
                        COLUMN_TOKEN,
                        endpoint.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig
                            ?.toInt())
                    contentValues.put(COLUMN_KEY_TRACK, ByteUtils.toHex(endpoint.keyTrackResponse!!))
                    // The value checked at the top of save under sigBits.get(3) is the one stored
                    // in the key_att column.
                    contentValues.put(
                        COLUMN_KEY_ATT, ByteUtils.toHex(
                            endpoint.mailBoxMapping.sigBits.get(3)!!
                        )
                    )
                    contentValues.put(COLUMN_SIGNALING_OFFSET, endpoint.mailBoxMapping.signalingBitmapOffset)

                    val initKeySlotId = endpoint.endpointConfiguration.initKeySlot
                    if (initKeySlotId == null) {
                        contentValues.putNull(COLUMN_SLOT_ID)
                    } else {
                        contentValues.put(
                            COLUMN_SLOT_ID,
                            ByteUtils.toHex(initKeySlotId)
                        )
                    }

                    val publicKey = endpoint.ephemeralPublicKey
                    if (publicKey == null) {
                        contentValues.putNull(COLUMN_PUBLIC_KEY)
                    } else {
                        contentValues.put(
                            COLUMN_PUBLIC_KEY,ByteUtils.toHex(publicKey))
                    }

                    val vehicleMailbox = endpoint.confidentialMailboxData
                    if (vehicleMailbox == null) {
                        contentValues.putNull(COLUMN_CONFIDENTIAL_MAILBOX)
                    } else {
                        contentValues.put(COLUMN_CONFIDENTIAL_MAILBOX,ByteUtils.toHex(vehicleMailbox))
                    }
                    // REPLACE deletes the old row with this key before inserting, so after each
                    // save every column holds only this endpoint's values, or NULL.
                    database.insertWithOnConflict(
                        TABLE_NAME,
                        null,
                        contentValues,
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                } finally {
                    carKeyInactiveEndpointHelper.close()
                }
            } catch (e: SQLiteCantOpenDatabaseException) {
                Logger2.instance.logError(TAG, "Cant Open Database " + e.message)
            }
        }
    }

    /**
     * Runs only when the database file does not exist yet, and creates the single table.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRIES)
    }

    /**
     * The body is empty, so raising DATABASE_VERSION leaves the existing table and its rows
     * unchanged.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
