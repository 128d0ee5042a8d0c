/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent, written from the app's callers. Updates are
 * a Umeng service: the check always finds no update and shows nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
