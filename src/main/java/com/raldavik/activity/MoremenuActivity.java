/*
 * Implements the "more" menu screen: a single onClick switch routes each row tap to another
 * activity, a share intent, a web page, a media rescan, a cache clean or a back message to the
 * main handler. The app's cache size is read through a reflective call to
 * PackageManager.getPackageSizeInfo. The stats callback formats the byte count and posts it as a
 * what=1 Message to the activity's handler, which writes it into tv_cachesize. onCreate must run
 * initview before getCacheSize, so the label exists before the handler can write to it.
 */
package com.raldavik.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.raldavik.R;
import com.raldavik.util.CacheUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import raldavik.RaldaVik;

public class MoremenuActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Static, so it holds the back view of whichever instance ran onCreate last.
	 */
	public static View more_back;
	private TextView tv_cachesize;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				String cacheSize = (String) msg.obj;
				tv_cachesize.setText(cacheSize);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_moremenu_activity);
		more_back = this.findViewById(R.id.more_back);
		more_back.setOnClickListener(this);
		initview();
		getCacheSize();

	}

	public void initview() {
		RelativeLayout rl_story = (RelativeLayout) findViewById(R.id.rl_story);
		RelativeLayout rl_share = (RelativeLayout) findViewById(R.id.rl_share);
		RelativeLayout rl_scan = (RelativeLayout) findViewById(R.id.rl_scan);
		RelativeLayout rl_home = (RelativeLayout) findViewById(R.id.rl_home);
		RelativeLayout rl_language = (RelativeLayout) findViewById(R.id.rl_language);
		RelativeLayout rl_help = (RelativeLayout) findViewById(R.id.rl_help);
		RelativeLayout rl_cleancache = (RelativeLayout) findViewById(R.id.rl_cleancache);
		RelativeLayout rl_aboutus = (RelativeLayout) findViewById(R.id.rl_aboutus);
		tv_cachesize = (TextView) findViewById(R.id.tv_cachesize);

		rl_story.setOnClickListener(this);
		rl_share.setOnClickListener(this);
		rl_scan.setOnClickListener(this);
		rl_home.setOnClickListener(this);
		rl_language.setOnClickListener(this);
		rl_help.setOnClickListener(this);
		rl_cleancache.setOnClickListener(this);
		rl_aboutus.setOnClickListener(this);

	}

	@Override
	protected void onInitEnd() {

	}

	// 代码集成
	private void showShare(boolean silent, String platform) {
		// Builds a ShareSDK one-key share with fixed content; a null platform leaves the target
		// choice to the share UI, while silent plus a platform shares straight to that platform.
		OnekeyShare oks = new OnekeyShare();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.icon, getString(R.string.app_name));
		// address是接收人地址
		oks.setAddress("请输入联系人号码");
		// title标题
		oks.setTitle(getResources().getString(R.string.share_to));
		// titleUrl是标题的网络链接
		oks.setTitleUrl("baidu.com");
		// text是分享文本
		oks.setText(getResources().getString(R.string.app_share));
		oks.setImageUrl("http://img.baidu.com/img/iknow/avarta/66/r6s1g6.gif");
		oks.setUrl("http://www.baidu.com/");
		// comment是我对这条分享的评论
		oks.setComment(getString(R.string.mycomment));
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://sharesdk.cn");

		oks.setVenueName("ShareSDK");
		oks.setVenueDescription("This is a beautiful place!");
		// 设置地理位置纬度
		oks.setLatitude(23.056082f);
		// 设置地理位置经度
		oks.setLongitude(113.38571f);
		// 是否直接分享（true则直接分享）
		oks.setSilent(silent);
		// 指定分享平台，和silent一起使用可以直接分享到指定的平台
		if (platform != null) {
			oks.setPlatform(platform);
		}

		// 启动分享GUI
		oks.show(this);
	}

	@Override
	public void onVisible() {

	}

	@Override
	public void onInvisible() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_scan:
			// sendBroadcast returns without waiting for the scanner, so the refresh message can
			// reach the list before the new files are indexed.
			scanSdCard();
			MusicListActivity1.mlisthandler.sendEmptyMessage(MusicListActivity1.REFRESHLIST);
			break;
		case R.id.rl_story:
			Intent intent1 = new Intent(MoremenuActivity.this,
					StoryActivity.class);
			startActivity(intent1);
			break;
		case R.id.rl_share:
			// 正常消息
		    Intent intent = new Intent();
		    intent.setAction(Intent.ACTION_SEND);
		    // Plain text: only apps that take shared text offer themselves as a target.
		    intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		    intent.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.app_share));
		    intent.putExtra(Intent.EXTRA_TITLE, "StarPlay");
		    startActivity(intent);
			break;
		case R.id.rl_home:
			Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://"+getString(R.string.home_url)));
			startActivity(intent2);
			break;
		case R.id.rl_language:
			Intent intent3 = new Intent(MoremenuActivity.this,
					LanguageActivity.class);
			startActivity(intent3);
			break;
		case R.id.rl_help:
			Intent intent4 = new Intent(MoremenuActivity.this,
					HelpActivity.class);
			startActivity(intent4);
			break;
		case R.id.rl_cleancache:
			// 清除应用的数据
			Context mContext = RaldaVik.getInstance().getMContext();
			CacheUtils.cleanApplicationData(mContext);

			Toast.makeText(mContext, R.string.cache_tip,
					Toast.LENGTH_SHORT).show();

			getCacheSize();
			break;
		case R.id.rl_aboutus:
			Intent intent5 = new Intent(MoremenuActivity.this,
					AboutUpdateActivity.class);
			startActivity(intent5);
			break;
		case R.id.more_back:
			// Back does not finish this activity; it asks the main handler to show the play
			// screen.
			Message m = new Message();
		    m.what = RaldaVik.PLAYACTIVITY;
		    getMainHandler().sendMessage(m);
		    break;
		}
	}

	/**
	 * 获取当前应用程序的缓存大小，通过反射调用 getPackageSizeInfo，结果经 handler 显示
	 */
	public void getCacheSize() {
		// getPackageSizeInfo is called reflectively with a String package name and an observer. If
		// the lookup or the call fails, the stack trace is printed and the label keeps its old
		// text.
		try {
			// 1. 包管理者对象
			Context mContext = RaldaVik.getInstance().getMContext();
			PackageManager pm = mContext.getPackageManager();

			// 2. getPackageSizeInfo 在 PackageManager 中声明
			Method method = PackageManager.class.getMethod(
					"getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			// 3. 反射
			method.invoke(pm, mContext.getPackageName(),
					new IPackageStatsObserver.Stub() {

						// pStats 他所包含就是填充数据

						// succeeded 是否成功
						@Override
						public void onGetStatsCompleted(PackageStats pStats,
								boolean succeeded) throws RemoteException {
							
							// cacheSize is in bytes; format turns it into a short size string with
							// a unit, such as kB or MB, using the platform Formatter.
							long cacheSize = pStats.cacheSize;
							
							System.out.println("大小为"+ cacheSize);
							
							System.out.println(format(RaldaVik.getInstance().getMContext(), cacheSize));
							
							String appCacheSzie = format(RaldaVik.getInstance().getMContext(), cacheSize);
							
							// what=1 is the only code the activity handler acts on; obj carries
							// the formatted string.
							Message msg = Message.obtain();
							msg.what = 1;
							msg.obj = appCacheSzie;
							handler.sendMessage(msg);
						}
					});

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	 /**将字节类型的文件大小转换为带字节能看懂的 用Formatter
	    * @param context 上下文对象
	    * @param size 需要转换的大小
	    */
	public String format(Context context,long size)
	{
		return Formatter.formatFileSize(context, size);
	}
	
	private void scanSdCard() {
		// Scans only the app's own Music folder on external storage, not the whole card.
		String file = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/RaldaVik/Music/";
		folderScan(file);
	}

	/**
	 * 通知媒体库扫描一个指定的文件
	 */
	private void fileScan(String file) {
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.parse("file://" + file)));
	}

	/**
	 * 递归扫描目录下的 mp4、mp3、jpg 文件
	 */
	private void folderScan(String path) {
		// A missing path or a plain file does nothing, and a null listFiles result (for example,
		// an unreadable directory) stops that branch. Subfolders recurse to any depth. The suffix
		// test is case-sensitive, so "song.MP3" is not scanned.
		File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null) {
				return;
			}
			for (File f : files) {
				if (f.isFile()) {
					String name = f.getName();
					if (name.endsWith(".mp4") || name.endsWith(".mp3")
							|| name.endsWith(".jpg")) {
						fileScan(f.getAbsolutePath());
					}
				} else {
					folderScan(f.getAbsolutePath());
				}
			}
		}
	}
}
