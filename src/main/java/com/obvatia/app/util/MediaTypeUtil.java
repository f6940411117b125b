package com.obvatia.app.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 文件类型工具。
 */
public final class MediaTypeUtil {
	private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

	/**
	 * True when the name or path ends with an image extension (case-insensitive).
	 */
	public static boolean isImageFileType(String nameOrPath) {
		if (nameOrPath == null) {
			return false;
		}
		int dot = nameOrPath.lastIndexOf('.');
		return dot >= 0 && IMAGE_TYPES.contains(nameOrPath.substring(dot + 1).toLowerCase(Locale.US));
	}
}
