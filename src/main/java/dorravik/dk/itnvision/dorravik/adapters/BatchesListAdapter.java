package dorravik.dk.itnvision.dorravik.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dorravik.dk.itnvision.dorravik.R;

/**
 * ListView adapter that reads plukket_products rows straight from a cursor by position. The rows
 * have no "_id" column (their key is pluk_id), so this cannot be a CursorAdapter. It needs the
 * columns pluk_id, batchnr, plukket_now, batch_total, is_batch_defined and pluk_location, and
 * binds them like BatchRecyclerListAdapter. The cursor is not closed here.
 */
public class BatchesListAdapter extends BaseAdapter {

    private Cursor cursor;
    private Context context;
    private boolean hasLocation;

    public BatchesListAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        this.context = context;

        SharedPreferences settings = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        hasLocation = settings.getBoolean("hasLocations", false);
    }

    @Override
    public int getCount() {
        if (cursor == null) {
            return 0;
        }
        return cursor.getCount();
    }

    /**
     * Returns the cursor moved to the row, or null when there is no such row.
     */
    @Override
    public Object getItem(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor;
        }
        return null;
    }

    /**
     * The row's pluk_id, or 0 when there is no such row.
     */
    @Override
    public long getItemId(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndex("pluk_id"));
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pluk_batch_list_item, parent, false);
        }

        TextView batchTxt = convertView.findViewById(R.id.batchTxt);
        TextView plukketTxt = convertView.findViewById(R.id.plukketTxt);
        TextView batchTotalTxt = convertView.findViewById(R.id.batchTotalTxt);
        // The location line uses the view id productNumberTxt.
        TextView locationTxt = convertView.findViewById(R.id.productNumberTxt);

        // If the move fails, the row keeps whatever it last showed.
        if (cursor != null && cursor.moveToPosition(position)) {
            String batchNr = cursor.getString(cursor.getColumnIndex("batchnr"));
            double plukketNow = cursor.getDouble(cursor.getColumnIndex("plukket_now"));
            double batchTotal = cursor.getDouble(cursor.getColumnIndex("batch_total"));
            // Stored as an integer; only exactly 1 counts as defined.
            boolean batchDefined = cursor.getInt(cursor.getColumnIndex("is_batch_defined")) == 1;
            String location = cursor.getString(cursor.getColumnIndex("pluk_location"));

            // The placeholder "Ingen lokation" is treated like an empty location.
            if (location != null && !location.equals("") && !location.equals("Ingen lokation") && hasLocation) {
                locationTxt.setVisibility(View.VISIBLE);
            }
            else {
                locationTxt.setVisibility(View.GONE);
            }

            if (batchDefined) {
                batchTotalTxt.setVisibility(View.VISIBLE);
                // String.valueOf(double) always prints a decimal part, so a total of 5 shows as
                // "5.0".
                batchTotalTxt.setText(String.valueOf(batchTotal));
            }
            else {
                batchTotalTxt.setVisibility(View.GONE);
            }

            // Set even when hidden, so recycled rows do not show stale text.
            locationTxt.setText(location);
            batchTxt.setText(batchNr);
            plukketTxt.setText(String.valueOf(plukketNow));
        }

        return convertView;
    }
}
