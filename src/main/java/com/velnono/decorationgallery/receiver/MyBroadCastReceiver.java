/*
 * An empty BroadcastReceiver: onReceive ignores every broadcast, so behaviour comes only from
 * subclasses that override it.
 */
package com.velnono.decorationgallery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 广播接收者基类，MainActivity 用它接收 "com.tongyang.main"（所选分类或标签）
 */
public class MyBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
