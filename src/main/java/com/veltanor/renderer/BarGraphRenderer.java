/*
 * Draws a 24-bar spectrum from FFT output onto a canvas. The FFT callback turns the interleaved
 * real and imaginary bytes into per-bin magnitudes, then draws one vertical gradient line per bin
 * with height proportional to that magnitude; the waveform callback draws nothing.
 */
package com.veltanor.renderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import com.raldavik.R;
import com.raldavik.widget.AudioData;
import com.raldavik.widget.FFTData;

import java.util.Random;

public class BarGraphRenderer extends Renderer
{
	private byte[] mBytes;
	private float[] mPoints;
	private Random mRandom;
	private Rect mRect = new Rect();
	private Paint mForePaint = new Paint();
	/**
	 * Number of bars and of bins converted, so the FFT byte array needs at least 48 entries.
	 */
	private int mSpectrumNum = 24;
	Context context;
	public BarGraphRenderer(Context context)
	{
		super();
		this.context=context;
		init();
	}

   @Override
	public void onRender(Canvas canvas, AudioData data, Rect rect)
	{
	}

	private void init() {
		mBytes = null;
		// Stroke width from the dimension resource sets the thickness of each bar.
		mForePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.stroke_width_visual));
		mForePaint.setAntiAlias(true);

		mRandom = new Random();
	}

	@Override
	public void onRender(Canvas canvas, FFTData data, Rect rect)
	{
		byte[] model = new byte[data.bytes.length / 2 + 1];

		// 实部,虚部(0,1),(2,3).. 实部
		model[0] = (byte) Math.abs(data.bytes[0]);
		int j = 2;
		// Bin i reads bytes 2i and 2i+1 as real and imaginary parts; 3 and 4 give magnitude 5.
		for (int i = 1; i < mSpectrumNum; i++) {
			model[i] = (byte) Math.hypot(data.bytes[j], data.bytes[j + 1]);
			j += 2;
		}
		mBytes = model;

		if(mBytes != null)
 		{
  			if (mPoints == null || mPoints.length < mBytes.length * 4) {
 				mPoints = new float[mBytes.length * 4];
  			}
  			mRect.set(0, 0, rect.width(), rect.height());
        	// Each bar is centred in a slot of width/24 pixels: at width 480 the slot is 20, so
        	// bar 3 sits at x = 70.
        	final int baseX = mRect.width() / mSpectrumNum;
        	final int height = mRect.height();
 			for (int i = 0; i < mSpectrumNum; i++) {
				float[] mPointsTem=new float[4];
				// Magnitudes above 127 wrap negative in the byte cast, so they become a full bar.
				if(this.mBytes[i]<0)
					this.mBytes[i]=127;
				int x=baseX * i + baseX / 2;
				mPointsTem[0]=	x;
				mPointsTem[1]=height;
				mPointsTem[2]=x;
				// Top end of the bar: a value of 65 at height 260 gives 260 - 65/130*260 = 130,
				// halfway up.
				mPointsTem[3]= height - this.mBytes[i] / 130f* height;

				final int cc = Color.argb(255, 0, 223, 251);
				mForePaint.setColor(cc);
				mForePaint.setShader(new LinearGradient(0, 0, 0, rect.height(), Color.WHITE, cc, Shader.TileMode.MIRROR));
				canvas.drawLines(mPointsTem, mForePaint);
			}

 		}
	}
	
}
