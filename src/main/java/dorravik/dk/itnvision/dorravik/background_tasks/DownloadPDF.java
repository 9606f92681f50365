package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads the URL in params[0] to Downloads/dorravik/<fileName>. A file with the same name is
 * overwritten. The delegate receives the file path, or null when the download failed.
 */
public class DownloadPDF extends AsyncTask<String, Integer, String> {
    public PDFDownloadedDelegate delegate;
    private ProgressDialog pDialog;
    private Context context;
    private String fileName;

    public interface PDFDownloadedDelegate {
        void PdfDownloaded(String filePath);
    }

    public DownloadPDF(Context c, String fileName, PDFDownloadedDelegate listener) {
        context = c;
        delegate = listener;
        this.fileName = fileName;
        pDialog = new ProgressDialog(c);
    }

    @Override
    protected String doInBackground(String... params) {
        File outputFile = null;
        try {
            String path = params[0];
            URL url = new URL(path);
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/dorravik");
            // Creates the dorravik folder, and any missing parents, on first use.
            if (!folder.exists()) {
                folder.mkdirs();
            }

            HttpURLConnection conection = (HttpURLConnection) url.openConnection();
            // No request body: with one the request would go as a POST instead of a GET.
            conection.setDoOutput(false);
            conection.connect();
            outputFile = new File(folder, fileName);
            InputStream input = new BufferedInputStream(conection.getInputStream());
            OutputStream output = new FileOutputStream(outputFile);
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            conection.disconnect();
            output.flush();
            output.close();
            input.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            outputFile = null;
        }
        // The result is null when the download failed: a malformed URL, a failed connect, an error
        // status or a connection lost while reading.
        return null != outputFile ? outputFile.getPath() : null;
    }

    @Override
    protected void onPreExecute() {
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected void onPostExecute(String filePath) {
        pDialog.dismiss();
        delegate.PdfDownloaded(filePath);
    }
}
