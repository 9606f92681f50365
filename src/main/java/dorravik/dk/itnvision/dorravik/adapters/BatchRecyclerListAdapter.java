/*
 * Shows picked batches from a cursor in a RecyclerView, one pluk_batch_list_item row per cursor
 * row. Each bind moves the cursor to the row's position and reads batch number, quantity picked
 * now, batch total, a batch-defined flag and pick location. A null cursor shows zero rows.
 * swapCursor replaces the data and redraws the whole list.
 */
package dorravik.dk.itnvision.dorravik.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorravik.dk.itnvision.dorravik.R;

public class BatchRecyclerListAdapter extends RecyclerView.Adapter<BatchRecyclerListAdapter.BatchHolder> {

    /**
     * May be null. getItemCount then returns 0 and onBindViewHolder does nothing.
     */
    private Cursor cursor;
    private Context context;
    /**
     * Read once at construction from the hasLocations preference.
     */
    private boolean hasLocation;

    public BatchRecyclerListAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        this.context = context;

        SharedPreferences settings = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        hasLocation = settings.getBoolean("hasLocations", false);
    }

    @NonNull
    @Override
    public BatchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pluk_batch_list_item, parent, false);
        return new BatchHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull BatchHolder holder, int position) {
        if (cursor != null) {
            // If the cursor cannot move to the position, the holder is left untouched and keeps
            // whatever it showed before.
            if (cursor.moveToPosition(position)) {
                String batchNr = cursor.getString(cursor.getColumnIndex("batchnr"));
                double plukketNow = cursor.getDouble(cursor.getColumnIndex("plukket_now"));
                double batchTotal = cursor.getDouble(cursor.getColumnIndex("batch_total"));
                // Only a stored 1 counts as defined. Any other integer hides the total.
                boolean batchDefined = cursor.getInt(cursor.getColumnIndex("is_batch_defined")) == 1;
                String location = cursor.getString(cursor.getColumnIndex("pluk_location"));

                // The literal "Ingen lokation" is treated the same as no location, so that line is
                // hidden for it too.
                if (location != null && !location.equals("") && !location.equals("Ingen lokation") && hasLocation) {
                    holder.locationTxt.setVisibility(View.VISIBLE);
                }
                else {
                    holder.locationTxt.setVisibility(View.GONE);
                }

                if (batchDefined) {
                    holder.batchTotalTxt.setVisibility(View.VISIBLE);
                    // Doubles print with a decimal point. For example, a total of 12 shows as
                    // "12.0", and the picked quantity below does the same.
                    holder.batchTotalTxt.setText(String.valueOf(batchTotal));
                }
                else {
                    holder.batchTotalTxt.setVisibility(View.GONE);
                }

                // Set even when hidden, so recycled rows never show an old location.
                holder.locationTxt.setText(location);
                holder.batchTxt.setText(batchNr);
                holder.plukketTxt.setText(String.valueOf(plukketNow));
            }
        }
    }

    @Override
    public int getItemCount() {
        if (cursor == null) {
            return 0;
        }
        return cursor.getCount();
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Replaces the data and redraws every row. The previous cursor is not closed here, so that is
     * left to the caller.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }


    public class BatchHolder extends RecyclerView.ViewHolder {
        private TextView batchTxt, batchTotalTxt, plukketTxt, locationTxt;

        public BatchHolder(View itemView) {
            super(itemView);

            batchTxt = itemView.findViewById(R.id.batchTxt);
            plukketTxt = itemView.findViewById(R.id.plukketTxt);
            batchTotalTxt = itemView.findViewById(R.id.batchTotalTxt);
            // The location text reuses the productNumberTxt view id from the row layout.
            locationTxt = itemView.findViewById(R.id.productNumberTxt);
        }
    }
}
