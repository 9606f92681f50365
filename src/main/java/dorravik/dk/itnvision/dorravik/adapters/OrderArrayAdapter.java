/*
 * Lists orders in an adapter view, one order_list_item row per Order. Each row shows the order
 * number and the customer joined by " - ". For example, order 17 for customer X shows as "17 - X".
 */
package dorravik.dk.itnvision.dorravik.adapters;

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
import dorravik.dk.itnvision.dorravik.model.Order;

public class OrderArrayAdapter extends ArrayAdapter<Order> {

    public OrderArrayAdapter(@NonNull Context context, List<Order> list) {
        // Resource id 0 is never used for inflation, because getView inflates order_list_item
        // itself.
        super(context, 0, list);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Order order = getItem(position);
        if (order != null) {
            if (convertView == null) {
                // A recycled convertView is reused as is. Only a new row is inflated.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.order_list_item, parent, false);
            }

            TextView orderTxt = (TextView) convertView.findViewById(R.id.orderTxt);
            orderTxt.setText(order.getOrderNr() + " - " + order.getOrderCustomer());
        }

        return convertView;
    }

}
