/*
 * Wraps the app server's contact endpoints for groups, group memberships, fans and user search.
 * Each static method puts its ids into a string map and sends it to a path under
 * /gxjtxy_web/mobile/app, through DataUtil.postData with its own path or through DataUtil.getData
 * on the bare path with an empty-valued key naming the query. It returns the reply parsed into a
 * typed RestData. The class holds only constants taken from BizXApp, so each call stands alone and
 * none needs another to run first. createGroup differs: it serializes a Group object and goes
 * through HttpUtil directly.
 */
package com.obvatia.app;

import com.obvatia.app.data.Fan;
import com.obvatia.app.data.Group;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.data.UserGroup;
import com.obvatia.app.util.DataUtil;
import com.obvatia.app.util.HttpUtil;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人客户端。
 * <p>
 * 获取组跟联系人列表，以及联系人之间的关系。
 */
public final class ContactClient {
  /**
   * Scheme, host and port come from BizXApp, so these requests target the same server as the rest
   * of the app; only CONTEXT_PATH is specific to the contact endpoints.
   */
  private static final String HOST = BizXApp.HOST;
  private static final int PORT = BizXApp.PORT;
  private static final String CONTEXT_PATH = "/gxjtxy_web/mobile/app";
  private static final String SCHEME = BizXApp.SCHEME;

  /**
   * 获取用户拥有的群
   *
   * @param userId
   * @return
   */
  public static RestData<List<Group>> getOwnGroups(Long userId) {
    // A null userId goes through String.valueOf(Object) and is sent as the text "null" rather than
    // being left out. The anonymous TypeToken subclass keeps the full generic type
    // RestData<List<Group>> at runtime, so Gson can build a typed list.
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("userId", String.valueOf(userId));
    return DataUtil.postData(SCHEME, HOST, PORT, CONTEXT_PATH + "/ownGroups",
                        parameters, new TypeToken<RestData<List<Group>>>(){}.getType());
  }

