/*
 * Replacement for the AndBase library's AbActivity, written from the app's callers: the base of the
 * app's screens (a support FragmentActivity) with a toast, one reused progress dialog, a confirm
 * dialog and the app's own wang_hong dialog.
 */
package com.ab.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.R;
import com.ab.util.AbFileUtil;

public class AbActivity extends FragmentActivity {

	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AbFileUtil's callers pass no Context; it keeps the application's.
		AbFileUtil.setContext(getApplicationContext());
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("请稍候...");
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.show();
	}

	public void removeProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	public void showDialog(String title, String msg, DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("确定", ok)
				.setNegativeButton("取消", null)
				.show();
	}

	public void showDialogs(String title, String msg, final View.OnClickListener ok) {
		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.wang_hong);
		((TextView) dialog.findViewById(R.id.title)).setText(title);
		((TextView) dialog.findViewById(R.id.msg)).setText(msg);
		dialog.findViewById(R.id.bt_comfirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ok.onClick(v);
			}
		});
		dialog.findViewById(R.id.bt_cancle).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
