package dorravik.dk.itnvision.dorravik.DB.DAO;

import android.arch.lifecycle.LiveData;

import java.util.List;

import dorravik.dk.itnvision.dorravik.model.WarehouseMoveOrderLine;

/**
 * Data access for warehouse move order lines. Both search methods run the same query and return
 * lines sorted by scan order, then by location order.
 */
public interface WarehouseMoveOrderLineDAO {

    //get warehouse movement orderlines whose product number or product name matches the pattern
    List<WarehouseMoveOrderLine> GetByProductNumber(String productnumber);

    //get warehouse movement orderlines whose product number or product name matches the pattern
    List<WarehouseMoveOrderLine> Get(String productnumber);


    //get warehouse movement orderlines
    LiveData<List<WarehouseMoveOrderLine>> Get();

    //insert a list of orderlines, replacing existing ones
    void insert(List<WarehouseMoveOrderLine> lines);



}
