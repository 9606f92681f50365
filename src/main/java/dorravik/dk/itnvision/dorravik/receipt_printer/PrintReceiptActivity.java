/*
 * Sends a receipt PDF to a Bluetooth printer. It takes a file name and a download URL from the
 * intent, and starts printing at launch if a printer address is already saved, or else when the
 * button is tapped. printAsync shows a progress dialog and runs print on a new thread. print
 * checks Bluetooth, validates and stores the address on first use, then posts a DownloadPDF task
 * to the main thread. Its callback starts another thread that reads the file, streams it over an
 * RFCOMM socket and closes the activity with RESULT_OK.
 */
package dorravik.dk.itnvision.dorravik.receipt_printer;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorravik.dk.itnvision.dorravik.BLL.UtilBLL;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.background_tasks.DownloadPDF;

public class PrintReceiptActivity extends AppCompatActivity {

    /**
     * Intent extra key for the URL passed to DownloadPDF.execute; it is read once, in onCreate.
     */
    public static final String PRINT_URL_PDF = "print_url_pdf";
    /**
     * Intent extra key for the file name handed to the DownloadPDF constructor.
     */
    public static final String PRINT_PDF_FILE_NAME = "print_file_pdf_name";
    /**
     * Created with no Looper argument while the activity is built on the main thread, so every
     * runnable posted here runs on the UI thread.
     */
    private Handler m_handler = new Handler();
    private EditText btValue;
    private Button printBtn;
    private TextView statusLbl;
    private ProgressDialog progressDialog;
    private SharedPreferences settings;
    /**
     * printerBluetoothAddr is set in onCreate or print and read later by the sending thread inside
     * the download callback.
     */
    private String fileName,receiptURL,printerBluetoothAddr,url;
    /**
     * Holds the whole downloaded file in memory, sized from the file length, before any byte is
     * sent.
     */
    private byte[] printData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt_printer_print);

        // The same "user_preferences" file the warehouse screens use, so a saved printer address
        // lasts across launches.
        settings = getSharedPreferences("user_preferences", MODE_PRIVATE);
        btValue = (EditText) findViewById(R.id.btValue);
        printBtn = (Button) findViewById(R.id.printBtn);
        statusLbl = (TextView) findViewById(R.id.statusLbl);

        // When an extra is absent, the field stays null and is passed on as is to DownloadPDF.
        if (getIntent() != null && getIntent().hasExtra(PRINT_PDF_FILE_NAME)) {
            fileName = getIntent().getStringExtra(PRINT_PDF_FILE_NAME);
        }
        if (getIntent() != null && getIntent().hasExtra(PRINT_URL_PDF)) {
            receiptURL = getIntent().getStringExtra(PRINT_URL_PDF);
        }

        String bt = settings.getString(Constants.DEFAULT_PRINTER_BT,null);
        // With a saved address the print starts without a tap; without one, the user types an
        // address and print stores it.
        if (bt!=null) {
            printerBluetoothAddr = bt;
            btValue.setText(bt);
            printAsync();
            // Clears the label and dialog text; it is queued on the main handler in the same way
            // as the worker thread's status posts.
            DisplayPrintingStatusMessage("");
        }
        printBtn.setEnabled(true);
        printBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                printAsync();
            }
        });
    }

    protected void onResume() {
        super.onResume();
    }

    public void printAsync(){
        // Each call replaces the field, and every thread later dismisses whichever dialog the
        // field holds at that moment.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    // Every print runs on a new thread, so prepare is called once per thread,
                    // which Looper requires.
                    Looper.prepare(); //For Preparing Message Pool for the child Thread
                    print();
                }
                catch ( Exception e){
                    progressDialog.dismiss();
                }
            }
        }.start();
    }

    /**
     * Runs off the UI thread. Every UI change goes through DisplayPrintingStatusMessage, which
     * posts to the main handler, as does the start of the download.
     */
    public void print() {
        try {
            UtilBLL utilBLL = new UtilBLL(this);
            //check for BT connection
            utilBLL.turnBluetoothOn();
            // If the check fails, the run ends with the dialog closed and no address saved.
            if(!utilBLL.isBlueToothConnected()){
                DisplayPrintingStatusMessage(getString(R.string.BluetoothDisabled));
                progressDialog.dismiss();
                return;
            }
            //First check and save the BT for later use
            SharedPreferences.Editor editor;
            // Validation and saving happen only while no address is stored; after that the text
            // box is ignored and the saved address is always used.
            if(settings.getString(Constants.DEFAULT_PRINTER_BT,null) == null){
                // checkBluetoothAddress accepts only upper-case hex pairs separated by colons,
                // hence the upper-casing. For example, "00:11:22:aa:bb:cc" becomes
                // "00:11:22:AA:BB:CC", skips the 12-digit branch and passes the check.
                printerBluetoothAddr = btValue.getText().toString().toUpperCase(Locale.US);
                // matches() needs the whole string to be 12 hex digits, so input that already has
                // separators is not reformatted.
                Pattern p = Pattern.compile("[0-9A-Fa-f]{12}");
                Matcher m = p.matcher(printerBluetoothAddr);
                if (m.matches()) {
                    printerBluetoothAddr = UtilBLL.formatMacAddress(printerBluetoothAddr);
                }
                // On an invalid address nothing is stored, so the next attempt reads the text box
                // again.
                if(!BluetoothAdapter.checkBluetoothAddress(printerBluetoothAddr)){
                    DisplayPrintingStatusMessage(getString(R.string.InvalidBTCode));
                    progressDialog.dismiss();
                    return;
                }
                editor = settings.edit();
                editor.putString(Constants.DEFAULT_PRINTER_BT,printerBluetoothAddr);
                // apply writes to disk in the background, but the in-memory value changes at once,
                // so the reload right after it sees the new address.
                editor.apply();
            }

            //reload the saved printer address
            printerBluetoothAddr = settings.getString(Constants.DEFAULT_PRINTER_BT,"");
            DisplayPrintingStatusMessage(getString(R.string.EstablishConnection));
            // The pauses only keep each status message on screen for a moment; they block this
            // worker thread, not the UI.
            Thread.sleep(500);
            DisplayPrintingStatusMessage(getString(R.string.DownloadPDFFile));
            Thread.sleep(500);
            // download pdf; the task is made and started on the UI thread, which shows and closes
            // its wait dialog
            final DownloadPDF.PDFDownloadedDelegate downloaded = new DownloadPDF.PDFDownloadedDelegate() {
                @Override
                public void PdfDownloaded(final String path) {
                    // Sending runs on its own thread, so the blocking file read, socket connect
                    // and pauses stay off whatever thread delivers the callback.
                    new Thread() {
                        public void run() {
                            try {
                                // A null path is reported as a download error, and the dialog
                                // is closed, as on a send error.
                                if (path != null)
                                {
                                    try {

                                        DisplayPrintingStatusMessage(getString(R.string.SendDataToPrinter));
                                        Thread.sleep(500);
                                        // The file is fully read before the socket opens, so a
                                        // read failure ends in the send-error message without
                                        // contacting the printer.
                                        RandomAccessFile file = new RandomAccessFile(path, "r");
                                        printData = new byte[(int) file.length()];
                                        file.readFully(printData);
                                        file.close();
                                        // Serial port profile (SPP) socket to the printer
                                        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(printerBluetoothAddr)
                                                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                                        // connect blocks until the link is up or throws; a throw
                                        // lands in the send-error branch below.
                                        socket.connect();
                                        OutputStream printer = socket.getOutputStream();
                                        //step through the print data in packets of up to 1024 bytes
                                        int length,offset;

                                        // Worked example: for 2500 bytes, 1024 bytes are written
                                        // at offset 0 and 1024 at 1024; then length is 452, the
                                        // packet shrinks to 452 and is written at 2048; length
                                        // reaches 0 and the loop stops. An empty file writes
                                        // nothing.
                                        length = printData.length;
                                        offset = 0;
                                        // Local to this run, and reduced only for the final short
                                        // packet.
                                        int PER_PACKET_SIZE = 1024;
                                        while (length > 0) {
                                            if(length < PER_PACKET_SIZE){
                                                PER_PACKET_SIZE = length;
                                            }
                                            printer.write(printData, offset, PER_PACKET_SIZE);
                                            offset += PER_PACKET_SIZE;
                                            length -= PER_PACKET_SIZE;
                                            // Pauses 100 ms after each packet, including the last.
                                            Thread.sleep(100);
                                        }
                                        socket.close();
                                        progressDialog.dismiss();
                                        DisplayPrintingStatusMessage(getString(R.string.Printed));
                                        // The result is set before finish so the caller receives
                                        // RESULT_OK.
                                        setResult(RESULT_OK);
                                        finish();
                                    } catch (Exception sendException) {
                                        sendException.printStackTrace();
                                        progressDialog.dismiss();
                                        // The activity stays open with the error shown; pressing
                                        // print again reuses the saved address.
                                        DisplayPrintingStatusMessage(getString(R.string.ErrorWhileSending));
                                    }
                                }
                                else
                                {
                                    progressDialog.dismiss();
                                    DisplayPrintingStatusMessage(getString(R.string.ErrorWhileDownloadingPDF));
                                }
                            }
                            catch ( Exception e){
                                progressDialog.dismiss();
                            }
                        }
                    }.start();
                }
            };
            // print returns right after this post and the flow continues in the delegate, so the
            // outer catch covers only the steps up to here.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadPDF asyncTask = new DownloadPDF(PrintReceiptActivity.this, fileName, downloaded);
                    asyncTask.execute(receiptURL); // url is file to download
                }
            });

        }
        catch ( Exception e){
            progressDialog.dismiss();
            e.printStackTrace();
            DisplayPrintingStatusMessage(getString(R.string.Error));
        }
    }

    /**
     * Callable from any thread, since the update is posted to the main handler.
     */
    public void DisplayPrintingStatusMessage(final String message){
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // The field is read when the runnable runs, not when it is posted, so the text
                // goes to the dialog printAsync created last.
                if(progressDialog!=null)
                {
                    progressDialog.setMessage(message);
                }
                TextView tView = (TextView)findViewById(R.id.statusLbl);
                tView.setText(message);
            }
        });
    }
}
