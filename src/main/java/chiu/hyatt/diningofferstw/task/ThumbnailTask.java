/*
 * Builds a circular, framed thumbnail for one store entry on a background thread and shows it in a
 * list cell if that cell still shows the same position. The constructor takes the item from the
 * application's GlobalVar list and sizes a square tile from the screen width. doInBackground
 * builds the image through getBitmap, which decodes the source and hands it to
 * getRoundedCornerImage for drawing. It stores the result in item.bitmap, so any other reader of
 * that item sees it. onPostExecute then applies it on the UI thread. The context must be an
 * Activity, because the constructor casts it to read display metrics.
 */
package chiu.hyatt.diningofferstw.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.GlobalVar;

import java.io.File;

public class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
    private int position;
    private ImageView iv;
    private Context context;
    private int width;
    private int height;
    /**
     * Entry shared with the global list; doInBackground writes its bitmap, chkNew and change
     * fields.
     */
    private ItemStore item;

    //AsyncTask => doInBackground => onPostExecute
    public ThumbnailTask(int position, ImageView iv, Context c) {
        this.position = position;
        this.iv = iv;
        this.context = c;
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;

        // FILTER_TYPE above zero reads STORE_DATA_F, otherwise STORE_DATA; position must be a
        // valid index in whichever list is chosen.
        if (((GlobalVar)context.getApplicationContext()).FILTER_TYPE > 0) {
            item = ((GlobalVar) context.getApplicationContext()).STORE_DATA_F.get(position);
        }else {
            item = ((GlobalVar) context.getApplicationContext()).STORE_DATA.get(position);
        }
        //手機=3等分
        //平板=5等分
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            width = widthPixels/5;
            height = width;
        } else {
            int ww = 10;
            width = (int) (widthPixels/3 - metrics.scaledDensity*ww);
            height = width;
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;

        // A bitmap is built here only when the item has none cached yet.
        if (item.bitmap == null) {
            bitmap = getBitmap();
            item.bitmap = bitmap;
        }

        try {
            // Items with a non-empty uDate are redrawn on every run until chkNew is set, which
            // happens once C.compareBeforeDays(uDate, 3) returns 1; otherwise a set change flag
            // forces one redraw and is cleared. Exceptions are printed and the cached bitmap,
            // possibly null, is still returned.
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
        Bitmap bitmap=null;
        // isAds above zero reads the file C.getOutputMediaFile gives for sid + "icon.jpg", and a
        // null file yields a null bitmap; otherwise the image comes from the app resource
        // drawableId.
        if (item.isAds > 0) {
            File mediaFile = C.getOutputMediaFile(item.sid + "icon.jpg",context);
            if (mediaFile==null)
                return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeFile(mediaFile.getPath(), options);
            // awsNew equal to 1 forces the badge state to 1; otherwise the state is whatever
            // C.compareBeforeDays(uDate, 3) returns.
            if (item.awsNew == 1)
                return getRoundedCornerImage(context, width, height, bitmap, 1, item.isAds);
            else
                return getRoundedCornerImage(context, width, height, bitmap, C.compareBeforeDays(item.uDate, 3), item.isAds);
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), item.drawableId);
            return getRoundedCornerImage(context, width, height, bitmap, C.compareBeforeDays(item.uDate, 3), item.isAds);
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // The ImageView tag must hold an Integer position; if the view has since been bound to
        // another position the result is dropped, so a recycled cell does not show this entry's
        // image.
        if (((int) (iv.getTag())) == position) {
            iv.setImageBitmap(result);
            iv.setColorFilter(null);
            iv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

    }

    /**
     * Returns null for a null source; otherwise draws on a new photoW x photoH ARGB_4444 bitmap
     * three circles centred at (r, r) with r = photoW / 2: a white disc with a shadow at r - 5, a
     * #424242 disc at r - 11 and the photo at r - 17. With photoW 330, r is 165 and the radii are
     * 160, 154 and 148.
     */
    private Bitmap getRoundedCornerImage(Context context, int photoW, int photoH, Bitmap bitmap, int awsNewState, int isAds) {
        if (bitmap==null)
            return null;

        float srcWidth = 360;
        float scaleWidth = ((float) photoW)/srcWidth;
        float scaleHeight = ((float) photoH)/srcWidth;

        Bitmap output = Bitmap.createBitmap(photoW, photoH, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // The source is centre-cropped to the tile size, scaled to the canvas and set as a CLAMP
        // shader, so the circle drawn with paint is filled with the photo.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, photoW, photoH);
        BitmapShader shader = new BitmapShader(Bitmap.createScaledBitmap(bitmap, canvas.getWidth(), canvas.getHeight(), false),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint.setShader(shader);
        int r = (photoW/2);
        //琉璃圓球背景畫法
        Paint paintOut = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paintIn = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOut.setShadowLayer(6.0f, 0.0f, 0.0f, Color.parseColor("#424242"));
        paintOut.setColor(Color.WHITE);
        paintIn.setColor(Color.parseColor("#424242"));//背景周圍微調邊框顏色
        canvas.drawCircle(r, r, r - 5, paintOut);
        canvas.drawCircle(r, r, r - 11, paintIn);

        canvas.drawCircle(r, r, r - 17, paint);

        // Draw NEW icon
        if (awsNewState >= 0) {
            Bitmap newIC = BitmapFactory.decodeResource(context.getResources(), R.drawable.new81);
            newIC = ThumbnailUtils.extractThumbnail(newIC, (photoW / 3), (photoH / 3));
            canvas.drawBitmap(newIC, 0f, 0f, new Paint(Paint.ANTI_ALIAS_FLAG));
        }

        return output;
    }

}
