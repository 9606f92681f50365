/*
 * Closes a picking order on the server. It POSTs cvr, order number, username, two generation flags
 * and the picked products to FinishAndUpdateOrder, then passes the server's Boolean reply to the
 * delegate. execute must supply cvr, order number and username in that order; the products and the
 * rest-order flag come from the constructor. A modal progress dialog covers the screen from
 * onPreExecute until onPostExecute.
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

public class UploadPlukAsyncTask extends AsyncTask<String, Void, Boolean> {

    private Context context;

    public UploadPlukDelegate delegate = null;
    private Product[] products;
    private ProgressDialog progressDialog;
    private boolean generateRestorder;


    public interface UploadPlukDelegate {
        void ValidRequest(Boolean result);


    }

    private static final String CVR_PARAM = "cvr";
    private static final String TV_PARAM = "tv";
    private static final String USERNAME_PARAM = "username";
    private static final String ORDER_PARAM = "ordrenr";
    private static final String REST_ORDER_PARAM = "GenerateRestOrder";
    private static final String CURRENT_INVOICE_PARAM = "GeneratecurrentInvoice";

    /**
     * generateRestorder is sent as GenerateRestOrder. The products array is kept by reference and
     * serialized on the background thread.
     */
    public UploadPlukAsyncTask(Context context, boolean generateRestorder, UploadPlukDelegate delegate, Product[] array) {
        this.context = context;
        this.delegate = delegate;
        this.products = array;
        this.generateRestorder = generateRestorder;
        this.progressDialog = new ProgressDialog(context);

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
        delegate.ValidRequest(result);
    }


    @Override
    protected Boolean doInBackground(String... args) {
        // Boxed, so the delegate can get true, false or null: null when a 200 reply has an empty
        // body, and false when the request throws or returns another status.
        Boolean result = false;
        // Fewer than three arguments throws here, outside the try.
        String cvr = args[0];
        String ordrenr = args[1];
        String username = args[2];

        String main = Utils.getMainURL(context) + "FinishAndUpdateOrder";

        context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        try {

            URL url = new URL(main);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CVR_PARAM, cvr);
            jsonObject.addProperty(ORDER_PARAM, ordrenr);
            jsonObject.addProperty(USERNAME_PARAM, username);
            // No invoice is generated; a rest order only when the caller asked for one.
            jsonObject.addProperty(CURRENT_INVOICE_PARAM, false);
            jsonObject.addProperty(REST_ORDER_PARAM, generateRestorder);
            // tv holds one JSON object per product, or JSON null for a null entry.
            jsonObject.add(TV_PARAM, getProductArray());

            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonObject.toString().getBytes());
            os.flush();

            // Sends the request; a 4xx or 5xx status throws here and the catch leaves result
            // false.
            urlConnection.getInputStream();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                Gson gson = new GsonBuilder().create();

                // A malformed body throws here, and the catch keeps result false.
                result = gson.fromJson(reader, Boolean.class);


            }
        } catch (Exception e) {

        }
        return result;
    }

    private JsonArray getProductArray() {
        JsonArray array = new JsonArray();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        // A null products array throws here; the catch in doInBackground keeps result false.
        for (Product s : products) {
            array.add(gson.toJsonTree(s, Product.class));
        }

        return array;
    }


}
