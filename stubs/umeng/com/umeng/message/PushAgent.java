/*
 * Stand-in for the Umeng push SDK's PushAgent, written from the app's callers. Push is a Umeng
 * service: no message ever arrives; only the enabled flag is kept, in memory.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static PushAgent sInstance = null;

	private boolean mEnabled = false;

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent();
		}
		return sInstance;
	}

	public void onAppStart() {
	}

	public void enable() {
		mEnabled = true;
	}

	public void disable() {
		mEnabled = false;
	}

	public boolean isEnabled() {
		return mEnabled;
	}
}
