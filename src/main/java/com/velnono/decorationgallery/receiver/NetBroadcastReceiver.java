/*
 * Reacts to each connectivity broadcast by reading flags from the "Image" preferences. On a
 * connected mobile network it shows a confirm dialog, unless the user has already continued with
 * the box ticked, has already dismissed the prompt, or the shared CommonUtils.NO_NET flag is set.
 * A connected Wi-Fi network clears NO_NET and the "ShowDialog" flag, which re-arms the prompt. The
 * dialog's buttons and checkbox write those flags through the shared editor, and its dismiss
 * listener sets NO_NET when "continue" was not chosen. MyshowDialog uses mContext and editor, so
 * onReceive must set them first.
 */
package com.velnono.decorationgallery.receiver;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.util.CommonUtils;

/**
 * 网络变化广播接收器
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The last dialog built by MyshowDialog; both button listeners dismiss it through this field.
	 */
	private Dialog dialog;
	private Context mContext;
	// 判断是否继续
	private boolean isjixu = false;
	/**
	 * Mirrors the checkbox, and the confirm listener reads it to choose which flag to persist.
	 */
	private boolean check = true;
	/**
	 * sp and editor are rebuilt on every broadcast, and the dialog callbacks commit through
	 * whichever editor is current.
	 */
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		sp = mContext
				.getSharedPreferences("Image", Context.MODE_PRIVATE);
		editor = sp.edit();
		// True once the user continued with the box ticked; the Wi-Fi branch does not reset it, so
		// the prompt stays off.
		boolean isCheck = sp.getBoolean("isCheck", false);
		// True after cancel or an unticked continue; only a Wi-Fi connection clears it again.
		boolean ShowDialog = sp.getBoolean("ShowDialog", false);
		Log.v("TOUCH", isCheck + "=isCheck");
		Log.v("TOUCH", ShowDialog + "=ShowDialog");
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Mobile is tested first, so when both report connected the Wi-Fi branch is skipped.
		if (mobNetInfo != null && mobNetInfo.isConnected()) {
			if (!isCheck && !ShowDialog && !CommonUtils.NO_NET) {
				// Each prompt starts afresh (a re-armed one after Wi-Fi too): nothing chosen yet and
				// the box ticked, as the layout shows it.
				isjixu = false;
				check = true;
				// Marks the prompt as on screen; the dismiss listener sets it back to false.
				editor.putBoolean("isDialogShow", true);
				editor.commit();
				MyshowDialog("网络提醒", "当前网络为移动网络，是否继续？", "取消", "继续",
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Cancel blocks the prompt until the next Wi-Fi connection, and
								// because isjixu stays false the dismiss listener also sets
								// NO_NET.
								editor.putBoolean("ShowDialog", true);
								editor.commit();
								dialog.dismiss();
							}
						}, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Set before dismiss() so the dismiss listener sees it and leaves
								// NO_NET unchanged.
								isjixu = true;
								// A ticked box makes the choice lasting via "isCheck"; an unticked
								// one only holds until Wi-Fi clears "ShowDialog".
								if (check) {
									editor.putBoolean("isCheck", check);
									editor.commit();

								} else {
									editor.putBoolean("ShowDialog", true);
									editor.commit();
								}
								dialog.dismiss();
							}
						},
						new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								check = isChecked;
							}
						});
			}
		} else if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
			// Reconnecting over Wi-Fi turns network use back on and lets the next mobile
			// connection prompt again.
			CommonUtils.NO_NET = false;
			editor.putBoolean("ShowDialog", false);
			editor.commit();
		}
	}

	/**
	 * Builds the dialog from the wang_hong layout, fills in the texts and attaches the given
	 * listeners, then shows it; it needs mContext and editor from onReceive.
	 */
	public void MyshowDialog(String title, String msg, String buttonCancel,
			String buttonConfirm,
			android.view.View.OnClickListener cancleListener,
			android.view.View.OnClickListener confirmListener,
			CompoundButton.OnCheckedChangeListener net) {
		dialog = new Dialog(mContext, R.style.MyDialog);
		dialog.setContentView(R.layout.wang_hong);
		dialog.setCancelable(true);
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// The display width in pixels.
		int width = wm.getDefaultDisplay().getWidth();
		TextView msgs = (TextView) dialog.findViewById(R.id.msg);
		TextView titles = (TextView) dialog.findViewById(R.id.title);

		TextView bt_cancle = (TextView) dialog
				.findViewById(R.id.bt_cancle);
		TextView bt_comfirm = (TextView) dialog
				.findViewById(R.id.bt_comfirm);
		CheckBox cbNet = (CheckBox) dialog.findViewById(R.id.checkbox_net);
		cbNet.setVisibility(View.VISIBLE);
		LinearLayout li = (LinearLayout) dialog.findViewById(R.id.l1);
		// Only on a display exactly 480 px wide is the content pinned to 450 px; every other width
		// keeps the layout's own size.
		if (width == 480) {
			android.view.ViewGroup.LayoutParams layoutParams = li
					.getLayoutParams();
			layoutParams.width = 450;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			li.setLayoutParams(layoutParams);
		}
		cbNet.setOnCheckedChangeListener(net);
		bt_cancle.setText(buttonCancel);
		bt_comfirm.setText(buttonConfirm);
		msgs.setText(msg);
		titles.setText(title);
		// 取消监听
		bt_cancle.setOnClickListener(cancleListener);
		// 确定监听
		bt_comfirm.setOnClickListener(confirmListener);
		// 对话框消失时，未选择继续则标记为不使用网络
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal. The back key also closes the cancelable dialog without
				// either button, which sets NO_NET but writes no "ShowDialog" or "isCheck" flag.
				if (!isjixu) {
					CommonUtils.NO_NET = true;
				}
				editor.putBoolean("isDialogShow", false);
				editor.commit();

			}
		});
		dialog.show();
	}
}
