package com.obvatia.app.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 拼音工具（pinyin4j）。
 */
public final class PYUtil {

	/**
	 * The index letter of a name: the upper-cased first letter for a latin first character, the
	 * first letter of its pinyin for a Chinese one, otherwise "#". Never empty.
	 */
	public static String getFirstPY(String name) {
		if (name == null || name.length() == 0) {
			return "#";
		}
		char c = name.charAt(0);
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return String.valueOf(Character.toUpperCase(c));
		}
		String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
			char first = Character.toUpperCase(pinyins[0].charAt(0));
			if (first >= 'A' && first <= 'Z') {
				return String.valueOf(first);
			}
		}
		return "#";
	}
}
