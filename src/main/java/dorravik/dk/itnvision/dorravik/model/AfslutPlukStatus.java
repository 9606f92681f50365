/*
 * Holds one boolean that Gson reads from and writes to the JSON key "d".
 */
package dorravik.dk.itnvision.dorravik.model;

import com.google.gson.annotations.SerializedName;

public class AfslutPlukStatus {
    @SerializedName("d")
    private boolean d;

    public boolean getD() {
        return d;
    }

    public void setD(boolean d) {
        this.d = d;
    }


}
