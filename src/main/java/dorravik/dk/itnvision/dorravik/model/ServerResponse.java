/*
 * Wraps one boolean that Gson maps from and to the JSON key "d", false until set.
 */
package dorravik.dk.itnvision.dorravik.model;

import com.google.gson.annotations.SerializedName;

public class ServerResponse {
    @SerializedName("d")
    private boolean d;

    public boolean getD() {
        return d;
    }

    public void setD(boolean d) {
        this.d = d;
    }


}
