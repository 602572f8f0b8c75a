package com.raldavik.lrc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;

/**
 * Shows the lyric lines around the current one, the current line highlighted in the middle.
 * A vertical drag scrolls the lines; on release the line in the middle is handed to the
 * OnSeekLyricViewListener. When the current line changes, its text is broadcast as the extra
 * "lrccurr" of com.tarena.action.UPDATE_LRC.
 */
public class LyricView extends View {
	private static final int CURRENT_COLOR = 0xFFD84315;
	private static final int OTHER_COLOR = 0xFF616161;

	public interface OnSeekLyricViewListener {
		void onLrcSeeked(int newPosition, Sentence sentence);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	/**
	 * Each method copies this to a local once, so a list set meanwhile is never mixed with the old
	 * one.
	 */
	private volatile List<Sentence> list;
	/**
	 * -1 means no line has started yet.
	 */
	private volatile int index = -1;
	private volatile boolean drag;
	private float downY;
	private float offsetY;
	private OnSeekLyricViewListener listener;

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics()));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setmLyric(Lyric lyric) {
		setSentencelist(lyric.list);
	}

	public void setSentencelist(List<Sentence> sentences) {
		list = sentences;
		// Reset so that the next updateIndex broadcasts a line from the new list.
		index = -1;
		invalidate();
	}

	public void setOnSeekLyricViewListener(OnSeekLyricViewListener l) {
		listener = l;
	}

	public boolean isDragLyric() {
		return drag;
	}

	/** Makes the last line starting at or before position (ms) the current one. */
	public void updateIndex(long position) {
		List<Sentence> l = list;
		if (l == null) {
			return;
		}
		int i = -1;
		// Relies on the list being sorted by time, as Lyric gives it. For example, starts 0, 5000
		// and 9000 with position 6000 give index 1.
		while (i + 1 < l.size() && l.get(i + 1).getFromTime() <= position) {
			i++;
		}
		// Broadcasts only when the line changes. Before the first line, an empty text is sent.
		if (i != index) {
			index = i;
			getContext().sendBroadcast(new Intent("com.tarena.action.UPDATE_LRC")
					.putExtra("lrccurr", i < 0 ? "" : l.get(i).getContent()));
		}
	}

	private float lineHeight() {
		return paint.getTextSize() * 1.8f;
	}

	/** The line in the middle of the view, moved by the drag. */
	private int middleLine(List<Sentence> l) {
		// Dragging down (a positive offset) moves to earlier lines. For example, index 10 with
		// offset +120px and 57.6px lines gives 10 - 2 = 8, then clamped to the list.
		int i = Math.max(index, 0) - Math.round(offsetY / lineHeight());
		return Math.max(0, Math.min(l.size() - 1, i));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		List<Sentence> l = list;
		if (l == null || l.isEmpty()) {
			return;
		}
		float line = lineHeight();
		int current = drag ? middleLine(l) : index;
		float y0 = getHeight() / 2f + offsetY - Math.max(index, 0) * line;
		for (int i = 0; i < l.size(); i++) {
			float y = y0 + i * line;
			// Only lines within one line height of the view are drawn.
			if (y > -line && y < getHeight() + line) {
				paint.setColor(i == current ? CURRENT_COLOR : OTHER_COLOR);
				canvas.drawText(l.get(i).getContent(), getWidth() / 2f, y, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Sentence> l = list;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only past the touch slop, so a small wobble still counts as a tap.
			if (drag || Math.abs(event.getY() - downY) > touchSlop) {
				drag = true;
				offsetY = event.getY() - downY;
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (drag) {
				// Must be computed before offsetY is reset, since middleLine depends on it.
				int i = l == null || l.isEmpty() ? -1 : middleLine(l);
				drag = false;
				offsetY = 0;
				invalidate();
				if (listener != null && i >= 0) {
					listener.onLrcSeeked(i, l.get(i));
				}
			} else {
				// A tap without a drag goes to performClick, so click listeners still fire.
				performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			drag = false;
			offsetY = 0;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
