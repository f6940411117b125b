package com.obvatia.app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片工具。
 */
public final class BitmapUtil {
	private static final int JPEG_QUALITY = 85;

	/**
	 * Re-encodes each image as JPEG into outDir under its own basename, decoded with a sample
	 * size that keeps it within maxNumOfPixels. Other files (and images that cannot be decoded)
	 * pass through unchanged.
	 * 
	 * @return the paths to upload, or null for null input
	 */
	public static List<String> compress(List<String> paths, int maxNumOfPixels, String outDir)
			throws IOException {
		if (paths == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		for (String path : paths) {
			Bitmap bitmap = getBitmap(path, -1, maxNumOfPixels);
			if (bitmap == null) {
				result.add(path);
				continue;
			}
			File dir = new File(outDir);
			dir.mkdirs();
			File out = new File(dir, new File(path).getName());
			OutputStream os = new FileOutputStream(out);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
			} finally {
				os.close();
			}
			bitmap.recycle();
			result.add(out.getAbsolutePath());
		}
		return result;
	}

	/**
	 * The file path of a file: or content: (MediaStore) Uri, or null when it cannot be found.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || "file".equals(scheme)) {
			return uri.getPath();
		}
		if ("content".equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				try {
					int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (index >= 0 && cursor.moveToFirst()) {
						return cursor.getString(index);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * Decodes an image file, sub-sampled so that it stays within maxNumOfPixels and (if
	 * minSideLength &gt; 0) its shorter side does not drop far below minSideLength unless the
	 * pixel budget needs it; -1 leaves either limit out.
	 * 
	 * @return the bitmap, or null for a non-image or an undecodable file
	 */
	public static Bitmap getBitmap(String path, int minSideLength, int maxNumOfPixels) {
		if (!MediaTypeUtil.isImageFileType(path)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, minSideLength, maxNumOfPixels);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The smallest power of two that brings width*height within maxNumOfPixels; with a
	 * minSideLength &gt; 0 it is then raised while the shorter side stays at least minSideLength.
	 */
	private static int sampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
		int sample = 1;
		if (maxNumOfPixels > 0) {
			while ((long) (width / sample) * (height / sample) > maxNumOfPixels) {
				sample *= 2;
			}
		}
		if (minSideLength > 0) {
			int shorter = Math.min(width, height);
			while (shorter / (sample * 2) >= minSideLength) {
				sample *= 2;
			}
		}
		return sample;
	}
}
