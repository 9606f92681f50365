/*
 * Registers a user and an order number for the company cvr with the server's RegisterTerminal
 * endpoint, then reports whether the server confirmed it. execute takes cvr, username and order
 * number. The POST runs in doInBackground, and onPostExecute hands the result to a
 * RegAndroidDelegate on the UI thread. Unlike the other tasks here, it shows no progress dialog.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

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

public class RegisterPlukTabletUserAsyncTask extends AsyncTask<String, Void, Boolean> {

    private static final  String CVR_PARAM = "cvr";
    private static final  String USERNAME_PARAM = "username";
    private static final  String ORDER_PARAM = "ordernr";

    public interface RegAndroidDelegate
    {
        /**
         * Takes a primitive boolean; because doInBackground works with a primitive, the boxed
         * result is never null.
         */
        void isRegistered(boolean isRegistered);
    }

    private Context context;
    public RegAndroidDelegate delegate;

    public RegisterPlukTabletUserAsyncTask(Context context, RegAndroidDelegate delegate){
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        delegate.isRegistered(result);
    }

    @Override
    protected Boolean doInBackground(String... args) {

        // Kept primitive so that any failure or non-200 status reports false.
        boolean isRegistered = false;

        String cvr = args[0];
        String username = args[1];
        String orderNo = args[2];

        String apiEndpoint = Utils.getMainURL(context) + "RegisterTerminal?";

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(apiEndpoint).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // Sends the keys cvr, username and ordernr, each with a JSON string value, e.g.
            // {"cvr":"1","username":"u","ordernr":"42"}.
            JsonObject jsonParam = new JsonObject();
            jsonParam.addProperty(CVR_PARAM, cvr);
            jsonParam.addProperty(USERNAME_PARAM, username);
            jsonParam.addProperty(ORDER_PARAM, orderNo);

            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonParam.toString().getBytes());
            os.flush();

            InputStream in = urlConnection.getInputStream();
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
                // fromJson returns a Boolean that is unboxed here; a JSON null body throws a
                // NullPointerException, which the empty catch absorbs, so the result stays false.
                isRegistered = new GsonBuilder().create().fromJson(bufferedReader, boolean.class);
            }

        } catch (Exception e) { }
        return isRegistered;
    }
}
