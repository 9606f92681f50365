/*
 * Robolectric tests that drive the receiving screens end to end: sign in, pick supplier, warehouse
 * and order number on the selection screen, scan codes through BarcodeReader and save. Results are
 * checked on the form and in WmsServer's JSON snapshot, where receipts() lists saved lines per
 * call name and stock() sums stock per warehouse, product and batch. Every screen built by next()
 * is kept in receiving and closed after each test. Background steps are awaited with waitUntil,
 * and work that scans and picks post to the main thread is run by idling the main looper.
 */
package dorravik.dk.itnvision.dorravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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

import dorravik.dk.itnvision.dorravik.Debitoor.dialogs.BasicModtagelseActivity;
import dorravik.dk.itnvision.dorravik.Debitoor.dialogs.dialogs.BasicSelectionModtagDialog;
import dorravik.dk.itnvision.dorravik.custom_views.CustomSpinner;
import dorravik.dk.itnvision.dorravik.dialogs.SelectionModtagDialog;
import dorravik.dk.itnvision.dorravik.fragments.ModtagelseFragment;
import wmsstub.WmsServer;

public class ModtagelseTest extends ScreenTestBase {

    /**
     * The ASCII group separator; in the GS1 scans below it ends a variable-length field such as
     * the batch, so the field after it is read on its own.
     */
    private static final char GS = 29;
    /**
     * Filled by next() in opening order, so receiving.get(0) is the first screen opened in a test.
     */
    private final List<ActivityController<?>> receiving = new ArrayList<>();

    /** Receiving screens hold a claimed scanner; closing them keeps later scans away from them. */
    @After
    public void closeReceiving() {
        // Pause, stop and destroy, in lifecycle order, for every screen opened during the test.
        for (ActivityController<?> c : receiving) c.pause().stop().destroy();
    }

    @Test
    public void simpleReceivingFillsTheFormFromScansAndSavesLinesAndPallets() {
        Activity screen = openReceiving();
        // The title joins supplier number and name as picked on the selection screen.
        assertEquals("1001 - Acme Foods", ((ModtagelseActivity) screen).getSupportActionBar().getTitle().toString());

        // The second argument is the AIM identifier sent with the data; "]E0" scans are read as
        // plain product codes.
        scan("5701234567899", "]E0");
        assertEquals("1001", text(screen, R.id.productNumberTxt));
        assertEquals("Widget", text(screen, R.id.productNameTxt));
        assertEquals("1", text(screen, R.id.totalEdit));
        // This product has no batch, so the batch fields stay hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.batchContainer).getVisibility());
        // Other codes of the same product replace the suggested total with the quantity the
        // server's product data gives them.
        scan("P1001", "]E0");
        assertEquals("480.0", text(screen, R.id.totalEdit));
        scan("15701234567896", "]E0");
        assertEquals("12.0", text(screen, R.id.totalEdit));

        // Read before saving because the warehouse may already hold this product; the checks
        // compare differences.
        double before = stock("12345678", "Main", "1001", null);
        ((EditText) screen.findViewById(R.id.totalEdit)).setText("24");
        save(screen);
        // A successful save clears the form for the next scan.
        assertEquals("", text(screen, R.id.productNumberTxt));
        JsonObject line = receipts("12345678", "GemData").get(0);
        assertEquals("1001 - Acme Foods", line.get("supplier").getAsString());
        assertEquals("PO-900", line.get("bestilno").getAsString());
        assertEquals(24, line.get("qty").getAsDouble(), 0);
        assertEquals(before + 24, stock("12345678", "Main", "1001", null), 0);

        // With a pallet count the total is per pallet and goes through GemDataPalle.
        scan("15701234567896", "]E0");
        ((EditText) screen.findViewById(R.id.palleEdit)).setText("3");
        save(screen);
        // One receipt per pallet, each with the per-pallet total, so stock grows by 3 × 12 = 36.
        List<JsonObject> pallets = receipts("12345678", "GemDataPalle");
        assertEquals(3, pallets.size());
        assertEquals(12, pallets.get(2).get("qty").getAsDouble(), 0);
        assertEquals(before + 24 + 36, stock("12345678", "Main", "1001", null), 0);
    }

