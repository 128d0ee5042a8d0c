/*
 * Stand-in for the Umeng push SDK's UmengRegistrar, written from the app's callers. Push is a
 * Umeng service: the device is never registered, so its id is empty.
 */
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

	public static String getRegistrationId(Context context) {
		return "";
	}
}
