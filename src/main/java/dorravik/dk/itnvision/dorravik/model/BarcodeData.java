/*
 * Carries the fields taken from one scanned barcode: identifiers, dates, batch, quantities, a
 * linked ProductInfo and flags for what kind of code it was. It implements Serializable so
 * instances can go through Java serialization. Every member is a plain field or accessor with no
 * validation, so booleans start false, numbers 0.0 and objects null until set.
 */
package dorravik.dk.itnvision.dorravik.model;

import java.io.Serializable;
import java.util.Date;

public class BarcodeData implements Serializable {
    private String EANNumberOfTradingUnit;
    private String EANNumberOfTheWaresInTheShippingUnit;
    private String SerialShippingContainerCode;
    /**
     * Dates are stored and returned by reference, so changing a returned Date changes this
     * object's value.
     */
    private Date MinimumDurabilityDate;
    private Date ExpiryDate;
    private String BatchNumber;
    private String ProductModel;
    private String Code;
    /**
     * Plain doubles, so a missing value reads as 0.0 rather than null.
     */
    private double netWeight;
    private double quantityInParts;
    private double colliIn;
    private double palleCount;
    /**
     * setProduct stores the given ProductInfo itself without copying it.
     */
    private ProductInfo Product;

    /**
     * Classification flags are independent booleans; no setter clears the others, so several can
     * be true at once.
     */
    private boolean IsGS1;
    private boolean IsColliBarcode;
    private boolean IsPalleBarcode;
    private boolean IsProductBarcode;
    private boolean IsProductVarianceBarcode;
    private boolean HasBatch;
    private boolean HasVariances;

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public boolean isGS1() {
        return IsGS1;
    }

    public void setGS1(boolean GS1) {
        IsGS1 = GS1;
    }

    public boolean isColliBarcode() {
        return IsColliBarcode;
    }

    public void setColliBarcode(boolean colliBarcode) {
        IsColliBarcode = colliBarcode;
    }

    public boolean isPalleBarcode() {
        return IsPalleBarcode;
    }

    public void setPalleBarcode(boolean palleBarcode) {
        IsPalleBarcode = palleBarcode;
    }

    public boolean isProductBarcode() {
        return IsProductBarcode;
    }

    public void setProductBarcode(boolean productBarcode) {
        IsProductBarcode = productBarcode;
    }

    public boolean isProductVarianceBarcode() {
        return IsProductVarianceBarcode;
    }

    public void setProductVarianceBarcode(boolean productVarianceBarcode) {
        IsProductVarianceBarcode = productVarianceBarcode;
    }

    /**
     * HasBatch and HasVariances are flags only; BatchNumber is a separate field and may be null
     * even when HasBatch is true.
     */
    public boolean isHasBatch() {
        return HasBatch;
    }

    public void setHasBatch(boolean hasBatch) {
        HasBatch = hasBatch;
    }

    public boolean isHasVariances() {
        return HasVariances;
    }

    public void setHasVariances(boolean hasVariances) {
        HasVariances = hasVariances;
    }

    public String getSerialShippingContainerCode() {
        return SerialShippingContainerCode;
    }

    public void setSerialShippingContainerCode(String serialShippingContainerCode) {
        SerialShippingContainerCode = serialShippingContainerCode;
    }

    /**
     * The two EAN strings are kept apart, and neither setter checks length or digits.
     */
    public String getEANNumberOfTradingUnit() {
        return EANNumberOfTradingUnit;
    }

    public void setEANNumberOfTradingUnit(String EANNumberOfTradingUnit) {
        this.EANNumberOfTradingUnit = EANNumberOfTradingUnit;
    }

    public String getEANNumberOfTheWaresInTheShippingUnit() {
        return EANNumberOfTheWaresInTheShippingUnit;
    }

    public void setEANNumberOfTheWaresInTheShippingUnit(String EANNumberOfTheWaresInTheShippingUnit) {
        this.EANNumberOfTheWaresInTheShippingUnit = EANNumberOfTheWaresInTheShippingUnit;
    }

    public String getBatchNumber() {
        return BatchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        BatchNumber = batchNumber;
    }

    /**
     * May return null, since no default is assigned.
     */
    public Date getMinimumDurabilityDate() {
        return MinimumDurabilityDate;
    }

    public void setMinimumDurabilityDate(Date minimumDurabilityDate) {
        MinimumDurabilityDate = minimumDurabilityDate;
    }

    /**
     * getExpirtDate and setExpirtDate read and write the ExpiryDate field.
     */
    public Date getExpirtDate() {
        return ExpiryDate;
    }

    public void setExpirtDate(Date expirtDate) {
        ExpiryDate = expirtDate;
    }

    public String getProductModel() {
        return ProductModel;
    }

    public void setProductModel(String productModel) {
        ProductModel = productModel;
    }

    /**
     * netWeight and quantityInParts are independent; neither is derived from the other here.
     */
    public double getNetWeight() {
        return netWeight;
    }

    public void setNetWeight(double netWeight) {
        this.netWeight = netWeight;
    }

    public double getQuantityInParts() {
        return quantityInParts;
    }

    public void setQuantityInParts(double quantityInParts) {
        this.quantityInParts = quantityInParts;
    }

    /**
     * Returns the stored ProductInfo, or null if none was set.
     */
    public ProductInfo getProduct() {
        return Product;
    }

    public void setProduct(ProductInfo product) {
        Product = product;
    }
}
