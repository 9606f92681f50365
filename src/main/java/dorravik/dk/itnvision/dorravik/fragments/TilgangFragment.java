/*
 * Lets the user pick a product by scanning a barcode or searching by product number, fill in
 * variances, batch and date, location and quantity, and send the entry to a background task that
 * registers it against a location. A scan or search result goes to handleSelectedCode, whose async
 * lookup stores the result in barcodeData, clears the form and calls handleBarcodeData to show the
 * needed sections and move focus. Focus changes open the variance lists and the date picker, load
 * locations and check the location and total fields. The submit button validates, builds the
 * request and clears the form on success. The scanner is claimed in onResume and released in
 * onPause, and stored user settings decide which sections are shown.
 */
package dorravik.dk.itnvision.dorravik.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.TilgangActivity;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.adapters.TilgangLocationArrayAdapter;
import dorravik.dk.itnvision.dorravik.background_tasks.AddToLocationAsyncTask;
import dorravik.dk.itnvision.dorravik.background_tasks.GetProductInfoByBarcodeAsync;
import dorravik.dk.itnvision.dorravik.background_tasks.ProductSearchArrayAdapter;
import dorravik.dk.itnvision.dorravik.custom_views.CustomSpinner;
import dorravik.dk.itnvision.dorravik.custom_views.InstantAutoComplete;
import dorravik.dk.itnvision.dorravik.dialogs.RegMaxTilgangDialog;
import dorravik.dk.itnvision.dorravik.model.BarcodeData;
import dorravik.dk.itnvision.dorravik.model.Location;
import dorravik.dk.itnvision.dorravik.model.ProductSearchItem;
import dorravik.dk.itnvision.dorravik.model.Variance;

/**
 * Acts as its own scanner listener, trigger listener, focus listener and click listener, so every
 * callback below dispatches on the view id or event it receives.
 */
