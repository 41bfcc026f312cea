/*
 * Robolectric tests of push handling and the background check. FCMMessagingService is given a
 * hand-built RemoteMessage, and the shadow NotificationManager and the BADGE_COUNT preference are
 * read back; a resumed MainActivity is expected to clear both. The alarm test seeds the store
 * provider, lets SplashActivity schedule an alarm, fires it, runs the SchedulingService that the
 * alarm starts and then reads the badge count. runCheck treats the release of the service's wake
 * lock as the sign that the check has finished.
 */
package chiu.hyatt.diningofferstw;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import chiu.hyatt.diningofferstw.data.HProvider;
import chiu.hyatt.diningofferstw.service.AlarmReceiver;
import chiu.hyatt.diningofferstw.service.FCMMessagingService;
import chiu.hyatt.diningofferstw.service.SchedulingService;

/** Push messages (notification, badge) and the background check (alarm, SchedulingService). */
public class PushTest extends AppTestBase {

    /**
     * Builds a data message for the COUPON_TW topic; a null count leaves the count key out.
     */
    private static RemoteMessage message(String count) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "新優惠");
        data.put("body", "麥當勞有新優惠券");
        if (count != null) data.put("count", count);
        return new RemoteMessage("/topics/COUPON_TW", data, null, null);
    }

    private static NotificationManager nm() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void dataMessageNotifiesAndSetsTheBadgeTillTheAppResumes() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the update has dated at least one store, then pauses the main screen so the
        // message arrives while it is in the background.
        waitFor("the coupon update", () -> globalVar().STORE_DATA.stream().anyMatch(s -> s.uDate.length() > 0));
        settle(500);
        main.pause();

        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(message("3"));
        ShadowNotificationManager shown = shadowOf(nm());
        // Exactly one notification is posted; its channel exists, and tapping it opens
        // SplashActivity.
        assertEquals(1, shown.size());
        Notification n = shown.getAllNotifications().get(0);
        assertEquals("新優惠", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("麥當勞有新優惠券", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(nm().getNotificationChannel(n.getChannelId()));
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The message's count 3 is stored as the badge count.
        assertEquals(3, sp().getInt("BADGE_COUNT", 0));

        // Resuming the main screen cancels the notification and writes 0; the default of -1 shows
        // that the key was really written.
        main.resume();
        assertEquals(0, shown.size());
        assertEquals(0, sp().getInt("BADGE_COUNT", -1));
    }

    @Test
    public void noNotificationWithoutCountOrWithNotificationsOff() {
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        service.onMessageReceived(message(null));
        assertEquals(0, shadowOf(nm()).size());
        // Without a count nothing is shown and BADGE_COUNT is never written, so the default -1
        // comes back.
        assertEquals(-1, sp().getInt("BADGE_COUNT", -1));

        // With NOTIFY_SET false, even a message that has a count posts nothing.
        sp().edit().putBoolean("NOTIFY_SET", false).apply();
        service.onMessageReceived(message("3"));
        assertEquals(0, shadowOf(nm()).size());
    }

    private static void runCheck(Intent serviceIntent) {
        // Creates the service with the started intent and delivers one start command (flags 0,
        // startId 1).
        Robolectric.buildService(SchedulingService.class, serviceIntent).create().startCommand(0, 1);
        waitFor("the check to release its wake lock", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void alarmSetAtStartRunsTheCheckThatCountsNewStores() {
        // stores the app knew on an earlier day; the update page dates dsd001 and dsd002 one and two days back,
        // dsd003 eight days back, and more recent stores that the app does not know
        for (String sid : new String[]{"dsd001", "dsd002", "dsd003"}) {
            ContentValues cv = new ContentValues();
            cv.put("sid", sid);
            // Each seeded store carries an old uDate and seen 1.
            cv.put("uDate", "2020-01-01 00:00:00");
            cv.put("seen", 1);
            app().getContentResolver().insert(HProvider.getContentStoreUri(app()), cv);
        }
        sp().edit().putString("COUNTRY", "TW").apply();
        // Starting the splash screen with a region stored schedules the alarm that is checked
        // next.
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);

        // Firing the alarm must start SchedulingService, which runCheck then runs to completion.
        alarms.fireAlarm(alarm);
        settle(0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SchedulingService.class.getName(), started.getComponent().getClassName());
        runCheck(started);
        // The check writes its count of new stores to BADGE_COUNT; 2 is expected from the seeded
        // stores and the server's update page.
        assertEquals(2, sp().getInt("BADGE_COUNT", -1));

        // with the app in front and the screen on the check is skipped
        sp().edit().putInt("BADGE_COUNT", 0).apply();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), MainActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        new AlarmReceiver().onReceive(app(), new Intent());
        runCheck(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(0, sp().getInt("BADGE_COUNT", -1));
    }
}
