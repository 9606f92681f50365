/*
 * Shows LocationList entries (location, batch, expiry and quantity) in a spinner-style list. Both
 * views use the auto_batch_item layout. The dropdown rows label their values with string
 * resources. The collapsed view shows the bare values and also notes which position holds the
 * preselected batch. A location line appears only when the stored hasLocations preference is on
 * and the entry has a non-empty location.
 */
package dorravik.dk.itnvision.dorravik.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.model.LocationList;

public class AutoBatchArrayAdapter extends ArrayAdapter<LocationList> {

    /**
     * Batch to find among the entries. A null value means no position is ever marked.
     */
    private String selectedBatch;
    /**
     * Read once in the constructor, so a later change to the preference does not reach an existing
     * adapter.
     */
    private boolean hasLocation;
    /**
     * Stays 0 until getView binds a row whose batch equals selectedBatch. If several rows match,
     * the last one bound wins.
     */
    private int selectedPosition = 0;

    private Context context;
    private List<LocationList> list;

    /**
     * Only reflects rows already drawn through getView. Before the matching row is bound, it
     * returns 0.
     */
    public int GetSelectedPosition() {
        return selectedPosition;
    }

    public AutoBatchArrayAdapter(@NonNull Context context, List<LocationList> list, String selectedBatch) {
        // Resource id 0 is never used for inflation, because both view methods inflate
        // auto_batch_item themselves.
        super(context, 0, list);
        this.context = context;
        this.list = list;
        this.selectedBatch = selectedBatch;

        SharedPreferences settings = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        hasLocation = settings.getBoolean("hasLocations", false);

    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LocationList list = getItem(position);
        if (list != null) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.auto_batch_item, parent, false);
            }

            TextView productNumberTxt = (TextView) convertView.findViewById(R.id.productNumberTxt);
            TextView batchNumberTxt = (TextView) convertView.findViewById(R.id.batchTxt);
            TextView expDateTxt = (TextView) convertView.findViewById(R.id.expDateTxt);
            TextView quantityTxt = (TextView) convertView.findViewById(R.id.quantityTxt);

            // An empty location, a null location, or hasLocations off all hide this line
            // completely.
            if (list.getLokation() != null && !list.getLokation().equals("") && hasLocation) {
                productNumberTxt.setVisibility(View.VISIBLE);
                productNumberTxt.setText(list.getLokation());
            }
            else {
                productNumberTxt.setVisibility(View.GONE);
            }

            // Dropdown rows carry labels. For example, a batch B7 with quantity 5 reads as the
            // batch label followed by " :B7", and the total label followed by " :(5)".
            batchNumberTxt.setText(context.getResources().getString(R.string.batchText) + " :" + list.getBatch().toString());
            expDateTxt.setText(list.getExpire().toString());
            quantityTxt.setText(context.getResources().getString(R.string.totalTxt) + " :(" + String.valueOf(list.getQuantity()) + ")");
        }

        return convertView;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LocationList list = getItem(position);
        if (list != null) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.auto_batch_item, parent, false);
            }

            TextView productNumberTxt = (TextView) convertView.findViewById(R.id.productNumberTxt);
            TextView batchNumberTxt = (TextView) convertView.findViewById(R.id.batchTxt);
            TextView expDateTxt = (TextView) convertView.findViewById(R.id.expDateTxt);
            TextView quantityTxt = (TextView) convertView.findViewById(R.id.quantityTxt);

            if (list.getLokation() != null && !list.getLokation().equals("") && hasLocation) {
                productNumberTxt.setVisibility(View.VISIBLE);
                productNumberTxt.setText(list.getLokation());
            } else {
                productNumberTxt.setVisibility(View.GONE);
            }

            // Marking the position here means it is only recorded as rows get bound, not when the
            // adapter is created.
            if (selectedBatch != null && selectedBatch.equals(list.getBatch())) {
                selectedPosition = position;
            }

            // The collapsed view shows the batch, expiry and quantity without labels, unlike the
            // dropdown rows.
            batchNumberTxt.setText(list.getBatch().toString());
            expDateTxt.setText(list.getExpire().toString());
            quantityTxt.setText(String.valueOf(list.getQuantity()));
        }

        return convertView;
    }

}
