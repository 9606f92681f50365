/*
 * Drives a goods-receipt screen: a product is identified by a hardware scan, a GS1-128 bundle or a
 * search pick, the form is filled from the local product table, and the send button validates the
 * form and hands it to one of two background save tasks. handleBarcode is the shared entry for
 * scans and search picks, and it calls findScannedProduct, which fills product number, name and
 * total while it queries. onClick checks the batch, date and total fields, may confirm a
 * remembered batch, then calls SaveModtData, which picks the pallet or the plain task. The scanner
 * is set up in onCreateView, claimed in onResume and released in onPause.
 */
package dorravik.dk.itnvision.dorravik.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.CheckBox;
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

import dorravik.dk.itnvision.dorravik.ModtagelseActivity;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.background_tasks.SaveModtDataAsyncTask;
import dorravik.dk.itnvision.dorravik.background_tasks.SaveModtDataPalleAsyncTask;
import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.ServerResponse;

/**
 * Acts as its own scanner, trigger, focus and click listener, so every hardware and view callback
 * lands in this one object and shares its form fields.
 */
public class ModtagelseFragment extends Fragment implements BarcodeReader.BarcodeListener,
        BarcodeReader.TriggerListener, View.OnFocusChangeListener, View.OnClickListener {

    private TextView productNumberTxt;
    private TextView productNameTxt;
    private EditText batchDatoEdit;
    private EditText batchEdit;
    private EditText totalEdit;
    private EditText palleEdit;
    private CheckBox checkRegPaller;
    private BarcodeReader barcodeReader;
    /**
     * Supplier, warehouse and order number come from the fragment arguments; each may stay null
     * when its key is absent, and all three are passed unchanged to the save tasks.
     */
    private String selectedSupplier;
    private String selectedWarehouse;
    private String bestillingNumber;
    private TextInputLayout batchContainer;
    private TextInputLayout batchDateContainer;
    /**
     * Holds user_cvr, prefBatchType and prefKeepBatch, which decide who is saved as the user, the
     * batch keyboard type and whether a batch is remembered.
     */
    private SharedPreferences settings;
    /**
     * Assigned in onCreateOptionsMenu, not onCreateView; clearSettings writes to it, so that
     * method relies on the menu having been built first.
     */
    private AutoCompleteTextView searchText;
    private SimpleCursorAdapter searchAdapter;
    /**
     * Batch number (first) and batch date (second) the user last chose to keep. It starts as a
     * pair of nulls, is set only from the "yes" button of the confirm dialog and is not reset by
     * clearSettings, so it survives across saves and prefills later scans.
     */
    private Pair<String, String> tempBatchInfo = new Pair<>(null, null);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_modtagelse, container, false);
        setHasOptionsMenu(true);
        // Must be read before anything else here, because the batch input type below depends on
        // it.
        settings = this.getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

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

        // Shows the supplier as title and the warehouse as subtitle; the cast assumes the host is
        // a ModtagelseActivity.
        ActionBar ab = ((ModtagelseActivity) getActivity()).getSupportActionBar();
        if (ab != null) {

            ab.setTitle(selectedSupplier);
            ab.setSubtitle(selectedWarehouse);
        }

        // The reader object is owned by the activity; this fragment only attaches listeners and
        // properties, then claims and releases it with its own lifecycle.
        barcodeReader = ModtagelseActivity.getBarcodeObject();
        if (barcodeReader != null)
            addBarcodeListener(barcodeReader);

        productNumberTxt = (TextView) rootView.findViewById(R.id.productNumberTxt);
        productNameTxt = (TextView) rootView.findViewById(R.id.productNameTxt);
        // Selecting the name view lets a long product name scroll as a marquee, if the layout
        // enables that.
        productNameTxt.setSelected(true);
        batchDatoEdit = (EditText) rootView.findViewById(R.id.batchDateEdit);
        batchEdit = (EditText) rootView.findViewById(R.id.batchEdit);
        totalEdit = (EditText) rootView.findViewById(R.id.totalEdit);
        palleEdit = (EditText) rootView.findViewById(R.id.palleEdit);
        Button sendBtn = (Button) rootView.findViewById(R.id.sendBtn);
        checkRegPaller = (CheckBox) rootView.findViewById(R.id.checkRegPaller);
        batchContainer = (TextInputLayout) rootView.findViewById(R.id.batchContainer);
        batchDateContainer = (TextInputLayout) rootView.findViewById(R.id.batchDateContainer);

        // When prefBatchType is true the batch field gets a numeric keyboard; otherwise free text.
        if (settings.getBoolean("prefBatchType", false)) {

            batchEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        } else {

            batchEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        }
        // Both batch fields report focus changes, but only the date field reacts, by opening a
        // date picker.
        batchDatoEdit.setOnFocusChangeListener(this);
        batchEdit.setOnFocusChangeListener(this);
        sendBtn.setOnClickListener(this);

        return rootView;

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.sendBtn) {

            try {
                // Defaults to now, so with no batch date the request carries the current date and
                // time; a parsed batch date carries midnight, e.g. "yyyy-MM-dd 00:00:00".
                Date batchdate = new Date();
                // A batch number without a batch date is rejected by marking the date field; a
                // date without a number is allowed.
                if (!batchEdit.getText().toString().equals("") && batchDatoEdit.getText().toString().equals("")) {

                    batchDatoEdit.setError("!");
                    return;
                }

                if (!batchDatoEdit.getText().toString().equals(""))
                    batchdate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(batchDatoEdit.getText().toString());

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                if (totalEdit.getText().toString().equals("")) {

                    totalEdit.setError("!");
                    return;
                }

                // A non-numeric total throws NumberFormatException, which the outer catch shows as
                // a toast.
                double total = Double.parseDouble(totalEdit.getText().toString());
                final String requestDate = dateFormat.format(batchdate);

                // The remember-batch check runs only when the preference is on and the batch
                // fields are shown, i.e. the last lookup found a product with has_batch other than
                // 0; otherwise the form saves at once.
                if (settings.getBoolean("prefKeepBatch", false) && batchContainer.getVisibility() == View.VISIBLE) {

                    // When both fields match the remembered pair exactly, the save goes ahead
                    // without asking. The stored pair is trimmed while the fields are compared
                    // untrimmed, so a field with extra spaces will not match and the dialog
                    // appears.
                    if (tempBatchInfo.first != null && !tempBatchInfo.first.equals("") && tempBatchInfo.first.equals(batchEdit.getText().toString()) &&

                            (tempBatchInfo.second != null && !tempBatchInfo.second.equals("") && tempBatchInfo.second.equals(batchDatoEdit.getText().toString()))) {

                        SaveModtData(total, requestDate);

                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // "Yes" stores the current fields as the new remembered batch,
                                // then saves; the total is parsed again from the field, not taken
                                // from the value checked above.
                                tempBatchInfo = new Pair<String, String>(batchEdit.getText().toString().trim(), batchDatoEdit.getText().toString().trim());
                                SaveModtData(Double.parseDouble(totalEdit.getText().toString()), requestDate);

                            }
                        });

                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // "No" saves with the current fields but leaves the remembered
                                // batch unchanged.
                                SaveModtData(Double.parseDouble(totalEdit.getText().toString()), requestDate);

                            }
                        });

                        // With no remembered batch the dialog lists only the new values; with a
                        // different one it shows old and new side by side. Bold tags and line
                        // breaks are rendered through Html.fromHtml.
                        if (tempBatchInfo.first == null || tempBatchInfo.first.equals("")) {

                            builder.setMessage(Html.fromHtml(getResources().getString(R.string.temp_batch_empty_dialog_txt1) + "<br></br>" +
                                    getResources().getString(R.string.batchText) + "<b> " + batchEdit.getText().toString() + " </b><br></br>" +
                                    getResources().getString(R.string.batchDateTxt) + " <b> " + batchDatoEdit.getText().toString() + " </b>"));

                        } else if (!tempBatchInfo.first.equals(batchEdit.getText().toString()) || !tempBatchInfo.second.equals(batchDatoEdit.getText().toString())) {

                            builder.setMessage(Html.fromHtml(getResources().getString(R.string.batchText) + "<b> " + tempBatchInfo.first + " </b><br></br>" +
                                    getResources().getString(R.string.batchDateTxt) + " <b> " + tempBatchInfo.second + " </b><br></br>" +
                                    getResources().getString(R.string.temp_batch_diff_dialog_txt1) + "<br></br>" +
                                    getResources().getString(R.string.batchText) + "<b> " + batchEdit.getText().toString() + " </b><br></br>" +
                                    getResources().getString(R.string.batchDateTxt) + " <b> " + batchDatoEdit.getText().toString() + " </b><br></br>" +
                                    getResources().getString(R.string.temp_batch_empty_dialog_txt1)));

                        }


                        builder.create();
                        builder.show();
                    }


                } else SaveModtData(total, requestDate);

            } catch (Exception ex) {
                // Date parse errors and number errors from the steps above end up here as a toast
                // with the exception message.
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

            }

        }
    }

    /**
     * Chooses the save task by pallet count and multiplies the per-pallet total. Example: total 12
     * and pallets 3 give currTotal 36 and the pallet task; an empty, zero or negative pallet field
     * leaves pallets at 0, keeps currTotal 12 and uses the plain task with the checkbox flag.
     */
    private void SaveModtData(final double total, final String requestDate) {

        try {
            double pallets = 0;
            double currTotal = total;
            if (!palleEdit.getText().toString().equals("")) {

                pallets = Double.parseDouble(palleEdit.getText().toString());

                if (pallets > 0) {

                    currTotal = total * pallets;
                }

            }

            if (pallets > 0) {

                // Both tasks take the same eight strings in the same order: user_cvr, supplier,
                // warehouse, order number, product number, product name, batch number and request
                // date.
                new SaveModtDataPalleAsyncTask(getActivity(), currTotal, pallets, new SaveModtDataPalleAsyncTask.SaveModtDataPalle() {
                    @Override
                    public void isSaved(ServerResponse response) {

                        // Only a non-null response whose getD() is true counts as saved; success
                        // clears the form, while a failure keeps it filled so the user can retry.
                        if (response != null && response.getD()) {

                            Toast.makeText(getActivity(), getResources().getString(R.string.saveModtDataSuccessResponse), Toast.LENGTH_LONG).show();
                            clearSettings();

                        } else
                            Toast.makeText(getActivity(), getResources().getString(R.string.prodblemTxt), Toast.LENGTH_LONG).show();
                    }
                }).execute(settings.getString("user_cvr", null), selectedSupplier, selectedWarehouse, bestillingNumber, productNumberTxt.getText().toString(), productNameTxt.getText().toString(),
                        batchEdit.getText().toString(), requestDate);

            } else {

                new SaveModtDataAsyncTask(getActivity(), currTotal, checkRegPaller.isChecked(), new SaveModtDataAsyncTask.SaveModtData() {
                    @Override
                    public void isSaved(ServerResponse response) {

                        if (response != null && response.getD()) {

                            Toast.makeText(getActivity(), getResources().getString(R.string.saveModtDataSuccessResponse), Toast.LENGTH_LONG).show();
                            clearSettings();

                        } else
                            Toast.makeText(getActivity(), getResources().getString(R.string.prodblemTxt), Toast.LENGTH_LONG).show();
                    }
                }).execute(settings.getString("user_cvr", null), selectedSupplier, selectedWarehouse, bestillingNumber, productNumberTxt.getText().toString(), productNameTxt.getText().toString(),
                        batchEdit.getText().toString(), requestDate);

            }

        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Opens the picker whenever the date field gains focus, starting at today's date.
        if (v.getId() == R.id.batchDateEdit && hasFocus) {

            final Calendar today = Calendar.getInstance();
            new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    // The picker's month is zero-based, like Calendar's, so it can be passed
                    // straight to Calendar.set before formatting as yyyy-MM-dd.
                    today.set(year, month, day);
                    batchDatoEdit.setText(dateFormat.format(today.getTime()));
                    Utils.hideSoftKeyboard(batchDatoEdit, getActivity());
                }

            }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    /**
     * Shared entry for scanner reads and search picks. Any AIM identifier other than "]C1" (the
     * search path passes "") is treated as one plain code and looked up directly; "]C1" is parsed
     * as GS1-128. Lookup or parse failures are caught at the end, clear the form and show the
     * message.
     */
    private void handleBarcode(String barcodeData, String aimId) {

        if (barcodeData == null || barcodeData.trim().equals("")) return;
        try {

            if (!aimId.equals("]C1") || aimId.equals("]E0")) {

                // findScannedProduct throws when nothing matches, so the cursor here is always on
                // a row; has_batch 0 hides both batch fields, anything else shows them.
                Cursor curs = findScannedProduct(barcodeData);
                int hasBatch = curs.getInt(curs.getColumnIndex("has_batch"));
                curs.close();

                if (hasBatch == 0) {

                    batchContainer.setVisibility(View.GONE);
                    batchDateContainer.setVisibility(View.GONE);
                } else {

                    batchContainer.setVisibility(View.VISIBLE);
                    batchDateContainer.setVisibility(View.VISIBLE);
                    // A remembered batch is prefilled; without one, focus moves to the batch field
                    // so the user types it.
                    if (tempBatchInfo.first != null && !tempBatchInfo.first.equals("")) {

                        batchEdit.setText(tempBatchInfo.first);

                    } else batchEdit.requestFocus();


                    if (tempBatchInfo.second != null && !tempBatchInfo.second.equals(""))

                        batchDatoEdit.setText(tempBatchInfo.second);
                }

                return;
            }

            // GS1-128: walk the application identifiers one by one
            String bundleText = barcodeData;
            // Batch fields are always shown for GS1 input, whatever the product's has_batch says,
            // because the bundle itself may carry batch data.
            batchContainer.setVisibility(View.VISIBLE);
            batchDateContainer.setVisibility(View.VISIBLE);

            // Each pass reads a two-digit application identifier and cuts its data off the front,
            // until the string is empty or an unknown identifier stops parsing. Example: "01" plus
            // 14 digits, then "10ABC" plus the group separator, then "15" plus 6 digits: the first
            // step looks up the 14 digits, the second sets the batch to "ABC", the third sets the
            // date.
            while (bundleText.length() > 0) {

                // A string shorter than two characters makes substring throw; the outer catch then
                // clears the form.
                String sub = bundleText.substring(0, 2);
                switch (sub) {
                    case "01":
                        // The product lookup fills product number, name and total as a side
                        // effect. Only that effect is used here, so its cursor is closed at once.
                        findScannedProduct(bundleText.substring(2, 16)).close();
                        bundleText = bundleText.substring(16);
                        break;
                    case "02":
                        // Identifier 02 is handled like 01: a fixed 14-digit code looked up as a
                        // product.
                        findScannedProduct(bundleText.substring(2, 16)).close();
                        bundleText = bundleText.substring(16);
                        break;
                    case "37":
                        // Variable-length fields end at the ASCII group separator (29) or, if
                        // none, a NUL; without either the field runs to the end of the string.
                        // Because the lookup for 01/02 sets the total first, a following count
                        // field overwrites it.
                        int indx = bundleText.indexOf(29);
                        if (indx == -1) indx = bundleText.indexOf(0x00);
                        if (indx > 0) {

                            totalEdit.setText(bundleText.substring(2, indx));
                            bundleText = bundleText.substring(indx + 1);

                        } else {

                            int count = bundleText.length();
                            totalEdit.setText(bundleText.substring(2, count));
                            bundleText = "";

                        }
                        break;
                    case "00":
                        // Identifier 00 is skipped along with its fixed 18 digits.
                        bundleText = bundleText.substring(20);
                        break;
                    case "10":
                        int index = bundleText.indexOf(29);
                        if (index == -1) index = bundleText.indexOf(0x00);
                        String batchNo;
                        if (index > 0) {

                            batchNo = bundleText.substring(2, index);
                            bundleText = bundleText.substring(index + 1);

                        } else {
                            int count = bundleText.length();
                            batchNo = bundleText.substring(2, count);
                            bundleText = "";
                        }

                        batchEdit.setText(batchNo);
                        break;
                    case "15":
                        // The six digits are read as YYMMDD and the year is always placed in the
                        // 2000s by adding 2000.
                        String batchDateYear = bundleText.substring(2, 4);
                        String batchDateMonth = bundleText.substring(4, 6);
                        String batchDateDay = bundleText.substring(6, 8);
                        String batchDate = (2000 + Integer.parseInt(batchDateYear)) + "-" + batchDateMonth + "-" + batchDateDay;
                        try {

                            SimpleDateFormat dateStrFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            // Parsing and formatting again rewrites the text as yyyy-MM-dd; a
                            // value that cannot be parsed moves focus to the date field instead.
                            // The finally block advances past the eight characters either way, so
                            // parsing goes on.
                            Date batchInputDate = dateStrFormat.parse(batchDate);
                            batchDatoEdit.setText(dateStrFormat.format(batchInputDate));

                        } catch (Exception ex) {
                            batchDatoEdit.requestFocus();
                        } finally {
                            bundleText = bundleText.substring(8);
                        }
                        break;
                    case "20":
                        // Identifier 20 is skipped along with its two digits.
                        bundleText = bundleText.substring(4);
                        break;
                    default:
                        // An unknown identifier ends the loop, since the length of its data cannot
                        // be known.
                        bundleText = "";
                        break;
                }
            }
        } catch (Exception ex) {
            clearSettings();
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empties every input and result field and hides the keyboard; tempBatchInfo and the batch
     * field visibility are left as they are.
     */
    private void clearSettings() {

        Utils.hideSoftKeyboard(getActivity().getCurrentFocus(), getActivity());
        productNameTxt.setText("");
        productNumberTxt.setText("");
        batchEdit.setText("");
        batchDatoEdit.setText("");
        totalEdit.setText("");
        palleEdit.setText("");
        searchText.setText("");
    }

    /**
     * Matches the code against product number, barcode, case barcode and pallet barcode and uses
     * the first row. A case barcode match sets the total to colli_in_antal, a pallet barcode match
     * to palle_total, and any other match to 1. No match closes the cursor and throws, and the
     * exception message becomes the caller's toast. The cursor is returned on its first row, and
     * the caller must close it.
     */
    private Cursor findScannedProduct(String barcodeData) throws Exception {

        Uri uri = DataContract.TilgangProductEntry.CONTENT_URI;
        Cursor cursor = getActivity().getContentResolver().query(uri, null, "tilgang_products.varenr = ? OR "
                + "tilgang_products.stregkode = ? OR tilgang_products.colli_stregkode = ? OR "
                + "tilgang_products.palle_stregkode = ?", new String[]{barcodeData, barcodeData, barcodeData, barcodeData}, null);

        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            throw new Exception("Produkt findes ikke!");
        }

        String varenr = cursor.getString(cursor.getColumnIndex("varenr"));
        String varenavn = cursor.getString(cursor.getColumnIndex("varenavn"));
        String colli_barcode = cursor.getString(cursor.getColumnIndex("colli_stregkode"));
        String palle_barcode = cursor.getString(cursor.getColumnIndex("palle_stregkode"));
        double colliInCount;
        double palleTotal;

        if (barcodeData.equals(colli_barcode)) {

            colliInCount = cursor.getDouble(cursor.getColumnIndex("colli_in_antal"));
            totalEdit.setText(String.valueOf(colliInCount));

        } else if (barcodeData.equals(palle_barcode)) {

            palleTotal = cursor.getDouble(cursor.getColumnIndex("palle_total"));
            totalEdit.setText(String.valueOf(palleTotal));

        } else
            totalEdit.setText("1");

        productNumberTxt.setText(varenr);
        productNameTxt.setText(varenavn);

        return cursor;
    }

    /**
     * Works on the barcodeReader field, which onCreateView assigns before calling this; the
     * parameter is the same object.
     */
    private void addBarcodeListener(BarcodeReader reader) {

        barcodeReader.addBarcodeListener(this);
        try {

            // In client control mode the hardware trigger does not scan on its own; onTriggerEvent
            // must drive aim, light and decode.
            barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");

        } catch (UnsupportedPropertyException e) {

            Toast.makeText(getActivity(), "Failed to apply properties", Toast.LENGTH_SHORT).show();
        }

        barcodeReader.addTriggerListener(this);
        // The whole map is applied with one setProperties call at the end.
        Map<String, Object> properties = new HashMap<String, Object>();

// Set Symbologies On/Off
        properties.put("DEC_CODE128_ENABLED", true);
        properties.put("DEC_GS1_128_ENABLED", true);
        properties.put("DEC_QR_ENABLED", true);
        properties.put("DEC_CODE39_ENABLED", true);
        properties.put("DEC_CODABAR_ENABLED", true);
        properties.put("DEC_WINDOW_MODE", true);

// Enable bad read response
        properties.put("NTF_BAD_READ_ENABLED", true);
        properties.put("DEC_DATAMATRIX_ENABLED", true);
        properties.put("DEC_I25_ENABLED", true);
        properties.put("DEC_UPCA_ENABLE", true);

// Enable EAN13 reading
        properties.put("DEC_EAN13_ENABLED", true);
        properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
        properties.put("DEC_AZTEC_ENABLED", true);
        properties.put("DEC_PDF417_ENABLED", false);

// Set Max Code 39 barcode length
        properties.put("DEC_CODE39_MAX_LENGTH", 10);

// Apply the settings
        barcodeReader.setProperties(properties);
    }

    @Override
    public void onBarcodeEvent(final BarcodeReadEvent event) {

        // handleBarcode changes views, so each read is posted to the UI thread before it runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                handleBarcode(event.getBarcodeData(), event.getAimId());
            }
        });
    }

    @Override
    public void onFailureEvent(final BarcodeFailureEvent event) {

        Runnable showToast = new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getActivity(), "No data", Toast.LENGTH_SHORT).show();

            }
        };
        getActivity().runOnUiThread(showToast);
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent event) {
        try {

            // Aim, light and decode all follow the trigger state, so releasing the trigger stops
            // scanning.
            barcodeReader.aim(event.getState());
            barcodeReader.light(event.getState());
            barcodeReader.decode(event.getState());

        } catch (ScannerNotClaimedException e) {

            e.printStackTrace();
            Toast.makeText(getActivity(), "Scanner is not claimed", Toast.LENGTH_SHORT).show();

        } catch (ScannerUnavailableException e) {

            e.printStackTrace();
            Toast.makeText(getActivity(), "Scanner unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        if (barcodeReader != null) {

            try {

                // Claiming in onResume and releasing in onPause means only the visible screen owns
                // the scanner; reads and trigger events reach this fragment only while it is
                // claimed.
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
        if (barcodeReader != null) {

            barcodeReader.release();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (barcodeReader != null) {

            // Listeners are removed here, matching their addition in onCreateView, so a destroyed
            // fragment gets no further events.
            barcodeReader.removeBarcodeListener(this);
            barcodeReader.removeTriggerListener(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        MenuItem item = menu.findItem(R.id.action_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        searchText.setFocusableInTouchMode(true);
        // Suggestions start after the first typed character.
        searchText.setThreshold(1);
        searchText.setHint(getResources().getString(R.string.productNumberText));
        searchAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null, new String[]{"varenr", "varenavn"}, new int[]{android.R.id.text1}, 0);
        searchText.setAdapter(searchAdapter);

        searchAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {

                if (constraint == null) return null;

                // The typed text is wrapped in % so it matches anywhere in name, number or any of
                // the three barcodes. The GROUP BY is appended inside the selection string so each
                // product number appears once. A null constraint returns no cursor.
                String pattern = "%" + constraint + "%";
                String selection = "(tilgang_products.varenavn LIKE ? OR " +
                        "tilgang_products.varenr LIKE ? OR tilgang_products.stregkode" +
                        " LIKE ? OR tilgang_products.colli_stregkode" +
                        " LIKE ? OR tilgang_products.palle_stregkode" +
                        " LIKE ?) GROUP BY ( tilgang_products.varenr)";

                return getActivity().getContentResolver().query(DataContract.TilgangProductEntry.CONTENT_URI,
                        null, selection, new String[]{pattern, pattern, pattern, pattern, pattern}, null);
            }
        });

        searchAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {

                // Choosing a suggestion puts its product number, not its name, into the search
                // field.
                return cursor.getString(cursor.getColumnIndex("varenr"));
            }
        });

        searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

                Cursor cursor = searchAdapter.getCursor();

                if (cursor.moveToPosition(position)) {

                    String vareNr = cursor.getString(cursor.getColumnIndex("varenr"));
                    try {

                        // The empty AIM id sends the product number down the plain lookup path of
                        // handleBarcode, the same as a non-GS1 scan.
                        handleBarcode(vareNr, "");

                    } catch (Exception ex) {

                        clearSettings();
                        Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    }

                }
            }
        });

    }
}
