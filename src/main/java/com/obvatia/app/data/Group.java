package com.obvatia.app.data;

/**
 * A contact group made by a teacher. The id and equality come from BaseEntity. When the app creates
 * a group it sends name and userId (the creator's id); the server replies with createBy.
 */
public class Group extends BaseEntity {
    private String name;
    private Long userId;
    private User createBy;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public User getCreateBy() {
        return createBy;
    }
}
