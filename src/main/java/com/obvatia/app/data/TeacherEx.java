/*
 * Holds one TeacherEx record: personal details, two groups of title fields, a current post, a
 * training record, contact data and ids of related records. Every field has a boxed or reference
 * type, so each may be null when unset, and nothing checks one field against another or derives
 * one from another. Identity comes from BaseEntity: two instances are equal only when both are
 * TeacherEx and carry the same non-null id, whatever their other fields hold, and the hash follows
 * the id. A User can hold one of these through its teacherEx field.
 */
package com.obvatia.app.data;

import java.util.Date;

public class TeacherEx extends BaseEntity {
    /**
     * These Boolean flags are boxed, and unboxing a null one in a condition throws
     * NullPointerException, so callers must check for null before testing them.
     */
    private Boolean isSync;
    /**
     * Holds a bare number, not an object reference; companyId, orgId and userId below work the
     * same way.
     */
    private Long roleId;
    /**
     * Stored as a whole Long, with no unit or scale recorded here.
     */
    private Long pay;
    private String name;
    private String gender;
    /**
     * Dates are mutable and the getters return the stored instance itself, so editing a returned
     * Date changes this record; pass a new Date to the setter instead.
     */
    private Date birthdate;
    private Date workdate;
    private String education;
    private Boolean isSigned;
    /**
     * The techTitle fields describe one title, and the qualTitle fields a second title of the same
     * shape; each of the four is set on its own, so a title may be only partly filled.
     */
    private String techTitleGrade;
    private String techTitleName;
    private String techTitleAuOffice;
    private Date techTitleDate;
    private String qualTitleGrade;
    private String qualTitleName;
    private String qualTitleAuOffice;
    private Date qualTitleDate;
    private Long companyId;
    private String workingPost;
    private Date workingEntryDate;
    /**
     * Training record fields; trainingDays is not range-checked, so zero or negative values are
     * stored as given.
     */
    private String trainingProjectName;
    private Long trainingDays;
    private String trainingAddress;
    private String trainingAgency;
    private String phoneNumber;
    private Long orgId;
    private String email;
    private String staffNumber;
    /**
     * Nothing here ties this id to the User whose teacherEx field holds this record.
     */
    private Long userId;
    /**
     * Deletion is only a stored flag: a record marked deleted still exists as an object and still
     * equals others with the same id.
     */
    private Boolean isDeleted;
    private Long creator;
    private Date createTime;

    /**
     * Getters keep the get prefix even for Boolean fields, so bean-style tools see properties such
     * as isSync, isSigned and isDeleted.
     */
    public Boolean getIsSync() {
        return isSync;
    }

    /**
     * Setters store the value as given, including null, with no validation.
     */
    public void setIsSync(Boolean isSync) {
        this.isSync = isSync;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public Long getPay() {
        return pay;
    }

    public void setPay(Long pay) {
        this.pay = pay;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public Date getWorkdate() {
        return workdate;
    }

    public void setWorkdate(Date workdate) {
        this.workdate = workdate;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public Boolean getIsSigned() {
        return isSigned;
    }

    public void setIsSigned(Boolean isSigned) {
        this.isSigned = isSigned;
    }

    public String getTechTitleGrade() {
        return techTitleGrade;
    }

    public void setTechTitleGrade(String techTitleGrade) {
        this.techTitleGrade = techTitleGrade;
    }

    public String getTechTitleName() {
        return techTitleName;
    }

    public void setTechTitleName(String techTitleName) {
        this.techTitleName = techTitleName;
    }

    public String getTechTitleAuOffice() {
        return techTitleAuOffice;
    }

    public void setTechTitleAuOffice(String techTitleAuOffice) {
        this.techTitleAuOffice = techTitleAuOffice;
    }

    public Date getTechTitleDate() {
        return techTitleDate;
    }

    public void setTechTitleDate(Date techTitleDate) {
        this.techTitleDate = techTitleDate;
    }

    public String getQualTitleGrade() {
        return qualTitleGrade;
    }

    public void setQualTitleGrade(String qualTitleGrade) {
        this.qualTitleGrade = qualTitleGrade;
    }

    public String getQualTitleName() {
        return qualTitleName;
    }

    public void setQualTitleName(String qualTitleName) {
        this.qualTitleName = qualTitleName;
    }

    public String getQualTitleAuOffice() {
        return qualTitleAuOffice;
    }

    public void setQualTitleAuOffice(String qualTitleAuOffice) {
        this.qualTitleAuOffice = qualTitleAuOffice;
    }

    public Date getQualTitleDate() {
        return qualTitleDate;
    }

    public void setQualTitleDate(Date qualTitleDate) {
        this.qualTitleDate = qualTitleDate;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getWorkingPost() {
        return workingPost;
    }

    public void setWorkingPost(String workingPost) {
        this.workingPost = workingPost;
    }

    public Date getWorkingEntryDate() {
        return workingEntryDate;
    }

    public void setWorkingEntryDate(Date workingEntryDate) {
        this.workingEntryDate = workingEntryDate;
    }

    public String getTrainingProjectName() {
        return trainingProjectName;
    }

    public void setTrainingProjectName(String trainingProjectName) {
        this.trainingProjectName = trainingProjectName;
    }

    public Long getTrainingDays() {
        return trainingDays;
    }

    public void setTrainingDays(Long trainingDays) {
        this.trainingDays = trainingDays;
    }

    public String getTrainingAddress() {
        return trainingAddress;
    }

    public void setTrainingAddress(String trainingAddress) {
        this.trainingAddress = trainingAddress;
    }

    public String getTrainingAgency() {
        return trainingAgency;
    }

    public void setTrainingAgency(String trainingAgency) {
        this.trainingAgency = trainingAgency;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStaffNumber() {
        return staffNumber;
    }

    public void setStaffNumber(String staffNumber) {
        this.staffNumber = staffNumber;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
