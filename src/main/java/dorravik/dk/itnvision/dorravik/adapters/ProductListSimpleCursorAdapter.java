/*
 * Binds product search rows from a cursor, writing the "varenr" and "varenavn" columns into the
 * number and name views of product_search_item; the from and to arrays go to SimpleCursorAdapter,
 * but bindView fills the views itself.
 */
package dorravik.dk.itnvision.dorravik.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import dorravik.dk.itnvision.dorravik.R;

public class ProductListSimpleCursorAdapter extends SimpleCursorAdapter {

    public ProductListSimpleCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
        // Flag 0 turns off both auto-requery and content observer registration.
        super(context, layout, cursor, from, to, 0);
        }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The row is inflated with no parent, so the layout_ attributes on its root in the XML are
        // not applied.
        return ((LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.product_search_item, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // CursorAdapter has already moved the cursor to this row; the columns are looked up by
        // name on each bind.
        String productNumber =  cursor.getString(cursor.getColumnIndex("varenr"));
        String product =  cursor.getString(cursor.getColumnIndex("varenavn"));

        TextView textProductNo = (TextView) view.findViewById(R.id.productNumber);
        TextView textProductName = (TextView) view.findViewById(R.id.productName);

        textProductNo.setText(productNumber);
        textProductName.setText(product);
    }
}
