/*
 * Displays one image full screen in a TouchImageView, filled from up to three intent extras: a
 * stored file name, encoded image bytes and a URL loaded through ImageLoader. Each source that is
 * present overrides the one before it, and the asynchronous URL load arrives last. Tapping the
 * image closes the screen, and a white glyph is drawn in the top-right corner. run downloads url
 * into a Drawable and, when that succeeds, sends it to handlerData, whose handleMessage sets it on
 * the image view.
 */
package chiu.hyatt.diningofferstw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.ui.TouchImageView;
import chiu.hyatt.diningofferstw.ui.UI;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class ZoomActivity extends AppCompatActivity implements Runnable {

    private TouchImageView tiv;
    private String url;
    private HandlerData handlerData;
    private RelativeLayout rlMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        C.initImageLoader(this);
        // requestWindowFeature must be called before setContentView, which comes later in this
        // method, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_zoom);

        url = getIntent().getStringExtra("url");
        Log.e("MM", "Zoom url = " + url);

        tiv = findViewById(R.id.tiv);
        rlMain = findViewById(R.id.rl_main);

        String fileName = getIntent().getStringExtra("fileName");
        if (fileName != null && fileName.length() > 0) {
            File file = C.getOutputMediaFile(fileName, this);
            // When the lookup returns null, the file source is skipped.
            if (file != null) {
                tiv.setImageURI(Uri.parse("file://" + file.getAbsolutePath()));
            }
        }

        byte[] byteArray = getIntent().getByteArrayExtra("byteArray");
        if (byteArray != null && byteArray.length > 0) {
            // decodeByteArray returns null for bytes it cannot decode, which clears any image set
            // from the file.
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            tiv.setImageBitmap(bitmap);
        }

        if (url != null && url.length() > 0) {
            // Loads asynchronously and replaces whatever an earlier source showed once it
            // completes.
            ImageLoader.getInstance().displayImage(url, tiv);
        }

        tiv.setOnClickListener(v -> finish());

        setButtonExit();

        FireBase.selectContent(this, "onCreate", "view zoom");
    }

    private void setButtonExit(){
        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setText("Ⓧ");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        // The glyph gets a 20 dp top and right margin; the right alignment rule is added to its
        // params afterwards and set again so that the layout applies it.
        rlMain.addView(tv, UI.getMarginsParamsR(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, C.getDP(20), C.getDP(20), 0));

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        tv.setLayoutParams(params);

        tv.setShadowLayer(1, 0, 0, Color.BLACK);
    }

    @Override
    public void run() {
        Drawable drawable = null;

        try {
            drawable = loadImageFromURL(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (drawable != null) {
            Log.e("MM", "loadImageFromURL draw not null");
            // The message uses what 1, arg1 1 and arg2 1 with the Drawable as obj; handleMessage
            // reads only obj.
            Message msg = handlerData.obtainMessage(1,1,1,drawable);
            handlerData.sendMessage(msg);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        tiv.setImageDrawable(null);
        System.gc();
        super.onDestroy();
    }

    /**
     * Opens the URL, reads its content as a stream and decodes it. Any failure, such as a
     * malformed URL, a network error or content that is not a stream, is printed and gives null.
     */
    private Drawable loadImageFromURL(String url) {

        try {
            URL myFileUrl = new URL(url);
            return Drawable.createFromStream((InputStream) myFileUrl.getContent(), "src");

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Touches the image view, so it must be built on the main looper.
     */
    class HandlerData extends Handler {

        HandlerData(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Drawable drawable = (Drawable)msg.obj;

            Log.e("MM", "HandlerData " + drawable.toString());

            tiv.setImageDrawable(drawable);
        }
    }
}
