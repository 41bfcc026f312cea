/*
 * Handles incoming Firebase Cloud Messaging data messages by reading title, body and count from
 * the data payload. It shows a notification when count is positive and the NOTIFY_SET preference
 * is on, and logs the user's choice through FireBase.selectContent. It then sets the app badge to
 * count. Token refreshes are logged and handed to sendRegistrationToServer.
 */
package chiu.hyatt.diningofferstw.service;

import android.util.Log;

import chiu.hyatt.diningofferstw.model.Badge;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.Notify;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** 在收到訊息時呼叫 */
public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("MM", "onMessageReceived");
        Log.e("MM", "From: " + remoteMessage.getFrom());

        // Messages with no data payload stop here, even if they carry a notification block.
        if (remoteMessage.getData().size() == 0) return;
        Log.e("MM", "Message data payload: " + remoteMessage.getData());

        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            Log.e("MM", "key, " + entry.getKey() + " value " + entry.getValue());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e("MM", "Message Notification title: " + remoteMessage.getNotification().getTitle());
            Log.e("MM", "Message Notification body: " + remoteMessage.getNotification().getBody());
        }

        String title = remoteMessage.getData().get("title");
        String msg = remoteMessage.getData().get("body");
        String countString = remoteMessage.getData().get("count");

        int count = 0;
        try {
            // Integer.valueOf throws on a missing or non-numeric count, which skips both the
            // notification and the badge. With "3" and NOTIFY_SET unset, which reads as true, a
            // notification is shown and the badge becomes 3. With "0", the badge is set to 0 and
            // no notification is shown.
            count = Integer.valueOf(countString);
            if(C.SP(this).getBoolean("NOTIFY_SET", true)){
                FireBase.selectContent(this, "Service", "user notify on");
                if (count > 0) {
                    Notify.sendNotification(this, title, msg);
                }
            }else{
                FireBase.selectContent(this, "Service", "user notify off");
            }

            Badge.setBadge(this, count);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void sendRegistrationToServer(String token) {
    }

    @Override
    public void onNewToken(String token) {
        Log.d("MM", "onNewToken Refreshed token: " + token);

        sendRegistrationToServer(token);
    }
}
