package com.obvatia.app.util;

/**
 * 表情符号工具。
 */
public final class EmojiUtil {

	/**
	 * The text to send: "" for null, otherwise the text as it is (never null).
	 */
	public static String processEmoji(String text) {
		return text == null ? "" : text;
	}
}
