/*
 * Runs picking for one order whose id arrives in the SELECTED_ORDER extra. On a fresh start it
 * clears the local tilgang, variance and pick tables, fetches the order's products through
 * GetPlukOrderProductsAsyncTask, and adds a PlukFragment once at least one product comes back. An
 * AidcManager is created alongside, and its BarcodeReader is kept in a static field that fragments
 * read through getBarcodeObject() until onDestroy closes it. Finishing asks PickBLL whether
 * everything is picked: if so the data is uploaded at once, otherwise a dialog offers uploading
 * for later, uploading anyway or cancelling. A successful upload deletes the local pick data and
 * closes the screen.
 */
package dorravik.dk.itnvision.dorravik;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;

import java.util.List;

import dorravik.dk.itnvision.dorravik.BLL.PickBLL;
import dorravik.dk.itnvision.dorravik.background_tasks.GetPlukOrderProductsAsyncTask;
import dorravik.dk.itnvision.dorravik.background_tasks.UploadPlukAsyncTask;
import dorravik.dk.itnvision.dorravik.background_tasks.UploadPlukForLaterAsyncTask;
import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.fragments.PlukFragment;
import dorravik.dk.itnvision.dorravik.model.Product;
import dorravik.dk.itnvision.dorravik.pickandpack.SendSignature;

