/*
 * Replacement for the school's HTTP server, which cannot be had here: the accounts webapp
 * (/campus_web: schools, roles, register, login, profiles, avatars, attachment files, the version
 * file and its download), the messages and contacts webapp (/gxjtxy_web) and the school's CAS
 * sign-in page (/cas_server/login). A small working stand-in: it keeps users, messages, groups,
 * followers and files in memory, answers every call from what earlier calls stored, and takes the
 * school's own lists (schools, classes, companies, courses, job types, roles, version) from its
 * data file stubserver/school-data.json. It speaks HTTPS only, with the self-signed certificate
 * for 127.0.0.1 and localhost in stubserver/school-server.p12 (password "stubserver"), which the
 * tests trust through that same file.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public final class SchoolServer {
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final int PAGE_SIZE = 10;
    static final String VERSION_PATH = "/campus_web/mobile/version.json";
    static final String DOWNLOAD_PATH = "/campus_web/download/";
    static final String FILES_PATH = "/files/";
    static final String[] PROFILE_FLAGS = {"shareFlag", "diaryFlag", "weeklyDiaryFlag", "questionFlag",
            "trackFlag", "noticeFlag", "messageFlag"};

    final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT)
            // reads the same format, and leaves a date it cannot read unset instead of failing the call
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, ctx) -> {
                try {
                    return new SimpleDateFormat(DATE_FORMAT).parse(json.getAsString());
                } catch (Exception e) {
                    return null;
                }
            }).create();

    // ---- stored state (guarded by this) ----
    static final class User {
        long id;
        String loginName, password, name, email, type, number, shortNo, qq, weixin;
        long roleId, schoolId, attachmentId;
        Long clazzId;
        Map<String, Boolean> profile = new LinkedHashMap<>();
    }

    static final class Group {
        long id, ownerId;
        String name;
        Date createTime;
    }

    static final class UserGroup {
        long id, groupId, userId;
        Date createTime;
    }

    static final class Fan {
        long id, fanId, starId;
        Date createTime;
    }

    static final class Attachment {
        Long id;
        String name, path;
        Integer width, height;
    }

    /** A message as the app sends and reads it (field names = the app's Message bean names). */
    static final class Message {
        Long id, linkId, parentId;
        String title, content, status, contentType, pubType, replyType, stuName, techGroupNum, techOnSiteNum,
                xinde, IMEI, detailType;
        Date createTime;
        Boolean enabled;
        JsonElement user, toUser, parent, profile;
        List<Attachment> attachments;
        transient long userId;
        transient Long toUserId;
    }

    private final JsonObject school;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<Long, UserGroup> userGroups = new LinkedHashMap<>();
    private final Map<Long, Fan> fans = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<Long, Req.Upload> files = new HashMap<>();
    private final Set<String> loginTickets = new HashSet<>();
    private final Map<Integer, byte[]> defaultAvatars = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextUser = 1, nextGroup = 1, nextUserGroup = 1, nextFan = 1, nextMessage = 1, nextAttachment = 1;

    private HttpsServer server;
    private ExecutorService executor;

    private SchoolServer() throws IOException {
        try (InputStream in = SchoolServer.class.getResourceAsStream("/stubserver/school-data.json")) {
            if (in == null) {
                throw new IOException("stubserver/school-data.json is not on the classpath");
            }
            school = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    // ---- lifecycle ----
    public static SchoolServer start(int port) throws IOException {
        SchoolServer s = new SchoolServer();
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        s.server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "school-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    private static SSLContext sslContext() throws IOException {
        char[] password = "stubserver".toCharArray();
        try (InputStream in = SchoolServer.class.getResourceAsStream("/stubserver/school-server.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        SchoolServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("School server on https://127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----
    static final class Resp {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    /** The RestData envelope: {"ok","msg","data","sessionId"}. */
    static final class Rest {
        boolean ok;
        String msg;
        Object data;
        String sessionId;
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = new Req(ex);
            synchronized (this) {
                resp = route(req);
            }
        } catch (Exception e) {
            resp = json(fail("server error: " + e));
            resp.status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    private Resp route(Req r) throws IOException {
        String p = r.path;
        if (p.equals("/cas_server/login")) {
            return sso(r);
        } else if (p.equals("/campus_web/mobile/rschool") || p.equals("/campus_web/mobile/rsignup")) {
            return json(schoolCall(r));
        } else if (p.startsWith("/campus_web/mobile/app/")) {
            String action = p.substring("/campus_web/mobile/app/".length());
            return action.equals("showUserPhoto") ? userPhoto(r) : json(accountCall(action, r));
        } else if (p.startsWith("/campus_web" + FILES_PATH)) {
            return file(p.substring(("/campus_web" + FILES_PATH).length()));
        } else if (p.equals(VERSION_PATH)) {
            return version(r);
        } else if (p.startsWith(DOWNLOAD_PATH)) {
            return download(p.substring(DOWNLOAD_PATH.length()));
        } else if (p.equals("/gxjtxy_web/mobile/rmsg")) {
            return json(messageCall(r));
        } else if (p.equals("/gxjtxy_web/mobile/app") || p.startsWith("/gxjtxy_web/mobile/app/")) {
            String action = p.length() > "/gxjtxy_web/mobile/app/".length() ? p.substring("/gxjtxy_web/mobile/app/".length()) : "";
            return json(contactCall(action, r));
        }
        return notFound();
    }

    private Resp json(Rest rest) {
        Resp resp = new Resp();
        resp.body = gson.toJson(rest).getBytes(StandardCharsets.UTF_8);
        if (rest.msg != null && rest.msg.startsWith("unknown call")) {
            resp.status = 404;
        }
        return resp;
    }

    private static Resp bytes(String type, byte[] body) {
        Resp resp = new Resp();
        resp.type = type;
        resp.body = body;
        return resp;
    }

    private static Resp notFound() {
        Resp resp = bytes("text/plain;charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
        resp.status = 404;
        return resp;
    }

    private static Rest ok(Object data) {
        Rest r = new Rest();
        r.ok = true;
        r.data = data;
        return r;
    }

    private static Rest fail(String msg) {
        Rest r = new Rest();
        r.ok = false;
        r.msg = msg;
        return r;
    }

    private static Rest unknown(Req r) {
        return fail("unknown call: " + r.path + " " + r.params.keySet());
    }

    // ---- views (what the app reads) ----
    private Map<String, Object> userView(User u) {
        if (u == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("loginName", u.loginName);
        m.put("name", u.name);
        m.put("isDeleted", false);
        m.put("type", u.type);
        m.put("roleId", u.roleId);
        m.put("attachmentId", String.valueOf(u.attachmentId));
        if ("STUDENT".equals(u.type)) {
            m.put("student", studentView(u));
        } else if ("IN_TEACHER".equals(u.type)) {
            m.put("teacherIn", teacherView(u));
        }
        return m;
    }

    private Map<String, Object> contactView(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("userId", u.id);
        m.put("name", u.name);
        m.put("number", u.number);
        m.put("mobilePhone", u.loginName);
        m.put("email", u.email);
        m.put("mobileShortNumber", u.shortNo);
        m.put("qq", u.qq);
        m.put("weixin", u.weixin);
        return m;
    }

    private Map<String, Object> studentView(User u) {
        Map<String, Object> m = contactView(u);
        m.put("clazzId", u.clazzId);
        m.put("clazz", clazzView(u.clazzId));
        return m;
    }

    private Map<String, Object> teacherView(User u) {
        return contactView(u);
    }

    private Map<String, Object> clazzView(Long clazzId) {
        for (JsonElement s : school.getAsJsonArray("schools")) {
            for (JsonElement c : s.getAsJsonObject().getAsJsonArray("clazzes")) {
                if (clazzId != null && c.getAsJsonObject().get("id").getAsLong() == clazzId) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", clazzId);
                    m.put("name", c.getAsJsonObject().get("name").getAsString());
                    m.put("schoolId", s.getAsJsonObject().get("id").getAsLong());
                    return m;
                }
            }
        }
        return null;
    }

    private Map<String, Object> groupView(Group g) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", g.id);
        m.put("name", g.name);
        m.put("userId", g.ownerId);
        m.put("createBy", userView(users.get(g.ownerId)));
        m.put("createTime", g.createTime);
        return m;
    }

    private Map<String, Object> userGroupView(UserGroup ug) {
        if (ug == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", ug.id);
        m.put("groupId", ug.groupId);
        m.put("userId", ug.userId);
        m.put("group", groupView(groups.get(ug.groupId)));
        m.put("user", userView(users.get(ug.userId)));
        m.put("createTime", ug.createTime);
        return m;
    }

    private Map<String, Object> fanView(Fan f) {
        if (f == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", f.id);
        m.put("star", userView(users.get(f.starId)));
        m.put("fan", userView(users.get(f.fanId)));
        m.put("createTime", f.createTime);
        m.put("version", 0);
        return m;
    }

    /** A copy for the reply: the author and receiver as they are now, stuName = the author's name. */
    private Message messageView(Message m) {
        Message v = gson.fromJson(gson.toJson(m), Message.class);
        User author = users.get(m.userId);
        v.user = gson.toJsonTree(userView(author));
        v.toUser = m.toUserId == null ? null : gson.toJsonTree(userView(users.get(m.toUserId)));
        v.stuName = author.name;
        v.parent = null;
        if (v.attachments == null) {
            v.attachments = new ArrayList<>();
        }
        return v;
    }

    // ---- lookups ----
    private User user(Long id) {
        return id == null ? null : users.get(id);
    }

    private User userByLogin(String loginName) {
        for (User u : users.values()) {
            if (u.loginName.equals(loginName)) {
                return u;
            }
        }
        return null;
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject schoolOf(long schoolId) {
        for (JsonElement s : school.getAsJsonArray("schools")) {
            if (s.getAsJsonObject().get("id").getAsLong() == schoolId) {
                return s.getAsJsonObject();
            }
        }
        return null;
    }

    private UserGroup membership(long groupId, long userId) {
        for (UserGroup ug : userGroups.values()) {
            if (ug.groupId == groupId && ug.userId == userId) {
                return ug;
            }
        }
        return null;
    }

    private Fan follow(long fanId, long starId) {
        for (Fan f : fans.values()) {
            if (f.fanId == fanId && f.starId == starId) {
                return f;
            }
        }
        return null;
    }

    private static Long idOf(JsonElement e) {
        if (e == null || !e.isJsonObject() || !e.getAsJsonObject().has("id") || e.getAsJsonObject().get("id").isJsonNull()) {
            return null;
        }
        try {
            return e.getAsJsonObject().get("id").getAsLong();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---- /campus_web/mobile/rschool and /rsignup ----
    private Rest schoolCall(Req r) {
        if (r.has("schools")) {
            return ok(namedList(school.getAsJsonArray("schools")));
        } else if (r.has("roles")) {
            return ok(school.getAsJsonArray("roles"));
        } else if (r.has("getschoolbyuser")) {
            User u = user(r.getLong("userId"));
            if (u == null) {
                return fail("用户不存在");
            }
            Map<String, Object> su = new LinkedHashMap<>();
            su.put("userId", u.id);
            su.put("school", namedItem(schoolOf(u.schoolId)));
            return ok(su);
        } else if (r.has("getcompanys") || r.has("getcourses") || r.has("getjobtypes")) {
            User u = user(r.getLong("userId"));
            if (u == null) {
                return fail("用户不存在");
            }
            String key = r.has("getcompanys") ? "companies" : r.has("getcourses") ? "courses" : "jobTypes";
            return ok(namedList(schoolOf(u.schoolId).getAsJsonArray(key)));
        } else if (r.has("register")) {
            return register(r);
        } else if (r.has("editprofile")) {
            return editUser(r, "user");
        }
        return unknown(r);
    }

    private static Map<String, Object> namedItem(JsonObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", o.get("id").getAsLong());
        m.put("name", o.get("name").getAsString());
        m.put("firstName", o.get("firstName").getAsString());
        return m;
    }

    private static List<Map<String, Object>> namedList(Iterable<JsonElement> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement e : items) {
            list.add(namedItem(e.getAsJsonObject()));
        }
        return list;
    }

    private Rest register(Req r) {
        String phone = r.get("username");
        String password = r.get("password");
        String email = r.get("email");
        Long schoolId = r.getLong("schoolId");
        Long roleId = r.getLong("roleId");
        if (blank(phone) || blank(password)) {
            return fail("请填写手机号码和密码。");
        }
        if (userByLogin(phone.trim()) != null) {
            return fail("手机号码 " + phone.trim() + " 已注册。");
        }
        if (!blank(email) && userByEmail(email.trim()) != null) {
            return fail("邮箱 " + email.trim() + " 已注册。");
        }
        JsonObject sch = schoolId == null ? null : schoolOf(schoolId);
        if (sch == null) {
            return fail("所选学校不存在。");
        }
        String roleName = null;
        for (JsonElement role : school.getAsJsonArray("roles")) {
            if (roleId != null && role.getAsJsonObject().get("id").getAsLong() == roleId) {
                roleName = role.getAsJsonObject().get("name").getAsString();
            }
        }
        if (!"ROLE_STUDENT".equals(roleName) && !"ROLE_TEACHER".equals(roleName)) {
            return fail("所选身份不存在。");
        }
        User u = new User();
        u.id = nextUser++;
        u.loginName = phone.trim();
        u.name = u.loginName;
        u.password = password;
        u.email = blank(email) ? null : email.trim();
        u.roleId = roleId;
        u.schoolId = schoolId;
        u.attachmentId = nextAttachment++;
        for (String flag : PROFILE_FLAGS) {
            u.profile.put(flag, true);
        }
        String year = new SimpleDateFormat("yyyy").format(new Date());
        if ("ROLE_STUDENT".equals(roleName)) {
            u.type = "STUDENT";
            // the classes of the school take the new students in turn
            List<JsonElement> clazzes = sch.getAsJsonArray("clazzes").asList();
            int students = 0;
            for (User other : users.values()) {
                if ("STUDENT".equals(other.type) && other.schoolId == schoolId) {
                    students++;
                }
            }
            u.clazzId = clazzes.get(students % clazzes.size()).getAsJsonObject().get("id").getAsLong();
            u.number = year + String.format("%02d%04d", schoolId, students + 1);
        } else {
            u.type = "IN_TEACHER";
            u.number = "T" + year + String.format("%04d", u.id);
        }
        users.put(u.id, u);
        Rest rest = ok(userView(u));
        rest.msg = "注册成功";
        return rest;
    }

    /** editprofile (form field "user") and editUserInfo (form field "json"): name, password, contact fields, avatar. */
    private Rest editUser(Req r, String field) {
        JsonObject json;
        try {
            json = JsonParser.parseString(r.get(field)).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail("缺少用户数据。");
        }
        User u = user(idOf(json));
        if (u == null) {
            return fail("用户不存在");
        }
        JsonObject contact = json.has("teacherIn") && json.get("teacherIn").isJsonObject() ? json.getAsJsonObject("teacherIn")
                : json.has("student") && json.get("student").isJsonObject() ? json.getAsJsonObject("student") : null;
        String email = str(contact, "email");
        if (!blank(email) && userByEmail(email.trim()) != null && userByEmail(email.trim()) != u) {
            return fail("邮箱 " + email.trim() + " 已被其他用户使用。");
        }
        if (!blank(str(json, "name"))) {
            u.name = str(json, "name").trim();
        }
        if (!blank(str(json, "password"))) {
            u.password = str(json, "password");
        }
        if (contact != null) {
            if (!blank(email)) {
                u.email = email.trim();
            }
            if (contact.has("mobileShortNumber")) {
                u.shortNo = str(contact, "mobileShortNumber");
            }
            if (contact.has("qq")) {
                u.qq = str(contact, "qq");
            }
            if (contact.has("weixin")) {
                u.weixin = str(contact, "weixin");
            }
        }
        if (!r.files.isEmpty()) {
            u.attachmentId = nextAttachment++;
            files.put(u.attachmentId, r.files.get(0));
        }
        return ok(userView(u));
    }

    // ---- /campus_web/mobile/app/* ----
    private Rest accountCall(String action, Req r) {
        User u = user(r.getLong("userId"));
        switch (action) {
            case "login": {
                User l = userByLogin(blank(r.get("j_username")) ? "" : r.get("j_username").trim());
                if (l == null) {
                    return fail("用户不存在。");
                }
                if (!l.password.equals(r.get("j_password"))) {
                    return fail("密码错误。");
                }
                Rest rest = ok(userView(l));
                rest.sessionId = newToken("");
                return rest;
            }
            case "findPassword": {
                String email = r.get("email");
                User f = blank(email) ? null : userByEmail(email.trim());
                if (f == null) {
                    return fail("邮箱 " + (email == null ? "" : email.trim()) + " 未注册。");
                }
                Rest rest = ok(f.email);
                rest.msg = "密码已发送至邮箱 " + f.email + "，请查收。";
                return rest;
            }
            case "getStudent":
                return u != null && "STUDENT".equals(u.type) ? ok(studentView(u)) : fail("学生不存在");
            case "getTeacherIn":
                return u != null && "IN_TEACHER".equals(u.type) ? ok(teacherView(u)) : fail("老师不存在");
            case "getClazz": {
                Map<String, Object> c = clazzView(r.getLong("clazzId"));
                return c != null ? ok(c) : fail("班级不存在");
            }
            case "getAttaIdByUserId":
                return u != null ? ok(String.valueOf(u.attachmentId)) : fail("用户不存在");
            case "getUserPro":
                return u != null ? ok(u.profile) : fail("用户不存在");
            case "editUserProfile": {
                if (u == null) {
                    return fail("用户不存在");
                }
                JsonObject json;
                try {
                    json = JsonParser.parseString(r.get("json")).getAsJsonObject();
                } catch (RuntimeException e) {
                    return fail("缺少设置数据。");
                }
                for (String flag : PROFILE_FLAGS) {
                    if (json.has(flag) && !json.get(flag).isJsonNull()) {
                        u.profile.put(flag, json.get(flag).getAsBoolean());
                    }
                }
                return ok(u.profile);
            }
            case "resetPwd": {
                if (u == null) {
                    return fail("用户不存在");
                }
                if (!u.password.equals(r.get("oldPwd"))) {
                    return fail("原密码不正确。");
                }
                if (blank(r.get("newPwd"))) {
                    return fail("新密码不能为空。");
                }
                u.password = r.get("newPwd");
                return ok(userView(u));
            }
            case "editUserInfo":
                return editUser(r, "json");
            default:
                return unknown(r);
        }
    }

    private Resp userPhoto(Req r) throws IOException {
        Long id = r.getLong("id");
        if (id == null) {
            return notFound();
        }
        Req.Upload f = files.get(id);
        if (f != null) {
            return bytes(imageType(f.data, f.name), f.data);
        }
        for (User u : users.values()) {
            if (u.attachmentId == id) {
                return bytes("image/png", defaultAvatar((int) (u.id % 6)));
            }
        }
        return notFound();
    }

    /** A solid colour square, one of six colours, drawn once and kept. */
    private byte[] defaultAvatar(int colour) throws IOException {
        byte[] png = defaultAvatars.get(colour);
        if (png == null) {
            int[] rgb = {0x4A90D9, 0x50B86C, 0xE8A33D, 0xD9534F, 0x8E6CC9, 0x3FB7B0};
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    img.setRGB(x, y, rgb[colour]);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            defaultAvatars.put(colour, png);
        }
        return png;
    }

    private static String imageType(byte[] data, String name) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        } else if (data.length > 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) {
            return "image/jpeg";
        } else if (data.length > 2 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "image/gif";
        }
        String guess = URLConnection.guessContentTypeFromName(name);
        return guess != null ? guess : "application/octet-stream";
    }

    private Resp file(String rest) {
        int slash = rest.indexOf('/');
        Req.Upload f;
        try {
            f = files.get(Long.valueOf(slash < 0 ? rest : rest.substring(0, slash)));
        } catch (NumberFormatException e) {
            f = null;
        }
        return f == null ? notFound() : bytes(imageType(f.data, f.name), f.data);
    }

    // ---- version file and its download ----
    private Resp version(Req r) {
        JsonObject v = school.getAsJsonObject("version");
        String host = blank(r.header("Host")) ? "127.0.0.1:" + getPort() : r.header("Host");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("versionCode", v.get("versionCode").getAsInt());
        m.put("versionName", v.get("versionName").getAsString());
        m.put("apkFile", v.get("apkFile").getAsString());
        m.put("description", v.get("description").getAsString());
        m.put("apkUrl", "https://" + host + DOWNLOAD_PATH + v.get("apkFile").getAsString());
        Resp resp = new Resp();
        resp.body = gson.toJson(m).getBytes(StandardCharsets.UTF_8);
        return resp;
    }

    private Resp download(String name) {
        JsonObject v = school.getAsJsonObject("version");
        if (!name.equals(v.get("apkFile").getAsString())) {
            return notFound();
        }
        // a stand-in package: the version's text, repeated to the size the data file names
        byte[] line = ("BizXApp " + v.get("versionName").getAsString() + " (" + v.get("versionCode").getAsInt()
                + ") stand-in package\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[v.get("apkSize").getAsInt()];
        for (int i = 0; i < body.length; i++) {
            body[i] = line[i % line.length];
        }
        return bytes("application/vnd.android.package-archive", body);
    }

    // ---- /cas_server/login ----
    private Resp sso(Req r) {
        String error = null;
        Resp resp = new Resp();
        resp.type = "text/html;charset=UTF-8";
        if (r.method.equals("POST")) {
            String lt = r.get("lt");
            User u = userByLogin(blank(r.get("username")) ? "" : r.get("username").trim());
            if (lt == null || !loginTickets.remove(lt)) {
                error = "登录票据无效，请重新登录。";
            } else if (u == null || !u.password.equals(r.get("password"))) {
                error = "用户名或密码错误。";
            } else {
                String tgt = newToken("TGT-");
                resp.headers.put("Set-Cookie", "CASTGC=" + tgt + "; Path=/cas_server; HttpOnly");
                resp.body = ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>统一身份认证</title></head>"
                        + "<body><p>登录成功：" + html(u.name) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                return resp;
            }
        }
        String lt = newToken("LT-");
        loginTickets.add(lt);
        resp.body = ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>统一身份认证</title></head><body>"
                + (error == null ? "" : "<p class=\"errors\">" + error + "</p>")
                + "<form id=\"fm1\" method=\"post\" action=\"/cas_server/login\">"
                + "<label>用户名 <input type=\"text\" name=\"username\"></label>"
                + "<label>密码 <input type=\"password\" name=\"password\"></label>"
                + "<input type=\"hidden\" name=\"lt\" value=\"" + lt + "\">"
                + "<input type=\"hidden\" name=\"_eventId\" value=\"submit\">"
                + "<input type=\"image\" name=\"imageField\" alt=\"登录\">"
                + "</form></body></html>").getBytes(StandardCharsets.UTF_8);
        return resp;
    }

    private String newToken(String prefix) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- /gxjtxy_web/mobile/rmsg ----
    private Rest messageCall(Req r) {
        if (r.has("publish") || r.has("reply")) {
            return publish(r, r.has("reply"));
        } else if (r.has("submit")) {
            return submit(r);
        }
        Predicate<Message> filter;
        Long userId = r.getLong("userId");
        String contentType = r.get("contentType");
        if (r.has("getsharemsgs")) {
            filter = m -> m.parentId == null && "Share".equals(m.contentType);
        } else if (r.has("getmsgsbycontenttype")) {
            filter = m -> m.parentId == null && userId != null && m.userId == userId && eq(contentType, m.contentType);
        } else if (r.has("getmsgsbygroup")) {
            // the students (members) of the groups the teacher owns
            Set<Long> students = new HashSet<>();
            for (UserGroup ug : userGroups.values()) {
                if (userId != null && groups.get(ug.groupId).ownerId == userId) {
                    students.add(ug.userId);
                }
            }
            filter = m -> m.parentId == null && students.contains(m.userId) && eq(contentType, m.contentType);
        } else if (r.has("getmsgsbyparent")) {
            Long parentId = r.getLong("parentId");
            filter = m -> parentId != null && parentId.equals(m.parentId);
        } else if (r.has("getnoticemsgs")) {
            Set<Long> inGroups = new HashSet<>();
            for (UserGroup ug : userGroups.values()) {
                if (userId != null && ug.userId == userId) {
                    inGroups.add(ug.groupId);
                }
            }
            filter = m -> m.parentId == null && "Notice".equals(m.contentType) && ((userId != null && m.userId == userId)
                    || ("Group".equals(m.detailType) && m.linkId != null && inGroups.contains(m.linkId)));
        } else if (r.has("getchatmsgs")) {
            Long other = r.getLong("otherUserId");
            filter = m -> isChat(m) && userId != null && other != null
                    && ((m.userId == userId && other.equals(m.toUserId)) || (m.userId == other && userId.equals(m.toUserId)));
        } else if (r.has("getchatlastmsgs")) {
            // one row per partner: the last message between the two
            Map<Long, Message> last = new HashMap<>();
            for (Message m : messages) {
                if (isChat(m) && userId != null && (m.userId == userId || userId.equals(m.toUserId))) {
                    last.put(m.userId == userId ? m.toUserId : m.userId, m);
                }
            }
            Set<Message> rows = new HashSet<>(last.values());
            filter = rows::contains;
        } else {
            return unknown(r);
        }
        List<Message> found = new ArrayList<>();
        for (Message m : messages) {
            if (filter.test(m)) {
                found.add(m);
            }
        }
        found.sort(Comparator.comparing((Message m) -> m.id).reversed());
        if ("true".equalsIgnoreCase(r.get("stat"))) {
            Long sequence = r.getLong("sequence");
            long since = sequence == null ? 0 : sequence;
            Rest rest = ok(new ArrayList<>());
            rest.msg = String.valueOf(found.stream().filter(m -> m.id > since).count());
            return rest;
        }
        Long page = r.getLong("page");
        int from = (int) Math.max(0, ((page == null ? 1 : page) - 1) * PAGE_SIZE);
        List<Message> out = new ArrayList<>();
        for (int i = from; i < found.size() && i < from + PAGE_SIZE; i++) {
            out.add(messageView(found.get(i)));
        }
        return ok(out);
    }

    private static boolean eq(String a, String b) {
        return a != null && a.equals(b);
    }

    private static boolean isChat(Message m) {
        return "Message".equals(m.contentType) && m.toUserId != null && m.parentId == null;
    }

    private Message readMessage(Req r) {
        try {
            return gson.fromJson(r.get("message"), Message.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Rest publish(Req r, boolean reply) {
        Message m = readMessage(r);
        if (m == null) {
            return fail("缺少消息数据。");
        }
        User author = user(idOf(m.user));
        if (author == null) {
            return fail("发送人不存在。");
        }
        m.userId = author.id;
        if (m.toUser != null && !m.toUser.isJsonNull()) {
            User to = user(idOf(m.toUser));
            if (to == null) {
                return fail("收信人不存在。");
            }
            m.toUserId = to.id;
        }
        if (reply) {
            Long parentId = idOf(m.parent);
            boolean found = false;
            for (Message p : messages) {
                found |= parentId != null && p.id.equals(parentId);
            }
            if (!found) {
                return fail("所回复的消息不存在。");
            }
            m.parentId = parentId;
            m.replyType = "Reply";
        } else {
            m.parentId = null;
            if (m.replyType == null) {
                m.replyType = "Default";
            }
        }
        if ("Message".equals(m.contentType) && m.toUserId == null) {
            return fail("请选择收信人。");
        }
        if ("Notice".equals(m.contentType) && !reply && blank(m.title)) {
            return fail("请填写主旨。");
        }
        m.id = nextMessage++;
        m.createTime = new Date();
        m.user = null;
        m.toUser = null;
        m.parent = null;
        m.stuName = author.name;
        if (m.status == null) {
            m.status = "Init";
        }
        if (m.enabled == null) {
            m.enabled = true;
        }
        // each uploaded file is stored and matched by base name to the attachment entry the app sent
        List<Attachment> sent = m.attachments == null ? new ArrayList<>() : new ArrayList<>(m.attachments);
        List<Attachment> stored = new ArrayList<>();
        for (Req.Upload up : r.files) {
            Attachment a = null;
            for (Attachment s : sent) {
                if (up.name.equals(s.name)) {
                    a = s;
                    break;
                }
            }
            if (a != null) {
                sent.remove(a);
            } else {
                a = new Attachment();
                a.name = up.name;
            }
            a.id = nextAttachment++;
            a.path = FILES_PATH + a.id + "/" + URLEncoder.encode(up.name, StandardCharsets.UTF_8).replace("+", "%20");
            files.put(a.id, up);
            stored.add(a);
        }
        m.attachments = stored;
        messages.add(m);
        Rest rest = ok(messageView(m));
        rest.msg = "发送成功";
        return rest;
    }

    private Rest submit(Req r) {
        Message in = readMessage(r);
        if (in == null || in.id == null) {
            return fail("缺少消息数据。");
        }
        for (Message m : messages) {
            if (m.id.equals(in.id)) {
                if (in.status != null) {
                    m.status = in.status;
                }
                if (in.profile != null && !in.profile.isJsonNull()) {
                    m.profile = in.profile;
                }
                return ok(messageView(m));
            }
        }
        return fail("消息不存在。");
    }

    // ---- /gxjtxy_web/mobile/app ----
    private Rest contactCall(String action, Req r) {
        Long userId = r.getLong("userId");
        Long groupId = r.getLong("groupId");
        Long fanId = r.getLong("fanId");
        Long starId = r.getLong("starId");
        if (action.isEmpty()) {
            action = r.has("ownusergroups") ? "ownusergroups" : r.has("inusergroups") ? "inusergroups" : r.has("fans") ? "fans" : "";
        }
        switch (action) {
            case "ownGroups":
            case "inGroups": {
                List<Object> list = new ArrayList<>();
                for (Group g : groups.values()) {
                    boolean mine = action.equals("ownGroups") ? userId != null && g.ownerId == userId
                            : userId != null && membership(g.id, userId) != null;
                    if (mine) {
                        list.add(groupView(g));
                    }
                }
                return ok(list);
            }
            case "ownusergroups":
            case "inusergroups":
            case "userGroups": {
                List<Object> list = new ArrayList<>();
                for (UserGroup ug : userGroups.values()) {
                    boolean match = action.equals("userGroups") ? groupId != null && ug.groupId == groupId
                            : action.equals("inusergroups") ? userId != null && ug.userId == userId
                            : userId != null && groups.get(ug.groupId).ownerId == userId;
                    if (match) {
                        list.add(userGroupView(ug));
                    }
                }
                return ok(list);
            }
            case "stars":
            case "fans": {
                List<Object> list = new ArrayList<>();
                for (Fan f : fans.values()) {
                    if (userId != null && (action.equals("stars") ? f.fanId : f.starId) == userId) {
                        list.add(fanView(f));
                    }
                }
                return ok(list);
            }
            case "createGroup": {
                JsonObject json;
                try {
                    json = JsonParser.parseString(r.get("json")).getAsJsonObject();
                } catch (RuntimeException e) {
                    return fail("缺少群组数据。");
                }
                User owner = null;
                try {
                    owner = user(json.get("userId").getAsLong());
                } catch (RuntimeException e) {
                    // no owner
                }
                if (owner == null) {
                    return fail("创建人不存在。");
                }
                if (blank(str(json, "name"))) {
                    return fail("请填写群组名称。");
                }
                Group g = new Group();
                g.id = nextGroup++;
                g.name = str(json, "name").trim();
                g.ownerId = owner.id;
                g.createTime = new Date();
                groups.put(g.id, g);
                return ok(groupView(g));
            }
            case "getUserGroup":
                return ok(groupId == null || userId == null ? null : userGroupView(membership(groupId, userId)));
            case "createUserGroup": {
                if (groupId == null || !groups.containsKey(groupId) || user(userId) == null) {
                    return fail("群组或用户不存在。");
                }
                UserGroup ug = membership(groupId, userId);
                if (ug == null) {
                    ug = new UserGroup();
                    ug.id = nextUserGroup++;
                    ug.groupId = groupId;
                    ug.userId = userId;
                    ug.createTime = new Date();
                    userGroups.put(ug.id, ug);
                }
                return ok(userGroupView(ug));
            }
            case "deleteUserGroup": {
                UserGroup ug = groupId == null || userId == null ? null : membership(groupId, userId);
                if (ug == null) {
                    return fail("该用户不在群组中。");
                }
                Map<String, Object> view = userGroupView(ug);
                userGroups.remove(ug.id);
                return ok(view);
            }
            case "getFan":
                return ok(fanId == null || starId == null ? null : fanView(follow(fanId, starId)));
            case "createFan": {
                if (user(fanId) == null || user(starId) == null) {
                    return fail("用户不存在。");
                }
                Fan f = follow(fanId, starId);
                if (f == null) {
                    f = new Fan();
                    f.id = nextFan++;
                    f.fanId = fanId;
                    f.starId = starId;
                    f.createTime = new Date();
                    fans.put(f.id, f);
                }
                return ok(fanView(f));
            }
            case "deleteFan": {
                Fan f = fanId == null || starId == null ? null : follow(fanId, starId);
                if (f == null) {
                    return fail("尚未关注该用户。");
                }
                Map<String, Object> view = fanView(f);
                fans.remove(f.id);
                return ok(view);
            }
            case "searchUser": {
                String term = r.get("searchTerm") == null ? "" : r.get("searchTerm").trim().toLowerCase();
                List<Object> list = new ArrayList<>();
                for (User u : users.values()) {
                    if (!term.isEmpty() && (u.name.toLowerCase().contains(term) || u.loginName.toLowerCase().contains(term)
                            || (u.email != null && u.email.toLowerCase().contains(term)))) {
                        list.add(userView(u));
                    }
                }
                return ok(list);
            }
            default:
                return unknown(r);
        }
    }
}
