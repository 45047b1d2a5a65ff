/*
 * Implements ReceiptDatabase for Room. createOpenHelper builds the SQLite open helper, whose
 * callback creates, validates and opens requested_info_items. createInvalidationTracker names the
 * one table Room watches for changes, and clearAllTables empties that table. After onOpen has run,
 * mDatabase and the tracker are set, and the DAO returned by requestedInfoItemDao runs its
 * statements through this same database.
 */
package com.tornelia.icedroidplus.core.utility.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReceiptDatabase_Impl extends ReceiptDatabase {
  // Built on first request and then reused; it is volatile so that a thread reading it outside the
  // lock sees a fully built DAO.
  private volatile RequestedInfoItemDao _requestedInfoItemDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 1 must match the @Database version, and the first hash passed after
    // the delegate is the same string that createAllTables writes into room_master_table;
    // RoomOpenHelper compares the two to tell whether the file on disk matches this schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and nullability must agree with onValidateSchema below, or a freshly
        // created table would fail its own check; the two date columns are NOT NULL because the
        // entity marks them @NonNull.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `requested_info_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `storeName` TEXT, `receipt` TEXT, `requestDate` INTEGER NOT NULL, `createdDate` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the fixed id, so running creation again
        // rewrites the hash instead of adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3c1e5e0f4b2a9d8c7e6f5a4b3c2d1e0f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `requested_info_items`");
        // mCallbacks may be null when no callbacks were added; each callback present is told that
        // the data was discarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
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
        // Keeps the opened database for RoomDatabase's own use and sets up the invalidation
        // tracker on it before any callback receives it.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected shape of the table and compares it with what TableInfo.read finds on
        // disk. id has primary-key position 1 and is not marked not-null, which matches an
        // AUTOINCREMENT column that accepts a null id on insert.
        final HashMap<String, TableInfo.Column> _columnsRequestedInfoItem = new HashMap<String, TableInfo.Column>(5);
        _columnsRequestedInfoItem.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRequestedInfoItem.put("storeName", new TableInfo.Column("storeName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRequestedInfoItem.put("receipt", new TableInfo.Column("receipt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRequestedInfoItem.put("requestDate", new TableInfo.Column("requestDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRequestedInfoItem.put("createdDate", new TableInfo.Column("createdDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRequestedInfoItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRequestedInfoItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRequestedInfoItem = new TableInfo("requested_info_items", _columnsRequestedInfoItem, _foreignKeysRequestedInfoItem, _indicesRequestedInfoItem);
        final TableInfo _existingRequestedInfoItem = TableInfo.read(_db, "requested_info_items");
        // Any difference in columns, foreign keys or indices fails validation, and the message
        // carries both shapes; for example, a requestDate read back as nullable shows
        // notNull=false under Found.
        if (! _infoRequestedInfoItem.equals(_existingRequestedInfoItem)) {
          return new RoomOpenHelper.ValidationResult(false, "requested_info_items(com.tornelia.icedroidplus.core.utility.db.RequestedInfoItem).\n"
                  + " Expected:\n" + _infoRequestedInfoItem + "\n"
                  + " Found:\n" + _existingRequestedInfoItem);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3c1e5e0f4b2a9d8c7e6f5a4b3c2d1e0f", "9a8b7c6d5e4f30211203f4e5d6c7b8a9");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so the tracker watches only requested_info_items and
    // notifies observers when a write touches it.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "requested_info_items");
  }

  @Override
  public void clearAllTables() {
    // Clearing does disk work, so calling it on the main thread fails at this line.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The DELETE commits only if setTransactionSuccessful is reached; an exception skips that
      // call, and endTransaction then rolls the DELETE back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `requested_info_items`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint copies the write-ahead log back into the main file. VACUUM runs only after
      // endTransaction because SQLite refuses VACUUM inside a transaction, and it is skipped while
      // an outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RequestedInfoItemDao requestedInfoItemDao() {
    // Double-checked creation: the unlocked read serves the common case, and the second check
    // inside the lock stops two threads from each building a DAO.
    if (_requestedInfoItemDao != null) {
      return _requestedInfoItemDao;
    } else {
      synchronized(this) {
        if(_requestedInfoItemDao == null) {
          _requestedInfoItemDao = new RequestedInfoItemDao_Impl(this);
        }
        return _requestedInfoItemDao;
      }
    }
  }
}
