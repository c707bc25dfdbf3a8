/*
 * Runs a privileged action under the identity named by a Subject's principal, through native
 * methods called on a provider instance. Each doAs variant goes into one of two privateDoAs
 * overloads, which check the caller's AuthPermission, reject a null action, create the configured
 * provider, load the native ThreadSubject library once, pick the user name, and then call the
 * native method. The static alreadyLoaded flag is shared by every path that needs the library,
 * including whoaminow.
 */
package com.ibm.security.auth;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.AuthPermission;
import javax.security.auth.Subject;

/**
 * <p> Abstract base class for implementations of the <code>doAs</code> and <code>doAsPrivileged</code> methods
 * enabling the running of a thread with a specific set of security credentials
 * 
 * The user ID passed to the native implementation is taken from the {@link UsernamePrincipal}
 * or, failing that, the {@link OS390UserPrincipal} of the given {@link Subject}.
 * <p>
 * The implementation class is named by the "thread.subject.provider" security property and
 * defaults to {@link OS390ThreadSubject}.
 * 
 * @see com.ibm.security.auth.OS390ThreadSubject
 */

public abstract class ThreadSubject {

	/**
	 * Used to determine if the ThreadSubject base native library is loaded
	 */
	static boolean alreadyLoaded = false;

	/**
	 * Perform the work as a particular <code>Subject</code>.
	 * 
	 * @param subject
	 *            the <code>Subject</code> that the specified
	 *            <code>PrivilegedAction</code> will run as. If it is
	 *            <code>null</code>, nothing is run and <code>null</code> is returned.
	 * 
	 * @param action
	 *            the code to be run as the specified <code>Subject</code>.
	 * 
	 * @return the value returned by the native implementation for the action.
	 * 
	 * @exception NullPointerException
	 *                if the specified <code>PrivilegedAction</code> is
	 *                <code>null</code>.
	 * 
	 * @exception SecurityException
	 *                if the caller does not have permission to invoke this
	 *                method.
	 */
	public static Object doAs(Subject subject, PrivilegedAction action) {
		// Selects the threadSubjectDoAs permission and passes no AccessControlContext.
		return privateDoAs(subject, action, null, false);
	}

	/**
	 * Perform the work as a particular <code>Subject</code>.
	 * 
	 * @param subject
	 *            the <code>Subject</code> that the specified
	 *            <code>PrivilegedExceptionAction</code> will run as.
	 * 
	 * @param action
	 *            the code to be run as the specified <code>Subject</code>.
	 * 
	 * @return the value returned by the native implementation for the action.
	 * 
	 * @exception PrivilegedActionException
	 *                if a checked exception is thrown while running the action.
	 * 
	 * @exception NullPointerException
	 *                if the <code>PrivilegedExceptionAction</code> is
	 *                <code>null</code>.
	 * 
	 * @exception SecurityException
	 *                if the caller does not have permission to invoke this
	 *                method.
	 */
	public static Object doAs(Subject subject, PrivilegedExceptionAction action)
			throws PrivilegedActionException {
		// Same path as the PrivilegedAction form, but checked exceptions from the action reach the
		// caller as PrivilegedActionException.
		return privateDoAs(subject, action, null, false);
	}

	/**
	 * Perform work as a particular <code>Subject</code> with the provided
	 * <code>AccessControlContext</code>.
	 * <p>
	 * Callers require the following permission: <blockquote>
	 * 
	 * <pre>
	 * javax.security.auth.AuthPermission(&quot;threadSubjectDoAsPrivileged&quot;);
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * @param subject
	 *            the <code>Subject</code> that the specified
	 *            <code>PrivilegedAction</code> will run as. If it is
	 *            <code>null</code>, nothing is run and <code>null</code> is returned.
	 * 
	 * @param action
	 *            the code to be run as the specified <code>Subject</code>.
	 * 
	 * @param acc
	 *            the <code>AccessControlContext</code> to be tied to the
	 *            specified <i>subject </i> and <i>action </i>.
	 * 
	 * @return the value returned by the native implementation for the action.
	 * 
	 * @exception NullPointerException
	 *                if the <code>PrivilegedAction</code> is <code>null</code>.
	 * 
	 * @exception SecurityException
	 *                if the caller does not have permission to invoke this
	 *                method.
	 */
	public static Object doAsPrivileged(Subject subject, PrivilegedAction action,
			AccessControlContext acc) {
		// Passing true selects the threadSubjectDoAsPrivileged permission and the native call that
		// receives acc; acc is passed through unchecked, so a null reaches the native code as is.
		return privateDoAs(subject, action, acc, true);
	}

