/*
 * Room database over the Location entity at schema version 3, reached through a lazily built
 * shared instance in the companion object. The builder registers both migrations, so a store at
 * version 1 or 2 is upgraded step by step before first use.
 */
package com.brarolia.V1Driver

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.migration.Migration

import android.database.SQLException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

@Database(entities = [Location::class], version = 3) abstract class AppDatabase : RoomDatabase() { companion object {

    /**
     * Null until the first appDatabase read, and again after destroyInstance.
     */
    private var INSTANCE: AppDatabase? = null

    /**
     * Built on first access and reused until destroyInstance; V1DriverApp.instance must already
     * hold the app.
     */
    val appDatabase: AppDatabase get() {

        if (INSTANCE == null) {
            val application = V1DriverApp.instance!!
            // Main-thread queries are allowed, so DAO calls work from UI code without a background
            // thread.
            INSTANCE = Room.databaseBuilder(
                application.applicationContext,
                AppDatabase::class.java,
                databaseName)
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .allowMainThreadQueries()
                    .build()
        }

        return INSTANCE!!
    }

    /**
     * Closes the open database; the next appDatabase read builds a fresh one.
     */
    fun destroyInstance() {
        if (INSTANCE != null) {
            INSTANCE!!.close()
            INSTANCE = null
        }
    }

    const val databaseName = "v1driver-location-database.sqlite"

    private val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // An SQLException is logged and swallowed, so the upgrade still reaches version 2 if
            // an index cannot be created.
            try {
                Settings.vprint("MIGRATION_1_2")
                database.execSQL("CREATE INDEX index_location_latitude ON location(latitude)")
                database.execSQL("CREATE INDEX index_location_longitude ON location(longitude)")
            }
            catch (e: SQLException) { Settings.vprint(e.toString()) }
        }
    }

    private val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            try {
                Settings.vprint("MIGRATION_2_3 Launched")
                // The cleanup of redundant userLock and userLockPend hits runs in a coroutine
                // after a five-second delay, so migrate returns and the upgrade finishes before it
                // starts.
                GlobalScope.async {
                    Thread.currentThread().setName("locationDao")
                    delay(5000)
                    Settings.vprint("MIGRATION_2_3 Started")
                    V1DriverApp.CleanRedundantHits(Location.HitType.userLock)
                    V1DriverApp.CleanRedundantHits(Location.HitType.userLockPend)
                    Settings.vprint("MIGRATION_2_3 Finished")
                }
            }

            catch (e: SQLException) { Settings.vprint(e.toString()) }
        }
    }

    }

    /**
     * Room generates the implementation of this DAO.
     */
    abstract fun locationDao(): LocationDao

}
