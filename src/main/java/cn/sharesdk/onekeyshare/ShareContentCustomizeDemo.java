/*
 * Supplies per-platform share content to the one-key share flow: onShare gets the target platform
 * and the default parameters, and for recognized platform names it builds a new ShareParams object
 * and calls platform.share with it. The constructor used picks the content. The MyMusic
 * constructor leaves context null and selects the music branch. The Context constructor leaves
 * musicitem null and selects the app branch, which reads its strings from that context. Twitter is
 * the one platform whose incoming parameters are edited in place.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.raldavik.R;
import com.raldavik.activity.SearchMusicActivity;
import com.raldavik.domain.MyMusic;

/**
 * 演示快捷分享时针对不同平台自定义分享内容的回调
 */
public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {
	public Context context;
	public ShareContentCustomizeDemo(Context context) {
	this.context=context;
	}
	/**
	 * Non-null selects the music branch of onShare; the WeChat branches call toString on the song
	 * name, artist, location and album logo, so a null in any of them throws NullPointerException
	 * there.
	 */
	public MyMusic musicitem=null;
	public ShareContentCustomizeDemo(MyMusic musicitem) {
	this.musicitem=musicitem;
	}
	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		// Runs before the music/app split, so a Twitter share gets the app name as its text in
		// both modes.
		if ("Twitter".equals(platform.getName())) {
			paramsToShare.text = platform.getContext().getString(R.string.app_name);
		}
		if(musicitem!=null){
			//如果分享的是音乐，则走音乐的分享
			if ("Wechat".equals(platform.getName())) {
				Log.e("123", "你到这里了吗111111111");
				Wechat.ShareParams sp = new Wechat.ShareParams();
				sp.title=musicitem.getSong_name().toString();
				sp.text=musicitem.getArtist_name().toString()+"\n"+"分享自[RaldaVik]";
				sp.shareType = Platform.SHARE_MUSIC;
				sp.musicUrl=musicitem.getSong_location().toString();
				// The WeChat variants put the album logo into url, while the two Weibo branches
				// below put it into imageUrl and fill the rest through setters.
				sp.url=musicitem.getAlbum_logo().toString();
				sp.imagePath = SearchMusicActivity.TEST_IMAGE;//imagePath是本地的图片路径
				platform.share(sp);
			}
			if("WechatMoments".equals(platform.getName())) {
				Log.e("123", "你到这里了吗22222");
				WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
				sp.title=musicitem.getSong_name().toString();
				sp.text=musicitem.getArtist_name().toString()+"\n"+"分享自[RaldaVik]";
				sp.shareType = Platform.SHARE_MUSIC;
				sp.musicUrl=musicitem.getSong_location().toString();
				sp.url=musicitem.getAlbum_logo().toString();
				sp.imagePath = SearchMusicActivity.TEST_IMAGE;//imagePath是本地的图片路径
				platform.share(sp);
			}
			if("WechatFavorite".equals(platform.getName())){
				Log.e("123", "你到这里了吗333333");
				WechatFavorite.ShareParams sp = new WechatFavorite.ShareParams();
				sp.title=musicitem.getSong_name().toString();
				sp.text=musicitem.getArtist_name().toString()+"\n"+"分享自[RaldaVik]";
				sp.shareType = Platform.SHARE_MUSIC;
				sp.musicUrl=musicitem.getSong_location().toString();
				sp.url=musicitem.getAlbum_logo().toString();
				sp.imagePath = SearchMusicActivity.TEST_IMAGE;//imagePath是本地的图片路径
				platform.share(sp);
			}
			if("TencentWeibo".equals(platform.getName())){
				Log.e("123", "你到这里了吗腾讯微博");
				TencentWeibo.ShareParams sp = new TencentWeibo.ShareParams();
				sp.setShareType(Platform.SHARE_MUSIC);
				sp.imageUrl = musicitem.getAlbum_logo();
				sp.setMusicUrl(
						musicitem.getSong_location());
				sp.setText(musicitem.getArtist_name().toString()+"\n"+"分享自[RaldaVik]");
				platform.share(sp);
			}
			if("SinaWeibo".equals(platform.getName())){
				Log.e("123", "你到这里了吗新浪微博");
				SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
				sp.setShareType(Platform.SHARE_MUSIC);
				sp.imageUrl = musicitem.getAlbum_logo();
				sp.setMusicUrl(
						musicitem.getSong_location());
				sp.setText(musicitem.getArtist_name().toString()+"\n"+"分享自[RaldaVik]");
				platform.share(sp);
			}
		}else{
			//如果分享的是APP，则走APP的分享
			if ("Wechat".equals(platform.getName())) {
				Log.e("123", "111111111");
				Wechat.ShareParams sp = new Wechat.ShareParams();
				sp.title=context.getResources().getString(R.string.app_name);
				sp.text=context.getResources().getString(R.string.app_share);
				sp.shareType = Platform.SHARE_APPS;
				sp.url=context.getResources().getString(R.string.app_url);
				sp.imagePath = SearchMusicActivity.TEST_IMAGE;//imagePath是本地的图片路径
				platform.share(sp);
			}
			if("WechatMoments".equals(platform.getName())) {
				Log.e("123", "222222");
				Wechat.ShareParams sp = new Wechat.ShareParams();
				sp.title=context.getResources().getString(R.string.app_name);
				sp.text=context.getResources().getString(R.string.app_share);
				sp.shareType = Platform.SHARE_APPS;
				sp.url=context.getResources().getString(R.string.app_url);
				sp.imagePath = SearchMusicActivity.TEST_IMAGE;//imagePath是本地的图片路径
				sp.filePath="baidu.com";
				platform.share(sp);
				Log.e("123", "222222出去了吧");
			}
			if("WechatFavorite".equals(platform.getName())){
				Log.e("123", "333333");
				Wechat.ShareParams sp = new Wechat.ShareParams();
				sp.title=context.getResources().getString(R.string.app_name);
				sp.text=context.getResources().getString(R.string.app_share);
				sp.shareType = Platform.SHARE_APPS;
				sp.url=context.getResources().getString(R.string.app_url);
				sp.imagePath = SearchMusicActivity.TEST_IMAGE;//imagePath是本地的图片路径
				platform.share(sp);
			}
		}
	}

}
