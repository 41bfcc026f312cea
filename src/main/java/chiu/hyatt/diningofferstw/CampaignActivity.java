/*
 * Shows the detail screen for one dining campaign. It reads the title, deals, company name, start
 * date and id from the launching Intent, draws a header card at once, then POSTs to the campaign
 * server. When the server returns a 200 response with a non-empty body, Jackson parses it into
 * itemCampaign, and setUI appends the description, notice, ad, map and dial actions, share and web
 * buttons, and recommended campaigns below the header. itemCampaign is the state shared by every
 * handler, and share, web and report do nothing until it is set. Tapping a recommended row starts
 * this same activity again, so screens can stack.
 */
package chiu.hyatt.diningofferstw;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ShareCompat;

import chiu.hyatt.diningofferstw.dialog.ReportCampaignDialog;
import chiu.hyatt.diningofferstw.item.ItemCampaign;
import chiu.hyatt.diningofferstw.item.ItemCampaignRecommend;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.RelativeLayoutRemoveFix;
import chiu.hyatt.diningofferstw.ui.ShadowImageView;
import chiu.hyatt.diningofferstw.ui.UI;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Builds all of its views in code on top of rlContainer, context, ad and setActionBarAlignLeft,
 * which this class inherits from BaseAppCompatActivity.
 */
public class CampaignActivity extends BaseAppCompatActivity {
    /**
     * Vertical list inside the ScrollView. Every section, including those added after the network
     * reply, is appended here in call order, so the order of calls in setUI is the order on
     * screen.
     */
    private LinearLayout llMain;
    /**
     * Fills rlContainer and holds the ScrollView, which initUI adds as its only child.
     */
    private LinearLayout llMainContainer;
    /**
     * Shows deals at first, and setUI replaces it with cName once the server reply arrives.
     */
    private TextView tvRow2;
    private TextView tvContent;
    private TextView tvDate;
    private String title;
    private String cName;
    private String deals;
    /**
     * Start date from the Intent. initUI takes the text before the first '-' as the year, and
     * loadData takes the text before the first space as the day.
     */
    private String sdate;
    /**
     * Read from the COUNTRY preference, defaulting to "TW". It is used in the request URL, the
     * share analytics event and the report text.
     */
    private String country;
    private String idCampaign;
    /**
     * Stays null until the loadData callback parses a response. Share, web and report check it,
     * and setUI returns early without it.
     */
    private ItemCampaign itemCampaign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        llMainContainer = UI.getVerticalLayout(context, Color.parseColor("#f1f2f3"));
        this.rlContainer.addView(llMainContainer, UI.MPMP);

        // Must run before initUI, because initUI calls ImageLoader.getInstance().displayImage.
        C.initImageLoader(this.context);

