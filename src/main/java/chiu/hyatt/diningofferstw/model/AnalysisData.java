/*
 * Turns downloaded offer pages into offer records and keeps the local store data in step with
 * them. analysisStoreData scans script text for data.push([...]) rows and builds ItemData entries
 * for rows whose date window covers today. getNewCount reads <li> items into an ItemHtml map keyed
 * by their numeric second token. It then takes one of two paths: accessData counts new entries
 * against the content provider, or updateData first prunes and then refreshes the shared
 * STORE_DATA list in GlobalVar and the provider rows. Both paths start one LoadAdsIconTaskByIon
 * per item, flagged true for ads.
 */
package chiu.hyatt.diningofferstw.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.data.HProvider;
import chiu.hyatt.diningofferstw.item.ItemData;
import chiu.hyatt.diningofferstw.item.ItemHtml;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.task.LoadAdsIconTaskByIon;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnalysisData {

    private static final boolean debug = false;

    /**
     * Reads the COUNTRY preference. "TW" uses the configured update URL; any other value is
     * inserted into the base path, so "JP" gives base + "/diningoffers/updateJP.html" and an empty
     * value gives ".../update.html".
     */
    public static String getUpdateUrl(Context context){
        String country = C.SP(context).getString("COUNTRY", "");
        String url;
        if (country.equals("TW")){
            url = context.getString(R.string.config_update_url);
        }else{
            url = context.getString(R.string.config_offers_base) + "/diningoffers/update" + country
                    + ".html";
        }
        return url;
    }

    public static ArrayList<ItemData> analysisStoreData(String html){
        ArrayList<ItemData> stores = new ArrayList<>();
        // Each chunk after a marker begins with one row; the row text ends at the first "]);".
        String[] datas = html.split("data.push\\(\\[");
        for (String s : datas) {
            // Newlines are removed first so that a row written across several lines still parses
            // as one.
            s = s.replace("\n", "");
            if (s.contains("]);")) {
                String[] c = s.split("\\]\\);");
                if (c.length > 0) {
                    // Quotes are stripped and fields are split on commas. A row is kept only with
                    // exactly three fields, so a title that contains a comma is dropped.
                    String row = c[0].replace("'", "");
                    String[] cc = row.split(",");
                    if (cc.length == 3) {
                        String uDate = cc[0] + " 00:00:00";
                        String eDate = cc[1];
                        String title = cc[2];
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        // An empty end date defaults to the start date plus 90 days. If the start
                        // date fails to parse, the end date stays empty.
                        if (eDate.equals("")) {
                            Calendar cal = Calendar.getInstance();
                            try {
                                cal.setTime(df.parse(uDate));
                                cal.add(Calendar.DAY_OF_MONTH, 90);
                                eDate = df.format(cal.getTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            eDate += " 00:00:00";
                        }
                        String today = (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(new Date()) + " 00:00:00";
                        // A row is kept unless C.compareToDay returns -1 for today against the
                        // start, or for the end against today.
                        if (C.compareToDay(today, uDate) != -1 && C.compareToDay(eDate, today) != -1) {
                            // Removing spaces also turns "<img src=" into "<imgsrc=", which is the
                            // form the image check below looks for.
                            String store_name = title.replace(" ", "");
                            boolean canComment = false;
                            // The marker counts only when it is not at position 0. It is removed
                            // from the name, and its presence sets canComment.
                            if (store_name.indexOf("???t") > 0) {
                                store_name = store_name.replace("???t", "");
                                canComment = true;
                            }
                            if (store_name.contains("imgsrc=\"")){
                                String[] temp = store_name.split("<imgsrc=\"");
                                // Only an entry with exactly one image tag is kept. The source is
                                // the text up to "/>", and any text after <br/> is URL-decoded
                                // into the date field.
                                if (temp.length == 2){
                                    String imgsrc = temp[1].split("\"/>")[0];
                                    String date = "";
                                    if (temp[1].contains("<br/>")){
                                        String[] temp2 = temp[1].split("<br/>");
                                        try {
                                            date = URLDecoder.decode(temp2[1], "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    stores.add(new ItemData("", "", "", uDate, eDate,
                                            "", imgsrc, date, 0, canComment));
                                }
                            }else{
                                // A text-only entry stores the cleaned name with plus signs
                                // removed and leaves the image fields empty.
                                store_name = store_name.replace("+", "");
                                stores.add(new ItemData("", "", "", uDate, eDate,
                                        store_name, "", "", 0, canComment));
                            }
                        }
                    }
                }
            }
        }
        return stores;
    }

    /**
     * 更新資料 或 第一次存取資料庫
     *
     */
    public static int getNewCount(String html, Context c, int getStyle) {
        // Without DOTALL, "." does not match line breaks, so an <li> whose content spans lines is
        // not matched.
        int new_counts = 0;//回傳更新筆數
        SparseArray<ItemHtml> hdata = new SparseArray<>();
        String regex = "<li>(.*?)</li>";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            try {
                String temp = matcher.group(1);
                // The item is split on single spaces. The second token must parse as an int: it
                // serves both as the map key and as the basis of the sid.
                String temps[] = temp.split(" ");
                ItemHtml h = new ItemHtml();
                boolean have;//是否存入
                if (temps.length < 2 || Integer.parseInt(temps[1]) < 0) {
                    have = true;
                } else {
                    have = false;
                    h.uDate = temps[0] + " 00:00:00";
                    int d = Integer.parseInt(temps[1]);
                    // The id is zero-padded to three digits after "dsd": 7 gives "dsd007", 42
                    // gives "dsd042", and 123 gives "dsd123".
                    h.sid = d < 10 ? "dsd00" + d : (d < 100 ? "dsd0" + d : "dsd" + d);
                    // Two tokens make a plain store entry. Three to five tokens leave have false,
                    // so the item is dropped.
                    if (temps.length <= 2) {
                        have = true;
                    }
                    // Six tokens make an ad entry. Its sid is the raw second token, and it is kept
                    // only if the sixth token parses as a version number.
                    if (temps.length == 6) {
                        h.sid = temps[1];
                        h.eDate = temps[2] + " 00:00:00";
                        h.title = temps[3];
                        h.type = temps[4];
                        try {
                            h.version = Integer.parseInt(temps[5]);
                            have = true;
                            h.isAds = true;
                            DEV("item.version === " + h.version + " key == " + h.sid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!h.uDate.equals("") && !h.sid.equals("") && have) {
                    // SparseArray.put replaces an earlier item with the same key, and later loops
                    // visit keys in ascending order.
                    hdata.put(Integer.parseInt(temps[1]), h);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A getStyle of 1 returns the count of new items. Any other value syncs the data and
        // returns 0.
        if (getStyle == 1){
            new_counts = accessData(hdata, c);
        }else{
            new_counts = updateData(hdata, c);
        }
        return new_counts;
    }

    //更新資料 並非第一次存取資料庫 不需要檢查已讀 讀取正式資料庫
    private static int updateData(SparseArray<ItemHtml> hdata, Context c){
        // Pruning runs before the loop, so stores missing from this update are removed before the
        // dates are refreshed.
        DEV("updateData " + hdata.size());
        removeNotHasData(hdata, c);
        for (int i = 0; i < hdata.size(); i++) {
            int key = hdata.keyAt(i);
            ItemHtml h = hdata.get(key);
            try {
                if (!h.isAds){
                    LoadAdsIconTaskByIon task = new LoadAdsIconTaskByIon(c, h, false);
                    task.start();
                    //開始檢查自訂資料庫 更新
                    ItemStore s = null;
                    // The matching store is found by a linear search on sid through the shared
                    // list.
                    for (int j = 0; j < ((GlobalVar) c.getApplicationContext()).STORE_DATA.size(); j++) {
                        ItemStore it = ((GlobalVar) c.getApplicationContext()).STORE_DATA.get(j);
                        if (it.sid.equals(h.sid)) {
                            s = it;
                            break;
                        }
                    }
                    if (s != null) {
                        //更新資料庫
                        String uDate = s.uDate;
                        ContentValues args = new ContentValues();
                        args.put("uDate", h.uDate);
                        args.put("seen", 1);
                        // The news flag is set only for saved stores (save == 1), when the stored
                        // date is empty or C.compareToDay rates the new date as later.
                        if ((uDate.equals("") || C.compareToDay(h.uDate, uDate) > 0) && s.save == 1) {
                            s.news = 1;
                            args.put("news", 1);
                        }
                        Cursor c2 = c.getContentResolver().query(HProvider.getContentStoreUri(c), new String[]{"title", "sid"}, "sid=?", new String[]{h.sid}, null);
                        // The provider row is updated only if it exists. The in-memory store is
                        // marked changed when its date differs and is then given the new date.
                        if (c2 != null && c2.getCount() > 0 && c2.moveToFirst()) {
                            c.getContentResolver().update(HProvider.getContentStoreUri(c), args, "sid=?", new String[]{h.sid});
                            DEV(h.sid + " i.uDate = " + s.uDate + " h.udate = " + h.uDate);
                            if (!s.uDate.equals(h.uDate)) {
                                s.change = true;
                            }
                            s.uDate = h.uDate;
                        }
                        if (c2 != null) c2.close();
                    }

                }else{
                    LoadAdsIconTaskByIon task = new LoadAdsIconTaskByIon(c, h, true);
                    task.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The badge is cleared after every item has been processed. This path always reports 0 new
        // items.
        Badge.clearBadge(c);
        DEV("updateData end 0");
        return 0;
    }

    //檢查在自訂資料庫裡但沒在主資料庫裡面的 沒有抓到需要移除
    private static void removeNotHasData(SparseArray<ItemHtml> hdata, Context c){
        // Every store is first marked absent. A store whose sid appears in hdata is marked present
        // again, and the stores still absent are deleted.
        if (c != null){
            GlobalVar g = (GlobalVar) c.getApplicationContext();
            for (int j = 0; j < g.STORE_DATA.size(); j++) {
                ItemStore s = g.STORE_DATA.get(j);
                if (s != null) s.has = false;
            }
            for (int i = 0; i < hdata.size(); i++) {
                int key = hdata.keyAt(i);
                ItemHtml h = hdata.get(key);
                for (int j = 0; j < g.STORE_DATA.size(); j++) {
                    ItemStore s = g.STORE_DATA.get(j);
                    if (h.sid.equals(s.sid)) {
                        try {
                            // A sid that parses as a number must also fall inside its start-to-end
                            // window. A non-numeric sid such as "dsd007" is kept whenever it
                            // appears.
                            Integer.parseInt(h.sid);
                            //數字 sid 需在日期期限內
                            String today = (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(new Date()) + " 00:00:00";
                            String startDay = h.uDate + " 00:00:00";
                            String endday = h.eDate + " 00:00:00";
                            if (C.compareToDay(today, startDay) != -1 && C.compareToDay(endday, today) != -1) {
                                s.has = true;
                            }
                        } catch (Exception e) {
                            //非數字 sid
                            s.has = true;
                        }
                        break;
                    }
                }
            }
            try {
                // Iterating backwards means each removal leaves the indices still to be visited
                // unchanged. Each removed store also loses its provider row.
                for (int i = g.STORE_DATA.size() - 1; i >= 0; i--){
                    ItemStore s = g.STORE_DATA.get(i);
                    if (!s.has) {
                        g.STORE_DATA.remove(i);
                        c.getContentResolver().delete(HProvider.getContentStoreUri(c), "sid=?", new String[]{s.sid});
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static int accessData(SparseArray<ItemHtml> hdata, Context c){
        int new_counts = 0;
        DEV("accessData " + hdata.size());
        for (int i = 0; i < hdata.size(); i++) {
            int key = hdata.keyAt(i);
            ItemHtml h = hdata.get(key);
            boolean hasData = false;
            // The projection order fixes the column indexes used below: 3 is uDate and 5 is seen.
            Cursor c2 = c.getContentResolver().query(HProvider.getContentStoreUri(c), new String[]{"title", "sid", "hit", "uDate", "eDate", "seen"}, "sid=?", new String[]{h.sid}, null);
            if (c2 != null && c2.getCount() > 0 && c2.moveToFirst()) {
                DEV("hasData");
                hasData = true;
                if (h.isAds){//廣告
                    LoadAdsIconTaskByIon task = new LoadAdsIconTaskByIon(c, h, true);
                    task.start();
                }else{//非廣告
                    LoadAdsIconTaskByIon task = new LoadAdsIconTaskByIon(c, h, false);
                    task.start();

                    String old = "";
                    if (c2.getString(3) != null) old = c2.getString(3);
                    // Only items for which C.compareBeforeDays(h.uDate, 3) is positive are
                    // counted.
                    if (C.compareBeforeDays(h.uDate, 3) > 0) {
                        // With the same date, the item counts as new only while it is still
                        // unseen. A different date counts as new and is written back with seen 0
                        // and news 1.
                        if (h.uDate.equals(old)) {
                            if (c2.getInt(5) == 0) {
                                new_counts++;
                            }
                        } else {
                            new_counts++;
                            DEV("update key = " + h.sid + " " + h.uDate
                                    + " " + c2.getString(3) +
                                    " " + h.eDate + " isAds = " + h.isAds);
                            ContentValues values = new ContentValues();
                            values.put("uDate", h.uDate);
                            values.put("seen", 0);
                            values.put("news", 1);
                            c.getContentResolver().update(HProvider.getContentStoreUri(c), values, "sid=?", new String[]{h.sid});
                        }
                    }
                }
            }
            if (c2 != null) c2.close();
            // An ad with no provider row still gets its icon task. A non-ad item with no row is
            // skipped.
            if (!hasData && h.isAds){
                LoadAdsIconTaskByIon task = new LoadAdsIconTaskByIon(c, h, true);
                task.start();
            }
        }
        DEV("accessData end " + new_counts);
        return new_counts;
    }

    /*
        log
     */

    private static void DEV(String msg){
        // debug is a false constant, so nothing is logged.
        if (debug) Log.d("MM", msg);
    }
}
