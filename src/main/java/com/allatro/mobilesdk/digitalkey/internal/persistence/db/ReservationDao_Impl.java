/*
 * Runs ReservationDao against SQLite. The insert and both deletes use statements prepared in the
 * constructor and then reused, while each read takes a pooled query. Every write runs in its own
 * transaction, and lockType is stored as text through a private Converters instance in both
 * directions. getReservationById maps the first matching row to a ReservationEntity, or returns
 * null.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReservationDao_Impl implements ReservationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ReservationEntity> __insertionAdapterOfReservationEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  // Because this instance is private, this DAO needs no converter from the builder; see
  // getRequiredConverters.
  private final Converters __converters = new Converters();

  public ReservationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReservationEntity = new EntityInsertionAdapter<ReservationEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ReservationEntity` (`reservationId`,`externalReservationId`,`locationId`,`lockType`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReservationEntity value) {
        // Placeholders are 1-based and follow the INSERT's column order: reservationId binds to 1
        // and lockType to 4. bindString rejects null, which is why each value is checked first.
        if (value.getReservationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getReservationId());
        }
        if (value.getExternalReservationId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getExternalReservationId());
        }
        if (value.getLocationId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLocationId());
        }
        // Converters first turns lockType into text; if the converter returns null, NULL is bound.
        final String _tmp = __converters.lockTypeToString(value.getLockType());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
      }
    };
    // The statement is compiled once and shared. acquire and release bracket each use, so two
    // calls at the same time get separate statements.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ReservationEntity WHERE reservationId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ReservationEntity";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final ReservationEntity... reservations) {
    // Throws if this thread carries a suspending Room transaction that it is not actually inside,
    // so this blocking call cannot run outside that transaction.
    __db.assertNotSuspendingTransaction();
    // One transaction covers the whole vararg: inserting three reservations stores all three, or
    // none if one fails, and an existing reservationId is replaced.
    __db.beginTransaction();
    try {
      __insertionAdapterOfReservationEntity.insert(reservations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final String reservationId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before binding and released in finally, so the next deleteById can
    // reuse it even after a failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    if (reservationId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, reservationId);
    }
    // An id with no matching row deletes nothing and does not throw.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // Deletes every reservation row and leaves the key and lock tables untouched.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public ReservationEntity getReservationById(final String reservationId) {
    final String _sql = "SELECT * FROM ReservationEntity WHERE reservationId = ?";
    // A pooled query sized for one argument, returned to the pool in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (reservationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, reservationId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name before the row is read; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfReservationId = CursorUtil.getColumnIndexOrThrow(_cursor, "reservationId");
      final int _cursorIndexOfExternalReservationId = CursorUtil.getColumnIndexOrThrow(_cursor, "externalReservationId");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
      final int _cursorIndexOfLockType = CursorUtil.getColumnIndexOrThrow(_cursor, "lockType");
      final ReservationEntity _result;
      // Only the first row is read; because reservationId is the primary key, at most one row can
      // match.
      if(_cursor.moveToFirst()) {
        final String _tmpReservationId;
        if (_cursor.isNull(_cursorIndexOfReservationId)) {
          _tmpReservationId = null;
        } else {
          _tmpReservationId = _cursor.getString(_cursorIndexOfReservationId);
        }
        final String _tmpExternalReservationId;
        if (_cursor.isNull(_cursorIndexOfExternalReservationId)) {
          _tmpExternalReservationId = null;
        } else {
          _tmpExternalReservationId = _cursor.getString(_cursorIndexOfExternalReservationId);
        }
        final String _tmpLocationId;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocationId = null;
        } else {
          _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
        }
        final AllatroLockType _tmpLockType;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfLockType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfLockType);
        }
        // This reverses lockTypeToString from the insert binding. The two must stay in step, or a
        // read returns a different type than the one written.
        _tmpLockType = __converters.stringToLockType(_tmp);
        _result = new ReservationEntity(_tmpReservationId,_tmpExternalReservationId,_tmpLocationId,_tmpLockType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // MobileSdkDatabase_Impl.getRequiredTypeConverters asks for this list; it is empty because this
  // DAO makes its own Converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
