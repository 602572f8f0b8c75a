package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/** Stands in for ShareSDK's customize callback: lets the app change what a platform shares. */
public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
