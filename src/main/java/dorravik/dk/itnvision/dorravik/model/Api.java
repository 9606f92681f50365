/*
 * Builds Retrofit ApiInterface clients against a base URL assembled from three constants.
 */
package dorravik.dk.itnvision.dorravik.model;

import retrofit.RestAdapter;

public class Api {
    final static String ip = "https://warehouse-api.example/";
    final static String version = "";
    final static String API_BASE_URL = ip + "api/dorravik/v1" + version + "/";
    /**
     * Creates a new RestAdapter and proxy on every call; nothing is cached between calls.
     */
    public static ApiInterface getClient() {
        RestAdapter builder = new RestAdapter.Builder().setEndpoint(API_BASE_URL).build();
        return builder.create(ApiInterface.class);
    }

}
