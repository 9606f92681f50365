/*
 * Holds WarehouseMoveOrderLine items for a list whose rows show product number and name. Filtering
 * goes through ListFilter: an empty prefix gives an empty list, otherwise the repository is
 * searched with the prefix wrapped in % signs. publishResults then replaces dataList, which
 * getCount, getItem and getView all read.
 */
package dorravik.dk.itnvision.dorravik.adapters;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dorravik.dk.itnvision.dorravik.DB.REPS.WarehouseMoveOrderLineRepository;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.model.WarehouseMoveOrderLine;

public class ProductArrayAdapter extends ArrayAdapter {

    /**
     * One filter instance is kept and returned by every getFilter call.
     */
    private ListFilter listFilter = new ListFilter();
    private Context mContext;
    private int itemLayout;
    private List<WarehouseMoveOrderLine> dataList;

    private WarehouseMoveOrderLineRepository repository;

    /**
     * The application's base context backs the adapter, and the repository is built from the same
     * application.
     */
    public ProductArrayAdapter(Application application, int itemLayout, List<WarehouseMoveOrderLine> dataList) {
        super(application.getBaseContext(), itemLayout , dataList);
        this.dataList = dataList;
        this.mContext = application.getBaseContext();
        this.itemLayout = itemLayout;
        this.repository = new WarehouseMoveOrderLineRepository(application);
    }

    public int getCount() {
        return dataList.size();
    }

    public WarehouseMoveOrderLine getItem(int position) {
        return dataList.get(position);
    }

    /**
     * convertView is reused when one is given; otherwise the item layout is inflated against the
     * parent without being attached to it.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View fila = convertView;

        if(fila==null){
            fila = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        }

        TextView vNumber = (TextView)fila.findViewById(R.id.productNumber);
        vNumber.setText(getItem(position).getProductNo());
        TextView vProduct = (TextView)fila.findViewById(R.id.productName);
        // Concatenating with "" turns a null product name into the text "null" instead of passing
        // null to setText.
        vProduct.setText("" + getItem(position).getProductName());

        return fila;
    }

    public Filter getFilter() {
        return listFilter;
    }

    public class ListFilter extends Filter {

        private Object lock = new Object();

        /**
         * Filter runs performFiltering on its own worker thread, so the repository search happens
         * off the UI thread.
         */
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            // A null or empty prefix yields an empty list rather than every line, so clearing the
            // text empties the list.
            if(prefix == null || prefix.length() == 0){

                synchronized(lock){
                    ArrayList<WarehouseMoveOrderLine> newValues = new ArrayList<WarehouseMoveOrderLine>();
                    results.values = newValues;
                    results.count = 0;
                }

            }else{

                // The prefix is lowercased and wrapped in % wildcards for the repository's LIKE
                // search, so any part of a product number or name matches.
                String prefixString = prefix.toString().toLowerCase();
                List<WarehouseMoveOrderLine> searchData = repository.Get("%" + prefixString + "%");
                results.values = searchData;
                results.count = searchData.size();
            }

            return results;
        }

        protected void publishResults(CharSequence prefix, FilterResults results) {

            // publishResults runs on the UI thread, so dataList is only replaced there, between
            // the reads done by getView.
            if(results.values != null){
                dataList = (ArrayList<WarehouseMoveOrderLine>) results.values;
            }else{
                dataList = null;
            }

            //Let's the listview know of the new changes
            if(results.count > 0){
                notifyDataSetChanged();
            }else{
                // Zero matches invalidate the data set instead of only signalling a change.
                notifyDataSetInvalidated();
            }
        }
    }
}
