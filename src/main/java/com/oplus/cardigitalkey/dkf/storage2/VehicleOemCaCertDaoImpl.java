/*
 * Stores vehicle OEM certificate records in the VehicleOemCaCert table of a Room database and
 * reads them all back. The constructor sets up an insertion adapter that binds a bean's oemId, two
 * certificate byte arrays and brandId to an INSERT OR REPLACE. saveOemCaCert runs that insert in a
 * transaction. getOemCaCerts copies every row into a new bean.
 */
package com.oplus.cardigitalkey.dkf.storage2;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VehicleOemCaCertDaoImpl implements TorderenVehicleOemCaStore {

    private final RoomDatabase database;

    private final EntityInsertionAdapter<TorderenVehicleOemCaCertBean> insertionAdapter;

    public VehicleOemCaCertDaoImpl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        this.insertionAdapter = new EntityInsertionAdapter<TorderenVehicleOemCaCertBean>(roomDatabase) {
            @Override
            public String createQuery() {
                // OR REPLACE lets a bean that clashes with an existing row on a unique or primary
                // key overwrite that row; the column order fixes parameters 1 to 4 in bind.
                return "INSERT OR REPLACE INTO `VehicleOemCaCert` (`oemId`,`vehicleOemCaCert`,`vehicleOemAuthCert`,`brandId`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TorderenVehicleOemCaCertBean torderenVehicleOemCaCertBean) {
                String oemId = torderenVehicleOemCaCertBean.oemId;
                if (oemId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, oemId);
                }
                byte[] vehicleOemCaCert = torderenVehicleOemCaCertBean.vehicleOemCaCert;
                if (vehicleOemCaCert == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, vehicleOemCaCert);
                }
                if (torderenVehicleOemCaCertBean.getVehicleOemAuthCert() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindBlob(3, torderenVehicleOemCaCertBean.getVehicleOemAuthCert());
                }
                if (torderenVehicleOemCaCertBean.getBrandId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, torderenVehicleOemCaCertBean.getBrandId());
                }
            }
        };
    }

    /**
     * Reports no type converters; columns map directly to strings and byte arrays.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public List<TorderenVehicleOemCaCertBean> getOemCaCerts() {
        // Pooled zero-argument query, returned to the pool by release in the finally block.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM VehicleOemCaCert", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            // Index lookups throw if the table lacks any of the four columns, before any row is
            // read.
            int oemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "oemId");
            int vehicleOemCaCertIndex = CursorUtil.getColumnIndexOrThrow(cursor, "vehicleOemCaCert");
            int vehicleOemAuthCertIndex = CursorUtil.getColumnIndexOrThrow(cursor, "vehicleOemAuthCert");
            int brandIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "brandId");
            // An empty table gives an empty list; each call returns a newly built list.
            ArrayList<TorderenVehicleOemCaCertBean> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                TorderenVehicleOemCaCertBean torderenVehicleOemCaCertBean = new TorderenVehicleOemCaCertBean();
                torderenVehicleOemCaCertBean.oemId = cursor.isNull(oemIdIndex) ? null : cursor.getString(oemIdIndex);
                // Certificates come back as blobs, and as null where the column is NULL.
                torderenVehicleOemCaCertBean.vehicleOemCaCert = cursor.isNull(vehicleOemCaCertIndex) ? null : cursor.getBlob(vehicleOemCaCertIndex);
                torderenVehicleOemCaCertBean.setVehicleOemAuthCert(cursor.isNull(vehicleOemAuthCertIndex) ? null : cursor.getBlob(vehicleOemAuthCertIndex));
                torderenVehicleOemCaCertBean.setBrandId(cursor.isNull(brandIdIndex) ? null : cursor.getString(brandIdIndex));
                arrayList.add(torderenVehicleOemCaCertBean);
            }
            return arrayList;
        } finally {
            // Runs even if a lookup throws, so neither the cursor nor the pooled query is leaked
            // on failure.
            cursor.close();
            query.release();
        }
    }

    @Override
    public void saveOemCaCert(TorderenVehicleOemCaCertBean torderenVehicleOemCaCertBean) {
        // Blocking call behind Room's suspending-transaction guard; the insert commits only if it
        // completes, and a thrown exception rolls it back through endTransaction.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(torderenVehicleOemCaCertBean);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
