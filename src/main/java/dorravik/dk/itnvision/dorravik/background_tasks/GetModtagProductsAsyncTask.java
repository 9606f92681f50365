/*
 * Downloads a product list for one cvr value from the server's GetModtagVarer endpoint and inserts
 * each product as a row in DataContract.TilgangProductEntry through the content resolver.
 * doInBackground opens the connection and streams the JSON reply into readAndSaveProducts, which
 * parses one Product at a time from the stream. The GetModtagProducts delegate receives the number
 * of inserted rows, or -1 when the request, the parsing or an insert fails. A non-cancelable
 * progress dialog stays up for the whole run.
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

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.Product;

public class GetModtagProductsAsyncTask extends AsyncTask<String, Void, Integer> {
    private static final String CVR_PARAM = "cvr";

    public GetModtagProducts delegate;
    private Context context;
    private ProgressDialog pDialog;

    public GetModtagProductsAsyncTask(Context context, GetModtagProducts delegate){
        super();
        this.context = context;
        this.delegate = delegate;

        pDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute(){
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.setMessage(context.getString(R.string.downloadingModtProducts));
        pDialog.show();
    }

    @Override
    protected void onPostExecute(Integer integer){
        pDialog.dismiss();
        delegate.ProductResponse(integer);
    }

    @Override
    protected Integer doInBackground(String... arg) {
        String cvr = arg[0];
        HttpURLConnection httpConn=null;
        // -1 marks failure; 0 means a successful reply that held no products.
        int result = -1;
        String urlName = Utils.getMainURL(context) + "GetModtagVarer?";

        try{

            // Here the cvr is JSON-encoded before it goes into the query, so a value 123 is sent
            // wrapped in double quotes, as "123", before URL encoding.
            Uri builtUri=Uri.parse(urlName)
                    .buildUpon()
                    .appendQueryParameter(CVR_PARAM, new Gson().toJson(cvr))
                    .build();

            URL url=new URL(builtUri.toString());
            httpConn=(HttpURLConnection)url.openConnection();
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.getInputStream();

            int resposeCode=httpConn.getResponseCode();

            if(resposeCode == HttpURLConnection.HTTP_OK){
                InputStream in=new BufferedInputStream(httpConn.getInputStream());
                // The stream is decoded as UTF-8 and handed to readAndSaveProducts, which also
                // closes the reader.
                result = readAndSaveProducts(new JsonReader(new InputStreamReader(in, "UTF-8")));
            }

        }catch(Exception ex){
            // Exceptions from readAndSaveProducts also end here, including the SQLiteException for
            // a failed insert; rows inserted before the failure remain in the table.
            result = -1;
        }finally{
            if(httpConn != null)
                httpConn.disconnect();
        }

        return result;
    }

    /**
     * Expects a top-level object whose first member is named d and holds an array of products.
     * Each non-null element is copied field by field into ContentValues and inserted, and the
     * method returns the count of successful inserts. For an array of three products the result is
     * 3; a null element is skipped and not counted.
     */
    private int readAndSaveProducts(JsonReader reader) throws Exception {
        int count = 0;

        Gson gson = new GsonBuilder().create();
        reader.beginObject();

        if(reader.nextName().equals("d")) {
            reader.beginArray();

            Product product;
            while (reader.hasNext()) {
                // Gson consumes exactly one array element from the shared reader, which leaves it
                // at the next element for hasNext.
                product = gson.fromJson(reader, Product.class);

                if (product != null) {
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
                    values.put("colli_stregkode",product.getColliStregkode());
                    values.put("colli_in_antal", product.getColliIndAntal());
                    values.put("colli_out_antal", product.getColliUdAntal());
                    values.put("palle_stregkode", product.getPalleStregkode());
                    values.put("palle_total", product.getPalleAntal());
                    values.put("pluk_nummer", product.getPluknummer());
                    values.put("location", product.getLocation());
                    values.put("lager", product.getLager());
                    values.put("linienr", product.getLinienr());
                    values.put("pris", product.getPris());
                    values.put("countryofbirth",product.getCountryofbirth());
                    values.put("countryoffattening",product.getCountryoffattening());
                    values.put("countryofslaughter",product.getCountryofslaughter());
                    values.put("countryofcutting",product.getCountryofcutting());
                    values.put("weight",product.getWeight());

                    Uri productUri = context.getContentResolver().insert(DataContract.TilgangProductEntry.CONTENT_URI, values);
                    // The new row id is read from the returned URI; a negative id counts as a
                    // failed insert and aborts the whole download.
                    long productId = ContentUris.parseId(productUri);
                    if (productId >= 0)
                        count++;
                    else
                        throw new SQLiteException("Product with number" + product.getVarenr() + " was not inserted");
                }
            }
            reader.endArray();
        }
        reader.endObject();
        // Closing the JsonReader also closes the underlying connection stream before disconnect
        // runs in the finally block.
        reader.close();

        return count;
    }

    public interface GetModtagProducts{
        void ProductResponse(int result);
    }
}
