/*
 * Shows pick lines from a Cursor in a RecyclerView, one row per cursor position, with a single row
 * layout and holder type. onBindViewHolder moves the shared cursor to the row's position, reads
 * its columns and fills the holder with location, product number and name, batch and expiry,
 * variance text, the remaining quantity and a background colour that compares the picked amount
 * with the total. Row clicks go to a SelectItemHandler set from outside, and the edit button opens
 * EditPickDialog with the line's ids. swapCursor replaces the cursor and redraws every row, and
 * getItemCount follows the cursor's row count.
 */
package dorravik.dk.itnvision.dorravik.adapters;

import android.content.Context;
import android.content.Intent;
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
import dorravik.dk.itnvision.dorravik.dialogs.EditPickDialog;

public class PlukRecyclerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * All rows share this cursor, and each bind repositions it with moveToPosition, so after a
     * bind it sits on the last bound row.
     */
    private Cursor cursor;
    private Context context;
    /**
     * Read on every bind for the "hasLocations" flag; a missing flag counts as false, which hides
     * the location on all rows.
     */
    private SharedPreferences settings;

    /**
     * Null until setSelectItemHandler is called; a row click calls it without a check, so it must
     * be set before rows can be clicked.
     */
    private SelectItemHandler handler;
    /**
     * Receives the clicked view, the position captured at bind time and the shared cursor, which
     * is not moved back to that position first, so a handler that reads the cursor should call
     * moveToPosition itself.
     */
    public interface SelectItemHandler {
        public void onItemSelected(View view, int position, Cursor cursor);
    }

    public void setSelectItemHandler(SelectItemHandler handler) {
        this.handler = handler;
    }

    public PlukRecyclerListAdapter(Context context, Cursor cursor){
        this.cursor=cursor;
        this.context=context;
        // The "user_preferences" file is opened once per adapter in private mode.
        settings = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row uses pluk_list_item_batch_new whatever the viewType, so each holder is a
        // PlukHolderBatch and the cast in onBindViewHolder holds.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pluk_list_item_batch_new, parent, false);
        return new PlukHolderBatch(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A null cursor or a position past its rows leaves the holder exactly as it was last
        // bound.
        if(cursor!=null && cursor.moveToPosition(position)) {

            // Column 0 is taken as the product line id; every other column is looked up by name.
            final long product_line_id = cursor.getLong(0);
            final String varenr = cursor.getString(cursor.getColumnIndex("varenr"));
            final String varenavn = cursor.getString(cursor.getColumnIndex("varenavn"));
            final long pluk_id = cursor.getLong(cursor.getColumnIndex("pluk_id"));
            final double antal = cursor.getDouble(cursor.getColumnIndex("picked_total"));
            final String location = cursor.getString(cursor.getColumnIndex("pluk_location"));
            final String batchnr = cursor.getString(cursor.getColumnIndex("batchnr"));
            final String exp = cursor.getString(cursor.getColumnIndex("picked_batchnr_exp"));
            final double plukket_now = cursor.getDouble(cursor.getColumnIndex("plukket_now"));

            PlukHolderBatch holderBatch = (PlukHolderBatch) holder;

            // The location is hidden when it is null, blank, equal to "Ingen lokation", or when
            // the "hasLocations" setting is off; both branches set visibility so a recycled row
            // does not keep the state of the row it showed before.
            if(location==null || location.trim().length()==0 || location.equals("Ingen lokation") || !settings.getBoolean("hasLocations",false)){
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
                holderBatch.batchTxt.setText(batchnr + "/" + exp);
                holderBatch.batchTxt.setVisibility(View.VISIBLE);
            }



            final String var1 = cursor.getString(cursor.getColumnIndex("var1"));
            final String var2 = cursor.getString(cursor.getColumnIndex("var2"));

            // var1 alone decides visibility: null, blank or "Ingen varians" hides the variance
            // view.
            if(var1==null || var1.trim().length()<=0 || var1.equals("Ingen varians")){
                holderBatch.varianceInfo.setVisibility(View.GONE);
            }else{
                holderBatch.varianceInfo.setText(var1);
                holderBatch.varianceInfo.setVisibility(View.VISIBLE);
            }

            // var2 is appended after " - " to the text the view already holds, so var1 "Red" and
            // var2 "XL" give "Red - XL".
            if(var2!=null && var2.trim().length()>0 && !var2.equals("Ingen varians")){
                holderBatch.varianceInfo.setText(holderBatch.varianceInfo.getText() + " - " + var2);
            }

            // Remaining is picked_total minus plukket_now, e.g. 10 and 4 give 6.0; it goes
            // negative when more was picked than the total.
            final double rest = antal-plukket_now;

            holderBatch.restTxt.setText(String.valueOf(rest));

            // Exact double equality gives green, more picked than the total gives yellow and less
            // gives red; e.g. 5 of 5 is green, 6 of 5 yellow and 4 of 5 red.
            if(plukket_now == antal){
                holderBatch.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_green));
            }else if(plukket_now > antal){
                holderBatch.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_yellow));
            }else{
                holderBatch.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_red));
            }

            //Klik på rækken
            holderBatch.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the value captured when this row was bound, and the cursor is
                    // passed at whatever row the latest bind left it on.
                    handler.onItemSelected(v, position, cursor);
                }
            });

            //Knappen skal vises hvis der er pluklet på linjen
            holderBatch.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog gets the product line id, the pluk_id and two flags derived by
                    // the same tests that decide the row's batch and variance visibility.
                    Intent intent = new Intent(context, EditPickDialog.class);
                    intent.putExtra("selected_product_line_id",product_line_id);
                    intent.putExtra("selected_pick_line_id",pluk_id);
                    intent.putExtra("selected_has_batch",batchnr!=null && batchnr.trim().length()!=0);
                    intent.putExtra("selected_has_var",var1!=null && var1.trim().length()>0 && !var1.equals("Ingen varians"));
                    context.startActivity(intent);
                }
            });
            // The edit button shows whenever plukket_now is non-zero, negative values included,
            // and hides at exactly 0.
            if(plukket_now!=0) {
                holderBatch.editBtn.setVisibility(View.VISIBLE);
            }else{
                holderBatch.editBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null cursor gives an empty list.
        return (cursor == null) ? 0 : cursor.getCount();
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * The old cursor is not closed here, so the caller keeps ownership of it; every row is then
     * rebound against the new one.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once at inflation so that each bind only sets text, visibility and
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
