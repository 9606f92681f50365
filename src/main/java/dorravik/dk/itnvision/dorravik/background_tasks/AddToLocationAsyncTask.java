/*
 * Registers a product quantity at a warehouse location on the server. doInBackground reads twelve
 * positional string arguments and adds the Variance given to the constructor as a nested JSON
 * object. It POSTs all of this as one JSON body and parses the reply as a boolean. The delegate
 * gets that value on the main thread after the non-cancelable progress dialog closes, and any
 * exception gives false.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.model.Variance;

public class AddToLocationAsyncTask extends AsyncTask<String, Void, Boolean> {
    private ProgressDialog progressDialog;
    private Context context;
    public AddToLocationDelegate delegate;

    private static final String CVR_PARAM = "cvr";
    private static final String PRODUCT_PARAM = "varenr";
    private static final String BATCH_PARAM = "batch";
    private static final String LOCATION_PARAM = "lokation";
    private static final String LAGER_PARAM = "lager";
    private static final String PRODUCT_NAME_PARAM = "varenavn";
    private static final String TOTAL_PARAM = "antal";
    private static final String SUPPLIER_PARAM = "supplier";
    private static final String DATE_PARAM = "dt";
    private static final String VARIANCE_PARAM = "variance";
    private static final String USER_PARAM = "username";
    private static final String BESTILNO_PARAM = "bestilno";
    private static final String PALLE_COUNT_PARAM = "palleCount";

    /**
     * Serialized as a nested object under the variance key; a null variance goes out as JSON null.
     */
    private Variance variance;

    public interface AddToLocationDelegate{
        void isRegistered(Boolean isok);
    }

    public AddToLocationAsyncTask(Context c, Variance variance ,AddToLocationDelegate listener){
        context = c;
        delegate = listener;
        this.variance = variance;
        progressDialog = new ProgressDialog(c);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean isOk) {
        progressDialog.dismiss();
        delegate.isRegistered(isOk);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Positions map to keys as 0 cvr, 1 varenr, 2 varenavn, 3 antal, 4 lager, 5 lokation, 6
        // supplier, 7 batch, 8 dt, 9 username, 10 bestilno, 11 palleCount. Every value is sent as
        // a JSON string, quantity and pallet count included. These reads sit outside the try, so
        // fewer than twelve values raise an index error.
        String cvr = params[0];
        String productNo = params[1];
        String productName = params[2];
        String noOfAntal = params[3];
        String lager = params[4];
        String location = params[5];
        String supplier = params[6];
        String batchno = params[7];
        String date = params[8];
        String username = params[9];
        String bestilnoStr = params[10];
        String palleCountStr = params[11];

        String url = Utils.getMainURL(context) + "AddToLocation";

        HttpURLConnection urlConnection = null;
        // Stays false when the status is not 200.
        Boolean isok = false;
        try {
            // The same Gson instance later parses the reply. Pretty printing only affects string
            // output, not toJsonTree.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JsonElement varianceElement = gson.toJsonTree(variance, Variance.class);

            URL url1 = new URL(url);
            urlConnection = (HttpURLConnection) url1.openConnection();

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            JsonObject jsObj = new JsonObject();
            jsObj.addProperty(CVR_PARAM, cvr);
            jsObj.addProperty(PRODUCT_PARAM, productNo);
            jsObj.addProperty(PRODUCT_NAME_PARAM, productName);
            jsObj.addProperty(TOTAL_PARAM, noOfAntal);
            jsObj.addProperty(LAGER_PARAM, lager);
            jsObj.addProperty(LOCATION_PARAM, location);
            jsObj.addProperty(SUPPLIER_PARAM, supplier);
            jsObj.addProperty(BATCH_PARAM, batchno);
            jsObj.addProperty(DATE_PARAM, date);
            jsObj.add(VARIANCE_PARAM, varianceElement);
            jsObj.addProperty(USER_PARAM, username);
            jsObj.addProperty(BESTILNO_PARAM, bestilnoStr);
            jsObj.addProperty(PALLE_COUNT_PARAM, palleCountStr);

            OutputStream os = urlConnection.getOutputStream();
            // getBytes uses the platform default charset.
            os.write(jsObj.toString().getBytes());
            os.flush();

            jsObj.toString();

            // This call sends the request. An error status makes HttpURLConnection throw, which
            // ends in the catch with false.
            urlConnection.getInputStream();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                // A body of true or false sets the result. An empty body makes fromJson return
                // null, so the delegate can get null as well as true or false.
                isok = gson.fromJson(r, Boolean.class);
            }
        } catch (Exception e) {
            isok = false;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return isok;
    }
}
