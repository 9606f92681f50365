/*
 * Asks the server's GetBatchLocations endpoint for the locations of a given product and batch and
 * returns the parsed list of LocationList objects. A remaining quantity is sent with the query.
 * The quantity comes through the constructor, while cvr, product number, location and batch come
 * as execute arguments, so the caller has to supply both. A non-cancelable progress dialog with no
 * message covers the request. onPostExecute dismisses it and then hands the list, or null on
 * failure, to the GetLocBatchDelegate.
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

import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.model.LocationList;

public class GetLocationBatchListAsyncTask extends AsyncTask<String,Void,ArrayList<LocationList>> {
    /**
     * Sent as the rest query parameter; it is fixed at construction, so each new quantity needs a
     * new task.
     */
    private double rest = 0;
    private GetLocBatchDelegate delegate;
    private ProgressDialog progressDialog;
    private Context context;

    private static final String BATCH_PARAM = "productBatch";
    private static final String VARENR_PARAM = "productno";
    private static final String LOCATION_PARAM = "location";
    private static final String REST_PARAM = "rest";
    private static final String CVR_PARAM = "cvr";

    public GetLocationBatchListAsyncTask(Context context, double rest, GetLocBatchDelegate delegate) {
        super();
        this.context = context;
        this.delegate = delegate;
        this.rest = rest;
        progressDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute(){
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    @Override
    protected void onPostExecute(ArrayList<LocationList> list){
        progressDialog.dismiss();
        delegate.LocBatchResponse(list);
    }

    @Override
    protected ArrayList<LocationList> doInBackground(String... args) {

        // Arguments are positional: cvr, product number, location, batch; with fewer than four,
        // this throws before the try block is reached.
        String cvr = args[0];
        String productNo = args[1];
        String location = args[2];
        String batch = args[3];

        ArrayList<LocationList> list = null;
        HttpURLConnection httpConn = null;
        String urlName = Utils.getMainURL(context) + "GetBatchLocations?";

        try{
            // String.valueOf on a double adds a decimal part, so a rest of 5 is sent as 5.0.
            String restStr = String.valueOf(rest);
            // Uri.Builder percent-encodes each value, so spaces or slashes in a location or batch
            // stay inside their own parameter.
            Uri builtUri = Uri.parse(urlName).buildUpon()
                    .appendQueryParameter(CVR_PARAM, cvr)
                    .appendQueryParameter(VARENR_PARAM, productNo)
                    .appendQueryParameter(LOCATION_PARAM, location)
                    .appendQueryParameter(BATCH_PARAM, batch)
                    .appendQueryParameter(REST_PARAM, restStr)
                    .build();
            URL url=new URL(builtUri.toString());
            httpConn=(HttpURLConnection)url.openConnection();
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.getInputStream();

            int resposeCode=httpConn.getResponseCode();

            // A non-OK status leaves list null, and I/O or parse errors return null from the
            // catch, so on failure the delegate receives null.
            if(resposeCode == HttpURLConnection.HTTP_OK){
                InputStream in=new BufferedInputStream(httpConn.getInputStream());

                BufferedReader reader= new BufferedReader(new InputStreamReader(in));
                Gson gson = new GsonBuilder().create();
                list = gson.fromJson(reader, new TypeToken<ArrayList<LocationList>>(){}.getType());
            }

        }catch(Exception ex){
            return null;
        }finally{
            if(httpConn != null)
                httpConn.disconnect();
        }

        return list;
    }

    public interface GetLocBatchDelegate{
        void LocBatchResponse(ArrayList<LocationList> list);

    }
}
