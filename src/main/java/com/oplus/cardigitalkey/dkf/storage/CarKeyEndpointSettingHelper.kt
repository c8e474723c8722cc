/*
 * Keeps per-key authorization settings in a one-table SQLite database, one row per key id, and
 * exposes each row as an in-memory CarKeyEndpointSetting. getCarKeyEndpointSetting loads the row,
 * or returns an unsaved object when none is found or the database cannot be opened. Each property
 * setter writes only changed values, inserting the row on the first write and updating it
 * afterwards. Changing the grace period marks its upload status as needed and resets the last
 * execution time. Uploads through UAUpdateNetTask are then retried on later reads until one
 * succeeds.
 */
package com.oplus.cardigitalkey.dkf.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.concurrent.createThread
import com.oplus.cardigitalkey.dkf.manager.CarKeyUAManager
import com.oplus.cardigitalkey.dkf.task.net.UAUpdateNetTask
import com.oplus.cardigitalkey.utils.Logger2
import java.io.Serializable

/**
 * 每个车端key，独立保存的一些设置
 */
class CarKeyEndpointSettingHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Holds one key's settings in backing fields and writes them through the owning helper.
     * whetherStore is false for objects from createCarKeyEndpointSetting and true for ones read
     * from a cursor.
     */
    class CarKeyEndpointSetting internal constructor(
        private val carKeyEndpointSettingHelper: CarKeyEndpointSettingHelper,
        val keyId: String, private var whetherStore: Boolean
    ) : Serializable {
        /**
         * The first write inserts a row with keyId and this one column, leaving the other columns
         * at their table defaults, and every later write updates that row. whetherStore turns true
         * even when an open failure was only logged.
         */
        private fun setValue(column: String, value: Any) {
            if (whetherStore) {
                carKeyEndpointSettingHelper.update(keyId, column, value)
            } else {
                carKeyEndpointSettingHelper.insert(keyId, column, value)
            }
            whetherStore = true
        }

        private var _userAuthorizationPolicy: String = "DK_USER_AUTH_POLICY_OFF"
        var userAuthorizationPolicy: String
            set(value) {
                // Assigning the current value writes nothing; every setter below has the same
                // guard.
                if (value != _userAuthorizationPolicy) {
                    setValue(COL_UMN_UA_POLICY, value)
                    _userAuthorizationPolicy = value
                }
            }
            get() = _userAuthorizationPolicy

        val isUserAuthorizationPolicyOff: Boolean
            get() = userAuthorizationPolicy == "DK_USER_AUTH_POLICY_OFF"

        private var _lastExecutionTime: Long = DEFAULT_VALUE_LAST_EXECUTION_TIME
        var lastExecutionTime: Long
            set(value) {
                if (value != _lastExecutionTime) {
                    setValue(COL_UMN_LAST_EXECUTION_TIME, value)
                    _lastExecutionTime = value
                }
            }
            get() = _lastExecutionTime

        /**
         * Upload state of the grace period: 0 by default, 1 once an upload succeeded, 2 while one
         * is still needed.
         */
        private var _upateUaStatus: Int = DEFAULT_UPATE_UA_STATUS
        var upateUaStatus: Int
            set(value) {
                if (value != _upateUaStatus) {
                    setValue(COL_UMN_UPATE_UA_STATUS, value)
                    _upateUaStatus = value
                    Logger2.instance.debug(TAG, "upateUaStatus:$value")
                }
            }
            get() = _upateUaStatus

        private var _userAuthorizationGracePeriod: Long = DEFAULT_VALUE_GRACE_PERIOD
        var userAuthorizationGracePeriod: Long
            set(value) {
                // A changed period is persisted, then the status is set to needed and
                // lastExecutionTime to 0, both also written through their setters, before an
                // upload starts. toInt keeps only the low 32 bits of the Long.
                if (value != _userAuthorizationGracePeriod) {
                    setValue(COL_UMN_GRACE_PERIOD, value)
                    _userAuthorizationGracePeriod = value
                    upateUaStatus = UPATE_UA_STATUS_NEED
                    updateMemoryValueLastExecutionTime(0)
                    uploadUserAuthorizationGracePeriod(value.toInt())
                }
            }
            get() {
                // While the status is needed, every read starts another upload of the stored
                // period, so a failed upload is retried on later reads.
                if (upateUaStatus == UPATE_UA_STATUS_NEED) {
                    uploadUserAuthorizationGracePeriod(_userAuthorizationGracePeriod.toInt())
                }
                return _userAuthorizationGracePeriod
            }

        /**
         * 判断是否需要执行执行用户鉴权
         *
         * @return true:需要鉴权 false:不需要鉴权
         */
        fun needExecuteUserAuthorization(): Boolean {
            //获取当前系统时间是否回调
            return (userAuthorizationGracePeriod == 0L || CarKeyUAManager.nowMillis() - lastExecutionTime < 0 || CarKeyUAManager.nowMillis() - lastExecutionTime
                    > userAuthorizationGracePeriod * SECOND) && userAuthorizationGracePeriod >= 0
        }

        /**
         * Fills the backing fields straight from a row, bypassing the setters, so loading writes
         * nothing and starts no upload. A NULL column falls back to the same default a new object
         * uses.
         */
        internal fun update(cursor: Cursor) {
            _userAuthorizationGracePeriod = carKeyEndpointSettingHelper.readColumnValue(
                cursor, COL_UMN_GRACE_PERIOD, DEFAULT_VALUE_GRACE_PERIOD
            ) { cursor: Cursor, columnIndex: Int -> cursor.getLong(columnIndex) }
            Logger2.instance.debug(TAG, "_userAuthorizationGracePeriod:$_userAuthorizationGracePeriod")
            _upateUaStatus = carKeyEndpointSettingHelper.readColumnValue(
                cursor, COL_UMN_UPATE_UA_STATUS, DEFAULT_UPATE_UA_STATUS
            ) { cursor: Cursor, columnIndex: Int -> cursor.getInt(columnIndex) }
            _userAuthorizationPolicy = carKeyEndpointSettingHelper.readColumnValue(
                cursor, COL_UMN_UA_POLICY, "DK_USER_AUTH_POLICY_OFF"
            ) { cursor: Cursor, columnIndex: Int -> cursor.getString(columnIndex) }
            _lastExecutionTime = carKeyEndpointSettingHelper.readColumnValue(
                cursor, COL_UMN_LAST_EXECUTION_TIME, DEFAULT_VALUE_LAST_EXECUTION_TIME
            ) { cursor: Cursor, columnIndex: Int -> cursor.getLong(columnIndex) }
        }

        /**
         * This goes through the lastExecutionTime setter, so a changed value is written to the
         * database as well.
         */
        fun updateMemoryValueLastExecutionTime(value: Long) {
            lastExecutionTime = value
        }
        /**
         * Reading the property first already starts an upload when the status is needed, so in
         * that case two uploads start.
         */
        fun uploadUserAuthorizationPolicy() {
            uploadUserAuthorizationGracePeriod(userAuthorizationGracePeriod.toInt())
        }

        /**
         * The status becomes success only when UAUpdateNetTask.update returns true, and that write
         * is persisted through its setter. On false the status stays as it was, so a needed upload
         * is tried again on the next getter read.
         */
        private fun uploadUserAuthorizationGracePeriod(userAuthorizationGracePeriod: Int) {
            createThread {
                Logger2.instance.debug(TAG, "uploadUserAuthorizationGracePeriod:$userAuthorizationGracePeriod")
                if (UAUpdateNetTask(userAuthorizationGracePeriod).update(keyId, userAuthorizationGracePeriod)) {
                    upateUaStatus = UPATE_UA_STATUS_SUCCESS
                }
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        if (db == null) {
            return
        }
        db.execSQL(SQL_CREATE_ENTRIES)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Called only while the object has no stored row. KEY_ID is the primary key, so inserting a
     * key that already has a row fails the constraint; SQLiteDatabase.insert reports this by
     * returning -1, which is ignored here.
     */
    private fun insert(keyId: String, column: String, value: Any) {
        Logger2.instance.debug(TAG, "insert $keyId, $column = $value")
        try {
            val values = ContentValues()
            values.put(COL_UMN_KEY_ID, keyId)
            putValue(values, column, value)
            writableDatabase.insert(TABLE_NAME, null, values)
        } catch (e: SQLiteCantOpenDatabaseException) {
            Logger2.instance.error(TAG, "Cant Open Database " + e.message)
        }
    }

    /**
     * Picks the ContentValues overload for the runtime type. Any other type is stored as its
     * toString text, so a Boolean true becomes the string true.
     */
    private fun putValue(values: ContentValues, column: String, value: Any) {
        when(value) {
            is Int -> values.put(column, value)
            is Long -> values.put(column, value)
            is Float -> values.put(column, value)
            is Double -> values.put(column, value)
            is String -> values.put(column, value)
            is Byte -> values.put(column, value)
            is Short -> values.put(column, value)
            is ByteArray -> values.put(column, value)
            else -> values.put(column, value.toString())
        }
    }

    /**
     * Changes only the row whose KEY_ID equals keyId; with no such row nothing is written.
     */
    private fun update(keyId: String, column: String, value: Any) {
        Logger2.instance.debug(TAG, "update $keyId, $column = $value")
        try {
            val values = ContentValues()
            putValue(values, column, value)
            writableDatabase.update(TABLE_NAME, values, "$COL_UMN_KEY_ID = ?", arrayOf(keyId))
        } catch (e: SQLiteCantOpenDatabaseException) {
            Logger2.instance.error(TAG, "Cant Open Database " + e.message)
        }
    }

    /**
     * KEY_ID is the primary key, so at most one row matches. A new unsaved object is returned when
     * there is no row, when its KEY_ID reads as NULL, or when the database cannot be opened. That
     * object inserts the row on its first setter call.
     */
    fun getCarKeyEndpointSetting(keyId: String): CarKeyEndpointSetting {
        try {
            readableDatabase.rawQuery("select * from $TABLE_NAME where $COL_UMN_KEY_ID = ?", arrayOf(keyId)).use { cursor ->
                Logger2.instance.debug(TAG, "$keyId = ${cursor.count} ${cursor.columnNames.contentToString()}")
                var carKeyEndpointSetting: CarKeyEndpointSetting? = null
                if (cursor.moveToNext()) {
                    carKeyEndpointSetting = readCarKeyEndpointSetting(cursor)
                }
                if (carKeyEndpointSetting == null) {
                    carKeyEndpointSetting = createCarKeyEndpointSetting(keyId)
                }
                return carKeyEndpointSetting
            }
        } catch (e: SQLiteCantOpenDatabaseException) {
            Logger2.instance.error(TAG, "Cant Open Database " + e.message)
        }
        return createCarKeyEndpointSetting(keyId)
    }

    /**
     * Returns defaultValue for an SQL NULL cell, so the reader lambda only sees non-null values.
     */
    private fun <T> readColumnValue(
        cursor: Cursor,
        columnName: String,
        defaultValue: T,
        getCursorValue: (cursor: Cursor, columnIndex: Int) -> T
    ): T {
        val columnIndex = cursor.getColumnIndex(columnName)
        return if (!cursor.isNull(columnIndex)) getCursorValue(cursor, columnIndex) else defaultValue
    }

    /**
     * Returns null when KEY_ID is NULL. Otherwise the object is marked as stored, so later setters
     * update instead of insert, and its fields are filled from the same row.
     */
    private fun readCarKeyEndpointSetting(cursor: Cursor): CarKeyEndpointSetting? {
        Logger2.instance.debug(TAG, "readCarKeyEndpointSetting")

        return readColumnValue(
            cursor, COL_UMN_KEY_ID, null
        ) { cursor, columnIndex -> cursor.getString(columnIndex) }?.let { keyId ->
            CarKeyEndpointSetting(this, keyId, true).apply { update(cursor) }
        }
    }

    private fun createCarKeyEndpointSetting(keyId: String): CarKeyEndpointSetting {
        Logger2.instance.debug(TAG, "createCarKeyEndpointSetting")
        return CarKeyEndpointSetting(this, keyId, false)
    }

    /**
     * Sets the column in every row at once; CarKeyEndpointSetting objects already in memory keep
     * their old value. Negative input is clamped, so -5 is stored as 0.
     */
    fun updateAllLastExecutionTime(lastExecutionTime: Long) {
        Logger2.instance.debug(TAG, "updateAllLastExecutionTime $lastExecutionTime")
        try {
            val values = ContentValues()
            values.put(COL_UMN_LAST_EXECUTION_TIME, lastExecutionTime.coerceAtLeast(0))
            writableDatabase.update(TABLE_NAME, values, null, null)
        } catch (e: SQLiteCantOpenDatabaseException) {
            Logger2.instance.error(TAG, "Cant Open Database " + e.message)
        }
    }

    companion object {
        const val DATABASE_NAME: String = "EndpointSettings.db"
        const val DATABASE_VERSION = 1

        const val COL_UMN_KEY_ID: String = "KEY_ID"

        const val DEFAULT_UPATE_UA_STATUS: Int = 0
        const val UPATE_UA_STATUS_SUCCESS: Int = 1
        const val UPATE_UA_STATUS_NEED: Int = 2
        const val COL_UMN_UPATE_UA_STATUS: String = "COL_UMN_UPATE_UA_STATUS"

        const val COL_UMN_UA_POLICY: String = "UA_POLICY"

        /**
         * With -1, needExecuteUserAuthorization fails its >= 0 condition and reports no
         * authorization needed, while a period of 0 makes it always report true.
         */
        const val DEFAULT_VALUE_GRACE_PERIOD: Long = -1
        const val COL_UMN_GRACE_PERIOD: String = "GRACE_PERIOD"

        private const val DEFAULT_VALUE_LAST_EXECUTION_TIME: Long = 0
        const val COL_UMN_LAST_EXECUTION_TIME: String = "LAST_EXECUTION_TIME"
        /**
         * Turns the grace period, kept in seconds, into milliseconds for comparison with nowMillis
         * minus lastExecutionTime. A period of 300 allows 300000 ms, and a negative difference,
         * from a clock set back, also requires authorization.
         */
        private const val SECOND = 1000L

        const val TABLE_NAME: String = "ENDPOINT_SETTINGS"
        /**
         * Column defaults equal the Kotlin defaults, so a row made by a single-column insert reads
         * back the values a fresh object starts with.
         */
        const val SQL_CREATE_ENTRIES: String =
            "create table $TABLE_NAME ( " +
                    "$COL_UMN_KEY_ID TEXT PRIMARY KEY NOT NULL, " +
                    "$COL_UMN_UA_POLICY Text not Null DEFAULT \"DK_USER_AUTH_POLICY_OFF\"," +
                    "$COL_UMN_GRACE_PERIOD INTEGER not null default $DEFAULT_VALUE_GRACE_PERIOD," +
                    "$COL_UMN_LAST_EXECUTION_TIME INTEGER not null default $DEFAULT_VALUE_LAST_EXECUTION_TIME," +
                    "$COL_UMN_UPATE_UA_STATUS INTEGER not null default $DEFAULT_UPATE_UA_STATUS" +
                    ")"

        const val TAG = "CarKeyEndpointSettingHelper"
    }
}
