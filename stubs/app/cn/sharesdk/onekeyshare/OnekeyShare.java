/*
 * In this stub, show offers five platforms in a plain list dialog, and the chosen one shares
 * through the stub Platform, which only shows a toast, unlike ShareSDK's own share screen.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/** Stands in for ShareSDK's one-key share: a list of platforms, the one chosen shares. */
public class OnekeyShare {
	private String title;
	private String text;
	private String imageUrl;
	private String url;
	private ShareContentCustomizeCallback callback;

	/**
	 * This and the other empty setters drop their values here, whereas ShareSDK's OnekeyShare
	 * keeps them for the share.
	 */
	public void setNotification(int icon, String title) {
	}

	public void setDialogMode() {
	}

	public void setAddress(String address) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setVenueName(String venueName) {
	}

	public void setVenueDescription(String venueDescription) {
	}

	public void setLatitude(float latitude) {
	}

	public void setLongitude(float longitude) {
	}

	public void setSilent(boolean silent) {
	}

	public void setPlatform(String platform) {
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		final Platform[] platforms = { new SinaWeibo(context), new TencentWeibo(context), new Wechat(context),
				new WechatMoments(context), new WechatFavorite(context) };
		String[] names = new String[platforms.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = platforms[i].getName();
		}
		new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Platform platform = platforms[which];
				Platform.ShareParams sp = new Platform.ShareParams();
				sp.title = title;
				sp.text = text;
				sp.imageUrl = imageUrl;
				sp.url = url;
				if (callback != null) {
					callback.onShare(platform, sp);
				}
				// The callback may have shared its own params already.
				if (!platform.shared) {
					platform.share(sp);
				}
			}
		}).show();
	}
}
