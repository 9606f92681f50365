/*
 * Downloads the full product list for one cvr while a progress dialog is shown. Each product is
 * inserted through TilgangProductEntry, and its variances are then bulk-inserted through
 * TilgangProductVarianceEntry, keyed by the new product row id. doInBackground builds the request,
 * and readAndSaveProducts walks the response with a streaming JsonReader, decoding one product at
 * a time with Gson. onPostExecute dismisses the dialog and passes the count to the
 * DownloadCompleted delegate.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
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
import java.util.ArrayList;
import java.util.List;

import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.Product;
import dorravik.dk.itnvision.dorravik.model.Variance;

/**
 * Downloads all products for a cvr and stores each one with its variances. The count covers only
 * products fully stored. It is 0 for an empty list and -1 on failure.
 */
public class GetTilgangProductsAsyncTask extends AsyncTask<String,Void, Integer> {

    public static final String CVR_PARAM = "cvr";
    private Context context;
    private ProgressDialog pDialog;
    public DownloadCompleted delegate = null;

    /**
     * The delegate comes first and the context second here, the reverse of the other tasks'
     * constructors.
     */
    public GetTilgangProductsAsyncTask(DownloadCompleted delegate, Context context){
        this.context = context;
        this.delegate = delegate;
        pDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        // No message is set, so the dialog shows without text. Because it cannot be cancelled, it
        // stays until onPostExecute dismisses it.
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected void onPostExecute(Integer products) {
        pDialog.dismiss();
        delegate.DownloadCompleted(products);
    }

    @Override
    protected Integer doInBackground(String... params) {
        int count = 0;
        // Only params[0] is read. The read sits outside the try, so an empty argument array throws
        // instead of reporting -1.
        String cvr = params[0];
        String urlString = Utils.getMainURL(context) + "GetVarer?";
        HttpURLConnection connection = null;
        try {
            Uri builtUri = Uri.parse(urlString).buildUpon()
                    .appendQueryParameter(CVR_PARAM, new Gson().toJson(cvr))
                    .build();

            java.net.URL url = new URL(builtUri.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            // An HTTP error status makes this call throw, so -1 is reported.
            connection.getInputStream();
            // A success status other than 200 skips the body and leaves count at 0, the same value
            // as an empty list.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream input = new BufferedInputStream(connection.getInputStream());
                count = readAndSaveProducts(new JsonReader(new InputStreamReader(input, "UTF-8")));
            }
        }catch(Exception e){
            // on failure -1 is reported
            count = -1;
        }finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return  count;
    }

    /**
     * Expects the array wrapped in an object under the key "d", as in {"d":[...]}. Only the first
     * name is read. If it is not "d", its value is left unread and endObject throws. Any exception
     * here makes doInBackground report -1, even though earlier products were already stored.
     */
    private int readAndSaveProducts(JsonReader reader) throws Exception{
        Gson gson = new GsonBuilder().create();
        int count = 0;
        reader.beginObject();
        String name = reader.nextName();
        if(name.equals("d")){
            reader.beginArray();
            while (reader.hasNext()) {
                // Each call consumes one array element. A JSON null yields null, which is skipped
                // without being counted.
                Product product = gson.fromJson(reader, Product.class);
                if (product != null) {
                    // The keys are the column names handed to the provider. Each value is put with
                    // the ContentValues overload that matches its getter's type.
                    ContentValues values = new ContentValues();
                    values.put("varenr", product.getVarenr());
                    values.put("varenavn", product.getVarenavn());
                    values.put("antal", product.getAntal());
                    values.put("stregkode", product.getStregkode());
                    values.put("has_batch", product.isHasBatch());
                    values.put("batch_nr", product.getBatchnr());
                    values.put("has_serienr", product.isHasSerienr());
                    values.put("serienr", product.getSerienr());
                    values.put("plukket", product.getPlukket());
                    values.put("colli_stregkode", product.getColliStregkode());
                    values.put("colli_in_antal", product.getColliIndAntal());
                    values.put("colli_out_antal", product.getColliUdAntal());
                    values.put("palle_stregkode", product.getPalleStregkode());
                    values.put("palle_total", product.getPalleAntal());
                    values.put("pluk_nummer", product.getPluknummer());
                    values.put("location", product.getLocation());
                    values.put("lager", product.getLager());
                    values.put("linienr", product.getLinienr());
                    values.put("pris", product.getPris());
                    values.put("countryofbirth", product.getCountryofbirth());
                    values.put("countryoffattening", product.getCountryoffattening());
                    values.put("countryofslaughter", product.getCountryofslaughter());
                    values.put("countryofcutting", product.getCountryofcutting());
                    values.put("weight", product.getWeight());

                    // The id parsed from the returned Uri becomes the tilgang_product_id of every
                    // variance row below, which links them to this product. A negative id throws
                    // before any variance is written.
                    long productId = ContentUris.parseId(context.getContentResolver()
                            .insert(DataContract.TilgangProductEntry.CONTENT_URI, values));
                    if (productId < 0)
                        throw new SQLiteException("Product with number" + product.getVarenr() + " was not inserted");

                    List<ContentValues> variances = new ArrayList<>();
                    // Iterating requires getVariances to be non-null. A null list throws, and the
                    // whole download reports -1.
                    for (Variance v : product.getVariances()) {
                        ContentValues variance = new ContentValues();
                        variance.put("var_lbn", v.getLbn());
                        variance.put("variance_one", v.getVarianceOne());
                        variance.put("variance_two", v.getVarianceTwo());
                        variance.put("barcode", v.getBarcode());
                        variance.put("tilgang_product_id", productId);
                        variances.add(variance);
                    }
                    // The array is sized to the list, so toArray fills and returns this same
                    // array.
                    ContentValues[] contentValuesArray = new ContentValues[variances.size()];
                    int numberOfRowsInserted = context.getContentResolver().bulkInsert(DataContract.TilgangProductVarianceEntry.CONTENT_URI,
                            variances.toArray(contentValuesArray));
                    // For example, three variances with bulkInsert returning 2 throws here. The
                    // product row is already stored, yet the task reports -1 and later products
                    // are not read.
                    if (numberOfRowsInserted != product.getVariances().size())
                        throw new SQLiteException("Failed bulk inserting first variances");
                    count++;
                }
            }
            reader.endArray();
        }
        reader.endObject();
        // Closing the reader also closes the connection's input stream before doInBackground
        // disconnects.
        reader.close();
        return  count;
    }

    /**
     * Implemented by the caller. Its single method receives the count on the UI thread.
     */
    public interface DownloadCompleted {
        void DownloadCompleted(int products);
    }
}