public class TilgangFragment extends Fragment implements BarcodeReader.BarcodeListener,
        BarcodeReader.TriggerListener, View.OnFocusChangeListener, View.OnClickListener{
/*
Fragment der tager sig af tilgang.
 */
    private static final String LOADER_ARGS="tilgang_args";
    /**
     * Read from the stored user settings; when true, the pallet total field is shown and its text
     * is sent with each registration.
     */
    private boolean hasPalle;
    /**
     * Created in onCreateOptionsMenu, so it stays null until the options menu has been built.
     */
    private ProductSearchArrayAdapter searchAdapter;
    private AutoCompleteTextView searchText;
    /**
     * Shared reader handed out by the host activity; null when no scanner is available, and every
     * scanner call is guarded by a null check.
     */
    private BarcodeReader barcodeReader;
    private TextInputLayout locationContainer;
    private InstantAutoComplete locationSpinner;
    private CustomSpinner varianceOneSpinner;
    private ArrayAdapter<String> varianceOneAdapter;
    private CustomSpinner varianceTwoSpinner;
    private ArrayAdapter<String> varianceTwoAdapter;
    private EditText totalEdit;
    private EditText maxAntalEdit;
    private EditText dateEdit;
    private EditText batchEdit;
    /**
     * Rebuilt each time the location field gains focus; the focus-loss check only matches typed
     * text against its items.
     */
    private TilgangLocationArrayAdapter locationAdapter;
    private Button tilgangBtn;
    private String selectedWarehouse;
    private TextInputLayout maxContainer;
    private TextInputLayout totalContainer;
    private String selectedProductNumber;
    private String selectedProductName;
    private ImageButton regMaxBtn;
    /**
     * Result of the latest product lookup and the state all other steps read from. It is null
     * before any lookup, after a lookup that finds nothing, and after a successful registration.
     */
    private BarcodeData barcodeData;
    private String bestillingNumber;
    private String selectedSupplier;
    LinearLayout varContainer;
    private TextView productNameTxt;
    private TextView productNumberTxt;
    private RelativeLayout batchInfoContainer;
    private EditText palleTotalEdit;
    /**
     * When true, the button for registering a max on a location stays hidden even if locations are
     * enabled.
     */
    private boolean freeLocations;
    private static final String PRODUCT_ID_ARGS ="product_id";
    LinearLayout palleAntalContainer;
    private SharedPreferences settings;
    /**
     * Read from the stored user settings; decides whether the location field is shown, validated
     * and given focus in the input flow.
     */
    private boolean hasLocations;
    private static final String FIRST_VARIANCE_ARGS ="first_var";
    private static final String IS_VAR_BARCODE="is_var_barcode";
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to pick up the
     * location chosen in the max dialog.
     */
    private static final int REGISTER_MAX_RESULT = 1000;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tilgang, container, false);
        setHasOptionsMenu(true);

        // Settings are loaded before the arguments and views, because the flags read here decide
        // which containers are shown further down.
        settings = getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        hasLocations=settings.getBoolean("hasLocations", false);
        hasPalle= settings.getBoolean("hasPalle", false);

        // Arguments are optional; any key that is missing leaves its field null, which then shows
        // as an empty action bar title or subtitle and is passed on as null to the registration
        // task.
        if(getArguments()!=null){
            if(getArguments().containsKey("selected_supplier")){
                selectedSupplier=getArguments().getString("selected_supplier");
            }
            if(getArguments().containsKey("selected_warehouse")){
                selectedWarehouse=getArguments().getString("selected_warehouse");
            }
            if(getArguments().containsKey("bestilling_number")){
                bestillingNumber=getArguments().getString("bestilling_number");
            }
        }

        // The cast needs the host to be TilgangActivity; any other host throws here.
        ActionBar bar=((TilgangActivity)getActivity()).getSupportActionBar();
        if(bar!=null){
            bar.setTitle(selectedSupplier);
            bar.setSubtitle(selectedWarehouse);
        }

        // Listeners are added only when the activity supplies a reader, so without a scanner the
        // search box is the only way to pick a product.
        barcodeReader= TilgangActivity.getBarcodeObject();
        if (barcodeReader != null) {
            // register bar code event listener
            addBarcodeListener(barcodeReader);
        }

        locationSpinner=(InstantAutoComplete) view.findViewById(R.id.locationSpinner);
        locationContainer=(TextInputLayout)view.findViewById(R.id.locationContainer);
        varianceOneSpinner=(CustomSpinner) view.findViewById(R.id.varianceOneSpinner);
        varianceTwoSpinner=(CustomSpinner)view.findViewById(R.id.varianceTwoSpinner);
        dateEdit=(EditText)view.findViewById(R.id.dateEdit);
        totalEdit=(EditText)view.findViewById(R.id.totalEdit);
        batchEdit=(EditText)view.findViewById(R.id.batchEdit);
        tilgangBtn=(Button)view.findViewById(R.id.tilgangBtn);
        regMaxBtn=(ImageButton)view.findViewById(R.id.regMaxBtn);

        maxContainer=(TextInputLayout)view.findViewById(R.id.maxContainer);
        totalContainer=(TextInputLayout)view.findViewById(R.id.totalContainer);

        varContainer=(LinearLayout)view.findViewById(R.id.varContainer);
        maxAntalEdit=(EditText)view.findViewById(R.id.locationMax);
        // Hidden until handleBarcodeData finds a product with variances.
        varContainer.setVisibility(View.GONE);

        batchInfoContainer=(RelativeLayout)view.findViewById(R.id.batchInfoContainer);
        productNumberTxt=(TextView)view.findViewById(R.id.productNumberTxt);
        productNameTxt=(TextView)view.findViewById(R.id.productNameTxt);
        palleAntalContainer=(LinearLayout)view.findViewById(R.id.palleAntalContainer);
        palleTotalEdit=(EditText)view.findViewById(R.id.palleTotalEdit);

        // The pallet total field is shown only when the setting is on; its text is still read on
        // submit either way.
        if(hasPalle){
            palleAntalContainer.setVisibility(View.VISIBLE);
        }
        else
            palleAntalContainer.setVisibility(View.GONE);

        freeLocations=settings.getBoolean("freeLocations",false);

        // Tints both spinner backgrounds with the primary colour.
        varianceOneSpinner.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        varianceTwoSpinner.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        // Both variance adapters start empty and are refilled from the product in
        // handleBarcodeData and in the first spinner's selection listener.
        varianceOneAdapter=new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        varianceOneSpinner.setAdapter(varianceOneAdapter, true);
        varianceOneSpinner.setOnItemSelectedCustomeListener(new CustomSpinner.OnItemSelectedCustomListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // A position of -1 means nothing is selected, so the second list is left as it is.
                if(pos>-1){
                    String selectedVarOne=varianceOneAdapter.getItem(pos);
                    varianceTwoAdapter.clear();
                    // The second list depends on the first choice: it is cleared and refilled with
                    // the second variances that belong to the chosen first variance.
                    varianceTwoAdapter.addAll(barcodeData.getProduct().GetSecondVariances(selectedVarOne));
                    varianceTwoAdapter.notifyDataSetChanged();
                    // With exactly one second variance there is nothing to choose, so focus skips
                    // past the second spinner to location or total, depending on the location
                    // setting.
                    if (varianceTwoAdapter.getCount()==1){
                        if(hasLocations)
                            locationSpinner.requestFocus();
                        else
                            totalEdit.requestFocus();
                    }
                    else
                        varianceTwoSpinner.requestFocus();
                }
            }
        });
        // Made focusable in touch mode so requestFocus works on the spinner and onFocusChange can
        // open its list.
        varianceOneSpinner.setFocusableInTouchMode(true);
        varianceOneSpinner.setFocusable(true);
        varianceOneSpinner.setOnFocusChangeListener(this);

        varianceTwoAdapter=new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        varianceTwoSpinner.setAdapter(varianceTwoAdapter, true);
        varianceTwoSpinner.setOnItemSelectedCustomeListener(new CustomSpinner.OnItemSelectedCustomListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // A valid second choice moves the user on to location, or straight to total when
                // locations are off.
                if(pos>-1){
                    if(hasLocations)
                        locationSpinner.requestFocus();
                    else
                        totalEdit.requestFocus();
                }
            }
        });
        varianceTwoSpinner.setFocusableInTouchMode(true);
        varianceTwoSpinner.setFocusable(true);
        varianceTwoSpinner.setOnFocusChangeListener(this);

        // Without locations the whole container is hidden; the location field is still read on
        // submit and sends its text, which is then empty.
        if(!hasLocations){
            locationContainer.setVisibility(View.GONE);
        }
        else{
            locationContainer.setVisibility(View.VISIBLE);
            locationSpinner.setFocusableInTouchMode(true);
            locationSpinner.setFocusable(true);

            // Picking a suggestion moves focus to the total, which also runs the location check
            // when the field loses focus.
            locationSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
                    totalEdit.requestFocus();
                }
            });
        }


        regMaxBtn.setOnClickListener(this);
        tilgangBtn.setOnClickListener(this);

        // The date, location and total fields share one focus listener; onFocusChange tells them
        // apart by view id.
        dateEdit.setOnFocusChangeListener(this);
        locationSpinner.setOnFocusChangeListener(this);
        totalEdit.setOnFocusChangeListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Submit runs a chain of checks where the first failing one shows a toast or an error mark
        // and stops; only when all pass is the request built and sent.
        switch (v.getId()) {
            case R.id.tilgangBtn:
                //Tjek for barcode og varians (der kan også godt være bcdata men ingen produkt).
                if(barcodeData==null || barcodeData.getProduct()==null)
                    Toast.makeText(getActivity(), getResources().getString(R.string.productNotSelectedTxt), Toast.LENGTH_SHORT).show();
                else if (barcodeData.isHasVariances() && varianceTwoSpinner.getSelectedItemPosition()<0)
                    Toast.makeText(getActivity(), getResources().getString(R.string.varianceNotSelectedTxt), Toast.LENGTH_SHORT).show();
                else if(barcodeData.isHasBatch() && batchEdit.getText().toString().equals(""))
                    batchEdit.setError("!");
                else if(barcodeData.isHasBatch() &&  dateEdit.getText().toString().equals(""))
                    dateEdit.setError("!");
                else if(hasLocations && (locationSpinner.getText().toString().equals("") || locationSpinner.getError()!=null))
                    locationSpinner.setError("!");
                else if (totalEdit.getText().toString().equals("") || totalEdit.getError()!=null)
                    totalEdit.setError("!");
                else {
                    // Parsing is kept apart so that text like "3," marks the total field and
                    // leaves the switch, instead of showing the general failure toast.
                    double total;
                    try {
                        total = Double.parseDouble(totalEdit.getText().toString());
                    } catch (Exception e) {
                        totalEdit.setError("!");
                        break;
                    }
                    try {
                        // The entered count is turned into units by barcode type. For example, a
                        // colli barcode with a split of 12 and an entry of 3 sends 36.0, and a
                        // pallet barcode with a pallet count of 40 and an entry of 2 sends 80.0;
                        // for other barcodes the typed value is sent as is.
                        if (barcodeData.isColliBarcode())
                            total *= barcodeData.getProduct().getSplit();
                        else if(barcodeData.isPalleBarcode())
                            total *= barcodeData.getProduct().getPalleantal();

                        // Dates are typed or picked as dd-MM-yyyy and sent as yyyy-MM-dd HH:mm:ss,
                        // so a parsed date goes out with a 00:00:00 time.
                        SimpleDateFormat destformatter=new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        // Without a batch the current moment is sent as the date; with a batch a
                        // date that does not parse throws and ends in the general failure toast.
                        Date expDate=new Date();

                        if(barcodeData.isHasBatch())
                            expDate= destformatter.parse(dateEdit.getText().toString());
                        SimpleDateFormat destformatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        // Stays null for products without variances; otherwise holds both chosen
                        // values, with an empty string for a spinner that has no selection.
                        Variance var=null;
                        if(barcodeData.isHasVariances()){
                            String varOne="";
                            String varTwo="";
                            if(varianceOneAdapter!=null && varianceOneSpinner.getSelectedItem()!=null)
                                varOne=varianceOneAdapter.getItem(varianceOneSpinner.getSelectedItemPosition());
                            if(varianceTwoAdapter!=null && varianceTwoSpinner.getSelectedItem()!=null)
                                varTwo=varianceTwoAdapter.getItem(varianceTwoSpinner.getSelectedItemPosition());

                            var=new Variance();
                            var.setVarianceOne(varOne);
                            var.setVarianceTwo(varTwo);
                        }
                        // The callback reads barcodeData for the toast before setting it to null,
                        // so that order must be kept; clearFields then resets the form for the
                        // next product.
                        new AddToLocationAsyncTask(getActivity(), var, new AddToLocationAsyncTask.AddToLocationDelegate() {
                            @Override
                            public void isRegistered(Boolean success) {
                                if (success) {
                                    Toast.makeText(getActivity(), barcodeData.getProduct().getVarenr() + " " + getResources().getString(R.string.updatedTxt), Toast.LENGTH_LONG).show();
                                    barcodeData = null;
                                    clearFields();
                                } else
                                    Toast.makeText(getActivity(), getResources().getString(R.string.prodblemTxt), Toast.LENGTH_LONG).show();

                            }
                        }).execute(settings.getString("user_cvr", null),barcodeData.getProduct().getVarenr(),barcodeData.getProduct().getBeskriv(),String.valueOf(total),
                                selectedWarehouse, locationSpinner.getText().toString(), selectedSupplier, batchEdit.getText().toString(),
                                destformatter2.format(expDate),settings.getString("username", null),bestillingNumber,
                                palleTotalEdit.getText().toString());
                        // The keyboard is hidden right after the task is started, without waiting
                        // for its result.
                        Utils.hideSoftKeyboard(getActivity().getCurrentFocus(), getActivity());

                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.prodblemTxt), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Opens the max dialog for the current product, warehouse and both chosen variances,
            // with an empty string for each unselected variance; barcodeData must hold a product
            // here, and the button is only made visible from downloadAvailableLocations.
            case R.id.regMaxBtn:
                Intent i = new Intent(getActivity(), RegMaxTilgangDialog.class);
                i.putExtra("selected_product", barcodeData.getProduct().getVarenr());
                i.putExtra("selected_warehouse", selectedWarehouse);
                String varOne="";
                String varTwo="";
                if(varianceOneAdapter!=null && varianceOneSpinner.getSelectedItem()!=null)
                    varOne=varianceOneAdapter.getItem(varianceOneSpinner.getSelectedItemPosition());
                if(varianceTwoAdapter!=null && varianceTwoSpinner.getSelectedItem()!=null)
                    varTwo=varianceTwoAdapter.getItem(varianceTwoSpinner.getSelectedItemPosition());
                i.putExtra("selected_var1",varOne);
                i.putExtra("selected_var2",varTwo);

                startActivityForResult(i, REGISTER_MAX_RESULT);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result with RESULT_OK and data is used; a cancelled dialog leaves the location
        // field unchanged.
        if (requestCode == REGISTER_MAX_RESULT) {
            if (resultCode == Activity.RESULT_OK && data !=null) {
                // Only the text is set here; the max field and error mark are updated by the
                // focus-loss check on the location field.
                String selectedLocation=data.getStringExtra("selected_location");
                if(selectedLocation!=null)
                    locationSpinner.setText(selectedLocation);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus drives the input flow: a variance spinner that gains focus opens its list, the
        // date field opens a picker, the location field loads its list on focus and checks its
        // text on loss, and the total field checks its value on loss.
        switch (v.getId()){
            case R.id.varianceOneSpinner:
                if(v.hasFocus()){
                    // performClick is posted to the UI thread so the spinner acts as if tapped and
                    // opens its list when focus moves to it, including focus set from
                    // handleBarcodeData.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            varianceOneSpinner.performClick();
                        }
                    });
                }
                break;
            case R.id.varianceTwoSpinner:
                if(v.hasFocus()){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            varianceTwoSpinner.performClick();
                        }
                    });
                }
                break;
            case R.id.dateEdit:
                if(hasFocus){
                    // The picker opens on today, and the same Calendar is then set to the chosen
                    // day before it is formatted.
                    final Calendar today = Calendar.getInstance();
                    DatePickerDialog dialog=new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month,int day) {
                            SimpleDateFormat destformatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                            today.set(year, month, day);
                            dateEdit.setText(destformatter.format(today.getTime()));
                            Utils.hideSoftKeyboard(dateEdit, getActivity());
                            // After a date is picked, focus moves on to the location field.
                            locationSpinner.requestFocus();
                        }

                    }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                    // The minimum is the current time less 1000 ms, so days before today cannot be
                    // picked.
                    dialog.getDatePicker().setMinDate(Calendar.getInstance().getTime().getTime()-1000);
                    dialog.show();

                }
                break;
            case R.id.locationSpinner:
                if(v.hasFocus()){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each time the field gains focus a fresh adapter is built for the
                            // current variance choice.
                            downloadAvailableLocations();
                        }
                    });
                }
                else{
                    // On focus loss the typed text must exactly match a location in the adapter. A
                    // match shows that location's max, or hides the max field when the max is
                    // -99999, and clears the error; no match, or a null or empty adapter, leaves
                    // the error set.
                    String selctedLocation=locationSpinner.getText().toString();
                    if(locationAdapter!=null && locationAdapter.getCount()>0){
                        for(int i=0; i<locationAdapter.getCount(); i++){
                            Location l=locationAdapter.getItem(i);
                            if(selctedLocation.equals(l.getLocation())){
                                // The -99999 max value hides the max field instead of showing a
                                // number.
                                if(l.getMaxAntal()==-99999){
                                    maxContainer.setVisibility(View.GONE);
                                }
                                else{
                                    maxContainer.setVisibility(View.VISIBLE);
                                    maxAntalEdit.setText(String.valueOf(l.getMaxAntal()));
                                }
                                locationSpinner.setError(null);
                                // Returns at once so the error line after the loop is only reached
                                // when nothing matched.
                                return;
                            }
                        }
                    }
                    locationSpinner.setError(getResources().getString(R.string.errorTitleTxt));
                }

                break;
            case R.id.totalEdit:
                if(!hasFocus){
                    Utils.hideSoftKeyboard(totalEdit, getActivity());

                    // The old error is cleared first so that only the checks below decide the
                    // mark.
                    totalEdit.setError(null);

                    try {
                        if (totalEdit.getText().toString().length()==0){
                            totalEdit.setError("!");
                            return;
                        }

                        // A total above the shown max gets the too-large error, unless the max is
                        // -1. For example, a total of 12 against a max of 10 is marked, while 12
                        // against -1 is not. When the max field is empty, parsing throws and the
                        // catch leaves the total without an error.
                        double tot = Double.parseDouble(totalEdit.getText().toString());
                        double max=Double.parseDouble(maxAntalEdit.getText().toString());
                        if(tot>max && max!=-1)
                            totalEdit.setError(getResources().getString(R.string.bigAmount));
                    } catch (Exception e) {

                    }
                }
                break;
        }
    }


    /**
     * Adds product search to the action bar search view, so picking a suggestion runs the same
     * lookup as a scan.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //aktivér seachview
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The action_search item must already be in the menu, since its action view is cast to
        // SearchView and used directly.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchText = (AutoCompleteTextView) searchView
                .findViewById(R.id.search_src_text);
        searchText.setFocusableInTouchMode(true);

        // Suggestions start after three typed characters.
        searchText.setThreshold(3);
        searchText.setHint(getResources().getString(R.string.productNumberText));
        searchAdapter = new ProductSearchArrayAdapter(getActivity(), android.R.layout.select_dialog_item, null, settings.getString("user_cvr",""), searchText);

        searchText.setAdapter(searchAdapter);

        searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                if (searchAdapter != null) {
                    ProductSearchItem si = searchAdapter.getItem(position);
                    // The product number is trimmed before the lookup, so surrounding spaces in
                    // the suggestion do not reach the request.
                    String code = si.getProductno().trim();

                    handleSelectedCode(code);
                }
            }
        });
    }

    /**
     * Resets every input, hides the max, variance and batch sections and the max button, and
     * restores the total hint. It also blanks the action bar title and subtitle set from the
     * supplier and warehouse in onCreateView.
     */
    private void clearFields(){
        searchText.setText("");
        locationSpinner.setText("");
        locationSpinner.setError(null);
        totalEdit.setError(null);
        totalEdit.setText("");
        palleTotalEdit.setText("");
        totalContainer.setHint(getResources().getString(R.string.totalTxt));
        maxContainer.setVisibility(View.GONE);
        varContainer.setVisibility(View.GONE);
        productNameTxt.setText("");
        productNumberTxt.setText("");
        maxAntalEdit.setText("");
        batchEdit.setText("");
        dateEdit.setText("");
        regMaxBtn.setVisibility(View.GONE);
        batchInfoContainer.setVisibility(View.GONE);

        ActionBar bar=((TilgangActivity)getActivity()).getSupportActionBar();
        if(bar!=null){
            bar.setTitle("");
            bar.setSubtitle("");
        }
    }

    /**
     * Builds the location list for the current product, warehouse and variances. A spinner with no
     * selection sends the literal fallback value from the first two lines instead of a variance,
     * and barcodeData must hold a product.
     */
    private void downloadAvailableLocations(){
        String selectedVarOne="Ingen varians";
        String selectedVarTwo="Ingen varians";
        if(varianceOneAdapter!=null && varianceOneSpinner.getSelectedItem()!=null)
            selectedVarOne=varianceOneAdapter.getItem(varianceOneSpinner.getSelectedItemPosition());

        if(varianceTwoAdapter!=null && varianceTwoSpinner.getSelectedItem()!=null)
            selectedVarTwo=varianceTwoAdapter.getItem(varianceTwoSpinner.getSelectedItemPosition());

        // The threshold is set to 0 before the adapter is attached.
        locationSpinner.setThreshold(0);
        locationAdapter = new TilgangLocationArrayAdapter(getActivity(), android.R.layout.select_dialog_item, null, selectedWarehouse, selectedVarOne, selectedVarTwo, settings.getString("user_cvr", ""), barcodeData.getProduct().getVarenr(), locationSpinner);
        locationSpinner.setAdapter(locationAdapter);
        locationSpinner.requestFocus();

        // The max button is shown only when locations are on and the setting for free locations is
        // off.
        if(hasLocations && !freeLocations){
            regMaxBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The reader is claimed whenever the fragment resumes and released in onPause, so scans only
     * reach a fragment in the foreground; a failed claim shows a toast and leaves the fragment
     * without scanning.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (barcodeReader != null) {
            try {
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Scanner unavailable",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        if (barcodeReader != null) {
            // release the scanner claim so we don't get any scanner
            // notifications while paused.
            barcodeReader.release();
        }
    }

    /**
     * Removes both listeners, since the reader comes from the activity and would otherwise keep
     * calling back into a destroyed fragment.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (barcodeReader != null) {
            barcodeReader.removeBarcodeListener(this);
            barcodeReader.removeTriggerListener(this);
        }
    }

    /**
     * Works on the barcodeReader field, so that field must be set before this is called, as
     * onCreateView does.
     */
    private void addBarcodeListener(BarcodeReader reader){
        // register bar code event listener
        barcodeReader.addBarcodeListener(this);

        // set the trigger mode to client control
        try {
            // Client control mode leaves the trigger to the app, which is why onTriggerEvent turns
            // aim, light and decode on and off itself.
            barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
        } catch (UnsupportedPropertyException e) {
            Toast.makeText(getActivity(), "Failed to apply properties", Toast.LENGTH_SHORT).show();
        }
        // register trigger state change listener
        barcodeReader.addTriggerListener(this);

        // All settings are collected in one map and applied at once with setProperties.
        Map<String, Object> properties = new HashMap<String, Object>();
        // Set Symbologies On/Off
        properties.put("DEC_CODE128_ENABLED", true);
        properties.put("DEC_GS1_128_ENABLED", true);
        properties.put("DEC_QR_ENABLED", true);
        properties.put("DEC_CODE39_ENABLED", true);
        properties.put("DEC_CODABAR_ENABLED", true);
        properties.put("DEC_WINDOW_MODE", true);
        properties.put("NTF_BAD_READ_ENABLED", true);
        properties.put("DEC_DATAMATRIX_ENABLED", true);
        properties.put("DEC_UPCA_ENABLE", true);
        properties.put("DEC_I25_ENABLED", true);
        properties.put("DEC_EAN13_ENABLED", true);
        properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
        properties.put("DEC_AZTEC_ENABLED", true);
        properties.put("DEC_PDF417_ENABLED", false);

        // Set Max Code 39 barcode length
        properties.put("DEC_CODE39_MAX_LENGTH", 10);

        // Apply the settings
        barcodeReader.setProperties(properties);

    }

    /**
     * Reader events are posted to the UI thread before any view is touched. A scan while the
     * location field has focus is taken as a location and moves focus to the total; any other scan
     * is looked up as a product code.
     */
    @Override
    public void onBarcodeEvent(final BarcodeReadEvent barcodeReadEvent) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(locationSpinner.hasFocus()){
                    locationSpinner.setText(barcodeReadEvent.getBarcodeData());
                    totalEdit.requestFocus();
                }
                else{
                    handleSelectedCode(barcodeReadEvent.getBarcodeData());
                }
            }
        });
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(),"Ingen data", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The trigger state (true while pressed) is passed to aim, light and decode, so the scanner
     * reads only while the trigger is held. Without a claim from onResume the calls throw and only
     * a toast is shown.
     */
    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
        try {
            barcodeReader.aim(triggerStateChangeEvent.getState());
            barcodeReader.light(triggerStateChangeEvent.getState());
            barcodeReader.decode(triggerStateChangeEvent.getState());
        } catch (ScannerNotClaimedException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Scanner is not claimed",  Toast.LENGTH_SHORT).show();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Scanner unavailable",  Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the code with the user's CVR setting. The result replaces barcodeData, even when it
     * is null, and the form is always cleared, so a failed lookup also discards the previous
     * product.
     */
    private void handleSelectedCode(String code){

        new GetProductInfoByBarcodeAsync(new GetProductInfoByBarcodeAsync.ProductInfoDelegate(){
            @Override
            public void productInfoResponse(BarcodeData barcodeDataResult) {
                barcodeData = barcodeDataResult;
                clearFields();

                Utils.hideSoftKeyboard(getActivity().getCurrentFocus(), getActivity());
                // A result without a product counts as not found: a short alarm tone plays and a
                // toast is shown, and any exception while doing so is dropped.
                if (barcodeData != null && barcodeData.getProduct()!=null) {
                    handleBarcodeData();

                } else {
                    try {
                        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                        toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 600); //played duration in ms
                        Toast.makeText(getActivity(), getResources().getString(R.string.productMissingTxt), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {

                    }
                }
            }
        }, getActivity()).execute(settings.getString("user_cvr", null), code);
    }

    /**
     * Lays out the form for the product in barcodeData and moves focus to the first field that
     * still needs input. It needs a product in barcodeData and expects the form to have just been
     * cleared by clearFields.
     */
    public void handleBarcodeData(){
        varContainer.setVisibility(View.GONE);
        batchInfoContainer.setVisibility(View.GONE);
        productNumberTxt.setText(barcodeData.getProduct().getVarenr());
        productNameTxt.setText(barcodeData.getProduct().getBeskriv());
        // The hint tells the user which unit to enter, matching the multiplication on submit, so a
        // colli or pallet barcode never takes the GS1 prefill branch.
        if(barcodeData.isColliBarcode())
            totalContainer.setHint(getString(R.string.colliQtyTxt));
        else if (barcodeData.isPalleBarcode())
            totalContainer.setHint(getString(R.string.palletQtyTxt));
        else if(barcodeData.isGS1()){
            // A GS1 code fills the batch and takes the expiry date if it is still in the future,
            // else the minimum durability date if that is; a past date leaves the field empty for
            // the user to pick.
            SimpleDateFormat destformatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            batchEdit.setText(barcodeData.getBatchNumber());
            if (barcodeData.getExpirtDate() != null && barcodeData.getExpirtDate().after(Calendar.getInstance().getTime())) {
                dateEdit.setText(destformatter.format(barcodeData.getExpirtDate()));
            } else if (barcodeData.getMinimumDurabilityDate() != null && barcodeData.getMinimumDurabilityDate().after(Calendar.getInstance().getTime())) {
                dateEdit.setText(destformatter.format(barcodeData.getMinimumDurabilityDate()));
            }
            // Net weight wins over quantity; for example, a net weight of 2.5 fills the total with
            // "2.5" even when a quantity is also present.
            if(barcodeData.getNetWeight()>0.0)
                totalEdit.setText(String.valueOf(barcodeData.getNetWeight()));
            else if(barcodeData.getQuantityInParts()>0.0)
                totalEdit.setText(String.valueOf(barcodeData.getQuantityInParts()));
        }
        if(barcodeData.isHasVariances()){
            varContainer.setVisibility(View.VISIBLE);
            // A batch is asked for also when variances are chosen first.
            if(barcodeData.isHasBatch())
                batchInfoContainer.setVisibility(View.VISIBLE);
            //sæt varians 1
            varianceOneAdapter.clear();
            varianceOneAdapter.addAll(barcodeData.getProduct().GetFirstVariances());
            varianceOneAdapter.notifyDataSetChanged();

            // A single first variance needs no choice, so the second list is filled from it right
            // away; a single second variance then skips both spinners.
            if (varianceOneAdapter.getCount()==1){
                //Gå videre til næste varians.
                varianceTwoAdapter.clear();
                varianceTwoAdapter.addAll(barcodeData.getProduct().GetSecondVariances(varianceOneAdapter.getItem(0)));
                varianceTwoAdapter.notifyDataSetChanged();

                if (varianceTwoAdapter.getCount()==1){
                    //Gå videre til location
                    if(hasLocations)
                        locationSpinner.requestFocus();
                    else
                        totalEdit.requestFocus();

                }
                else{
                    varianceTwoSpinner.requestFocus();
                }
            }
            else{
                varianceOneSpinner.requestFocus();
            }
        }
        else if(barcodeData.isHasBatch()){
            // Because the form was just cleared, the batch field is empty unless GS1 prefill set
            // it, so focus lands on the first of batch, date or total that is still empty.
            batchInfoContainer.setVisibility(View.VISIBLE);
            if(batchEdit.getText().length()==0)
                batchEdit.requestFocus();
            else if(dateEdit.getText().length()==0)
                dateEdit.requestFocus();
            else
                totalEdit.requestFocus();
        }
        else if(hasLocations)
            locationSpinner.requestFocus();
        else
            totalEdit.requestFocus();
    }

}
