/*
 * Carries out RequestedInfoItemDao.insert. An EntityInsertionAdapter holds the INSERT statement
 * and binds a RequestedInfoItem's fields into it, and insert wraps that call in a transaction on
 * the owning database.
 */
package com.tornelia.icedroidplus.core.utility.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RequestedInfoItemDao_Impl implements RequestedInfoItemDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RequestedInfoItem> __insertionAdapterOfRequestedInfoItem;

  public RequestedInfoItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRequestedInfoItem = new EntityInsertionAdapter<RequestedInfoItem>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT fails the statement when the id already exists. Placeholders 1 to 5 follow this
        // column list, and bind must keep the same order.
        return "INSERT OR ABORT INTO `requested_info_items` (`id`,`storeName`,`receipt`,`requestDate`,`createdDate`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RequestedInfoItem value) {
        // A null id binds NULL, and AUTOINCREMENT turns that into the next free id.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.storeName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.storeName);
        }
        if (value.receipt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.receipt);
        }
        // Both dates are bound as epoch milliseconds through DateConverter.
        final long _tmp = DateConverter.dateToTimestamp(value.requestDate);
        stmt.bindLong(4, _tmp);
        final long _tmp_1 = DateConverter.dateToTimestamp(value.createdDate);
        stmt.bindLong(5, _tmp_1);
      }
    };
  }

  @Override
  public void insert(final RequestedInfoItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRequestedInfoItem.insert(item);
      // If this line is not reached, endTransaction rolls back, so a failed insert leaves no row
      // behind.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
