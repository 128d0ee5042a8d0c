/*
 * Replacement for the AndBase library's AbTaskPool, written from the app's callers: the shared
 * pool of background threads that AbTask runs on.
 */
package com.ab.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AbTaskPool {

	private static AbTaskPool sInstance = null;

	// Daemon threads, so that a waiting pool never keeps the process alive.
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AbTaskPool");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static synchronized AbTaskPool getInstance() {
		if (sInstance == null) {
			sInstance = new AbTaskPool();
		}
		return sInstance;
	}

	void execute(Runnable runnable) {
		mExecutor.execute(runnable);
	}
}
