/*
 * Base for activities that use MusicService. onCreate starts the service and binds it through the
 * application context. The connection callback stores the service interface in the static
 * mediaPlaybackService and then calls the subclass hook onInitEnd, and onDestroy unbinds.
 * Subclasses also get a broadcast helper for the refresh actions and access to the main handler
 * kept in the RaldaVik singleton.
 */
package com.raldavik.activity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.raldavik.interfaces.IMediaPlaybackService;
import com.raldavik.service.MusicService;

import raldavik.MainActivity;
import raldavik.RaldaVik;

public abstract class BaseActivity extends FragmentActivity {
	
	public static final String REFRESH_LOCAL_LIST = "com.raldavik.refresh.local_list";
	public static final String REFRESH_SEARCH_LIST = "com.raldavik.refresh.search_list";
	public static final String REFRESH_FAVORITE_LIST = "com.raldavik.refresh.favorite_list";
	public static final String REFRESH_DOWNLOAD_LIST = "com.raldavik.refresh.download_list";
	public static final String[] REFRESH_ACTIONS = { REFRESH_LOCAL_LIST,
			REFRESH_SEARCH_LIST, REFRESH_FAVORITE_LIST,
			REFRESH_DOWNLOAD_LIST };
	public static final String FAVORITE_REMOVE = "com.raldavik.remove_favorite";
	/**
	 * Static, so all activities share the last bound service; it is null until the first
	 * onServiceConnected and is not cleared on disconnect.
	 */
	public static IMediaPlaybackService mediaPlaybackService;

	BroadcastReceiver infoBroadcastReceiver;
	IntentFilter infoFilter = new IntentFilter();

	protected abstract void onInitEnd();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 启动后台服务
		Intent intent = new Intent(this, MusicService.class);
		// Starting the service before binding keeps it running after this activity unbinds.
		// Binding and unbinding both go through getApplication(), so they act on the same context.
		startService(intent);
		// 绑定并初始化服务
		getApplication().bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplication().unbindService(serviceConnection);

	}

	/**
	 * A field initializer, so the connection already exists when onCreate binds with it.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MusicService.MediaBinder mediaBinder = (MusicService.MediaBinder) service;
			mediaPlaybackService = mediaBinder.getMediaPlaybackService();
			// 只有在后台服务bind之后才执行
			onInitEnd();
		}
	};

	void notifyChange(String action) {
		Intent i = new Intent(action);
		sendBroadcast(i);
	}
	
	public abstract void onVisible();
	public abstract void onInvisible();
	
	public  void setMainHandler(MainActivity.MainHandler mh) {
		RaldaVik.getInstance().setMainhandler(mh);
	}

	public  MainActivity.MainHandler getMainHandler() {
		return  RaldaVik.getInstance().getMainhandler();
	}
}
