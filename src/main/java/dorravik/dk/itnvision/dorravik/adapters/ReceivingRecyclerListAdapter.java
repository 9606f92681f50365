/*
 * Shows receiving plan lines from a Cursor in a RecyclerView, using the same row layout and holder
 * shape as the pick list. Each bind moves the shared cursor to the row, then fills location,
 * product number and name, batch and date, variance text and the quantity still open. It also
 * colours the row by comparing the quantity so far with the ordered one. Row clicks go to a
 * SelectItemHandler set from outside, the edit button is always hidden, and swapCursor replaces
 * the cursor and redraws every row.
 */
package dorravik.dk.itnvision.dorravik.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import dorravik.dk.itnvision.dorravik.R;

public class ReceivingRecyclerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * All rows share this cursor, and each bind repositions it, so it sits on the last bound row
     * afterwards.
     */
    private Cursor cursor;
    private Context context;
    /**
     * Only the "hasLocations" flag is read; when absent it counts as false and locations stay
     * hidden.
     */
    private SharedPreferences settings;

    /**
     * Must be set through setSelectItemHandler before rows can be clicked, since onClick calls it
     * without a check.
     */
    private SelectItemHandler handler;
    public interface SelectItemHandler {
        public void onItemSelected(View view, int position, Cursor cursor);
    }

    public void setSelectItemHandler(SelectItemHandler handler) {
        this.handler = handler;
    }

    public ReceivingRecyclerListAdapter(Context context, Cursor cursor){
        this.cursor=cursor;
        this.context=context;
        // The "user_preferences" file is opened once per adapter in private mode.
        settings = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row inflates pluk_list_item_batch_new whatever the viewType, so the
        // PlukHolderBatch cast in onBindViewHolder holds.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pluk_list_item_batch_new, parent, false);
        return new PlukHolderBatch(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A null cursor or a position past its rows leaves the holder unchanged from its last
        // bind.
        if(cursor!=null && cursor.moveToPosition(position)) {

            final long product_line_id = cursor.getLong(0);
            final String varenr = cursor.getString(cursor.getColumnIndex("varenr"));
            final String varenavn = cursor.getString(cursor.getColumnIndex("varenavn"));
            // qty comes from receiving_plan_ordered and qty_now from receiving_plan_qty; the
            // remaining amount and the row colour are both derived from these two.
            final double qty = cursor.getDouble(cursor.getColumnIndex("receiving_plan_ordered"));
            final double qty_now = cursor.getDouble(cursor.getColumnIndex("receiving_plan_qty"));
            final String location = cursor.getString(cursor.getColumnIndex("receiving_plan_location"));
            final String batchnr = cursor.getString(cursor.getColumnIndex("receiving_plan_batch"));
            final String exp = cursor.getString(cursor.getColumnIndex("receiving_plan_batch_date"));

            PlukHolderBatch holderBatch = (PlukHolderBatch) holder;

            // Unlike the pick list there is no sentinel location text: only a null or blank value,
            // or the setting being off, hides the location.
            if(location==null || location.trim().length()==0 || !settings.getBoolean("hasLocations",false)){
                holderBatch.locationTxt.setVisibility(View.GONE);
            }else {
                holderBatch.locationTxt.setVisibility(View.VISIBLE);
                holderBatch.locationTxt.setText(location);
            }

            holderBatch.productNumberTxt.setText(varenr);
            holderBatch.productNameTxt.setText(varenavn);

            if(batchnr==null || batchnr.trim().length()==0){
                holderBatch.batchTxt.setVisibility(View.GONE);
            }else{
                // Batch and date are joined with a slash, e.g. "B7" and "D1" give "B7/D1".
                holderBatch.batchTxt.setText(batchnr + "/" + exp);
                holderBatch.batchTxt.setVisibility(View.VISIBLE);
            }

            final String var1 = cursor.getString(cursor.getColumnIndex("var1"));
            final String var2 = cursor.getString(cursor.getColumnIndex("var2"));

            // Null, blank or "Ingen varians" in var1 hides the variance view.
            if(var1==null || var1.trim().length()<=0 || var1.equals("Ingen varians")){
                holderBatch.varianceInfo.setVisibility(View.GONE);
            }else{
                holderBatch.varianceInfo.setText(var1);
                holderBatch.varianceInfo.setVisibility(View.VISIBLE);
            }

            // var2 is appended after " - " to the current text, so var1 "Red" and var2 "XL" show
            // "Red - XL".
            if(var2!=null && var2.trim().length()>0 && !var2.equals("Ingen varians")){
                holderBatch.varianceInfo.setText(holderBatch.varianceInfo.getText() + " - " + var2);
            }

            // Remaining is ordered minus received, e.g. 10 and 3 give 7.0; receiving more than
            // ordered makes it negative.
            final double rest = qty-qty_now;

            holderBatch.restTxt.setText(String.valueOf(rest));

            // Exact equality gives green, more than ordered gives yellow and less gives red; e.g.
            // 3 of 10 is red.
            if(qty_now == qty){
                holderBatch.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_green));
            }else if(qty_now > qty){
                holderBatch.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_yellow));
            }else{
                holderBatch.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_red));
            }

            //Klik på rækken
            holderBatch.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the bind-time position and the shared cursor, which sits on the last
                    // bound row and not necessarily on this one.
                    handler.onItemSelected(v, position, cursor);
                }
            });

            // The edit button is hidden on every row, and no click listener is set on it.
            holderBatch.editBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as no rows.
        return (cursor == null) ? 0 : cursor.getCount();
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void swapCursor(Cursor cursor) {
        // The replaced cursor is left open for the caller to close, and all rows rebind against
        // the new one.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once at inflation, so each bind only changes text, visibility and
     * colour.
     */
    public class PlukHolderBatch extends RecyclerView.ViewHolder {

        private TextView locationTxt;
        private TextView productNumberTxt;
        private TextView productNameTxt;
        private TextView varianceInfo;
        private TextView batchTxt;
        private TextView restTxt;
        private ImageButton editBtn;

        public PlukHolderBatch(View itemView) {
            super(itemView);
            locationTxt = (TextView)itemView.findViewById(R.id.locationTxt);
            productNumberTxt = (TextView)itemView.findViewById(R.id.productNumberTxt);
            productNameTxt = (TextView)itemView.findViewById(R.id.productNameTxt);
            varianceInfo = (TextView)itemView.findViewById(R.id.varianceInfo);
            batchTxt = (TextView)itemView.findViewById(R.id.batchTxt);
            restTxt = (TextView)itemView.findViewById(R.id.restTxt);
            editBtn = (ImageButton)itemView.findViewById(R.id.editLine);
        }
    }
}