	/**
	 * Perform work as a particular <code>Subject</code> with the provided
	 * <code>AccessControlContext</code>.
	 * <p>
	 * Callers require the following permission: <blockquote>
	 * 
	 * <pre>
	 * javax.security.auth.AuthPermission(&quot;threadSubjectDoAsPrivileged&quot;);
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * @param subject
	 *            the <code>Subject</code> that the specified
	 *            <code>PrivilegedExceptionAction</code> will run as.
	 * 
	 * @param action
	 *            the code to be run as the specified <code>Subject</code>.
	 * 
	 * @param acc
	 *            the <code>AccessControlContext</code> to be tied to the
	 *            specified <i>subject </i> and <i>action </i>.
	 * 
	 * @return the value returned by the native implementation for the action.
	 * 
	 * @exception PrivilegedActionException
	 *                if a checked exception is thrown while running the action.
	 * 
	 * @exception NullPointerException
	 *                if the specified <code>PrivilegedExceptionAction</code>
	 *                is <code>null</code>.
	 * 
	 * @exception SecurityException
	 *                if the caller does not have permission to invoke this
	 *                method.
	 */
	public static Object doAsPrivileged(Subject subject,
			PrivilegedExceptionAction action, AccessControlContext acc)
			throws PrivilegedActionException {
		return privateDoAs(subject, action, acc, true);
	}

	/**
	 * Returns the implementation specific thread subject object 
	 * 
	 * @return the ThreadSubject implementation, or null if the implementation provider cannot be found.  
	 */
	static ThreadSubject getThreadSubject() {

		// A new provider instance is created on every call; nothing is cached.
		ThreadSubject threadSubject = null;

		// The security property is read inside doPrivileged so callers need no permission of their
		// own to read it.
		String name = (String) AccessController
				.doPrivileged(new PrivilegedAction() {
					public Object run() {
						return Security.getProperty("thread.subject.provider");
					}
				});

		if (name == null) {
			// Only an unset property falls back to OS390ThreadSubject; an empty or unknown value
			// is kept and simply fails to load below.
			name = "com.ibm.security.auth.OS390ThreadSubject"; // default provider
		}

		ClassLoader cl = (ClassLoader) AccessController
				.doPrivileged(new PrivilegedAction() {
					public Object run() {
						return ClassLoader.getSystemClassLoader();
					}
				});
		try {
			// The class is initialized on load, found through the system class loader and created
			// by its public no-argument constructor; a class that is not a ThreadSubject fails the
			// cast, and every such failure ends as null.
			Class c = Class.forName(name, true, cl);
			threadSubject = (ThreadSubject) c.newInstance();
		} catch (Exception e) {
			// Ignore any failure to load or instantiate the provider
			threadSubject = null;
		}

		// A null result makes privateDoAs throw UnsupportedOperationException.
		return threadSubject;
	}

