/*
 * Builds the file-save path by appending a fixed subfolder to CommonUtil.getRootFilePath(), with
 * the suffix chosen by CommonUtil.hasSDCard().
 */
package com.raldavik.util;

/**
 * 存放文件的路径类
 */
public class FileManager {
	
	/**
	 * 获取文件保存路径
	 * 
	 * @return 文件保存路径
	 */
	public static String getSaveFilePath() {
		if (CommonUtil.hasSDCard()) {
			return CommonUtil.getRootFilePath() + "com.RaldaVik/files/"; // filepath
		} else {
			return CommonUtil.getRootFilePath() + "com.RaldaVik/files"; // filepath
		}
	}
}
