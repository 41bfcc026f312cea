/*
 * Fetches one image through the Universal Image Loader singleton and hands the decoded bitmap to a
 * caller's Handler. The constructor stores the caller's what, arg1 and arg2. The completion
 * callback sends them back with the bitmap as the message object, so one handler can tell several
 * loads apart.
 */
package chiu.hyatt.diningofferstw.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class LoadImgThread extends  Thread{
    private Context context;
    private String imageUrl;
    private int what;
    private int arg1;
    private int arg2;
    private Handler handler;

    public LoadImgThread(Context context, String imageUrl, int what, int arg1, int arg2, Handler handler){
        this.context = context;
        this.imageUrl = imageUrl;
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.handler = handler;
    }

    @Override
    public void run(){
        loadImageFromURL(imageUrl);
    }

    private void loadImageFromURL(String path) {
        // The bitmap arrives through this listener rather than as a return value. Failure and
        // cancellation only log, so the handler receives no message in those cases.
        ImageLoader.getInstance().loadImage(path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.e("MM","onLoadingFailed");
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {
                    // Any exception from the send, such as one from a null handler, is printed and
                    // swallowed.
                    handler.sendMessage(handler.obtainMessage(what, arg1, arg2, loadedImage));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Log.e("MM","onLoadingCancelled");
            }
        });
    }
}
