/*
 * Loads a store entry's icon on a background thread and, on the UI thread, shows it in the cell's
 * ImageView and may add a badge view to the cell's RelativeLayout. doInBackground updates the
 * item's chkNew and change flags, then calls getBitmap. getBitmap prefers the file for sid +
 * "icon.png" and falls back to the drawableId resource passed through
 * LoadAdsIconTaskByIon.getRoundedCornerImage. Nothing is cached on the item.
 */
package chiu.hyatt.diningofferstw.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.ui.UI;

import java.io.File;

public class ThumbnailTask4 extends AsyncTask<String, Void, Bitmap> {
    private RelativeLayout rl;
    private int position;
    private ImageView iv;
    private Context context;
    private ItemStore item;

    //AsyncTask => doInBackground => onPostExecute
    public ThumbnailTask4(ItemStore is, int position, ImageView iv, RelativeLayout rl, Context c) {
        this.item = is;
        this.position = position;
        this.rl = rl;
        this.iv = iv;
        this.context = c;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            if (item.uDate != null && !item.uDate.equals("") && !item.chkNew) {
                if (C.compareBeforeDays(item.uDate, 3) == 1) {
                    item.chkNew = true;
                }
            }else if (item.change) {
                item.change = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getBitmap();
    }

    private Bitmap getBitmap(){
        Bitmap bitmap;
        // A null item or sid yields null, which onPostExecute ignores.
        if (item != null && item.sid != null) {
            File mediaFile = C.getOutputMediaFile(item.sid + "icon.png",context);
            if (mediaFile==null)
                return null;
            // When the file is missing, the resource image is used; an existing file is decoded as
            // ARGB_4444 and returned with no further drawing.
            if (!mediaFile.exists()){
                bitmap = BitmapFactory.decodeResource(context.getResources(), item.drawableId);
                return LoadAdsIconTaskByIon.getRoundedCornerImage(context,bitmap);
            }else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                bitmap = BitmapFactory.decodeFile(mediaFile.getPath(), options);
                return bitmap;
            }
        } else {
            return null;
        }

    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A null result, or a view whose Integer tag no longer equals position, leaves the cell
        // untouched.
        if (result!=null && ((int) (iv.getTag())) == position) {
            iv.setImageBitmap(result);
            iv.setColorFilter(null);
            iv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The badge is added only when awsNew is 1 or C.compareBeforeDays(uDate, 3) returns 1.
            if (item.awsNew != 1 && (C.compareBeforeDays(item.uDate, 3) != 1))
                return;

            // The badge view comes from UI.getImageView with new9, is tagged "new", is sized
            // C.getDP(40) each way, and is aligned to the right of rl with C.getDP(2) top and
            // right margins.
            ImageView ivNew = UI.getImageView(context, R.drawable.new9);
            ivNew.setTag("new");
            rl.addView(ivNew, C.getDP(40), C.getDP(40));
            RelativeLayout.LayoutParams vlp = (RelativeLayout.LayoutParams) ivNew.getLayoutParams();
            vlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            vlp.setMargins(0, C.getDP(2), C.getDP(2), 0);
            ivNew.setLayoutParams(vlp);
        }

    }
}
