/*
 * Collects a supplier, sometimes a warehouse, and an order number, then opens TilgangActivity with
 * them as intent extras. On creation it reads the user settings, wires up the views and calls
 * downloadSuppliers, which fills the searchable supplier spinner from a background task and then
 * opens it. Picking a supplier either calls downloadWarehouses, when locations are on and no user
 * warehouse is stored, or moves focus to the order number field. Focus drives the rest of the
 * flow: the warehouse list opens when its spinner gains focus, and choosing a warehouse moves
 * focus on to the order number. A failed download shows an alert whose retry button repeats that
 * download.
 */
package dorravik.dk.itnvision.dorravik.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.TilgangActivity;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.background_tasks.GetLagreAsyncTask;
import dorravik.dk.itnvision.dorravik.background_tasks.GetSuppliersAsyncTask;
import dorravik.dk.itnvision.dorravik.custom_views.CustomSpinner;

public class SelectionSupplierWarehouseDialog extends AppCompatActivity implements View.OnFocusChangeListener {

    /**
     * Read from the "user_preferences" store; its "user_cvr" value is the only argument passed to
     * both download tasks.
     */
    SharedPreferences settings;
    /**
     * Holds the most recent warehouse download; it stays null until downloadWarehouses runs with
     * locations on and no stored warehouse.
     */
    GetLagreAsyncTask getLagreAsyncTask;
    private boolean hasLocations;
    /**
     * Read with a default of "", so a missing setting counts as "no stored warehouse" in every
     * check below.
     */
    private String userWarehouse;
    SearchableSpinner supplierSpinner;
    CustomSpinner warehouseSpinner;
    EditText bestNumberEdit;
    TextView warehouseTxt;
    Button continueBtn;
    /**
     * Lets the spinner ignore one selection event. downloadSuppliers clears it just before setting
     * a new adapter, so the next selection (such as the one the spinner raises for its first item)
     * only sets it back to true. Later selections are treated as real user choices.
     */
    boolean autoSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.UpdateAppLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_modtag_dialog);

        settings = getSharedPreferences("user_preferences",MODE_PRIVATE);
        hasLocations = settings.getBoolean("hasLocations",false);
        userWarehouse = settings.getString("user_warehouse","");

        warehouseTxt = (TextView) findViewById(R.id.warehouseTxt);
        supplierSpinner=(SearchableSpinner)findViewById(R.id.supplierSpinner);
        supplierSpinner.setFocusable(true);
        supplierSpinner.setFocusableInTouchMode(true);
        supplierSpinner.setOnFocusChangeListener(this);
        // A real supplier choice leads either to the warehouse download or, without locations,
        // straight to the order number field.
        supplierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(autoSelect)
                {
                    // downloadWarehouses checks the stored warehouse itself. With a warehouse
                    // stored it does nothing, and focus stays where it is.
                    if (hasLocations) {
                        downloadWarehouses();

                        if (getLagreAsyncTask != null) {
                            if (getLagreAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {

                            }
                        }
                    }
                    else
                        bestNumberEdit.requestFocus();
                }
                else
                    autoSelect = true;
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        warehouseSpinner = (CustomSpinner) findViewById(R.id.warehouseSpinner);
        warehouseSpinner.setFocusable(true);
        warehouseSpinner.setFocusableInTouchMode(true);
        // The warehouse label and spinner stay visible only when locations are on and no user
        // warehouse is stored, the case in which downloadWarehouses fills them.
        if(!hasLocations || (userWarehouse != null && userWarehouse.length() != 0)) {
            warehouseTxt.setVisibility(View.GONE);
            warehouseSpinner.setVisibility(View.GONE);
        }
        warehouseSpinner.setOnFocusChangeListener(this);
        // Once a warehouse is chosen, focus moves on so the user can type the order number next.
        warehouseSpinner.setOnItemSelectedCustomeListener(new CustomSpinner.OnItemSelectedCustomListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                bestNumberEdit.requestFocus();
            }
        });

        bestNumberEdit = (EditText) findViewById(R.id.bestNumberEdit);
        bestNumberEdit.setFocusable(true);
        bestNumberEdit.setFocusableInTouchMode(true);
        bestNumberEdit.setOnFocusChangeListener(this);

        continueBtn = (Button) findViewById(R.id.continueBtn);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedWarehouse= "";
                // A list that is not loaded, or failed to load, is fetched again instead of going
                // on without a choice.
                if(supplierSpinner.getSelectedItem() == null) {
                    downloadSuppliers();
                    return;
                }
                // Both checks apply only when the warehouse spinner is in use. With locations off
                // or a stored warehouse, a null warehouse selection is expected and ignored.
                if(hasLocations && (userWarehouse == null || userWarehouse.length() == 0) && warehouseSpinner.getSelectedItem() == null) {
                    downloadWarehouses();
                    return;
                }
                // The spinner is read only when downloadWarehouses fills it; otherwise the stored
                // user warehouse is sent, which is "" when none is stored.
                if(hasLocations && (userWarehouse == null || userWarehouse.length() == 0))
                    selectedWarehouse = warehouseSpinner.getSelectedItem().toString();
                else
                    selectedWarehouse = userWarehouse;
                Intent intent = new Intent(SelectionSupplierWarehouseDialog.this,TilgangActivity.class);
                // The order number is sent as typed and may be empty; this handler does not
                // validate it.
                intent.putExtra("selected_supplier",supplierSpinner.getSelectedItem().toString());
                intent.putExtra("selected_warehouse",selectedWarehouse);
                intent.putExtra("bestilling_number",bestNumberEdit.getText().toString());
                startActivity(intent);
            }
        });

        // The first download starts as soon as the views are wired, so the supplier picker opens
        // without any user action.
        downloadSuppliers();

    }

    /**
     * Clears the order number each time the activity comes back to the front, for example after
     * returning from TilgangActivity. The chosen supplier is kept.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(bestNumberEdit != null)
            bestNumberEdit.setText("");
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        switch (view.getId())
        {
            case R.id.supplierSpinner:
                if(view.hasFocus())
                {

                }
                break;
            case R.id.warehouseSpinner:
                if(view.hasFocus())
                {
                    // Clicking the warehouse spinner opens its list. This is how requestFocus in
                    // downloadWarehouses shows the list to the user.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            warehouseSpinner.performClick();
                        }
                    });
                }
                break;
            case R.id.bestNumberEdit:
                if(view.hasFocus())
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            bestNumberEdit.performClick();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Offers a retry of the supplier download. The dialog is cancelable, and the negative button
     * just closes it, leaving the spinner as it was.
     */
    private void showAlertSupplierFeilDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.errorTitleTxt));
        builder.setMessage(getResources().getString(R.string.errorDownloadSuppliers));
        builder.setCancelable(true);
        builder.setPositiveButton(
                getResources().getString(R.string.tryAgainTxt),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // retry
                        downloadSuppliers();
                    }
                });

        builder.setNegativeButton(
                getResources().getString(R.string.negativeBtn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });

        builder.show();
    }

    /**
     * Same as the supplier alert, but the retry button repeats downloadWarehouses.
     */
    private void showAlertWarehousesFeilDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.errorTitleTxt));
        builder.setMessage(getResources().getString(R.string.errorDownloadLager));
        builder.setCancelable(true);
        builder.setPositiveButton(
                getResources().getString(R.string.tryAgainTxt),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        downloadWarehouses();
                    }
                });

        builder.setNegativeButton(
                getResources().getString(R.string.negativeBtn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });

        builder.show();
    }

    /**
     * Fetches suppliers for the stored "user_cvr" on a background task. A null result means
     * failure and shows the retry alert. Any array, even an empty one, replaces the spinner's
     * adapter.
     */
    private void downloadSuppliers()
    {
        new GetSuppliersAsyncTask(this, new GetSuppliersAsyncTask.Response() {
            public void suppliersResponse(String[] result) {

                if(result != null)
                {
                    // Must come before setAdapter so the selection event caused by the new adapter
                    // is not taken as a user choice.
                    autoSelect = false;
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(SelectionSupplierWarehouseDialog.this, android.R.layout.simple_spinner_item, result);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    supplierSpinner.setAdapter(adapter);
                    // A touch-up event is built at point 0,0 and sent to the spinner after its
                    // title and button are set. It opens the searchable list as a tap would.
                    MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0F, 0F, 0);
                    supplierSpinner.setTitle(getString(R.string.supplierTxt)); //Title of the dialog
                    supplierSpinner.setPositiveButton("OK"); //Positive Button title
                    supplierSpinner.dispatchTouchEvent(me);
                }
                else
                    showAlertSupplierFeilDialog();
            }
        }).execute(new String[]{settings.getString("user_cvr",null)});
    }

    /**
     * Only downloads when locations are on and no warehouse is stored. Otherwise the call does
     * nothing, so the callers can invoke it without checking first.
     */
    private void downloadWarehouses() {
        if(hasLocations)
            if(userWarehouse == null || userWarehouse.length() == 0)
            {

                getLagreAsyncTask = new GetLagreAsyncTask(new GetLagreAsyncTask.LagreDelegate() {
                    public void lagreResponse(ArrayList<String> result) {
                        // A null result means the download failed. A list replaces the adapter,
                        // and focus then goes where the next input is needed.
                        if (result != null) {
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(SelectionSupplierWarehouseDialog.this, android.R.layout.simple_spinner_item,result );
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            warehouseSpinner.setAdapter(adapter);
                            // With three warehouses, the count is 3 > 1, so the spinner takes
                            // focus and onFocusChange opens the list. With one warehouse, or none,
                            // there is nothing to choose, and focus goes to the order number
                            // field.
                            if (warehouseSpinner.getAdapter() != null && warehouseSpinner.getAdapter().getCount() > 1)
                                warehouseSpinner.requestFocus();
                            else
                                bestNumberEdit.requestFocus();
                        } else
                            showAlertWarehousesFeilDialog();
                    }
                },this);
                getLagreAsyncTask.execute(new String[]{settings.getString("user_cvr",null)});

            }
    }

}
