package com.obvatia.app.util;

import android.content.Context;

/**
 * 资源工具。
 */
public final class ResourceUtil {
	public static final String DEF_TYPE_LAYOUT = "layout";

	/**
	 * The id of the resource packageName:defType/name, or 0 if there is none.
	 */
	public static int getResId(Context context, String packageName, String defType, String name) {
		return context.getResources().getIdentifier(name, defType, packageName);
	}
}
