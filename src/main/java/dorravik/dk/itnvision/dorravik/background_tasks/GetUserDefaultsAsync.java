/*
 * Posts a user as JSON to the LoginDefaults endpoint and decodes the response into a User, which
 * is passed to the DefaultsDelegate. The request runs in doInBackground and no dialog is shown.
 * onPostExecute hands over the result, which is null on any failure or on a success status other
 * than 200.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.model.User;

public class GetUserDefaultsAsync extends AsyncTask<String, Void, User> {

    private Context context;
    private User loggedUser;
    public DefaultsDelegate delegate = null;

    public GetUserDefaultsAsync(Context context, User loggedUser, DefaultsDelegate delegate){
        this.context = context;
        this.loggedUser = loggedUser;
        this.delegate = delegate;
    }

    @Override
    protected User doInBackground(String... params){

        String urlString = Utils.getMainURL(context) + "LoginDefaults";
        HttpURLConnection connection = null;
        User user = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // Output must be enabled before getOutputStream is called, and the POST method is set
            // before the body is written.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Gson writes the user and JSONObject reparses it, so a body that is not a JSON object
            // throws. A null user serializes to null, which JSONObject rejects, so the delegate
            // gets null.
            String jsonObject = new Gson().toJson(loggedUser);
            JSONObject json = new JSONObject(jsonObject);
            OutputStream os = connection.getOutputStream();
            // getBytes without a charset uses the platform default, which is UTF-8 on Android.
            os.write(json.toString().getBytes());
            os.flush();
            // Reading the input stream completes the POST. A status of 400 or above throws here,
            // and null is returned.
            connection.getInputStream();
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream input = new BufferedInputStream(connection.getInputStream());
                BufferedReader responseStream = new BufferedReader(new InputStreamReader(input));
                Gson gson = new GsonBuilder().create();
                // The response must be one JSON object; a body that does not decode as a User
                // throws, and null is returned.
                user = gson.fromJson(responseStream, User.class);
            }
        }catch(Exception e){
            return null;
        }finally {
            if( connection != null ) {
                connection.disconnect();
            }
        }

        return user;
    }

    @Override
    protected void onPostExecute(User user){
        delegate.DefaultsResponse(user);
    }

    public interface DefaultsDelegate {
        void DefaultsResponse(User user);
    }
}
