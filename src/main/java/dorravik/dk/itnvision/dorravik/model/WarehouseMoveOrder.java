/*
 * Mutable holder for one warehouse move order, with an int Number, the from and to warehouse names
 * and a concession flag; getters and setters copy values in and out without checks.
 */
package dorravik.dk.itnvision.dorravik.model;

public class WarehouseMoveOrder {

    private int Number;
    private String ToWarehouseName;
    private String FromWarehouseName;
    private boolean IsConcession;

    public int getNumber() {
        return Number;
    }

    public void setNumber(int number) {
        Number = number;
    }

    public String getToWarehouseName() {
        return ToWarehouseName;
    }

    public void setToWarehouseName(String toWarehouseName) {
        ToWarehouseName = toWarehouseName;
    }

    public String getFromWarehouseName() {
        return FromWarehouseName;
    }

    public void setFromWarehouseName(String fromWarehouseName) {
        FromWarehouseName = fromWarehouseName;
    }

    /**
     * The accessors for IsConcession drop the Is prefix, so they are named isConcession and
     * setConcession.
     */
    public boolean isConcession() {
        return IsConcession;
    }

    public void setConcession(boolean concession) {
        IsConcession = concession;
    }
}
