package ir.oblenix.clubico.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app in Persian ("fa"), which also makes layouts right-to-left.
 */
public class LocaleManager {

    private static final String LANGUAGE = "fa";

    /**
     * The language is fixed, so nothing from the context needs to be kept.
     */
    public LocaleManager(Context context) {
    }

    /**
     * Sets the default locale and updates the context's resources to it; returns the same context.
     */
    public Context setLocale(Context context) {
        Locale locale = new Locale(LANGUAGE);
        // Changes the process-wide default, which String.format and other calls without a locale
        // use.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        // A copy, so the current configuration object is not changed in place.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        // Persian is written right to left, so this gives right-to-left layouts.
        config.setLayoutDirection(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        // The resources were changed in place, so the caller gets back the context it passed in.
        return context;
    }
}
