/*
 * Lists the warehouse-move orders waiting to be picked for the cvr, warehouse and username saved
 * in preferences, fetched through the API. Tapping an order registers this terminal on it through
 * a second API call, then opens WarehouseMovePickActivity with the order number the server
 * returns. The refresh menu item repeats the load. Each call shows a non-cancelable progress
 * dialog, and both the success and the failure callback close it.
 */
package dorravik.dk.itnvision.dorravik.warehouse_move.pick;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.model.Api;
import dorravik.dk.itnvision.dorravik.model.WarehouseMoveOrder;

public class PickSelectionDialog extends AppCompatActivity {
    private SharedPreferences settings;
    private ListView ordersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.warehouse_move_pick_selection_dialog);

        settings = this.getSharedPreferences("user_preferences", MODE_PRIVATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        settings = this.getSharedPreferences("user_preferences", MODE_PRIVATE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getResources().getString(R.string.plukOrderTitle));
            }
        }

        ordersList = (ListView) findViewById(R.id.selectionList);
        loadOrders();
    }

    private void loadOrders(){
        // Clearing first means stale orders vanish while reloading and the list stays empty if the
        // request fails.
        ordersList.setAdapter(null);
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Vent venligst");
        progressDialog.show();
        // The username is null when none is stored and is sent as is; cvr and warehouse fall back
        // to "".
        String userID = settings.getString("username",null);

        // Retrofit 1 delivers these callbacks on the main thread, so they can touch the views
        // directly.
        Api.getClient().WarehouseMoveToBePickedOrders(settings.getString("user_cvr",""), settings.getString("user_warehouse",""), userID, new Callback<List<WarehouseMoveOrder>>() {
            @Override
            public void success(List<WarehouseMoveOrder> orders, Response response) {
                final WarehouseOrderArrayAdapter adapter = new WarehouseOrderArrayAdapter(PickSelectionDialog.this, orders);
                ordersList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                progressDialog.dismiss();
                // The click listener is set only after a successful load and is replaced on each
                // reload; it reads from the adapter built in this callback.
                ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        WarehouseMoveOrder order = adapter.getItem(position);
                        // A tap on a position with no order does nothing.
                        if(order != null){
                            selectOrder(order);
                        }
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                ordersList.setAdapter(null);
                Toast.makeText(PickSelectionDialog.this.getBaseContext(), "Der opstod en fejl!", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selection_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.refresh_list:
                loadOrders();
                break;
        }
        // Returns true for every item, including ones not handled here.
        return true;
    }
    /**
     * Unlike loadOrders, the cvr here falls back to null, not "".
     */
    private void selectOrder(final WarehouseMoveOrder selected){
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Vent venligst");
        progressDialog.show();
        String cvr = settings.getString("user_cvr",null);
        String user = settings.getString("username",null);
        // register this terminal on the order, then open it for picking
        Api.getClient().WarehouseMoveRegisterTerminal(cvr, user, selected.getNumber(), new Callback<WarehouseMoveOrder>() {
            @Override
            public void success(WarehouseMoveOrder order, Response response) {
                // A success with an empty body shows the failure toast and opens nothing. The
                // order number put in the extra is the server's, and the pick screen reads it with
                // getIntExtra, defaulting to 0.
                if (order != null) {
                    Intent intent = new Intent(PickSelectionDialog.this, WarehouseMovePickActivity.class);
                    intent.putExtra(WarehouseMovePickActivity.SELECTED_ORDER, order.getNumber());
                    // This screen stays underneath, and its list is not reloaded on return; only
                    // onCreate and refresh load it.
                    startActivity(intent);
                } else {
                    Toast.makeText(PickSelectionDialog.this.getBaseContext(), PickSelectionDialog.this.getResources().getString(R.string.orderStatusFail), Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed registration also empties the order list, so the user must refresh to
                // see orders again.
                ordersList.setAdapter(null);
                Toast.makeText(PickSelectionDialog.this.getBaseContext(), PickSelectionDialog.this.getResources().getString(R.string.orderStatusFail), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }
}
