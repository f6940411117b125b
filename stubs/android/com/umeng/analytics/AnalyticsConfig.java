/*
 * Stand-in for UMeng analytics' AnalyticsConfig (the version the app calls is not served): since
 * nothing is reported, there is nothing to encrypt.
 */
package com.umeng.analytics;

public class AnalyticsConfig {
	public static void enableEncrypt(boolean enable) {
	}
}
