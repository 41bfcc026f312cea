package chiu.hyatt.diningofferstw.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    // The app's AlarmManager, which provides access to the system alarm services.
    AlarmManager alarmMgr;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the check for new offers, keeping the device awake while it is launching;
        // SchedulingService releases the wake lock with completeWakefulIntent.
        startWakefulService(context, new Intent(context, SchedulingService.class));
    }


    public void setAlarm(Context context) {
        setAlarmData(context);
    }

    private void setAlarmData(Context context){
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Twice a day, batched by the system; setting it again replaces the earlier alarm.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY, alarmIntent);
    }
}
