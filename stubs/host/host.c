/*
 * Stand-in for the native host program: the natives that the Java side declares.
 * OutputRedirect.LogOutput writes to the host's log, standard error; each native of
 * BaseXMMTransaction calls the static method of Host with the same purpose.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define S "Ljava/lang/String;"
#define O "Ljava/lang/Object;"

JNIEXPORT void JNICALL Java_OutputRedirect_LogOutput(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len, jint redirectType)
{
	jbyte *bytes = (*env)->GetByteArrayElements(env, b, NULL);
	fwrite(bytes + off, 1, len, stderr);
	fflush(stderr);
	(*env)->ReleaseByteArrayElements(env, b, bytes, JNI_ABORT);
}

/* Finds a static method of Host; NULL leaves the Java exception pending for the caller. */
static jmethodID hostMethod(JNIEnv *env, jclass *host, const char *name, const char *signature)
{
	*host = (*env)->FindClass(env, "Host");
	return *host == NULL ? NULL : (*env)->GetStaticMethodID(env, *host, name, signature);
}

static jint callHost(JNIEnv *env, const char *name, const char *signature, ...)
{
	jclass host;
	jmethodID method = hostMethod(env, &host, name, signature);
	if (method == NULL) {
		return -1;
	}
	va_list args;
	va_start(args, signature);
	jint result = (*env)->CallStaticIntMethodV(env, host, method, args);
	va_end(args);
	return result;
}

JNIEXPORT jint JNICALL Java_aero_sita_xmm_BaseXMMTransaction_Execute(JNIEnv *env, jobject self, jstring session, jstring transactionID,
		jstring requestData, jobject replyData, jstring parametersIn, jobject parametersOut)
{
	return callHost(env, "execute", "(" S S S O S O ")I", session, transactionID, requestData, replyData, parametersIn, parametersOut);
}

JNIEXPORT jint JNICALL Java_aero_sita_xmm_BaseXMMTransaction_Send(JNIEnv *env, jobject self, jstring session, jstring transactionID,
		jstring requestData, jstring parametersIn, jobject parametersOut)
{
	return callHost(env, "send", "(" S S S S O ")I", session, transactionID, requestData, parametersIn, parametersOut);
}

JNIEXPORT jint JNICALL Java_aero_sita_xmm_BaseXMMTransaction_Receive(JNIEnv *env, jobject self, jstring session, jstring transactionID,
		jstring requestData, jint waitTime, jobject replyData, jstring parametersIn, jobject parametersOut)
{
	return callHost(env, "receive", "(" S S S "I" O S O ")I", session, transactionID, requestData, waitTime, replyData, parametersIn, parametersOut);
}

JNIEXPORT jint JNICALL Java_aero_sita_xmm_BaseXMMTransaction_Build(JNIEnv *env, jclass self, jstring session, jstring transactionId,
		jstring requestWorkarea, jobject serializedMessage, jstring parametersIn, jobject parametersOut)
{
	return callHost(env, "build", "(" S S S O S O ")I", session, transactionId, requestWorkarea, serializedMessage, parametersIn, parametersOut);
}

JNIEXPORT jint JNICALL Java_aero_sita_xmm_BaseXMMTransaction_Parse(JNIEnv *env, jclass self, jstring session, jstring transactionId,
		jstring serializedMessage, jobject requestWorkarea, jstring parametersIn, jobject parametersOut)
{
	return callHost(env, "parse", "(" S S S O S O ")I", session, transactionId, serializedMessage, requestWorkarea, parametersIn, parametersOut);
}

JNIEXPORT void JNICALL Java_aero_sita_xmm_BaseXMMTransaction_SIPLog(JNIEnv *env, jclass self, jstring category, jstring message)
{
	jclass host;
	jmethodID method = hostMethod(env, &host, "log", "(" S S ")V");
	if (method != NULL) {
		(*env)->CallStaticVoidMethod(env, host, method, category, message);
	}
}

JNIEXPORT jstring JNICALL Java_aero_sita_xmm_BaseXMMTransaction_SIPGetConfig(JNIEnv *env, jclass self, jstring parameters)
{
	jclass host;
	jmethodID method = hostMethod(env, &host, "config", "(" S ")" S);
	return method == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, host, method, parameters);
}
