/*
 * Robolectric tests of sign-in against WmsServer: a successful sign-in stores the user and shows
 * its modules, a wrong password keeps the form, a different published version is downloaded but
 * not installed, and a language change in settings restarts sign-in in that language. Helpers such
 * as signIn, open and waitUntil come from ScreenTestBase; waitUntil is used wherever the screen
 * answers from a background task.
 */
package dorravik.dk.itnvision.dorravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import dorravik.dk.itnvision.dorravik.Debitoor.dialogs.dialogs.BasicSelectionModtagDialog;
import dorravik.dk.itnvision.dorravik.background_tasks.CheckNewVersionAsyncTask;
import dorravik.dk.itnvision.dorravik.dialogs.SelectionModtagDialog;
import wmsstub.WmsServer;

public class LoginTest extends ScreenTestBase {

    @Test
    public void signingInShowsTheUsersModulesAndStoresTheUser() {
        // The cache is asked for every address the app calls: the password is in none of them.
        final List<URI> called = new CopyOnWriteArrayList<>();
        // The test relies on each request asking the default ResponseCache first, so get() records
        // every address; returning null from get and put serves nothing from the cache and stores
        // nothing, so every request still reaches the server.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // A copy-on-write list, because the requests run on background threads while the
                // assertions read the list on the test thread.
                called.add(uri);
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        LoginActivity login;
        try {
            login = signIn("anna", "anna123");
        } finally {
            // Reset in finally so the recording cache never outlives this sign-in, even when it
            // throws.
            ResponseCache.setDefault(null);
        }
        // The list's text is also the failure message, so a failing check shows every address
        // called.
        assertTrue(called.toString(), called.toString().contains("/Login"));
        assertFalse(called.toString(), called.toString().contains("anna123"));
        for (int id : new int[]{R.id.plukBtn, R.id.tilgangBtn, R.id.modtagBtn, R.id.warehouseMoveBtn, R.id.settingsBtn}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        SharedPreferences settings = login.getSharedPreferences("user_preferences", 0);
        assertEquals(4, settings.getInt("system", -1));
        assertEquals("12345678", settings.getString("user_cvr", null));
        assertEquals("anna", settings.getString("username", null));
        assertEquals("anna", settings.getString("user_name", null));
        assertTrue(settings.getBoolean("hasLocations", false));
        assertTrue(settings.getBoolean("hasPalle", false));
        assertTrue(settings.getBoolean("user_modtag", false));
        // A system other than 8 opens the general receiving selection.
        open(login, R.id.modtagBtn, SelectionModtagDialog.class);

        // The Debitoor system has its own receiving screens, and a user sees only its own modules.
        LoginActivity debitoor = signIn("dina", "dina123");
        // This user lacks the pick module, so its button is GONE, while the stored system 8
        // selects the other receiving selection.
        assertEquals(View.GONE, debitoor.findViewById(R.id.plukBtn).getVisibility());
        assertEquals(8, debitoor.getSharedPreferences("user_preferences", 0).getInt("system", -1));
        open(debitoor, R.id.modtagBtn, BasicSelectionModtagDialog.class);
    }

    @Test
    public void aWrongPasswordKeepsTheFormWithItsMessage() {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.usernameEdit)).setText("anna");
        ((TextView) login.findViewById(R.id.passwordEdit)).setText("wrong");
        login.findViewById(R.id.loginBtn).performClick();
        final TextView status = login.findViewById(R.id.loginStatusTxt);
        // The reply arrives from a background task, so the test waits for any status text before
        // comparing it.
        waitUntil(() -> status.getText().length() > 0);
        assertEquals(login.getString(R.string.loginFailedTxt), status.getText().toString());
        // login() hid the container before the request, and a failed reply returns before anything
        // is shown or stored.
        assertEquals(View.GONE, login.findViewById(R.id.modulesContainer).getVisibility());
        assertFalse(login.getSharedPreferences("user_preferences", 0).contains("user_cvr"));
    }

    @Test
    public void aNewerPublishedVersionIsFetchedAndItsSignatureRefused() {
        // Set before the screen is built, so the check started in onCreate sees the new version
        // too.
        WmsServer.setPublishedVersion("9.9");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final AtomicReference<Boolean> result = new AtomicReference<>();
        // NewVersion has a single method, so a method reference can record the result.
        new CheckNewVersionAsyncTask(login, result::set).execute();
        waitUntil(() -> result.get() != null);
        assertFalse(result.get());
        // (?s) lets the dot cross line breaks in the snapshot, and [1-9] requires a count not
        // starting with 0, so at least one download; the onCreate check can add its own, so no
        // exact count is required.
        assertTrue(WmsServer.snapshot().matches("(?s).*\"apkDownloads\":[1-9].*"));
        // The unsigned download is not handed to the installer.
        Intent next;
        // Drains every intent the screen started; ACTION_VIEW on none of them means no download
        // was opened.
        while ((next = shadowOf(login).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
        }
    }

    @Test
    @Config(qualifiers = "da")
    public void choosingEnglishInSettingsRestartsSignInInEnglish() {
        LoginActivity login = signIn("anna", "anna123");
        // The test runs with the "da" qualifier, so the first screen shows the Danish label.
        assertEquals("Log ind", ((Button) login.findViewById(R.id.loginBtn)).getText().toString());
        SettingsActivity settings = open(login, R.id.settingsBtn, SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        ListPreference language = (ListPreference) fragment.findPreference("selected_lang");
        // Calls the preference's change listener directly, as picking "en" in the list would.
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "en");

        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        // The new screen is built from the very intent that settings started.
        LoginActivity english = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        assertEquals("Sign in", ((Button) english.findViewById(R.id.loginBtn)).getText().toString());
        // The restarted screen starts nothing further on its own.
        assertNull(shadowOf(english).getNextStartedActivity());
    }
}
