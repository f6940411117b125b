package com.obvatia.app.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.obvatia.app.BizXApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载网络图片（头像），按URL缓存在内存中。<br />
 * The view's tag holds the URL it waits for: list rows are recycled, so a late bitmap is only
 * set if the view still waits for that URL.
 */
public class BitmapManager {
	private static final String TAG = "BitmapManager";

	private final Bitmap defaultBitmap;
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final ExecutorService pool = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BitmapManager(Bitmap defaultBitmap) {
		this.defaultBitmap = defaultBitmap;
	}

	/**
	 * Shows the cached bitmap or, until it is loaded off the main thread, the default one.
	 */
	public void loadBitmap(final String url, final ImageView view) {
		view.setTag(url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageBitmap(defaultBitmap);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try {
					bitmap = BizXApp.getNetBitmap(url);
				} catch (Exception e) {
					Log.e(TAG, "Can not load " + url, e);
					return;
				}
				if (bitmap == null) {
					return;
				}
				cache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
