/*
 * Records a location and a total for one product in one warehouse, and returns the chosen location
 * to the caller as this screen's result. The product, the warehouse, var1 and var2 come from
 * intent extras and, together with the stored user_cvr, configure the adapter that suggests
 * locations. A location can be typed, picked from the suggestions or scanned with the barcode
 * reader taken from TilgangActivity, and losing focus checks it against the suggestions. The
 * register button runs RegLocationAsyncTask and, on success, finishes with RESULT_OK and the
 * location under SELECTED_LOCATION. The reader is claimed in onResume, released in onPause and
 * loses this screen's listeners in onDestroy.
 */
package dorravik.dk.itnvision.dorravik.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.TilgangActivity;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.adapters.TilgangRegLocationsArrayAdapter;
import dorravik.dk.itnvision.dorravik.background_tasks.RegLocationAsyncTask;
import dorravik.dk.itnvision.dorravik.model.Location;

public class RegMaxTilgangDialog extends AppCompatActivity implements View.OnFocusChangeListener, BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {

    TilgangRegLocationsArrayAdapter locationAdapter;
    SharedPreferences settings;

    /**
     * Intent extra keys a caller sets to pass the product, the warehouse and the values kept as
     * var1 and var2; SELECTED_LOCATION is the key of the result extra.
     */
    public final static String SELECTED_PRODUCT = "selected_product";
    public static final String SELECTED_WAREHOUSE = "selected_warehouse";
    public static final String SELECTED_VAR1 = "selected_var1";
    public static final String SELECTED_VAR2 = "selected_var2";

    public static final String SELECTED_LOCATION = "selected_location";

    private String product;
    private String var1;
    private String var2;
    private String warehouse;

    private EditText totalEdit;
    private AutoCompleteTextView locationAuto;
    private Button regMaxBtn;

    /**
     * Taken from TilgangActivity; when it is null, the scanner steps in this class are skipped.
     */
    private BarcodeReader barcodeReader;

    /**
     * Each extra is read only when present, so a missing one leaves its field null, and the
     * adapter and text views then receive null.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        Utils.UpdateAppLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_max_tilgang_dialog);
        settings = getSharedPreferences("user_preferences", MODE_PRIVATE);
        if(getIntent() != null){
            if(getIntent().hasExtra(SELECTED_PRODUCT)){
                product = getIntent().getStringExtra(SELECTED_PRODUCT);
            }
        }
        if(getIntent() != null){
            if(getIntent().hasExtra(SELECTED_WAREHOUSE)){
                warehouse = getIntent().getStringExtra(SELECTED_WAREHOUSE);
            }
        }
        if(getIntent() != null){
            if(getIntent().hasExtra(SELECTED_VAR1)){
                var1 = getIntent().getStringExtra(SELECTED_VAR1);
            }
        }
        if(getIntent() != null){
            if(getIntent().hasExtra(SELECTED_VAR2)){
                var2 = getIntent().getStringExtra(SELECTED_VAR2);
            }
        }
        // Listeners and properties are added once here and removed again in onDestroy.
        barcodeReader = TilgangActivity.getBarcodeObject();

        if (barcodeReader != null) {
            addBarcodeListener(barcodeReader);
        }

        TextView warehouseTxt =(TextView) findViewById(R.id.warehouseTxt);
        TextView productTxt =(TextView) findViewById(R.id.productTxt);

        regMaxBtn = (Button) findViewById(R.id.regMaxBtn);
        totalEdit = (EditText) findViewById(R.id.totalEdit);
        locationAuto = (AutoCompleteTextView) findViewById(R.id.locationAuto);
        locationAuto.setThreshold(0);
        // The adapter receives the warehouse, var1, var2, user_cvr (an empty string when unset),
        // the product and the view itself. Its items are Location objects, and the focus check
        // compares the typed text with their getLocation().
        locationAdapter = new TilgangRegLocationsArrayAdapter(this, android.R.layout.select_dialog_item, null, warehouse,var1,var2,settings.getString("user_cvr",""), product, locationAuto);
        locationAuto.setAdapter(locationAdapter);
        // Focus is taken before the listener is attached, and the listener acts only on focus
        // loss, so this first focus triggers no check.
        locationAuto.requestFocus();
        locationAuto.setOnFocusChangeListener(this);
        locationAuto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Picking a suggestion writes its text and moves focus to the total field. That
                // focus move runs onFocusChange, which finds the text among the adapter items and
                // clears any error.
                Location selLocation = locationAdapter.getItem(position);
                if(selLocation != null){
                    locationAuto.setText(selLocation.getLocation());
                    totalEdit.requestFocus();

                }
            }
        });
        warehouseTxt.setText(warehouse);
        productTxt.setText(product);

        regMaxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The total is checked first, and only a non-empty total lets the location check
                // run. Example: a total of "5" and a location "A1" with no error starts the task;
                // a total of "5" and a location "A9" still flagged by onFocusChange marks the
                // location again and sends no request.
                if ((totalEdit.getText() != null) && (!totalEdit.getText().toString().isEmpty())){
                    if ((locationAuto.getText().length() != 0) && (locationAuto.getError() == null)){
                        totalEdit.setError(null);
                        locationAuto.setError(null);
                        // Arguments go in the order user_cvr (null when unset), product, total
                        // text, warehouse, location text.
                        new RegLocationAsyncTask(RegMaxTilgangDialog.this, new RegLocationAsyncTask.RegLocationDelegate() {
                            @Override
                            public void isRegistered(Boolean registered) {
                                if (registered){
                                    Intent returnIntent = new Intent();
                                    // The location is read again when the task answers, so the
                                    // result holds the field's text at that moment.
                                    returnIntent.putExtra(SELECTED_LOCATION, locationAuto.getText().toString());
                                    setResult(Activity.RESULT_OK,returnIntent);
                                    finish();
                                } else {
                                    Toast.makeText(RegMaxTilgangDialog.this, getResources().getString(R.string.prodblemTxt), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).execute(settings.getString("user_cvr", null), product,totalEdit.getText().toString(),warehouse,locationAuto.getText().toString());
                    } else {
                        // An empty but non-null error still marks the field and keeps getError()
                        // non-null, so later taps are refused until the focus check clears it.
                        locationAuto.setError("");
                    }

                } else {
                    totalEdit.setError("");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The claim lets onTriggerEvent drive the scanner; without it, those calls raise
        // ScannerNotClaimedException, which is caught there.
        if (barcodeReader != null) {
            try {
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
                Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Gives up the claim taken in onResume, so the claim is held only while this screen is in
        // front.
        if (barcodeReader != null) {
            barcodeReader.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing both listeners stops a reader that still exists after this screen from calling
        // back into it.
        if (barcodeReader != null) {
            barcodeReader.removeBarcodeListener(this);
            barcodeReader.removeTriggerListener(this);
        }
    }

    /**
     * Only locationAuto is handled, and only when it loses focus. The text must equal,
     * case-sensitively, the location of a current adapter item: with items "A1" and "B2", the text
     * "B2" clears the error, while "b2" or "C3" sets errorTitleTxt. With an empty adapter, any
     * text is flagged.
     */
    @Override
    public void onFocusChange(View view, boolean isFocus) {
        switch (view.getId()){
            case R.id.locationAuto:
                if (!isFocus){
                    String location = locationAuto.getText().toString();
                    for (int i =0; i<locationAdapter.getCount();i++){
                        if (location.equals(locationAdapter.getItem(i).getLocation())){
                            locationAuto.setError(null);
                            return;
                        }
                    }
                    locationAuto.setError(getResources().getString(R.string.errorTitleTxt));
                }
                break;
        }
    }

