/*
 * Draws a store entry's photo as a circle onto a copy of a caller-supplied background bitmap on a
 * background thread and puts the result into a list cell. Unlike the screen-sized tile tasks, the
 * caller passes the width and height used for cropping, radius and badge size. The constructor
 * picks the item from GlobalVar. doInBackground builds the image through getBitmap and
 * getRoundedCornerImage and caches it in item.bitmap. onPostExecute shows it only if the view's
 * Integer tag still equals position.
 */
package chiu.hyatt.diningofferstw.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.GlobalVar;

import java.io.File;
import java.io.FileInputStream;

public class ThumbnailTask2 extends AsyncTask<String, Void, Bitmap> {
    private int position;
    private ImageView iv;
    private Context context;
    private int width;
    private int height;
    private ItemStore item;
    /**
     * Mutable copy of the background; every getRoundedCornerImage call draws onto this same bitmap
     * and returns it, so several draws in one run land on top of each other and item.bitmap ends
     * up holding this instance.
     */
    private Bitmap bitmapO;

    //AsyncTask => doInBackground => onPostExecute
    public ThumbnailTask2(int position, ImageView iv, Context c, Bitmap backG, int w, int h) {
        this.position = position;
        this.iv = iv;
        this.context = c;
        // Copying with mutable set to true lets a Canvas draw on the copy while the caller's backG
        // bitmap is left as it was.
        this.bitmapO = backG.copy(backG.getConfig(),true);
        this.width = w;
        this.height = h;

        // FILTER_TYPE above zero reads STORE_DATA_F, otherwise STORE_DATA; position must be a
        // valid index in the chosen list.
        if (((GlobalVar)context.getApplicationContext()).FILTER_TYPE > 0) {
            item = ((GlobalVar) context.getApplicationContext()).STORE_DATA_F.get(position);
        }else {
            item = ((GlobalVar) context.getApplicationContext()).STORE_DATA.get(position);
        }
    }
    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        // A bitmap is built here only when nothing is cached; the uDate, chkNew and change rules
        // below may build it again.
        if (item.bitmap == null) {
            bitmap = getBitmap();
            item.bitmap = bitmap;
        }

        try {
            // A non-empty uDate with chkNew clear redraws on each run until
            // C.compareBeforeDays(uDate, 3) returns 1 and sets chkNew; otherwise a set change flag
            // forces one redraw and is cleared. Exceptions are printed and the cached bitmap is
            // returned.
            if (item.uDate != null && !item.uDate.equals("") && !item.chkNew) {
                item.bitmap = getBitmap();
                if (C.compareBeforeDays(item.uDate, 3) == 1) {
                    item.chkNew = true;
                }
            }else if (item.change) {
                item.bitmap = getBitmap();
                item.change = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item.bitmap;
    }

    private Bitmap getBitmap(){
        Bitmap bitmap =null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // isAds above zero decodes the file C.getOutputMediaFile gives for sid + "icon.jpg", and a
        // null file yields null; otherwise the drawableId resource is decoded.
        if (item.isAds > 0) {
            File mediaFile = C.getOutputMediaFile(item.sid + "icon.jpg",context);
            if (mediaFile==null)
                return null;
            bitmap = BitmapFactory.decodeFile(mediaFile.getPath(), options);
            // awsNew equal to 1 forces badge state 1; otherwise the state is the value
            // C.compareBeforeDays(uDate, 3) returns.
            if (item.awsNew == 1)
                return getRoundedCornerImage(context,bitmap, 1, item.isAds);
            else
                return getRoundedCornerImage(context,bitmap, C.compareBeforeDays(item.uDate, 3), item.isAds);
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), item.drawableId);
            return getRoundedCornerImage(context,bitmap, C.compareBeforeDays(item.uDate, 3), item.isAds);
        }
    }

    private Bitmap getBitmapFromFile(File file){
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(),bmpFactoryOptions);
        int photoW = bmpFactoryOptions.outWidth;
        int photoH = bmpFactoryOptions.outHeight;
        Log.e("MM","photoW = "+photoW+" photoH = "+photoH);
        // 縮小的比例
        int scale = Math.min(photoW/width, photoH/height);
        // inJustDecodeBounds設false表示把圖片讀進記憶體中
        bmpFactoryOptions.inJustDecodeBounds = false;
        // 圖片長寬縮小為原本的幾分之一
        bmpFactoryOptions.inSampleSize = scale;
        // 讓系統可以儘量回收記憶體
        bmpFactoryOptions.inPurgeable = true;
        return BitmapFactory.decodeFile(file.getPath(), bmpFactoryOptions);
    }

    private Bitmap getBitmapFromFileBySteam(File file){

        //Decode image size only
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        try {
            FileInputStream fis=new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        int scale = 1;
        if (o.outHeight > 1024 || o.outWidth > 1024) {
            scale = (int)Math.pow(2,(int)Math.ceil(Math.log(1024/(double)Math.max(o.outHeight,o.outWidth))/Math.log(0.5)));
        }

        //Decode with inSampleSize
        BitmapFactory.Options o2=new BitmapFactory.Options();
        o2.inSampleSize=scale;

        try {
            FileInputStream fis=new FileInputStream(file);
            bitmap=BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // The tag must be an Integer; a view rebound to another position keeps its current image.
        if (((int) (iv.getTag())) == position) {
            iv.setImageBitmap(result);
            iv.setColorFilter(null);
            iv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private Bitmap getRoundedCornerImage(Context context, Bitmap bitmap, int awsNewState, int isAds) {
        if (bitmap==null)
            return null;

        // Drawing goes straight onto bitmapO, so the background's size, not width and height,
        // decides how far createScaledBitmap stretches the photo.
        Canvas canvas = new Canvas(bitmapO);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The photo is centre-cropped to width x height, then stretched to the whole canvas and
        // set as a CLAMP shader.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        BitmapShader shader = new BitmapShader(Bitmap.createScaledBitmap(bitmap, canvas.getWidth(), canvas.getHeight(), false),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint.setShader(shader);
        // One circle is drawn, centred at (width / 2, width / 2) with radius width / 2 - 17; for w
        // = 300 that is centre 150 and radius 133, and the background shows around it.
        int r = (width/2);
        canvas.drawCircle(r, r, r - 17, paint);

        // Draw NEW icon
        if (awsNewState >= 0) {
            Bitmap newIC = BitmapFactory.decodeResource(context.getResources(), R.drawable.new81);
            newIC = ThumbnailUtils.extractThumbnail(newIC, (width / 3), (height / 3));
            canvas.drawBitmap(newIC, 0f, 0f, new Paint(Paint.ANTI_ALIAS_FLAG));
        }
        return bitmapO;
    }

}
