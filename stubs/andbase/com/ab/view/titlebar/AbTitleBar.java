/*
 * Replacement for the AndBase library's AbTitleBar, written from the app's callers: LoginActivity
 * only declares a field of this type, so it is a bare title bar layout.
 */
package com.ab.view.titlebar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AbTitleBar extends LinearLayout {

	public AbTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
