/*
 * Posts one received-goods line to the GemData endpoint as a JSON object and hands the parsed
 * ServerResponse to a delegate on the UI thread. The constructor fixes the quantity and the pallet
 * flag. execute must supply eight strings in this order: cvr, customer, warehouse, order number,
 * product number, product name, batch and date. onPreExecute shows a modal progress dialog,
 * doInBackground makes the network call off the UI thread, and onPostExecute closes the dialog and
 * then calls the delegate.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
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
import dorravik.dk.itnvision.dorravik.model.ServerResponse;

public class SaveModtDataAsyncTask extends AsyncTask<String, Void, ServerResponse> {

    private Context context;

    /**
     * Called from onPostExecute without a null check, so it must be set before the task finishes.
     */
    public SaveModtData delegate = null;
    private ProgressDialog progressDialog;
    private double total;
    private boolean regPallets;

    private static final String PRODUCT_PARAM = "varenr";
    private static final String PRODUCT_NAME_PARAM = "vareNavn";
    private static final String TOTAL_PARAM = "antal";
    private static final String BATCH_PARAM = "batch";
    private static final String DATE_PARAM = "dato";
    private static final String CVR_PARAM = "cvr";
    private static final String WAREHOUSE_PARAM = "lager";
    private static final String KUNDE_PARAM = "kunde";
    private static final String BESTILINGS_PARAM = "bestilNr";
    private static final String PALLE_PARAM = "palle";


    /**
     * The progress dialog is built from the given context, so that context is where the dialog
     * appears.
     */
    public SaveModtDataAsyncTask(Context context, double total, boolean regPallets, SaveModtDataAsyncTask.SaveModtData delegate) {
        this.context = context;
        this.delegate = delegate;
        this.progressDialog = new ProgressDialog(context);
        this.total = total;
        this.regPallets = regPallets;

    }

    @Override
    protected void onPreExecute() {
        progressDialog.setIndeterminate(false);
        // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(ServerResponse result) {
        progressDialog.dismiss();
        delegate.isSaved(result);



    }

    @Override
    protected ServerResponse doInBackground(String... args) {
        // These reads sit outside the try, so fewer than eight arguments throws instead of
        // yielding a null result.
        String cvr = args[0];
        String kunde = args[1];
        String lager = args[2];
        String bestil = args[3];
        String varenr = args[4];
        String vareNavn = args[5];
        String batch = args[6];
        String date = args[7];
        // The trailing '?' adds only an empty query; every field travels in the POST body.
        String main = Utils.getMainURL(context) +"GemData?";

        ServerResponse result = null;
        try {

            URL url = new URL(main);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("cvr", cvr);
            jsonObject.addProperty("kunde", kunde);
            jsonObject.addProperty("lager", lager);
            jsonObject.addProperty("bestilNr", bestil);
            jsonObject.addProperty("varenr", varenr);
            jsonObject.addProperty("vareNavn", vareNavn);
            jsonObject.addProperty("batch", batch);
            jsonObject.addProperty("dato", date);
            // total is a double, so it is written as a JSON number: a quantity of 12 becomes 12.0.
            jsonObject.addProperty("antal", total);
            jsonObject.addProperty("palle", regPallets);

            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonObject.toString().getBytes());
            os.flush();

            // This sends the request and waits for the reply; an error status such as 404 or 500
            // throws here, so the catch leaves result null.
            urlConnection.getInputStream();
            // Only 200 is parsed; any other successful code also leaves result null.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                Gson gson = new GsonBuilder().create();
                result = gson.fromJson(reader, ServerResponse.class);

            }
        } catch (Exception ignored) {
        }
        // null covers every failure: an exception, a status other than 200, or an empty body.
        return result;
    }

    public interface SaveModtData {
        void isSaved(ServerResponse result);
    }
}
