/*
 * Shows a scrollable list of card campaigns for the country stored in preferences, optionally
 * limited to a type1 passed in the launching intent. onCreate builds a scroll container around a
 * LinearLayoutCampaign, then initData parses the cached card JSON on a background thread and hands
 * the result back on the UI thread. The options menu offers three single-choice filters (type2,
 * company, area). Each filter writes its choice into a field of the campaign layout and calls
 * reloadData, and the chosen index is kept in an activity field so the dialog reopens on the
 * current choice. The company filter needs itemCard, which exists only after a successful parse.
 */
package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import chiu.hyatt.diningofferstw.item.ItemCampaignCompany;
import chiu.hyatt.diningofferstw.item.ItemCard;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.LinearLayoutCampaign;
import chiu.hyatt.diningofferstw.ui.UI;

import com.fasterxml.jackson.databind.ObjectMapper;

public class CampaignListActivity extends BaseAppCompatActivity {

    /**
     * Parsed card data; null until the background parse in initData finishes, and it stays null
     * when the stored JSON is empty or fails to parse.
     */
    private ItemCard itemCard;
    /**
     * Campaign list view; its filter fields (country, type1, type2, idCompany, area) are set here
     * before each reloadData call.
     */
    private LinearLayoutCampaign llc;
    /**
     * An empty string means no type1 restriction; initData replaces it only when the intent
     * carries a "type1" extra.
     */
    private String type1 = "";
    /**
     * Checked position in each filter dialog; index 0 is the "all" entry in every dialog, so a new
     * activity starts unfiltered.
     */
    private int indexSelectedType2 = 0, indexSelectedCompany = 0, indexSelectedArea = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        C.initImageLoader(context);
        ScrollView sv = new ScrollView(context);
        sv.setFillViewport(true);
        LinearLayout llParent = UI.getVerticalLayout(context, Color.parseColor("#f1f2f3"));
        llParent.setGravity(Gravity.TOP);
        sv.addView(llParent, UI.MPMP);
        rlMain.addView(sv, UI.MPMP);
        // llc must exist before initData runs, because initData writes its filter fields and may
        // replace its children with the no-data message.
        llParent.addView(llc = new LinearLayoutCampaign(context), UI.MPMP);

