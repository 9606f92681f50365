/*
 * Collects what is known about one scanned barcode: the raw text, flags for the kind of code,
 * ColliIn, ColliOut and PalleCount doubles, batch and expiry text, quantity, product number and
 * name, two variance values, three long ids and a location. It implements Serializable, and its
 * fields are only Strings and primitives. Every member is a plain field or accessor, so booleans
 * start false, numbers 0 and Strings null until set.
 */
package dorravik.dk.itnvision.dorravik.model;

import java.io.Serializable;

public class ScannedBarcodeData implements Serializable {
    private String barcode;

    /**
     * The kind flags are independent booleans; no setter clears the others, so more than one can
     * be true at once.
     */
    private boolean isGS1Code;
    private boolean isColliCode;
    private boolean isPalleCode;
    private boolean isProductCode;
    private boolean isVariance;
    private boolean hasBatch; // if ProductCode has a batch it is true
    private boolean hasVariance; // if ProductCode has a variance it is true

    /**
     * Plain doubles: an unset count reads as 0.0, so a zero is not proof that the barcode carried
     * a count.
     */
    private double ColliIn;
    private double ColliOut;
    private double PalleCount;
    private String batch;
    /**
     * The expiry is stored as text; no parsing or format check happens here.
     */
    private String batchExpiryDate;
    /**
     * qty is a double, so fractional quantities are kept as given.
     */
    private double qty;
    private String productNumber;
    private String productName;
    /**
     * varianceOne and varianceTwo are free strings; nothing here checks that they match the
     * product.
     */
    private String varianceOne;
    private String varianceTwo;

    /**
     * The three ids are longs defaulting to 0 until set, so an unset id reads as 0.
     */
    private long productID;
    private long productReceivingPlanID;
    private long productPickedID;

    private String location;

    /**
     * location may be null; the getter does not substitute an empty string.
     */
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * Boolean getters keep the field's is-prefix, so isGS1Code reads the isGS1Code field and
     * setGS1Code writes it.
     */
    public boolean isGS1Code() {
        return isGS1Code;
    }

    public void setGS1Code(boolean GS1Code) {
        isGS1Code = GS1Code;
    }

    public boolean isColliCode() {
        return isColliCode;
    }

    public void setColliCode(boolean colliCode) {
        isColliCode = colliCode;
    }

    public boolean isPalleCode() {
        return isPalleCode;
    }

    public void setPalleCode(boolean palleCode) {
        isPalleCode = palleCode;
    }

    public boolean isProductCode() {
        return isProductCode;
    }

    public void setProductCode(boolean productCode) {
        isProductCode = productCode;
    }

    /**
     * isVariance and setVariance use the isVariance field; isHasVariance and setHasVariance use
     * the separate hasVariance field.
     */
    public boolean isVariance() {
        return isVariance;
    }

    public void setVariance(boolean variance) {
        isVariance = variance;
    }

    public boolean isHasBatch() {
        return hasBatch;
    }

    public void setHasBatch(boolean hasBatch) {
        this.hasBatch = hasBatch;
    }

    public boolean isHasVariance() {
        return hasVariance;
    }

    public void setHasVariance(boolean hasVariance) {
        this.hasVariance = hasVariance;
    }


    public double getColliIn() {
        return ColliIn;
    }

    public void setColliIn(double colliIn) {
        ColliIn = colliIn;
    }

    public double getColliOut() {
        return ColliOut;
    }

    public void setColliOut(double colliOut) {
        ColliOut = colliOut;
    }

    public double getPalleCount() {
        return PalleCount;
    }

    public void setPalleCount(double palleCount) {
        PalleCount = palleCount;
    }




    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getBatchExpiryDate() {
        return batchExpiryDate;
    }

    public void setBatchExpiryDate(String batchExpiryDate) {
        this.batchExpiryDate = batchExpiryDate;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getVarianceOne() {
        return varianceOne;
    }

    public void setVarianceOne(String varianceOne) {
        this.varianceOne = varianceOne;
    }

    public String getVarianceTwo() {
        return varianceTwo;
    }

    public void setVarianceTwo(String varianceTwo) {
        this.varianceTwo = varianceTwo;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getProductReceivingPlanID() {
        return productReceivingPlanID;
    }

    public void setProductReceivingPlanID(long productReceivingPlanID) {
        this.productReceivingPlanID = productReceivingPlanID;
    }

    public long getProductPickedID() {
        return productPickedID;
    }

    public void setProductPickedID(long productPickedID) {
        this.productPickedID = productPickedID;
    }
}
