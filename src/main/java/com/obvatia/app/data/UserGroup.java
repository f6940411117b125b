package com.obvatia.app.data;

import java.io.Serializable;

/**
 * Membership of a user in a group.
 */
public class UserGroup implements Serializable {
    private User user;
    private Group group;

    public User getUser() {
        return user;
    }

    public Group getGroup() {
        return group;
    }
}
