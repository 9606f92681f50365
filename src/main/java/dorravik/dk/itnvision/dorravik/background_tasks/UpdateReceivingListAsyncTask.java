/*
 * Sends the device's current product list together with cvr, order number, supplier and warehouse
 * to UpdateReceivingList. It then replaces the local receiving data with the product array the
 * server sends back. execute must supply those four strings in that order, and the products come
 * from the constructor. doInBackground returns the number of array entries in the reply, or -1 on
 * any failure. onPostExecute closes the modal dialog and passes that count to the delegate.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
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

public class UpdateReceivingListAsyncTask extends AsyncTask<String, Void, Integer> {

    private Context context;

    private boolean generateRestorder;
    public AddOnStockDelegate delegate = null;
    private ArrayList<Product> products;
    private ProgressDialog progressDialog;



    public interface AddOnStockDelegate {
        void NotFinishedReceivingsCount(Integer result);
    }

    private static final String CVR_PARAM = "cvr";
    private static final String TV_PARAM = "tv";
    private static final String BESTIL_NO_PARAM = "bestilno";
    private static final String SUPPLIER_PARAM = "supplier";
    private static final String WAREHOUSE_PARAM = "warehouse";



    /**
     * Keeps a reference to the list. It is serialized later on the background thread, so it should
     * not change while the task runs.
     */
    public UpdateReceivingListAsyncTask(Context context, AddOnStockDelegate delegate, ArrayList<Product> array) {
        this.context = context;
        this.delegate = delegate;
        this.products = array;
        this.progressDialog = new ProgressDialog(context);

    }

    @Override
    protected void onPreExecute() {
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Integer result) {
        progressDialog.dismiss();
        delegate.NotFinishedReceivingsCount(result);
    }


    @Override
    protected Integer doInBackground(String... args) {
        String cvr = args[0];
        String bestilNo= args[1];
        String supplier = args[2];
        String warehouse = args[3];

        String main = Utils.getMainURL(context) + "UpdateReceivingList";

        context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        // -1 stays when the status is not 200 or anything throws, including a reply that is not a
        // JSON array.
        int result = -1;
        HttpURLConnection urlConnection = null;
        try {

            URL url = new URL(main);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CVR_PARAM, cvr);
            jsonObject.addProperty(BESTIL_NO_PARAM, bestilNo);
            jsonObject.addProperty(SUPPLIER_PARAM, supplier);
            jsonObject.addProperty(WAREHOUSE_PARAM, warehouse);
            // tv carries every product as a JSON object built by getProductArray.
            jsonObject.add(TV_PARAM, getProductArray());

            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonObject.toString().getBytes());
            os.flush();

            urlConnection.getInputStream();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                // The reply is decoded as UTF-8 and streamed, so a long array is parsed without
                // first reading the whole body into a string.
                JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                // Local receiving data is replaced only once the whole reply has been read. If
                // parsing fails partway, the old data stays and -1 is returned.
                result = readAndSaveProducts(reader);

            }
        } catch (Exception e) {

        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }

    /**
     * Turns each product into a JSON tree. Pretty printing does not affect trees, and toString
     * writes the request compactly. A null element becomes JSON null.
     */
    private JsonArray getProductArray() {
        JsonArray array = new JsonArray();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        for (Product s : products) {
            array.add(gson.toJsonTree(s, Product.class));
        }

        return array;
    }

    /**
     * Reads a top-level array element by element and counts every entry, including null ones,
     * which are not saved. A reply of [{...}, null, {...}] returns 3 but upserts 2 products.
     */
    private int readAndSaveProducts(JsonReader reader) throws Exception {
        ReceivingProductBLL bll = new ReceivingProductBLL(context);
        ArrayList<Product> read = new ArrayList<>();


        Gson gson = new GsonBuilder().create();
        int i = 0;

        // beginArray throws if the reply is not an array, before any local data is touched.
        reader.beginArray();
        while (reader.hasNext()) {
            Product product = gson.fromJson(reader, Product.class);
            if (product != null) {
                read.add(product);
            }
            i++;
        }
        reader.endArray();
        reader.close();

        // Deletion waits until reading has finished; then every parsed product is upserted in
        // reply order.
        new ReceivingLinesBLL(context).DeleteReceivingData();
        for (Product product : read) {
            bll.UpsertProduct(product);
        }
        return i;
    }
}
