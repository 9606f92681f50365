/*
 * Hosts the goods-receiving screen for one supplier, warehouse and order number, which arrive as
 * intent extras. On creation it clears the tilgang products table through the content resolver and
 * starts a background download that refills it for the stored user cvr. It then asks the Honeywell
 * AidcManager for a barcode reader. Only when that callback arrives does it add the receiving
 * fragment and pass the three values to it as arguments. The reader sits in a static field so the
 * fragment can fetch it through getBarcodeObject. It is closed and cleared in onDestroy.
 */
package dorravik.dk.itnvision.dorravik.Debitoor.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.background_tasks.GetModtagProductsAsyncTask;
import dorravik.dk.itnvision.dorravik.data.DataContract;

public class BasicModtagelseActivity extends AppCompatActivity {

    private AidcManager manager;

    /**
     * Static so getBarcodeObject can hand it out without an activity reference. It is null before
     * AidcManager's callback runs and again after onDestroy.
     */
    private static BarcodeReader barcodeReader;
    SharedPreferences settings;


    /**
     * These keys name both the incoming intent extras and the arguments passed on to the fragment.
     */
    public static final String SELECTED_SUPPLIER = "selected_supplier";
    public static final String SELECTED_WAREHOUSE = "selected_warehouse";
    public static final String BEST_NUMMBER = "bestilling_number";
    private String selectedSupplier, selectedWarehouse, bestillingNumber;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the layout inflates with the chosen
        // app language.
        Utils.UpdateAppLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modtagelse);

        Toolbar toolbar = findViewById(R.id.toolbar);

        settings = getSharedPreferences("user_preferences", MODE_PRIVATE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        }

        // An extra that is missing leaves its field null, and that null is passed to the
        // fragment's arguments.
        if (getIntent() != null) {
            if (getIntent().hasExtra(SELECTED_SUPPLIER)) {
                selectedSupplier = getIntent().getStringExtra(SELECTED_SUPPLIER);
            }
            if (getIntent().hasExtra(SELECTED_WAREHOUSE)) {
                selectedWarehouse = getIntent().getStringExtra(SELECTED_WAREHOUSE);
            }
            if (getIntent().hasExtra(BEST_NUMMBER)) {
                bestillingNumber = getIntent().getStringExtra(BEST_NUMMBER);
            }
        }

        // The fragment looks scans up in tilgang_products, so the table is refilled with this
        // cvr's products; rows left by another screen or user are deleted first.
        getContentResolver().delete(DataContract.TilgangProductEntry.CONTENT_URI, null, null);
        // Receives the download's result code. Zero and positive values are ignored, and a
        // negative value only shows a toast. The screen stays open either way.
        new GetModtagProductsAsyncTask(this, new GetModtagProductsAsyncTask.GetModtagProducts() {
            @Override
            public void ProductResponse(int result) {
                if (result < 0)
                    Toast.makeText(BasicModtagelseActivity.this, getString(R.string.prodblemTxt), Toast.LENGTH_LONG).show();
            }
        }).execute(settings.getString("user_cvr", null));

        // The fragment is added only inside this callback, after barcodeReader is assigned, so
        // getBarcodeObject() already returns the reader when the fragment starts. It replaces a
        // fragment restored after a configuration change, which may have started without it.
        AidcManager.create(this, new AidcManager.CreatedCallback() {
            @Override
            public void onCreated(AidcManager aidcManager) {
                manager = aidcManager;
                // The reader is assigned before the fragment transaction below, which keeps the
                // ordering described above.
                barcodeReader = manager.createBarcodeReader();

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment basicModtagelseFragment = newFragment();

                Bundle bundle = new Bundle();
                bundle.putString(SELECTED_SUPPLIER, selectedSupplier);
                bundle.putString(SELECTED_WAREHOUSE, selectedWarehouse);
                bundle.putString(BEST_NUMMBER, bestillingNumber);
                basicModtagelseFragment.setArguments(bundle);

                // replace, not add, so only one receiving fragment occupies R.id.container.
                fragmentTransaction.replace(R.id.container, basicModtagelseFragment);
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * The receiving fragment this screen hosts; ModtagelseActivity hosts its own.
     */
    protected Fragment newFragment() {
        // Subclasses override this to host a different fragment. The arguments bundle and the
        // reader timing stay the same.
        return new BasicModtagelseFragment();
    }

    /**
     * Returns null whenever no reader is open: before AidcManager has called back, and after
     * onDestroy.
     */
    public static BarcodeReader getBarcodeObject() {
        return barcodeReader;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (barcodeReader != null) {
            // The reader is closed before the manager that created it.
            barcodeReader.close();
            // Clearing the static field stops the fragment from reaching a closed reader through
            // getBarcodeObject.
            barcodeReader = null;
        }

        if (manager != null) {
            manager.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.modt_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so each menu selection counts as handled here.
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
