/*
 * Persists per-key BLE pairing material in a single SQLite table, storing every byte array as a
 * hex string keyed by the hex form of the key identifier. The companion object holds the whole
 * public API. save writes a row from a CarKeyEndpoint, get and getAll read rows back into
 * CarKeyBleOobData through getEndpointByCursor, and delete removes a row. Each of these opens its
 * own helper on the application context and closes it in a finally block, so no connection is kept
 * between calls. Lookups in get and save match only when the caller's key bytes hex-encode to the
 * stored identifier.
 */
package com.oplus.cardigitalkey.dkf.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

/**
 * This helper will manage a SQLite database to store your app's data. The database
 * has a single table which stores information related to rke data entity data
 */
class CarkeyRkeDataHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    /**
     * On create the database
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Runs only when the database file does not yet exist, and creates the single table
        // described by SQL_CREATE_ENTRIES.
        db.execSQL(SQL_CREATE_ENTRIES)
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Decoded form of one table row; every field except slotId stays null when its column holds
     * NULL.
     */
    class CarKeyBleOobData {
        var keyId: ByteArray? = null
        var peerBleIrk: ByteArray? = null
        /**
         * Starts as six zero bytes, and getEndpointByCursor keeps that value when the slot id
         * column is NULL.
         */
        var slotId = ByteArray(6)
        var initKeySlot: ByteArray? = null
        var address: ByteArray? = null
        var kBleIntro: ByteArray? = null
        var kBleMaster: ByteArray? = null
    }

    companion object {

        private const val TAG = "CarkeyRkeDataHelper"

        /**
         * This is a compile-time false, so every block guarded by it in save is skipped and key
         * material never reaches the log.
         */
        private const val DBG = false

        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "RkeData.db"

        const val TABLE_NAME = "rke_data"

        const val PRIMARY_KEY_IDENTIFIER = "key_identifier"
        private const val COLUMN_BLE_IRK = "ble_irk"
        private const val COLUMN_BLE_ADDRESS = "ble_address"
        private const val COLUMN_BLE_LOACAL_INTRO_KEY = "ble_loacal_intro_key"
        private const val COLUMN_BLE_LOACAL_MASTER_KEY = "ble_loacal_master_key"
        private const val COLUMN_SLOT_ID = "ble_slot_id"
        private const val COLUMN_INIT_KEY_SLOT = "init_key_slot"

        /**
         * Every column is TEXT: byte arrays are hex-encoded before writing and decoded on read.
         * The key identifier is the primary key, so each key has one row.
         */
        private const val SQL_CREATE_ENTRIES =
            "CREATE TABLE $TABLE_NAME (" +
                    "$PRIMARY_KEY_IDENTIFIER TEXT PRIMARY KEY NOT NULL," +
                    "$COLUMN_BLE_IRK TEXT," +
                    "$COLUMN_BLE_ADDRESS TEXT," +
                    "$COLUMN_BLE_LOACAL_INTRO_KEY TEXT," +
                    "$COLUMN_BLE_LOACAL_MASTER_KEY TEXT," +
                    "$COLUMN_SLOT_ID TEXT,"+
                    "$COLUMN_INIT_KEY_SLOT TEXT"+
                    ")"

        /**
         * Each public operation calls this for a fresh helper and closes it in finally, so the
         * database is opened and closed on every call.
         */
        private fun createCarKeyRkeDataHelper(
            context: Context
        ): CarkeyRkeDataHelper {
            return CarkeyRkeDataHelper(context)
        }

        /**
         * Reads the row at the cursor's current position, so the caller must have moved the cursor
         * onto a row first. The identifier column is read without a null check because the schema
         * declares it NOT NULL.
         */
        private fun getEndpointByCursor(cursor: Cursor): CarKeyBleOobData {
            val endpointData = CarKeyBleOobData()
            var index = cursor.getColumnIndex(PRIMARY_KEY_IDENTIFIER)
            var columnData: String = cursor.getString(index)
            endpointData.keyId = ByteUtils.hexToBytes(columnData)

            index = cursor.getColumnIndex(COLUMN_BLE_IRK)
            // NULL columns are skipped so the field keeps its default, which is null here and six
            // zero bytes for slotId.
            if (!cursor.isNull(index)) {
                columnData = cursor.getString(index)
                endpointData.peerBleIrk = ByteUtils.hexToBytes(columnData)
            }

            index = cursor.getColumnIndex(COLUMN_BLE_ADDRESS)
            if (!cursor.isNull(index)) {
                columnData = cursor.getString(index)
                endpointData.address = ByteUtils.hexToBytes(columnData)
            }

            index = cursor.getColumnIndex(COLUMN_BLE_LOACAL_INTRO_KEY)
            if (!cursor.isNull(index)) {
                columnData = cursor.getString(index)
                endpointData.kBleIntro = ByteUtils.hexToBytes(columnData)
            }

            index = cursor.getColumnIndex(COLUMN_BLE_LOACAL_MASTER_KEY)
            if (!cursor.isNull(index)) {
                columnData = cursor.getString(index)
                endpointData.kBleMaster = ByteUtils.hexToBytes(columnData)
            }

            index = cursor.getColumnIndex(COLUMN_SLOT_ID)
            if (!cursor.isNull(index)) {
                columnData = cursor.getString(index)
                endpointData.slotId = ByteUtils.hexToBytes(columnData)
            }

            index = cursor.getColumnIndex(COLUMN_INIT_KEY_SLOT)
            if (!cursor.isNull(index)) {
                columnData = cursor.getString(index)
                endpointData.initKeySlot = ByteUtils.hexToBytes(columnData)
            }

            return endpointData
        }


        /**
         * Returns every row as a decoded object in the order the query yields them, or an empty
         * list when the table has none.
         */
        fun getAll(): List<CarKeyBleOobData> {
            Logger2.logDebug(TAG, "getAll")
            val dbHelper = createCarKeyRkeDataHelper(AppUtil.getAppContext())
            try {
                val db = dbHelper.readableDatabase
                db.rawQuery("select * from $TABLE_NAME", null)
                    .use { cursor ->
                        val endpointDataList: MutableList<CarKeyBleOobData> = ArrayList()
                        while (cursor.moveToNext()) {
                            val endpointData = getEndpointByCursor(cursor)
                            endpointDataList.add(endpointData)
                        }
                        // Returning from inside use closes the cursor first, then the finally
                        // block closes the helper.
                        return endpointDataList
                    }
            } finally {
                dbHelper.close()
            }
        }


        /**
         * Looks a key up by the hex form of its bytes. The primary key allows at most one match,
         * so only the first row is decoded, and null is returned when none exists.
         */
        operator fun get(keyId: ByteArray): CarKeyBleOobData? {
            val dbHelper = createCarKeyRkeDataHelper(AppUtil.getAppContext())
            try {
                val db = dbHelper.readableDatabase
                db.rawQuery(
                    "select * from " + TABLE_NAME + " where " + PRIMARY_KEY_IDENTIFIER + " = ?",
                    arrayOf(ByteUtils.toHex(keyId))
                )
                    .use { cursor ->
                        if (cursor.moveToNext()) {
                            return getEndpointByCursor(cursor)
                        }
                    }
            } finally {
                dbHelper.close()
            }
            return null
        }

        /**
         * Unlike get, this takes the key as a string and compares it directly with the stored
         * identifier, so it must already be in the same hex form that save writes.
         */
        fun delete(keyId: String): Boolean {
            Logger2.logDebug(TAG, "delete")
            val dbHelper = createCarKeyRkeDataHelper(AppUtil.getAppContext())
            var succeed = false
            try {
                val db = dbHelper.writableDatabase
                val selection = "$PRIMARY_KEY_IDENTIFIER = ?"
                val selectionArgs = arrayOf(keyId)

                val rows = db.delete(
                    TABLE_NAME,
                    selection,
                    selectionArgs
                )
                // True when at least one row matched; with the primary key this means exactly one.
                succeed = (rows != 0)
            } finally {
                dbHelper.close()
            }
            return succeed
        }

        /**
         * Writes one row for the endpoint: it updates the row if one with the same hex key exists
         * and inserts one otherwise. Endpoints without a keyId are logged and ignored.
         */
        fun save(endpointData: CarKeyEndpoint) {
            val keyId = endpointData.keyId
            if (keyId == null) {
                Logger2.logDebug(TAG, "keyId is null, don't save.")
                return
            }

            val dbHelper = createCarKeyRkeDataHelper(AppUtil.getAppContext())
            try {
                val update: Boolean
                val db = dbHelper.writableDatabase
                // Only the key column is fetched, since the row count alone decides between update
                // and insert.
                db.query(
                    TABLE_NAME, arrayOf(PRIMARY_KEY_IDENTIFIER), "$PRIMARY_KEY_IDENTIFIER = ?",
                    arrayOf(ByteUtils.toHex(keyId)), null, null, null
                ).use { cursor ->
                    val count = cursor.count
                    update = (count != 0)
                }
                val wcc = endpointData.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration
                val mPeerBleIrk = wcc.mPeerBleIrk
                val mBleIntroKey = wcc.mBleIntroKey
                val mBleOobKey = wcc.mBleOobKey
                val initKeySlotId: ByteArray? = endpointData.endpointConfiguration.initKeySlot
                val contentValues = ContentValues()
                contentValues.put(PRIMARY_KEY_IDENTIFIER, ByteUtils.toHex(keyId))
                // Absent values are written as explicit NULLs, so an update clears any value
                // stored earlier rather than leaving it in place.
                if (mPeerBleIrk == null) {
                    contentValues.putNull(COLUMN_BLE_IRK)
                } else {
                    contentValues.put(COLUMN_BLE_IRK, ByteUtils.toHex(mPeerBleIrk))
                }
                if (wcc.mBleAddress == null) {
                    contentValues.putNull(COLUMN_BLE_ADDRESS)
                } else {
                    contentValues.put(COLUMN_BLE_ADDRESS, wcc.mBleAddress)
                }
                if (mBleOobKey == null) {
                    contentValues.putNull(COLUMN_BLE_LOACAL_MASTER_KEY)
                } else {
                    contentValues.put(COLUMN_BLE_LOACAL_MASTER_KEY, ByteUtils.toHex(mBleOobKey))
                }
                if (mBleIntroKey == null) {
                    contentValues.putNull(COLUMN_BLE_LOACAL_INTRO_KEY)
                } else {
                    contentValues.put(COLUMN_BLE_LOACAL_INTRO_KEY, ByteUtils.toHex(mBleIntroKey))
                }
                // The slot id column is filled from the same initKeySlot value as the init key
                // slot column below.
                contentValues.put(COLUMN_SLOT_ID, ByteUtils.toHex(initKeySlotId))
                if (initKeySlotId == null) {
                    contentValues.putNull(COLUMN_INIT_KEY_SLOT)
                } else {
                    contentValues.put(COLUMN_INIT_KEY_SLOT, ByteUtils.toHex(initKeySlotId))
                }
                // The update touches only the columns in contentValues, and all of them are set
                // above, so the whole row is replaced.
                if (update) {
                    db.update(
                        TABLE_NAME,
                        contentValues,
                        PRIMARY_KEY_IDENTIFIER + " = ?",
                        arrayOf(ByteUtils.toHex(keyId))
                    )
                } else {
                    db.insert(TABLE_NAME, null, contentValues)
                }
                // Key material is only written to the log in debug builds.
                if (DBG) {
                    Logger2.logDebug(
                        TAG,
                        "mPeerBleIrk = " + (if (mPeerBleIrk != null) mPeerBleIrk.toHexString() else null)
                    )
                }
                Logger2.logDebug(TAG, "mBleAddress = " + wcc.mBleAddress)
                if (DBG) {
                    Logger2.logDebug(
                        TAG,
                        "mBleIntroKey = " + (if (mBleIntroKey != null) mBleIntroKey.toHexString() else null)
                    )
                    Logger2.logDebug(
                        TAG,
                        "mBleOobKey = " + (if (mBleOobKey != null) mBleOobKey.toHexString() else null)
                    )
                }
                Logger2.logDebug(TAG, "mSupportLelr = " + wcc.mSupportLelr)

                if (DBG) {
                    Logger2.logDebug(TAG, "contentValues = $contentValues")
                }
                Logger2.logDebug(
                    TAG,
                    "initKeySlot = " + (if (initKeySlotId != null) initKeySlotId.toHexString() else null)
                )
            } finally {
                // This runs on both success and exception; the query cursor was already closed by
                // use.
                dbHelper.close()
            }
        }

    }
}
