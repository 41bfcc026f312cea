/*
 * Shows the replies for one post, whose id arrives as the "idp" intent extra. The replies are
 * fetched page by page from the server's reply endpoint with Ion and decoded by Jackson into
 * ItemReply lists. onCreate builds the views, setUI places a loading indicator (rlAiv) and a
 * hidden read-more bar (rlMore), and setData starts the first load. loadReply shares page,
 * isLoading and isLoaded with the click handlers: each successful non-empty batch advances page
 * and prepends its rows, and the first such batch also moves the indicator into rlMore. Rows of
 * the signed-in user open ReplyDialog, and onReplyed, called back through OnReply, clears the list
 * and reloads from page zero.
 */
package chiu.hyatt.diningofferstw;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import chiu.hyatt.diningofferstw.dialog.ReplyDialog;
import chiu.hyatt.diningofferstw.face.OnReply;
import chiu.hyatt.diningofferstw.item.ItemReply;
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

public class ReplyListActivity extends BaseAppCompatActivity implements OnReply {
    private AD ad;
    private LinearLayout llMain, llMainContainer;
    private RelativeLayout rlMore, rlAiv;
    private ScrollView sv;
    /**
     * page is the next page to request, where 0 leaves out the p parameter; nums is the page size,
     * and a batch smaller than it is taken as the last page.
     */
    private int page = 0, idp = 0, nums = 20;
    /**
     * isLoading blocks overlapping requests; isLoaded turns true after the first non-empty batch
     * and decides whether failures and empty results replace the whole list or only touch the
     * indicator.
     */
    private boolean isLoading = false, isLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("MM", "ReplyListActivity");
        ad = new AD(context);
        // Sets the process-wide default zone, so the SimpleDateFormat objects in getBeforeTime
        // read reply dates and the current time in that zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        llMainContainer = UI.getVerticalLayout(context);
        rlMore = new RelativeLayout(context);
        rlMore.setBackgroundColor(Color.parseColor("#f1f2f3"));
        llMainContainer.addView(rlMore, UI.MPWC);
        sv = new ScrollView(context);
        sv.setFillViewport(true);
        llMain = UI.getVerticalLayout(context, Color.parseColor("#f1f2f3"));
        llMain.setGravity(Gravity.CENTER);
        sv.addView(llMain, UI.MPMP);
        // The weight of 1.0 lets the scroll view take the height left after rlMore above it and,
        // for a signed-in user, the comment button that setUIComment appends below it.
        llMainContainer.addView(sv, UI.getAutoHeightParams(LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        rlMain.addView(llMainContainer, UI.MPMP);
        setUI();
        setData();
        FireBase.selectContent(context, "onCreate", "view reply list");
    }

    private void setData() {
        // When the extra is absent this is 0, nothing loads, and the spinner placed by setUI stays
        // on screen.
        idp = getIntent().getIntExtra("idp", 0);
        if (idp > 0) {
            loadReply(1);
        }
    }

    private void loadReply(final int move) {
        // A second read-more tap while a request is in flight is dropped; the callback resets
        // isLoading first, whatever the outcome.
        if (isLoading) {
            return;
        }
        isLoading = true;
        String url = getString(R.string.config_post_base) + "/a/reply?idp=" + idp;
        // The first request omits p; after two successful batches page is 2 and the url ends in
        // "&p=2".
        if (page > 0) {
            url += "&p=" + page;
        }
        Ion.with(context)
                .load("POST", url)
                .noCache()
                .asString(Charsets.UTF_8)
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        isLoading = false;
                        // A null result, as on a network error, or any status other than 200 takes
                        // the else branch.
                        if (result != null && result.getHeaders().code() == 200) {
                            ObjectMapper mapper = new ObjectMapper();
                            List<ItemReply> items;
                            try {
                                items = mapper.readValue(result.getResult(), new TypeReference<List<ItemReply>>() {
                                });
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                // an answer that cannot be read ends like a failed load
                                onCompleted(ee, null);
                                return;
                            }
                            try {
                                if (items.size() > 0) {
                                    rlMore.setVisibility(View.VISIBLE);
                                    // page advances only on a non-empty batch, so a retry after an
                                    // empty or failed answer asks for the same page again.
                                    page++;
                                    // On the first batch, clearing llMain drops the spinner and
                                    // any placeholder, and rlAiv is then reparented into rlMore,
                                    // where it covers the read-more text during later loads.
                                    // removeAllViews has to come first because a view can have
                                    // only one parent.
                                    if (!isLoaded) {
                                        llMain.removeAllViews();
                                        llMain.setGravity(Gravity.TOP);
                                        rlAiv.setBackgroundColor(Color.parseColor("#f1f2f3"));
                                        rlMore.addView(rlAiv, UI.getParams(ViewGroup.LayoutParams.MATCH_PARENT, C.getDP(40)));
                                    }
                                    rlAiv.setVisibility(View.GONE);
                                    isLoaded = true;
                                    // A short batch, for example 12 of 20, hides the read-more
                                    // bar. A full batch of exactly 20 keeps it, so the next tap
                                    // may return an empty list, which hides the bar in the else
                                    // branch.
                                    if (items.size() < nums) {
                                        rlMore.setVisibility(View.GONE);
                                    }
                                    // setUIReplyPart inserts at index 0, so each row lands above
                                    // the previous one and the last item of the batch ends up at
                                    // the top.
                                    for (ItemReply item : items) {
                                        setUIReplyPart(item);
                                    }
                                    // move 1 (first load, reload, refresh) scrolls down by the
                                    // view height plus 40dp, and move 2 (read more) scrolls back
                                    // to the top, where the new rows were inserted. post waits for
                                    // layout so the height and scroll range include those rows.
                                    if (move == 1) {
                                        sv.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ObjectAnimator an = ObjectAnimator.ofInt(sv, "scrollY", new int[]{sv.getScrollY(), sv.getHeight() + C.getDP(40)});
                                                an.setDuration(500);
                                                an.start();
                                            }
                                        });
                                    } else if (move == 2) {
                                        C.moveSVToView(sv, new View[]{sv});
                                        sv.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ObjectAnimator an = ObjectAnimator.ofInt(sv, "scrollY", new int[]{sv.getScrollY(), 0});
                                                an.setDuration(500);
                                                an.start();
                                            }
                                        });
                                    }
                                } else {
                                    rlMore.setVisibility(View.GONE);
                                    // An empty first answer shows the no-data text; an empty later
                                    // page leaves the rows already shown.
                                    if (!isLoaded) {
                                        llMain.removeAllViews();
                                        llMain.addView(UI.getTextView(context, Lang.getString(context, R.string.label_no_data), 16, HColor.black, Gravity.CENTER), UI.WCWC);
                                    }
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        } else {
                            // A failure after rows are shown only hides the spinner. Before that,
                            // the content is replaced by reload text whose tap runs clickReload.
                            if (isLoaded) {
                                rlAiv.setVisibility(View.GONE);
                            } else {
                                llMain.removeAllViews();
                                TextView tv = UI.getTextView(context, Lang.getString(context, R.string.button_click_here_to_reload), 16, Color.BLACK, Gravity.CENTER, new int[]{C.getDP(10), C.getDP(10), C.getDP(10), C.getDP(10)},
                                        0.0f, 1, HColor.black, Color.WHITE);
                                tv.setOnClickListener(clickReload);
                                llMain.addView(tv, UI.WCWC);
                            }
                        }
                    }
                });
    }

    private void setUIReplyPart(final ItemReply item) {
        LinearLayout ll = getReplyRow(context, item, getBeforeTime(item.sdate));
        // Only the user's own replies, where USER_ID equals item.idu, get a white background and a
        // click handler; the tag carries the item to clickReply.
        if (((GlobalVar) getApplicationContext()).USER_ID == item.idu) {
            ll.setBackgroundColor(Color.WHITE);
            ll.setTag(item);
            ll.setOnClickListener(clickReply);
        }
        llMain.addView(ll, 0, UI.MPWC);
    }

    /**
     * A reply's row: its type, the user's name in the colour of the user's sex, the date and the text.
     */
    static LinearLayout getReplyRow(Context context, ItemReply item, String date) {
        // The name keeps the default grey unless userSex is "0" or "1"; calling equals on
        // item.userSex needs it to be non-null.
        String nameColor = "#7f8c8d";
        if (item.userSex.equals("0")) {
            nameColor = "#e74c3c";
        } else if (item.userSex.equals("1")) {
            nameColor = "#3498db";
        }
        String type;
        if (item.type == 0) {// 公平
            type = Lang.getString(context, R.string.label_comment_fair);
        } else if (item.type == 1) {// 有用
            type = Lang.getString(context, R.string.label_comment_like);
        } else {
            type = Lang.getString(context, R.string.label_comment_dislike);
        }
        String typeColor = "#6C7A89";
        if (item.type == 0) {// 公平
            typeColor = "#264348";
        } else if (item.type == 1) {// 有用
            typeColor = "#26C281";
        }
        // The type label forms the left column, and llText on the right stacks a header (name,
        // with the date aligned to the end) above the content.
        LinearLayout ll = UI.getHorizontalLayout(context, new int[]{20, 0, 20, 10});
        ll.addView(UI.getTextView(context, type, 14, Color.parseColor(typeColor), Gravity.CENTER | Gravity.TOP, new int[]{0, 0, 10, 0}), UI.WCMP);
        LinearLayout llText = UI.getVerticalLayout(context);
        ll.addView(llText, UI.MPWC);
        LinearLayout llHeader = UI.getHorizontalLayout(context);
        llHeader.addView(UI.getTextView(context, item.userName, 14, Color.parseColor(nameColor), Gravity.START), UI.WCWC);
        llHeader.addView(UI.getTextView(context, date, 14, Color.parseColor("#a1a2a2"), Gravity.END), UI.MPWC);
        llText.addView(llHeader, UI.MPWC);
        llText.addView(UI.getTextView(context, item.content, 14, HColor.black, Gravity.START), UI.MPWC);
        return ll;
    }

    /**
     * Turns createTime, given as yyyy-MM-dd HH:mm:ss, into an age. Over 30 days gives the bare
     * date; otherwise it gives whole days, hours or minutes, or "just" for 60 seconds or less. A
     * future time or an unparsable string gives an empty string.
     */
    private String getBeforeTime(String createTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            // Formatting now and parsing it back drops the milliseconds, so diff is a whole number
            // of seconds, like createDate.
            String sysTime = sdf.format(new Date());
            Date sysDate = sdf.parse(sysTime);
            Date createDate = sdf.parse(createTime);
            long diff = sysDate.getTime() - createDate.getTime();
            if (diff < 0) {
                return "";
            }
            // 相差秒數
            final long sec = diff / 1000;
            if (sec > 2592000) {// 30 days
                return sdf2.format(sdf.parse(createTime));
            }
            // For a reply 90 minutes old, diff is 5,400,000 ms and sec is 5400, which fails the
            // >86400 test and passes >3600; toHours truncates to 1, giving "1h". Exactly 86400
            // seconds still falls to hours and gives "24h".
            if (sec > 86400) {
                return TimeUnit.MILLISECONDS.toDays(diff) + "d";
            } else if (sec > 3600) {
                return TimeUnit.MILLISECONDS.toHours(diff) + "h";
            } else if (sec > 60) {
                return TimeUnit.MILLISECONDS.toMinutes(diff) + "m";
            } else {
                return "just";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sets the action bar title, puts the read-more text into rlMore (hidden until loadReply shows
     * it), and adds the loading indicator to llMain as the first-load spinner.
     */
    private void setUI() {
        setActionBar(Lang.getString(context, R.string.titlebar_comment), true);
        TextView tvMore = UI.getTextView(context, Lang.getString(context, R.string.button_read_more), 16, HColor.black, Gravity.CENTER, new int[]{C.getDP(10), C.getDP(10), C.getDP(10), C.getDP(10)});
        tvMore.setOnClickListener(clickMore);
        rlMore.addView(tvMore, UI.getParams(ViewGroup.LayoutParams.MATCH_PARENT, C.getDP(40)));
        rlMore.setVisibility(View.GONE);
        rlAiv = new RelativeLayout(context);
        // The empty listener makes rlAiv clickable, so it consumes taps. While it lies over the
        // read-more text in rlMore, a second tap on read more cannot get through.
        rlAiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });
        AVLoadingIndicatorView aiv = new AVLoadingIndicatorView(context);
        aiv.setIndicatorColor(HColor.primary);
        rlAiv.addView(aiv, C.getDP(40), C.getDP(40));
        UI.centerInRL(aiv);
        llMain.addView(rlAiv, UI.getParams(ViewGroup.LayoutParams.MATCH_PARENT, C.getDP(40)));
        // The comment button appears only for a signed-in user (USER_ID above 0).
        if (((GlobalVar) getApplicationContext()).USER_ID > 0) {
            setUIComment();
        }
        if (C.checkShowAds(context) && ad != null) {
            ad.setAdViewXml();
        }
    }

    private void setUIComment() {
        LinearLayout llComment = UI.getVerticalLayout(context, 0.0f, 1, Color.GRAY, Color.WHITE);
        TextView tvComment = UI.getTextView(context, Lang.getString(context, R.string.button_comment), 16, Color.WHITE, Gravity.CENTER, new int[]{10, 10, 10, 10},
                0.0f, 1, Color.GRAY, HColor.primary);
        tvComment.setOnClickListener(clickComment);
        llComment.addView(tvComment, UI.getMarginsParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, C.getDP(20), C.getDP(5), C.getDP(20), C.getDP(5)));
        // It is added after the scroll view, so it stays fixed below the list instead of scrolling
        // with it.
        llMainContainer.addView(llComment, UI.MPWC);
    }

    private View.OnClickListener clickMore = new View.OnClickListener() {
        public void onClick(View v) {
            // The spinner covers the read-more text until the callback hides it.
            rlAiv.setVisibility(View.VISIBLE);
            loadReply(2);
        }
    };
    private View.OnClickListener clickReply = new View.OnClickListener() {// 點自己的評論
        public void onClick(View v) {
            ItemReply item = (ItemReply) v.getTag();
            // Opens ReplyDialog with this reply's id and content, while clickComment passes 0 and
            // an empty text.
            new ReplyDialog((Activity) context, (OnReply) context, idp, item.id, item.content).show();
        }
    };
    private View.OnClickListener clickReload = new View.OnClickListener() {
        public void onClick(View v) {
            // The reload text only appears before the first batch, after removeAllViews has
            // already detached rlAiv, so adding rlAiv back to llMain here is allowed.
            llMain.removeAllViews();
            llMain.addView(rlAiv, UI.getParams(ViewGroup.LayoutParams.MATCH_PARENT, C.getDP(40)));
            loadReply(1);
        }
    };
    private View.OnClickListener clickComment = new View.OnClickListener() {
        public void onClick(View v) {
            new ReplyDialog((Activity) context, (OnReply) context, idp, 0, "").show();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Any menu item closes the screen.
        finish();
        return true;
    }

    @Override
    public void onReplyed(int type, String reply) {// 刷新
        // Removes the rows and resets page, so the refresh starts from the first page. isLoaded
        // stays true, so rlAiv remains in rlMore and the result is not treated as a first load.
        llMain.removeAllViews();
        page = 0;
        loadReply(1);
    }

    @Override
    protected void onDestroy() {
        if (ad != null) {
            ad.onDestroy();
        }
        super.onDestroy();
    }
}
