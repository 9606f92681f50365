/*
 * Supplies an auto-complete field with locations that the server reports as not yet registered for
 * a product and its variances. Once at least two characters are typed, the filter sends them as a
 * prefix to GetNotRegisteredLocations, together with the cvr, product, warehouse and variance
 * values given at construction. The parsed JSON list replaces the adapter's rows in
 * publishResults. The dropdown is then shown again after every filter pass. Rows show only the
 * location and its pick marker; the quantity views are always hidden.
 */
package dorravik.dk.itnvision.dorravik.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import dorravik.dk.itnvision.dorravik.model.Location;

public class TilgangRegLocationsArrayAdapter extends ArrayAdapter<Location> {

    /**
     * Names of the query parameters; the values are appended as cvr, varenr, lager, var1, var2 and
     * then the typed prefix.
     */
    private static final String WAREHOUSE_PARAM = "lager";
    private static final String PRODUCT_PARAM = "varenr";
    private static final String PREFIX_PARAM = "prefix";
    private static final String CVR_PARAM = "cvr";
    private static final String VARIANCE1_PARAM = "var1";
    private static final String VARIANCE2_PARAM = "var2";

    private Context context;

    /**
     * The field whose dropdown is reopened after each publish; it may be null, and the filter
     * checks for that.
     */
    private AutoCompleteTextView completeTextView;
    /**
     * Null until the first reply is published; getCount reports 0 for null.
     */
    private ArrayList<Location> list;
    private String warehouse, cvr, varenr, var1, var2;
    private boolean allLocations;

    /**
     * Keeps the request values for later filter passes; the adapter starts empty and gets rows
     * only from the server.
     */
    public TilgangRegLocationsArrayAdapter(final Context context, int resource,
        ArrayList<Location> array, String warehouse, String var1, String var2, String cvr, String varenr, AutoCompleteTextView completeTextView) {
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
        Location location = getItem(position);
        if (location != null) {
            // A new row is inflated only when none can be recycled; a null item returns
            // convertView unchanged.
            if (convertView == null) {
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
            // Both quantity views are hidden for every row here, so a recycled row never shows
            // counts.
            totalTxt.setVisibility(View.GONE);
            maxTotalTxt.setVisibility(View.GONE);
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

    Filter customFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The text written into the field on selection comes from Location.toString, not from
            // the location field that getView displays.
            return resultValue.toString();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null) {
                // At least two characters are needed: "A" sends no request and returns empty
                // results, while "A1" is sent as prefix=A1. Unlike the product-location adapter,
                // this check does not skip the text written when a suggestion is chosen.
                if(constraint.length() > 1) {
                    HttpURLConnection urlConnection = null;
                    try {
                        String urlString = Utils.getMainURL(context);
                        // The "?" gives an empty query that the builder fills with the six encoded
                        // parameters.
                        urlString = urlString.concat("GetNotRegisteredLocations?");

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
                        // Throws for 4xx and 5xx replies, which sends those cases into the catch
                        // before the status is checked.
                        urlConnection.getInputStream();
                        int statusCode = urlConnection.getResponseCode();

                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            InputStream responseStream = new BufferedInputStream(
                                urlConnection.getInputStream());
                            BufferedReader responseStreamReader = new BufferedReader(
                                new InputStreamReader(
                                    responseStream));
                            Gson gson = new GsonBuilder().create();
                            // Parses the JSON array into Location objects; a null result from an
                            // empty body fails on size and is caught, leaving zero results.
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
                            // The connection is closed on every path, including after an
                            // exception.
                            urlConnection.disconnect();
                        }
                    }
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list changes here, on the UI thread, and only after a parsed 200 reply. A failure
            // or a too-short prefix keeps the previous list while reporting a count of 0.
            if (results != null && results.values != null)
                list = (ArrayList<Location>) results.values;
            // A count of 0 calls notifyDataSetInvalidated while the previous list stays in place.
            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }

            // Runs after every publish, even with zero results or a too-short prefix, so the
            // dropdown reopens showing whatever list the adapter holds.
            if(completeTextView != null) completeTextView.showDropDown();
        }
    };

}
