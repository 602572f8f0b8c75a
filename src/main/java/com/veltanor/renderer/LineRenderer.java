package com.veltanor.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import com.raldavik.R;
import com.raldavik.widget.AudioData;
import com.raldavik.widget.FFTData;

import raldavik.RaldaVik;

/**
 * Draws the waveform as line segments joining every second sample.
 */
public class LineRenderer extends Renderer
{
   
   /**
    * The Paint to draw the lines with.
    */
   private Paint   mPaint;
   /**
    * True if the hue should shift.
    */
   private boolean mCycleColor;
   /**
    * Hue counter. Advanced every time the color is cycled.
    */
   private float   colorCounter = 0;
   /*
    * 多加的变量，时域波形数据转化的coord坐标点
    */
   protected float[] myPoints;
   
   Rect rect;
   /**
    * Constructor. Pass a correctly initialise Paint thing. The thickness of the
    * line is correctly acquired from the Paint as well.
    * 
    * @param paint The Paint to use for rendering (includes color, thickness, etc.)
    */
   public LineRenderer(Paint paint)
   {
      this(paint, false);
   }
   
   /**
    * Constructor. Pass a correctly initialise Paint thing. The thickness of the
    * line is correctly acquired from the Paint as well.
    * 
    * @param paint The Paint to use for rendering (includes color, thickness, etc.)
    * @param cycleColor True if the color is to be cycled.
    */
   public LineRenderer(Paint paint, boolean cycleColor)
   {
      super();
      
      mPaint = paint;
      mCycleColor = cycleColor;
   }

   @Override
   public void onRender(Canvas canvas, AudioData data, Rect rect)
   {
	   // cycleColor sizes its gradient from rect, so rect must be set before cycleColor runs.
	   this.rect=rect;
	  if (mCycleColor)
         cycleColor();
      
      // 下面的coords坐标转化读者也可以考虑不用在实时波形中
      if (myPoints == null || myPoints.length < data.bytes.length * 2)
         myPoints = new float[data.bytes.length * 2];
      
      for (int i = 0; i < data.bytes.length; i = i + 2)
      {

         myPoints[i * 2] = rect.width() * i / data.bytes.length;// 第i個點的x座標
         // Adding 128 and casting back flips the top bit, turning an unsigned 8-bit sample into
         // -128..127. The wave spans ±height/3 about the centre, e.g. height 300 and value 64 give
         // y 200.
         myPoints[i * 2 + 1] = rect.height() / 2 + ((byte) (data.bytes[i] + 128)) * (rect.height() / 3) / 128;// 第i個點的y座標
         myPoints[i * 2 + 2] = rect.width() * (i + 2) / data.bytes.length;// 第i+1個點的x座標
         if (i == 1022)// 靠，索引越界了。。。没法只好添加特此条件运算符的判断
            myPoints[i * 2 + 3] = rect.height() / 2 + ((byte) (data.bytes[i + 1] + 128)) * (rect.height() / 3) / 128;// 第i+1個點的y座標
         else
            myPoints[i * 2 + 3] = rect.height()
                  / 2
                  + ((byte) (data.bytes[i + 2] + 128)) * (rect.height() / 3) / 128;// 第i+1個點的y座標
      }
      
      // drawLines treats each group of four floats as one separate segment.
      canvas.drawLines(myPoints, mPaint);
   }

@Override
   public void onRender(Canvas canvas, FFTData data, Rect rect)
   {
   }
   
   /**
    * Cycles the color.
    */
   private void cycleColor()
   {
       
	   // Sines at different phase offsets move the hue as colorCounter grows.
	   final int r = (int) Math.floor(((Math.sin(colorCounter ) + 1) * 128));
	   final int g = (int) Math.floor(((Math.sin(colorCounter +1) + 1) * 128));
	   final int b = (int) Math.floor(((Math.sin(colorCounter +7) + 1) * 128));

		mPaint.setColor(android.graphics.Color.argb(128, r, g, b));
		mPaint.setShader(new LinearGradient(0, 0, 0, rect.height(), RaldaVik.getInstance().getResources().getColor(R.color.linecolor), Color.argb(128, r, g, b), Shader.TileMode.MIRROR));

		// At 0.03 radians per frame the cycle repeats about every 209 frames.
		colorCounter += .03;
   }
}
