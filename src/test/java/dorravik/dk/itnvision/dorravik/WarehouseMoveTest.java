/*
 * Robolectric screen tests for moving warehouse stock: a user signs in, picks a move order from
 * the selection dialog, and books its lines by scanning or searching. Each test drives the screens
 * through their views, toolbar menus and BarcodeReader.scan, then polls with await until the lists
 * show the expected rows. Order rows are read as "number - from -> to", and pick rows as "product
 * rest colour". Every pick screen that tapAndOpen builds is kept in picks so that closePickScreens
 * can tear it down. This ensures a later test's reader is the only one claiming scans.
 */
package dorravik.dk.itnvision.dorravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.core.executor.ArchTaskExecutor;
import android.arch.core.executor.DefaultTaskExecutor;
import android.arch.core.executor.TaskExecutor;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;

import dorravik.dk.itnvision.dorravik.adapters.ProductArrayAdapter;
import dorravik.dk.itnvision.dorravik.warehouse_move.pick.PickSelectionDialog;
import dorravik.dk.itnvision.dorravik.warehouse_move.pick.WarehouseMovePickActivity;
import wmsstub.WmsServer;

public class WarehouseMoveTest extends ScreenTestBase {

    /** Pick screens built here; paused and destroyed after each test so their scanner claims end. */
    private final List<ActivityController<WarehouseMovePickActivity>> picks = new ArrayList<>();

