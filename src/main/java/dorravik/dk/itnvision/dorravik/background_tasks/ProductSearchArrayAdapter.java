/*
 * Supplies an AutoCompleteTextView with product suggestions fetched from the server as the user
 * types. The widget calls getFilter, whose performFiltering runs on a worker thread and queries
 * GetFilteredProducts with the company cvr and the typed prefix. publishResults then swaps the
 * returned list into list on the UI thread and notifies the widget. The widget reads its rows
 * through getCount, getItem and getView. Choosing a row puts its product number, not its name,
 * into the text field.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.model.ProductSearchItem;

public class ProductSearchArrayAdapter extends ArrayAdapter<ProductSearchItem> {

    /**
     * Current suggestions; null until the first filter result with values, and getCount treats
     * null as empty.
     */
    private ArrayList<ProductSearchItem> list;

    private Context context;

    /**
     * Sent as the cvr query parameter with every search.
     */
    private String cvr;

    private static final String CVR_PARAM = "cvr";
    private static final String PREFIX_PARAM = "prefix";

    /**
     * Checked during filtering so that filling in a chosen product does not start another search.
     */
    private AutoCompleteTextView completeTextView;

    public ProductSearchArrayAdapter(Context context, int layoutId, ArrayList<ProductSearchItem> listArray, String cvr, AutoCompleteTextView completeTextView) {
        super(context, layoutId, 0);
        this.context = context;
        this.cvr = cvr;
        this.completeTextView = completeTextView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // getItem would throw on a null list, but the widget only asks for positions below
        // getCount, which is 0 in that case.
        ProductSearchItem item = getItem(position);
        if (item != null) {
            if (convertView == null) {
                // convertView is reused when the widget offers one; only a fresh row is inflated,
                // and always from product_search_item.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.product_search_item, parent, false);
            }

            TextView productName = (TextView) convertView.findViewById(R.id.productName);
            TextView productNo = (TextView) convertView.findViewById(R.id.productNumber);


            productName.setText(item.getProductname());
            productNo.setText(item.getProductno());
        }
        return convertView;
    }

    @Override
    public int getCount() {
        if (list == null)
            return 0;
        else
            return list.size();
    }

    @Override
    public ProductSearchItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public Filter getFilter() {
        return customFilter;
    }

    Filter customFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // This string replaces the typed text when a suggestion is picked; for example, a row
            // named Bolt with number 1001 puts 1001 into the field.
            return ((ProductSearchItem)resultValue).getProductno();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null constraint, or text changed while isPerformingCompletion is true, returns
            // empty results without a request.
            if(constraint != null && !completeTextView.isPerformingCompletion()) {

                String apiEndpoint = Utils.getMainURL(context) + "GetFilteredProducts?";
                HttpURLConnection urlConnection = null;

                try {

                    // Unlike HasLocationAsyncTask, the values go out as plain strings; typing ab
                    // sends prefix=ab.
                    Uri uri = Uri.parse(apiEndpoint).buildUpon()
                            .appendQueryParameter(CVR_PARAM, cvr)
                            .appendQueryParameter(PREFIX_PARAM, constraint.toString())
                            .build();

                    urlConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // For statuses of 400 or above this throws, and the empty catch then leaves
                    // filterResults with null values and a count of 0.
                    InputStream in = urlConnection.getInputStream();
                    int responseCode = urlConnection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));

                        // The TypeToken keeps the generic element type, so Gson builds
                        // ProductSearchItem objects rather than maps.
                        Type listType = new TypeToken<ArrayList<ProductSearchItem>>() { }.getType();
                        ArrayList<ProductSearchItem> productsList = new GsonBuilder().create().fromJson(bufferedReader, listType);

                        filterResults.values = productsList;
                        // A body of JSON null makes productsList null; size then throws into the
                        // catch and gives the same empty result.
                        filterResults.count = productsList.size();
                    }
                } catch (Exception e) { }
                finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, Filter.FilterResults results) {
            // The list is replaced on the UI thread, where the dropdown reads it.
            if(results != null && results.values != null)
                list = (ArrayList<ProductSearchItem>) results.values;
            // With a count above 0 the dropdown redraws from the new list. Otherwise it is
            // invalidated, and list keeps its previous contents when values was null.
            if(results != null && results.count > 0) {
                notifyDataSetChanged();
            }
            else {
                notifyDataSetInvalidated();
            }
        }
    };

}
