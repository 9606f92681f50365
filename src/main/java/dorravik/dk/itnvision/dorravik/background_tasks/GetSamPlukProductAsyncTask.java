/*
 * Requests the sampluk product list for one cvr, streams the returned JSON array and inserts one
 * row per product through the content provider's SamPlukProductEntry uri. doInBackground does the
 * request on a worker thread, and readAndSaveProducts does the parsing and the inserts.
 * onPostExecute hands the count to the GetSamplukDelegage on the UI thread.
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

import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.SamPlukProduct;

/**
 * Downloads sampluk products for a cvr and inserts each through the content provider. It shows no
 * progress dialog and reports how many rows were inserted, or -1 on failure.
 */
public class GetSamPlukProductAsyncTask extends AsyncTask<String, Void, Integer> {

    private static final String CVR_PARAM = "cvr";
    private ProgressDialog pDialog;
    private Context context;
    public GetSamplukDelegage delegate = null;

    public GetSamPlukProductAsyncTask(Context context, GetSamplukDelegage delegate){
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    protected void onPreExecute(){ }

    @Override
    protected void onPostExecute(Integer products){
        // The delegate must be set by the time the task finishes; it receives 0 for an empty list
        // and also when the status is a success other than 200, because count starts at 0.
        delegate.SamplukDownloaded(products);
    }

    @Override
    protected Integer doInBackground(String... params){
        // -1 is reported on failure and 0 for an empty list.
        int count = 0;
        // Only params[0], the cvr, is read. The read sits outside the try, so an empty argument
        // array throws rather than reporting -1.
        String cvr = params[0];
        String urlString = Utils.getMainURL(context) + "GetSamplukProducts?";
        HttpURLConnection connection = null;
        try{

            Uri builtUri = Uri.parse(urlString).buildUpon()
                    .appendQueryParameter(CVR_PARAM, cvr)
                    .build();

            java.net.URL url = new URL(builtUri.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            // Sends the request. A status of 400 or above makes this call throw, and the catch
            // reports -1.
            connection.getInputStream();
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream input = new BufferedInputStream(connection.getInputStream());
                count = readAndSaveProducts(new JsonReader(new InputStreamReader(input, "UTF-8")));
            }
        }catch(Exception e){
            count = -1;
        }finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return  count;
    }

    /**
     * Requires a top-level JSON array. Unlike the receiving-products task, only non-null products
     * are counted, so [p1, null, p2] returns 2. Rows inserted before an exception stay in the
     * table while -1 is reported.
     */
    private int readAndSaveProducts(JsonReader reader) throws Exception{
        Gson gson = new GsonBuilder().create();
        int count = 0;
        reader.beginArray();
        while (reader.hasNext()){
            SamPlukProduct product = gson.fromJson(reader, SamPlukProduct.class);
            if(product != null) {
                ContentValues values = new ContentValues();
                // The keys are the column names passed to the provider, and each value is taken
                // directly from the decoded product.
                values.put("product_nr", product.getVarenr());
                values.put("product_extra", product.getEkstraVare());
                values.put("total", product.getAntal());

                // The new row id is parsed from the Uri that insert returns. A negative id raises
                // SQLiteException, which ends the loop and makes doInBackground report -1.
                long samplukId = ContentUris.parseId(context.getContentResolver()
                        .insert(DataContract.SamPlukProductEntry.CONTENT_URI, values));
                if(samplukId < 0) throw new SQLiteException("Product with number" +
                        product.getVarenr() + " was not inserted");
                count++;
            }
        }
        reader.endArray();
        return  count;

    }

    public interface GetSamplukDelegage {
        void SamplukDownloaded(int products);
    }
}
