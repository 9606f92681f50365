/*
 * Records a received quantity for one product line of a receiving plan. onCreate reads the
 * location flags from preferences and the scanned barcode and warehouse from the intent, then
 * starts a loader for the product/plan row. When the row arrives, onLoadFinished fills the totals
 * and prefilled fields and shows or hides the variance, batch and location sections. Focus changes
 * load and check locations and open a date picker. The update button checks the input, converts
 * the quantity by colli or pallet size and passes it to ReceivingPlanBLL before closing. The max
 * button opens RegMaxTilgangDialog, and the location it returns fills the location field.
 */
package dorravik.dk.itnvision.dorravik.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import dorravik.dk.itnvision.dorravik.BLL.ReceivingPlanBLL;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.adapters.TilgangLocationArrayAdapter;
import dorravik.dk.itnvision.dorravik.custom_views.InstantAutoComplete;
import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.Location;
import dorravik.dk.itnvision.dorravik.model.ScannedBarcodeData;

public class ReceivingDetailsDialog extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnFocusChangeListener {


    /**
     * Loader id, checked in every loader callback so other loaders are ignored.
     */
    private static final int PRODUCT_INFO_LOADER = 2003;
    /**
     * Request code for RegMaxTilgangDialog, matched in onActivityResult.
     */
    private static final int REGISTER_MAX_RESULT = 1000;
    public static final String SELECTED_BESTILNO = "bestilno";
    public static final String SELECTED_PRODUCT = "selected_product";
    public static final String SELECTED_PRODUCT_PLAN = "selected_product_plan";
    public static final String SELECTED_SUPPLIER = "supplier";
    public static final String SELECTED_WAREHOUSE = "warehouse";
    public static final String SCANNED_BARCODE = "scanned_barcode_data";
    public static final String SEARCH_VALUE = "search_value";

    private TextView selectedProductTxt;
    private EditText totalEdit;
    private TextView batchTxt;
    private TextView totalTxt;
    private TextView restTxt;
    private EditText dateEdit;
    private EditText batchEdit;
    private TextView updatePlukBtn;

    /**
     * Set from the SCANNED_BARCODE extra. It supplies the product and plan ids for the query and
     * its flags decide which sections are shown. The loader callbacks and the upsert all
     * dereference it, so callers must supply the extra.
     */
    private ScannedBarcodeData barcodeData;

    /**
     * Product number from the loaded row. It is reset to null whenever the loader is created and
     * is passed to the max dialog and the location adapter.
     */
    private String selectedProduct;

    private LinearLayout varContainer;
    private RelativeLayout batchContainer;
    private RelativeLayout locationContainer;
    TextView varianceOneSpin;
    TextView varianceTwoSpin;
    private TextView batchRestTxt;
    private InstantAutoComplete locationSpinner;
    private TilgangLocationArrayAdapter locationAdapter;
    private String selectedWarehouse;
    /**
     * Controls whether the location section is shown and whether a location is required before
     * saving.
     */
    private boolean hasLocations;
    /**
     * Only used, together with hasLocations, to decide whether the max button is shown.
     */
    private boolean freeLocations;
    private String cvr;
    private EditText maxAntalEdit;
    private TextInputLayout maxContainer;
    private TextInputLayout totalContainer;
    private ImageButton regMaxBtn;

    SharedPreferences settings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.UpdateAppLanguage(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.receiving_details_dialog);

        // The flags are read once here, so a preference change takes effect only when the activity
        // is created again.
        settings = getSharedPreferences("user_preferences", MODE_PRIVATE);
        hasLocations = settings.getBoolean("hasLocations", false);
        freeLocations = settings.getBoolean("freeLocations", false);
        cvr = settings.getString("user_cvr", null);


        selectedProductTxt = (TextView) findViewById(R.id.selectedProductTxt);
        batchTxt = (TextView) findViewById(R.id.batchTxt);
        totalEdit = (EditText) findViewById(R.id.totalEdit);
        batchEdit = (EditText) findViewById(R.id.batchEdit);
        dateEdit = (EditText) findViewById(R.id.dateEdit);
        updatePlukBtn = (Button) findViewById(R.id.updatePlukBtn);
        restTxt = (TextView) findViewById(R.id.restTxt);
        totalTxt = (TextView) findViewById(R.id.totalTxt);
        varianceOneSpin = (TextView) findViewById(R.id.varianceOneSpinner);
        varianceTwoSpin = (TextView) findViewById(R.id.varianceTwoSpinner);
        varContainer = (LinearLayout) findViewById(R.id.varContainer);
        batchRestTxt = (TextView) findViewById(R.id.batchRestTxt);
        batchContainer = (RelativeLayout) findViewById(R.id.batchContainer);
        locationContainer = (RelativeLayout) findViewById(R.id.locationContainer);
        locationSpinner = (InstantAutoComplete) findViewById(R.id.locationSpinner);
        maxContainer = (TextInputLayout) findViewById(R.id.maxContainer);
        totalContainer = (TextInputLayout) findViewById(R.id.antalContainer);
        regMaxBtn = (ImageButton) findViewById(R.id.regMaxBtn);
        maxAntalEdit = (EditText) findViewById(R.id.locationMax);

