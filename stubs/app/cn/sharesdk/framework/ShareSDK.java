package cn.sharesdk.framework;

import android.content.Context;

/** Stands in for ShareSDK's entry point: nothing to set up or tear down here. */
public class ShareSDK {
	/**
	 * Does nothing here, unlike ShareSDK, which sets itself up.
	 */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
