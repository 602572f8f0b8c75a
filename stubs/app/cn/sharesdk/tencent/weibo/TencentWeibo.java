/*
 * Unlike ShareSDK's TencentWeibo, this stub declares no NAME constant.
 */
package cn.sharesdk.tencent.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** Stands in for ShareSDK's TencentWeibo platform. */
public class TencentWeibo extends Platform {
	public TencentWeibo(Context context) {
		super(context);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
