/*
 * Implements BlacklistKeyDao on SQLite through the Room runtime. An insertion adapter and a shared
 * DELETE statement are built once per instance, and the lookup binds its parameter and maps the
 * row by column name. Writes run in a transaction that is committed only if
 * setTransactionSuccessful is reached, so an exception rolls the write back. The lookup returns
 * null when no row matches.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BlacklistKeyDao_Impl implements BlacklistKeyDao {
  // Every statement and transaction goes through this database.
  private final RoomDatabase __db;

  // Prepared once and reused; its SQL replaces any existing row with the same reservationId, which
  // is the primary key.
  private final EntityInsertionAdapter<BlacklistKeyEntity> __insertionAdapterOfBlacklistKeyEntity;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public BlacklistKeyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBlacklistKeyEntity = new EntityInsertionAdapter<BlacklistKeyEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `BlacklistKeyEntity` (`reservationId`,`blacklistDate`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BlacklistKeyEntity value) {
        // Placeholder 1 takes reservationId and placeholder 2 takes blacklistDate, in the order of
        // the column list in the INSERT.
        if (value.getReservationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getReservationId());
        }
        if (value.getBlacklistDate() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBlacklistDate());
        }
      }
    };
    // Acquired and released around each use; while one caller holds the shared statement, a
    // concurrent acquire gets a new one instead of reusing it.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BlacklistKeyEntity";
        return _query;
      }
    };
  }

  @Override
  public void insert(final BlacklistKeyEntity entity) {
    // Throws if called inside a suspending Room transaction, which this blocking call cannot join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBlacklistKeyEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran; an exception from insert
      // skips that call and rolls back.
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released in finally, after the transaction ends, so it returns for reuse
      // even when the delete fails.
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public BlacklistKeyEntity getByReservationId(final String reservationId) {
    final String _sql = "SELECT * FROM BlacklistKeyEntity WHERE reservationId = ?";
    // Takes a pooled query object with one bind slot, which must be released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (reservationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, reservationId);
    }
    __db.assertNotSuspendingTransaction();
    // Queried without copying the cursor and with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the column order of SELECT * does not matter; a missing
      // column throws.
      final int _cursorIndexOfReservationId = CursorUtil.getColumnIndexOrThrow(_cursor, "reservationId");
      final int _cursorIndexOfBlacklistDate = CursorUtil.getColumnIndexOrThrow(_cursor, "blacklistDate");
      final BlacklistKeyEntity _result;
      // Only the first row is read; since reservationId is the primary key, at most one row can
      // match.
      if(_cursor.moveToFirst()) {
        final String _tmpReservationId;
        if (_cursor.isNull(_cursorIndexOfReservationId)) {
          _tmpReservationId = null;
        } else {
          _tmpReservationId = _cursor.getString(_cursorIndexOfReservationId);
        }
        final String _tmpBlacklistDate;
        if (_cursor.isNull(_cursorIndexOfBlacklistDate)) {
          _tmpBlacklistDate = null;
        } else {
          _tmpBlacklistDate = _cursor.getString(_cursorIndexOfBlacklistDate);
        }
        _result = new BlacklistKeyEntity(_tmpReservationId,_tmpBlacklistDate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are both returned in finally, even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because both columns are plain strings.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
