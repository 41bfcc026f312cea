/*
 * Shows one food post from the "post" extra as a stack of white cards: heading and counts, photos,
 * content with map and dial links, an optional ad, and the replies card. onCreate parses the extra
 * and builds every card through setUI into llPost. It then either draws the replies already
 * carried by the post or fetches them with loadReply, which stores the list back in itemPost and
 * hands it to setReplies to redraw llReply. onReplyed, called after a ReplyDialog, runs the same
 * fetch. Writing a new reply and reporting both pass through checkLogin first.
 */
package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import chiu.hyatt.diningofferstw.dialog.FinishDialog;
import chiu.hyatt.diningofferstw.dialog.LoginDialog;
import chiu.hyatt.diningofferstw.dialog.ReplyDialog;
import chiu.hyatt.diningofferstw.dialog.ReportDialog;
import chiu.hyatt.diningofferstw.face.OnReply;
import chiu.hyatt.diningofferstw.item.ItemPost;
import chiu.hyatt.diningofferstw.item.ItemReply;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.UI;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One published post: text, photos, the latest replies, reply and report.
 * Extra "post" = JSON of ItemPost.
 */
public class PostActivity extends FragmentAppCompatActivity implements OnReply {
    /**
     * Cap on the reply rows drawn here; with 8 replies only the list's first 5 appear, and the
     * rest are reached through clickAll.
     */
    private static final int REPLY_ROWS = 5;

