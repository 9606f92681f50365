/*
 * Static helpers for the activities: showing and hiding the soft keyboard, applying the stored
 * language to a Context's resources, and choosing the API base address from a stored system
 * number.
 */
package dorravik.dk.itnvision.dorravik;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

public class Utils {
    /**
     * There is no null check, so a null context or view fails here.
     */
    public static void showSoftKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Does nothing when either the view or the context is null.
     */
    public static void hideSoftKeyboard(View v, Context context) {
        if (v != null && context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Falls back to the current configuration language, so with nothing stored it just re-applies
     * the present locale. It also sets the JVM default locale and updates only the given context's
     * resources.
     */
    public static void UpdateAppLanguage(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_preferences",
                Context.MODE_PRIVATE);
        String language = sharedPreferences.getString("selected_lang",  context.getResources().getConfiguration().locale.getLanguage());

        Locale myLocale = new Locale(language);

        Locale.setDefault(myLocale);
        Configuration config = context.getResources().getConfiguration();
        // setLocale is used from API 17 up; older versions set the locale field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(myLocale);
        } else {
            config.locale = myLocale;
        }
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

    }

    /**
     * Reads the int "system" (default -1); 4 and 1 give the same address, and any other value,
     * including a missing one, returns an empty string.
     */
    public static String getMainURL(Context context){
        SharedPreferences settings = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        String url = "";
        switch (settings.getInt("system", -1)){
            case 8:
                url = "https://debitoor.warehouse-api.example/api/dorravik/v1/";
                break;
            case 5:
                url = "https://europe.warehouse-api.example/api/dorravik/v1/";
                break;
            case 4:
                url = "https://nordic.warehouse-api.example/api/dorravik/v1/";
                break;
            case 1:
                url = "https://nordic.warehouse-api.example/api/dorravik/v1/";
                break;

        }
        return url;
    }
}
