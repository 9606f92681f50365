/*
 * Holds one String mapped by Gson to the JSON key "d", null until set.
 */
package dorravik.dk.itnvision.dorravik.model;

import com.google.gson.annotations.SerializedName;

public class OrderData {
    @SerializedName("d")
    private String d = null;


    public String getD(){
        return d;
    }
    public void setD(String d){
        this.d = d;
    }

}
