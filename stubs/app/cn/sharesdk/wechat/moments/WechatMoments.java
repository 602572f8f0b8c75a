/*
 * Unlike ShareSDK's WechatMoments, this stub declares no NAME constant.
 */
package cn.sharesdk.wechat.moments;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** Stands in for ShareSDK's WechatMoments platform. */
public class WechatMoments extends Platform {
	public WechatMoments(Context context) {
		super(context);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
