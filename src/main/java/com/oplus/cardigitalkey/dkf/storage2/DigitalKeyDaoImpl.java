/*
 * Stores digital key records in the DigitalKeyData table of a Room database and reads them back.
 * The constructor builds two reusable statement holders on the given database: an insertion
 * adapter that maps a bean's sixteen fields onto an INSERT OR REPLACE, and a shared delete
 * statement matched on keyId. insertData and deleteData each run their single statement inside a
 * database transaction. getAllDatas runs a plain SELECT and copies every row into a new bean. All
 * three are blocking calls that use Room's guard against running inside a suspending transaction.
 */
package com.oplus.cardigitalkey.dkf.storage2;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DigitalKeyDaoImpl implements TorderenDkDataStore {

    /**
     * Compiled and reused through acquire and release; holds the single keyId placeholder used by
     * deleteData.
     */
    private final SharedSQLiteStatement deleteStatement;

    private final RoomDatabase database;

    /**
     * Turns a bean into bound parameters for the insert query; its insert call is what insertData
     * wraps in a transaction.
     */
    private final EntityInsertionAdapter<TorderenDkDatabean> insertionAdapter;

    /**
     * The same database is captured by both statement holders and by the methods below, so they
     * all share its transactions.
     */
    public DigitalKeyDaoImpl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        this.insertionAdapter = new EntityInsertionAdapter<TorderenDkDatabean>(roomDatabase) {
            @Override
            public String createQuery() {
                // With OR REPLACE, inserting a bean that clashes with an existing row on a unique
                // or primary key removes the old row and writes this one, so insertData also
                // serves as an update. The column order here fixes the parameter numbers used in
                // bind.
                return "INSERT OR REPLACE INTO `DigitalKeyData` (`vehicleId`,`keyId`,`friendlyName`,`startDate`,`endDate`,`keyPrivilege`,`keyType`,`status`,`vehicleOemId`,`brandId`,`vehicleProprietaryData`,`vehicleProfile`,`bluetoothKeyStatus`,`oemData`,`imageUrl`,`vehicleModel`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TorderenDkDatabean torderenDkDatabean) {
                // Each nullable string field needs an explicit bindNull, because the Android
                // statement rejects a null passed to bindString.
                if (torderenDkDatabean.getVehicleId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, torderenDkDatabean.getVehicleId());
                }
                String keyId = torderenDkDatabean.keyId;
                if (keyId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, keyId);
                }
                String friendlyName = torderenDkDatabean.friendlyName;
                if (friendlyName == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, friendlyName);
                }
                String startDate = torderenDkDatabean.startDate;
                if (startDate == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, startDate);
                }
                String endDate = torderenDkDatabean.endDate;
                if (endDate == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, endDate);
                }
                if (torderenDkDatabean.getKeyPrivilege() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, torderenDkDatabean.getKeyPrivilege());
                }
                // keyType, status and bluetoothKeyStatus are primitive ints, so they are always
                // bound with bindLong and never as NULL.
                statement.bindLong(7, torderenDkDatabean.getKeyType());
                statement.bindLong(8, torderenDkDatabean.getStatus());
                if (torderenDkDatabean.getVehicleOemId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, torderenDkDatabean.getVehicleOemId());
                }
                if (torderenDkDatabean.getBrandId() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, torderenDkDatabean.getBrandId());
                }
                if (torderenDkDatabean.getVehicleProprietaryData() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, torderenDkDatabean.getVehicleProprietaryData());
                }
                if (torderenDkDatabean.getVehicleProfile() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, torderenDkDatabean.getVehicleProfile());
                }
                statement.bindLong(13, torderenDkDatabean.getBluetoothKeyStatus());
                if (torderenDkDatabean.getOemData() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, torderenDkDatabean.getOemData());
                }
                if (torderenDkDatabean.getImageUrl() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, torderenDkDatabean.getImageUrl());
                }
                if (torderenDkDatabean.getVehicleModel() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, torderenDkDatabean.getVehicleModel());
                }
            }
        };
        // Shared delete statement; Room compiles it on acquire and hands the same instance back
        // while it is not already in use.
        this.deleteStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM DigitalKeyData WHERE keyId = ?";
            }
        };
    }

    /**
     * Reports no type converters; every column is bound and read as a plain string or integer.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void deleteData(String keyId) {
        // Room's guard that this blocking call is not made while a suspending transaction is
        // running.
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.deleteStatement.acquire();
        // A null keyId binds SQL NULL, and keyId = NULL is never true in SQL, so the delete then
        // removes no rows instead of failing.
        if (keyId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, keyId);
        }
        // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the delete back.
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Releasing in finally returns the statement for reuse even when the delete fails, so
            // the next deleteData can take it again.
            this.deleteStatement.release(statement);
        }
    }

    @Override
    public List<TorderenDkDatabean> getAllDatas() {
        // A pooled query with zero bind arguments; it goes back to the pool through release in the
        // finally block.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM DigitalKeyData", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            // Column positions are looked up once by name before the loop; a missing column makes
            // getColumnIndexOrThrow throw, so a schema mismatch fails before any row is read.
            int vehicleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "vehicleId");
            int keyIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "keyId");
            int friendlyNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "friendlyName");
            int startDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "startDate");
            int endDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "endDate");
            int keyPrivilegeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "keyPrivilege");
            int keyTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "keyType");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            int vehicleOemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "vehicleOemId");
            int brandIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "brandId");
            int vehicleProprietaryDataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "vehicleProprietaryData");
            int vehicleProfileIndex = CursorUtil.getColumnIndexOrThrow(cursor, "vehicleProfile");
            int bluetoothKeyStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bluetoothKeyStatus");
            int oemDataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "oemData");
            int imageUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "imageUrl");
            int vehicleModelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "vehicleModel");
            // Presized to the row count; an empty table yields an empty list, not null.
            ArrayList<TorderenDkDatabean> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Each row becomes a fresh bean whose string fields are set to null exactly where
                // the column is NULL.
                TorderenDkDatabean torderenDkDatabean = new TorderenDkDatabean();
                torderenDkDatabean.setVehicleId(cursor.isNull(vehicleIdIndex) ? null : cursor.getString(vehicleIdIndex));
                torderenDkDatabean.keyId = cursor.isNull(keyIdIndex) ? null : cursor.getString(keyIdIndex);
                torderenDkDatabean.friendlyName = cursor.isNull(friendlyNameIndex) ? null : cursor.getString(friendlyNameIndex);
                torderenDkDatabean.startDate = cursor.isNull(startDateIndex) ? null : cursor.getString(startDateIndex);
                torderenDkDatabean.endDate = cursor.isNull(endDateIndex) ? null : cursor.getString(endDateIndex);
                torderenDkDatabean.setKeyPrivilege(cursor.isNull(keyPrivilegeIndex) ? null : cursor.getString(keyPrivilegeIndex));
                // The three int columns are read with getInt and no NULL check, matching how
                // insertData always binds them as numbers.
                torderenDkDatabean.setKeyType(cursor.getInt(keyTypeIndex));
                torderenDkDatabean.setStatus(cursor.getInt(statusIndex));
                torderenDkDatabean.setVehicleOemId(cursor.isNull(vehicleOemIdIndex) ? null : cursor.getString(vehicleOemIdIndex));
                torderenDkDatabean.setBrandId(cursor.isNull(brandIdIndex) ? null : cursor.getString(brandIdIndex));
                torderenDkDatabean.setVehicleProprietaryData(cursor.isNull(vehicleProprietaryDataIndex) ? null : cursor.getString(vehicleProprietaryDataIndex));
                torderenDkDatabean.setVehicleProfile(cursor.isNull(vehicleProfileIndex) ? null : cursor.getString(vehicleProfileIndex));
                torderenDkDatabean.setBluetoothKeyStatus(cursor.getInt(bluetoothKeyStatusIndex));
                torderenDkDatabean.setOemData(cursor.isNull(oemDataIndex) ? null : cursor.getString(oemDataIndex));
                torderenDkDatabean.setImageUrl(cursor.isNull(imageUrlIndex) ? null : cursor.getString(imageUrlIndex));
                torderenDkDatabean.setVehicleModel(cursor.isNull(vehicleModelIndex) ? null : cursor.getString(vehicleModelIndex));
                arrayList.add(torderenDkDatabean);
            }
            // The list is built new on each call, so callers may change it without affecting the
            // table.
            return arrayList;
        } finally {
            // Closing the cursor and releasing the query run even when a column lookup throws.
            cursor.close();
            query.release();
        }
    }

    @Override
    public void insertData(TorderenDkDatabean torderenDkDatabean) {
        // Same transaction pattern as deleteData: the insert is committed only if it returns
        // without throwing.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(torderenDkDatabean);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
