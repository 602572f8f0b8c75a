/*
 * Draws a smooth curve through five band values passed to updateVisualizer. onDraw spaces the
 * points across 90% of the screen width and maps each value to a height around the view's vertical
 * middle. It adds a flat phantom point at each end and joins neighbours with paired quadratic
 * curves; with no values it draws a near-flat line.
 */
package com.raldavik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class EqVisualizerView extends View {

    private Paint mPaint = new Paint();

    public EqVisualizerView(Context context) {
        super(context);
        init();
    }

    public EqVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setStrokeWidth(3f);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(0xff00baef);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
    }

    public final static int MAX_EQ_VALUE = 15;
    private int[] mValues;

    public void updateVisualizer(int[] mVal) {
        mValues = mVal;
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9f),
                space = width / 5,
                len = space / 2;
        // Example: a 1080 px wide screen gives width 972, space 194 and len 97; a 315 px tall view
        // gives cy 300 and center 150.
        int cy = this.getHeight() - 15, center = cy / 2;
        if (mValues != null) {
            Point[] points = new Point[mValues.length + 2];
            int i;
            for (i = 1; i <= mValues.length; i++) {
                int b = mValues[i - 1] > 0 ? -1 : 1;
                points[i] = new Point();
                // Positive values go up: value 5 gives 150 - 5/15 * 150 = 100, value -5 gives 200,
                // and the first band's x is 97 - 20 = 77.
                points[i].y = (int) (center + b * Math.abs((float) mValues[i - 1]) / MAX_EQ_VALUE * center);
                // A value of 15 maps to y 0, so it is nudged down to keep the peak inside the
                // view's top edge.
                if (points[i].y == 0) {
                    points[i].y = 3;
                }
                points[i].x = len + (i - 1) * space - 20;
            }
            // extra points at both ends keep the curve smooth at the edges
            int dis = points[2].x - points[1].x;
            points[0] = new Point();
            points[0].y = points[1].y;
            points[0].x = points[1].x - dis;
            points[6] = new Point();
            points[6].x = points[5].x + dis;
            points[6].y = points[5].y;
            Path path = new Path();
            path.reset();
            for (i = 0; i < points.length - 1; i++) {
                path.moveTo(points[i].x, points[i].y);
                Point middle = new Point();
                middle.set((points[i].x + points[i + 1].x) / 2, (points[i].y + points[i + 1].y) / 2);
                // Each segment passes through its midpoint with control points at the endpoints'
                // heights, giving zero slope at every band point.
                path.quadTo((points[i].x + middle.x) / 2, points[i].y, middle.x, middle.y);
                path.quadTo((middle.x + points[i + 1].x) / 2, points[i + 1].y, points[i + 1].x, points[i + 1].y);
            }

            canvas.drawPath(path, mPaint);
        } else {
            canvas.drawLine(3, center, width, center - 3, mPaint);
        }

    }
}
