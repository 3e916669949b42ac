package com.velrelor.app.xwywuxtfc.net;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The small fixed pool that runs HttpUtil's requests. HttpUtil waits on each request's Future, and
 * cancels it when the waiting task is interrupted (AsyncTask.cancel(true)).
 */
public class RequestThreadPool {

	private static final ThreadPoolExecutor mPool = new ThreadPoolExecutor(4, 4,
			60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	static {
		// Idle threads end after a minute, so an unused pool holds none.
		mPool.allowCoreThreadTimeOut(true);
	}

	public static <T> Future<T> submit(Callable<T> task) {
		return mPool.submit(task);
	}

	/**
	 * Called after a loading task is cancelled: drops from the queue the requests that were
	 * cancelled before they started. Requests of other screens are left alone.
	 */
	public static void finish() {
		mPool.purge();
	}
}
