package dorravik.dk.itnvision.dorravik.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.data.DataContract;

/**
 * Cursor adapter for pick lines. Each row's "has_batch" column picks between two ways of binding,
 * and only the value 1 counts as batched.
 */
public class PlukListAdapter extends CursorAdapter {

    public PlukListAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Both kinds of line use the batch layout, which has every view either bind fills, since a
        // recycled view can come back for either kind.
        return LayoutInflater.from(context).inflate(R.layout.pluk_list_item_batch, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The batch cursor opened at this view's last bind is closed; a batched line opens its own.
        if (view.getTag() instanceof Cursor) ((Cursor) view.getTag()).close();

        boolean has_batch = false;
        has_batch = cursor.getInt(cursor.getColumnIndex("has_batch")) == 1;

        if(has_batch){

            // Column 0 of the row is taken as the product line id and matched against
            // "pluk_product_id" below, so the row query must keep that id as its first column.
            long product_line_id = cursor.getLong(0);

            TextView restTxt = (TextView)view.findViewById(R.id.restTxt);
            TextView productTxt = (TextView)view.findViewById(R.id.batchTxt);
            TextView locationTxt = (TextView)view.findViewById(R.id.locationTxt);
            TextView ordreMængde = (TextView)view.findViewById(R.id.batchTotalTxt);
            TextView plukketTxt = (TextView)view.findViewById(R.id.plukketTxt);
            ListView innerBatchesList = (ListView)view.findViewById(R.id.innerBatchesList);

            // Loads every pick batch row that belongs to this product line.
            Cursor myWmLinePickBatchesCursor = context.getContentResolver().query(DataContract.PlukEntry.CONTENT_URI, null, "pluk_product_id = " + product_line_id , null,null);
            view.setTag(myWmLinePickBatchesCursor);

            String varenr =  cursor.getString(cursor.getColumnIndex("varenr"));
            String varenavn =  cursor.getString(cursor.getColumnIndex("varenavn"));
            double antal =  cursor.getDouble(cursor.getColumnIndex("antal"));
            String location = cursor.getString(cursor.getColumnIndex("location"));

            // Sum of "plukket_now" over the batch rows, e.g. 1.5 and 1.5 give 3.0.
            double total_plukket_now = 0;
            // A null batch cursor leaves the picked total at 0, so rest equals antal.
            if (myWmLinePickBatchesCursor != null) {
                while (myWmLinePickBatchesCursor.moveToNext()){
                    double plukketNow = myWmLinePickBatchesCursor.getDouble(myWmLinePickBatchesCursor.getColumnIndex("plukket_now"));
                    total_plukket_now+=plukketNow;
                }
            }

            // The inner list gets the same cursor the loop above has just walked to its end.
            BatchesListAdapter batchesListAdapter = new BatchesListAdapter(context, myWmLinePickBatchesCursor);
            innerBatchesList.setAdapter(batchesListAdapter);

            restTxt.setText(String.valueOf(antal-total_plukket_now));
            productTxt.setText(varenr + " - " + varenavn);
            locationTxt.setText(location);
            ordreMængde.setText(String.valueOf(antal));
            plukketTxt.setText(String.valueOf(total_plukket_now));

            // Green when the picked total equals the ordered amount, yellow when it is larger and
            // red below that.
            if(total_plukket_now == antal){
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_green));
            }else if(total_plukket_now > antal){
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_yellow));
            }else{
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_red));
            }

        }else{

            TextView restTxt = (TextView)view.findViewById(R.id.restTxt);
            TextView productTxt = (TextView)view.findViewById(R.id.batchTxt);
            TextView locationTxt = (TextView)view.findViewById(R.id.locationTxt);
            TextView ordreMængde = (TextView)view.findViewById(R.id.batchTotalTxt);
            TextView plukketTxt = (TextView)view.findViewById(R.id.plukketTxt);
            // A view last bound to a batched line drops that line's batches.
            ((ListView)view.findViewById(R.id.innerBatchesList)).setAdapter(null);

            String varenr =  cursor.getString(cursor.getColumnIndex("varenr"));
            String varenavn =  cursor.getString(cursor.getColumnIndex("varenavn"));
            // Quantities are read as double, so a fractional "antal" such as 2.5 shows as 2.5.
            double antal =  cursor.getDouble(cursor.getColumnIndex("antal"));
            double plukket_now_fixed;

            String location = cursor.getString(cursor.getColumnIndex("location"));

            // A NULL "plukket_now" counts as nothing picked.
            if(!cursor.isNull(cursor.getColumnIndex("plukket_now"))){
                plukket_now_fixed = cursor.getDouble(cursor.getColumnIndex("plukket_now"));
            }else{
                plukket_now_fixed = 0;
            }

            restTxt.setText(String.valueOf(antal-plukket_now_fixed));
            productTxt.setText(varenr + " - " + varenavn);
            locationTxt.setText(location);
            ordreMængde.setText(String.valueOf(antal));
            plukketTxt.setText(String.valueOf(plukket_now_fixed));

            // Here reaching or passing the ordered amount is green and anything below is red. This
            // branch has no yellow state.
            if(plukket_now_fixed >= antal){
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_green));
            }else{
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_red));
            }
        }
    }
}
