package chiu.hyatt.diningofferstw.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    // The app's AlarmManager, which provides access to the system alarm services.
    AlarmManager alarmMgr;

    @Override
    public void onReceive(Context context, Intent intent) {

    }


    public void setAlarm(Context context) {
        setAlarmData(context);
    }

    private void setAlarmData(Context context){
    }
}
