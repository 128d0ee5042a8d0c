package com.velnono.decorationgallery.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SelectEditText extends EditText {

	public SelectEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
