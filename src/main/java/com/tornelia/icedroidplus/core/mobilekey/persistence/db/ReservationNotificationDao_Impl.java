/*
 * Implements the notification DAO against one RoomDatabase. The constructor builds one insertion
 * adapter and two reusable delete statements. Each method wraps its work in a Callable that runs
 * only when the returned stream is subscribed. Writes open a transaction and mark it successful
 * only after the statement returned. They always end it in finally, so a thrown error rolls the
 * write back and reaches the subscriber. Shared delete statements are acquired before each use and
 * released after it. The max query is built when the method is called and runs through RxRoom
 * inside a Single.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReservationNotificationDao_Impl implements ReservationNotificationDao {
  private final RoomDatabase __db;

  // One adapter serves every insert. It binds an entity into the INSERT text from createQuery.
  private final EntityInsertionAdapter<ReservationNotificationEntity> __insertionAdapterOfReservationNotificationEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public ReservationNotificationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The column order in the INSERT sets the bind positions below: 1 id, 2 affiliateId, 3
    // reservationId, 4 keyId, 5 notificationId.
    this.__insertionAdapterOfReservationNotificationEntity = new EntityInsertionAdapter<ReservationNotificationEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `reservations_notification` (`id`,`affiliateId`,`reservationId`,`keyId`,`notificationId`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReservationNotificationEntity value) {
        // Each nullable value binds SQL NULL when it is null. notificationId has no null branch
        // and is always bound as a number.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getAffiliateId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAffiliateId());
        }
        if (value.getReservationId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getReservationId());
        }
        if (value.getKeyId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getKeyId());
        }
        stmt.bindLong(5, value.getNotificationId());
      }
    };
    // Clears the whole table and takes no arguments, so nothing is bound before it runs.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM reservations_notification";
        return _query;
      }
    };
    // Its single ? is bound anew on every call of delete.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM reservations_notification WHERE reservationId = ?";
        return _query;
      }
    };
  }

  @Override
  public Completable insert(final ReservationNotificationEntity entity) {
    // Each subscription inserts once more, in its own transaction.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfReservationNotificationEntity.insert(entity);
          // Reached only if the insert returned. On an exception this line is skipped, and
          // endTransaction in finally rolls the insert back.
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable deleteAll() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The statement is taken before the transaction. It is given back in finally after
        // endTransaction, so it is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          // On an empty table this affects zero rows and still completes normally.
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

  @Override
  public Completable delete(final String reservationId) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        // Binding happens before the transaction starts. A null reservationId binds NULL, and
        // because "= NULL" is never true in SQL, no row is deleted.
        int _argIndex = 1;
        if (reservationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, reservationId);
        }
        __db.beginTransaction();
        try {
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

  @Override
  public Single<Integer> getMaxNotificationId() {
    final String _sql = "SELECT IFNULL(MAX(notificationId), 0) FROM reservations_notification";
    // Acquired once per call of getMaxNotificationId, with zero arguments. The Callable keeps it,
    // so every subscription to the returned Single runs the same query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // IFNULL makes the aggregate give exactly one non-null row, also on an empty table.
          final Integer _result;
          // Example: with notificationIds 3 and 7 stored, the row holds 7; with no rows it holds
          // 0. The else branch gives that same 0 if the cursor has no row at all.
          if(_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when reading it throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is released when the Callable is finalized, not after each run, because the
        // Single may be subscribed again.
        _statement.release();
      }
    });
  }

  // Empty, because the entity's columns are bound only as longs and strings.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
