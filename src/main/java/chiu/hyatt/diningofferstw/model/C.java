/*
 * Static helpers shared across the app, grouped under comment headers: the application object and
 * preferences, screen metrics, image files, dates, versions, HTTP, text, ads, navigation, keyboard
 * and scrolling, and logout. Dates pass through parseDate, which accepts a date-time or a plain
 * date, and dayKey, which turns a date into a yyyyMMdd integer so that comparisons ignore the time
 * of day. checkShowAds combines the GlobalVar SUBSCRIBE flag with the DATETIME_NO_ADS preference,
 * and checkInterstitialReadyAndShow uses it to decide whether a navigation goes through an
 * interstitial or starts directly.
 */
package chiu.hyatt.diningofferstw.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.StoreActivity;
import chiu.hyatt.diningofferstw.WebActivity;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.ui.AD;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The private constructor means C is never instantiated; every member is static.
 */
public final class C {
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String IMAGE_DIR = "images";
    /**
     * One unseeded Random is shared by every call that picks a mirror.
     */
    private static final Random random = new Random();

    private C() {
    }

    //App and preferences
    public static GlobalVar A(Context context) {
        // The cast throws ClassCastException if the application object is not a GlobalVar.
        return (GlobalVar) context.getApplicationContext();
    }

    public static SharedPreferences SP(Context context) {
        // The file name comes from a string resource, so every caller reads and writes one private
        // preferences file.
        return context.getSharedPreferences(context.getString(R.string.config_sp_id), Context.MODE_PRIVATE);
    }

    //Screen
    public static int getDP(int dp) {
        // These metrics come from system resources, not from the app's own configuration. For
        // example, density 2.75 gives getDP(10) = round(27.5) = 28.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getSP(int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics()));
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static float getScreenScale() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    //Image files: all in <files dir>/images
    public static File getOutputMediaFile(String fileName, Context context) {
        // Returns null only when the images folder is missing and cannot be created. The returned
        // file may not exist yet.
        File dir = new File(context.getFilesDir(), IMAGE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, fileName);
    }

    public static void storeImage(Bitmap bitmap, String fileName, Context context) throws IOException {
        storeImage(bitmap, fileName, context, Bitmap.CompressFormat.JPEG);
    }

    public static void storeImagePNG(Bitmap bitmap, String fileName, Context context) throws IOException {
        storeImage(bitmap, fileName, context, Bitmap.CompressFormat.PNG);
    }

    /**
     * Quality 100 is the top setting for JPEG; PNG is lossless and ignores it.
     */
    private static void storeImage(Bitmap bitmap, String fileName, Context context, Bitmap.CompressFormat format) throws IOException {
        if (bitmap == null) {
            throw new IOException("no bitmap for " + fileName);
        }
        File file = getOutputMediaFile(fileName, context);
        if (file == null) {
            throw new IOException("no media folder for " + fileName);
        }
        // This matters when fileName contains a sub-path, for example "a/b.jpg", which needs
        // images/a to exist first.
        createParentDirectories(file);
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(format, 100, fos);
        }
    }

    public static void deleteImage(String fileName, Context context) {
        File file = getOutputMediaFile(fileName, context);
        if (file != null && file.exists()) {
            // A missing file is a no-op, and the result of delete is not reported.
            file.delete();
        }
    }

    public static void renameImage(Context context, String from, String to) {
        File fileFrom = getOutputMediaFile(from, context);
        File fileTo = getOutputMediaFile(to, context);
        if (fileFrom == null || fileTo == null || !fileFrom.exists()) {
            return;
        }
        // An existing target is removed first, so the rename replaces it.
        if (fileTo.exists()) {
            fileTo.delete();
        }
        fileFrom.renameTo(fileTo);
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        // read returns -1 at end of stream, which ends the loop; data moves in 8 KB chunks.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

    public static void createParentDirectories(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    //Post images live on the server under /static/img/<id / 1000>/
    public static String getImageDirName(Integer id) {
        // This is integer division: id 12345 gives "12" and id 999 gives "0". A null id throws
        // NullPointerException when it is unboxed.
        return String.valueOf(id / 1000);
    }

    public static String MD5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, which prints as
                // "ff". Each byte gives two lowercase hex digits, so a digest always yields 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Callers get an empty string rather than an exception on failure.
            return "";
        }
    }

