/*
 * Maps Location objects to and from rows of the location table through one RoomDatabase handle.
 * Writes go through three adapters built once in the constructor, each pairing a SQL statement
 * with a bind method that copies a Location's getters into numbered placeholders; the insert,
 * delete and update methods wrap those adapters in a transaction. Reads run a SELECT, look up each
 * column index by name, then walk the cursor and fill a new Location per row through its setters.
 * Placeholder numbers in the bind methods must stay in step with the column lists in the SQL
 * strings, and the read loops must cover the same columns.
 */
package com.brarolia.V1Driver;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter fields are declared as raw types while the constructor builds them as Location-typed
 * anonymous classes, so calls such as insert(location) go through unchecked; the annotation
 * silences those warnings for the whole class.
 */
@SuppressWarnings("unchecked")
public class LocationDao_Impl implements LocationDao {
  /**
   * Shared by every method here: the adapters prepare their statements against it, and each query
   * and transaction runs on it.
   */
  private final RoomDatabase __db;

  /**
   * Created once and reused; the adapter prepares its statement from createQuery and rebinds it
   * for each entity written.
   */
  private final EntityInsertionAdapter __insertionAdapterOfLocation;

  /**
   * Deletes match only on lid, so every other field of the Location passed in is ignored.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfLocation;

  /**
   * Rewrites all 21 columns of the row whose lid equals the entity's lid.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfLocation;

  /**
   * The caller must pass an open database whose location table has the columns named below;
   * nothing here creates or checks the schema, so a mismatch only shows up when a statement is
   * prepared or a query runs.
   */
  public LocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocation = new EntityInsertionAdapter<Location>(__db) {
      @Override
      public String createQuery() {
        // Columns are listed in the same order as the 21 placeholders. nullif(?, 0) turns a lid of
        // 0 into NULL, so a Location left at lid 0 is written with a NULL lid and the database's
        // own key rule applies, while a nonzero lid is inserted as given. OR ABORT makes a
        // constraint clash fail the statement and throw, rather than replacing or skipping the
        // row.
        return "INSERT OR ABORT INTO `location`(`lid`,`latitude`,`longitude`,`frequency`,`band`,`date`,`occurance`,`state`,`visitstate`,`visitcount`,`visitdemoted`,`visitdate`,`visitpromoted`,`radius`,`message`,`speed`,`direction`,`notify`,`errors`,`ratio`,`normal`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Location value) {
        // Index 1 feeds the nullif above, so lid 0 here becomes NULL in the table; any other
        // value, for example 42, is stored as 42.
        stmt.bindLong(1, value.getLid());
        stmt.bindDouble(2, value.getLatitude());
        stmt.bindDouble(3, value.getLongitude());
        stmt.bindLong(4, value.getFrequency());
        stmt.bindLong(5, value.getBand());
        // date, like visitdate at index 12, is bound as a double, and the read loops fetch both
        // back with getDouble.
        stmt.bindDouble(6, value.getDate());
        stmt.bindLong(7, value.getOccurance());
        stmt.bindLong(8, value.getState());
        stmt.bindLong(9, value.getVisitstate());
        stmt.bindLong(10, value.getVisitcount());
        stmt.bindLong(11, value.getVisitdemoted());
        stmt.bindDouble(12, value.getVisitdate());
        stmt.bindLong(13, value.getVisitpromoted());
        stmt.bindDouble(14, value.getRadius());
        // message may be null; bindNull stores SQL NULL in the column instead of passing a null
        // string to bindString.
        if (value.getMessage() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMessage());
        }
        stmt.bindDouble(16, value.getSpeed());
        stmt.bindDouble(17, value.getDirection());
        // SQLite has no boolean column type, so notify is stored as an integer: true binds 1 and
        // false binds 0. The read loops turn any nonzero value back into true.
        final int _tmp;
        _tmp = value.getNotify() ? 1 : 0;
        stmt.bindLong(18, _tmp);
        // errors, like message, is nullable and is written as NULL when absent.
        if (value.getErrors() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getErrors());
        }
        // ratio and normal, like speed at index 16, go in with bindDouble; the read loops take all
        // three back out with getFloat.
        stmt.bindDouble(20, value.getRatio());
        stmt.bindDouble(21, value.getNormal());
      }
    };
    this.__deletionAdapterOfLocation = new EntityDeletionOrUpdateAdapter<Location>(__db) {
      @Override
      public String createQuery() {
        // Only the key is bound; a Location whose lid matches no row deletes nothing and raises no
        // error.
        return "DELETE FROM `location` WHERE `lid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Location value) {
        stmt.bindLong(1, value.getLid());
      }
    };
    this.__updateAdapterOfLocation = new EntityDeletionOrUpdateAdapter<Location>(__db) {
      @Override
      public String createQuery() {
        // Same column order as the insert, plus a 22nd placeholder for the WHERE key. Unlike the
        // insert there is no nullif, so a Location still at lid 0 is matched against 0 literally
        // and updates nothing if no row has that key.
        return "UPDATE OR ABORT `location` SET `lid` = ?,`latitude` = ?,`longitude` = ?,`frequency` = ?,`band` = ?,`date` = ?,`occurance` = ?,`state` = ?,`visitstate` = ?,`visitcount` = ?,`visitdemoted` = ?,`visitdate` = ?,`visitpromoted` = ?,`radius` = ?,`message` = ?,`speed` = ?,`direction` = ?,`notify` = ?,`errors` = ?,`ratio` = ?,`normal` = ? WHERE `lid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Location value) {
        stmt.bindLong(1, value.getLid());
        stmt.bindDouble(2, value.getLatitude());
        stmt.bindDouble(3, value.getLongitude());
        stmt.bindLong(4, value.getFrequency());
        stmt.bindLong(5, value.getBand());
        stmt.bindDouble(6, value.getDate());
        stmt.bindLong(7, value.getOccurance());
        stmt.bindLong(8, value.getState());
        stmt.bindLong(9, value.getVisitstate());
        stmt.bindLong(10, value.getVisitcount());
        stmt.bindLong(11, value.getVisitdemoted());
        stmt.bindDouble(12, value.getVisitdate());
        stmt.bindLong(13, value.getVisitpromoted());
        stmt.bindDouble(14, value.getRadius());
        if (value.getMessage() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMessage());
        }
        stmt.bindDouble(16, value.getSpeed());
        stmt.bindDouble(17, value.getDirection());
        final int _tmp;
        _tmp = value.getNotify() ? 1 : 0;
        stmt.bindLong(18, _tmp);
        if (value.getErrors() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getErrors());
        }
        stmt.bindDouble(20, value.getRatio());
        stmt.bindDouble(21, value.getNormal());
        // Binding the same getLid() value at index 1 and here at index 22 is what keeps the row's
        // key unchanged by an update.
        stmt.bindLong(22, value.getLid());
      }
    };
  }

  /**
   * Every write method keeps the same order: begin a transaction, run the adapter, mark success,
   * end in finally. If the adapter throws, setTransactionSuccessful is skipped, endTransaction
   * rolls the write back, and the exception still reaches the caller.
   */
  @Override
  public void insert(Location location) {
    __db.beginTransaction();
    try {
      // The adapter binds this one Location, executes the insert and discards the new row id, so
      // the caller learns no assigned key from this method.
      __insertionAdapterOfLocation.insert(location);
      // Must come after the write and before endTransaction; without it endTransaction would roll
      // back even a successful insert.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All locations go in under one transaction, so if the third of five rows hits an ABORT
   * conflict, the first two are rolled back too and none are kept. An empty list opens and commits
   * a transaction that writes nothing.
   */
  @Override
  public void insertAll(List<Location> locations) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocation.insert(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The number of rows removed is discarded, so callers cannot tell whether any row matched.
   */
  @Override
  public void delete(Location location) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocation.handle(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * handleMultiple deletes each Location by its lid inside the single transaction; a failure on
   * any one rolls back the deletes already done in this call.
   */
  @Override
  public void deleteAll(List<Location> locations) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocation.handleMultiple(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Overwrites every stored column with whatever the given object holds, so a partly filled
   * Location replaces the row's other values too; the count of rows changed is discarded.
   */
  @Override
  public void update(Location location) {
    __db.beginTransaction();
    try {
      __updateAdapterOfLocation.handle(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Each Location is updated by its own lid within one transaction; a failing update rolls back
   * those before it in the list.
   */
  @Override
  public void updateAll(List<Location> locations) {
    __db.beginTransaction();
    try {
      __updateAdapterOfLocation.handleMultiple(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Reads every row with no WHERE or ORDER BY, so the list order is whatever SQLite returns; an
   * empty table gives an empty list, not null.
   */
  @Override
  public List<Location> getAll() {
    final String _sql = "SELECT * FROM location";
    // acquire takes a pooled query object able to hold 0 arguments; the finally block must call
    // release to hand it back, after closing the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indices are resolved by name once, before the loop, so the mapping does not depend on the
      // table's column order; getColumnIndexOrThrow throws IllegalArgumentException if the result
      // lacks any of these columns.
      final int _cursorIndexOfLid = _cursor.getColumnIndexOrThrow("lid");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
      final int _cursorIndexOfBand = _cursor.getColumnIndexOrThrow("band");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfOccurance = _cursor.getColumnIndexOrThrow("occurance");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfVisitstate = _cursor.getColumnIndexOrThrow("visitstate");
      final int _cursorIndexOfVisitcount = _cursor.getColumnIndexOrThrow("visitcount");
      final int _cursorIndexOfVisitdemoted = _cursor.getColumnIndexOrThrow("visitdemoted");
      final int _cursorIndexOfVisitdate = _cursor.getColumnIndexOrThrow("visitdate");
      final int _cursorIndexOfVisitpromoted = _cursor.getColumnIndexOrThrow("visitpromoted");
      final int _cursorIndexOfRadius = _cursor.getColumnIndexOrThrow("radius");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfSpeed = _cursor.getColumnIndexOrThrow("speed");
      final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
      final int _cursorIndexOfNotify = _cursor.getColumnIndexOrThrow("notify");
      final int _cursorIndexOfErrors = _cursor.getColumnIndexOrThrow("errors");
      final int _cursorIndexOfRatio = _cursor.getColumnIndexOrThrow("ratio");
      final int _cursorIndexOfNormal = _cursor.getColumnIndexOrThrow("normal");
      // Pre-sizing with the row count means a 500-row table allocates the list once with capacity
      // 500 instead of regrowing it.
      final List<Location> _result = new ArrayList<Location>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Location _item;
        final int _tmpLid;
        // lid is read first and then set like every other field; Location needs a no-argument
        // constructor for this.
        _tmpLid = _cursor.getInt(_cursorIndexOfLid);
        _item = new Location();
        _item.setLid(_tmpLid);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        final int _tmpFrequency;
        _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
        _item.setFrequency(_tmpFrequency);
        final int _tmpBand;
        _tmpBand = _cursor.getInt(_cursorIndexOfBand);
        _item.setBand(_tmpBand);
        final double _tmpDate;
        _tmpDate = _cursor.getDouble(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final int _tmpOccurance;
        _tmpOccurance = _cursor.getInt(_cursorIndexOfOccurance);
        _item.setOccurance(_tmpOccurance);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        _item.setState(_tmpState);
        final int _tmpVisitstate;
        _tmpVisitstate = _cursor.getInt(_cursorIndexOfVisitstate);
        _item.setVisitstate(_tmpVisitstate);
        final int _tmpVisitcount;
        _tmpVisitcount = _cursor.getInt(_cursorIndexOfVisitcount);
        _item.setVisitcount(_tmpVisitcount);
        final int _tmpVisitdemoted;
        _tmpVisitdemoted = _cursor.getInt(_cursorIndexOfVisitdemoted);
        _item.setVisitdemoted(_tmpVisitdemoted);
        final double _tmpVisitdate;
        _tmpVisitdate = _cursor.getDouble(_cursorIndexOfVisitdate);
        _item.setVisitdate(_tmpVisitdate);
        final int _tmpVisitpromoted;
        _tmpVisitpromoted = _cursor.getInt(_cursorIndexOfVisitpromoted);
        _item.setVisitpromoted(_tmpVisitpromoted);
        final double _tmpRadius;
        _tmpRadius = _cursor.getDouble(_cursorIndexOfRadius);
        _item.setRadius(_tmpRadius);
        final String _tmpMessage;
        // message and errors come back through getString, the counterpart of the bindNull or
        // bindString choice made on write.
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item.setMessage(_tmpMessage);
        // setSpeed takes a float, so the double stored by bindDouble is narrowed here by getFloat;
        // ratio and normal below take the same path.
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        _item.setSpeed(_tmpSpeed);
        final double _tmpDirection;
        _tmpDirection = _cursor.getDouble(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final int _tmpNotify;
        _tmpNotify = _cursor.getInt(_cursorIndexOfNotify);
        // Any nonzero integer counts as true, so a stored 1, or any other nonzero value written
        // outside this class, reads as notify true.
        _item.setNotify(_tmpNotify != 0);
        final String _tmpErrors;
        _tmpErrors = _cursor.getString(_cursorIndexOfErrors);
        _item.setErrors(_tmpErrors);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final float _tmpNormal;
        _tmpNormal = _cursor.getFloat(_cursorIndexOfNormal);
        _item.setNormal(_tmpNormal);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on both normal return and exception: the cursor is closed first, then the pooled
      // statement is released for reuse.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows inside a latitude and longitude box; BETWEEN is inclusive at both ends, so a row
   * exactly on an edge is included. Arguments come as the longitude pair first, then the latitude
   * pair. Example: nearBy(10.0, 10.5, 50.0, 50.2) keeps a row at longitude 10.5 and latitude 50.1,
   * but drops one at longitude 10.6.
   */
  @Override
  public List<Location> nearBy(double minLong, double maxLong, double minLat, double maxLat) {
    // SQLite matches table names without regard to case, so Location here is the same table as
    // location in the other statements.
    final String _sql = "SELECT * FROM Location where longitude BETWEEN ? AND ? AND latitude BETWEEN ? AND ?";
    // BETWEEN yields no rows when its first bound is the larger, so minLong 10.5 with maxLong 10.0
    // returns an empty list, and a box that crosses the 180 degree longitude line cannot be asked
    // for in one call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // Placeholders are numbered from 1 in the order they appear in the SQL, so these four binds
    // must keep this sequence: longitude bounds at 1 and 2, latitude bounds at 3 and 4.
    _statement.bindDouble(_argIndex, minLong);
    _argIndex = 2;
    _statement.bindDouble(_argIndex, maxLong);
    _argIndex = 3;
    _statement.bindDouble(_argIndex, minLat);
    _argIndex = 4;
    _statement.bindDouble(_argIndex, maxLat);
    // The cursor-to-Location mapping below repeats getAll's steps column for column; a schema
    // change must be applied to every copy of it in this class.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLid = _cursor.getColumnIndexOrThrow("lid");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
      final int _cursorIndexOfBand = _cursor.getColumnIndexOrThrow("band");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfOccurance = _cursor.getColumnIndexOrThrow("occurance");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfVisitstate = _cursor.getColumnIndexOrThrow("visitstate");
      final int _cursorIndexOfVisitcount = _cursor.getColumnIndexOrThrow("visitcount");
      final int _cursorIndexOfVisitdemoted = _cursor.getColumnIndexOrThrow("visitdemoted");
      final int _cursorIndexOfVisitdate = _cursor.getColumnIndexOrThrow("visitdate");
      final int _cursorIndexOfVisitpromoted = _cursor.getColumnIndexOrThrow("visitpromoted");
      final int _cursorIndexOfRadius = _cursor.getColumnIndexOrThrow("radius");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfSpeed = _cursor.getColumnIndexOrThrow("speed");
      final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
      final int _cursorIndexOfNotify = _cursor.getColumnIndexOrThrow("notify");
      final int _cursorIndexOfErrors = _cursor.getColumnIndexOrThrow("errors");
      final int _cursorIndexOfRatio = _cursor.getColumnIndexOrThrow("ratio");
      final int _cursorIndexOfNormal = _cursor.getColumnIndexOrThrow("normal");
      final List<Location> _result = new ArrayList<Location>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Location _item;
        final int _tmpLid;
        _tmpLid = _cursor.getInt(_cursorIndexOfLid);
        _item = new Location();
        _item.setLid(_tmpLid);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        final int _tmpFrequency;
        _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
        _item.setFrequency(_tmpFrequency);
        final int _tmpBand;
        _tmpBand = _cursor.getInt(_cursorIndexOfBand);
        _item.setBand(_tmpBand);
        final double _tmpDate;
        _tmpDate = _cursor.getDouble(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final int _tmpOccurance;
        _tmpOccurance = _cursor.getInt(_cursorIndexOfOccurance);
        _item.setOccurance(_tmpOccurance);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        _item.setState(_tmpState);
        final int _tmpVisitstate;
        _tmpVisitstate = _cursor.getInt(_cursorIndexOfVisitstate);
        _item.setVisitstate(_tmpVisitstate);
        final int _tmpVisitcount;
        _tmpVisitcount = _cursor.getInt(_cursorIndexOfVisitcount);
        _item.setVisitcount(_tmpVisitcount);
        final int _tmpVisitdemoted;
        _tmpVisitdemoted = _cursor.getInt(_cursorIndexOfVisitdemoted);
        _item.setVisitdemoted(_tmpVisitdemoted);
        final double _tmpVisitdate;
        _tmpVisitdate = _cursor.getDouble(_cursorIndexOfVisitdate);
        _item.setVisitdate(_tmpVisitdate);
        final int _tmpVisitpromoted;
        _tmpVisitpromoted = _cursor.getInt(_cursorIndexOfVisitpromoted);
        _item.setVisitpromoted(_tmpVisitpromoted);
        final double _tmpRadius;
        _tmpRadius = _cursor.getDouble(_cursorIndexOfRadius);
        _item.setRadius(_tmpRadius);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item.setMessage(_tmpMessage);
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        _item.setSpeed(_tmpSpeed);
        final double _tmpDirection;
        _tmpDirection = _cursor.getDouble(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final int _tmpNotify;
        _tmpNotify = _cursor.getInt(_cursorIndexOfNotify);
        _item.setNotify(_tmpNotify != 0);
        final String _tmpErrors;
        _tmpErrors = _cursor.getString(_cursorIndexOfErrors);
        _item.setErrors(_tmpErrors);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final float _tmpNormal;
        _tmpNormal = _cursor.getFloat(_cursorIndexOfNormal);
        _item.setNormal(_tmpNormal);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Filters on the state column only; the argument is bound as a long and compared with ==, which
   * SQLite treats the same as =. A value that matches no row gives an empty list.
   */
  @Override
  public List<Location> poi(int poi) {
    final String _sql = "SELECT * FROM Location where state == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, poi);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLid = _cursor.getColumnIndexOrThrow("lid");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
      final int _cursorIndexOfBand = _cursor.getColumnIndexOrThrow("band");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfOccurance = _cursor.getColumnIndexOrThrow("occurance");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfVisitstate = _cursor.getColumnIndexOrThrow("visitstate");
      final int _cursorIndexOfVisitcount = _cursor.getColumnIndexOrThrow("visitcount");
      final int _cursorIndexOfVisitdemoted = _cursor.getColumnIndexOrThrow("visitdemoted");
      final int _cursorIndexOfVisitdate = _cursor.getColumnIndexOrThrow("visitdate");
      final int _cursorIndexOfVisitpromoted = _cursor.getColumnIndexOrThrow("visitpromoted");
      final int _cursorIndexOfRadius = _cursor.getColumnIndexOrThrow("radius");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfSpeed = _cursor.getColumnIndexOrThrow("speed");
      final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
      final int _cursorIndexOfNotify = _cursor.getColumnIndexOrThrow("notify");
      final int _cursorIndexOfErrors = _cursor.getColumnIndexOrThrow("errors");
      final int _cursorIndexOfRatio = _cursor.getColumnIndexOrThrow("ratio");
      final int _cursorIndexOfNormal = _cursor.getColumnIndexOrThrow("normal");
      final List<Location> _result = new ArrayList<Location>(_cursor.getCount());
      // Each row becomes a fresh Location; nothing links it back to the database, so changes made
      // to it are stored only through update.
      while(_cursor.moveToNext()) {
        final Location _item;
        final int _tmpLid;
        _tmpLid = _cursor.getInt(_cursorIndexOfLid);
        _item = new Location();
        _item.setLid(_tmpLid);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        final int _tmpFrequency;
        _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
        _item.setFrequency(_tmpFrequency);
        final int _tmpBand;
        _tmpBand = _cursor.getInt(_cursorIndexOfBand);
        _item.setBand(_tmpBand);
        final double _tmpDate;
        _tmpDate = _cursor.getDouble(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final int _tmpOccurance;
        _tmpOccurance = _cursor.getInt(_cursorIndexOfOccurance);
        _item.setOccurance(_tmpOccurance);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        _item.setState(_tmpState);
        final int _tmpVisitstate;
        _tmpVisitstate = _cursor.getInt(_cursorIndexOfVisitstate);
        _item.setVisitstate(_tmpVisitstate);
        final int _tmpVisitcount;
        _tmpVisitcount = _cursor.getInt(_cursorIndexOfVisitcount);
        _item.setVisitcount(_tmpVisitcount);
        final int _tmpVisitdemoted;
        _tmpVisitdemoted = _cursor.getInt(_cursorIndexOfVisitdemoted);
        _item.setVisitdemoted(_tmpVisitdemoted);
        final double _tmpVisitdate;
        _tmpVisitdate = _cursor.getDouble(_cursorIndexOfVisitdate);
        _item.setVisitdate(_tmpVisitdate);
        final int _tmpVisitpromoted;
        _tmpVisitpromoted = _cursor.getInt(_cursorIndexOfVisitpromoted);
        _item.setVisitpromoted(_tmpVisitpromoted);
        final double _tmpRadius;
        _tmpRadius = _cursor.getDouble(_cursorIndexOfRadius);
        _item.setRadius(_tmpRadius);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item.setMessage(_tmpMessage);
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        _item.setSpeed(_tmpSpeed);
        final double _tmpDirection;
        _tmpDirection = _cursor.getDouble(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final int _tmpNotify;
        _tmpNotify = _cursor.getInt(_cursorIndexOfNotify);
        _item.setNotify(_tmpNotify != 0);
        final String _tmpErrors;
        _tmpErrors = _cursor.getString(_cursorIndexOfErrors);
        _item.setErrors(_tmpErrors);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final float _tmpNormal;
        _tmpNormal = _cursor.getFloat(_cursorIndexOfNormal);
        _item.setNormal(_tmpNormal);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * COUNT(*) returns exactly one row even for an empty table, holding 0 in that case; the else
   * branch returning 0 covers a cursor that somehow has no rows.
   */
  @Override
  public int countLocations() {
    final String _sql = "SELECT COUNT(*) from location";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      if(_cursor.moveToFirst()) {
        final int _result;
        // Column 0 is the only column of this result, so it is read by position rather than by
        // name.
        _result = _cursor.getInt(0);
        return _result;
      } else {
        return 0;
      }
    } finally {
      // Closed and released in finally so an exception from getInt still returns the pooled
      // statement.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up rows by lid and returns them as a list rather than a single object; the list is empty
   * if no row has that lid, so callers must check its size before taking element 0.
   */
  @Override
  public List<Location> refresh(int location) {
    final String _sql = "SELECT * FROM Location where lid == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int argument is widened to long for binding, so every int lid can be matched.
    _statement.bindLong(_argIndex, location);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLid = _cursor.getColumnIndexOrThrow("lid");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
      final int _cursorIndexOfBand = _cursor.getColumnIndexOrThrow("band");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfOccurance = _cursor.getColumnIndexOrThrow("occurance");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfVisitstate = _cursor.getColumnIndexOrThrow("visitstate");
      final int _cursorIndexOfVisitcount = _cursor.getColumnIndexOrThrow("visitcount");
      final int _cursorIndexOfVisitdemoted = _cursor.getColumnIndexOrThrow("visitdemoted");
      final int _cursorIndexOfVisitdate = _cursor.getColumnIndexOrThrow("visitdate");
      final int _cursorIndexOfVisitpromoted = _cursor.getColumnIndexOrThrow("visitpromoted");
      final int _cursorIndexOfRadius = _cursor.getColumnIndexOrThrow("radius");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfSpeed = _cursor.getColumnIndexOrThrow("speed");
      final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
      final int _cursorIndexOfNotify = _cursor.getColumnIndexOrThrow("notify");
      final int _cursorIndexOfErrors = _cursor.getColumnIndexOrThrow("errors");
      final int _cursorIndexOfRatio = _cursor.getColumnIndexOrThrow("ratio");
      final int _cursorIndexOfNormal = _cursor.getColumnIndexOrThrow("normal");
      // Sized from the cursor's row count, which is 0 when the lid is absent, so an absent lid
      // costs only an empty list.
      final List<Location> _result = new ArrayList<Location>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Location _item;
        final int _tmpLid;
        _tmpLid = _cursor.getInt(_cursorIndexOfLid);
        _item = new Location();
        _item.setLid(_tmpLid);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        final int _tmpFrequency;
        _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
        _item.setFrequency(_tmpFrequency);
        final int _tmpBand;
        _tmpBand = _cursor.getInt(_cursorIndexOfBand);
        _item.setBand(_tmpBand);
        final double _tmpDate;
        _tmpDate = _cursor.getDouble(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final int _tmpOccurance;
        _tmpOccurance = _cursor.getInt(_cursorIndexOfOccurance);
        _item.setOccurance(_tmpOccurance);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        _item.setState(_tmpState);
        final int _tmpVisitstate;
        _tmpVisitstate = _cursor.getInt(_cursorIndexOfVisitstate);
        _item.setVisitstate(_tmpVisitstate);
        final int _tmpVisitcount;
        _tmpVisitcount = _cursor.getInt(_cursorIndexOfVisitcount);
        _item.setVisitcount(_tmpVisitcount);
        final int _tmpVisitdemoted;
        _tmpVisitdemoted = _cursor.getInt(_cursorIndexOfVisitdemoted);
        _item.setVisitdemoted(_tmpVisitdemoted);
        final double _tmpVisitdate;
        _tmpVisitdate = _cursor.getDouble(_cursorIndexOfVisitdate);
        _item.setVisitdate(_tmpVisitdate);
        final int _tmpVisitpromoted;
        _tmpVisitpromoted = _cursor.getInt(_cursorIndexOfVisitpromoted);
        _item.setVisitpromoted(_tmpVisitpromoted);
        final double _tmpRadius;
        _tmpRadius = _cursor.getDouble(_cursorIndexOfRadius);
        _item.setRadius(_tmpRadius);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item.setMessage(_tmpMessage);
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        _item.setSpeed(_tmpSpeed);
        final double _tmpDirection;
        _tmpDirection = _cursor.getDouble(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final int _tmpNotify;
        _tmpNotify = _cursor.getInt(_cursorIndexOfNotify);
        _item.setNotify(_tmpNotify != 0);
        final String _tmpErrors;
        _tmpErrors = _cursor.getString(_cursorIndexOfErrors);
        _item.setErrors(_tmpErrors);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final float _tmpNormal;
        _tmpNormal = _cursor.getFloat(_cursorIndexOfNormal);
        _item.setNormal(_tmpNormal);
        _result.add(_item);
      }
      // The returned objects are detached copies of the rows; calling refresh again is the way to
      // pick up later changes to the table.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
