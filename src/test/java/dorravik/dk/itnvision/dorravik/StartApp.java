package dorravik.dk.itnvision.dorravik;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: the host's part only. It starts the stand-in server, launches the
 * sign-in screen, signs in with -Dlogin and -Dpassword and prints what the screen then shows.
 */
public class StartApp extends ScreenTestBase {

    @Test
    public void start() {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.usernameEdit)).setText(System.getProperty("login", ""));
        ((TextView) login.findViewById(R.id.passwordEdit)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.loginBtn).performClick();
        final ViewGroup modules = login.findViewById(R.id.modulesContainer);
        final TextView status = login.findViewById(R.id.loginStatusTxt);
        waitUntil(() -> modules.getVisibility() == View.VISIBLE || status.getText().length() > 0);
        StringBuilder screen = new StringBuilder("Screen: ").append(status.getText());
        for (int i = 0; i < modules.getChildCount(); i++) {
            View button = modules.getChildAt(i);
            if (modules.getVisibility() == View.VISIBLE && button.getVisibility() == View.VISIBLE) {
                screen.append("\n  [").append(((Button) button).getText()).append("]");
            }
        }
        System.out.println(screen);
    }
}
