/*
 * Runs receiving of goods for a warehouse, supplier and order number passed as intent extras. On a
 * fresh start it clears the local tilgang, variance and receiving-plan tables, fetches products
 * with GetReceivingProductsAsyncTask, and then shows ReceivingPlanFragment when products came back
 * or TilgangFragment otherwise, giving either one the same three values as arguments. An
 * AidcManager is created in parallel, and its BarcodeReader is held in a static field that
 * getBarcodeObject() exposes until onDestroy closes it. Leaving by back asks for confirmation and
 * clears local tables.
 */
package dorravik.dk.itnvision.dorravik;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;

import dorravik.dk.itnvision.dorravik.background_tasks.GetReceivingProductsAsyncTask;
import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.fragments.ReceivingPlanFragment;
import dorravik.dk.itnvision.dorravik.fragments.TilgangFragment;

public class TilgangActivity extends AppCompatActivity  {
    /**
     * The "user_preferences" store, read for user_cvr.
     */
    SharedPreferences settings;
    private AidcManager manager;
    /**
     * Static and shared by all instances, so destroying any instance closes it for all.
     */
    private static BarcodeReader barcodeReader;
    private String selectedWarehouse;
    private String selectedSupplier;
    /**
     * Null when the extras are missing.
     */
    private String bestilno;

    public static final String SELECTED_WAREHOUSE = "selected_warehouse";
    public static final String SELECTED_SUPPLIER = "selected_supplier";
    public static final String BEST_NUMMBER = "bestilling_number";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.UpdateAppLanguage(TilgangActivity.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tilgang);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        settings = getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if(getSupportActionBar() != null){
                getSupportActionBar().setTitle("");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);

            }

        }
        // Only the warehouse extra is checked; supplier and order number are read with it and are
        // null if absent.
        if(getIntent() != null && getIntent().hasExtra(SELECTED_WAREHOUSE)){
            selectedWarehouse = getIntent().getStringExtra(SELECTED_WAREHOUSE);
            selectedSupplier= getIntent().getStringExtra(SELECTED_SUPPLIER);
            bestilno= getIntent().getStringExtra(BEST_NUMMBER);
        }

        //init barcode reader
        AidcManager.create(TilgangActivity.this, new AidcManager.CreatedCallback() {
            @Override
            public void onCreated(AidcManager aidcManager) {
                manager = aidcManager;

                // create the BarcodeReader object to begin using the device's barcode reader
                barcodeReader = manager.createBarcodeReader();
            }
        });

        // A screen recreated from saved state already has its fragment and data back.
        if(getSupportFragmentManager().findFragmentById(R.id.container) == null)
            LoadTilgangFragment();
    }

    /**
     * Clears the tilgang, variance and receiving-plan tables so fetched products do not mix with
     * an earlier session, then adds a fragment from the fetch callback.
     */
    private void LoadTilgangFragment() {
        //delete current data so that no conflict happens
        getContentResolver().delete(DataContract.TilgangProductEntry.CONTENT_URI, null, null);
        getContentResolver().delete(DataContract.TilgangProductVarianceEntry.CONTENT_URI, null, null);
        getContentResolver().delete(DataContract.ReceivingPlan.CONTENT_URI, null, null);

        GetReceivingProductsAsyncTask taskRequest = new GetReceivingProductsAsyncTask(TilgangActivity.this, new GetReceivingProductsAsyncTask.GetOrderProductsDelegate() {
            @Override
            public void orderProductResponse(int productCount) {
                // The transaction and arguments are built before the branch because both fragments
                // get the same three values.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                args.putString(SELECTED_WAREHOUSE, selectedWarehouse);
                args.putString(SELECTED_SUPPLIER, selectedSupplier);
                args.putString(BEST_NUMMBER, bestilno);


                // Products mean a receiving plan exists. Zero falls back to TilgangFragment, so a
                // fragment is always added here, also after the state is saved; a destroyed
                // activity drops it.
                if(productCount > 0){
                    ReceivingPlanFragment fragment = new ReceivingPlanFragment();
                    fragment.setArguments(args);
                    fragmentTransaction.add(R.id.container, fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }else{
                    TilgangFragment fragment = new TilgangFragment();
                    fragment.setArguments(args);
                    fragmentTransaction.add(R.id.container, fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        });
        // Arguments go in the order cvr (empty string when unset), warehouse, order number,
        // supplier, which differs from the order of the extras.
        taskRequest.execute(settings.getString("user_cvr", ""), selectedWarehouse, bestilno, selectedSupplier);
    }
    /**
     * Returns null before the AidcManager callback has run and after onDestroy, so callers must
     * check for null.
     */
    public static BarcodeReader getBarcodeObject() {
        return barcodeReader;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (barcodeReader != null) {
            // close BarcodeReader to clean up resources.
            barcodeReader.close();
            // Cleared so later getBarcodeObject() calls get null rather than a closed reader.
            barcodeReader = null;
        }

        // The manager field is closed but not cleared.
        if (manager != null) {
            // close AidcManager to disconnect from the scanner service.
            // once closed, the object can no longer be used.
            manager.close();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Leaving always asks first; "no" only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(TilgangActivity.this)
                .setMessage(getResources().getString(R.string.youSureTxt))
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming clears the tilgang and receiving-plan tables before closing.
                        getContentResolver().delete(DataContract.TilgangProductEntry.CONTENT_URI, null, null);
                        getContentResolver().delete(DataContract.ReceivingPlan.CONTENT_URI, null, null);
                        finish();
                    }
                });
        alert.create().show();
    }

}
