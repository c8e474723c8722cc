/*
 * Stores and reads digital key certificate records in the DigitalKeyCert table, using a
 * RoomDatabase handed in by the caller. The constructor prepares two reusable statements: an
 * upsert adapter and a delete-by-key statement. insertCert and deleteCert each run one of these
 * inside its own transaction. getAllCerts runs a plain SELECT and maps each row back into a
 * TorderenDkCertbean field by field. Null Java fields become SQL NULL when written, and NULL
 * columns become null fields when read.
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

public final class DigitalKeyCertDaoImpl implements TorderenDkCertStore {
    /**
     * Shared by both prepared statements and by every query method; all transactions here begin
     * and end on this database.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<TorderenDkCertbean> __insertionAdapterOfTorderenDkCertbean;
    private final SharedSQLiteStatement __preparedStmtOfDeleteCert;

    public DigitalKeyCertDaoImpl(RoomDatabase __db2) {
        this.__db = __db2;
        // Binds an TorderenDkCertbean to the eight placeholders, in the column order of the INSERT
        // statement below.
        this.__insertionAdapterOfTorderenDkCertbean = new EntityInsertionAdapter<TorderenDkCertbean>(__db2) {

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // OR REPLACE makes this an upsert keyed on digitalKeyId, the primary key.
                // Inserting a bean whose digitalKeyId already exists deletes the old row and
                // writes the new one, so a duplicate key does not raise a conflict error.
                return "INSERT OR REPLACE INTO `DigitalKeyCert` (`digitalKeyId`,`privateKey`,`publicKey`,`ownerDkCert`,`vehicleOemCert`,`vehicleCert`,`kPersistent`,`vehicleProprietaryData`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement stmt, TorderenDkCertbean value) {
                if (value.digitalKeyId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.digitalKeyId);
                }
                if (value.privateKey == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.privateKey);
                }
                if (value.publicKey == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.publicKey);
                }
                if (value.ownerDkCert == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.ownerDkCert);
                }
                if (value.vehicleOemCert == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.vehicleOemCert);
                }
                if (value.vehicleCert == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.vehicleCert);
                }
                // kPersistent and vehicleProprietaryData are read through getters, unlike the
                // public fields above. Each getter is called twice: once for the null test and
                // once for the bind.
                if (value.getKPersistent() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getKPersistent());
                }
                if (value.getVehicleProprietaryData() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getVehicleProprietaryData());
                }
            }
        };
        // One compiled DELETE is kept and reused. acquire and release in deleteCert hand it out
        // and take it back, so repeated deletes do not recompile the SQL.
        this.__preparedStmtOfDeleteCert = new SharedSQLiteStatement(__db2) {

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM DigitalKeyCert WHERE digitalKeyId = ?";
            }
        };
    }

    @Override
    public void insertCert(TorderenDkCertbean certBean) {
        // Throws if the calling thread is inside one of Room's suspending transactions, where this
        // blocking call is not allowed.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // If insert throws, setTransactionSuccessful is skipped, and endTransaction in the
            // finally block rolls the write back.
            this.__insertionAdapterOfTorderenDkCertbean.insert(certBean);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int deleteCert(String digitalKeyId) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteCert.acquire();
        if (digitalKeyId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, digitalKeyId);
        }
        this.__db.beginTransaction();
        try {
            int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            // Runs even when the delete throws, so the shared statement is always handed back for
            // the next caller.
            this.__preparedStmtOfDeleteCert.release(_stmt);
        }
    }

    @Override
    public List<TorderenDkCertbean> getAllCerts() {
        // Borrows a pooled query object with zero bind arguments; the release in the finally block
        // returns it to the pool.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DigitalKeyCert", 0);
        this.__db.assertNotSuspendingTransaction();
        // false asks DBUtil not to copy the cursor into memory first, and null means no
        // cancellation signal is used.
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Columns are looked up by name once, before the loop, so the column order of SELECT *
            // does not matter. A missing column throws IllegalArgumentException before any row is
            // read.
            int _cursorIndexOfDigitalKeyId = CursorUtil.getColumnIndexOrThrow(_cursor, "digitalKeyId");
            int _cursorIndexOfPrivateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "privateKey");
            int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
            int _cursorIndexOfOwnerDkCert = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerDkCert");
            int _cursorIndexOfVehicleOemCert = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleOemCert");
            int _cursorIndexOfVehicleCert = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleCert");
            int _cursorIndexOfKPersistent = CursorUtil.getColumnIndexOrThrow(_cursor, "kPersistent");
            int _cursorIndexOfVehicleProprietaryData = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleProprietaryData");
            // Sized to the row count. An empty table yields an empty list, never null.
            List<TorderenDkCertbean> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                TorderenDkCertbean _item = new TorderenDkCertbean();
                if (_cursor.isNull(_cursorIndexOfDigitalKeyId)) {
                    _item.digitalKeyId = null;
                } else {
                    _item.digitalKeyId = _cursor.getString(_cursorIndexOfDigitalKeyId);
                }
                if (_cursor.isNull(_cursorIndexOfPrivateKey)) {
                    _item.privateKey = null;
                } else {
                    _item.privateKey = _cursor.getString(_cursorIndexOfPrivateKey);
                }
                if (_cursor.isNull(_cursorIndexOfPublicKey)) {
                    _item.publicKey = null;
                } else {
                    _item.publicKey = _cursor.getString(_cursorIndexOfPublicKey);
                }
                if (_cursor.isNull(_cursorIndexOfOwnerDkCert)) {
                    _item.ownerDkCert = null;
                } else {
                    _item.ownerDkCert = _cursor.getString(_cursorIndexOfOwnerDkCert);
                }
                if (_cursor.isNull(_cursorIndexOfVehicleOemCert)) {
                    _item.vehicleOemCert = null;
                } else {
                    _item.vehicleOemCert = _cursor.getString(_cursorIndexOfVehicleOemCert);
                }
                if (_cursor.isNull(_cursorIndexOfVehicleCert)) {
                    _item.vehicleCert = null;
                } else {
                    _item.vehicleCert = _cursor.getString(_cursorIndexOfVehicleCert);
                }
                _item.setKPersistent(_cursor.isNull(_cursorIndexOfKPersistent) ? null : _cursor.getString(_cursorIndexOfKPersistent));
                _item.setVehicleProprietaryData(_cursor.isNull(_cursorIndexOfVehicleProprietaryData) ? null : _cursor.getString(_cursorIndexOfVehicleProprietaryData));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // The cursor is closed first, and the pooled query is released only after its results
            // are no longer read.
            _statement.release();
        }
    }

    /**
     * Lists the type converter classes this DAO needs. The list is empty because every column is
     * bound and read as a plain string. DkfDataBase_Impl.getRequiredTypeConverters calls this.
     */
    public static List<Class<?>> getDependencies() {
        return Collections.emptyList();
    }
}
