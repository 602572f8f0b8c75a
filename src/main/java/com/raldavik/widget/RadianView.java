/*
 * Draws two outlined rectangles and three arcs, and highlights the arcs in yellow from a touch
 * point that a caller stores in currentX and currentY before calling updateRadian. A touch in the
 * left half of the 200 px square sweeps the highlight along the circle's left quarter and moves
 * the thumb bitmap. That position, kept in currentStaticy, is redrawn after the touch leaves. The
 * two larger half-arcs are lit only while the touch is inside their strips.
 */
package com.raldavik.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.raldavik.R;

class RadianView extends View {

    /**
     * Bounds of the square, so the circle has radius 100 and its centre at (400, 200).
     */
    private static final float startX_left1 = 300;
    private static final float starty_left1 = 100;

    private static final float endX_left1 = 500;
    private static final float endY_left1 = 300;

    /**
     * Angles run clockwise from 3 o'clock, so 135 to 225 degrees is the left quarter, from lower
     * left to upper left.
     */
    private static final float startAngle_left1 = 90 + 45;
    private static final float sweepAngle_left1 = 90;


    /**
     * Last in-band y; 0 means no touch has reached the band yet, since any in-band y is above 100.
     */
    private float currentStaticy = 0;


    public float currentX;
    public float currentY;
    float radus = 100;

    private Paint RPaint = new Paint();

    public RadianView(Context context) {
        super(context);
        thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.move);
        bitmapDrawable = new BitmapDrawable(thumb);
        init();
        // Lower end of the arc at 135 degrees: startY = 70.7 + 100 + 100 = 270.7 and startX = 100
        // - 70.7 + 300 - 10 = 319.3, shifted 10 px left.
        startY = (float) (radus * Math.cos(45 * 2 * Math.PI / 360)) + radus + starty_left1;
        startX = radus - (float) (radus * Math.sin(45 * 2 * Math.PI / 360)) + startX_left1 - 10;

        sx = startX;
        sy = startY;

        startPY = startY;
        startPX = startX;

    }

    private void init() {
        RPaint.setStrokeWidth(10);
        RPaint.setAntiAlias(true);
        RPaint.setColor(Color.BLUE);
        RPaint.setStyle(Paint.Style.STROKE);
    }

    float thumbX;
    float thumbY;
    Bitmap thumb;
    BitmapDrawable bitmapDrawable;
    float startY;
    float startX;

    float sx;
    float sy;

    float startPY;
    float startPX;


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RectF rectF = new RectF(startX_left1, starty_left1, endX_left1, endY_left1);
        canvas.drawRect(rectF, RPaint);
        canvas.drawArc(rectF, startAngle_left1, sweepAngle_left1, false, RPaint);

        RectF rectF1 = new RectF(125, 35, startX_left1 - 50, endY_left1);
        canvas.drawArc(rectF1, 90, 180, false, RPaint);
        canvas.drawRect(rectF1, RPaint);

        RectF rectF2 = new RectF(80, 0, startX_left1 - 50, endY_left1 + 100);
        canvas.drawArc(rectF2, 90, 180, false, RPaint);

        // sx and sy keep the starting spot, so the resting thumb is drawn only until an in-band
        // touch overwrites startX and startY.
        if (startX == sx && startY == sy) {
            canvas.drawBitmap(bitmapDrawable.getBitmap(), startX, startY, RPaint);
        }

        Paint PaintR = new Paint();
        PaintR.setStrokeWidth(10);
        PaintR.setAntiAlias(true);
        PaintR.setColor(Color.YELLOW);
        PaintR.setStyle(Paint.Style.STROKE);

        if (currentX > startX_left1 && currentX < (startX_left1 + 100) &&
                currentY > starty_left1 && currentY < endY_left1) {

            currentStaticy = currentY;
            RectF rectF11 = new RectF(startX_left1, starty_left1, endX_left1, endY_left1);
            float deltay = endY_left1 - currentY;
            // The y offset from the bottom maps linearly to 0-90 degrees: currentY 200 gives
            // deltay 100 and distance 45, highlighting 135 to 180 degrees.
            float distance = sweepAngle_left1 * (deltay / (endY_left1 - starty_left1));
            canvas.drawArc(rectF11, startAngle_left1, distance, false, PaintR);


            // With distance 45 the angle term is 0, so the thumb goes to (290, 200), the leftmost
            // point shifted 10 px left; distance 0 gives back (319.3, 270.7).
            thumbX = (float) (startX_left1 + radus - (radus * Math.cos((Math.abs(45 - distance)) * 2 * Math.PI / 360))) - 10;
            thumbY = (float) (starty_left1 + radus + (radus * Math.sin((45 - distance) * 2 * Math.PI / 360)));

            startX = thumbX;
            startY = thumbY;
            canvas.drawBitmap(thumb,
                    thumbX,
                    thumbY
                    , PaintR);
        }

        // touch left the arc area: keep drawing the last position
        if (currentStaticy != 0 &&
                (currentX < startX_left1 ||
                        currentX > (startX_left1 + 100) ||
                        currentY < starty_left1 ||
                        currentY > endY_left1)) {

            RectF rectF11 = new RectF(startX_left1, starty_left1, endX_left1, endY_left1);
            float deltay = endY_left1 - currentStaticy;
            float distance = sweepAngle_left1 * (deltay / (endY_left1 - starty_left1));
            canvas.drawArc(rectF11, startAngle_left1, distance, false, PaintR);


            float thumbX = (float) (startX_left1 + radus - (radus * Math.cos((Math.abs(45 - distance)) * 2 * Math.PI / 360))) - 10;
            float thumbY = (float) (starty_left1 + radus + (radus * Math.sin((45 - distance) * 2 * Math.PI / 360)));

            startX = thumbX;
            startY = thumbY;

            canvas.drawBitmap(thumb,
                    thumbX,
                    thumbY
                    , PaintR);
        }


        if (currentY > (50 - 15) && currentY < endY_left1 &&
                currentX > 125 && currentX < (125 + 55)) {

            RectF rectF11 = new RectF(125, 35, startX_left1 - 50, endY_left1);
            // currentY 167.5 gives deltay 132.5 and distance 90, so the arc sweeps 90 degrees from
            // the bottom to the left point; higher touches lengthen it.
            float deltay = currentY - (50 - 15);
            float distance = (deltay * 180) / (endY_left1 - 35);
            canvas.drawArc(rectF11, 90, 180 - distance, false, PaintR);
        }


        if (currentY > 0 && currentY < (endY_left1 + 100) &&
                currentX > 80 && currentX < (80 + 45)) {

            RectF rectF11 = new RectF(80, 0, startX_left1 - 50, endY_left1 + 100);
            // Same mapping over a 400 px height: currentY 200 gives distance 90 and a 90-degree
            // sweep.
            float deltay = currentY - 0;
            float distance = (deltay * 180) / (endY_left1 + 100 - 0);
            canvas.drawArc(rectF11, 90, 180 - distance, false, PaintR);
        }


    }

    // region public method

    /**
     * 刷新图像
     */
    public void updateRadian() {
        // Only requests a redraw; onDraw reads currentX and currentY, so set them first.
        invalidate();
    }
    // endregion


}
