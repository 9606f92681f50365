/*
 * Binds cursor rows with location, batch_nr and batchnr_exp columns to the auto_batch_item layout,
 * showing the location, batch number and expiry date. The quantity line is always hidden. The
 * location line appears only when the stored hasLocations preference is on and the row's location
 * is non-empty.
 */
package dorravik.dk.itnvision.dorravik.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import dorravik.dk.itnvision.dorravik.R;

public class AutoBatchCursorAdapter extends CursorAdapter {

    private Context context;
    private boolean hasLocation;


    public AutoBatchCursorAdapter(Context context, Cursor cursor) {
        // Flags 0 means no auto-requery and no content observer. The list changes only when the
        // cursor is changed from outside.
        super(context, cursor, 0);
        this.context = context;

        SharedPreferences settings = this.context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // Read once here, so later changes to the hasLocations preference do not reach this
        // adapter.
        hasLocation = settings.getBoolean("hasLocations", false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Only inflates the row. CursorAdapter then calls bindView to fill it, including for
        // recycled rows.
        return LayoutInflater.from(context).inflate(R.layout.auto_batch_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView productNumberTxt = (TextView) view.findViewById(R.id.productNumberTxt);
        TextView batchNumberTxt = (TextView) view.findViewById(R.id.batchTxt);
        TextView expDateTxt = (TextView) view.findViewById(R.id.expDateTxt);
        TextView quantityTxt = (TextView) view.findViewById(R.id.quantityTxt);

        String location = cursor.getString(cursor.getColumnIndex("location"));
        String batchNumber = cursor.getString(cursor.getColumnIndex("batch_nr"));
        String batchExp = cursor.getString(cursor.getColumnIndex("batchnr_exp"));

        // A null or empty location, or hasLocations off, hides the location line.
        if (location != null && !location.equals("") && hasLocation) {
            productNumberTxt.setVisibility(View.VISIBLE);
        }
        else {
            productNumberTxt.setVisibility(View.GONE);
        }

        // The text is set even when the line is hidden, so a recycled row never keeps a stale
        // location.
        productNumberTxt.setText(location);
        batchNumberTxt.setText(batchNumber);
        expDateTxt.setText(batchExp);
        // Hidden on every bind because this cursor provides no quantity.
        quantityTxt.setVisibility(View.GONE);
    }

}
