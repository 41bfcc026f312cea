/*
 * A RelativeLayout that removes detached children with the animate flag forced to false, so their
 * removal never plays a disappearing animation.
 */
package chiu.hyatt.diningofferstw.ui;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeLayoutRemoveFix extends RelativeLayout
{
  public RelativeLayoutRemoveFix(Context context)
  {
    super(context);
  }
  @Override protected void removeDetachedView(View child, boolean animate)
  {
    super.removeDetachedView(child,false);
  }
}
