/*
 * Asks the server to sync products for one cvr with a GET request to a fixed address and hands the
 * server's boolean answer to the delegate. Any failure is reduced to false, and an opened
 * connection is released in the finally block.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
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

public class SyncProductsAsync extends AsyncTask<String, Void, Boolean> {

    private ProgressDialog pDialog;
    private Context context;

    public SyncProductsDelegage delegate = null;

    public interface SyncProductsDelegage {
        void productSyncResponse(boolean result);
    }

    private static final String CVR_PARAM = "cvr";
    private static final String SYNC_PRODUCTS_URL = "https://wms.example/api/dorravik/v1/SyncProducts?";


    public SyncProductsAsync(Context context, SyncProductsDelegage delegate) {
        this.delegate = delegate;
        this.context = context;
        pDialog = new ProgressDialog(context);
    }


    @Override
    protected Boolean doInBackground(String... args) {
        HttpURLConnection urlConnection = null;

        try {
            boolean result = false;
            String cvr = args[0];

            Uri uri = null;
            URL url = null;


            // The Uri builder URL-encodes the cvr into the query.
            uri = Uri.parse(SYNC_PRODUCTS_URL).buildUpon()
                    .appendQueryParameter(CVR_PARAM, cvr)
                    .build();

            url = new URL(uri.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            // No method is set, so the request is the default GET.
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.getInputStream();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                Gson gson = new GsonBuilder().create();
                // result is a primitive boolean, so an empty body makes fromJson return null and
                // unboxing that null throws; the catch then returns false.
                result = gson.fromJson(reader, Boolean.class);

            }

            return result;

        } catch (Exception e) {
            return false;
        } finally {
            // disconnect runs on both the success and failure paths once a connection was opened.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

    }

    @Override
    protected void onPreExecute() {
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        pDialog.dismiss();
        // result is never null here, because doInBackground returns only the parsed primitive or
        // false.
        delegate.productSyncResponse(result);
    }

}
