/*
 * Shows one of two bitmaps as a beat indicator driven by waveform loudness. Each frame normalises
 * the summed absolute samples and compares the result with a held peak that decays by a
 * loudness-dependent factor. A new peak draws the play bitmap and anything else draws the stop
 * bitmap.
 */
package com.veltanor.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.raldavik.widget.AudioData;
import com.raldavik.widget.FFTData;

public class BitmapRenderer extends Renderer
{
   private float    amplitude = 0;
   private Bitmap   stop      = null;
   private Bitmap   play      = null;
   private float    amp_pre   = 0;
   /**
    * Counts consecutive frames with an unchanged level; from 3 on, play is always drawn.
    */
   private int      equcount  = 0;

   public BitmapRenderer(Bitmap stop, Bitmap play)
   {
      super();
      this.stop = stop;
      this.play = play;
   }

   @Override
   public void onRender(Canvas canvas, AudioData data, Rect rect)
   {
      float sum = 0;

      for (int i = 0; i < data.bytes.length - 1; i++)
      {
         sum += Math.abs(data.bytes[i]);
      }

      // Dividing by length*128, the largest absolute byte value, puts a full-scale frame near 1.
      float amp = sum / (data.bytes.length * 128);

      // Louder frames let the peak decay more slowly: a sum of 95000 gives 0.77, and 80000 or less
      // gives 0.5.
      float per = 0.5f;
      if (sum > 110000.f)
         per = 0.99f;
      else if (sum > 100000.f)
         per = 0.88f;
      else if (sum > 90000.f)
         per = 0.77f;
      else if (sum > 80000.f)
         per = 0.66f;

      if (amp == amp_pre)
         equcount++;

      if (equcount < 3)
      {
         if (amp > amplitude)
         {
            amplitude = amp;
            // Vertically centred: a rect with top 10 and height 100 and a 40-pixel bitmap give y =
            // 40.
            canvas.drawBitmap(play, rect.left, (rect.height() - play.getHeight()) / 2 + rect.top, null);
         }
         else
         {
            amplitude = amplitude * per;
            canvas.drawBitmap(stop, rect.left, (rect.height() - stop.getHeight()) / 2 + rect.top, null);
         }

         // A changed level restarts the count of unchanged frames.
         if (amp_pre != amp)
            equcount = 0;
      }
      else
      {
         canvas.drawBitmap(play, rect.left, (rect.height() - play.getHeight()) / 2 + rect.top, null);
         if (amp_pre != amp)
            equcount = 0;
      }

      amp_pre = amp;
   }

   @Override
   public void onRender(Canvas canvas, FFTData data, Rect rect)
   {

   }

}
