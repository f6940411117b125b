package com.obvatia.app.data;

import java.util.Date;
import java.util.List;

/**
 * A message of any content type (share, diary, question, chat, notice, ...). The id and equality
 * come from BaseEntity, so the same message fetched twice is equal.
 */
public class Message extends BaseEntity {
    private String title;
    private String content;
    /**
     * A ContentTypeEnum name.
     */
    private String contentType;
    /**
     * A PubTypeEnum name.
     */
    private String pubType;
    /**
     * A ReplyTypeEnum name.
     */
    private String replyType;
    /**
     * A StatusTypeEnum name.
     */
    private String status;
    private Date createTime;
    private Boolean enabled;
    /**
     * The author.
     */
    private User user;
    /**
     * The receiver of a chat message.
     */
    private User toUser;
    /**
     * The message this one replies to.
     */
    private Message parent;
    private List<Attachment> attachments;
    /**
     * A MessageProfile as JSON, or null.
     */
    private String profile;
    /**
     * The student's name, filled in by the server.
     */
    private String stuName;
    private String techGroupNum;
    private String techOnSiteNum;
    private String xinde;
    /**
     * The device id of the sender; the JSON key is "IMEI".
     */
    private String IMEI;
    /**
     * Who a notice goes to; "Group" for the members of group linkId.
     */
    private String detailType;
    private Long linkId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getPubType() {
        return pubType;
    }

    public void setPubType(String pubType) {
        this.pubType = pubType;
    }

    public void setReplyType(String replyType) {
        this.replyType = replyType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getToUser() {
        return toUser;
    }

    public void setToUser(User toUser) {
        this.toUser = toUser;
    }

    public void setParent(Message parent) {
        this.parent = parent;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getStuName() {
        return stuName;
    }

    public void setTechGroupNum(String techGroupNum) {
        this.techGroupNum = techGroupNum;
    }

    public void setTechOnSiteNum(String techOnSiteNum) {
        this.techOnSiteNum = techOnSiteNum;
    }

    public void setXinde(String xinde) {
        this.xinde = xinde;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public void setDetailType(String detailType) {
        this.detailType = detailType;
    }

    public void setLinkId(Long linkId) {
        this.linkId = linkId;
    }
}
