/*
 * Lets the user correct the quantity already picked for one product on one pick line. The intent
 * supplies the product and pick-line ids plus batch and variance flags, and onCreate starts a
 * single CursorLoader. onLoadFinished copies the loaded product and pick row into fields and shows
 * the total, the rest and the current picked amount. The update button then reads those fields,
 * sends only the change from the loaded picked amount to PickedLinesBLL, shows a summary toast and
 * closes. The loader must deliver its row before the button is pressed, because the upsert reads
 * the fields it fills.
 */
package dorravik.dk.itnvision.dorravik.dialogs;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dorravik.dk.itnvision.dorravik.BLL.PickedLinesBLL;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.data.DataContract;

public class EditPickDialog extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Intent extra keys. Each extra is optional: a missing id leaves its field at 0, and a missing
     * flag leaves it false.
     */
    public static final String SELECTED_PRODUCT_LINE_ID="selected_product_line_id";
    public static final String SELECTED_PICK_LINE_ID="selected_pick_line_id";
    public static final String SELECTED_HAS_BATCH="selected_has_batch";
    public static final String SELECTED_HAS_VAR="selected_has_var";

    /**
     * Only this loader id is started here, and every loader callback checks it before touching the
     * views.
     */
    private static final int  PRODUCT_INFO_LOADER=2003;

    private TextView orderInfoTxt;
    private TextView selectedProductTxt;
    private TextView locationTxt;
    private TextView totalEdit;
    private TextView updatePlukBtn;
    private TextView restTxt;
    private TextView totalTxt;

    TextView varianceOneSpin;
    TextView varianceTwoSpin;
    private LinearLayout varContainer;
    private TextView batchRestTxt;

    private TextView batchTxt;
    private TextInputLayout batchContainer;
    private TextInputLayout totalContainer;

    private String cvr;
    private boolean hasLocations;
    private long selectedProductID;
    private long selectedPickLineID;
    private boolean hasBatch;
    private boolean hasVariance;
    /**
     * Quantity already picked on this line, read from plukket_now when the row loads and 0 until
     * then. The update handler subtracts it from the entered total.
     */
    private double picked;

    /**
     * Row values captured in onLoadFinished and passed unchanged to UpsertPickedLine. All stay
     * null until the loader delivers a row.
     */
    private String productName , productNo , varOne , varTwo,batch , batchExpiryDate, location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.UpdateAppLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_pick_dialog);
        SharedPreferences sp = getSharedPreferences("user_preferences", MODE_PRIVATE);
        cvr=sp.getString("user_cvr",null);
        hasLocations=sp.getBoolean("hasLocations",false);
        // The ids must be set before initLoader below, because onCreateLoader builds its selection
        // from them.
        if(getIntent().hasExtra(SELECTED_PRODUCT_LINE_ID)) selectedProductID = getIntent().getLongExtra(SELECTED_PRODUCT_LINE_ID,-1);
        if(getIntent().hasExtra(SELECTED_PICK_LINE_ID)) selectedPickLineID = getIntent().getLongExtra(SELECTED_PICK_LINE_ID,-1);
        if(getIntent().hasExtra(SELECTED_HAS_BATCH)) hasBatch = getIntent().getBooleanExtra(SELECTED_HAS_BATCH,false);
        if(getIntent().hasExtra(SELECTED_HAS_VAR)) hasVariance = getIntent().getBooleanExtra(SELECTED_HAS_VAR,false);

        orderInfoTxt = (TextView) findViewById(R.id.orderInfoTxt);
        selectedProductTxt = (TextView) findViewById(R.id.selectedProductTxt);
        // locationTxt and batchTxt both look up R.id.batchTxt, so they refer to the same view.
        locationTxt = (TextView) findViewById(R.id.batchTxt);
        totalEdit = (EditText) findViewById(R.id.totalEdit);
        updatePlukBtn = (Button) findViewById(R.id.updatePlukBtn);
        restTxt = (TextView) findViewById(R.id.restTxt);
        totalTxt = (TextView) findViewById(R.id.totalTxt);

        varianceOneSpin= (TextView) findViewById(R.id.varianceOneSpinner);
        varianceTwoSpin= (TextView) findViewById(R.id.varianceTwoSpinner);
        varContainer= (LinearLayout) findViewById(R.id.varContainer);
        batchRestTxt= (TextView) findViewById(R.id.batchRestTxt);

        batchContainer= (TextInputLayout) findViewById(R.id.batchContainer);
        totalContainer = (TextInputLayout) findViewById(R.id.antalContainer);

        batchTxt = (TextView) findViewById(R.id.batchTxt);

        // Starts the product query. Results arrive asynchronously in onLoadFinished, which fills
        // the fields the button handler reads.
        getLoaderManager().initLoader(PRODUCT_INFO_LOADER,null,this);

        updatePlukBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                totalEdit.setError(null);
                Utils.hideSoftKeyboard(getCurrentFocus(),EditPickDialog.this);
                final String totalValueStr = totalEdit.getText().toString();
                // Blank input is ignored without a message. Text that does not parse as a number
                // marks the field with "!" and keeps the dialog open.
                if(totalValueStr.trim().length()==0)return;
                double totalValue = 0;
                try{
                    totalValue = Double.parseDouble(totalValueStr);
                }catch (Exception e){
                    totalEdit.setError("!");
                    return;
                }
                try {
                    // Only the difference to the already picked quantity is stored
                    double plukketNow = totalValue - picked;
                    // Example: with a loaded picked amount of 4, entering 6 sends 2 and entering 1
                    // sends -3. The toast shows this difference and the rest that GetRest returns
                    // after the upsert.
                    PickedLinesBLL pickedLinesBLL = new PickedLinesBLL(EditPickDialog.this);
                    pickedLinesBLL.UpsertPickedLine(selectedProductID, selectedPickLineID, productNo, varOne,
                            varTwo, batch, batchExpiryDate,
                            location, plukketNow);
                    Toast.makeText(EditPickDialog.this, getResources().getString(R.string.productNumberText) + ": " + productNo + " - " + productName + "\n" + getResources().getString(R.string.plukketTxt) + ": " +
                            plukketNow + "\n" + getResources().getString(R.string.restTxt) + ": " + pickedLinesBLL.GetRest(selectedPickLineID), Toast.LENGTH_SHORT).show();
                    // finish runs only if the upsert and the toast succeed. Any exception shows
                    // the generic problem toast and leaves the dialog open for another try.
                    finish();
                }catch (Exception e){
                    Toast.makeText(EditPickDialog.this,getResources().getString(R.string.prodblemTxt),Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Shows var1 and var2 from the loaded row when the intent set the variance flag; otherwise
     * hides the variance section.
     */
    private void addVarianceFunc(Cursor cursor){
        if(hasVariance){
            varContainer.setVisibility(View.VISIBLE);
            String varOneStr = cursor.getString(cursor.getColumnIndex("var1"));
            String varTwoStr = cursor.getString(cursor.getColumnIndex("var2"));
            varianceOneSpin.setText(varOneStr);
            varianceTwoSpin.setText(varTwoStr);
        }else{
            varContainer.setVisibility(View.GONE);
        }

    }

    /**
     * With the batch flag set, writes the row's batch number into batchTxt, the same view as
     * locationTxt. The batch input container is hidden in both branches.
     */
    private void addBatchFunc(Cursor cursor){
        String productNoStr = cursor.getString(cursor.getColumnIndex("varenr"));
        String locationNoStr = cursor.getString(cursor.getColumnIndex("pluk_location"));
        String batchNoStr = cursor.getString(cursor.getColumnIndex("batchnr"));
        final double totalVal = cursor.getDouble(cursor.getColumnIndex("picked_total"));
        final double plukketNowVal = cursor.getDouble(cursor.getColumnIndex("plukket_now"));


        if(hasBatch){
            batchContainer.setVisibility(View.GONE);
            batchTxt.setText(batchNoStr);
        }else{
            batchContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri mUri = null;
        String mSelection =null;
        String mSortOrder = null;
        String mSelectionArgs[] = null;
        if(id == PRODUCT_INFO_LOADER){
            mUri = DataContract.TilgangProductEntry.buildTilgangProductPlukUri();
            // The ids are concatenated into the selection as quoted literals, and no selection
            // args are used. The selection spans both tilgang_products and plukket_products, so
            // the URI's query must expose both tables.
            mSelection = "tilgang_products._id = '"+selectedProductID+"' AND plukket_products.pluk_id = '"+selectedPickLineID+"'";
            mSortOrder = "plukket_products.pluk_id ASC";
        }
        // For any other id the URI stays null; only PRODUCT_INFO_LOADER is ever started by this
        // class.
        return new CursorLoader(this, mUri, null, mSelection, mSelectionArgs, mSortOrder);


    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(loader.getId() == PRODUCT_INFO_LOADER){
            // Only the first row is used. A null or empty cursor leaves the screen and all fields
            // unchanged.
            if (cursor != null&&cursor.moveToFirst()) {
                String productNoStr = cursor.getString(cursor.getColumnIndex("varenr"));
                String productNameStr = cursor.getString(cursor.getColumnIndex("varenavn"));
                productNo=productNoStr;
                productName=productNameStr;
                batch = cursor.getString(cursor.getColumnIndex("batchnr"));
                batchExpiryDate = cursor.getString(cursor.getColumnIndex("picked_batchnr_exp"));
                varOne = cursor.getString(cursor.getColumnIndex("var1"));
                varTwo = cursor.getString(cursor.getColumnIndex("var2"));
                location = cursor.getString(cursor.getColumnIndex("pluk_location"));

                double totalVal = cursor.getDouble(cursor.getColumnIndex("picked_total"));
                totalTxt.setText(getResources().getString(R.string.totalTxt)+":  "+String.valueOf(totalVal));
                picked = cursor.getDouble(cursor.getColumnIndex("plukket_now"));
                // Example: picked_total 10 and plukket_now 4 give a rest of 6. The edit box is
                // prefilled with 4, so the user edits the absolute picked amount rather than an
                // increment.
                double plukCurrentRest = totalVal-picked;
                restTxt.setText(getResources().getString(R.string.restTxt)+":  "+String.valueOf(plukCurrentRest));
                totalEdit.setText(String.valueOf(picked));
                selectedProductTxt.setText(productNoStr+" - "+productNameStr);

                addVarianceFunc(cursor);

                addBatchFunc(cursor);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the product label is cleared; the captured fields keep their last values.
        if(loader.getId() == PRODUCT_INFO_LOADER){
            selectedProductTxt.setText("");
        }
    }
}