    /**
     * Parsed from the extra in onCreate; when it is null or has no id, the screen shows only
     * FinishDialog and the menu adds no report item.
     */
    private ItemPost itemPost;
    /**
     * llPost holds every card in the order added; llReply is the inner box of the replies card
     * that setReplies clears and refills.
     */
    private LinearLayout llPost, llReply;
    /**
     * Set while a reply request is in flight so repeated onReplyed calls don't start overlapping
     * requests; the callback clears it whatever the outcome.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        C.initImageLoader(context);
        setActionBarAlignLeft(Lang.getString(context, R.string.titlebar_food_post));

        try {
            // A missing or malformed extra throws here and leaves itemPost null, which the check
            // below handles.
            itemPost = new ObjectMapper().readValue(getIntent().getStringExtra("post"), ItemPost.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning before llPost exists means setUI, loadReply and setReplies never run for a
        // post without an id.
        if (itemPost == null || itemPost.id == null) {
            new FinishDialog((Activity) context).show();
            return;
        }

        llPost = UI.getVerticalLayout(context);
        llPost.setGravity(Gravity.TOP);
        ((FrameLayout) findViewById(R.id.ft)).addView(llPost, UI.MPWC);
        setUI();
        // Replies that came with the post are drawn directly; a null or empty list triggers a
        // server fetch instead.
        if (itemPost.listReplies == null || itemPost.listReplies.isEmpty()) {
            loadReply();
        } else {
            setReplies(itemPost.listReplies);
        }
        FireBase.selectContent(context, "onCreate", "view post");
    }

    private void setUI() {
        // Common 10dp padding and margin shared by all cards.
        int dp = C.getDP(10);

        LinearLayout ll = UI.getVerticalLayout(context, new int[]{dp, dp, dp, dp}, Color.WHITE);
        ll.addView(UI.getTextView(context, text(itemPost.title), 18, Color.BLACK, Gravity.START), UI.MPWC);
        // Fields are joined with a full-width space; text() turns null into an empty string, so a
        // missing field leaves only the separator.
        ll.addView(UI.getTextView(context, text(itemPost.area) + "　" + text(itemPost.type), 14, HColor.primary, Gravity.START,
                new int[]{0, C.getDP(5), 0, 0}), UI.MPWC);
        // Keeps only the part of sdate before the first space; a null sdate shows nothing.
        String date = itemPost.sdate == null ? "" : itemPost.sdate.split(" ")[0];
        ll.addView(UI.getTextView(context, text(itemPost.userName) + "　" + date, 12, Color.GRAY, Gravity.START), UI.MPWC);
        // number() shows 0 for any null counter.
        ll.addView(UI.getTextView(context, number(itemPost.views) + " 觀看 " + number(itemPost.replies) + " 留言　"
                        + Lang.getString(context, R.string.label_comment_like) + " " + number(itemPost.positive) + "　"
                        + Lang.getString(context, R.string.label_comment_fair) + " " + number(itemPost.neutral) + "　"
                        + Lang.getString(context, R.string.label_comment_dislike) + " " + number(itemPost.negative),
                12, Color.GRAY, Gravity.END), UI.MPWC);
        addCard(ll);

        // photos, as PostFragment.setData names them
        int image = itemPost.image == null ? 0 : itemPost.image;
        // image is the photo count, with null taken as 0; with 3, photos 1, 2 and 3 are added, and
        // with 0 the photos card is skipped entirely.
        if (image > 0) {
            ll = UI.getVerticalLayout(context, new int[]{dp, dp, dp, 0}, Color.WHITE);
            // Folder of this post's photos under the configured base address, derived from the
            // post id by C.getImageDirName.
            String dir = getString(R.string.config_post_base) + "/static/img/" + C.getImageDirName(itemPost.id) + "/";
            for (int i = 1; i <= image; i++) {
                ImageView iv = new ImageView(context);
                iv.setAdjustViewBounds(true);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Placeholder shown until ImageLoader replaces it with the downloaded photo.
                iv.setImageResource(R.drawable.temp_post_file);
                // File name is the post id followed by the result of C.MD5 on the photo index as
                // text, so photo 1 uses the string "1".
                String url = dir + itemPost.id + C.MD5(i + "") + ".jpg";
                // The tag carries the URL to clickImage, which opens it in ZoomActivity.
                iv.setTag(url);
                iv.setOnClickListener(clickImage);
                ImageLoader.getInstance().displayImage(url, iv);
                ll.addView(iv, UI.getMarginsParams(UI.MP, UI.WC, 0, 0, 0, dp));
            }
            addCard(ll);
        }

        ll = UI.getVerticalLayout(context, new int[]{dp, dp, dp, dp}, Color.WHITE);
        ll.addView(UI.getTextView(context, text(itemPost.content), 16, HColor.black, Gravity.START), UI.MPWC);
        // The map link appears only when the trimmed address is non-empty; the click passes the
        // untrimmed address to C.openMap.
        if (text(itemPost.address).length() > 0) {
            TextView tvAddress = UI.getTextView(context, Lang.getString(context, R.string.label_check_map) + itemPost.address, 14, Color.BLACK, Gravity.START,
                    new int[]{dp, C.getDP(8), dp, C.getDP(8)}, 0, 1, Color.GRAY, Color.WHITE);
            tvAddress.setOnClickListener(v -> C.openMap(context, itemPost.address));
            ll.addView(tvAddress, UI.getMarginsParams(UI.MP, UI.WC, 0, dp, 0, 0));
        }
        // Same rule for the phone number: a null or blank tel adds no dial link.
        if (text(itemPost.tel).length() > 0) {
            TextView tvDial = UI.getTextView(context, Lang.getString(context, R.string.label_dial_number) + itemPost.tel, 14, Color.BLACK, Gravity.START,
                    new int[]{dp, C.getDP(8), dp, C.getDP(8)}, 0, 1, Color.GRAY, Color.WHITE);
            tvDial.setOnClickListener(v -> {
                // A failed dialer launch, such as no app handling ACTION_DIAL, is only logged.
                try {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + itemPost.tel)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            ll.addView(tvDial, UI.getMarginsParams(UI.MP, UI.WC, 0, dp, 0, 0));
        }
        addCard(ll);

        // This container is added straight to llPost instead of through addCard, so no shadow
        // follows the ad.
        if (C.checkShowAds(context)) {
            ll = UI.getVerticalLayout(context, Color.WHITE);
            llPost.addView(ll, UI.MPWC);
            ad.setAdView(ll, true, false);
        }

        // replies: the latest rows, the whole list, and a reply button
        ll = UI.getVerticalLayout(context, new int[]{0, dp, 0, dp}, Color.WHITE);
        // Header row: the title and the see-all label each take weight 1, and a click anywhere on
        // the row opens the full reply list.
        LinearLayout llAll = UI.getHorizontalLayout(context, new int[]{dp, 0, dp, dp});
        llAll.addView(UI.getTextView(context, Lang.getString(context, R.string.titlebar_comment), 16, HColor.primary, Gravity.START),
                UI.getAutoWidthParams(UI.WC, 1.0f));
        llAll.addView(UI.getTextView(context, "查看全部 〉", 14, HColor.primary, Gravity.END | Gravity.BOTTOM), UI.getAutoWidthParams(UI.WC, 1.0f));
        llAll.setOnClickListener(clickAll);
        ll.addView(llAll, UI.MPWC);
        // Thin primary-colored divider between the header and the rows.
        ll.addView(UI.getView(context, HColor.primary), UI.getMarginsParams(UI.MP, 1, 0, 0, 0, dp));
        // Stays empty until setReplies fills it.
        llReply = UI.getVerticalLayout(context);
        ll.addView(llReply, UI.MPWC);
        TextView tvComment = UI.getTextView(context, Lang.getString(context, R.string.button_comment), 16, Color.WHITE, Gravity.CENTER, new int[]{10, 10, 10, 10},
                0.0f, 1, Color.GRAY, HColor.primary);
        tvComment.setOnClickListener(clickComment);
        ll.addView(tvComment, UI.getMarginsParams(UI.MP, UI.WC, C.getDP(20), C.getDP(5), C.getDP(20), C.getDP(5)));
        addCard(ll);
    }

    /**
     * Appends a card and then a shadow view to llPost; on-screen order is the order of these
     * calls.
     */
    private void addCard(LinearLayout ll) {
        llPost.addView(ll, UI.MPWC);
        llPost.addView(UI.getShadow(context), UI.getMarginsParams(UI.MP, 10, 0, 0, 0, 10));
    }

