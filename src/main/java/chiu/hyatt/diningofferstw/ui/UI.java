/*
 * Static factory helpers that build Android views, layout parameters and drawables in code, so
 * screens can be assembled without XML. The overloads chain: each richer variant calls a simpler
 * one for the base widget, then adds padding, text styling or a background. Rounded or bordered
 * backgrounds come from getStrokeBackground, and the line and shadow views come from
 * getGradientDrawable. Every padding array is read as left, top, right, bottom in pixels.
 */
package chiu.hyatt.diningofferstw.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class UI {
    /**
     * Shorthands for the framework's match-parent and wrap-content size flags, used as width and
     * height arguments.
     */
    public static final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Built once when the class loads; each name gives width then height, e.g. MPWC is
     * match-parent wide and wrap-content tall.
     */
    public static final ViewGroup.LayoutParams MPMP = new ViewGroup.LayoutParams(MP, MP);
    public static final ViewGroup.LayoutParams MPWC = new ViewGroup.LayoutParams(MP, WC);
    public static final ViewGroup.LayoutParams WCWC = new ViewGroup.LayoutParams(WC, WC);
    public static final ViewGroup.LayoutParams WCMP = new ViewGroup.LayoutParams(WC, MP);

    public static RelativeLayout.LayoutParams getParamsR(int w, int h) {
        return new RelativeLayout.LayoutParams(w, h);
    }

    /**
     * Margins are in pixels and are applied by the RelativeLayout that holds the view.
     */
    public static RelativeLayout.LayoutParams getMarginsParamsR(int w, int h, int left, int top, int right, int bottom) {
        RelativeLayout.LayoutParams params = getParamsR(w, h);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    public static LinearLayout.LayoutParams getParams(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * LinearLayout counterpart of getMarginsParamsR; margins are in pixels.
     */
    public static LinearLayout.LayoutParams getMarginsParams(int w, int h, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = getParams(w, h);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    /**
     * In a horizontal LinearLayout, width 0 plus a weight shares the leftover width by weight. For
     * example, children weighted 1 and 2 get one third and two thirds.
     */
    public static LinearLayout.LayoutParams getAutoWidthParams(int h, float weight) {
        return new LinearLayout.LayoutParams(0, h, weight);
    }

    public static LinearLayout.LayoutParams getAutoWidthParams(int h, float weight, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = getAutoWidthParams(h, weight);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    /**
     * Height counterpart of getAutoWidthParams: in a vertical LinearLayout, height 0 plus a weight
     * splits the leftover height by weight.
     */
    public static LinearLayout.LayoutParams getAutoHeightParams(int w, float weight) {
        return new LinearLayout.LayoutParams(w, 0, weight);
    }

    public static LinearLayout.LayoutParams getAutoHeightParams(int w, float weight, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = getAutoHeightParams(w, weight);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    public static View getView(Context context, int color) {
        View view = new View(context);
        view.setBackgroundColor(color);
        return view;
    }

    /**
     * Base of the vertical overloads: children stack top to bottom and are centered by gravity.
     * Every other overload starts from this one and then adds padding and/or a background.
     */
    public static LinearLayout getVerticalLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        return linearLayout;
    }

    public static LinearLayout getVerticalLayout(Context context, int[] paddings) {
        LinearLayout linearLayout = getVerticalLayout(context);
        // paddings needs at least four elements; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        linearLayout.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
        return linearLayout;
    }

    public static LinearLayout getVerticalLayout(Context context, int[] paddings, int color) {
        LinearLayout linearLayout = getVerticalLayout(context, paddings);
        // With zero radius and zero stroke width, getStrokeBackground returns a plain square fill
        // of color.
        linearLayout.setBackground(getStrokeBackground(0, 0, 0, color));
        return linearLayout;
    }

    public static LinearLayout getVerticalLayout(Context context, int color) {
        LinearLayout linearLayout = getVerticalLayout(context);
        linearLayout.setBackground(getStrokeBackground(0, 0, 0, color));
        return linearLayout;
    }

    /**
     * radius and strokeSize are in pixels; the stroke is drawn inside the layout's bounds around
     * the color fill.
     */
    public static LinearLayout getVerticalLayout(Context context, float radius, int strokeSize, int strokeColor, int color) {
        LinearLayout linearLayout = getVerticalLayout(context);
        linearLayout.setBackground(getStrokeBackground(radius, strokeSize, strokeColor, color));
        return linearLayout;
    }

    public static LinearLayout getVerticalLayout(Context context, int[] paddings, float radius, int strokeSize, int strokeColor, int color) {
        LinearLayout linearLayout = getVerticalLayout(context, paddings);
        linearLayout.setBackground(getStrokeBackground(radius, strokeSize, strokeColor, color));
        return linearLayout;
    }

    /**
     * Horizontal counterpart of getVerticalLayout, with the same padding and background overloads
     * built the same way.
     */
    public static LinearLayout getHorizontalLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        return linearLayout;
    }

    public static LinearLayout getHorizontalLayout(Context context, int[] paddings) {
        LinearLayout linearLayout = getHorizontalLayout(context);
        linearLayout.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
        return linearLayout;
    }

    public static LinearLayout getHorizontalLayout(Context context, int[] paddings, int color) {
        LinearLayout linearLayout = getHorizontalLayout(context, paddings);
        linearLayout.setBackground(getStrokeBackground(0, 0, 0, color));
        return linearLayout;
    }

    public static LinearLayout getHorizontalLayout(Context context, int color) {
        LinearLayout linearLayout = getHorizontalLayout(context);
        linearLayout.setBackground(getStrokeBackground(0, 0, 0, color));
        return linearLayout;
    }

    public static LinearLayout getHorizontalLayout(Context context, float radius, int strokeSize, int strokeColor, int color) {
        LinearLayout linearLayout = getHorizontalLayout(context);
        linearLayout.setBackground(getStrokeBackground(radius, strokeSize, strokeColor, color));
        return linearLayout;
    }

    public static LinearLayout getHorizontalLayout(Context context, int[] paddings, float radius, int strokeSize, int strokeColor, int color) {
        LinearLayout linearLayout = getHorizontalLayout(context, paddings);
        linearLayout.setBackground(getStrokeBackground(radius, strokeSize, strokeColor, color));
        return linearLayout;
    }

    public static ScrollView getScrollView(Context context) {
        return new ScrollView(context);
    }

    /**
     * fontSize is in sp, so the text follows the user's font scale setting; fontColor is an ARGB
     * int.
     */
    public static Button getButton(Context context, View.OnClickListener listener, String text, int fontSize, int fontColor) {
        Button button = new Button(context);
        button.setOnClickListener(listener);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        button.setTextColor(fontColor);
        return button;
    }

    public static ImageButton getImageButton(Context context, View.OnClickListener listener, int resId) {
        ImageButton imageButton = new ImageButton(context);
        imageButton.setOnClickListener(listener);
        imageButton.setImageResource(resId);
        // FIT_CENTER scales the image to fit inside the button while keeping its aspect ratio.
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        return imageButton;
    }

    public static ImageView getImageView(Context context, int resId) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    /**
     * The white background covers both the box and its label.
     */
    public static CheckBox getCheckBox(Context context, String text, int fontSize, int fontColor) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(text);
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        checkBox.setTextColor(fontColor);
        checkBox.setBackgroundColor(Color.WHITE);
        return checkBox;
    }

    public static EditText getEditText(Context context, String hint, int gravity, boolean focusable) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.setGravity(gravity);
        editText.setHint(hint);
        editText.setHintTextColor(Color.GRAY);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setFocusable(focusable);
        return editText;
    }

    /**
     * Minimal form with preset text; size, color and gravity stay at theme defaults unless a
     * larger overload sets them.
     */
    public static EditText getEditText(Context context, String text) {
        EditText editText = new EditText(context);
        editText.setText(text);
        editText.setSingleLine(true);

        return editText;
    }

    public static EditText getEditText(Context context, String text, int fontSize, int fontColor, int gravity) {
        EditText editText = getEditText(context, text);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        editText.setTextColor(fontColor);
        editText.setGravity(gravity);

        return editText;
    }

    /**
     * Builds on the five-argument overload for text, size, color and gravity. It then replaces the
     * default input background with the rounded, stroked shape from getStrokeBackground.
     */
    public static EditText getEditText(Context context, String text, int fontSize, int fontColor, int gravity, float radius, int strokeSize, int strokeColor, int color) {
        EditText editText = getEditText(context, text, fontSize, fontColor, gravity);

        editText.setTextColor(fontColor);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        editText.setGravity(gravity);
        editText.setBackground(getStrokeBackground(radius, strokeSize, strokeColor, color));

        return editText;
    }

    /**
     * A Spanned value keeps its styled ranges, such as bold or colored parts, while size, color
     * and gravity apply to the whole view.
     */
    public static TextView getTextView(Context context, Spanned spanned, int fontSize, int fontColor, int gravity) {
        TextView textView = new TextView(context);
        textView.setText(spanned);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        textView.setTextColor(fontColor);
        textView.setGravity(gravity);

        return textView;
    }

    public static TextView getTextView(Context context, String text, int fontSize, int fontColor, int gravity) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        textView.setTextColor(fontColor);
        textView.setGravity(gravity);

        return textView;
    }

    /**
     * Padding moves the text away from the view's edges without changing its font settings.
     */
    public static TextView getTextView(Context context, String text, int fontSize, int fontColor, int gravity, int[] paddings) {
        TextView textView = getTextView(context, text, fontSize, fontColor, gravity);
        textView.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
        return textView;
    }

    /**
     * The solid color has no rounding or border and fills the whole view, including its padding.
     */
    public static TextView getTextView(Context context, String text, int fontSize, int fontColor, int gravity, int[] paddings, int color) {
        TextView textView = getTextView(context, text, fontSize, fontColor, gravity, paddings);
        textView.setBackgroundColor(color);
        return textView;
    }

    /**
     * Rounded, bordered text box with no padding; the text can touch the stroke unless the caller
     * pads the view.
     */
    public static TextView getTextView(Context context, String text, int fontSize, int fontColor, int gravity, float radius, int strokeSize, int strokeColor, int color) {
        TextView textView = getTextView(context, text, fontSize, fontColor, gravity);
        textView.setBackground(getStrokeBackground(radius, strokeSize, strokeColor, color));
        return textView;
    }

    /**
     * Combines padding with the stroked background, so the text sits inside the border at the
     * given distances.
     */
    public static TextView getTextView(Context context, String text, int fontSize, int fontColor, int gravity, int[] paddings, float radius, int strokeSize, int strokeColor, int color) {
        TextView textView = getTextView(context, text, fontSize, fontColor, gravity, paddings);
        textView.setBackground(getStrokeBackground(radius, strokeSize, strokeColor, color));
        return textView;
    }

    /**
     * Colors are spread from top to bottom in array order, so {dark, transparent} fades downward.
     * Giving the view a small height makes it a horizontal divider or shadow strip.
     */
    public static View getVerticalLine(Context context, int[] colors) {
        View view = new View(context);
        view.setBackground(getGradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
        return view;
    }

    /**
     * Colors run from left to right in array order; a narrow width makes a vertical strip.
     */
    public static View getHorizontalLine(Context context, int[] colors) {
        View view = new View(context);
        view.setBackground(getGradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        return view;
    }

    public static GradientDrawable getGradientDrawable(GradientDrawable.Orientation orientation, int[] colors) {
        return new GradientDrawable(orientation, colors);
    }

    /**
     * radius rounds all four corners and strokeSize sets the border width, both in pixels; color
     * fills the inside. Zero for both gives a plain rectangle.
     */
    public static GradientDrawable getStrokeBackground(float radius, int strokeSize, int strokeColor, int color) {

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setStroke(strokeSize, strokeColor);
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

    public static LayerDrawable getLayerDrawable(int strokeSize, int strokeColor, int color, int left, int top, int right, int bottom) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setStroke(strokeSize, strokeColor);
        gradientDrawable.setColor(color);

        // Wraps the stroked rectangle in a single layer so it can be inset from the view's bounds.
        // With left, top and right at 0 and bottom 10, the shape ends 10 px above the bottom edge
        // and that strip is left undrawn.
        Drawable[] layers = new Drawable[1];
        layers[0] = gradientDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // Index 0 is the only layer; the insets are in pixels.
        layerDrawable.setLayerInset(0, left, top, right, bottom);

        return layerDrawable;
    }

    public static View getShadow(Context context) {
        // Alpha 153 of 255 makes the dark gray 60 percent opaque, fading to transparent from top
        // to bottom.
        return getVerticalLine(context, new int[]{Color.argb(153, 68, 68, 68), Color.TRANSPARENT});
    }

    public static View getShadow2Right(Context context) {
        // Dark at the left edge, fading out toward the right.
        return getHorizontalLine(context, new int[]{Color.argb(153, 68, 68, 68), Color.TRANSPARENT});
    }

    public static View getShadow2Left(Context context) {
        // Reversed color order: transparent at the left, dark at the right edge.
        return getHorizontalLine(context, new int[]{Color.TRANSPARENT, Color.argb(153, 68, 68, 68)});
    }

    public static void centerInRL(View v) {
        // The view must already hold RelativeLayout.LayoutParams, for example from being added to
        // a RelativeLayout. Other params types throw ClassCastException, and with no params
        // addRule throws NullPointerException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Setting the params again makes the view request a new layout, so the centering rule
        // takes effect.
        v.setLayoutParams(params);
    }

    public static void setShadow(View view) {
        // Replaces any existing background with the framework's light dialog frame drawable.
        view.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
    }

    public static Point getWindowSize(Context context) {
        // A null context yields (0, 0) instead of throwing, so callers should expect a zero size.
        if (context == null) {
            return new Point();
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // Fills size with the default display's width and height in pixels, for the current
        // rotation.
        display.getSize(size);
        return size;
    }
}
