/*
 * Downloads the products matching one cvr, warehouse, order number and supplier number, and hands
 * each decoded product to ReceivingProductBLL.UpsertProduct. It then reports how many array
 * elements were read. doInBackground runs the request and the storing on a worker thread. The
 * progress dialog is shown in onPreExecute and dismissed in onPostExecute on the UI thread. The
 * count, or -1 on failure, goes to the GetOrderProductsDelegate given to the constructor.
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

import dorravik.dk.itnvision.dorravik.BLL.ReceivingProductBLL;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.model.Product;

public class GetReceivingProductsAsyncTask extends AsyncTask<String, Void, Integer> {

    private static final String SUPPLIERNO_PARAM = "supplierno";
    private static final String BESTILNO_PARAM = "bestilno";
    private static final String WAREHOUSE_PARAM = "warehouse";
    private static final String CVR_PARAM = "cvr";
    private Context context;
    private ProgressDialog pDialog;
    public GetOrderProductsDelegate delegate = null;

    public GetReceivingProductsAsyncTask(Context context, GetOrderProductsDelegate delegate){
        this.context = context;
        this.delegate = delegate;
        pDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute(){
        pDialog.setIndeterminate(false);
        pDialog.setMessage(context.getString( R.string.downloadingModtProducts));
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected void onPostExecute(Integer count){
        pDialog.dismiss();
        delegate.orderProductResponse(count);
    }

    @Override
    protected Integer doInBackground(String... params){
        // Four strings are required, in the order cvr, warehouse, order number, supplier number.
        // These reads sit outside the try, so a shorter array throws instead of reporting -1.
        String cvr = params[0];
        String warehouse = params[1];
        String bestilNo = params[2];
        String supplierNo = params[3];

        String urlString = Utils.getMainURL(context) + "CheckForPurchaseOrderOrReceivingList?";
        HttpURLConnection connection = null;
        // Because count starts at -1, a success status other than 200 skips the body and is
        // reported the same way as a failure.
        int count = -1;
        try{
            Uri builtUri = Uri.parse(urlString).buildUpon()
                    .appendQueryParameter(CVR_PARAM, cvr)
                    .appendQueryParameter(WAREHOUSE_PARAM, warehouse)
                    .appendQueryParameter(BESTILNO_PARAM, bestilNo)
                    .appendQueryParameter(SUPPLIERNO_PARAM, supplierNo)
                    .build();
            URL url = new URL(builtUri.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            // Sends the GET. A status of 400 or above makes this call throw, and the catch leaves
            // count at -1.
            connection.getInputStream();
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream input = new BufferedInputStream(connection.getInputStream());
                count = readAndSaveProducts(new JsonReader(new InputStreamReader(input, "UTF-8")));
            }
        }catch(Exception e){
            // on failure -1 is reported
        }finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return  count;
    }

    /**
     * Needs a top-level JSON array; any other shape makes beginArray throw, and -1 is reported.
     * Products upserted before a failure stay stored. Null elements are skipped but still counted,
     * so [p1, null, p2] upserts two products and returns 3.
     */
    private int readAndSaveProducts(JsonReader reader) throws Exception{
        ReceivingProductBLL receivingProductBLL = new ReceivingProductBLL(context);
        Gson gson = new GsonBuilder().create();
        int count = 0;
        reader.beginArray();
        while (reader.hasNext()){
            Product product = gson.fromJson(reader, Product.class);
            if(product != null) {
                receivingProductBLL.UpsertProduct(product);
            }
            count++;
        }
        reader.endArray();
        reader.close();
        return  count;
    }

    public interface GetOrderProductsDelegate {
        void orderProductResponse(int count);
    }
}
