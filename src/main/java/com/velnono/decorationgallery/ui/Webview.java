/*
 * Shows a web page in a WebView, taking the address from the "url" extra and the title from the
 * "name" extra. JavaScript and zoom controls are on, links load inside the same view, and
 * downloads are handed to an external app. A progress bar tracks loading, while the back key and
 * the "returns" bar both go to MainActivity. A network receiver is registered in onCreate and
 * removed in onDestroy.
 */
package com.velnono.decorationgallery.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.receiver.NetBroadcastReceiver;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 优惠信息详情
 */
public class Webview extends AbActivity{
	private WebView webView;
	private String name;
	private ProgressBar progressbar;
	private TextView names;
	private RelativeLayout returns;
	private RelativeLayout r2;
	private TextView quxiao;
	private ProgressBar jindu;
	private String Url;
	private TextView tishi;
	private ImageView img1;
	private ImageView img2;
	private ImageView fanh;
	private NetBroadcastReceiver myReceiver;
	private RelativeLayout sorting;
	/**
	 * Stays true until the first page reaches 100%; only before that can the hint text appear.
	 */
	boolean firstLoad = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupon_webview);
		//友盟消息推送
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		registerReceiver();
		Intent intent=getIntent();
		// Both extras are cast to String, and a missing extra gives null.
		name=(String) intent.getSerializableExtra("name");
		Url=(String) intent.getSerializableExtra("url");
		// initWebView runs first because iniData attaches listeners to views it looks up.
		initWebView();
		iniData();
	}
	

	private void iniData() {
		// "returns" opens MainActivity and finishes, while r2 only finishes, going back to
		// whichever activity is below.
		returns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Webview.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		r2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void initWebView() {
		names=(TextView) findViewById(R.id.insp_titsle);
		names.setText(name);
		returns=(RelativeLayout) findViewById(R.id.returns);
		r2 = (RelativeLayout)findViewById(R.id.r2);
		img1 = (ImageView)findViewById(R.id.fanh_xih);
		img2 = (ImageView)findViewById(R.id.imageView1);
		// Hides both images and shows r2 as the close button.
		img1.setVisibility(View.GONE);
		img2.setVisibility(View.GONE);
		r2.setVisibility(View.VISIBLE);
		
		webView = (WebView) findViewById(R.id.webView);
		jindu = (ProgressBar) findViewById(R.id.ind);
		tishi = (TextView) findViewById(R.id.ts);
		
		webView.setWebChromeClient(new chromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.requestFocus();
		webView.loadUrl(Url);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Download links are handed to the system (a browser or downloader) to save the
				// file.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation stays in this WebView; returning true tells it the app has
				// handled the load.
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// For a failing address with a fragment, such as "page#part", "page" is loaded and
				// then two history steps are undone.
				if (failingUrl.contains("#")) {
					view.loadUrl(failingUrl.split("#")[0]);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					view.goBack();
					view.goBack();
				}
			}
			
		});
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back never walks the WebView history; it always opens MainActivity and finishes.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent=new Intent(Webview.this, MainActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	/**
	 * 注册网络监听
	 * 
	 */
	private void registerReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// 注册网络连接监听
		myReceiver = new NetBroadcastReceiver();
		registerReceiver(myReceiver, myIntentFilter);
	}

	/**
	 * 移除网络监听
	 * 
	 */
	private void unregisterReceiver() {
		unregisterReceiver(myReceiver);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}
	@Override
	public void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onPageStart("Webview");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPageEnd("Webview");
		MobclickAgent.onPause(this);
	}
	

	class chromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100% both the bar and the hint are hidden, and firstLoad is cleared so the hint stays
			// hidden on later loads.
			if (newProgress == 100) {  
				jindu.setVisibility(View.GONE);
				tishi.setVisibility(View.GONE);
                firstLoad = false;
            } else {
                // The hint shows only while the bar is hidden and no page has finished yet, so it
                // appears at the start of the first load.
                if (jindu.getVisibility() == View.GONE && firstLoad) {
                	tishi.setVisibility(View.VISIBLE);
                }
                jindu.setVisibility(View.VISIBLE);
                jindu.setProgress(newProgress);
            }  
			super.onProgressChanged(view, newProgress);
		}	
	}
	
	
}
