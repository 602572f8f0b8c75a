package com.veltanor.renderer;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.raldavik.widget.AudioData;
import com.raldavik.widget.FFTData;

/**
 * Draws one frame of visualizer data into rect: a waveform frame or an FFT frame.
 */
public abstract class Renderer
{
	/**
	 * Called for a waveform frame.
	 */
	public abstract void onRender(Canvas canvas, AudioData data, Rect rect);

	/**
	 * Called for an FFT frame; a subclass draws both kinds.
	 */
	public abstract void onRender(Canvas canvas, FFTData data, Rect rect);
}
