package com.raldavik.util;

import android.app.Application;

/**
 * The app's music settings holder; RaldaVik makes one at start.
 */
public class MusicPreference {

	/**
	 * The constructor keeps nothing from application and sets nothing.
	 */
	public MusicPreference(Application application) {
	}
}
