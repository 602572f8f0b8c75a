/*
 * Creates the four tab fragments lazily and keeps each in a static map keyed by position, so later
 * calls for the same position return the same instance. cleanHashMap drops the whole map, and the
 * next createFragment starts over with new instances.
 */
package com.raldavik.fragment;

import android.support.v4.app.Fragment;

import java.util.HashMap;

/**
 * @Description: 整个APP的Fragment工厂.
 *         此factory用于生成和缓存各个Fragment,以供切换使用
 */
public class SearchFragmentFactory {

    /** 缓存Fragment的表 */
    private static HashMap<Integer, Fragment> cacheFragment = new HashMap<Integer, Fragment>();

    /**
     * 根据position返回对应的创建的Fragment
     * @param position 第几个Fragment
     *
     */
    public static Fragment createFragment(int position) {
        // cleanHashMap sets the map to null, so it is rebuilt here before use.
        if(cacheFragment == null){
            cacheFragment = new HashMap<Integer, Fragment>();
        }

        Fragment fragment = cacheFragment.get(position);

        // 缓存中有对应的Fragment,直接取出复用
        if (fragment == null) {

            // 没有缓存对应的Fragment,重新生成新的Fragment
            switch (position) {
                // A position outside 0 to 3 leaves fragment null, and that null is stored and
                // returned.
                case 0:
                    fragment = new RecentlyPlayedFragment();
                    break;
                case 1:
                    fragment = new SearchFragment();
                    break;


                case 2:
                    fragment = new StarFragment();
                    break;

                case 3:
                    fragment = new TopChartsFragment();
                    break;

            }

            // 把对应的Fragment缓存到HashMap中
            cacheFragment.put(position, fragment);
        }

        return fragment;
    }  //end_createFragment
    
    public static void cleanHashMap(){
    	cacheFragment = null;
    }
    
    /**
     * Returns the live map itself, which is null after cleanHashMap until createFragment runs
     * again.
     */
    public static HashMap<Integer, Fragment> getHashMap(){
    	return cacheFragment;
    }
}
