/*
 * Groups a location string with batch, expire and quantity values, all held as plain fields behind
 * getters and setters.
 */
package dorravik.dk.itnvision.dorravik.model;

public class LocationList {
    private String lokation;
    private String batch;
    /**
     * expire is kept as text, so no date parsing or format check happens here.
     */
    private String expire;
    private double quantity;

    public String getLokation() {
        return lokation;
    }

    public void setLokation(String lokation) {
        this.lokation = lokation;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

}
