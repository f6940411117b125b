package com.obvatia.app.data;

import java.io.Serializable;
import java.util.Date;

public class Fan extends BaseObject implements Serializable {
    private static final long serialVersionUID = 3832626162173359411L;
    private Long id;
    private User star;
    private User fan;
    private Date createTime;
    private Integer version;

    public Long getId() {
        return id;
    }

    public User getStar() {
        return star;
    }

    public User getFan() {
        return fan;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Integer getVersion() {
        return version;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStar(User star) {
        this.star = star;
    }

    public void setFan(User fan) {
        this.fan = fan;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Equality uses only the id. Two Fans that both have null ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Fan)) return false;

        final Fan fan = (Fan) o;

        if (id != null ? !id.equals(fan.getId()) : fan.getId() != null) return false;

        return true;
    }

    /**
     * A null id hashes to 0. Ids above Integer.MAX_VALUE are shifted down by it, so 2147483650
     * gives 3, while smaller ids are their own hash. Equal ids always give equal hashes, which
     * keeps this consistent with equals.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id > Integer.MAX_VALUE ? (int)(id - Integer.MAX_VALUE) : id.intValue();
    }
}
