/*
 * Builds and shows a one-key share dialog for a song. The title is "song-artist", the title link
 * is the song location, the text adds a "shared from [app name]" line, and the album logo is the
 * image. A ShareContentCustomizeDemo built from the same song then supplies music content for the
 * WeChat and Weibo targets.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

import com.raldavik.R;
import com.raldavik.domain.MyMusic;

public class ShowShareUtil {
    Context mContext;

    public ShowShareUtil(Context context) {
        mContext = context;
    }

    /**
     * musicitem and its song name, artist, location and album logo must be non-null, since each is
     * dereferenced with toString.
     */
    public void showSearchShare(boolean silent, String platform,MyMusic musicitem) {
        final OnekeyShare oks = new OnekeyShare();
        oks.setNotification(R.drawable.icon, mContext.getString(R.string.app_name));
        oks.setDialogMode();
        oks.setAddress("请输入联系人号码");//分享地址
        oks.setTitle(musicitem.getSong_name().toString()+"-"+musicitem.getArtist_name().toString());//标题
        oks.setTitleUrl(musicitem.getSong_location().toString());//URL地址
        oks.setText(musicitem.getSong_name().toString()+"-"+musicitem.getArtist_name().toString()+"\n"+"分享自["+mContext.getString(R.string.app_name)+"]");//分享文本
        oks.setImageUrl(musicitem.getAlbum_logo().toString());//网络图片URL地址
        oks.setUrl("http://www.baidu.com/");
        oks.setComment(mContext.getString(R.string.mycomment));//我对此分享的评论
        oks.setSite(mContext.getString(R.string.app_name));
        oks.setSiteUrl("http://sharesdk.cn");
        oks.setVenueName("ShareSDK");
        oks.setVenueDescription("This is a beautiful place!");
        oks.setLatitude(23.056082f);
        oks.setLongitude(113.385708f);
        oks.setSilent(silent);
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo(musicitem));
        oks.show(mContext);
    }
}
