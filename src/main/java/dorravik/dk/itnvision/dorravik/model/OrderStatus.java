/*
 * Holds a boolean bound by Gson to the JSON key "d", false by default.
 */
package dorravik.dk.itnvision.dorravik.model;

import com.google.gson.annotations.SerializedName;

public class OrderStatus {
    @SerializedName("d")
    private boolean d;

    public boolean getD() {
        return d;
    }

    public void setD(boolean d) {
        this.d = d;
    }

}
