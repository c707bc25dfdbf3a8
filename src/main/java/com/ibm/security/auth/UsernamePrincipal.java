/*
 * Immutable, serializable principal that carries one non-empty user name. ThreadSubject and
 * SAFPermission prefer it over OS390UserPrincipal when choosing the user ID for a subject.
 * Equality and hashing use only the name.
 */
package com.ibm.security.auth;

import com.ibm.security.util.ResourcesMgr;

import java.io.Serializable;
import java.security.Principal;
import java.text.MessageFormat;

/**
 * The principal naming a z/OS user, used for SAF permission checks and by {@link ThreadSubject}.
 */
public class UsernamePrincipal implements Principal, Serializable {

	static final long serialVersionUID = 1835136625749204372L;

	private String name;

	public UsernamePrincipal(String name) {
		// Null and empty names both throw NullPointerException with the same localized message, so
		// getName never returns null or empty.
		if (name == null) {
			MessageFormat form = new MessageFormat(ResourcesMgr.getString(
					"invalid null input: value",
					"com.ibm.security.util.AuthResources"));
			Object[] source = { "name" };
			throw new NullPointerException(form.format(source));
		}

		if (name.length() == 0) {
			MessageFormat form = new MessageFormat(ResourcesMgr.getString(
					"invalid null input: value",
					"com.ibm.security.util.AuthResources"));
			Object[] source = { "name" };
			throw new NullPointerException(form.format(source));
		}

		this.name = new String(name);
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Return a localized description of this principal
	 */
	public String toString() {
		// The name is formatted into a localized pattern taken from the AuthResources bundle.
		MessageFormat MsgFmt = new MessageFormat(ResourcesMgr.getString(
				"UsernamePrincipal: name",
				"com.ibm.security.util.AuthResources"));
		Object inputs[] = { name };
		return MsgFmt.format(inputs);
	}

	/**
	 * Compares this object with the specified Object for equality
	 */
	public boolean equals(Object object) {
		if (object == null)
			return false;
		if (this == object)
			return true;

		// instanceof lets subclass instances with the same name compare equal, while an
		// OS390UserPrincipal with the same name never does.
		if (!(object instanceof UsernamePrincipal))
			return false;

		UsernamePrincipal that = (UsernamePrincipal) object;

		if (name.equals(that.getName()))
			return true;

		return false;
	}

	/**
	 * Return a HashCode for the object
	 */
	public int hashCode() {
		return getName().hashCode();
	}

}
