// Stand-in for com.nex3z:toggle-button-group (not served by any registry here): a row of toggles of which exactly one is checked.
package com.nex3z.togglebuttongroup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * Lays the toggles out in one horizontal row and takes no XML attributes, whereas the library's
 * group flows its toggles over several lines and can be inflated from a layout.
 */
public class SingleSelectToggleGroup extends LinearLayout {
    private int checkedId = View.NO_ID;
    private boolean protectFromCheckedChange = false;
    private OnCheckedChangeListener onCheckedChangeListener;
    private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (protectFromCheckedChange) return;
            if (isChecked) {
                check(buttonView.getId());
            } else if (buttonView.getId() == checkedId) {
                checkedId = View.NO_ID;
            }
        }
    };

    public SingleSelectToggleGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    /** Gives a child without an id one from View.generateViewId(). A child added already checked becomes the checked one. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child.getId() == View.NO_ID) {
            child.setId(View.generateViewId());
        }
        super.addView(child, index, params);
        if (child instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) child;
            button.setOnCheckedChangeListener(childListener);
            if (button.isChecked()) {
                check(button.getId());
            }
        }
    }

    /** Disables or enables the toggles too, so no choice can be made while disabled. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Private here, unlike the library's public check, so only a tap or adding a checked child
     * changes the choice.
     */
    private void check(int id) {
        if (id == checkedId) return;
        protectFromCheckedChange = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() != id && child instanceof CompoundButton) {
                ((CompoundButton) child).setChecked(false);
            }
        }
        protectFromCheckedChange = false;
        checkedId = id;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, id);
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SingleSelectToggleGroup group, int checkedId);
    }
}
