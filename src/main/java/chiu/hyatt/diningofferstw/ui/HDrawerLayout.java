/*
 * A DrawerLayout that remembers the last disallow-intercept request from a child. For multi-touch
 * events it lifts that request for one dispatch, so the drawer's own interception still runs.
 * Exceptions thrown while intercepting are printed and treated as no interception.
 */
package chiu.hyatt.diningofferstw.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class HDrawerLayout extends DrawerLayout {

    public HDrawerLayout(Context context) {
        super(context);
    }

    public HDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean mIsDisallowIntercept = false;   //used to save the status of disallow intercept touch event

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        mIsDisallowIntercept = disallowIntercept;  //record
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //allow requestDisallowInterceptTouchEvent() to record current status and pass to onInterceptTouchEvent()
        if (ev.getPointerCount() > 1 && mIsDisallowIntercept) {
            requestDisallowInterceptTouchEvent(false);
            boolean handled = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
            return handled;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try{
            return super.onInterceptTouchEvent(ev);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
