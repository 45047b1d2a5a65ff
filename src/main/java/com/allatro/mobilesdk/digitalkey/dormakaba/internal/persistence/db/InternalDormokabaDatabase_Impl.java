/*
 * Concrete Room database for the blacklist table. createOpenHelper builds the SQLite helper with a
 * delegate that creates, drops and validates the schema, and blacklistKeyDao lazily creates one
 * shared DAO. When the database opens, RoomOpenHelper compares the identity hash stored in
 * room_master_table with the one it was given, and onValidateSchema compares the live table with
 * the expected columns, so a schema mismatch is reported rather than used.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.db;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class InternalDormokabaDatabase_Impl extends InternalDormokabaDatabase {
  // Marked volatile so the double-checked lazy creation in blacklistKeyDao gives other threads a
  // fully built DAO.
  private volatile BlacklistKeyDao _blacklistKeyDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 1 must match the version in the @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Both columns are NOT NULL and reservationId is the primary key, matching the entity's
        // non-null properties.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BlacklistKeyEntity` (`reservationId` TEXT NOT NULL, `blacklistDate` TEXT NOT NULL, PRIMARY KEY(`reservationId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity hash in a single row that later opens compare against.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7d2e9a41c6b05f38e1a4d9c27b6f03e5')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used for destructive migration: the table is dropped and any registered callbacks are
        // told.
        _db.execSQL("DROP TABLE IF EXISTS `BlacklistKeyEntity`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Passes the first creation on to the callbacks registered with the database builder.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened database is stored and the invalidation tracker set up before the callbacks
        // run, so the callbacks see a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops FTS sync triggers before a migration.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Primary key position 1 marks reservationId as the key column; position 0 means
        // blacklistDate is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsBlacklistKeyEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsBlacklistKeyEntity.put("reservationId", new TableInfo.Column("reservationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlacklistKeyEntity.put("blacklistDate", new TableInfo.Column("blacklistDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlacklistKeyEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlacklistKeyEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlacklistKeyEntity = new TableInfo("BlacklistKeyEntity", _columnsBlacklistKeyEntity, _foreignKeysBlacklistKeyEntity, _indicesBlacklistKeyEntity);
        final TableInfo _existingBlacklistKeyEntity = TableInfo.read(_db, "BlacklistKeyEntity");
        // A mismatch returns an invalid result instead of throwing here; RoomOpenHelper then fails
        // the open with a message that shows the expected and found shapes.
        if (! _infoBlacklistKeyEntity.equals(_existingBlacklistKeyEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "BlacklistKeyEntity(com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.db.BlacklistKeyEntity).\n"
                  + " Expected:\n" + _infoBlacklistKeyEntity + "\n"
                  + " Found:\n" + _existingBlacklistKeyEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7d2e9a41c6b05f38e1a4d9c27b6f03e5", "c1f08b3e6a92d4e75b0c3a8f1e6d2b94");
    // Builds the helper under the configured name with this callback, using the factory that the
    // configuration supplies.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so only BlacklistKeyEntity is tracked for change
    // notifications.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "BlacklistKeyEntity");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the work blocks on disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `BlacklistKeyEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete, a full WAL checkpoint and then VACUUM reclaim file space on disk.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while one is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Reports the converters each DAO needs; here there are none.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BlacklistKeyDao.class, BlacklistKeyDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public BlacklistKeyDao blacklistKeyDao() {
    // Takes the fast path without locking once the DAO exists; the re-check inside synchronized
    // stops two threads from each building a DAO.
    if (_blacklistKeyDao != null) {
      return _blacklistKeyDao;
    } else {
      synchronized(this) {
        if(_blacklistKeyDao == null) {
          _blacklistKeyDao = new BlacklistKeyDao_Impl(this);
        }
        return _blacklistKeyDao;
      }
    }
  }
}
