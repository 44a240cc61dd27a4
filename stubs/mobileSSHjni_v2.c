/*
 * Stand-in for the native SSH library mobileSSHjni_v2, which can't be had here: the native methods
 * of fentelin.feng.gao.MobileSSHAPIs (one session per object) and pelbeBex.feng.gao.MobileSSHAPIs
 * (one static session), over one session type, handing the SSH work to libssh. The server's host
 * key is accepted unchecked. The login happens in the terminal: the first text sent is the user
 * name, then the key file set by command 0 is tried, else the next text is the password. The shell
 * runs on a pty of terminal type "dumb". Built into libmobileSSHjni_v2.so by gao's pom.
 */
#include <fcntl.h>
#include <jni.h>
#include <libssh/libssh.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { LOGIN, PASSWORD, SHELL, CLOSED };

typedef struct {
    ssh_session ssh;
    ssh_channel channel;
    pthread_mutex_t lock;
    int state, width, height, id, is_static, pumping, release;
    char user[256];
    jobject target; /* the object (instance API) or the class (static API) told of events */
} session;

static const char GENERATE[] = "generate_rsa_key";
static char key_path[4096]; /* shared by both APIs */
static session *static_session;

/* Calls a method of the target's data handler: the static API's form, or the instance API's,
 * which takes the session id first. */
static void call_handler(JNIEnv *env, session *s, const char *name, const char *static_sig, const char *sig,
                         jvalue arg) {
    pthread_mutex_lock(&s->lock);
    jobject target = (*env)->NewLocalRef(env, s->target);
    pthread_mutex_unlock(&s->lock);
    jobject handler = s->is_static
        ? (*env)->GetStaticObjectField(env, target, (*env)->GetStaticFieldID(env, target,
                "onReceivedData", "LpelbeBex/feng/gao/SSHNotifications;"))
        : (*env)->GetObjectField(env, target, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, target),
                "onReceivedData", "Lfentelin/feng/gao/SSHNotifications;"));
    if (handler) {
        jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler), name,
                s->is_static ? static_sig : sig);
        jvalue args[2] = { { .i = s->id }, arg };
        (*env)->CallVoidMethodA(env, handler, method, s->is_static ? args + 1 : args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Hands text to the data handler as a Java string. */
static void notify_text(JNIEnv *env, session *s, const char *data, size_t len) {
    (*env)->PushLocalFrame(env, 16);
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) data);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    jvalue text = { .l = (*env)->NewObject(env, string, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8")) };
    call_handler(env, s, "notificationHandler", "(Ljava/lang/String;)V", "(ILjava/lang/String;)V", text);
    (*env)->PopLocalFrame(env, NULL);
}

static void say(JNIEnv *env, session *s, const char *text) {
    notify_text(env, s, text, strlen(text));
}

/* Tells the data handler that the connection is up (1) or down (0). */
static void notify_status(JNIEnv *env, session *s, int up) {
    (*env)->PushLocalFrame(env, 16);
    call_handler(env, s, "notificationConnectionStatus", "(I)V", "(II)V", (jvalue) { .i = up });
    (*env)->PopLocalFrame(env, NULL);
}

/* The pty size; 0 stands for 80x24. */
static void set_size(session *s, int width, int height) {
    s->width = width > 0 ? width : 80;
    s->height = height > 0 ? height : 24;
}

static session *open_session(JNIEnv *env, jobject target, int is_static, int id, jstring jhost, int port,
                             long timeout, int width, int height) {
    pthread_mutexattr_t attr;
    session *s = calloc(1, sizeof(session));
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    int no = 0;
    char text[1024];

    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&s->lock, &attr);
    s->target = (*env)->NewGlobalRef(env, target);
    s->is_static = is_static;
    s->id = id;
    set_size(s, width, height);
    s->ssh = ssh_new();
    ssh_options_set(s->ssh, SSH_OPTIONS_HOST, host);
    ssh_options_set(s->ssh, SSH_OPTIONS_PORT, &port);
    ssh_options_set(s->ssh, SSH_OPTIONS_TIMEOUT, &timeout);
    ssh_options_set(s->ssh, SSH_OPTIONS_PROCESS_CONFIG, &no);
    if (ssh_connect(s->ssh) != SSH_OK) {
        snprintf(text, sizeof text, "Connection to %s port %d failed: %s\r\n", host, port, ssh_get_error(s->ssh));
        say(env, s, text);
        notify_status(env, s, 0);
        (*env)->ReleaseStringUTFChars(env, jhost, host);
        ssh_free(s->ssh);
        (*env)->DeleteGlobalRef(env, s->target);
        free(s);
        return NULL;
    }
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    notify_status(env, s, 1);
    s->state = LOGIN;
    say(env, s, "login as: ");
    return s;
}

