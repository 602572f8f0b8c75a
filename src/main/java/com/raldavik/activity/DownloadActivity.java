/*
 * Hosts the download screen: a two-page HorizontalViewPager with the downloaded list at index 0
 * and the downloading list at index 1, a tab indicator that slides with scrolling, and a bottom ad
 * banner. Other code reaches the live instance through the static myhandler and context fields. A
 * message with what 10086 carries a song and its progress handler, which MyHandler forwards to the
 * downloading fragment's listener.
 */
package com.raldavik.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nineoldandroids.view.ViewHelper;
import com.raldavik.R;
import com.raldavik.cache.ImageLoader;
import com.raldavik.customview.HorizontalViewPager;
import com.raldavik.db.DatabaseUtil;
import com.raldavik.domain.MyMusic;
import com.raldavik.fragment.DownloadedFragment;
import com.raldavik.fragment.DownloadingFragment;
import com.raldavik.loadmusicimage.MyImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import raldavik.RaldaVik;

public class DownloadActivity  extends BaseActivity implements View.OnClickListener{
    int flag=1;
    boolean check;
    private String DOWNLOADSTOP="downloadstop";
    private String DOWNLOADCONTINUE="downloadcontinue";
    private final int CHANGE_BACK_GROUND=3;
    private MyImageLoader imageLoader=null;

    public static View cloud_back;
    private List<LinearLayout> lyList=new ArrayList<LinearLayout>();





    private ListView lv_music_download;// 下载列表
    private List<MyMusic> DownloadList;

