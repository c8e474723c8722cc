/*
 * Caches car key information in a local SQLite database, storing one JSON-serialized CakeyInfo per
 * key id in the car_info table. Callers save a whole CakeyInfoResponse at once, which replaces
 * every stored row, or upsert, update the status of or remove a single key, and read everything
 * back as a rebuilt CakeyInfoResponse. When the schema moves from version 1 to 2, the upgrade
 * reads a response body from the okhttp_cache table, looked up by query URL and CPLC parameters,
 * and copies it into car_info. Most writes open a transaction on the writable database and only
 * commit once every step has succeeded.
 */
package com.oplus.cardigitalkey.dkf.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.jalrovik.utils.AppUtil
import com.google.gson.Gson
import com.oplus.cardigitalkey.dkf.task.net.QueryCarKeyInfoTask
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger

/**
 * The version number decides which onCreate or onUpgrade branch Android runs when the helper first
 * opens the database file.
 */
class OkHttpCacheHelper(context: Context): SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val TAG = "OkHttpCacheHelper"
        const val DATABASE_VERSION = 2
        const val DATABASE_NAME = "okhttp_cache.db"
        /**
         * The helper itself never runs this statement; at upgrade time okhttp_cache is only read.
         */
        const val DATABASE_SQL = "CREATE TABLE okhttp_cache(url TEXT,params TEXT,body TEXT)"
        /**
         * Because key_id is the primary key, each key id can own at most one row.
         */
        const val DATABASE_CAR_INFO_SQL = "CREATE TABLE car_info(key_id TEXT PRIMARY KEY NOT NULL, car_info_json TEXT)"
        const val DROP_TABLE_SQL = "drop table if exists okhttp_cache;"
        private const val TABLE_NAME = "okhttp_cache"
        private const val CAR_INFO_TABLE_NAME = "car_info"
        private const val COLUMN_URL = "url"
        private const val COLUMN_PARAMS = "params"
        private const val COLUMN_BODY = "body"
        private const val COLUMN_KEY_INFO = "car_info_json"
        private const val COLUMN_KEY_ID = "key_id"
    }

    data class OkHttpCache(val url: String, val params: String, val body: String)

    /**
     * A fresh install gets only the car_info table, so there is no legacy cache to migrate.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DATABASE_CAR_INFO_SQL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only the exact 1 to 2 step is handled; any other version pair leaves the schema
        // untouched.
        if (oldVersion == 1 && newVersion == 2) {
            // 创建新表
            db.execSQL(DATABASE_CAR_INFO_SQL)
            // The shared db handle is passed down because calling the helper's own database
            // getters from inside onUpgrade is rejected by SQLiteOpenHelper.
            val cakeyInfoResponse = getCacheCakeyInfoResponse(db)
            Logger.d(TAG, "cakeyInfoResponse: $cakeyInfoResponse")
            cakeyInfoResponse?.apply {
                saveCakeyInfoResponse(this, db)
            }
        }
    }

    private fun getCacheCakeyInfoResponse(db: SQLiteDatabase): QueryCarKeyInfoTask.CakeyInfoResponse? {
        // The lookup key must match exactly how the network request serialized its parameters: a
        // map holding the hex CPLC, converted to JSON.
        val params = hashMapOf("cplc" to ByteUtils.toHex(ConfigUtil.getCplc()))
        // 将参数对象转换为 JSON 字符串
        val gson = Gson()
        val paramsJson = gson.toJson(params)

        val repository = RusManager.getInstance(AppUtil.getAppContext())
        val url = repository.handler.getOemServerUrl() + "/nfc/car-key/ccc/key/v1/query-car-key"
        // The stored row only matches when both url and params are equal to these strings, so a
        // different server URL means no data is migrated.
        val okhttpCake = getOkHttpCache(db, url, paramsJson)
        Logger.d(TAG, "url = $url")
        Logger.d(TAG, "getCacheCakeyInfoResponse cache params -> $paramsJson body -> ${okhttpCake?.body}")
        return okhttpCake?.let {
            gson.fromJson(it.body, QueryCarKeyInfoTask.CakeyInfoResponse::class.java)
        }
    }

    /**
     * Returns the parsed info from the first row for keyId, or null when there is no row or its
     * JSON column is SQL NULL.
     */
    private fun getOkHttpCache(keyId: String): QueryCarKeyInfoTask.CakeyInfo? {
        Logger.d(TAG, "getOkHttpCache: $keyId")
        val db: SQLiteDatabase = this.readableDatabase
        val cursor: Cursor = db.rawQuery("select * from $CAR_INFO_TABLE_NAME where $COLUMN_KEY_ID = ?", arrayOf(keyId))
        var keyInfo: QueryCarKeyInfoTask.CakeyInfo? = null
        cursor.use {
            val gson = Gson()
            while (it.moveToNext()) {
                val columnIndex: Int = cursor.getColumnIndex(COLUMN_KEY_INFO)
                val info = if (cursor.isNull(columnIndex)) {
                    null
                } else {
                    cursor.getString(columnIndex)
                }
                keyInfo = info?.let { data ->
                    gson.fromJson(data, QueryCarKeyInfoTask.CakeyInfo::class.java)
                }
                // Because key_id is the primary key there is at most one row, so the loop stops
                // after it.
                break
            }

        }
        return keyInfo
    }

    private fun getOkHttpCache(db: SQLiteDatabase, url:String, params:String):OkHttpCache? {
        val cursor: Cursor = db.rawQuery("select * from $TABLE_NAME where $COLUMN_URL = ? and $COLUMN_PARAMS = ?", arrayOf(url, params))
        var okHttpCache: OkHttpCache? = null
        cursor.use {
            okHttpCache = readOkHttpCache(cursor)
        }

        return okHttpCache
    }

    /**
     * Falls back to defaultValue when the column holds NULL or when the getter returns null, so
     * callers always get a non-null T.
     */
    private fun<T> readColumnValue(cursor: Cursor, columnName: String, defaultValue: T, getValue: (cursor: Cursor, columnIndex: Int)->T?):T {
        val columnIndex = cursor.getColumnIndex(columnName)
        var value = defaultValue
        if (!cursor.isNull(columnIndex)) {
            val stringValue = getValue(cursor, columnIndex)
            if (stringValue != null) {
                value = stringValue
            }
        }
        return value
    }

    private fun readOkHttpCache(cursor: Cursor):OkHttpCache? {
        var okHttpCache: OkHttpCache? = null
        // Reads just the next row, so only the first match in the result set becomes an
        // OkHttpCache; with no rows the result is null.
        if (cursor.moveToNext()) {
            // NULL columns become empty strings, so a stored row with a NULL body yields
            // OkHttpCache(url, params, "").
            val url = readColumnValue(cursor, COLUMN_URL, "") {
                nCursor, columnIndex -> nCursor.getString(columnIndex)
            }
            val params = readColumnValue(cursor, COLUMN_PARAMS, "") {
                    nCursor, columnIndex -> nCursor.getString(columnIndex)
            }
            val body = readColumnValue(cursor, COLUMN_BODY, "") {
                    nCursor, columnIndex -> nCursor.getString(columnIndex)
            }

            okHttpCache = OkHttpCache(url, params, body)
        }
        return okHttpCache
    }

    /**
     * The db parameter lets the upgrade path and saveCakeyInfoResponse insert through their own
     * handle instead of the helper's getter.
     */
    private fun insertOkHttpCache(keyId:String, data:String, db: SQLiteDatabase = this.writableDatabase) {
        Logger.d(TAG, "insertOkHttpCache $keyId = $data")
        val values = ContentValues()
        values.put(COLUMN_KEY_ID, keyId)
        values.put(COLUMN_KEY_INFO, data)

        db.insert(CAR_INFO_TABLE_NAME, null, values)
    }

    private fun updateOkHttpCache(keyId: String, data: String) {
        val values = ContentValues()
        values.put(COLUMN_KEY_INFO, data)

        val db: SQLiteDatabase = this.readableDatabase
        db.update(CAR_INFO_TABLE_NAME, values, "$COLUMN_KEY_ID = ?", arrayOf(keyId))
    }

    /**
     * Rebuilds a response from every stored row and skips rows whose JSON is NULL. For example,
     * three rows with one NULL give a two-item list and a true flag, while an empty table gives
     * false with an empty list; any exception is logged and null is returned.
     */
    fun getCakeyInfoResponse() : QueryCarKeyInfoTask.CakeyInfoResponse? {
        kotlin.runCatching {
            val db: SQLiteDatabase = this.readableDatabase
            val cursor: Cursor = db.rawQuery("select * from $CAR_INFO_TABLE_NAME", arrayOf())
            val cakeList = mutableListOf<QueryCarKeyInfoTask.CakeyInfo>()
            cursor.use {
                val gson = Gson()
                while (it.moveToNext()) {
                    val columnIndex: Int = cursor.getColumnIndex(COLUMN_KEY_INFO)
                    val info = if (cursor.isNull(columnIndex)) {
                        null
                    } else {
                        cursor.getString(columnIndex)
                    }
                    info?.let { data ->
                        gson.fromJson(data, QueryCarKeyInfoTask.CakeyInfo::class.java)?.let {
                                cakeInfo -> cakeList.add(cakeInfo)
                        }
                    }
                }
            }
            Logger.d(TAG, "getCakeyInfoResponse: $cakeList")
            return QueryCarKeyInfoTask.CakeyInfoResponse(cakeList.isNotEmpty(), cakeList)
        }.onFailure {
            Logger.e(TAG, "getCakeyInfoResponse error", it)
        }
        return null
    }

    fun removeOkHttpCache(keyId: String) {
        val db: SQLiteDatabase = this.writableDatabase
        val result = db.delete(CAR_INFO_TABLE_NAME, "$COLUMN_KEY_ID = ?", arrayOf(keyId))
        Logger.d(TAG, "removeOkHttpCache: $keyId = $result")
    }

    /**
     * Works as an upsert: the existing row for the key is updated, otherwise a new row is
     * inserted, all inside one transaction.
     */
    fun saveOkHttpCache(keyId: String, carInfoJson : String) {
        val db: SQLiteDatabase = this.writableDatabase
        db.beginTransaction()
        try {
            Logger.d(TAG, "$keyId = $carInfoJson")
            getOkHttpCache(keyId).also {
                if (it == null) {
                    insertOkHttpCache(keyId, carInfoJson)
                } else {
                    updateOkHttpCache(keyId, carInfoJson)
                }
            }
            // If this line is not reached because of an exception, endTransaction rolls back the
            // insert or update.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Fully replaces the table contents. If data is null, the table ends up empty once the commit
     * runs.
     */
    fun saveCakeyInfoResponse(carKeyInfoResponse: QueryCarKeyInfoTask.CakeyInfoResponse, db: SQLiteDatabase = this.writableDatabase) {
        kotlin.runCatching {
            Logger.d(TAG, "saveCakeyInfoResponse: ${carKeyInfoResponse.data}")
            db.beginTransaction()
            try {
                val gson = Gson()
                // Deleting before inserting keeps stale key ids from surviving, and the delete is
                // rolled back along with everything else if any insert throws.
                deleteAll(db)

                carKeyInfoResponse.data?.forEach { cakeyInfo ->
                    val keyId = cakeyInfo.keyId
                    val data = gson.toJson(cakeyInfo)
                    insertOkHttpCache(keyId, data, db)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }.onFailure {
            Logger.e(TAG, "saveCakeyInfoResponse error", it)
        }
    }

    private fun deleteAll(db: SQLiteDatabase): Int {
        Logger.d(TAG, "deleteAll")
        // This WHERE clause matches every row, so the returned count is the number of rows that
        // were cleared.
        return db.delete(CAR_INFO_TABLE_NAME,"1 == 1", arrayOf<String>())
    }

    /**
     * A read-modify-write of one cached entry; nothing happens when keyId has no cached info.
     */
    fun updateOkHttpCacheStatus(keyId: String, status: String) {
        val cachedKeyInfo = getOkHttpCache(keyId)
        Logger.d(TAG, "updateOkHttpCacheStatus: $keyId")
        cachedKeyInfo?.also {
            it.status = status
            val gson = Gson()
            val cakeKeyInfoStr = gson.toJson(cachedKeyInfo)
            saveOkHttpCache(keyId, cakeKeyInfoStr)
        }
    }
}
