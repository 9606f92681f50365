/*
 * Collects a supplier, a warehouse and an order number, then opens ModtagelseActivity with them.
 * onCreate starts two downloads keyed by user_cvr: the supplier list fills supplierSpinner and
 * opens it, and the warehouse list fills warehouseSpinner. A null result from either download
 * offers a retry dialog. Focus then walks forward: a spinner that gains focus opens itself, a
 * supplier choice moves on to the warehouse spinner or the order number, and a warehouse choice
 * moves to the order number. getLagreAsyncTask is shared between the warehouse download and the
 * supplier listener, which waits for that task to finish.
 */
package dorravik.dk.itnvision.dorravik.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import dorravik.dk.itnvision.dorravik.ModtagelseActivity;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.background_tasks.GetLagreAsyncTask;
import dorravik.dk.itnvision.dorravik.background_tasks.GetSuppliersAsyncTask;
import dorravik.dk.itnvision.dorravik.custom_views.CustomSpinner;

public class SelectionModtagDialog extends AppCompatActivity implements View.OnFocusChangeListener {

    SharedPreferences settings;
    /**
     * Holds the latest warehouse download and is replaced on each retry, so the supplier
     * listener's status check refers to the newest task.
     */
    GetLagreAsyncTask getLagreAsyncTask;

    CustomSpinner supplierSpinner;
    CustomSpinner warehouseSpinner;

    EditText bestNumberEdit;

    Button continueBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.UpdateAppLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_modtag_dialog);
        settings = getSharedPreferences("user_preferences", MODE_PRIVATE);

        supplierSpinner = (CustomSpinner) findViewById(R.id.supplierSpinner);
        supplierSpinner.setFocusable(true);
        supplierSpinner.setFocusableInTouchMode(true);
        supplierSpinner.setOnFocusChangeListener(this);
        supplierSpinner.setOnItemSelectedCustomeListener(new CustomSpinner.OnItemSelectedCustomListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A supplier choice made before the warehouse task reports FINISHED leaves focus
                // where it is. If the download returned null, no adapter was set, so focus goes to
                // the order number.
                if (getLagreAsyncTask == null || getLagreAsyncTask.getStatus() != AsyncTask.Status.FINISHED) return;
                // Example: three warehouses give a count of 3, so the warehouse spinner takes
                // focus and onFocusChange opens it. A single warehouse is left as shown, and focus
                // goes straight to the order number.
                if((warehouseSpinner.getAdapter() != null) && (warehouseSpinner.getAdapter().getCount() > 1)){
                    warehouseSpinner.requestFocus();
                } else {
                    bestNumberEdit.requestFocus();
                }
            }
        });

        warehouseSpinner = (CustomSpinner) findViewById(R.id.warehouseSpinner);
        warehouseSpinner.setFocusable(true);
        warehouseSpinner.setFocusableInTouchMode(true);
        warehouseSpinner.setOnFocusChangeListener(this);
        warehouseSpinner.setOnItemSelectedCustomeListener(new CustomSpinner.OnItemSelectedCustomListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A warehouse choice always ends the walk at the order number field.
                bestNumberEdit.requestFocus();
            }
        });

        bestNumberEdit = (EditText) findViewById(R.id.bestNumberEdit);

        continueBtn = (Button) findViewById(R.id.continueBtn);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectionModtagDialog.this, ModtagelseActivity.class);
                // Requires both spinners to hold a selected item; while a list is empty the tap
                // does nothing. The order number is sent as typed and may be empty.
                if (supplierSpinner.getSelectedItem() == null || warehouseSpinner.getSelectedItem() == null) {
                    return;
                }
                intent.putExtra("selected_supplier", supplierSpinner.getSelectedItem().toString());
                intent.putExtra("selected_warehouse", warehouseSpinner.getSelectedItem().toString());
                intent.putExtra("bestilling_number", bestNumberEdit.getText().toString());
                startActivity(intent);
            }
        });

        downloadSuppliers();
        downloadWarehouses();
    }

    /**
     * Clears the order number whenever the screen returns, including after ModtagelseActivity,
     * while both spinner choices stay as they were.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bestNumberEdit != null){
            bestNumberEdit.setText("");
        }
    }

    /**
     * A spinner that gains focus opens its list through performClick. This is how the focus moves
     * made by the selection listeners open the next list without a tap.
     */
    @Override
    public void onFocusChange(View view, boolean isFocus) {
        switch (view.getId()){
            case R.id.supplierSpinner:
                if (view.hasFocus()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            supplierSpinner.performClick();
                        }
                    });
                }
                break;
            case R.id.warehouseSpinner:
                if (view.hasFocus()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            warehouseSpinner.performClick();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Shown when the supplier download returns null. Try again repeats downloadSuppliers, while
     * the negative button or cancelling only closes the dialog and leaves the supplier spinner
     * unchanged.
     */
    private void showAlertSupplierFeilDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.errorTitleTxt));
        alertDialogBuilder.setMessage(getResources().getString(R.string.errorDownloadSuppliers));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.tryAgainTxt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                downloadSuppliers();
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.negativeBtn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        alertDialogBuilder.show();
    }

    /**
     * The same retry dialog for the warehouse list. A retry replaces getLagreAsyncTask, so the
     * supplier listener then waits for the new task.
     */
    private void showAlertWarehousesFeilDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.errorTitleTxt));
        alertDialogBuilder.setMessage(getResources().getString(R.string.errorDownloadLager));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.tryAgainTxt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                downloadWarehouses();
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.negativeBtn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Sends user_cvr (null when unset). On success, the returned array becomes the spinner items
     * in array order, and the list opens at once.
     */
    private void downloadSuppliers(){
        new GetSuppliersAsyncTask(this, new GetSuppliersAsyncTask.Response() {
            @Override
            public void suppliersResponse(String[] result) {
                if (result != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(SelectionModtagDialog.this, android.R.layout.simple_spinner_item, result);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    supplierSpinner.setAdapter(adapter);
                    // Opens the list once it is filled, the first step of the walk.
                    supplierSpinner.performClick();
                } else {
                    showAlertSupplierFeilDialog();
                }
            }
        }).execute(settings.getString("user_cvr", null));
    }

    /**
     * The task is stored in the field before execute, so the supplier listener can check its
     * status. Unlike the supplier list, the warehouse spinner does not open by itself when filled.
     */
    private void downloadWarehouses(){
        getLagreAsyncTask = new GetLagreAsyncTask(new GetLagreAsyncTask.LagreDelegate() {
            @Override
            public void lagreResponse(ArrayList<String> result) {
                if (result != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(SelectionModtagDialog.this, android.R.layout.simple_spinner_item, result);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    warehouseSpinner.setAdapter(adapter);
                } else {
                    showAlertWarehousesFeilDialog();
                }
            }
        }, this);
        getLagreAsyncTask.execute(settings.getString("user_cvr", null));
    }

}
