/*
 * Shows the lines of a picking order in a list and registers picks from hardware scans, search
 * suggestions and taps on list rows. Scans and search picks go through handleProduct, which parses
 * the code with GS1BLL and passes the result to HandleScannedBarcodeData; row taps call
 * HandleScannedBarcodeData directly. When the "default_pluk" setting is on and the code carries no
 * batch and no unresolved variance, a quantity of 1, a colli count or a pallet count is written at
 * once through PickedLinesBLL and updateSamPluk, and the list loader is restarted. Otherwise a
 * PlukDetailsDialog activity is started with the order id and the parsed data. The scanner comes
 * from PlukActivity; it is claimed in onResume and released in onPause, and its listeners are
 * added in onCreateView and removed in onDestroy.
 */
package dorravik.dk.itnvision.dorravik.fragments;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.Toast;

import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.util.HashMap;
import java.util.Map;

import dorravik.dk.itnvision.dorravik.BLL.GS1BLL;
import dorravik.dk.itnvision.dorravik.BLL.PickedLinesBLL;
import dorravik.dk.itnvision.dorravik.PlukActivity;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.adapters.PlukRecyclerListAdapter;
import dorravik.dk.itnvision.dorravik.background_tasks.GetPlukOrderDataAsyncTask;
import dorravik.dk.itnvision.dorravik.background_tasks.GetProductInfoByBarcodeAsync;
import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.dialogs.PlukDetailsDialog;
import dorravik.dk.itnvision.dorravik.model.BarcodeData;
import dorravik.dk.itnvision.dorravik.model.ScannedBarcodeData;

/**
 * Pluk fragment
 */
