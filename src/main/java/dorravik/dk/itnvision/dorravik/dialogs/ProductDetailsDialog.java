/*
 * Shows the details of one product. onCreate binds three text views and starts a CursorLoader,
 * passing the launching intent's extras as its arguments. onCreateLoader turns the PRODUCT_ID
 * extra into a product URI and queries every column of it. onLoadFinished copies the varenr,
 * varenavn and location columns of the first row into the views, and onLoaderReset blanks them
 * again.
 */
package dorravik.dk.itnvision.dorravik.dialogs;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.data.DataContract;

public class ProductDetailsDialog extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read with getLong in onCreateLoader, so callers must put a long under this key; if it is
     * missing, getLong returns 0.
     */
    public static final String PRODUCT_ID = "product_id";
    public static final int PRODUCT_DETAILS_LOADER = 4000;

    private TextView selectedProductTxt;
    private TextView selectedProductDescTxt;
    private TextView locationTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so any language change it makes is in
        // place before the layout is inflated.
        Utils.UpdateAppLanguage(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_details_dialog);
        Bundle arguments = getIntent().getExtras();

        selectedProductTxt = (TextView) findViewById(R.id.selectedProductTxt);
        selectedProductDescTxt = (TextView) findViewById(R.id.selectedProductDescTxt);
        locationTxt = (TextView) findViewById(R.id.batchTxt);

        // The intent extras bundle becomes the loader's args. initLoader reuses an existing loader
        // with this id instead of creating a new query.
        getLoaderManager().initLoader(PRODUCT_DETAILS_LOADER, arguments, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        Uri resultUri = null;
        if (loaderID == PRODUCT_DETAILS_LOADER) {
            // args is the extras bundle handed over in onCreate.
            long productID = args.getLong(PRODUCT_ID);
            resultUri = DataContract.TilgangProductEntry.buildTilgangProductUri(productID);
        }
        // Null projection, selection, arguments and sort order fetch all columns of whatever the
        // product URI returns.
        return new CursorLoader(
                this,
                resultUri,
                null,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == PRODUCT_DETAILS_LOADER && cursor != null) {
            // Only the first row is used; an empty cursor leaves the views as they were.
            if (cursor.moveToFirst()) {
                String productNumber = cursor.getString(cursor.getColumnIndex("varenr"));
                String productName = cursor.getString(cursor.getColumnIndex("varenavn"));
                String location = cursor.getString(cursor.getColumnIndex("location"));

                //set values
                selectedProductTxt.setText(productNumber);
                selectedProductDescTxt.setText(productName);
                locationTxt.setText(location);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == PRODUCT_DETAILS_LOADER) {
            // Blanks the views once the loader's cursor is released.
            selectedProductTxt.setText("");
            selectedProductDescTxt.setText("");
            locationTxt.setText("");
        }
    }

}