        // Visibility is set again in addLocationsFunc once the row is loaded.
        if (hasLocations){
            locationContainer.setVisibility(View.VISIBLE);
        }
        else{
            locationContainer.setVisibility(View.GONE);
        }

        // Must run before initLoader, because onCreateLoader builds its selection from
        // barcodeData.
        if (getIntent().hasExtra(SCANNED_BARCODE)) {
            barcodeData = (ScannedBarcodeData) getIntent().getSerializableExtra(SCANNED_BARCODE);
        }

        if (getIntent().hasExtra(SELECTED_WAREHOUSE)){
            selectedWarehouse = getIntent().getStringExtra(SELECTED_WAREHOUSE);
        }

        getLoaderManager().initLoader(PRODUCT_INFO_LOADER, null, this);

        updatePlukBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors from an earlier attempt are cleared on each click.
                totalEdit.setError(null);
                locationSpinner.setError(null);
                Utils.hideSoftKeyboard(getCurrentFocus(), ReceivingDetailsDialog.this);

                String totalText = totalEdit.getText().toString();
                // An empty quantity returns without showing any error.
                if (totalText.trim().length() == 0 ) {
                    return;
                }

                if (hasLocations) {
                    // A location is required only when locations are enabled; a blank one is
                    // marked with "!".
                    if (locationSpinner.getText().toString().trim().length() == 0) {
                        locationSpinner.setError("!");
                        return;
                    }
                }

                double totalValue;
                try {
                    // parseDouble accepts "2.5" but throws on "2,5", which marks the quantity
                    // field instead of saving.
                    totalValue = Double.parseDouble(totalText);
                }
                catch(Exception ex){
                    totalEdit.setError("!");
                    return;
                }

