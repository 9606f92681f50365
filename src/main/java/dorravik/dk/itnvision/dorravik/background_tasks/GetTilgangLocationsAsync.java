/*
 * Asks the server for the priority location of one product. The request is keyed by cvr, product
 * number, warehouse, two variance values and a prefix, and the decoded Location goes to the
 * LocationDelegate. No dialog is shown, and onPreExecute only calls the base class. The delegate
 * gets null when the request or the parsing fails, or when the status is a success other than 200.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.model.Location;

public class GetTilgangLocationsAsync extends AsyncTask<String, Void, Location> {

    private static final String CVR_PARAM = "cvr";
    private static final String PRODUCT_PARAM = "varenr";
    private static final String WAREHOUSE_PARAM = "lager";
    private static final String VARIANCE1_PARAM = "var1";
    private static final String VARIANCE2_PARAM = "var2";
    private static final String PREFIX_PARAM = "prefix";

    private Context context;

    public LocationDelegate delegate = null;

    public GetTilgangLocationsAsync(Context context, LocationDelegate delegate) {

        this.delegate = delegate;
        this.context = context;
    }

    @Override
    protected Location doInBackground(String... params) {

        // Six strings are required, in this order. The reads sit outside the try, so fewer
        // arguments throw instead of returning null.
        String cvr = params[0];
        String varenr = params[1];
        String lager= params[2];
        String var1 = params[3];
        String var2 = params[4];
        String prefix = params[5];

        String urlString = Utils.getMainURL(context) + "getLokationPriority?";
        HttpURLConnection connection = null;
        Location location = null;
        try {
            Uri builtUri = Uri.parse(urlString).buildUpon()
                    .appendQueryParameter(CVR_PARAM, new Gson().toJson(cvr))
                    .appendQueryParameter(PRODUCT_PARAM, new Gson().toJson(varenr))
                    .appendQueryParameter(WAREHOUSE_PARAM, new Gson().toJson(lager))
                    .appendQueryParameter(VARIANCE1_PARAM, new Gson().toJson(var1))
                    .appendQueryParameter(VARIANCE2_PARAM, new Gson().toJson(var2))
                    .appendQueryParameter(PREFIX_PARAM, new Gson().toJson(prefix))
                    .build();


            URL url = new URL(builtUri.toString());
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getInputStream();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input = new BufferedInputStream(connection.getInputStream());
                BufferedReader responseStream = new BufferedReader(new InputStreamReader(input));
                Gson gson = new GsonBuilder().create();
                // The body must be a single JSON object, not an array. A mismatch throws, and null
                // is returned.
                location = gson.fromJson(responseStream, Location.class);
            }

        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return location;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Location location) {
        // Runs on the UI thread with the parsed Location or null.
        delegate.locationResponse(location);
    }

    public interface LocationDelegate {
        void locationResponse(Location location);
    }
}
