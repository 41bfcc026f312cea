/*
 * Robolectric tests of the first start: SplashActivity takes the region from the device locale,
 * subscribes only to that region's coupon topic and shows the privacy dialog. launchSplash builds
 * the splash screen again from the restart intent that a first start sends. privacyDialog returns
 * the latest dialog only while it is showing. Agreeing stores PRIVACY_SET and starts MainActivity;
 * disagreeing finishes the splash screen; with PRIVACY_SET stored, a later start opens
 * MainActivity without the dialog.
 */
package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start, the privacy dialog, the region from the device country. */
public class StartTest extends AppTestBase {

    private Activity launchSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent restart = nextStarted();
        // Any started intent here must be the splash screen itself, which is then built from that
        // intent.
        if (restart != null) { // the first start sets the region and restarts the splash screen
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
            splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        }
        return splash;
    }

    private AlertDialog privacyDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed counts as no dialog, so this returns null for it.
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void firstStartTakesRegionAndAgreeingOpensMain() {
        // Under the ja-rJP qualifiers, the stored region becomes JP and only COUPON_JP is
        // subscribed.
        launchSplash();
        assertEquals("JP", sp().getString("COUNTRY", ""));
        assertTrue(FirebaseMessaging.getTopics().contains("COUPON_JP"));
        assertFalse(FirebaseMessaging.getTopics().contains("COUPON_TW"));

        privacyDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] main = new Intent[1];
        waitFor("MainActivity started", () -> (main[0] = nextStarted()) != null, 5000);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        assertTrue(sp().getBoolean("PRIVACY_SET", false));
    }

    @Test
    public void disagreeingClosesAndALaterStartSkipsTheDialog() {
        Activity splash = launchSplash();
        privacyDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After refusing, the splash screen finishes and starts nothing.
        settle(1500);
        assertTrue(splash.isFinishing());
        assertNull(nextStarted());

        sp().edit().putBoolean("PRIVACY_SET", true).apply();
        // reset forgets the earlier dialog, so privacyDialog only sees dialogs from the later
        // start.
        ShadowDialog.reset();
        Activity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(privacyDialog());
        Intent[] main = new Intent[1];
        waitFor("MainActivity started", () -> (main[0] = nextStarted()) != null, 5000);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        assertTrue(later.isFinishing());
    }
}
