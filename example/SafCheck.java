// Example caller of the Security library: runs as a user through ThreadSubject and asks SAF
// whether that user holds an access level to an entity in a security class.
// Arguments: USERID CLASS ENTITY LEVEL (1 READ, 2 UPDATE, 3 CONTROL, 4 ALTER)

import com.ibm.security.auth.SAFPermission;
import com.ibm.security.auth.ThreadSubject;
import com.ibm.security.auth.UsernamePrincipal;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * Runs one SAF check as the user named by the first argument; the other three arguments give the
 * class, entity and level of the permission checked.
 */
public class SafCheck {

    public static void main(String[] args) {
        Subject subject = new Subject();
        subject.getPrincipals().add(new UsernamePrincipal(args[0]));
        // The fourth argument must parse as an int between 1 and 4, or construction throws before
        // any check is made.
        SAFPermission permission = new SAFPermission(args[1], args[2], Integer.valueOf(args[3]));
        ThreadSubject.doAs(subject, (PrivilegedAction<Object>) () -> {
            // Prints the thread's current user, showing that doAs switched it to the first
            // argument.
            ThreadSubject.whoaminow();
            // Passing the permission to itself asks SAF for exactly its own class, entity and
            // level, because implies checks the argument's level for the subject's user.
            System.out.println(permission + (permission.implies(permission) ? " granted" : " denied"));
            return null;
        });
    }
}
