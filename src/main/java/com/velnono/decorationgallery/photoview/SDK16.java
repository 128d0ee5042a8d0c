/*
 * Schedules a runnable to run on a view's next animation frame, using the API 16 call.
 */
package com.velnono.decorationgallery.photoview;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {
	public static void postOnAnimation(View v,Runnable r){
		v.postOnAnimation(r);
	}
}