public class PlukFragment extends Fragment implements BarcodeReader.TriggerListener, BarcodeReader.BarcodeListener, LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Row adapter for the list; its cursor is set by the loader callbacks and read back by the
     * row-tap handler.
     */
    private PlukRecyclerListAdapter plukAdapter;

    // Bar/QR  scanner object
    private BarcodeReader barcodeReader;

    /**
     * Loader id; the loader callbacks only act when the loader's id equals this value.
     */
    private static final int PRODUCT_LOADER = 2000;

    /**
     * Preferences "user_preferences", read for "user_cvr", which is passed to the background
     * tasks, and for "default_pluk", which chooses between direct registration and the details
     * dialog.
     */
    private SharedPreferences settings;

    private AutoCompleteTextView searchText;
    private SimpleCursorAdapter searchAdapter;
    /**
     * Order id from the "selected_order" argument; it stays null when the argument is absent and
     * is then sent as a null "order" extra to the dialog.
     */
    private String selectedOrder;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment; inputs
     * arrive through the arguments bundle.
     */
    public PlukFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pluk, container, false);
        // Needed so onCreateOptionsMenu is called and the search field gets wired.
        setHasOptionsMenu(true);

        settings = getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        // May be null; the listener setup and the lifecycle methods check for null before using
        // it.
        barcodeReader = PlukActivity.getBarcodeObject();
        // register bar code event listener
        if(barcodeReader != null) {
            addBarcodeListener(barcodeReader);
        }

        // Read data from start arguments
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.plukList);

        // May be null if the key is missing; it is passed as the first argument of the order
        // description lookup.
        final String cvr = settings.getString("user_cvr", null);

        if(getArguments() != null) {
            if(getArguments().containsKey("selected_order")) {
                // The description is fetched in the background; a null answer leaves the action
                // bar title unchanged.
                selectedOrder = getArguments().getString("selected_order");

                // Get suborder description
                new GetPlukOrderDataAsyncTask(getActivity(), new GetPlukOrderDataAsyncTask.GetOrderDataDelegate() {
                    @Override
                    public void orderDataResponse(String orderDesc) {
                        if(orderDesc != null) {
                            // Casts the host to PlukActivity; the action bar itself can still be
                            // null, hence the check below.
                            ActionBar ab = ((PlukActivity) getActivity()).getSupportActionBar();
                            if(ab != null) {
                                ab.setTitle(orderDesc);
                            }
                        }
                    }
                }).execute(cvr,selectedOrder);
            }
        }

        // Vertical list with auto-measure on and nested scrolling off, so the list measures itself
        // to the height of its rows.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager) layoutManager).setAutoMeasureEnabled(true);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Setup adapter
        plukAdapter = new PlukRecyclerListAdapter(getActivity(), null);
        // The adapter starts without a cursor; rows appear once onLoadFinished hands over the
        // query result.
        mRecyclerView.setAdapter(plukAdapter);

        // A row tap is handled like a scan of that row's product number, but the row's _id and
        // pluk_id are written onto the parsed result, so the registration uses this row's ids.
        plukAdapter.setSelectItemHandler(new PlukRecyclerListAdapter.SelectItemHandler() {
            @Override
            public void onItemSelected(View itemView, int position, Cursor c) {
                if(c != null) {
                    // If the position is outside the cursor's rows, moveToPosition fails and the
                    // tap is ignored.
                    if (c.moveToPosition(position)) {
                        String productNumber = c.getString(c.getColumnIndex("varenr"));
                        long productID = c.getLong(c.getColumnIndex("_id"));
                        long pickedProductID = c.getLong(c.getColumnIndex("pluk_id"));

                        GS1BLL bll = new GS1BLL(getActivity());
                        // The product number itself is parsed as the code, with an empty code id.
                        ScannedBarcodeData bd = bll.handlePickLineBarcode(productNumber, "");
                        if (bd != null) {
                            // Update product/picked-product ID
                            bd.setProductID(productID);
                            bd.setProductPickedID(pickedProductID);
                            HandleScannedBarcodeData(bd);

                        } else {
                            // Failed looking up product
                            try {
                                // A 600 ms tone on the alarm stream plus a toast signal the
                                // missing product; any exception thrown by these calls is caught
                                // and ignored.
                                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600);
                                Toast.makeText(getActivity(), getResources().getString(R.string.productMissingTxt), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        });

        // Starts the picked-lines query; onLoadFinished feeds the result to the adapter.
        getLoaderManager().initLoader(PRODUCT_LOADER, null, this);

        return rootView;
    }

    /**
     * Adds qty times the product's "total" to "plukket_now" of the pick line found through the
     * product's "product_extra". It reads the product whose varenr equals barcode from the SamPluk
     * URI, then the matching row from the pluk URI. It inserts a new pluk row when plukket_now is
     * null and otherwise updates the row by pluk_id. Example: total 6 and qty 2 store 12 on an
     * empty line, or 16 when plukket_now was 4. When either query finds no row, nothing is
     * written.
     */
    public static void updateSamPluk(Context ctx, String barcode, double qty){
        // Get product by product number
        Cursor prodCursor = ctx.getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductSamPlukUri(), null, "tilgang_products.varenr=" + DatabaseUtils.sqlEscapeString(String.valueOf(barcode)), null, null);
        if(prodCursor != null) {
            if (prodCursor.moveToFirst()) {

                // product_extra is the varenr used to find the line in the pluk query; total is
                // the multiplier applied to qty.
                String productNumber = prodCursor.getString(prodCursor.getColumnIndex("product_extra"));
                double plukCount = prodCursor.getDouble(prodCursor.getColumnIndex("total"));

                // Get picked product
                Cursor pickedCursor = ctx.getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductPlukUri(), null, "tilgang_products.varenr=" + DatabaseUtils.sqlEscapeString(String.valueOf(productNumber)), null, null);
                if(pickedCursor != null) {
                    if (pickedCursor.moveToFirst()) {

                        // Save pluk count
                        Uri plukProductUri;
                        // Column 0 of the pluk row is stored as pluk_product_id, and only on the
                        // insert path.
                        long plukID = pickedCursor.getLong(0);

                        ContentValues contentValues = new ContentValues();
                        // A null plukket_now is handled by inserting a new pluk row instead of
                        // updating one.
                        if (pickedCursor.isNull(pickedCursor.getColumnIndex("plukket_now"))) {
                            double newPickedTotal = plukCount * qty;

                            contentValues.put("plukket_now", newPickedTotal);
                            contentValues.put("pluk_product_id", plukID);

                            plukProductUri = ctx.getContentResolver().insert(DataContract.PlukEntry.CONTENT_URI, contentValues);
                            // An id of -1 in the returned URI counts as a failed insert; both
                            // cursors are closed first because the closes at the end of the method
                            // are skipped by the throw.
                            if (ContentUris.parseId(plukProductUri) == -1) {
                                pickedCursor.close();
                                prodCursor.close();
                                throw new SQLException("Failed inserting pluk data");
                            }
                        } else {
                            double pluktProduct = pickedCursor.getDouble(pickedCursor.getColumnIndex("plukket_now"));
                            double newPickedTotal = pluktProduct + (plukCount * qty);

                            contentValues.put("plukket_now", newPickedTotal);

                            long plukIDlong = pickedCursor.getLong(pickedCursor.getColumnIndex("pluk_id"));
                            // Only the row with this pluk_id is updated; a count of zero counts as
                            // a failed update and throws after closing both cursors.
                            int updated = ctx.getContentResolver().update(DataContract.PlukEntry.CONTENT_URI, contentValues, "pluk_id=" + plukIDlong, null);
                            if (updated == 0) {
                                pickedCursor.close();
                                prodCursor.close();
                                throw new SQLException("Failed updating pluk data");
                            }
                        }
                    }
                    pickedCursor.close();
                }
            }
            prodCursor.close();
        }

    }

    /**
     * Builds the list query: rows from the pluk URI whose picked_total is non-zero, ordered by
     * scan order and then by product _id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri contentUri = null;
        String selection = null;
        String sortOrder = null;

        if(id == PRODUCT_LOADER){
            contentUri = DataContract.TilgangProductEntry.buildTilgangProductPlukUri();

            selection = "plukket_products.picked_total <> 0";
            sortOrder = "plukket_products.scan_order ASC, tilgang_products._id ASC ";
        }

        return new CursorLoader(getActivity(), contentUri, null, selection, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(loader.getId() == PRODUCT_LOADER){
            // Giving the loader's cursor to the adapter also makes it the cursor that the row-tap
            // handler reads.
            plukAdapter.swapCursor(data);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(loader.getId() == PRODUCT_LOADER){
            // Drops the adapter's reference to the cursor when the loader is reset.
            plukAdapter.swapCursor(null);
        }
    }

    /**
     * Wires the search action. Typing queries products by number, barcode or variance barcode, and
     * picking a suggestion runs its varenr through handleProduct like a scan. The action_search
     * item is looked up here, not inflated, so it must already be in the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        MenuItem item = menu.findItem(R.id.action_search);

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        final SearchView searchView = (SearchView) item.getActionView();

        // Gets the text field inside the support SearchView by its internal id so an adapter and a
        // threshold can be set on it.
        searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        // A threshold of 1 starts suggestions from the first typed character.
        searchText.setThreshold(1);
        searchText.setHint(getResources().getString(R.string.productNumberText));

        // Starts without a cursor; each filter run supplies one. Two columns are listed but only
        // one view id, so only varenr is shown in each suggestion.
        searchAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null, new String[]{"varenr", "varenavn"}, new int []{android.R.id.text1}, 0);

        searchText.setAdapter(searchAdapter);

        searchAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {

                // A null constraint returns no cursor, so no suggestions are shown.
                if(constraint == null){
                    return null;
                }

                // Match product number, barcode or variance barcode; the closing bracket lets the provider group by product number
                String pattern = DatabaseUtils.sqlEscapeString("%" + constraint + "%");
                // For the input 12, the pattern is the quoted and escaped '%12%', matched against
                // all three columns.
                String query = "tilgang_products.varenr LIKE " + pattern + " OR tilgang_products.stregkode LIKE " + pattern + " OR tilgang_products.variance_barcode LIKE " + pattern + " ) GROUP BY ( tilgang_products.varenr";

                return getActivity().getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductVarsUri(), null, query, null, null);
            }
        });

        // The text placed into the field when a suggestion is chosen comes from serienr; the item
        // click handler then replaces it with varenr.
        searchAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex("serienr"));
            }
        });

        searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Cursor c = searchAdapter.getCursor();

                // The adapter's cursor is the one from the last filter run, and the clicked
                // position indexes into it.
                if(c.moveToPosition(position)){
                    String productNo = c.getString(c.getColumnIndex("varenr"));
                    searchText.setText(productNo);

                    Utils.hideSoftKeyboard(searchView,getActivity());

                    // An empty code id is passed, as for a row tap.
                    handleProduct(productNo, "");
                }
            }
        });

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Private method for adding event handlers
     * @param scanner
     */
    private void addBarcodeListener(BarcodeReader scanner){
        // register bar code event listener
        barcodeReader.addBarcodeListener(this);

        // Client control leaves the trigger to report state changes only; onTriggerEvent then
        // switches aiming, light and decoding itself. If the property is unsupported, a toast is
        // shown and setup continues.
        try {
            // set the trigger mode to client control
            barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
        } catch (UnsupportedPropertyException e) {
            Toast.makeText(getActivity(), "Failed to apply properties", Toast.LENGTH_SHORT).show();
        }
        // register trigger state change listener
        barcodeReader.addTriggerListener(this);

        // Symbology and notification settings are collected and applied in one call at the end; in
        // this map PDF417 is the only symbology switched off, and Code 39 is capped at length 10.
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
        properties.put("DEC_UPCA_ENABLE", true);
        properties.put("DEC_I25_ENABLED", true);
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
    public void onBarcodeEvent(final BarcodeReadEvent barcodeReadEvent) {
        // Handling is posted to the UI thread because it shows toasts, restarts the loader and may
        // start an activity.
        getActivity().runOnUiThread(new Runnable(){
            public void run() {
                // The AIM id goes to GS1 parsing together with the scanned data.
                handleProduct(barcodeReadEvent.getBarcodeData(), barcodeReadEvent.getAimId());
            }
        });
    }

    /**
     * Looks the code up in the background using the stored user_cvr. A result with a product goes
     * to handleBarcodeData; otherwise the alarm tone and the missing-product toast are shown.
     */
    private void handleSelectedCode(String scannedBarcode){

        new GetProductInfoByBarcodeAsync(new GetProductInfoByBarcodeAsync.ProductInfoDelegate() {
            @Override
            public void productInfoResponse(BarcodeData data) {
                Utils.hideSoftKeyboard(getActivity().getCurrentFocus(), getActivity());

                if(data != null && data.getProduct() != null){
                    handleBarcodeData(data);

                }else{
                    // Failed looking up product
                    try {
                        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600);
                        Toast.makeText(getActivity(), getResources().getString(R.string.productMissingTxt), Toast.LENGTH_SHORT).show();
                    }catch(Exception e){

                    }
                }
            }
        }, getActivity()).execute(settings.getString("user_cvr", null), scannedBarcode);
    }

    /**
     * Makes the same decision as HandleScannedBarcodeData, but for BarcodeData. It registers
     * directly only when default_pluk is on, there is no batch, and the product has no variances
     * or the code is itself a variance barcode. Example: a colli code for a product with udantal
     * 12 passes qty 12 to updateSamPluk. Unlike the other path, it makes no PickedLinesBLL call
     * and shows no toast.
     */
    private void handleBarcodeData(BarcodeData data){
        // Check default values
        boolean defaultUpdatePickedLineSTA = settings.getBoolean("default_pluk",false);
        // Check if barcode contains batch number or variation
        if(!data.isHasBatch() && defaultUpdatePickedLineSTA && (!data.isHasVariances() || data.isProductVarianceBarcode())){
            double qty = 1;

            // Check bar code type
            if(data.isColliBarcode() == true){
                // Colli barcode -> Colli amount
                qty = data.getProduct().getUdantal();

            }else if(data.isPalleBarcode()){
                // Pallet barcode -> Pallet amount
                qty = data.getProduct().getPalleantal();
            }

            updateSamPluk(getActivity(), data.getProduct().getVarenr(), qty);
            getLoaderManager().restartLoader(PRODUCT_LOADER, null, this);
        }else{
            // Start details dialog for further inputs
            StartDetailsDialog(data);

        }
    }

    /**
     * Failed reads are ignored by this fragment.
     */
    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {

    }

    /**
     * The trigger state drives aiming, light and decoding together, since client control mode
     * leaves all three to the app.
     */
    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
        try {
            barcodeReader.aim(triggerStateChangeEvent.getState());
            barcodeReader.light(triggerStateChangeEvent.getState());
            // only decode when triggered

            barcodeReader.decode(triggerStateChangeEvent.getState());
        } catch (ScannerNotClaimedException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Scanner is not claimed", Toast.LENGTH_SHORT).show();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Scanner unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The scanner is claimed on every resume and released in onPause, so scans only arrive while
     * the fragment is resumed. The loader is restarted so the list reflects changes made while
     * paused, such as in the details dialog activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(barcodeReader != null){
            try {
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Scanner unavailable", Toast.LENGTH_SHORT).show();
            }
        }

        // Restart loader
        getLoaderManager().restartLoader(PRODUCT_LOADER, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(barcodeReader != null) {
            // release the scanner claim so we don't get any scanner
            // notifications while paused.
            barcodeReader.release();
        }
    }

    /**
     * Listeners are removed only here, pairing with their registration in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(barcodeReader != null) {
            // unregister barcode event listener
            barcodeReader.removeBarcodeListener(this);
            // unregister trigger state change listener
            barcodeReader.removeTriggerListener(this);
        }
    }

    /**
     * Shared entry for scans and search picks. It parses the code with GS1BLL using the given code
     * id, which is the AIM id for scans and empty otherwise. It handles the result, or plays the
     * alarm tone and shows the missing-product toast when parsing returns null.
     */
    private void handleProduct(String scannedCode, String codeID){
        // Handle scanned barcode
        GS1BLL gs1BLL = new GS1BLL(getActivity());
        ScannedBarcodeData bd = gs1BLL.handlePickLineBarcode(scannedCode, codeID);
        if(bd != null){
            // Handle data
            HandleScannedBarcodeData(bd);
        }else{
            // Failed looking up product
            try {
                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600);
                Toast.makeText(getActivity(), getResources().getString(R.string.productMissingTxt), Toast.LENGTH_SHORT).show();
            }catch(Exception e){

            }
        }
    }

    /**
     * Registers directly when default_pluk is on, the code carries no batch, and it has no
     * variance or is itself the variance. The quantity is 1 for a plain code, getColliOut for a
     * colli code and getPalleCount for a pallet code; colli wins if both flags are set. Any other
     * case opens the details dialog.
     */
    private void HandleScannedBarcodeData(ScannedBarcodeData bd){
        // Check if default plukning is enabled
        boolean defaultUpdatePickedLineSTA = settings.getBoolean("default_pluk", false);
        // Check if barcode contains batch number or variation
        if(!bd.isHasBatch() && defaultUpdatePickedLineSTA && (!bd.isHasVariance() || bd.isVariance())){
            // Update pluk
            // Determine qty
            double qty = 1;
            if(bd.isColliCode()){
                // Colli barcode -> Colli qty
                qty = bd.getColliOut();
            }else if(bd.isPalleCode()){
                // Pallet barcode -> Pallet qty
                qty = bd.getPalleCount();
            }

            // Update pluk registration
            PickedLinesBLL pickedLinesBLL = new PickedLinesBLL(getActivity());
            // The picked line is updated by its ids, and the same qty is then added by product
            // number through updateSamPluk. Both run before the toast, so its rest value includes
            // this pick; for example, a colli code with getColliOut 6 registers 6.
            pickedLinesBLL.UpdatePickedLine(bd.getProductID(), bd.getProductPickedID(),qty);
            updateSamPluk(getActivity(), bd.getProductNumber(), qty);
            Toast.makeText(getActivity(), getResources().getString(R.string.productNumberText) + ": " + bd.getProductNumber() + " - " + bd.getProductName() + "\n" + getResources().getString(R.string.plukketTxt) + ": " + qty + "\n" + getResources().getString(R.string.restTxt) + ": " + pickedLinesBLL.GetRest(bd.getProductPickedID()), Toast.LENGTH_SHORT).show();
            // Restarted so the list shows the new totals.
            getLoaderManager().restartLoader(PRODUCT_LOADER, null, this);

        }else{
            // Start details dialog for further inputs
            StartDetailsDialog(bd);
        }
    }

    // Start Details dialog from menu selection
    private void StartDetailsDialog(BarcodeData data){
        // Start package details dialog
        Intent startPickDialog = new Intent(getActivity(), PlukDetailsDialog.class);
        // Both overloads put different types under the same "scanned_barcode_data" key, together
        // with the order id.
        startPickDialog.putExtra("order", selectedOrder);
        startPickDialog.putExtra("scanned_barcode_data", data);
        startActivity(startPickDialog);
    }

    // Start Details dialog from barcode scanning
    private void StartDetailsDialog(ScannedBarcodeData data){
        // Start package details dialog
        Intent startPickDialog = new Intent(getActivity(), PlukDetailsDialog.class);
        // Same as the BarcodeData overload, but for results of GS1 parsing.
        startPickDialog.putExtra("order", selectedOrder);
        startPickDialog.putExtra("scanned_barcode_data", data);
        startActivity(startPickDialog);
    }
}
