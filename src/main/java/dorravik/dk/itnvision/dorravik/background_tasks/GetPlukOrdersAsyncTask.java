/*
 * Fetches the pick orders for a cvr value and user name from the server's GetPickOrders endpoint
 * and returns them as a list of Order objects, optionally limited to one warehouse. Execute
 * arguments are cvr, user name and warehouse, in that order. The third position must be present
 * even when it is null or empty. A non-cancelable progress dialog covers the request and is
 * dismissed before the OrderDelegate receives the list, or null on failure.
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
import dorravik.dk.itnvision.dorravik.model.Order;

public class GetPlukOrdersAsyncTask extends AsyncTask<String, Void, ArrayList<Order>> {

    private static final String CVR_PARAM = "cvr";
    private static final String USERNAME_PARAM = "username";
    private static final String WAREHOUSE_PARAM = "warehouse";

    public OrderDelegate delegate;
    private Context context;
    private ProgressDialog pDialog;

    public GetPlukOrdersAsyncTask(Context context, OrderDelegate delegate){
        super();
        this.context = context;
        this.delegate = delegate;

        pDialog = new ProgressDialog(context);

    }

    @Override
    protected void onPreExecute(){
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected void onPostExecute(ArrayList<Order> orders){
        pDialog.dismiss();
        // Runs on the UI thread after the dialog is gone; delegate is not null-checked.
        delegate.orderResponse(orders);
    }

    @Override
    protected ArrayList<Order> doInBackground(String... arg){
        String cvr = arg[0];
        String username = arg[1];
        String warehouse = arg[2];

        ArrayList<Order> orders = null;
        HttpURLConnection httpConn=null;
        String urlName= Utils.getMainURL(context) + "GetPickOrders?";

        try {
            Uri builtUri= Uri.parse(urlName).buildUpon()
                    .appendQueryParameter(CVR_PARAM, cvr)
                    .appendQueryParameter(USERNAME_PARAM, username)
                    .build();
            // The warehouse parameter is added only when it is non-null and non-empty, so an empty
            // string produces a URL with just cvr and username.
            if(warehouse != null && warehouse.length() > 0)
                builtUri = builtUri.buildUpon().appendQueryParameter(WAREHOUSE_PARAM, warehouse).build();

            URL url=new URL(builtUri.toString());
            httpConn=(HttpURLConnection)url.openConnection();
            httpConn.setRequestProperty("Content-Type", "application/json");
            // Reading the stream sends the request; an error status throws here, and the catch
            // returns null.
            httpConn.getInputStream();

            int resposeCode=httpConn.getResponseCode();

            if(resposeCode == HttpURLConnection.HTTP_OK){
                InputStream in=new BufferedInputStream(httpConn.getInputStream());

                BufferedReader reader= new BufferedReader(new InputStreamReader(in));

                Gson gson = new GsonBuilder().create();
                // The TypeToken keeps the generic element type, so Gson builds Order objects
                // rather than maps.
                orders = gson.fromJson(reader, new TypeToken<ArrayList<Order>>(){}.getType());
            }

        }catch(Exception ex){
            return null;
        }finally{
            if(httpConn != null)
                httpConn.disconnect();
        }

        return orders;
    }

    public interface OrderDelegate{
        void orderResponse(ArrayList<Order> orders);
    }
}
