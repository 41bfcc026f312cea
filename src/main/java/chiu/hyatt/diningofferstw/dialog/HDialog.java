/*
 * Static helpers that build platform AlertDialogs. showPermissionsGPS explains why location is
 * needed and shows itself. Its refuse button stores a preference flag, and its agree button
 * requests the fine and coarse location permissions. getAlertDialog returns an unshown dialog with
 * a rate-app button, a never-show button that stores a flag, and a close-app button. The
 * permission request and the close-app action cast context to Activity, so callers must pass one.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.Lang;

public class HDialog {
    public static void showPermissionsGPS(Context context) {
        AlertDialog alert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        alert.setTitle("權限要求");
        alert.setMessage("美食優惠提供的優惠訊息需要位置訊息，拒絕提供位置訊息將會失去很多優惠訊息");
        alert.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                "拒絕",
                (di, which) -> {
                    // Stores false under this key so callers that read it can stop offering the
                    // dialog.
                    C.SP(context).edit().putBoolean("SHOW_GPS_ACCESS_DIALOG_SET", false).apply();
                    di.dismiss();
                }
        );
        // The back key can dismiss the dialog, but a tap outside it cannot.
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(false);
        alert.setButton(
                AlertDialog.BUTTON_POSITIVE,
                "同意",
                (di, which) -> {
                    di.dismiss();
                    // The outcome reaches the activity's onRequestPermissionsResult with request
                    // code 100.
                    ActivityCompat.requestPermissions(
                            (Activity) context,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            100
                    );
                }
        );
        alert.show();
    }

    public static AlertDialog getAlertDialog(Context context) {
        AlertDialog alert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        // Math.random() is below 1, so coin is 0 and the rate-app branch below runs.
        int coin = (int) (Math.random() * 1);
        if (coin == 0) {
            alert.setTitle(Lang.getString(context, R.string.ad_title_tks));
            alert.setMessage(Lang.getString(context, R.string.ad_message_tks));
            alert.setIcon(R.drawable.ad_tks);
            alert.setButton(
                    AlertDialog.BUTTON_NEGATIVE, Lang.getString(context, R.string.ad_btn_tks),
                    (di, which) -> {
                        try {
                            // Tries the Play Store app's market scheme first. If no activity
                            // handles it, ActivityNotFoundException falls back to the store's web
                            // page.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getString(R.string.config_app_id))));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getString(R.string.config_app_id))));
                        }
                        FireBase.selectContent(context, "HDialog", "dialog rate app");
                    }
            );
        }

        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);

        alert.setButton(
                AlertDialog.BUTTON_NEUTRAL, Lang.getString(context, R.string.button_dialog_never_show),
                (di, which) -> {
                    // Stores false under ALERT_SET so callers that read the flag can skip this
                    // dialog later.
                    C.SP(context).edit().putBoolean("ALERT_SET", false).apply();
                    FireBase.selectContent(context, "HDialog", "dialog never show");
                }
        );

        alert.setButton(
                AlertDialog.BUTTON_POSITIVE, Lang.getString(context, R.string.item_close_app),
                (di, which) -> ((Activity) context).finish()
        );
        return alert;
    }
}
