/*
 * Stand-in for the z/OS native library "ThreadSubject" behind com.ibm.security.auth.ThreadSubject.
 * On z/OS the library gives the running thread a user ID's security identity; here the identity
 * is a per-thread user ID held by this library, set while an action runs as a Subject through
 * javax.security.auth.Subject.doAs or doAsPrivileged, and put back when the action ends.
 */
#include <jni.h>
#include <pwd.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SUBJECT "Ljavax/security/auth/Subject;"
#define ACC "Ljava/security/AccessControlContext;"
#define ACTION "Ljava/security/PrivilegedAction;"
#define EXCEPTION_ACTION "Ljava/security/PrivilegedExceptionAction;"

/* the user ID the thread runs as, or NULL for the process's own user */
static __thread char *identity;

JNIEXPORT void JNICALL Java_com_ibm_security_auth_ThreadSubject_whoaminow0(JNIEnv *env, jclass cls)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out),
            "println", "(Ljava/lang/String;)V");
    struct passwd *user = getpwuid(geteuid());
    const char *name = identity ? identity : user ? user->pw_name : "";

    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, name));
}

/*
 * Runs Subject.<method>(subject, action[, acc]) with userID as the thread's identity.
 * What Subject.doAs throws, such as its PrivilegedActionException, is left pending for the caller.
 */
static jobject runAs(JNIEnv *env, jstring userID, const char *method, const char *signature,
        jvalue *args)
{
    jclass subject = (*env)->FindClass(env, "javax/security/auth/Subject");
    jmethodID doAs = (*env)->GetStaticMethodID(env, subject, method, signature);
    const char *utf = (*env)->GetStringUTFChars(env, userID, NULL);
    char *previous = identity;
    jobject result;

    identity = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, userID, utf);
    result = (*env)->CallStaticObjectMethodA(env, subject, doAs, args);
    free(identity);
    identity = previous;
    return result;
}

JNIEXPORT jobject JNICALL
Java_com_ibm_security_auth_ThreadSubject_doAsThreadSubject__Ljavax_security_auth_Subject_2Ljava_lang_String_2Ljava_security_PrivilegedAction_2(
        JNIEnv *env, jobject self, jobject subject, jstring userID, jobject action)
{
    jvalue args[] = { { .l = subject }, { .l = action } };
    return runAs(env, userID, "doAs", "(" SUBJECT ACTION ")Ljava/lang/Object;", args);
}

JNIEXPORT jobject JNICALL
Java_com_ibm_security_auth_ThreadSubject_doAsThreadSubject__Ljavax_security_auth_Subject_2Ljava_lang_String_2Ljava_security_PrivilegedExceptionAction_2(
        JNIEnv *env, jobject self, jobject subject, jstring userID, jobject action)
{
    jvalue args[] = { { .l = subject }, { .l = action } };
    return runAs(env, userID, "doAs", "(" SUBJECT EXCEPTION_ACTION ")Ljava/lang/Object;", args);
}

JNIEXPORT jobject JNICALL
Java_com_ibm_security_auth_ThreadSubject_doAsThreadSubjectPrivileged__Ljavax_security_auth_Subject_2Ljava_lang_String_2Ljava_security_PrivilegedAction_2Ljava_security_AccessControlContext_2(
        JNIEnv *env, jobject self, jobject subject, jstring userID, jobject action, jobject acc)
{
    jvalue args[] = { { .l = subject }, { .l = action }, { .l = acc } };
    return runAs(env, userID, "doAsPrivileged", "(" SUBJECT ACTION ACC ")Ljava/lang/Object;", args);
}

JNIEXPORT jobject JNICALL
Java_com_ibm_security_auth_ThreadSubject_doAsThreadSubjectPrivileged__Ljavax_security_auth_Subject_2Ljava_lang_String_2Ljava_security_PrivilegedExceptionAction_2Ljava_security_AccessControlContext_2(
        JNIEnv *env, jobject self, jobject subject, jstring userID, jobject action, jobject acc)
{
    jvalue args[] = { { .l = subject }, { .l = action }, { .l = acc } };
    return runAs(env, userID, "doAsPrivileged", "(" SUBJECT EXCEPTION_ACTION ACC ")Ljava/lang/Object;", args);
}
