/*
 * Uploads a signature image with its id, contact name and order number to the SaveWMSSignature
 * endpoint and returns the server's WMSSignature reply to a delegate. The constructor supplies
 * every value that is read. In the background the bitmap is encoded as PNG, then as Base64, and
 * sent inside a JSON body. The progress dialog shown in onPreExecute blocks the screen until
 * onPostExecute dismisses it and calls the delegate, possibly with null.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.model.WMSSignature;

public class SendSignatureAsync extends AsyncTask<String, Void, WMSSignature> {

    private Context context;
    private ProgressDialog progressDialog;
    public SendSignatureDelegate delegate = null;
    private Bitmap bitmap;
    private String id;
    private String contactName;
    private String orderNo;

    public final static String ID_PARAM = "id";
    public final static String CONTACTNAME_PARAM = "contactName";
    public final static String ORDERNO_PARAM = "orderno";
    public final static String CONTENT_PARAM = "encoded";

    /**
     * Holds references to the bitmap and the strings. They are read later on the background
     * thread, so the bitmap must not be recycled before the task ends.
     */
    public SendSignatureAsync(Context context, String id, String contactName, String orderNo, Bitmap bitmap, SendSignatureDelegate delegate) {
        this.context = context;
        this.bitmap = bitmap;
        this.id = id;
        this.contactName = contactName;
        this.orderNo = orderNo;
        this.bitmap = bitmap;
        this.delegate = delegate;
        progressDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected WMSSignature doInBackground(String... strings) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Runs before the try, so a null bitmap throws rather than returning null. For PNG the
        // quality value 100 is ignored because the format is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        WMSSignature result = null;

        String main = Utils.getMainURL(context) + "SaveWMSSignature?";

        try {

            URL url = new URL(main);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(ID_PARAM, id);
            jsonObject.addProperty(CONTACTNAME_PARAM, contactName);
            jsonObject.addProperty(ORDERNO_PARAM, orderNo);
            // Base64.DEFAULT wraps lines every 76 characters. A 3,000-byte PNG becomes 4,000
            // characters plus a newline per line, and Gson escapes each newline as \n in the JSON
            // string.
            jsonObject.addProperty(CONTENT_PARAM, Base64.encodeToString(b, Base64.DEFAULT));

            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonObject.toString().getBytes());
            os.flush();

            // Sends the request; an HTTP error status throws here and the catch returns null.
            urlConnection.getInputStream();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                Gson gson = new GsonBuilder().create();
                result = gson.fromJson(reader, WMSSignature.class);

            }
        } catch (Exception e) {

        }
        return result;
    }

    @Override
    protected void onPostExecute(WMSSignature result) {
        progressDialog.dismiss();
        // result is null when the request failed, the status was not 200 or the body was empty.
        delegate.onResponseReceived(result);
    }

    public interface SendSignatureDelegate {
        void onResponseReceived(WMSSignature result);
    }
}
