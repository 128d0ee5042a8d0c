// Replacement for the AndBase library's AbHttpResponseListener, written from the app's callers:
// a Handler on the main looper that turns the client's messages into callbacks on the UI thread.
package com.ab.http;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AbHttpResponseListener extends Handler {

	public AbHttpResponseListener() {
		super(Looper.getMainLooper());
	}

	public void onStart() {
	}

	public void onFailure(int statusCode, String content, Throwable error) {
	}

	public void onFinish() {
	}

	public void sendStartMessage() {
		sendMessage(obtainMessage(2));
	}

	public void sendFailureMessage(int statusCode, String content, Throwable error) {
		sendMessage(obtainMessage(1, new Object[] { Integer.valueOf(statusCode), content, error }));
	}

	public void sendFinishMessage() {
		sendMessage(obtainMessage(3));
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			Object[] ok = (Object[]) msg.obj;
			int status = (Integer) ok[0];
			if (this instanceof AbStringHttpResponseListener) {
				((AbStringHttpResponseListener) this).onSuccess(status, (String) ok[1]);
			} else if (this instanceof AbBitmapHttpResponseListener) {
				((AbBitmapHttpResponseListener) this).onSuccess(status, (Bitmap) ok[1]);
			}
			break;
		case 1:
			Object[] fail = (Object[]) msg.obj;
			onFailure((Integer) fail[0], (String) fail[1], (Throwable) fail[2]);
			break;
		case 2:
			onStart();
			break;
		case 3:
			onFinish();
			break;
		}
	}
}
