/*
 * Keeps warehouse move order lines in the Room-backed AppDatabase and gives callers one entry
 * point for them. Writes (inserting lines and clearing) are handed to the application's disk I/O
 * executor and return at once, before any row is touched. Reads go straight to the DAO: one
 * returns LiveData that follows the table, and the other runs on the caller's thread and returns a
 * plain list.
 */
package dorravik.dk.itnvision.dorravik.DB.REPS;

import android.app.Application;
import android.arch.lifecycle.LiveData;

import java.util.List;

import dorravik.dk.itnvision.dorravik.DB.AppDatabase;
import dorravik.dk.itnvision.dorravik.DB.DAO.WarehouseMoveOrderLineDAO;
import dorravik.dk.itnvision.dorravik.DORRAVIKApplication;
import dorravik.dk.itnvision.dorravik.model.WarehouseMoveOrderLine;

public class WarehouseMoveOrderLineRepository {

    /**
     * Room database singleton for the application; DeleteAll calls clearAllTables on it directly.
     */
    private final AppDatabase db;
    private WarehouseMoveOrderLineDAO warehouseMoveOrderLineDao;
    private DORRAVIKApplication application;

    public WarehouseMoveOrderLineRepository(Application application) {
        db = AppDatabase.getInstance(application);
        // The cast throws ClassCastException unless the Application passed in is a
        // DORRAVIKApplication. The executors come from that subclass.
        this.application = (DORRAVIKApplication) application;
        warehouseMoveOrderLineDao = db.warehouseMoveOrderLineDao();
    }

    /**
     * Returns before the rows are written, because the DAO insert runs later on the disk I/O
     * thread. The caller must not change the list after calling.
     */
    public void Insert(final List<WarehouseMoveOrderLine> warehouseMoveOrderLines) {
        application.getAppExecutors().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                warehouseMoveOrderLineDao.insert(warehouseMoveOrderLines);
            }
        });
    }

    /**
     * Empties the table on the disk I/O executor, so an Insert queued after it runs on an empty
     * table.
     */
    public void DeleteAll() {
        application.getAppExecutors().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                db.clearAllTables();
            }
        });
    }

    /**
     * Fetches the DAO from db on each call instead of using the cached field. The DAO returns the
     * same lines either way.
     */
    public LiveData<List<WarehouseMoveOrderLine>> Get() {
        return db.warehouseMoveOrderLineDao().Get();
    }

    /**
     * No executor is used here, so the query runs on whatever thread calls this and blocks that
     * thread until rows return.
     */
    public List<WarehouseMoveOrderLine> Get(String productNumber) {
        return db.warehouseMoveOrderLineDao().Get(productNumber);
    }
}
