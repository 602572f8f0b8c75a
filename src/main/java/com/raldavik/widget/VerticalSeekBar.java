package com.raldavik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn upright: its maximum at the top. The bar lays itself out with width and height
 * swapped and turns the canvas by -90 degrees.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // SeekBar lays its track out along the long side, which is the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measured with the specs swapped, then swapped back so the parent gets the upright size.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Turns and shifts the canvas so the horizontal bar runs from the bottom up.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        // y 0 gives the maximum and y equal to the height gives 0: with max 100 and height 400, y
        // 100 gives 75.
        setProgressAndThumb(getMax() - (int) (getMax() * event.getY() / getHeight()));
        return true;
    }

    /** Sets the progress and moves the thumb there, which setProgress alone does not do upright. */
    public void setProgressAndThumb(int progress) {
        setProgress(progress);
        // Running onSizeChanged again with the current size makes SeekBar place the thumb for the
        // new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
