/*
 * Shows a paged list of campaigns fetched from a server and opens CampaignActivity when a row is
 * tapped. getData builds the query from the filter fields and the page, posts it with Ion, and
 * hands a 200 response to setData. setData parses the response with Jackson on a separate thread
 * and passes the list to setDataUI. setDataUI appends a row per new item after a delay and shows
 * the read-more bar when a full page arrived; failures go to loadFailed, which shows the same bar
 * as a retry. reloadData starts over from page 0 with a fresh list, so pending answers for the old
 * list are ignored.
 */
package chiu.hyatt.diningofferstw.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import chiu.hyatt.diningofferstw.CampaignActivity;
import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.item.ItemCampaignRecommend;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class LinearLayoutCampaign extends LinearLayout {

    private Context context;

    /**
     * The list object doubles as a reload marker: reloadData assigns a new one, and each pending
     * callback compares the list it captured by reference and drops its result if they differ.
     */
    public List<ItemCampaignRecommend> listRecommends =new ArrayList<>();
    public int page = 0;
    public String idCompany = "";
    public String type1 = "";
    public String type2 = "";
    public String country = "";
    public String area ="";

    /**
     * A page of exactly this many items may have a successor; a shorter page ends paging.
     */
    int pageRows = 10;

    private AD ad;


    public LinearLayoutCampaign(Context cxt){
        super(cxt);
        context=cxt;
        ad = new AD(context);
        setOrientation(LinearLayout.VERTICAL);
        initUI();
    }

    public void initUI(){

        setBackgroundColor(Color.parseColor("#f1f2f3"));
        // The spinner sits directly in this layout for a first load or inside rlMore for a further
        // page. A view can have only one parent, so it is removed from one before being added to
        // the other.
        rlAiv= new RelativeLayout(context);
        rlAiv.setBackgroundColor(Color.parseColor("#f1f2f3"));

        AVLoadingIndicatorView aiv = new AVLoadingIndicatorView(context);
        aiv.setIndicatorColor(HColor.primary);
        rlAiv.addView(aiv,C.getDP(40),C.getDP(40));
        UI.centerInRL(aiv);

        addView(rlAiv,UI.MPMP);

        //-----

        rlMore = new RelativeLayout(context);
        rlMore.setBackgroundColor(Color.parseColor("#f1f2f3"));

        TextView tvMore = UI.getTextView(context,Lang.getString(context, R.string.button_read_more),18,Color.BLACK
                ,Gravity.CENTER,new int[]{0,C.getDP(7),0,C.getDP(7)},Color.WHITE);
        // Puts the spinner into the read-more bar, marks that the list should scroll once rows
        // arrive, and requests the current page.
        tvMore.setOnClickListener(v->{
            isMoveBottom = true;
            if(rlAiv!=null && rlAiv.getParent()==null) rlMore.addView(rlAiv,UI.MPMP);
            getData();
        });

        rlMore.addView(tvMore, -1, C.getDP(40));
    }

    public void initInterstitial() {
        if(!C.checkShowAds(context))return;
        ad.initInterstitial();
    }

    /**
     * removeAllViews detaches the spinner only when it is a direct child, so it is also taken out
     * of rlMore before being added back at the top.
     */
    public void reloadData(){
        page = 0;
        removeAllViews();
        rlMore.removeView(rlAiv); // still there when a page was loading
        addView(rlAiv,UI.MPMP);
        listRecommends =new ArrayList<>();
        getData();
    }

    public void setData(final String result, final boolean canLoadMore){
        final List<ItemCampaignRecommend> shown = listRecommends; // the list these belong to; a reload starts a new one
        new Thread(()->{
            try{
                // Parsing runs on a background thread, and results come back through
                // runOnUiThread, which requires the context to be an Activity.
                final List<ItemCampaignRecommend> list = new ObjectMapper().readValue(result, new TypeReference<List<ItemCampaignRecommend>>(){});
                ((Activity)context).runOnUiThread(()->{ if(shown==listRecommends) setDataUI(list,canLoadMore); });
            }catch (Exception e){
                e.printStackTrace();
                ((Activity)context).runOnUiThread(()->{ if(shown==listRecommends) loadFailed(); });
            }
        }).start();
    }

    private RelativeLayout rlAiv,rlMore;

    public void setDataUI(List<ItemCampaignRecommend> list,boolean canLoadMore){
        final List<ItemCampaignRecommend> shown = listRecommends;
        new Handler().postDelayed(()->{
            if(shown!=listRecommends) return; // reloaded meanwhile: these are of the old list
            // With nothing shown yet, the page counter is reset and the spinner cleared; an empty
            // first page shows the no-data text and stops.
            if(listRecommends.size()==0){
                page=0;
                removeAllViews();
                if(list.size()==0){
                    TextView tvInfo = UI.getTextView(context,Lang.getString(context,R.string.label_no_data),18,HColor.primary
                            ,Gravity.CENTER,new int[]{0,C.getDP(10),0,C.getDP(10)});
                    addView(tvInfo,UI.MPMP);
                    return;
                }
            }

            if(rlAiv!=null){
                // When the spinner sits in rlMore, this was a further page, so both are removed;
                // rlMore is added again below if another page may follow.
                if(rlAiv.getParent() == rlMore) {
                    rlMore.removeView(rlAiv);
                    removeView(rlMore);
                }
            }

            // Only the new items get rows, and each row's index matches its place in
            // listRecommends: with 10 shown and 10 received, rows 10 to 19 are added.
            int s = listRecommends.size();
            listRecommends.addAll(list);
            for(int i=s;i<listRecommends.size();i++) addItem(i,listRecommends.get(i));

            // Example: with pageRows 10, a full page of 10 raises page from 0 to 1, so the next
            // request sends p=1; a page of 7 leaves the bar off.
            if(canLoadMore && list.size()==pageRows) {
                page++;
                if(rlMore.getParent()==null)addView(rlMore,-1,C.getDP(40));
            }
            try{
                if(isMoveBottom){
                    isMoveBottom = false;
                    // The grandparent is expected to be a ScrollView; any other parent throws, the
                    // exception is caught and the 40dp, 500 ms scroll is skipped.
                    final ScrollView scll = (ScrollView) getParent().getParent();
                    int to = scll.getScrollY()+C.getDP(40);
                    scll.post(()-> ObjectAnimator.ofInt(scll, "scrollY", scll.getScrollY(), to).setDuration(500).start());
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        },1000);
    }

    boolean isMoveBottom = false;

    public void getData() {
        // Empty filters are left out of the query; for example, country TW, page 1 and type1 x
        // give "/a/campaigns?c=TW&p=1&t1=x" after the base.
        String url = context.getString(R.string.config_campaign_base)+"/a/campaigns?c="+country+"&p="+page;
        if(idCompany.length()>0) url+="&idC="+idCompany;
        if(type1.length()>0) url+="&t1="+type1;
        if(type2.length()>0) url+="&t2="+type2;
        if(area.length()>0) url+="&a="+area;

        final List<ItemCampaignRecommend> shown = listRecommends;
        Ion.with(context).load("POST",url)
                .noCache()
                .asString().withResponse().setCallback((Exception e, Response<String> result) -> {
            if (shown!=listRecommends) return; // reloaded meanwhile: an answer for the old list
            // A null result or any status other than 200 is treated as a failed page.
            if (result == null || result.getHeaders().code()!=200){
                loadFailed();
                return;
            }
            setData(result.getResult(), true);
        });
    }

    // a page that did not load: the read-more button in place of the spinner, to try again
    private void loadFailed(){
        // The spinner is removed from whichever parent holds it, and the read-more bar returns as
        // a retry button.
        removeView(rlAiv);
        rlMore.removeView(rlAiv);
        if(rlMore.getParent()==null)addView(rlMore,-1,C.getDP(40));
    }

    private void addItem(final int i, ItemCampaignRecommend recommend){
        LinearLayout ll = UI.getHorizontalLayout(context,new int[]{20,10,20,10});
        ll.setBackgroundColor(Color.WHITE);
        ll.setGravity(Gravity.START);
        int rw = C.getDP(90);
        // This uses integer division: an rw of 270 px gives 27 × 8 = 216 px, about four fifths of
        // the width.
        int rh = rw/10*8;

        RelativeLayoutRemoveFix rl = new RelativeLayoutRemoveFix(context);
        ShadowImageView emptyRect = new ShadowImageView(context);
        emptyRect.setImageResource(R.drawable.empty);
        rl.addView(emptyRect,UI.MPMP);

        // The image folder is the part of sdate before its first '-', followed by the country
        // stored in preferences (default TW). This local country hides the field of the same name.
        String folderName = recommend.sdate == null ? "" : recommend.sdate.split("-")[0]; // no start date: no image folder
        String country = C.SP(context).getString("COUNTRY","TW");

        String link =folderName+country+"/";

        String url = context.getString(R.string.config_campaign_base)+"/static/img/"+link+recommend.id+".jpg";
        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageResource(R.drawable.temp_post_file);
        ImageLoader.getInstance().displayImage(url,iv);
        rl.addView(iv, UI.getMarginsParamsR(-1,-1,8,0,8,6));

        LinearLayout llName = UI.getHorizontalLayout(context,Color.BLACK);
        llName.setAlpha(0.8f);
        TextView tvName = UI.getTextView(context,recommend.cName,12,Color.WHITE,Gravity.CENTER);
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        llName.addView(tvName,UI.MPMP);
        rl.addView(llName, UI.getMarginsParamsR(rw-16,C.getDP(20),8,rh-C.getDP(20),8,4));
        ll.addView(rl,UI.getParams(rw,rh));

        LinearLayout llMsg = UI.getVerticalLayout(context,new int[]{5,5,10,10});
        TextView tvTitle = UI.getTextView(context,recommend.title,country.equals("JP")?14:18,Color.BLACK,Gravity.START | Gravity.CENTER_VERTICAL,new int[]{10,0,10,10});
        llMsg.addView(tvTitle,UI.MPWC);

        TextView tvDeals = UI.getTextView(context,recommend.deals,12,HColor.green,Gravity.START,new int[]{10,0,10,0});
        llMsg.addView(tvDeals,UI.MPWC);

        ll.addView(llMsg,UI.MPWC);

        // The tag is the item's index in listRecommends, which clickItem reads back.
        ll.setTag(i);
        ll.setOnClickListener(clickItem);
        addView(ll,UI.MPWC);

        addView(UI.getShadow(context),UI.getMarginsParams(-1,10,0,0,0,10));
    }

    private OnClickListener clickItem = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ItemCampaignRecommend ir = listRecommends.get((int) v.getTag());

            // Items with any missing field are reported through FireBase.selectContent and not
            // opened.
            if(ir.title==null||ir.deals==null||ir.cName==null||ir.sdate==null||ir.id==null) {
                Log.e("MM","onCreate data error");
                FireBase.selectContent(context,"CampaignTW Err",ir.id+" data null");
                return;
            }
            Intent it = new Intent(context, CampaignActivity.class);
            it.putExtra("title",ir.title);
            it.putExtra("deals",ir.deals);
            it.putExtra("cName",ir.cName);
            it.putExtra("sdate",ir.sdate);
            it.putExtra("id",""+ir.id);
            C.checkInterstitialReadyAndShow(context,it,ad);
            FireBase.selectContent(context,"Campaign",ir.title);
        }
    };
}
