/*
 * A SeekBar that keeps touch gestures for itself by stopping its parent from intercepting them;
 * each constructor also prints a trace line to standard output.
 */
package com.raldavik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.SeekBar;

public class InterruptSeekBar extends SeekBar {
  public InterruptSeekBar(Context context) {
    this(context, null);
    System.out.println("InterruptSeekBar1111");
  }

  @SuppressWarnings("unused")
  private ViewParent parent;

  public InterruptSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    System.out.println("InterruptSeekBar222222");
  }

  public InterruptSeekBar(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs);
    System.out.println("InterruptSeekBar333333333");
  }


  public InterruptSeekBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    this(context, attrs);
    System.out.println("InterruptSeekBar44444444");
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {

    // Sent on every event, so a scrolling parent such as a ScrollView can't take over the drag
    // midway.
    getParent().requestDisallowInterceptTouchEvent(true);
    return super.onTouchEvent(ev);

  }
}
