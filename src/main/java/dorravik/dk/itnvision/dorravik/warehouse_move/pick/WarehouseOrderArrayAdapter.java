package dorravik.dk.itnvision.dorravik.warehouse_move.pick;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.model.WarehouseMoveOrder;

/**
 * One line per warehouse-move order, "number - from -> to": order 12 from Main to Store shows
 * "12 - Main -> Store". String concatenation prints a null name as "null".
 */
public class WarehouseOrderArrayAdapter extends ArrayAdapter<WarehouseMoveOrder> {

    public WarehouseOrderArrayAdapter(@NonNull Context context, List<WarehouseMoveOrder> list) {
        super(context, 0, list);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.order_list_item, parent, false);
        }

        // A null element (a JSON null in the reply) gets an empty row rather than no view.
        WarehouseMoveOrder order = getItem(position);
        TextView orderTxt = (TextView) convertView.findViewById(R.id.orderTxt);
        if (order != null) {
            orderTxt.setText(order.getNumber() + " - " + order.getFromWarehouseName() + " -> " + order.getToWarehouseName());
        } else {
            orderTxt.setText("");
        }

        return convertView;
    }

}
