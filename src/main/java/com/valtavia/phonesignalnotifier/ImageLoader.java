package com.valtavia.phonesignalnotifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows the preview map of a record row. Each URL is downloaded once, off the main thread, into
 * PhoneSignalNotifierMapCache (external storage when mounted, else the cache dir) under
 * String.valueOf(url.hashCode()), the name the delete code of the record screens removes.
 */
public class ImageLoader {
	private static final String TAG = "PhoneSignalNotifier";
	private File gCacheDir;
	// The URL each view waits for, so a recycled row does not get the image of an earlier row.
	private Map<ImageView, String> gImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			gCacheDir = new File(Environment.getExternalStorageDirectory(), "PhoneSignalNotifierMapCache");
		} else {
			gCacheDir = context.getCacheDir();
		}
		if (!gCacheDir.exists()) {
			gCacheDir.mkdirs();
		}
	}

	public void DisplayImage(String url, ImageView imageView) {
		gImageViews.put(imageView, url);
		File f = new File(gCacheDir, String.valueOf(url.hashCode()));
		Bitmap bitmap = f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageDrawable(null);
			new LoadImageTask(url, f, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final File file;
		private final ImageView imageView;

		LoadImageTask(String url, File file, ImageView imageView) {
			this.url = url;
			this.file = file;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				for (int n; (n = is.read(buffer)) != -1; ) {
					os.write(buffer, 0, n);
				}
				os.close();
				is.close();
				conn.disconnect();
				return BitmapFactory.decodeFile(file.getPath());
			} catch (IOException e) {
				Log.i(TAG, "Preview map download failed: " + e);
				file.delete();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && url.equals(gImageViews.get(imageView))) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
