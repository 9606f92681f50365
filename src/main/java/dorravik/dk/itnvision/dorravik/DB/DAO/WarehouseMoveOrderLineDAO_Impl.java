/*
 * Maps WarehouseMoveOrderLine objects to and from rows of the warehousemoveorderline table, using
 * the RoomDatabase passed to the constructor. insert binds each line's fifteen fields into an
 * INSERT OR REPLACE statement, all inside one transaction. Get() returns LiveData that reruns its
 * query whenever the table is invalidated. Get(String) and GetByProductNumber run the same LIKE
 * search once and return a plain list. All three reads map rows the same way: column indexes are
 * looked up by name, dates go through Converters.fromTimestamp, and integer flags become booleans.
 * Every read sorts by ScanOrder, then LocationOrder.
 */
package dorravik.dk.itnvision.dorravik.DB.DAO;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import dorravik.dk.itnvision.dorravik.DB.Converters;
import dorravik.dk.itnvision.dorravik.model.WarehouseMoveOrderLine;

@SuppressWarnings("unchecked")
public class WarehouseMoveOrderLineDAO_Impl implements WarehouseMoveOrderLineDAO {
  /**
   * Shared database handle used for transactions, one-shot queries and the invalidation tracker
   * that drives the LiveData read.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every insert call, so the INSERT statement text
   * and binding logic are defined in one place.
   */
  private final EntityInsertionAdapter __insertionAdapterOfWarehouseMoveOrderLine;

  public WarehouseMoveOrderLineDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The anonymous adapter supplies the SQL and the per-object binding; the adapter's
    // insert(Iterable) calls bind once for each element.
    this.__insertionAdapterOfWarehouseMoveOrderLine = new EntityInsertionAdapter<WarehouseMoveOrderLine>(__db) {
      @Override
      public String createQuery() {
        // Column order here fixes the placeholder numbers used in bind, so positions 1 to 15 must
        // stay in step with it. OR REPLACE makes SQLite delete any existing row that clashes on a
        // unique or primary key and then insert the new one, rather than failing.
        return "INSERT OR REPLACE INTO `WarehouseMoveOrderLine`(`lbn`,`ProductNo`,`ProductName`,`Var1`,`Var2`,`Batch`,`BatchExpiryDate`,`HasSN`,`HasBatch`,`LocationOrder`,`Qty`,`Location`,`Picked`,`ScanOrder`,`Warehouse`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WarehouseMoveOrderLine value) {
        // lbn is written and read back as a double.
        stmt.bindDouble(1, value.getLbn());
        // Nullable strings are checked first so a missing value is stored as SQL NULL instead of
        // being passed to bindString; the same pattern repeats for every String column.
        if (value.getProductNo() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProductNo());
        }
        if (value.getProductName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProductName());
        }
        if (value.getVar1() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVar1());
        }
        if (value.getVar2() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVar2());
        }
        if (value.getBatch() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBatch());
        }
        final Long _tmp;
        // The date is turned into a Long by Converters; when that result is null the column gets
        // NULL, otherwise the number is stored as an integer.
        _tmp = Converters.dateToTimestamp(value.getBatchExpiryDate());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        final int _tmp_1;
        // SQLite has no boolean type, so flags are stored as 1 or 0; reading back treats any
        // nonzero value as true.
        _tmp_1 = value.isHasSN() ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isHasBatch() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        // LocationOrder and ScanOrder are stored as integers because every read sorts on them.
        stmt.bindLong(10, value.getLocationOrder());
        // Qty and Picked go in as doubles, so fractional quantities such as 2.5 are kept as they
        // are.
        stmt.bindDouble(11, value.getQty());
        if (value.getLocation() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getLocation());
        }
        stmt.bindDouble(13, value.getPicked());
        stmt.bindLong(14, value.getScanOrder());
        if (value.getWarehouse() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getWarehouse());
        }
      }
    };
  }

  @Override
  public void insert(List<WarehouseMoveOrderLine> lines) {
    // Wrapping the batch in one transaction makes the whole list commit or fail together. For
    // example, with three lines where binding the second throws, setTransactionSuccessful is never
    // reached and none of the three are stored.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWarehouseMoveOrderLine.insert(lines);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so the transaction is closed even when an exception
      // escapes. Without a successful mark it rolls back.
      __db.endTransaction();
    }
  }

  /**
   * Returns observable results: observers get a fresh sorted list after any change to the table.
   */
  @Override
  public LiveData<List<WarehouseMoveOrderLine>> Get() {
    final String _sql = "SELECT * from warehousemoveorderline ORDER BY ScanOrder ASC , LocationOrder ASC";
    // The statement takes no arguments and lives as long as the LiveData, because compute reuses
    // it on every rerun; it is released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<WarehouseMoveOrderLine>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<WarehouseMoveOrderLine> compute() {
        // The observer is created and registered only on the first compute; later runs see a
        // non-null _observer and skip this step.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("warehousemoveorderline") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any invalidation of the table, such as an insert call, marks the data stale and
              // causes compute to run again, which pushes a new list to observers.
              invalidate();
            }
          };
          // The tracker holds the observer only weakly, so the _observer field is what keeps it
          // alive for as long as this LiveData object exists.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each compute runs a full query; no earlier result is reused.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Indexes are looked up by column name, not position, so the SELECT * column order does
          // not matter. getColumnIndexOrThrow throws IllegalArgumentException if a named column is
          // absent from the table.
          final int _cursorIndexOfLbn = _cursor.getColumnIndexOrThrow("lbn");
          final int _cursorIndexOfProductNo = _cursor.getColumnIndexOrThrow("ProductNo");
          final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("ProductName");
          final int _cursorIndexOfVar1 = _cursor.getColumnIndexOrThrow("Var1");
          final int _cursorIndexOfVar2 = _cursor.getColumnIndexOrThrow("Var2");
          final int _cursorIndexOfBatch = _cursor.getColumnIndexOrThrow("Batch");
          final int _cursorIndexOfBatchExpiryDate = _cursor.getColumnIndexOrThrow("BatchExpiryDate");
          final int _cursorIndexOfHasSN = _cursor.getColumnIndexOrThrow("HasSN");
          final int _cursorIndexOfHasBatch = _cursor.getColumnIndexOrThrow("HasBatch");
          final int _cursorIndexOfLocationOrder = _cursor.getColumnIndexOrThrow("LocationOrder");
          final int _cursorIndexOfQty = _cursor.getColumnIndexOrThrow("Qty");
          final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("Location");
          final int _cursorIndexOfPicked = _cursor.getColumnIndexOrThrow("Picked");
          final int _cursorIndexOfScanOrder = _cursor.getColumnIndexOrThrow("ScanOrder");
          final int _cursorIndexOfWarehouse = _cursor.getColumnIndexOrThrow("Warehouse");
          // The list is sized from the row count. An empty table yields an empty list, never null.
          final List<WarehouseMoveOrderLine> _result = new ArrayList<WarehouseMoveOrderLine>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext both advances and ends the loop
          // after the last row.
          while(_cursor.moveToNext()) {
            final WarehouseMoveOrderLine _item;
            _item = new WarehouseMoveOrderLine();
            final double _tmpLbn;
            _tmpLbn = _cursor.getDouble(_cursorIndexOfLbn);
            _item.setLbn(_tmpLbn);
            final String _tmpProductNo;
            // For a NULL column getString returns null, so nullable text fields carry NULL through
            // as null.
            _tmpProductNo = _cursor.getString(_cursorIndexOfProductNo);
            _item.setProductNo(_tmpProductNo);
            final String _tmpProductName;
            _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
            _item.setProductName(_tmpProductName);
            final String _tmpVar1;
            _tmpVar1 = _cursor.getString(_cursorIndexOfVar1);
            _item.setVar1(_tmpVar1);
            final String _tmpVar2;
            _tmpVar2 = _cursor.getString(_cursorIndexOfVar2);
            _item.setVar2(_tmpVar2);
            final String _tmpBatch;
            _tmpBatch = _cursor.getString(_cursorIndexOfBatch);
            _item.setBatch(_tmpBatch);
            final Long _tmp;
            // isNull is checked first because getLong has no way to report NULL. Without the
            // check, a missing expiry date would reach Converters as a number instead of null.
            if (_cursor.isNull(_cursorIndexOfBatchExpiryDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfBatchExpiryDate);
            }
            _item.setBatchExpiryDate(Converters.fromTimestamp(_tmp));
            final boolean _tmpHasSN;
            // Any nonzero stored value counts as true, so 1 and 2 both give true and only 0 gives
            // false.
            _tmpHasSN = _cursor.getInt(_cursorIndexOfHasSN) != 0;
            _item.setHasSN(_tmpHasSN);
            final boolean _tmpHasBatch;
            _tmpHasBatch = _cursor.getInt(_cursorIndexOfHasBatch) != 0;
            _item.setHasBatch(_tmpHasBatch);
            final int _tmpLocationOrder;
            _tmpLocationOrder = _cursor.getInt(_cursorIndexOfLocationOrder);
            _item.setLocationOrder(_tmpLocationOrder);
            final double _tmpQty;
            _tmpQty = _cursor.getDouble(_cursorIndexOfQty);
            _item.setQty(_tmpQty);
            final String _tmpLocation;
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
            _item.setLocation(_tmpLocation);
            final double _tmpPicked;
            _tmpPicked = _cursor.getDouble(_cursorIndexOfPicked);
            _item.setPicked(_tmpPicked);
            final int _tmpScanOrder;
            _tmpScanOrder = _cursor.getInt(_cursorIndexOfScanOrder);
            _item.setScanOrder(_tmpScanOrder);
            final String _tmpWarehouse;
            _tmpWarehouse = _cursor.getString(_cursorIndexOfWarehouse);
            _item.setWarehouse(_tmpWarehouse);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even when mapping throws. The statement is not released here
          // because later recomputes need it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled statement once this computation object is garbage-collected, because
        // compute may run many times before then.
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Runs the search synchronously on the calling thread and returns a list that does not update
   * when the table changes.
   */
  @Override
  public List<WarehouseMoveOrderLine> Get(String productnumber) {
    // Both placeholders get the same pattern, so a row matches if its ProductNo or its ProductName
    // is LIKE it. The caller supplies the wildcards: "%123%" matches ProductNo "A1234" or a name
    // containing "123", while "123" with no % only matches the whole value, ignoring ASCII case.
    final String _sql = "SELECT * from warehousemoveorderline WHERE ProductNo LIKE ? OR ProductName LIKE ?  ORDER BY ScanOrder ASC , LocationOrder ASC";
    // The statement is acquired with two argument slots, one for each LIKE.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // With a null argument both slots are bound to NULL. In SQLite, LIKE NULL is never true, so
    // the result is an empty list.
    if (productnumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, productnumber);
    }
    _argIndex = 2;
    if (productnumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, productnumber);
    }
    // This query runs straight away, with no transaction and no observer.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLbn = _cursor.getColumnIndexOrThrow("lbn");
      final int _cursorIndexOfProductNo = _cursor.getColumnIndexOrThrow("ProductNo");
      final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("ProductName");
      final int _cursorIndexOfVar1 = _cursor.getColumnIndexOrThrow("Var1");
      final int _cursorIndexOfVar2 = _cursor.getColumnIndexOrThrow("Var2");
      final int _cursorIndexOfBatch = _cursor.getColumnIndexOrThrow("Batch");
      final int _cursorIndexOfBatchExpiryDate = _cursor.getColumnIndexOrThrow("BatchExpiryDate");
      final int _cursorIndexOfHasSN = _cursor.getColumnIndexOrThrow("HasSN");
      final int _cursorIndexOfHasBatch = _cursor.getColumnIndexOrThrow("HasBatch");
      final int _cursorIndexOfLocationOrder = _cursor.getColumnIndexOrThrow("LocationOrder");
      final int _cursorIndexOfQty = _cursor.getColumnIndexOrThrow("Qty");
      final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("Location");
      final int _cursorIndexOfPicked = _cursor.getColumnIndexOrThrow("Picked");
      final int _cursorIndexOfScanOrder = _cursor.getColumnIndexOrThrow("ScanOrder");
      final int _cursorIndexOfWarehouse = _cursor.getColumnIndexOrThrow("Warehouse");
      // Sized from the row count; no matches give an empty list.
      final List<WarehouseMoveOrderLine> _result = new ArrayList<WarehouseMoveOrderLine>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WarehouseMoveOrderLine _item;
        _item = new WarehouseMoveOrderLine();
        final double _tmpLbn;
        _tmpLbn = _cursor.getDouble(_cursorIndexOfLbn);
        _item.setLbn(_tmpLbn);
        final String _tmpProductNo;
        _tmpProductNo = _cursor.getString(_cursorIndexOfProductNo);
        _item.setProductNo(_tmpProductNo);
        final String _tmpProductName;
        _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
        _item.setProductName(_tmpProductName);
        final String _tmpVar1;
        _tmpVar1 = _cursor.getString(_cursorIndexOfVar1);
        _item.setVar1(_tmpVar1);
        final String _tmpVar2;
        _tmpVar2 = _cursor.getString(_cursorIndexOfVar2);
        _item.setVar2(_tmpVar2);
        final String _tmpBatch;
        _tmpBatch = _cursor.getString(_cursorIndexOfBatch);
        _item.setBatch(_tmpBatch);
        final Long _tmp;
        // Same NULL check as in the LiveData read, so a missing expiry date stays null.
        if (_cursor.isNull(_cursorIndexOfBatchExpiryDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfBatchExpiryDate);
        }
        _item.setBatchExpiryDate(Converters.fromTimestamp(_tmp));
        final boolean _tmpHasSN;
        _tmpHasSN = _cursor.getInt(_cursorIndexOfHasSN) != 0;
        _item.setHasSN(_tmpHasSN);
        final boolean _tmpHasBatch;
        _tmpHasBatch = _cursor.getInt(_cursorIndexOfHasBatch) != 0;
        _item.setHasBatch(_tmpHasBatch);
        final int _tmpLocationOrder;
        _tmpLocationOrder = _cursor.getInt(_cursorIndexOfLocationOrder);
        _item.setLocationOrder(_tmpLocationOrder);
        final double _tmpQty;
        _tmpQty = _cursor.getDouble(_cursorIndexOfQty);
        _item.setQty(_tmpQty);
        final String _tmpLocation;
        _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
        _item.setLocation(_tmpLocation);
        final double _tmpPicked;
        _tmpPicked = _cursor.getDouble(_cursorIndexOfPicked);
        _item.setPicked(_tmpPicked);
        final int _tmpScanOrder;
        _tmpScanOrder = _cursor.getInt(_cursorIndexOfScanOrder);
        _item.setScanOrder(_tmpScanOrder);
        final String _tmpWarehouse;
        _tmpWarehouse = _cursor.getString(_cursorIndexOfWarehouse);
        _item.setWarehouse(_tmpWarehouse);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, and both happen on every
      // exit path, including exceptions.
      _cursor.close();
      // Unlike the LiveData read, the statement is released at once because this call never reuses
      // it.
      _statement.release();
    }
  }

  /**
   * Runs the same SQL with the same binding and mapping as Get(String), so both return equal lists
   * for the same argument.
   */
  @Override
  public List<WarehouseMoveOrderLine> GetByProductNumber(String productnumber) {
    final String _sql = "SELECT * from warehousemoveorderline WHERE ProductNo LIKE ? OR ProductName LIKE ?  ORDER BY ScanOrder ASC , LocationOrder ASC";
    // Two argument slots, both filled with productnumber below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null argument binds NULL to both slots, which matches no rows.
    if (productnumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, productnumber);
    }
    _argIndex = 2;
    if (productnumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, productnumber);
    }
    // Executed synchronously on the caller's thread.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLbn = _cursor.getColumnIndexOrThrow("lbn");
      final int _cursorIndexOfProductNo = _cursor.getColumnIndexOrThrow("ProductNo");
      final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("ProductName");
      final int _cursorIndexOfVar1 = _cursor.getColumnIndexOrThrow("Var1");
      final int _cursorIndexOfVar2 = _cursor.getColumnIndexOrThrow("Var2");
      final int _cursorIndexOfBatch = _cursor.getColumnIndexOrThrow("Batch");
      final int _cursorIndexOfBatchExpiryDate = _cursor.getColumnIndexOrThrow("BatchExpiryDate");
      final int _cursorIndexOfHasSN = _cursor.getColumnIndexOrThrow("HasSN");
      final int _cursorIndexOfHasBatch = _cursor.getColumnIndexOrThrow("HasBatch");
      final int _cursorIndexOfLocationOrder = _cursor.getColumnIndexOrThrow("LocationOrder");
      final int _cursorIndexOfQty = _cursor.getColumnIndexOrThrow("Qty");
      final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("Location");
      final int _cursorIndexOfPicked = _cursor.getColumnIndexOrThrow("Picked");
      final int _cursorIndexOfScanOrder = _cursor.getColumnIndexOrThrow("ScanOrder");
      final int _cursorIndexOfWarehouse = _cursor.getColumnIndexOrThrow("Warehouse");
      // An empty result gives an empty list rather than null.
      final List<WarehouseMoveOrderLine> _result = new ArrayList<WarehouseMoveOrderLine>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WarehouseMoveOrderLine _item;
        _item = new WarehouseMoveOrderLine();
        final double _tmpLbn;
        _tmpLbn = _cursor.getDouble(_cursorIndexOfLbn);
        _item.setLbn(_tmpLbn);
        final String _tmpProductNo;
        _tmpProductNo = _cursor.getString(_cursorIndexOfProductNo);
        _item.setProductNo(_tmpProductNo);
        final String _tmpProductName;
        _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
        _item.setProductName(_tmpProductName);
        final String _tmpVar1;
        _tmpVar1 = _cursor.getString(_cursorIndexOfVar1);
        _item.setVar1(_tmpVar1);
        final String _tmpVar2;
        _tmpVar2 = _cursor.getString(_cursorIndexOfVar2);
        _item.setVar2(_tmpVar2);
        final String _tmpBatch;
        _tmpBatch = _cursor.getString(_cursorIndexOfBatch);
        _item.setBatch(_tmpBatch);
        final Long _tmp;
        // NULL expiry dates are passed to Converters as null, not as a number.
        if (_cursor.isNull(_cursorIndexOfBatchExpiryDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfBatchExpiryDate);
        }
        _item.setBatchExpiryDate(Converters.fromTimestamp(_tmp));
        final boolean _tmpHasSN;
        // Nonzero means true, matching how insert stores flags as 1 or 0.
        _tmpHasSN = _cursor.getInt(_cursorIndexOfHasSN) != 0;
        _item.setHasSN(_tmpHasSN);
        final boolean _tmpHasBatch;
        _tmpHasBatch = _cursor.getInt(_cursorIndexOfHasBatch) != 0;
        _item.setHasBatch(_tmpHasBatch);
        final int _tmpLocationOrder;
        _tmpLocationOrder = _cursor.getInt(_cursorIndexOfLocationOrder);
        _item.setLocationOrder(_tmpLocationOrder);
        final double _tmpQty;
        _tmpQty = _cursor.getDouble(_cursorIndexOfQty);
        _item.setQty(_tmpQty);
        final String _tmpLocation;
        _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
        _item.setLocation(_tmpLocation);
        final double _tmpPicked;
        _tmpPicked = _cursor.getDouble(_cursorIndexOfPicked);
        _item.setPicked(_tmpPicked);
        final int _tmpScanOrder;
        _tmpScanOrder = _cursor.getInt(_cursorIndexOfScanOrder);
        _item.setScanOrder(_tmpScanOrder);
        final String _tmpWarehouse;
        _tmpWarehouse = _cursor.getString(_cursorIndexOfWarehouse);
        _item.setWarehouse(_tmpWarehouse);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing in finally frees the cursor even when a getColumnIndexOrThrow call throws.
      _cursor.close();
      // Returns the pooled statement after the cursor that used it has been closed.
      _statement.release();
    }
  }
}
