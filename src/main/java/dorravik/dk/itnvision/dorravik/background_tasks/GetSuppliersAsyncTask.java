/*
 * Fetches the supplier names for one cvr as a JSON array of strings while a non-cancelable
 * progress dialog is shown. The array is passed to the Response delegate. doInBackground does the
 * request and the parsing. onPostExecute dismisses the dialog and calls the delegate with the
 * array, or with null when anything failed.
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

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;

public class GetSuppliersAsyncTask extends AsyncTask<String, Void, String[]> {

    private static final String CVR_PARAM = "cvr";
    private Context context;
    private ProgressDialog dialog;
    public Response delegate = null;

    public GetSuppliersAsyncTask(Context context, Response delegate){
        this.context = context;
        this.delegate = delegate;
        dialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute(){
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.downloadingModtSuppliers));
        dialog.show();
    }

    @Override
    protected void onPostExecute(String[] suppliers){
        dialog.dismiss();
        // The delegate must handle null. It gets null on any exception, including a status of 400
        // or above thrown by getInputStream, and also when the status is a success other than 200.
        delegate.suppliersResponse(suppliers);
    }

    @Override
    protected  String[] doInBackground(String... params){
        // Only params[0] is read. The read sits outside the try, so an empty argument array throws
        // instead of returning null.
        String cvr = params[0];
        String urlString = Utils.getMainURL(context) + "GetSuppliers?";
        HttpURLConnection connection = null;
        String[] suppliers = null;
        try{
            Uri builtUri = Uri.parse(urlString).buildUpon()
                    .appendQueryParameter(CVR_PARAM, cvr)
                    .build();

            java.net.URL url = new URL(builtUri.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getInputStream();
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream input = new BufferedInputStream(connection.getInputStream());
                // No charset is named, so the platform default is used, which is UTF-8 on Android.
                BufferedReader responseStream = new BufferedReader(new InputStreamReader(input));
                Gson gson = new GsonBuilder().create();
                // The whole body is decoded as one String array; for example, ["A","B"] gives two
                // entries. A body that is not an array of strings throws, and null is returned.
                suppliers = gson.fromJson(responseStream, String[].class);
            }
        }catch(Exception e){
            return null;
        }finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return suppliers;
    }

    public interface Response {
        void suppliersResponse(String[] suppliers);
    }
}
