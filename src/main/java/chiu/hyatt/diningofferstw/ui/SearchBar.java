/*
 * A horizontal search header in the primary colour, holding a back button that starts hidden, a
 * 5dp spacer and a category button that fills the rest of the width. The constructor wires the
 * caller's back and category listeners. setBtnCategoryText and setBtnBackVisible update those
 * buttons later.
 */
package chiu.hyatt.diningofferstw.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.HColor;

public class SearchBar extends LinearLayout
{
  public TextView tvBack;
  public TextView tvCategory;
  public EditText et;
  public ImageView ivSearch;

  public SearchBar(Context context, final OnClickListener backClickListener,
                   final OnClickListener categoryClickListener, View.OnClickListener searchClickListener)
  {
    super(context);
    setOrientation(LinearLayout.HORIZONTAL);
    // Bottom padding only; the top edge is flush.
    setPadding(C.getDP(5), 0, C.getDP(5), C.getDP(10));
    setBackgroundColor(HColor.primary);
    setGravity(Gravity.CENTER_VERTICAL);

    tvBack = UI.getTextView(context, "返回", 16, Color.WHITE, Gravity.CENTER, new int[]{ C.getDP(5), 0, C.getDP(5), 0 });
    tvBack.setBackground(UI.getStrokeBackground(C.getDP(5), 2, Color.WHITE, Color.TRANSPARENT));
    tvBack.setOnClickListener(backClickListener);
    // Hidden until setBtnBackVisible(true).
    tvBack.setVisibility(View.GONE);
    addView(tvBack, C.getDP(60), C.getDP(38));
    // Fixed spacer between the back and category buttons.
    addView(new View(context), C.getDP(5), C.getDP(40));

    tvCategory = UI.getTextView(context, "搜尋分類", 16, Color.WHITE, Gravity.CENTER, new int[]{ C.getDP(5), 0, C.getDP(5), 0 });
    tvCategory.setBackground(UI.getStrokeBackground(C.getDP(5), 2, Color.WHITE, Color.TRANSPARENT));
    tvCategory.setOnClickListener(categoryClickListener);
    // Weight 1 lets the category button take whatever width is left.
    addView(tvCategory, UI.
            getAutoWidthParams(C.getDP(40), 1));
  }

  public void setBtnCategoryText(String text)
  {
    tvCategory.setText(text);
  }

  public void setBtnBackVisible(boolean isVisible)
  {
    // Visible shows the button; hidden uses GONE, so its 60dp slot is released.
    if(tvBack != null) tvBack.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }
}