    @After
    public void closePickScreens() {
        for (ActivityController<WarehouseMovePickActivity> c : picks) {
            // Tears down in lifecycle order; a controller already removed from picks is not
            // destroyed twice.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void theListShowsFreeOrdersAndChoosingOneLocksItAndOpensItsSortedLines() throws Exception {
        // signIn and open come from ScreenTestBase and yield the selection dialog reached from the
        // warehouse move button.
        PickSelectionDialog selection = open(signIn("anna", "anna123"), R.id.warehouseMoveBtn, PickSelectionDialog.class);
        awaitOrders(selection, "801 - Main -> North", "803 - Main -> North");

        // Another terminal takes 803: tapping it now fails, and a refresh leaves 801.
        takeByTerminal("bo", 803);
        // Row 1 is order 803, which another terminal has already taken.
        tapOrder(selection, 1);
        assertEquals(selection.getString(R.string.orderStatusFail), ShadowToast.getTextOfLatestToast());
        // A refused order must not start the pick screen.
        assertNull(shadowOf(selection).getNextStartedActivity());
        menu(selection).performIdentifierAction(R.id.refresh_list, 0);
        awaitOrders(selection, "801 - Main -> North");

        // The stand-in sends 801's lines in reverse; the screen sorts them by scan, then location order.
        WarehouseMovePickActivity pick = tapAndOpen(selection, 0);
        // Reads the server's state to confirm that opening 801 registered the signed-in user as
        // its terminal; terminal stays null if 801 is absent, and the assertion below then fails.
        String terminal = null;
        for (JsonElement order : JsonParser.parseString(WmsServer.snapshot()).getAsJsonObject().getAsJsonObject("tenants")
                .getAsJsonObject("12345678").getAsJsonArray("moveOrders")) {
            if (order.getAsJsonObject().get("Number").getAsInt() == 801) {
                terminal = order.getAsJsonObject().get("terminal").getAsString();
            }
        }
        assertEquals("anna", terminal);
        awaitLines(pick, "1001 10.0 red", "1004 5.0 red", "1003 2.0 red");
    }

    @Test
    public void searchingBooksTheLineAndShowsItsNewRest() {
        WarehouseMovePickActivity pick = openOrder801();
        // Turns quick booking on so that choosing a search match books one unit.
        menu(pick).performIdentifierAction(R.id.defaultCheck, 0);

        AutoCompleteTextView search = ((SearchView) menu(pick).findItem(R.id.action_search).getActionView()).findViewById(R.id.search_src_text);
        // "widg" matches 1001 alone, and "100" matches all three lines in list order.
        awaitMatches(search, "widg", "1001");
        awaitMatches(search, "100", "1001", "1004", "1003");
        // Position 0 is 1001, so its rest drops from 10.0 to 9.0.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        awaitLines(pick, "1001 9.0 red", "1004 5.0 red", "1003 2.0 red");
    }

    @Test
    public void onlyQuickBookingBooksAndOnlyLinesWithoutBatchOrUnscannedVariance() {
        WarehouseMovePickActivity pick = openOrder801();
        ShadowToast.reset();
        BarcodeReader.scan("1001", "]C0");
        // With quick booking off, a scan of a known line books nothing and shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        menu(pick).performIdentifierAction(R.id.defaultCheck, 0);
        assertTrue(pick.getSharedPreferences("user_preferences", 0).getBoolean("default_pluk", false));
        // 1004 has a batch and 1003 is scanned without its variant: neither is booked.
        BarcodeReader.scan("1004", "]C0");
        BarcodeReader.scan("1003", "]C0");
        assertEquals(0, ShadowToast.shownToastCount());
        // Ten scans take 1001 from 10.0 to 0.0, which turns the row green; one more scan goes to
        // -1.0 and yellow.
        for (int i = 0; i < 10; i++) {
            BarcodeReader.scan("1001", "]C0");
        }
        awaitLines(pick, "1001 0.0 green", "1004 5.0 red", "1003 2.0 red");
        BarcodeReader.scan("1001", "]C0");
        awaitLines(pick, "1001 -1.0 yellow", "1004 5.0 red", "1003 2.0 red");
    }

    @Test
    public void anotherOrderReplacesTheLinesAndScansOfTheEarlierOne() {
        PickSelectionDialog selection = open(signIn("anna", "anna123"), R.id.warehouseMoveBtn, PickSelectionDialog.class);
        awaitOrders(selection, "801 - Main -> North", "803 - Main -> North");
        awaitLines(tapAndOpen(selection, 0), "1001 10.0 red", "1004 5.0 red", "1003 2.0 red");
        // The user leaves 801, which closes its reader, and opens 803.
        BarcodeReader reader801 = WarehouseMovePickActivity.getBarcodeObject();
        // Removed from picks so that closePickScreens does not destroy it a second time.
        picks.remove(0).pause().stop().destroy();
        // Destroying the screen closed its reader, so a closed reader's claim throws.
        assertThrows(ScannerUnavailableException.class, reader801::claim);

        WarehouseMovePickActivity pick = tapAndOpen(selection, 1);
        awaitLines(pick, "1002 3.0 red");
        // Only the 803 screen holds the claim now, and 803 has no line for 1001.
        BarcodeReader.scan("1001", "]C0");
        assertEquals(pick.getString(R.string.productMissingTxt), ShadowToast.getTextOfLatestToast());
    }

    private WarehouseMovePickActivity openOrder801() {
        PickSelectionDialog selection = open(signIn("anna", "anna123"), R.id.warehouseMoveBtn, PickSelectionDialog.class);
        awaitOrders(selection, "801 - Main -> North", "803 - Main -> North");
        WarehouseMovePickActivity pick = tapAndOpen(selection, 0);
        awaitLines(pick, "1001 10.0 red", "1004 5.0 red", "1003 2.0 red");
        return pick;
    }

    private static void tapOrder(PickSelectionDialog selection, int row) {
        ListView list = selection.findViewById(R.id.selectionList);
        // Clears earlier toasts so that only this tap's outcome can end the wait.
        ShadowToast.reset();
        list.performItemClick(null, row, row);
        // A tap ends in one of two ways: a toast when the order is refused, or a started pick
        // screen.
        waitUntil(() -> ShadowToast.shownToastCount() > 0 || shadowOf(selection).peekNextStartedActivity() != null);
    }

    private WarehouseMovePickActivity tapAndOpen(PickSelectionDialog selection, int row) {
        tapOrder(selection, row);
        // The intent is consumed here, so a later tap can be checked on its own.
        Intent next = shadowOf(selection).getNextStartedActivity();
        assertEquals(WarehouseMovePickActivity.class.getName(), next.getComponent().getClassName());
        // setup runs the screen through create, start and resume with the captured intent, so it
        // receives the order the dialog chose.
        ActivityController<WarehouseMovePickActivity> c = Robolectric.buildActivity(WarehouseMovePickActivity.class, next).setup();
        picks.add(c);
        return c.get();
    }

    private static Menu menu(android.app.Activity screen) {
        // Runs pending main-looper tasks first, so the menu read below reflects any posted work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static void awaitOrders(PickSelectionDialog selection, String... expected) {
        ListView list = selection.findViewById(R.id.selectionList);
        await(Arrays.asList(expected), () -> {
            ListAdapter a = list.getAdapter();
            List<String> rows = new ArrayList<>();
            // The adapter can be unset before the orders arrive; the list then stays empty and the
            // wait continues.
            for (int i = 0; a != null && i < a.getCount(); i++) {
                rows.add(((TextView) a.getView(i, null, list).findViewById(R.id.orderTxt)).getText().toString());
            }
            return rows;
        });
    }

    /**
     * Types the text in the search field and waits for the product numbers it offers. Robolectric
     * filters on the calling thread, where a device uses a worker thread, so meanwhile Room is told
     * this is not the main thread.
     */
    private static void awaitMatches(AutoCompleteTextView search, String text, String... expected) {
        final DefaultTaskExecutor device = new DefaultTaskExecutor();
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                device.executeOnDiskIO(runnable);
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                device.postToMainThread(runnable);
            }

            @Override
            public boolean isMainThread() {
                return false;
            }
        });
        try {
            // Filtering runs inside setText while the delegate is in place.
            search.setText(text);
        } finally {
            // Restored in finally so that later code sees the default executor even if setText
            // throws.
            ArchTaskExecutor.getInstance().setDelegate(null);
        }
        await(Arrays.asList(expected), () -> {
            ProductArrayAdapter a = (ProductArrayAdapter) search.getAdapter();
            List<String> found = new ArrayList<>();
            try {
                for (int i = 0; i < a.getCount(); i++) {
                    found.add(a.getItem(i).getProductNo());
                }
            } catch (NullPointerException beforeTheFirstResult) {
                return null;
            }
            return found;
        });
    }

    /** Waits until the pick list shows the rows "product rest colour", top to bottom. */
    private static void awaitLines(WarehouseMovePickActivity pick, String... expected) {
        RecyclerView list = pick.findViewById(R.id.pickList);
        await(Arrays.asList(expected), () -> {
            RecyclerView.Adapter a = list.getAdapter();
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < a.getItemCount(); i++) {
                // Builds and binds a fresh holder for each position, rather than relying on
                // laid-out children, so every row is read, including rows off screen.
                RecyclerView.ViewHolder h = a.createViewHolder(list, 0);
                a.bindViewHolder(h, i);
                // The row background is expected to be a ColorDrawable; any colour other than the
                // three named ones reads as "other".
                int colour = ((ColorDrawable) h.itemView.getBackground()).getColor();
                rows.add(((TextView) h.itemView.findViewById(R.id.productNumberTxt)).getText() + " "
                        + ((TextView) h.itemView.findViewById(R.id.restTxt)).getText() + " "
                        + (colour == ContextCompat.getColor(pick, R.color.economic_green) ? "green"
                        : colour == ContextCompat.getColor(pick, R.color.economic_yellow) ? "yellow"
                        : colour == ContextCompat.getColor(pick, R.color.economic_red) ? "red" : "other"));
            }
            return rows;
        });
    }

    private static void await(List<String> expected, java.util.function.Supplier<List<String>> actual) {
        try {
            // waitUntil, from ScreenTestBase, polls the condition; on timeout it raises
            // AssertionError.
            waitUntil(() -> expected.equals(actual.get()));
        } catch (AssertionError timedOut) {
            // Repeats the check as assertEquals so that a failure reports the expected and actual
            // rows.
            assertEquals(expected, actual.get());
        }
    }

    /** Another terminal registers on the order, as the app does. */
    private static void takeByTerminal(String terminal, int order) throws Exception {
        // Calls the register endpoint with the tenant id, terminal name and order number as query
        // parameters.
        HttpURLConnection c = (HttpURLConnection) new URL("https://warehouse-api.example/api/dorravik/v1/WarehouseMoveRegisterTerminal?id=12345678&terminal="
                + terminal + "&number=" + order).openConnection();
        c.setRequestMethod("POST");
        // Any status other than 200 fails the test before the order is tapped.
        assertEquals(200, c.getResponseCode());
    }
}
