/*
 * Implements ReservationMetaDao on Room's statement helpers. The constructor builds one insertion
 * adapter and two shared delete statements once, and every call reuses them. Each method returns a
 * Completable or Maybe whose database work runs only on subscription. The entity's nested card and
 * two attachments are flattened into twelve columns on insert and rebuilt on read. A null nested
 * part is written as all NULLs and read back as null. Uri values pass through
 * ReservationTypeConverters in both directions.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db;

import android.database.Cursor;
import android.net.Uri;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Completable;
import io.reactivex.Maybe;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReservationMetaDao_Impl implements ReservationMetaDao {
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement and binds one entity per call. A row that conflicts on a
  // unique key is replaced rather than causing a failure.
  private final EntityInsertionAdapter<ReservationMetaEntity> __insertionAdapterOfReservationMetaEntity;

  // One converter instance serves both the bind path and the read path.
  private final ReservationTypeConverters __reservationTypeConverters = new ReservationTypeConverters();

  // Acquired and released around each use. A concurrent call that finds the shared statement taken
  // gets its own statement.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ReservationMetaDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReservationMetaEntity = new EntityInsertionAdapter<ReservationMetaEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indices: 1 is the id, 2 the expedited flag, 3 to 8
        // the card, 9 and 10 the document, and 11 and 12 the selfie.
        return "INSERT OR REPLACE INTO `reservations_meta_info` (`reservationId`,`expedited_check_in`,`cc_token`,`cc_type`,`first_6_digits`,`last_4_digits`,`exp_month`,`exp_year`,`id_document_location`,`id_document_media_type`,`selfie_file_location`,`selfie_file_media_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReservationMetaEntity value) {
        // A null id is bound as NULL explicitly, because bindString rejects null.
        if (value.getReservationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getReservationId());
        }
        // The boolean is stored as 1 or 0.
        stmt.bindLong(2, value.getExpeditedCheckInAttempted() ? 1L : 0L);
        final ReservationCcInfo _tmpCcInfo = value.getCcInfo();
        // A null card writes NULL into all six card columns, and the reader turns that back into a
        // null card.
        if (_tmpCcInfo != null) {
          if (_tmpCcInfo.getCardToken() == null) {
            stmt.bindNull(3);
          } else {
            stmt.bindString(3, _tmpCcInfo.getCardToken());
          }
          if (_tmpCcInfo.getCardType() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindString(4, _tmpCcInfo.getCardType());
          }
          if (_tmpCcInfo.getFirst6Digits() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpCcInfo.getFirst6Digits());
          }
          if (_tmpCcInfo.getLast4Digits() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpCcInfo.getLast4Digits());
          }
          // Month and year are ints, so a present card always writes numbers into columns 7 and 8,
          // never NULL.
          stmt.bindLong(7, _tmpCcInfo.getExpirationMonth());
          stmt.bindLong(8, _tmpCcInfo.getExpirationYear());
        } else {
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
        }
        // Each attachment takes two adjacent slots, location at index and media type at index + 1.
        // So the document uses 9 and 10, and the selfie uses 11 and 12.
        bindAttachment(stmt, 9, value.getIdDocumentAttachment());
        bindAttachment(stmt, 11, value.getSelfieFileAttachment());
      }

      private void bindAttachment(SupportSQLiteStatement stmt, int index, ReservationCapturedIdAttachment _tmpAttachment) {
        if (_tmpAttachment != null) {
          // The converter turns the Uri into text, and a null result is bound as NULL.
          final String _tmp = __reservationTypeConverters.toUri(_tmpAttachment.getLocation());
          if (_tmp == null) {
            stmt.bindNull(index);
          } else {
            stmt.bindString(index, _tmp);
          }
          if (_tmpAttachment.getMediaType() == null) {
            stmt.bindNull(index + 1);
          } else {
            stmt.bindString(index + 1, _tmpAttachment.getMediaType());
          }
        } else {
          // A missing attachment leaves both its columns NULL, which readAttachment reads back as
          // a null attachment.
          stmt.bindNull(index);
          stmt.bindNull(index + 1);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM reservations_meta_info WHERE reservationId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM reservations_meta_info";
        return _query;
      }
    };
  }

  @Override
  public Completable insert(final ReservationMetaEntity entity) {
    // Nothing touches the database until the Completable is subscribed. The insert then runs in
    // its own transaction on the subscribing thread.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfReservationMetaEntity.insert(entity);
          // Reached only when the insert did not throw. endTransaction in finally commits in that
          // case, and otherwise rolls back while the exception fails the Completable.
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable delete(final String reservationId) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The id is bound anew on each subscription, after the statement is acquired.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        if (reservationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, reservationId);
        }
        __db.beginTransaction();
        try {
          // Deleting an id with no row still completes normally, because the affected row count is
          // not checked.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          // The statement is released even when the delete throws, so the next call can acquire it
          // again.
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    });
  }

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

  @Override
  public Maybe<ReservationMetaEntity> getReservationMetaInfo(final String reservationId) {
    final String _sql = "SELECT * FROM reservations_meta_info WHERE reservationId = ?";
    // The query and its argument are bound when getReservationMetaInfo is called, not on
    // subscription. The returned Maybe always asks for that same id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (reservationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, reservationId);
    }
    return Maybe.fromCallable(new Callable<ReservationMetaEntity>() {
      @Override
      public ReservationMetaEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are located by name, so SELECT * works whatever the table's column order is. A
          // missing column throws, which fails the Maybe.
          final int _cursorIndexOfReservationId = CursorUtil.getColumnIndexOrThrow(_cursor, "reservationId");
          final int _cursorIndexOfExpeditedCheckInAttempted = CursorUtil.getColumnIndexOrThrow(_cursor, "expedited_check_in");
          final int _cursorIndexOfCardToken = CursorUtil.getColumnIndexOrThrow(_cursor, "cc_token");
          final int _cursorIndexOfCardType = CursorUtil.getColumnIndexOrThrow(_cursor, "cc_type");
          final int _cursorIndexOfFirst6Digits = CursorUtil.getColumnIndexOrThrow(_cursor, "first_6_digits");
          final int _cursorIndexOfLast4Digits = CursorUtil.getColumnIndexOrThrow(_cursor, "last_4_digits");
          final int _cursorIndexOfExpirationMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "exp_month");
          final int _cursorIndexOfExpirationYear = CursorUtil.getColumnIndexOrThrow(_cursor, "exp_year");
          final int _cursorIndexOfIdDocumentLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "id_document_location");
          final int _cursorIndexOfIdDocumentMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "id_document_media_type");
          final int _cursorIndexOfSelfieFileLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "selfie_file_location");
          final int _cursorIndexOfSelfieFileMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "selfie_file_media_type");
          final ReservationMetaEntity _result;
          // Only the first row is read. With no row the result is null, which Maybe.fromCallable
          // turns into an empty completion.
          if(_cursor.moveToFirst()) {
            final String _tmpReservationId;
            if (_cursor.isNull(_cursorIndexOfReservationId)) {
              _tmpReservationId = null;
            } else {
              _tmpReservationId = _cursor.getString(_cursorIndexOfReservationId);
            }
            final boolean _tmpExpeditedCheckInAttempted;
            // Any non-zero stored value reads as true.
            _tmpExpeditedCheckInAttempted = _cursor.getInt(_cursorIndexOfExpeditedCheckInAttempted) != 0;
            // An embedded part whose columns are all NULL reads back as null.
            final ReservationCcInfo _tmpCcInfo;
            if (! (_cursor.isNull(_cursorIndexOfCardToken) && _cursor.isNull(_cursorIndexOfCardType) && _cursor.isNull(_cursorIndexOfFirst6Digits) && _cursor.isNull(_cursorIndexOfLast4Digits) && _cursor.isNull(_cursorIndexOfExpirationMonth) && _cursor.isNull(_cursorIndexOfExpirationYear))) {
              // If at least one card column holds a value, the card is rebuilt from all six
              // columns.
              _tmpCcInfo = new ReservationCcInfo(_cursor.getString(_cursorIndexOfCardToken), _cursor.getString(_cursorIndexOfCardType), _cursor.getString(_cursorIndexOfFirst6Digits), _cursor.getString(_cursorIndexOfLast4Digits), _cursor.getInt(_cursorIndexOfExpirationMonth), _cursor.getInt(_cursorIndexOfExpirationYear));
            } else {
              _tmpCcInfo = null;
            }
            final ReservationCapturedIdAttachment _tmpIdDocumentAttachment = readAttachment(_cursor, _cursorIndexOfIdDocumentLocation, _cursorIndexOfIdDocumentMediaType);
            final ReservationCapturedIdAttachment _tmpSelfieFileAttachment = readAttachment(_cursor, _cursorIndexOfSelfieFileLocation, _cursorIndexOfSelfieFileMediaType);
            // Example: a row whose card columns are all NULL and which has only the selfie pair
            // set gives an entity with a null card, a null document and a selfie attachment.
            _result = new ReservationMetaEntity(_tmpReservationId,_tmpExpeditedCheckInAttempted,_tmpCcInfo,_tmpIdDocumentAttachment,_tmpSelfieFileAttachment);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed on both paths, including when a column lookup throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query goes back to Room's pool only when this callable is finalized, so it stays
        // bound for every subscription of the returned Maybe.
        _statement.release();
      }
    });
  }

  private ReservationCapturedIdAttachment readAttachment(Cursor _cursor, int _cursorIndexOfLocation, int _cursorIndexOfMediaType) {
    // An attachment counts as absent only when both its columns are NULL; one set column is enough
    // to build it.
    if (_cursor.isNull(_cursorIndexOfLocation) && _cursor.isNull(_cursorIndexOfMediaType)) {
      return null;
    }
    // A NULL location is handed to the converter as null rather than read as a string.
    final Uri _tmpLocation = __reservationTypeConverters.fromUri(_cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation));
    return new ReservationCapturedIdAttachment(_tmpLocation, _cursor.getString(_cursorIndexOfMediaType));
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
