/*
 * Concrete ThreadSubject provider that adds no behaviour of its own: instances come from
 * ThreadSubject.getThreadSubject, and the inherited native doAs methods do the work.
 */
package com.ibm.security.auth;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * z/OS implementation of {@link ThreadSubject}, used as the default provider when the
 * "thread.subject.provider" security property is not set.
 */

public final class OS390ThreadSubject extends ThreadSubject {

	private static boolean alreadyLoaded = false;
	
	private static void ensureLoaded() {
        // The ThreadSubject native library is loaded inside doPrivileged, so callers need no
        // library-loading permission of their own, and the flag is set only after loading returns.
        AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        System.loadLibrary("ThreadSubject");
                        return null;
                    }
                });            
		alreadyLoaded = true;
	}

}
