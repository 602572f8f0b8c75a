/*
 * Callback contract a downloader calls once a song download has finished.
 */
package com.raldavik.listener;

/**
 * 
 * 广播后的回调--监听事件，判断是否下载完毕！
 * 
 * 
 */
public interface CompleteListener {

	public abstract void isComplete(int downloadFileSize);
}
