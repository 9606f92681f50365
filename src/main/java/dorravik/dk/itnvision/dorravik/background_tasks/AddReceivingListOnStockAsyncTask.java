/*
 * Sends a receiving list for an order to the server and replaces the local receiving data with the
 * product lines the server returns. The request body holds cvr, order number, supplier and
 * warehouse from the execute arguments, plus the constructor's products as a JSON array. The reply
 * must be a JSON array of products. readAndSaveProducts parses it, clears the old receiving data
 * and upserts the new rows. The number of rows read goes to the delegate on the main thread, and
 * the count is -1 when anything fails.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import dorravik.dk.itnvision.dorravik.BLL.ReceivingLinesBLL;
import dorravik.dk.itnvision.dorravik.BLL.ReceivingProductBLL;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.model.Product;

public class AddReceivingListOnStockAsyncTask extends AsyncTask<String, Void, Integer> {
    private boolean generateRestorder;
    private ProgressDialog progressDialog;
    private Context context;
    public AddOnStockDelegate delegate;
    /**
     * Kept by reference, not copied, and read on the background thread when the body is built, so
     * the caller should not change the list while the task runs.
     */
    private ArrayList<Product> products;

    private static final String CVR_PARAM = "cvr";
    private static final String BESTIL_NO_PARAM = "bestilno";
    private static final String SUPPLIER_PARAM = "supplier";
    private static final String WAREHOUSE_PARAM = "warehouse";
    private static final String TV_PARAM = "tv";

    public interface AddOnStockDelegate {
        void NotFinishedReceivingsCount(Integer result);
    }

    public AddReceivingListOnStockAsyncTask(Context c, AddOnStockDelegate listener, ArrayList<Product> products) {
        context = c;
        delegate = listener;
        this.products = products;
        progressDialog = new ProgressDialog(c);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Integer nrOfSavedReceivings) {
        progressDialog.dismiss();
        delegate.NotFinishedReceivingsCount(nrOfSavedReceivings);
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Execute arguments are read by position as cvr, order number, supplier, warehouse. These
        // reads sit outside the try, so fewer than four values raise an index error instead of
        // giving -1.
        String cvr = params[0];
        String bestilNo = params[1];
        String supplier = params[2];
        String warehouse = params[3];

        String url = Utils.getMainURL(context) + "AddReceivingListOnStock";
        context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        // -1 marks failure and stays when the status is not 200. A result of 0 means the server
        // sent an empty array.
        Integer loadedReceivings = -1;
        HttpURLConnection urlConnection = null;
        try {
            URL url1 = new URL(url);
            urlConnection = (HttpURLConnection) url1.openConnection();

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            JsonObject jsObj = new JsonObject();
            jsObj.addProperty(CVR_PARAM, cvr);
            jsObj.addProperty(BESTIL_NO_PARAM, bestilNo);
            jsObj.addProperty(SUPPLIER_PARAM, supplier);
            jsObj.addProperty(WAREHOUSE_PARAM, warehouse);
            jsObj.add(TV_PARAM, getProductArray());

            OutputStream os = urlConnection.getOutputStream();
            os.write(jsObj.toString().getBytes());
            os.flush();

            urlConnection.getInputStream();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                // The reply is decoded as UTF-8, while the request bytes above use the platform
                // default charset.
                JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                // Local receiving data is replaced only after a 200 reply has been read whole. If
                // parsing throws, the data stays as it was and the result is -1.
                loadedReceivings = readAndSaveProducts(reader);
            }
        } catch (Exception e) {
            // Every failure gives -1, including one thrown during the local writes in
            // readAndSaveProducts.
            loadedReceivings = -1;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return loadedReceivings;
    }

    /**
     * Turns each product into a Gson tree in list order; an empty list yields an empty array.
     * Pretty printing has no effect here, since no string is produced.
     */
    private JsonArray getProductArray(){
        JsonArray arr = new JsonArray();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        for(Product product: products){
            JsonElement el = gson.toJsonTree(product, Product.class);
            arr.add(el);
        }
        return arr;
    }

    /**
     * Expects a top-level JSON array. Elements that decode to null, such as a JSON null, are
     * skipped and not counted. For [p1, null, p2], two rows are saved and 2 is returned.
     */
    private int readAndSaveProducts(JsonReader reader) throws Exception{
        ReceivingProductBLL productDataAccess = new ReceivingProductBLL(context);
        ArrayList<Product> read = new ArrayList<>();
        Gson gson = new GsonBuilder().create();
        int rowCount = 0;
        reader.beginArray();
        while (reader.hasNext()) {
            Product product = gson.fromJson(reader, Product.class);
            if(null != product) {
                read.add(product);
                rowCount++;
            }
        }
        reader.endArray();
        reader.close();
        // Old receiving data is cleared before the upserts, so only the server's lines remain. If
        // an upsert throws midway, the tables hold only the rows written so far and the caller
        // returns -1.
        new ReceivingLinesBLL(context).DeleteReceivingData();
        for(Product product: read){
            productDataAccess.UpsertProduct(product);
        }
        return rowCount;
    }
}