    public static String getBitmapBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100 is used; NO_WRAP keeps the Base64 on a single line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    //Dates: "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd", trailing text ignored; null when empty or unparsable
    private static Date parseDate(String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        // A new SimpleDateFormat is made on every call, so no formatter is shared between threads.
        // A plain yyyy-MM-dd string fails the first pattern and parses with the second at
        // midnight. Both formatters are lenient by default, so out-of-range fields roll over
        // instead of failing.
        String t = s.trim();
        try {
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(t);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(t);
            } catch (ParseException e2) {
                return null;
            }
        }
    }

    private static int dayKey(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar months start at 0, hence the +1. For example, year Y, month index 2 and day 5
        // give Y*10000 + 305. Integer order then matches calendar order in the default time zone.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    //By day: 1 when a is later than b, -1 when earlier, 0 on the same day. An empty or unparsable date is earlier than any date.
    public static int compareToDay(String a, String b) {
        Date da = parseDate(a);
        Date db = parseDate(b);
        if (da == null && db == null) {
            return 0;
        }
        if (da == null) {
            return -1;
        }
        if (db == null) {
            return 1;
        }
        // Two times on the same calendar day compare equal even when hours apart.
        return Integer.signum(Integer.compare(dayKey(da), dayKey(db)));
    }

    //1 when the date lies within the last `days` days (or later), -1 when older, empty or unparsable
    public static int compareBeforeDays(String date, int days) {
        return compareBeforeHours(date, days * 24);
    }

    //1 when the date-time lies within the last `hours` hours (or later), -1 when older, empty or unparsable
    public static int compareBeforeHours(String date, int hours) {
        Date d = parseDate(date);
        if (d == null) {
            return -1;
        }
        // 60L forces long arithmetic. For example, 48 hours gives 172,800,000 ms subtracted from
        // now.
        long limit = System.currentTimeMillis() - hours * 60L * 60 * 1000;
        // A date in the future also counts as within the window.
        return d.getTime() >= limit ? 1 : -1;
    }

    //today lies within [uDate, eDate] by day; an empty uDate or eDate leaves that side open
    public static boolean checkDateValid(String uDate, String eDate) {
        int today = dayKey(new Date());
        Date du = parseDate(uDate);
        Date de = parseDate(eDate);
        // A uDate later than today keeps the item hidden until that day arrives; unparsable dates
        // count as open sides.
        if (du != null && dayKey(du) > today) {
            return false;
        }
        return de == null || dayKey(de) >= today;
    }

    //true when the coupon data was not refreshed today ("DATE_UPDATE"); the refresh is then recorded as now
    public static boolean checkDateUpdateValid(SharedPreferences sp) {
        return checkDateDue(sp, "DATE_UPDATE");
    }

    //true when the user's own data was not reloaded today ("DATE_RELOAD_MY"); the reload is then recorded as now
    public static boolean checkDateReloadMy(SharedPreferences sp) {
        return checkDateDue(sp, "DATE_RELOAD_MY");
    }

    private static boolean checkDateDue(SharedPreferences sp, String key) {
        // The timestamp is written in the same pattern parseDate reads first.
        String now = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
        String last = sp.getString(key, "");
        // An empty or unparsable stored value counts as due. Each call that returns true records
        // now, so a second call on the same day returns false.
        if (parseDate(last) != null && compareToDay(last, now) == 0) {
            return false;
        }
        sp.edit().putString(key, now).apply();
        return true;
    }

    //true when remote is a higher version than local, compared number by number between the dots
    public static boolean compareVersion(String remote, String local) {
        // Missing parts count as 0, and parts that are not numbers count as 0 too. For example,
        // "1.10" against "1.9" compares 10 with 9 and gives true, while "2.0" against "2" is equal
        // and gives false. A null argument throws.
        String[] r = remote.trim().split("\\.");
        String[] l = local.trim().split("\\.");
        for (int i = 0; i < Math.max(r.length, l.length); i++) {
            int vr = i < r.length ? parseVersionPart(r[i]) : 0;
            int vl = i < l.length ? parseVersionPart(l[i]) : 0;
            if (vr != vl) {
                return vr > vl;
            }
        }
        return false;
    }

    private static int parseVersionPart(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    //Network
    public static String getRandomUrl(Context context) {
        // An empty mirror list gives "", so callers end up with a relative path instead of a host.
        String[] urls = context.getResources().getStringArray(R.array.config_mirror_urls);
        if (urls.length == 0) {
            return "";
        }
        return urls[random.nextInt(urls.length)];
    }

    //The app's servers are plain http here, so the url is fetched as given
    public static String getSSLFixUrl(String url) {
        return url;
    }

    //GET; the UTF-8 body, or "" when the answer is not 200
    public static String loadHtmlData(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setUseCaches(false);
            // Any status other than 200 gives "" rather than an exception. Connect and read each
            // time out after 15 s, and IOException still reaches the caller.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                copy(in, baos);
                return new String(baos.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including the early return and exceptions.
            conn.disconnect();
        }
    }

    //The form field "data": JSON of the map, AES-encrypted
    public static String getJson(Map<String, ?> map) {
        try {
            // Serialization or encryption failure gives an empty string instead of an exception.
            return AES.encrypt(new ObjectMapper().writeValueAsString(map));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    //Text
    public static Spanned getHtml(String s) {
        return HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static String getNumUnit(String s) {
        if (s == null || s.trim().length() == 0) {
            return "0";
        }
        long n;
        try {
            n = Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return s;
        }
        // The value is truncated, not rounded: 12345 becomes 12345/1000 = 12, then 1.2, so "1.2萬",
        // and 99999 becomes "9.9萬". Values below 10000, negatives included, print unchanged, and
        // text that is not a number comes back as given.
        if (n >= 10000) {
            return String.format(Locale.US, "%.1f萬", (n / 1000) / 10.0);
        }
        return String.valueOf(n);
    }

    public static boolean checkEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    //Ads
    //false for subscribers and while the no-ads time from a rewarded ad ("DATETIME_NO_ADS") has not passed
    public static boolean checkShowAds(Context context) {
        if (A(context).SUBSCRIBE) {
            return false;
        }
        Date noAdsUntil = parseDate(SP(context).getString("DATETIME_NO_ADS", ""));
        // The no-ads time is read in the date-time pattern. An empty or unparsable value means ads
        // may show, and so does a time that has already passed.
        return noAdsUntil == null || noAdsUntil.getTime() <= System.currentTimeMillis();
    }

    //Starts the intent, through the interstitial when ads may show
    public static void checkInterstitialReadyAndShow(Context context, Intent intent, AD ad) {
        // The counter goes up on every navigation through here, whether an ad shows or not;
        // resetViewCount sets it back to zero.
        A(context).VIEW_INTERSTITIAL_COUNT++;
        if (ad != null && checkShowAds(context)) {
            // The intent is handed to the AD object rather than started here.
            ad.showInterstitial(intent);
        } else {
            context.startActivity(intent);
        }
    }

    public static void resetViewCount(Activity activity) {
        A(activity).VIEW_INTERSTITIAL_COUNT = 0;
        A(activity).SHOW_INTERSTITIAL_COUNT = 0;
    }

    //Navigation
    public static void goStore(Context context, ItemStore store, AD ad) {
        // For example, a url ending in index.html opens its data2.js beside it, and an empty url
        // falls back to Ads/<sid>/data2.js. replace changes every occurrence, and the path is
        // appended to a random mirror, so store.url must be relative to the mirror root.
        String path = store.url != null && store.url.length() > 0
                ? store.url.replace("index.html", "data2.js")
                : "Ads/" + store.sid + "/data2.js";
        Intent intent = new Intent(context, StoreActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("sid", store.sid);
        intent.putExtra("url", getRandomUrl(context) + path);
        checkInterstitialReadyAndShow(context, intent, ad);
    }

    //A url marked with "???p" opens outside the app; any other in WebActivity
    public static void goWeb(Context context, String title, String url) {
        if (url == null) {
            return;
        }
        // The marker is stripped before parsing, and the rest opens through ACTION_VIEW.
        // startActivity throws ActivityNotFoundException when no app handles the URI.
        if (url.contains("???p")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url.replace("???p", "")));
            context.startActivity(intent);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        Intent intent = new Intent();
        intent.setClass(context, WebActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    //A map search; the web map in WebActivity when no app takes geo: links
    public static void openMap(Context context, String query) {
        // geo:0,0?q= is the platform's search form of a geo URI. Encoding the query keeps spaces
        // and symbols intact, and the web fallback encodes it the same way.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query)));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            goWeb(context, query, "https://www.google.com/maps/search/?api=1&query=" + Uri.encode(query));
        }
    }

    //UI
    public static void initImageLoader(Context context) {
        // Initialising twice would fail, so later calls return at once; the loader is set up once
        // per process.
        if (ImageLoader.getInstance().isInited()) {
            return;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static void keyboardHide(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // The decor view's token stands in when nothing has focus, so the keyboard can still
            // be hidden.
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, view);
    }

    public static void keyboardHide(Dialog dialog) {
        View view = dialog.getCurrentFocus();
        if (view == null && dialog.getWindow() != null) {
            view = dialog.getWindow().getDecorView();
        }
        if (view != null) {
            hideKeyboard(dialog.getContext(), view);
        }
    }

    private static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //Smooth-scrolls sv so that the bottom of the last view shows (the views run from sv's content down to it)
    public static void moveSVToView(final ScrollView sv, final View... views) {
        sv.post(new Runnable() {
            @Override
            public void run() {
                // The last view is the scroll target; if it is the ScrollView itself, the scroll
                // goes to the top.
                View target = views[views.length - 1];
                if (target == sv) {
                    sv.smoothScrollTo(0, 0);
                    return;
                }
                int top = 0;
                View v = target;
                // Adding each getTop while walking up the parents gives the target's offset inside
                // sv's content. If the walk runs out before reaching sv, the tops of the given
                // views are summed instead.
                while (v != null && v != sv) {
                    top += v.getTop();
                    ViewParent parent = v.getParent();
                    v = parent instanceof View ? (View) parent : null;
                }
                if (v == null) {
                    top = 0;
                    for (View view : views) {
                        if (view != sv) {
                            top += view.getTop();
                        }
                    }
                }
                // Aligns the target's bottom with sv's bottom. For example, top 900, height 100
                // and sv height 600 scroll to 400, and Math.max keeps targets near the top at 0.
                // Posting first lets layout settle so getTop and getHeight hold real values.
                sv.smoothScrollTo(0, Math.max(0, top + target.getHeight() - sv.getHeight()));
            }
        });
    }

    //Account
    public static void logout(Context context) {
        GlobalVar g = A(context);
        // The in-memory fields go back to these logged-out defaults while the matching preference
        // keys are removed below.
        g.USER_ID = 0;
        g.USER_NAME = "";
        g.USER_SEX = "2";
        g.USER_POSTS = "0";
        g.USER_VIEWS = "0";
        g.USER_SCORE = "0";
        // DATE_RELOAD_MY is set to "" rather than removed; either way parseDate returns null, so
        // the next checkDateReloadMy call counts as due.
        SP(context).edit()
                .remove("USER_ID")
                .remove("USER_NAME")
                .remove("USER_SEX")
                .remove("USER_VIEWS")
                .remove("USER_POSTS")
                .remove("USER_SCORE")
                .remove("DATA_POSTS_MY")
                .putString("DATE_RELOAD_MY", "")
                .apply();
    }
}
