/*
 * Callbacks for one DownloadTask's lifecycle, each receiving the task. onError also gets a code,
 * and the two negative constants mark the file-not-found and I/O failure cases.
 */
package com.velrelor.app.xwywuxtfc.downmusic;

public interface DownloadTaskListener {

	/**
	 * IOException导致下载失败
	 */
	public static final int DOWNLOAD_ERROR_IO_ERROR=-2;
	/**
	 * 文件没找到
	 */
	public static final int DOWNLOAD_ERROR_FILE_NOT_FOUND=-1;

	
	/**
	 * 任务准备就绪
	 * @param task
	 */
	public void onPrepare(DownloadTask task);
	public void onStart(DownloadTask task);
	
	public void onDownloading(DownloadTask task);
	public void onPause(DownloadTask task);
	public void onCancel(DownloadTask task);
	public void onCompleted(DownloadTask task);
	
	public void onError(DownloadTask task, int errCode);
}
