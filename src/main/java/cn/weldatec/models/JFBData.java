/*
 * Serializable base model that gives every subclass an id and an overridable updateData hook,
 * which does nothing here. Equality is keyed on id plus the exact runtime class.
 */
package cn.weldatec.models;

import java.io.Serializable;

public class JFBData implements Serializable {

	private static final long serialVersionUID = -6416773171663515356L;

	public String id;

	public void updateData() {
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Classes are compared exactly, so two different subclasses with the same id are never
		// equal.
		if (getClass() != obj.getClass())
			return false;
		JFBData other = (JFBData) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

}
