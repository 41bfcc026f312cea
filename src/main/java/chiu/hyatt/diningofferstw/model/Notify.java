/*
 * Posts the app's push notification. On Android 8.0 (API 26) and up it uses a platform
 * Notification.Builder with a channel, and below that a NotificationCompat builder.
 * sendNotification first wakes the screen when it is off, then builds and shows the notification,
 * then logs an analytics event through FireBase.selectContent. Each posting path cancels
 * everything the app has shown and reuses one notification ID, so at most one of its notifications
 * is visible at a time. Tapping it opens SplashActivity.
 */
package chiu.hyatt.diningofferstw.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.SplashActivity;

public class Notify {

    /**
     * Gates all DEV logging; while true, every step is logged under the "MM" tag.
     */
    private static boolean debug = true;

    /**
     * Fixed ID, so a newer notification replaces the older one rather than stacking.
     */
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Channel ID passed to both builders; below API 26 the compat builder does not use it.
     */
    private static final String PRIMARY_CHANNEL = "channel_1";

    public static void sendNotification(Context context, String title, String msg){
        Notify.DEV("Notify sendNotification title = " + title + " msg = " + msg);

        setWakeLock(context);
        Notify.DEV("Notify Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            notification26Up(context, title, msg);
        }else {
            notification23Up(context, title, msg);
        }

        // The analytics event is logged after posting and records the title and message joined by
        // "::".
        FireBase.selectContent(context, "Service", "notify " + title + "::" + msg);

        Notify.DEV("Notify sendNotification end");
    }

    /**
     * Only acts when the device is not interactive. ACQUIRE_CAUSES_WAKEUP turns the screen on, and
     * acquire(5000) lets the lock expire by itself after five seconds, so no release call is
     * needed.
     */
    private static void setWakeLock(Context context){
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && !powerManager.isInteractive()) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    context.getPackageName() + ":" + "wakelock");
            wakeLock.acquire(5000);
        }

    }

    /**
     * Picks the PendingIntent flag by SDK level. Android 12 (API 31) and up get FLAG_IMMUTABLE,
     * because a mutability flag is required there. Lower levels get FLAG_ONE_SHOT, which lets the
     * intent fire only once.
     */
    private PendingIntent getPendingIntent(Context context, Intent intent){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            return PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
            );
        }else{
            return PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT
            );
        }
    }

    /**
     * Android 8.0+ path: every notification must belong to a channel, so the channel is created
     * here before posting. Its visible name is set to the current title, and creating an existing
     * channel ID again does not fail.
     */
    private static void notification26Up(Context context, String title, String msg){
        Notify.DEV("Notify sendNotification notification26Up");
        Intent intent = new Intent(context, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification = new Notification.Builder(context, PRIMARY_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS; // 聲音、震動、閃光燈（呼吸燈）

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Notify.DEV("Notify sendNotification notification26Up do");
            NotificationChannel channel = new NotificationChannel(
                    PRIMARY_CHANNEL, title, NotificationManager.IMPORTANCE_HIGH);

            channel.setLightColor(Color.WHITE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);

            // Clears any earlier notification from the app before posting the new one under
            // NOTIFICATION_ID.
            notificationManager.cancelAll();

            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Opens the system settings page of the given channel in this app's package.
     */
    private static void goToNotificationSettings(Context context, String channel) {
        Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        i.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        i.putExtra(Settings.EXTRA_CHANNEL_ID, channel);
        context.startActivity(i);
    }

    /**
     * Path for SDK levels below 26: no channel is registered, and PRIORITY_MAX is what asks for a
     * prominent alert on these versions.
     */
    private static void notification23Up(Context context, String title, String msg){
        Notify.DEV("Notify sendNotification notification23Up");
        Intent intent = new Intent(context, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, PRIMARY_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher) // 小圖示（必選）
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setPriority(Notification.PRIORITY_MAX) // 設置通知的優先順序
                .setContentTitle(title) // 設置通知的標題
                .setContentText(msg) // 設置通知欄顯示的內容
                .setContentIntent(pendingIntent) // 指定點擊通知後開啟的活動
                .build();

        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS; // 聲音、震動、閃光燈（呼吸燈）

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Notify.DEV("sendNotification notification23Up do");

            notificationManager.cancelAll();
            notificationManager.notify(NOTIFICATION_ID, notification);
        }

    }

    /**
     * A single-builder variant that adds a ticker, a timestamp and only-alert-once. It uses
     * FLAG_ONE_SHOT, so the tap intent fires at most once.
     */
    private static void notification(Context context, String title, String msg){
        Notify.DEV("Notify sendNotification notification");
        Intent intent = new Intent(context, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PRIMARY_CHANNEL);
        builder.setContentIntent(pendingIntent);
        builder.setTicker(title + "\n" + msg);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Notify.DEV("Notify sendNotification do");
            notificationManager.cancelAll();
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }

    }

    /**
     * Removes every notification this app has posted, not only NOTIFICATION_ID.
     */
    public static void cancelNotification(Context context) {
        Notify.DEV("Notify cancelNotification");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }



    /**
     * Logs under "MM" only when debug is set.
     */
    private static void DEV(String msg){
        if(debug) {
            Log.e("MM", msg);
        }
    }
}
