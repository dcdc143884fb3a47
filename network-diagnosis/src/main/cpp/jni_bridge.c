/*
 * The JNI side of libalinetworkdiagnosis: the native methods of Diagnosis, Policy and Version.
 * Each start copies its arguments into a task, runs it on a thread of its own and hands the
 * result to Diagnosis.notify(taskId, key, result) exactly once.
 */
#include "diag.h"

#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#ifdef __ANDROID__
#include <android/log.h>
#endif

#ifndef SDK_VERSION
#define SDK_VERSION "unknown"
#endif

static JavaVM *g_vm;
static jclass g_diagnosis;   /* global reference: task threads can't FindClass it */
static jmethodID g_notify;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_running;
static int g_debug;
/* Set only by a verified secret key; the verification is the service's own and not here. */
static int g_app_valid;

void dlog(const char *fmt, ...) {
    if (!__atomic_load_n(&g_debug, __ATOMIC_RELAXED)) {
        return;
    }
    va_list ap;
    va_start(ap, fmt);
#ifdef __ANDROID__
    __android_log_vprint(ANDROID_LOG_DEBUG, "alinetworkdiagnosis", fmt, ap);
#else
    fprintf(stderr, "alinetworkdiagnosis: ");
    vfprintf(stderr, fmt, ap);
    fprintf(stderr, "\n");
#endif
    va_end(ap);
}

static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return NULL;
    }
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = utf ? strdup(utf) : NULL;
    if (utf) {
        (*env)->ReleaseStringUTFChars(env, s, utf);
    }
    return copy;
}

static void free_task(task_t *t) {
    free(t->key);
    free(t->task_id);
    free(t->interface);
    free(t->domain);
    free(t->extra);
    free(t->type);
    free(t);
}

static void notify_java(const task_t *t, const char *result) {
    JNIEnv *env = NULL;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL) != JNI_OK) {
        return;
    }
    jstring task_id = t->task_id ? (*env)->NewStringUTF(env, t->task_id) : NULL;
    jstring key = t->key ? (*env)->NewStringUTF(env, t->key) : NULL;
    jstring json = (*env)->NewStringUTF(env, result);
    (*env)->CallStaticVoidMethod(env, g_diagnosis, g_notify, task_id, key, json);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
}

static void *task_main(void *arg) {
    task_t *t = arg;
    json_t out;
    json_init(&out);
    json_open(&out, NULL, '{');
    t->run(t, &out);
    json_close(&out, '}');
    dlog("task %s done: %s", t->key, out.buf);
    notify_java(t, out.buf);
    json_free(&out);
    free_task(t);
    __atomic_sub_fetch(&g_running, 1, __ATOMIC_SEQ_CST);
    return NULL;
}

static task_t *new_task(JNIEnv *env, jstring key, jstring task_id, jlong net_id, jstring interface,
                        jstring domain) {
    task_t *t = calloc(1, sizeof(task_t));
    t->key = copy_string(env, key);
    t->task_id = copy_string(env, task_id);
    t->net_id = net_id;
    t->interface = copy_string(env, interface);
    t->domain = copy_string(env, domain);
    return t;
}

