/*
 * Runs the picking screens end to end under Robolectric against the WmsServer backend: the order
 * list, the pick screen, its details and edit dialogs, finishing, signing and receipt printing.
 * Scans enter through BarcodeReader.scan. Each result is checked on screen by binding the pick
 * list's rows into text, and on the server by reading WmsServer.snapshot() as JSON for orders,
 * picks, stock and signatures. The helpers chain in the app's own order: orderList signs in and
 * loads the list, openOrder taps an order and starts PlukActivity, and details opens the dialog a
 * scan asked for. Every screen started through start is kept in screens and shut down after each
 * test.
 */
package dorravik.dk.itnvision.dorravik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.honeywell.aidc.BarcodeReader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import dorravik.dk.itnvision.dorravik.custom_views.CustomSpinner;
import dorravik.dk.itnvision.dorravik.dialogs.EditPickDialog;
import dorravik.dk.itnvision.dorravik.dialogs.PlukDetailsDialog;
import dorravik.dk.itnvision.dorravik.dialogs.SelectionPlukDialog;
import dorravik.dk.itnvision.dorravik.model.LocationList;
import dorravik.dk.itnvision.dorravik.pickandpack.SendSignature;
import dorravik.dk.itnvision.dorravik.receipt_printer.PrintReceiptActivity;
import wmsstub.WmsServer;

public class PickTest extends ScreenTestBase {

