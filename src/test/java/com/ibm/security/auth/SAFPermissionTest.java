/*
 * Tests SAFPermission against the profiles file that PlatformAccessControl reads. Each test starts
 * from permits written in @Before. The tests then check construction defaults and limits, value
 * equality and serialization, which user implies asks SAF about, and how the permission collection
 * answers.
 */
package com.ibm.security.auth;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.util.Collections;

import javax.security.auth.Subject;

import org.junit.Before;
import org.junit.Test;

public class SAFPermissionTest {

    /** Writes a profiles file of these permits and names it to the SAF stand-in. */
    static void profiles(String... permits) throws Exception {
        // Each call writes a fresh temp file and repoints the property, so only the latest permits
        // count; PlatformAccessControl rereads the file on every check.
        File file = File.createTempFile("profiles", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), java.util.Arrays.asList(permits));
        System.setProperty("saf.profiles", file.getPath());
    }

    static Subject subject(java.security.Principal... principals) {
        Subject subject = new Subject();
        Collections.addAll(subject.getPrincipals(), principals);
        return subject;
    }

    /**
     * Uses the plain Subject.doAs rather than ThreadSubject, so the subject is carried only by the
     * access control context, and implies must read the user from there.
     */
    static boolean as(Subject subject, PrivilegedAction<Boolean> check) {
        return Subject.doAs(subject, check);
    }

    @Before
    public void permitAlice() throws Exception {
        // Runs before every test: alice holds level 2 (UPDATE) at FACILITY BPX.SERVER, carol holds
        // level 4 (ALTER) at JAVA APP.DATA, and no one else holds anything.
        profiles("FACILITY BPX.SERVER alice 2", "JAVA APP.DATA carol 4");
    }

    @Test
    public void constructorsDefaultToJavaAndRead() {
        SAFPermission p = new SAFPermission("APP.DATA");
        assertEquals("JAVA", p.getSecurityClass());
        assertEquals(SAFPermission.__READ_RESOURCE, p.getAccess());
        assertEquals(SAFPermission.__READ_RESOURCE, new SAFPermission("FACILITY", "X").getAccess());
        assertEquals("JAVA", new SAFPermission("X", SAFPermission.__ALTER_RESOURCE).getSecurityClass());
        // An empty or null class falls back to JAVA instead of being refused.
        assertEquals("JAVA", new SAFPermission("", "X", 2).getSecurityClass());
        assertEquals("JAVA", new SAFPermission(null, "X", 2).getSecurityClass());
    }

    @Test
    public void initRefusesBadArguments() {
        assertThrows(NullPointerException.class, () -> new SAFPermission((String) null));
        assertThrows(IllegalArgumentException.class, () -> new SAFPermission(""));
        // The entity name may have up to 246 characters; one more is refused.
        new SAFPermission("x".repeat(246));
        assertThrows(IllegalArgumentException.class, () -> new SAFPermission("x".repeat(247)));
        // Access must lie between 1 and 4, READ to ALTER.
        assertThrows(IllegalArgumentException.class, () -> new SAFPermission("X", 0));
        assertThrows(IllegalArgumentException.class, () -> new SAFPermission("X", 5));
        // An eight-character class is accepted, and a nine-character one is refused.
        new SAFPermission("FACILITY", "X");
        assertThrows(IllegalArgumentException.class, () -> new SAFPermission("FACILITYX", "X"));
    }

    @Test
    public void equalsHashCodeToStringAndSerialization() throws Exception {
        SAFPermission p = new SAFPermission("FACILITY", "BPX.SERVER", 2);
        // toString gives the class, entity and level in parentheses, separated by spaces.
        assertEquals("(FACILITY BPX.SERVER 2)", p.toString());
        assertEquals(p, new SAFPermission("FACILITY", "BPX.SERVER", 2));
        assertEquals(p.hashCode(), new SAFPermission("FACILITY", "BPX.SERVER", 2).hashCode());
        // Equality needs class, entity and level all to match; changing any one of them breaks it.
        assertNotEquals(p, new SAFPermission("FACILITY", "BPX.SERVER", 3));
        assertNotEquals(p, new SAFPermission("UNIXPRIV", "BPX.SERVER", 2));
        assertNotEquals(p, new SAFPermission("FACILITY", "BPX.DAEMON", 2));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(p);
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // A serialized copy reads back equal to the original.
        assertEquals(p, back);
    }

    @Test
    public void impliesAsksSafForTheSubjectsUser() {
        SAFPermission read = new SAFPermission("FACILITY", "BPX.SERVER", 1);
        SAFPermission update = new SAFPermission("FACILITY", "BPX.SERVER", 2);
        SAFPermission control = new SAFPermission("FACILITY", "BPX.SERVER", 3);
        Subject alice = subject(new UsernamePrincipal("alice"));
        // The argument's level is what gets checked, not the receiver's. A READ permission implies
        // UPDATE for alice because her permit is 2, and the lookup needs only 2 >= 2.
        assertTrue(as(alice, () -> read.implies(update)));
        // CONTROL is 3, above alice's 2, so the check is refused.
        assertFalse(as(alice, () -> read.implies(control)));
        // bob has no permit line, so nothing matches and the check is refused.
        assertFalse(as(subject(new UsernamePrincipal("bob")), () -> read.implies(read)));
        assertFalse(as(alice, () -> read.implies(new SAFPermission("UNIXPRIV", "BPX.SERVER", 1))));
        // A permission of another type is never implied, whatever the user holds.
        assertFalse(as(alice, () -> read.implies(new RuntimePermission("exitVM"))));
    }

    @Test
    public void usernamePrincipalComesBeforeOS390UserPrincipal() {
        SAFPermission read = new SAFPermission("FACILITY", "BPX.SERVER", 1);
        // With only an OS390UserPrincipal present, its name is the user checked.
        assertTrue(as(subject(new OS390UserPrincipal("alice")), () -> read.implies(read)));
        // When both principals are present, the UsernamePrincipal decides the check, even when it
        // denies and the other would grant.
        assertFalse(as(subject(new UsernamePrincipal("bob"), new OS390UserPrincipal("alice")), () -> read.implies(read)));
        assertTrue(as(subject(new UsernamePrincipal("alice"), new OS390UserPrincipal("bob")), () -> read.implies(read)));
    }

    @Test
    public void impliesNeedsASubjectWithAUser() {
        SAFPermission read = new SAFPermission("FACILITY", "BPX.SERVER", 1);
        // A subject with no user principal throws UnsupportedOperationException. Outside any doAs,
        // with no subject at all, implies throws InternalError.
        assertThrows(UnsupportedOperationException.class, () -> as(subject(), () -> read.implies(read)));
        assertThrows(InternalError.class, () -> read.implies(read));
    }

    @Test
    public void collectionAnswersAsSafDoes() {
        PermissionCollection perms = new SAFPermission("APP.DATA").newPermissionCollection();
        SAFPermission alter = new SAFPermission("APP.DATA", 4);
        Subject carol = subject(new UsernamePrincipal("carol"));
        // An empty collection implies nothing, even for carol, who holds ALTER at APP.DATA.
        assertFalse(as(carol, () -> perms.implies(alter)));

        SAFPermission read = new SAFPermission("APP.DATA");
        perms.add(read);
        // Once a SAF permission is in the collection, SAF answers for the user. The added READ
        // does not cap the check at level 1, so carol's permit of 4 grants ALTER.
        assertTrue(as(carol, () -> perms.implies(alter)));
        // alice has no APP.DATA permit, so the same collection refuses her.
        assertFalse(as(subject(new UsernamePrincipal("alice")), () -> perms.implies(alter)));
        assertFalse(as(carol, () -> perms.implies(new RuntimePermission("exitVM"))));
        // elements lists only what was added.
        assertEquals(Collections.singletonList(read), Collections.list(perms.elements()));

        // Only SAFPermission may be added, and after setReadOnly every add throws
        // SecurityException.
        assertThrows(IllegalArgumentException.class, () -> perms.add(new RuntimePermission("exitVM")));
        perms.setReadOnly();
        assertThrows(SecurityException.class, () -> perms.add(alter));
    }
}