static jint start_task(JNIEnv *env, jclass diagnosis, task_t *t) {
    pthread_mutex_lock(&g_lock);
    if (g_diagnosis == NULL) {
        (*env)->GetJavaVM(env, &g_vm);
        g_notify = (*env)->GetStaticMethodID(env, diagnosis, "notify",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        g_diagnosis = (*env)->NewGlobalRef(env, diagnosis);
    }
    pthread_mutex_unlock(&g_lock);

    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    __atomic_add_fetch(&g_running, 1, __ATOMIC_SEQ_CST);
    int rc = pthread_create(&thread, &attr, task_main, t);
    pthread_attr_destroy(&attr);
    if (rc != 0) {
        __atomic_sub_fetch(&g_running, 1, __ATOMIC_SEQ_CST);
        free_task(t);
        return -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_alibaba_netspeed_network_Diagnosis_startPing(
        JNIEnv *env, jclass clazz, jstring key, jstring task_id, jlong net_id, jstring interface,
        jstring domain, jint size, jint max_times, jint timeout, jint interval, jint prefer) {
    task_t *t = new_task(env, key, task_id, net_id, interface, domain);
    t->size = size;
    t->max_times = max_times;
    t->timeout = timeout;
    t->interval = interval;
    t->prefer = prefer;
    t->run = run_ping;
    return start_task(env, clazz, t);
}

JNIEXPORT jint JNICALL Java_com_alibaba_netspeed_network_Diagnosis_startTcpPing(
        JNIEnv *env, jclass clazz, jstring key, jstring task_id, jlong net_id, jstring interface,
        jstring ip, jint port, jint max_times, jint timeout, jint interval, jint prefer) {
    task_t *t = new_task(env, key, task_id, net_id, interface, ip);
    t->port = port;
    t->max_times = max_times;
    t->timeout = timeout;
    t->interval = interval;
    t->prefer = prefer;
    t->run = run_tcpping;
    return start_task(env, clazz, t);
}

JNIEXPORT jint JNICALL Java_com_alibaba_netspeed_network_Diagnosis_startMtr(
        JNIEnv *env, jclass clazz, jstring key, jstring task_id, jint protocol, jlong net_id,
        jstring interface, jstring domain, jint max_ttl, jint max_paths, jint max_times,
        jint timeout, jint prefer) {
    task_t *t = new_task(env, key, task_id, net_id, interface, domain);
    t->protocol = protocol;
    t->max_ttl = max_ttl;
    t->max_paths = max_paths;
    t->max_times = max_times;
    t->timeout = timeout;
    t->prefer = prefer;
    t->run = run_mtr;
    return start_task(env, clazz, t);
}

JNIEXPORT jint JNICALL Java_com_alibaba_netspeed_network_Diagnosis_startDns(
        JNIEnv *env, jclass clazz, jstring key, jstring task_id, jlong net_id, jstring interface,
        jstring domain, jstring nameserver, jstring type, jint timeout) {
    task_t *t = new_task(env, key, task_id, net_id, interface, domain);
    t->extra = copy_string(env, nameserver);
    t->type = copy_string(env, type);
    t->timeout = timeout;
    t->run = run_dns;
    return start_task(env, clazz, t);
}

JNIEXPORT jint JNICALL Java_com_alibaba_netspeed_network_Diagnosis_startUdpDetect(
        JNIEnv *env, jclass clazz, jstring key, jstring task_id, jlong net_id, jstring interface,
        jstring domain, jint port, jstring payload, jint max_times, jint timeout, jint interval,
        jint prefer, jint switch_src_port, jint ex_type) {
    task_t *t = new_task(env, key, task_id, net_id, interface, domain);
    t->port = port;
    t->extra = copy_string(env, payload);
    t->max_times = max_times;
    t->timeout = timeout;
    t->interval = interval;
    t->prefer = prefer;
    t->switch_src_port = switch_src_port;
    t->ex_type = ex_type;
    t->run = run_udp;
    return start_task(env, clazz, t);
}

JNIEXPORT jint JNICALL Java_com_alibaba_netspeed_network_Diagnosis_netspeedInit(
        JNIEnv *env, jclass clazz, jstring app_key, jstring device_id) {
    char *key = copy_string(env, app_key);
    char *device = copy_string(env, device_id);
    dlog("init appKey %s, deviceId %s", key ? key : "", device ? device : "");
    free(key);
    free(device);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_alibaba_netspeed_network_Diagnosis_executingTasksNum(
        JNIEnv *env, jclass clazz) {
    return __atomic_load_n(&g_running, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_com_alibaba_netspeed_network_Diagnosis_enableLogDebug(
        JNIEnv *env, jclass clazz, jint debug) {
    __atomic_store_n(&g_debug, debug ? 1 : 0, __ATOMIC_RELAXED);
    dlog("debug on");
}

JNIEXPORT jint JNICALL Java_com_alibaba_netspeed_network_Policy_appValid(JNIEnv *env, jclass clazz) {
    return __atomic_load_n(&g_app_valid, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_com_alibaba_netspeed_network_Policy_setAppFrozen(JNIEnv *env, jclass clazz) {
    __atomic_store_n(&g_app_valid, 0, __ATOMIC_SEQ_CST);
    dlog("app frozen");
}

JNIEXPORT jstring JNICALL Java_com_alibaba_netspeed_network_Version_getVersion(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, SDK_VERSION);
}

JNIEXPORT jstring JNICALL Java_com_alibaba_netspeed_network_Version_getBuildTime(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, __DATE__ " " __TIME__);
}
