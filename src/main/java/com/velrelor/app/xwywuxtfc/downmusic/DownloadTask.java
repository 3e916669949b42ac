/*
 * Downloads one URL into a file named after the task id and reports each stage to its listener on
 * whichever thread reaches that stage. Bytes go to a ".tmp" sibling that is renamed only after the
 * size check passes, so the final file exists only for a finished download. cancel() and run()
 * share the started and cancelled flags under the object's lock to decide which of them reports
 * the cancellation.
 */
package com.velrelor.app.xwywuxtfc.downmusic;

import android.content.Context;

import com.velrelor.app.xwywuxtfc.commons.Urls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 一个下载任务。run()在工作线程里执行，用HttpURLConnection把url下载到
 * 应用外部文件目录（Context.getExternalFilesDir(null)，无需存储权限）下的Urls.DOWN_FILEDIR，
 * 文件名为"id+扩展名"。先写入".tmp"文件，完成后再改名，所以半截的文件不会被当成已下载。
 * 所有进度都报告给DownloadTaskListener（在工作线程里回调）。
 */
public class DownloadTask implements Runnable {

	private static final int BUFFER_SIZE = 8192;

	private final String id;
	private final String url;
	private final String name;
	private final String artist;
	private final String album;
	private final File file;
	private final DownloadTaskListener listener;

	/**
	 * Written by the worker thread and read by the UI thread, hence volatile.
	 */
	private volatile long downloadSize;
	private volatile long totalSize;
	private boolean started;
	private volatile boolean cancelled;

	public DownloadTask(Context context, String id, String url, String name, String artist,
			String album, DownloadTaskListener listener) {
		this.id = id;
		this.url = url;
		this.name = name;
		this.artist = artist;
		this.album = album;
		this.listener = listener;
		File dir = new File(context.getExternalFilesDir(null), Urls.DOWN_FILEDIR);
		this.file = new File(dir, id + extension(url));
		listener.onPrepare(this);
	}

	/**
	 * url路径最后一段的扩展名（含"."），没有时用".mp3"
	 */
	private static String extension(String url) {
		// For ".../b.m4a?x=1" the query is cut off, the last segment is "b.m4a" and the result is
		// ".m4a". A segment with no dot, or whose only dot comes first as in ".hidden", gives
		// ".mp3".
		String path = url;
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		String last = path.substring(path.lastIndexOf('/') + 1);
		int dot = last.lastIndexOf('.');
		return dot > 0 ? last.substring(dot) : ".mp3";
	}

	@Override
	public void run() {
		// Whichever of run() and cancel() takes the lock first decides the outcome. A cancel
		// before this point is reported by cancel() and run() exits; a cancel after it is left for
		// run() to report.
		synchronized (this) {
			if (cancelled) {
				return;// 排队时已取消，onCancel已经报告过了
			}
			started = true;
		}
		listener.onStart(this);
		File tmp = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = null;
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				listener.onError(this, DownloadTaskListener.DOWNLOAD_ERROR_FILE_NOT_FOUND);
				return;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				listener.onError(this, DownloadTaskListener.DOWNLOAD_ERROR_IO_ERROR);
				return;
			}
			// This is -1 when the server sends no length, which skips the size check below and
			// keeps the percent at 0.
			totalSize = conn.getContentLength();
			int lastPercent = -1;
			try (InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(tmp)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// The chunk just read is dropped. The streams close at the end of the try,
					// before the temporary file is deleted.
					if (cancelled) {
						break;
					}
					out.write(buffer, 0, n);
					downloadSize += n;
					// 百分比变了才报告，免得每块数据都发一次广播
					if (getPercent() != lastPercent) {
						lastPercent = getPercent();
						listener.onDownloading(this);
					}
				}
			}
			if (cancelled) {
				tmp.delete();
				listener.onCancel(this);
				return;
			}
			// A body shorter than its stated length, such as 5000 of 8192 bytes, is treated as an
			// error rather than a finished file.
			if (totalSize > 0 && downloadSize != totalSize) {
				throw new IOException("incomplete download: " + downloadSize + "/" + totalSize);
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("cannot rename " + tmp);
			}
			listener.onCompleted(this);
		} catch (IOException e) {
			e.printStackTrace();
			tmp.delete();
			// Every I/O failure, including an unreachable host or a failed rename, removes the
			// partial file and is reported as DOWNLOAD_ERROR_IO_ERROR.
			listener.onError(this, DownloadTaskListener.DOWNLOAD_ERROR_IO_ERROR);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 取消任务：还在排队时立即报告onCancel；下载中则在下一块数据后停止、删掉临时文件并报告onCancel
	 */
	public void cancel() {
		synchronized (this) {
			cancelled = true;
			if (started) {
				return;
			}
		}
		listener.onCancel(this);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	/**
	 * 文件总大小，服务器没给长度时为-1
	 */
	public long getTotalSize() {
		return totalSize;
	}

	/**
	 * 已下载的百分比（0-100），总大小未知时为0
	 */
	public int getPercent() {
		long total = totalSize;
		// totalSize is read once, so the check and the division use the same value, and long
		// arithmetic keeps downloadSize * 100 from overflowing. For example, 4096 of 8192 bytes
		// gives 50.
		return total > 0 ? (int) (downloadSize * 100 / total) : 0;
	}

	/**
	 * 下载完成后的文件路径
	 */
	public String getFilePath() {
		return file.getPath();
	}
}
