/*
 * Shows the lines of one receiving plan as a list and lets the user register received goods by
 * scanning a barcode, picking a product from a search box, or tapping a list row. Each of these
 * three inputs ends in handleProduct or the same steps inline: the code is resolved through
 * GS1BLL, then either booked straight away or passed to the ReceivingDetailsDialog activity. A
 * CursorLoader keeps the list in step with the stored plan and is restarted on resume and after
 * each direct booking. The shared barcode reader is claimed in onResume and released in onPause,
 * and its listeners are removed in onDestroy. Menu actions send the collected lines off through
 * background tasks.
 */
package dorravik.dk.itnvision.dorravik.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorravik.dk.itnvision.dorravik.BLL.GS1BLL;
import dorravik.dk.itnvision.dorravik.BLL.ReceivingLinesBLL;
import dorravik.dk.itnvision.dorravik.BLL.ReceivingPlanBLL;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.TilgangActivity;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.adapters.ProductListSimpleCursorAdapter;
import dorravik.dk.itnvision.dorravik.adapters.ReceivingRecyclerListAdapter;
import dorravik.dk.itnvision.dorravik.background_tasks.AddReceivingListOnStockAsyncTask;
import dorravik.dk.itnvision.dorravik.background_tasks.UpdateReceivingListAsyncTask;
import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.dialogs.ReceivingDetailsDialog;
import dorravik.dk.itnvision.dorravik.model.Product;
import dorravik.dk.itnvision.dorravik.model.ScannedBarcodeData;

