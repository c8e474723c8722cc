/*
 * Opens this Room database as a single shared instance per process, built on the first getInstance
 * call and returned to every later caller. It holds three entity tables, reached through the three
 * DAO accessors. On an older file, Room runs the ALTER TABLE migrations in sequence from the
 * stored version up to 5. Where no migration path exists, Room drops and recreates the tables
 * instead.
 */
package com.oplus.cardigitalkey.dkf.storage2

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.oplus.cardigitalkey.utils.Logger2

/**
 * The version must equal the end of the last Migration; raising it without adding one makes the
 * destructive fallback drop the stored data.
 */
@Database(entities = [(TorderenVehicleOemCaCertBean::class), (TorderenDkCertbean::class), (TorderenDkDatabean::class)], version = 5, exportSchema = false)
abstract class DkfDataBase : RoomDatabase() {

    abstract val dkfDao: TorderenVehicleOemCaStore

    abstract fun getDigitalKeyDataDao(): TorderenDkDataStore

    abstract val vehicleOemCaCertDao: TorderenDkCertStore?

    companion object {

        private const val DB_NAME = "DKF.db"

        // Volatile makes the instance written inside the lock visible to threads doing the
        // unlocked first check in getInstance.
        @Volatile
        private var dkfDataBase: DkfDataBase? = null

        private val lock = Object()

        // The outer null check skips locking once the database exists; the inner check stops two
        // threads that both saw null from building two databases.
        fun getInstance(context: Context): DkfDataBase? {
            if (dkfDataBase == null) {
                synchronized(lock) {
                    if (dkfDataBase == null) {
                        dkfDataBase = buildDatabase(context)
                    }
                }
            }
            return dkfDataBase
        }

        private fun buildDatabase(appContext: Context): DkfDataBase {
            return Room.databaseBuilder(appContext, DkfDataBase::class.java, DB_NAME)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5
                )
                .build()
        }
        
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Logger2.instance.info("DKfDataBase", "DB upgrade from 1 to 2")
                database.execSQL("ALTER TABLE VehicleOemCaCert " + " ADD COLUMN vehicleOemAuthCert BLOB")
            }
        }

        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Logger2.instance.info("DKfDataBase", "DB upgrade from 2 to 3")
                // SQLite requires a DEFAULT when adding a NOT NULL column, so existing rows get an
                // empty string here and in the other migrations.
                database.execSQL("ALTER TABLE DigitalKeyData " + " ADD COLUMN imageUrl TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Logger2.instance.info("DKfDataBase", "DB upgrade from 3 to 4")
                database.execSQL("ALTER TABLE DigitalKeyData " + " ADD COLUMN vehicleModel TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Logger2.instance.info("DKfDataBase", "DB upgrade from 4 to 5")
                database.execSQL("ALTER TABLE VehicleOemCaCert " + " ADD COLUMN brandId TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
