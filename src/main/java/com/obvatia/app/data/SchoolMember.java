package com.obvatia.app.data;

import java.io.Serializable;

/**
 * What a student's and an in-school teacher's records share: the student or staff number and the
 * contact fields. Nested in User (so it travels in Bundles too).
 */
public abstract class SchoolMember implements Serializable {
    /**
     * The student or staff number, shown as text.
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
}
