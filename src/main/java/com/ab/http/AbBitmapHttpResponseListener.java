/*
 * Passes a Bitmap response on by packing its status code and image into a message sent through the
 * inherited sendMessage.
 */
package com.ab.http;

import android.graphics.Bitmap;

public class AbBitmapHttpResponseListener extends AbHttpResponseListener {
     
        @SuppressWarnings("unused")
        private static final String TAG = "AbBitmapHttpResponseListener";

    /**
     * Does nothing by default; subclasses override it to receive the image.
     */
    public void onSuccess(int statusCode, Bitmap content) {
        }

    public void sendSuccessMessage(int statusCode, Bitmap responseBody) {
        // Message code 0 carries an array holding the boxed status code first and the bitmap
        // second.
        sendMessage(obtainMessage(0, new Object[] { Integer.valueOf(statusCode), responseBody }));
    }
}
