package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** Stands in for ShareSDK's SinaWeibo platform. */
public class SinaWeibo extends Platform {
	public SinaWeibo(Context context) {
		super(context);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
