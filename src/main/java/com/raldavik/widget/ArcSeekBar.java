package com.raldavik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Quarter-circle seek bar from 0 degrees (pointing left of the centre) to 90 degrees (pointing
 * up). The centre lies 10% of the width and height in from the bottom-right corner.
 */
public class ArcSeekBar extends View {

    /** True while pitch playback runs; PitchActivity's switch sets it. */
    public static boolean isOpen = false;

    /**
     * Called from every setArcPoint, including touches and toBeDefault, with the clamped degree.
     */
    public interface OnDegreeChange {
        void onChange(ArcSeekBar seekBar, double degree);
    }

    private OnDegreeChange mListener;
    private double mDegree = 45;
    private float mCx, mCy, mRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDegreeChange(OnDegreeChange listener) {
        mListener = listener;
    }

    /** Moves the thumb to degree (0 to 90) and tells the listener. */
    public void setArcPoint(double degree) {
        // A touch below the centre line gives a negative atan2 angle, which clamps to 0.
        mDegree = Math.max(0, Math.min(90, degree));
        invalidate();
        if (mListener != null)
            mListener.onChange(this, mDegree);
    }

    public void toBeDefault() {
        setArcPoint(45);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For a 500 by 400 view the centre is (450, 360) and the radius 320, so the arc reaches x
        // 130 and y 40 and stays inside.
        mCx = 0.9f * w;
        mCy = 0.9f * h;
        mRadius = 0.8f * Math.min(w, h);
        // Published for MyViewPager's touch test.
        ArcProgressBar.radius = mRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The thumb radius is 6% of the shorter side; the track is drawn half that thick.
        float thumb = 0.06f * Math.min(getWidth(), getHeight());
        RectF oval = new RectF(mCx - mRadius, mCy - mRadius, mCx + mRadius, mCy + mRadius);
        mPaint.setStrokeWidth(thumb / 2);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GRAY);
        // Canvas angles run clockwise from 3 o'clock with y downward, so 180 is left and sweeping
        // 90 ends at the top, matching degree 0 to 90.
        canvas.drawArc(oval, 180, 90, false, mPaint);
        // the part from 0 up to the thumb
        mPaint.setColor(0xff00baef);
        canvas.drawArc(oval, 180, (float) mDegree, false, mPaint);
        double rad = Math.toRadians(mDegree);
        mPaint.setStyle(Paint.Style.FILL);
        // Degree 0 puts the thumb at (mCx - mRadius, mCy) and 90 at (mCx, mCy - mRadius).
        canvas.drawCircle(mCx - mRadius * (float) Math.cos(rad), mCy - mRadius * (float) Math.sin(rad), thumb, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // dx is positive left of the centre and dy positive above it, so atan2(dy, dx) gives 0 to
        // the left and 90 straight up, as drawn.
        float dx = mCx - event.getX(), dy = mCy - event.getY();
        // a drag starts only on the arc, within 80 px either side as MyViewPager tests it
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (Math.abs(Math.hypot(dx, dy) - mRadius) > 80)
                return false;
            // Keeps the pager from taking the gesture over as a page swipe once the drag starts.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Every later event of the gesture, including ACTION_UP, moves the thumb and notifies the
        // listener.
        setArcPoint(Math.toDegrees(Math.atan2(dy, dx)));
        return true;
    }
}
