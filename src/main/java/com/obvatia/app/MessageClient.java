/*
 * Sends messages with image attachments and fetches paged message lists from the app server under
 * /gxjtxy_web/mobile/rmsg. publish and reply first call compress, which empties a cache folder
 * under DCIM and hands the paths to BitmapUtil with that folder as output. They then record each
 * image's name and pixel size on the message and post its JSON together with the files. submit
 * posts a copy of the message stamped with the current user. Every list query builds a string map
 * with an empty-valued flag naming the list and passes it to getMessages, which does the GET and
 * the Gson parsing.
 */
package com.obvatia.app;

import android.graphics.BitmapFactory;

import com.obvatia.app.data.Message;
import com.obvatia.app.data.RestData;
import com.obvatia.app.json.GsonBuilder;
import com.obvatia.app.util.BitmapUtil;
import com.obvatia.app.util.CaptureUtil;
import com.obvatia.app.util.DataUtil;
import com.obvatia.app.util.HttpUtil;
import com.obvatia.app.util.MediaTypeUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息客户端。
 * <p>
 * 获取各种消息跟发送消息。
 */
public final class MessageClient {

  /**
   * 请求上下文
   */
  public static final String CONTEXT_PATH = "/gxjtxy_web/mobile/rmsg";

  private static final String HOST = BizXApp.HOST;
  private static final int PORT = BizXApp.PORT;
  private static final String SCHEME = BizXApp.SCHEME;

  /**
   * Each PARAM_ value is a query key sent with an empty value; its presence on CONTEXT_PATH picks
   * which operation or list the server handles.
   */
  private static final String PARAM_SHARE = "getsharemsgs";
  private static final String PARAM_CONTENTTYPE = "getmsgsbycontenttype";
  private static final String PARAM_GROUP = "getmsgsbygroup";
  private static final String PARAM_PARENT = "getmsgsbyparent";
  private static final String PARAM_NOTICE = "getnoticemsgs";
  private static final String PARAM_PUBLISH = "publish";
  private static final String PARAM_REPLY = "reply";

  private static final String PARAM_CHAT = "getchatmsgs";
  private static final String PARAM_LAST_CHAT = "getchatlastmsgs";

  private static String getPublishAPI() {
    return SCHEME + "://" + HOST + ":" + PORT + MessageClient.CONTEXT_PATH + "?" + PARAM_PUBLISH;
  }


  private static String getReplyAPI() {
    return SCHEME + "://" + HOST + ":" + PORT + MessageClient.CONTEXT_PATH + "?" + PARAM_REPLY;
  }

  /**
   * The flag is appended bare after "?", so submit posts to .../rmsg?submit; the param is not
   * URL-encoded here.
   */
  private static String getAPI(String param) {
    return SCHEME + "://" + HOST + ":" + PORT + MessageClient.CONTEXT_PATH + "?" + param;
  }

  /**
   * 发布消息
   *
   * @param message
   * @param attachments
   * @return
   * @throws Exception
   */
  public static RestData<Message> publish(Message message, List<String> attachments) throws Exception {
    // Compression runs first so the width and height recorded below describe the files actually
    // uploaded, not the originals. If compress returns null, no metadata is attached and null goes
    // on to postData as the file list.
    attachments = compress(attachments);
    if(attachments != null){
      List<com.obvatia.app.data.Attachment> bxattachments = new ArrayList<>();
      for(String attachment : attachments){
        // Only image files get an Attachment record; other files still travel in the attachments
        // list but carry no name or size inside the message.
        if(MediaTypeUtil.isImageFileType(attachment)){
          // With inJustDecodeBounds set, decodeFile reads only the image header and fills
          // outWidth/outHeight without allocating pixel memory.
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(attachment, options);
          com.obvatia.app.data.Attachment bxattachment = new com.obvatia.app.data.Attachment();
          // The name is the text after the last slash, e.g. /x/BizXAppCache/a.jpg gives a.jpg. A
          // path with no slash gives -1 + 1 = 0, so the whole path becomes the name.
          bxattachment.setName(attachment.substring(attachment.lastIndexOf("/") + 1));
          bxattachment.setWidth(options.outWidth);
          bxattachment.setHeight(options.outHeight);
          bxattachments.add(bxattachment);
          options.inJustDecodeBounds = false;
        }
      }
      // The message's attachments are replaced only when at least one image was measured, so a
      // message with no images keeps whatever list it arrived with.
      if(!bxattachments.isEmpty()) {
        message.setAttachments(bxattachments);
      }
    }
    Map<String, String> parameters = new HashMap<String, String>();
    // The whole message travels as one JSON string under "message", and HttpUtil.postData sends
    // the files alongside it.
    parameters.put("message", DataUtil.dataToStr(message));
    String ret = HttpUtil.postData(getPublishAPI(), parameters, attachments);
    return DataUtil.strToData(ret, new TypeToken<RestData<Message>>(){}.getType());
  }

