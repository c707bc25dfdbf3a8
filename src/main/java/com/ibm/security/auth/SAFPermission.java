/*
 * Permission for a resource checked by the platform security service, carrying an entity name, a
 * security class that defaults to JAVA, and an access level from 1 to 4. Its implies ignores its
 * own fields and asks PlatformAccessControl whether the current thread's subject may reach the
 * tested permission's class, entity and level. Every constructor and deserialization goes through
 * init, which validates all fields, and SAFPermissionCollection stores these by their string form.
 */
package com.ibm.security.auth;

import com.ibm.os390.security.PlatformAccessControl;
import com.ibm.os390.security.PlatformReturned;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.AccessController;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * This class is for SAF permissions.
 * name is resource or user
 */

public final class SAFPermission
    extends Permission
    implements Serializable
{
  
    static final long serialVersionUID = -2160489397686898578L;
    private String securityClass;
    private Integer access;

    /**
     * The four accepted access levels, in ascending order so that compareTo against the first and
     * last bounds the valid range.
     */
    public static final Integer __READ_RESOURCE = new Integer(1);
    public static final Integer __UPDATE_RESOURCE = new Integer(2);
    public static final Integer __CONTROL_RESOURCE = new Integer(3);
    public static final Integer __ALTER_RESOURCE = new Integer(4);
    
    /**
     * Checks run in this order: entity name, then access, then security class; a null access fails
     * with NullPointerException at compareTo.
     */
    private void init(String securityClass, String entityName, Integer access) {
        if (entityName == null)
            throw new NullPointerException("entityName can't be null");
        if (entityName.equals("")) 
            throw new IllegalArgumentException("entityName can't be empty");
        if (entityName.length() > 246) 
            throw new IllegalArgumentException("entityName must be shorter than 246 characters.");
       
        // Accepts exactly 1 through 4: for example 0 compares below READ and 5 above ALTER, so
        // both throw.
        if (access.compareTo (__READ_RESOURCE) < 0 || access.compareTo (__ALTER_RESOURCE) > 0) 
            throw new IllegalArgumentException("Access value is not valid");
        
        // A null or empty class becomes JAVA, and one longer than 8 characters is rejected, so 8
        // characters is the maximum.
        if (securityClass == null || securityClass.equals("")) securityClass = new String("JAVA");
        else if (securityClass.length() > 8)
          throw new IllegalArgumentException("securityClass must be shorter than 8 characters.");
        this.securityClass = securityClass;
        this.access = access;
    }

    public SAFPermission(String securityClass, String entityName, Integer access) {
        super(entityName);
	init(securityClass, entityName, access);
    }
    public SAFPermission(String securityClass, String entityName) {
        super(entityName);
	init(securityClass, entityName, __READ_RESOURCE);
    }
    public SAFPermission(String entityName, Integer access) {
        super(entityName);	
	init("JAVA", entityName, access);
    }
    public SAFPermission(String entityName) {
        super(entityName);
	init("JAVA", entityName, __READ_RESOURCE);
    }

	
    public boolean implies(Permission permission) {

        // Only a permission of exactly this class is considered; anything else, including null, is
        // not implied.
        if (permission != null &&
                permission.getClass() == this.getClass())
          {
            PlatformReturned pr;
	    
	    UsernamePrincipal usernamePrincipal = null;
	    OS390UserPrincipal oS390UserPrincipal = null;
	    Subject subject = null;
	    Iterator iter = null;
	    Set principals = null;
           
	    try {
		// Subject.getSubject returns null when the current context has no subject, which makes the
		// next call throw and turns into an InternalError.
		subject = Subject.getSubject(AccessController.getContext());
	    	principals = subject.getPrincipals(UsernamePrincipal.class);
	    }
	    catch (NullPointerException npe) {
		throw new InternalError("Unable to find Username principal");
	    }  
	    // A UsernamePrincipal takes precedence, and an OS390UserPrincipal is looked up only
	    // without one; with neither, UnsupportedOperationException is thrown.
	    if (principals.isEmpty())
	    {
		try {
		    subject = Subject.getSubject(AccessController.getContext());
		    principals = subject.getPrincipals(OS390UserPrincipal.class);
		}
		catch (NullPointerException npe) {
		    throw new InternalError("Unable to find OS390 User principal");
		}  
		if (principals.isEmpty()) {
		    throw new UnsupportedOperationException("No OS390 public user principal found.");
		}
		
		iter = principals.iterator();
		// Only the first principal the set's iterator yields is checked, even if the subject holds
		// several.
		oS390UserPrincipal = (OS390UserPrincipal)iter.next(); 
		// The class, entity and access come from the tested permission and the user from the
		// subject, never from this instance.
		pr = PlatformAccessControl.checkPermission(oS390UserPrincipal.getName(), ((SAFPermission)permission).securityClass, permission.getName(), ((SAFPermission)permission).access);
	    } else {
		iter = principals.iterator();
		usernamePrincipal = (UsernamePrincipal)iter.next(); 
		pr = PlatformAccessControl.checkPermission(usernamePrincipal.getName(), ((SAFPermission)permission).securityClass, permission.getName(), ((SAFPermission)permission).access);
	    }
            // no returned failure information means access is granted
            return pr == null;
        }
        return false; // permission was not a SAFPermission
    }


    public boolean equals(Object obj) 
    {
	if (obj == this)
	    return true;

        if ((obj == null) || (obj.getClass() != this.getClass()))
          return false;
	SAFPermission perm = (SAFPermission) obj;
	// Equal when name, security class and access all match, and because toString includes exactly
	// these three, hashCode stays consistent with equals.
	return ((this.getName()).equals(perm.getName())) && 
			((this.securityClass).equals(perm.getSecurityClass())) &&
			((this.access).equals(perm.getAccess()));
    }

    public int hashCode() 
    {
	// For example, new SAFPermission("PAYROLL") has the string (JAVA PAYROLL 1), and its hash is
	// that string's hash.
	return this.toString().hashCode();
    }

    public String getActions() 
    {
	return null; // null is always used for actions
    }
    
    public String getSecurityClass() 
    {
	return securityClass;
    }
    
    public Integer getAccess() 
    {
	return access;
    }
    
    public String toString() {
	return "(" + securityClass + " " + this.getName() + " " + access.toString() + ")";
    }
    
    public PermissionCollection newPermissionCollection() {
	return new SAFPermissionCollection();
    }

    private synchronized void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
	// After the stored fields are restored, init runs again, so a stream with an out-of-range
	// access or an overlong class is rejected and an empty class becomes JAVA.
	stream.defaultReadObject();

	
	// Perform all the normal constructor error checking
	init(this.getSecurityClass(), this.getName(), this.getAccess());
	
    }

    private synchronized void writeObject(ObjectOutputStream stream)
	throws IOException {
	stream.defaultWriteObject();
    }
}
