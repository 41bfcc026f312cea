/*
 * Builds a scrolling page with a featured colour grid and a recommended list, both filled from
 * JSON text stored under a "DATA_CARD" key plus the country code. onViewCreated calls init, which
 * creates both sections with clickable headers, and then setData, which calls resetData. resetData
 * parses the stored text on a background thread into an ItemCard and returns to the UI thread to
 * fill the grid and the list. When the text is empty or unparsable, it shows a connection-required
 * message instead. Grid cells open CampaignListActivity for one type, while either header opens it
 * with no extras.
 */
package chiu.hyatt.diningofferstw.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import chiu.hyatt.diningofferstw.CampaignListActivity;
import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.item.ItemCard;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.LinearLayoutCampaign;
import chiu.hyatt.diningofferstw.ui.RelativeLayoutRemoveFix;
import chiu.hyatt.diningofferstw.ui.ShadowImageView;
import chiu.hyatt.diningofferstw.ui.UI;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

public class CardFragment extends Fragment {
    private LinearLayout llMain;
    private LinearLayout llType1;
    private LinearLayoutCampaign llc;
    /**
     * Set in onAttach and cleared in onDetach, so methods that check it for null skip work while
     * the fragment is detached.
     */
    private Context context;
    /**
     * Cells per grid row; the grid shows at most rowCount*2 cells, which with 3 matches the six
     * entries of the colour list.
     */
    private int rowCount = 3;

    /**
     * Stays null until parsing succeeds; clickAll ignores taps until then.
     */
    private ItemCard itemCard;

    private boolean debug = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView view = new ScrollView(getActivity());

