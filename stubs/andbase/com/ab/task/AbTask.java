/*
 * Replacement for the AndBase library's AbTask, written from the app's callers: runs an item's
 * get() on AbTaskPool's threads, then its update() on the main thread.
 */
package com.ab.task;

import android.os.Handler;
import android.os.Looper;

public class AbTask {

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public void execute(AbTaskItem item) {
		final AbTaskListener listener = item.getListener();
		if (listener == null) {
			return;
		}
		AbTaskPool.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				listener.get();
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.update();
					}
				});
			}
		});
	}
}
