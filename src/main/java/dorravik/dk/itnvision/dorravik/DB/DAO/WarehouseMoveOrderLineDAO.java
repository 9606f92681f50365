package dorravik.dk.itnvision.dorravik.DB.DAO;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

import dorravik.dk.itnvision.dorravik.model.WarehouseMoveOrderLine;

/**
 * Data access for warehouse move order lines. Both search methods run the same query and return
 * lines sorted by scan order, then by location order.
 */
@Dao
public interface WarehouseMoveOrderLineDAO {

    //get warehouse movement orderlines whose product number or product name matches the pattern
    @Query("SELECT * from warehousemoveorderline WHERE ProductNo LIKE :productnumber OR ProductName LIKE :productnumber  ORDER BY ScanOrder ASC , LocationOrder ASC")
    List<WarehouseMoveOrderLine> GetByProductNumber(String productnumber);

    //get warehouse movement orderlines whose product number or product name matches the pattern
    @Query("SELECT * from warehousemoveorderline WHERE ProductNo LIKE :productnumber OR ProductName LIKE :productnumber  ORDER BY ScanOrder ASC , LocationOrder ASC")
    List<WarehouseMoveOrderLine> Get(String productnumber);


    //get warehouse movement orderlines
    @Query("SELECT * from warehousemoveorderline ORDER BY ScanOrder ASC , LocationOrder ASC")
    LiveData<List<WarehouseMoveOrderLine>> Get();

    //insert a list of orderlines, replacing existing ones
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<WarehouseMoveOrderLine> lines);



}
