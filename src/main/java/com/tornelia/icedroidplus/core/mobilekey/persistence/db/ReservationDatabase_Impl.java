/*
 * Backs the reservation store with three SQLite tables through Room: it builds the open helper
 * whose callback creates, drops, validates and opens the schema, registers the tables with an
 * invalidation tracker, and hands out one lazily built DAO per table. When the database opens, the
 * callback stores the handle and starts invalidation tracking before any registered callbacks run.
 * Schema validation compares each live table with its expected column list and fails with an
 * expected-versus-found report. clearAllTables empties every table in one transaction, then
 * checkpoints and compacts the file. Each DAO field is volatile and filled under the instance
 * lock, so all callers share one instance per DAO type.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db;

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
public final class ReservationDatabase_Impl extends ReservationDatabase {
  // Built on the first call to reservationDao() and reused afterwards; volatile so a thread that
  // reads it outside the lock sees the fully constructed instance.
  private volatile ReservationDao _reservationDao;

  // Built on the first call to reservationMetaDao() and then shared, like the field above.
  private volatile ReservationMetaDao _reservationMetaDao;

  // Built on the first call to reservationNotificationsDao() and then shared, like the fields
  // above.
  private volatile ReservationNotificationDao _reservationNotificationDao;

  // Wraps the schema delegate in a RoomOpenHelper and asks the configured factory for the SQLite
  // helper; the context and file name come straight from the Room configuration.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 19. The two hash strings passed after the delegate are the current identity
    // hash, which createAllTables also writes, and a legacy hash that RoomOpenHelper also accepts
    // when it checks an existing file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(19) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id is the only primary key column. Columns such as can_check_in and id_verified are
        // INTEGER NOT NULL, while every hotel detail except hotel_id and hotel_expedited_check_in
        // may be null; the column map in onValidateSchema must mirror this statement exactly.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `reservations` (`id` TEXT NOT NULL, `external_id` TEXT, `key_type` TEXT NOT NULL, `check_in_time` INTEGER NOT NULL, `can_check_in` INTEGER NOT NULL, `check_out_time` INTEGER NOT NULL, `can_check_out` INTEGER NOT NULL, `room_number` TEXT, `room_description` TEXT, `state` TEXT NOT NULL, `credit_card_requirement` TEXT NOT NULL, `id_verification` TEXT NOT NULL, `id_verified` INTEGER NOT NULL, `is_lock_present` INTEGER NOT NULL, `guest_first_name` TEXT NOT NULL, `guest_last_name` TEXT NOT NULL, `guest_email` TEXT, `hotel_id` TEXT NOT NULL, `hotel_name` TEXT, `hotel_city` TEXT, `hotel_tos_url` TEXT, `hotel_phone` TEXT, `hotel_postal_code` TEXT, `hotel_province` TEXT, `hotel_address1` TEXT, `hotel_address2` TEXT, `hotel_country` TEXT, `hotel_timezone` TEXT, `hotel_check_in_time` TEXT, `hotel_expedited_check_in` INTEGER NOT NULL, `geofence_latitude` REAL, `geofence_longitude` REAL, `geofence_radius_m` REAL, PRIMARY KEY(`id`))");
        // One row per reservationId, its primary key. No foreign key ties it to reservations, so
        // the database itself does not remove these rows when a reservation row is deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `reservations_meta_info` (`reservationId` TEXT NOT NULL, `expedited_check_in` INTEGER NOT NULL, `cc_token` TEXT, `cc_type` TEXT, `first_6_digits` TEXT, `last_4_digits` TEXT, `exp_month` INTEGER, `exp_year` INTEGER, `id_document_location` TEXT, `id_document_media_type` TEXT, `selfie_file_location` TEXT, `selfie_file_media_type` TEXT, PRIMARY KEY(`reservationId`))");
        // AUTOINCREMENT lets SQLite assign id when a row is inserted with a null id and never
        // reuse a value. The column has no NOT NULL, which is why validation expects it nullable.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `reservations_notification` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `affiliateId` TEXT NOT NULL, `reservationId` TEXT NOT NULL, `keyId` TEXT, `notificationId` INTEGER NOT NULL)");
        // Room's bookkeeping table; its single fixed row holds the identity hash that
        // RoomOpenHelper compares on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps that row unique, so running creation again overwrites the stored
        // hash instead of adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'af5bca5a0429c465d0643f1c1650636e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three data tables are dropped; room_master_table stays, and its row is
        // overwritten when createAllTables runs again.
        _db.execSQL("DROP TABLE IF EXISTS `reservations`");
        _db.execSQL("DROP TABLE IF EXISTS `reservations_meta_info`");
        _db.execSQL("DROP TABLE IF EXISTS `reservations_notification`");
        // mCallbacks is null when no callbacks were registered, hence the guard. Each callback
        // hears of the destructive migration only after the drops, while the tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs once for a brand-new file, after the schema exists, so callbacks can seed data into
        // the created tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before internalInitInvalidationTracker so the tracker and later
        // queries use this handle. User callbacks run last, so they see a tracked, ready database.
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
        // Clears any full-text sync triggers before migration steps alter tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing to rebuild after migration: the tracker below registers no shadow tables or views.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Initial capacity 33 equals the column count of the CREATE TABLE statement; adding a
        // column means changing both places.
        final HashMap<String, TableInfo.Column> _columnsReservationEntity = new HashMap<String, TableInfo.Column>(33);
        // primaryKeyPosition 1 marks id as the sole key column, and every other entry uses 0. A
        // column whose notNull flag disagrees with the DDL fails validation.
        _columnsReservationEntity.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("external_id", new TableInfo.Column("external_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("key_type", new TableInfo.Column("key_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("check_in_time", new TableInfo.Column("check_in_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("can_check_in", new TableInfo.Column("can_check_in", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("check_out_time", new TableInfo.Column("check_out_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("can_check_out", new TableInfo.Column("can_check_out", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("room_number", new TableInfo.Column("room_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("room_description", new TableInfo.Column("room_description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("credit_card_requirement", new TableInfo.Column("credit_card_requirement", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("id_verification", new TableInfo.Column("id_verification", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("id_verified", new TableInfo.Column("id_verified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("is_lock_present", new TableInfo.Column("is_lock_present", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("guest_first_name", new TableInfo.Column("guest_first_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("guest_last_name", new TableInfo.Column("guest_last_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("guest_email", new TableInfo.Column("guest_email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("hotel_id", new TableInfo.Column("hotel_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("hotel_name", new TableInfo.Column("hotel_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("hotel_city", new TableInfo.Column("hotel_city", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("hotel_tos_url", new TableInfo.Column("hotel_tos_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("hotel_phone", new TableInfo.Column("hotel_phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("hotel_postal_code", new TableInfo.Column("hotel_postal_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("hotel_province", new TableInfo.Column("hotel_province", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("hotel_address1", new TableInfo.Column("hotel_address1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("hotel_address2", new TableInfo.Column("hotel_address2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("hotel_country", new TableInfo.Column("hotel_country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("hotel_timezone", new TableInfo.Column("hotel_timezone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("hotel_check_in_time", new TableInfo.Column("hotel_check_in_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("hotel_expedited_check_in", new TableInfo.Column("hotel_expedited_check_in", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("geofence_latitude", new TableInfo.Column("geofence_latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("geofence_longitude", new TableInfo.Column("geofence_longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationEntity.put("geofence_radius_m", new TableInfo.Column("geofence_radius_m", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets: the reservations table is expected to carry no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysReservationEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReservationEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReservationEntity = new TableInfo("reservations", _columnsReservationEntity, _foreignKeysReservationEntity, _indicesReservationEntity);
        final TableInfo _existingReservationEntity = TableInfo.read(_db, "reservations");
        if (! _infoReservationEntity.equals(_existingReservationEntity)) {
          // A false result makes RoomOpenHelper refuse to open the database and raise an error
          // carrying this text. The Expected/Found dump prints both layouts side by side for
          // comparison.
          return new RoomOpenHelper.ValidationResult(false, "reservations(com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationEntity).\n"
                  + " Expected:\n" + _infoReservationEntity + "\n"
                  + " Found:\n" + _existingReservationEntity);
        }
        // Twelve entries, matching the twelve columns of reservations_meta_info; reservationId is
        // its only key column.
        final HashMap<String, TableInfo.Column> _columnsReservationMetaEntity = new HashMap<String, TableInfo.Column>(12);
        _columnsReservationMetaEntity.put("reservationId", new TableInfo.Column("reservationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationMetaEntity.put("expedited_check_in", new TableInfo.Column("expedited_check_in", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationMetaEntity.put("cc_token", new TableInfo.Column("cc_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationMetaEntity.put("cc_type", new TableInfo.Column("cc_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationMetaEntity.put("first_6_digits", new TableInfo.Column("first_6_digits", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationMetaEntity.put("last_4_digits", new TableInfo.Column("last_4_digits", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // exp_month and exp_year are nullable INTEGER columns, so the entity side must use a type
        // that can hold null.
        _columnsReservationMetaEntity.put("exp_month", new TableInfo.Column("exp_month", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationMetaEntity.put("exp_year", new TableInfo.Column("exp_year", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationMetaEntity.put("id_document_location", new TableInfo.Column("id_document_location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationMetaEntity.put("id_document_media_type", new TableInfo.Column("id_document_media_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationMetaEntity.put("selfie_file_location", new TableInfo.Column("selfie_file_location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationMetaEntity.put("selfie_file_media_type", new TableInfo.Column("selfie_file_media_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReservationMetaEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReservationMetaEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReservationMetaEntity = new TableInfo("reservations_meta_info", _columnsReservationMetaEntity, _foreignKeysReservationMetaEntity, _indicesReservationMetaEntity);
        final TableInfo _existingReservationMetaEntity = TableInfo.read(_db, "reservations_meta_info");
        if (! _infoReservationMetaEntity.equals(_existingReservationMetaEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "reservations_meta_info(com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationMetaEntity).\n"
                  + " Expected:\n" + _infoReservationMetaEntity + "\n"
                  + " Found:\n" + _existingReservationMetaEntity);
        }
        // Five entries, matching the reservations_notification table.
        final HashMap<String, TableInfo.Column> _columnsReservationNotificationEntity = new HashMap<String, TableInfo.Column>(5);
        // Nullable with key position 1, because the AUTOINCREMENT key column was declared without
        // NOT NULL.
        _columnsReservationNotificationEntity.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationNotificationEntity.put("affiliateId", new TableInfo.Column("affiliateId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationNotificationEntity.put("reservationId", new TableInfo.Column("reservationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationNotificationEntity.put("keyId", new TableInfo.Column("keyId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReservationNotificationEntity.put("notificationId", new TableInfo.Column("notificationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReservationNotificationEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReservationNotificationEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReservationNotificationEntity = new TableInfo("reservations_notification", _columnsReservationNotificationEntity, _foreignKeysReservationNotificationEntity, _indicesReservationNotificationEntity);
        // If the table is missing from the file, the layout read here differs from the expected
        // one, and validation fails below.
        final TableInfo _existingReservationNotificationEntity = TableInfo.read(_db, "reservations_notification");
        if (! _infoReservationNotificationEntity.equals(_existingReservationNotificationEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "reservations_notification(com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationNotificationEntity).\n"
                  + " Expected:\n" + _infoReservationNotificationEntity + "\n"
                  + " Found:\n" + _existingReservationNotificationEntity);
        }
        // Reached only when all three tables match their expected layouts.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "af5bca5a0429c465d0643f1c1650636e", "b44944d95999e1139300790032202cd6");
    // The helper config carries the callback built above, so every create, upgrade and open of
    // this file goes through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the Room configuration, so the concrete SQLite helper can be swapped
    // there without touching this class.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // With no shadow tables or views, only the three base tables are watched. A write to any of
    // them notifies observers registered on that table name.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "reservations","reservations_meta_info","reservations_notification");
  }

  @Override
  public void clearAllTables() {
    // This work blocks, so Room throws when it is called on the main thread unless the
    // configuration allows that.
    super.assertNotMainThread();
    // Gets the writable database first, because the checkpoint and VACUUM in the finally block
    // need this same connection.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so a failure partway leaves every table as it
      // was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `reservations`");
      _db.execSQL("DELETE FROM `reservations_meta_info`");
      _db.execSQL("DELETE FROM `reservations_notification`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even after a failure, and commits only if setTransactionSuccessful was
      // reached.
      super.endTransaction();
      // A full WAL checkpoint moves committed changes into the main file before VACUUM rebuilds
      // it. close() releases the returned cursor at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ReservationDao.class, ReservationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReservationMetaDao.class, ReservationMetaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReservationNotificationDao.class, ReservationNotificationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ReservationDao reservationDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second check under
    // the lock keeps two racing threads from each building a DAO.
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

  @Override
  public ReservationMetaDao reservationMetaDao() {
    // Same lazy, single-instance pattern as reservationDao, using its own field and the same lock.
    if (_reservationMetaDao != null) {
      return _reservationMetaDao;
    } else {
      synchronized(this) {
        if(_reservationMetaDao == null) {
          _reservationMetaDao = new ReservationMetaDao_Impl(this);
        }
        return _reservationMetaDao;
      }
    }
  }

  @Override
  public ReservationNotificationDao reservationNotificationsDao() {
    // Same lazy, single-instance pattern as reservationDao. All three getters lock on this, so
    // building one DAO briefly blocks the first call to the others.
    if (_reservationNotificationDao != null) {
      return _reservationNotificationDao;
    } else {
      synchronized(this) {
        if(_reservationNotificationDao == null) {
          _reservationNotificationDao = new ReservationNotificationDao_Impl(this);
        }
        return _reservationNotificationDao;
      }
    }
  }
}
