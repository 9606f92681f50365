/*
 * Lists pick orders and opens PlukActivity for an order chosen by tapping its row or scanning its
 * number. Each refresh, run from onCreate, onResume and the refresh menu item, empties the list
 * and clears the locally stored sampluk products before downloading them again. It then fetches
 * orders for the stored user_cvr, username and user_warehouse. Choosing an order runs two requests
 * in sequence, the order status check and then RegisterPlukTabletUserAsyncTask, and PlukActivity
 * starts only when both succeed. The orders field holds the latest list and is what scans are
 * matched against, while the scanner is claimed in onResume, released in onPause and closed in
 * onDestroy.
 */
package dorravik.dk.itnvision.dorravik.dialogs;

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

import com.honeywell.aidc.BarcodeReadEvent;

import java.util.ArrayList;

import dorravik.dk.itnvision.dorravik.BLL.BarcodeScannerBLL;
import dorravik.dk.itnvision.dorravik.PlukActivity;
import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.adapters.OrderArrayAdapter;
import dorravik.dk.itnvision.dorravik.background_tasks.CheckOrderStatusAsyncTask;
import dorravik.dk.itnvision.dorravik.background_tasks.GetPlukOrdersAsyncTask;
import dorravik.dk.itnvision.dorravik.background_tasks.GetSamPlukProductAsyncTask;
import dorravik.dk.itnvision.dorravik.background_tasks.RegisterPlukTabletUserAsyncTask;
import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.Order;

/**
 * Class represents main Pluk screen. Here user can refresh order list and select Order.
 */
public class SelectionPlukDialog extends AppCompatActivity {

    // local variables
    private SharedPreferences settings;
    private ListView ordersList;
    /**
     * Starts empty, so a scan before the first response matches nothing.
     */
    private ArrayList<Order> orders = new ArrayList<>();
    private BarcodeScannerBLL barcodeScannerBLL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.UpdateAppLanguage(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selection);

        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        settings = getSharedPreferences("user_preferences", MODE_PRIVATE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getResources().getString(R.string.plukOrderTitle));
            }
        }

        // set local variables
        settings = getSharedPreferences("user_preferences", MODE_PRIVATE);
        ordersList = (ListView) findViewById(R.id.selectionList);

        updateListOfOrders();

        // Matching ignores surrounding spaces and case, so a scan of " ab-17 " selects order
        // "AB-17". The first match wins and is posted to the UI thread, because selectOrder starts
        // AsyncTasks and shows toasts; a scan that matches no order is ignored.
        barcodeScannerBLL = new BarcodeScannerBLL(this, new BarcodeScannerBLL.BarcodeEventDelegate() {
            @Override
            public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
                String scanData = barcodeReadEvent.getBarcodeData();
                for (final Order order: orders){
                    if (order.getOrderNr().trim().toLowerCase().equals(scanData.trim().toLowerCase())){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                selectOrder(order);
                            }
                        });
                        break;
                    }
                }

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selection_menu, menu);
        return true;
    }

    /**
     * Returns true for any item, but only refresh_list triggers a reload.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id== R.id.refresh_list) {
            updateListOfOrders();
        }
        return true;
    }


    /**
     * Method which updates ListView data by performing special AsyncTask - {@link GetPlukOrdersAsyncTask}
     */
    private void updateListOfOrders(){
        // Removing the adapter leaves the list empty while the request runs. A null response keeps
        // the list empty and leaves orders unchanged, so scans still match the previous list.
        ordersList.setAdapter(null);
        final String cvr = settings.getString("user_cvr", null);
        String userName = settings.getString("username", null);
        String warehouse = settings.getString("user_warehouse", null);

        // download sampluk products in background each time the list is refreshed
        updateSamplukProducts(cvr);

        // On success, both orders and the list view take the response, and a new click listener
        // bound to the new adapter replaces the old one.
        new GetPlukOrdersAsyncTask(this, new GetPlukOrdersAsyncTask.OrderDelegate() {
            @Override
            public void orderResponse(ArrayList<Order> responseOrders) {
                if (responseOrders != null){
                    orders = responseOrders;
                    final OrderArrayAdapter adapter = new OrderArrayAdapter(SelectionPlukDialog.this, responseOrders);
                    ordersList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // set listener on each item
                    ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            Order clickedOrder = adapter.getItem(i);
                            if (clickedOrder != null){
                                selectOrder(clickedOrder);
                            }
                        }
                    });

                }
            }
        }).execute(cvr, userName, warehouse);
    }

    /**
     * Deletes every row of the sampluk product table (null selection and arguments) before
     * starting the download, so rows from earlier refreshes are not kept. A status of -1 shows
     * getSamplukError, and any other status passes silently.
     */
    private void updateSamplukProducts(String cvr){
        getContentResolver().delete(
                DataContract.SamPlukProductEntry.CONTENT_URI,
                null,
                null
        );
        new GetSamPlukProductAsyncTask(this, new GetSamPlukProductAsyncTask.GetSamplukDelegage() {
            @Override
            public void SamplukDownloaded(int status) {
                if (status == -1){
                    Toast.makeText(SelectionPlukDialog.this, getResources().getString(R.string.getSamplukError), Toast.LENGTH_SHORT).show();
                }
            }
        }).execute(cvr);
    }

    /**
     * Method which select candidate for {@link PlukActivity}. Also here is checked Order Status before register Android Application on server.
     * If all ok, {@link PlukActivity} is started once the registration succeeds.
     * @param selectedOrder - candidate for {@link PlukActivity}
     */
    private void selectOrder(final Order selectedOrder){
        // Both requests receive user_cvr, username and the order number in that order. A false
        // status shows orderStatusFail and skips registration, and a failed registration shows
        // registerTerminalTxt. This screen stays open beneath PlukActivity.
        String cvr = settings.getString("user_cvr", null);
        String userName = settings.getString("username", null);
        new CheckOrderStatusAsyncTask(this, new CheckOrderStatusAsyncTask.CheckOrderDelegate() {
            @Override
            public void orderValidRequest(Boolean isOrderValid) {
                if (isOrderValid){
                    // Order is valid, so here android app should be registered. If app is registered, PlukActivity will be started
                    new RegisterPlukTabletUserAsyncTask(SelectionPlukDialog.this, new RegisterPlukTabletUserAsyncTask.RegAndroidDelegate() {
                        @Override
                        public void isRegistered(boolean isRegistered) {
                            if (isRegistered){
                                Intent intent = new Intent(SelectionPlukDialog.this, PlukActivity.class);
                                intent.putExtra("selected_order", selectedOrder.getOrderNr());
                                startActivity(intent);
                            } else {
                                Toast.makeText(SelectionPlukDialog.this, getResources().getString(R.string.registerTerminalTxt), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).execute(cvr, userName, selectedOrder.getOrderNr());
                } else {
                    Toast.makeText(SelectionPlukDialog.this, getResources().getString(R.string.orderStatusFail), Toast.LENGTH_SHORT).show();
                }
            }
        }).execute(cvr, userName, selectedOrder.getOrderNr());
    }

    /**
     * Refreshes the list on every return, including right after onCreate, then claims the scanner
     * so scans reach the delegate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateListOfOrders();
        if (barcodeScannerBLL != null){
            barcodeScannerBLL.claim();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (barcodeScannerBLL != null){
            barcodeScannerBLL.close();
        }
    }

    /**
     * Releases the claim taken in onResume while the screen is not in front; onDestroy closes the
     * scanner for good.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeScannerBLL != null){
            barcodeScannerBLL.release();
        }
    }
}
