/*
 * Worker started by AlarmReceiver through startWakefulService to check for new offers in the
 * background. It skips the check when this app's activity is on top and the screen is on.
 * Otherwise it fetches the update URL via C.loadHtmlData, counts new items with
 * AnalysisData.getNewCount, sets the badge and logs an analytics event that depends on NOTIFY_SET.
 * Every exit calls completeWakefulIntent, so the receiver's wake lock is released.
 */
package chiu.hyatt.diningofferstw.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.model.AnalysisData;
import chiu.hyatt.diningofferstw.model.Badge;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;

import java.net.UnknownHostException;
import java.util.List;

public class SchedulingService extends IntentService {
    private final boolean debug = false;
    /**
     * Public static and reassigned on every intent, so it is null until the first intent is
     * handled and afterwards holds the preferences from the latest run.
     */
    public static SharedPreferences sp;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public SchedulingService() {
        super("SchedulingService");
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service.
     * When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        sp = getSharedPreferences(getString(R.string.config_sp_id), Context.MODE_PRIVATE);
            DEV("onHandleIntent");
            try {
                // The early return must release the wake lock first, because it skips the release
                // at the end of the method.
                if(isForeground("chiu.hyatt.diningofferstw") && ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
                    DEV("isForeground");
                    try {
                        AlarmReceiver.completeWakefulIntent(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                String result = C.loadHtmlData(AnalysisData.getUpdateUrl(this));
                if(!result.equals("")) {
                    int count = AnalysisData.getNewCount(result, getBaseContext(), 1);
                    Badge.setBadge(this, count);

                    // NOTIFY_SET defaults to true. With it on, "notify" is logged only when count
                    // is above zero, and on with zero logs nothing. With it off, "user notify off"
                    // is logged.
                    if(sp.getBoolean("NOTIFY_SET", true) && count > 0){
                        FireBase.selectContent(this, "Service", "notify");
                    }else if(!sp.getBoolean("NOTIFY_SET", true)){
                        FireBase.selectContent(this, "Service", "user notify off");
                    }
                }
            } catch (UnknownHostException unknownHostException) {
                //handle unknow host
                Log.e("Cron", "UnknowHostException");
            } catch (Exception e) {
                //handle other excption
                e.printStackTrace();
            }

        // Reached after success, an empty result or any caught exception, so the receiver's wake
        // lock is released in each of those cases.
        try {
            AlarmReceiver.completeWakefulIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the package of the top activity in the first running task against packageName; an
     * empty task list counts as not in front.
     */
    public boolean isForeground(String packageName) {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks.isEmpty()) return false;// no task of the app: not in front
        ComponentName cn = tasks.get(0).topActivity;
        return cn.getPackageName().equals(packageName);
    }

    private void DEV(String msg) {
    }
}
