/*
 * Represents an account with login data, a type string and optional links to a student, an
 * internal teacher or an external teacher record. The type is kept as a string and tested against
 * the Type enum names, so any other value makes all three type checks false. Unlike BaseEntity,
 * equality and hashing use only the name. Sorting orders users by getFirstName and then by full
 * name, so users with the same name count as equal in sets and maps even when their ids differ.
 */
package com.obvatia.app.data;

import com.obvatia.app.BizXApp;
import com.obvatia.app.util.PYUtil;

public class User extends BaseEntity implements Comparable<User>{

    /**
     * The names of these constants are the values the type field is compared against.
     */
    public enum Type {
        IN_TEACHER, EX_TEACHER, STUDENT
    }

    public enum RelType {
        ROLE
    }

    public static final String ADMIN_NAME = "admin";

    private String loginName;

    private String password;

    private String name;

    private Boolean isDeleted;

    private String type;

    private Long roleId;

    private Long stuGroupId;

    private Long teaGroupId;

    private String attachmentId;

    private Student student;

    private TeacherIn teacherIn;

    private TeacherEx teacherEx;

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    /**
     * The match is exact and case-sensitive: a login name of admin matches, Admin does not.
     */
    public boolean getIsAdmin() {
        return ADMIN_NAME.equals(loginName);
    }

    public boolean getIsTeacherIn() {
        return Type.IN_TEACHER.name().equals(type);
    }

    public boolean getIsTeacherEx() {
        return Type.EX_TEACHER.name().equals(type);
    }

    public boolean getIsStudent() {
        return Type.STUDENT.name().equals(type);
    }

    public Long getStuGroupId() {
        return stuGroupId;
    }

    public void setStuGroupId(Long stuGroupId) {
        this.stuGroupId = stuGroupId;
    }

    public Long getTeaGroupId() {
        return teaGroupId;
    }

    public void setTeaGroupId(Long teaGroupId) {
        this.teaGroupId = teaGroupId;
    }

    public Student getStudent() {
        return student;
    }

    public void setStudent(Student student) {
        this.student = student;
    }

    public TeacherIn getTeacherIn() {
        return teacherIn;
    }

    public void setTeacherIn(TeacherIn teacherIn) {
        this.teacherIn = teacherIn;
    }

    public TeacherEx getTeacherEx() {
        return teacherEx;
    }

    public void setTeacherEx(TeacherEx teacherEx) {
        this.teacherEx = teacherEx;
    }

    public String getAttachmentId() {
        // Looked up lazily from BizXApp on the first call and cached; a null id is passed as the
        // string null, and a null result is looked up again on the next call.
        if (attachmentId == null) {
            attachmentId = BizXApp.getInstance().getAttaIdByUserId(String.valueOf(this.id));
        }
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getFirstName() {
        // A null or empty name yields # without calling PYUtil.
        return getName() != null  && getName().length() > 0 ? PYUtil.getFirstPY(getName()) : "#";
    }


    @Override
    public int compareTo(User other) {
        // Ties on getFirstName fall back to the name, and String.valueOf turns a null name into
        // the string null, so two users without names compare as 0.
        int cmp = getFirstName().compareTo(other.getFirstName());
        if (cmp == 0) {
            cmp = String.valueOf(getName()).compareTo(String.valueOf(other.getName()));
        }
        return cmp;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (this == obj) {
            ret = true;
        }
        else if (obj instanceof User) {
            User other = (User) obj;
            // Only names are compared, so two users with different ids but the same name are
            // equal, and so are two users whose names are both null.
            ret = name != null  ? name.equals(other.getName()) : other.getName() == null;
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Hashes the name to stay consistent with equals; a null name hashes to 0.
        return name != null? name.hashCode() : 0;
    }

}
