/*
 * Fetches one order's data as a single string from the server's GetOrderData endpoint and passes
 * it to a GetOrderDataDelegate. The cvr value and the order number come as execute arguments.
 * Unlike the other download tasks here, it shows no progress dialog.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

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

public class GetPlukOrderDataAsyncTask extends AsyncTask<String, Void, String> {
    public GetOrderDataDelegate delegate;
    private Context context;

    private static final String CVR_PARAM = "cvr";
    private static final String ORDER_PARAM = "ordrenr";

    public GetPlukOrderDataAsyncTask(Context context, GetOrderDataDelegate delegate){
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    protected void onPostExecute(String orderData){
        // Runs on the UI thread; orderData is null after any exception or a non-OK status.
        delegate.orderDataResponse(orderData);
    }

    @Override
    protected String doInBackground(String... args){
        // Both arguments are required, cvr first and order number second.
        String cvr = args[0];
        String orderNo = args[1];
        String orderData = null;
        HttpURLConnection httpConn=null;

        String urlName= Utils.getMainURL(context) + "GetOrderData?";

        try {
            Uri builtUri= Uri.parse(urlName).buildUpon()
                    .appendQueryParameter(CVR_PARAM, cvr)
                    .appendQueryParameter(ORDER_PARAM, orderNo)
                    .build();
            URL url=new URL(builtUri.toString());
            httpConn=(HttpURLConnection)url.openConnection();
            httpConn.setRequestProperty("Content-Type", "application/json");
            // Reading the stream sends the request; an error status throws here, and the catch
            // turns it into null.
            httpConn.getInputStream();

            int resposeCode = httpConn.getResponseCode();

            if(resposeCode == HttpURLConnection.HTTP_OK){
                InputStream in=new BufferedInputStream(httpConn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                Gson gson = new GsonBuilder().create();

                // The body must be a JSON string literal; Gson removes the quotes and unescapes
                // it, so a body of "A1" yields A1.
                orderData = gson.fromJson(reader, String.class);
            }

        }catch(Exception ex){
            return null;
        }finally{
            if(httpConn != null)
                httpConn.disconnect();
        }

        return orderData;
    }

    public interface GetOrderDataDelegate{
        void orderDataResponse(String orderData);
    }
}
