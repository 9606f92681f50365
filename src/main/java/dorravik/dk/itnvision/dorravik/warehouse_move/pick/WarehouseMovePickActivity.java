package dorravik.dk.itnvision.dorravik.warehouse_move.pick;

import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import dorravik.dk.itnvision.dorravik.BLL.GS1BLL;
import dorravik.dk.itnvision.dorravik.BLL.PickBLL;
import dorravik.dk.itnvision.dorravik.BLL.PickProductBLL;
import dorravik.dk.itnvision.dorravik.BLL.PickedLinesBLL;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.VM.WarehouseMoveOrderLineVM;
import dorravik.dk.itnvision.dorravik.adapters.ProductArrayAdapter;
import dorravik.dk.itnvision.dorravik.adapters.WarehouseMovePickListAdapter;
import dorravik.dk.itnvision.dorravik.model.Api;
import dorravik.dk.itnvision.dorravik.model.Product;
import dorravik.dk.itnvision.dorravik.model.ScannedBarcodeData;
import dorravik.dk.itnvision.dorravik.model.Variance;
import dorravik.dk.itnvision.dorravik.model.WarehouseMoveOrderLine;

/**
 * Pick screen for one warehouse-move order. It loads the order lines into the view model, takes
 * scans from the Honeywell scanner, and books scanned quantities when default_pluk is on.
 */
public class WarehouseMovePickActivity extends AppCompatActivity implements BarcodeReader.TriggerListener, BarcodeReader.BarcodeListener {
    private SharedPreferences settings;
    private RecyclerView pickList;
    private WarehouseMoveOrderLineVM warehouseMoveOrderLineVM;
    /**
     * The extra carries the order number as an int. getIntExtra falls back to 0 when the value is
     * missing or has another type.
     */
    public static final String SELECTED_ORDER = "selected_order";
    private int selectedOrder;
    /**
     * Static so other classes can reach it through getBarcodeObject. It holds the reader created
     * by the most recent instance, until onDestroy closes it.
     */
    private static BarcodeReader barcodeReader;
    private AidcManager manager;
    /**
     * The order's lines by the pick-table product id they were inserted under, so a booked scan
     * can update its line in the view model.
     */
    private Map<Long, WarehouseMoveOrderLine> pickLines = new HashMap<>();
    /**
     * Made on the first scan that matches no pick line and reused for later ones; released in
     * onDestroy.
     */
    private ToneGenerator toneGen;


