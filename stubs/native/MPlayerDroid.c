/*
 * Stand-in for the native MPlayerDroid library, which can't be had. It decodes nothing: it keeps
 * the player's state, runs a player loop that answers the events of MPlayerController, and feeds
 * silent PCM and empty frames through the same fromjni* callbacks that the real library calls.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define EV_STOP 2
#define EV_PAUSE 3
#define EV_LOAD_PLAY 13
#define EV_EXIT 1000

#define QUEUE_SIZE 64
#define SAMPLE_RATE 44100
#define PCM_BUFFER 4096
#define MAX_QUEUED_BYTES (4 * PCM_BUFFER)
#define TICK_MS 20

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static int events[QUEUE_SIZE];
static int eventHead, eventCount;
static long generation;

static char filename[1024];
static char lastError[128] = "none";
static int playing, paused, visible = 1, glDisabled, sceneChanged, tries;
static int renderWidth, renderHeight;
static long frames, buffers;
static double playStart, playCpuStart, playSeconds, playCpu;

typedef struct {
    JNIEnv *env;
    jclass cls;
    int gl;
    int fresh; /* no file loaded yet in this loop */
} Loop;

static double seconds(clockid_t clock) {
    struct timespec ts;
    clock_gettime(clock, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int callInt(Loop *loop, const char *name, const char *signature, ...) {
    JNIEnv *env = loop->env;
    jmethodID method = (*env)->GetStaticMethodID(env, loop->cls, name, signature);
    jint result = 0;
    va_list args;
    if (method != NULL) {
        va_start(args, signature);
        result = (*env)->CallStaticIntMethodV(env, loop->cls, method, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    return result;
}

static void message(Loop *loop, const char *text) {
    jstring str = (*loop->env)->NewStringUTF(loop->env, text);
    callInt(loop, "fromjniOnMessage", "(Ljava/lang/String;)I", str);
    (*loop->env)->DeleteLocalRef(loop->env, str);
}

static void setState(Loop *loop, int state) {
    callInt(loop, "fromjniSetPlayingState", "(I)I", state);
}

/* Ends the audio and GL environments of the current stream, and says whether one was playing; the
 * state is reported by the caller. */
static int endPlayback(Loop *loop) {
    pthread_mutex_lock(&lock);
    int wasPlaying = playing;
    if (playing) {
        playSeconds = seconds(CLOCK_MONOTONIC) - playStart;
        playCpu = seconds(CLOCK_THREAD_CPUTIME_ID) - playCpuStart;
    }
    playing = 0;
    paused = 0;
    pthread_mutex_unlock(&lock);
    if (wasPlaying) {
        callInt(loop, "fromjniEndAudioEnvironment", "()I");
        if (loop->gl) callInt(loop, "fromjniEndGLEnvironment", "()I");
    }
    loop->gl = 0;
    return wasPlaying;
}

static void loadPlay(Loop *loop) {
    char name[sizeof filename], text[sizeof filename + 32];
    /* Leaving its first state, or the stream it played, the player reports that it stopped. */
    if (endPlayback(loop) || loop->fresh) setState(loop, 0);
    loop->fresh = 0;
    pthread_mutex_lock(&lock);
    strcpy(name, filename);
    tries++;
    pthread_mutex_unlock(&lock);

    snprintf(text, sizeof text, "Connecting to %s", name);
    message(loop, text);
    if (name[0] == '\0') {
        pthread_mutex_lock(&lock);
        strcpy(lastError, "no file name");
        pthread_mutex_unlock(&lock);
        message(loop, "Could not open the stream");
        setState(loop, 0);
        return;
    }
    callInt(loop, "fromjniRequestAudioEnvironment", "(IIII)I", SAMPLE_RATE, 2, 2, PCM_BUFFER);
    loop->gl = callInt(loop, "fromjniRequestGLEnvironment", "()I");

    pthread_mutex_lock(&lock);
    if (loop->gl) glDisabled = 0;
    strcpy(lastError, "none");
    playing = 1;
    paused = 0;
    frames = 0;
    buffers = 0;
    playCpu = 0;
    playStart = seconds(CLOCK_MONOTONIC);
    playCpuStart = seconds(CLOCK_THREAD_CPUTIME_ID);
    pthread_mutex_unlock(&lock);

    snprintf(text, sizeof text, "Playing %s", name);
    message(loop, text);
    setState(loop, 1);
}

static void togglePause(Loop *loop) {
    pthread_mutex_lock(&lock);
    int wasPlaying = playing;
    if (playing) paused = !paused;
    int nowPaused = paused;
    pthread_mutex_unlock(&lock);
    if (!wasPlaying) return;
    callInt(loop, "fromjniPauseAudioEnvironment", "(I)I", nowPaused);
    setState(loop, nowPaused ? 2 : 1);
}

/* One tick of playback: silent PCM while the audio queue is short, and a frame when GL is granted. */
static void feed(Loop *loop) {
    static jbyte silence[PCM_BUFFER];
    JNIEnv *env = loop->env;
    if (callInt(loop, "fromjniGetAudioDelay", "()I") < MAX_QUEUED_BYTES) {
        jbyteArray pcm = (*env)->NewByteArray(env, PCM_BUFFER);
        (*env)->SetByteArrayRegion(env, pcm, 0, PCM_BUFFER, silence);
        callInt(loop, "fromjniNewBufferAvailable", "([B)I", pcm);
        (*env)->DeleteLocalRef(env, pcm);
        pthread_mutex_lock(&lock);
        buffers++;
        pthread_mutex_unlock(&lock);
    }
    pthread_mutex_lock(&lock);
    playCpu = seconds(CLOCK_THREAD_CPUTIME_ID) - playCpuStart;
    int present = loop->gl && !glDisabled && visible;
    int resized = sceneChanged;
    sceneChanged = 0;
    pthread_mutex_unlock(&lock);
    if (resized) {
        int width = callInt(loop, "fromjniGetRenderBufferWidth", "()I");
        int height = callInt(loop, "fromjniGetRenderBufferHeight", "()I");
        pthread_mutex_lock(&lock);
        renderWidth = width;
        renderHeight = height;
        pthread_mutex_unlock(&lock);
    }
    if (present && callInt(loop, "fromjniNewFrameAvailable", "()I")) {
        pthread_mutex_lock(&lock);
        frames++;
        pthread_mutex_unlock(&lock);
    }
}

JNIEXPORT void JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniCallMPlayerMain(
        JNIEnv *env, jobject thiz, jobjectArray params) {
    Loop loop = { env, (*env)->GetObjectClass(env, thiz), 0, 1 };
    pthread_mutex_lock(&lock);
    long mine = ++generation;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);

    for (;;) {
        int event = -1;
        pthread_mutex_lock(&lock);
        if (eventCount == 0 && generation == mine) {
            if (playing && !paused) {
                struct timespec until;
                clock_gettime(CLOCK_REALTIME, &until);
                until.tv_nsec += TICK_MS * 1000000L;
                if (until.tv_nsec >= 1000000000L) {
                    until.tv_sec++;
                    until.tv_nsec -= 1000000000L;
                }
                pthread_cond_timedwait(&wake, &lock, &until);
            } else {
                pthread_cond_wait(&wake, &lock);
            }
        }
        if (generation != mine) {
            /* A later main call took the player over. */
            pthread_mutex_unlock(&lock);
            return;
        }
        if (eventCount > 0) {
            event = events[eventHead];
            eventHead = (eventHead + 1) % QUEUE_SIZE;
            eventCount--;
        }
        int running = playing && !paused;
        pthread_mutex_unlock(&lock);

        switch (event) {
            case EV_LOAD_PLAY:
                loadPlay(&loop);
                break;
            case EV_PAUSE:
                togglePause(&loop);
                break;
            case EV_STOP:
                endPlayback(&loop);
                setState(&loop, 0);
                break;
            case EV_EXIT:
                endPlayback(&loop);
                return;
            default:
                if (running) feed(&loop);
        }
    }
}

JNIEXPORT jint JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniGuiSetEvent(
        JNIEnv *env, jobject thiz, jint event) {
    int queued = 0;
    pthread_mutex_lock(&lock);
    if (eventCount < QUEUE_SIZE) {
        events[(eventHead + eventCount) % QUEUE_SIZE] = event;
        eventCount++;
        queued = 1;
    }
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
    return queued ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniMplSetFilename(
        JNIEnv *env, jobject thiz, jstring name) {
    const char *chars = name != NULL ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    pthread_mutex_lock(&lock);
    if (chars == NULL || strcmp(chars, filename) != 0) tries = 0;
    snprintf(filename, sizeof filename, "%s", chars != NULL ? chars : "");
    pthread_mutex_unlock(&lock);
    if (chars != NULL) (*env)->ReleaseStringUTFChars(env, name, chars);
}

JNIEXPORT jint JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniIsPlaying(
        JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    int answer = playing;
    pthread_mutex_unlock(&lock);
    return answer;
}

JNIEXPORT jint JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniGuiIsVisible(
        JNIEnv *env, jobject thiz, jint isit) {
    pthread_mutex_lock(&lock);
    visible = isit;
    pthread_mutex_unlock(&lock);
    return isit;
}

JNIEXPORT void JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniGlIsDisabled(
        JNIEnv *env, jobject thiz, jint isit) {
    pthread_mutex_lock(&lock);
    glDisabled = isit;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniSceneChanged(
        JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    sceneChanged = 1;
    pthread_mutex_unlock(&lock);
}

/* '=' and '&' are written as CHANNEQUALTO and CHANNERRPARAM, which the frontend turns back. */
JNIEXPORT jstring JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniGetErrorReport(
        JNIEnv *env, jobject thiz) {
    char report[sizeof filename + 256];
    pthread_mutex_lock(&lock);
    snprintf(report, sizeof report,
             "fileCHANNEQUALTO%sCHANNERRPARAMerrorCHANNEQUALTO%sCHANNERRPARAMtriesCHANNEQUALTO%d",
             filename, lastError, tries);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, report);
}

JNIEXPORT jstring JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniGetPlaybackReport(
        JNIEnv *env, jobject thiz) {
    char report[256];
    pthread_mutex_lock(&lock);
    double wall = playing ? seconds(CLOCK_MONOTONIC) - playStart : playSeconds;
    int cpuPercent = wall > 0 ? (int) (100 * playCpu / wall) : 0;
    int rfps = wall > 0 ? (int) (frames / wall) : 0;
    snprintf(report, sizeof report, "seconds=%d&buffers=%ld&frames=%ld&size=%dx%d&cpu=%d&rfps=%d",
             (int) wall, buffers, frames, renderWidth, renderHeight, cpuPercent, rfps);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, report);
}