    private void loadReply() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        // POSTs to the reply endpoint with the post id as idp and skips Ion's cache, so a fresh
        // list comes back after a reply is added or edited.
        Ion.with(context)
                .load("POST", getString(R.string.config_post_base) + "/a/reply?idp=" + itemPost.id)
                .noCache()
                .asString(Charsets.UTF_8)
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        isLoading = false;
                        // A null result or any status other than 200 leaves the shown replies as
                        // they are, with no message.
                        if (result != null && result.getHeaders().code() == 200) {
                            try {
                                List<ItemReply> items = new ObjectMapper().readValue(result.getResult(), new TypeReference<List<ItemReply>>() {
                                });
                                // Kept in itemPost so the post holds the latest list.
                                itemPost.listReplies = items;
                                setReplies(items);
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * ReplyListActivity's rows (newest at the bottom); one's own reply opens the edit dialog.
     */
    private void setReplies(List<ItemReply> items) {
        // Rows are rebuilt from scratch on every call, so a reload never duplicates them.
        llReply.removeAllViews();
        // Stops at the list's end when there are fewer than REPLY_ROWS items.
        for (int i = 0; i < items.size() && i < REPLY_ROWS; i++) {
            ItemReply item = items.get(i);
            LinearLayout ll = ReplyListActivity.getReplyRow(context, item, item.sdate == null ? "" : item.sdate.split(" ")[0]);
            // Only rows whose idu matches C.A(context).USER_ID get the grey background and the
            // edit click; a null idu never matches.
            if (item.idu != null && item.idu == C.A(context).USER_ID) {
                ll.setBackgroundColor(Color.parseColor("#f1f2f3"));
                ll.setTag(item);
                ll.setOnClickListener(clickReply);
            }
            // Inserting at index 0 reverses the order: for items a, b, c the box shows c, b, a, so
            // the list's first item ends at the bottom.
            llReply.addView(ll, 0, UI.MPWC);
        }
    }

    private boolean checkLogin() {
        // A USER_ID of 0 shows the LoginDialog and returns false, so the caller's action does not
        // run.
        if (C.A(context).USER_ID == 0) {
            new LoginDialog((Activity) context, null).show();
            return false;
        }
        return true;
    }

    private final View.OnClickListener clickImage = v -> {
        Intent intent = new Intent(context, ZoomActivity.class);
        intent.putExtra("url", (String) v.getTag());
        startActivity(intent);
    };

    private final View.OnClickListener clickAll = v -> {
        Intent intent = new Intent(context, ReplyListActivity.class);
        // ReplyListActivity receives the post id as an int extra named "idp".
        intent.putExtra("idp", (int) itemPost.id);
        startActivity(intent);
    };

    private final View.OnClickListener clickComment = v -> {
        if (checkLogin()) {
            // Reply id 0 and empty text open the dialog for a new reply; this activity is passed
            // as the OnReply that reloads the replies afterwards.
            new ReplyDialog((Activity) context, PostActivity.this, itemPost.id, 0, "").show();
        }
    };

    private final View.OnClickListener clickReply = v -> {
        // The tag was set in setReplies, and only on matching rows, so it is always an ItemReply
        // here.
        ItemReply item = (ItemReply) v.getTag();
        // Passes the reply's id and current text so the dialog edits it; no checkLogin is done on
        // this path.
        new ReplyDialog((Activity) context, PostActivity.this, itemPost.id, item.id, item.content).show();
    };

    @Override
    public void onReplyed(int type, String reply) {
        // The type and reply text are not used; the whole list is fetched again and redrawn.
        loadReply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No report item is added when the post failed to parse.
        if (itemPost != null && itemPost.id != null) {
            menu.add(0, R.id.item_report, 0, Lang.getString(context, R.string.title_dialog_report))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_report) {
            if (checkLogin()) {
                // isSelf is true when the post's idu matches C.A(context).USER_ID; a null idu
                // gives false.
                boolean isSelf = itemPost.idu != null && itemPost.idu == C.A(context).USER_ID;
                new ReportDialog((Activity) context, itemPost.id, isSelf).show();
            }
            return true;
        }
        // Any other item closes the screen.
        finish();
        return true;
    }

    /**
     * Null-safe trim used for all displayed text.
     */
    private static String text(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Null counters read as 0.
     */
    private static int number(Integer i) {
        return i == null ? 0 : i;
    }
}
