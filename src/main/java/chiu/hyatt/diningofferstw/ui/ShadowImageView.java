/*
 * An ImageView that draws its bitmap itself, over a white border shape with a black shadow.
 * onMeasure stores the size minus twice borderWidth in viewWidth and viewHeight, and onDraw uses
 * those values. onDraw takes the bitmap from the current drawable each time. With type CIRCLE it
 * draws a bordered circle; otherwise it draws a rectangle and the scaled bitmap. ImageView's own
 * drawing is not called, so only these shapes appear.
 */
package chiu.hyatt.diningofferstw.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ShadowImageView extends ImageView
{
  /**
   * Border inset in pixels.
   */
  private int borderWidth = 4;
  private Paint paint;
  private Paint paintBorder;
  private Bitmap image;
  private int viewWidth, viewHeight;
  public static final int CIRCLE = 1;
  /**
   * 0 means the rectangle layout; only CIRCLE switches to the round one.
   */
  int type = 0;

  public ShadowImageView(Context context)
  {
    super(context);
    setup();
  }

  public ShadowImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setup();
  }

  public ShadowImageView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    setup();
  }

  private void setup()
  {
    // init paint
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setAntiAlias(true);
    paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    setBorderColor(Color.WHITE);
    // setShadowLayer on shapes is rendered only in software on many Android versions, hence the
    // software layer.
    setLayerType(View.LAYER_TYPE_SOFTWARE, paintBorder);
    // Shadow with blur radius 4, shifted 2 pixels down.
    paintBorder.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);
  }

  // -----------------------
  // --- Custom methods ----
  // -----------------------

  public void setBorderColor(final int borderColor)
  {
    if (paintBorder != null) paintBorder.setColor(borderColor);
    this.invalidate();
  }

  private void loadBitmap()
  {
    // The drawable must be a BitmapDrawable or the cast throws. A null drawable leaves the
    // previous bitmap in place.
    BitmapDrawable bitmapDrawable = (BitmapDrawable) this.getDrawable();
    if (bitmapDrawable != null) image = bitmapDrawable.getBitmap();
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    loadBitmap();
    if (image != null)
    {
      if(type == ShadowImageView.CIRCLE)
      {
        // init shader
        Shader shader = new BitmapShader(Bitmap.createScaledBitmap(image, getWidth(), getHeight(), false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // Only the width is used. At a measured width of 100, viewWidth is 92 and the centre is
        // 46, so circles are drawn at (50, 50) with radius 50 for the border and 42 for the image.
        int circleCenter = viewWidth / 2;
        canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, ((circleCenter + borderWidth) - 4.0f), paintBorder);
        canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, circleCenter - 4.0f, paint);
      }
      else
      {
        // At a size of 100 by 100, viewWidth and viewHeight are 92. The bitmap is 84 by 92 and is
        // drawn at x 8, covering the border rectangle from 8 to 92, so only its shadow shows
        // around it.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, viewWidth - borderWidth * 2, viewHeight, false);
        canvas.drawRect(new Rect(borderWidth * 2, 0, viewWidth, viewHeight), paintBorder);
        canvas.drawBitmap(scaledBitmap, borderWidth * 2, 0, paint);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int width = measureWidth(widthMeasureSpec);
    int height = measureHeight(heightMeasureSpec);
    // Exactly 100 wide gives a viewWidth of 92.
    viewWidth = width - (borderWidth * 2);
    viewHeight = height - (borderWidth * 2);
    setMeasuredDimension(width, height);
  }

  private int measureWidth(int measureSpec)
  {
    int result = 0;
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);
    if (specMode == MeasureSpec.EXACTLY) result = specSize;
    else result = viewWidth;
    return result;
  }

  private int measureHeight(int measureSpecHeight)
  {
    int result = 0;
    int specMode = MeasureSpec.getMode(measureSpecHeight);
    int specSize = MeasureSpec.getSize(measureSpecHeight);
    if (specMode == MeasureSpec.EXACTLY) result = specSize;
    else result = viewHeight;
    // Two pixels are added in both modes, so an exact 100 yields 102.
    return (result + 2);
  }
}
