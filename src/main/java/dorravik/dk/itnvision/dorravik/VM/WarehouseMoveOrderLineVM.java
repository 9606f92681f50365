/*
 * Exposes warehouse move order lines to the UI as an AndroidViewModel that outlives configuration
 * changes. Every call is passed on to WarehouseMoveOrderLineRepository, so inserts and deletes are
 * asynchronous and reads come back as the repository's LiveData.
 */
package dorravik.dk.itnvision.dorravik.VM;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.support.annotation.NonNull;

import java.util.List;

import dorravik.dk.itnvision.dorravik.DB.REPS.WarehouseMoveOrderLineRepository;
import dorravik.dk.itnvision.dorravik.model.WarehouseMoveOrderLine;

public class WarehouseMoveOrderLineVM extends AndroidViewModel {

    private Application application;
    private WarehouseMoveOrderLineRepository repository;
    private MediatorLiveData<List<WarehouseMoveOrderLine>> warehouseMoveOrderLine;

    public WarehouseMoveOrderLineVM(@NonNull Application application) {
        super(application);
        this.application = application;

        // The repository is built once per ViewModel and shared by every call below.
        repository = new WarehouseMoveOrderLineRepository(application);
        warehouseMoveOrderLine = new MediatorLiveData<>();
        warehouseMoveOrderLine.setValue(null);
    }

    public void insert(List<WarehouseMoveOrderLine> warehouseMoveOrderLines) {
        // Returns before the lines are stored, because the repository writes them on its disk I/O
        // executor.
        repository.Insert(warehouseMoveOrderLines);
    }

    /**
     * Removes the lines of an earlier order; queued before the next insert.
     */
    public void deleteAll() {
        repository.DeleteAll();
    }

    public LiveData<List<WarehouseMoveOrderLine>> getLines() {
        // Each call returns the repository's LiveData from the DAO. Observers see the lines update
        // as the table changes.
        return repository.Get();
    }

}
