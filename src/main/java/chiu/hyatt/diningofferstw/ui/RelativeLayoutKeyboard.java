/*
 * A RelativeLayout that guesses when the soft keyboard opens by comparing, in each measure pass,
 * the proposed height with the current height. A drop in height is reported as keyboard shown and
 * a rise as keyboard hidden, to every listener registered with addKeyboardStateChangedListener.
 * Any change in height triggers this, not only the keyboard.
 */
package chiu.hyatt.diningofferstw.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class RelativeLayoutKeyboard extends RelativeLayout
{
  public RelativeLayoutKeyboard(Context context)
  {
    super(context);
  }

  public RelativeLayoutKeyboard(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public RelativeLayoutKeyboard(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public interface IKeyboardChanged
  {
    void onKeyboardShown();
    void onKeyboardHidden();
  }

  /**
   * A listener added twice is called twice. Listeners run in the order they were added.
   */
  private ArrayList<IKeyboardChanged> keyboardListener = new ArrayList<IKeyboardChanged>();

  public void addKeyboardStateChangedListener(IKeyboardChanged listener)
  {
    keyboardListener.add(listener);
  }

  public void removeKeyboardStateChangedListener(IKeyboardChanged listener)
  {
    keyboardListener.remove(listener);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // On the first pass getHeight() is 0, so any positive proposed height reports hidden. When the
    // proposed height is 1000 and the current height is 1800, shown fires; equal heights fire
    // nothing. Every pass with a difference fires again.
    int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
    final int actualHeight = getHeight();
    if(actualHeight > proposedheight) notifyKeyboardShown();
    else if(actualHeight < proposedheight) notifyKeyboardHidden();
    // Listeners run before the new size is measured.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  private void notifyKeyboardHidden()
  {
    for(IKeyboardChanged listener : keyboardListener) listener.onKeyboardHidden();
  }

  private void notifyKeyboardShown()
  {
    for(IKeyboardChanged listener : keyboardListener) listener.onKeyboardShown();
  }
}
