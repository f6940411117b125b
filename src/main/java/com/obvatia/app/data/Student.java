package com.obvatia.app.data;

import java.io.Serializable;

/**
 * A student's record, nested in User (so it travels in Bundles too).
 */
public class Student implements Serializable {
    /**
     * The student number, shown as text.
     */
    private String number;
    private String email;
    /**
     * Dialed from the profile screen when it is 11 characters long.
     */
    private String mobilePhone;
    private String mobileShortNumber;
    private String qq;
    private String weixin;
    private Long clazzId;
    /**
     * Not sent by the server with the student; filled from clazzId after login.
     */
    private Clazz clazz;

    public String getNumber() {
        return number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getMobileShortNumber() {
        return mobileShortNumber;
    }

    public void setMobileShortNumber(String mobileShortNumber) {
        this.mobileShortNumber = mobileShortNumber;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getWeixin() {
        return weixin;
    }

    public void setWeixin(String weixin) {
        this.weixin = weixin;
    }

    public Long getClazzId() {
        return clazzId;
    }

    public Clazz getClazz() {
        return clazz;
    }

    public void setClazz(Clazz clazz) {
        this.clazz = clazz;
    }
}
