/*
 * Registers a quantity for a product at a warehouse location by posting a JSON object to
 * RegMaxToLocation, then reports the server's boolean answer to a RegLocationDelegate. execute
 * takes cvr, product number, quantity, warehouse and location, in that order. doInBackground sends
 * them while a non-cancelable progress dialog is shown. onPostExecute closes the dialog before
 * calling the delegate on the UI thread.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dorravik.dk.itnvision.dorravik.Utils;

public class RegLocationAsyncTask extends AsyncTask<String, Void, Boolean> {

    private static final  String CVR_PARAM = "cvr";
    private static final  String PRODUCT_PARAM = "varenr";
    private static final  String LAGER_PARAM = "lager";
    private static final  String LOCATION_PARAM = "lokation";
    /**
     * JSON key for the quantity, which is passed as args[2].
     */
    private static final  String TOTAL_PARAM = "antal";

    public interface RegLocationDelegate
    {
        void isRegistered(Boolean isRegistered);
    }

    private Context context;
    private ProgressDialog progressDialog;
    public RegLocationDelegate delegate;

    public RegLocationAsyncTask(Context context, RegLocationDelegate delegate){
        this.context = context;
        this.delegate = delegate;
        progressDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        delegate.isRegistered(result);
    }

    @Override
    protected Boolean doInBackground(String... args) {

        // Starts as false, so any exception or any status other than 200 reports false.
        Boolean isRegistered = false;

        // Here the quantity sits third, before warehouse and location, unlike the four-argument
        // order in HasLocationAsyncTask.
        String cvr = args[0];
        String productNo = args[1];
        String qty = args[2];
        String warehouse = args[3];
        String location = args[4];

        String apiEndpoint = Utils.getMainURL(context) + "RegMaxToLocation?";

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(apiEndpoint).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // Every value goes in as a JSON string, quantity included, in insertion order, e.g.
            // {"cvr":"1","varenr":"A1","antal":"5","lager":"W","lokation":"L"}.
            JsonObject jsonParam = new JsonObject();
            jsonParam.addProperty(CVR_PARAM, cvr);
            jsonParam.addProperty(PRODUCT_PARAM, productNo);
            jsonParam.addProperty(TOTAL_PARAM, qty);
            jsonParam.addProperty(LAGER_PARAM, warehouse);
            jsonParam.addProperty(LOCATION_PARAM, location);

            OutputStream os = urlConnection.getOutputStream();
            // getBytes here uses the platform default charset.
            os.write(jsonParam.toString().getBytes());
            os.flush();

            InputStream in = urlConnection.getInputStream();
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
                // A body of true or false sets the result, while a body of JSON null makes it
                // null, and the delegate then receives that null.
                isRegistered = new GsonBuilder().create().fromJson(bufferedReader, Boolean.class);
            }

        } catch (Exception e) {
            // The error is only printed to the log, and the caller sees false.
            e.printStackTrace();
        }
        return isRegistered;
    }
}