    private int pagerCount=2;
    List<Fragment> fragmentList = new ArrayList<Fragment>();
    private View view_downloadindicator;
    private LinearLayout root;
    private HorizontalViewPager vp_download_viewpager;
    DownloadingFragment.MusicDownloadingListener downloiadListener;
    /**
     * 单个pager宽度
     */
    private int indicatorWidth;
    private ImageLoader mImageloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_download_activity);
        cloud_back = findViewById(R.id.cloud_back);
        cloud_back.setOnClickListener(this);

        // myhandler and context are static and set here, so they stay null until a
        // DownloadActivity is created and then point at the latest instance.
        myhandler = new MyHandler();
        context=this;
        // Calls updateAllState(0) on every creation, before the pager and fragments are built.
        new DatabaseUtil(this).updateAllState(0);
        initview();
        AdView mAdView = (AdView) findViewById(R.id.adView_bottom);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }


    public void initview(){
        TextView tv_downloading = (TextView) findViewById(R.id.tv_downloading);
        TextView tv_downloaded = (TextView) findViewById(R.id.tv_downloaded);
        vp_download_viewpager = (HorizontalViewPager) this.findViewById(R.id.vp_download_viewpager);
        tv_downloading.setOnClickListener(this);
        tv_downloaded.setOnClickListener(this);

        view_downloadindicator =  findViewById(R.id.view_downloadindicator);
        setIndicatorSize(pagerCount);
        // The adapter reads fragmentList only inside getItem, so both fragments must be in the
        // list before the pager asks for a page, even though the adapter is attached first.
        DownloadAdapter downloadAdapter = new DownloadAdapter(getSupportFragmentManager());
        vp_download_viewpager.setAdapter(downloadAdapter);
        vp_download_viewpager.setOnPageChangeListener(onPageChangeListener);
        vp_download_viewpager.setOffscreenPageLimit(1);
        DownloadingFragment downloadingFragment = new DownloadingFragment();
        // The listener is taken right after the fragment is constructed and kept for MyHandler; if
        // it is null, new downloads are not passed on.
        downloiadListener = downloadingFragment.getDownloiadListener();
        DownloadedFragment downloadedFragment = new DownloadedFragment();
        // Insertion order fixes the page indices: 0 is downloaded and 1 is downloading, matching
        // the tab clicks and the casts in onPageSelected and the update methods.
        fragmentList.add(downloadedFragment);
        fragmentList.add(downloadingFragment);
    }




    public class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj must be a HashMap with a MyMusic under "bean" and a Handler under "handler";
            // other types throw ClassCastException, and a missing "bean" throws at setHandler. The
            // pager switches to the downloading page first.
            if(msg.what==10086){
                vp_download_viewpager.setCurrentItem(1);
                Log.e("下载了","下载了");
                HashMap<String, Object> mMap = (HashMap<String, Object>) msg.obj;
                MyMusic musicinfo= (MyMusic) mMap.get("bean");
                Handler percentageHandler= (Handler) mMap.get("handler");
                musicinfo.setHandler(percentageHandler);
                if(downloiadListener!=null)
                downloiadListener.addNewMusic(musicinfo, percentageHandler);
            }
        }
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Guarded because unregisterReceiver throws for a receiver that was never registered.
        if(infoBroadcastReceiver!=null) unregisterReceiver(infoBroadcastReceiver);
    }

    @Override
    protected void onInitEnd() {

    }

    @Override
    public void onVisible() {

    }

    @Override
    public void onInvisible() {

    }
    public static MyHandler myhandler = null;
    private int DOWNLOAING = 1;
    private int DOWNLOAFINISHED = 2;
    public static Context context;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_downloaded:
                vp_download_viewpager.setCurrentItem(0);
                break;
            case R.id.tv_downloading:
                vp_download_viewpager.setCurrentItem(1);
                break;
            case R.id.cloud_back:
                // Sends a RaldaVik.PLAYACTIVITY message to the main handler held by the RaldaVik
                // singleton, so one must already have been stored through setMainHandler.
                Message m = new Message();
                m.what = RaldaVik.PLAYACTIVITY;
                getMainHandler().sendMessage(m);
                break;
            default:
                break;
        }
    }
    /**
     * 滑动指示器
     * @param position
     * @param positionOffset
     */
    private void scrollIndicator(int position, float positionOffset){
        // The offset is measured in page widths. On a 1080 px screen with two pages,
        // indicatorWidth is 540, so position 0 at offset 0.5 gives 270 and position 1 at offset 0
        // gives 540.
        int translationX=(int) (indicatorWidth  * (position) + indicatorWidth * positionOffset);
        ViewHelper.setTranslationX(view_downloadindicator, translationX);
    }

    /**
     * 设置指示器大小。
     * @param pagerCount
     */
    private void setIndicatorSize(int pagerCount){
        int screenWidth = getScreenWidth(this);
        ViewGroup.LayoutParams layoutParams = view_downloadindicator.getLayoutParams();
        // A zero count would divide by zero, so in that case the width stays as laid out;
        // requestLayout makes the new width take effect.
        if(pagerCount!=0){
            indicatorWidth = screenWidth / pagerCount;
            layoutParams.width = indicatorWidth;
            view_downloadindicator.requestLayout();
        }

    }

    public int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }
    //设置滑动切页面的监听
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            scrollIndicator(position,positionOffset);
            int translationX=(int) (indicatorWidth  * (position) + indicatorWidth * positionOffset);
            ViewHelper.setTranslationX(view_downloadindicator,translationX);
            System.out.println("positionOffsetPixels" + positionOffsetPixels + "positionOffset" +positionOffset);

        }

        @Override
        public void onPageSelected(int position) {
            // Reloads the downloaded page through initData each time that page is selected.
            if(position==0){
                DownloadedFragment downloadedFragment = (DownloadedFragment) fragmentList.get(0);
                if(downloadedFragment!=null){
                    downloadedFragment.initData();
                }

            }
            System.out.println("页面滑动了");
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };
    /**
     * pager的适配器
     */
    public class DownloadAdapter extends FragmentPagerAdapter {
        public DownloadAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // pagerCount must match the size of fragmentList.
            return pagerCount;
        }

        /**
         * FragmentPagerAdapter calls getItem only when it has no fragment stored for the position,
         * so the instances in fragmentList are reused.
         */
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

    }
    /**
     * The cast relies on index 0 holding the DownloadedFragment.
     */
    public void updateDownloadedData(){
        DownloadedFragment downloadedFragment = (DownloadedFragment) fragmentList.get(0);
        if(downloadedFragment!=null){
            downloadedFragment.updateData();
        }
    }
    /**
     * Asks the downloading page to drop a finished song; the cast relies on index 1 holding the
     * DownloadingFragment.
     */
    public void updateDownloadingData(MyMusic musicInfo){
        DownloadingFragment downloadingFragment = (DownloadingFragment) fragmentList.get(1);
        if(downloadingFragment!=null){
            downloadingFragment.removeDownloadFinish(musicInfo);
        }
    }
}
