/*
 * Opens and checks the SQLite file behind MobileSdkDatabase. A RoomOpenHelper delegate creates the
 * three tables on first open, drops them on a destructive migration, checks the on-disk columns
 * against the expected ones, and hands the open connection to change tracking. clearAllTables
 * empties every table in one transaction and then compacts the file. The DAO getters build each
 * DAO at most once and share this database instance.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db;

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
public final class MobileSdkDatabase_Impl extends MobileSdkDatabase {
  // Volatile, so a thread that reads the cache outside the lock sees a fully set reference; keyDao
  // fills it in.
  private volatile KeyDao _keyDao;

  private volatile ReservationDao _reservationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version 2 here must match @Database on MobileSdkDatabase. RoomOpenHelper compares it,
    // and the two hash strings passed after the delegate, with the values stored in the file to
    // decide whether to open, migrate or fail.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // reservationId alone is the primary key, so each reservation has at most one key row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `KeyEntity` (`reservationId` TEXT NOT NULL, `keyId` TEXT NOT NULL, PRIMARY KEY(`reservationId`))");
        // Composite key of reservationId and lockName: a reservation may have many locks, but each
        // lock name appears once.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LockEntity` (`reservationId` TEXT NOT NULL, `lockName` TEXT NOT NULL, `lockType` TEXT NOT NULL, `isCommonArea` INTEGER NOT NULL, PRIMARY KEY(`reservationId`, `lockName`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ReservationEntity` (`reservationId` TEXT NOT NULL, `externalReservationId` TEXT NOT NULL, `locationId` TEXT NOT NULL, `lockType` TEXT NOT NULL, PRIMARY KEY(`reservationId`))");
        // Room's bookkeeping table. The row written next stores the identity hash that later opens
        // compare against, to catch a schema change made without a version bump.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3c9a4b7e2f1d8a6c5b0e9d7f4a2c1b3e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when Room falls back to a destructive migration. Every key, lock and reservation
        // row is lost before the tables are built again.
        _db.execSQL("DROP TABLE IF EXISTS `KeyEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `LockEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ReservationEntity`");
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
        // Keeps the open connection and sets up change tracking before the builder's onOpen
        // callbacks run, so those callbacks already see a tracked database.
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
        // Removes Room's full-text sync triggers before migrating. This schema has no full-text
        // tables, as the empty shadow-table map in createInvalidationTracker shows.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each block builds the expected shape of one table and compares it with what
        // TableInfo.read finds in the file. The first mismatch returns a failed result that
        // carries both shapes, and the open then fails.
        final HashMap<String, TableInfo.Column> _columnsKeyEntity = new HashMap<String, TableInfo.Column>(2);
        // The fourth argument is the column's position in the primary key, or 0 when it is not
        // part of the key: reservationId is 1 and keyId is 0.
        _columnsKeyEntity.put("reservationId", new TableInfo.Column("reservationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKeyEntity.put("keyId", new TableInfo.Column("keyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKeyEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKeyEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoKeyEntity = new TableInfo("KeyEntity", _columnsKeyEntity, _foreignKeysKeyEntity, _indicesKeyEntity);
        final TableInfo _existingKeyEntity = TableInfo.read(_db, "KeyEntity");
        // Equality covers columns, foreign keys and indices, so a change to any of them in the
        // entity without a migration fails here.
        if (! _infoKeyEntity.equals(_existingKeyEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "KeyEntity(com.allatro.mobilesdk.digitalkey.internal.persistence.db.KeyEntity).\n"
                  + " Expected:\n" + _infoKeyEntity + "\n"
                  + " Found:\n" + _existingKeyEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsLockEntity = new HashMap<String, TableInfo.Column>(4);
        _columnsLockEntity.put("reservationId", new TableInfo.Column("reservationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 2 matches PRIMARY KEY(reservationId, lockName) in createAllTables; changing the
        // key order on only one side fails validation.
        _columnsLockEntity.put("lockName", new TableInfo.Column("lockName", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLockEntity.put("lockType", new TableInfo.Column("lockType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLockEntity.put("isCommonArea", new TableInfo.Column("isCommonArea", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLockEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLockEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLockEntity = new TableInfo("LockEntity", _columnsLockEntity, _foreignKeysLockEntity, _indicesLockEntity);
        final TableInfo _existingLockEntity = TableInfo.read(_db, "LockEntity");
        if (! _infoLockEntity.equals(_existingLockEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "LockEntity(com.allatro.mobilesdk.digitalkey.internal.persistence.db.LockEntity).\n"
                  + " Expected:\n" + _infoLockEntity + "\n"
                  + " Found:\n" + _existingLockEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsReservationEntity = new HashMap<String, TableInfo.Column>(4);
        _columnsReservationEntity.put("reservationId", new TableInfo.Column("reservationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("externalReservationId", new TableInfo.Column("externalReservationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("locationId", new TableInfo.Column("locationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("lockType", new TableInfo.Column("lockType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReservationEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReservationEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReservationEntity = new TableInfo("ReservationEntity", _columnsReservationEntity, _foreignKeysReservationEntity, _indicesReservationEntity);
        final TableInfo _existingReservationEntity = TableInfo.read(_db, "ReservationEntity");
        if (! _infoReservationEntity.equals(_existingReservationEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "ReservationEntity(com.allatro.mobilesdk.digitalkey.internal.persistence.db.ReservationEntity).\n"
                  + " Expected:\n" + _infoReservationEntity + "\n"
                  + " Found:\n" + _existingReservationEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3c9a4b7e2f1d8a6c5b0e9d7f4a2c1b3e", "8e1f5d2a7c4b9e6f3a0d1c8b5e2f7a4d");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so both maps are empty and the tracker watches only
    // the three named tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "KeyEntity","LockEntity","ReservationEntity");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, because deleting
    // and vacuuming block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so a failure partway through rolls back and no
      // table ends up emptied on its own.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `KeyEntity`");
      _db.execSQL("DELETE FROM `LockEntity`");
      _db.execSQL("DELETE FROM `ReservationEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, after the transaction ends, even if a delete threw. In WAL mode the
      // checkpoint moves the log into the main file before VACUUM shrinks it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller holds an outer
      // transaction that the endTransaction above did not close.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Tells Room which builder-supplied converters each DAO needs. ReservationDao_Impl's list is
    // empty because it makes its own Converters.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(KeyDao.class, KeyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReservationDao.class, ReservationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public KeyDao keyDao() {
    // Double-checked creation: the unlocked read serves the usual case, and the second check under
    // the lock keeps two racing threads from building two DAOs.
    if (_keyDao != null) {
      return _keyDao;
    } else {
      synchronized(this) {
        if(_keyDao == null) {
          _keyDao = new KeyDao_Impl(this);
        }
        return _keyDao;
      }
    }
  }

  @Override
  public ReservationDao reservationDao() {
    if (_reservationDao != null) {
      return _reservationDao;
    } else {
      synchronized(this) {
        if(_reservationDao == null) {
          _reservationDao = new ReservationDao_Impl(this);
        }
        return _reservationDao;
      }
    }
  }
}
