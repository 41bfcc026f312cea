/*
 * Shows the paged list of comments for one coupon and lets a signed-in user add a comment or edit
 * one of their own. Each page is fetched by POST, decrypted with AES and parsed by Jackson.
 * onCreate builds the layout, setUI creates the read-more bar and the loading placeholder, and
 * setData reads the intent extras and starts the first loadComment. Each response callback adds
 * rows through setUICommentPart, moves the placeholder after the first success and decides whether
 * read-more shows. The fields page, isLoading and isLoaded are shared by the loader, the click
 * listeners and onCommented, which restarts the list from the first page.
 */
package chiu.hyatt.diningofferstw;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import chiu.hyatt.diningofferstw.dialog.CouponCommentDialog;
import chiu.hyatt.diningofferstw.face.OnCouponComment;
import chiu.hyatt.diningofferstw.item.ItemCouponComment;
import chiu.hyatt.diningofferstw.item.ItemCouponComments;
import chiu.hyatt.diningofferstw.model.AES;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.AD;
import chiu.hyatt.diningofferstw.ui.UI;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CouponCommentListActivity extends BaseAppCompatActivity implements OnCouponComment{
    private AD ad;
    private LinearLayout llMain;
    private ScrollView sv;
    private RelativeLayout rlAiv;
    private List<ItemCouponComment> listCouponComment;

    private String pic;
    private String ids;
    private String sdate;
    private String country;

    /**
     * Number of pages already shown. It is sent as p only when above zero and grows by one after
     * each load that returns comments.
     */
    private int page = 0;
    /**
     * Page size the list assumes; it only decides whether the read-more bar stays visible.
     */
    private int nums = 20;

    /**
     * isLoading makes loadComment return at once while a request is pending. isLoaded records that
     * a page was shown, which decides between a reload button and just hiding the spinner on
     * failure.
     */
    private boolean isLoading = false;
    private boolean isLoaded = false;

    private RelativeLayout rlMore;

    private LinearLayout llMainContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = new AD(context);
        // Sets the process-wide default zone, so getBeforeTime reads both the stored times and the
        // current time in this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        // Column layout: rlMore sits on top and the scroll view takes the remaining height through
        // weight 1. For signed-in users, setUIComment appends the comment button below them.
        llMainContainer = UI.getVerticalLayout(context);
        rlMore = new RelativeLayout(context);
        rlMore.setBackgroundColor(Color.parseColor("#f1f2f3"));
        llMainContainer.addView(rlMore, UI.MPWC);

        sv = new ScrollView(context);
        sv.setFillViewport(true);
        llMain = UI.getVerticalLayout(context, Color.parseColor("#f1f2f3"));llMain.setGravity(Gravity.CENTER);
        sv.addView(llMain, UI.MPMP);
        llMainContainer.addView(sv, UI.getAutoHeightParams(-1, 1.0F));

        rlMain.addView(llMainContainer, UI.MPMP);
        // setUI must run before setData, since the load callback uses rlAiv, which setUI creates.
        setUI();
        setData();
        FireBase.selectContent(context, "onCreate", "view reply list");
    }

    private void setData() {
        Intent intent = getIntent();
        ids = intent.getStringExtra("ids");
        pic = intent.getStringExtra("pic");
        sdate = intent.getStringExtra("sdate");
        country = intent.getStringExtra("country");

        // Both extras must be non-empty, otherwise no request is made and the centered loading
        // indicator stays.
        if(ids.length() > 0 && pic.length() > 0){
            loadComment(1);
        }
    }

    private void loadComment(final int move){
        // Taps on read-more or reload while a request is pending are ignored. The flag is cleared
        // first thing in the callback.
        if(isLoading) return;isLoading=true;
        String url = getString(R.string.config_post_base)
                +"/a/couponComments?country=" + country + "&ids=" + ids + "&pic=" + pic;
        if(page>0) url += "&p="+page;

        Ion.with(context)
                .load("POST", url)
                .noCache()
                .asString(Charsets.UTF_8)
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        isLoading = false;
                        // A null result or a non-200 status ends in the error branch below.
                        if(result != null && result.getHeaders().code() == 200) {
                            try {
                                ObjectMapper mapper = new ObjectMapper();
                                String json = AES.decrypt(result.getResult());
                                List<ItemCouponComments> listCouponComments = mapper.readValue(json, new TypeReference<List<ItemCouponComments>>() {
                                });

                                //set data
                                if(listCouponComments != null){
                                    int count = 0;
                                    listCouponComment = null;
                                    // Only a one-element response is used. Any other size leaves
                                    // listCouponComment null, which is treated as no data.
                                    if(listCouponComments.size() == 1){
                                        listCouponComment = listCouponComments.get(0).listComment;
                                        count = listCouponComments.get(0).count;
                                    }

                                    if(listCouponComment != null && listCouponComment.size() > 0) {
                                        try {
                                            // The first page compares the total count with the
                                            // page size; later pages check for a full page. With
                                            // count 45, page 0 shows the bar, a second load of 20
                                            // keeps it and a third load of 5 hides it.
                                            if (page == 0) {
                                                rlMore.setVisibility(count > nums?View.VISIBLE:View.GONE);
                                            } else {
                                                rlMore.setVisibility(listCouponComment.size() == nums?View.VISIBLE:View.GONE);
                                            }

                                            page++;
                                            //first load: replace the loading placeholder and move it under "read more"
                                            if(!isLoaded){
                                                // The placeholder still sits in llMain here, so
                                                // clearing llMain detaches it before it goes into
                                                // rlMore. There it overlays the read-more text at
                                                // the same 40dp height while later pages load.
                                                llMain.removeAllViews();
                                                llMain.setGravity(Gravity.TOP);
                                                rlAiv.setBackgroundColor(Color.parseColor("#f1f2f3"));
                                                rlMore.addView(rlAiv, UI.getParams(-1, C.getDP(40)));
                                            }

                                            rlAiv.setVisibility(View.GONE);
                                            isLoaded = true;

                                            // Each row is inserted at index 0 of llMain. Rows
                                            // therefore appear in reverse list order, and every
                                            // new page lands above what is already shown.
                                            for(ItemCouponComment cc:listCouponComment){
                                                setUICommentPart(cc);
                                            }
                                            // Move 1 is used by the first load, by reload and
                                            // after commenting; it animates toward the bottom.
                                            // Move 2 is used by read-more and animates to the top,
                                            // where the new page sits. Posting waits until layout
                                            // has measured the new rows.
                                            if(move == 1) {
                                                sv.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ObjectAnimator.ofInt(sv, "scrollY", sv.getScrollY(), sv.getHeight() + C.getDP(40)).setDuration(500).start();
                                                    }
                                                });
                                            } else if(move == 2){
                                                C.moveSVToView(sv, sv);
                                                sv.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ObjectAnimator.ofInt(sv, "scrollY", sv.getScrollY(), 0).setDuration(500).start();
                                                    }
                                                });
                                            }
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    } else {
                                        // An empty page hides read-more. The no-data text replaces
                                        // the spinner only if nothing was shown before, so an
                                        // empty later page leaves the existing rows.
                                        rlMore.setVisibility(View.GONE);
                                        if(!isLoaded){
                                            llMain.removeAllViews();
                                            llMain.addView(UI.getTextView(context, Lang.getString(context, R.string.label_no_data), 16, HColor.black, Gravity.CENTER), UI.WCWC);
                                        }
                                    }
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                // an answer that cannot be read ends like a failed load
                                onCompleted(e1, null);
                            }
                        } else {
                            // With rows already on screen a failure only hides the spinner.
                            // Otherwise the list is replaced by a tappable reload message.
                            if(isLoaded){
                                rlAiv.setVisibility(View.GONE);
                            } else {
                                llMain.removeAllViews();
                                TextView tvError = UI.getTextView(context, Lang.getString(context, R.string.button_click_here_to_reload), 16, Color.BLACK, Gravity.CENTER, new int[]{C.getDP(10), C.getDP(10), C.getDP(10), C.getDP(10)}, 0F, 1, HColor.black, Color.WHITE);
                                tvError.setOnClickListener(clickReload);
                                llMain.addView(tvError, UI.WCWC);
                            }
                        }
                    }
                });
    }

    private void setUICommentPart(final ItemCouponComment c){
        // Name color follows userSex: "0" is red, "1" is blue and any other value is gray.
        String nameColor ="#7f8c8d";
        if(c.userSex.equals("0")){
            nameColor = "#e74c3c";
        } else if(c.userSex.equals("1")){
            nameColor = "#3498db";
        }

        // Type 0 maps to fair, 1 to like, and any other value to dislike, for both the label and
        // its color.
        String typeLabel;
        if(c.type == 0){
            typeLabel = Lang.getString(context, R.string.label_comment_fair);
        } else if(c.type == 1){
            typeLabel = Lang.getString(context, R.string.label_comment_like);
        } else {
            typeLabel = Lang.getString(context, R.string.label_comment_dislike);
        }

        String typeColor;
        if(c.type == 0) {
            typeColor = "#264348";
        } else if(c.type == 1){
            typeColor = "#26C281";
        } else {
            typeColor = "#6C7A89";
        }

        // Row layout: the type label sits on the left. On the right, the name and relative time
        // share one line above the comment text.
        LinearLayout llComment = UI.getHorizontalLayout(context, new int[]{20, 0, 20, 10});
        llComment.addView(UI.getTextView(context, typeLabel, 14, Color.parseColor(typeColor), Gravity.TOP | Gravity.CENTER_HORIZONTAL, new int[]{0, 0, 10, 0}), UI.WCMP);

        LinearLayout llR = UI.getVerticalLayout(context);
        llComment.addView(llR, UI.MPWC);

        LinearLayout llRT = UI.getHorizontalLayout(context);
        llRT.addView(UI.getTextView(context, c.userName, 14, Color.parseColor(nameColor), Gravity.START), UI.WCWC);
        llRT.addView(UI.getTextView(context, getBeforeTime(c.sdate), 14, Color.parseColor("#a1a2a2"), Gravity.END), UI.MPWC);

        llR.addView(llRT, UI.MPWC);
        llR.addView(UI.getTextView(context, c.content, 14, HColor.black, Gravity.START), UI.MPWC);

        // Only rows written by the current user get a white background and open the edit dialog.
        // The tag carries the comment for clickReply.
        if (((GlobalVar) getApplicationContext()).USER_ID == c.idu) {
            llComment.setBackgroundColor(Color.WHITE);
            llComment.setTag(c);
            llComment.setOnClickListener(clickReply);
        }

        llMain.addView(llComment, 0, UI.MPWC);
    }

    private View.OnClickListener clickMore = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the spinner over the read-more bar, where its empty click listener blocks
            // further taps, then loads the next page with move 2.
            rlAiv.setVisibility(View.VISIBLE);
            loadComment(2);
        }
    };

    private View.OnClickListener clickReply = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ItemCouponComment item = (ItemCouponComment) view.getTag();
            // Passing the row's own id and content opens the dialog on that existing comment. This
            // activity is passed as the OnCouponComment listener.
            CouponCommentDialog cc = new CouponCommentDialog((Activity) context, (OnCouponComment) context, item.id, item.ids, item.pic, sdate, country, item.content);
            cc.show();
        }
    };

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" time into a short age label measured against the current time.
     */
    private String getBeforeTime(String beforeS){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long diff;

        String s="";
        try {
            Date d = new Date();
            // Formatting the current time and parsing it back drops the milliseconds, so the
            // difference counts whole seconds under the same pattern.
            String ts = format.format(d);
            Date currentDate = format.parse(ts);

            Date dateBefore = format.parse(beforeS);
            diff = currentDate.getTime() - dateBefore.getTime();
            // Future times and unparseable input give an empty string. Over 30 days shows the
            // date, over a day shows days, over an hour hours, over a minute minutes, and anything
            // less gives "just". For example, a 90000-second gap gives 90000/86400 = 1, so "1d".
            if (diff < 0L) return s;
            if (diff / 1000L > 2592000L) return yearFormat.format(format.parse(beforeS));
            if (diff / 1000L > 86400L) return TimeUnit.MILLISECONDS.toDays(diff) + "d";
            if (diff / 1000L > 3600L) return TimeUnit.MILLISECONDS.toHours(diff) + "h";
            if (diff / 1000L > 60L) return TimeUnit.MILLISECONDS.toMinutes(diff) + "m";

            return "just";
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return s;
    }

    private View.OnClickListener clickReload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The error branch removed the placeholder, so it is put back into llMain before
            // reloading with move 1.
            llMain.removeAllViews();
            llMain.addView(rlAiv, UI.getParams(-1, C.getDP(40)));
            loadComment(1);
        }
    };

    private View.OnClickListener clickComment = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Id 0 and empty content open the dialog for a new comment on this coupon.
            CouponCommentDialog cc = new CouponCommentDialog((Activity) context, (OnCouponComment) context, 0, ids, pic, sdate, country, "");
            cc.show();
        }
    };

    private void setUI(){
        setActionBar(Lang.getString(context, R.string.titlebar_comment), true);

        // The read-more text fills rlMore, which stays hidden until a load shows that more pages
        // exist.
        TextView tvLoadMore = UI.getTextView(context, Lang.getString(context, R.string.button_read_more), 16, HColor.black, Gravity.CENTER, new int[]{C.getDP(10), C.getDP(10), C.getDP(10), C.getDP(10)});
        tvLoadMore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
        tvLoadMore.setOnClickListener(clickMore);
        rlMore.addView(tvLoadMore, UI.getParams(-1, C.getDP(40)));
        rlMore.setVisibility(View.GONE);

        rlAiv = new RelativeLayout(context);
        // swallow clicks while loading
        rlAiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        AVLoadingIndicatorView aiv = new AVLoadingIndicatorView(context);
        aiv.setIndicatorColor(HColor.primary);
        rlAiv.addView(aiv, C.getDP(40), C.getDP(40));
        UI.centerInRL(aiv);
        // The placeholder starts centered in llMain, whose gravity stays center until the first
        // page arrives.
        llMain.addView(rlAiv, UI.getParams(-1, C.getDP(40)));

        // The comment button appears only for a positive user id.
        if(((GlobalVar) getApplicationContext()).USER_ID>0){
            setUIComment();
        }

        if(C.checkShowAds(context)){
            if(ad != null) {
                ad.setAdViewXml();
            }
        }
    }

    private void setUIComment(){
        LinearLayout llComment = UI.getVerticalLayout(context, 0F, 1, Color.GRAY, Color.WHITE);
        TextView tvComment = UI.getTextView(context, Lang.getString(context, R.string.button_comment), 16, Color.WHITE, Gravity.CENTER, new int[]{10, 10, 10, 10}, 0F, 1, Color.GRAY, HColor.primary);
        tvComment.setOnClickListener(clickComment);
        llComment.addView(tvComment, UI.getMarginsParams(-1, -2, C.getDP(20), C.getDP(5), C.getDP(20), C.getDP(5)));
        llMainContainer.addView(llComment, UI.MPWC);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home button, closes the activity.
        item.getItemId();
        finish();
        return true;
    }
    @Override
    public void onCommented(int type, String pic, String content) {
        // Clears the rows and restarts at page 0 so the whole list is rebuilt. isLoaded stays
        // true, so the placeholder remains under read-more and a failure only hides it.
        llMain.removeAllViews();
        page = 0;
        loadComment(1);
    }

    @Override
    protected void onDestroy() {
        // Releases the ad before the base class tears down.
        if(ad != null) ad.onDestroy();
        super.onDestroy();
    }
}
