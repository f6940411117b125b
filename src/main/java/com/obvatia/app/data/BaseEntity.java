package com.obvatia.app.data;

import java.io.Serializable;

public class BaseEntity implements Serializable {

	protected Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Equal only for the same concrete class and the same non-null id. An entity with a null id
	 * equals nothing, not even itself.
	 */
	@Override
	public boolean equals(final Object other) {
		if (other == null || !(other instanceof BaseEntity))
			return false;
		BaseEntity ent = (BaseEntity) other;
		return ent.getClass().equals(this.getClass())
				&& this.getId() != null
				&& this.getId().equals(ent.getId());
	}

	/**
	 * The id's hash, so equal entities hash alike; one with a null id keeps its identity hash.
	 */
	@Override
	public int hashCode() {
		return id == null ? super.hashCode() : id.hashCode();
	}

	@Override
	public String toString() {
		return String.format("%s:{id=%s}", this.getClass().getName(), id);
	}
}
