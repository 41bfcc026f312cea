/*
 * Loads the icon for an ad or a store on its own thread through Ion and saves the raw image. It
 * then saves a round, framed copy as PNG and, for ads only, records the ad in the store table and
 * the STORE_DATA list. A shared counter on the GlobalVar from C.A caps how many loads run at once.
 * run takes a slot under the GlobalVar lock before starting Ion, and the Ion callback gives the
 * slot back. getUrl picks the path from the sid, and an empty URL skips the load entirely.
 */
package chiu.hyatt.diningofferstw.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.util.Log;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.data.HProvider;
import chiu.hyatt.diningofferstw.item.ItemHtml;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.ui.UI;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.Iterator;

public class LoadAdsIconTaskByIon extends Thread {

    private final Context context;
    private final ItemHtml item;
    private boolean dateValid = false;
    public boolean debug = false;
    /**
     * When false, the date check is skipped and onPostExecute only saves the PNG, with no database
     * or STORE_DATA work.
     */
    private final boolean isAds;

    public LoadAdsIconTaskByIon(Context context, ItemHtml item, boolean isAds){
        this.context    = context;
        this.item       = item;
        this.isAds      = isAds;
    }

    @Override
    public void run() {

        final GlobalVar globalVar = C.A(context);

        if (isAds) {
            // Only ads are date-checked. For stores dateValid stays false, and the !isAds test
            // lets them through.
            dateValid = C.checkDateValid(item.uDate, item.eDate);
        }

        if (!isAds || dateValid) {
            try {
                String url = getUrl();

                // An empty URL, which comes from a numeric sid below 2000, starts no load and
                // takes no slot.
                if (url.length() != 0) {
                    synchronized (globalVar) {// wait until a loading slot is free and take it, one thread at a time
                        while (globalVar.COUNT_THREAD_LOAD_IMAGE_NOW >= globalVar.COUNT_THREAD_LOAD_IMAGE_MAX){
                            try {
                                // The timed wait releases the lock, so other threads can take or
                                // return slots in the meantime. The callback's decrement does not
                                // notify, so a waiting thread only notices a freed slot on its
                                // next 100 ms recheck.
                                globalVar.wait(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        globalVar.COUNT_THREAD_LOAD_IMAGE_NOW++; // a slot only while an icon loads
                    }
                    // Ion runs the request asynchronously, so run returns right away and the slot
                    // stays held until the callback fires. noCache forces a fresh download every
                    // time.
                    Ion.with(context)
                            .load(C.getSSLFixUrl(url))
                            .noCache()
                            .withBitmap()
                            .asBitmap()
                            .setCallback((e, result) -> {

                                try {
                                    // The raw download is saved as <sid>icon.jpg, and then the
                                    // circular copy goes to onPostExecute. If the download failed,
                                    // result is null and getRoundedCornerImage passes null on.
                                    C.storeImage(result, item.sid + "icon.jpg", context);
                                    onPostExecute(getRoundedCornerImage(context, result));
                                } catch (Exception ex) {
                                    Log.e("MM", "Err:: LoadAdsIconTaskByIon storeImage");
                                }
                                // Runs after the try, so the slot is returned even when saving
                                // throws.
                                synchronized (globalVar) {
                                    globalVar.COUNT_THREAD_LOAD_IMAGE_NOW--;
                                }
                            });
                }

            } catch (Exception e) {
                synchronized (globalVar) {
                    globalVar.COUNT_THREAD_LOAD_IMAGE_NOW--;
                }
                Log.e("MM", "Err:: LoadAdsIconTaskByIon run end exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses Ads/<sid>/icon.jpg for a numeric sid of 2000 or more, an empty string for a smaller
     * number, and icon/<sid>.jpg for a sid that does not parse as an int. Examples: "2051" gives
     * Ads/2051/icon.jpg, "150" gives "", and "abc" gives icon/abc.jpg, each after the base from
     * C.getRandomUrl.
     */
    private String getUrl() {
        String result = "";
        try {

            if (Integer.parseInt(item.sid) >= 2000) {//Item SID
                result = C.getRandomUrl(context) + "Ads/" + item.sid + "/icon.jpg";
            }

        } catch (NumberFormatException e) {
            //store
            result = C.getRandomUrl(context) + "icon/" + item.sid + ".jpg";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Draws the picture as a centered circle on a transparent square. The side is the screen width
     * minus 70, divided by 5 on tablets or by 3 otherwise. A null bitmap gives null.
     */
    public static Bitmap getRoundedCornerImage(Context context, Bitmap data) {
        if (null == data) {
            return null;
        }

        //pretty image
        int w;
        boolean is_tablet = context.getResources().getBoolean(R.bool.is_tablet);
        // Example: on a phone 1080 px wide, w = (1080 - 70) / 3 = 336 and the radius is 168.
        if (is_tablet) {
            w = (UI.getWindowSize(context).x - 70) / 5;
        } else {
            w = (UI.getWindowSize(context).x - 70) / 3;
        }
        int h = w;

        // ARGB_4444 keeps an alpha channel, so everything outside the circles stays transparent.
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float scaleWidth = ((float) w) / 360;
        float scaleHeight = scaleWidth;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // extractThumbnail center-crops and scales the source to w by h, so the circle shows the
        // middle of a non-square picture. The shader then paints that thumbnail wherever paint
        // draws.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(data, w, h);
        Bitmap roundPictureThumbnail = Bitmap.createScaledBitmap(thumbnail, canvas.getWidth(), canvas.getHeight(), false);
        BitmapShader shader = new BitmapShader(roundPictureThumbnail, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        int radius = w/2;

        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setShadowLayer(6, 0, 0, Color.parseColor("#424242"));
        shadow.setColor(Color.WHITE);
        circle.setColor(Color.parseColor("#424242"));

        // Three concentric circles are drawn largest first: a white disk with a grey shadow at
        // radius minus 5, a grey ring at minus 11, then the picture at minus 17. With radius 168
        // these are 163, 157 and 151 px, leaving a 6 px white band and a 6 px grey band around the
        // picture.
        canvas.drawCircle(radius, radius, radius -5, shadow);
        canvas.drawCircle(radius, radius, radius -11, circle);
        canvas.drawCircle(radius, radius, radius -17, paint);

        return output;
    }

    /**
     * Saves the circular icon as <sid>icon.png. For ads whose PNG exists on disk, it also updates
     * or inserts the store row with that sid and mirrors the change into STORE_DATA.
     */
    private void onPostExecute(Bitmap icon) {

        if (!isAds || dateValid) {

            DEV("dateValid");

            if (icon != null){
                try {
                    C.storeImagePNG(icon, item.sid + "icon.png", context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (isAds) {
                try {
                    File file = C.getOutputMediaFile(item.sid + "icon.png", context);
                    // Checks the PNG, not the JPG, so the row is written only after a round icon
                    // has been saved, in this run or an earlier one.
                    if (file != null && file.exists()) {

                        DEV("has picture id =" + item.sid);

                        ContentValues cv = new ContentValues();
                        cv.put("title", item.title);
                        cv.put("sid", item.sid);
                        cv.put("isAds", 1);
                        cv.put("uDate", item.uDate);
                        cv.put("eDate", item.eDate);
                        cv.put("adsUrl", item.url);
                        cv.put("adsType", item.type);
                        cv.put("adsVersion", item.version);

                        // all parts but the last are flags, the last one is the type
                        String[] types_arr = item.type.split("\\|");
                        String last_type = "6";
                        int hit = 0;
                        int awsNew = 0;
                        // Example: type "2|5|1" splits into 2, 5, 1. "2" sets hit to 100, "5" sets
                        // awsNew to 1, and "1" is the last part, so it becomes last_type rather
                        // than a hit flag.
                        for (int i = 0; i < types_arr.length; i++) {
                            String str = types_arr[i];
                            if (i == types_arr.length - 1) {
                                last_type = str;
                            } else {
                                switch (str) {
                                    case "1":
                                        hit = 10;
                                        break;
                                    case "2":
                                        hit = 100;
                                        break;
                                    case "3":
                                        hit = 1000;
                                        break;
                                    case "5":
                                        awsNew = 1;
                                        break;
                                }
                            }
                        }

                        // hit sits at index 2, which the update branch reads back with getInt(2).
                        String[] projection = new String[]{
                                "title",
                                "sid",
                                "hit",
                                "uDate",
                                "eDate",
                                "adsVersion"};

                        Cursor cursor = context.getContentResolver().query(
                                HProvider.getContentStoreUri(context),
                                projection,
                                "sid=?",
                                new String[]{item.sid},
                                null);

                        // For rows that already exist, cv carries no hit, so the stored hit
                        // survives the update and is what gets passed to STORE_DATA. Only a new
                        // row receives the hit parsed from the type. The update is repeated once
                        // per matching row.
                        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                            DEV("database has data");
                            do {
                                context.getContentResolver().update(
                                        HProvider.getContentStoreUri(context),
                                        cv,
                                        "sid=?",
                                        new String[]{item.sid});

                                updateStoreData(item, last_type, cursor.getInt(2), awsNew);

                            } while (cursor.moveToNext());
                        } else {

                            cv.put("hit", hit);

                            DEV("database has no data here");
                            context.getContentResolver().insert(HProvider.getContentStoreUri(context), cv);
                            updateStoreData(item, last_type, hit, awsNew);
                        }

                        if (cursor != null) {
                            cursor.close();
                        }

                    }
                } catch (Exception e) {
                    // Failures in the database step are only printed, so the thread ends without
                    // throwing.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Linear search of STORE_DATA by sid. The first match is overwritten in place and flagged as
     * changed and present; otherwise a new ItemStore is appended carrying the given type.
     */
    private void updateStoreData(ItemHtml item, String type, int hit, int awsNew){

        DEV("update store data");

        boolean finded = false;
        ItemStore i = null;
        for (Iterator<ItemStore> iterator = C.A(context).STORE_DATA.iterator(); iterator.hasNext();) {
            i = iterator.next();
            if (i.sid.equals(item.sid)){
                finded = true;
                break;
            }
        }

        DEV("updateStoreData " + finded + " title = 「" + item.title + "」 sid = " + item.sid
                + " hit = " + hit + "  true uDate = " + item.uDate);

        if (finded){
            i.title = item.title;
            i.url = item.url;
            i.uDate = item.uDate;

            i.hit = hit;
            i.isAds = 1;
            i.awsNew = awsNew;
            i.change = true;
            i.has = true;

        } else {
            C.A(context).STORE_DATA.add(new ItemStore(item.title, 0, item.sid, item.url,
                    hit, true, item.uDate, null, type, "", 1, awsNew));
        }

    }


    private void DEV(String msg){
        if (debug)Log.e("LIT", msg);
    }
}
