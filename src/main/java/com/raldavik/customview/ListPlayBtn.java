/*
 * Image view for a list row that shows itself selected while its localId and playPage match the
 * playing item held in static fields of RaldaVik; the setters give each row its pair.
 */
package com.raldavik.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import raldavik.RaldaVik;

public class ListPlayBtn extends ImageView{
    public ListPlayBtn(Context context,AttributeSet attrs) {
		super(context,attrs);
	}

	private int playPage;
	private int localId;

	@Override
	protected void onDraw(Canvas canvas) {
		if(localId==RaldaVik.PLAYING_LOCAL_ID&&playPage==RaldaVik.PLAYING_PAGE){
			setSelected(true);
			RaldaVik.OLD_PLAY_BTN = this;
		}
		else{
			setSelected(false);
		}
		super.onDraw(canvas);
	}

	@Override
	public void invalidate() {
		// Clears the highlight of the button last drawn as playing, and only on the main thread,
		// since views may only be changed there.
		if(RaldaVik.OLD_PLAY_BTN != this && RaldaVik.OLD_PLAY_BTN != null){
			if(Looper.myLooper() == Looper.getMainLooper()){
				RaldaVik.OLD_PLAY_BTN.setSelected(false);
			}
		}
		super.invalidate();
	}

	public int getLocalId() {
		return localId;
	}

	public void setLocalId(int localId) {
		this.localId = localId;
	}

	public int getPlayPage() {
		return playPage;
	}

	public void setPlayPage(int playPage) {
		this.playPage = playPage;
	}
	
}
