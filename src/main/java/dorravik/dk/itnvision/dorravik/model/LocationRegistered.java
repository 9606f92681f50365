/*
 * Wraps one boolean that Gson binds to the JSON key "d"; it defaults to false.
 */
package dorravik.dk.itnvision.dorravik.model;

import com.google.gson.annotations.SerializedName;

public class LocationRegistered {
    @SerializedName("d")
    private boolean d;

    public boolean getD() {
        return d;
    }

    public void setD(boolean d) {
        this.d = d;
    }


}
