/*
 * Sends a select_content event to Firebase Analytics, tagged with the calling context's simple
 * class name as the screen class; a null context logs nothing. Each call re-enables collection and
 * sets the session timeout to 1,000,000 ms, which is about 16.7 minutes.
 */
package chiu.hyatt.diningofferstw.model;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FireBase {

    private static FirebaseAnalytics getAnalytics(Context context){
        FirebaseAnalytics f = FirebaseAnalytics.getInstance(context);
        f.setAnalyticsCollectionEnabled(true);
        f.setSessionTimeoutDuration(1000_000L);
        return f;
    }

    public static void selectContent(Context context, String contentType, String itemId) {
        Bundle bundle = new Bundle();
        if (context != null) {
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, context.getClass().getSimpleName());
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }
}
