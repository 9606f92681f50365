/*
 * Runs a goods-receipt screen: it reads supplier, warehouse and order number from the fragment
 * arguments, fills the product, batch, batch date and quantity fields from hardware barcode scans
 * or from a product search box, and sends the entry to the backend through SaveModtDataAsyncTask.
 * Scans arrive on the scanner's callback thread and are posted to the UI thread. There
 * handleBarcode either walks a GS1-128 string identifier by identifier or looks the whole code up
 * with findScannedProduct, which also writes product number, name and sometimes quantity into the
 * views. The reader comes from the hosting BasicModtagelseActivity; it is claimed in onResume,
 * released in onPause and unhooked in onDestroy. tempBatchInfo keeps the last confirmed batch and
 * date across products, while clearSettings empties the fields after a successful save or a failed
 * scan.
 */
package dorravik.dk.itnvision.dorravik.Debitoor.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.background_tasks.SaveModtDataAsyncTask;
import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.ServerResponse;

/**
 * A fragment for taking care of Barcode processing
 */
public class BasicModtagelseFragment extends Fragment implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener, View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Reader shared through the host activity; when it is null no listeners are added and every
     * lifecycle scanner call below is skipped.
     */
    private BarcodeReader barcodeReader;

    /**
     * Supplier, warehouse and order number are set only from fragment arguments, stay null when
     * absent, and are passed unchanged to the save task.
     */
    private String selectedSupplier;
    private String bestillingNumber;
    private EditText batchEdit, batchDatoEdit, totalEdit;
    private TextView productNumberTxt, productNameTxt;
    /**
     * searchAdapter and searchText are assigned only in onCreateOptionsMenu, so clearSettings
     * depends on the menu having been built first.
     */
    private SimpleCursorAdapter searchAdapter;
    private AutoCompleteTextView searchText;
    private SharedPreferences settings;
    private String selectedWarehouse;
    /**
     * Both containers are always shown or hidden together; onClick uses batchContainer's
     * visibility to decide whether the keep-batch prompt applies.
     */
    private TextInputLayout batchContainer, batchDateContainer;
    // Temporary batch number and date so it wouldn't be cleared while changing the product
    private Pair<String, String> tempBatchInfo = new Pair<String, String>(null, null);

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_basic_modtagelse, container, false);

        // Without this call onCreateOptionsMenu is never invoked and the search box is never wired
        // up.
        setHasOptionsMenu(true);
        // This fragment reads the keys prefBatchType, prefKeepBatch and user_cvr from it.
        settings = getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        // Each argument is copied only when its key is present; otherwise the field keeps its
        // earlier value.
        if (getArguments() != null) {
            if (getArguments().containsKey("selected_supplier")) {
                selectedSupplier = getArguments().getString("selected_supplier");
            }
            if (getArguments().containsKey("selected_warehouse")) {
                selectedWarehouse = getArguments().getString("selected_warehouse");
            }
            if (getArguments().containsKey("bestilling_number")) {
                bestillingNumber = getArguments().getString("bestilling_number");
            }
        }

        // Sets Toolbar Title and Subtitle
        ActionBar actionBar = ((BasicModtagelseActivity) getActivity()).getSupportActionBar();
        // Title and subtitle may be null when the arguments lacked them.
        if (actionBar != null) {
            actionBar.setTitle(selectedSupplier);
            actionBar.setSubtitle(selectedWarehouse);
        }

        // Obtained through a static accessor on the host activity rather than created here.
        barcodeReader = BasicModtagelseActivity.getBarcodeObject();
        if (barcodeReader != null) {
            // register bar code event listener
            addBarcodeListener(barcodeReader);
        }

        productNumberTxt = (TextView) v.findViewById(R.id.productNumberTxt);
        productNameTxt = (TextView) v.findViewById(R.id.productNameTxt);
        productNameTxt.setSelected(true);
        batchDatoEdit = (EditText) v.findViewById(R.id.batchDateEdit);
        batchEdit = (EditText) v.findViewById(R.id.batchEdit);
        totalEdit = (EditText) v.findViewById(R.id.totalEdit);
        Button sendBtn = (Button) v.findViewById(R.id.sendBtn);

        batchContainer = (TextInputLayout) v.findViewById(R.id.batchContainer);
        batchDateContainer = (TextInputLayout) v.findViewById(R.id.batchDateContainer);

        // Sets batchEdit input type depending to settings
        if (settings.getBoolean("prefBatchType", false)) {
            // prefBatchType true gives a numeric keyboard for the batch number; the default false
            // gives a text keyboard.
            batchEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else
            batchEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        // Both fields share one listener, but onFocusChange reacts only to the batch date field.
        batchDatoEdit.setOnFocusChangeListener(this);
        batchEdit.setOnFocusChangeListener(this);
        sendBtn.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {

        // Only the send button is handled; any other id does nothing.
        switch (v.getId()) {
            case R.id.sendBtn:
                try {
                    // Defaults to now, so without a batch date the request timestamp is the
                    // current time.
                    Date date = new Date();
                    // A batch number without a batch date is refused: the date field is flagged
                    // and break leaves the switch before anything is sent.
                    if (!batchEdit.getText().toString().equals("") && batchDatoEdit.getText().toString().equals("")) {
                        batchDatoEdit.setError("!");
                        break;
                    }
                    if (!batchDatoEdit.getText().toString().equals("")) {
                        // The text must be in yyyy-MM-dd, the form both the date picker and the
                        // GS1 parser write; a parse failure lands in the catch below as a toast.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        date = dateFormat.parse(batchDatoEdit.getText().toString());
                    }

                    // A parsed batch date is midnight, so the request timestamp then ends in
                    // 00:00:00.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // Quantity is required; an empty field is flagged and nothing is sent.
                    if (totalEdit.getText().toString().equals("")) {
                        totalEdit.setError("!");
                        break;
                    }
                    // Non-numeric text throws NumberFormatException, which the catch below shows
                    // as a toast.
                    final double qty = Double.parseDouble(totalEdit.getText().toString());
                    final String requestDate = timeFormat.format(date);

                    // The keep-batch prompt applies only when prefKeepBatch is on and the batch
                    // fields are visible; otherwise the entry is saved at once.
                    if (settings.getBoolean("prefKeepBatch", false) && batchContainer.getVisibility() == View.VISIBLE) {
                        // When the fields exactly equal non-empty remembered values, the entry is
                        // saved without asking.
                        if (tempBatchInfo.first != null && !tempBatchInfo.first.equals("") && tempBatchInfo.first.equals(batchEdit.getText().toString()) && tempBatchInfo.second != null && !tempBatchInfo.second.equals("") && tempBatchInfo.second.equals(batchDatoEdit.getText().toString())) {
                            SaveModtData(qty, requestDate);
                        } else {
                            // Otherwise the user is asked whether to remember the current batch;
                            // both answers save the entry, and only yes replaces tempBatchInfo.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The remembered values are trimmed copies of the fields, and
                                    // they survive clearSettings for the next product.
                                    tempBatchInfo = new Pair<>(batchEdit.getText().toString().trim(), batchDatoEdit.getText().toString().trim());
                                    // The quantity is read again from the field when the button is
                                    // pressed, so edits made while the dialog is open are the ones
                                    // sent.
                                    SaveModtData(Double.parseDouble(totalEdit.getText().toString()), requestDate);
                                }
                            });
                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SaveModtData(Double.parseDouble(totalEdit.getText().toString()), requestDate);
                                }
                            });


                            // The message shows the remembered and the new batch and date when
                            // something is remembered, otherwise only the new ones.
                            if (tempBatchInfo.first != null && !tempBatchInfo.first.equals("")) {
                                if (!tempBatchInfo.first.equals(batchEdit.getText().toString()) || !tempBatchInfo.second.equals(batchDatoEdit.getText().toString())) {
                                    // Field values are concatenated straight into the HTML that
                                    // Html.fromHtml renders, with the bold tags highlighting them.
                                    builder.setMessage(Html.fromHtml(getResources().getString(R.string.batchText) + "<b> " + tempBatchInfo.first + " </b><br></br>" +
                                            getResources().getString(R.string.batchDateTxt) + " <b> " + tempBatchInfo.second + " </b><br></br>" +
                                            getResources().getString(R.string.temp_batch_diff_dialog_txt1) + "<br></br>" +
                                            getResources().getString(R.string.batchText) + "<b> " + batchEdit.getText().toString() + " </b><br></br>" +
                                            getResources().getString(R.string.batchDateTxt) + " <b> " + batchDatoEdit.getText().toString() + " </b><br></br>" +
                                            getResources().getString(R.string.temp_batch_empty_dialog_txt1)));

                                }
                            } else {
                                builder.setMessage(Html.fromHtml(getResources().getString(R.string.temp_batch_empty_dialog_txt1) + "<br></br>" +
                                        getResources().getString(R.string.batchText) + "<b> " + batchEdit.getText().toString() + " </b><br></br>" +
                                        getResources().getString(R.string.batchDateTxt) + " <b> " + batchDatoEdit.getText().toString() + " </b>"));

                            }

                            builder.create();
                            // The dialog is shown asynchronously; saving happens in its button
                            // callbacks after onClick has returned.
                            builder.show();

                        }
                    } else {
                        SaveModtData(qty, requestDate);
                    }
                } catch (Exception e) {
                    // Any validation or parsing failure in this branch ends as a long toast with
                    // the exception message.
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Starts the background save and hands it a callback that toasts success and clears the
     * fields, or toasts a problem text when the response is null or its flag is false.
     */
    private void SaveModtData(double qty, String requestDate) {
        // The execute arguments are positional: CVR from preferences, supplier, warehouse, order
        // number, product number and name as currently displayed, batch text, and the request
        // timestamp that carries the batch date.
        try {
            // Saves Tilgang Products to the backend
            new SaveModtDataAsyncTask(getActivity(), qty, false, new SaveModtDataAsyncTask.SaveModtData() {

                @Override
                public void isSaved(ServerResponse result) {
                    if (result != null && result.getD()) {
                        // If saved successfully
                        Toast.makeText(getActivity(), getResources().getString(R.string.saveModtDataSuccessResponse), Toast.LENGTH_LONG).show();
                        // Fields are cleared only on success, so a failed entry stays on screen
                        // and can be sent again.
                        clearSettings();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.prodblemTxt), Toast.LENGTH_LONG).show();
                    }
                }

            }).execute(settings.getString("user_cvr", null), selectedSupplier, selectedWarehouse, bestillingNumber, productNumberTxt.getText().toString(), productNameTxt.getText().toString(), batchEdit.getText().toString(), requestDate);
        } catch (
                Exception e
                )

        {
            // Errors while building or starting the task are shown as a toast; failures inside the
            // task arrive through isSaved instead.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Opens a date picker, preset to today, each time the batch date field gains focus.
        if (v.getId() == dorravik.dk.itnvision.dorravik.R.id.batchDateEdit && hasFocus) {
            // Displays DatePickerDialog to handle manual Date Input
            final Calendar c = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    // monthOfYear is zero-based like Calendar's month, so it passes straight into
                    // set.
                    c.set(year, monthOfYear, dayOfMonth);
                    // Writes yyyy-MM-dd, the same form onClick parses.
                    batchDatoEdit.setText(dateFormat.format(c.getTime()));
                    Utils.hideSoftKeyboard(batchDatoEdit, getActivity());
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            datePickerDialog.show();
        }
    }

    /**
     * Null or blank codes are ignored.
     */
    private void handleBarcode(String code, String aimId) {
        if (code != null && !code.trim().equals("")) {
            try {


                // GS1-128 path: the string is consumed from the front one application identifier
                // at a time until it is empty or an unknown identifier ends the loop.
                if (aimId.equals("]C1") && !(aimId.equals("]E0"))) { // GS1-128 barcode
                    // Batch fields are shown for every GS1-128 scan, without checking the
                    // product's has_batch flag.
                    batchContainer.setVisibility(View.VISIBLE);
                    batchDateContainer.setVisibility(View.VISIBLE);

                    // Example: "01" plus 14 digits, then "10ABC", a group separator, then "3712":
                    // the product is looked up, the rest becomes "10ABC" + GS + "3712", the batch
                    // is "ABC" and the rest becomes "3712", and the quantity is "12" with the rest
                    // empty.
                    while (code.length() > 0) {
                        switch (code.substring(0, 2)) {
                            case "00": // 00: 18 digit value, skipped
                                // Drops the 2-character identifier plus its 18 digits, 20
                                // characters in all.
                                code = code.substring(20);
                                break;
                            case "01": // 01: 14 digit product code
                                // The lookup is needed only for its side effects on the views, so
                                // the cursor is closed at once; an unknown product throws and
                                // abandons the rest of the scan.
                                Cursor product = findScannedProduct(code.substring(2, 16));
                                product.close();
                                // 2-character identifier plus 14 digits.
                                code = code.substring(16);
                                break;
                            case "02": // 02: 14 digit product code
                                Cursor product2 = findScannedProduct(code.substring(2, 16));
                                product2.close();
                                code = code.substring(16);
                                break;
                            case "20": // 20: 2 digit variant, skipped
                                // 2-character identifier plus 2 digits.
                                code = code.substring(4);
                                break;
                            case "10": // 10: batch number, ends at GS or NUL
                                // A variable-length value ends at the group separator 0x1d, or at
                                // a NUL when no separator exists.
                                int i10 = code.indexOf((char) 0x1d);
                                if (i10 == -1)
                                    i10 = code.indexOf((char) 0);
                                String batchNo10 = "";
                                // With no terminator the value runs to the end of the string and
                                // parsing finishes.
                                if (i10 > 0) {
                                    batchNo10 = code.substring(2, i10);
                                    code = code.substring(i10 + 1);
                                } else {
                                    batchNo10 = code.substring(2, code.length());
                                    code = "";
                                }
                                // Overwrites any batch typed earlier or restored from
                                // tempBatchInfo.
                                batchEdit.setText(batchNo10);
                                break;
                            case "15": // 15: date as YYMMDD
                                String year = code.substring(2, 4);
                                String month = code.substring(4, 6);
                                String day = code.substring(6, 8);
                                // The two-digit year yy becomes 20yy, and month and day are kept
                                // as written.
                                String batchDato = (Integer.parseInt(year) + 2000) + "-" + month + "-" + day;
                                try {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                    Date date = dateFormat.parse(batchDato);
                                    // Parsing and then formatting writes the date in the same
                                    // yyyy-MM-dd form the picker uses.
                                    batchDatoEdit.setText(dateFormat.format(date));
                                } catch (Exception e) {
                                    // On a date that cannot be parsed the field keeps its old text
                                    // and gets focus for manual entry; the finally still drops the
                                    // 8 characters so the loop continues.
                                    batchDatoEdit.requestFocus();
                                } finally {
                                    code = code.substring(8);
                                }
                                break;
                            case "37": // 37: count, ends at GS or NUL
                                // Same terminator rule as the batch number above.
                                int i37 = code.indexOf((char) 0x1d);
                                if (i37 == -1)
                                    i37 = code.indexOf((char) 0);
                                String qty37 = "";
                                if (i37 > 0) {
                                    qty37 = code.substring(2, i37);
                                    code = code.substring(i37 + 1);
                                } else {
                                    qty37 = code.substring(2, code.length());
                                    code = "";
                                }
                                // A scanned count replaces any quantity findScannedProduct filled
                                // from a carton or pallet barcode.
                                totalEdit.setText(qty37);
                                break;
                            default:
                                // An unrecognised identifier stops the loop, and any remaining
                                // characters are ignored.
                                code = "";
                                break;
                        }
                    }
                } else {

                    // Non-GS1 scans, and search selections passed with an empty aimId, look up the
                    // whole string as one code.
                    final Cursor product = findScannedProduct(code);

                    // The cursor is already on the first matching row, positioned by
                    // findScannedProduct.
                    boolean has_batch = product.getInt(product.getColumnIndex("has_batch")) == 1;
                    product.close();

                    // Checks if the scanned product has batch or not
                    // And it sets the container visibility
                    if (!has_batch) {
                        // Hidden batch fields also make onClick skip the keep-batch prompt,
                        // because batchContainer is then not VISIBLE.
                        batchContainer.setVisibility(View.GONE);
                        batchDateContainer.setVisibility(View.GONE);
                    } else {
                        batchContainer.setVisibility(View.VISIBLE);
                        batchDateContainer.setVisibility(View.VISIBLE);

                        // If temp batch info exist, it sets it to the fields
                        if (tempBatchInfo.first != null && !tempBatchInfo.first.equals("")) {
                            batchEdit.setText(tempBatchInfo.first);
                        } else
                            batchEdit.requestFocus();

                        if (tempBatchInfo.second != null && !tempBatchInfo.second.equals("")) {
                            batchDatoEdit.setText(tempBatchInfo.second);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, such as an unknown product or a GS1 field too short for its
                // substring, empties all fields and shows the exception message.
                clearSettings();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Clears the entered/unentered values from the UI fields
     */
    final void clearSettings() {
        // Hides the keyboard of whichever view has focus; tempBatchInfo and the batch container
        // visibility are left as they are.
        Utils.hideSoftKeyboard(getActivity().getCurrentFocus(), getActivity());

        productNameTxt.setText("");
        productNumberTxt.setText("");
        batchEdit.setText("");
        batchDatoEdit.setText("");
        totalEdit.setText("");

        // Also empties the search box set up in onCreateOptionsMenu.
        searchText.setText("");
    }

    /**
     * Extracts scanned product data from the Database
     *
     * @param code Scanned barcode of the product
     * @return A single product row
     * @throws Exception If product is not found
     */
    private Cursor findScannedProduct(String code) throws Exception {
        // One code is matched against the product number and the three barcode columns, and only
        // the first matching row is used.
        String where = "tilgang_products.varenr = ?" +
                " OR tilgang_products.stregkode = ?" +
                " OR tilgang_products.colli_stregkode = ?" +
                " OR tilgang_products.palle_stregkode = ?";
        String[] whereArgs = new String[]{code, code, code, code};

        // A null projection returns all columns, which the getColumnIndex lookups below rely on.
        Cursor cursor = getActivity().getContentResolver().query(DataContract.TilgangProductEntry.CONTENT_URI, null, where, whereArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            String productNumber = cursor.getString(cursor.getColumnIndex("varenr"));
            String productName = cursor.getString(cursor.getColumnIndex("varenavn"));
            String productBarCode = cursor.getString(cursor.getColumnIndex("colli_stregkode"));
            String productPalleBarCode = cursor.getString(cursor.getColumnIndex("palle_stregkode"));

            // Quantity prefill: a carton barcode match writes colli_in_antal, a pallet barcode
            // match writes palle_total, and any other match leaves the quantity field as it was.
            if (code.equals(productBarCode)) {
                double colli_in_antal = cursor.getDouble(cursor.getColumnIndex("colli_in_antal"));
                totalEdit.setText(String.valueOf(colli_in_antal));
            } else if (code.equals(productPalleBarCode)) {
                double palle_total = cursor.getDouble(cursor.getColumnIndex("palle_total"));
                totalEdit.setText(String.valueOf(palle_total));
            } else
                totalEdit.findFocus();

            productNumberTxt.setText(productNumber);
            productNameTxt.setText(productName);

            // The caller owns the returned cursor and must close it.
            return cursor; // Finds the specific product in the ContentProvider
        }
        // On no match the cursor is closed and the thrown message becomes the caller's toast.
        if (cursor != null)
            cursor.close();
        throw new Exception("Produkt findes ikke!");
    }

    /**
     * Registers this fragment as barcode and trigger listener and applies the scanner settings.
     *
     * @param reader receives the reference of BarcodeReader object
     */
    private void addBarcodeListener(BarcodeReader reader) {
        //Register listener to receive bar code event
        barcodeReader.addBarcodeListener(this);

        // In client control mode the app must switch aiming, light and decoding itself, which
        // onTriggerEvent does; an unsupported property only produces a toast.
        try {
            // set the trigger mode to client control
            barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");

        } catch (UnsupportedPropertyException e) {
            Toast.makeText(getActivity(), "Failed to apply properties", Toast.LENGTH_SHORT).show();
        }
        // register trigger state change listener
        barcodeReader.addTriggerListener(this);

        // All symbology settings are collected and applied in a single setProperties call.
        Map<String, Object> properties = new HashMap<String, Object>();
        // Set Symbologies On/Off
        properties.put("DEC_CODE128_ENABLED", true);
        properties.put("DEC_GS1_128_ENABLED", true);
        properties.put("DEC_QR_ENABLED", true);
        properties.put("DEC_CODE39_ENABLED", true);
        properties.put("DEC_CODABAR_ENABLED", true);
        properties.put("DEC_DATAMATRIX_ENABLED", true);
        properties.put("DEC_UPCA_ENABLE", true);
        properties.put("DEC_EAN13_ENABLED", true);
        properties.put("DEC_AZTEC_ENABLED", true);
        // PDF417 is the one symbology explicitly turned off.
        properties.put("DEC_PDF417_ENABLED", false);
        // Set Max Code 39 barcode length
        properties.put("DEC_CODE39_MAX_LENGTH", 10);
        // Turn on center decoding
        properties.put("DEC_WINDOW_MODE", true);
        // Enable bad read response
        properties.put("NTF_BAD_READ_ENABLED", true);
        // Enable Interleaved 2 of 5
        properties.put("DEC_I25_ENABLED", true);
        //Sets Check Digit Transmit to On
        properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);


        // Apply the settings
        barcodeReader.setProperties(properties);
    }

    /**
     * Handles a scanned barcode on the UI thread.
     */
    @Override
    public void onBarcodeEvent(final BarcodeReadEvent barcodeReadEvent) {

        // Scanner callbacks arrive off the UI thread, so view updates are posted to it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The AIM identifier picks the parsing path: "]C1" selects GS1-128 field parsing.
                handleBarcode(barcodeReadEvent.getBarcodeData(), barcodeReadEvent.getAimId());
            }
        });
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
        // Any failure will be notified here so just use toast to show the notification
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // post a toast with data to be displayed on barcode scan failure
                Toast.makeText(getActivity(), "No data", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The trigger state drives aiming, illumination and decoding together, so all three switch on
     * when pressed and off when released.
     */
    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
        // Trigger event handling
        try {
            // turn on/off aimer, illumination and decoding
            barcodeReader.aim(triggerStateChangeEvent.getState());
            barcodeReader.light(triggerStateChangeEvent.getState());
            barcodeReader.decode(triggerStateChangeEvent.getState());
        } catch (ScannerNotClaimedException e) {
            // Trigger failures are only logged and toasted; the next trigger event tries again.
            e.printStackTrace();
            Toast.makeText(getActivity(), "Scanner is not claimed", Toast.LENGTH_SHORT).show();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Scanner unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The reader must be claimed before it decodes; this pairs with the release in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (barcodeReader != null) {
            // Claim scanner
            try {
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Scanner unavailable", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // release the scanner claim so we don't get any scanner
        // notifications while paused.
        if (barcodeReader != null) {
            barcodeReader.release();
        }
    }

    /**
     * Removes the listeners added in addBarcodeListener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (barcodeReader != null) {
            // unregister barcode event listener
            barcodeReader.removeBarcodeListener(this);

            // unregister trigger state change listener
            barcodeReader.removeTriggerListener(this);
        }
    }


    /**
     * Looks up action_search in a menu that must already contain it, because this fragment
     * inflates no menu itself.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        MenuItem item = menu.findItem(R.id.action_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // The SearchView's inner text field is used as an autocomplete box.
        searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        searchText.setFocusableInTouchMode(true);
        searchText.setThreshold(1);//will start working from first character
        searchText.setHint(getResources().getString(R.string.productNumberText));
        // Starts with no cursor, so all suggestion rows come from the filter query below.
        searchAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null, new String[]{"varenr", "varenavn"}, new int[]{android.R.id.text1}, 0);
        searchText.setAdapter(searchAdapter);

        searchAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {

                // A null constraint gives no cursor, which leaves the suggestion list empty.
                if (constraint == null) {
                    return null;
                }

                // Makes a full text search in all the text values of the products
                String pattern = "%" + constraint + "%";
                // The input is wrapped in %, so typing "12" matches any column containing 12, and
                // the GROUP BY appended to the selection makes each varenr appear once.
                String where = "(tilgang_products.varenavn LIKE ?"
                        + " OR tilgang_products.varenr LIKE ?"
                        + " OR tilgang_products.stregkode LIKE ?"
                        + " OR tilgang_products.colli_stregkode LIKE ?"
                        + " OR tilgang_products.palle_stregkode LIKE ?"
                        + ") GROUP BY ( tilgang_products.varenr)";
                String[] whereArgs = new String[]{pattern, pattern, pattern, pattern, pattern};

                return getActivity().getContentResolver().query(DataContract.TilgangProductEntry.CONTENT_URI, null, where, whereArgs, null);
            }
        });


        // Choosing a suggestion puts its product number into the text box.
        searchAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex("varenr"));
            }
        });

        searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                // The adapter's current cursor lines up with the dropdown positions.
                Cursor cursor = searchAdapter.getCursor();

                if (cursor.moveToPosition(position)) {
                    String productNumber = cursor.getString(cursor.getColumnIndex("varenr"));
                    try {
                        Utils.hideSoftKeyboard(searchText, getActivity());

                        // An empty aimId sends the product number down the whole-code lookup path.
                        handleBarcode(productNumber, "");

                        // After the product is loaded, focus moves to the quantity for entry.
                        totalEdit.requestFocus();
                    } catch (Exception e) {
                        clearSettings();
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
}
