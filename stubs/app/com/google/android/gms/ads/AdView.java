package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stands in for the ads SDK's banner view: a plain view that shows no ad (so it takes no room). */
public class AdView extends FrameLayout {
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Loads nothing and shows no ad, unlike the ads SDK, which fetches one.
	 */
	public void loadAd(AdRequest request) {
	}
}
