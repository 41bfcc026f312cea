/*
 * Switches the app between three locales (zh-TW, ja-JP, en-US) and reads strings in the saved one.
 * Each public setter passes a language, country and push topic to setLocale. setLocale applies the
 * locale, moves the Firebase topic subscription, saves the country under "COUNTRY", updates the
 * resource configuration and restarts the current activity. The static getString reads that saved
 * country back to build a localized context for a single lookup.
 */
package chiu.hyatt.diningofferstw.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

public class Lang {
    /**
     * Cast to Activity in setLocale, so instances used for switching must be built with an
     * Activity.
     */
    private Context context;

    public Lang(Context context){
        this.context = context;
    }

    public void setTW(){
        Log.e("MM","set COUNTRY_TW");
        setLocale("zh", "TW", "COUPON_TW", "COUNTRY");
    }

    public void setJP(){
        Log.e("MM","set COUNTRY_JP");
        setLocale(Locale.JAPANESE.getLanguage(), "JP", "COUPON_JP", "COUNTRY");
    }

    public void setUS(){
        Log.e("MM","set COUNTRY_US");
        setLocale("en","US", "COUPON_US", "COUNTRY");
    }

    private void setLocale(String language, String country, String topic, String key){
        Log.e("MM","setLocale language = " + language + " country = " + country + " topic = " + topic + " key = " + key);
        LocaleHelper.setLocale(context, language, country);

        // Dropping all three topics before subscribing leaves the device on the chosen country's
        // topic only.
        unsubscribeFromTopicAll();
        FirebaseMessaging.getInstance().subscribeToTopic(topic);

        C.SP(context).edit().putString(key, country).apply();

        Resources res = context.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(new Locale(language, country));
        res.updateConfiguration(conf, res.getDisplayMetrics());

        Log.e("MM","Lang recreate");
        // Finishing and relaunching with the same intent rebuilds the screen so its views pick up
        // the new configuration.
        Intent intent = ((Activity)context).getIntent();
        ((Activity)context).finish();
        ((Activity)context).startActivity(intent);
    }

    /**
     * Maps the saved country to a language. For example, "JP" gives Locale("ja","JP"). A missing
     * value defaults to "TW", and any unknown one falls back to "zh".
     */
    public static String getString(Context context, int id){
        String language;
        String country = C.SP(context).getString("COUNTRY", "TW");
        if(country.equals("TW")) {
            language = "zh";
        }else if(country.equals("JP")){
            language = "ja";
        }else if(country.equals("US")){
            language = "en";
        }else {
            language = "zh";
        }
        
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language, country));
        // The lookup runs on a derived context, so the caller's own configuration is left
        // unchanged.
        Context mContext = context.createConfigurationContext(configuration);
        String newString = mContext.getResources().getString(id);
        return newString;
    }


    private void unsubscribeFromTopicAll() {
        FirebaseApp.initializeApp(context);
        FirebaseMessaging.getInstance().unsubscribeFromTopic("COUPON_JP");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("COUPON_TW");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("COUPON_US");

    }

}
