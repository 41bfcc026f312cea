/*
 * Image view that keeps one Matrix as the whole image transform. fitImage resets it to fit and
 * centre the drawable whenever the drawable or the view size changes. onTouchEvent feeds every
 * event to a ScaleGestureDetector, whose listener zooms around the pinch focus, and moves the
 * image by one-finger drags. After each zoom or move, fixTranslation shifts the matrix so the
 * image stays centred or fills the view edge to edge. A gesture that never passes the touch slop
 * and never uses a second finger ends in performClick.
 */
package chiu.hyatt.diningofferstw.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view of ZoomActivity: the image is fitted into the view, pinch zooms it (1x to 4x),
 * a drag moves it, and a tap still reaches the click listener.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Zoom limits relative to the fitted size: 1 is the fitted image, so it can never shrink below
     * the view's fit.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    /**
     * Holds the full transform, fit scale times zoom plus translation; it is edited in place and
     * pushed with setImageMatrix after each change.
     */
    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    /**
     * Pointer position at the previous event; drag steps move the image by the distance from here.
     */
    private final PointF last = new PointF();
    /**
     * Where the finger went down; the touch slop is measured from this point.
     */
    private final PointF start = new PointF();
    /**
     * Zoom relative to the fit, kept within 1 to 4, not the matrix's absolute scale; fitImage
     * resets it to 1.
     */
    private float scale = 1f;
    private int touchSlop;
    /**
     * Set once the gesture counts as a drag or pinch; while it is set, lifting the finger does not
     * click.
     */
    private boolean dragged;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        // The listener field is assigned during field initialisation, which runs before any
        // constructor body, so it is already set here.
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Clickable so performClick reaches the click listener and accessibility treats the view
        // as tappable.
        setClickable(true);
        // MATRIX scale type makes the view draw with the matrix set by setImageMatrix instead of
        // its own scaling.
        setScaleType(ScaleType.MATRIX);
        // The view usually has no size yet at construction, so this returns early; onSizeChanged
        // fits the image later.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The superclass constructor can set a drawable from XML before init runs, so fitImage
        // must cope with a null matrix.
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the image to fit the view and centres it. */
    private void fitImage() {
        Drawable d = getDrawable();
        // Returns early with no matrix yet, no drawable, an unlaid-out view or a drawable without
        // intrinsic size, such as a plain colour.
        if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // Smaller ratio fits both axes: a 2000x2000 image in a 1000x500 view gives min(0.5, 0.25)
        // = 0.25, so 500x500.
        float s = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        scale = 1f;
        matrix.setScale(s, s);
        // Centres the scaled image: in that example x moves by (1000 - 500) / 2 = 250 and y by 0.
        matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * s) / 2f, (getHeight() - d.getIntrinsicHeight() * s) / 2f);
        setImageMatrix(matrix);
    }

    /** Keeps the image on screen: centred on an axis where it is smaller than the view, edge to edge otherwise. */
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null) return;
        // Maps the drawable's bounds through the matrix to get where the image is drawn now.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(fixOffset(r.left, r.right, getWidth()), fixOffset(r.top, r.bottom, getHeight()));
    }

    private static float fixOffset(float min, float max, float size) {
        // Example on a 1000-wide view: an image spanning 100 to 700 is narrower, so it shifts by
        // (1000 - 600) / 2 - 100 = 100 to span 200 to 800. A wider image spanning 50 to 2050
        // shifts by -50, and one spanning -1500 to 900 shifts by 100 so its right edge meets 1000.
        if (max - min <= size) return (size - (max - min)) / 2f - min;
        if (min > 0) return -min;
        if (max < size) return size - max;
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so pinch state is current before the drag logic
        // checks isInProgress.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                start.set(last);
                dragged = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger makes the gesture a pinch, so it never ends in a click.
                dragged = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger becomes the drag anchor; if pointer 0 lifted, pointer 1 is
                // used, otherwise pointer 0. Without this, the next move would jump by the
                // distance between the fingers.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                if (scaleDetector.isInProgress() || event.getPointerCount() > 1) {
                    dragged = true;
                } else {
                    // Moves within the slop are not drags, so a slightly shaky tap still clicks.
                    if (Math.hypot(event.getX() - start.x, event.getY() - start.y) > touchSlop) dragged = true;
                    if (dragged && getDrawable() != null) {
                        // Moves by the delta since the previous event, not since the down, so
                        // crossing the slop does not make the image jump.
                        matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                        fixTranslation();
                        setImageMatrix(matrix);
                    }
                }
                // Updated on every move, including pinches and moves inside the slop, so the next
                // delta starts from here.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged) performClick();
                break;
        }
        // Consumes every event so the view receives the whole gesture; clicks happen only through
        // performClick.
        return true;
    }

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (getDrawable() == null) return true;
            // Clamps the new zoom: at 3.5 with a pinch factor of 1.5, 5.25 becomes 4, so the
            // matrix is scaled by 4 / 3.5 ≈ 1.14.
            float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
            float factor = newScale / scale;
            scale = newScale;
            // Scaling around the focus keeps the point between the fingers still before
            // fixTranslation pulls the edges back.
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            fixTranslation();
            setImageMatrix(matrix);
            return true;
        }
    };
}
