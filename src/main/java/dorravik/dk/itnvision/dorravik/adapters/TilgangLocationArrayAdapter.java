/*
 * Backs an auto-complete field with warehouse locations that the server returns for one product,
 * rather than filtering a local list. Typing sends the text through the filter to the
 * GetProductLocations endpoint, which gets the cvr, product, warehouse and both variance values
 * fixed at construction plus the typed prefix. The JSON reply becomes a list of Location objects.
 * publishResults swaps that list in, and getCount, getItem and getView then read it. Until the
 * first reply arrives the list is null and the adapter reports no rows.
 */
package dorravik.dk.itnvision.dorravik.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.custom_views.InstantAutoComplete;
import dorravik.dk.itnvision.dorravik.model.Location;

public class TilgangLocationArrayAdapter extends ArrayAdapter<Location> {

    /**
     * Query parameter names for the request; the values go into the URL in the order cvr, varenr,
     * lager, var1, var2, prefix.
     */
    private static final String WAREHOUSE_PARAM = "lager";
    private static final String PRODUCT_PARAM = "varenr";
    private static final String PREFIX_PARAM = "prefix";
    private static final String CVR_PARAM = "cvr";
    private static final String VARIANCE1_PARAM = "var1";
    private static final String VARIANCE2_PARAM = "var2";

    private Context context;

    private InstantAutoComplete completeTextView;
    /**
     * Current suggestions: null until a reply is published, and only publishResults assigns it;
     * getCount treats null as zero rows.
     */
    private ArrayList<Location> list;
    private String warehouse, cvr, varenr, var1, var2;
    private boolean allLocations;

    /**
     * Stores the values each request needs; the adapter starts with no rows, and rows come only
     * from filter results.
     */
    public TilgangLocationArrayAdapter(final Context context, int resource,
        ArrayList<Location> array, String warehouse, String var1, String var2, String cvr, String varenr, InstantAutoComplete completeTextView) {
        super(context, resource, 0);
        this.context = context;
        this.warehouse = warehouse;
        this.var1 = var1;
        this.var2 = var2;
        SharedPreferences settings = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        allLocations = settings.getBoolean("freeLocations", false);
        this.cvr = cvr;
        this.varenr = varenr;
        this.completeTextView = completeTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null item returns convertView as it was, which may itself be null.
        Location location = getItem(position);
        if (location != null) {
            if (convertView == null) {
                // A recycled row keeps its old views, so the visibility of every optional view is
                // set again below to clear the state of the previous location.
                convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.tilgang_location, parent, false);
            }
            TextView locationTxt = (TextView) convertView.findViewById(R.id.locationTxt);
            TextView plukTxt = (TextView) convertView.findViewById(R.id.plukTxt);
            TextView totalTxt = (TextView) convertView.findViewById(R.id.totalTxt);
            TextView maxTotalTxt = (TextView) convertView.findViewById(R.id.maxTotalTxt);
            locationTxt.setText(location.getLocation());
            if (location.isPick()) plukTxt.setVisibility(View.VISIBLE);
            else plukTxt.setVisibility(View.GONE);
            // A max count of -99999 hides both quantity views; any other value, for example 40,
            // shows both, with totalTxt reading "40".
            if(location.getMaxAntal() == -99999) {
                totalTxt.setVisibility(View.GONE);
                maxTotalTxt.setVisibility(View.GONE);
            }
            else{
                maxTotalTxt.setVisibility(View.VISIBLE);
                totalTxt.setVisibility(View.VISIBLE);
                totalTxt.setText(String.valueOf(location.getMaxAntal()));
            }
        }
        return convertView;
    }

    public int getCount() {
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }
    }

    public Location getItem(int position) {
        return list.get(position);
    }

    @Override
    public Filter getFilter() {
        return customFilter;
    }

    /**
     * Filter runs performFiltering on a worker thread, so the network call stays off the UI
     * thread; publishResults then runs on the UI thread.
     */
    Filter customFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Choosing a suggestion writes its location string into the field.
            return ((Location)resultValue).getLocation();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null) {
                // No request is made while the view is writing a chosen suggestion into the field,
                // so picking an item does not start a new lookup with the full text.
                if (!completeTextView.isPerformingCompletion()) {
                    HttpURLConnection urlConnection = null;
                    try {
                        String urlString = Utils.getMainURL(context);
                        // The trailing "?" leaves an empty query, which the builder fills with the
                        // encoded parameters, for example
                        // …GetProductLocations?cvr=…&varenr=…&lager=…&var1=…&var2=…&prefix=A1.
                        urlString = urlString.concat("GetProductLocations?");

                        Uri uri = Uri.parse(urlString).buildUpon()
                            .appendQueryParameter(CVR_PARAM, cvr)
                            .appendQueryParameter(PRODUCT_PARAM, varenr).appendQueryParameter(
                                WAREHOUSE_PARAM, warehouse)
                            .appendQueryParameter(VARIANCE1_PARAM, var1)
                            .appendQueryParameter(VARIANCE2_PARAM, var2)
                            .appendQueryParameter(PREFIX_PARAM, constraint.toString()).build();

                        URL url = new URL(uri.toString());
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        // For a 4xx or 5xx status this call throws, so those replies end in the
                        // catch and the status check below sees only the remaining codes.
                        urlConnection.getInputStream();
                        int statusCode = urlConnection.getResponseCode();

                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            InputStream responseStream = new BufferedInputStream(
                                urlConnection.getInputStream());
                            BufferedReader responseStreamReader = new BufferedReader(
                                new InputStreamReader(
                                    responseStream));
                            Gson gson = new GsonBuilder().create();
                            // Gson maps the JSON array onto Location objects; an empty body gives
                            // null, and the size call then throws into the catch, which again
                            // leaves no results.
                            ArrayList<Location> result = gson
                                .fromJson(responseStreamReader,
                                    new TypeToken<ArrayList<Location>>() {
                                    }.getType());

                            filterResults.values = result;
                            filterResults.count = result.size();
                        }

                    } catch (Exception e) {
                        // A failed request leaves the results empty
                    } finally {
                        if (urlConnection != null) {
                            // The connection is released after success, a non-200 status or an
                            // exception alike.
                            urlConnection.disconnect();
                        }
                    }
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list is replaced here, on the UI thread, and only after a parsed 200 reply. Any
            // failure keeps the previous list, while the results report a count of 0.
            if (results != null && results.values != null)
                list = (ArrayList<Location>) results.values;
            if (results != null && results.count > 0) {
                // A count of 0, which includes failures and a null constraint, calls
                // notifyDataSetInvalidated even though the previous list is still held.
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

}