    @Override
    protected void onCreate( final Bundle icicle) {
        // Runs before super.onCreate, so the layout below is inflated after the language update.
        Utils.UpdateAppLanguage(this);
        super.onCreate(icicle);
        setContentView(R.layout.warehouse_move_pick_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        settings = this.getSharedPreferences("user_preferences", MODE_PRIVATE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        }

        // Without this extra, no scanner is set up and no lines are downloaded. The list shows
        // whatever the view model already holds.
        if (getIntent() != null && getIntent().hasExtra(SELECTED_ORDER)) {
            selectedOrder = getIntent().getIntExtra(SELECTED_ORDER, 0);
            // The manager arrives asynchronously, so barcodeReader may still be null during the
            // first lifecycle calls. onResume, onPause and onDestroy check for that, and a reader
            // that arrives after onResume is claimed here.
            AidcManager.create(this, new AidcManager.CreatedCallback() {
                @Override
                public void onCreated(AidcManager aidcManager) {
                    manager = aidcManager;
                    barcodeReader = manager.createBarcodeReader();
                    if (barcodeReader != null) {
                        addBarcodeListener(barcodeReader);
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                            claimScanner();
                    }
                }
            });
            downloadAndSave();
        }
        pickList = (RecyclerView) findViewById(R.id.pickList);
        final WarehouseMovePickListAdapter adapter = new WarehouseMovePickListAdapter(this);
        pickList.setAdapter(adapter);
        pickList.setLayoutManager(new LinearLayoutManager(this));

        // The observer refreshes the adapter whenever the lines change, including after the insert
        // in downloadAndSave.
        warehouseMoveOrderLineVM = ViewModelProviders.of(this).get(WarehouseMoveOrderLineVM.class);
        warehouseMoveOrderLineVM.getLines().observe(this, new Observer<List<WarehouseMoveOrderLine>>() {
            @Override
            public void onChanged(final List<WarehouseMoveOrderLine> data) {
                adapter.set(data);
            }
        });
    }

    private void downloadAndSave() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Vent venligst");
        progressDialog.show();
        // The pick tables are cleared before fetching, as PlukActivity does, so rows of an
        // earlier pick never answer a scan here.
        new PickBLL(this).deletePickData();

        Api.getClient().WarehouseMoveOrderLines(settings.getString("user_cvr",""),selectedOrder,new Callback<List<WarehouseMoveOrderLine>>() {
            @Override
            public void success(List<WarehouseMoveOrderLine> warehouseMoveOrderLines, Response response) {
               // Scans are looked up and booked in the pick tables, so the lines go there too.
               for (WarehouseMoveOrderLine line : warehouseMoveOrderLines) {
                   Product product = new Product();
                   product.setVarenr(line.getProductNo());
                   product.setVarenavn(line.getProductName());
                   product.setAntal(line.getQty());
                   product.setPlukket(line.getPicked());
                   product.setHasBatch(line.isHasBatch());
                   Variance variance = new Variance();
                   variance.setVarianceOne(line.getVar1());
                   variance.setVarianceTwo(line.getVar2());
                   product.setVariances(Collections.singletonList(variance));
                   pickLines.put(new PickProductBLL(WarehouseMovePickActivity.this).insertProduct(product), line);
               }
               // Storing the lines, after the lines of any earlier order are removed, triggers
               // the observer set up in onCreate, which redraws the list.
               warehouseMoveOrderLineVM.deleteAll();
               warehouseMoveOrderLineVM.insert(warehouseMoveOrderLines);
                progressDialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(WarehouseMovePickActivity.this.getBaseContext(), "Der opstod en fejl!", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Returns null before the manager callback has run, when createBarcodeReader returned null,
     * or after onDestroy.
     */
    public static BarcodeReader getBarcodeObject() {
        return barcodeReader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pluk_menu, menu);

        // The checkbox starts from the stored default_pluk flag, which defaults to off.
        menu.findItem(R.id.defaultCheck).setChecked(settings.getBoolean("default_pluk",false));
        /*
        * Easy Search
        * */
        MenuItem action_search = menu.findItem(R.id.action_search);
        action_search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) action_search.getActionView();

        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        // Suggestions appear from the first typed character.
        searchTextView.setThreshold(1);
        searchTextView.setHint(getResources().getString(R.string.productNumberText));

        final ProductArrayAdapter adapter = new ProductArrayAdapter(getApplication(), R.layout.product_search_item, null);
        searchTextView.setAdapter(adapter);
        searchTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WarehouseMoveOrderLine product = adapter.getItem(position);
                // A product chosen from search has no scanner symbology, so the aim id is empty.
                handleProduct(product.getProductNo(), "");
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.defaultCheck:
                // Checkable menu items do not toggle themselves, so the new state is flipped and
                // saved here.
                item.setChecked(!item.isChecked());
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("default_pluk", item.isChecked());
                editor.apply();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Leaving asks for confirmation first. The toolbar home button also comes through here.
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.youSureTxt))
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                }).create().show();
    }

    /**
     * Client-control trigger mode means the app, not the scanner, starts and stops scanning in
     * onTriggerEvent. That only works once the trigger listener is registered.
     */
    private void addBarcodeListener(BarcodeReader reader) {
        barcodeReader.addBarcodeListener(this);
        // set the trigger mode to client control
        try {
            barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
        } catch (UnsupportedPropertyException e) {
            Toast.makeText(this, "Failed to apply properties", Toast.LENGTH_SHORT).show();
        }

        barcodeReader.addTriggerListener(this);

        Map<String, Object> properties = new HashMap<>();
        // Set Symbologies On/Off
        properties.put("DEC_CODE128_ENABLED", true);
        properties.put("DEC_GS1_128_ENABLED", true);
        properties.put("DEC_QR_ENABLED", true);
        properties.put("DEC_CODE39_ENABLED", true);
        properties.put("DEC_CODABAR_ENABLED", true);
        // Turn on window decoding
        properties.put("DEC_WINDOW_MODE", true);
        // Enable bad read notification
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
    public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
        final BarcodeReadEvent finalBarcodeEvent = barcodeReadEvent;
        // Scan results are handed to the UI thread because handleProduct shows toasts and plays
        // tones.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleProduct(finalBarcodeEvent.getBarcodeData(), finalBarcodeEvent.getAimId());
            }
        });
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
        // Failed reads are ignored
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
        // aim, light and decode follow the trigger state
        try {
            boolean state = triggerStateChangeEvent.getState();
            // Aiming, light and decoding all switch on and off together with the trigger.
            barcodeReader.aim(state);
            barcodeReader.light(state);
            barcodeReader.decode(triggerStateChangeEvent.getState());

        } catch (ScannerNotClaimedException e) {
            e.printStackTrace();
            Toast.makeText(this, "Scanner is not claimed", Toast.LENGTH_SHORT).show();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
            Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (barcodeReader != null) {
            // claim the scanner while in the foreground
            claimScanner();
        }
    }

    /** The reader must be claimed to deliver events. The claim is released in onPause. */
    private void claimScanner() {
        try {
            barcodeReader.claim();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
            Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (barcodeReader != null) {
            // release the scanner claim so we don't get any scanner
            // notifications while paused.
            barcodeReader.release();
        }
    }

    @Override
    public void onDestroy (){
        super.onDestroy();

        if (barcodeReader != null) {
            // unregister barcode and trigger listeners
            barcodeReader.removeBarcodeListener(this);
            barcodeReader.removeTriggerListener(this);
            // close BarcodeReader to clean up resources, and hand out no closed reader afterwards.
            barcodeReader.close();
            barcodeReader = null;
        }

        if (manager != null) {
            // close AidcManager to disconnect from the scanner service.
            manager.close();
        }

        if (toneGen != null) {
            toneGen.release();
        }
    }

    private void handleProduct(String barcode, String finalAimId) {
        GS1BLL gs1 = new GS1BLL(this);
        ScannedBarcodeData scanData = gs1.handlePickLineBarcode(barcode, finalAimId);

        // A null result means the barcode matched no pick line, so the user gets a tone and a
        // toast instead.
        if (scanData != null) {
            HandleScannedBarcodeData(scanData);
        } else {
            try {
                // A 600 ms tone on the alarm stream at full volume. Errors from the tone or the
                // toast are ignored so scanning can continue.
                if (toneGen == null) {
                    toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                }
                toneGen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600);

                Toast.makeText(WarehouseMovePickActivity.this, getResources().getString(R.string.productMissingTxt), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Books a scan only when default_pluk is on. With it off, a recognized scan changes nothing
     * here. Lines with a batch number, and variance lines scanned without their variance, are
     * skipped.
     */
    private void HandleScannedBarcodeData(final ScannedBarcodeData data) {
        //Is it set as default to decrement the rest directly on scan
        if (settings.getBoolean("default_pluk", false)) {
            //If the scanned item does NOT have batch
            //and does not have a variance or it does have variance, but the item is marked as variance
            if (!data.isHasBatch() && (!data.isHasVariance() || data.isVariance())) {
                // One unit per scan, unless the code is a colli or pallet code. For example, a
                // colli code with colliOut 12 books 12.
                double collies = 1;
                if (data.isColliCode()) {
                    collies = data.getColliOut();
                } else if (data.isPalleCode()) {
                    collies = data.getPalleCount();
                }

                PickedLinesBLL pickedLinesBLL = new PickedLinesBLL(WarehouseMovePickActivity.this);
                pickedLinesBLL.UpdatePickedLine(data.getProductID(), data.getProductPickedID(), collies);
                double rest = pickedLinesBLL.GetRest(data.getProductPickedID());
                // The line's picked quantity is the ordered quantity less the rest, stored so the
                // list shows the new rest.
                WarehouseMoveOrderLine line = pickLines.get(data.getProductID());
                line.setPicked(line.getQty() - rest);
                warehouseMoveOrderLineVM.insert(Collections.singletonList(line));
                // The toast shows the amount just booked and the rest still to pick for that line.
                String message = getResources().getString(R.string.productNumberText) + ": " + data.getProductNumber() + " - " + data.getProductName()+"\n"+getResources().getString(R.string.plukketTxt)+": "+collies+"\n" +getResources().getString(R.string.restTxt)+": "+rest;
                Toast.makeText(WarehouseMovePickActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
