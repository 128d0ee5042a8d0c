/*
 * Replacement for the AndBase library's AbImageCache, written from the app's callers: the memory
 * cache of the bitmaps AbImageDownloader decoded, an LruCache bounded by bytes.
 */
package com.ab.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

public class AbImageCache {

	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {

		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	static Bitmap getBitmapFromCache(String key) {
		return sCache.get(key);
	}

	static void addBitmapToCache(String key, Bitmap bitmap) {
		sCache.put(key, bitmap);
	}

	public static void removeAllBitmapFromCache() {
		sCache.evictAll();
	}
}