                // Any exception from the upsert becomes a short toast and the activity stays open,
                // because finish runs only after a successful upsert.
                try {
                    UpsertReceivingPlan(totalValue);
                } catch (Exception ex1) {
                    Toast.makeText(ReceivingDetailsDialog.this, getResources().getString(R.string.prodblemTxt), Toast.LENGTH_SHORT).show();
                }
            }
        });

        regMaxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product number and variance texts are whatever is shown now, so they reflect
                // the loaded row only once onLoadFinished has run.
                Intent i = new Intent(ReceivingDetailsDialog.this, RegMaxTilgangDialog.class);
                i.putExtra(RegMaxTilgangDialog.SELECTED_PRODUCT, selectedProduct);
                i.putExtra(RegMaxTilgangDialog.SELECTED_WAREHOUSE, selectedWarehouse);
                i.putExtra(RegMaxTilgangDialog.SELECTED_VAR1, varianceOneSpin.getText().toString());
                i.putExtra(RegMaxTilgangDialog.SELECTED_VAR2, varianceTwoSpin.getText().toString());
                startActivityForResult(i, REGISTER_MAX_RESULT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries data is used, and a null location leaves the field
        // unchanged.
        if (requestCode == REGISTER_MAX_RESULT && resultCode == Activity.RESULT_OK && data != null) {
            String selectedLocation = data.getStringExtra(RegMaxTilgangDialog.SELECTED_LOCATION);
            if (selectedLocation != null)
                locationSpinner.setText(selectedLocation);
        }
    }

    private void addVarianceFunc(Cursor cursor) {
        // The variance texts shown here are read again later by the location download and by the
        // upsert, so they only hold values when the barcode has variance.
        if (barcodeData.isHasVariance()){
            varContainer.setVisibility(View.VISIBLE);

            String var1 = cursor.getString(
                    cursor.getColumnIndex("var1"));
            String var2 = cursor.getString(
                    cursor.getColumnIndex("var2"));

            varianceOneSpin.setText(var1);
            varianceTwoSpin.setText(var2);
        }
        else                    {
            varContainer.setVisibility(View.GONE);
        }
    }

    private void addBatchFunc(Cursor cursor) {
        // The cursor is not read here. Registering the focus listener on dateEdit is what makes
        // the date picker open when that field gains focus.
        if (barcodeData.isHasBatch()) {
            batchContainer.setVisibility(View.VISIBLE);
            batchEdit.setFocusableInTouchMode(true);
            batchEdit.setFocusable(true);

            dateEdit.setOnFocusChangeListener(this);
        }
        else{
            batchContainer.setVisibility(View.GONE);
        }
    }








    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        // Cleared so no stale product number is used before the new row arrives.
        selectedProduct = null;
        Uri resultUri = null;
        String selection = null;
        String sortOrder = null;

        if (loaderID == PRODUCT_INFO_LOADER) {
            resultUri = DataContract.TilgangProductEntry.buildTilgangProductReceivingUri();
            // Matches one product within one receiving plan. Rows are sorted by plan id, and only
            // the first row is read.
            selection = "tilgang_products._id = '" + barcodeData.getProductID() + "' AND " +
                    "receiving_plan_products.receiving_plan_id = '" + barcodeData.getProductReceivingPlanID() + "' ";
            sortOrder = "receiving_plan_products.receiving_plan_id ASC";
        }
        return new CursorLoader(
                this,
                resultUri,
                null,
                selection,
                null,
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == PRODUCT_INFO_LOADER) {
            if (cursor != null && cursor.moveToFirst()){
                String productNumber = cursor.getString(cursor.getColumnIndex("varenr"));
                String productName = cursor.getString(cursor.getColumnIndex("varenavn"));

                selectedProduct = productNumber;

                // For example, ordered 10 and receiving_plan_qty 4 give the texts "...:  10.0" and
                // "...:  6.0", since String.valueOf prints a double with a decimal.
                double total = cursor.getDouble(cursor.getColumnIndex("receiving_plan_ordered"));
                totalTxt.setText(getResources().getString(R.string.totalTxt) + ":  " + String.valueOf(total));

                double restValue = total - cursor.getDouble(cursor.getColumnIndex("receiving_plan_qty"));
                restTxt.setText(getResources().getString(R.string.restTxt) + ":  " + String.valueOf(restValue));

                selectedProductTxt.setText(productNumber + " - " + productName);

                // If a code is flagged as both colli and pallet, the pallet hint wins because it
                // is set last.
                if (barcodeData.isColliCode()){
                    totalContainer.setHint(getResources().getString(R.string.colliQtyTxt));
                }
                if (barcodeData.isPalleCode()){
                    totalContainer.setHint(getResources().getString(R.string.palletQtyTxt));
                }

                // GS1 codes prefill the batch and expiry fields; the quantity is prefilled only
                // when it is above 0.
                if (barcodeData.isGS1Code()) {
                    batchEdit.setText(barcodeData.getBatch());
                    dateEdit.setText(barcodeData.getBatchExpiryDate());
                    if (barcodeData.getQty() > 0) {
                        totalEdit.setText(String.valueOf(barcodeData.getQty()));
                    }
                }


                // These steps only set visibility and listeners. The location list itself is
                // fetched later, on focus, using the variance texts set here.
                addVarianceFunc(cursor);

                addBatchFunc(cursor);

                addLocationsFunc(cursor);
            }
        }
    }

    private void addLocationsFunc(Cursor cursor) {
        if (!hasLocations){
            locationContainer.setVisibility(View.GONE);
        }
        else{
            locationContainer.setVisibility(View.VISIBLE);

            // Gaining focus downloads the locations, and losing focus checks the typed text
            // against them.
            locationSpinner.setFocusableInTouchMode(true);
            locationSpinner.setFocusable(true);
            locationSpinner.setOnFocusChangeListener(this);

            locationSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Moving focus away from the spinner triggers the focus-loss check, so a
                    // picked location is checked at once.
                    totalEdit.requestFocus();
                }
            });


        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == PRODUCT_INFO_LOADER) {
            // Only the product text is cleared; the other fields keep their values.
            selectedProductTxt.setText("");
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch(v.getId()){
            case R.id.locationSpinner:
                // Focus state changed
                if(v.hasFocus()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadAvailableLocations();
                        }
                    });
                }
                else{
                    // The text must equal an adapter item's location exactly, and the comparison
                    // is case-sensitive. A match clears the error and sets up the max field; a
                    // blank text, a missing adapter or an empty list ends in the error.
                    String location = locationSpinner.getText().toString();


                    if (locationAdapter != null && locationAdapter.getCount() > 0) {

                        for (int i = 0; i < locationAdapter.getCount(); i++) {
                            Location l = locationAdapter.getItem(i);
                            if (location.equals(l.getLocation())) {
                                //check if max exists
                                if (l.getMaxAntal() == -99999) {
                                    maxContainer.setVisibility(View.GONE);
                                } else {
                                    maxContainer.setVisibility(View.VISIBLE);
                                    maxAntalEdit.setText(String.valueOf(l.getMaxAntal()));
                                }
                                locationSpinner.setError(null);
                                return;
                            }
                        }
                    }
                    //location not in list
                    locationSpinner.setError(getResources().getString(R.string.errorTitleTxt));
                }
                break;
            case R.id.dateEdit:
                // Focus state changed
                if(hasFocus) {
                    // The calendar starts at the current date, so the picker opens on today.
                    final Calendar startCalendarInstance = Calendar.getInstance();
                    DatePickerDialog startDateDlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                            // monthOfYear is zero-based like Calendar's month, so it is passed to
                            // set unchanged. The text comes out as day-month-year with a two-digit
                            // day and month.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                            startCalendarInstance.set(year, monthOfYear, dayOfMonth);
                            dateEdit.setText(sdf.format(startCalendarInstance.getTime()));

                            //hide keyboard
                            Utils.hideSoftKeyboard(dateEdit, ReceivingDetailsDialog.this);
                            // Focus moves on to the next field that has to be filled.
                            if (hasLocations) {
                                locationSpinner.requestFocus();
                            } else {
                                totalEdit.requestFocus();
                            }
                        }
                    },
                            startCalendarInstance.get(Calendar.YEAR),
                            startCalendarInstance.get(Calendar.MONTH),
                            startCalendarInstance.get(Calendar.DAY_OF_MONTH));

                    // Subtracting one second from now lets today be picked while every earlier day
                    // is blocked.
                    startDateDlg.getDatePicker().setMinDate(Calendar.getInstance().getTime().getTime() - 1000);

                    startDateDlg.show();
                }
                break;
        }
    }




    private void downloadAvailableLocations() {
        String var1 = varianceOneSpin.getText().toString();
        String var2 = varianceTwoSpin.getText().toString();

        locationSpinner.setThreshold(0);
        // A new adapter is built on every focus gain. It takes the warehouse, the current variance
        // texts, the stored cvr ("" if unset), the product number and the spinner itself.
        locationAdapter = new TilgangLocationArrayAdapter(
                                   ReceivingDetailsDialog.this, android.R.layout.select_dialog_item,
                                   null,
                                   selectedWarehouse,
                                   var1, var2,
                                   settings.getString("user_cvr",""),
                                   selectedProduct, locationSpinner);

        locationSpinner.setAdapter(locationAdapter);
        //force show dropdown
        locationSpinner.requestFocus();

        // The max button appears only after the location field has first gained focus, and only
        // when locations are on and not free.
        if (hasLocations && !freeLocations) {
            regMaxBtn.setVisibility(View.VISIBLE);
        }
    }


    private void UpsertReceivingPlan(double totalUpdateValue) {
        ContentValues updValues = new ContentValues();

        try {

            double qty = 0;

            // Colli is checked before pallet. For example, getColliIn() of 12 with 3 entered gives
            // 36, a pallet code multiplies by getPalleCount() instead, and any other code stores
            // the entered value as it is.
            if (barcodeData.isColliCode()) {
                qty = barcodeData.getColliIn() * totalUpdateValue;
            }
            else
            if (barcodeData.isPalleCode()) {
                qty = barcodeData.getPalleCount() * totalUpdateValue;
            }
            else
            {
                qty = totalUpdateValue;
            }

            String var1 = varianceOneSpin.getText().toString().trim();
            String var2 = varianceTwoSpin.getText().toString().trim();

            ReceivingPlanBLL receivingPlanBLL = new ReceivingPlanBLL(this);

            // The product and plan ids, the trimmed variance, batch, date and location texts, the
            // warehouse and the converted quantity are all passed in one call.
            receivingPlanBLL.UpsertReceivingPlan(
                    barcodeData.getProductID(),
                    barcodeData.getProductReceivingPlanID(),
                    var1,
                    var2,
                    batchEdit.getText().toString().trim(),
                    dateEdit.getText().toString().trim(),
                    selectedWarehouse,
                    locationSpinner.getText().toString().trim(),
                    qty);

            // Shows the converted quantity and the rest that GetRest reads after the upsert.
            Toast.makeText(ReceivingDetailsDialog.this,
                    getResources().getString(R.string.productNumberText) + ": " + barcodeData.getProductNumber() + " - " + barcodeData.getProductName() + "\n" +
                    getResources().getString(R.string.plukketTxt) + ": " + qty + "\n" +
                    getResources().getString(R.string.restTxt) + ": " + receivingPlanBLL.GetRest(barcodeData.getProductReceivingPlanID())
                    , Toast.LENGTH_SHORT)
                    .show();
            // Closes the activity only after the upsert and toast have succeeded.
            ReceivingDetailsDialog.this.finish();

        } catch (Exception ex) {
            // Passes the failure on to the click handler, which shows the problem toast.
            throw ex;
        }
    }

}
