/*
 * Wraps a supplied NetworkImageView for display. A white view fills the layout and the image is
 * stretched over it with FIT_XY. The tag icon is added last, so it draws on top at the top-left
 * corner, because RelativeLayout stacks its children in the order they are added.
 */
package chiu.hyatt.diningofferstw.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import chiu.hyatt.diningofferstw.R;

import com.android.volley.toolbox.NetworkImageView;

public class AdbertView extends RelativeLayout {

    NetworkImageView iv;
    ImageView ivAdTag;

    public AdbertView(Context ctx, NetworkImageView networkImageView){
        super(ctx);
        setPadding(5,0,5,5);

        View vBg = new View(ctx);
        vBg.setBackgroundColor(Color.WHITE);
        addView(vBg,-1,-1);

        iv = networkImageView;
        iv.setPadding(4,0,4,4);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(iv,-1,-1);

        // 20dp converted to pixels, so at density 2.0 this is 40px per side.
        int smallIcon = (int) (20 *getResources().getDisplayMetrics().density);
        ivAdTag = new ImageView(ctx);
        ivAdTag.setImageResource(R.drawable.ad4);
        addView(ivAdTag,smallIcon,smallIcon);
    }
}
