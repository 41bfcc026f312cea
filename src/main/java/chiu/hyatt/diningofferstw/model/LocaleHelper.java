/*
 * Switches the app's language: builds a Locale from a language and a country code, makes it the
 * JVM default, then writes a copy of the current resource configuration carrying that locale back
 * into the context's Resources.
 */
package chiu.hyatt.diningofferstw.model;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Makes language/country the default locale and applies it to the context's resources.
     */
    public static void setLocale(Context context, String language, String country) {
        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(locale);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }
}
