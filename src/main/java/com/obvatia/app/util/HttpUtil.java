package com.obvatia.app.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * HTTP access over java.net.HttpURLConnection. Every method returns the reply's body as UTF-8 text.<br />
 * A simple static cookie store keeps the name=value pairs of every Set-Cookie received (and the
 * session id given by setJsessionId) and sends them back on every request.
 */
public final class HttpUtil {
	private static final String TAG = "HttpUtil";
	private static final String CHARSET = "UTF-8";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final int MAX_REDIRECTS = 5;
	/** Part name of each uploaded file in postData's multipart body. */
	private static final String FILE_PART_NAME = "files";

	private static final Map<String, String> cookies = new LinkedHashMap<String, String>();

	/**
	 * Later requests carry "Cookie: JSESSIONID=<id>".
	 */
	public static void setJsessionId(String jsessionId) {
		synchronized (cookies) {
			if (jsessionId == null) {
				cookies.remove("JSESSIONID");
			} else {
				cookies.put("JSESSIONID", jsessionId);
			}
		}
	}

	/**
	 * True once any cookie was received or a session id was set.
	 */
	public static boolean hasCookies() {
		synchronized (cookies) {
			return !cookies.isEmpty();
		}
	}

	/**
	 * GET; the context path may already hold a "?query", which is kept as it is.
	 */
	public static String getString(String scheme, String host, int port,
			String contextPath) throws IOException {
		return request("GET", url(scheme, host, port, contextPath), null, null);
	}

	/**
	 * GET with the params as the query (an empty value gives "name=", the selector form).
	 */
	public static String getString(String scheme, String host, int port,
			String contextPath, Map<String, String> params) throws IOException {
		return request("GET", withQuery(url(scheme, host, port, contextPath), encode(params)), null, null);
	}

	public static String getString(String scheme, String host, int port,
			String contextPath, List<NameValuePair> params) throws IOException {
		return request("GET", withQuery(url(scheme, host, port, contextPath), encode(params)), null, null);
	}

	/**
	 * POST without a body.
	 */
	public static String postString(String scheme, String host, int port,
			String contextPath) throws IOException {
		return postForm(url(scheme, host, port, contextPath), "");
	}

	/**
	 * POST of the params as a form (application/x-www-form-urlencoded, UTF-8).
	 */
	public static String postString(String scheme, String host, int port,
			String contextPath, Map<String, String> params) throws IOException {
		return postForm(url(scheme, host, port, contextPath), encode(params));
	}

	public static String postString(String url, List<NameValuePair> params)
			throws IOException {
		return postForm(url, encode(params));
	}

	public static String postString(String scheme, String host, int port,
			String contextPath, List<NameValuePair> params) throws IOException {
		return postForm(url(scheme, host, port, contextPath), encode(params));
	}

	/**
	 * POST to an absolute URL. With files it is multipart/form-data: each param a text part, each
	 * file a part named "files" with its basename as filename. Without files it is a form post.
	 * 
	 * @return the reply's body, or null on failure
	 */
	public static String postData(String url, Map<String, String> params,
			List<String> filePaths) {
		try {
			if (filePaths == null || filePaths.isEmpty()) {
				return postForm(url, encode(params));
			}
			String boundary = "----BizXBoundary" + System.currentTimeMillis();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					write(body, "--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n"
							+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
							+ (e.getValue() == null ? "" : e.getValue()) + "\r\n");
				}
			}
			for (String path : filePaths) {
				File file = new File(path);
				write(body, "--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + FILE_PART_NAME
						+ "\"; filename=\"" + file.getName() + "\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n");
				InputStream in = new FileInputStream(file);
				try {
					copy(in, body);
				} finally {
					in.close();
				}
				write(body, "\r\n");
			}
			write(body, "--" + boundary + "--\r\n");
			return request("POST", url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
		} catch (Exception e) {
			Log.e(TAG, "Can not post data to " + url, e);
			return null;
		}
	}

	/**
	 * GET of a page (the SSO login form).
	 */
	public static String httpClientWebData(String url) throws IOException {
		return request("GET", url, null, null);
	}

	private static String postForm(String url, String form) throws IOException {
		return request("POST", url, "application/x-www-form-urlencoded; charset=UTF-8", form.getBytes(CHARSET));
	}

	private static String url(String scheme, String host, int port, String contextPath) {
		return scheme + "://" + host + ":" + port + contextPath;
	}

	private static String withQuery(String url, String query) {
		if (query.length() == 0) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder buf = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				append(buf, e.getKey(), e.getValue());
			}
		}
		return buf.toString();
	}

	private static String encode(List<NameValuePair> params) throws IOException {
		StringBuilder buf = new StringBuilder();
		if (params != null) {
			for (NameValuePair p : params) {
				append(buf, p.getName(), p.getValue());
			}
		}
		return buf.toString();
	}

	private static void append(StringBuilder buf, String name, String value) throws IOException {
		if (buf.length() > 0) {
			buf.append('&');
		}
		buf.append(URLEncoder.encode(name, CHARSET)).append('=');
		if (value != null) {
			buf.append(URLEncoder.encode(value, CHARSET));
		}
	}

	/**
	 * Sends one request, following redirects by hand (as GET) so that the cookies of every reply
	 * are stored, and returns the last reply's body.
	 */
	private static String request(String method, String url, String contentType, byte[] body)
			throws IOException {
		for (int i = 0;; i++) {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod(method);
				String cookie = cookieHeader();
				if (cookie.length() > 0) {
					conn.setRequestProperty("Cookie", cookie);
				}
				if (body != null) {
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", contentType);
					conn.setFixedLengthStreamingMode(body.length);
					OutputStream out = conn.getOutputStream();
					try {
						out.write(body);
					} finally {
						out.close();
					}
				}
				int code = conn.getResponseCode();
				storeCookies(conn);
				String location = conn.getHeaderField("Location");
				if (code >= 300 && code < 400 && location != null && i < MAX_REDIRECTS) {
					url = new URL(new URL(url), location).toString();
					method = "GET";
					contentType = null;
					body = null;
					continue;
				}
				InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
				if (in == null) {
					return "";
				}
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				try {
					copy(in, buf);
				} finally {
					in.close();
				}
				return buf.toString(CHARSET);
			} finally {
				conn.disconnect();
			}
		}
	}

	private static String cookieHeader() {
		StringBuilder buf = new StringBuilder();
		synchronized (cookies) {
			for (Map.Entry<String, String> e : cookies.entrySet()) {
				if (buf.length() > 0) {
					buf.append("; ");
				}
				buf.append(e.getKey()).append('=').append(e.getValue());
			}
		}
		return buf.toString();
	}

	private static void storeCookies(HttpURLConnection conn) {
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
				continue;
			}
			for (String value : header.getValue()) {
				String pair = value.split(";", 2)[0];
				int eq = pair.indexOf('=');
				if (eq > 0) {
					synchronized (cookies) {
						cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
				}
			}
		}
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		out.write(text.getBytes(CHARSET));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
