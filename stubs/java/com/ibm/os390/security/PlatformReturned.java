// Stand-in for the z/OS platform's PlatformReturned: the failure that the SAF
// security service returns when it refuses access. Its callers only test it for null.
package com.ibm.os390.security;

/**
 * Has no fields, unlike the platform class, which carries the return and error codes.
 */
public class PlatformReturned {
}
