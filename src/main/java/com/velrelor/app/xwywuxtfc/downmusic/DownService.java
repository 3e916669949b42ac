/*
 * Runs queued downloads one at a time on a single worker thread and keeps the shared list of
 * pending and running tasks that DownFragment shows. onStartCommand builds a task from the intent
 * extras unless a task with the same id is already listed. Task callbacks arrive on the worker
 * thread and are posted to the main thread, which alone changes the list and sends the
 * ACTION_CHANGED broadcast. When the last task ends, the service stops itself.
 */
package com.velrelor.app.xwywuxtfc.downmusic;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.provider.DownHistory;
import com.velrelor.app.xwywuxtfc.uitl.file.DesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载服务：接收Down.downBook发来的任务（action ACTION_ADD），一次下载一个，
 * 任务有变化时发送ACTION_CHANGED广播（只发给本应用）。
 * 任务列表只在主线程里增删；DownloadTask的回调来自工作线程，转到主线程处理。
 */
public class DownService extends Service implements DownloadTaskListener {

	public static final String ACTION_ADD = "com.velrelor.app.xwywuxtfc.downtaskadd";
	public static final String ACTION_CHANGED = "com.velrelor.app.xwywuxtfc.downtaskchanged";
	/**
	 * ACTION_CHANGED的extra：true表示有任务下载完成（已下载列表要刷新）
	 */
	public static final String EXTRA_COMPLETED = "completed";

	/**
	 * Static so the UI can read it without binding to the service; it is read and changed on the
	 * main thread only.
	 */
	private static final List<DownloadTask> tasks = new ArrayList<>();

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept so that stopSelf(lastStartId) stops the service only if no later start command has
	 * arrived.
	 */
	private int lastStartId;

	/**
	 * 正在下载和排队的任务（主线程读取）
	 */
	public static List<DownloadTask> getTasks() {
		return tasks;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String id = intent.getStringExtra("id");
		// A repeated request for an id that is already queued or running is ignored.
		if (findTask(id) == null) {
			DesUtil desUtil = new DesUtil("YOUR_DES_KEY");
			// The DownloadTask constructor calls onPrepare. The broadcast that call posts runs
			// after tasks.add below, so the new task is already in the list when the UI redraws.
			DownloadTask task = new DownloadTask(this, id, intent.getStringExtra("url"),
					decrypt(desUtil, intent.getStringExtra("name")),
					decrypt(desUtil, intent.getStringExtra("artist")),
					decrypt(desUtil, intent.getStringExtra("album")), this);
			tasks.add(task);
			executor.execute(task);
		}
		// The system does not recreate the service after killing it unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	/**
	 * Down加密失败时传来的是原文，这时解密失败，就用原值
	 */
	private static String decrypt(DesUtil desUtil, String text) {
		try {
			return desUtil.decrypt(text);
		} catch (Exception e) {
			return text;
		}
	}

	private static DownloadTask findTask(String id) {
		for (DownloadTask task : tasks) {
			if (task.getId().equals(id)) {
				return task;
			}
		}
		return null;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}

	private void sendChanged(boolean completed) {
		Intent intent = new Intent(ACTION_CHANGED);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_COMPLETED, completed);
		sendBroadcast(intent);
	}

	/**
	 * 任务结束（完成、取消或出错）：移出列表，通知界面，没有任务时停止服务
	 */
	private void finish(final DownloadTask task, final boolean completed) {
		// Posted so that the list changes only on the main thread, where the UI reads it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				tasks.remove(task);
				sendChanged(completed);
				if (tasks.isEmpty()) {
					stopSelf(lastStartId);
				}
			}
		});
	}

	private void postChanged() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				sendChanged(false);
			}
		});
	}

	@Override
	public void onPrepare(DownloadTask task) {
		postChanged();
	}

	@Override
	public void onStart(DownloadTask task) {
		postChanged();
	}

	@Override
	public void onDownloading(DownloadTask task) {
		postChanged();
	}

	@Override
	public void onPause(DownloadTask task) {
		postChanged();
	}

	@Override
	public void onCancel(DownloadTask task) {
		finish(task, false);
	}

	@Override
	public void onCompleted(DownloadTask task) {
		DownHistory history = DownHistory.getInstance(this);
		// Runs on the worker thread before the task leaves the list; the id must parse as a long,
		// or this throws.
		history.addDownAudio(Long.parseLong(task.getId()), task.getName(), task.getArtist(),
				task.getAlbum(), task.getFilePath());
		history.addAudioName(task.getName());
		finish(task, true);
	}

	@Override
	public void onError(final DownloadTask task, final int errCode) {
		// The toast is shown on the main thread. A 404 gets the not-found message and any other
		// error gets the I/O message, each with the task's name.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(DownService.this, getString(
						errCode == DOWNLOAD_ERROR_FILE_NOT_FOUND ? R.string.dl_error_not_found
								: R.string.dl_error_io, task.getName()), Toast.LENGTH_SHORT).show();
			}
		});
		finish(task, false);
	}
}