    @Test
    public void aGs1CodeFillsBatchDateAndCountAndUnknownOrFailedReadsSayWhy() {
        Activity screen = openReceiving();
        // "]C1" scans are parsed as GS1 codes; the asserts show the product, the batch ending at
        // GS, the date shown as yyyy-MM-dd and the count.
        scan("0115709999000016" + "15280615" + "10B-77" + GS + "3740", "]C1");
        assertEquals("1002", text(screen, R.id.productNumberTxt));
        assertEquals("B-77", text(screen, R.id.batchEdit));
        assertEquals("2028-06-15", text(screen, R.id.batchDateEdit));
        assertEquals("40", text(screen, R.id.totalEdit));
        save(screen);
        JsonObject line = receipts("12345678", "GemData").get(0);
        assertEquals("B-77", line.get("batch").getAsString());
        assertEquals("2028-06-15", line.get("expiry").getAsString());
        assertEquals(40, stock("12345678", "Main", "1002", "B-77"), 0);

        // A count in the middle of the code ends at its separator.
        scan("0215709999000016" + "375" + GS + "10B-78", "]C1");
        // The count ends at GS, so the batch after it is still read.
        assertEquals("5", text(screen, R.id.totalEdit));
        assertEquals("B-78", text(screen, R.id.batchEdit));

        // An unknown code shows the message and leaves the total empty.
        scan("5700000000000", "]E0");
        assertEquals("Produkt findes ikke!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.totalEdit));

        // A line the server refuses keeps the form, with the problem message.
        scan("5701234567899", "]E0");
        ((EditText) screen.findViewById(R.id.totalEdit)).setText("0");
        // Reset so the wait below sees only the toast of this save.
        ShadowToast.reset();
        screen.findViewById(R.id.sendBtn).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.prodblemTxt), ShadowToast.getTextOfLatestToast());
        // The refused line stays on the form.
        assertEquals("1001", text(screen, R.id.productNumberTxt));

        ModtagelseFragment fragment = (ModtagelseFragment) ((ModtagelseActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container);
        // Calls the fragment's failure handler directly with no event; idling lets any toast it
        // posts appear before the check.
        fragment.onFailureEvent(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batchSettingsGiveANumericBatchFieldAndKeepTheAcceptedBatch() {
        LoginActivity login = signIn("anna", "anna123");
        SettingsActivity settings = open(login, R.id.settingsBtn, SettingsActivity.class);
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        // Turns on both batch settings through their change listeners; assertTrue requires each
        // listener to accept the value.
        for (String key : new String[]{"prefBatchType", "prefKeepBatch"}) {
            CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference(key);
            assertTrue(box.getOnPreferenceChangeListener().onPreferenceChange(box, true));
        }
        Activity screen = openReceiving(login);
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) screen.findViewById(R.id.batchEdit)).getInputType());

