/*
 * Replacement for the AndBase library's AbImageDownloader, written from the app's callers: shows
 * an image from a url in an ImageView. The loading image (and loading view) show at once, the
 * download and the decode (scaled down to the width and height set) run off the UI thread, the
 * bitmap goes to AbImageCache and is set on the main thread; the error image shows on failure,
 * the no-image for an empty url. An ImageView is tagged with its url, so a recycled view shows
 * only the last url it was given.
 */
package com.ab.bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class AbImageDownloader {

	private static final String TAG = "AbImageDownloader";

	// Daemon threads, so that a waiting pool never keeps the process alive.
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	// Stored only: the callers set 1 or 2, and nothing here depends on it.
	@SuppressWarnings("unused")
	private int mType;
	private int mWidth;
	private int mHeight;
	private int mLoadingImage;
	private int mErrorImage;
	private int mNoImage;
	private View mLoadingView;

	public AbImageDownloader(Context context) {
	}

	public void setType(int type) {
		mType = type;
	}

	/** The width to scale down to; 0 keeps the full size. */
	public void setWidth(int width) {
		mWidth = width;
	}

	/** The height to scale down to; 0 keeps the full size. */
	public void setHeight(int height) {
		mHeight = height;
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void setErrorImage(int resId) {
		mErrorImage = resId;
	}

	public void setNoImage(int resId) {
		mNoImage = resId;
	}

	/** Shown while the next display() loads, hidden when it ends. */
	public void setLoadingView(View view) {
		mLoadingView = view;
	}

	public void display(final ImageView imageView, final String url) {
		final View loadingView = mLoadingView;
		if (url == null || url.trim().length() == 0) {
			imageView.setTag(null);
			if (mNoImage != 0) {
				imageView.setImageResource(mNoImage);
			}
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			return;
		}
		final int width = mWidth;
		final int height = mHeight;
		final int errorImage = mErrorImage;
		final String key = url + "#" + width + "x" + height;
		imageView.setTag(url);
		Bitmap cached = AbImageCache.getBitmapFromCache(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			return;
		}
		if (mLoadingImage != 0) {
			imageView.setImageResource(mLoadingImage);
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		sExecutor.execute(new Runnable() {

			@Override
			public void run() {
				final Bitmap bitmap = download(url, width, height);
				if (bitmap != null) {
					AbImageCache.addBitmapToCache(key, bitmap);
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The view was given another url meanwhile: that one shows.
						if (!url.equals(imageView.getTag())) {
							return;
						}
						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else if (errorImage != 0) {
							imageView.setImageResource(errorImage);
						}
					}
				});
			}
		});
	}

	/** The decoded image, halved while it stays at least width by height; null on any failure. */
	private static Bitmap download(String url, int width, int height) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				Log.d(TAG, "status " + code + ": " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			byte[] data = out.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			if (width > 0 || height > 0) {
				while ((width <= 0 || options.outWidth / (sample * 2) >= width)
						&& (height <= 0 || options.outHeight / (sample * 2) >= height)) {
					sample *= 2;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			Log.d(TAG, "failed: " + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
