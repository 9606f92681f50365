/*
 * Fetches a boolean status for an order number, cvr and user name with a GET and passes it to the
 * delegate on the main thread. A non-cancelable progress dialog is shown while the request runs.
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

public class CheckOrderStatusAsyncTask extends AsyncTask<String, Void, Boolean> {
    private Context context;
    public CheckOrderDelegate delegate;
    private ProgressDialog progressDialog;

    private static final String CVR_PARAM = "cvr";
    private static final String ORDER_PARAM = "ordernr";
    private static final String USERNAME_PARAM = "username";

    public interface CheckOrderDelegate {
        /**
         * The argument is null on failure, so implementations should not unbox it directly.
         */
        void orderValidRequest(Boolean isValid);
    }

    public CheckOrderStatusAsyncTask(Context c, CheckOrderDelegate listener){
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
    protected void onPostExecute(Boolean status) {
        progressDialog.dismiss();
        delegate.orderValidRequest(status);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Execute arguments are read by position as cvr, user name, order number.
        String cvr = params[0];
        String username = params[1];
        String orderNr = params[2];

        String uriStr = Utils.getMainURL(context) + "CheckOrderStatus?";

        HttpURLConnection urlConnection = null;
        // Stays null when the status is not 200 or the body is empty. The catch also returns null,
        // so the delegate sees true, false or null.
        Boolean status = null;
        try {

            // Values are added as plain text and percent-encoded by the builder, without the JSON
            // quoting used in the batch check.
            Uri buildeuri = Uri.parse(uriStr).buildUpon().appendQueryParameter(CVR_PARAM, cvr)
                    .appendQueryParameter(USERNAME_PARAM, username)
                    .appendQueryParameter(ORDER_PARAM, orderNr).build();
            URL url1 = new URL(buildeuri.toString());
            urlConnection = (HttpURLConnection) url1.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // With no output enabled this is a GET. The call sends it and throws for an error
            // status.
            urlConnection.getInputStream();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                Gson gson = new GsonBuilder().create();
                // A body of true or false is parsed to the matching Boolean.
                status = gson.fromJson(r, Boolean.class);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return status;
    }
}
