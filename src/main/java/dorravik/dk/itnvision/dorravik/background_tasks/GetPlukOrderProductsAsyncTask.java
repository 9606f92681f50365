/*
 * Downloads the pick products of one order from the server's GetOrderPickProducts endpoint and
 * stores them locally through PickProductBLL. Execute arguments are cvr, then order number. A
 * non-cancelable progress dialog shows the downloadingModtProducts message during the run. The
 * GetOrderProductsDelegate receives an Integer: the number of array elements read, or -1 on any
 * failure.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import dorravik.dk.itnvision.dorravik.BLL.PickProductBLL;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.model.Product;

public class GetPlukOrderProductsAsyncTask extends AsyncTask<String, Void, Integer> {
    public GetOrderProductsDelegate delegate;
    private Context context;
    private ProgressDialog pDialog;

    private static final String CVR_PARAM = "cvr";
    private static final String ORDER_PARAM = "orderno";

    public GetPlukOrderProductsAsyncTask(Context context, GetOrderProductsDelegate delegate){
        this.context = context;
        this.delegate = delegate;
        pDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute(){
        pDialog.setIndeterminate(false);
        pDialog.setMessage(context.getString(R.string.downloadingModtProducts));
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected void onPostExecute(Integer result){
        pDialog.dismiss();
        delegate.orderProductResponse(result);
    }

    @Override
    protected Integer doInBackground(String... args){
        String cvr = args[0];
        String orderno = args[1];
        // Stays -1 when the status is not OK or when an exception occurs.
        Integer result = -1;

        HttpURLConnection httpConn=null;
        String urlName = Utils.getMainURL(context) + "GetOrderPickProducts?";

        try{
            Uri builtUri=Uri.parse(urlName).buildUpon()
                    .appendQueryParameter(CVR_PARAM, cvr)
                    .appendQueryParameter(ORDER_PARAM, orderno)
                    .build();

            URL url=new URL(builtUri.toString());
            httpConn=(HttpURLConnection)url.openConnection();
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.getInputStream();

            int resposeCode=httpConn.getResponseCode();

            if(resposeCode == HttpURLConnection.HTTP_OK){
                InputStream in=new BufferedInputStream(httpConn.getInputStream());
                // The reply is parsed as UTF-8 and streamed element by element instead of being
                // loaded as one list.
                result = readAndSaveProducts(new JsonReader(new InputStreamReader(in, "UTF-8")));
            }

        }catch(Exception ex){
            result = -1;
        }finally{
            if(httpConn != null)
                httpConn.disconnect();
        }

        return result;
    }

    /**
     * Expects a top-level JSON array of Product objects. Only products with antal above zero are
     * passed to insertProduct, but every element is counted. For example, three elements with
     * antal 2, 0 and 5 store two products and return 3.
     */
    private int readAndSaveProducts(JsonReader reader) throws Exception{
        PickProductBLL bll = new PickProductBLL(context);
        int count = 0;
        Gson gson = new GsonBuilder().create();

        Product product;

        reader.beginArray();
        while (reader.hasNext()) {
            product = gson.fromJson(reader, Product.class);

            // A null element, or one with antal zero or less, is skipped without being stored.
            if(product != null && product.getAntal() > 0) {
                bll.insertProduct(product);
            }
            count++;
        }
        reader.endArray();
        // Closing the JsonReader also closes the connection's stream, ahead of disconnect in the
        // finally block.
        reader.close();

        return count;
    }

    public interface GetOrderProductsDelegate{
        void orderProductResponse(int result);
    }
}
