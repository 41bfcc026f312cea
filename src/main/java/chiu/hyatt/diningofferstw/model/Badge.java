package chiu.hyatt.diningofferstw.model;

import android.content.Context;

/**
 * The launcher icon badge count. The platform has no general badge call, so the count is only
 * kept in the preferences ("BADGE_COUNT").
 */
public class Badge {

    public static void setBadge(Context context, int count) {
        C.SP(context).edit().putInt("BADGE_COUNT", Math.max(count, 0)).apply();
    }

    public static void clearBadge(Context context) {
        setBadge(context, 0);
    }
}
