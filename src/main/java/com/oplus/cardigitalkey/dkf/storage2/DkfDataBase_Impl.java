/*
 * Sets up the Room database holding three tables, DigitalKeyCert, DigitalKeyData and
 * VehicleOemCaCert, at schema version 5, and hands out one lazily created DAO per table.
 * createOpenHelper wraps a delegate whose hooks the SQLite open helper calls. createAllTables runs
 * on a fresh file, and dropAllTables plus the callbacks run on destructive migration.
 * onValidateSchema compares the tables on disk with the expected columns, and onOpen records the
 * database and starts the invalidation tracker. The tracker watches the same three tables, so
 * writes through any DAO reach observers. The DAO getters lock on this with double-checked
 * locking, so each DAO is built at most once per database.
 */
package com.oplus.cardigitalkey.dkf.storage2;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DkfDataBase_Impl extends DkfDataBase {
    /**
     * volatile so that a thread taking the unlocked fast path in a getter sees a fully constructed
     * DAO published by another thread inside the lock.
     */
    private volatile TorderenDkCertStore digitalKeyCertDao;
    private volatile TorderenDkDataStore digitalKeyDataDao;
    private volatile TorderenVehicleOemCaStore vehicleOemCaCertDao;

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 5 is the schema version that Room compares with the version stored in the file when
        // deciding between create, open and migration.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Every column except publicKey is NOT NULL. digitalKeyId is the primary key that
                // the INSERT OR REPLACE and DELETE in DigitalKeyCertDaoImpl are keyed on.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `DigitalKeyCert` (`digitalKeyId` TEXT NOT NULL, `privateKey` TEXT NOT NULL, `publicKey` TEXT, `ownerDkCert` TEXT NOT NULL, `vehicleOemCert` TEXT NOT NULL, `vehicleCert` TEXT NOT NULL, `kPersistent` TEXT NOT NULL, `vehicleProprietaryData` TEXT NOT NULL, PRIMARY KEY(`digitalKeyId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `DigitalKeyData` (`vehicleId` TEXT NOT NULL, `keyId` TEXT NOT NULL, `friendlyName` TEXT NOT NULL, `startDate` TEXT, `endDate` TEXT, `keyPrivilege` TEXT, `keyType` INTEGER NOT NULL, `status` INTEGER NOT NULL, `vehicleOemId` TEXT NOT NULL, `brandId` TEXT NOT NULL, `vehicleProprietaryData` TEXT NOT NULL, `vehicleProfile` TEXT, `bluetoothKeyStatus` INTEGER NOT NULL, `oemData` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `vehicleModel` TEXT NOT NULL, PRIMARY KEY(`keyId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `VehicleOemCaCert` (`oemId` TEXT NOT NULL, `vehicleOemCaCert` BLOB NOT NULL, `vehicleOemAuthCert` BLOB, `brandId` TEXT NOT NULL, PRIMARY KEY(`oemId`))");
                // room_master_table records the schema identity hash. RoomOpenHelper reads it back
                // on open to detect a schema that differs from this one.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9b6bce3cf991003534c98f15962ee7c8')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `DigitalKeyCert`");
                _db.execSQL("DROP TABLE IF EXISTS `DigitalKeyData`");
                _db.execSQL("DROP TABLE IF EXISTS `VehicleOemCaCert`");
                // mCallbacks is the list registered on the RoomDatabase and is null when none were
                // added, hence the check. Each callback is told the tables were dropped.
                if (DkfDataBase_Impl.this.mCallbacks != null) {
                    int _size = DkfDataBase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        DkfDataBase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (DkfDataBase_Impl.this.mCallbacks != null) {
                    int _size = DkfDataBase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        DkfDataBase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set before the invalidation tracker starts and before callbacks
                // run, so both see the opened database.
                DkfDataBase_Impl.this.mDatabase = _db;
                DkfDataBase_Impl.this.internalInitInvalidationTracker(_db);
                if (DkfDataBase_Impl.this.mCallbacks != null) {
                    int _size = DkfDataBase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        DkfDataBase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Drops any FTS synchronisation triggers found in the database before the
                // migration steps run.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Expected shape of DigitalKeyCert. The Column arguments are the name, SQL type,
                // NOT NULL flag, position in the primary key (1 for digitalKeyId, 0 for columns
                // outside it) and default value, which is none here.
                HashMap<String, TableInfo.Column> _columnsDigitalKeyCert = new HashMap<>(8);
                _columnsDigitalKeyCert.put("digitalKeyId", new TableInfo.Column("digitalKeyId", "TEXT", true, 1, null, 1));
                _columnsDigitalKeyCert.put("privateKey", new TableInfo.Column("privateKey", "TEXT", true, 0, null, 1));
                _columnsDigitalKeyCert.put("publicKey", new TableInfo.Column("publicKey", "TEXT", false, 0, null, 1));
                _columnsDigitalKeyCert.put("ownerDkCert", new TableInfo.Column("ownerDkCert", "TEXT", true, 0, null, 1));
                _columnsDigitalKeyCert.put("vehicleOemCert", new TableInfo.Column("vehicleOemCert", "TEXT", true, 0, null, 1));
                _columnsDigitalKeyCert.put("vehicleCert", new TableInfo.Column("vehicleCert", "TEXT", true, 0, null, 1));
                _columnsDigitalKeyCert.put("kPersistent", new TableInfo.Column("kPersistent", "TEXT", true, 0, null, 1));
                _columnsDigitalKeyCert.put("vehicleProprietaryData", new TableInfo.Column("vehicleProprietaryData", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysDigitalKeyCert = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesDigitalKeyCert = new HashSet<>(0);
                TableInfo _infoDigitalKeyCert = new TableInfo("DigitalKeyCert", _columnsDigitalKeyCert, _foreignKeysDigitalKeyCert, _indicesDigitalKeyCert);
                TableInfo _existingDigitalKeyCert = TableInfo.read(_db, "DigitalKeyCert");
                // TableInfo.equals compares columns, foreign keys and indices. For example, an
                // existing table whose publicKey column is NOT NULL differs in the notNull flag,
                // so validation fails and the message shows both descriptions.
                if (!_infoDigitalKeyCert.equals(_existingDigitalKeyCert)) {
                    return new RoomOpenHelper.ValidationResult(false, "DigitalKeyCert(com.oplus.cardigitalkey.dkf.se.TorderenDkCertbean).\n Expected:\n" + _infoDigitalKeyCert + "\n Found:\n" + _existingDigitalKeyCert);
                }
                // Tables are checked in order, and the first mismatch returns at once, so later
                // tables are not inspected.
                HashMap<String, TableInfo.Column> _columnsDigitalKeyData = new HashMap<>(16);
                _columnsDigitalKeyData.put("vehicleId", new TableInfo.Column("vehicleId", "TEXT", true, 0, null, 1));
                _columnsDigitalKeyData.put("keyId", new TableInfo.Column("keyId", "TEXT", true, 1, null, 1));
                _columnsDigitalKeyData.put("friendlyName", new TableInfo.Column("friendlyName", "TEXT", true, 0, null, 1));
                _columnsDigitalKeyData.put("startDate", new TableInfo.Column("startDate", "TEXT", false, 0, null, 1));
                _columnsDigitalKeyData.put("endDate", new TableInfo.Column("endDate", "TEXT", false, 0, null, 1));
                _columnsDigitalKeyData.put("keyPrivilege", new TableInfo.Column("keyPrivilege", "TEXT", false, 0, null, 1));
                _columnsDigitalKeyData.put("keyType", new TableInfo.Column("keyType", "INTEGER", true, 0, null, 1));
                _columnsDigitalKeyData.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                _columnsDigitalKeyData.put("vehicleOemId", new TableInfo.Column("vehicleOemId", "TEXT", true, 0, null, 1));
                _columnsDigitalKeyData.put("brandId", new TableInfo.Column("brandId", "TEXT", true, 0, null, 1));
                _columnsDigitalKeyData.put("vehicleProprietaryData", new TableInfo.Column("vehicleProprietaryData", "TEXT", true, 0, null, 1));
                _columnsDigitalKeyData.put("vehicleProfile", new TableInfo.Column("vehicleProfile", "TEXT", false, 0, null, 1));
                _columnsDigitalKeyData.put("bluetoothKeyStatus", new TableInfo.Column("bluetoothKeyStatus", "INTEGER", true, 0, null, 1));
                _columnsDigitalKeyData.put("oemData", new TableInfo.Column("oemData", "TEXT", true, 0, null, 1));
                _columnsDigitalKeyData.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", true, 0, null, 1));
                _columnsDigitalKeyData.put("vehicleModel", new TableInfo.Column("vehicleModel", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysDigitalKeyData = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesDigitalKeyData = new HashSet<>(0);
                TableInfo _infoDigitalKeyData = new TableInfo("DigitalKeyData", _columnsDigitalKeyData, _foreignKeysDigitalKeyData, _indicesDigitalKeyData);
                TableInfo _existingDigitalKeyData = TableInfo.read(_db, "DigitalKeyData");
                if (!_infoDigitalKeyData.equals(_existingDigitalKeyData)) {
                    return new RoomOpenHelper.ValidationResult(false, "DigitalKeyData(com.oplus.cardigitalkey.dkf.se.TorderenDkDatabean).\n Expected:\n" + _infoDigitalKeyData + "\n Found:\n" + _existingDigitalKeyData);
                }
                HashMap<String, TableInfo.Column> _columnsVehicleOemCaCert = new HashMap<>(4);
                _columnsVehicleOemCaCert.put("oemId", new TableInfo.Column("oemId", "TEXT", true, 1, null, 1));
                _columnsVehicleOemCaCert.put("vehicleOemCaCert", new TableInfo.Column("vehicleOemCaCert", "BLOB", true, 0, null, 1));
                _columnsVehicleOemCaCert.put("vehicleOemAuthCert", new TableInfo.Column("vehicleOemAuthCert", "BLOB", false, 0, null, 1));
                _columnsVehicleOemCaCert.put("brandId", new TableInfo.Column("brandId", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysVehicleOemCaCert = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesVehicleOemCaCert = new HashSet<>(0);
                TableInfo _infoVehicleOemCaCert = new TableInfo("VehicleOemCaCert", _columnsVehicleOemCaCert, _foreignKeysVehicleOemCaCert, _indicesVehicleOemCaCert);
                TableInfo _existingVehicleOemCaCert = TableInfo.read(_db, "VehicleOemCaCert");
                if (!_infoVehicleOemCaCert.equals(_existingVehicleOemCaCert)) {
                    return new RoomOpenHelper.ValidationResult(false, "VehicleOemCaCert(com.oplus.cardigitalkey.dkf.se.TorderenVehicleOemCaCertBean).\n Expected:\n" + _infoVehicleOemCaCert + "\n Found:\n" + _existingVehicleOemCaCert);
                }
                // Reached only when all three tables match exactly.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "9b6bce3cf991003534c98f15962ee7c8", "314226a04b6e2942d530eb94a8d2218c");
        // The open helper is registered as the SQLite callback, so the underlying helper's create,
        // upgrade and open events drive the delegate above. The file name comes from the
        // configuration.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // The empty maps mean there are no shadow tables and no views. The three names are the
        // tables whose changes the tracker reports.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "DigitalKeyCert", "DigitalKeyData", "VehicleOemCaCert");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Empties the three tables in one transaction, as Room's generated code does.
        super.assertNotMainThread();
        // Fetched before the try so the finally block has a handle to checkpoint and vacuum.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `DigitalKeyCert`");
            _db.execSQL("DELETE FROM `DigitalKeyData`");
            _db.execSQL("DELETE FROM `VehicleOemCaCert`");
            // If any DELETE throws, this is skipped, and endTransaction rolls back all three
            // deletes.
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Once the transaction ends, the write-ahead log is checkpointed. The returned cursor
            // is closed at once, since only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction. It is skipped when the caller had an outer
            // transaction open and endTransaction closed only the nested one.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the converter classes its implementation reports. Room uses
        // this map to check that each required converter was supplied when the database was built.
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(TorderenDkCertStore.class, DigitalKeyCertDaoImpl.getDependencies());
        _typeConvertersMap.put(TorderenDkDataStore.class, DigitalKeyDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(TorderenVehicleOemCaStore.class, VehicleOemCaCertDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override // com.oplus.cardigitalkey.dkf.storage2.DkfDataBase
    public TorderenDkCertStore getVehicleOemCaCertDao() {
        TorderenDkCertStore torderenDkCertStore;
        // Fast path without locking once the DAO exists.
        if (this.digitalKeyCertDao != null) {
            return this.digitalKeyCertDao;
        }
        synchronized (this) {
            // Checked again under the lock, because another thread may have created the DAO
            // between the first check and entering synchronized.
            if (this.digitalKeyCertDao == null) {
                this.digitalKeyCertDao = new DigitalKeyCertDaoImpl(this);
            }
            torderenDkCertStore = this.digitalKeyCertDao;
        }
        return torderenDkCertStore;
    }

    @Override // com.oplus.cardigitalkey.dkf.storage2.DkfDataBase
    public TorderenDkDataStore getDigitalKeyDataDao() {
        TorderenDkDataStore torderenDkDataStore;
        if (this.digitalKeyDataDao != null) {
            return this.digitalKeyDataDao;
        }
        synchronized (this) {
            if (this.digitalKeyDataDao == null) {
                this.digitalKeyDataDao = new DigitalKeyDaoImpl(this);
            }
            torderenDkDataStore = this.digitalKeyDataDao;
        }
        return torderenDkDataStore;
    }

    @Override // com.oplus.cardigitalkey.dkf.storage2.DkfDataBase
    public TorderenVehicleOemCaStore getDkfDao() {
        TorderenVehicleOemCaStore torderenVehicleOemCaStore;
        if (this.vehicleOemCaCertDao != null) {
            return this.vehicleOemCaCertDao;
        }
        synchronized (this) {
            if (this.vehicleOemCaCertDao == null) {
                this.vehicleOemCaCertDao = new VehicleOemCaCertDaoImpl(this);
            }
            torderenVehicleOemCaStore = this.vehicleOemCaCertDao;
        }
        return torderenVehicleOemCaStore;
    }
}
