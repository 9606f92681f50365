/*
 * Uploads an order's product lines to the server. On a background thread it POSTs a JSON object
 * with the cvr value, order number, user name and the serialized products to the
 * FinishAndUpdateOrderContinue endpoint under the app's main URL, then reads the reply as one JSON
 * boolean. Callers build the task with a context, a delegate and the products, then execute it
 * with three strings in the order cvr, order number, username. A non-cancelable progress dialog is
 * shown before the request and dismissed afterwards, and only then is the delegate given the
 * result on the UI thread.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.model.Product;

public class UploadPlukForLaterAsyncTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Called from onPostExecute on the UI thread with the parsed reply, so it must be set or that
     * call throws.
     */
    public UploadPlukForLaterDelegate delegate;
    private Context context;
    private ProgressDialog progressDialog;

    private static final String CVR_PARAM = "cvr";
    private static final String ORDER_PARAM = "ordrenr";
    private static final String USERNAME_PARAM = "username";
    private static final String TV_PARAM = "tv";

    private Product[] products;

    public UploadPlukForLaterAsyncTask(Context context, UploadPlukForLaterDelegate delegate, Product[] products) {
        this.context = context;
        this.delegate = delegate;
        // Created here, shown in onPreExecute and dismissed in onPostExecute, so one dialog spans
        // the whole request.
        this.progressDialog = new ProgressDialog(context);

        this.products = products;
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot close the dialog before the reply arrives and the
        // delegate is called.
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        delegate.ValidRequest(result);
    }

    @Override
    protected Boolean doInBackground(String... params) {

        // Stays false when the status is not 200 or when any step inside the try throws, including
        // a null products array reaching getProductArray.
        Boolean finished = false;

        // These reads sit outside the try block, so passing fewer than three strings throws
        // instead of returning false.
        String cvr = params[0];
        String ordrenr = params[1];
        String username = params[2];

        String url = Utils.getMainURL(context) + "FinishAndUpdateOrderContinue";

        try {

            URL new_url = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) new_url.openConnection();

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");


            JsonObject jo = new JsonObject();
            jo.addProperty(CVR_PARAM, cvr);
            jo.addProperty(ORDER_PARAM, ordrenr);
            jo.addProperty(USERNAME_PARAM, username);
            // Products go in as a nested JSON array under key tv; two products give a two-element
            // array and an empty array gives [].
            jo.add(TV_PARAM, getProductArray());

            OutputStream os = urlConnection.getOutputStream();
            os.write(jo.toString().getBytes());
            os.flush();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                Gson gson = new GsonBuilder().create();

                // Gson reads the whole body as one Boolean, so a body of true yields true; a body
                // that is not a boolean throws and is caught below, leaving false.
                finished = gson.fromJson(reader, Boolean.class);
            }

        }
        catch (Exception e) {
        }

        return finished;
    }

    /**
     * Builds one JSON tree per Product through Gson's reflection over its fields, keeping the
     * array in the same order as the products array.
     */
    private JsonArray getProductArray() {
        JsonArray jsonArray = new JsonArray();
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .create();
        for(Product product : products) {
            jsonArray.add(gson.toJsonTree(product, Product.class));
        }
        return jsonArray;
    }

    public interface UploadPlukForLaterDelegate {
        void ValidRequest(Boolean result);
    }
}
