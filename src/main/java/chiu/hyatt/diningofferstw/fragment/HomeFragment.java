/*
 * Builds the home screen entirely in code: a scroll view holding an image slider, a grid of coupon
 * tiles and a grid of post tiles. Slides and posts come from strings in shared preferences, while
 * coupons come from merging rows of the store content provider into the app-wide store list and
 * writing back any stores the provider lacks. onAttach keeps the context and creates the ad
 * manager, onCreateView builds the root, and onViewCreated runs init before setData. Click
 * listeners open the post, coupon or store screens, log an analytics event and, for coupons, raise
 * the stored hit count.
 */
package chiu.hyatt.diningofferstw.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import chiu.hyatt.diningofferstw.CouponActivity;
import chiu.hyatt.diningofferstw.PostActivity;
import chiu.hyatt.diningofferstw.PostListActivity;
import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.data.HProvider;
import chiu.hyatt.diningofferstw.item.ItemData;
import chiu.hyatt.diningofferstw.item.ItemPost;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.model.AnalysisData;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.task.ThumbnailTask4;
import chiu.hyatt.diningofferstw.ui.AD;
import chiu.hyatt.diningofferstw.ui.RelativeLayoutRemoveFix;
import chiu.hyatt.diningofferstw.ui.ShadowImageView;
import chiu.hyatt.diningofferstw.ui.SliderAdapter;
import chiu.hyatt.diningofferstw.ui.UI;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeFragment extends Fragment implements SliderAdapter.OnSliderAdapter {
    /**
     * When false, DEV logs nothing, so the per-row cursor dump in setCouponData stays silent.
     */
    private final boolean debug = false;

    /**
     * Set in onAttach and cleared in onDetach; the public reset methods return early while it is
     * null, so they do nothing on a detached fragment.
     */
    private Context context;
    /**
     * Created only on the first attach and kept across later attaches; it is passed to every
     * interstitial and store navigation call.
     */
    private AD adBannerManager;

    private LinearLayout llMain, llSlide, llCoupon, llPost;
    private RelativeLayout rlSlide;

    /**
     * Tiles per grid row, which also sets the tile width; init sets it to 5 on tablets and 3
     * otherwise.
     */
    private int rowCount = 3;

    /**
     * Positions here match the integer tags on the post image views, so clickPost finds its post
     * by tag.
     */
    private List<ItemPost> listItemPost = new ArrayList<>();
    /**
     * Positions here match slider pages, because resetSlide builds the URL list in the same order.
     */
    private List<ItemData> listSlide = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (adBannerManager == null) {
            adBannerManager = new AD(context);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //以下的layout和view都可以在onCreateView中產生，因為算是fragment最早的渲染階段
        ScrollView scrollView = new ScrollView(getActivity());

        llMain = UI.getVerticalLayout(getActivity());
        llMain.setGravity(Gravity.TOP);
        llMain.setBackgroundColor(Color.WHITE);

        scrollView.addView(llMain, UI.MPMP);
        return scrollView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must come first, because setData fills llSlide, llCoupon and llPost, which init
        // creates.
        init();
        setData();
    }

    /**
     * Sections are appended to llMain in screen order: slider area, shadow, coupon block, post
     * block.
     */
    private void init() {
        if (this.getView() == null) {
            return;
        }

        rowCount = getResources().getBoolean(R.bool.is_tablet) ? 5 : 3;

        // Not attached here; setSlideView adds it to llSlide when it has no parent.
        rlSlide = new RelativeLayout(context);

        llSlide = UI.getVerticalLayout(context, new int[]{0, 0, 0, 0});
        llMain.addView(llSlide, UI.MPWC);
        llMain.addView(UI.getShadow(context), UI.getMarginsParams(-1, 10, 0, 0, 0, 0));

        llCoupon = UI.getVerticalLayout(context, new int[]{0, 10, 0, 10});
        initUI(getString(R.string.label_coupon), llCoupon);

        llPost = UI.getVerticalLayout(context, new int[]{0, 10, 0, 10});
        initUI(getString(R.string.label_post), llPost);
    }

    /**
     * Adds a white header row with the title and a "view all" label, a thin primary-colour line,
     * the content container llV, and a shadow below it.
     */
    private void initUI(String mTitle, LinearLayout llV) {
        llV.setBackgroundColor(Color.parseColor("#fafafa"));

        LinearLayout llTop = UI.getVerticalLayout(context, new int[]{0, 0, 0, 0}, Color.WHITE);
        llMain.addView(llTop, UI.MPWC);

        LinearLayout mll = UI.getHorizontalLayout(context, new int[]{15, 15, 15, 15});
        llTop.addView(mll, UI.MPWC);

        View v = UI.getView(context, HColor.primary);
        llTop.addView(v, UI.getMarginsParams(-1, 1, 0, 0, 0, 0));

        TextView tv = UI.getTextView(context, mTitle, 18, HColor.primary, Gravity.START);
        mll.addView(tv, UI.getAutoWidthParams(-1, 1.0f));

        // The title doubles as the tag that clickAll compares, so the header row knows which list
        // screen to open.
        mll.setTag(mTitle);
        mll.setOnClickListener(clickAll);

        tv = UI.getTextView(context, "查看全部 〉", 14, HColor.primary, Gravity.END | Gravity.BOTTOM, new int[]{0, 0, 0, 0});
        mll.addView(tv, UI.getAutoWidthParams(-1, 1.0f));

        llTop.addView(llV, UI.MPWC);
        v = UI.getShadow(context);
        llMain.addView(v, UI.getMarginsParams(-1, 10, 0, 0, 0, 20));
    }

    private final View.OnClickListener clickAll = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the post title is matched; any other tag, here the coupon title, opens the
            // coupon screen.
            if (v.getTag().equals(getString(R.string.label_post))) {
                // An empty list means no posts were loaded, so the header click does nothing.
                if (listItemPost.size() == 0) {
                    return;
                }
                Intent i = new Intent(context, PostListActivity.class);
                startActivity(i);
                FireBase.selectContent(context,"Home", "visit post all");
            }
            else {
                Intent i = new Intent(context, CouponActivity.class);
                startActivity(i);
                FireBase.selectContent(context,"Home", "visit coupon all");
            }
        }
    };

    private final View.OnClickListener clickPost = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the post's index, set in resetPost.
            int p = (int) v.getTag();
            ItemPost itemPost = listItemPost.get(p);

            Intent i = new Intent(context, PostActivity.class);

            // The post is passed as a JSON string in the "post" extra; if serialisation fails the
            // intent still goes on without that extra.
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                String itemPostJson = objectMapper.writeValueAsString(itemPost);
                i.putExtra("post", itemPostJson);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            // The intent is not started here; it is handed to C.checkInterstitialReadyAndShow
            // together with the ad manager.
            C.checkInterstitialReadyAndShow(context, i, adBannerManager);

            FireBase.selectContent(context,"Home", "visit post " + itemPost.title);
        }
    };

    public void initInterstitial() {
        // Nothing is prepared when C.checkShowAds returns false.
        if (!C.checkShowAds(context)) {
            return;
        }
        adBannerManager.initInterstitial();
    }

    private void setData() {
        setSlideData();
        setCouponData();
        setPostData();
    }

    private void setSlideData() {
        resetSlide();
    }

    /**
     * Clearing llSlide detaches rlSlide, so setSlideView re-adds it and a repeat call leaves
     * exactly one slider; an empty preference string leaves the area empty.
     */
    public void resetSlide() {
        if (context == null) {
            return;
        }
        rlSlide.removeAllViews();
        llSlide.removeAllViews();

        String DATA_SLIDE_TW = C.SP(context).getString("DATA_SLIDE_TW", "");
        if (DATA_SLIDE_TW == null || DATA_SLIDE_TW.length() == 0) {
            return;
        }

        // Each URL is a randomly chosen base plus "ads/TW/" plus the slide's file name.
        listSlide = AnalysisData.analysisStoreData(DATA_SLIDE_TW);
        List<String> adsList = new ArrayList<>();
        for (int i = 0; i < listSlide.size(); i++) {
            ItemData item = listSlide.get(i);
            adsList.add(C.getRandomUrl(context) + "ads/TW/" + item.fileName);
        }
        setSlideView(rlSlide, adsList);
    }

    /**
     * Builds a new auto-cycling slider each call, fills it with the image URLs and places it
     * inside rl.
     */
    private void setSlideView(RelativeLayout rl, List<String> img) {
        SliderView sliderView = new SliderView(this.context);
        sliderView.setIndicatorEnabled(true);
        SliderAdapter sliderAdapter = new SliderAdapter(this.context, this);
        sliderView.setSliderAdapter(sliderAdapter);
        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM); //set indicator animation by using SliderLayout.IndicatorAnimations. :WORM or THIN_WORM or COLOR or DROP or FILL or NONE or SCALE or SCALE_DOWN or SLIDE and SWAP!!
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        sliderView.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH);
        sliderView.setIndicatorSelectedColor(Color.WHITE);
        sliderView.setIndicatorUnselectedColor(Color.GRAY);
        sliderView.setScrollTimeInSec(3); //set scroll delay in seconds :
        sliderView.setAutoCycle(true);
        sliderView.startAutoCycle();

        rl.addView(sliderView, UI.MPMP);
        sliderAdapter.setImageUrl(img);

        // The height keeps a 1024:400 ratio to the screen width; a 1080-pixel width gives 1080 /
        // 1024 * 400 = 421.875, cast to 421.
        if (rl.getParent() == null) {
            int h = (int) (C.getScreenWidth() / 1024.0 * 400);
            llSlide.addView(rl, UI.getParams(-1, h));
        }

    }

    private void setPostData() {
        resetPost();
    }

    /**
     * Rebuilds the post grid from the "DATA_POSTS" JSON in shared preferences, or shows the
     * no-data message when it is missing, empty or unparsable.
     */
    public void resetPost() {
        if (context == null) {
            return;
        }
        if (llPost == null) {
            return;
        }

        llPost.removeAllViews();
        String DATA_POSTS = C.SP(context).getString("DATA_POSTS", "");
        if (DATA_POSTS == null || DATA_POSTS.length() == 0) {
            setPostNoDataMsg();
            return;
        }
        // If parsing throws, this empty list stays in place and the no-data message is shown.
        listItemPost = new ArrayList<>();
        try {
            listItemPost = new ObjectMapper().readValue(DATA_POSTS, new TypeReference<List<ItemPost>>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (listItemPost.size() == 0) {
            setPostNoDataMsg();
            return;
        }

        // Tile width is the window width less 70, split evenly; 1080 pixels with 3 columns gives
        // (1080 - 70) / 3 = 336.
        int tw = (UI.getWindowSize(context).x - 70) / rowCount;
        LinearLayout mll = null, llV;
        for (int i = 0; i < listItemPost.size(); i++) {
            // At most two rows are shown: 6 posts on phones and 10 on tablets.
            if (i >= rowCount * 2) {
                break;
            }

            ItemPost itemPost = listItemPost.get(i);

            // A new horizontal row begins at indexes 0, rowCount, and so on.
            if (i % rowCount == 0) {
                mll = UI.getHorizontalLayout(context, new int[]{0, 10, 0, 10});
                llPost.addView(mll);
            }

            ShadowImageView shadowImageView = new ShadowImageView(getActivity());
            shadowImageView.setImageResource(R.drawable.empty);
            shadowImageView.setTag(i);

            RelativeLayoutRemoveFix relativeLayout = new RelativeLayoutRemoveFix(context);
            relativeLayout.addView(shadowImageView, UI.MPMP);

            // The thumbnail URL joins the configured base, a folder derived from the id, and the
            // id followed by MD5("1") and "s.jpg".
            String folder = C.getImageDirName(itemPost.id);
            String img = getString(R.string.config_post_base) + "/static/img/" + folder + "/";
            img += itemPost.id + C.MD5("1") + "s.jpg";

            ImageView imageView = new ImageView(context);
            imageView.setTag(i);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The placeholder stays until ImageLoader replaces it with the downloaded image.
            imageView.setImageResource(R.drawable.temp_post_file); //default image
            imageView.setOnClickListener(clickPost);
            ImageLoader.getInstance().displayImage(img, imageView);

            relativeLayout.addView(imageView, UI.getMarginsParamsR(-1, -1, 8, 2, 8, 6));

            llV = UI.getHorizontalLayout(context, Color.BLACK);
            llV.setAlpha(0.8f);
            TextView tv = UI.getTextView(context, itemPost.area, 14, Color.WHITE, Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            llV.addView(tv, UI.MPMP);

            // The area label is sized from tw so it scales with the tile; with tw 336 it is 168 by
            // 67 pixels.
            relativeLayout.addView(llV, UI.getMarginsParamsR(tw / 2, tw / 5, tw / 2 - 8, tw / 5 * 4 - 2, 8, 6));

            if (mll != null) {
                // Columns get 5 on each side, except that the last column's left margin and the
                // first column's right margin are 10.
                int left = 5, right = 5;
                if (i % rowCount == rowCount - 1) left = 10;
                if (i % rowCount == 0) right = 10;
                mll.addView(relativeLayout, UI.getMarginsParams(tw, tw, left, 0, right, 0));
            }
        }
    }

    private void setPostNoDataMsg() {
        // The message box is two tile widths tall, which is the height of the two rows it
        // replaces.
        int w = (UI.getWindowSize(context).x - 70) / rowCount;
        TextView tv = UI.getTextView(context, " 需要網路讀取資料", 18, HColor.primary, Gravity.CENTER, new int[]{0, C.getDP(10), 0, C.getDP(10)});
        llPost.addView(tv, UI.getParams(-1, w * 2));
    }

    /**
     * Reloads the app store list, then walks the provider rows. A row whose sid is already in the
     * list copies its hit, uDate, save and news onto that store and marks it has. Other rows are
     * added as new stores only when the date check passes. Finally, list stores still not marked
     * are inserted into the provider with hit 0.
     */
    private void setCouponData() {
        GlobalVar globalVar = (GlobalVar) context.getApplicationContext();
        globalVar.STORE_DATA = globalVar.getStoreData();

        Cursor cursor;
        try {
            // Cursor column indexes used below follow this order: 0 title, 1 sid, 2 hit, 3 uDate,
            // 4 save, 5 news, 6 adsUrl, 7 adsType, 8 eDate.
            String[] projection = new String[]{"title", "sid", "hit", "uDate", "save", "news", "adsUrl", "adsType", "eDate"};
            String selection = null;
            String[] selectionArgs = null;
            cursor = context.getContentResolver().query(HProvider.getContentStoreUri(context), projection, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed query returns before resetCoupon, so the coupon grid is not drawn on this
            // pass.
            return;
        }

        String sid, uDate;
        int hit, news;
        boolean has;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            int save;
            do {
                has = false;
                for (ItemStore item : C.A(context).STORE_DATA) {
                    if (item.sid.equals(cursor.getString(1))) {
                        has = true;
                        break;
                    }
                }

                DEV(cursor.getCount() + " " + cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2) + " " +
                        cursor.getString(3) + " " + cursor.getInt(4) + " " + cursor.getInt(5) + " eDate=" + cursor.getString(8));

                if (has) {
                    sid = cursor.getString(1);
                    hit = cursor.getInt(2);
                    uDate = cursor.getString(3);
                    save = cursor.getInt(4);
                    news = cursor.getInt(5);

                    for (ItemStore s : C.A(context).STORE_DATA) {
                        if (s.sid.equals(sid)) {
                            s.hit = hit;
                            // A null or empty date from the provider is stored as "", so uDate is
                            // never null after a match.
                            s.uDate = "";
                            if (uDate != null && !uDate.equals("")) {
                                s.uDate = uDate;
                            }
                            s.has = true;
                            s.save = save;
                            s.news = news;
                            break;
                        }
                    }
                }
                else {
                    if (C.checkDateValid(cursor.getString(3), cursor.getString(8))) {
                        // adsType is split on a literal pipe, and single-part values add no store.
                        // The last part becomes pageAdsType and any earlier "5" sets hasPageVideo;
                        // "3|5|2" gives 1 and "2".
                        String[] adsTypes = cursor.getString(7).split("\\|");
                        if (adsTypes.length >= 2) {
                            int hasPageVideo = 0;
                            String pageAdsType = "6";
                            for (int i = 0; i < adsTypes.length; i++) {
                                String a = adsTypes[i];
                                if (i == adsTypes.length - 1) {
                                    pageAdsType = a;
                                } else {
                                    if (a.equals("5")) hasPageVideo = 1;
                                }
                            }

                            ItemStore itemStore = new ItemStore(cursor.getString(0), 0, cursor.getString(1), cursor.getString(6), cursor.getInt(2),
                                    true, cursor.getString(3), null, pageAdsType, "", 1, hasPageVideo);
                            C.A(context).STORE_DATA.add(itemStore);
                        }
                    }
                }
            }
            while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        // Stores whose has flag is still false get a new provider row, so later clicks can update
        // their hit count by sid.
        for (ItemStore item : C.A(context).STORE_DATA) {
            if (!item.has) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("title", item.title);
                contentValues.put("sid", item.sid);
                contentValues.put("hit", 0);
                context.getContentResolver().insert(HProvider.getContentStoreUri(context), contentValues);
            }
        }

        resetCoupon();
    }

    /**
     * Sorts the store list and redraws the coupon grid; FILTER_TYPE is reset to 0 so resetCouponUI
     * reads STORE_DATA rather than STORE_DATA_F.
     */
    public void resetCoupon() {
        if (context == null) {
            return;
        }
        if (llCoupon == null) {
            return;
        }

        C.A(context).FILTER_TYPE = 0;

        // The first sort puts the highest hit counts first.
        Collections.sort(C.A(context).STORE_DATA, new Comparator<ItemStore>() {
            @Override
            public int compare(ItemStore o1, ItemStore o2) {
                return Integer.compare(o2.hit, o1.hit);
            }
        });

        // Collections.sort is stable, so this second sort by uDate keeps the hit order among
        // stores with equal dates. A store comes first when C.compareToDay(o1, o2) returns 1.
        Collections.sort(C.A(context).STORE_DATA, (o1, o2) -> {
            int value = 0;

            int compare1 = C.compareToDay(o1.uDate, o2.uDate);
            int compare2 = C.compareToDay(o2.uDate, o1.uDate);

            if (compare1 == 1) {
                value = -1;
            } else if (compare2 == 1) {
                value = 1;
            }

            return value;
        });

        resetCouponUI();
    }

    /**
     * Always builds rowCount * 3 tiles, 9 or 15. A tile past the end of the list throws in get,
     * which is caught, leaving a blank but still clickable tile.
     */
    private void resetCouponUI() {
        llCoupon.removeAllViews();
        LinearLayout mll = null;

        ItemStore itemStore;
        int tw = (UI.getWindowSize(context).x - 70) / rowCount;
        ImageView imageView;
        for (int i = 0; i < rowCount * 3; i++) {
            if (i % rowCount == 0) {
                mll = UI.getHorizontalLayout(context, new int[]{20, 10, 20, 10});
                llCoupon.addView(mll);
            }

            RelativeLayout rl = new RelativeLayout(context);

            imageView = new ImageView(context);
            imageView.setTag(i);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(tw, tw));
            rl.addView(imageView, UI.MPMP);

            try {
                if (C.A(context).FILTER_TYPE > 0) {
                    itemStore = C.A(context).STORE_DATA_F.get(i);
                } else {
                    itemStore = C.A(context).STORE_DATA.get(i);
                }

                // The thread-pool executor lets the thumbnail tasks run in parallel instead of on
                // AsyncTask's default serial executor.
                new ThumbnailTask4(itemStore, i, imageView, rl, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }

            rl.setTag(i);
            rl.setOnClickListener(clickCoupon);

            if (mll != null) {
                int left = 5, right = 5;
                if (i % rowCount == rowCount - 1) left = 10;
                if (i % rowCount == 0) right = 10;
                mll.addView(rl, UI.getMarginsParams(tw, tw, left, 0, right, 0));
            }
        }
    }

    /**
     * The tag is the tile index into STORE_DATA; an index past the end, from a blank tile, is
     * logged and ignored.
     */
    private final View.OnClickListener clickCoupon = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ItemStore itemStore;
            int position = (int) v.getTag();
            if (position > C.A(context).STORE_DATA.size() - 1) {
                Log.e("MM", "clickCoupon " + "IndexOutOfBoundsException");
                return;
            }
            itemStore = C.A(context).STORE_DATA.get(position);
            // Without a network, a store with save 0 shows a warning toast, but the store still
            // opens.
            if (!C.A(context).hasNetwork && itemStore.save == 0) {
                Toast.makeText(context, Lang.getString(context, R.string.no_network_not_updated), Toast.LENGTH_LONG).show();
            }

            // The hit count is raised both in memory and in the provider row matched by sid, which
            // feeds the hit sort in resetCoupon.
            itemStore.hit += 1;
            ContentValues cv = new ContentValues();
            cv.put("hit", itemStore.hit);
            context.getContentResolver().update(HProvider.getContentStoreUri(context), cv, "sid=?", new String[]{itemStore.sid});
            C.goStore(context, itemStore, adBannerManager);
        }
    };

    @Override
    public void onSliderAdapter(int position) {
        if (listSlide.size() == 0) {
            return;
        }
        ItemData item = listSlide.get(position);
        if (item.activityUrl.startsWith("http")) {
            C.goWeb(context, "", item.activityUrl);
        }
        else {
            for (ItemStore s : ((GlobalVar) context.getApplicationContext()).STORE_DATA) {
                if (s.sid.equals(item.activityUrl)) {
                    C.goStore(context, s, adBannerManager);
                }
            }
        }
    }


    private void DEV(String s) {
        if (debug) Log.e("MM", s);
    }

}
