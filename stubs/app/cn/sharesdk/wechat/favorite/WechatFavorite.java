/*
 * Unlike ShareSDK's WechatFavorite, this stub declares no NAME constant.
 */
package cn.sharesdk.wechat.favorite;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** Stands in for ShareSDK's WechatFavorite platform. */
public class WechatFavorite extends Platform {
	public WechatFavorite(Context context) {
		super(context);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