        initData();
        setUI();
        FireBase.selectContent(context, "onCreate", "view campaign list");
    }

    private void initData() {
        // The country code defaults to "TW" and selects the preference key for the cached JSON,
        // e.g. "TW" reads "DATA_CARDTW".
        String country = C.SP(context).getString("COUNTRY", "TW");
        String json = C.SP(context).getString("DATA_CARD" + country, "");
        if (getIntent().getStringExtra("type1") != null) {
            type1 = getIntent().getStringExtra("type1");
        }
        // An empty string is the preference default, so a country with nothing stored shows the
        // no-data message and itemCard stays null.
        if (json.length() == 0) {
            Log.e("MM", "CampaignList json null");
            setNoDataMsg();
        } else {
            llc.country = country;
            llc.type1 = type1;
            // Parsing runs off the main thread, so every view change below goes through
            // runOnUiThread.
            new Thread(() -> {
                try {
                    itemCard = new ObjectMapper().readValue(json, ItemCard.class);
                    ((Activity) context).runOnUiThread(() -> {
                        // With no type1, the recommended campaigns from the parsed card are shown
                        // directly; with a type1, reloadData lets the layout apply its own
                        // filters.
                        if (itemCard != null && type1.length() == 0) {
                            llc.setDataUI(itemCard.listRecommends, true);
                        } else {
                            llc.reloadData();
                        }
                    });
                } catch (Exception e) {
                    // Any parse failure replaces the list with the no-data message on the UI
                    // thread.
                    e.printStackTrace();
                    ((Activity) context).runOnUiThread(this::setNoDataMsg);
                }
            }).start();
        }
    }

    /**
     * Clears the campaign layout and puts one centred text view in it, with 10dp top and bottom
     * margins and a height of 200.
     */
    private void setNoDataMsg() {
        llc.removeAllViews();
        llc.addView(UI.getTextView(context, Lang.getString(context, R.string.label_no_data), 18, HColor.primary, Gravity.CENTER, new int[]{0, C.getDP(10), 0, C.getDP(10)}), UI.getParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
    }

    private void setUI() {
        setActionBarAlignLeft(Lang.getString(context, R.string.titlebar_card_list));
        // The ad view is set up only when C.checkShowAds allows it and the inherited ad object is
        // present.
        if (C.checkShowAds(context) && ad != null) {
            ad.setAdViewXml();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The interstitial is prepared again on every resume, not only the first.
        if (llc != null) {
            llc.initInterstitial();
        }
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
        getMenuInflater().inflate(R.menu.menu_campaign_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One builder serves whichever branch runs, so each menu tap opens at most one dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        final int id = item.getItemId();
        // The list position doubles as the type2 value: picking index 2 sets type2 to "2", and
        // index 0 clears it.
        if (id == R.id.item_type2) {
            final String[] filters = new String[]{
                    Lang.getString(context, R.string.item_filter_all),
                    Lang.getString(context, R.string.item_filter_1),
                    Lang.getString(context, R.string.item_filter_2),
                    Lang.getString(context, R.string.item_filter_3),
                    Lang.getString(context, R.string.item_filter_4),
                    Lang.getString(context, R.string.item_filter_5),
                    Lang.getString(context, R.string.item_filter_6)};
            builder.setTitle(Lang.getString(context, R.string.item_filter))
                    .setSingleChoiceItems(filters, indexSelectedType2, (dialog, selectedIndex) -> {
                        dialog.dismiss();
                        // Picking the entry that is already checked only closes the dialog, with
                        // no logging and no reload.
                        if (indexSelectedType2 != selectedIndex) {
                            indexSelectedType2 = selectedIndex;
                            if (llc != null) {
                                if (selectedIndex == 0) {
                                    llc.type2 = "";
                                    FireBase.selectContent(context, "MenuCampaignList", "type2 all");
                                } else {
                                    llc.type2 = "" + selectedIndex;
                                    FireBase.selectContent(context, "MenuCampaignList", "type2 " + filters[selectedIndex]);
                                }
                                llc.reloadData();
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (id == R.id.item_company) {
            // company data is not available until the card json has been parsed
            if (itemCard == null) {
                return true;
            }
            // The "all" entry is put first, so dialog index i maps to listCompanies index i-1;
            // e.g. index 3 selects listCompanies.get(2).
            final String[] cs = new String[itemCard.listCompanies.size() + 1];
            cs[0] = Lang.getString(context, R.string.item_filter_all);
            for (int i = 0; i < itemCard.listCompanies.size(); i++) {
                cs[i + 1] = itemCard.listCompanies.get(i).name;
            }

            builder.setTitle(Lang.getString(context, R.string.item_filter))
                    .setSingleChoiceItems(cs, indexSelectedCompany, (dialog, selectedIndex) -> {
                        dialog.dismiss();
                        if (indexSelectedCompany != selectedIndex) {
                            indexSelectedCompany = selectedIndex;
                            if (llc != null) {
                                if (selectedIndex == 0) {
                                    llc.idCompany = "";
                                    FireBase.selectContent(context, "MenuCampaignList", "company all");
                                } else {
                                    ItemCampaignCompany company = itemCard.listCompanies.get(selectedIndex - 1);
                                    // The company id is stored as a string, the same form the
                                    // other filter fields use.
                                    llc.idCompany = company.id + "";
                                    FireBase.selectContent(context, "MenuCampaignList", "company " + company.name);
                                }
                                llc.reloadData();
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (id == R.id.item_address) {
            // The country is read again on each tap rather than taken from initData.
            String country = C.SP(context).getString("COUNTRY", "TW");
            final String[] areas;
            if ("TW".equals(country)) {
                // Area labels exist only for TW and JP; index 0 is the "all" label and clears the
                // filter.
                areas = new String[]{"全部", "臺北", "新北", "桃園", "臺中", "臺南", "高雄", "基隆", "新竹", "嘉義", "苗栗", "彰化", "南投", "雲林", "嘉義", "屏東", "宜蘭", "花蓮", "臺東", "澎湖", "金門", "馬祖"};
            } else if ("JP".equals(country)) {
                areas = new String[]{"全域", "北海道", "東北", "関東", "北陸", "中部", "関西", "中国", "四国", "九州", "沖縄"};
            } else {
                areas = new String[]{};
            }
            // For any other country the array is empty, so no dialog opens and the tap does
            // nothing.
            if (areas.length > 0) {
                builder.setTitle(Lang.getString(context, R.string.item_filter))
                        .setSingleChoiceItems(areas, indexSelectedArea, (dialog, selectedIndex) -> {
                            dialog.dismiss();
                            if (indexSelectedArea != selectedIndex) {
                                indexSelectedArea = selectedIndex;
                                if (llc != null) {
                                    if (selectedIndex == 0) {
                                        llc.area = "";
                                        FireBase.selectContent(context, "MenuCampaignList", "area all");
                                    } else {
                                        // The area filter stores the label text itself, not its
                                        // index.
                                        llc.area = areas[selectedIndex];
                                        FireBase.selectContent(context, "MenuCampaignList", "area " + llc.area);
                                    }
                                    llc.reloadData();
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            // Any other menu item, including the home/up button, closes the activity.
            finish();
        }
        return true;
    }
}
