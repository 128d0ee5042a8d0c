/*
 * Subclass that adds nothing to SelectEditText; each constructor delegates, and the two-argument
 * form supplies the platform editTextStyle as the default style.
 */
package com.velnono.decorationgallery.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The new-password field: the same show/hide icon as SelectEditText.
 */
public class SelectEditTexts extends SelectEditText {

	public SelectEditTexts(Context context) {
		this(context, null);
	}

	public SelectEditTexts(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public SelectEditTexts(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
