/*
 * Records a pick for a product identified by a scanned barcode. The intent carries the order text
 * and a serialized ScannedBarcodeData, and onCreate starts one CursorLoader for that product's
 * pick line. onLoadFinished shows the totals, adapts the quantity field to colli, pallet or GS1
 * codes, and sets up the variance and batch sections. For batch products the batch spinner is
 * bound to predefined batch rows queried in IsBatchDefined, or, when there are none, to a location
 * and batch list fetched by GetLocationBatchListAsyncTask. The update button converts the entered
 * count to units, chooses the batch, expiry and location, and upserts the full quantity through
 * PickedLinesBLL before closing.
 */
package dorravik.dk.itnvision.dorravik.dialogs;

import android.app.LoaderManager;
import android.content.CursorLoader;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import dorravik.dk.itnvision.dorravik.BLL.PickedLinesBLL;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.adapters.AutoBatchArrayAdapter;
import dorravik.dk.itnvision.dorravik.adapters.AutoBatchCursorAdapter;
import dorravik.dk.itnvision.dorravik.background_tasks.GetLocationBatchListAsyncTask;
import dorravik.dk.itnvision.dorravik.custom_views.CustomSpinner;
import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.LocationList;
import dorravik.dk.itnvision.dorravik.model.ScannedBarcodeData;

