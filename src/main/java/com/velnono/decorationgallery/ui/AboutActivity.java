/*
 * Shows an about screen with the header title set to "关于", both header icons hidden, the app's
 * version name and a clickable link. onCreate calls iniView, iniData and Listener in that order,
 * because iniData writes into views, and uses a version, that iniView looked up. Tapping the
 * returns layout finishes the activity. Page time is reported to MobclickAgent in onResume and
 * onPause, and PushAgent is told the app started in onCreate.
 */
package com.velnono.decorationgallery.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.velnono.decorationgallery.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/************
 * 介绍
 */
public class AboutActivity extends AbActivity implements View.OnClickListener{

	private	RelativeLayout returns ;
	private TextView names;
	private ImageView img1,img2;
	private TextView tv,myversion,wangzhi;
	private String versionName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_mian );
		PushAgent.getInstance(this).onAppStart();
		
		iniView();
		iniData();
		Listener();
		
	}
	
	private void iniView(){
		Display mDisplay = getWindowManager().getDefaultDisplay();
		int width = mDisplay.getWidth();
		//得到版本信息
		try {
			// If the lookup throws, versionName stays null, and the label later reads "版本:null".
			versionName=getVersionName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		names=(TextView) findViewById(R.id.insp_titsle);
		names.setText("关于");
		returns = (RelativeLayout) findViewById(R.id.returns);
		img1=(ImageView) findViewById(R.id.fanh_xih);
		img2=(ImageView) findViewById(R.id.imageView1);
		img1.setVisibility(View.GONE);
		img2.setVisibility(View.GONE);
		
		myversion=(TextView) findViewById(R.id.myversion);
		tv=(TextView) findViewById(R.id.textView3);
		
		wangzhi=(TextView) findViewById(R.id.wangzhi);
		

		// Only on a display exactly 1080 px wide does the link get a 280 px bottom margin and the
		// text a size of 13; other widths keep the layout's values.
		if (width==1080) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) wangzhi.getLayoutParams();
			lp.setMargins(0, 0, 0, 280);
			tv.setTextSize(13);
			
		}
		
	}
	

	private void iniData(){
		
		myversion.setText("版本:"+versionName);
		// The anchor inside the HTML only reacts to taps once the movement method below is set.
		wangzhi.setText(Html.fromHtml("<font color='#99c700'><a href=\"http://www.gallery-app.example\">www.gallery-app.example</a> "));
		wangzhi.setMovementMethod(LinkMovementMethod.getInstance());
		
		
	}
	
	
	private void Listener(){
		returns.setOnClickListener(this);
	
	}
	
	
	@Override
	public void onClick(View v) {
		// returns is the only view given this listener, so it is the only case handled.
		switch(v.getId()){
		case R.id.returns:
			finish();
			break;
		}
	}
	
	
	/******
	 * 得到版本信息
	 * @return versionname
	 * @throws Exception
	 */
	private String getVersionName() throws Exception{
		PackageManager packageManager=getPackageManager();
		// Flags of 0 ask for no extra package data, since only the manifest's versionName is
		// needed.
		PackageInfo packInfo=packageManager.getPackageInfo(getPackageName(), 0);
		return packInfo.versionName;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so each visit is timed.
		MobclickAgent.onPageStart("AboutActivity"); //统计页面
		MobclickAgent.onResume(this);//统计时长
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AboutActivity");
		MobclickAgent.onPause(this);
	}

}
