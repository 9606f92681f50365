/*
 * Posts a username and password as a JSON body to a fixed login endpoint and passes the parsed
 * User to a Login delegate. execute takes the username, then the password. The request runs in
 * doInBackground. A non-cancelable progress dialog with the authenticating text is shown from
 * onPreExecute until onPostExecute, which then calls the delegate on the UI thread. The delegate
 * gets null on any network, status or parsing failure.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.model.User;

public class LoginAsyncTask extends AsyncTask<String, Void, User> {

    private static final String USERNAME_PARAM = "username";
    private static final String PASSWORD_PARAM = "password";
    /**
     * Unlike the other tasks here, this address is fixed rather than built from Utils.getMainURL.
     */
    private static final String LOGIN_URL = "https://login.example/api/dorravik/v1/Login";
    public Login delegate = null;
    private Context context;

    private ProgressDialog pDialog;

    public LoginAsyncTask(Context context, Login delegate){
        this.delegate = delegate;
        this.context = context;
        pDialog = new ProgressDialog(context);
    }

    @Override
    protected User doInBackground(String... args) {

        String username = args[0];
        String password = args[1];

        User usr = null;

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(LOGIN_URL).openConnection();
            // setDoOutput must be set before getOutputStream; otherwise the connection throws a
            // ProtocolException instead of giving a stream.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // The credentials go in the body, so no server or proxy log records them.
            JSONObject json = new JSONObject();
            json.put(USERNAME_PARAM, username);
            json.put(PASSWORD_PARAM, password);
            OutputStream os = urlConnection.getOutputStream();
            // The body is encoded explicitly as UTF-8, so non-ASCII characters in the credentials
            // do not depend on the device's default charset.
            os.write(json.toString().getBytes("UTF-8"));
            os.flush();
            // Reading the input stream completes the exchange; for statuses of 400 or above it
            // throws, so the catch returns null.
            InputStream in = urlConnection.getInputStream();
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
                // Gson maps the response JSON onto User's fields by name; an empty body yields
                // null.
                usr = new GsonBuilder().create().fromJson(bufferedReader, User.class);
            }

        } catch (Exception e) {
            return null;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return  usr;
    }

    @Override
    protected void onPreExecute() {
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.setMessage(context.getResources().getString(R.string.authenticatingTxt));
        pDialog.show();
    }

    @Override
    protected void onPostExecute(User user) {
        pDialog.dismiss();
        // This runs after the dialog closes; user is null whenever doInBackground failed.
        delegate.loginResponse(user);

    }

    public interface Login
    {
        void loginResponse(User user);
    }
}