        // A batch without a date is not sent.
        scan("5709999000019", "]E0");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.batchContainer).getVisibility());
        ((EditText) screen.findViewById(R.id.batchEdit)).setText("4711");
        screen.findViewById(R.id.sendBtn).performClick();
        assertEquals("!", ((EditText) screen.findViewById(R.id.batchDateEdit)).getError().toString());

        // A new batch asks whether to keep it; kept, it fills the next scan and saves without asking.
        ((EditText) screen.findViewById(R.id.batchDateEdit)).setText("2027-12-31");
        screen.findViewById(R.id.sendBtn).performClick();
        // The question about keeping the new batch is the latest dialog; its positive button keeps
        // the batch and lets the save go on.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The save runs in the background after the answer, so the test waits for the receipt and
        // then for the cleared form before scanning again.
        waitUntil(() -> receipts("12345678", "GemData").size() == 1);
        waitUntil(() -> text(screen, R.id.productNumberTxt).isEmpty());
        scan("15709999000016", "]E0");
        // The kept batch and date fill the next scan of the same product.
        assertEquals("4711", text(screen, R.id.batchEdit));
        assertEquals("2027-12-31", text(screen, R.id.batchDateEdit));
        screen.findViewById(R.id.sendBtn).performClick();
        // This time the latest dialog is the save's progress dialog, not the question.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitUntil(() -> receipts("12345678", "GemData").size() == 2);
        // The sum of both saved quantities, all under batch 4711.
        assertEquals(6 + 1, stock("12345678", "Main", "1002", "4711"), 0);
        assertEquals("2027-12-31", receipts("12345678", "GemData").get(1).get("expiry").getAsString());

        // A product without batch is sent at once: nothing is asked about the batch.
        waitUntil(() -> text(screen, R.id.productNumberTxt).isEmpty());
        scan("5701234567899", "]E0");
        // A product without batch keeps the batch fields hidden even with the batch settings on.
        assertEquals(View.GONE, screen.findViewById(R.id.batchContainer).getVisibility());
        save(screen);
        assertEquals(3, receipts("12345678", "GemData").size());
    }

    @Test
    public void debitoorReceivingScansAndSavesALineThroughGemData() {
        LoginActivity login = signIn("dina", "dina123");
        BasicSelectionModtagDialog dialog = open(login, R.id.modtagBtn, BasicSelectionModtagDialog.class);
        final CustomSpinner suppliers = dialog.findViewById(R.id.supplierSpinner);
        // The supplier list comes from the server; its adapter stays null until then.
        waitUntil(() -> suppliers.getAdapter() != null);
        // This selection screen has only the supplier list, so one pick moves focus to the order
        // number.
        pick("2001 - Kaffe Import");
        EditText order = dialog.findViewById(R.id.bestNumberEdit);
        assertTrue(order.isFocused());
        order.setText("D-1");
        dialog.findViewById(R.id.continueBtn).performClick();
        Activity screen = next(dialog, BasicModtagelseActivity.class);
        // Turned, the screen holds one form again.
        receiving.get(0).recreate();
        // Recreating is what a rotation does; the test waits for the new screen's progress dialog
        // to close and takes the new instance from the controller.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        screen = (Activity) receiving.get(0).get();
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.container)).getChildCount());

        scan("15701111000010", "]E0");
        assertEquals("D100", text(screen, R.id.productNumberTxt));
        assertEquals("8.0", text(screen, R.id.totalEdit));
        // The GS1 count replaces the total from the previous scan.
        scan("0215701111000010" + "375" + GS + "15280101", "]C1");
        assertEquals("5", text(screen, R.id.totalEdit));
        assertEquals("2028-01-01", text(screen, R.id.batchDateEdit));
        save(screen);
        // Lines of this user are stored under its own CVR.
        JsonObject line = receipts("87654321", "GemData").get(0);
        assertEquals("2001 - Kaffe Import", line.get("supplier").getAsString());
        assertEquals("D-1", line.get("bestilno").getAsString());
        // This flow picks no warehouse, so its stock rows carry an empty lager; the expected sum
        // includes the five saved here.
        assertEquals(16 + 5, stock("87654321", "", "D100", null), 0);
    }

    /** Signs anna in and walks the selection screen: supplier, then warehouse, then order number. */
    private Activity openReceiving() {
        return openReceiving(signIn("anna", "anna123"));
    }

    private Activity openReceiving(LoginActivity login) {
        SelectionModtagDialog dialog = open(login, R.id.modtagBtn, SelectionModtagDialog.class);
        final CustomSpinner suppliers = dialog.findViewById(R.id.supplierSpinner);
        final CustomSpinner warehouses = dialog.findViewById(R.id.warehouseSpinner);
        // Both lists are filled by background calls; picking before both adapters exist would find
        // no rows.
        waitUntil(() -> suppliers.getAdapter() != null && warehouses.getAdapter() != null);
        pick("1001 - Acme Foods");
        pick("Main");
        EditText order = dialog.findViewById(R.id.bestNumberEdit);
        // A pick on the last spinner moves focus on to the order number.
        assertTrue(order.isFocused());
        order.setText("PO-900");
        dialog.findViewById(R.id.continueBtn).performClick();
        return next(dialog, ModtagelseActivity.class);
    }

    /** Builds the receiving screen started from the selection screen and waits for its products. */
    private Activity next(Activity from, Class<? extends Activity> screen) {
        // Building the screen from the started intent keeps the extras the selection screen
        // passed.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, which is when the progress dialog appears.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).setup();
        receiving.add(c);
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitUntil(() -> !progress.isShowing());
        return c.get();
    }

    /** Taps the row with this text in the open search list. */
    private static void pick(String item) {
        // Newest dialogs first, so the list on top is searched before any older one still shown.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int d = shown.size() - 1; d >= 0; d--) {
            ListView list = listIn(shown.get(d).getWindow().getDecorView());
            // Dialogs already closed, or without a list, are skipped.
            if (!shown.get(d).isShowing() || list == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Builds a fresh row per position; the cast expects each row to be a single
                // TextView.
                View row = list.getAdapter().getView(i, null, list);
                if (((TextView) row).getText().toString().equals(item)) {
                    // Fires the list's item-click listener as a tap would, then runs what it
                    // posted to the main looper.
                    list.performItemClick(row, i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        fail("no open list holds " + item);
    }

    /**
     * Depth-first; returns the first ListView found, or null.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    private static void scan(String data, String aimId) {
        // Idling afterwards runs the screen's handling of the scan before the test reads the form.
        BarcodeReader.scan(data, aimId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps save and waits for the success message. */
    private static void save(Activity screen) {
        ShadowToast.reset();
        screen.findViewById(R.id.sendBtn).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Any other toast, such as the problem message, fails here.
        assertEquals(screen.getString(R.string.saveModtDataSuccessResponse), ShadowToast.getTextOfLatestToast());
    }

    private static JsonObject tenant(String cvr) {
        // The snapshot holds one object per CVR under "tenants".
        return JsonParser.parseString(WmsServer.snapshot()).getAsJsonObject().getAsJsonObject("tenants").getAsJsonObject(cvr);
    }

    private static List<JsonObject> receipts(String cvr, String call) {
        List<JsonObject> out = new ArrayList<>();
        // Kept in snapshot order, so get(0) is the first line saved by that call.
        for (JsonElement e : tenant(cvr).getAsJsonArray("receipts"))
            if (call.equals(e.getAsJsonObject().get("call").getAsString())) out.add(e.getAsJsonObject());
        return out;
    }

    /** Stock without a location in the warehouse, of the batch (null: without batch). */
    private static double stock(String cvr, String lager, String varenr, String batch) {
        double qty = 0;
        for (JsonElement e : tenant(cvr).getAsJsonArray("stock")) {
            JsonObject s = e.getAsJsonObject();
            // Rows without a "batch" key count as no batch and match only a null batch argument.
            String b = s.has("batch") ? s.get("batch").getAsString() : null;
            // Only rows with an empty location are summed.
            if (s.get("lager").getAsString().equals(lager) && s.get("lokation").getAsString().isEmpty()
                    && s.get("varenr").getAsString().equals(varenr) && (batch == null ? b == null : batch.equals(b)))
                qty += s.get("qty").getAsDouble();
        }
        return qty;
    }
}
