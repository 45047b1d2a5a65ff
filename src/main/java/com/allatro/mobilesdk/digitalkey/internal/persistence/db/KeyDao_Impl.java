/*
 * Stores and reads digital-key records and their locks in two SQLite tables through Room's runtime
 * helpers. Each write runs inside a database transaction. Batch inserts replace rows that clash on
 * a key. Deletes go through prepared statements that are borrowed and returned around each call.
 * findByReservationId reads a key row, then loads its locks with a second, batched IN query into
 * per-reservation lists before building the result. hasEntityForReservationId exposes a presence
 * check as a Flowable that re-runs whenever the KeyEntity table changes.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class KeyDao_Impl implements KeyDao {
  // Database that every adapter, shared statement and query in this class runs against.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<KeyEntity> __insertionAdapterOfKeyEntity;

  private final EntityInsertionAdapter<LockEntity> __insertionAdapterOfLockEntity;

  private final EntityDeletionOrUpdateAdapter<KeyEntity> __deletionAdapterOfKeyEntity;

  private final EntityDeletionOrUpdateAdapter<LockEntity> __deletionAdapterOfLockEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteKeysByReservationId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLocksByReservationId;

  private final SharedSQLiteStatement __preparedStmtOfClearKeys;

  private final SharedSQLiteStatement __preparedStmtOfClearLocks;

  // Maps AllatroLockType to and from the text stored in the lockType column, in both the lock
  // insert binding and the lock relation loader.
  private final Converters __converters = new Converters();

  public KeyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfKeyEntity = new EntityInsertionAdapter<KeyEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means inserting a row that clashes with an existing unique or primary key
        // deletes the old row and writes the new one, instead of failing.
        return "INSERT OR REPLACE INTO `KeyEntity` (`reservationId`,`keyId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyEntity value) {
        if (value.getReservationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getReservationId());
        }
        if (value.getKeyId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getKeyId());
        }
      }
    };
    this.__insertionAdapterOfLockEntity = new EntityInsertionAdapter<LockEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `LockEntity` (`reservationId`,`lockName`,`lockType`,`isCommonArea`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LockEntity value) {
        if (value.getReservationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getReservationId());
        }
        if (value.getLockName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLockName());
        }
        // A null string from the converter is stored as SQL NULL, so lockType can be NULL in the
        // table.
        final String _tmp = __converters.lockTypeToString(value.getLockType());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        // SQLite has no boolean type, so the flag is stored as 1 or 0; the relation loader turns
        // it back with a non-zero test.
        final int _tmp_1 = value.isCommonArea() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
      }
    };
    this.__deletionAdapterOfKeyEntity = new EntityDeletionOrUpdateAdapter<KeyEntity>(__db) {
      @Override
      public String createQuery() {
        // Keys are matched on reservationId alone, so deleting one KeyEntity removes every key row
        // that shares its reservationId.
        return "DELETE FROM `KeyEntity` WHERE `reservationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyEntity value) {
        if (value.getReservationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getReservationId());
        }
      }
    };
    this.__deletionAdapterOfLockEntity = new EntityDeletionOrUpdateAdapter<LockEntity>(__db) {
      @Override
      public String createQuery() {
        // Locks are matched on the pair of reservationId and lockName, so only that one lock of
        // the reservation is removed.
        return "DELETE FROM `LockEntity` WHERE `reservationId` = ? AND `lockName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LockEntity value) {
        if (value.getReservationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getReservationId());
        }
        if (value.getLockName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLockName());
        }
      }
    };
    // The four shared statements are compiled once and reused; callers acquire one, bind it, run
    // it, and must release it afterwards.
    this.__preparedStmtOfDeleteKeysByReservationId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM KeyEntity WHERE reservationId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLocksByReservationId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM LockEntity WHERE reservationId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearKeys = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM KeyEntity";
        return _query;
      }
    };
    this.__preparedStmtOfClearLocks = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM LockEntity";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final KeyEntity... keys) {
    // Blocks use from inside a coroutine-suspending transaction. All given keys are inserted in
    // one transaction, so a failure part-way commits none of them.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfKeyEntity.insert(keys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final LockEntity... locks) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLockEntity.insert(locks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteKey(final KeyEntity... key) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete statement once for each entity passed; an empty array
      // deletes nothing but still commits an empty transaction.
      __deletionAdapterOfKeyEntity.handleMultiple(key);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLock(final LockEntity... key) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLockEntity.handleMultiple(key);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByReservationId(final String reservationId) {
    // Runs the interface's default body inside one transaction. Any DAO calls it makes open nested
    // transactions, so the whole sequence commits or rolls back as one unit. Unlike the
    // single-statement methods, there is no suspending-transaction check here.
    __db.beginTransaction();
    try {
      KeyDao.DefaultImpls.deleteByReservationId(KeyDao_Impl.this, reservationId);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void replaceLocks(final String reservationId, final LockEntity... locks) {
    // The default body for replacing locks runs under this outer transaction, so readers never see
    // the reservation between its old and new set of locks.
    __db.beginTransaction();
    try {
      KeyDao.DefaultImpls.replaceLocks(KeyDao_Impl.this, reservationId, locks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    // Wrapping the default clear in a transaction makes the emptying of both tables atomic when it
    // goes through this DAO's clear methods.
    __db.beginTransaction();
    try {
      KeyDao.DefaultImpls.clear(KeyDao_Impl.this);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteKeysByReservationId(final String reservationId) {
    __db.assertNotSuspendingTransaction();
    // The argument is bound before the transaction begins. A null reservationId binds NULL, and
    // `reservationId = NULL` matches no row in SQL, so the call deletes nothing.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteKeysByReservationId.acquire();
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
    } finally {
      __db.endTransaction();
      // Release follows endTransaction in the finally block so the shared statement is returned
      // for reuse even when the delete throws.
      __preparedStmtOfDeleteKeysByReservationId.release(_stmt);
    }
  }

  @Override
  public void deleteLocksByReservationId(final String reservationId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLocksByReservationId.acquire();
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
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLocksByReservationId.release(_stmt);
    }
  }

  @Override
  public void clearKeys() {
    __db.assertNotSuspendingTransaction();
    // No arguments are bound; the statement deletes every row in KeyEntity.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearKeys.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearKeys.release(_stmt);
    }
  }

  @Override
  public void clearLocks() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearLocks.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearLocks.release(_stmt);
    }
  }

  @Override
  public KeyWithLocks findByReservationId(final String reservationId) {
    // Only the first matching row becomes the result. Any further rows still have their locks
    // loaded, which are then discarded.
    final String _sql = "SELECT * FROM KeyEntity WHERE reservationId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (reservationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, reservationId);
    }
    __db.assertNotSuspendingTransaction();
    // The key query and the lock query both run in one transaction, so the locks read belong to
    // the same snapshot as the key row.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfReservationId = CursorUtil.getColumnIndexOrThrow(_cursor, "reservationId");
        final int _cursorIndexOfKeyId = CursorUtil.getColumnIndexOrThrow(_cursor, "keyId");
        final ArrayMap<String, ArrayList<LockEntity>> _collectionLocks = new ArrayMap<String, ArrayList<LockEntity>>();
        // First pass: collects each distinct reservationId from the key rows as a map entry
        // holding an empty list. For example, one row with "R1" gives {R1: []}.
        while (_cursor.moveToNext()) {
          final String _tmpKey = _cursor.getString(_cursorIndexOfReservationId);
          ArrayList<LockEntity> _tmpLocksCollection = _collectionLocks.get(_tmpKey);
          if (_tmpLocksCollection == null) {
            _tmpLocksCollection = new ArrayList<LockEntity>();
            _collectionLocks.put(_tmpKey, _tmpLocksCollection);
          }
        }
        // Rewinds to before the first row so the cursor can be read again after the lock query has
        // filled the lists.
        _cursor.moveToPosition(-1);
        // Fills each list in the map in place with the LockEntity rows whose reservationId matches
        // its key.
        __fetchRelationshiplockAscomAllatroMobilesdkDigitalkeyInternalPersistenceDbLockEntity(_collectionLocks);
        final KeyWithLocks _result;
        // With no matching key row the method returns null instead of an empty KeyWithLocks.
        if(_cursor.moveToFirst()) {
          final KeyEntity _tmpKey_1;
          // The KeyEntity is left null only when both of its columns are NULL; a row with just one
          // NULL column still builds an entity.
          if (!(_cursor.isNull(_cursorIndexOfReservationId) && _cursor.isNull(_cursorIndexOfKeyId))) {
            final String _tmpReservationId;
            if (_cursor.isNull(_cursorIndexOfReservationId)) {
              _tmpReservationId = null;
            } else {
              _tmpReservationId = _cursor.getString(_cursorIndexOfReservationId);
            }
            final String _tmpKeyId;
            if (_cursor.isNull(_cursorIndexOfKeyId)) {
              _tmpKeyId = null;
            } else {
              _tmpKeyId = _cursor.getString(_cursorIndexOfKeyId);
            }
            _tmpKey_1 = new KeyEntity(_tmpReservationId,_tmpKeyId);
          }  else  {
            _tmpKey_1 = null;
          }
          final ArrayList<LockEntity> _tmpLocksCollection_1;
          final String _tmpKey_2 = _cursor.getString(_cursorIndexOfReservationId);
          _tmpLocksCollection_1 = _collectionLocks.get(_tmpKey_2);
          // Falls back to an empty list, so the locks in the result are never null even when no
          // list was found for the key.
          final ArrayList<LockEntity> _tmpLocksCollection_2 = _tmpLocksCollection_1 == null ?  new ArrayList<LockEntity>() : _tmpLocksCollection_1;
          _result = new KeyWithLocks(_tmpKey_1,_tmpLocksCollection_2);
        }  else  {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flowable<Boolean> hasEntityForReservationId(final String reservationId) {
    // EXISTS yields 1 or 0 in one row, which the callable maps to true or false.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM KeyEntity WHERE reservationId = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (reservationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, reservationId);
    }
    // Subscribers get a fresh value each time Room marks the KeyEntity table as changed. The false
    // argument means the query runs outside a transaction.
    return RxRoom.createFlowable(__db, false, new String[]{"KeyEntity"}, new Callable<Boolean>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            // A NULL or missing value gives null; otherwise any non-zero integer counts as true.
            _result = _tmp == null ? null : _tmp != 0;
          }  else  {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  // Returns an empty list because the Converters used here is created directly in a field, not
  // supplied from outside.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Loads LockEntity rows for all reservationIds in the map's key set and appends each row to the
  // list stored under its reservationId. The lists belong to the caller, so nothing is returned.
  private void __fetchRelationshiplockAscomAllatroMobilesdkDigitalkeyInternalPersistenceDbLockEntity(
      final ArrayMap<String, ArrayList<LockEntity>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // An empty key set would produce `IN ()`, so the method returns before building any SQL.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Split large key sets into batches that stay within SQLite's bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // The sub-maps hold the same list objects as the outer map, so rows added in a batch land in
      // the caller's lists. For example, with a limit of 999, a map of 2,000 keys runs as batches
      // of 999, 999 and 2.
      ArrayMap<String, ArrayList<LockEntity>> _tmpInnerMap = new ArrayMap<String, ArrayList<LockEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshiplockAscomAllatroMobilesdkDigitalkeyInternalPersistenceDbLockEntity(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<LockEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the final partial batch; when the size is an exact multiple of the limit, the loop
      // has already sent everything.
      if(_tmpIndex > 0) {
        __fetchRelationshiplockAscomAllatroMobilesdkDigitalkeyInternalPersistenceDbLockEntity(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `reservationId`,`lockName`,`lockType`,`isCommonArea` FROM `LockEntity` WHERE `reservationId` IN (");
    final int _inputSize = __mapKeySet.size();
    // Adds one `?` per key, comma-separated, so the count of placeholders equals the number of
    // bound arguments. Three keys give `IN (?,?,?)`.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      // A null key is bound as NULL. Since `IN` never matches NULL in SQL, that entry's list stays
      // empty.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "reservationId");
      // If the result set lacks a reservationId column, rows cannot be matched to lists, so the
      // loader returns with every list left as it was.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfReservationId = CursorUtil.getColumnIndexOrThrow(_cursor, "reservationId");
      final int _cursorIndexOfLockName = CursorUtil.getColumnIndexOrThrow(_cursor, "lockName");
      final int _cursorIndexOfLockType = CursorUtil.getColumnIndexOrThrow(_cursor, "lockType");
      final int _cursorIndexOfIsCommonArea = CursorUtil.getColumnIndexOrThrow(_cursor, "isCommonArea");
      while(_cursor.moveToNext()) {
        final String _tmpKey = _cursor.getString(_itemKeyIndex);
        final ArrayList<LockEntity> _tmpRelation = _map.get(_tmpKey);
        // Rows whose reservationId has no entry in this map are skipped. A row is added only to
        // the list for its exact key.
        if (_tmpRelation != null) {
          final LockEntity _item_1;
          final String _tmpReservationId;
          if (_cursor.isNull(_cursorIndexOfReservationId)) {
            _tmpReservationId = null;
          } else {
            _tmpReservationId = _cursor.getString(_cursorIndexOfReservationId);
          }
          final String _tmpLockName;
          if (_cursor.isNull(_cursorIndexOfLockName)) {
            _tmpLockName = null;
          } else {
            _tmpLockName = _cursor.getString(_cursorIndexOfLockName);
          }
          final AllatroLockType _tmpLockType;
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfLockType)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfLockType);
          }
          // A NULL lockType column reaches the converter as null, and whatever the converter
          // returns is stored on the entity unchanged.
          _tmpLockType = __converters.stringToLockType(_tmp);
          final boolean _tmpIsCommonArea;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsCommonArea);
          // Reverses the 1/0 encoding used by the insert adapter, so any non-zero value reads as
          // true.
          _tmpIsCommonArea = _tmp_1 != 0;
          _item_1 = new LockEntity(_tmpReservationId,_tmpLockName,_tmpLockType,_tmpIsCommonArea);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
