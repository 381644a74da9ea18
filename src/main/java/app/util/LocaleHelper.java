/*
 * Builds a Locale from a bare language code, makes it the process default and writes it into a
 * context's resource configuration. init takes the code saved in settings, and changeLanguage
 * applies a new code to both the application context and the given context.
 */
package app.util;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dorvobex.iptv.lite.app.MyApplication;

import java.util.Locale;

/**
 * Applies the chosen interface language: at start-up from the saved code, and when the user picks
 * another one before the app restarts.
 */
public class LocaleHelper {

    public static void init(Application application) {
        applyLanguage(application, MyApplication.getInstance().getSettings().getLanguageCode());
    }

    public static void changeLanguage(Context context, String languageCode) {
        // The application context is updated first, so strings later read through it follow the
        // new language, and the given context's resources are updated as well.
        applyLanguage(context.getApplicationContext(), languageCode);
        applyLanguage(context, languageCode);
    }

    public static void applyLanguage(Context context, String languageCode) {
        // A null or empty code leaves the current locale and configuration unchanged.
        if (languageCode == null || languageCode.isEmpty()) {
            return;
        }
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // The configuration is copied, set to the new locale, and then written back through
        // updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
