package dorravik.dk.itnvision.dorravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.honeywell.aidc.BarcodeReader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import dorravik.dk.itnvision.dorravik.dialogs.ReceivingDetailsDialog;
import dorravik.dk.itnvision.dorravik.dialogs.RegMaxTilgangDialog;
import dorravik.dk.itnvision.dorravik.dialogs.SelectionSupplierWarehouseDialog;
import dorravik.dk.itnvision.dorravik.fragments.ReceivingPlanFragment;
import dorravik.dk.itnvision.dorravik.fragments.TilgangFragment;

public class TilgangTest extends ScreenTestBase {

    private static final char GS = 29;
    private final List<ActivityController<?>> receivingScreens = new ArrayList<>();

    /** Closes each receiving screen's scanner, so no later test's scan reaches it. */
    @After
    public void closeReceivingScreens() {
        for (ActivityController<?> c : receivingScreens) {
            c.pause().stop().destroy();
        }
    }

    private static int indexOf(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /** Picks supplier (and warehouse, if given), types the order number and continues. */
    private TilgangActivity continueWith(SelectionSupplierWarehouseDialog selection, String supplier, String warehouse, String order) {
        final Spinner suppliers = selection.findViewById(R.id.supplierSpinner);
        waitUntil(() -> suppliers.getAdapter() != null);
        suppliers.setSelection(indexOf(suppliers, supplier));
        if (warehouse != null) {
            final Spinner warehouses = selection.findViewById(R.id.warehouseSpinner);
            waitUntil(() -> warehouses.getAdapter() != null);
            warehouses.setSelection(indexOf(warehouses, warehouse));
        }
        ((EditText) selection.findViewById(R.id.bestNumberEdit)).setText(order);
        selection.findViewById(R.id.continueBtn).performClick();
        ActivityController<TilgangActivity> c = Robolectric.buildActivity(TilgangActivity.class, shadowOf(selection).getNextStartedActivity()).setup();
        receivingScreens.add(c);
        final TilgangActivity tilgang = c.get();
        waitUntil(() -> tilgang.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return tilgang;
    }

    /** anna (locations, no fixed warehouse) opens receiving for the supplier, warehouse and order. */
    private TilgangActivity receive(String supplier, String warehouse, String order) {
        return continueWith(open(signIn("anna", "anna123"), R.id.tilgangBtn, SelectionSupplierWarehouseDialog.class), supplier, warehouse, order);
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static AutoCompleteTextView searchField(TilgangActivity tilgang) {
        Toolbar toolbar = tilgang.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        return search.findViewById(R.id.search_src_text);
    }

    /** Types into the search field and picks the first suggestion. */
    private static void search(TilgangActivity tilgang, String text) {
        final AutoCompleteTextView field = searchField(tilgang);
        field.setText(text);
        waitUntil(() -> field.getAdapter().getCount() > 0);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /**
     * Focuses the empty location field, waits for the stand-in's list, types the location, waits for
     * the list to narrow to it (or to nothing, if it is not listed) and moves on to the total.
     */
    private static void chooseLocation(final AutoCompleteTextView location, EditText total, String text, boolean listed) {
        location.setText("");
        location.requestFocus();
        waitUntil(() -> location.getAdapter() != null && location.getAdapter().getCount() > 0);
        location.setText(text);
        waitUntil(() -> location.getAdapter().getCount() == (listed ? 1 : 0));
        total.requestFocus();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String rests(TilgangActivity tilgang) {
        RecyclerView list = tilgang.findViewById(R.id.plukList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(((TextView) row.findViewById(R.id.productNumberTxt)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.restTxt)).getText()).append(' ');
        }
        return out.toString().trim();
    }

    private static JsonObject tenant() {
        return new JsonParser().parse(wmsstub.WmsServer.snapshot()).getAsJsonObject()
                .getAsJsonObject("tenants").getAsJsonObject("12345678");
    }

    /** The stand-in's stock at (warehouse, location, product, variant one, batch); 0 when there is none. */
    private static double stock(String lager, String lokation, String varenr, String var1, String batch) {
        for (JsonElement e : tenant().getAsJsonArray("stock")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("lager").getAsString().equals(lager) && s.get("lokation").getAsString().equals(lokation)
                    && s.get("varenr").getAsString().equals(varenr) && String.valueOf(var1).equals(opt(s, "var1"))
                    && String.valueOf(batch).equals(opt(s, "batch"))) {
                return s.get("qty").getAsDouble();
            }
        }
        return 0;
    }

    private static String opt(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "null";
    }

    @Test
    public void selectionOffersTheStandInsSuppliersAndWarehousesAndOpensPlanOrFreeReceiving() {
        SelectionSupplierWarehouseDialog selection = open(signIn("anna", "anna123"), R.id.tilgangBtn, SelectionSupplierWarehouseDialog.class);
        TilgangActivity plan = continueWith(selection, "1002 - Nordic Supply", "North", "PO-200");
        Spinner suppliers = selection.findViewById(R.id.supplierSpinner);
        Spinner warehouses = selection.findViewById(R.id.warehouseSpinner);
        assertEquals(2, suppliers.getAdapter().getCount());
        assertEquals("1001 - Acme Foods", suppliers.getAdapter().getItem(0));
        // anna has locations and no fixed warehouse: the warehouses are offered, and the one chosen is used.
        assertEquals(View.VISIBLE, warehouses.getVisibility());
        assertEquals("Main", warehouses.getAdapter().getItem(0));
        assertEquals("North", warehouses.getAdapter().getItem(1));
        assertTrue(plan.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ReceivingPlanFragment);
        assertEquals("1004=30.0", rests(plan));

        TilgangActivity free = continueWith(selection, "1002 - Nordic Supply", "Main", "X-1");
        assertTrue(free.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TilgangFragment);

        // bo has no locations: no warehouse is offered, and his own (Main) is used.
        SelectionSupplierWarehouseDialog bo = open(signIn("bo", "bo123"), R.id.tilgangBtn, SelectionSupplierWarehouseDialog.class);
        assertEquals(View.GONE, bo.findViewById(R.id.warehouseSpinner).getVisibility());
        assertEquals("1002=24.0 1003=10.0 1001=48.0", rests(continueWith(bo, "1001 - Acme Foods", null, "PO-100")));

        // nils has locations and his own warehouse (North): none is offered, and his own is used.
        SelectionSupplierWarehouseDialog nils = open(signIn("nils", "nils123"), R.id.tilgangBtn, SelectionSupplierWarehouseDialog.class);
        assertEquals(View.GONE, nils.findViewById(R.id.warehouseSpinner).getVisibility());
        assertEquals("1004=30.0", rests(continueWith(nils, "1002 - Nordic Supply", null, "PO-200")));
    }

    @Test
    public void aPlanLineIsReceivedOntoALocationThenTheListIsPutOnStock() {
        TilgangActivity tilgang = receive("1002 - Nordic Supply", "North", "PO-200");
        // A GS1-128 carton scan: AI 01 (the carton's GTIN), 15 (best before) and 10 (batch).
        String carton = "0115707777000012" + "15280615" + "10L101";
        BarcodeReader.scan(carton, "]C1");
        final ReceivingDetailsDialog details = next(tilgang, ReceivingDetailsDialog.class);
        waitUntil(() -> text(details, R.id.selectedProductTxt).startsWith("1004"));
        assertEquals("L101", text(details, R.id.batchEdit));
        assertTrue(text(details, R.id.dateEdit), text(details, R.id.dateEdit).matches(".*Jun 15 .*2028"));
        assertEquals(details.getString(R.string.colliQtyTxt), ((TextInputLayout) details.findViewById(R.id.antalContainer)).getHint().toString());

        AutoCompleteTextView location = details.findViewById(R.id.locationSpinner);
        EditText total = details.findViewById(R.id.totalEdit);
        chooseLocation(location, total, "N-02", false);
        assertEquals(details.getString(R.string.errorTitleTxt), location.getError().toString());

        // The line's max button registers N-03 for 1004 in North; its location is scanned there,
        // while the plan behind the dialogs is paused, and comes back into the line.
        ActivityController<?> plan = receivingScreens.get(0);
        plan.pause();
        details.findViewById(R.id.regMaxBtn).performClick();
        Intent request = shadowOf(details).peekNextStartedActivityForResult().intent;
        ActivityController<RegMaxTilgangDialog> regScreen = Robolectric.buildActivity(RegMaxTilgangDialog.class, shadowOf(details).getNextStartedActivity()).setup();
        RegMaxTilgangDialog reg = regScreen.get();
        assertEquals("1004 North", text(reg, R.id.productTxt) + " " + text(reg, R.id.warehouseTxt));
        final AutoCompleteTextView free = reg.findViewById(R.id.locationAuto);
        shadowOf(reg).setCurrentFocus(free);
        BarcodeReader.scan("N-03", "]C0");
        assertEquals("N-03", free.getText().toString());
        waitUntil(() -> free.getAdapter().getCount() == 1);
        free.requestFocus();
        ((EditText) reg.findViewById(R.id.totalEdit)).setText("40");
        reg.findViewById(R.id.totalEdit).requestFocus();
        reg.findViewById(R.id.regMaxBtn).performClick();
        waitUntil(reg::isFinishing);
        regScreen.pause().stop().destroy();
        // A closed dialog's window holds no focus.
        shadowOf(reg).setCurrentFocus(null);
        shadowOf(details).receiveResult(request, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        assertEquals("N-03", location.getText().toString());

        chooseLocation(location, total, "N-01", true);
        assertNull(location.getError());
        total.setText("1");
        details.findViewById(R.id.updatePlukBtn).performClick();
        assertTrue(details.isFinishing());

        shadowOf(tilgang).clickMenuItem(R.id.updateWMSStock);
        waitUntil(() -> stock("North", "N-01", "1004", null, "L101") == 30);
        waitUntil(() -> "1004=20.0".equals(rests(tilgang)));
        // Back on the plan, a scan is handled as before the max dialog: it opens the line.
        plan.resume();
        BarcodeReader.scan(carton, "]C1");
        assertEquals(ReceivingDetailsDialog.class.getName(), shadowOf(tilgang).getNextStartedActivity().getComponent().getClassName());

        search(tilgang, "1004");
        final ReceivingDetailsDialog rest = next(tilgang, ReceivingDetailsDialog.class);
        waitUntil(() -> text(rest, R.id.selectedProductTxt).startsWith("1004"));
        ((EditText) rest.findViewById(R.id.batchEdit)).setText("L101");
        chooseLocation(rest.findViewById(R.id.locationSpinner), rest.findViewById(R.id.totalEdit), "N-01", true);
        ((EditText) rest.findViewById(R.id.totalEdit)).setText("20");
        rest.findViewById(R.id.updatePlukBtn).performClick();
        shadowOf(tilgang).clickMenuItem(R.id.addOnStock);
        waitUntil(tilgang::isFinishing);
        assertEquals(50, stock("North", "N-01", "1004", null, "L101"), 0);
        JsonObject po = tenant().getAsJsonArray("purchaseOrders").get(1).getAsJsonObject();
        assertTrue(po.get("closed").getAsBoolean());
        assertEquals(30, po.getAsJsonArray("lines").get(0).getAsJsonObject().get("received").getAsDouble(), 0);
    }

    @Test
    public void aScanOfTheCartonsInsideAndTheirCountOpensThePlanLineWithTheCount() {
        TilgangActivity tilgang = receive("1002 - Nordic Supply", "North", "PO-200");
        // A GS1-128 scan: AI 02 (the GTIN of the cartons inside) and 37 (their count).
        BarcodeReader.scan("0215707777000012" + "373", "]C1");
        final ReceivingDetailsDialog details = next(tilgang, ReceivingDetailsDialog.class);
        waitUntil(() -> text(details, R.id.selectedProductTxt).startsWith("1004"));
        assertEquals("3.0", text(details, R.id.totalEdit));
    }

    @Test
    public void freeReceivingChecksTheLocationAndItsMaxAndRegistersANewLocationWithItsMax() {
        TilgangActivity tilgang = receive("1002 - Nordic Supply", "Main", "X-1");
        search(tilgang, "Wid");
        waitUntil(() -> text(tilgang, R.id.productNumberTxt).equals("1001"));
        AutoCompleteTextView location = tilgang.findViewById(R.id.locationSpinner);
        EditText total = tilgang.findViewById(R.id.totalEdit);

        // A-02 is no location of 1001: refused at "receive", not sent.
        chooseLocation(location, total, "A-02", false);
        total.setText("10");
        int toasts = ShadowToast.shownToastCount();
        tilgang.findViewById(R.id.tilgangBtn).performClick();
        assertEquals("!", location.getError().toString());
        // On A-01 the max is 300: 400 is refused on the quantity.
        chooseLocation(location, total, "A-01", true);
        assertEquals("300.0", text(tilgang, R.id.locationMax));
        total.setText("400");
        tilgang.findViewById(R.id.palleTotalEdit).requestFocus();
        assertEquals(tilgang.getString(R.string.bigAmount), total.getError().toString());
        tilgang.findViewById(R.id.tilgangBtn).performClick();
        assertNull(location.getError());
        assertEquals("!", total.getError().toString());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // Register 1001 on A-02 with a max of 50.
        tilgang.findViewById(R.id.regMaxBtn).performClick();
        Intent request = shadowOf(tilgang).peekNextStartedActivityForResult().intent;
        RegMaxTilgangDialog reg = next(tilgang, RegMaxTilgangDialog.class);
        final AutoCompleteTextView free = reg.findViewById(R.id.locationAuto);
        free.setText("A-0");
        waitUntil(() -> free.getAdapter().getCount() == 2);
        free.setText("A-02");
        ((EditText) reg.findViewById(R.id.totalEdit)).setText("50");
        reg.findViewById(R.id.totalEdit).requestFocus();
        reg.findViewById(R.id.regMaxBtn).performClick();
        waitUntil(reg::isFinishing);
        shadowOf(tilgang).receiveResult(request, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        assertEquals("A-02", location.getText().toString());

        chooseLocation(location, total, "A-02", true);
        assertEquals("50.0", text(tilgang, R.id.locationMax));
        total.setText("40");
        // Leaving the quantity checks it again against the max, which clears the earlier mark.
        tilgang.findViewById(R.id.palleTotalEdit).requestFocus();
        assertNull(total.getError());
    }

    /** Scans the code with focus off the location field (a scan there is taken as the location). */
    private static void scan(TilgangActivity tilgang, String code, String aim, final String varenr) {
        tilgang.findViewById(R.id.palleTotalEdit).requestFocus();
        BarcodeReader.scan(code, aim);
        waitUntil(() -> text(tilgang, R.id.productNumberTxt).equals(varenr));
    }

    private static String hint(TilgangActivity tilgang) {
        return ((TextInputLayout) tilgang.findViewById(R.id.totalContainer)).getHint().toString();
    }

    @Test
    public void scannedCodesFillTheFreeReceivingFormAndABatchIsReceivedWithItsExpiry() {
        TilgangActivity tilgang = receive("1002 - Nordic Supply", "Main", "X-1");
        scan(tilgang, "P1001", "]C0", "1001");
        assertEquals(tilgang.getString(R.string.palletQtyTxt), hint(tilgang));
        // The product's EAN offers its first variants; the second follow the first chosen.
        Spinner one = tilgang.findViewById(R.id.varianceOneSpinner);
        Spinner two = tilgang.findViewById(R.id.varianceTwoSpinner);
        scan(tilgang, "5705555000011", "]E0", "1003");
        assertEquals(2, one.getAdapter().getCount());
        one.setSelection(indexOf(one, "Blue"));
        assertEquals("L", two.getSelectedItem());

        // GS1-128 with batch, expiry and a count (AI 37) fills batch, date and quantity.
        scan(tilgang, "0105709999000019" + GS + "10B-77" + GS + "17280615" + "375", "]C1", "1002");
        assertEquals("B-77", text(tilgang, R.id.batchEdit));
        assertEquals("15-06-2028", text(tilgang, R.id.dateEdit));
        assertEquals("5.0", text(tilgang, R.id.totalEdit));
        chooseLocation(tilgang.findViewById(R.id.locationSpinner), tilgang.findViewById(R.id.totalEdit), "B-02", true);
        tilgang.findViewById(R.id.tilgangBtn).performClick();
        waitUntil(() -> text(tilgang, R.id.productNumberTxt).isEmpty());
        assertEquals(5, stock("Main", "B-02", "1002", null, "B-77"), 0);
        assertEquals("1002 " + tilgang.getString(R.string.updatedTxt), ShadowToast.getTextOfLatestToast());
        String expiry = null;
        for (JsonElement e : tenant().getAsJsonArray("batches")) {
            if (e.getAsJsonObject().get("batch").getAsString().equals("B-77")) {
                expiry = e.getAsJsonObject().get("expiry").getAsString();
            }
        }
        assertEquals("2028-06-15", expiry);

        // A variant code sets both variants.
        scan(tilgang, "5705555000028", "]E0", "1003");
        assertEquals("Red", one.getSelectedItem());
        assertEquals("L", two.getSelectedItem());

        // A carton code takes the quantity in cartons.
        scan(tilgang, "15701234567896", "]E0", "1001");
        assertEquals(tilgang.getString(R.string.colliQtyTxt), hint(tilgang));
    }

    /**
     * frida (locations, no fixed warehouse) taps continue while a list is missing: after the
     * suppliers failed to load, and before the warehouses were loaded. Then a product with a variant
     * and a batch is received.
     */
    @Test
    public void continueLoadsAMissingListAndAVariantIsReceivedWithItsBatch() {
        LoginActivity login = signIn("frida", "frida123");
        SharedPreferences prefs = login.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        String cvr = prefs.getString("user_cvr", null);
        // The stand-in refuses an unknown cvr, so the suppliers fail to load; the alert is cancelled.
        prefs.edit().putString("user_cvr", "0").commit();
        SelectionSupplierWarehouseDialog selection = open(login, R.id.tilgangBtn, SelectionSupplierWarehouseDialog.class);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        prefs.edit().putString("user_cvr", cvr).commit();
        selection.findViewById(R.id.continueBtn).performClick();
        final Spinner suppliers = selection.findViewById(R.id.supplierSpinner);
        waitUntil(() -> suppliers.getAdapter() != null);
        // Her only supplier is shown but was not picked, so the warehouses are not loaded yet.
        selection.findViewById(R.id.continueBtn).performClick();
        final Spinner warehouses = selection.findViewById(R.id.warehouseSpinner);
        waitUntil(() -> warehouses.getAdapter() != null);
        assertNull(shadowOf(selection).getNextStartedActivity());
        TilgangActivity tilgang = continueWith(selection, "3001 - Fri Leverand\u00f8r", "Fri", "X-3");

        // F200 has one variant and a batch: the batch is asked for beside the variant.
        scan(tilgang, "5703333000024", "]E0", "F200");
        assertEquals(View.VISIBLE, tilgang.findViewById(R.id.batchInfoContainer).getVisibility());
        ((EditText) tilgang.findViewById(R.id.batchEdit)).setText("K-1");
        ((EditText) tilgang.findViewById(R.id.dateEdit)).setText("15-06-2028");
        EditText total = tilgang.findViewById(R.id.totalEdit);
        chooseLocation(tilgang.findViewById(R.id.locationSpinner), total, "F-02", true);
        total.setText("12");
        tilgang.findViewById(R.id.tilgangBtn).performClick();
        waitUntil(() -> text(tilgang, R.id.productNumberTxt).isEmpty());
        assertEquals("F200 " + tilgang.getString(R.string.updatedTxt), ShadowToast.getTextOfLatestToast());
    }

    /** The max button hands the variants chosen on the form to the max dialog. */
    @Test
    public void theMaxDialogGetsTheChosenVariants() {
        TilgangActivity tilgang = receive("1002 - Nordic Supply", "Main", "X-1");
        // The code of Red/L picks 1003 with both variants.
        scan(tilgang, "5705555000028", "]E0", "1003");
        tilgang.findViewById(R.id.regMaxBtn).performClick();
        Intent max = shadowOf(tilgang).getNextStartedActivity();
        assertEquals("Red", max.getStringExtra(RegMaxTilgangDialog.SELECTED_VAR1));
        assertEquals("L", max.getStringExtra(RegMaxTilgangDialog.SELECTED_VAR2));
    }

    /**
     * Turned, the screen keeps its one form; products that arrive while it is in the background are
     * shown on return, and products for a closed screen are dropped.
     */
    @Test
    public void aTurnedScreenKeepsOneFormAndProductsLoadedInTheBackgroundAreShown() {
        SelectionSupplierWarehouseDialog selection = open(signIn("anna", "anna123"), R.id.tilgangBtn, SelectionSupplierWarehouseDialog.class);
        continueWith(selection, "1002 - Nordic Supply", "Main", "X-1");
        final TilgangActivity turned = (TilgangActivity) receivingScreens.get(0).recreate().visible().get();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        scan(turned, "P1001", "]C0", "1001");
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.container)).getChildCount());

        selection.findViewById(R.id.continueBtn).performClick();
        final ActivityController<TilgangActivity> away = Robolectric.buildActivity(TilgangActivity.class, shadowOf(selection).getNextStartedActivity())
                .create().start().postCreate(null).resume().pause().saveInstanceState(new Bundle()).stop();
        waitUntil(() -> away.get().getSupportFragmentManager().findFragmentById(R.id.container) != null);
        receivingScreens.add(away.restart().resume().visible());
        scan(away.get(), "P1001", "]C0", "1001");

        selection.findViewById(R.id.continueBtn).performClick();
        Robolectric.buildActivity(TilgangActivity.class, shadowOf(selection).getNextStartedActivity())
                .create().start().postCreate(null).resume().pause().stop().destroy();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