public class PlukActivity extends AppCompatActivity {
    /**
     * Order id from the intent; it stays null when the extra is absent, and then neither the
     * scanner nor the fragment is set up and the upload tasks are given null.
     */
    private String selectedOrder;
    /**
     * One key serves the incoming extra, the PlukFragment arguments and the extra sent to
     * SendSignature.
     */
    public static final String SELECTED_ORDER = "selected_order";
    private AidcManager manager;
    /**
     * Static, so every instance of this activity shares one reader, and whichever instance is
     * destroyed closes it for all.
     */
    private static BarcodeReader barcodeReader;
    /**
     * The "user_preferences" store, read here for user_cvr, user_name and default_pluk.
     */
    private SharedPreferences settings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored language is applied before the layout is inflated so that views and strings
        // come out in the chosen locale.
        Utils.UpdateAppLanguage(PlukActivity.this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pluk);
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
        // Without the order extra the screen shows only the toolbar, with no scanner and no fetch.
        if(getIntent() != null && getIntent().hasExtra(SELECTED_ORDER)){
            selectedOrder = getIntent().getStringExtra(SELECTED_ORDER);

            //init barcode reader
            AidcManager.create(PlukActivity.this, new AidcManager.CreatedCallback() {
                @Override
                public void onCreated(AidcManager aidcManager) {
                    manager = aidcManager;
                    // create the BarcodeReader object to begin using the device's barcode reader
                    barcodeReader = manager.createBarcodeReader();
                }
            });

            // The scanner is created asynchronously while the product fetch starts at once. A
            // fragment may therefore see a null reader from getBarcodeObject() at first. A
            // recreated screen (e.g. turned) keeps its restored fragment and the local pick data.
            if(getSupportFragmentManager().findFragmentById(R.id.container) == null)
                loadPlukFragment();
        }
    }
    /**
     * Clears the local tables first so fetched products are not mixed with those of an earlier
     * order; the fragment is added only from the fetch callback, never directly.
     */
    private void loadPlukFragment() {

        //delete current data to avoid problems
        getContentResolver().delete(DataContract.TilgangProductVarianceEntry.CONTENT_URI, null, null);
        getContentResolver().delete(DataContract.TilgangProductEntry.CONTENT_URI, null, null);
        getContentResolver().delete(DataContract.PlukEntry.CONTENT_URI, null, null);

        // Null when no cvr was ever stored, and passed to the task as it is.
        String cvr = settings.getString("user_cvr", null);
        GetPlukOrderProductsAsyncTask taskRequest = new GetPlukOrderProductsAsyncTask(PlukActivity.this, new GetPlukOrderProductsAsyncTask.GetOrderProductsDelegate() {
            @Override
            public void orderProductResponse(int productCount) {
                // With zero products no fragment is added and the container stays empty.
                if (productCount > 0) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    PlukFragment fragment = new PlukFragment();
                    Bundle args = new Bundle();
                    args.putString(PlukActivity.SELECTED_ORDER, selectedOrder);
                    fragment.setArguments(args);
                    fragmentTransaction.add(R.id.container, fragment);
                    fragmentTransaction.commit();

                }

            }
        });
        // push strings to AsyncTask argument
        taskRequest.execute(cvr, selectedOrder);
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

        // The static field is cleared so later getBarcodeObject() calls get null rather than a
        // closed reader.
        if (barcodeReader != null) {
            // close BarcodeReader to clean up resources.
            barcodeReader.close();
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
        getMenuInflater().inflate(R.menu.pluk_menu, menu);
        MenuItem defaultCheck = menu.findItem(R.id.defaultCheck);
        // Shows the stored default_pluk flag, unchecked when it was never saved.
        defaultCheck.setChecked(settings.getBoolean("default_pluk", false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every item, including unknown ids, is reported as handled by returning true.
        switch (id){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.defaultCheck:
                // A checkable item does not toggle itself, so it is flipped here and the new state
                // is then saved.
                item.setChecked(!item.isChecked());

                //save current screen in preferences
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("default_pluk", item.isChecked());
                editor.apply();
                break;
            case R.id.finishOrder:
                finishPlukOrder();
                break;
            case R.id.signature:
                initSignature();
                break;
        }
        return true;
    }
    private void finishPlukOrder() {
        // A fresh PickBLL decides from the local pick data whether every product is picked.
        Boolean isPickingFinished = new PickBLL(PlukActivity.this).isEverythingPicked();
        if(isPickingFinished){
            sendPickData();
        }else{
           // something is missing: finish the order later or continue anyway
            showAlertPlukDialog();
        }

    }

    /**
     * Opens the signature screen for the same order; this screen stays underneath and keeps its
     * pick data.
     */
    public void initSignature() {
        Intent i = new Intent(PlukActivity.this, SendSignature.class);
        i.putExtra(SELECTED_ORDER, selectedOrder);
        startActivity(i);
    }
    /**
     * Reads the picked products from PickBLL and uploads them with the cvr, order id and user
     * name, which defaults to an empty string.
     */
    public void sendPickData() {

        final PickBLL pickBLL = new PickBLL(PlukActivity.this);
        List<Product> products = pickBLL.getPickProducts();

        String cvr = settings.getString("user_cvr", null);
        String userName = settings.getString("user_name", "");

        UploadPlukAsyncTask task = new UploadPlukAsyncTask(PlukActivity.this, false, new UploadPlukAsyncTask.UploadPlukDelegate() {
            @Override
            public void ValidRequest(Boolean isValid) {
                // Only on success is the local pick data deleted and the screen closed; on failure
                // a toast is shown and everything stays, so the user can try again.
                if (isValid)
                {

                    pickBLL.deletePickData();
                    Toast.makeText(PlukActivity.this, getResources().getString(R.string.statusOK), Toast.LENGTH_SHORT).show();
                    finish();
                }
                else { Toast.makeText(PlukActivity.this, getResources().getString(R.string.prodblemTxt), Toast.LENGTH_SHORT).show(); }
            }
        }, products.toArray(new Product[products.size()]));

        // push strings to AsyncTask argument
        task.execute(cvr, selectedOrder, userName);
    }

    //catch back button

    @Override
    public void onBackPressed() {
        // Leaving always asks first; "no" only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(PlukActivity.this)
                .setMessage(getResources().getString(R.string.youSureTxt))
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming clears the SamPluk, tilgang and pick tables before the screen
                        // closes.
                        getContentResolver().delete(DataContract.SamPlukProductEntry.CONTENT_URI,null,null );
                        getContentResolver().delete(DataContract.TilgangProductEntry.CONTENT_URI,null,null );
                        getContentResolver().delete(DataContract.PlukEntry.CONTENT_URI,null,null );
                        finish();
                    }
                });
        alert.create().show();
    }


    /**
     * The product list is read when the dialog is built, not when a button is pressed, so both
     * upload paths below work from that moment's data only if they use this list.
     */
    private void showAlertPlukDialog(){
        final PickBLL pickBLL = new PickBLL(PlukActivity.this);
        final List<Product> listOfProducts = pickBLL.getPickProducts();

        AlertDialog.Builder builder = new AlertDialog.Builder(PlukActivity.this);

        // Set the dialog title
        builder.setTitle("");

        // Set the dialog message
        builder.setMessage(getResources().getString(R.string.missingPlukMessage));

        // Make the dialog cancellable
        builder.setCancelable(true);

        //positive Button
        builder.setPositiveButton("Afslut ordren senere",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uploads the list read at dialog creation through the for-later task; success and
                // failure are handled as in sendPickData.
                String cvr = settings.getString("user_cvr", null);
                UploadPlukForLaterAsyncTask task = new UploadPlukForLaterAsyncTask(PlukActivity.this, new UploadPlukForLaterAsyncTask.UploadPlukForLaterDelegate() {
                    @Override
                    public void ValidRequest(Boolean isValid) {
                        if (isValid)
                        {
                            pickBLL.deletePickData();
                            Toast.makeText(PlukActivity.this, getResources().getString(R.string.statusOK), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        else { Toast.makeText(PlukActivity.this, getResources().getString(R.string.prodblemTxt), Toast.LENGTH_SHORT).show(); }
                    }
                }, listOfProducts.toArray(new Product[listOfProducts.size()]));

                // push strings to AsyncTask argument
                task.execute(cvr, selectedOrder, settings.getString("user_name", ""));
            }
        });

        //negative button
        builder.setNegativeButton("Fortsæt alligevel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // Uploads as if complete; sendPickData reads the products again from PickBLL.
               sendPickData();
            }
        });


        //neutral button
        builder.setNeutralButton(R.string.negativeBtn, new DialogInterface.OnClickListener() {
            // The neutral button only closes the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The dialog is cancellable, so back or an outside tap dismisses it with nothing sent.
        builder.show();
    }

}
