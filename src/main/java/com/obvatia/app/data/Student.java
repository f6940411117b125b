package com.obvatia.app.data;

/**
 * A student's record, nested in User (so it travels in Bundles too).
 */
public class Student extends SchoolMember {
    private Long clazzId;
    /**
     * Not sent by the server with the student; filled from clazzId after login.
     */
    private Clazz clazz;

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
