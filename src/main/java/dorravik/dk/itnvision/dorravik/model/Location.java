/*
 * Holds a Location string, an IsPick flag and a MaxAntal double, each behind a plain getter and
 * setter.
 */
package dorravik.dk.itnvision.dorravik.model;

public class Location {
    private String Location;
    private boolean IsPick;
    private double MaxAntal;

    public double getMaxAntal() {
        return MaxAntal;
    }

    public void setMaxAntal(double maxAntal) {
        MaxAntal = maxAntal;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    /**
     * isPick and setPick read and write the IsPick field.
     */
    public boolean isPick() {
        return IsPick;
    }

    public void setPick(boolean pick) {
        IsPick = pick;
    }

}
