/*
 * DisplayImage records which URL each ImageView last asked for, then shows a bitmap from memory at
 * once if there is one. Otherwise it submits a background load that uses UtilsBitmap, rounds the
 * corners unless shape is "-1", and keeps the result in memory. The load then posts back to the
 * main thread, which sets the bitmap only if the view still wants that URL.
 */
package com.gartanor.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.gartanor.utils.UtilsBitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images in ImageViews without blocking: from memory, else from the file it was cached
 * under, else downloaded in the background and cached there.
 */
public class ImageLoader {

	private final Context context;
	private final Map<String, Bitmap> memory = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let ImageViews that are gone be collected. The value is the last URL requested,
	 * which stops a slow, older load from overwriting a newer image on a recycled view.
	 */
	private final Map<ImageView, String> wanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService downloads;

	public ImageLoader(Context context, int threads) {
		this.context = context;
		// A count below 1 still gets one thread; for example, 0 gives a single download thread.
		downloads = Executors.newFixedThreadPool(Math.max(1, threads));
	}

	public void DisplayImage(String url, ImageView imageView, String cacheFile) {
		DisplayImage(url, imageView, cacheFile, "");
	}

	/** shape "-1" shows the image as it is; otherwise its corners are rounded like avatars. */
	public void DisplayImage(final String url, final ImageView imageView, final String cacheFile, final String shape) {
		wanted.put(imageView, url);
		// The memory map is keyed by URL alone. A URL first loaded with one shape is returned with
		// that shape to later calls that ask for another.
		Bitmap bitmap = memory.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		downloads.submit(new Runnable() {
			public void run() {
				Bitmap loaded = null;
				try {
					loaded = UtilsBitmap.loadBitmap(context, cacheFile, url);
					if (loaded != null && !shape.equals("-1"))
						loaded = UtilsBitmap.getRoundedCornerBitmap(context, loaded, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A failed or null load leaves the view as it was and stores nothing, so the next
				// call for that URL tries again.
				if (loaded == null)
					return;
				memory.put(url, loaded);
				final Bitmap shown = loaded;
				handler.post(new Runnable() {
					public void run() {
						// The handler runs on the main looper, so the bitmap is set on the UI
						// thread, and only if this view still wants this URL.
						if (url.equals(wanted.get(imageView)))
							imageView.setImageBitmap(shown);
					}
				});
			}
		});
	}

	/**
	 * Only the in-memory bitmaps are dropped; the wanted map and any cache files are left as they
	 * are.
	 */
	public void clearCache() {
		memory.clear();
	}
}
