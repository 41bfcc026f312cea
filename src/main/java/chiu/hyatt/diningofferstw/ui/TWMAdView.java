/*
 * Builds an ad tile in code. A white backing view fills the layout, the ad bitmap is stretched
 * over it, and a tag icon is added last so it draws on top at the top-left corner.
 */
package chiu.hyatt.diningofferstw.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import chiu.hyatt.diningofferstw.R;

public class TWMAdView extends RelativeLayout
{
	ImageView ivAdView;
	ImageView ivAdTag;
	
	public TWMAdView(Context context,Bitmap imgAdView)
	{
		super(context);
		setPadding(5,0,5,5);
		View vBg=new View(context);
		vBg.setBackgroundColor(Color.WHITE);
		this.addView(vBg,UI.MP,UI.MP);
		ivAdView=new ImageView(context);
		ivAdView.setImageBitmap(imgAdView);
		// The 4 px inset at left, right and bottom lets the white backing show as a border around
		// the image.
		ivAdView.setPadding(4,0,4,4);
		ivAdView.setScaleType(ImageView.ScaleType.FIT_XY);
		this.addView(ivAdView,UI.MP,UI.MP);
		
		// Converts 20 dp to pixels for the square tag icon, e.g. density 2.0 gives 40 px.
		float density=getResources().getDisplayMetrics().density;
		int iconH=(int)(density*20);
		ivAdTag=new ImageView(context);
		ivAdTag.setImageResource(R.drawable.ad3);
		this.addView(ivAdTag, iconH, iconH);
	}
}
