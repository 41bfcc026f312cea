/*
 * Holds a RelativeLayout and an ImageView together; neither field is set here, so both start null.
 */
package chiu.hyatt.diningofferstw.item;

import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ItemCouponLogo {
    public RelativeLayout rl;
    public ImageView iv;
}
