/*
 * Lets the user choose a supplier and type an order number before opening the basic receiving
 * screen. On creation it downloads supplier names for the stored user cvr and fills the spinner
 * with them. It then opens the list, and a pick moves focus to the order number field. The
 * continue button starts BasicModtagelseActivity with the chosen supplier, an empty warehouse and
 * the typed order number. A failed download offers a retry dialog that restarts the download. The
 * order number field is cleared each time the screen resumes.
 */
package dorravik.dk.itnvision.dorravik.Debitoor.dialogs.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import dorravik.dk.itnvision.dorravik.Debitoor.dialogs.BasicModtagelseActivity;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.background_tasks.GetSuppliersAsyncTask;
import dorravik.dk.itnvision.dorravik.custom_views.CustomSpinner;

public class BasicSelectionModtagDialog  extends AppCompatActivity implements View.OnFocusChangeListener {

    Button continueBtn;
    EditText bestNumberEdit;
    /**
     * Holds the most recent download task. Each retry replaces it, so the status check in the
     * spinner listener always looks at the latest attempt.
     */
    GetSuppliersAsyncTask getSuppliersAsyncTask;
    CustomSpinner supplierSpinner;
    SharedPreferences settings;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Utils.UpdateAppLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_selection_modtag_dialog);

        settings = getSharedPreferences("user_preferences", MODE_PRIVATE);

        supplierSpinner = findViewById(R.id.supplierSpinner);
        // Making the spinner focusable lets onFocusChange notice when focus lands on it and open
        // its list.
        supplierSpinner.setFocusable(true);
        supplierSpinner.setFocusableInTouchMode(true);
        supplierSpinner.setOnFocusChangeListener(this);
        supplierSpinner.setOnItemSelectedCustomeListener(new CustomSpinner.OnItemSelectedCustomListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection reported while no download has finished leaves focus where it is.
                // After the list has loaded, each pick jumps to the order number field.
                if (getSuppliersAsyncTask != null && getSuppliersAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                    bestNumberEdit.requestFocus();
                }
            }
        });

        bestNumberEdit = findViewById(R.id.bestNumberEdit);
        continueBtn = findViewById(R.id.continueBtn);

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BasicSelectionModtagDialog.this, BasicModtagelseActivity.class);
                // A supplier must be selected here; with an empty spinner getSelectedItem()
                // returns null and the tap does nothing.
                if (supplierSpinner.getSelectedItem() == null) {
                    return;
                }
                intent.putExtra(BasicModtagelseActivity.SELECTED_SUPPLIER, supplierSpinner.getSelectedItem().toString());
                // The warehouse is always sent as an empty string, so this screen never carries a
                // warehouse choice.
                intent.putExtra(BasicModtagelseActivity.SELECTED_WAREHOUSE, "");
                // The order number may be empty. It is passed exactly as typed, with no trimming.
                intent.putExtra(BasicModtagelseActivity.BEST_NUMMBER, bestNumberEdit.getText().toString());
                startActivity(intent);
            }
        });

        downloadSuppliers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (bestNumberEdit != null) {
            // The field is emptied whenever the screen comes back, for example after returning
            // from the receiving screen, so the next order starts blank.
            bestNumberEdit.setText("");
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the supplier spinner is handled. Focus changes on any other view fall through with
        // no effect.
        switch (v.getId()) {
            case R.id.supplierSpinner: {
                // Opening the list happens only when focus is gained, not when it is lost.
                if (v.hasFocus()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            supplierSpinner.performClick();
                        }
                    });
                }
                break;
            }
        }
    }

    private void downloadSuppliers() {
        // AsyncTask instances can run only once, so each call, including retries, builds a new
        // task.
        getSuppliersAsyncTask = new GetSuppliersAsyncTask(this, new GetSuppliersAsyncTask.Response() {
            @Override
            public void suppliersResponse(String[] result) {
                // A null result counts as a failed download. A non-null array, even an empty one,
                // fills the spinner.
                if (result != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(BasicSelectionModtagDialog.this, android.R.layout.simple_spinner_item, result);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    supplierSpinner.setAdapter(adapter);
                    // Opens the list once it is filled; a pick then moves focus on.
                    supplierSpinner.performClick();
                } else {
                    showAlertSupplierFeilDialog();
                }
            }
        });
        // If user_cvr was never saved, null is passed as the task's parameter.
        getSuppliersAsyncTask.execute(settings.getString("user_cvr", null));
    }

    /**
     * Asks whether to try again after a failed supplier download.
     */
    private void showAlertSupplierFeilDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.errorTitleTxt));
        builder.setMessage(getResources().getString(R.string.errorDownloadSuppliers));
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.tryAgainTxt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Try again starts a completely new download through downloadSuppliers.
                downloadSuppliers();
            }
        });
        // Cancel only closes the dialog. The spinner stays empty, so continue does nothing.
        builder.setNegativeButton(getResources().getString(R.string.negativeBtn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

}
