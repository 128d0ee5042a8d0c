package com.velnono.decorationgallery.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SelectEditTexts extends EditText {

	public SelectEditTexts(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
