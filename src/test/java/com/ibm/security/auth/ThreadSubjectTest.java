/*
 * Tests ThreadSubject, which runs an action with the subject both in the access control context
 * and as the thread's user. whoami captures what whoaminow prints to show that user. Each result
 * is compared with the process user before and after a call to show the identity is put back.
 * Other tests cover checked-exception wrapping, doAsPrivileged, the error paths including an
 * unknown provider, and SAFPermission seeing the user set this way.
 */
package com.ibm.security.auth;

import static com.ibm.security.auth.SAFPermissionTest.subject;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;

import javax.security.auth.Subject;

import org.junit.Test;

public class ThreadSubjectTest {

	/**
	 * The JVM's user name, which whoaminow should print whenever no ThreadSubject call is active.
	 */
	private static final String PROCESS_USER = System.getProperty("user.name");

	/** What ThreadSubject.whoaminow() prints. */
	static String whoami() {
		// Saves System.out and restores it in finally, so a failure in whoaminow cannot leave
		// output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ThreadSubject.whoaminow();
		} finally {
			System.setOut(out);
		}
		// trim drops surrounding whitespace, such as a line ending.
		return printed.toString().trim();
	}

	@Test
	public void doAsRunsTheActionAsTheSubjectsUser() {
		// With both principals present, alice from the UsernamePrincipal wins over bob. The
		// context subject is the very same object that was passed in.
		Subject alice = subject(new UsernamePrincipal("alice"), new OS390UserPrincipal("bob"));
		assertEquals("alice|true", ThreadSubject.doAs(alice, (PrivilegedAction) () ->
				whoami() + "|" + (Subject.getSubject(AccessController.getContext()) == alice)));
		// After doAs returns, the thread is back to the process user.
		assertEquals(PROCESS_USER, whoami());
		// With only an OS390UserPrincipal present, its name becomes the thread's user.
		assertEquals("bob", ThreadSubject.doAs(subject(new OS390UserPrincipal("bob")),
				(PrivilegedAction) ThreadSubjectTest::whoami));
	}

	@Test
	public void checkedExceptionComesBackOnceWrapped() {
		IOException failure = new IOException("refused");
		// The action's IOException arrives inside exactly one PrivilegedActionException, and
		// getException gives back the very object that was thrown.
		PrivilegedActionException thrown = assertThrows(PrivilegedActionException.class, () ->
				ThreadSubject.doAs(subject(new UsernamePrincipal("alice")),
						(PrivilegedExceptionAction) () -> { throw failure; }));
		assertSame(failure, thrown.getException());
		// The identity is restored even when the action throws.
		assertEquals(PROCESS_USER, whoami());
	}

	@Test
	public void doAsPrivilegedRunsTheActionAsTheUser() throws Exception {
		Subject carol = subject(new UsernamePrincipal("carol"));
		AccessControlContext acc = AccessController.getContext();
		// Both action kinds run as carol when the caller's context is passed in.
		assertEquals("carol", ThreadSubject.doAsPrivileged(carol, (PrivilegedAction) ThreadSubjectTest::whoami, acc));
		assertEquals("carol", ThreadSubject.doAsPrivileged(carol,
				(PrivilegedExceptionAction) ThreadSubjectTest::whoami, acc));
	}

	@Test
	public void errorPaths() {
		// A null action throws NullPointerException, and a subject without a user principal throws
		// UnsupportedOperationException.
		assertThrows(NullPointerException.class,
				() -> ThreadSubject.doAs(subject(new UsernamePrincipal("alice")), (PrivilegedAction) null));
		assertThrows(UnsupportedOperationException.class,
				() -> ThreadSubject.doAs(subject(), (PrivilegedAction) () -> "ran"));
		boolean[] ran = { false };
		// A null subject returns null without running the action at all.
		assertNull(ThreadSubject.doAs(null, (PrivilegedAction) () -> ran[0] = true));
		assertFalse(ran[0]);

		// A provider class that cannot be found makes doAs throw UnsupportedOperationException.
		// The finally sets the OS390ThreadSubject provider back, so later tests use it.
		Security.setProperty("thread.subject.provider", "com.example.NoSuchThreadSubject");
		try {
			assertThrows(UnsupportedOperationException.class,
					() -> ThreadSubject.doAs(subject(new UsernamePrincipal("alice")), (PrivilegedAction) () -> "ran"));
		} finally {
			Security.setProperty("thread.subject.provider", "com.ibm.security.auth.OS390ThreadSubject");
		}
	}

	@Test
	public void safPermissionSeesTheThreadSubject() throws Exception {
		// Replaces whatever profiles file an earlier test named with one permit: alice at READ.
		SAFPermissionTest.profiles("FACILITY BPX.SERVER alice 1");
		SAFPermission read = new SAFPermission("FACILITY", "BPX.SERVER");
		// implies sees the subject that ThreadSubject.doAs placed in the context, so alice is
		// granted and bob is refused.
		assertEquals(true, ThreadSubject.doAs(subject(new UsernamePrincipal("alice")), (PrivilegedAction) () -> read.implies(read)));
		assertEquals(false, ThreadSubject.doAs(subject(new UsernamePrincipal("bob")), (PrivilegedAction) () -> read.implies(read)));
	}
}
