/*
 * Fetches the warehouse names for one cvr value from the server's GetWarehouses endpoint on a
 * background thread and passes them to a LagreDelegate. onPreExecute shows a non-cancelable
 * progress dialog. doInBackground builds the query URL and reads the reply, a JSON array of
 * strings, with Gson. onPostExecute closes the dialog and hands the list, or null on any failure,
 * to the delegate on the UI thread.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;

public class GetLagreAsyncTask extends AsyncTask<String, Void, ArrayList<String>> {
    /**
     * onPostExecute calls this without a null check, so it must be set before the task finishes.
     */
    public LagreDelegate delegate = null;
    public static final  String CVR_PARAM = "cvr";

    private Context context;
    private ProgressDialog pDialog;

    public GetLagreAsyncTask(LagreDelegate delegate, Context context) {
        super();
        this.delegate = delegate;
        this.context = context;

        pDialog = new ProgressDialog(context);
    }

    @Override
    protected ArrayList<String> doInBackground(String... arg){
        // Only the first argument is read, and it is read before the try block, so executing with
        // no arguments throws instead of returning null.
        String cvr = arg[0];
        ArrayList<String> lagre = null;
        HttpURLConnection httpConn=null;

        String urlName= Utils.getMainURL(context) + "GetWarehouses?";

        try {
            Uri builtUri= Uri.parse(urlName).buildUpon().appendQueryParameter(CVR_PARAM, cvr).build();
            URL url=new URL(builtUri.toString());
            httpConn=(HttpURLConnection)url.openConnection();
            httpConn.setRequestProperty("Content-Type", "application/json");
            // Reading the stream sends the request; for an error status HttpURLConnection throws
            // here, and the catch handles it.
            httpConn.getInputStream();

            int resposeCode=httpConn.getResponseCode();

            // Any other status leaves lagre null, the same value the catch returns.
            if(resposeCode == HttpURLConnection.HTTP_OK){
                InputStream in=new BufferedInputStream(httpConn.getInputStream());

                BufferedReader reader= new BufferedReader(new InputStreamReader(in));

                Gson gson = new GsonBuilder().create();
                lagre = gson.fromJson(reader, new TypeToken<ArrayList<String>>(){}.getType());
            }

        }catch(Exception ex){
            return null;
        }finally{
            if(httpConn != null)
                httpConn.disconnect();
        }

        return lagre;
    }

    @Override
    protected void onPreExecute(){
        pDialog.setIndeterminate(false);
        pDialog.setMessage(context.getString(R.string.downloadingModtWarehouses));
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected void onPostExecute(ArrayList<String> lagre){
        pDialog.dismiss();
        delegate.lagreResponse(lagre);
    }

    public interface LagreDelegate{
        void lagreResponse(ArrayList<String> lagre);
    }
}
