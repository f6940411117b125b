package com.obvatia.app.data;

/**
 * The school a user belongs to, as the server returns it: the user's id and the user's school.
 */
public class SchoolUser {
    private Long userId;
    private School school;

    public Long getUserId() {
        return userId;
    }

    public School getSchool() {
        return school;
    }
}
