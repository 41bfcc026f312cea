/*
 * Pairs an ImageView with a TextView so callers can keep both widgets of one bar together.
 */
package chiu.hyatt.diningofferstw.item;

import android.widget.ImageView;
import android.widget.TextView;

public class ItemBar {
    public ImageView iv;
    public TextView tv;

    public ItemBar(ImageView iv, TextView tv) {
        this.iv = iv;
        this.tv = tv;
    }
}
