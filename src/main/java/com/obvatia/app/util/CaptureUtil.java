package com.obvatia.app.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 拍照工具。
 */
public final class CaptureUtil {

	/**
	 * The public DCIM directory of the external storage.
	 */
	public static String getDCIMDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
	}

	/**
	 * Starts the camera through the fragment, so that its onActivityResult(requestCode, ...)
	 * fires; the photo is written to a new file under DCIM.
	 * 
	 * @return the photo's path, or null when external storage is not mounted
	 */
	public static String startCapture(Fragment fragment, int requestCode) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(getDCIMDirectory());
		dir.mkdirs();
		File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		fragment.startActivityForResult(intent, requestCode);
		return file.getAbsolutePath();
	}
}