  /**
   * 获取用户加入的群
   *
   * @param userId
   * @return
   */
  public static RestData<List<Group>> getInGroups(Long userId) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("userId", String.valueOf(userId));
    // The request has the same shape as getOwnGroups and only the endpoint path differs, so the
    // server alone decides which groups count as joined.
    return DataUtil.postData(SCHEME, HOST, PORT, CONTEXT_PATH + "/inGroups",
        parameters, new TypeToken<RestData<List<Group>>>(){}.getType());
  }


  /**
   * 获取用户拥有的群关系
   *
   * @param userId
   * @return
   */
  public static RestData<List<UserGroup>> getOwnUserGroups(Long userId) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("userId", String.valueOf(userId));
    // The empty-valued key is the only thing that tells this request apart from getInUserGroups.
    // Both go through getData to the bare CONTEXT_PATH with the same userId, so the key's name is
    // the sole selector.
    parameters.put("ownusergroups", "");
    return DataUtil.getData(SCHEME, HOST, PORT, CONTEXT_PATH,
        parameters, new TypeToken<RestData<List<UserGroup>>>(){}.getType());
  }

  /**
   * 获取用户加入的群关系
   *
   * @param userId
   * @return
   */
  public static RestData<List<UserGroup>> getInUserGroups(Long userId) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("userId", String.valueOf(userId));
    parameters.put("inusergroups", "");
    return DataUtil.getData(SCHEME, HOST, PORT, CONTEXT_PATH,
        parameters, new TypeToken<RestData<List<UserGroup>>>(){}.getType());
  }

  /**
   * 获取群成员
   *
   * @param groupId
   * @return
   */
  public static RestData<List<UserGroup>> getUserGroups(Long groupId) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("groupId", String.valueOf(groupId));
    // The request is keyed by group, not by user, so the result is the membership records for
    // groupId.
    return DataUtil.postData(SCHEME, HOST, PORT, CONTEXT_PATH + "/userGroups",
        parameters, new TypeToken<RestData<List<UserGroup>>>(){}.getType());
  }

  /**
   * 获取我的偶像
   *
   * @param userId
   * @return
   */
  public static RestData<List<Fan>> getStars(Long userId) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("userId", String.valueOf(userId));
    return DataUtil.postData(SCHEME, HOST, PORT, CONTEXT_PATH + "/stars",
        parameters, new TypeToken<RestData<List<Fan>>>(){}.getType());
  }

  /**
   * 获取我的粉丝
   *
   * @param userId
   * @return
   */
  public static RestData<List<Fan>> getFans(Long userId) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("userId", String.valueOf(userId));
    // getStars posts to its own path, but fans are fetched through getData on the bare context
    // path, with the empty "fans" key selecting the list; both return Fan records.
    parameters.put("fans", "");
    return DataUtil.getData(SCHEME, HOST, PORT, CONTEXT_PATH,
        parameters, new TypeToken<RestData<List<Fan>>>(){}.getType());
  }

  /**
   * 创建群
   *
   * @param name
   * @param userId
   * @return
   */
  public static RestData<Group> createGroup(String name, Long userId) {
    Map<String, String> parameters = new HashMap<String, String>();
    // The group is sent as one JSON document under the "json" key rather than as separate fields.
    // Only name and userId are set; every other field is left as a new Group has it.
    Group group = new Group();
    group.setName(name);
    group.setUserId(userId);
    parameters.put("json", DataUtil.dataToStr(group));
    String ret = HttpUtil.postData(SCHEME + "://" + HOST + ":" + PORT + CONTEXT_PATH + "/createGroup", parameters, null);
    return DataUtil.strToData(ret, new TypeToken<RestData<Group>>(){}.getType());
  }

  /**
   * 获取组成员关系
   *
   * @param groupId
   * @param userId
   * @return
   */
  public static RestData<UserGroup> getUserGroup(Long groupId, Long userId) {
    // getUserGroup, createUserGroup and deleteUserGroup send the same groupId/userId pair and
    // differ only in endpoint path, so the path alone picks lookup, add or remove.
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("groupId", String.valueOf(groupId));
    parameters.put("userId", String.valueOf(userId));
    return DataUtil.postData(SCHEME, HOST, PORT, CONTEXT_PATH + "/getUserGroup",
        parameters, new TypeToken<RestData<UserGroup>>(){}.getType());
  }

  /**
   * 添加组成员
   *
   * @param groupId
   * @param userId
   * @return
   */
  public static RestData<UserGroup> createUserGroup(Long groupId, Long userId) {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("groupId", String.valueOf(groupId));
    parameters.put("userId", String.valueOf(userId));
    return DataUtil.postData(SCHEME, HOST, PORT, CONTEXT_PATH + "/createUserGroup",
        parameters, new TypeToken<RestData<UserGroup>>(){}.getType());
  }

  /**
   * 删除组成员
   *
   * @param groupId
   * @param userId
   * @return
   */
  public static RestData<UserGroup> deleteUserGroup(Long groupId, Long userId) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("groupId", String.valueOf(groupId));
    parameters.put("userId", String.valueOf(userId));
    return DataUtil.postData(SCHEME, HOST, PORT, CONTEXT_PATH + "/deleteUserGroup",
        parameters, new TypeToken<RestData<UserGroup>>(){}.getType());
  }

  /**
   * 获取关注
   *
   * @param fanId
   * @param starId
   * @return fan
   */
  public static RestData<Fan> getFan(Long fanId, Long starId) {
    // getFan, createFan and deleteFan share the fanId/starId pair in the same way and differ only
    // by path.
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("fanId", String.valueOf(fanId));
    parameters.put("starId", String.valueOf(starId));
    return DataUtil.postData(SCHEME, HOST, PORT, CONTEXT_PATH + "/getFan",
        parameters, new TypeToken<RestData<Fan>>(){}.getType());
  }

  /**
   * 添加关注
   *
   * @param fanId
   * @param starId
   * @return fan
   */
  public static RestData<Fan> createFan(Long fanId, Long starId) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("fanId", String.valueOf(fanId));
    parameters.put("starId", String.valueOf(starId));
    return DataUtil.postData(SCHEME, HOST, PORT, CONTEXT_PATH + "/createFan",
        parameters, new TypeToken<RestData<Fan>>(){}.getType());
  }

  /**
   * 取消关注
   *
   * @param fanId
   * @param starId
   * @return fan
   */
  public static RestData<Fan> deleteFan(Long fanId, Long starId) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("fanId", String.valueOf(fanId));
    parameters.put("starId", String.valueOf(starId));
    return DataUtil.postData(SCHEME, HOST, PORT, CONTEXT_PATH + "/deleteFan",
        parameters, new TypeToken<RestData<Fan>>(){}.getType());
  }

  public static RestData<List<User>> searchUser(String searchTerm) {
    Map<String, String> parameters = new HashMap<String, String>();
    // searchTerm is already a String, but String.valueOf still turns a null term into the text
    // "null", and that text is sent as the search.
    parameters.put("searchTerm", String.valueOf(searchTerm));
    return DataUtil.postData(SCHEME, HOST, PORT, CONTEXT_PATH + "/searchUser", parameters, new TypeToken<RestData<List<User>>>(){}.getType());
  }
}
