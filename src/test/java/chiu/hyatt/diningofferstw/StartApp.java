package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;


/**
 * The start (README): the server replacement runs, SplashActivity is launched, the privacy dialog is agreed to and
 * MainActivity opens with its data. Each screen is written as a PNG under target/screens/ and its texts printed.
 * Not part of the test run (pom excludes it); run with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rTW-w411dp-h891dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Locale.setDefault(new Locale("zh", "TW"));
        Activity splash = launch(new Intent(app(), SplashActivity.class));
        // the first start sets the region and restarts the splash screen
        Intent next = nextStarted();
        if (next != null && next.getComponent().getClassName().equals(SplashActivity.class.getName())) {
            splash = launch(next);
        }
        settle(500);
        Dialog privacy = ShadowDialog.getLatestDialog();
        if (privacy != null && privacy.isShowing()) {
            show("1-privacy", privacy.getWindow().getDecorView());
            ((AlertDialog) privacy).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Intent[] main = new Intent[1];
        waitFor("MainActivity", () -> (main[0] = nextStarted()) != null, 5000);
        Activity mainActivity = launch(main[0]);
        settle(16000); // the main screen's timed loads: news, update, slides, posts, cards
        ViewPager pager = mainActivity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            settle(1000);
            show("2-main-page" + i, mainActivity.getWindow().getDecorView());
        }
    }

    private Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
        settle(300);
        show("0-" + c.getSimpleName(), controller.get().getWindow().getDecorView());
        return controller.get();
    }

    private void show(String name, View view) throws Exception {
        System.out.println("== " + name + ": " + String.join(" | ", texts(view)));
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
