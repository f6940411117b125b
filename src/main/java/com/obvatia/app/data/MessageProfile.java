package com.obvatia.app.data;

/**
 * Extra fields of a message, sent inside Message.profile as a JSON string (written and read with a
 * plain Gson). Unset fields stay null and are left out of the JSON.
 */
public class MessageProfile {
    /**
     * "Notice" for notices written by NoticeFragment; "Course" selects the reply screen.
     */
    private String noticeType;
    private String noticeName;
    /**
     * A job code (p/g/z) from NoticeFragment, or a SchoolJobType id from NoticeReplyFragment.
     */
    private String jobType;
    private String jobName;
    private String courseId;
    private String courseName;
    private String companyId;
    private String companyName;
    private String approvalOpinion;
    /**
     * A to E.
     */
    private String approvalLevel;
    /**
     * Milliseconds since the epoch.
     */
    private Long approvalTime;
    /**
     * A MapTypeEnum name.
     */
    private String mapType;
    private Double latitude;
    private Double longitude;

    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public String getNoticeName() {
        return noticeName;
    }

    public void setNoticeName(String noticeName) {
        this.noticeName = noticeName;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getApprovalOpinion() {
        return approvalOpinion;
    }

    public void setApprovalOpinion(String approvalOpinion) {
        this.approvalOpinion = approvalOpinion;
    }

    public String getApprovalLevel() {
        return approvalLevel;
    }

    public void setApprovalLevel(String approvalLevel) {
        this.approvalLevel = approvalLevel;
    }

    public void setApprovalTime(Long approvalTime) {
        this.approvalTime = approvalTime;
    }

    public void setMapType(String mapType) {
        this.mapType = mapType;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
