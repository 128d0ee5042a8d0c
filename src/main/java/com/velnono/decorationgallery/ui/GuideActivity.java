/*
 * Shows a guide screen with no title bar; its enter button records isGuide=false in the
 * yindao_jiemian preferences, then opens MainActivity and closes itself.
 */
package com.velnono.decorationgallery.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.velnono.decorationgallery.R;

/**
 * 
 * @category 引导页
 */
public class GuideActivity extends Activity {
	private static final String GUIDE_NAME = "yindao_jiemian";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide);
		findViewById(R.id.guide_enter).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences preferences = getSharedPreferences(GUIDE_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("isGuide", false);
				// commit writes synchronously, so the flag is saved before MainActivity starts.
				editor.commit();
				Intent intent = new Intent(GuideActivity.this, MainActivity.class);
				startActivity(intent);
				// finish keeps back from returning to the guide.
				finish();
			}
		});
	}
}
