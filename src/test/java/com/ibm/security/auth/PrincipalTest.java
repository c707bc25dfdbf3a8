/*
 * Checks the two user principal classes side by side. Each keeps the name it was given and prints
 * as its simple class name, a colon and the name. Each equals another only of the same class with
 * the same name, and both refuse null and empty names alike.
 */
package com.ibm.security.auth;

import static org.junit.Assert.*;

import org.junit.Test;

public class PrincipalTest {

	@Test
	public void namesAndDescribesTheUser() {
		UsernamePrincipal alice = new UsernamePrincipal("alice");
		OS390UserPrincipal bob = new OS390UserPrincipal("bob");
		assertEquals("alice", alice.getName());
		assertEquals("UsernamePrincipal: alice", alice.toString());
		assertEquals("OS390UserPrincipal: bob", bob.toString());
	}

	@Test
	public void equalByNameWithinOneClass() {
		assertEquals(new UsernamePrincipal("alice"), new UsernamePrincipal("alice"));
		assertEquals(new UsernamePrincipal("alice").hashCode(), new UsernamePrincipal("alice").hashCode());
		assertEquals(new OS390UserPrincipal("bob"), new OS390UserPrincipal("bob"));
		assertNotEquals(new UsernamePrincipal("alice"), new UsernamePrincipal("bob"));
		// The same name under different classes never compares equal.
		assertNotEquals(new UsernamePrincipal("alice"), new OS390UserPrincipal("alice"));
	}

	@Test
	public void refusesNullAndEmptyNames() {
		// An empty name is refused just as null is, with a NullPointerException rather than
		// IllegalArgumentException and the same message.
		for (String name : new String[] { null, "" }) {
			assertEquals("invalid null input: name",
					assertThrows(NullPointerException.class, () -> new UsernamePrincipal(name)).getMessage());
			assertEquals("invalid null input: name",
					assertThrows(NullPointerException.class, () -> new OS390UserPrincipal(name)).getMessage());
		}
	}
}
