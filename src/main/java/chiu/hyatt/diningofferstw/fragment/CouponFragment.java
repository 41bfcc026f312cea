/*
 * Builds the coupon screen in code inside one vertical layout: an optional slider on top, a reload
 * button, and the store grid added last. On view creation, init reads the current country's store
 * table into the shared GlobalVar.STORE_DATA, merging hit counts and dates into the adapter and
 * appending ad stores that are still valid. It then chooses between the reload button and the
 * grid, and registers a ContentObserver on the store URI. Later changes to that table schedule
 * resetUI after 500 ms of quiet, which re-reads the table without resetting STORE_DATA, then
 * refilters and resorts. Tapping a store writes its raised hit count back to the table, and that
 * write comes back through the observer as one more refresh.
 */
package chiu.hyatt.diningofferstw.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import chiu.hyatt.diningofferstw.MainActivity;
import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.adapter.GridViewAdapter2;
import chiu.hyatt.diningofferstw.data.HProvider;
import chiu.hyatt.diningofferstw.item.ItemData;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.model.AnalysisData;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.service.ConnectivityReceiver;
import chiu.hyatt.diningofferstw.ui.AD;
import chiu.hyatt.diningofferstw.ui.SliderAdapter;
import chiu.hyatt.diningofferstw.ui.UI;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import java.util.ArrayList;
import java.util.List;

/**
 * The coupon grid of the coupon-only mode (MainActivity page 0) and of CouponActivity.
 */
public class CouponFragment extends Fragment implements SliderAdapter.OnSliderAdapter {

    /**
     * This is set in onAttach and cleared in onDetach. The public methods check it for null
     * because the activity may call them while the fragment is detached.
     */
    private Context context;
    /**
     * Created once and kept across re-attach; it is handed to goStore so opening a store can pass
     * through an interstitial.
     */
    private AD ad;

    private LinearLayout llMain, llSlide;
    private TextView tvReload;
    private GridView gridView;
    private GridViewAdapter2 adapter;

    /**
     * Index i here pairs with image i in the slider, which is what onSliderAdapter relies on when
     * it maps a tapped position back to an item.
     */
    private List<ItemData> listSlide = new ArrayList<>();