    /**
     * Registers for reads and switches trigger handling to client control, so trigger presses
     * arrive in onTriggerEvent. It then applies the decoder settings in one setProperties call. A
     * failure to set the trigger mode only shows a toast, and setup continues.
     */
    private void addBarcodeListener(BarcodeReader reader) {
        this.barcodeReader.addBarcodeListener(this);
        try {
            this.barcodeReader.setProperty("TRIG_CONTROL_MODE",
                    "clientControl");
        }catch (UnsupportedPropertyException e) {
            Toast.makeText(this, "Failed to apply properties", Toast.LENGTH_SHORT).show();
        }
        this.barcodeReader.addTriggerListener(this);
        // Enables several symbologies, keeps PDF417 off, limits Code 39 length, turns on the
        // bad-read notification and keeps the EAN-13 check digit in the data.
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("DEC_CODE128_ENABLED", true);
        properties.put("DEC_GS1_128_ENABLED", true);
        properties.put("DEC_QR_ENABLED", true);
        properties.put("DEC_CODE39_ENABLED", true);
        properties.put("DEC_CODABAR_ENABLED", true);
        properties.put("DEC_I25_ENABLED", true);
        properties.put("DEC_DATAMATRIX_ENABLED", true);
        properties.put("DEC_UPCA_ENABLE", true);
        properties.put("DEC_EAN13_ENABLED", true);
        properties.put("DEC_AZTEC_ENABLED", true);
        properties.put("DEC_PDF417_ENABLED", false);
        properties.put("DEC_CODE39_MAX_LENGTH", 10);
        properties.put("NTF_BAD_READ_ENABLED", true);
        properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT",
                true);
        properties.put("DEC_WINDOW_MODE",
                true);
        this.barcodeReader.setProperties(properties);
    }


    /**
     * Views are changed only inside runOnUiThread. Scanned text replaces the location only when
     * locationAuto holds focus, and focus moves to totalEdit in every case; for a scanned
     * location, that move fires onFocusChange and checks the code against the suggestions.
     */
    @Override
    public void onBarcodeEvent(final BarcodeReadEvent barcodeReadEvent){
        runOnUiThread(new Runnable()  {
            @Override
            public void run() {
                if (getCurrentFocus().getId() == R.id.locationAuto){
                    locationAuto.setText("");
                    locationAuto.setText(barcodeReadEvent.getBarcodeData());
                }
                totalEdit.requestFocus();
            }
        });
    }


    /**
     * A failed read only shows a short toast, posted to the UI thread.
     */
    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RegMaxTilgangDialog.this, "Ingen data", Toast.LENGTH_SHORT).show();
            }
        };
        runOnUiThread(toast);
    }

    /**
     * Relies on the claim taken in onResume. Either scanner exception is logged and reported with
     * a toast, and the trigger change is otherwise dropped.
     */
    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
        try {
            // turn on/off aimer, illumination and decoding
            barcodeReader.aim(triggerStateChangeEvent.getState());
            barcodeReader.light(triggerStateChangeEvent.getState());
            barcodeReader.decode(triggerStateChangeEvent.getState());

        } catch (ScannerNotClaimedException e) {
            e.printStackTrace();
            Toast.makeText(this, "Scanner is not claimed", Toast.LENGTH_SHORT).show();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
            Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
        }
    }
}
