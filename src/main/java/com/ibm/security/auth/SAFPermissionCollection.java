/*
 * Hashtable-backed collection of SAFPermission objects keyed by their string form, so adding an
 * equal permission replaces the earlier one.
 */
package com.ibm.security.auth;

import java.io.Serializable;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
*
* This class is for SAF permissions
*
*/

final class SAFPermissionCollection
    extends PermissionCollection
    implements Serializable
{
  
    static final long serialVersionUID = -3135567070971044212L;
    
    private Hashtable permissions;

    public SAFPermissionCollection()
    {
	// Keys are SAFPermission.toString values and values are the permissions themselves; 11 is only
	// the initial capacity.
	permissions = new Hashtable(11);
    }

    public void add(Permission perm) {
	if (!(perm instanceof SAFPermission))
	    throw new IllegalArgumentException("invalid permission: "+
					       perm);
	// The type is checked before the read-only flag, so a non-SAFPermission fails with
	// IllegalArgumentException even on a read-only collection.
	if (isReadOnly())
	    throw new SecurityException("attempt to add a Permission to a readonly PermissionCollection");
	
	permissions.put(perm.toString(), perm);
    }

    /**
     * Delegates to the first stored permission, whose check depends only on the
     * permission being tested.
     */
    public boolean implies(Permission permission)
    {
	if (!(permission instanceof SAFPermission))
	    return false;
	
	// Hashtable key order is unspecified, so whichever entry comes first is used, and an empty
	// collection implies nothing.
	Enumeration keys = permissions.keys();
	if (keys.hasMoreElements())
	{
	    Permission p =
		(Permission)permissions.get(keys.nextElement());
	    
	    if (p != null) {
		return p.implies(permission);
	    }
	}
	return false;
   }

    public Enumeration elements() {
	return permissions.elements();
    }

}