    // an ad store joins the store table once its icon has loaded, often after the refresh that follows an update:
    // the grid is read again when the table has been quiet for a moment
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::resetUI;
    /**
     * Each change cancels the pending refresh and schedules a new one. A burst of writes therefore
     * produces one resetUI, 500 ms after the last write, and it runs on the main thread through
     * handler.
     */
    private final ContentObserver storeObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            handler.removeCallbacks(refresh);
            handler.postDelayed(refresh, 500);
        }
    };

    /**
     * The framework re-creates fragments through this public no-argument constructor.
     */
    public CouponFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The AD instance survives detach and re-attach, so it is built only the first time.
        if (ad == null) {
            ad = new AD(context);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root layout stays empty here; init fills it once the view exists.
        llMain = UI.getVerticalLayout(getActivity(), Color.WHITE);
        llMain.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        return llMain;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(refresh);
        // This undoes init's registration. context is still set at this point because
        // onDestroyView runs before onDetach.
        context.getContentResolver().unregisterContentObserver(storeObserver);
        // With the views nulled, resetUI, checkUIIFDidNotCreate, setButtonReloadVisible and
        // resetSlide all return early until a new view is created. Because the adapter is nulled
        // too, the next view starts with a fresh adapter.
        llMain = llSlide = null;
        tvReload = null;
        gridView = null;
        adapter = null;
    }

    private void init() {
        // Order of children: the slider container, then the reload button, then the grid, which
        // createGrid appends later so it sits at the bottom.
        llSlide = UI.getVerticalLayout(context);
        llMain.addView(llSlide, UI.MPWC);

        // shown instead of the grid while there is no store data and no network (the grid is built once it hides)
        tvReload = UI.getTextView(context, Lang.getString(context, R.string.button_click_here_to_reload), 16, Color.BLACK, Gravity.CENTER,
                new int[]{C.getDP(10), C.getDP(10), C.getDP(10), C.getDP(10)}, 0.0f, 1, HColor.black, Color.WHITE);
        tvReload.setOnClickListener(clickReload);
        llMain.addView(tvReload, UI.getMarginsParams(UI.WC, UI.WC, 0, C.getDP(40), 0, C.getDP(40)));

        // Passing true rebuilds STORE_DATA before the button decision, because hasNoStoreData
        // reads it.
        readStoreTable(true);
        // When the button hides, this builds the grid, and createGrid then applies filter and sort
        // through showGrid.
        setButtonReloadVisible();
        resetSlide();
        // notifyForDescendants is false and the URI is fixed at this moment, so only the table of
        // the country chosen now is watched until the view is created again.
        context.getContentResolver().registerContentObserver(HProvider.getContentStoreUri(context), false, storeObserver);
    }

    /**
     * Builds the grid even while the reload button is visible, for callers that need the grid
     * whatever the network state.
     */
    public void checkUIIFDidNotCreate() {
        if (context == null || llMain == null) {
            return;
        }
        if (gridView == null) {
            createGrid();
        }
    }

    private void createGrid() {
        if (gridView != null) {
            return;
        }
        // Despite its name, rowCount is the column count: 5 on tablets and 3 otherwise.
        int rowCount = getResources().getBoolean(R.bool.is_tablet) ? 5 : 3;
        gridView = new GridView(context);
        gridView.setNumColumns(rowCount);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setGravity(Gravity.CENTER);
        gridView.setVerticalSpacing(C.getDP(5));
        gridView.setPadding(C.getDP(5), C.getDP(5), C.getDP(5), C.getDP(5));
        gridView.setClipToPadding(false);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // readStoreTable may already have created the adapter while storing hit data before any
        // grid existed, so it is reused here.
        if (adapter == null) {
            adapter = new GridViewAdapter2(context);
        }
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(clickCoupon);
        // A weight of 1 with automatic height lets the grid take the space left below the slider
        // and the button.
        llMain.addView(gridView, UI.getAutoHeightParams(UI.MP, 1.0f));
        showGrid();
    }

    /**
     * Re-reads the store table, then filters and sorts the grid again.
     */
    public void resetUI() {
        if (context == null || llMain == null) {
            return;
        }
        // Passing false keeps STORE_DATA. Known sids only get their hit, uDate, save and news
        // refreshed in the adapter, and only ad stores that are not yet listed are appended.
        readStoreTable(false);
        setButtonReloadVisible();
        showGrid();
    }

    private void showGrid() {
        if (gridView == null || adapter == null) {
            return;
        }
        // The shared data is filtered first, then sorted by the SORT_TYPE preference (0 when
        // unset), and only then is the grid redrawn.
        C.A(context).setFilterData();
        adapter.sort(C.SP(context).getInt("SORT_TYPE", 0));
        adapter.notifyDataSetChanged();
    }

    /**
     * Merges hit / uDate / save / news of the store table into STORE_DATA and adds the ad stores that are still valid.
     * With reset, STORE_DATA starts again from the built-in stores (Taiwan's; other countries have only the stores
     * of their table), which are added to the table when missing.
     */
    private void readStoreTable(boolean reset) {
        GlobalVar globalVar = C.A(context);
        if (reset) {
            boolean tw = C.SP(context).getString("COUNTRY", "TW").equals("TW");
            // Outside Taiwan, STORE_DATA starts empty, so the grid shows only rows whose stores
            // are already listed and ad stores that pass the date check.
            globalVar.STORE_DATA = tw ? globalVar.getStoreData() : new ArrayList<>();
        }

        Cursor cursor;
        try {
            // The column indexes read below follow this order: 0 title, 1 sid, 2 hit, 3 uDate, 4
            // save, 5 news, 6 adsUrl, 7 adsType, 8 eDate.
            String[] projection = new String[]{"title", "sid", "hit", "uDate", "save", "news", "adsUrl", "adsType", "eDate"};
            cursor = context.getContentResolver().query(HProvider.getContentStoreUri(context), projection, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The adapter receives per-sid data below, so it must exist even when the grid does not.
        if (adapter == null) {
            adapter = new GridViewAdapter2(context);
        }
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                String sid = cursor.getString(1);
                boolean has = false;
                // This is a linear scan per row. It also means an ad store appended on an earlier
                // read is found here on later reads and only updated, not appended twice.
                for (ItemStore item : globalVar.STORE_DATA) {
                    if (item.sid.equals(sid)) {
                        has = true;
                        break;
                    }
                }
                if (has) {
                    // Only the table's per-store state reaches the adapter; title and the ad
                    // columns are ignored for stores that are already listed.
                    adapter.setData(sid, cursor.getInt(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5));
                } else if (cursor.getString(7) != null && cursor.getString(7).length() > 0
                        && C.checkDateValid(cursor.getString(3), cursor.getString(8))) {
                    // an ad store: adsType is "flag|...|pageType" (flag 5 = page video), as LoadAdsIconTaskByIon stores it
                    String[] adsTypes = cursor.getString(7).split("\\|");
                    int hasPageVideo = 0;
                    // The last part is the page type, so the loop stops one short of it. For
                    // example, "5|2|1" gives hasPageVideo 1 and pageAdsType "1", while a single
                    // "3" skips the loop and gives pageAdsType "3".
                    for (int i = 0; i < adsTypes.length - 1; i++) {
                        if (adsTypes[i].equals("5")) hasPageVideo = 1;
                    }
                    String pageAdsType = adsTypes[adsTypes.length - 1];
                    globalVar.STORE_DATA.add(new ItemStore(cursor.getString(0), 0, sid, cursor.getString(6), cursor.getInt(2),
                            true, cursor.getString(3), null, pageAdsType, "", 1, hasPageVideo));
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the inserts below write to the same table.
        if (cursor != null) cursor.close();

        if (reset) {
            for (ItemStore item : globalVar.STORE_DATA) {
                // Each insert notifies the store URI. On the init path the observer is registered
                // only after this call; later, a registered observer turns the batch into a single
                // debounced resetUI.
                if (!item.has) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("title", item.title);
                    contentValues.put("sid", item.sid);
                    contentValues.put("hit", 0);
                    context.getContentResolver().insert(HProvider.getContentStoreUri(context), contentValues);
                }
            }
        }
    }

    /**
     * True when no store has been updated by an update page yet.
     */
    private boolean hasNoStoreData() {
        // An empty or null uDate on every store, including an empty STORE_DATA, counts as no data.
        for (ItemStore item : C.A(context).STORE_DATA) {
            if (item.uDate != null && item.uDate.length() > 0) {
                return false;
            }
        }
        return true;
    }

    public boolean getButtonReloadVisible() {
        return tvReload != null && tvReload.getVisibility() == View.VISIBLE;
    }

    public void setButtonReloadVisible() {
        if (context == null || tvReload == null) {
            return;
        }
        // The button shows only when the device is offline and no store has a uDate. Otherwise the
        // grid is built; createGrid returns at once if the grid already exists. Showing the button
        // does not remove a grid that already exists.
        boolean visible = !C.A(context).hasNetwork && hasNoStoreData();
        tvReload.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            createGrid();
        }
    }

    private final View.OnClickListener clickReload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ConnectivityReceiver.haveNetworkConnection(context);
            FireBase.selectContent(context, "Coupon", "reload");
            // While still offline, the click only shows a toast and changes nothing.
            if (!C.A(context).hasNetwork) {
                Toast.makeText(context, Lang.getString(context, R.string.no_network_not_updated), Toast.LENGTH_LONG).show();
                return;
            }
            if (context instanceof MainActivity) {
                // what MainActivity does when the network comes back while this button shows
                ((MainActivity) context).isFirstOpen = true;
                ((MainActivity) context).getHtmlData(true);
            } else {
                // Outside MainActivity, a reload only re-reads the local table.
                resetUI();
            }
        }
    };

    public void initInterstitial() {
        // This does nothing when detached, for subscribers, or while a no-ads period is running.
        if (context == null || !C.checkShowAds(context)) {
            return;
        }
        ad.initInterstitial();
    }

    /**
     * The slider of the coupon-only main screen (SP DATA_SLIDE_TW holds the slides of the current country).
     */
    public void resetSlide() {
        // Only MainActivity shows a slider; in any other host, llSlide stays empty.
        if (context == null || llSlide == null || !(context instanceof MainActivity)) {
            return;
        }
        // The old slider and its item list are both cleared, so positions stay paired after a
        // rebuild.
        llSlide.removeAllViews();
        listSlide = new ArrayList<>();

        String DATA_SLIDE_TW = C.SP(context).getString("DATA_SLIDE_TW", "");
        if (DATA_SLIDE_TW == null || DATA_SLIDE_TW.length() == 0) {
            return;
        }
        String country = C.SP(context).getString("COUNTRY", "TW");
        List<String> adsList = new ArrayList<>();
        // Entries without a fileName are left out of both lists together, which keeps index i in
        // the slider pointing at listSlide.get(i).
        for (ItemData item : AnalysisData.analysisStoreData(DATA_SLIDE_TW)) {
            if (item.fileName == null || item.fileName.length() == 0) {
                continue;
            }
            listSlide.add(item);
            // Each image calls getRandomUrl separately, so the slides of one list may come from
            // different mirrors.
            adsList.add(C.getRandomUrl(context) + "ads/" + country + "/" + item.fileName);
        }
        if (adsList.size() == 0) {
            return;
        }

        SliderView sliderView = new SliderView(context);
        sliderView.setIndicatorEnabled(true);
        SliderAdapter sliderAdapter = new SliderAdapter(context, this);
        sliderView.setSliderAdapter(sliderAdapter);
        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM);
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        sliderView.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH);
        sliderView.setIndicatorSelectedColor(Color.WHITE);
        sliderView.setIndicatorUnselectedColor(Color.GRAY);
        sliderView.setScrollTimeInSec(3);
        sliderView.setAutoCycle(true);
        sliderView.startAutoCycle();

        RelativeLayout rlSlide = new RelativeLayout(context);
        rlSlide.addView(sliderView, UI.MPMP);
        sliderAdapter.setImageUrl(adsList);
        // This keeps a 1024:400 aspect ratio. For example, a width of 1080 px gives 1080 / 1024.0
        // * 400 = 421.875, cast down to 421 px.
        int h = (int) (C.getScreenWidth() / 1024.0 * 400);
        llSlide.addView(rlSlide, UI.getParams(UI.MP, h));
    }

    @Override
    public void onSliderAdapter(int position) {
        // Guards against a position that no longer exists after resetSlide rebuilt a shorter list.
        if (context == null || position >= listSlide.size()) {
            return;
        }
        ItemData item = listSlide.get(position);
        if (item.activityUrl == null) {
            return;
        }
        // Values starting with "http" open as web pages. Anything else is treated as a store sid
        // and opens that store only when STORE_DATA holds it; otherwise nothing happens.
        if (item.activityUrl.startsWith("http")) {
            C.goWeb(context, "", item.activityUrl);
        } else {
            for (ItemStore s : C.A(context).STORE_DATA) {
                if (s.sid.equals(item.activityUrl)) {
                    C.goStore(context, s, ad);
                    break;
                }
            }
        }
    }

    private final AdapterView.OnItemClickListener clickCoupon = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows that are not ItemStore instances are ignored.
            if (adapter == null || !(adapter.getItem(position) instanceof ItemStore)) {
                return;
            }
            ItemStore itemStore = (ItemStore) adapter.getItem(position);
            // Offline with an unsaved store, the user only gets a warning, and the store still
            // opens below.
            if (!C.A(context).hasNetwork && itemStore.save == 0) {
                Toast.makeText(context, Lang.getString(context, R.string.no_network_not_updated), Toast.LENGTH_LONG).show();
            }

            // The new count is written to every row with this sid. That write notifies the
            // observer, which refreshes and resorts the grid half a second later.
            int hit = adapter.addHit(position, 1);
            ContentValues cv = new ContentValues();
            cv.put("hit", hit);
            context.getContentResolver().update(HProvider.getContentStoreUri(context), cv, "sid=?", new String[]{itemStore.sid});
            // The store screen opens after the write has been issued, through an interstitial when
            // checkShowAds allows one.
            C.goStore(context, itemStore, ad);
        }
    };
}
