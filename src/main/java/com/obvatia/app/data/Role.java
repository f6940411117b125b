package com.obvatia.app.data;

/**
 * A role to register with; name is "ROLE_TEACHER" or "ROLE_STUDENT".
 */
public class Role extends BaseEntity {
    private String name;

    public String getName() {
        return name;
    }
}