	// Private method to initialize all threadSubject for different types of
	// actions
	private static Object privateDoAs(Subject subject, PrivilegedAction action,
			AccessControlContext acc, boolean withAccessControl) {
		ThreadSubject threadSubject = null;
		// name receives the user ID that is handed to the native call as userID.
		String name = null;
		Set p = null;
		Set oS390User = null;

		// Check user permission
		SecurityManager sm = System.getSecurityManager();

		// The permission is checked before anything else, so an unauthorized caller fails even
		// with a null action or subject.
		String permissionName;
		if (withAccessControl)
			permissionName = "threadSubjectDoAsPrivileged";
		else
			permissionName = "threadSubjectDoAs";

		if (sm != null) {
			// The calling code must be granted an AuthPermission with the chosen target name.
			sm.checkPermission(new AuthPermission(
					permissionName));
		}

		// A null action fails before any provider is created or the library is loaded.
		if (action == null)
			throw new NullPointerException("Invalid null action.");

		// Get threadSubject implementation
		threadSubject = getThreadSubject();

		if (threadSubject != null) {

			// Loaded here, before the principal lookup, so the library is required even when the
			// subject turns out to be null.
			if (!alreadyLoaded) {
				ensureLoaded();
			}

			try {
				// A null subject makes getPrincipals throw, and the catch below turns that into a
				// null return without running the action.
				p = subject.getPrincipals(UsernamePrincipal.class);
				// UsernamePrincipal wins over OS390UserPrincipal; a subject with neither gets
				// UnsupportedOperationException, which is not caught here.
				if (p.isEmpty()) {
					// check if subject is OS390
					oS390User = subject
							.getPrincipals(OS390UserPrincipal.class);
					if (oS390User.isEmpty()) {
						throw new UnsupportedOperationException(
								"No OS390 public principal exist for this subject.");
					}
					Iterator i = oS390User.iterator();
					name = ((OS390UserPrincipal) i.next()).getName();
				} else {
					Iterator i = p.iterator();
					// When several exist, only the first principal from the set iterator is used.
					name = ((UsernamePrincipal) i.next()).getName();
				}
			} catch (NullPointerException npe) {
				// No subject: nothing is run
				return null;
			}

			// The native call is outside the try, so a NullPointerException raised by the action
			// itself propagates instead of becoming null.
			if (withAccessControl)
				return (threadSubject.doAsThreadSubjectPrivileged(subject,
						name, action, acc));
			else
				return (threadSubject.doAsThreadSubject(subject, name, action));

		} else {
			// Reached when getThreadSubject returned null, for example when the provider class
			// cannot be found or has no public no-argument constructor.
			throw new UnsupportedOperationException(
					"No ThreadSubject implementation found.");
		}
	}

