// Stand-in for com.nex3z:toggle-button-group (not served by any registry here): a round text toggle that shows its checked image when checked.
package com.nex3z.togglebuttongroup.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.CompoundButton;

import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;

public class CircularToggle extends CompoundButton {
    private Drawable checkedImageDrawable;

    public CircularToggle(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{Color.WHITE, Color.DKGRAY}));
    }

    public void setCheckedImageDrawable(Drawable drawable) {
        this.checkedImageDrawable = drawable;
        updateBackground();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateBackground();
    }

    /** Inside a single-select group a tap only checks: the checked toggle stays checked, like a radio button. */
    @Override
    public void toggle() {
        if (isChecked() && getParent() instanceof SingleSelectToggleGroup) return;
        super.toggle();
    }

    /** Round: as high as wide unless the height is fixed. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                && getMeasuredWidth() > getMeasuredHeight()) {
            int size = getMeasuredWidth();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), Math.max(size, getMeasuredHeight()));
        }
    }

    private void updateBackground() {
        setBackground(isChecked() ? checkedImageDrawable : null);
    }
}