        llMain = UI.getVerticalLayout(getActivity());
        llMain.setGravity(Gravity.TOP);
        view.addView(llMain, UI.MPMP);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
        setData();
    }

    private void init() {
        // init depends on the hierarchy built in onCreateView and does nothing without it.
        if (getView() == null) {
            return;
        }

        Log.e("MM", "init cardFragment");

        llType1 = UI.getVerticalLayout(context, new int[]{0, 10, 0, 10}, Color.parseColor("#fafafa"));
        initUI(Lang.getString(context, R.string.label_featured), llType1);
        // The order of these addView calls fixes the page layout: the featured block, then a
        // shadow, then the top block.
        llMain.addView(UI.getShadow(context), UI.getMarginsParams(-1, 10, 0, 0, 0, 20));

        LinearLayout llCampaign = UI.getVerticalLayout(context, new int[]{0, 0, 0, 0}, Color.parseColor("#fafafa"));
        initUI(Lang.getString(context, R.string.label_top), llCampaign);
        // llc exists only after this line, which is why initInterstitial and setRecommendData
        // check it for null.
        llCampaign.addView(llc = new LinearLayoutCampaign(context), UI.MPWC);
    }

    /**
     * Adds a header row, a one-pixel divider and then the given content layout to llMain; every
     * header shares clickAll, whatever its title tag.
     */
    private void initUI(String title, LinearLayout ll) {
        LinearLayout llR = UI.getVerticalLayout(context, new int[]{0, 0, 0, 0}, Color.WHITE);
        llMain.addView(llR, UI.MPWC);

        LinearLayout llRH = UI.getHorizontalLayout(context, new int[]{15, 15, 15, 15});
        llR.addView(llRH, UI.MPWC);
        llR.addView(UI.getView(context, HColor.primary), UI.getMarginsParams(-1, 1, 0, 0, 0, 0));

        llRH.addView(UI.getTextView(context, title, 18, HColor.primary, Gravity.START),
                UI.getAutoWidthParams(-1, 1.0f));
        llRH.setTag(title);
        llRH.setOnClickListener(clickAll);
        llRH.addView(UI.getTextView(context, Lang.getString(context, R.string.label_check_all), 14, HColor.primary,
                        Gravity.END | Gravity.BOTTOM, new int[]{0, 0, 0, 0}),
                UI.getAutoWidthParams(-1, 1.0f));
        llR.addView(ll, UI.MPWC);
    }

    private void setData() {
        DEV("card setData");
        resetData();
    }

    public void initInterstitial() {
        if (C.checkShowAds(context) && llc!=null) {
            llc.initInterstitial();
        }
    }

    /**
     * For the default country "TW" the key read is "DATA_CARDTW"; an empty value shows the message
     * at once, without starting a thread.
     */
    public void resetData() {
        if (context == null) {
            return;
        }
        DEV("card resetData");
        String country =C.SP(context).getString("COUNTRY", "TW");
        String data = C.SP(context).getString("DATA_CARD"+country, "");
        if (data.length()==0) {
            setNoDataMsg();
        } else {
            // Parsing runs off the UI thread, and views are touched only inside runOnUiThread,
            // which requires the context to be an Activity.
            new Thread(() -> {
                try {
                    itemCard = new ObjectMapper().readValue(data, ItemCard.class);
                    ((Activity)context).runOnUiThread(()-> {
                        setType1Data();
                        setRecommendData();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    ((Activity)context).runOnUiThread(this::setNoDataMsg); // unreadable data: as if none
                }
            }).start();
        }
    }

    private void setNoDataMsg() {
        // With a window x of 1080, width is (1080-70)/3 = 336, so each message box is 672 high.
        int width = (UI.getWindowSize(context).x-70)/rowCount;
        llType1.removeAllViews();
        llType1.addView(UI.getTextView(context, Lang.getString(context, R.string.label_internet_connection_required), 16, HColor.primary,
                        Gravity.CENTER, new int[]{0, C.getDP(10), 0, C.getDP(10)}),
                UI.getParams(-1, width*2));
        llc.removeAllViews();
        llc.addView(UI.getTextView(context, Lang.getString(context, R.string.label_internet_connection_required), 16, HColor.primary,
                        Gravity.CENTER, new int[]{0, C.getDP(10), 0, C.getDP(10)}),
                UI.getParams(-1, width*2));
    }

    private void setType1Data() {
        if (llType1 == null || context == null) {
            return;
        }
        llType1.removeAllViews();
        int width = (UI.getWindowSize(context).x - 70)/rowCount;
        // Integer division truncates before multiplying: width 336 gives 33*8 = 264, and on a
        // tablet 264 becomes 26*6 = 156.
        int height = (width/10)*8;
        int paddingTop = 0;
        int fontSize;
        boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
        if (isTablet) {
            height = (height/10) * 6;
            fontSize = 24;
        } else {
            fontSize = 18;
        }
        LinearLayout ll = null;
        List<String> colors = Arrays.asList("#F44336", "#E91E63",
                "#9C27B0","#673AB7","#3F51B5","#42A5F5");

        // The rowCount*2 cap also keeps colors.get(i) within the six-entry list.
        for (int i=0; i<itemCard.listType1.size() && i<rowCount*2; i++) {
            String title = itemCard.listType1.get(i);

            // A new horizontal row starts at indices 0 and 3, so each row holds rowCount cells.
            if (i % rowCount == 0) {
                ll = UI.getHorizontalLayout(context, new int[]{0, 10, 0, 10});
                llType1.addView(ll);
            }
            ShadowImageView iv = new ShadowImageView(getActivity());
            iv.setImageResource(R.drawable.empty);
            RelativeLayoutRemoveFix rlr = new RelativeLayoutRemoveFix(context);
            rlr.addView(iv, UI.MPMP);
            LinearLayout colorLL = UI.getHorizontalLayout(context, Color.parseColor(colors.get(i)));
            colorLL.setAlpha(0.8f);
            String country =C.SP(context).getString("COUNTRY", "TW");
            // Japanese titles on phones are shrunk to size 14; the country is re-read on every
            // pass.
            if (!isTablet && country.equals("JP")) {
                fontSize = 14;
            }
            TextView tv = UI.getTextView(context, title, fontSize, Color.WHITE, Gravity.CENTER);

            // The cell index is the tag, which clickType1 uses to look up the title and build the
            // type number.
            tv.setTag(i);
            tv.setOnClickListener(clickType1);
            colorLL.addView(tv, UI.MPMP);

            rlr.addView(colorLL, UI.getMarginsParamsR(-1, -1, 8, paddingTop, 8, 6));
            // The column position 0, 1 or 2 picks 10 or 5 for the two horizontal margin arguments;
            // it uses 3 directly, which matches rowCount's value.
            int type = i % 3;
            if (ll!=null) {
                ll.addView(rlr, UI.getMarginsParams(width, height, (type == 2 ? 10 : 5), 0, (type == 0 ? 10 : 5), 0));
            }
        }
    }

    private void setRecommendData() {
        if (llc != null) {
            llc.removeAllViews();
            llc.setDataUI(itemCard.listRecommends, false);
        }
    }

    private View.OnClickListener clickType1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DEV("clickType1 tag = " + v.getTag());
            Intent intent = new Intent(context, CampaignListActivity.class);
            int tag = (int)v.getTag();
            // The type extra is one-based text, so the cell tagged 0 sends "1", along with the
            // title at that same index.
            intent.putExtra("type1", "" + ((Integer) v.getTag() + 1));
            intent.putExtra("title", itemCard.listType1.get(tag));
            startActivity(intent);
            FireBase.selectContent(context, "CardList", "visit list t1 " + tag);
        }
    };

    private View.OnClickListener clickAll = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DEV("clickAll");
            if (itemCard == null) {
                return;
            }
            Intent intent = new Intent(context, CampaignListActivity.class);
            startActivity(intent);
            FireBase.selectContent(context, "CardList", "visit list all");
        }
    };

    /**
     * Logs under the "CF" tag only when debug is true.
     */
    private void DEV(String value) {
        if (debug) {
            Log.e("CF", value);
        }
    }
}
