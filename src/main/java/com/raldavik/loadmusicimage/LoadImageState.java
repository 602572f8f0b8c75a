/*
 * Callbacks an image load reports at its start, its finish and on failure.
 */
package com.raldavik.loadmusicimage;

/**
 * 提供过程状态下简单的UI布局操作
 * 
 */
public interface LoadImageState {
	public void loadImageStart();

	public void loadImageEnd();

	public void loadImageError();
}