        initData();
        // If any required extra is missing, the activity stays open showing only the empty grey
        // container: no header, no request and no analytics event.
        if (this.title == null || this.deals == null || this.cName == null || this.sdate == null || this.idCampaign == null) {
            Log.e("MM", "onCreate data error");
            return;
        }
        initUI();
        loadData();
        // Logged as soon as the request has been started, not when it completes.
        FireBase.selectContent(this.context, "onCreate", "view campaign");
    }

    private void initData() {
        this.title = getIntent().getStringExtra("title");
        this.deals = getIntent().getStringExtra("deals");
        this.cName = getIntent().getStringExtra("cName");
        this.sdate = getIntent().getStringExtra("sdate");
        this.idCampaign = getIntent().getStringExtra("id");
        SharedPreferences prefs = C.SP(this.context);
        this.country = prefs.getString("COUNTRY", "TW");
    }

    private void initUI() {
        ScrollView scrollView = new ScrollView(this.context);
        this.llMain = UI.getVerticalLayout(this.context);
        this.llMain.setGravity(Gravity.TOP);
        scrollView.addView(this.llMain, UI.MPMP);
        this.llMainContainer.addView(scrollView, UI.getAutoHeightParams(-1, 1));

        this.setActionBarAlignLeft("");

        LinearLayout ll = UI.getVerticalLayout(this.context, new int[]{0, 0, 0, 10}, Color.WHITE);
        LinearLayout row1 = UI.getHorizontalLayout(this.context, new int[]{20, 10, 20, 10});
        row1.setGravity(Gravity.START);
        RelativeLayoutRemoveFix rl = new RelativeLayoutRemoveFix(this.context);
        ShadowImageView s = new ShadowImageView(this.context);
        s.setImageResource(R.drawable.empty);
        rl.addView(s, UI.MPMP);

        // Builds the image path. For a year Y, country TW and id 42, the URL is base +
        // "/static/img/Y" + "TW/42.jpg". A date with no '-' puts the whole string in place of the
        // year.
        String year = this.sdate.split("-")[0];
        SharedPreferences prefs = C.SP(this.context);
        // Reads the same key and default as initData, so this matches the country field.
        String country = prefs.getString("COUNTRY", "TW");
        String fileName = year + country + "/";
        String imageUrl = this.context.getString(R.string.config_campaign_base) + "/static/img/" + fileName + idCampaign + ".jpg";
        ImageView img = new ImageView(this.context);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Placeholder shown until the image loader replaces it with the remote image.
        img.setImageResource(R.drawable.temp_post_file);
        ImageLoader.getInstance().displayImage(imageUrl, img);
        // The image sits inset on top of the ShadowImageView, so the shadow shows around its
        // edges.
        rl.addView(img, UI.getMarginsParamsR(-1, -1, 8, 0, 8, 6));
        // The thumbnail is a square 90dp on each side, converted to pixels.
        int size = C.getDP(90);
        row1.addView(rl, UI.getParams(size, size));

        LinearLayout rightll = UI.getVerticalLayout(this.context, new int[]{5, 5, 10, 10});
        TextView tvRow1 = UI.getTextView(this.context, this.title, 18, Color.BLACK, Gravity.START, new int[]{10, 0, 10, 0});
        rightll.addView(tvRow1, UI.MPWC);
        // Deal text is 14 when the country is "JP" and 18 for every other country.
        this.tvRow2 = UI.getTextView(this.context, this.deals, "JP".equals(country) ? 14 : 18, HColor.green, Gravity.START, new int[]{10, 0, 10, 0});
        rightll.addView(this.tvRow2, UI.MPWC);
        // tvDate and tvContent start empty, and setUIContent fills them after the reply.
        this.tvDate = UI.getTextView(this.context, "", 12, HColor.gray, Gravity.START, new int[]{10, 0, 10, 0});
        rightll.addView(this.tvDate, UI.MPWC);
        row1.addView(rightll, UI.MPWC);
        ll.addView(row1, UI.MPWC);
        this.tvContent = UI.getTextView(this.context, "", 12, HColor.gray, Gravity.START, new int[]{20, 5, 20, 5});
        ll.addView(this.tvContent, UI.MPWC);
        this.llMain.addView(ll, UI.MPWC);
        this.llMain.addView(UI.getShadow(context), UI.getMarginsParams(-1, 10, 0, 0, 0, 10));
    }

    private void loadData() {
        try {
            // The query carries country, id and the day part of sdate, for example
            // c=TW&id=42&date=<day>. An exception while building the request is caught and
            // printed, leaving only the header.
            String url = this.context.getString(R.string.config_campaign_base) + "/a/campaign?c=" + this.country + "&id=" + this.idCampaign + "&date=" + this.sdate.split(" ")[0];
            Builders.Any.B b = Ion.with(this.context).load("POST", url);
            // Skips Ion's cache, so every time the screen opens it fetches fresh data.
            b.noCache();
            Future<Response<String>> future = b.asString(Charsets.UTF_8).withResponse();
            future.setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> result) {
                    // Returns silently on a failed request, a code other than 200, or a missing or
                    // empty body. itemCampaign then stays null, so share, web and report stay
                    // inactive and the header keeps showing deals.
                    if (result == null || result.getHeaders().code() != 200 || result.getResult() == null || result.getResult().length() <= 0)
                        return;
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // If parsing throws, nothing is assigned. If setUI throws partway through,
                        // itemCampaign is set but only some sections are built.
                        itemCampaign = mapper.readValue(result.getResult(), ItemCampaign.class);
                        setUI();
                    } catch (Exception ej) {
                        ej.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUI() {
        if (itemCampaign == null) {
            return;
        }
        // The second header row switches from the deals passed in the Intent to the company name.
        this.tvRow2.setText(this.cName);
        // Each step appends to llMain, so this call order fixes the vertical order of the
        // sections.
        setUIContent();
        setUIDescription();
        setUINotice();
        setAdView();
        setUIFunction();
        setOtherCampaign();
    }

    private void setUIContent() {
        // Requires content, sdate and edate to be non-null. The date row shows only the part of
        // each date before its first space, joined as "start ~ end".
        this.tvContent.setText(this.itemCampaign.content.trim());
        String dateFormat = "%s ~ %s";
        String day1 = this.itemCampaign.sdate.split(" ")[0];
        String day2 = this.itemCampaign.edate.split(" ")[0];
        this.tvDate.setText(String.format(dateFormat, day1, day2));
    }

    private void setUIDescription() {
        // The section is skipped when the description is empty. It requires sDescription to be
        // non-null.
        if (this.itemCampaign.sDescription.length() == 0) return;
        LinearLayout ll = UI.getVerticalLayout(this.context, new int[]{0, 10, 0, 10});
        ll.setBackgroundColor(Color.WHITE);
        this.llMain.addView(ll, UI.MPWC);
        String content = this.itemCampaign.sDescription.trim();
        TextView tv = UI.getTextView(this.context, content, 12, HColor.gray, Gravity.START, new int[]{20, 5, 20, 5});
        ll.addView(tv, UI.MPWC);
        // A shadow strip under each white card separates it from the next section.
        this.llMain.addView(UI.getShadow(context), UI.getMarginsParams(-1, 10, 0, 0, 0, 10));
    }

    private void setUINotice() {
        // Same pattern as the description: the section is skipped when notice is empty, and notice
        // must be non-null.
        if (this.itemCampaign.notice.length() == 0) return;
        LinearLayout ll = UI.getVerticalLayout(this.context, new int[]{0, 10, 0, 10});
        ll.setBackgroundColor(Color.WHITE);
        this.llMain.addView(ll, UI.MPWC);
        String content = this.itemCampaign.notice.trim();
        TextView tv = UI.getTextView(this.context, content, 12, HColor.gray, Gravity.START, new int[]{20, 5, 20, 5});
        ll.addView(tv, UI.MPWC);
        this.llMain.addView(UI.getShadow(context), UI.getMarginsParams(-1, 10, 0, 0, 0, 10));
    }

    private void setAdView() {
        // The container is added only when C.checkShowAds allows it, and ad.setAdView then fills
        // it.
        if (!C.checkShowAds(context)) return;
        LinearLayout ll = UI.getVerticalLayout(this.context, Color.WHITE);
        this.llMain.addView(ll, UI.MPWC);
        this.ad.setAdView(ll, true, false);
    }

    private void setUIFunction() {
        int dp = C.getDP(10);
        LinearLayout ll = UI.getVerticalLayout(this.context, new int[]{dp, 0, dp, dp}, Color.WHITE);
        this.llMain.addView(ll, UI.MPWC);

        // type 1 opens the map by address, type 0 searches by store name
        int type = 0;
        // Address takes priority over store name. A non-empty sAddress gives the "check map" label
        // and type 1. Otherwise a non-empty sName gives the "search store" label and type 0. If
        // both are empty, no row is added.
        String txt = this.itemCampaign.sAddress;
        if (txt.length() > 0) {
            txt = Lang.getString(context, R.string.label_check_map) + txt;
            type = 1;
        } else {
            txt = this.itemCampaign.sName;
            if (txt.length() > 0) {
                txt = Lang.getString(context, R.string.label_search_store) + txt;
            }
        }
        if (txt.length() > 0) {
            TextView tvAddress = UI.getTextView(this.context, txt, 14, Color.BLACK, Gravity.START, new int[]{dp, C.getDP(8), dp, C.getDP(8)}, 0, 1, Color.GRAY, Color.WHITE);
            tvAddress.setTag(type);
            tvAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is read back from the clicked view to choose whether sName or
                    // sAddress goes to C.openMap.
                    int type = (int) v.getTag();
                    String address = type == 0 ? itemCampaign.sName : itemCampaign.sAddress;
                    C.openMap(context, address);
                }
            });

            addFunctionButton(ll, tvAddress);
        }
        // The dial row appears only when sTel is non-empty. ACTION_DIAL opens the dialer with the
        // number filled in but does not place the call, and a failure to start it is caught and
        // printed.
        if (this.itemCampaign.sTel.length() > 0) {
            TextView tvDial = UI.getTextView(
                    this.context,
                    Lang.getString(context, R.string.label_dial_number) + this.itemCampaign.sTel,
                    14,
                    Color.BLACK,
                    Gravity.START,
                    new int[]{dp, C.getDP(8), dp, C.getDP(8)},
                    0, 1, Color.GRAY, Color.WHITE
            );
            tvDial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + itemCampaign.sTel));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            addFunctionButton(ll, tvDial);
        }

        // The share and web buttons are added to llMain directly, not to ll. They therefore appear
        // below the white card holding the map and dial rows.
        setFunctionButton();

        this.llMain.addView(UI.getShadow(this.context), UI.getMarginsParams(-1, 10, 0, 0, 0, 20));
    }

    private void addFunctionButton(final LinearLayout ll, final TextView tv) {
        // The row is added at wrap-content height first, so layout can measure it.
        ll.addView(tv, UI.getMarginsParamsR(-1, -2, 8, 0, 8, 6));
        // after layout, re-wrap the text view in a shadowed container of the measured height
        tv.postDelayed(new Runnable() {
            @Override
            public void run() {
                int height = tv.getHeight();
                // The view must leave ll before rl can take it, because a view can have only one
                // parent.
                ll.removeView(tv);
                RelativeLayoutRemoveFix rl = new RelativeLayoutRemoveFix(context);
                ShadowImageView s = new ShadowImageView(context);
                s.setImageResource(R.drawable.empty);
                rl.addView(s, UI.MPMP);
                rl.addView(tv, UI.getMarginsParamsR(-1, -2, 8, 0, 8, 6));
                ll.addView(rl, UI.getMarginsParamsR(-1, height, 0, C.getDP(3), 0, C.getDP(3)));
            }
        }, 1);
    }

    private void setFunctionButton() {
        LinearLayout ll = UI.getHorizontalLayout(this.context);
        // Blue "#007bff" text on a white background, and getButton applies the same colours to the
        // web button.
        Button btnShare = getButton(Lang.getString(context, R.string.button_share), "#007bff", "#ffffff", context);
        btnShare.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (itemCampaign != null) {
                        // The message holds the share text, a Play Store link built from
                        // config_app_id, then the campaign title and deals, each on its own line.
                        String msg = Lang.getString(context, R.string.msg_share_app) +
                                "\nhttp://play.google.com/store/apps/details?id=" +
                                Lang.getString(context, R.string.config_app_id);
                        msg += "\n" + itemCampaign.title;
                        msg += "\n" + itemCampaign.deals;

                        Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) context)
                                .setType("text/plain")
                                .setText(msg)
                                .getIntent();
                        // Starts the share only if some app can handle it, avoiding an
                        // ActivityNotFoundException. The analytics event is logged either way.
                        if (shareIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(shareIntent);
                        }

                        FireBase.selectContent(context, "CampaignShare" + country, itemCampaign.title);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Share and web each get weight 0.5, splitting the row evenly around the divider from
        // setBtnBorder.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
        ll.addView(btnShare, params);

        setBtnBorder(ll);

        Button btnWeb = getButton(Lang.getString(context, R.string.button_activity), "#007bff", "#ffffff", context);
        btnWeb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btnWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemCampaign != null) {
                    goWebActivity(itemCampaign.title + " " + Lang.getString(context, R.string.button_activity), itemCampaign.url);
                    FireBase.selectContent(context, "CampaignLink", "view " + itemCampaign.title);
                }
            }
        });
        ll.addView(btnWeb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));

        this.llMain.addView(ll, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
    }

    private void setBtnBorder(LinearLayout ll) {
        View vw = new View(this.context);
        vw.setBackgroundColor(Color.parseColor("#d1d3d5"));
        // The divider is 2 pixels wide, not 2dp, and as tall as the button row.
        ll.addView(vw, new ActionBar.LayoutParams(2, ActionBar.LayoutParams.MATCH_PARENT));
    }

    private Button getButton(String text, String textColor, String bgColor, Context ct) {
        Button btn = new Button(ct);
        btn.setText(text);
        btn.setTextColor(Color.parseColor(textColor));
        btn.setBackgroundColor(Color.parseColor(bgColor));
        return btn;
    }

    private void setOtherCampaign() {
        // Requires listRecommend to be non-null. Each position becomes the tag of its row.
        List<ItemCampaignRecommend> list = itemCampaign.listRecommend;
        for (int i = 0; i < list.size(); i++) {
            addOtherCampaign(i, list.get(i));
        }
    }

    private void addOtherCampaign(int index, ItemCampaignRecommend item) {
        LinearLayout row1 = UI.getHorizontalLayout(this.context, new int[]{20, 10, 20, 10}, Color.WHITE);
        row1.setGravity(Gravity.START);

        RelativeLayoutRemoveFix rl = new RelativeLayoutRemoveFix(this.context);
        ShadowImageView s = new ShadowImageView(this.context);
        s.setImageResource(R.drawable.empty);
        rl.addView(s, UI.MPMP);

        SharedPreferences prefs = C.SP(this.context);
        // Same image URL scheme as the header, using the recommendation's own sdate and id.
        String year = item.sdate == null ? "" : item.sdate.split("-")[0]; // no start date: no image folder
        String country = prefs.getString("COUNTRY", "TW");
        String fileName = year + country + "/";
        String imageUrl = this.context.getString(R.string.config_campaign_base) + "/static/img/" + fileName + item.id + ".jpg";
        ImageView img = new ImageView(this.context);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImageResource(R.drawable.temp_post_file);
        ImageLoader.getInstance().displayImage(imageUrl, img);
        rl.addView(img, UI.getMarginsParamsR(-1, -1, 8, 0, 8, 6));

        LinearLayout company = UI.getHorizontalLayout(this.context, Color.BLACK);
        company.setAlpha(0.8f);
        TextView tvCompany = UI.getTextView(this.context, item.cName, 12, Color.WHITE, Gravity.CENTER);
        company.addView(tvCompany, UI.MPMP);
        int mainSize = C.getDP(90);
        // Worked example at 3x density: mainSize is 270 px, subLL is 270/10*8 = 216 (integer
        // division), and textMargin is 216 − 60 = 156. The 20dp company strip therefore starts 156
        // px down and ends at the bottom of the 216 px image box.
        int subLL = mainSize / 10 * 8;
        int textMargin = subLL - C.getDP(20);
        rl.addView(company, UI.getMarginsParamsR(mainSize - 16, C.getDP(20), 8, textMargin, 8, 4));

        row1.addView(rl, UI.getParams(mainSize, subLL));

        LinearLayout rightll = UI.getVerticalLayout(this.context, new int[]{5, 5, 10, 10});
        TextView tvRow1 = UI.getTextView(this.context, item.title, 18, Color.BLACK, Gravity.START | Gravity.CENTER_VERTICAL, new int[]{10, 0, 10, 10});
        rightll.addView(tvRow1, UI.MPWC);
        TextView row2 = UI.getTextView(this.context, item.deals, 12, HColor.green, Gravity.START, new int[]{10, 0, 10, 0});
        rightll.addView(row2, UI.MPWC);
        row1.addView(rightll, UI.MPWC);

        // clickItemOtherCampaign uses this index to look up the item again in
        // itemCampaign.listRecommend.
        row1.setTag(index);
        row1.setOnClickListener(clickItemOtherCampaign);
        this.llMain.addView(row1, UI.MPWC);

        this.llMain.addView(UI.getShadow(context), UI.getMarginsParams(-1, 10, 0, 0, 0, 10));
    }

    private View.OnClickListener clickItemOtherCampaign = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            // Passes the same five extras that onCreate requires. The id goes through "" + to
            // become a String, because initData reads it with getStringExtra.
            ItemCampaignRecommend item = itemCampaign.listRecommend.get(index);
            Intent intent = new Intent(context, CampaignActivity.class);
            intent.putExtra("title", item.title);
            intent.putExtra("deals", item.deals);
            intent.putExtra("cName", item.cName);
            intent.putExtra("sdate", item.sdate);
            intent.putExtra("id", "" + item.id);
            context.startActivity(intent);
        }
    };

    private void goWebActivity(String title, String url) {
        Bundle bundle = new Bundle();
        // Replaces each 'ˍ' character in the title with a space before WebActivity shows it.
        bundle.putString("title", title.replace("ˍ", " "));
        bundle.putString("url", url);
        bundle.putBoolean("alignLeft", true);
        Intent intent = new Intent();
        intent.setClass(context, WebActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the menu_campaign items, including the report item handled below.
        getMenuInflater().inflate(R.menu.menu_campaign, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reporting works only after itemCampaign has loaded. The dialog is pre-filled with
            // title, platform, country, id and url, and ends with a Feedback label for the user to
            // type after. The item is consumed even when nothing opens.
            case R.id.item_report:
                if (this.itemCampaign != null) {
                    String defaultContent = this.itemCampaign.title +
                            "\nSystem：Android" +
                            "\nCOUNTRY：" + this.country +
                            "\nID：" + this.itemCampaign.id +
                            "\nURL：" + this.itemCampaign.url +
                            "\nFeedback：";
                    ReportCampaignDialog dialog = new ReportCampaignDialog(this, defaultContent);
                    dialog.show();
                }
                return true;

            // Any other item, including the action bar home button, closes this activity.
            default:
                finish();
                break;
        }
        return true;
    }
}
