/*
 * Mutable holder for one variance entry: two variance strings, a barcode and a long lbn, each read
 * and replaced through a getter and setter with no checks.
 */
package dorravik.dk.itnvision.dorravik.model;

public class Variance {
    private String VarianceTwo;
    private String VarianceOne;
    /**
     * lbn is a long here, while WarehouseMoveOrderLine keeps its lbn as a double.
     */
    private long lbn;
    private String Barcode;

    public long getLbn() {
        return lbn;
    }

    public void setLbn(long lbn) {
        this.lbn = lbn;
    }

    public String getVarianceOne() {
        return VarianceOne;
    }

    public void setVarianceOne(String varianceOne) {
        VarianceOne = varianceOne;
    }

    public String getVarianceTwo() {
        return VarianceTwo;
    }

    public void setVarianceTwo(String varianceTwo) {
        VarianceTwo = varianceTwo;
    }

    public String getBarcode() {
        return Barcode;
    }

    public void setBarcode(String barcode) {
        Barcode = barcode;
    }
}
