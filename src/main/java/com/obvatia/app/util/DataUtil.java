package com.obvatia.app.util;

import android.util.Log;

import com.obvatia.app.json.GsonBuilder;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 数据传输工具类。<br />
 * 使用Google的Gson工具。<br />
 * 
 */
public final class DataUtil {
	private static final String TAG = "DataUtil";
	private static Gson gson = GsonBuilder.create();

	/**
	 * 根据指定的URL构造参数，通过http访问获取数据，并展示成数据对象。<br />
	 * 使用GET提交。
	 * 
	 * @param scheme
	 *            远程主机使用的http模式：如 http，https
	 * @param host
	 *            远程主机地址
	 * @param port
	 *            远程主机端口
	 * @param contextPath
	 *            URL路径
	 * @return 返回类型为T的数据对象，如果Json串对不上，或抛出异常，则返回null
	 */
	public static <T> T getData(String scheme, String host, int port,
			String contextPath, Type type) {
		T t = null;
		try {
			String jsonStr = HttpUtil.getString(scheme, host, port, contextPath);
			t = strToData(jsonStr, type);
		} catch (Exception e) {
			Log.e(TAG, "Can not call getData!", e);
		}
		return t;
	}

	/**
	 * 根据指定的URL(query部分由参数Map构造)，通过http访问获取数据，并展示成数据对象。<br />
	 * 使用GET提交。
	 * 
	 * @param scheme
	 *            远程主机使用的http模式：如 http，https
	 * @param host
	 *            远程主机地址
	 * @param port
	 *            远程主机端口
	 * @param contextPath
	 *            URL路径
	 * @param params
	 *            URL请求正文参数
	 * @return 返回类型为T的数据对象，如果Json串对不上，或抛出异常，则返回null
	 */
	public static <T> T getData(String scheme, String host, int port,
			String contextPath, Map<String, String> params, Type type) {
		T t = null;
		try {
			String jsonStr = HttpUtil.getString(scheme, host, port, contextPath,
					params);
			t = strToData(jsonStr, type);
		} catch (Exception e) {
			Log.e(TAG, "Can not call getData!", e);
		}
		return t;
	}

	public static <T> T getData(String scheme, String host, int port,
			String contextPath, List<NameValuePair> params, Type type) {
		T t = null;
		try {
			String jsonStr = HttpUtil.getString(scheme, host, port, contextPath,
					params);
			t = strToData(jsonStr, type);
		} catch (Exception e) {
			Log.e(TAG, "Can not call getData!", e);
		}
		return t;
	}

	/**
	 * 根据指定的URL，通过http访问获取数据，并展示成数据对象。<br />
	 * 使用POST提交。
	 * 
	 * @param scheme
	 *            远程主机使用的http模式：如 http，https
	 * @param host
	 *            远程主机地址
	 * @param port
	 *            远程主机端口
	 * @param contextPath
	 *            URL路径
	 * @return 返回类型为T的数据对象，如果Json串对不上，或抛出异常，则返回null
	 */
	public static <T> T postData(String scheme, String host, int port,
			String contextPath, Type type) {
		T t = null;
		try {
			String jsonStr = HttpUtil
					.postString(scheme, host, port, contextPath);
			t = strToData(jsonStr, type);
		} catch (Exception e) {
			Log.e(TAG, "Can not call getData!", e);
		}
		return t;
	}

	/**
	 * 根据指定的URL(query部分由参数Map构造)，通过http访问获取数据，并展示成数据对象。<br />
	 * 使用POST提交。
	 * 
	 * @param scheme
	 *            远程主机使用的http模式：如 http，https
	 * @param host
	 *            远程主机地址
	 * @param port
	 *            远程主机端口
	 * @param contextPath
	 *            URL路径
	 * @param params
	 *            URL请求正文参数
	 * @return 返回类型为T的数据对象，如果Json串对不上，或抛出异常，则返回null
	 */
	public static <T> T postData(String scheme, String host, int port,
			String contextPath, Map<String, String> params, Type type) {
		T t = null;
		try {
			String jsonStr = HttpUtil.postString(scheme, host, port,
					contextPath, params);
			t = strToData(jsonStr, type);
		} catch (Exception e) {
			Log.e(TAG, "Can not call getData!", e);
		}
		return t;
	}

	/**
	 * 根据指定的URL(query部分由参数Map构造)，通过http访问获取数据，并展示成数据对象。<br />
	 * 使用POST提交。
	 * 
	 * @param scheme
	 *            远程主机使用的http模式：如 http，https
	 * @param host
	 *            远程主机地址
	 * @param port
	 *            远程主机端口
	 * @param contextPath
	 *            URL路径
	 * @param params
	 *            URL请求正文参数
	 * @return 返回类型为T的数据对象，如果Json串对不上，或抛出异常，则返回null
	 */
	public static <T> T postData(String scheme, String host, int port,
			String contextPath, Map<String, String> params, Type type,
			boolean isLogin) {
		T t = null;
		try {
			String jsonStr = HttpUtil.postString(scheme, host, port,
					contextPath, params);
			t = strToData(jsonStr, type);
		} catch (Exception e) {
			Log.e(TAG, "Can not call getData!", e);
		}
		return t;
	}

	public static <T> T postData(String contextPath, List<NameValuePair> nvps,
			Type type) {
		T t = null;
		try {
			String jsonStr = HttpUtil.postString(contextPath, nvps);
			t = strToData(jsonStr, type);
		} catch (Exception e) {
			Log.e(TAG, "Can not call getData!", e);
		}
		return t;
	}

	public static <T> T postData(String scheme, String host, int port,
			String contextPath, List<NameValuePair> nvps, Type type) {
		T t = null;
		try {
			String jsonStr = HttpUtil.postString(scheme, host, port,
					contextPath, nvps);
			t = strToData(jsonStr, type);
		} catch (Exception e) {
			Log.e(TAG, "Can not call getData!", e);
		}
		return t;
	}

	/**
	 * 根据传入的json字符串解析数据。如果解析成功，返回类型为T的数据对象t，否则如果json串对不上返回null。
	 * 如果抛出异常，则返回null
	 * 
	 * @param jsonStr
	 *            json字符串
	 * @return 返回类型为T的数据对象
	 */
	public static <T> T strToData(String jsonStr, Type type) {
		T t = null;
		if (jsonStr != null && jsonStr.length() > 0) {
			try {
				t = gson.fromJson(jsonStr, type);
			} catch (Exception e) {
				Log.e(TAG, "Can not create data from json string!", e);
			}
		}
		return t;
	}

	/**
	 * 根据传入的数据对象转换为json字符串。
	 * 
	 * @param data
	 *            数据对象
	 * @return json字符串
	 */
	public static <T> String dataToStr(T data) {
		String jsonStr = null;
		if (data != null) {
			try {
				jsonStr = gson.toJson(data);
			} catch (Exception e) {
				Log.e(TAG, "Can not create string from data!", e);
			}
		}
		return jsonStr;
	}
}
