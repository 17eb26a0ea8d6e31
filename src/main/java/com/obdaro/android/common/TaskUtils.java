package com.obdaro.android.common;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the shared thread pool (parallel) rather than the default serial executor.
 */
public enum TaskUtils {
	;

	@SafeVarargs
	public static <P, G, R> AsyncTask<P, G, R> execute(AsyncTask<P, G, R> task, P... params) {
		return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