    /**
     * Holds every controller that start has built, in start order; closeScreens winds each one
     * down after the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Closes the screens, so their scanners take no scans of later tests. */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : screens) {
            try {
                // Screens that a test has already destroyed, such as those finishOrder ends, are
                // still in the list, so a failure is swallowed per screen and the remaining
                // screens still get closed.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // The intent must name the expected screen, so a flow that opens the wrong activity fails
        // here rather than later on a missing view.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so the returned screen is
        // already resumed.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        return c;
    }

    private static Intent next(Activity from) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the call that finds it stores
        // it in the one-element array; the array also lets the lambda, which may only capture
        // effectively final locals, hand the value back.
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Anna's order list, loaded. */
    private SelectionPlukDialog orderList() {
        LoginActivity login = signIn("anna", "anna123");
        // The click only records the started intent; start on the next line builds the list screen
        // from it.
        login.findViewById(R.id.plukBtn).performClick();
        SelectionPlukDialog list = start(SelectionPlukDialog.class, shadowOf(login).getNextStartedActivity()).get();
        // The list loads on create and again on resume: both answers are in before the test goes on.
        AtomicBoolean loaded = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this marker runs
        // only after the loading tasks queued before it. Idling the main looper then delivers
        // their results to the screen.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        waitUntil(loaded::get);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static List<String> orders(SelectionPlukDialog list) {
        ListView v = list.findViewById(R.id.selectionList);
        List<String> out = new ArrayList<>();
        // Renders each adapter row with a null convertView and reads it as a TextView, so the
        // strings follow the adapter's order; with no adapter yet the result is empty.
        for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++) {
            out.add(((TextView) v.getAdapter().getView(i, null, v)).getText().toString());
        }
        return out;
    }

    private static void tapOrder(SelectionPlukDialog list, String nr) {
        ListView v = list.findViewById(R.id.selectionList);
        // Looks for a row starting with the number followed by " - ", so 500 would not match 5001;
        // with no such row, get throws IndexOutOfBoundsException and the test fails.
        int i = 0;
        while (!orders(list).get(i).startsWith(nr + " - ")) i++;
        // The row view is rendered afresh and passed with the row index as both position and id.
        v.performItemClick(v.getAdapter().getView(i, null, v), i, i);
    }

    /** Opens an order from the list and waits for its lines. */
    private ActivityController<PlukActivity> openOrder(SelectionPlukDialog list, String nr) {
        tapOrder(list, nr);
        ActivityController<PlukActivity> pluk = start(PlukActivity.class, next(list));
        // The screen counts as ready once its adapter yields at least one row.
        waitUntil(() -> !rows(pluk.get()).isEmpty());
        return pluk;
    }

    /** The pick list's rows, each bound by the list's adapter. */
    private static List<View> rowViews(Activity pluk) {
        RecyclerView v = pluk.findViewById(R.id.plukList);
        RecyclerView.Adapter a = v == null ? null : v.getAdapter();
        List<View> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            // Each row gets its own fresh holder of view type 0, bound through the adapter, so
            // every row is read whether or not the RecyclerView has laid it out; with no list view
            // or adapter the result is empty.
            RecyclerView.ViewHolder h = a.createViewHolder(v, 0);
            a.bindViewHolder(h, i);
            out.add(h.itemView);
        }
        return out;
    }

    /** The shown pick lines as "varenr rest [location] [batch/expiry]". */
    private static Set<String> rows(Activity pluk) {
        Set<String> out = new HashSet<>();
        for (View r : rowViews(pluk)) {
            StringBuilder row = new StringBuilder();
            // Fields are joined in this order with single spaces, and any that is not VISIBLE is
            // skipped, so a line without a batch reads "1001 4.0 A-01" and a batch line gains the
            // batch text as a fourth part.
            for (int id : new int[]{R.id.productNumberTxt, R.id.restTxt, R.id.locationTxt, R.id.batchTxt}) {
                TextView t = r.findViewById(id);
                if (t.getVisibility() == View.VISIBLE) row.append(row.length() > 0 ? " " : "").append(t.getText());
            }
            // The result is a set, so row order does not matter and two identical lines count
            // once.
            out.add(row.toString());
        }
        return out;
    }

    private static Set<String> set(String... rows) {
        return new HashSet<>(Arrays.asList(rows));
    }

    private static JsonObject tenant() {
        // A fresh snapshot is parsed on every call, so each read sees the server state at that
        // moment; all tests use the tenant keyed 12345678.
        return JsonParser.parseString(WmsServer.snapshot()).getAsJsonObject().getAsJsonObject("tenants").getAsJsonObject("12345678");
    }

    /** The stand-in's pick order (cvr 12345678) as it stands now. */
    private static JsonObject serverOrder(String nr) {
        // Returns the first pick order whose OrderNr matches; a missing order fails the test with
        // an AssertionError instead of returning null.
        for (JsonElement o : tenant().getAsJsonArray("pickOrders")) {
            if (o.getAsJsonObject().get("OrderNr").getAsString().equals(nr)) return o.getAsJsonObject();
        }
        throw new AssertionError("no order " + nr);
    }

    /** Locks an order for bo as his terminal would. */
    private static void lockForBo(String order) throws Exception {
        // POSTs a JSON body with cvr, username and ordernr; the 200 check makes a refused lock
        // fail here rather than at the test's later toast check.
        HttpURLConnection c = (HttpURLConnection) new URL("https://nordic.warehouse-api.example/api/dorravik/v1/RegisterTerminal").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream os = c.getOutputStream()) {
            os.write(("{\"cvr\":\"12345678\",\"username\":\"bo\",\"ordernr\":\"" + order + "\"}").getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    /**
     * The list shows both open orders and no toast. After another user locks 5001, tapping it
     * gives the orderStatusFail toast and starts nothing, a refresh drops it, and scanning 5002
     * opens that order locked by the signed-in user.
     */
    @Test
    public void theOrderListShowsOpenOrdersRefreshesOpensAScannedOrderAndRefusesALockedOne() throws Exception {
        SelectionPlukDialog list = orderList();
        assertEquals(Arrays.asList("5001 - Kunde A ApS", "5002 - Kunde B A/S"), orders(list));
        assertNull(ShadowToast.getTextOfLatestToast());

        // The lock is taken after the list has loaded, so 5001 is still listed and the tap runs
        // into the refusal.
        lockForBo("5001");
        tapOrder(list, "5001");
        waitUntil(() -> list.getString(R.string.orderStatusFail).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(list).getNextStartedActivity());

        // The refresh reloads from the server, which now leaves out the locked 5001.
        shadowOf(list).clickMenuItem(R.id.refresh_list);
        waitUntil(() -> orders(list).equals(Arrays.asList("5002 - Kunde B A/S")));

        // Scanning an order number on the list screen opens that order without a tap.
        BarcodeReader.scan("5002", "]A0");
        Intent pluk = next(list);
        assertEquals("5002", pluk.getStringExtra(PlukActivity.SELECTED_ORDER));
        assertEquals("anna", serverOrder("5002").get("lockedBy").getAsString());
    }

    @Test
    public void aFailedSamplukDownloadIsReported() {
        LoginActivity login = signIn("anna", "anna123");
        // Replaces the stored cvr with 99999999, committed synchronously before the list screen
        // starts, so the download it makes on create already sees the new value.
        login.getSharedPreferences("user_preferences", 0).edit().putString("user_cvr", "99999999").commit();
        login.findViewById(R.id.plukBtn).performClick();
        SelectionPlukDialog list = start(SelectionPlukDialog.class, shadowOf(login).getNextStartedActivity()).get();
        waitUntil(() -> list.getString(R.string.getSamplukError).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(orders(list).isEmpty());
    }

    @Test
    public void quickBookingBooksOneAColliOrAPalletWithTheSamplukExtraAndRefusesAnUnknownCode() {
        // Order 5001 starts with four lines; 9001 has the same rest and location as 1001 and moves
        // with it in every quick booking below.
        PlukActivity pluk = openOrder(orderList(), "5001").get();
        assertEquals(set("1001 5.0 A-01", "1002 4.0 A-02", "1003 2.0 A-03", "9001 5.0 A-01"), rows(pluk));

        // Turns quick booking on, so scans book at once without the details dialog.
        shadowOf(pluk).clickMenuItem(R.id.defaultCheck);
        // Worked through: the first code takes 1 off the rest (5.0 to 4.0), the second 12 more
        // (4.0 to -8.0) and the pallet code 480 more (-8.0 to -488.0), each time on 1001 and 9001
        // together; rests may go below zero.
        BarcodeReader.scan("5701234567899", "]E0");
        waitUntil(() -> rows(pluk).containsAll(set("1001 4.0 A-01", "9001 4.0 A-01")));
        BarcodeReader.scan("15701234567896", "]E0");
        waitUntil(() -> rows(pluk).containsAll(set("1001 -8.0 A-01", "9001 -8.0 A-01")));
        BarcodeReader.scan("P1001", "]C0");
        waitUntil(() -> rows(pluk).containsAll(set("1001 -488.0 A-01", "9001 -488.0 A-01")));
        // None of these scans started a dialog or another screen.
        assertNull(shadowOf(pluk).getNextStartedActivity());

        BarcodeReader.scan("5700000000000", "]E0");
        // An unknown code books nothing and is answered with the productMissingTxt toast straight
        // away, with no wait.
        assertEquals(pluk.getString(R.string.productMissingTxt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningThePickScreenKeepsItsPicksInOneListAndTheScannerGoesOn() {
        ActivityController<PlukActivity> pluk = openOrder(orderList(), "5001");
        shadowOf(pluk.get()).clickMenuItem(R.id.defaultCheck);
        BarcodeReader.scan("5701234567899", "]E0");
        waitUntil(() -> rows(pluk.get()).contains("1001 4.0 A-01"));

        // recreate destroys and rebuilds the activity as a rotation does; the same
        // marker-then-idle wait as in orderList lets any reload finish before the checks.
        pluk.recreate();
        AtomicBoolean settled = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> settled.set(true));
        waitUntil(settled::get);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one fragment after the rebuild, so the restored screen has not added a second
        // pick list over the first.
        assertEquals(1, pluk.get().getSupportFragmentManager().getFragments().size());
        waitUntil(() -> rows(pluk.get()).size() == 4);
        // The 4.0 booked before the rebuild survives, and the other lines are as first loaded.
        assertEquals(set("1001 4.0 A-01", "1002 4.0 A-02", "1003 2.0 A-03", "9001 4.0 A-01"), rows(pluk.get()));
        // The rebuilt screen still books scans: 4.0 drops to 3.0.
        BarcodeReader.scan("5701234567899", "]E0");
        waitUntil(() -> rows(pluk.get()).containsAll(set("1001 3.0 A-01", "9001 3.0 A-01")));
    }

    @Test
    public void withoutQuickBookingTheDetailsDialogTakesTheQuantityTheChosenBatchAndAnEdit() {
        ActivityController<PlukActivity> pluk = openOrder(orderList(), "5001");
        // Quick booking is off, so the scan opens PlukDetailsDialog, and details pauses the pick
        // screen under it.
        BarcodeReader.scan("5705555000028", "]E0");
        PlukDetailsDialog details = details(pluk);
        ((EditText) details.findViewById(R.id.totalEdit)).setText("2");
        details.findViewById(R.id.updatePlukBtn).performClick();
        assertTrue(details.isFinishing());
        // Resuming the paused pick screen lets it show the booking the dialog made.
        pluk.resume();
        waitUntil(() -> rows(pluk.get()).contains("1003 0.0 A-03"));

        // A batch product: the stand-in's batch locations, first expiry first; the user takes the second.
        BarcodeReader.scan("5709999000019", "]E0");
        PlukDetailsDialog batch = details(pluk);
        CustomSpinner spinner = batch.findViewById(R.id.batchEdit);
        waitUntil(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
        // The first entry is batch B-2401; index 1 is the other batch.
        assertEquals("B-2401", ((LocationList) spinner.getAdapter().getItem(0)).getBatch());
        spinner.setSelection(1);
        ((EditText) batch.findViewById(R.id.totalEdit)).setText("4");
        batch.findViewById(R.id.updatePlukBtn).performClick();
        assertTrue(batch.isFinishing());
        pluk.resume();
        // Taking 4 from the second batch empties 1002, and the row now shows that batch's location
        // B-02 and its batch text instead of A-02.
        waitUntil(() -> rows(pluk.get()).contains("1002 0.0 B-02 B-2402/2027-09-30"));

        // Editing the picked 1003 line down to 1.
        pluk.pause();
        for (View row : rowViews(pluk.get())) {
            // Clicks the edit button on the bound row of 1003; the intent it starts is read from
            // the pick screen.
            if (((TextView) row.findViewById(R.id.productNumberTxt)).getText().toString().equals("1003")) row.findViewById(R.id.editLine).performClick();
        }
        EditPickDialog edit = start(EditPickDialog.class, shadowOf(pluk.get()).getNextStartedActivity()).get();
        EditText total = edit.findViewById(R.id.totalEdit);
        // The dialog loads the 2 already picked, shown as 2.0, and waiting for it means the test
        // edits the loaded value.
        waitUntil(() -> total.getText().toString().equals("2.0"));
        total.setText("1");
        edit.findViewById(R.id.updatePlukBtn).performClick();
        assertTrue(edit.isFinishing());
        pluk.resume();
        // Lowering the pick from 2 to 1 returns 1 to the rest, so 0.0 becomes 1.0.
        waitUntil(() -> rows(pluk.get()).contains("1003 1.0 A-03"));
        // 1001 and 9001 keep 5.0, since nothing was quick booked in this test.
        assertEquals(set("1001 5.0 A-01", "1002 0.0 B-02 B-2402/2027-09-30", "1003 1.0 A-03", "9001 5.0 A-01"), rows(pluk.get()));
    }

    /** Finish order, answering the not-all-picked question with the button (0: no question). */
    private static void finishOrder(ActivityController<PlukActivity> pluk, int button) {
        shadowOf(pluk.get()).clickMenuItem(R.id.finishOrder);
        // With button 0 no dialog is looked for; otherwise the latest dialog must carry
        // missingPlukMessage before the given button is pressed.
        if (button != 0) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(pluk.get().getString(R.string.missingPlukMessage), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(button).performClick();
        }
        // Waits for the screen to finish by itself, then ends the controller so its scanner takes
        // no later scans; closeScreens meets it again afterwards.
        waitUntil(pluk.get()::isFinishing);
        pluk.pause().stop().destroy();
    }

    /** An order's booked picks as lbn, qty, location and batch. */
    private static String picks(JsonObject order) {
        JsonArray out = new JsonArray();
        for (JsonElement e : order.getAsJsonArray("picks")) {
            JsonObject k = e.getAsJsonObject(), p = new JsonObject();
            // Only these four fields are kept, in this order, and empty ones are dropped, so a
            // pick without a batch reads {"lbn":112,"qty":24.0,"lokation":"B-01"}. The tests
            // compare the resulting string, so both field order and pick order matter.
            for (String f : new String[]{"lbn", "qty", "lokation", "batch"}) if (k.has(f) && !k.get(f).getAsString().isEmpty()) p.add(f, k.get(f));
            out.add(p);
        }
        return out.toString();
    }

    /**
     * Order 5002 is picked in full, 24 of 1001 from B-01 and 10 of the batch product 1004 from
     * A-02, so finishing asks no question.
     */
    @Test
    public void finishingAllPickedUploadsItAndTheStandInFinishesTheOrderAndLowersStock() {
        SelectionPlukDialog list = orderList();
        ActivityController<PlukActivity> pluk = openOrder(list, "5002");
        BarcodeReader.scan("5701234567899", "]E0");
        PlukDetailsDialog line = details(pluk);
        ((EditText) line.findViewById(R.id.totalEdit)).setText("24");
        line.findViewById(R.id.updatePlukBtn).performClick();
        pluk.resume();
        waitUntil(() -> rows(pluk.get()).contains("1001 0.0 B-01"));
        BarcodeReader.scan("5707777000015", "]E0");
        PlukDetailsDialog batch = details(pluk);
        ((EditText) batch.findViewById(R.id.totalEdit)).setText("10");
        batch.findViewById(R.id.updatePlukBtn).performClick();
        pluk.resume();
        waitUntil(() -> rows(pluk.get()).contains("1004 0.0 A-02 L100/2027-01-15"));

        finishOrder(pluk, 0);
        JsonObject order = serverOrder("5002");
        assertTrue(order.get("finished").getAsBoolean());
        // The server lists the picks by lbn, 111 before 112, even though 1001 was booked first.
        assertEquals("[{\"lbn\":111,\"qty\":10.0,\"lokation\":\"A-02\",\"batch\":\"L100\"},{\"lbn\":112,\"qty\":24.0,\"lokation\":\"B-01\"}]", picks(order));
        // Stock is summed over batches in Main: 1004 at A-02 ends at 30 and 1001 at B-01 at 76,
        // after the 10 and 24 taken.
        assertEquals(30, stock("A-02", "1004"), 0);
        assertEquals(76, stock("B-01", "1001"), 0);
        shadowOf(list).clickMenuItem(R.id.refresh_list);
        // A finished order leaves the list on refresh, so only 5001 remains.
        waitUntil(() -> orders(list).equals(Arrays.asList("5001 - Kunde A ApS")));
    }

    @Test
    public void notAllPickedFinishLaterKeepsTheOrderOpenWithItsPicksAndContinueAnywayFinishesIt() {
        SelectionPlukDialog list = orderList();
        ActivityController<PlukActivity> pluk = openOrder(list, "5001");
        shadowOf(pluk.get()).clickMenuItem(R.id.defaultCheck);
        BarcodeReader.scan("5701234567899", "]E0");
        waitUntil(() -> rows(pluk.get()).contains("1001 4.0 A-01"));
        // Only 1001, and 9001 with it, has a pick; the positive button finishes later and keeps
        // the order open.
        finishOrder(pluk, DialogInterface.BUTTON_POSITIVE);

        JsonObject order = serverOrder("5001");
        // Finishing later also releases the lock, so lockedBy is gone.
        assertTrue(!order.get("finished").getAsBoolean() && !order.has("lockedBy"));
        // Each quick-booked unit is stored as a pick of one, lbn 101 for 1001 and 104 for 9001,
        // and stock at A-01 is already lowered to 199 and 499.
        assertEquals("[{\"lbn\":101,\"qty\":1.0,\"lokation\":\"A-01\"},{\"lbn\":104,\"qty\":1.0,\"lokation\":\"A-01\"}]", picks(order));
        assertEquals(199, stock("A-01", "1001"), 0);
        assertEquals(499, stock("A-01", "9001"), 0);

        // Opened again, only the rest is to pick; continuing anyway finishes the order.
        ActivityController<PlukActivity> again = openOrder(list, "5001");
        // The reopened screen starts from the stored picks: 4.0 on 1001 and 9001, and the other
        // lines untouched.
        assertEquals(set("1001 4.0 A-01", "1002 4.0 A-02", "1003 2.0 A-03", "9001 4.0 A-01"), rows(again.get()));
        // The negative button finishes the order despite its open lines.
        finishOrder(again, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(serverOrder("5001").get("finished").getAsBoolean());
    }

    /** Long enough, with three picked lines, for a receipt of more than one 1024-byte packet. */
    private static final String SIGNED_BY = "Karen Kunde, lagerchef, Kunde A ApS, Hovedgaden 12, 8000 Aarhus C";

    @Test
    public void signingSendsSignatureAndPickThenPrintsTheReceiptAndReturnsToTheOrderList() throws Exception {
        ActivityController<PlukActivity> pluk = openOrder(orderList(), "5001");
        shadowOf(pluk.get()).clickMenuItem(R.id.defaultCheck);
        BarcodeReader.scan("5701234567899", "]E0");
        // With quick booking on, each scan books one unit: 1001 goes to 4.0 and 1003 to 1.0.
        BarcodeReader.scan("5705555000028", "]E0");
        waitUntil(() -> rows(pluk.get()).containsAll(set("1001 4.0 A-01", "1003 1.0 A-03")));
        shadowOf(pluk.get()).clickMenuItem(R.id.signature);
        SendSignature sign = start(SendSignature.class, shadowOf(pluk.get()).getNextStartedActivity()).get();
        ((EditText) sign.findViewById(R.id.nameEdit)).setText(SIGNED_BY);
        View pad = sign.findViewById(R.id.signature_pad);
        // Each entry is an action, x and y, making one stroke from down to up, so the pad holds a
        // drawing when it is saved.
        int[][] stroke = {{MotionEvent.ACTION_DOWN, 20, 20}, {MotionEvent.ACTION_MOVE, 90, 60}, {MotionEvent.ACTION_MOVE, 150, 30}, {MotionEvent.ACTION_UP, 170, 50}};
        for (int[] p : stroke) pad.dispatchTouchEvent(MotionEvent.obtain(0, p[0] * 10, p[0], p[1], p[2], 0));
        sign.findViewById(R.id.save_button).performClick();
        // Waits for the print screen's intent; the server checks that follow rely on saving being
        // done by then.
        Intent printing = next(sign);

        JsonObject signature = tenant().getAsJsonObject("signatures").getAsJsonObject("5001");
        assertEquals(SIGNED_BY, signature.get("contactName").getAsString());
        assertTrue(serverOrder("5001").get("finished").getAsBoolean());
        // Saving stores the signature under order 5001 and finishes the order with all three
        // picks: 1001, 1003 and the 9001 that moved with 1001.
        assertEquals("[{\"lbn\":101,\"qty\":1.0,\"lokation\":\"A-01\"},{\"lbn\":103,\"qty\":1.0,\"lokation\":\"A-03\"},"
                + "{\"lbn\":104,\"qty\":1.0,\"lokation\":\"A-01\"}]", picks(serverOrder("5001")));

        // The printer: the Bluetooth shadows' serial socket, recording each packet written to it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The socket is made for the same address the test later types in as the printer.
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        List<Integer> packets = new ArrayList<>();
        ((ShadowBluetoothSocket) Shadow.extract(socket)).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                // Each write call is logged by its length and its bytes are appended, so both the
                // content and the packet split can be checked.
                packets.add(len);
                printed.write(b, off, len);
            }
        });

        // No printer stored: nothing starts by itself, and an empty address is refused.
        PrintReceiptActivity print = start(PrintReceiptActivity.class, printing).get();
        TextView status = print.findViewById(R.id.statusLbl);
        // A short real wait and an idle of the main looper give anything started on create a
        // chance to change the status, which must stay empty.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", status.getText().toString());
        // Pressing print with the address field empty ends in the InvalidBTCode status.
        print.findViewById(R.id.printBtn).performClick();
        waitUntil(() -> print.getString(R.string.InvalidBTCode).equals(status.getText().toString()));

        ((EditText) print.findViewById(R.id.btValue)).setText("00:11:22:33:44:55");
        print.findViewById(R.id.printBtn).performClick();
        waitUntil(print::isFinishing);
        // After a full send, the screen finishes with RESULT_OK and stores the address as the
        // default printer.
        assertEquals(Activity.RESULT_OK, shadowOf(print).getResultCode());
        assertEquals("00:11:22:33:44:55", print.getSharedPreferences("user_preferences", 0).getString("default_printer_mac_value", null));
        byte[] receipt = receipt("5001");
        // ISO-8859-1 maps each byte to one char, so the search runs over the raw bytes of the PDF.
        assertTrue(new String(receipt, "ISO-8859-1").contains("Signed: yes, by " + SIGNED_BY));
        assertArrayEquals(receipt, printed.toByteArray());
        List<Integer> expected = new ArrayList<>();
        // Splits the receipt's length into 1024-byte packets; a 1500-byte receipt would give
        // [1024, 476]. The check for two packets means the receipt is 1025 to 2048 bytes long.
        for (int left = receipt.length; left > 0; left -= 1024) expected.add(Math.min(left, 1024));
        assertEquals(2, expected.size());
        assertEquals(expected, packets);

        // Hands the print screen's OK back to the signing screen, which then finishes and opens
        // the order list with FLAG_ACTIVITY_CLEAR_TOP.
        shadowOf(sign).receiveResult(printing, Activity.RESULT_OK, null);
        assertTrue(sign.isFinishing());
        Intent back = shadowOf(sign).getNextStartedActivity();
        assertEquals(SelectionPlukDialog.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** The receipt PDF as the stand-in serves it. */
    private static byte[] receipt(String order) throws Exception {
        // Reads the whole response body for the order and cvr 12345678, the same bytes the print
        // screen downloads.
        try (InputStream in = new URL("http://wms.example:4023/wms/follownote/follownote_receipt.aspx?o=" + order + "&id=12345678").openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Both print failures show in the status label, with no dialog left showing and the screen
     * still open.
     */
    @Test
    public void aReceiptThatFailsToDownloadOrToSendIsReportedAndTheWaitDialogCloses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The printer drops the connection when the receipt is sent.
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ((ShadowBluetoothSocket) Shadow.extract(socket)).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws java.io.IOException {
                // Every write fails, so any receipt that does download cannot be sent.
                throw new java.io.IOException("connection lost");
            }
        });

        // The stand-in has no order 5009 and answers its receipt with 404.
        PrintReceiptActivity missing = start(PrintReceiptActivity.class, receiptScreen("5009")).get();
        ((EditText) missing.findViewById(R.id.btValue)).setText("00:11:22:33:44:55");
        missing.findViewById(R.id.printBtn).performClick();
        // Here the download error comes before any send is tried.
        awaitPrintError(missing, R.string.ErrorWhileDownloadingPDF);
        // 5001's receipt downloads, and the stored printer is used at once.
        awaitPrintError(start(PrintReceiptActivity.class, receiptScreen("5001")).get(), R.string.ErrorWhileSending);
    }

    /** The print screen's intent as the signing screen makes it, for an order of cvr 12345678. */
    private static Intent receiptScreen(String order) {
        // The file name joins cvr, order and "_receipt.pdf", for example
        // 12345678_5001_receipt.pdf, and the URL names the same order and cvr.
        return new Intent(RuntimeEnvironment.getApplication(), PrintReceiptActivity.class)
                .putExtra(PrintReceiptActivity.PRINT_PDF_FILE_NAME, "12345678_" + order + "_receipt.pdf")
                .putExtra(PrintReceiptActivity.PRINT_URL_PDF, "http://wms.example:4023/wms/follownote/follownote_receipt.aspx?o=" + order + "&id=12345678");
    }

    /** Waits for the print screen's error, then checks that no wait dialog is left blocking it. */
    private static void awaitPrintError(PrintReceiptActivity print, int error) {
        TextView status = print.findViewById(R.id.statusLbl);
        Set<String> errors = set(print.getString(R.string.ErrorWhileDownloadingPDF), print.getString(R.string.ErrorWhileSending));
        // Waits for either error text, so a wrong error fails on the assertEquals below and shows
        // both texts, instead of timing out.
        waitUntil(() -> errors.contains(status.getText().toString()));
        assertEquals(print.getString(error), status.getText().toString());
        // Every dialog shown so far must be dismissed, so no wait dialog is left over the error.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertTrue(!d.isShowing());
        // The screen stays open after an error.
        assertTrue(!print.isFinishing());
    }

    /** Main warehouse stock of a product at a location (all batches). */
    private static double stock(String location, String product) {
        double qty = 0;
        for (JsonElement e : tenant().getAsJsonArray("stock")) {
            JsonObject x = e.getAsJsonObject();
            // Counts only rows of warehouse Main at that location for that product; rows of
            // different batches add up, and no match gives 0.
            if (x.get("lager").getAsString().equals("Main") && x.get("lokation").getAsString().equals(location) && x.get("varenr").getAsString().equals(product)) {
                qty += x.get("qty").getAsDouble();
            }
        }
        return qty;
    }

    /** The details dialog a scan opened, loaded; the pick screen is paused under it. */
    private PlukDetailsDialog details(ActivityController<PlukActivity> pluk) {
        // The scan has already started the intent, so it is read first; the pause then matches a
        // dialog activity covering the pick screen.
        Intent intent = shadowOf(pluk.get()).getNextStartedActivity();
        pluk.pause();
        PlukDetailsDialog d = start(PlukDetailsDialog.class, intent).get();
        // A non-empty product text marks the dialog as loaded.
        waitUntil(() -> ((TextView) d.findViewById(R.id.selectedProductTxt)).getText().length() > 0);
        return d;
    }
}
