/*
 * Holds a varenr, an ekstraVare string and an antal double, each behind a plain getter and setter
 * with no checks; strings start null and antal 0.0.
 */
package dorravik.dk.itnvision.dorravik.model;

public class SamPlukProduct {
    private String varenr;
    private String ekstraVare;
    private double antal;

    public String getVarenr() {
        return varenr;
    }

    public void setVarenr(String varenr) {
        this.varenr = varenr;
    }

    public String getEkstraVare() {
        return ekstraVare;
    }

    public void setEkstraVare(String ekstraVare) {
        this.ekstraVare = ekstraVare;
    }

    public double getAntal() {
        return antal;
    }

    public void setAntal(double antal) {
        this.antal = antal;
    }



}
