/*
 * Stores ReservationEntity objects in the SQLite table reservations through Room. On write it
 * flattens the nested guest, hotel and geofence objects into prefixed columns, and on read it
 * rebuilds them. Writes go through one insert adapter, one update adapter and two shared delete
 * statements, all built in the constructor against the same RoomDatabase, and each write runs in
 * its own transaction once its Completable is subscribed. The three readers map the 33 columns
 * back to entities row by row, using the shared ReservationTypeConverters instance and the two
 * private key-type mappers. The SQL strings, both bind methods and all three readers must change
 * together whenever a column is added, renamed or reordered.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement;
import com.allatro.mobilesdk.digitalkey.api.AllatroCreditCardRequirement;
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType;
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.threeten.bp.Instant;

/**
 * Implements the abstract methods of ReservationDao. Every helper object below is bound to __db,
 * so an instance serves only the database passed to its constructor. The suppression covers the
 * raw and deprecated Room calls used throughout.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReservationDao_Impl extends ReservationDao {
  // Every statement, transaction and query in this class runs against this database. The paired
  // beginTransaction and endTransaction calls on it bracket each write so the write commits or
  // rolls back as one unit.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement and its bind logic. The same adapter instance serves
  // both insert and insertAll, so the two cannot drift apart in which columns they write.
  private final EntityInsertionAdapter<ReservationEntity> __insertionAdapterOfReservationEntity;

  // One converter instance is shared by both write adapters and all three readers. It turns
  // Instant values into Long and the state, credit-card and ID-verification enums into String, and
  // back again. Because one instance serves both directions, what it writes is what the readers
  // expect to find.
  private final ReservationTypeConverters __reservationTypeConverters = new ReservationTypeConverters();

  // Holds the UPDATE statement keyed on id. The id is bound twice, once as a column value and once
  // for the WHERE clause.
  private final EntityDeletionOrUpdateAdapter<ReservationEntity> __updateAdapterOfReservationEntity;

  // Reusable compiled DELETE by id. Each acquire must be paired with a release, as delete does in
  // its finally block, so the compiled statement can be handed out again on the next call.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Parameterless DELETE of the whole table, reused across deleteAll calls in the same acquire and
  // release pattern as the single delete.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // The constructor only wires the adapters and shared statements to __db. Each SQL string is
  // produced by its createQuery override when Room first needs it, so building the DAO runs no SQL
  // by itself.
  public ReservationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReservationEntity = new EntityInsertionAdapter<ReservationEntity>(__db) {
      @Override
      public String createQuery() {
        // Columns and the 33 placeholders are positional. The index passed to each bind call below
        // must match the column's place in this list; for example, check_in_time is the fourth
        // column, so it is bound at index 4. INSERT OR REPLACE removes any existing row that
        // clashes on a unique key and writes the new row in its place, so insert also works as an
        // upsert.
        return "INSERT OR REPLACE INTO `reservations` (`id`,`external_id`,`key_type`,`check_in_time`,`can_check_in`,`check_out_time`,`can_check_out`,`room_number`,`room_description`,`state`,`credit_card_requirement`,`id_verification`,`id_verified`,`is_lock_present`,`guest_first_name`,`guest_last_name`,`guest_email`,`hotel_id`,`hotel_name`,`hotel_city`,`hotel_tos_url`,`hotel_phone`,`hotel_postal_code`,`hotel_province`,`hotel_address1`,`hotel_address2`,`hotel_country`,`hotel_timezone`,`hotel_check_in_time`,`hotel_expedited_check_in`,`geofence_latitude`,`geofence_longitude`,`geofence_radius_m`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReservationEntity value) {
        // Every String-valued column follows this pattern: a null getter result becomes SQL NULL,
        // otherwise the text is bound as is.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getExternalId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getExternalId());
        }
        if (value.getKeyType() == null) {
          stmt.bindNull(3);
        } else {
          // The key type is stored under its constant name through the private mapper at the
          // bottom of this class, not through ReservationTypeConverters. A null key type never
          // reaches the mapper because of the check just above.
          stmt.bindString(3, __allatroReservationKeyType_enumToString(value.getKeyType()));
        }
        final Long _tmp;
        // The converter decides the numeric form of the Instant. Whatever it returns is stored
        // unchanged, and a null return becomes SQL NULL instead of being unboxed.
        _tmp = __reservationTypeConverters.fromInstant(value.getCheckInTime());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        // Booleans are stored as 1 or 0. The readers treat any nonzero value as true, so true
        // written here reads back as true and false as false.
        stmt.bindLong(5, value.getCanCheckIn() ? 1L : 0L);
        final Long _tmp_1;
        _tmp_1 = __reservationTypeConverters.fromInstant(value.getCheckOutTime());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        stmt.bindLong(7, value.getCanCheckOut() ? 1L : 0L);
        if (value.getRoomNumber() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getRoomNumber());
        }
        if (value.getRoomDescription() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getRoomDescription());
        }
        // State, credit-card requirement and ID verification go through the shared converter, so
        // the text stored for them is defined there, unlike the key type, whose names are spelled
        // out in this class.
        final String _tmp_2 = __reservationTypeConverters.fromReservationState(value.getState());
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_2);
        }
        final String _tmp_3 = __reservationTypeConverters.fromCreditCardRequirement(value.getCreditCardRequirement());
        if (_tmp_3 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_3);
        }
        final String _tmp_4 = __reservationTypeConverters.fromIdVerificationRequirement(value.getIdVerificationRequirement());
        if (_tmp_4 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_4);
        }
        // id_verified and is_lock_present are plain primitives, so they are always bound as 1 or 0
        // and never as NULL.
        stmt.bindLong(13, value.getIdVerified() ? 1L : 0L);
        stmt.bindLong(14, value.isLockPresent() ? 1L : 0L);
        // Guest fields are flattened into columns 15 to 17. A null guest binds all three as NULL,
        // and the readers treat three NULLs as an absent guest.
        final GuestEntity _tmpGuest = value.getGuest();
        if (_tmpGuest != null) {
          if (_tmpGuest.getFirstName() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpGuest.getFirstName());
          }
          if (_tmpGuest.getLastName() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpGuest.getLastName());
          }
          if (_tmpGuest.getEmail() == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpGuest.getEmail());
          }
        } else {
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
        // Hotel fields fill columns 18 to 30. Column 30 gets 0 or 1 whenever a hotel is present
        // and NULL only when the hotel is absent. As a result, a stored hotel always has at least
        // one non-null column and reads back as an object, even if every one of its string fields
        // was null.
        final HotelEntity _tmpHotel = value.getHotel();
        if (_tmpHotel != null) {
          if (_tmpHotel.getId() == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmpHotel.getId());
          }
          if (_tmpHotel.getName() == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmpHotel.getName());
          }
          if (_tmpHotel.getCity() == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmpHotel.getCity());
          }
          if (_tmpHotel.getTosUrl() == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmpHotel.getTosUrl());
          }
          if (_tmpHotel.getPhone() == null) {
            stmt.bindNull(22);
          } else {
            stmt.bindString(22, _tmpHotel.getPhone());
          }
          if (_tmpHotel.getPostalCode() == null) {
            stmt.bindNull(23);
          } else {
            stmt.bindString(23, _tmpHotel.getPostalCode());
          }
          if (_tmpHotel.getProvince() == null) {
            stmt.bindNull(24);
          } else {
            stmt.bindString(24, _tmpHotel.getProvince());
          }
          if (_tmpHotel.getAddress1() == null) {
            stmt.bindNull(25);
          } else {
            stmt.bindString(25, _tmpHotel.getAddress1());
          }
          if (_tmpHotel.getAddress2() == null) {
            stmt.bindNull(26);
          } else {
            stmt.bindString(26, _tmpHotel.getAddress2());
          }
          if (_tmpHotel.getCountry() == null) {
            stmt.bindNull(27);
          } else {
            stmt.bindString(27, _tmpHotel.getCountry());
          }
          if (_tmpHotel.getTimeZone() == null) {
            stmt.bindNull(28);
          } else {
            stmt.bindString(28, _tmpHotel.getTimeZone());
          }
          if (_tmpHotel.getCheckInTime() == null) {
            stmt.bindNull(29);
          } else {
            stmt.bindString(29, _tmpHotel.getCheckInTime());
          }
          // Expedited check-in is a primitive flag, so it is the one hotel column that is never
          // NULL for a present hotel. The readers rely on this when they decide whether a hotel
          // was stored.
          stmt.bindLong(30, _tmpHotel.getExpeditedCheckInAllowed() ? 1L : 0L);
        } else {
          stmt.bindNull(18);
          stmt.bindNull(19);
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
          stmt.bindNull(27);
          stmt.bindNull(28);
          stmt.bindNull(29);
          stmt.bindNull(30);
        }
        // Geofence latitude, longitude and radius take columns 31 to 33 through bindDouble. A
        // present geofence therefore writes all three, and an absent one writes three NULLs, which
        // the readers turn back into a null geofence.
        final GeofenceEntity _tmpGeofence = value.getGeofence();
        if (_tmpGeofence != null) {
          stmt.bindDouble(31, _tmpGeofence.getLat());
          stmt.bindDouble(32, _tmpGeofence.getLon());
          stmt.bindDouble(33, _tmpGeofence.getRadiusM());
        } else {
          stmt.bindNull(31);
          stmt.bindNull(32);
          stmt.bindNull(33);
        }
      }
    };
    // The update adapter binds the same 33 values in the same order as the insert adapter, then
    // the id once more at index 34 for the WHERE clause. Any change to one bind method must be
    // copied into the other.
    this.__updateAdapterOfReservationEntity = new EntityDeletionOrUpdateAdapter<ReservationEntity>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops and undoes this statement if it breaks a constraint, and the error
        // reaches the caller. An entity whose id matches no row changes nothing and raises no
        // error.
        return "UPDATE OR ABORT `reservations` SET `id` = ?,`external_id` = ?,`key_type` = ?,`check_in_time` = ?,`can_check_in` = ?,`check_out_time` = ?,`can_check_out` = ?,`room_number` = ?,`room_description` = ?,`state` = ?,`credit_card_requirement` = ?,`id_verification` = ?,`id_verified` = ?,`is_lock_present` = ?,`guest_first_name` = ?,`guest_last_name` = ?,`guest_email` = ?,`hotel_id` = ?,`hotel_name` = ?,`hotel_city` = ?,`hotel_tos_url` = ?,`hotel_phone` = ?,`hotel_postal_code` = ?,`hotel_province` = ?,`hotel_address1` = ?,`hotel_address2` = ?,`hotel_country` = ?,`hotel_timezone` = ?,`hotel_check_in_time` = ?,`hotel_expedited_check_in` = ?,`geofence_latitude` = ?,`geofence_longitude` = ?,`geofence_radius_m` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReservationEntity value) {
        // Indexes 1 to 33 mirror the insert adapter's bindings exactly, including the converter
        // calls and the null branches for the nested objects.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getExternalId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getExternalId());
        }
        if (value.getKeyType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, __allatroReservationKeyType_enumToString(value.getKeyType()));
        }
        final Long _tmp;
        _tmp = __reservationTypeConverters.fromInstant(value.getCheckInTime());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        stmt.bindLong(5, value.getCanCheckIn() ? 1L : 0L);
        final Long _tmp_1;
        _tmp_1 = __reservationTypeConverters.fromInstant(value.getCheckOutTime());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        stmt.bindLong(7, value.getCanCheckOut() ? 1L : 0L);
        if (value.getRoomNumber() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getRoomNumber());
        }
        if (value.getRoomDescription() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getRoomDescription());
        }
        final String _tmp_2 = __reservationTypeConverters.fromReservationState(value.getState());
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_2);
        }
        final String _tmp_3 = __reservationTypeConverters.fromCreditCardRequirement(value.getCreditCardRequirement());
        if (_tmp_3 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_3);
        }
        final String _tmp_4 = __reservationTypeConverters.fromIdVerificationRequirement(value.getIdVerificationRequirement());
        if (_tmp_4 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_4);
        }
        stmt.bindLong(13, value.getIdVerified() ? 1L : 0L);
        // Both trailing flags are bound as 1 or 0 here too, so an update never leaves them NULL.
        stmt.bindLong(14, value.isLockPresent() ? 1L : 0L);
        final GuestEntity _tmpGuest = value.getGuest();
        if (_tmpGuest != null) {
          if (_tmpGuest.getFirstName() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpGuest.getFirstName());
          }
          if (_tmpGuest.getLastName() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpGuest.getLastName());
          }
          if (_tmpGuest.getEmail() == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpGuest.getEmail());
          }
        } else {
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
        // As in the insert adapter, a present hotel always binds column 30 as 0 or 1, so updating
        // a row with a hotel keeps it readable as a hotel.
        final HotelEntity _tmpHotel = value.getHotel();
        if (_tmpHotel != null) {
          if (_tmpHotel.getId() == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmpHotel.getId());
          }
          if (_tmpHotel.getName() == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmpHotel.getName());
          }
          if (_tmpHotel.getCity() == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmpHotel.getCity());
          }
          if (_tmpHotel.getTosUrl() == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmpHotel.getTosUrl());
          }
          if (_tmpHotel.getPhone() == null) {
            stmt.bindNull(22);
          } else {
            stmt.bindString(22, _tmpHotel.getPhone());
          }
          if (_tmpHotel.getPostalCode() == null) {
            stmt.bindNull(23);
          } else {
            stmt.bindString(23, _tmpHotel.getPostalCode());
          }
          if (_tmpHotel.getProvince() == null) {
            stmt.bindNull(24);
          } else {
            stmt.bindString(24, _tmpHotel.getProvince());
          }
          if (_tmpHotel.getAddress1() == null) {
            stmt.bindNull(25);
          } else {
            stmt.bindString(25, _tmpHotel.getAddress1());
          }
          if (_tmpHotel.getAddress2() == null) {
            stmt.bindNull(26);
          } else {
            stmt.bindString(26, _tmpHotel.getAddress2());
          }
          if (_tmpHotel.getCountry() == null) {
            stmt.bindNull(27);
          } else {
            stmt.bindString(27, _tmpHotel.getCountry());
          }
          if (_tmpHotel.getTimeZone() == null) {
            stmt.bindNull(28);
          } else {
            stmt.bindString(28, _tmpHotel.getTimeZone());
          }
          if (_tmpHotel.getCheckInTime() == null) {
            stmt.bindNull(29);
          } else {
            stmt.bindString(29, _tmpHotel.getCheckInTime());
          }
          stmt.bindLong(30, _tmpHotel.getExpeditedCheckInAllowed() ? 1L : 0L);
        } else {
          stmt.bindNull(18);
          stmt.bindNull(19);
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
          stmt.bindNull(27);
          stmt.bindNull(28);
          stmt.bindNull(29);
          stmt.bindNull(30);
        }
        final GeofenceEntity _tmpGeofence = value.getGeofence();
        if (_tmpGeofence != null) {
          stmt.bindDouble(31, _tmpGeofence.getLat());
          stmt.bindDouble(32, _tmpGeofence.getLon());
          stmt.bindDouble(33, _tmpGeofence.getRadiusM());
        } else {
          stmt.bindNull(31);
          stmt.bindNull(32);
          stmt.bindNull(33);
        }
        // Parameter 34 is the WHERE id, taken from the same entity, so the row is found by its
        // current id and the id column is rewritten with the same value. A null id binds NULL, and
        // because id = NULL is never true in SQL, that update touches no row.
        if (value.getId() == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindString(34, value.getId());
        }
      }
    };
    // The single ? in this statement is filled by delete each time the statement is acquired.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM reservations WHERE id=?";
        return _query;
      }
    };
    // This statement has no parameters and removes every row of the table in one statement.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM reservations";
        return _query;
      }
    };
  }

  // The insert is deferred: nothing touches the database until the Completable is subscribed, and
  // each new subscription performs the insert again. fromCallable runs on the subscribing thread,
  // so the caller's scheduler decides where the work happens.
  @Override
  public Completable insert(final ReservationEntity reservation) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The transaction opens before the adapter runs and closes in finally.
        // setTransactionSuccessful is reached only if insert returned normally, so an exception
        // leaves endTransaction to roll the write back, and the Completable reports that
        // exception.
        __db.beginTransaction();
        try {
          __insertionAdapterOfReservationEntity.insert(reservation);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  // Inserts the whole list inside one transaction, so either every entity is written or, if any
  // bind or insert throws, none of them is. An empty list commits a transaction that writes no
  // rows. Each entity goes through INSERT OR REPLACE, so for two list entries that clash on a
  // unique key, the one later in the list is the one kept.
  @Override
  public Completable insertAll(final List<ReservationEntity> reservations) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfReservationEntity.insert(reservations);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  // Runs the id-keyed UPDATE for one entity inside its own transaction, again only when
  // subscribed. The count of changed rows is dropped, so a reservation that is not yet stored
  // still completes normally without being written.
  @Override
  public Completable update(final ReservationEntity reservation) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns how many rows matched, but that count is ignored here. The Completable
          // reports only success or an exception.
          __updateAdapterOfReservationEntity.handle(reservation);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  // Unlike the other writers, this method runs at once on the calling thread and returns nothing.
  // It wraps the base class's replaceAll in one transaction, so whatever database work that method
  // performs commits together or, if it throws, is rolled back together.
  @Override
  public void replaceAll(final List<ReservationEntity> reservations) {
    __db.beginTransaction();
    try {
      // setTransactionSuccessful comes only after super.replaceAll has returned, so an exception
      // skips it, and endTransaction in the finally block rolls the whole batch back before the
      // exception propagates.
      super.replaceAll(reservations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes one row by id when subscribed. A null id binds NULL, which matches no row, so the
  // Completable still completes without deleting anything.
  @Override
  public Completable delete(final String reservationId) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The shared statement is acquired and bound before the transaction begins. Releasing it
        // in the finally block hands it back even when the delete throws, so the next delete call
        // can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        if (reservationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, reservationId);
        }
        __db.beginTransaction();
        try {
          // executeUpdateDelete returns the number of rows removed, which is ignored, so an
          // unknown id completes just like a found one.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    });
  }

  // Empties the table when subscribed, with the same acquire, transaction and release order as
  // delete. The Completable completes whether or not any rows existed.
  @Override
  public Completable deleteAll() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    });
  }

  // The pooled query object is taken once, when getAll is called, not once per subscription.
  // RxRoom.createSingle runs the callable on subscribe and emits the list, which for an empty
  // table is an empty list, never null.
  @Override
  public Single<List<ReservationEntity>> getAll() {
    final String _sql = "SELECT * FROM reservations";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<ReservationEntity>>() {
      @Override
      public List<ReservationEntity> call() throws Exception {
        // The false and null arguments ask DBUtil.query for no cursor copy and no cancellation
        // signal. The cursor is closed in the finally block below whether mapping succeeds or
        // throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query rather than assumed, so the
          // column order of SELECT * does not matter. A missing column makes getColumnIndexOrThrow
          // throw, and the Single fails with that exception.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfExternalId = CursorUtil.getColumnIndexOrThrow(_cursor, "external_id");
          final int _cursorIndexOfKeyType = CursorUtil.getColumnIndexOrThrow(_cursor, "key_type");
          final int _cursorIndexOfCheckInTime = CursorUtil.getColumnIndexOrThrow(_cursor, "check_in_time");
          final int _cursorIndexOfCanCheckIn = CursorUtil.getColumnIndexOrThrow(_cursor, "can_check_in");
          final int _cursorIndexOfCheckOutTime = CursorUtil.getColumnIndexOrThrow(_cursor, "check_out_time");
          final int _cursorIndexOfCanCheckOut = CursorUtil.getColumnIndexOrThrow(_cursor, "can_check_out");
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "room_number");
          final int _cursorIndexOfRoomDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "room_description");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfCreditCardRequirement = CursorUtil.getColumnIndexOrThrow(_cursor, "credit_card_requirement");
          final int _cursorIndexOfIdVerification = CursorUtil.getColumnIndexOrThrow(_cursor, "id_verification");
          final int _cursorIndexOfIdVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "id_verified");
          final int _cursorIndexOfIsLockPresent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_lock_present");
          final int _cursorIndexOfGuestFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "guest_first_name");
          final int _cursorIndexOfGuestLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "guest_last_name");
          final int _cursorIndexOfGuestEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "guest_email");
          final int _cursorIndexOfHotelId = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_id");
          final int _cursorIndexOfHotelName = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_name");
          final int _cursorIndexOfHotelCity = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_city");
          final int _cursorIndexOfHotelTosUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_tos_url");
          final int _cursorIndexOfHotelPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_phone");
          final int _cursorIndexOfHotelPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_postal_code");
          final int _cursorIndexOfHotelProvince = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_province");
          final int _cursorIndexOfHotelAddress1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_address1");
          final int _cursorIndexOfHotelAddress2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_address2");
          final int _cursorIndexOfHotelCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_country");
          final int _cursorIndexOfHotelTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_timezone");
          final int _cursorIndexOfHotelCheckInTime = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_check_in_time");
          final int _cursorIndexOfHotelExpeditedCheckIn = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_expedited_check_in");
          final int _cursorIndexOfGeofenceLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "geofence_latitude");
          final int _cursorIndexOfGeofenceLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "geofence_longitude");
          final int _cursorIndexOfGeofenceRadiusM = CursorUtil.getColumnIndexOrThrow(_cursor, "geofence_radius_m");
          // The list is presized to the cursor's row count so it does not need to grow while the
          // rows are added. An empty table produces a list of size 0.
          final List<ReservationEntity> _result = new ArrayList<ReservationEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ReservationEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpExternalId;
            if (_cursor.isNull(_cursorIndexOfExternalId)) {
              _tmpExternalId = null;
            } else {
              _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            }
            final AllatroReservationKeyType _tmpKeyType;
            final String _tmp;
            // key_type is read without an isNull check. The mapper returns null when given null
            // and throws IllegalArgumentException for any text outside its known names, which
            // fails the whole query, not just this row.
            _tmp = _cursor.getString(_cursorIndexOfKeyType);
            _tmpKeyType = __allatroReservationKeyType_stringToEnum(_tmp);
            final Instant _tmpCheckInTime;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfCheckInTime)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfCheckInTime);
            }
            // Uses the same converter as the write path, in the reverse direction. A NULL column
            // reaches it as a null Long instead of being read through getLong.
            _tmpCheckInTime = __reservationTypeConverters.toInstant(_tmp_1);
            final boolean _tmpCanCheckIn;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfCanCheckIn);
            // Any nonzero stored value reads as true; for example, the 1 written for true gives
            // true and the 0 written for false gives false.
            _tmpCanCheckIn = _tmp_2 != 0;
            final Instant _tmpCheckOutTime;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCheckOutTime)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfCheckOutTime);
            }
            _tmpCheckOutTime = __reservationTypeConverters.toInstant(_tmp_3);
            final boolean _tmpCanCheckOut;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfCanCheckOut);
            _tmpCanCheckOut = _tmp_4 != 0;
            final String _tmpRoomNumber;
            if (_cursor.isNull(_cursorIndexOfRoomNumber)) {
              _tmpRoomNumber = null;
            } else {
              _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            }
            final String _tmpRoomDescription;
            if (_cursor.isNull(_cursorIndexOfRoomDescription)) {
              _tmpRoomDescription = null;
            } else {
              _tmpRoomDescription = _cursor.getString(_cursorIndexOfRoomDescription);
            }
            final AllatroReservationState _tmpState;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfState);
            }
            // A NULL state column is handed to the converter as null, so what a missing state
            // becomes is decided there.
            _tmpState = __reservationTypeConverters.toReservationState(_tmp_5);
            final AllatroCreditCardRequirement _tmpCreditCardRequirement;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfCreditCardRequirement)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfCreditCardRequirement);
            }
            _tmpCreditCardRequirement = __reservationTypeConverters.fromCreditCardRequirement(_tmp_6);
            final IdVerificationRequirement _tmpIdVerificationRequirement;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfIdVerification)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfIdVerification);
            }
            _tmpIdVerificationRequirement = __reservationTypeConverters.toIdVerificationRequirement(_tmp_7);
            final boolean _tmpIdVerified;
            final int _tmp_8;
            _tmp_8 = _cursor.getInt(_cursorIndexOfIdVerified);
            _tmpIdVerified = _tmp_8 != 0;
            final boolean _tmpIsLockPresent;
            final int _tmp_9;
            _tmp_9 = _cursor.getInt(_cursorIndexOfIsLockPresent);
            _tmpIsLockPresent = _tmp_9 != 0;
            final GuestEntity _tmpGuest;
            // A guest object is built when at least one of its three columns is non-null. A stored
            // guest whose three fields were all null therefore reads back as a null guest rather
            // than an empty one.
            if (!(_cursor.isNull(_cursorIndexOfGuestFirstName) && _cursor.isNull(_cursorIndexOfGuestLastName) && _cursor.isNull(_cursorIndexOfGuestEmail))) {
              final String _tmpFirstName;
              if (_cursor.isNull(_cursorIndexOfGuestFirstName)) {
                _tmpFirstName = null;
              } else {
                _tmpFirstName = _cursor.getString(_cursorIndexOfGuestFirstName);
              }
              final String _tmpLastName;
              if (_cursor.isNull(_cursorIndexOfGuestLastName)) {
                _tmpLastName = null;
              } else {
                _tmpLastName = _cursor.getString(_cursorIndexOfGuestLastName);
              }
              final String _tmpEmail;
              if (_cursor.isNull(_cursorIndexOfGuestEmail)) {
                _tmpEmail = null;
              } else {
                _tmpEmail = _cursor.getString(_cursorIndexOfGuestEmail);
              }
              _tmpGuest = new GuestEntity(_tmpFirstName,_tmpLastName,_tmpEmail);
            } else {
              _tmpGuest = null;
            }
            final HotelEntity _tmpHotel;
            // The hotel is null only when all thirteen of its columns are NULL. Since column 30 is
            // written as 0 or 1 for every present hotel, in practice only rows written with a null
            // hotel reach the null branch.
            if (!(_cursor.isNull(_cursorIndexOfHotelId) && _cursor.isNull(_cursorIndexOfHotelName) && _cursor.isNull(_cursorIndexOfHotelCity) && _cursor.isNull(_cursorIndexOfHotelTosUrl) && _cursor.isNull(_cursorIndexOfHotelPhone) && _cursor.isNull(_cursorIndexOfHotelPostalCode) && _cursor.isNull(_cursorIndexOfHotelProvince) && _cursor.isNull(_cursorIndexOfHotelAddress1) && _cursor.isNull(_cursorIndexOfHotelAddress2) && _cursor.isNull(_cursorIndexOfHotelCountry) && _cursor.isNull(_cursorIndexOfHotelTimeZone) && _cursor.isNull(_cursorIndexOfHotelCheckInTime) && _cursor.isNull(_cursorIndexOfHotelExpeditedCheckIn))) {
              final String _tmpId_1;
              if (_cursor.isNull(_cursorIndexOfHotelId)) {
                _tmpId_1 = null;
              } else {
                _tmpId_1 = _cursor.getString(_cursorIndexOfHotelId);
              }
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfHotelName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfHotelName);
              }
              final String _tmpCity;
              if (_cursor.isNull(_cursorIndexOfHotelCity)) {
                _tmpCity = null;
              } else {
                _tmpCity = _cursor.getString(_cursorIndexOfHotelCity);
              }
              final String _tmpTosUrl;
              if (_cursor.isNull(_cursorIndexOfHotelTosUrl)) {
                _tmpTosUrl = null;
              } else {
                _tmpTosUrl = _cursor.getString(_cursorIndexOfHotelTosUrl);
              }
              final String _tmpPhone;
              if (_cursor.isNull(_cursorIndexOfHotelPhone)) {
                _tmpPhone = null;
              } else {
                _tmpPhone = _cursor.getString(_cursorIndexOfHotelPhone);
              }
              final String _tmpPostalCode;
              if (_cursor.isNull(_cursorIndexOfHotelPostalCode)) {
                _tmpPostalCode = null;
              } else {
                _tmpPostalCode = _cursor.getString(_cursorIndexOfHotelPostalCode);
              }
              final String _tmpProvince;
              if (_cursor.isNull(_cursorIndexOfHotelProvince)) {
                _tmpProvince = null;
              } else {
                _tmpProvince = _cursor.getString(_cursorIndexOfHotelProvince);
              }
              final String _tmpAddress1;
              if (_cursor.isNull(_cursorIndexOfHotelAddress1)) {
                _tmpAddress1 = null;
              } else {
                _tmpAddress1 = _cursor.getString(_cursorIndexOfHotelAddress1);
              }
              final String _tmpAddress2;
              if (_cursor.isNull(_cursorIndexOfHotelAddress2)) {
                _tmpAddress2 = null;
              } else {
                _tmpAddress2 = _cursor.getString(_cursorIndexOfHotelAddress2);
              }
              final String _tmpCountry;
              if (_cursor.isNull(_cursorIndexOfHotelCountry)) {
                _tmpCountry = null;
              } else {
                _tmpCountry = _cursor.getString(_cursorIndexOfHotelCountry);
              }
              final String _tmpTimeZone;
              if (_cursor.isNull(_cursorIndexOfHotelTimeZone)) {
                _tmpTimeZone = null;
              } else {
                _tmpTimeZone = _cursor.getString(_cursorIndexOfHotelTimeZone);
              }
              final String _tmpCheckInTime_1;
              if (_cursor.isNull(_cursorIndexOfHotelCheckInTime)) {
                _tmpCheckInTime_1 = null;
              } else {
                _tmpCheckInTime_1 = _cursor.getString(_cursorIndexOfHotelCheckInTime);
              }
              final boolean _tmpExpeditedCheckInAllowed;
              final int _tmp_10;
              // Any nonzero value means expedited check-in is allowed; the adapters store only 1
              // or 0 here when a hotel is present.
              _tmp_10 = _cursor.getInt(_cursorIndexOfHotelExpeditedCheckIn);
              _tmpExpeditedCheckInAllowed = _tmp_10 != 0;
              _tmpHotel = new HotelEntity(_tmpId_1,_tmpName,_tmpCity,_tmpTosUrl,_tmpPhone,_tmpPostalCode,_tmpProvince,_tmpAddress1,_tmpAddress2,_tmpCountry,_tmpTimeZone,_tmpCheckInTime_1,_tmpExpeditedCheckInAllowed);
            } else {
              _tmpHotel = null;
            }
            final GeofenceEntity _tmpGeofence;
            // This is true whenever any of the three geofence columns is non-null. The adapters
            // write either all three or none, so for rows they wrote, this matches exactly whether
            // a geofence was stored.
            if (!(_cursor.isNull(_cursorIndexOfGeofenceLatitude) && _cursor.isNull(_cursorIndexOfGeofenceLongitude) && _cursor.isNull(_cursorIndexOfGeofenceRadiusM))) {
              final double _tmpLat;
              _tmpLat = _cursor.getDouble(_cursorIndexOfGeofenceLatitude);
              final double _tmpLon;
              _tmpLon = _cursor.getDouble(_cursorIndexOfGeofenceLongitude);
              final float _tmpRadiusM;
              // The radius was bound through bindDouble but is read back with getFloat, so it
              // comes back with float precision.
              _tmpRadiusM = _cursor.getFloat(_cursorIndexOfGeofenceRadiusM);
              _tmpGeofence = new GeofenceEntity(_tmpLat,_tmpLon,_tmpRadiusM);
            } else {
              _tmpGeofence = null;
            }
            // The constructor takes its arguments in a different order from the columns: guest,
            // hotel and geofence come before the credit-card and ID fields. Adding a column means
            // editing this call, both bind methods and the SQL strings.
            _item = new ReservationEntity(_tmpId,_tmpExternalId,_tmpKeyType,_tmpCheckInTime,_tmpCanCheckIn,_tmpCheckOutTime,_tmpCanCheckOut,_tmpRoomNumber,_tmpRoomDescription,_tmpState,_tmpGuest,_tmpHotel,_tmpGeofence,_tmpCreditCardRequirement,_tmpIdVerificationRequirement,_tmpIdVerified,_tmpIsLockPresent);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor in finally frees it even when a conversion or column lookup throws
          // part way through the rows.
          _cursor.close();
        }
      }

      // The pooled query is released when this callable is garbage collected, not after each run,
      // because the Single may be subscribed again and needs the same query each time.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Uses the same query and row mapping as getAll, but RxRoom.createFlowable emits once on
  // subscribe and then re-runs the callable and emits a fresh list each time Room reports a change
  // to the reservations table. The false argument means the query does not run inside a
  // transaction.
  @Override
  public Flowable<List<ReservationEntity>> observeAll() {
    final String _sql = "SELECT * FROM reservations";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table name array lists only reservations, so writes through insert, update, delete or
    // replaceAll trigger a new emission, while changes to other tables do not.
    return RxRoom.createFlowable(__db, false, new String[]{"reservations"}, new Callable<List<ReservationEntity>>() {
      @Override
      public List<ReservationEntity> call() throws Exception {
        // The cursor is reopened on every re-run, so each emitted list reflects the table at the
        // moment of that re-run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfExternalId = CursorUtil.getColumnIndexOrThrow(_cursor, "external_id");
          final int _cursorIndexOfKeyType = CursorUtil.getColumnIndexOrThrow(_cursor, "key_type");
          final int _cursorIndexOfCheckInTime = CursorUtil.getColumnIndexOrThrow(_cursor, "check_in_time");
          final int _cursorIndexOfCanCheckIn = CursorUtil.getColumnIndexOrThrow(_cursor, "can_check_in");
          final int _cursorIndexOfCheckOutTime = CursorUtil.getColumnIndexOrThrow(_cursor, "check_out_time");
          final int _cursorIndexOfCanCheckOut = CursorUtil.getColumnIndexOrThrow(_cursor, "can_check_out");
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "room_number");
          final int _cursorIndexOfRoomDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "room_description");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfCreditCardRequirement = CursorUtil.getColumnIndexOrThrow(_cursor, "credit_card_requirement");
          final int _cursorIndexOfIdVerification = CursorUtil.getColumnIndexOrThrow(_cursor, "id_verification");
          final int _cursorIndexOfIdVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "id_verified");
          final int _cursorIndexOfIsLockPresent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_lock_present");
          final int _cursorIndexOfGuestFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "guest_first_name");
          final int _cursorIndexOfGuestLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "guest_last_name");
          final int _cursorIndexOfGuestEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "guest_email");
          final int _cursorIndexOfHotelId = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_id");
          final int _cursorIndexOfHotelName = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_name");
          final int _cursorIndexOfHotelCity = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_city");
          final int _cursorIndexOfHotelTosUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_tos_url");
          final int _cursorIndexOfHotelPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_phone");
          final int _cursorIndexOfHotelPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_postal_code");
          final int _cursorIndexOfHotelProvince = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_province");
          final int _cursorIndexOfHotelAddress1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_address1");
          final int _cursorIndexOfHotelAddress2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_address2");
          final int _cursorIndexOfHotelCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_country");
          final int _cursorIndexOfHotelTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_timezone");
          final int _cursorIndexOfHotelCheckInTime = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_check_in_time");
          final int _cursorIndexOfHotelExpeditedCheckIn = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_expedited_check_in");
          final int _cursorIndexOfGeofenceLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "geofence_latitude");
          final int _cursorIndexOfGeofenceLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "geofence_longitude");
          final int _cursorIndexOfGeofenceRadiusM = CursorUtil.getColumnIndexOrThrow(_cursor, "geofence_radius_m");
          // A fresh list with new entity objects is built for every emission. Subscribers cannot
          // rely on object identity between two emissions, only on the field values.
          final List<ReservationEntity> _result = new ArrayList<ReservationEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ReservationEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpExternalId;
            if (_cursor.isNull(_cursorIndexOfExternalId)) {
              _tmpExternalId = null;
            } else {
              _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            }
            final AllatroReservationKeyType _tmpKeyType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfKeyType);
            // As in getAll, an unknown key_type string throws here. In a Flowable that ends the
            // stream with an error, not just one emission.
            _tmpKeyType = __allatroReservationKeyType_stringToEnum(_tmp);
            final Instant _tmpCheckInTime;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfCheckInTime)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfCheckInTime);
            }
            _tmpCheckInTime = __reservationTypeConverters.toInstant(_tmp_1);
            final boolean _tmpCanCheckIn;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfCanCheckIn);
            _tmpCanCheckIn = _tmp_2 != 0;
            final Instant _tmpCheckOutTime;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCheckOutTime)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfCheckOutTime);
            }
            _tmpCheckOutTime = __reservationTypeConverters.toInstant(_tmp_3);
            final boolean _tmpCanCheckOut;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfCanCheckOut);
            _tmpCanCheckOut = _tmp_4 != 0;
            final String _tmpRoomNumber;
            if (_cursor.isNull(_cursorIndexOfRoomNumber)) {
              _tmpRoomNumber = null;
            } else {
              _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            }
            final String _tmpRoomDescription;
            if (_cursor.isNull(_cursorIndexOfRoomDescription)) {
              _tmpRoomDescription = null;
            } else {
              _tmpRoomDescription = _cursor.getString(_cursorIndexOfRoomDescription);
            }
            final AllatroReservationState _tmpState;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfState);
            }
            _tmpState = __reservationTypeConverters.toReservationState(_tmp_5);
            final AllatroCreditCardRequirement _tmpCreditCardRequirement;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfCreditCardRequirement)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfCreditCardRequirement);
            }
            _tmpCreditCardRequirement = __reservationTypeConverters.fromCreditCardRequirement(_tmp_6);
            final IdVerificationRequirement _tmpIdVerificationRequirement;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfIdVerification)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfIdVerification);
            }
            _tmpIdVerificationRequirement = __reservationTypeConverters.toIdVerificationRequirement(_tmp_7);
            final boolean _tmpIdVerified;
            final int _tmp_8;
            _tmp_8 = _cursor.getInt(_cursorIndexOfIdVerified);
            _tmpIdVerified = _tmp_8 != 0;
            final boolean _tmpIsLockPresent;
            final int _tmp_9;
            _tmp_9 = _cursor.getInt(_cursorIndexOfIsLockPresent);
            _tmpIsLockPresent = _tmp_9 != 0;
            final GuestEntity _tmpGuest;
            // The same guest rule as in getAll applies: three NULL guest columns read back as a
            // null guest.
            if (!(_cursor.isNull(_cursorIndexOfGuestFirstName) && _cursor.isNull(_cursorIndexOfGuestLastName) && _cursor.isNull(_cursorIndexOfGuestEmail))) {
              final String _tmpFirstName;
              if (_cursor.isNull(_cursorIndexOfGuestFirstName)) {
                _tmpFirstName = null;
              } else {
                _tmpFirstName = _cursor.getString(_cursorIndexOfGuestFirstName);
              }
              final String _tmpLastName;
              if (_cursor.isNull(_cursorIndexOfGuestLastName)) {
                _tmpLastName = null;
              } else {
                _tmpLastName = _cursor.getString(_cursorIndexOfGuestLastName);
              }
              final String _tmpEmail;
              if (_cursor.isNull(_cursorIndexOfGuestEmail)) {
                _tmpEmail = null;
              } else {
                _tmpEmail = _cursor.getString(_cursorIndexOfGuestEmail);
              }
              _tmpGuest = new GuestEntity(_tmpFirstName,_tmpLastName,_tmpEmail);
            } else {
              _tmpGuest = null;
            }
            final HotelEntity _tmpHotel;
            // The same thirteen-column hotel test as in getAll; column 30 keeps a stored hotel
            // from reading back as null.
            if (!(_cursor.isNull(_cursorIndexOfHotelId) && _cursor.isNull(_cursorIndexOfHotelName) && _cursor.isNull(_cursorIndexOfHotelCity) && _cursor.isNull(_cursorIndexOfHotelTosUrl) && _cursor.isNull(_cursorIndexOfHotelPhone) && _cursor.isNull(_cursorIndexOfHotelPostalCode) && _cursor.isNull(_cursorIndexOfHotelProvince) && _cursor.isNull(_cursorIndexOfHotelAddress1) && _cursor.isNull(_cursorIndexOfHotelAddress2) && _cursor.isNull(_cursorIndexOfHotelCountry) && _cursor.isNull(_cursorIndexOfHotelTimeZone) && _cursor.isNull(_cursorIndexOfHotelCheckInTime) && _cursor.isNull(_cursorIndexOfHotelExpeditedCheckIn))) {
              final String _tmpId_1;
              if (_cursor.isNull(_cursorIndexOfHotelId)) {
                _tmpId_1 = null;
              } else {
                _tmpId_1 = _cursor.getString(_cursorIndexOfHotelId);
              }
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfHotelName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfHotelName);
              }
              final String _tmpCity;
              if (_cursor.isNull(_cursorIndexOfHotelCity)) {
                _tmpCity = null;
              } else {
                _tmpCity = _cursor.getString(_cursorIndexOfHotelCity);
              }
              final String _tmpTosUrl;
              if (_cursor.isNull(_cursorIndexOfHotelTosUrl)) {
                _tmpTosUrl = null;
              } else {
                _tmpTosUrl = _cursor.getString(_cursorIndexOfHotelTosUrl);
              }
              final String _tmpPhone;
              if (_cursor.isNull(_cursorIndexOfHotelPhone)) {
                _tmpPhone = null;
              } else {
                _tmpPhone = _cursor.getString(_cursorIndexOfHotelPhone);
              }
              final String _tmpPostalCode;
              if (_cursor.isNull(_cursorIndexOfHotelPostalCode)) {
                _tmpPostalCode = null;
              } else {
                _tmpPostalCode = _cursor.getString(_cursorIndexOfHotelPostalCode);
              }
              final String _tmpProvince;
              if (_cursor.isNull(_cursorIndexOfHotelProvince)) {
                _tmpProvince = null;
              } else {
                _tmpProvince = _cursor.getString(_cursorIndexOfHotelProvince);
              }
              final String _tmpAddress1;
              if (_cursor.isNull(_cursorIndexOfHotelAddress1)) {
                _tmpAddress1 = null;
              } else {
                _tmpAddress1 = _cursor.getString(_cursorIndexOfHotelAddress1);
              }
              final String _tmpAddress2;
              if (_cursor.isNull(_cursorIndexOfHotelAddress2)) {
                _tmpAddress2 = null;
              } else {
                _tmpAddress2 = _cursor.getString(_cursorIndexOfHotelAddress2);
              }
              final String _tmpCountry;
              if (_cursor.isNull(_cursorIndexOfHotelCountry)) {
                _tmpCountry = null;
              } else {
                _tmpCountry = _cursor.getString(_cursorIndexOfHotelCountry);
              }
              final String _tmpTimeZone;
              if (_cursor.isNull(_cursorIndexOfHotelTimeZone)) {
                _tmpTimeZone = null;
              } else {
                _tmpTimeZone = _cursor.getString(_cursorIndexOfHotelTimeZone);
              }
              final String _tmpCheckInTime_1;
              if (_cursor.isNull(_cursorIndexOfHotelCheckInTime)) {
                _tmpCheckInTime_1 = null;
              } else {
                _tmpCheckInTime_1 = _cursor.getString(_cursorIndexOfHotelCheckInTime);
              }
              final boolean _tmpExpeditedCheckInAllowed;
              final int _tmp_10;
              _tmp_10 = _cursor.getInt(_cursorIndexOfHotelExpeditedCheckIn);
              _tmpExpeditedCheckInAllowed = _tmp_10 != 0;
              _tmpHotel = new HotelEntity(_tmpId_1,_tmpName,_tmpCity,_tmpTosUrl,_tmpPhone,_tmpPostalCode,_tmpProvince,_tmpAddress1,_tmpAddress2,_tmpCountry,_tmpTimeZone,_tmpCheckInTime_1,_tmpExpeditedCheckInAllowed);
            } else {
              _tmpHotel = null;
            }
            final GeofenceEntity _tmpGeofence;
            // The same geofence test as getAll: if any of the three columns is non-null, a
            // GeofenceEntity is built.
            if (!(_cursor.isNull(_cursorIndexOfGeofenceLatitude) && _cursor.isNull(_cursorIndexOfGeofenceLongitude) && _cursor.isNull(_cursorIndexOfGeofenceRadiusM))) {
              final double _tmpLat;
              _tmpLat = _cursor.getDouble(_cursorIndexOfGeofenceLatitude);
              final double _tmpLon;
              _tmpLon = _cursor.getDouble(_cursorIndexOfGeofenceLongitude);
              final float _tmpRadiusM;
              _tmpRadiusM = _cursor.getFloat(_cursorIndexOfGeofenceRadiusM);
              _tmpGeofence = new GeofenceEntity(_tmpLat,_tmpLon,_tmpRadiusM);
            } else {
              _tmpGeofence = null;
            }
            // Uses the same constructor argument order as getAll; both readers and getById must be
            // updated together.
            _item = new ReservationEntity(_tmpId,_tmpExternalId,_tmpKeyType,_tmpCheckInTime,_tmpCanCheckIn,_tmpCheckOutTime,_tmpCanCheckOut,_tmpRoomNumber,_tmpRoomDescription,_tmpState,_tmpGuest,_tmpHotel,_tmpGeofence,_tmpCreditCardRequirement,_tmpIdVerificationRequirement,_tmpIdVerified,_tmpIsLockPresent);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Each re-run closes its own cursor, so a long-lived subscription does not pile up open
          // cursors.
          _cursor.close();
        }
      }

      // As in getAll, the pooled query lives as long as this callable, because every table change
      // re-runs it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The id is bound into the query once, here, when getById is called, and every subscription to
  // the returned Maybe reuses that binding. The lookup runs only when subscribed.
  @Override
  public Maybe<ReservationEntity> getById(final String reservationId) {
    final String _sql = "SELECT * FROM reservations WHERE id=?";
    // The argument count of 1 matches the single ? in the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, which matches no row, so the Maybe completes empty instead of failing.
    if (reservationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, reservationId);
    }
    // Maybe.fromCallable is used directly instead of an RxRoom helper. It emits the entity when
    // one is returned, completes empty when the callable returns null, and does not watch the
    // table for later changes.
    return Maybe.fromCallable(new Callable<ReservationEntity>() {
      @Override
      public ReservationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfExternalId = CursorUtil.getColumnIndexOrThrow(_cursor, "external_id");
          final int _cursorIndexOfKeyType = CursorUtil.getColumnIndexOrThrow(_cursor, "key_type");
          final int _cursorIndexOfCheckInTime = CursorUtil.getColumnIndexOrThrow(_cursor, "check_in_time");
          final int _cursorIndexOfCanCheckIn = CursorUtil.getColumnIndexOrThrow(_cursor, "can_check_in");
          final int _cursorIndexOfCheckOutTime = CursorUtil.getColumnIndexOrThrow(_cursor, "check_out_time");
          final int _cursorIndexOfCanCheckOut = CursorUtil.getColumnIndexOrThrow(_cursor, "can_check_out");
          final int _cursorIndexOfRoomNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "room_number");
          final int _cursorIndexOfRoomDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "room_description");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfCreditCardRequirement = CursorUtil.getColumnIndexOrThrow(_cursor, "credit_card_requirement");
          final int _cursorIndexOfIdVerification = CursorUtil.getColumnIndexOrThrow(_cursor, "id_verification");
          final int _cursorIndexOfIdVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "id_verified");
          final int _cursorIndexOfIsLockPresent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_lock_present");
          final int _cursorIndexOfGuestFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "guest_first_name");
          final int _cursorIndexOfGuestLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "guest_last_name");
          final int _cursorIndexOfGuestEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "guest_email");
          final int _cursorIndexOfHotelId = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_id");
          final int _cursorIndexOfHotelName = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_name");
          final int _cursorIndexOfHotelCity = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_city");
          final int _cursorIndexOfHotelTosUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_tos_url");
          final int _cursorIndexOfHotelPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_phone");
          final int _cursorIndexOfHotelPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_postal_code");
          final int _cursorIndexOfHotelProvince = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_province");
          final int _cursorIndexOfHotelAddress1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_address1");
          final int _cursorIndexOfHotelAddress2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_address2");
          final int _cursorIndexOfHotelCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_country");
          final int _cursorIndexOfHotelTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_timezone");
          final int _cursorIndexOfHotelCheckInTime = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_check_in_time");
          final int _cursorIndexOfHotelExpeditedCheckIn = CursorUtil.getColumnIndexOrThrow(_cursor, "hotel_expedited_check_in");
          final int _cursorIndexOfGeofenceLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "geofence_latitude");
          final int _cursorIndexOfGeofenceLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "geofence_longitude");
          final int _cursorIndexOfGeofenceRadiusM = CursorUtil.getColumnIndexOrThrow(_cursor, "geofence_radius_m");
          final ReservationEntity _result;
          // Only the first row is mapped. An empty cursor skips straight to the null result.
          if(_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpExternalId;
            if (_cursor.isNull(_cursorIndexOfExternalId)) {
              _tmpExternalId = null;
            } else {
              _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            }
            final AllatroReservationKeyType _tmpKeyType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfKeyType);
            _tmpKeyType = __allatroReservationKeyType_stringToEnum(_tmp);
            final Instant _tmpCheckInTime;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfCheckInTime)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfCheckInTime);
            }
            _tmpCheckInTime = __reservationTypeConverters.toInstant(_tmp_1);
            final boolean _tmpCanCheckIn;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfCanCheckIn);
            _tmpCanCheckIn = _tmp_2 != 0;
            final Instant _tmpCheckOutTime;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCheckOutTime)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfCheckOutTime);
            }
            _tmpCheckOutTime = __reservationTypeConverters.toInstant(_tmp_3);
            final boolean _tmpCanCheckOut;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfCanCheckOut);
            _tmpCanCheckOut = _tmp_4 != 0;
            final String _tmpRoomNumber;
            if (_cursor.isNull(_cursorIndexOfRoomNumber)) {
              _tmpRoomNumber = null;
            } else {
              _tmpRoomNumber = _cursor.getString(_cursorIndexOfRoomNumber);
            }
            final String _tmpRoomDescription;
            if (_cursor.isNull(_cursorIndexOfRoomDescription)) {
              _tmpRoomDescription = null;
            } else {
              _tmpRoomDescription = _cursor.getString(_cursorIndexOfRoomDescription);
            }
            final AllatroReservationState _tmpState;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfState);
            }
            // State is converted as in the list readers; a NULL column is passed to the converter
            // as null.
            _tmpState = __reservationTypeConverters.toReservationState(_tmp_5);
            final AllatroCreditCardRequirement _tmpCreditCardRequirement;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfCreditCardRequirement)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfCreditCardRequirement);
            }
            _tmpCreditCardRequirement = __reservationTypeConverters.fromCreditCardRequirement(_tmp_6);
            final IdVerificationRequirement _tmpIdVerificationRequirement;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfIdVerification)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfIdVerification);
            }
            _tmpIdVerificationRequirement = __reservationTypeConverters.toIdVerificationRequirement(_tmp_7);
            final boolean _tmpIdVerified;
            final int _tmp_8;
            _tmp_8 = _cursor.getInt(_cursorIndexOfIdVerified);
            _tmpIdVerified = _tmp_8 != 0;
            final boolean _tmpIsLockPresent;
            final int _tmp_9;
            _tmp_9 = _cursor.getInt(_cursorIndexOfIsLockPresent);
            _tmpIsLockPresent = _tmp_9 != 0;
            final GuestEntity _tmpGuest;
            if (!(_cursor.isNull(_cursorIndexOfGuestFirstName) && _cursor.isNull(_cursorIndexOfGuestLastName) && _cursor.isNull(_cursorIndexOfGuestEmail))) {
              final String _tmpFirstName;
              if (_cursor.isNull(_cursorIndexOfGuestFirstName)) {
                _tmpFirstName = null;
              } else {
                _tmpFirstName = _cursor.getString(_cursorIndexOfGuestFirstName);
              }
              final String _tmpLastName;
              if (_cursor.isNull(_cursorIndexOfGuestLastName)) {
                _tmpLastName = null;
              } else {
                _tmpLastName = _cursor.getString(_cursorIndexOfGuestLastName);
              }
              final String _tmpEmail;
              if (_cursor.isNull(_cursorIndexOfGuestEmail)) {
                _tmpEmail = null;
              } else {
                _tmpEmail = _cursor.getString(_cursorIndexOfGuestEmail);
              }
              _tmpGuest = new GuestEntity(_tmpFirstName,_tmpLastName,_tmpEmail);
            } else {
              _tmpGuest = null;
            }
            final HotelEntity _tmpHotel;
            if (!(_cursor.isNull(_cursorIndexOfHotelId) && _cursor.isNull(_cursorIndexOfHotelName) && _cursor.isNull(_cursorIndexOfHotelCity) && _cursor.isNull(_cursorIndexOfHotelTosUrl) && _cursor.isNull(_cursorIndexOfHotelPhone) && _cursor.isNull(_cursorIndexOfHotelPostalCode) && _cursor.isNull(_cursorIndexOfHotelProvince) && _cursor.isNull(_cursorIndexOfHotelAddress1) && _cursor.isNull(_cursorIndexOfHotelAddress2) && _cursor.isNull(_cursorIndexOfHotelCountry) && _cursor.isNull(_cursorIndexOfHotelTimeZone) && _cursor.isNull(_cursorIndexOfHotelCheckInTime) && _cursor.isNull(_cursorIndexOfHotelExpeditedCheckIn))) {
              final String _tmpId_1;
              if (_cursor.isNull(_cursorIndexOfHotelId)) {
                _tmpId_1 = null;
              } else {
                _tmpId_1 = _cursor.getString(_cursorIndexOfHotelId);
              }
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfHotelName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfHotelName);
              }
              final String _tmpCity;
              if (_cursor.isNull(_cursorIndexOfHotelCity)) {
                _tmpCity = null;
              } else {
                _tmpCity = _cursor.getString(_cursorIndexOfHotelCity);
              }
              final String _tmpTosUrl;
              if (_cursor.isNull(_cursorIndexOfHotelTosUrl)) {
                _tmpTosUrl = null;
              } else {
                _tmpTosUrl = _cursor.getString(_cursorIndexOfHotelTosUrl);
              }
              final String _tmpPhone;
              if (_cursor.isNull(_cursorIndexOfHotelPhone)) {
                _tmpPhone = null;
              } else {
                _tmpPhone = _cursor.getString(_cursorIndexOfHotelPhone);
              }
              final String _tmpPostalCode;
              if (_cursor.isNull(_cursorIndexOfHotelPostalCode)) {
                _tmpPostalCode = null;
              } else {
                _tmpPostalCode = _cursor.getString(_cursorIndexOfHotelPostalCode);
              }
              final String _tmpProvince;
              if (_cursor.isNull(_cursorIndexOfHotelProvince)) {
                _tmpProvince = null;
              } else {
                _tmpProvince = _cursor.getString(_cursorIndexOfHotelProvince);
              }
              final String _tmpAddress1;
              if (_cursor.isNull(_cursorIndexOfHotelAddress1)) {
                _tmpAddress1 = null;
              } else {
                _tmpAddress1 = _cursor.getString(_cursorIndexOfHotelAddress1);
              }
              final String _tmpAddress2;
              if (_cursor.isNull(_cursorIndexOfHotelAddress2)) {
                _tmpAddress2 = null;
              } else {
                _tmpAddress2 = _cursor.getString(_cursorIndexOfHotelAddress2);
              }
              final String _tmpCountry;
              if (_cursor.isNull(_cursorIndexOfHotelCountry)) {
                _tmpCountry = null;
              } else {
                _tmpCountry = _cursor.getString(_cursorIndexOfHotelCountry);
              }
              final String _tmpTimeZone;
              if (_cursor.isNull(_cursorIndexOfHotelTimeZone)) {
                _tmpTimeZone = null;
              } else {
                _tmpTimeZone = _cursor.getString(_cursorIndexOfHotelTimeZone);
              }
              final String _tmpCheckInTime_1;
              if (_cursor.isNull(_cursorIndexOfHotelCheckInTime)) {
                _tmpCheckInTime_1 = null;
              } else {
                _tmpCheckInTime_1 = _cursor.getString(_cursorIndexOfHotelCheckInTime);
              }
              final boolean _tmpExpeditedCheckInAllowed;
              final int _tmp_10;
              _tmp_10 = _cursor.getInt(_cursorIndexOfHotelExpeditedCheckIn);
              _tmpExpeditedCheckInAllowed = _tmp_10 != 0;
              _tmpHotel = new HotelEntity(_tmpId_1,_tmpName,_tmpCity,_tmpTosUrl,_tmpPhone,_tmpPostalCode,_tmpProvince,_tmpAddress1,_tmpAddress2,_tmpCountry,_tmpTimeZone,_tmpCheckInTime_1,_tmpExpeditedCheckInAllowed);
            } else {
              _tmpHotel = null;
            }
            final GeofenceEntity _tmpGeofence;
            if (!(_cursor.isNull(_cursorIndexOfGeofenceLatitude) && _cursor.isNull(_cursorIndexOfGeofenceLongitude) && _cursor.isNull(_cursorIndexOfGeofenceRadiusM))) {
              final double _tmpLat;
              _tmpLat = _cursor.getDouble(_cursorIndexOfGeofenceLatitude);
              final double _tmpLon;
              _tmpLon = _cursor.getDouble(_cursorIndexOfGeofenceLongitude);
              final float _tmpRadiusM;
              _tmpRadiusM = _cursor.getFloat(_cursorIndexOfGeofenceRadiusM);
              _tmpGeofence = new GeofenceEntity(_tmpLat,_tmpLon,_tmpRadiusM);
            } else {
              _tmpGeofence = null;
            }
            // The same constructor argument order as in the two list readers.
            _result = new ReservationEntity(_tmpId,_tmpExternalId,_tmpKeyType,_tmpCheckInTime,_tmpCanCheckIn,_tmpCheckOutTime,_tmpCanCheckOut,_tmpRoomNumber,_tmpRoomDescription,_tmpState,_tmpGuest,_tmpHotel,_tmpGeofence,_tmpCreditCardRequirement,_tmpIdVerificationRequirement,_tmpIdVerified,_tmpIsLockPresent);
          } else {
            // A null result turns into an empty Maybe, which is how callers learn that no
            // reservation has this id.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed in finally on both the found and the not-found path.
          _cursor.close();
        }
      }

      // Releasing the pooled query only on garbage collection keeps the bound id available for
      // every re-subscription.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The list is empty, so the database supplies no converter instances to this DAO; the
  // ReservationTypeConverters it uses is constructed in its own field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Enums are stored by their exact constant names. The strings here and in stringToEnum must stay
  // identical, or stored rows stop reading back. A new AllatroReservationKeyType constant needs a
  // case in both methods; otherwise writing it throws IllegalArgumentException.
  private String __allatroReservationKeyType_enumToString(
      final AllatroReservationKeyType _value) {
    // A null key type maps to null. The adapters already check for null before calling this, so
    // the check is a guard for any other caller.
    if (_value == null) {
      return null;
    }
    // A switch on an enum would throw NullPointerException for null, which is why the null check
    // must come first.
    switch (_value) {
      case NONE:
      return "NONE";
      case UNSUPPORTED:
      return "UNSUPPORTED";
      case ASSA_ABLOY:
      return "ASSA_ABLOY";
      case DORMAKABA:
      return "DORMAKABA";
      case SALTO:
      return "SALTO";
      case HAFELE:
      return "HAFELE";
      case MIWA:
      return "MIWA";
      case ONITY:
      return "ONITY";
      case OPEN_KEY:
      return "OPEN_KEY";
      // Any constant without a case lands here. Writing an entity with such a key type throws
      // inside bind, and the surrounding transaction rolls back.
      default:
      throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  private AllatroReservationKeyType __allatroReservationKeyType_stringToEnum(
      final String _value) {
    // Null maps to null, so a NULL key_type column reads back as a null key type.
    if (_value == null) {
      return null;
    }
    // Switching on a String compares with equals, so matching is case-sensitive; for example, the
    // text "none" would not match the "NONE" case and would throw.
    switch (_value) {
      case "NONE":
      return AllatroReservationKeyType.NONE;
      case "UNSUPPORTED":
      return AllatroReservationKeyType.UNSUPPORTED;
      case "ASSA_ABLOY":
      return AllatroReservationKeyType.ASSA_ABLOY;
      case "DORMAKABA":
      return AllatroReservationKeyType.DORMAKABA;
      case "SALTO":
      return AllatroReservationKeyType.SALTO;
      case "HAFELE":
      return AllatroReservationKeyType.HAFELE;
      case "MIWA":
      return AllatroReservationKeyType.MIWA;
      case "ONITY":
      return AllatroReservationKeyType.ONITY;
      case "OPEN_KEY":
      return AllatroReservationKeyType.OPEN_KEY;
      // Text outside the known names throws IllegalArgumentException. The exception fails the
      // Single, Flowable or Maybe that was reading the row, not just that one row.
      default:
      throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }
}
