package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.honeywell.mobility.print.LabelPrinter;
import com.honeywell.mobility.print.LabelPrinterException;
import com.honeywell.mobility.print.PrintProgressEvent;
import com.honeywell.mobility.print.PrintProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PrintTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Holds the printer profile JSON that readAssetFiles reads from assets; it is null until a
     * read succeeds.
     */
    private String jsonCmdAttribStr;

    public PrintTask(Context context){
        this.context = context;
        this.progressDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(String strStatus) {
        progressDialog.dismiss();
    }

    @Override
    protected String doInBackground(String... params) {

        String strPrn = params[0];
        String strStatus = "";
        int nCountConnect = 0;
        LabelPrinter lpr = null;

        String strPrnPortURI = "bt://" + params[1];

        // This must run before the LabelPrinter is built, because the constructor receives
        // jsonCmdAttribStr.
        readAssetFiles();

        LabelPrinter.ExtraSettings xtrDesc = new LabelPrinter.ExtraSettings();
        xtrDesc.setContext(context);

        try {
            lpr = new LabelPrinter(this.jsonCmdAttribStr,
                    strPrn,
                    strPrnPortURI,
                    xtrDesc);

            lpr.addPrintProgressListener(new PrintProgressListener() {
                @Override
                public void receivedStatus(PrintProgressEvent event) {
                    publishProgress(event.getMessageType());
                }
            });

            // Makes up to two connect attempts one second apart, and a success breaks out early.
            // Trace when both fail: nCountConnect goes from 0 to 1 to 2, each step is followed by
            // a one-second sleep, and then the loop ends.
            while (nCountConnect < 2) {
                try {
                    lpr.connect();
                    break;
                } catch (LabelPrinterException eConn) {
                    nCountConnect++;
                    Thread.sleep(1000);
                }
            }

            // If this third attempt succeeds, printing goes on; if it fails, its message ends up
            // in strStatus through the LabelPrinterException catch.
            if (nCountConnect == 2){
                // Try to connect again for the actual exception handler to handle it.
                lpr.connect();
            }

            LabelPrinter.VarDictionary vardictionary = new LabelPrinter.VarDictionary();

            // params[2] is bound to the variable name URL for the URL_QRLabel label written next.
            vardictionary.put("URL", params[2]);

            lpr.writeLabel("URL_QRLabel", vardictionary);

            // On success this text, built from the byte count writeLabel produced, is the task's
            // result.
            strStatus = "Number of bytes sent to printer: " + lpr.getBytesWritten();
        }
        catch (LabelPrinterException eConn) {
            strStatus = "LabelPrinterException: " + eConn.getMessage();
        }
        catch (Exception eConn) {
            // An exception whose getMessage is null yields the bare text instead of "Unexpected
            // exception: null".
            strStatus = (eConn.getMessage() != null) ? "Unexpected exception: " + eConn.getMessage() : "Unexpected exception.";
        }
        finally {
            // Runs whether or not printing succeeded; errors while disconnecting or closing are
            // ignored, so they cannot replace strStatus.
            if (lpr != null) {
                try {
                    lpr.disconnect();
                    lpr.close();  // Closing the resource frees memory resources and
                    // all allocated native resources.
                    lpr = null;
                }
                catch (Exception eFinish) {
                }
            }
        }
        return strStatus;
    }

    /**
     * Reads the whole printer_profiles.JSON asset into jsonCmdAttribStr by copying it through a 1
     * KB buffer into a byte array stream. Any failure is swallowed, which leaves jsonCmdAttribStr
     * at its previous value.
     */
    private void readAssetFiles() {
        AssetManager assetManager = context.getAssets();

        // Load config file
        InputStream configFileStream = null;
        ByteArrayOutputStream configFileOutStrm = null;
        try {
            configFileStream = assetManager.open("printer_profiles.JSON");

            configFileOutStrm = new ByteArrayOutputStream(8000);
            byte[] bytebuff = new byte[1024];
            int nBytesRead = 0;
            // read returns -1 at end of stream, which ends the loop; a 2500-byte file is copied in
            // chunks of 1024, 1024 and 452 bytes.
            while((nBytesRead = configFileStream.read(bytebuff)) > 0) {
                configFileOutStrm.write(bytebuff, 0, nBytesRead);
            }

            configFileStream.close();
            configFileStream = null;

            configFileOutStrm.flush();
            configFileOutStrm.close();

            // toString decodes the bytes with the platform's default charset.
            this.jsonCmdAttribStr = configFileOutStrm.toString();
        }
        catch (Exception eOpenConfig) {

        }
        finally {
            try {
                // Closing is repeated here for the error path; after a normal close the stream was
                // set to null, so it is not closed twice.
                if (null != configFileStream) {
                    configFileStream.close();
                    configFileStream = null;
                }
                if (null != configFileOutStrm) {
                    configFileOutStrm.close();
                    configFileOutStrm = null;
                }
            }
            catch (IOException e) {
            }
        }
    }
}
