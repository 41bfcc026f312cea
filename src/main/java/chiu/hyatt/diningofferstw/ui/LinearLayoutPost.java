/*
 * A vertical list of post rows that fetches pages of posts from the server and appends a row for
 * each. getPost builds the query from page, idu, postType and postArea and sends it with Ion. A
 * 200 answer goes to setPosts, which parses the JSON with Jackson on a new thread. setPostsUI then
 * adds the rows on the UI thread after a one-second delay. The identity of listItemPost acts as a
 * generation marker: reloadWithAreaOrType swaps in a new list, and every callback that captured
 * the old list drops its answer. A row tap opens the edit, view or refusal screen, depending on
 * the post's status.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import chiu.hyatt.diningofferstw.PostActivity;
import chiu.hyatt.diningofferstw.PostEditActivity;
import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.RefuseActivity;
import chiu.hyatt.diningofferstw.item.ItemPost;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.model.HColor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class LinearLayoutPost extends LinearLayout
{
  /**
   * setPosts casts this to Activity to get back onto the UI thread, so it must be an Activity.
   */
  private Context context;
  /**
   * Posts shown so far, in row order; each row's tag is its index here. Callbacks compare their
   * captured list with this field using == to detect a reload.
   */
  public List<ItemPost> listItemPost = new ArrayList<ItemPost>();
  /**
   * Zero-based page sent as p. It rises only when a full page of pageRows items arrives, so a
   * failed or short page is fetched again with the same number.
   */
  public int page = 0;
  /**
   * When above 0 it is sent as the idu filter, and the first page of the answer is also saved to
   * shared preferences.
   */
  public int idu = 0;
  /**
   * Empty means no area filter is sent.
   */
  public String postArea = "";
  /**
   * Empty means no type filter is sent.
   */
  public String postType = "";
  /**
   * An answer with exactly this many items is taken to mean more may follow; a shorter answer ends
   * paging.
   */
  int pageRows = 10;
  /**
   * Spinner holder. It is either a direct child here (first load) or a child of rlMore (read-more
   * load); parent checks elsewhere tell the two cases apart.
   */
  private RelativeLayout rlAiv;
  /**
   * Read-more bar. It is built in initUI but only attached after a full page or after a failure.
   */
  private RelativeLayout rlMore;
  /**
   * Set by a read-more tap so that the next page shown scrolls the enclosing ScrollView down.
   */
  boolean isMoveBottom = false;

  public LinearLayoutPost(Context context)
  {
    super(context);
    this.context = context;
    ad = new AD(context);
    setOrientation(LinearLayout.VERTICAL);
    // The constructor only builds views; nothing loads until getPost or reloadWithAreaOrType is
    // called.
    initUI();
  }

  /**
   * The spinner is attached at once for the first load; the read-more bar is prepared but left
   * detached.
   */
  public void initUI()
  {
    this.setBackgroundColor(Color.parseColor("#f1f2f3"));
    rlAiv = new RelativeLayout(context);
    rlAiv.setBackgroundColor(Color.parseColor("#f1f2f3"));
    AVLoadingIndicatorView aiv = new AVLoadingIndicatorView(context);
    aiv.setIndicatorColor(HColor.primary);
    rlAiv.addView(aiv, C.getSP(40), C.getSP(40));
    UI.centerInRL(aiv);
    this.addView(rlAiv, UI.MPMP);

    rlMore = new RelativeLayout(context);
    rlMore.setBackgroundColor(Color.parseColor("#f1f2f3"));
    TextView tvMore = UI.getTextView(context, "讀取更多", 18, Color.BLACK, Gravity.CENTER,
            new int[]{0, C.getDP(7), 0, C.getDP(7)}, Color.WHITE);
    tvMore.setOnClickListener(v ->
    {
      isMoveBottom = true;
      // The spinner is moved into the read-more bar only when it has no parent. A view can have
      // just one parent, and adding an attached view throws IllegalStateException.
      if(rlAiv != null && rlAiv.getParent() == null) rlMore.addView(rlAiv, UI.MPMP);
      getPost();
    });
    rlMore.addView(tvMore, LayoutParams.MATCH_PARENT, C.getSP(40));
  }

  // ----- Ads -----
  private AD ad;
  public void initInterstitial()
  {
    // Does nothing when C.checkShowAds reports that ads are off.
    if(!C.checkShowAds(context)) return;

    ad.initInterstitial();
  }

  /**
   * Restarts from page 0 with the current area and type filters. Replacing listItemPost makes any
   * answer still in flight for the old list be ignored.
   */
  public void reloadWithAreaOrType()
  {
    page = 0;
    removeAllViews();
    if(rlAiv != null && rlAiv.getParent() == null) addView(rlAiv, UI.MPMP);
    listItemPost = new ArrayList<>();
    getPost();
  }

  public void setPosts(String result)
  {
    final List<ItemPost> list = listItemPost; // the list these posts belong to; a reload starts a new one
    new Thread(() ->
    {
      try
      {
        // Any failure, whether in parsing or in the Activity cast, lands in the catch. The catch
        // reports a failure only if no reload has happened meanwhile.
        final List<ItemPost> items = new ObjectMapper().readValue(result, new TypeReference<List<ItemPost>>(){});
        ((Activity) context).runOnUiThread(() -> setPostsUI(list, items));
      }
      catch(Exception e)
      {
        e.printStackTrace();
        ((Activity) context).runOnUiThread(() -> { if(list == listItemPost) loadFailed(); });
      }
    }).start();
  }

  /**
   * Runs on the UI thread and applies one parsed page to the list it was fetched for.
   */
  private void setPostsUI(final List<ItemPost> list, final List<ItemPost> items)
  {
    // show the new posts after a short delay
    new Handler().postDelayed(() ->
    {
      if(list != listItemPost) return; // reloaded meanwhile: these posts are of the old list
      // nothing loaded yet
      if(listItemPost.size() == 0)
      {
        // First page: removeAllViews clears the spinner before any rows are added.
        page = 0;
        removeAllViews();
        // nothing found
        if(items.size() == 0)
        {
          // An empty first page shows only this text. The method returns with page at 0 and no
          // read-more bar.
          addView(UI.getTextView(context, "查無資料", 18, Color.BLACK, Gravity.CENTER,
                  new int[]{ 0, C.getDP(10), 0, C.getDP(10) }), UI.MPMP);
          return;
        }
      }

      // After a read-more tap the spinner sits inside rlMore. Both are taken out so that new rows
      // follow the old ones and the bar can be re-added last.
      if(rlAiv != null && rlAiv.getParent() == rlMore)
      {
        rlMore.removeView(rlAiv);
        removeView(rlMore);
      }

      // Only the new indices get rows. For example, with 10 shown and 10 received, addItem runs
      // for 10 through 19, and those indices become the row tags.
      int beforeSize = listItemPost.size();
      listItemPost.addAll(items);
      for(int i = beforeSize; i < listItemPost.size(); i++) addItem(i, listItemPost.get(i));

      // With pageRows 10, an answer of 10 moves page to the next number and shows read-more. An
      // answer of 7 leaves page unchanged and adds no bar.
      if(items.size() == pageRows)
      {
        page++;
        if(rlMore.getParent() == null) addView(rlMore, LayoutParams.MATCH_PARENT, C.getSP(40));
      }

      try
      {
        if(isMoveBottom)
        {
          isMoveBottom = false;
          // Expects this view to sit two levels below a ScrollView. A null parent or a failed cast
          // is caught below, and then no scroll happens.
          ScrollView sv = (ScrollView) getParent().getParent();
          // The target is fixed before posting: 40dp past the scroll position at this moment.
          final int goToY = sv.getScrollY() + C.getDP(40);
          // Posting defers the animation to a later UI message, after the views just added.
          sv.post(() ->
          {
            ObjectAnimator animator = ObjectAnimator.ofInt(sv, "scrollY",  sv.getScrollY(), goToY );
            animator.setDuration(500);
            animator.start();
          });
        }
      }
      catch(Exception e) { e.printStackTrace(); }
    }, 1000);
  }

  public void getPost()
  {
    // For example, page 1 with idu 5 and empty type and area gives base + "/a/posts?p=1&idu=5";
    // values are appended as they are.
    String url = context.getString(R.string.config_post_base) + "/a/posts?p=" + page;
    if(idu > 0) url += "&idu=" + idu;
    if(postType.length() > 0) url += "&t=" + postType;
    if(postArea.length() > 0) url += "&a=" + postArea;
    // Captured so that the callback can tell whether a reload replaced the list meanwhile.
    final List<ItemPost> list = listItemPost;
    Ion.with(context).load("POST", url).noCache().asString().withResponse().setCallback((Exception e, Response<String> result) ->
    {
      if(list != listItemPost) return; // reloaded meanwhile: an answer for the old list
      // result is null when the request itself failed. That case, and any code other than 200,
      // shows the retry bar.
      if(result != null && result.getHeaders().code() == 200)
      {
        // Only the first page of a user-filtered list is saved, under DATA_POSTS_MY.
        if(idu > 0 && page == 0) C.SP(context).edit().putString("DATA_POSTS_MY", result.getResult()).apply();
        setPosts(result.getResult());
      }
      else loadFailed();
    });
  }

  // a page that did not load: the read-more button in place of the spinner, to try again
  private void loadFailed()
  {
    // The spinner is removed from whichever parent holds it; removeView on a view that is not a
    // child changes nothing.
    removeView(rlAiv);
    rlMore.removeView(rlAiv);
    // Tapping the bar refetches the same page, since page was not advanced.
    if(rlMore.getParent() == null) addView(rlMore, LayoutParams.MATCH_PARENT, C.getSP(40));
  }

  /**
   * One listener shared by every row; it reads the row's index from the view tag.
   */
  private OnClickListener clickItem = new OnClickListener()
  {
    public void onClick(View v)
    {
      final int index = (int) v.getTag();
      // An index past the current list is logged and ignored.
      if(index >= listItemPost.size())
      {
        Log.e("MM", "LLP index >= listItemPost.size() = " + listItemPost.size());
        return;
      }

      final ItemPost post = listItemPost.get(index);
      if(post.status == 0) // 審核模式 編輯
      {
        // The post goes as JSON under "post". If serialization fails, the screen still opens
        // without it.
        Intent i = new Intent(context, PostEditActivity.class);
        try { i.putExtra("post", new ObjectMapper().writeValueAsString(post)); }
        catch(JsonProcessingException e) { e.printStackTrace(); }
        context.startActivity(i);
      }
      else if(post.status == 1) // 一般模式
      {
        FireBase.selectContent(context, "Post", "visit " + post.title);
        final Intent i = new Intent(context, PostActivity.class);
        try { i.putExtra("post", new ObjectMapper().writeValueAsString(post)); }
        catch(JsonProcessingException e) { e.printStackTrace(); }
        // An interstitial is offered through C.checkInterstitialReadyAndShow only when the post's
        // author is not the current user; the user's own posts open directly.
        if(post.idu != ((GlobalVar) context.getApplicationContext()).USER_ID) C.checkInterstitialReadyAndShow(context, i, ad);
        else context.startActivity(i);
      }
      else if(post.status == 7)
      {
        Intent intent = new Intent(context, RefuseActivity.class);
        // The refusal screen gets only the post id, under "idp". Statuses other than 0, 1 and 7 do
        // nothing on tap.
        intent.putExtra("idp", listItemPost.get(((int) v.getTag())).id);
        context.startActivity(intent);
        FireBase.selectContent(context, "Post", "refuse " + post.title);
      }
    }
  };

  /**
   * Builds one row: a 90dp thumbnail with an area badge, the title, two lines of description and a
   * status line. It then appends the row and a shadow separator, so each post adds two children.
   */
  private void addItem(final int i, final ItemPost itemPost)
  {
    LinearLayout ll = UI.getHorizontalLayout(context, new int[] {15, 15, 15, 0}, Color.WHITE);
    ll.setGravity(Gravity.START);

    RelativeLayoutRemoveFix layoutFix = new RelativeLayoutRemoveFix(context);
    ShadowImageView siv = new ShadowImageView(context);
    siv.setImageResource(R.drawable.empty);
    layoutFix.addView(siv, UI.MPMP);
    String postPictureDir = C.getImageDirName(itemPost.id) + "/";
    // URL built from the base, /static/img/, the directory from C.getImageDirName(id), the id,
    // C.MD5("1") and the suffix s.jpg.
    String postPictureUrl = context.getString(R.string.config_post_base) + "/static/img/" + postPictureDir + itemPost.id + C.MD5("1") + "s.jpg";
    ImageView iv = new ImageView(context);
    iv.setTag(i);
    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // The placeholder stays until ImageLoader puts in the downloaded picture.
    iv.setImageResource(R.drawable.temp_post_file);
    ImageLoader.getInstance().displayImage(postPictureUrl, iv);

    layoutFix.addView(iv, UI.getMarginsParamsR(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 8, 2, 8, 6));

    // Area
    LinearLayout llArea = UI.getHorizontalLayout(context, Color.BLACK);
    llArea.setAlpha(0.8f);
    TextView tvArea = UI.getTextView(context, itemPost.area, 12, Color.WHITE, Gravity.CENTER);
    tvArea.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    llArea.addView(tvArea, UI.MPMP);
    final int areaWidth = C.getDP(90) / 2;
    // The badge is half the thumbnail's width and one fifth of its height. If C.getDP(90) is 180,
    // the badge is 90 by 36 and the offsets passed are 82 and 142.
    final int areaHeight = C.getDP(90) / 5;
    layoutFix.addView(llArea, UI.getMarginsParamsR(areaWidth, areaHeight, areaWidth - 8, areaHeight * 4 - 2, 8, 6));
    ll.addView(layoutFix, UI.getParams(C.getDP(90), C.getDP(90)));

    LinearLayout llContent = UI.getVerticalLayout(context, new int[] { 5, 5, 10, 10 });
    TextView tvTitle = UI.getTextView(context, itemPost.title, 18, Color.BLACK, Gravity.START | Gravity.CENTER_VERTICAL, new int[]{ 10, 0, 10, 10 });
    tvTitle.setMaxLines(1);
    llContent.addView(tvTitle, UI.MPWC);
    TextView tvDescription = UI.getTextView(context, itemPost.content, 12, Color.parseColor("#333333"), Gravity.START, new int[]{ 10, 0, 10, 0 });
    tvDescription.setMaxLines(2);
    llContent.addView(tvDescription, UI.getParams(ViewGroup.LayoutParams.MATCH_PARENT, C.getDP(40)));
    // Status 1 shows views and replies; 0 shows the pending text; 7 shows the refusal text in red.
    // Any other status gets no status line.
    if(itemPost.status == 1) llContent.addView(UI.getTextView(context, itemPost.views + " 觀看 " + itemPost.replies + " 留言",
            12, Color.GRAY, Gravity.END | Gravity.CENTER_VERTICAL, new int[]{ 10, 0, 10, 0 }), UI.MPWC);
    else if(itemPost.status == 0) llContent.addView(UI.getTextView(context, "等待審核", 12, Color.GRAY, Gravity.END | Gravity.CENTER_VERTICAL, new int[]{ 10, 0, 10, 0 }), UI.MPWC);
    else if(itemPost.status == 7) llContent.addView(UI.getTextView(context, "拒絕投稿", 12, Color.RED, Gravity.END | Gravity.CENTER_VERTICAL, new int[]{ 10, 0, 10, 0 }), UI.MPWC);
    // Weight 1 lets the text column take the width left beside the thumbnail.
    ll.addView(llContent, UI.getAutoWidthParams(LayoutParams.WRAP_CONTENT, 1));

    // clickItem reads this index to find the post in listItemPost.
    ll.setTag(i);
    ll.setOnClickListener(clickItem);
    addView(ll, UI.MPWC);
    addView(UI.getShadow(context), UI.getMarginsParams(LayoutParams.MATCH_PARENT, 10, 0, 0, 0, 10));
  }


}
