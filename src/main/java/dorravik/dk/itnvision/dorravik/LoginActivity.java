/*
 * Signs a user in and turns the reply into stored settings and module buttons. A tap runs login(),
 * which chains three background tasks: LoginAsyncTask checks the credentials, GetUserDefaultsAsync
 * fetches the user's defaults, and SyncProductsAsync syncs products for the user's CVR, each
 * started only from the previous one's callback. Everything is written to the "user_preferences"
 * file, which other classes read (BatchesListAdapter reads hasLocations there), so its keys must
 * stay as written. The buttons appear only at the end of the chain.
 */
package dorravik.dk.itnvision.dorravik;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import dorravik.dk.itnvision.dorravik.Debitoor.dialogs.dialogs.BasicSelectionModtagDialog;
import dorravik.dk.itnvision.dorravik.background_tasks.CheckNewVersionAsyncTask;
import dorravik.dk.itnvision.dorravik.background_tasks.GetUserDefaultsAsync;
import dorravik.dk.itnvision.dorravik.background_tasks.LoginAsyncTask;
import dorravik.dk.itnvision.dorravik.background_tasks.SyncProductsAsync;
import dorravik.dk.itnvision.dorravik.dialogs.SelectionModtagDialog;
import dorravik.dk.itnvision.dorravik.dialogs.SelectionPlukDialog;
import dorravik.dk.itnvision.dorravik.dialogs.SelectionSupplierWarehouseDialog;
import dorravik.dk.itnvision.dorravik.model.User;
import dorravik.dk.itnvision.dorravik.warehouse_move.pick.PickSelectionDialog;

/**
 * Start screen. It checks for a new app version, signs the user in, stores the user's settings in
 * "user_preferences" and then offers the modules the user may use.
 */
public class LoginActivity extends AppCompatActivity {

    private SharedPreferences settings;
    private EditText usernameEdit, passwordEdit;
    private TextView loginStatusTxt;
    private View modulesContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever it changes in the
        // configuration is in place when the layout below is inflated.
        Utils.UpdateAppLanguage(LoginActivity.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        settings = getSharedPreferences("user_preferences", MODE_PRIVATE);

        usernameEdit = (EditText) findViewById(R.id.usernameEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        loginStatusTxt = (TextView) findViewById(R.id.loginStatusTxt);
        modulesContainer = findViewById(R.id.modulesContainer);

        findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        // A different published version is downloaded, verified and installed by the task itself.
        new CheckNewVersionAsyncTask(LoginActivity.this, new CheckNewVersionAsyncTask.NewVersion() {
            // The result is not used here: sign-in stays available whether or not the version
            // matched.
            @Override
            public void isVersionOK(Boolean isOk) {
            }
        }).execute();
    }

    /**
     * Clears the last message and hides the modules first, so a failed retry never leaves an
     * earlier user's buttons showing. Only the username is trimmed; the password is sent exactly
     * as typed.
     */
    private void login() {
        loginStatusTxt.setText("");
        modulesContainer.setVisibility(View.GONE);
        final String username = usernameEdit.getText().toString().trim();
        new LoginAsyncTask(LoginActivity.this, new LoginAsyncTask.Login() {
            @Override
            public void loginResponse(final User user) {
                // No reply and a reply with status false are treated alike, and nothing is written
                // to the settings.
                if (user == null || !user.isStatus()) {
                    loginStatusTxt.setText(R.string.loginFailedTxt);
                    return;
                }
                // system comes first: every later call builds its URL from it.
                settings.edit().putInt("system", user.getSystem())
                        .putString("user_cvr", user.getCvr())
                        .putString("username", username)
                        .putString("user_name", username)
                        .commit();
                // The commit above has finished writing by now. The login reply's own defaults are
                // stored first, so they stay when the defaults call returns null; a non-null
                // defaults reply overwrites them key by key.
                storeDefaults(user);

                new GetUserDefaultsAsync(LoginActivity.this, user, new GetUserDefaultsAsync.DefaultsDelegate() {
                    @Override
                    public void DefaultsResponse(User defaults) {
                        if (defaults != null) {
                            storeDefaults(defaults);
                        }
                        // Its boolean result is ignored, so the modules show even when the sync
                        // fails.
                        new SyncProductsAsync(LoginActivity.this, new SyncProductsAsync.SyncProductsDelegage() {
                            @Override
                            public void productSyncResponse(boolean result) {
                                showModules(user);
                            }
                        }).execute(user.getCvr());
                    }
                }).execute();
            }
        }).execute(username, passwordEdit.getText().toString());
    }

    /**
     * apply() updates the in-memory settings at once and writes to disk in the background, so
     * readers in this process see the values right away.
     */
    private void storeDefaults(User user) {
        settings.edit().putString("user_warehouse", user.getWarehouse())
                .putBoolean("hasLocations", user.isHasLocations())
                .putBoolean("freeLocations", user.isFreeLocations())
                .putBoolean("hasPalle", user.isHasPalleSystem())
                .putBoolean("user_modtag", user.isModtag())
                .apply();
    }

    /**
     * Settings is always offered; the container is shown only after every button has its
     * visibility and target.
     */
    private void showModules(final User user) {
        moduleButton(R.id.plukBtn, user.isPluk(), SelectionPlukDialog.class);
        moduleButton(R.id.tilgangBtn, user.isTilgang(), SelectionSupplierWarehouseDialog.class);
        // The Debitoor system (8) has its own receiving screens.
        moduleButton(R.id.modtagBtn, user.isModtag(),
                user.getSystem() == 8 ? BasicSelectionModtagDialog.class : SelectionModtagDialog.class);
        moduleButton(R.id.warehouseMoveBtn, user.isWarehouseMove(), PickSelectionDialog.class);
        moduleButton(R.id.settingsBtn, true, SettingsActivity.class);
        modulesContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The listener is set even on hidden buttons, and each call replaces the previous one, so
     * signing in again as a user of another system rebinds the receiving button to that system's
     * screen.
     */
    private void moduleButton(int id, boolean allowed, final Class<?> screen) {
        View button = findViewById(id);
        button.setVisibility(allowed ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, screen));
            }
        });
    }
}
