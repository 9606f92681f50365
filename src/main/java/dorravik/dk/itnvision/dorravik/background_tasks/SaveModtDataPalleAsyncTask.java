/*
 * Posts one received-goods line with an explicit pallet count to the GemDataPalle endpoint and
 * passes the parsed ServerResponse to a delegate on the UI thread. The constructor fixes the
 * quantity and the pallet count. execute must supply eight strings in this order: cvr, customer,
 * warehouse, order number, product number, product name, batch and date. A modal progress dialog
 * covers the screen from onPreExecute until onPostExecute dismisses it and calls the delegate.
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

public class SaveModtDataPalleAsyncTask extends AsyncTask<String, Void, ServerResponse> {

    private Context context;

    /**
     * Invoked in onPostExecute with no null check, so it must be set by then.
     */
    public SaveModtDataPalle delegate = null;
    private ProgressDialog progressDialog;
    private double total;
    /**
     * Sent as the numeric palleantal field; because it is a double, a count of 3 goes out as 3.0.
     */
    private double pallets;

    private static final String PRODUCT_PARAM = "varenr";
    private static final String PRODUCT_NAME_PARAM = "vareNavn";
    private static final String TOTAL_PARAM = "antal";
    private static final String BATCH_PARAM = "batch";
    private static final String DATE_PARAM = "dato";
    private static final String CVR_PARAM = "cvr";
    private static final String WAREHOUSE_PARAM = "lager";
    private static final String KUNDE_PARAM = "kunde";
    private static final String BESTILINGS_PARAM = "bestilNr";
    private static final String PALLE_PARAM = "palleantal";


    public SaveModtDataPalleAsyncTask(Context context, double total, double pallets, SaveModtDataPalleAsyncTask.SaveModtDataPalle delegate) {
        this.context = context;
        this.delegate = delegate;
        this.progressDialog = new ProgressDialog(context);
        this.total = total;
        this.pallets = pallets;
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setIndeterminate(false);
        // The user cannot cancel the dialog, so it closes only in onPostExecute.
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
        // Read before the try: a shorter argument array throws rather than producing a null
        // result.
        String cvr = args[0];
        String kunde = args[1];
        String lager = args[2];
        String bestil = args[3];
        String varenr = args[4];
        String vareNavn = args[5];
        String batch = args[6];
        String date = args[7];
        // Only an empty query follows the '?'; all data is in the JSON body.
        String main = Utils.getMainURL(context) + "GemDataPalle?";

        ServerResponse result = null;
        try {

            URL url = new URL(main);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // Output must be enabled before getOutputStream is called, and the JSON content type
            // matches the body that is written.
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
            jsonObject.addProperty("antal", total);
            jsonObject.addProperty("palleantal", pallets);

            OutputStream os = urlConnection.getOutputStream();
            // getBytes uses the platform charset, which is UTF-8 on Android.
            os.write(jsonObject.toString().getBytes());
            os.flush();

            // The request goes out here; a 4xx or 5xx status throws, and result stays null.
            urlConnection.getInputStream();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                Gson gson = new GsonBuilder().create();
                // An empty body makes fromJson return null, so the delegate can see null even
                // after a 200.
                result = gson.fromJson(reader, ServerResponse.class);

            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public interface SaveModtDataPalle {
        void isSaved(ServerResponse result);
    }
}
