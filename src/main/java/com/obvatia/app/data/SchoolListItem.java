package com.obvatia.app.data;

import com.obvatia.app.util.PYUtil;

/**
 * An entry of the school's own lists (schools, companies, courses, job types): a name that the
 * selectors sort and list under first-letter headers. The id and equality come from BaseEntity.
 */
public abstract class SchoolListItem<T extends SchoolListItem<T>> extends BaseEntity implements Comparable<T> {
    private String name;

    public String getName() {
        return name;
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
    public int compareTo(T other) {
        int cmp = getFirstName().compareTo(other.getFirstName());
        if (cmp == 0) {
            cmp = getName().compareTo(other.getName());
        }
        return cmp;
    }
}
