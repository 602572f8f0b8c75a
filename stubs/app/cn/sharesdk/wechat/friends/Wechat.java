package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** Stands in for ShareSDK's Wechat platform. */
public class Wechat extends Platform {
	public Wechat(Context context) {
		super(context);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
