/*
 * Replacement for the AndBase library's AbTaskListener, written from the app's callers: get() is
 * the work done off the UI thread, update() the follow-up on it.
 */
package com.ab.task;

public interface AbTaskListener {

	void get();

	void update();
}
