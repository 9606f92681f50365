/*
 * Sends an order number for a customer to the server as a JSON POST and hands the parsed
 * ServerResponse to a delegate. The network work runs in doInBackground while a non-cancelable
 * progress dialog is shown. onPostExecute runs on the main thread, closes the dialog and passes
 * the result on. The result is null when the call fails or the status is not 200.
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

public class AddBestilNrToInvoiceAsyncTask extends AsyncTask<String, Void, ServerResponse> {
    private Context context;
    private AddBestilNrDelegate delegate;
    private ProgressDialog progressDialog;

    private static final String CVR_PARAM = "cvr";
    private static final String BESTILNR_PARAM = "bestilNr";
    private static final String CUSTOMER_PARAM = "kunde";

    /**
     * Called once from onPostExecute on the main thread. The response may be null, so
     * implementations must check it before use.
     */
    public interface AddBestilNrDelegate {
        void ValidRequest(ServerResponse response);
    }

    public AddBestilNrToInvoiceAsyncTask(Context c, AddBestilNrDelegate listener) {
        context = c;
        delegate = listener;
        progressDialog = new ProgressDialog(c);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(ServerResponse serverResponse) {
        progressDialog.dismiss();
        delegate.ValidRequest(serverResponse);
    }

    @Override
    protected ServerResponse doInBackground(String... params) {
        // Values are read by position as cvr, customer, order number. These reads sit outside the
        // try, so fewer than three values raise an index error instead of giving a null result.
        String cvr = params[0];
        String customer = params[1];
        String bestilNr = params[2];

        String url = Utils.getMainURL(context) + "createInvoiceBestilNR?";

        HttpURLConnection urlConnection = null;
        ServerResponse serverResponse = null;

        try {
            URL url1 = new URL(url);
            urlConnection = (HttpURLConnection) url1.openConnection();

            // Output must be enabled before getOutputStream can be used to write the JSON body.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            JsonObject jsObj = new JsonObject();
            jsObj.addProperty(CVR_PARAM, cvr);
            jsObj.addProperty(CUSTOMER_PARAM, customer);
            jsObj.addProperty(BESTILNR_PARAM, bestilNr);

            //Send request
            OutputStream os = urlConnection.getOutputStream();
            // getBytes uses the platform default charset, and the Content-Type header names no
            // charset.
            os.write(jsObj.toString().getBytes());
            os.flush();

            // This call sends the request. For an error status HttpURLConnection throws an
            // IOException here, so that case ends in the catch and returns null.
            urlConnection.getInputStream();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                Gson gson = new GsonBuilder().create();
                // Gson reads the whole body into one ServerResponse; an empty body makes fromJson
                // return null.
                serverResponse = gson.fromJson(r, ServerResponse.class);
            }
        } catch (Exception e) {
            // Every exception gives null, the same result as a non-200 status, so the delegate
            // cannot tell the two apart.
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return serverResponse;
    }
}