	// Private method to initialize all threadSubject for different types of
	// actions
	private static Object privateDoAs(Subject subject,
			PrivilegedExceptionAction action, AccessControlContext acc,
			boolean withAccessControl) throws PrivilegedActionException {
		ThreadSubject threadSubject = null;
		String name = null;
		Set p = null;
		Set oS390User = null;

		// Check user permission
		String permissionName;
		SecurityManager sm = System.getSecurityManager();
		if (withAccessControl)
			permissionName = "threadSubjectDoAsPrivileged";
		else
			permissionName = "threadSubjectDoAs";

		if (sm != null) {
			sm.checkPermission(new AuthPermission(
					permissionName));
		}

		if (action == null)
			throw new NullPointerException("Invalid null action.");

		// Get threadSubject implementation
		threadSubject = getThreadSubject();

		if (threadSubject != null) {
			// Unlike the PrivilegedAction overload, the principal lookup and the native call share
			// one try, and the library is loaded only after a user name is found.
			try {

				// A null subject throws NullPointerException here, which the RuntimeException
				// branch below rethrows, so this overload does not return null for a missing
				// subject.
				p = subject.getPrincipals(UsernamePrincipal.class);
				if (p.isEmpty()) {
					// check if subject is OS390
					oS390User = subject
							.getPrincipals(OS390UserPrincipal.class);
					if (oS390User.isEmpty()) {
						throw new UnsupportedOperationException(
								"No OS390 public principal exist for this subject.");
					}
					Iterator i = oS390User.iterator();
					name = ((OS390UserPrincipal) i.next()).getName();
				} else {
					Iterator i = p.iterator();
					name = ((UsernamePrincipal) i.next()).getName();
				}

				// Loading after the lookup means a subject without usable principals never
				// triggers the load.
				if (!alreadyLoaded) {
					ensureLoaded();
				}

				if (withAccessControl)
					return (threadSubject.doAsThreadSubjectPrivileged(subject,
							name, action, acc));
				else
					return (threadSubject.doAsThreadSubject(subject, name,
							action));
			} catch (PrivilegedActionException e) {
				// An exception that is already a PrivilegedActionException passes through as is,
				// so it is not wrapped twice.
				throw e;
			} catch (Exception e) {
				// Unchecked exceptions, including UnsupportedOperationException from the lookup,
				// are rethrown unchanged, and any other checked exception is wrapped; Errors such
				// as a failed library load are not caught.
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				} else
					throw new PrivilegedActionException(e);
			}

		} else {
			throw new UnsupportedOperationException(
					"No ThreadSubject implementation found.");
		}
	}

	private static void ensureLoaded() {
		// loadLibrary runs inside doPrivileged so callers need no RuntimePermission to load the
		// library; if it throws, the flag stays false and the next call tries again.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				System.loadLibrary("ThreadSubject");
				return null;
			}
		});

		alreadyLoaded = true;
	}

	/**
	 * Native implementation of {@link #whoaminow()}.
	 */
	static private native void whoaminow0();

	/**
	 * Reports the identity of the current thread, loading the native library first if needed.
	 */
	public static void whoaminow() {
		// Same once-only load as the doAs paths, sharing the same flag.
		if (!alreadyLoaded) {
			ensureLoaded();
		}
		// whoaminow0 is static, so it needs no provider instance.
		ThreadSubject.whoaminow0();
	}

	/**
	 * Native doAs: runs the action as the given <code>Subject</code>.
	 * 
	 * @param inputSubject
	 *            the <code>Subject</code> to run as
	 * 
	 * @param userID
	 *            the user ID taken from the subject's principal
	 * 
	 * @param action
	 *            the code to be run as a particular <code>Subject</code>.
	 */

	private native Object doAsThreadSubject(Subject inputSubject, String userID,
			PrivilegedAction action);

	/**
	 * Native doAs: runs the action as the given <code>Subject</code>.
	 * 
	 * @param inputSubject
	 *            the <code>Subject</code> to run as
	 * 
	 * @param userID
	 *            the user ID taken from the subject's principal
	 * 
	 * @param action
	 *            the code to be run as a particular <code>Subject</code>.
	 * 
	 * @exception PrivilegedActionException
	 *                if the action fails with a checked exception.
	 */
	private native Object doAsThreadSubject(Subject inputSubject, String userID,
			PrivilegedExceptionAction action) throws PrivilegedActionException;

	/**
	 * Native doAsPrivileged: runs the action as the given <code>Subject</code>
	 * with the provided <code>AccessControlContext</code>.
	 * 
	 * @param inputSubject
	 *            the <code>Subject</code> to run as
	 * 
	 * @param userID
	 *            the user ID taken from the subject's principal
	 * 
	 * @param action
	 *            the code to be run as a particular <code>Subject</code>.
	 * 
	 * @param acc
	 *            the <code>AccessControlContext</code> to be tied to the
	 *            specified <i>subject </i> and <i>action </i>.
	 */
	private native Object doAsThreadSubjectPrivileged(Subject inputSubject,
			String userID, PrivilegedAction action, AccessControlContext acc);

	/**
	 * Native doAsPrivileged: runs the action as the given <code>Subject</code>
	 * with the provided <code>AccessControlContext</code>.
	 * 
	 * @param inputSubject
	 *            the <code>Subject</code> to run as
	 * 
	 * @param userID
	 *            the user ID taken from the subject's principal
	 * 
	 * @param action
	 *            the code to be run as a particular <code>Subject</code>.
	 * 
	 * @param acc
	 *            the <code>AccessControlContext</code> to be tied to the
	 *            specified <i>subject </i> and <i>action </i>.
	 * 
	 * @exception PrivilegedActionException
	 *                if the action fails with a checked exception.
	 */
	private native Object doAsThreadSubjectPrivileged(Subject inputSubject,
			String userID, PrivilegedExceptionAction action,
			AccessControlContext acc) throws PrivilegedActionException;

}
