/*
 * Acts as the app's process-wide singleton and its client for the campus web server: it builds
 * every server URL, calls the mobile REST endpoints through DataUtil and HttpUtil, and keeps the
 * logged-in user, session id and profile in memory. Lookup lists (schools, roles, companies,
 * courses, job types) are fetched on first request and cached until logout clears them. Login
 * stores the session id in HttpUtil so later calls share it, then loads the user's student,
 * teacher, attachment and profile details. SharedPreferences back the first-run flag, the saved
 * credentials and generic key/value settings.
 */
package com.obvatia.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvatia.app.data.Clazz;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.Role;
import com.obvatia.app.data.School;
import com.obvatia.app.data.SchoolCompany;
import com.obvatia.app.data.SchoolCourse;
import com.obvatia.app.data.SchoolJobType;
import com.obvatia.app.data.SchoolUser;
import com.obvatia.app.data.Student;
import com.obvatia.app.data.TeacherIn;
import com.obvatia.app.data.User;
import com.obvatia.app.data.UserProfile;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.DataUtil;
import com.obvatia.app.util.HttpUtil;
import com.obvatia.app.util.PYUtil;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class BizXApp extends Application {
	public static final String SCHEME = "https";
	/** The one server setting: the system property "bizx.server" (host:port) points every client and the SSO page at that machine. */
	public static final String SERVER = System.getProperty("bizx.server", "203.0.113.10:8080");
	public static final String HOST = SERVER.substring(0, SERVER.lastIndexOf(':'));
	public static final int PORT = Integer.parseInt(SERVER.substring(SERVER.lastIndexOf(':') + 1));
	/**
	 * With no "bizx.server" property the fixed external login page is used; once the property is
	 * set, the login page is expected on the same server.
	 */
	public static final String SSO_LOGIN_URL = System.getProperty("bizx.server") == null ? "https://sso.example/cas_server/login" : SCHEME + "://" + SERVER + "/cas_server/login";
	public static final String ROOT_CONTEXT_PATH = "/campus_web";
	public static final String CONTEXT_PATH = ROOT_CONTEXT_PATH + "/mobile/";

	public static final String ROLE_TEACHER = "ROLE_TEACHER";
	public static final String ROLE_STUDENT = "ROLE_STUDENT";
	
	/**
	 * Set by the constructor, so getInstance returns null until Android has created the
	 * Application object.
	 */
	private static BizXApp instance = null;
	private User user;
	private String sessionId;
	private UserProfile profile;
	private List<School> schools;
	private List<Role> roles;
	
	private List<SchoolJobType> jobTypes;
	private List<SchoolCompany> companys;
	private List<SchoolCourse> courses;
	
	private SharedPreferences preferences;

	public BizXApp() {
		super();
		instance = this;
	}

	public static BizXApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Preferences live in a private file named after the class's simple name.
		preferences = getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
		
		// LIFO order serves the most recently requested images first; the disk cache is capped at
		// 100 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileCount(100).tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
		
		// Runs PYUtil.getFirstPY on the app name on a background thread and discards the result,
		// keeping that work off the main thread during start-up.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PYUtil.getFirstPY(getResources().getString(R.string.app_name));
			}
		}).start();
	}
	
	public DisplayImageOptions getDisplayImageOptions() {
		// A new options object is built on each call. Loading, empty-URI and failed images all
		// show the same placeholder, and only the disk cache is used; RGB_565 stores two bytes per
		// pixel.
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_imageview).showImageForEmptyUri(R.drawable.default_imageview).
				showImageOnFail(R.drawable.default_imageview).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new SimpleBitmapDisplayer()).build();
	}
	
	public String getUrl() {
		StringBuffer buf = new StringBuffer();
		buf.append(SCHEME).append("://").append(HOST).append(":").append(PORT);
		buf.append(CONTEXT_PATH);
		
		return buf.toString();
	}
	
	public String getUrl(String url) {
		StringBuffer buf = new StringBuffer();
		buf.append(SCHEME).append("://").append(HOST).append(":").append(PORT);
		buf.append(ROOT_CONTEXT_PATH);
	
		// A leading slash makes the argument a path ("/a/b" gives ".../campus_web/a/b"); anything
		// else becomes a query string ("x=1" gives ".../campus_web?x=1"). A null argument throws.
		if (url.startsWith("/")) {
			buf.append(url);
		} else {
			buf.append("?").append(url);
		}
		return buf.toString();
	}
	
	public String getFileDownUrl(String downUrl) {
		StringBuffer buf = new StringBuffer();
		buf.append(SCHEME).append("://").append(HOST).append(":").append(PORT);
		buf.append(ROOT_CONTEXT_PATH);
	
		// The download path is appended as given, so it must begin with "/" to form a valid URL.
		buf.append(downUrl);
		return buf.toString();
	}
	
	public List<School> getSchools() {
		if (schools != null) {
			return schools;
		}
		
		// The "?schools" query selects the operation; the data is cached only if the response is
		// non-null and reports success.
		RestData<List<School>> data = DataUtil.getData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/rschool?schools", new TypeToken<RestData<List<School>>>() {
		}.getType());

		if ((data != null) && data.isOk()) {
			schools = data.getData();
		}
		
		return schools;
	}
	
	/**
	 * Loads the school list first if it is not cached. It returns null for a null id, an unknown
	 * id or a failed fetch.
	 */
	public School getSchool(Long schoolId) {
		if (schools == null) {
			this.getSchools();
		}
		
		if (schools != null) {
			for (School school : schools) {
				if (schoolId != null && schoolId.equals(school.getId())) {
					return school;
				}
			}
		}
		
		return null;
	}
	
	public SchoolUser getSchoolByUser(Long userId) {
		// The empty-valued "getschoolbyuser" parameter names the operation on the shared rschool
		// endpoint; this result is not cached.
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("userId", String.valueOf(userId));
		parameterMap.put("getschoolbyuser", "");

		RestData<SchoolUser> data = DataUtil.getData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/rschool", parameterMap, new TypeToken<RestData<SchoolUser>>() {
		}.getType());
		
		if ((data != null) && data.isOk()) {
			return data.getData();
		}
		return null;
	}
	
	public List<Role> getRoles() {
		if (roles != null) {
			return roles;
		}
		
		RestData<List<Role>> data = DataUtil.getData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/rsignup?roles", new TypeToken<RestData<List<Role>>>() {
		}.getType());

		if ((data != null) && data.isOk()) {
			roles = data.getData();
		}
		return roles;
	}
	
	public Role getTeacherRole() {
		return getRole(ROLE_TEACHER);
	}
	
	public Role getStudentRole() {
		return getRole(ROLE_STUDENT);
	}
	
	/**
	 * The name must be non-null, because name.equals is called on it; a missing role or a failed
	 * fetch gives null.
	 */
	public Role getRole(String name) {
		if (roles == null) {
			this.getRoles();
		}
		if (roles != null) {
			for (Role role : roles) {
				if (name.equals(role.getName())) {
					return role;
				}
			}
		}
		
		return null;
	}
	
	public Role getRole(Long roleId) {
		if (roles == null) {
			this.getRoles();
		}
		if (roles != null) {
			for (Role role : roles) {
				if (roleId != null && roleId.equals(role.getId())) {
					return role;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Needs a logged-in user, since user.getId() is read before the request; the same applies to
	 * getCourses and getJobTypes.
	 */
	public List<SchoolCompany> getCompanys(){
		if (this.companys != null) {
			return companys;
		}
		
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("userId", String.valueOf(user.getId()));
		parameterMap.put("getcompanys", "");

		RestData<List<SchoolCompany>> data = DataUtil.getData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/rschool", parameterMap, new TypeToken<RestData<List<SchoolCompany>>>() {
		}.getType());
		
		if ((data != null) && data.isOk()) {
			this.companys = data.getData();
		}
		
		return companys;
	}
	
	public List<SchoolCourse> getCourses(){
		if (this.courses!= null) {
			return this.courses;
		}
		
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("userId", String.valueOf(user.getId()));
		parameterMap.put("getcourses", "");

		RestData<List<SchoolCourse>> data = DataUtil.getData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/rschool", parameterMap, new TypeToken<RestData<List<SchoolCourse>>>() {
		}.getType());
		
		if ((data != null) && data.isOk()) {
			this.courses = data.getData();
		}
		
		return this.courses;	
	}
	
	public List<SchoolJobType> getJobTypes() {
		if (this.jobTypes != null) {
			return this.jobTypes;
		}
		
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("userId", String.valueOf(user.getId()));
		parameterMap.put("getjobtypes", "");

		RestData<List<SchoolJobType>> data = DataUtil.getData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/rschool", parameterMap, new TypeToken<RestData<List<SchoolJobType>>>() {
		}.getType());
		
		if ((data != null) && data.isOk()) {
			this.jobTypes = data.getData();
		}
		
		return jobTypes;	
	}

	/**
	 * The mobile phone number doubles as the username. A null schoolId or roleId is sent as the
	 * text "null" by String.valueOf.
	 */
	public RestData<User> register(String mobilePhone, String pwd, String email, Long schoolId, Long roleId) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("username", mobilePhone);
		parameterMap.put("password", pwd);
		parameterMap.put("mobilePhone", mobilePhone);
		parameterMap.put("email", email);
		parameterMap.put("schoolId", String.valueOf(schoolId));
		parameterMap.put("roleId", String.valueOf(roleId));
		parameterMap.put("register", "");
		
		return DataUtil.getData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/rschool", parameterMap, new TypeToken<RestData<User>>() {
		}.getType());
	}
	
	public RestData<String> findPassword(String email) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("email", email);
		
		return DataUtil.postData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/app/findPassword", parameterMap, new TypeToken<RestData<String>>() {
		}.getType());
	}

	public RestData<User> editProfile(User data, List<String> files) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("user", DataUtil.dataToStr(data));
		
		// Posts to ".../mobile/rsignup?editprofile", sending the user as a serialized "user" field
		// and uploading the listed files with it.
		String response = HttpUtil.postData(getUrl() + "rsignup?editprofile", parameterMap, files);

		return DataUtil.strToData(response, new TypeToken<RestData<User>>() {
		}.getType());
	}
	
	public RestData<UserProfile> editUserProfile(UserProfile data) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("userId", String.valueOf(user.getId()));
		parameterMap.put("json", DataUtil.dataToStr(data));
		
		return DataUtil.postData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/app/editUserProfile", parameterMap, new TypeToken<RestData<UserProfile>>() {
		}.getType());
	}
	
	public RestData<User> resetPwd(User user, String oldPwd, String newPwd) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("userId", String.valueOf(user.getId()));
		parameterMap.put("oldPwd", oldPwd);
		parameterMap.put("newPwd", newPwd);
		
		// Passing null for the file list sends only the form fields.
		String response = HttpUtil.postData(getUrl() + "app/resetPwd", parameterMap, null);

		return DataUtil.strToData(response, new TypeToken<RestData<User>>() {
		}.getType());
	}
	
	public RestData<User> editUserInfo(User data, List<String> files) {
		// If MessageClient.compress throws, the error is printed and the original file list is
		// uploaded unchanged.
		try {
			files = MessageClient.compress(files);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("json", DataUtil.dataToStr(data));
		
		String response = HttpUtil.postData(getUrl() + "app/editUserInfo", parameterMap, files);

		return DataUtil.strToData(response, new TypeToken<RestData<User>>() {
		}.getType());
	}
	
	public boolean login(String username, String password) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("j_username", username);
		parameterMap.put("j_password", password);
		parameterMap.put("ajax", "true");

		// The extra true argument asks DataUtil for the response's session id, read below through
		// getSessionId.
		RestData<User> loginData = DataUtil.postData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/app/login", parameterMap, new TypeToken<RestData<User>>() {
		}.getType(), true);

		// A failed login clears any previous user and session, so callers never keep a stale
		// identity.
		if ((loginData == null) || !loginData.isOk()) {
			user = null;
			sessionId = null;
			return false;
		}
		
		user = loginData.getData();
		sessionId = loginData.getSessionId();
		
		// Hands the session id to HttpUtil so that later HttpUtil requests share this server
		// session.
		HttpUtil.setJsessionId(sessionId);
		
		// Each follow-up request that fails leaves its field null, but login still returns true;
		// the class is fetched only when a student record came back.
		if (user.getIsStudent()) {
			Student student = getStudent(String.valueOf(user.getId()));
			if (student != null) {
				student.setClazz(getClazz(String.valueOf(student.getClazzId())));
			}
			user.setStudent(student);
		}
		if (user.getIsTeacherIn()) {
			TeacherIn teacherIn = getTeacherIn(String.valueOf(user.getId()));
			user.setTeacherIn(teacherIn);
		}
		String attachId = getAttaIdByUserId(String.valueOf(user.getId()));
		user.setAttachmentId(attachId);
		// The profile is fetched for the same user id and replaces any earlier one.
		this.profile = getInstance().getUserPro(String.valueOf(user.getId()));
		
		return true;
	}
	
	public boolean loginSSO(String uname, String pwd, String returnUrl) {
		// When HttpUtil already holds cookies, the form flow is skipped and the method returns
		// true at once.
		if (!HttpUtil.hasCookies()) {
			try {
				String response = HttpUtil.httpClientWebData(SSO_LOGIN_URL);
				// the CAS login form carries a one-time login ticket ("lt")
				Document doc = Jsoup.parse(response);
				// If the page has no "lt" input, first() yields null and the resulting exception
				// is caught below; the outcome then depends on the cookie state alone.
				Element el = doc.select("input[name=lt]").first();
				String lt = el.val();
				LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();
				params.add(new BasicNameValuePair("_eventId", "submit"));
				// The image-button click coordinates are sent with the form fields.
				params.add(new BasicNameValuePair("imageField.x", "34"));
				params.add(new BasicNameValuePair("imageField.y", "18"));
				params.add(new BasicNameValuePair("lt", lt));
				params.add(new BasicNameValuePair("password", pwd));
				params.add(new BasicNameValuePair("username", uname));
				
				HttpUtil.postString(SSO_LOGIN_URL , params);
				// No cookies after the form post means the SSO server did not accept the
				// credentials.
				if (!HttpUtil.hasCookies()) {
					return false;
				}
				
				LinkedList<NameValuePair> parameters = new LinkedList<NameValuePair>();
				parameters.add(new BasicNameValuePair("j_username", uname));
				parameters.add(new BasicNameValuePair("j_password", pwd));
				parameters.add(new BasicNameValuePair("ajax", "true"));
				// After SSO, the same credentials are posted to the application path given by
				// returnUrl, appended under the root context path.
				RestData<User> data = DataUtil.postData(SCHEME + "://" + HOST + ":" + PORT + ROOT_CONTEXT_PATH + returnUrl, parameters, new TypeToken<RestData<User>>() {
					}.getType());
				if (data == null || !data.isOk()) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		// Any exception is printed and the result falls back to whether cookies exist, so a
		// failure after cookies were set still returns true.
		return HttpUtil.hasCookies();
	}
	
	/**
	 * This and the next four lookups share one pattern: post the id to an app endpoint and return
	 * the payload only on a successful response, otherwise null.
	 */
	public Student getStudent(String userId) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("userId", userId);
		parameterMap.put("ajax", "true");
		RestData<Student> data = DataUtil.postData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/app/getStudent", parameterMap, new TypeToken<RestData<Student>>() {
		}.getType());

		if (data != null && data.isOk()) {
			return data.getData();
		}
		return null;
	}
	
	public TeacherIn getTeacherIn(String userId) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("userId", userId);
		parameterMap.put("ajax", "true");
		RestData<TeacherIn> data = DataUtil.postData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/app/getTeacherIn", parameterMap, new TypeToken<RestData<TeacherIn>>() {
		}.getType());

		if (data != null && data.isOk()) {
			return data.getData();
		}
		return null;
	}
	
	public Clazz getClazz(String clazzId) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("clazzId", clazzId);
		parameterMap.put("ajax", "true");
		RestData<Clazz> data = DataUtil.postData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/app/getClazz", parameterMap, new TypeToken<RestData<Clazz>>() {
		}.getType());

		if (data != null && data.isOk()) {
			return data.getData();
		}
		return null;
	}

	public String getAttaIdByUserId(String userId) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("userId", userId);
		RestData<String> data = DataUtil.postData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/app/getAttaIdByUserId", parameterMap, new TypeToken<RestData<String>>() {
		}.getType());

		if (data != null && data.isOk()) {
			return data.getData();
		}
		return null;
	}
	
	public UserProfile getUserPro(String userId) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("userId", userId);
		RestData<UserProfile> data = DataUtil.postData(SCHEME, HOST, PORT, ROOT_CONTEXT_PATH + "/mobile/app/getUserPro", parameterMap, new TypeToken<RestData<UserProfile>>() {
		}.getType());

		if (data != null && data.isOk()) {
			return data.getData();
		}
		return null;
	}
	
	/**
	 * The result depends on the stream from httpGet, which is null when the request failed; the
	 * stream is closed once decoding ends.
	 */
	public static Bitmap getNetBitmap(String url) throws Exception {
		InputStream is = httpGet(url);
		Bitmap bmp = BitmapFactory.decodeStream(is);
		if (is != null) {
			is.close();
		}
		return bmp;
	}
	
	/**
	 * Any exception, such as a malformed URL or a failed connection, is printed and null is
	 * returned.
	 */
	public static InputStream httpGet(String strUrl)
	{
		InputStream inputStream=null;
		try {
			URL url=new URL(strUrl);
			HttpURLConnection conn =(HttpURLConnection)url.openConnection(); 
		    inputStream=conn.getInputStream(); 
		} catch (Exception e) {e.printStackTrace();}
		return inputStream;
	}
	
	public void setUser(User user) {
		this.user = user;
	}

	public User getCurrentUser() {
		return this.user;
	}
	
	public void setUserProfile(UserProfile profile) {
		this.profile = profile;
	}

	public UserProfile getUserProfile() {
		return this.profile;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	/**
	 * False when nobody is logged in; otherwise reads the flag that login also used to decide
	 * whether to load teacher data.
	 */
	public boolean isTeacher() {
		return (this.user != null) && this.user.getIsTeacherIn();
	}

	public boolean isStudent() {
		return (this.user != null) && this.user.getIsStudent();
	}

	/**
	 * Clears the cached lists before dropping them, so any caller still holding a list sees it
	 * empty.
	 */
	public void logout() {
		if (this.schools != null) {
			this.schools.clear();
		}
		this.schools = null;
		
		if (this.roles != null) {
			this.roles.clear();
		}
		this.roles = null;
		this.companys = null;
		this.courses = null;
		this.jobTypes = null;
		this.user = null;
		this.sessionId = null;
		// Clears the session id held by HttpUtil as well, so later requests do not reuse the old
		// session.
		HttpUtil.setJsessionId(null);
		this.profile = null;
		
		// Clearing the editor erases every stored preference, including the saved credentials and
		// the "firstRun" flag, so isFirstRun returns true again after logout.
		try {
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reading the flag also consumes it: the first call writes false and returns true, and every
	 * later call returns false until the preferences are cleared.
	 */
	public boolean isFirstRun() {
		boolean isFirstRun = preferences.getBoolean("firstRun", true);
		if (isFirstRun) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("firstRun", false);
			editor.commit();
			return true;
		}
		return false;
	}
	
	public String getUsername() {
		return preferences.getString("j_username", null);
	}

	public String getPassword() {
		return preferences.getString("j_password", null);
	}
	
	public void saveUser(String username, String password) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("j_username", username);
		editor.putString("j_password", password);
		editor.commit();
	}

	/**
	 * Storing null removes both keys, so getUsername and getPassword then fall back to null.
	 */
	public void clearUser() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("j_username", null);
		editor.putString("j_password", null);
		editor.commit();
	}
	
	/**
	 * The default is unboxed to a primitive long, so passing a null defValue throws;
	 * setLongPreference has the same requirement for its value.
	 */
	public Long getLongPreference(String key, Long defValue) {
		return preferences.getLong(key, defValue);
	}
	
	public void setLongPreference(String key, Long value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public String getStringPreference(String key, String defValue) {
		return preferences.getString(key, defValue);
	}
	
	/**
	 * Each setter commits synchronously, so the value is on disk once the call returns.
	 */
	public void setStringPreference(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	
}
