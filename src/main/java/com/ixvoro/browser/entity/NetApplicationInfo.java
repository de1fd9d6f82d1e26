/*
 * Plain data holder for one downloadable app entry, with four named state codes; it has no logic.
 */
package com.ixvoro.browser.entity;

public class NetApplicationInfo {
	
	public static final int STATE_DOWNLOADING = 1;	//应用正在下载中
	public static final int STATE_PAUSE = 2;		//应用暂停
	public static final int STATE_INSTALL = 3;		//应用未安装
	public static final int STATE_START = 4;		//应用已安装
	
	public String iconUrl;
	public String title;
	public String packName;
	public String apkUrl;
	public String versionName;
	public int versionCode;
	public int type;	//代表APK/APP/游戏
	public long size;
	public int appType; //代表app属于热门还是最近应用或最近游戏
	public long currDownloadSize; // 已经下载多少
	public int state;
	public String crc32;
	public boolean isInstalled;
	public long favoriteId;
	public long folderId;
	public String folderName;
	/**
	 * These three start at -1, while the other numeric fields take Java's default of 0.
	 */
	public int updateState = -1;
	public int progress;		//用于更新下载

	public String classifyName; 		//分类的名称
	public long parentClassifyId = -1; 	//父分类的id
	public long classifyId = -1; 		//二级分类的id

}
