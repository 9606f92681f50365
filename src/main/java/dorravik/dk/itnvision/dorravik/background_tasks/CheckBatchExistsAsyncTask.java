/*
 * Asks the server with a GET whether a batch number is known for a product and passes the parsed
 * BatchStatus to the delegate on the main thread. The query values are JSON-encoded first. The
 * result is null when the request fails, the status is not 200 or the body is empty.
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

import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.model.BatchStatus;

public class CheckBatchExistsAsyncTask extends AsyncTask<String, Void, BatchStatus> {
    private Context context;
    public CheckBatchDelegate delegate;
    private ProgressDialog progressDialog;

    private static final String CVR_PARAM = "cvr";
    private static final String BATCH_PARAM = "batchnr";
    private static final String PRODUCT_PARAM = "varenr";

    public interface CheckBatchDelegate {
        /**
         * Receives null on any failure, so callers must check it before reading the status.
         */
        void orderValidRequest(BatchStatus batchStatus);
    }

    public CheckBatchExistsAsyncTask(Context c, CheckBatchDelegate listener){
        context = c;
        delegate = listener;
        progressDialog = new ProgressDialog(c);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(BatchStatus batchStatus) {
        progressDialog.dismiss();
        delegate.orderValidRequest(batchStatus);
    }

    @Override
    protected BatchStatus doInBackground(String... params) {
        // Execute arguments are read by position as cvr, product, batch number. These reads sit
        // outside the try, so fewer than three values raise an index error.
        String cvr = params[0];
        String product = params[1];
        String batchNumber = params[2];

        String url = Utils.getMainURL(context) + "tjekBatchNr?";

        HttpURLConnection urlConnection = null;
        BatchStatus batchStatus = null;
        try {

            // Each value goes through Gson.toJson, which wraps a string in double quotes, and the
            // builder then percent-encodes it. For example, batch ABC1 goes out as
            // batchnr=%22ABC1%22, and a null value becomes the text null.
            Uri buildeuri = Uri.parse(url).buildUpon().appendQueryParameter(CVR_PARAM, new Gson().toJson(cvr))
                    .appendQueryParameter(PRODUCT_PARAM, new Gson().toJson(product))
                    .appendQueryParameter(BATCH_PARAM, new Gson().toJson(batchNumber)).build();

            URL url1 = new URL(buildeuri.toString());

            urlConnection = (HttpURLConnection) url1.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // No output is enabled, so the request is a GET. This call sends it and throws for an
            // error status, which returns null from the catch.
            urlConnection.getInputStream();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                Gson gson = new GsonBuilder().create();
                batchStatus = gson.fromJson(r, BatchStatus.class);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return batchStatus;
    }
}