public class PlukDetailsDialog  extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    public static final String SELECTED_ORDER ="order";
    public static final String SCANNED_BARCODE_DATA ="scanned_barcode_data";

    /**
     * Only PRODUCT_INFO_LOADER is passed to initLoader. The other ids are never started in this
     * class.
     */
    private static final int VARIANCE_ONE_LOADER=2000;
    private static final int VARIANCE_TWO_LOADER=2001;
    private static final int BATCH_LOADER=2002;
    private static final int PRODUCT_INFO_LOADER=2003;

    private TextView orderInfoTxt;
    private TextView selectedProductTxt;
    private TextView locationTxt;
    private TextView totalEdit;
    private CustomSpinner batchEdit;
    private TextView updatePlukBtn;
    private TextView restTxt;
    private TextView totalTxt;

    TextView varianceOneSpin;
    TextView varianceTwoSpin;
    private LinearLayout varContainer;
    private TextView batchRestTxt;
    private TextInputLayout batchContainer;
    private TextInputLayout totalContainer;

    private String cvr;
    private boolean hasLocations;
    /**
     * Scanned product description from the intent. The loader callbacks, the batch setup and the
     * button handler all dereference it, so the dialog expects the SCANNED_BARCODE_DATA extra.
     */
    private ScannedBarcodeData barcodeData;

    /**
     * arrayBatchAdapter is set only when the location and batch task returns a non-empty list.
     * cursorBatchAdapter is set by IsBatchDefined, which runs only for batch products.
     */
    private AutoBatchArrayAdapter arrayBatchAdapter;
    private AutoBatchCursorAdapter cursorBatchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.UpdateAppLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pluk_details_dialog);
        SharedPreferences sp = getSharedPreferences("user_preferences", MODE_PRIVATE);
        cvr=sp.getString("user_cvr",null);
        hasLocations=sp.getBoolean("hasLocations",false);
        orderInfoTxt = (TextView) findViewById(R.id.orderInfoTxt);
        selectedProductTxt = (TextView) findViewById(R.id.selectedProductTxt);
        locationTxt = (TextView) findViewById(R.id.batchTxt);
        totalEdit = (EditText) findViewById(R.id.totalEdit);
        batchEdit = (CustomSpinner) findViewById(R.id.batchEdit);

        updatePlukBtn = (Button) findViewById(R.id.updatePlukBtn);
        restTxt = (TextView) findViewById(R.id.restTxt);
        totalTxt = (TextView) findViewById(R.id.totalTxt);

        varianceOneSpin= (TextView) findViewById(R.id.varianceOneSpinner);
        varianceTwoSpin= (TextView) findViewById(R.id.varianceTwoSpinner);
        varContainer= (LinearLayout) findViewById(R.id.varContainer);
        batchRestTxt= (TextView) findViewById(R.id.batchRestTxt);

        batchContainer= (TextInputLayout) findViewById(R.id.batchContainer);
        totalContainer = (TextInputLayout) findViewById(R.id.antalContainer);

        if(getIntent().hasExtra(SELECTED_ORDER)) orderInfoTxt.setText(getIntent().getStringExtra(SELECTED_ORDER));
        // barcodeData must be read before initLoader, because onCreateLoader builds its selection
        // from its product and pick ids.
        if(getIntent().hasExtra(SCANNED_BARCODE_DATA)) barcodeData = (ScannedBarcodeData) getIntent().getSerializableExtra(SCANNED_BARCODE_DATA);

        getLoaderManager().initLoader(PRODUCT_INFO_LOADER,null,this);

        updatePlukBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                totalEdit.setError(null);
                Utils.hideSoftKeyboard(getCurrentFocus(),PlukDetailsDialog.this);
                final String totalValueStr = totalEdit.getText().toString();
                // Blank input is ignored without a message. Text that does not parse as a number
                // marks the field with "!" and keeps the dialog open.
                if(totalValueStr.trim().length()==0)return;
                double totalValue = 0;
                try{
                    totalValue = Double.parseDouble(totalValueStr);
                }catch (Exception e){
                    totalEdit.setError("!");
                    return;
                }
                try {
                    // Colli and pallet codes are entered as package counts
                    if (barcodeData.isColliCode()) {
                        // Example: entering 3 for a colli code with colliOut 12 stores 36 units. A
                        // pallet code multiplies by getPalleCount instead, and any other code
                        // keeps the typed value.
                        double colliOut = barcodeData.getColliOut();
                        totalValue = totalValue * colliOut;
                    } else if(barcodeData.isPalleCode()){
                        double palletOut = barcodeData.getPalleCount();
                        totalValue = totalValue*palletOut;
                    }
                    // The defaults come from the scan. They are used as-is for products without a
                    // batch, and for batch products whose predefined batch query returned rows.
                    String batch = barcodeData.getBatch();
                    String batchExpiry = barcodeData.getBatchExpiryDate();
                    String location = barcodeData.getLocation();
                    if(barcodeData.isHasBatch()){
                        // Reads the predefined batches bound when the dialog loaded, so the
                        // spinner keeps the batch the user chose.
                        if(cursorBatchAdapter.getCount()==0){
                            LocationList locationList;
                            if(batchEdit.getSelectedItemPosition()>-1){
                                locationList = arrayBatchAdapter.getItem(batchEdit.getSelectedItemPosition());
                            }else{
                                locationList = arrayBatchAdapter.getItem(0);
                            }
                            batch=locationList.getBatch();
                            batchExpiry = locationList.getExpire();
                            location = locationList.getLokation();
                        }
                    }

                    // The whole converted quantity is sent, not a difference from an earlier
                    // amount. GetRest is read after the upsert, so the toast shows the updated
                    // rest.
                    PickedLinesBLL pickedLinesBLL = new PickedLinesBLL(PlukDetailsDialog.this);
                    pickedLinesBLL.UpsertPickedLine(barcodeData.getProductID(), barcodeData.getProductPickedID(), barcodeData.getProductNumber(), barcodeData.getVarianceOne(),
                            barcodeData.getVarianceTwo(), batch, batchExpiry,
                            location, totalValue);
                    Toast.makeText(PlukDetailsDialog.this, getResources().getString(R.string.productNumberText) + ": " + barcodeData.getProductNumber() + " - " + barcodeData.getProductName() + "\n" + getResources().getString(R.string.plukketTxt) + ": " +
                            totalValue + "\n" + getResources().getString(R.string.restTxt) + ": " + pickedLinesBLL.GetRest(barcodeData.getProductPickedID()), Toast.LENGTH_SHORT).show();
                    // finish runs only on success. Any exception shows the generic problem toast
                    // and leaves the dialog open.
                    finish();
                }catch (Exception e){
                    Toast.makeText(PlukDetailsDialog.this,getResources().getString(R.string.prodblemTxt),Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Unlike the batch section, the variance section is driven by the barcode's flag and shows
     * var1 and var2 from the loaded row.
     */
    private void addVarianceFunc(Cursor cursor){
        if(barcodeData.isHasVariance()){
            varContainer.setVisibility(View.VISIBLE);
            String varOneStr = cursor.getString(cursor.getColumnIndex("var1"));
            String varTwoStr = cursor.getString(cursor.getColumnIndex("var2"));
            varianceOneSpin.setText(varOneStr);
            varianceTwoSpin.setText(varTwoStr);
        }else{
            varContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Sets up the batch spinner from the loaded row. Products without the batch flag only hide the
     * batch container.
     */
    private void addBatchFunc(Cursor cursor){
        final String productNoStr = cursor.getString(cursor.getColumnIndex("varenr"));
        final String locationNoStr = cursor.getString(cursor.getColumnIndex("pluk_location"));
        String batchNoStr = cursor.getString(cursor.getColumnIndex("batchnr"));
        final double totalVal = cursor.getDouble(cursor.getColumnIndex("picked_total"));
        final double plukketNowVal = cursor.getDouble(cursor.getColumnIndex("plukket_now"));


        if(barcodeData.isHasBatch()){
            final String selectedBatch;
            // IsBatchDefined binds any predefined batches to the spinner first, so the async
            // lookup runs only when there are none.
            if(!IsBatchDefined()) {
                // A GS1 scan with a non-blank batch takes precedence over the row's batchnr.
                // Whichever is chosen becomes selectedBatch and is also passed to the task.
                if (barcodeData.isGS1Code() && barcodeData.getBatch() != null
                        && barcodeData.getBatch().trim().length() != 0) {
                    batchNoStr = barcodeData.getBatch();
                    selectedBatch = batchNoStr;
                }else{
                    selectedBatch = batchNoStr;
                }
                // Passes the remaining quantity, total minus already picked (for example 10 - 4 =
                // 6), together with cvr, product number, pick location and batch number as the
                // task's execute arguments.
                new GetLocationBatchListAsyncTask(PlukDetailsDialog.this, totalVal - plukketNowVal, new GetLocationBatchListAsyncTask.GetLocBatchDelegate() {
                    @Override
                    public void LocBatchResponse(final ArrayList<LocationList> locationsList) {
                        if (locationsList != null && !locationsList.isEmpty()) {
                            int batchPos = 0;

                            // The loop does not stop at a match, so the last entry whose batch
                            // equals selectedBatch wins. With no match, position 0 is selected.
                            for (int j = 0; j < locationsList.size(); j++) {
                                if (locationsList.get(j).getBatch().equals(selectedBatch)) {
                                    batchPos = j;
                                }
                            }


                            // Replaces the cursor adapter that IsBatchDefined bound, since that
                            // cursor had no rows.
                            arrayBatchAdapter = new AutoBatchArrayAdapter(PlukDetailsDialog.this, locationsList, selectedBatch);
                            batchEdit.setAdapter(arrayBatchAdapter);
                            batchEdit.setSelection(false,batchPos);
                        }
                    }
                }).execute(cvr,productNoStr,locationNoStr,batchNoStr);
            }
            batchEdit.setFocusableInTouchMode(true);
            batchEdit.setFocusable(true);
            // The location line follows the selection only for array items. When the cursor
            // adapter's cursor can move to the position, nothing is changed.
            batchEdit.setOnItemSelectedCustomeListener(new CustomSpinner.OnItemSelectedCustomListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(cursorBatchAdapter!=null && cursorBatchAdapter.getCursor()!=null && cursorBatchAdapter.getCursor().moveToPosition(position)){

                    }else{
                        if(arrayBatchAdapter!=null && arrayBatchAdapter.getItem(position)!=null){
                            // The location line is hidden when the item has no location or the
                            // hasLocations preference is off. Its text is still set either way.
                            if(arrayBatchAdapter.getItem(position).getLokation() == null || arrayBatchAdapter.getItem(position).getLokation().isEmpty() || !hasLocations){
                                locationTxt.setVisibility(View.GONE);
                            }else{
                                locationTxt.setVisibility(View.VISIBLE);
                            }
                            locationTxt.setText(arrayBatchAdapter.getItem(position).getLokation());
                        }
                    }
                }
            });
        }else{
            batchContainer.setVisibility(View.GONE);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri mUri = null;
        String mSelection =null;
        String mSortOrder = null;
        String mSelectionArgs[] = null;
        if(id == PRODUCT_INFO_LOADER){
            mUri = DataContract.TilgangProductEntry.buildTilgangProductPlukUri();
            // The ids are quoted literals inside the selection, and no selection args are used.
            mSelection = "tilgang_products._id = '"+barcodeData.getProductID()+"' AND plukket_products.pluk_id = '"+barcodeData.getProductPickedID()+"'";
            mSortOrder = "plukket_products.pluk_id ASC";
        }
        return new CursorLoader(this, mUri, null, mSelection, mSelectionArgs, mSortOrder);


    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(loader.getId() == PRODUCT_INFO_LOADER){
            // Only the first row is used. A null or empty cursor skips all setup, including the
            // variance and batch sections.
            if (cursor != null&&cursor.moveToFirst()) {
                String productNoStr = cursor.getString(cursor.getColumnIndex("varenr"));
                String productNameStr = cursor.getString(cursor.getColumnIndex("varenavn"));

                double totalVal = cursor.getDouble(cursor.getColumnIndex("picked_total"));
                totalTxt.setText(getResources().getString(R.string.totalTxt)+":  "+String.valueOf(totalVal));
                double picked = cursor.getDouble(cursor.getColumnIndex("plukket_now"));
                double plukCurrentRest = totalVal-picked;
                restTxt.setText(getResources().getString(R.string.restTxt)+":  "+String.valueOf(plukCurrentRest));
                selectedProductTxt.setText(productNoStr+" - "+productNameStr);

                // Colli and pallet codes only change the hint, so the user types a package count
                // that onClick multiplies. A GS1 scan with a positive quantity prefills the field
                // instead.
                if(barcodeData.isColliCode()){
                    totalContainer.setHint(getResources().getString(R.string.colliQtyTxt));
                }
                else if(barcodeData.isPalleCode()){
                    totalContainer.setHint(getResources().getString(R.string.palletQtyTxt));
                }
                else if(barcodeData.isGS1Code() && barcodeData.getQty()>0){
                    totalEdit.setText(String.valueOf(barcodeData.getQty()));
                }

                // Both helpers read the same cursor row, which is still positioned at the first
                // row.
                addVarianceFunc(cursor);

                addBatchFunc(cursor);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(loader.getId() == PRODUCT_INFO_LOADER){
            selectedProductTxt.setText("");
        }
    }

    // Binds the predefined batches to the spinner and reports whether any exist
    private boolean IsBatchDefined()
    {
        // Runs synchronously on the thread that delivers onLoadFinished. The ids are concatenated
        // unquoted, only rows with is_batch_def = 1 are returned, and they are ordered by
        // scan_order and then product id. The cursor adapter is bound even when the cursor is
        // empty, replacing any earlier spinner adapter.
        Cursor cursor1 = getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductPlukUri(), null,
                "tilgang_products._id =" + barcodeData.getProductID() + " AND  plukket_products.pluk_id ="
                                                + barcodeData.getProductPickedID()
                                                + " AND  tilgang_products.is_batch_def= 1 ", null,
                "plukket_products.scan_order ASC, tilgang_products._id ASC ");
        cursorBatchAdapter = new AutoBatchCursorAdapter(this, cursor1);
        batchEdit.setAdapter(cursorBatchAdapter);

        // A null cursor counts the same as no predefined batch.
        return (cursor1!=null && cursor1.getCount()>0);

    }


}