/* Ends the connection; the pump then reports it down. Called with the lock held. */
static void close_session(session *s) {
    if (s->channel) {
        ssh_channel_close(s->channel);
        ssh_channel_free(s->channel);
        s->channel = NULL;
    }
    if (s->state != CLOSED)
        ssh_disconnect(s->ssh);
    s->state = CLOSED;
}

static void free_session(JNIEnv *env, session *s) {
    ssh_free(s->ssh);
    (*env)->DeleteGlobalRef(env, s->target);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

/* Closes a session and frees it, or has its pump free it when the pump ends. */
static void release_session(JNIEnv *env, session *s) {
    pthread_mutex_lock(&s->lock);
    close_session(s);
    s->release = s->pumping;
    pthread_mutex_unlock(&s->lock);
    if (!s->release)
        free_session(env, s);
}

/* The private key of the key file, which holds it followed by its public-key line. */
static ssh_key load_key(void) {
    char text[16384];
    ssh_key key = NULL;
    FILE *f = key_path[0] ? fopen(key_path, "r") : NULL;
    if (!f)
        return NULL;
    size_t n = fread(text, 1, sizeof text - 1, f);
    fclose(f);
    text[n] = 0;
    char *end = strstr(text, "-----END");
    if (end && (end = strchr(end, '\n')))
        end[1] = 0;
    if (ssh_pki_import_privkey_base64(text, NULL, NULL, NULL, &key) != SSH_OK)
        return NULL;
    return key;
}

static int generate_key(void) {
    ssh_key key;
    char *priv = NULL, *pub = NULL;
    int rc = -1;
    if (!key_path[0] || ssh_pki_generate(SSH_KEYTYPE_RSA, 2048, &key) != SSH_OK)
        return -1;
    if (ssh_pki_export_privkey_base64(key, NULL, NULL, NULL, &priv) == SSH_OK
            && ssh_pki_export_pubkey_base64(key, &pub) == SSH_OK) {
        int fd = open(key_path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
        FILE *f = fd >= 0 ? fdopen(fd, "w") : NULL;
        if (f) {
            fprintf(f, "%s%sssh-rsa %s\n", priv, priv[strlen(priv) - 1] == '\n' ? "" : "\n", pub);
            rc = fclose(f);
        }
    }
    ssh_string_free_char(priv);
    ssh_string_free_char(pub);
    ssh_key_free(key);
    return rc;
}

/* Opens the shell after a login. Called with the lock held. */
static void start_shell(JNIEnv *env, session *s) {
    s->channel = ssh_channel_new(s->ssh);
    if (s->channel && ssh_channel_open_session(s->channel) == SSH_OK
            && ssh_channel_request_pty_size(s->channel, "dumb", s->width, s->height) == SSH_OK
            && ssh_channel_request_shell(s->channel) == SSH_OK) {
        s->state = SHELL;
        return;
    }
    say(env, s, "No shell: ");
    say(env, s, ssh_get_error(s->ssh));
    say(env, s, "\r\n");
    close_session(s);
}

static int send_text(JNIEnv *env, session *s, jstring jtext) {
    if (!s)
        return -1;
    const char *text = (*env)->GetStringUTFChars(env, jtext, NULL);
    int rc = 0;
    pthread_mutex_lock(&s->lock);
    if (s->state == LOGIN) {
        snprintf(s->user, sizeof s->user, "%s", text);
        say(env, s, text);
        say(env, s, "\r\n");
        ssh_key key = load_key();
        if (key && ssh_userauth_publickey(s->ssh, s->user, key) == SSH_AUTH_SUCCESS) {
            start_shell(env, s);
        } else {
            s->state = PASSWORD;
            say(env, s, "password: ");
        }
        ssh_key_free(key);
    } else if (s->state == PASSWORD) {
        say(env, s, "\r\n");
        if (ssh_userauth_password(s->ssh, s->user, text) == SSH_AUTH_SUCCESS) {
            start_shell(env, s);
        } else {
            say(env, s, "Access denied\r\npassword: ");
        }
    } else if (s->state == SHELL) {
        rc = ssh_channel_write(s->channel, text, strlen(text));
        if (rc >= 0)
            rc = ssh_channel_write(s->channel, "\r", 1);
    }
    pthread_mutex_unlock(&s->lock);
    (*env)->ReleaseStringUTFChars(env, jtext, text);
    return rc < 0 ? -1 : 0;
}

static int write_raw(session *s, const char *data, size_t len) {
    int rc = -1;
    if (!s)
        return rc;
    pthread_mutex_lock(&s->lock);
    if (s->state == SHELL)
        rc = ssh_channel_write(s->channel, data, len);
    pthread_mutex_unlock(&s->lock);
    return rc < 0 ? -1 : 0;
}

/* 0 key file path, or generate the key there; 1 logout; 2 Ctrl-C; 3 up; 4 down; 5 erase the
 * pending line (Ctrl-U); 6 type the text; 7 Ctrl-D. */
static int internal_cmd(JNIEnv *env, session *s, int cmd, jstring jparam) {
    const char *param = jparam ? (*env)->GetStringUTFChars(env, jparam, NULL) : NULL;
    int rc = 0;
    switch (cmd) {
    case 0:
        if (param && !strcmp(param, GENERATE))
            rc = generate_key();
        else
            snprintf(key_path, sizeof key_path, "%s", param ? param : "");
        break;
    case 1:
        if (s) {
            pthread_mutex_lock(&s->lock);
            close_session(s);
            pthread_mutex_unlock(&s->lock);
        }
        break;
    case 2: rc = write_raw(s, "\003", 1); break;
    case 3: rc = write_raw(s, "\033[A", 3); break;
    case 4: rc = write_raw(s, "\033[B", 3); break;
    case 5: rc = write_raw(s, "\025", 1); break;
    case 6: rc = param ? write_raw(s, param, strlen(param)) : -1; break;
    case 7: rc = write_raw(s, "\004", 1); break;
    default: rc = -1;
    }
    if (param)
        (*env)->ReleaseStringUTFChars(env, jparam, param);
    return rc;
}

/* Length of the part of buf that ends on a whole UTF-8 character. */
static size_t whole_utf8(const char *buf, size_t n) {
    size_t i = n;
    while (i > 0 && n - i < 3 && ((unsigned char) buf[i - 1] & 0xC0) == 0x80)
        i--;
    if (i == 0 || (unsigned char) buf[i - 1] < 0xC0)
        return n;
    unsigned char lead = buf[i - 1];
    size_t need = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : 2;
    return n - (i - 1) < need ? i - 1 : n;
}

/* Hands the output to the data handler until the session ends, then reports it down. */
static void pump(JNIEnv *env, session *s) {
    char buf[8192];
    size_t kept = 0;
    pthread_mutex_lock(&s->lock);
    s->pumping = 1;
    pthread_mutex_unlock(&s->lock);
    for (;;) {
        int n = 0, ended = 0, shell;
        pthread_mutex_lock(&s->lock);
        shell = s->state == SHELL;
        if (s->state == CLOSED) {
            ended = 1;
        } else if (shell) {
            n = ssh_channel_read_nonblocking(s->channel, buf + kept, sizeof buf - kept, 0);
            if (n < 0 || (n == 0 && (ssh_channel_is_eof(s->channel) || ssh_channel_is_closed(s->channel))))
                ended = 1;
        } else if (!ssh_is_connected(s->ssh)) {
            ended = 1;
        }
        if (ended)
            close_session(s);
        socket_t fd = s->state == SHELL ? ssh_get_fd(s->ssh) : -1;
        pthread_mutex_unlock(&s->lock);
        if (ended)
            break;
        if (n > 0) {
            size_t total = kept + n, whole = whole_utf8(buf, total);
            notify_text(env, s, buf, whole);
            kept = total - whole;
            memmove(buf, buf + whole, kept);
            continue;
        }
        struct pollfd p = { fd, POLLIN, 0 };
        if (fd >= 0)
            poll(&p, 1, 100);
        else
            usleep(100000);
    }
    notify_status(env, s, 0);
    pthread_mutex_lock(&s->lock);
    s->pumping = 0;
    int release = s->release;
    pthread_mutex_unlock(&s->lock);
    if (release)
        free_session(env, s);
}

/* fentelin.feng.gao.MobileSSHAPIs: the session is the handle; backend and handle are the same. */

JNIEXPORT jlong JNICALL Java_fentelin_feng_gao_MobileSSHAPIs_SSHInit(JNIEnv *env, jobject obj, jlongArray ref,
        jstring host, jint port, jint width, jint height) {
    jlong slots[2];
    (*env)->GetLongArrayRegion(env, ref, 0, 2, slots);
    session *s = open_session(env, obj, 0, (int) slots[0], host, port, 10, width, height);
    slots[0] = (jlong) (intptr_t) s;
    slots[1] = s ? (jlong) (intptr_t) s->ssh : 0;
    (*env)->SetLongArrayRegion(env, ref, 0, 2, slots);
    return (jlong) (intptr_t) s;
}

JNIEXPORT jlong JNICALL Java_fentelin_feng_gao_MobileSSHAPIs_SSHUpdateJniObjectRef(JNIEnv *env, jobject obj,
        jint width, jint height) {
    jfieldID handle = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "m_sshHandle", "J");
    session *s = (session *) (intptr_t) (*env)->GetLongField(env, obj, handle);
    if (!s)
        return 0;
    pthread_mutex_lock(&s->lock);
    (*env)->DeleteGlobalRef(env, s->target);
    s->target = (*env)->NewGlobalRef(env, obj);
    set_size(s, width, height);
    if (s->state == SHELL)
        ssh_channel_change_pty_size(s->channel, s->width, s->height);
    pthread_mutex_unlock(&s->lock);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_fentelin_feng_gao_MobileSSHAPIs_SSHPumpMessage(JNIEnv *env, jobject obj,
        jlong backend, jlong handle) {
    if (handle)
        pump(env, (session *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL Java_fentelin_feng_gao_MobileSSHAPIs_SSHSend(JNIEnv *env, jobject obj,
        jlong backend, jlong handle, jstring text) {
    return send_text(env, (session *) (intptr_t) handle, text);
}

JNIEXPORT jint JNICALL Java_fentelin_feng_gao_MobileSSHAPIs_SSHInternalCmd(JNIEnv *env, jobject obj,
        jlong backend, jlong handle, jint cmd, jstring param) {
    return internal_cmd(env, (session *) (intptr_t) handle, cmd, param);
}

JNIEXPORT void JNICALL Java_fentelin_feng_gao_MobileSSHAPIs_SSHCleanup(JNIEnv *env, jobject obj,
        jint id, jlong backend, jlong handle, jlong config) {
    if (handle)
        release_session(env, (session *) (intptr_t) handle);
}

/* pelbeBex.feng.gao.MobileSSHAPIs: one static session; a new SSHInit replaces it. */

JNIEXPORT jint JNICALL Java_pelbeBex_feng_gao_MobileSSHAPIs_SSHInit(JNIEnv *env, jclass cls, jstring host,
        jint port, jint timeOut, jint connStatus) {
    if (static_session)
        release_session(env, static_session);
    static_session = open_session(env, cls, 1, 0, host, port, timeOut > 0 ? timeOut : 10, 0, 0);
    return static_session ? 0 : -1;
}

JNIEXPORT void JNICALL Java_pelbeBex_feng_gao_MobileSSHAPIs_SSHPumpMessage(JNIEnv *env, jclass cls) {
    if (static_session)
        pump(env, static_session);
}

JNIEXPORT jint JNICALL Java_pelbeBex_feng_gao_MobileSSHAPIs_SSHSend(JNIEnv *env, jclass cls, jstring text) {
    return send_text(env, static_session, text);
}

JNIEXPORT jint JNICALL Java_pelbeBex_feng_gao_MobileSSHAPIs_SSHInternalCmd(JNIEnv *env, jclass cls, jint cmd,
        jstring param) {
    return internal_cmd(env, static_session, cmd, param);
}
