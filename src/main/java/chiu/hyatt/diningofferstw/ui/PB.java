/*
 * Wraps a ProgressBar to show estimated progress with two timed phases. showStart climbs to 30% of
 * max over three seconds while work is pending. showFinish cancels that timer and climbs from 30%
 * to max over three seconds. Every value goes through pbProcess, which applies it on the main
 * looper 100 ms later and hides the bar once max is reached. The constructor styles the bar and
 * sets max to 100.
 */
package chiu.hyatt.diningofferstw.ui;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

public class PB
{
  public ProgressBar pb;
  /**
   * Kept so that showFinish can cancel it.
   */
  private CountDownTimer startTimer;
  public PB(ProgressBar pb)
  {
    this.pb = pb;
    setProgressBarStyle(pb);
  }

  public void showStart()
  {
    pb.setVisibility(View.VISIBLE);
    pb.setProgress(0);
    startTimer = new CountDownTimer(3000, 100)
    {

      @Override
      public void onTick(long millisUntilFinished)
      {
        // With max 100 the target is 30.
        int toValue = (int) (pb.getMax() * 0.3);
        // slowly increase
        int progress = (int) (toValue * (3000 - millisUntilFinished) / 3000);
        if(progress > toValue) progress = toValue;
        pbProcess(progress);
      }

      @Override
      public void onFinish()
      {
        pbProcess((int) (pb.getMax() * 0.3));
      }
    }.start();
  }

  public void showFinish()
  {
    // Cancelling stops the start ticks from setting values below 30% during the finish phase.
    if(startTimer != null) startTimer.cancel();
    pb.setProgress((int) (pb.getMax() * 0.3));
    new CountDownTimer(3000, 100)
    {

      @Override
      public void onTick(long millisUntilFinished)
      {
        // slowly increase
        int progress = (int) (pb.getMax() * (3000 - millisUntilFinished) / 3000);
        if(progress < 30) progress = 30;
        pbProcess(progress);
      }

      @Override
      public void onFinish()
      {
        // Reaching max makes pbProcess hide the bar.
        pbProcess(pb.getMax());
      }
    }.start();
  }

  private void pbProcess(final int amount)
  {
    (new Handler(Looper.getMainLooper())).postDelayed(() ->
    {
      pb.setProgress(amount);
      // Any amount at or above max sets the bar to GONE; showStart makes it visible again.
      if(amount >= pb.getMax()) pb.setVisibility(View.GONE);
    }, 100);
  }

  private void setProgressBarStyle(ProgressBar progressBar)
  {
    GradientDrawable mProgressDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
            0xFF1E90FF,
            0xFF006AB6,
            0xFF367BA8 });
    ClipDrawable clipDrawable = new ClipDrawable(mProgressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
    // Layers are background colour, secondary progress and primary progress, and the last two
    // share one clip drawable.
    Drawable[] progressDrawables = { new ColorDrawable(0xA1BAC7FF), clipDrawable, clipDrawable };
    LayerDrawable progressLayerDrawable = new LayerDrawable(progressDrawables);
    progressBar.setProgress(0);
    progressBar.setMax(100);
    progressLayerDrawable.setId(0, android.R.id.background);
    progressLayerDrawable.setId(1, android.R.id.secondaryProgress);
    progressLayerDrawable.setId(2, android.R.id.progress);
    progressBar.setProgressDrawable(progressLayerDrawable);
  }
}
