/*
 * Fetches one ad icon with Volley from a plain thread and, once it is saved, records the ad in the
 * store table and in STORE_DATA. run queues the request only when C.checkDateValid accepts the
 * item's uDate and eDate, then returns. The response listener calls onPostExecute, which saves
 * <sid>icon.jpg. If that file exists, it updates or inserts the row with that sid and refreshes
 * the in-memory entry. Each run builds its own RequestQueue and stops it after the single response
 * or error.
 */
package chiu.hyatt.diningofferstw.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import chiu.hyatt.diningofferstw.data.HProvider;
import chiu.hyatt.diningofferstw.item.ItemHtml;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.GlobalVar;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.Iterator;

public class LoadAdsIconTaskByVolley extends Thread {

    private Context context;
    private ItemHtml item;
    /**
     * Written in run before the request is queued, and read later in onPostExecute from the
     * listener.
     */
    private boolean dateValid = false;
    public boolean debug = false;

    public LoadAdsIconTaskByVolley(Context context, ItemHtml item){
        this.context            = context;
        this.item               = item;
    }

    @Override
    public void run() {

        dateValid = C.checkDateValid(item.uDate, item.eDate);

        if (dateValid){

            try {
                String url = C.getRandomUrl(context) + "Ads/" + item.sid + "/icon.jpg";
                // A new queue per call, with its cache cleared and caching turned off for the
                // request, so every run downloads the icon from the network.
                RequestQueue queue = Volley.newRequestQueue(context);
                queue.getCache().clear();
                ImageRequest request = new ImageRequest(C.getSSLFixUrl(url),
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                try {
                                    // Volley delivers responses on the main thread by default, so
                                    // the file and database work in onPostExecute runs there.
                                    onPostExecute(response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                queue.stop();// the queue served this one request: its threads end
                            }

                        },

                        0,
                        0,
                        Bitmap.Config.RGB_565,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // runs on the UI thread
                                Log.e("MM", "LoadImgThread volley error" + volleyError.getMessage());
                                queue.stop();
                            }
                        }
                );

                request.setShouldCache(false);
                // Queueing is asynchronous, so run and this thread end here while the download
                // continues on the queue's own threads.
                queue.add(request);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    private void onPostExecute(Bitmap icon) {

        if (dateValid) {

            DEV("dateValid");

            // A saving error is printed and does not stop the database step, which depends only on
            // the file being present.
            if (icon != null){
                try {
                    C.storeImage(icon, item.sid + "icon.jpg", context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                File file = C.getOutputMediaFile(item.sid + "icon.jpg", context);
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
                    // Example: type "3|4" gives hit 1000 and last_type "4". Type "4" alone gives
                    // hit 0, awsNew 0 and last_type "4", because a single part is always treated
                    // as the type.
                    for (int i = 0; i < types_arr.length; i++){
                        String str = types_arr[i];
                        if ( i == types_arr.length - 1) {
                            last_type = str;
                        } else {
                            switch (str){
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

                    // Here hit is always put into cv, so an update overwrites the stored hit with
                    // the one parsed from the type.
                    cv.put("hit", hit);

                    String[] projection = new String[]{
                            "title" ,
                            "sid" ,
                            "uDate" ,
                            "eDate" ,
                            "adsVersion"};

                    Cursor cursor = context.getContentResolver().query(
                            HProvider.getContentStoreUri(context),
                            projection,
                            "sid=?",
                            new String[]{item.sid},
                            null);

                    // Each matching row repeats the same update over all rows with that sid. With
                    // no match, a new row is inserted.
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
                        DEV("database has data");
                        do {
                            context.getContentResolver().update(
                                    HProvider.getContentStoreUri(context),
                                    cv,
                                    "sid=?",
                                    new String[]{item.sid});

                            updateStoreData(item, last_type, hit, awsNew);
                        } while (cursor.moveToNext());
                    } else {
                        DEV("database has no data here");
                        context.getContentResolver().insert(HProvider.getContentStoreUri(context), cv);
                        updateStoreData(item, last_type, hit, awsNew);
                    }

                    if (cursor != null){
                        cursor.close();
                    }

                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear search by sid. The first match gets its title, url, uDate, hit, isAds and awsNew
     * overwritten and change and has set; otherwise a new ItemStore is appended with the given
     * type.
     */
    private void updateStoreData(ItemHtml item, String type, int hit, int awsNew){

        DEV("update store data");

        boolean finded = false;
        ItemStore i = null;
        for (Iterator<ItemStore> iterator = ((GlobalVar) context.getApplicationContext()).STORE_DATA.iterator(); iterator.hasNext();) {
            i = iterator.next();
            if (i.sid.equals(item.sid)){
                finded = true;
                break;
            }
        }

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

            DEV("title = 「" + item.title + "」 sid = " + item.sid + " url = " + item.url
                    + " hit = " + hit + "  true uDate = " + item.uDate + " awsNew = " + awsNew);

            ((GlobalVar) context.getApplicationContext()).STORE_DATA.add(new ItemStore(item.title, 0, item.sid, item.url, hit,
                    true, item.uDate, null, type, "", 1, awsNew));
        }

    }

    /**
     * Logs at error level under the tag LIT, and only when the public debug flag has been set.
     */
    private void DEV(String msg){
        if (debug)Log.e("LIT", msg);
    }
}