  /**
   * 回复消息。
   *
   * @param message
   * @param attachments
   * @return
   * @throws Exception
   */
  public static RestData<Message> reply(Message message, List<String> attachments) throws Exception {
    // Follows the same steps as publish (compress, measure the images, serialize) and differs only
    // in posting to the reply endpoint.
    attachments = compress(attachments);
    if(attachments != null){
      List<com.obvatia.app.data.Attachment> bxattachments = new ArrayList<>();
      for(String attachment : attachments){
        if(MediaTypeUtil.isImageFileType(attachment)){
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(attachment, options);
          com.obvatia.app.data.Attachment bxattachment = new com.obvatia.app.data.Attachment();
          bxattachment.setName(attachment.substring(attachment.lastIndexOf("/") + 1));
          bxattachment.setWidth(options.outWidth);
          bxattachment.setHeight(options.outHeight);
          bxattachments.add(bxattachment);
          options.inJustDecodeBounds = false;
        }
      }
      if(!bxattachments.isEmpty()) {
        message.setAttachments(bxattachments);
      }
    }
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("message", DataUtil.dataToStr(message));
    String ret = HttpUtil.postData(getReplyAPI(), parameters, attachments);
    return DataUtil.strToData(ret, new TypeToken<RestData<Message>>(){}.getType());
  }


  /**
   * 压缩图片
   *
   * @param imagePaths 需要压缩的图片文件路径
   * @return 压缩后的图片文件路径
   * @throws Exception
   */
  public static List<String> compress(List<String> imagePaths) throws Exception {
    // 640*1000 = 640,000 is the pixel budget passed to BitmapUtil.compress, for example 800×800.
    int maxNumOfPixels = 640*1000;
    String imageOutPathDirectory = CaptureUtil.getDCIMDirectory() + "/BizXAppCache";

    // The cache folder is emptied before compressing because the outputs land in that same folder;
    // clearing it afterwards would remove the files just produced. listFiles returns null when the
    // path is not a readable directory, hence the check. Only direct entries are removed, and
    // File.delete returns false instead of throwing when an entry is a non-empty folder.
    File cacheDirectory = new File(imageOutPathDirectory);
    if(cacheDirectory.exists()){
      File[] files = cacheDirectory.listFiles();
      if(files != null) {
        for(File file : files) {
          file.delete();
        }
      }
    }

    return BitmapUtil.compress(imagePaths, maxNumOfPixels, imageOutPathDirectory);
  }

  /**
   * 提交消息
   *
   * @param message
   * @return
   */
  public static RestData<Message> submit(Message message) {
    Map<String, String> parameters = new HashMap<String, String>();
    // a copy goes out with the current user, so the message on screen keeps its author
    Message sent = DataUtil.strToData(DataUtil.dataToStr(message), Message.class);
    // Only fields that survive the JSON round trip reach the copy, and the current user then
    // replaces any user it carried.
    sent.setUser(BizXApp.getInstance().getCurrentUser());
    parameters.put("message", DataUtil.dataToStr(sent));
    // Posts with no files (null attachments) and parses the reply as RestData<Message>.
    String ret = HttpUtil.postData(getAPI("submit"), parameters, null);
    return DataUtil.strToData(ret, new TypeToken<RestData<Message>>(){}.getType());
  }

  /**
   * 获取共享的消息
   *
   * @param page
   * @param curUserId
   * @param lastMessageId
   * @param more
   * @param isStudent
   * @return
   */
  public static RestData<List<Message>> getShareMessages(int page,
                                                  Long curUserId, Long lastMessageId, boolean more, boolean isStudent)
    throws IOException, URISyntaxException {
    Map<String, String> parameters = new HashMap<>();
    // The list methods share one paging scheme: page number, sequence set to lastMessageId, and
    // stat set to the more flag as "true" or "false". A null lastMessageId is sent as the text
    // "null".
    parameters.put("page", String.valueOf(page));
    parameters.put("userId", String.valueOf(curUserId));
    parameters.put("sequence", String.valueOf(lastMessageId));
    parameters.put("stat", String.valueOf(more));
    parameters.put("isStudent", String.valueOf(isStudent));
    parameters.put(PARAM_SHARE, "");
    return getMessages(parameters);
  }

  /**
   * 根据内容类型获取消息
   *
   * @param page
   * @param curUserId
   * @param contentType
   * @param lastMessageId
   * @param more
   * @return
   */
  public static RestData<List<Message>> getMessagesByContentType(int page,
                                                  Long curUserId, String contentType, Long lastMessageId, boolean more)
      throws IOException, URISyntaxException {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("page", String.valueOf(page));
    parameters.put("userId", String.valueOf(curUserId));
    // contentType goes into the map as is, so a null value is stored as null rather than as the
    // text "null".
    parameters.put("contentType", contentType);
    parameters.put("sequence", String.valueOf(lastMessageId));
    parameters.put("stat", String.valueOf(more));
    parameters.put(PARAM_CONTENTTYPE, "");
    return getMessages(parameters);
  }

