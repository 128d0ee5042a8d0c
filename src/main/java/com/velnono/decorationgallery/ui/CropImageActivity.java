/*
 * Crops a square from the picture whose path arrives in the PATH extra. onCreate decodes the file
 * at reduced size and hands the Bitmap to the nested CropView, which keeps a square frame in
 * picture pixels, draws it over the scaled picture and moves it on drag without resizing it. The
 * ok button takes the framed pixels from CropView, shrinks them to MAX_SIZE at most and writes a
 * JPEG whose path becomes the result.
 */
package com.velnono.decorationgallery.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.velnono.decorationgallery.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪头像：显示PATH的图片和一个可拖动的正方形框，确定后把框内的图片（边长最多300像素）存为JPEG，
 * 以RESULT_OK返回它的PATH；返回键或取消为RESULT_CANCELED
 */
public class CropImageActivity extends Activity implements View.OnClickListener {
	private static final int MAX_SIZE = 300; // 头像最大边长
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		cropView = (CropView) findViewById(R.id.crop_view);
		// A missing or unreadable file makes decode return null, and the activity closes before
		// any listener is set.
		Bitmap bitmap = decode(getIntent().getStringExtra("PATH"));
		if (bitmap == null) {
			Toast.makeText(this, "未能打开这张图片", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		cropView.setBitmap(bitmap);
		findViewById(R.id.crop_ok).setOnClickListener(this);
		findViewById(R.id.crop_cancel).setOnClickListener(this);
	}

	/**
	 * 大图按2的倍数缩小解码，长边不超过1024
	 */
	private Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// Doubles the sample size until the long side divided by it is at most 1024; e.g.
		// 4000x3000 tries 1, then 2, and stops at 4 since 4000 / 4 = 1000. If the bounds read
		// failed, the sizes are negative and the loop is skipped.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.crop_ok:
			save();
			break;
		case R.id.crop_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	/**
	 * 保存框内的图片
	 */
	private void save() {
		Bitmap square = cropView.getCropBitmap();
		// Never scales up: a 1000-pixel frame becomes 300x300, while a 200-pixel frame stays
		// 200x200.
		int size = Math.min(square.getWidth(), MAX_SIZE);
		Bitmap head = Bitmap.createScaledBitmap(square, size, size, true);
		File file = new File(getFilesDir(), "head_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			head.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Log.v("TAG", "save crop " + e.getMessage());
			Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent data = new Intent();
		data.putExtra("PATH", file.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * 显示图片和正方形框（图片里最大的正方形），拖动框选择区域
	 */
	public static class CropView extends View {
		private Bitmap bitmap;
		private RectF frame = new RectF(); // 框，图片坐标
		private Paint paint = new Paint();
		private float lastX, lastY;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			// The largest square that fits, centred on the long axis: for 1000x750 the size is
			// 750, left 125 and top 0. The halving is integer division, so an odd leftover rounds
			// down.
			int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
			float left = (bitmap.getWidth() - size) / 2;
			float top = (bitmap.getHeight() - size) / 2;
			frame.set(left, top, left + size, top + size);
			invalidate();
		}

		public Bitmap getCropBitmap() {
			int size = (int) frame.width();
			return Bitmap.createBitmap(bitmap, Math.round(frame.left), Math.round(frame.top), size, size);
		}

		/**
		 * 图片缩放到完整显示在控件里的比例
		 */
		private float scale() {
			// The smaller of the two ratios keeps the whole picture inside the view; e.g. a
			// 1080x1500 view and a 1000x750 picture give min(1.08, 2.0) = 1.08.
			return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap == null) {
				return;
			}
			float scale = scale();
			// Centres the scaled picture; with the example above dx is 0 and dy is (1500 - 810) /
			// 2 = 345.
			float dx = (getWidth() - bitmap.getWidth() * scale) / 2;
			float dy = (getHeight() - bitmap.getHeight() * scale) / 2;
			// 图片在控件中的位置
			RectF shown = new RectF(dx, dy, dx + bitmap.getWidth() * scale, dy + bitmap.getHeight() * scale);
			canvas.drawBitmap(bitmap, null, shown, null);
			RectF f = new RectF(dx + frame.left * scale, dy + frame.top * scale, dx + frame.right * scale, dy + frame.bottom * scale);
			// 框外变暗
			paint.setStyle(Paint.Style.FILL);
			// Four strips above, below, left and right of the frame, limited to the shown picture,
			// darken everything except the frame.
			paint.setColor(0x99000000);
			canvas.drawRect(shown.left, shown.top, shown.right, f.top, paint);
			canvas.drawRect(shown.left, f.bottom, shown.right, shown.bottom, paint);
			canvas.drawRect(shown.left, f.top, f.left, f.bottom, paint);
			canvas.drawRect(f.right, f.top, shown.right, f.bottom, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(Color.WHITE);
			canvas.drawRect(f, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// getWidth() > 0 avoids a zero scale before layout, which would make the division
			// below infinite.
			if (event.getAction() == MotionEvent.ACTION_MOVE && bitmap != null && getWidth() > 0) {
				float scale = scale();
				float dx = (event.getX() - lastX) / scale;
				float dy = (event.getY() - lastY) / scale;
				// 框不出图片
				dx = Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right));
				dy = Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom));
				frame.offset(dx, dy);
				invalidate();
			}
			// Updated on every event, including the down, so the first move measures from where
			// the finger landed.
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}
	}
}
