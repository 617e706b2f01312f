/*
 * Builds Room's open helper and DAO for AppDatabase. createOpenHelper hands RoomOpenHelper a
 * version 3 delegate and two identity hashes. A new file gets createAllTables, while an older one
 * is migrated, and validateMigration then compares the real location table with the expected one.
 * onOpen stores the handle and starts the invalidation tracker on that table. clearAllTables
 * empties the table, and locationDao builds one LocationDao_Impl on its first call.
 */
package com.brarolia.V1Driver;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The database class Room.databaseBuilder finds by name for AppDatabase. It creates, checks and
 * opens schema version 3: the location table of Location.kt with its two indices. The column order
 * is the one LocationDao_Impl binds.
 */
@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile, so that a thread which skips the lock in locationDao sees a fully built DAO.
   */
  private volatile LocationDao _locationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column but lid needs a value on insert, because all columns are NOT NULL with no
        // default. AUTOINCREMENT keeps SQLite from reusing the lid of a deleted row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`lid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `frequency` INTEGER NOT NULL, `band` INTEGER NOT NULL, `date` REAL NOT NULL, `occurance` INTEGER NOT NULL, `state` INTEGER NOT NULL, `visitstate` INTEGER NOT NULL, `visitcount` INTEGER NOT NULL, `visitdemoted` INTEGER NOT NULL, `visitdate` REAL NOT NULL, `visitpromoted` INTEGER NOT NULL, `radius` REAL NOT NULL, `message` TEXT NOT NULL, `speed` REAL NOT NULL, `direction` REAL NOT NULL, `notify` INTEGER NOT NULL, `errors` TEXT NOT NULL, `ratio` REAL NOT NULL, `normal` REAL NOT NULL)");
        // The index names are the ones MIGRATION_1_2 creates, so migrated and new databases match.
        _db.execSQL("CREATE  INDEX `index_location_latitude` ON `location` (`latitude`)");
        _db.execSQL("CREATE  INDEX `index_location_longitude` ON `location` (`longitude`)");
        // Row 42 of room_master_table holds the schema identity hash, which RoomOpenHelper
        // compares on later opens to tell whether the file matches this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"6a3acdddf00664c40112dc465a483241\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // The indices on location are dropped along with the table; room_master_table is left in
        // place.
        _db.execSQL("DROP TABLE IF EXISTS `location`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored and the tracker set up before the callbacks run, so code in them
        // can already query and observe.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      /**
       * Runs after the migrations. The table must then have every column with the affinity,
       * NOT NULL and key position written here, and both indices; otherwise opening throws.
       */
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(21);
        // The last argument is the primary-key position: 1 for lid, and 0 for every column outside
        // the key.
        _columnsLocation.put("lid", new TableInfo.Column("lid", "INTEGER", true, 1));
        _columnsLocation.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsLocation.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsLocation.put("frequency", new TableInfo.Column("frequency", "INTEGER", true, 0));
        _columnsLocation.put("band", new TableInfo.Column("band", "INTEGER", true, 0));
        _columnsLocation.put("date", new TableInfo.Column("date", "REAL", true, 0));
        _columnsLocation.put("occurance", new TableInfo.Column("occurance", "INTEGER", true, 0));
        _columnsLocation.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
        _columnsLocation.put("visitstate", new TableInfo.Column("visitstate", "INTEGER", true, 0));
        _columnsLocation.put("visitcount", new TableInfo.Column("visitcount", "INTEGER", true, 0));
        _columnsLocation.put("visitdemoted", new TableInfo.Column("visitdemoted", "INTEGER", true, 0));
        _columnsLocation.put("visitdate", new TableInfo.Column("visitdate", "REAL", true, 0));
        _columnsLocation.put("visitpromoted", new TableInfo.Column("visitpromoted", "INTEGER", true, 0));
        _columnsLocation.put("radius", new TableInfo.Column("radius", "REAL", true, 0));
        _columnsLocation.put("message", new TableInfo.Column("message", "TEXT", true, 0));
        _columnsLocation.put("speed", new TableInfo.Column("speed", "REAL", true, 0));
        _columnsLocation.put("direction", new TableInfo.Column("direction", "REAL", true, 0));
        _columnsLocation.put("notify", new TableInfo.Column("notify", "INTEGER", true, 0));
        _columnsLocation.put("errors", new TableInfo.Column("errors", "TEXT", true, 0));
        _columnsLocation.put("ratio", new TableInfo.Column("ratio", "REAL", true, 0));
        _columnsLocation.put("normal", new TableInfo.Column("normal", "REAL", true, 0));
        // The empty set still has to match, so a foreign key on the real table would make the
        // check fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(2);
        _indicesLocation.add(new TableInfo.Index("index_location_latitude", false, Arrays.asList("latitude")));
        _indicesLocation.add(new TableInfo.Index("index_location_longitude", false, Arrays.asList("longitude")));
        final TableInfo _infoLocation = new TableInfo("location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        // Reads the columns, foreign keys and indices the file actually has, for comparison with
        // the expected TableInfo.
        final TableInfo _existingLocation = TableInfo.read(_db, "location");
        if (! _infoLocation.equals(_existingLocation)) {
          throw new IllegalStateException("Migration didn't properly handle location(com.brarolia.V1Driver.Location).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
      }
    }, "6a3acdddf00664c40112dc465a483241", "42395fcb0603be75555d58b917215876");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only location is tracked, so observers are notified only of changes to that table.
    return new InvalidationTracker(this, "location");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the delete, checkpoint and VACUUM below all
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Runs inside Room's transaction, so invalidation observers learn of the delete when the
      // transaction ends.
      _db.execSQL("DELETE FROM `location`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs in finally, after the transaction has ended, and copies the
      // write-ahead log into the main file so that VACUUM can shrink it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped while the caller still has one open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LocationDao locationDao() {
    // Fast path without the lock; the check is repeated inside the lock, so only one
    // LocationDao_Impl is ever built.
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }
}
