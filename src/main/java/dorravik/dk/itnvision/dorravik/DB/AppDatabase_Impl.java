/*
 * Room database backed by a single table, WarehouseMoveOrderLine, whose primary key is the REAL
 * column lbn. createOpenHelper wraps a RoomOpenHelper delegate that creates the table and Room's
 * master table, passes create and open events to registered callbacks, and checks after a
 * migration that the real schema matches the expected one. The helper itself comes from the
 * configured factory. The invalidation tracker watches the same table, clearAllTables empties it,
 * and warehouseMoveOrderLineDao lazily builds one shared DAO.
 */
package dorravik.dk.itnvision.dorravik.DB;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

import dorravik.dk.itnvision.dorravik.DB.DAO.WarehouseMoveOrderLineDAO;
import dorravik.dk.itnvision.dorravik.DB.DAO.WarehouseMoveOrderLineDAO_Impl;

@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  private volatile WarehouseMoveOrderLineDAO _warehouseMoveOrderLineDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 is the schema version; the two trailing strings are identity hashes that
    // RoomOpenHelper compares with room_master_table on open to detect schema changes.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WarehouseMoveOrderLine` (`lbn` REAL NOT NULL, `ProductNo` TEXT, `ProductName` TEXT, `Var1` TEXT, `Var2` TEXT, `Batch` TEXT, `BatchExpiryDate` INTEGER, `HasSN` INTEGER NOT NULL, `HasBatch` INTEGER NOT NULL, `LocationOrder` INTEGER NOT NULL, `Qty` REAL NOT NULL, `Location` TEXT, `Picked` REAL NOT NULL, `ScanOrder` INTEGER NOT NULL, `Warehouse` TEXT, PRIMARY KEY(`lbn`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This keeps a single row holding the schema identity hash, which is overwritten each time
        // the tables are created.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"92ffe2dc1d46cd751c8e64b0c92f48ea\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the entity table is dropped; room_master_table stays.
        _db.execSQL("DROP TABLE IF EXISTS `WarehouseMoveOrderLine`");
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
        // The database is stored before the invalidation tracker is set up and before callbacks
        // run, so both work on this open connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsWarehouseMoveOrderLine = new HashMap<String, TableInfo.Column>(15);
        // The last argument is the column's position in the primary key (1 for lbn, 0 for every
        // other column), and the boolean marks NOT NULL.
        _columnsWarehouseMoveOrderLine.put("lbn", new TableInfo.Column("lbn", "REAL", true, 1));
        _columnsWarehouseMoveOrderLine.put("ProductNo", new TableInfo.Column("ProductNo", "TEXT", false, 0));
        _columnsWarehouseMoveOrderLine.put("ProductName", new TableInfo.Column("ProductName", "TEXT", false, 0));
        _columnsWarehouseMoveOrderLine.put("Var1", new TableInfo.Column("Var1", "TEXT", false, 0));
        _columnsWarehouseMoveOrderLine.put("Var2", new TableInfo.Column("Var2", "TEXT", false, 0));
        _columnsWarehouseMoveOrderLine.put("Batch", new TableInfo.Column("Batch", "TEXT", false, 0));
        _columnsWarehouseMoveOrderLine.put("BatchExpiryDate", new TableInfo.Column("BatchExpiryDate", "INTEGER", false, 0));
        _columnsWarehouseMoveOrderLine.put("HasSN", new TableInfo.Column("HasSN", "INTEGER", true, 0));
        _columnsWarehouseMoveOrderLine.put("HasBatch", new TableInfo.Column("HasBatch", "INTEGER", true, 0));
        _columnsWarehouseMoveOrderLine.put("LocationOrder", new TableInfo.Column("LocationOrder", "INTEGER", true, 0));
        _columnsWarehouseMoveOrderLine.put("Qty", new TableInfo.Column("Qty", "REAL", true, 0));
        _columnsWarehouseMoveOrderLine.put("Location", new TableInfo.Column("Location", "TEXT", false, 0));
        _columnsWarehouseMoveOrderLine.put("Picked", new TableInfo.Column("Picked", "REAL", true, 0));
        _columnsWarehouseMoveOrderLine.put("ScanOrder", new TableInfo.Column("ScanOrder", "INTEGER", true, 0));
        _columnsWarehouseMoveOrderLine.put("Warehouse", new TableInfo.Column("Warehouse", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWarehouseMoveOrderLine = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWarehouseMoveOrderLine = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWarehouseMoveOrderLine = new TableInfo("WarehouseMoveOrderLine", _columnsWarehouseMoveOrderLine, _foreignKeysWarehouseMoveOrderLine, _indicesWarehouseMoveOrderLine);
        final TableInfo _existingWarehouseMoveOrderLine = TableInfo.read(_db, "WarehouseMoveOrderLine");
        // Any difference in column names, types, nullability, key positions, foreign keys or
        // indices stops the open and reports the expected and found schemas.
        if (! _infoWarehouseMoveOrderLine.equals(_existingWarehouseMoveOrderLine)) {
          throw new IllegalStateException("Migration didn't properly handle WarehouseMoveOrderLine(dorravik.dk.itnvision.dorravik.model.WarehouseMoveOrderLine).\n"
                  + " Expected:\n" + _infoWarehouseMoveOrderLine + "\n"
                  + " Found:\n" + _existingWarehouseMoveOrderLine);
        }
      }
    }, "92ffe2dc1d46cd751c8e64b0c92f48ea", "6b82233ae30fc928fa4949af0c668b56");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "WarehouseMoveOrderLine");
  }

  @Override
  public void clearAllTables() {
    // This throws on the main thread, because the delete, checkpoint and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `WarehouseMoveOrderLine`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the transaction ends, so WAL content is written into the main
      // file before VACUUM.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public WarehouseMoveOrderLineDAO warehouseMoveOrderLineDao() {
    // Double-checked locking: the volatile field lets later calls skip the lock, and the second
    // null check inside synchronized stops two threads from each building a DAO.
    if (_warehouseMoveOrderLineDAO != null) {
      return _warehouseMoveOrderLineDAO;
    } else {
      synchronized(this) {
        if(_warehouseMoveOrderLineDAO == null) {
          _warehouseMoveOrderLineDAO = new WarehouseMoveOrderLineDAO_Impl(this);
        }
        return _warehouseMoveOrderLineDAO;
      }
    }
  }
}
