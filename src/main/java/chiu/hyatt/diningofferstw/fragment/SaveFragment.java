/*
 * Lists the saved coupons kept in a content provider as a column of image cards, each with remove
 * and share buttons, an optional activity button and a store icon. Loading has two phases: run(),
 * on a worker thread started by updateData or after a removal, fills listSave through initData. It
 * then posts to HandlerData, which rebuilds every card in initUI on the looper captured in
 * onViewCreated. Views find their entry through tags holding the index into listSave. listIV
 * tracks the image views, so updateUI can load or drop each image file as it scrolls in or out of
 * view.
 */
package chiu.hyatt.diningofferstw.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.WebActivity;
import chiu.hyatt.diningofferstw.ZoomActivity;
import chiu.hyatt.diningofferstw.data.HProvider;
import chiu.hyatt.diningofferstw.item.ItemData;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.UI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements Runnable so a plain Thread can do the provider query in run() while every view change
 * stays on the handler's looper.
 */
public class SaveFragment extends Fragment implements Runnable {

    /**
     * Base name of the JPEG that share writes the displayed bitmap to, before it is copied into
     * the cache directory; each share overwrites the same file.
     */
    private static final String TEMP_SHARE_FILE = "temp_share_file";
    /**
     * Set in onAttach and cleared in onDetach; initData and setNoDataMsg check for null, but the
     * click handlers and setImageView assume the fragment is attached.
     */
    private Context context;
    private LinearLayout ll_main;
    private LinearLayout ll_msg;
    /**
     * Replaced as a whole by initData; card tags are indices into it, so its order must stay fixed
     * until initUI rebuilds the cards.
     */
    private List<ItemData> listSave;
    private ScrollView sv;
    /**
     * Last scroll offset seen by updateUI; setImageView compares against it to decide whether a
     * new card loads its image at once.
     */
    private int scrollY = 0;
    /**
     * Image views in creation order, which is the reverse of listSave; cleared on every rebuild
     * and shrunk by one on each removal.
     */
    private List<ImageView> listIV;
    /**
     * Created in onViewCreated; if updateData runs before that, run() loads the data but posts
     * nothing, so no cards appear.
     */
    private HandlerData handlerData;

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_save, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs on the UI thread, so this binds the handler to the main looper, where
        // initUI may touch views.
        handlerData = new HandlerData(Looper.myLooper());
        listIV = new ArrayList<>();
        if (getView() == null) return;
        ll_main = getView().findViewById(R.id.ll_main);
        ll_msg = getView().findViewById(R.id.ll_msg);
        sv = getView().findViewById(R.id.sv_main);
        // Each scroll change re-checks visibility of every card; nothing happens until the first
        // load has assigned listSave.
        sv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (listSave == null) return;
                updateUI();
            }
        });
    }

    /**
     * Records the scroll offset, then tests each card's top (ll.getY) and its image height against
     * the window [scrollY, scrollY + sv height]. Example: scrollY 1000, viewport 800, top 1500,
     * image 600: the top lies inside and the bottom (2100) below, so the third case matches and
     * the file is loaded. A top of 2000 is past 1800, matches no case, and the image is cleared.
     */
    private void updateUI() {
        scrollY = sv.getScrollY();
        for (int i = 0; i < listIV.size(); i++) {
            ImageView iv = listIV.get(i);
            //the image's tag is its index in listSave (the list may be reloading meanwhile)
            if ((int) iv.getTag() >= listSave.size()) continue;
            ItemData data = listSave.get((int) iv.getTag());
            // Climbs image view, then its RelativeLayout, to the card LinearLayout, whose Y is its
            // offset inside ll_main and so comparable with the scroll offset.
            View ll = (View) iv.getParent().getParent();

            //check whether the item overlaps the visible area of sv
            if (((ll.getY() >= scrollY) && ((ll.getY() + iv.getHeight()) <= (scrollY + sv.getHeight())))//ll is inside sv
                    || ((ll.getY() <= scrollY) && ((ll.getY() + iv.getHeight()) <= (scrollY + sv.getHeight())) && ((ll.getY() + iv.getHeight()) > scrollY))//ll bottom is inside sv
                    || ((ll.getY() >= scrollY) && ((ll.getY() + iv.getHeight()) >= (scrollY + sv.getHeight())) && (ll.getY() < (scrollY + sv.getHeight())))//ll top is inside sv
                    || ((ll.getY() <= scrollY) && ((ll.getY() + iv.getHeight()) >= (scrollY + sv.getHeight())))//sv is inside ll(big ll)
            ) {
                // Loads only into an empty view, so repeated scroll events inside the viewport
                // don't re-read the file.
                if (iv.getDrawable() == null) {
                    final File imageFile = C.getOutputMediaFile(data.sid + data.fileName, context);
                    if (imageFile != null && imageFile.exists()) {
                        iv.setImageURI(Uri.parse("file://" + imageFile.getAbsolutePath()));
                    }
                }
            } else {
                // Dropping the drawable off-screen frees the bitmap; share returns early on a null
                // drawable, so it works only for a card currently shown.
                iv.setImageDrawable(null);
            }
        }
    }

    /**
     * Opens ZoomActivity for the tapped image. It passes the saved file name when that file
     * exists, otherwise JPEG bytes (quality 85) from the displayed bitmap. Any failure, including
     * a missing bitmap, is caught and only printed.
     */
    private View.OnClickListener ivClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                FireBase.selectContent(context, "Image", "save image zoom");
                System.gc();
                Intent intent = new Intent();
                intent.setClass(context, ZoomActivity.class);
                ItemData data = listSave.get((int) v.getTag());
                File imageFile = C.getOutputMediaFile(data.sid + data.fileName, context);
                if (imageFile == null || !imageFile.exists()) {
                    Log.e("MM", "save 這邊因該不會跑到");
                    // This branch relies on the view holding a BitmapDrawable at tap time;
                    // otherwise the cast fails and the outer catch ends the click.
                    Bitmap bm = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                    bm = Bitmap.createBitmap(bm);
                    bm = bm.copy(Bitmap.Config.ARGB_4444, true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    intent.putExtra("byteArray", baos.toByteArray());
                    intent.putExtra("url", data.storeUrl + data.fileName);
                } else {
                    // The file branch sends type "0" with the name; the byte branch sends no type,
                    // so ZoomActivity tells the two apart by these extras.
                    intent.putExtra("type", "0");
                    intent.putExtra("fileName", data.sid + data.fileName);
                    intent.putExtra("url", data.storeUrl + data.fileName);
                }
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Removes one saved coupon everywhere it lives: the list entry, its image view in listIV, the
     * provider row, the image file and the card. It then reloads when cards remain, because every
     * later index has shifted and the remaining tags would point at the wrong entries.
     */
    private View.OnClickListener btnRemoveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            // Guards against a stale tag left by an earlier removal whose reload has not finished
            // yet.
            if (position >= listSave.size()) return;
            try {
                ItemData data = listSave.get(position);
                //利用 index 刪除
                if (listSave.get(position) != null) {
                    listSave.remove(position);
                }
                //listIV runs in reverse order of listSave: remove this row's image view
                listIV.remove(((RelativeLayout) ((LinearLayout) v.getParent().getParent()).getChildAt(0)).getChildAt(0));

                //firebase
                FireBase.selectContent(context, "ButtonRemove", "store remove coupon " + data.storeTitle);

                // Matches on sid, sDate, eDate and fileName, each quoted through sqlValue, so any
                // other rows with the same four values are deleted too.
                context.getContentResolver().delete(HProvider.CONTENT_SAVE_URI, "sid=" + sqlValue(data.sid) + " AND sDate=" + sqlValue(data.sDate) + " AND eDate=" + sqlValue(data.eDate) + " AND fileName=" + sqlValue(data.fileName), null);
                // The image file is keyed by sid plus fileName, the same name setImageView reads.
                C.deleteImage(data.sid + data.fileName, context);

                LinearLayout ll = (LinearLayout) v.getParent().getParent();
                ll_main.removeView(ll);
                if (ll_main.getChildCount() == 0) {
                    setNoDataMsg();
                } else {
                    // A full reload, rather than re-tagging views in place, runs initData again
                    // off the UI thread and rebuilds every card with fresh indices.
                    new Thread(SaveFragment.this).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shares the card's displayed bitmap with the store title, app name and store link through the
     * system chooser. Any exception is printed and the click ends.
     */
    private View.OnClickListener btnShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int position = (int) v.getTag();
                if (position >= listSave.size()) {
                    // On a stale index only the list size and tag are sent to analytics, for
                    // example "list S2N3".
                    FireBase.selectContent(context, "ButtonShare", "list S" + listSave.size() + "N" + v.getTag());
                    return;
                }
                ItemData data = listSave.get((int) v.getTag());
                FireBase.selectContent(context, "ButtonShare", "store share coupon " + data.storeTitle);
                LinearLayout llItem = (LinearLayout) v.getParent().getParent();
                RelativeLayout rl_v = (RelativeLayout) llItem.getChildAt(0);
                ImageView imageView = (ImageView) rl_v.getChildAt(0);
                Drawable drawable = imageView.getDrawable();
                // The drawable is null whenever updateUI has cleared this card off-screen, and
                // then sharing silently does nothing.
                if (drawable == null) return;
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                // The bitmap is stored through C, then copied to cache/share_file.jpg under the
                // cache directory so FileProvider can hand out a content Uri for it.
                C.storeImage(bitmap, TEMP_SHARE_FILE + ".jpg", context);
                File imageFile = C.getOutputMediaFile(TEMP_SHARE_FILE + ".jpg", context);
                if (imageFile == null || !imageFile.exists()) return;
                //copy into the cache dir so it can be shared through FileProvider
                File tempFile = new File(context.getCacheDir(), "cache/share_file.jpg");
                C.createParentDirectories(tempFile);
                C.copyFile(imageFile, tempFile);
                // The authority passed is the app's package name.
                Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName(), tempFile);
                context.grantUriPermission(context.getPackageName(), imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Titles use "ˍ" in place of spaces, so it is turned back into spaces for the
                // message text.
                String msgTitle = data.storeTitle.replace("ˍ", " ") + " - " + Lang.getString(context, R.string.app_name) + "\n";
                String msgContent = Lang.getString(context, R.string.msg_share_app)
                        + " " + data.storeTitle.replace("ˍ", " ") + "\n"
                        + Lang.getString(context, R.string.app_name) + "\n"
                        + "http://play.google.com/store/apps/details?id=" + context.getString(R.string.config_app_id) + "\n"
                        + Lang.getString(context, R.string.msg_share_app_content);

                String shareTitle = Lang.getString(context, R.string.button_share)
                        + " - " + Lang.getString(context, R.string.app_name);

                Intent intent = new Intent(Intent.ACTION_SEND);
                // NEW_TASK lets the chooser start from this fragment's context whatever kind of
                // context it is.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("image/jpeg");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
                intent.putExtra(Intent.EXTRA_TEXT, msgContent);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);

                //grant the uri to every app that can receive the share
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // Each app that can handle the send intent gets read and write access to the Uri,
                // besides the flags carried on the intent itself.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                startActivity(Intent.createChooser(intent, shareTitle));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the activity link. A URL holding "???p" after its first character has the marker
     * removed and goes to an external viewer, for example "abc???p" becomes "abc". Any other URL
     * opens in WebActivity with a title, left alignment and link mode.
     */
    private View.OnClickListener btnActivityClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            ItemData data = listSave.get((int) v.getTag());
            if (data.activityUrl.indexOf("???p") > 0) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(data.activityUrl.replace("???p", "")));
                startActivity(viewIntent);
            } else {
                bundle.putString("title", data.storeTitle.replace("ˍ", " ") + " " + Lang.getString(context, R.string.button_activity));
                bundle.putString("url", data.activityUrl);
                bundle.putBoolean("alignLeft", true);
                bundle.putBoolean("isLink", true);
                Intent intent = new Intent();
                intent.setClass(context, WebActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    /**
     * Each call starts a new thread; overlapping calls each assign listSave and post their own
     * rebuild.
     */
    public void updateData() {
        new Thread(this).start();
    }

    /**
     * Reads every saved row into a new list; cursor positions 0 to 7 follow the columns array,
     * which is also the ItemData constructor's argument order.
     */
    private void initData() {
        List<ItemData> list = new ArrayList<>(); // filled here, off the UI thread, and handed over whole
        // When detached, an empty list is published so the rebuild shows the no-data message.
        if (context == null || context.getContentResolver() == null) {
            listSave = list;
            return;
        }
        String[] columns = {"sid", "storeTitle", "storeUrl", "sDate", "eDate", "content", "fileName", "activityUrl"};

        Cursor cursor = context.getContentResolver().query(HProvider.CONTENT_SAVE_URI, columns, null, null, null);
        // The count check and moveToFirst together skip the loop for an empty or null cursor.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                list.add(new ItemData(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7)));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        listSave = list;
    }

    /**
     * Rebuilds all cards from listSave, walking backwards so the last row comes first on screen.
     * Expired entries, and entries whose image file is gone, lose their provider row but stay in
     * listSave. The indices of the remaining entries therefore still match their tags.
     */
    private void initUI() {
        ll_main.removeAllViews();
        listIV.clear();
        if (listSave == null || listSave.size() <= 0) {
            setNoDataMsg();
        } else {
            for (int i = listSave.size() - 1; i >= 0; i--) {
                ItemData data = listSave.get(i);
                //check 是否過期
                String nowDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + " 00:00:00";
                // The entry is deleted when compareToDay gives -1 for today against sDate or for
                // eDate against today.
                if (C.compareToDay(nowDate, data.sDate) == -1 || C.compareToDay(data.eDate, nowDate) == -1) {
                    try {
                        context.getContentResolver().delete(HProvider.CONTENT_SAVE_URI,
                                "sid=" + sqlValue(data.sid)
                                        + " AND sDate=" + sqlValue(data.sDate)
                                        + " AND eDate=" + sqlValue(data.eDate)
                                        + " AND storeTitle=" + sqlValue(data.storeTitle)
                                        + " AND fileName=" + sqlValue(data.fileName), null);
                        // The image file goes with the row, keyed the same way as in the remove
                        // button.
                        C.deleteImage(data.sid + data.fileName, context);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Entries with an empty fileName get no card but keep their provider row.
                    if (!data.fileName.equals(""))
                        setImageView(i);
                }
            }
        }
    }

    /**
     * Builds one card: the image with a zoom badge, then a row of remove, share and optional
     * activity buttons with dividers, then a shadow strip. The store icon is appended after the
     * first layout pass.
     */
    private void setImageView(int index) {
        // Clears any no-data message, since at least one entry is being shown.
        ll_msg.removeAllViews();
        final ItemData item = listSave.get(index);
        final File imageFile = C.getOutputMediaFile(item.sid + item.fileName, context);
        // A row whose image file is missing is deleted and gets no card.
        if (imageFile == null || !imageFile.exists()) {//remove data
            context.getContentResolver().delete(HProvider.CONTENT_SAVE_URI,
                    "sid=" + sqlValue(item.sid)
                            + " AND sDate=" + sqlValue(item.sDate)
                            + " AND eDate=" + sqlValue(item.eDate)
                            + " AND storeTitle=" + sqlValue(item.storeTitle)
                            + " AND fileName=" + sqlValue(item.fileName), null);
            return;
        }
        // The full bitmap is decoded only to read its height and is recycled at once; the view
        // later loads the file by URI.
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        if (bitmap == null) return;
        // The pixel height, capped at 4095, becomes the card's fixed image height; for example
        // 5000 becomes 4095 and 1200 stays 1200.
        final int imgHeight = bitmap.getHeight() > 4095 ? 4095 : bitmap.getHeight();
        bitmap.recycle();

        ImageView imageView = new ImageView(context);
        // The tag is the index into listSave that updateUI and the click handlers read back.
        imageView.setTag(index);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(ivClick);
        listIV.add(imageView);

        // Loads at once only while the content laid out so far is shorter than the bottom of the
        // viewport, e.g. 900 < 0 + 1200; cards further down wait for updateUI.
        if (ll_main.getHeight() < scrollY + sv.getHeight()) {
            imageView.setImageURI(Uri.parse("file://" + imageFile.getAbsolutePath()));
        }
        RelativeLayout rl_img = new RelativeLayout(context);
        rl_img.addView(imageView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgHeight));

        LinearLayout llItem = new LinearLayout(context);
        llItem.setOrientation(LinearLayout.VERTICAL);
        llItem.addView(rl_img, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgHeight));

        ImageView ivZoom = UI.getImageView(context, R.drawable.ic_aspect_ratio_white_24dp);
        rl_img.addView(ivZoom);
        // The icon was added without params, so the RelativeLayout gave it its own default params
        // and the cast holds.
        RelativeLayout.LayoutParams zoomLP = (RelativeLayout.LayoutParams) ivZoom.getLayoutParams();
        zoomLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        zoomLP.setMargins(0, C.getDP(10), C.getDP(10), 0);
        ivZoom.setLayoutParams(zoomLP);

        LinearLayout ll_btn = new LinearLayout(context);
        ll_btn.setOrientation(LinearLayout.HORIZONTAL);

        // Remove, divider, share: each button takes weight 0.5, so two or three buttons split the
        // width evenly.
        final Button btnRemove = getButton(Lang.getString(context, R.string.button_remove), "#ffffff", "#007bff", context);
        btnRemove.setOnClickListener(btnRemoveClick);
        btnRemove.setTag(index);
        ll_btn.addView(btnRemove, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
        setBtnBorder(ll_btn);

        Button btnShare = getButton(Lang.getString(context, R.string.button_share), "#007bff", "#ffffff", context);
        btnShare.setTag(index);
        btnShare.setOnClickListener(btnShareClick);
        ll_btn.addView(btnShare, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));

        //check 無 activity url
        if (listSave.get(index).activityUrl.length() > 0) {
            // With a third button all three texts shrink to 14sp to fit.
            setBtnBorder(ll_btn);
            Button button = getButton(Lang.getString(context, R.string.button_activity), "#007bff", "#ffffff", context);
            button.setTag(index);
            button.setOnClickListener(btnActivityClick);
            ll_btn.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
            btnRemove.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            btnShare.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        llItem.addView(ll_btn, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View view = new View(context);
        view.setBackgroundResource(R.drawable.shadow_border);
        // A 10-pixel shadow strip closes each card.
        llItem.addView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));

        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Cards are separated by a 15-pixel bottom margin.
        parentParams.setMargins(0, 0, 0, 15);
        ll_main.addView(llItem, parentParams);

        // Waits for the first layout so the button height is known, then adds a square icon of
        // that size; the listener removes itself so it runs only once.
        ll_btn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //更新才能取得正確長度
                final int btnSize = btnRemove.getHeight();
                ll_btn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Adds the divider between the buttons and the icon.
                setBtnBorder(ll_btn);
                try {
                    // A numeric sid above 3000 takes its icon from the file sid + "icon.jpg". A
                    // non-numeric sid throws NumberFormatException, which is logged, and the code
                    // falls through to the built-in store list below.
                    if (Integer.valueOf(item.sid) > 3000) {
                        ImageView iv = new ImageView(context);
                        iv.setBackgroundColor(Color.WHITE);
                        final File iconFile = C.getOutputMediaFile(item.sid + "icon.jpg", context);
                        if (iconFile != null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                            // If the file can't be decoded the bitmap is null, and a blank white
                            // square is still added.
                            final Bitmap bitmapIcon = BitmapFactory.decodeFile(iconFile.getPath(), options);
                            iv.setImageBitmap(bitmapIcon);
                            ll_btn.addView(iv, new LinearLayout.LayoutParams(btnSize, btnSize));
                            return;
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.e("MM", "NumberFormatException:" + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Uses the drawable of the first store with a matching sid; without a match no
                // icon is added.
                List<ItemStore> data = C.A(context).getStoreData();
                for (int i = 0; i < data.size(); i++) {
                    ItemStore store = data.get(i);
                    if (item.sid.equals(store.sid)) {
                        ImageView iconView = new ImageView(context);
                        iconView.setImageDrawable(C.getDrawable(context, store.drawableId));
                        ll_btn.addView(iconView, new LinearLayout.LayoutParams(btnSize, btnSize));
                        break;
                    }
                }
            }
        });
    }

    // quotes a value for use in a selection clause
    private static String sqlValue(String value) {
        // String.valueOf turns null into "null" first; the escape wraps the text in single quotes
        // and doubles embedded ones, so a'b becomes 'a''b'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Appends a 2-pixel-wide grey vertical divider filling the row's height.
     */
    private void setBtnBorder(LinearLayout ll) {
        View v = new View(context);
        v.setBackgroundColor(Color.parseColor("#d1d3d5"));
        ll.addView(v, new ActionBar.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the no-data label in red, replacing anything already in ll_msg.
     */
    private void setNoDataMsg() {
        ll_msg.removeAllViews();
        if (context == null) return;
        TextView textView = new TextView(context);
        textView.setText(Lang.getString(context, R.string.label_no_data));
        textView.setTextColor(Color.parseColor("#BB1121"));
        ll_msg.addView(textView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds a flat button with a solid background; both colors are hex strings parsed by
     * Color.parseColor.
     */
    private Button getButton(String title, String textColor, String backgroundColor, Context context) {
        Button button = new Button(context);
        button.setText(title);
        button.setTextColor(Color.parseColor(textColor));
        button.setBackgroundColor(Color.parseColor(backgroundColor));
        return button;
    }

    /**
     * Runs on the worker thread: only data loading happens here, and the handler message makes the
     * view rebuild happen on the main looper.
     */
    @Override
    public void run() {
        initData();
        if (handlerData == null) return;
        Message msg = handlerData.obtainMessage(1);
        handlerData.sendMessage(msg);
    }

    /**
     * Receives the "data ready" message; handleMessage ignores the message's what value and always
     * rebuilds.
     */
    class HandlerData extends Handler {

        HandlerData(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            initUI();
            //nudge the scroll position so the scroll listener loads the visible images
            sv.setScrollY(sv.getScrollY() - 1);
            // Moving back by one restores the original offset, so the pair raises scroll events
            // without a visible shift.
            sv.setScrollY(sv.getScrollY() + 1);
        }
    }
}
