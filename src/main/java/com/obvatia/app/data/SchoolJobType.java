package com.obvatia.app.data;

import com.obvatia.app.util.PYUtil;

/**
 * A job type of the user's school, listed under first-letter headers. The id and equality
 * come from BaseEntity.
 */
public class SchoolJobType extends BaseEntity implements Comparable<SchoolJobType> {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The header key: "#" for a null or empty name, otherwise the key PYUtil gives for it.
     */
    public String getFirstName() {
        return getName() != null && getName().length() > 0 ? PYUtil.getFirstPY(getName()) : "#";
    }

    /**
     * Orders by that key first, then by full name within it, so equal keys stay together.
     */
    @Override
    public int compareTo(SchoolJobType other) {
        int cmp = getFirstName().compareTo(other.getFirstName());
        if (cmp == 0) {
            cmp = getName().compareTo(other.getName());
        }
        return cmp;
    }
}