  /**
   * 根据组获取消息
   *
   * @param page
   * @param curUserId
   * @param contentType
   * @param lastMessageId
   * @param more
   * @return
   */
  public static RestData<List<Message>> getMessagesByGroup(int page,
                                                  Long curUserId, String contentType, Long lastMessageId, boolean more)
      throws IOException, URISyntaxException {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("page", String.valueOf(page));
    parameters.put("userId", String.valueOf(curUserId));
    parameters.put("contentType", contentType);
    parameters.put("sequence", String.valueOf(lastMessageId));
    parameters.put("stat", String.valueOf(more));
    // Sends the same parameters as getMessagesByContentType; only the empty PARAM_GROUP flag
    // differs, so the server picks the selection.
    parameters.put(PARAM_GROUP, "");
    return getMessages(parameters);
  }

  /**
   * 根据父节点获取消息。
   *
   * @param page
   * @param parentId
   * @param replyType
   * @param lastMessageId
   * @param more
   * @param contentType
   * @param isStudent
   * @return
   */
  public static RestData<List<Message>> getMessagesByParent(int page,
                                                  Long parentId, String replyType, Long lastMessageId, boolean more,
                                                  String contentType, boolean isStudent)
      throws IOException, URISyntaxException {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("page", String.valueOf(page));
    parameters.put("parentId", String.valueOf(parentId));
    parameters.put("replyType", replyType);
    parameters.put("sequence", String.valueOf(lastMessageId));
    parameters.put("stat", String.valueOf(more));
    // Here String.valueOf turns a null contentType into the text "null", unlike the other list
    // methods, which store contentType unchanged.
    parameters.put("contentType", String.valueOf(contentType));
    parameters.put("isStudent", String.valueOf(isStudent));
    parameters.put(PARAM_PARENT, "");
    return getMessages(parameters);
  }

  /**
   * 获取公告消息(groups 和 params 参数未使用)
   *
   * @param page
   * @param curUserId
   * @param groups
   * @param params
   * @param lastMessageId
   * @param more
   * @return
   */
  public static RestData<List<Message>> getNoticeMessages(int page,
                                                         Long curUserId, List<String> groups, Map<String, Object> params, Long lastMessageId,
                                                         boolean more) throws IOException, URISyntaxException {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("page", String.valueOf(page));
    parameters.put("userId", String.valueOf(curUserId));
    parameters.put("sequence", String.valueOf(lastMessageId));
    parameters.put("stat", String.valueOf(more));
    parameters.put(PARAM_NOTICE, "");
    return getMessages(parameters);
  }

  /**
   * 获取聊天消息列表
   *
   * @param page
   * @param curUserId
   * @param lastMessageId
   * @param more
   * @return
   */
  public static RestData<List<Message>> getChatLastMessages(int page,
                                                           Long curUserId, Long lastMessageId, boolean more)
      throws IOException, URISyntaxException {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("page", String.valueOf(page));
    parameters.put("userId", String.valueOf(curUserId));
    parameters.put("sequence", String.valueOf(lastMessageId));
    parameters.put("stat", String.valueOf(more));
    parameters.put(PARAM_LAST_CHAT, "");
    return getMessages(parameters);
  }

  /**
   * 聊天消息
   *
   * @param page
   * @param curUserId
   * @param otherUserId
   * @param lastMessageId
   * @param more
   * @return
   */
  public static RestData<List<Message>> getChatMessages(int page,
                                                  Long curUserId, Long otherUserId, Long lastMessageId, boolean more)
    throws IOException, URISyntaxException {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("page", String.valueOf(page));
    parameters.put("userId", String.valueOf(curUserId));
    // Adds otherUserId to the fields getChatLastMessages sends; apart from that the two differ
    // only in their flag.
    parameters.put("otherUserId", String.valueOf(otherUserId));
    parameters.put("sequence", String.valueOf(lastMessageId));
    parameters.put("stat", String.valueOf(more));
    parameters.put(PARAM_CHAT, "");
    return getMessages(parameters);
  }

  private static RestData<List<Message>> getMessages(Map<String, String> parameters)
    throws IOException, URISyntaxException {
    // Every list query ends here with one GET to the bare CONTEXT_PATH carrying all parameters,
    // the empty flag key among them. The reply is then parsed through a TypeToken that keeps the
    // List<Message> element type.
    String ret = HttpUtil.getString(SCHEME, HOST, PORT, MessageClient.CONTEXT_PATH, parameters);
    return DataUtil.strToData(ret, new TypeToken<RestData<List<Message>>>(){}.getType());
  }



  /**
   * 转换List为JSON字符串
   *
   * @param collection List
   * @return JSON串
   */
  private static String listToStr(List<String> collection) {
    // A null list and an empty list both give null rather than "[]", so an empty collection
    // produces no JSON at all.
    if (collection == null || collection.isEmpty()) return null;
    return GsonBuilder.create().toJson(collection);
  }

  /**
   * 转换Map为JSON字符串
   *
   * @param map Map
   * @return JSON串
   */
  private static String mapToStr(Map<String, Object> map) {
    // Follows the same rule as listToStr: a null or empty map gives null, and otherwise the result
    // is the JSON from GsonBuilder.create().
    if (map == null || map.isEmpty()) return null;
    return GsonBuilder.create().toJson(map);
  }
}
