package com.raldavik.util;

import android.os.Environment;

public class CommonUtil {

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The external storage root when mounted, else the data folder; ends with "/". */
	public static String getRootFilePath() {
		if (hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		}
		// Used when no storage is mounted. For example, a data folder "/data" gives "/data/data/".
		return Environment.getDataDirectory().getAbsolutePath() + "/data/";
	}
}
