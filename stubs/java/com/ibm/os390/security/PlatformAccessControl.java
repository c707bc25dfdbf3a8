// Stand-in for the z/OS platform's PlatformAccessControl, its interface to the SAF
// security service. It answers from a plain profiles file named by the system property
// "saf.profiles": one permit a line, "CLASS ENTITY USERID LEVEL", level 1 READ to 4 ALTER.
package com.ibm.os390.security;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PlatformAccessControl {

    /**
     * Returns null when the profiles file permits the user at least the access level asked
     * for to the entity in the security class, and a PlatformReturned otherwise.
     */
    public static PlatformReturned checkPermission(String userId, String securityClass,
            String entityName, int access) {
        String profiles = System.getProperty("saf.profiles");
        if (profiles == null)
            return new PlatformReturned();
        try {
            // Unlike the platform class, which asks the SAF security service, this stub answers
            // only from the file's lines, rereading them on every call.
            for (String line : Files.readAllLines(Paths.get(profiles))) {
                String[] permit = line.trim().split("\\s+");
                if (permit.length == 4 && permit[0].equals(securityClass)
                        && permit[1].equals(entityName) && permit[2].equals(userId)
                        && Integer.parseInt(permit[3]) >= access)
                    return null;
            }
        } catch (IOException e) {
            // an unreadable profiles file permits nothing
        }
        return new PlatformReturned();
    }
}
