// Replacement for the AndBase library's AbStringHttpResponseListener, written from the app's
// callers: the listener every net.HttpApi call takes, receiving the answer body as a String.
package com.ab.http;

public class AbStringHttpResponseListener extends AbHttpResponseListener {

	public void onSuccess(int statusCode, String content) {
	}

	public void sendSuccessMessage(int statusCode, String content) {
		sendMessage(obtainMessage(0, new Object[] { Integer.valueOf(statusCode), content }));
	}
}
