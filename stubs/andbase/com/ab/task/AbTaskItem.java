/*
 * Replacement for the AndBase library's AbTaskItem, written from the app's callers: one job for
 * AbTask, holding its listener.
 */
package com.ab.task;

public class AbTaskItem {

	private AbTaskListener listener;

	public void setListener(AbTaskListener listener) {
		this.listener = listener;
	}

	AbTaskListener getListener() {
		return listener;
	}
}