public class ReceivingPlanFragment extends Fragment implements BarcodeReader.TriggerListener, BarcodeReader.BarcodeListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id, checked in every loader callback so that only this query feeds receivingAdapter.
     */
    private static final int PRODUCT_LOADER = 2000;
    private BarcodeReader barcodeReader;
    private ReceivingRecyclerListAdapter receivingAdapter;
    private ProductListSimpleCursorAdapter searchAdapter;
    /**
     * Set from the fragment arguments in onCreateView; stays null when an argument is absent. It
     * is then passed on to the details dialog and the background tasks.
     */
    private String selectedWarehouse;
    private String bestillingNumber;
    private String selectedSupplier;
    private AutoCompleteTextView searchText;
    private SharedPreferences settings;
    /**
     * Read once per view creation; when true, every resolved scan opens the details dialog instead
     * of being booked directly.
     */
    private boolean hasLocations;
    /**
     * Created lazily on the first failed lookup and released in onDestroy.
     */
    private ToneGenerator toneGenerator;

    public ReceivingPlanFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_receiving_list, container, false);
        setHasOptionsMenu(true);
        settings = getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        hasLocations = settings.getBoolean("hasLocations", false);

        if (getArguments() != null) {
            if (getArguments().containsKey("selected_supplier"))
                selectedSupplier = getArguments().getString("selected_supplier");
            if (getArguments().containsKey("selected_warehouse"))
                selectedWarehouse = getArguments().getString("selected_warehouse");
            if (getArguments().containsKey("bestilling_number"))
                bestillingNumber = getArguments().getString("bestilling_number");
        }

        // Assumes the host is a TilgangActivity; the cast throws for any other activity.
        ActionBar actionBar = ((TilgangActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(selectedSupplier);
            actionBar.setSubtitle(selectedWarehouse);
        }

        // The reader is a single object held by the activity, so this fragment only attaches
        // listeners to it and never creates or closes it.
        barcodeReader = TilgangActivity.getBarcodeObject();
        if (barcodeReader != null)
            addBarcodeListener(barcodeReader);

        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.plukList);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        llm.setAutoMeasureEnabled(true);
        rv.setLayoutManager(llm);
        rv.setNestedScrollingEnabled(false);
        rv.setItemAnimator(new DefaultItemAnimator());
        // The adapter starts with no cursor; rows appear once onLoadFinished swaps in the loader's
        // result.
        receivingAdapter = new ReceivingRecyclerListAdapter(getActivity(),null);
        rv.setAdapter(receivingAdapter);
        receivingAdapter.setSelectItemHandler(new ReceivingRecyclerListAdapter.SelectItemHandler() {
            @Override
            public void onItemSelected(View view, int position, Cursor mCursor) {
                // The adapter may report a tap before any cursor has been loaded; there is nothing
                // to resolve then.
                if (mCursor == null)
                    return;

                if (mCursor.moveToPosition(position)) {
                    String sku = mCursor.getString(mCursor.getColumnIndex("varenr"));
                    long productID = mCursor.getLong(mCursor.getColumnIndex("_id"));
                    long productReceivingPlanID = mCursor.getLong(mCursor.getColumnIndex("receiving_plan_id"));

                    // The row's varenr is resolved as if it had been scanned, with an empty aim
                    // id. The row's plan id and product id then overwrite those in the result, so
                    // the booking goes to the tapped line.
                    ScannedBarcodeData data = new GS1BLL(getActivity()).handleReceivingBarcode(sku, "");
                    if (data != null) {
                        data.setProductReceivingPlanID(productReceivingPlanID);
                        data.setProductID(productID);
                        if (hasLocations)
                            StartDetailsDialog(data);
                        else
                            HandleScannedBarcodeData(data);
                    } else {
                        // Same error feedback as handleProduct: an alarm tone of 600 ms and a
                        // toast. Any exception here is swallowed so a failed tone never breaks the
                        // tap.
                        try {
                            if (toneGenerator == null)
                                toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600);
                            Toast.makeText(getActivity(), getResources().getString(R.string.productMissingTxt), Toast.LENGTH_SHORT).show();
                        } catch ( Exception e){
                            // audio/toast feedback is best effort
                        }
                    }
                }
            }
        });

        // initLoader reuses an existing loader with this id if there is one; onResume later forces
        // a fresh query with restartLoader.
        getLoaderManager().initLoader(PRODUCT_LOADER, null, this);

        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection;
        String sortOrder;
        // Only PRODUCT_LOADER gets a URI; any other id would build a CursorLoader with a null URI.
        Uri loadURI = null;

        if (id == PRODUCT_LOADER) {
            loadURI = DataContract.TilgangProductEntry.buildTilgangProductReceivingUri();
            // Hides plan lines with nothing ordered. Sorting by scan_order first and then by
            // product _id keeps the order stable among lines with equal scan_order.
            selection = "receiving_plan_products.receiving_plan_ordered <> 0";
            sortOrder = "receiving_plan_products.scan_order ASC, tilgang_products._id ASC ";
        } else {
            selection = null;
            sortOrder = null;
        }

        return new CursorLoader(getActivity(), loadURI, null, selection, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == PRODUCT_LOADER)
            receivingAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == PRODUCT_LOADER)
            receivingAdapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.receiving_menu, menu);

        MenuItem item = menu.findItem(R.id.defaultCheck);
        // The check mark mirrors the default_pluk preference, which HandleScannedBarcodeData reads
        // again on every scan.
        item.setChecked(settings.getBoolean("default_pluk", false));

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        // A threshold of 1 starts filtering after the first typed character.
        searchText.setThreshold(1);
        searchText.setHint(getResources().getString(R.string.productNumberText));

        searchAdapter = new ProductListSimpleCursorAdapter(getActivity(),
                                                        android.R.layout.simple_list_item_1,
                                                        null,
                                                        new String[]{"varenr", "varenavn"},
                                                        new int[]{android.R.id.text1});
        searchText.setAdapter(searchAdapter);
        searchAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint returns no cursor, which leaves the suggestion list empty.
                if (constraint == null) {
                    return null;
                }

                // The closing parenthesis pairs with the one the provider wraps around the selection
                String selection = "tilgang_products.varenr LIKE ? OR " +
                        "tilgang_products.stregkode LIKE ? OR " +
                        "tilgang_products.variance_barcode LIKE ? ) GROUP BY ( " +
                        "tilgang_products.varenr";
                // Each of the three LIKE placeholders gets the same pattern, so typing 12 matches
                // any product whose varenr, stregkode or variance_barcode contains 12 anywhere.
                String pattern = "%" + constraint + "%";

                return getActivity().getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductVarsUri(), null, selection, new String[]{pattern, pattern, pattern}, null);
            }

        });
        searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the adapter's current filtered cursor, so the row is read
                // from that cursor and not from the list cursor.
                Cursor cursor = searchAdapter.getCursor();
                if ( cursor.moveToPosition(position)) {
                    String varenr = cursor.getString(cursor.getColumnIndex("varenr"));
                    searchText.setText(varenr);
                    Utils.hideSoftKeyboard(searchView, getActivity());
                    // A picked suggestion goes through the same lookup as a scan, with an empty
                    // aim id.
                    handleProduct(varenr, "");
                }
            }
        });

        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.defaultCheck:
                // Checkable menu items do not toggle on their own, so the state is flipped here
                // and saved with apply, which writes in the background.
                item.setChecked(!item.isChecked());
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("default_pluk", item.isChecked());
                editor.apply();
                break;
            case R.id.addOnStock:
                addOnStock();
                break;
            case R.id.updateWMSStock:
                updateWMSStock();
                break;
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }

        // Returns true for every item, including unknown ids, so no other handler sees the
        // selection.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Works through this.barcodeReader, which onCreateView assigns before calling this method.
     */
    private void addBarcodeListener(BarcodeReader barcodeReader) {
        this.barcodeReader.addBarcodeListener(this);

        try {
            // In client control mode the hardware trigger does not start a scan by itself; trigger
            // changes reach onTriggerEvent, which drives aim, light and decode.
            this.barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
        } catch (UnsupportedPropertyException e) {
            Toast.makeText(getActivity(), "Failed to apply properties", Toast.LENGTH_SHORT).show();
        }

        this.barcodeReader.addTriggerListener(this);

        // All symbology settings are sent together in one setProperties call once the listeners
        // are attached.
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
        properties.put("DEC_PDF417_ENABLED", false);
        properties.put("DEC_WINDOW_MODE", true);
        properties.put("NTF_BAD_READ_ENABLED", true);
        properties.put("DEC_I25_ENABLED", true);
        properties.put("DEC_CODE39_MAX_LENGTH", 10);
        properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);

        this.barcodeReader.setProperties(properties);
    }

    @Override
    public void onBarcodeEvent(final BarcodeReadEvent event) {
        // The work is posted to the UI thread because handleProduct shows toasts and starts an
        // activity.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                handleProduct(event.getBarcodeData(), event.getAimId());
            }
        });
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent){

    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent event) {
        try {
            // The trigger state is passed to all three calls, so pressing the trigger turns
            // aiming, light and decoding on and releasing it turns them off.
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
                // Claiming gives this screen the scanner while it is visible; onPause releases it
                // again.
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Scanner unavailable", Toast.LENGTH_SHORT).show();
            }
        }

        // Reloads the list each time the screen returns, so bookings made in the details dialog
        // activity show up.
        getLoaderManager().restartLoader(PRODUCT_LOADER, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.barcodeReader != null) {
            // release the scanner claim so we don't get any scanner
            // notifications while paused.
            this.barcodeReader.release();
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are removed here and not in onPause, because the reader object outlives this
        // fragment.
        super.onDestroy();
        if (this.barcodeReader != null) {
            // unregister barcode event listener
            this.barcodeReader.removeBarcodeListener(this);

            // unregister trigger state change listener
            this.barcodeReader.removeTriggerListener(this);
        }
        if (toneGenerator != null)
            toneGenerator.release();
    }

    private void handleProduct(String data, String codeID) {
        // A null result means the code could not be matched, which leads to the alarm tone and
        // toast below.
        ScannedBarcodeData scannedBarcodeData = new GS1BLL(getActivity()).handleReceivingBarcode(data,codeID);

        if ( scannedBarcodeData != null) {
            if (hasLocations)
                StartDetailsDialog(scannedBarcodeData);
            else
                HandleScannedBarcodeData(scannedBarcodeData);
        } else {
            try {
                if (toneGenerator == null)
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600);
                Toast.makeText(getActivity(), getResources().getString(R.string.productMissingTxt), Toast.LENGTH_SHORT).show();
            } catch ( Exception e){
                // audio/toast feedback is best effort
            }
        }
    }

    private void HandleScannedBarcodeData(ScannedBarcodeData scannedBarcodeData) {
        boolean defaultPluk = settings.getBoolean("default_pluk", false);
        // The line is booked directly only when the product has no batch, default_pluk is on, and
        // the code is not a product that has variances but came without one. For example,
        // isHasVariance true with isVariance false goes to the dialog. Every other case also opens
        // the dialog so the details can be entered.
        if ( !scannedBarcodeData.isHasBatch() && defaultPluk && !(scannedBarcodeData.isHasVariance() && !scannedBarcodeData.isVariance())) {
            // The quantity defaults to one unit. A colli code replaces it with getColliIn, and a
            // pallet code replaces it again with getPalleCount, so the pallet count wins when both
            // flags are set; colli 12 with no pallet books 12.
            double antal = 1;
            if ( scannedBarcodeData.isColliCode() )
                antal = scannedBarcodeData.getColliIn();

            if ( scannedBarcodeData.isPalleCode() )
                antal = scannedBarcodeData.getPalleCount();

            ReceivingPlanBLL bll = new ReceivingPlanBLL(getActivity());
            // The booking is written before the message is built, so GetRest already reflects this
            // quantity.
            bll.UpdateReceivingPlan(scannedBarcodeData.getProductID(), scannedBarcodeData.getProductReceivingPlanID(),antal);
            // antal is a double, so a single unit is shown as 1.0 in the toast.
            String message = getResources().getString(R.string.productNumberText) + ": " + scannedBarcodeData.getProductNumber() + " - " + scannedBarcodeData.getProductName() + "\n" +
                    getResources().getString(R.string.plukketTxt) + ": " + antal + "\n" +
                    getResources().getString(R.string.restTxt) + ": " + bll.GetRest(scannedBarcodeData.getProductReceivingPlanID());

            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            // Restarting the loader re-queries the plan so the list shows the new counts.
            getLoaderManager().restartLoader(PRODUCT_LOADER, null, this);
        } else {
            StartDetailsDialog(scannedBarcodeData);
        }
    }

    private void StartDetailsDialog(ScannedBarcodeData scannedBarcodeData) {
        // The dialog is an activity, so its result reaches the list through the loader restart in
        // onResume when this screen comes back.
        Intent intent = new Intent(getActivity(), ReceivingDetailsDialog.class);
        intent.putExtra("bestilno", bestillingNumber);
        intent.putExtra("warehouse", selectedWarehouse);
        intent.putExtra("supplier", selectedSupplier);
        intent.putExtra("scanned_barcode_data", scannedBarcodeData);
        startActivity(intent);
    }

    private void addOnStock() {
        ReceivingLinesBLL bll = new ReceivingLinesBLL(getActivity());
        // The products to send are read from the stored receiving lines at the moment the menu
        // item is chosen.
        ArrayList<Product> products = bll.GetProductsOutOfReceivingLines();
        AddReceivingListOnStockAsyncTask task = new AddReceivingListOnStockAsyncTask(
                getActivity(),
                new AddReceivingListOnStockAsyncTask.AddOnStockDelegate() {
                    @Override
                    public void NotFinishedReceivingsCount(Integer notFinishedReceivingsCount) {
                        // -1 is the task's failure value and leaves the screen open with an error
                        // toast; any other count closes the activity.
                        if ( notFinishedReceivingsCount != -1) {
                            getActivity().finish();
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.prodblemTxt), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                products);
        // The task arguments are user_cvr, which is null when it was never saved, then the order
        // number, the supplier and the warehouse.
        task.execute(settings.getString("user_cvr", null), bestillingNumber, selectedSupplier, selectedWarehouse);
    }

    private void updateWMSStock() {
        ReceivingLinesBLL bll = new ReceivingLinesBLL(getActivity());
        ArrayList<Product> products = bll.GetProductsOutOfReceivingLines();
        UpdateReceivingListAsyncTask task = new UpdateReceivingListAsyncTask(
                getActivity(),
                new UpdateReceivingListAsyncTask.AddOnStockDelegate() {
                    @Override
                    public void NotFinishedReceivingsCount(Integer notFinishedReceivingsCount) {
                        // Unlike addOnStock, this closes the activity only when no receivings
                        // remain; a positive count reloads the list so the remaining lines stay
                        // visible.
                        if ( notFinishedReceivingsCount != -1) {
                            if (notFinishedReceivingsCount == 0)
                                getActivity().finish();
                            else
                                getLoaderManager().restartLoader(PRODUCT_LOADER, null, ReceivingPlanFragment.this);
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.prodblemTxt), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                products);
        task.execute(settings.getString("user_cvr", null), bestillingNumber, selectedSupplier, selectedWarehouse);
    }
}
