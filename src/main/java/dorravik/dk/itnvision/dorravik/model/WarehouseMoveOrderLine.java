/*
 * Room entity for one line of a warehouse move order, holding a product number and name, two
 * variant strings, batch data, a quantity and a picked amount, a warehouse and location, and two
 * ordering ints. Room maps the private fields through their getters and setters, and the double
 * lbn serves as the primary key.
 */
package dorravik.dk.itnvision.dorravik.model;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.util.Date;

/**
 * With no tableName given, Room names the table after the class, WarehouseMoveOrderLine.
 */
@Entity
public class WarehouseMoveOrderLine {

    private String ProductNo;
    private String ProductName;
    private String Var1;
    private String Var2;
    private String Batch;
    /**
     * The key is a double without autoGenerate, so lbn must be set before a row is inserted, and
     * two lines with equal lbn values cannot be stored as separate rows; it is 0 until setLbn
     * runs.
     */
    @PrimaryKey
    private double lbn;
    /**
     * Picked and Qty are both doubles, so fractional amounts are allowed, and this class does not
     * tie one value to the other.
     */
    private double Picked;
    public int getScanOrder() {
        return ScanOrder;
    }

    public void setScanOrder(int scanOrder) {
        ScanOrder = scanOrder;
    }

    /**
     * ScanOrder, like LocationOrder, is a plain int that stays 0 until its setter is called.
     */
    private int ScanOrder;

    public double getPicked() {
        return Picked;
    }

    public void setPicked(double picked) {
        Picked = picked;
    }

    public double getLbn() {
        return lbn;
    }

    public void setLbn(double lbn) {
        this.lbn = lbn;
    }

    /**
     * BatchExpiryDate is a java.util.Date and stays null on a line until setBatchExpiryDate is
     * called.
     */
    private Date BatchExpiryDate;
    private boolean HasSN;
    private boolean HasBatch;
    private int LocationOrder;
    private double Qty;
    private String Warehouse;
    private String Location;

    public String getProductNo() {
        return ProductNo;
    }

    public void setProductNo(String productNo) {
        ProductNo = productNo;
    }

    public String getProductName() {
        return ProductName;
    }

    public void setProductName(String productName) {
        ProductName = productName;
    }

    public String getVar1() {
        return Var1;
    }

    public void setVar1(String var1) {
        Var1 = var1;
    }

    public String getVar2() {
        return Var2;
    }

    public void setVar2(String var2) {
        Var2 = var2;
    }

    public String getBatch() {
        return Batch;
    }

    public void setBatch(String batch) {
        Batch = batch;
    }

    public Date getBatchExpiryDate() {
        return BatchExpiryDate;
    }

    public void setBatchExpiryDate(Date batchExpiryDate) {
        BatchExpiryDate = batchExpiryDate;
    }

    public boolean isHasSN() {
        return HasSN;
    }

    public void setHasSN(boolean hasSN) {
        HasSN = hasSN;
    }

    public boolean isHasBatch() {
        return HasBatch;
    }

    public void setHasBatch(boolean hasBatch) {
        HasBatch = hasBatch;
    }

    public int getLocationOrder() {
        return LocationOrder;
    }

    public void setLocationOrder(int locationOrder) {
        LocationOrder = locationOrder;
    }

    public double getQty() {
        return Qty;
    }

    public void setQty(double qty) {
        Qty = qty;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getWarehouse() {
        return Warehouse;
    }

    public void setWarehouse(String warehouse) {
        Warehouse = warehouse;
    }
}
