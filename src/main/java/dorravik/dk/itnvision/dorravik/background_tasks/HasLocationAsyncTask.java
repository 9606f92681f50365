/*
 * Asks the server whether a product has a location in a warehouse, then hands the parsed
 * ServerResponse to a delegate. The caller passes four strings to execute, in the order cvr,
 * product number, warehouse, location. doInBackground builds a GET query from them on a worker
 * thread. onPreExecute shows a blocking progress dialog, and onPostExecute dismisses it before
 * calling the delegate on the UI thread. The delegate receives null whenever the request or the
 * parsing fails.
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
import dorravik.dk.itnvision.dorravik.model.ServerResponse;

public class HasLocationAsyncTask extends AsyncTask<String, Void, ServerResponse> {

    private static final  String CVR_PARAM = "cvr";
    private static final  String PRODUCT_PARAM = "varenr";
    private static final  String LAGER_PARAM = "lager";
    private static final  String LOCATION_PARAM = "lokation";

    /**
     * Callback run on the UI thread after the request ends; its argument can be null, so
     * implementations must check it.
     */
    public interface HasLocationDelegate
    {
        void ValidRequest(ServerResponse serverResponse);
    }

    private HasLocationDelegate delegate;

    private ProgressDialog progressDialog;
    private Context context;

    public HasLocationAsyncTask(Context context, HasLocationDelegate delegate){
        this.context = context;
        this.delegate = delegate;
        // The dialog is created with the caller's Context here because onPreExecute shows this
        // same instance and onPostExecute dismisses it.
        progressDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Not cancelable, so the back key cannot close the dialog while the request runs; it stays
        // up until onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(ServerResponse result) {
        progressDialog.dismiss();
        delegate.ValidRequest(result);
    }

    @Override
    protected ServerResponse doInBackground(String... args) {

        // Arguments are read by position before the try, so fewer than four throws
        // ArrayIndexOutOfBoundsException, which the catch below does not cover.
        String cvr = args[0];
        String productNo = args[1];
        String warehouse = args[2];
        String location = args[3];

        ServerResponse serverResponse = null;
        String apiEndpoint = Utils.getMainURL(context) + "hasLokation?";
        HttpURLConnection urlConnection = null;
        try {
            // Each value is serialized with Gson, so a string goes out as a JSON literal in double
            // quotes before URL encoding; for example cvr 12345 is sent as cvr=%2212345%22.
            Uri uri = Uri.parse(apiEndpoint).buildUpon()
                    .appendQueryParameter(CVR_PARAM, new Gson().toJson(cvr))
                    .appendQueryParameter(PRODUCT_PARAM, new Gson().toJson(productNo))
                    .appendQueryParameter(LAGER_PARAM, new Gson().toJson(warehouse))
                    .appendQueryParameter(LOCATION_PARAM, new Gson().toJson(location))
                    .build();
            urlConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // For a status of 400 or above getInputStream throws an IOException, and the catch
            // turns that into a null result.
            InputStream in = urlConnection.getInputStream();
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
                serverResponse = new GsonBuilder().create().fromJson(bufferedReader, ServerResponse.class);
            }

        } catch (Exception e) {
            // Any failure, including a body Gson cannot parse, reaches the delegate as null rather
            // than as an exception.
            return null;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return  serverResponse;
    }
}
