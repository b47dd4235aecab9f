/*
 * usb-jni: the natives of VpJni and GrayToColor. VpJni reads the camera's grey frames over USB,
 * GrayToColor colours them through a 256-entry palette.
 */
#include <jni.h>

#define FRAME_WIDTH 320
#define FRAME_HEIGHT 240
#define FRAME_SIZE (FRAME_WIDTH * FRAME_HEIGHT)

/* Palette stops: grey value, then R, G, B. Values between two stops are interpolated linearly. */
static const int stops[][4] = {
    {0, 0, 0, 0}, {64, 64, 0, 128}, {128, 224, 32, 0}, {192, 255, 160, 0}, {255, 255, 255, 255}
};
static unsigned char palette[256][3];

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    for (int s = 0; s < 4; s++) {
        const int *a = stops[s], *b = stops[s + 1];
        for (int v = a[0]; v <= b[0]; v++)
            for (int c = 1; c <= 3; c++)
                palette[v][c - 1] = a[c] + (b[c] - a[c]) * (v - a[0]) / (b[0] - a[0]);
    }
    return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_getFrameWidth(JNIEnv *env, jobject thiz)
{
    return FRAME_WIDTH;
}

JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_getFrameHeight(JNIEnv *env, jobject thiz)
{
    return FRAME_HEIGHT;
}

JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_getFrameSize(JNIEnv *env, jobject thiz)
{
    return FRAME_SIZE;
}

/* Colours pixels start..start+size-1 of gray into color as R, G, B, 255 (ARGB_8888 in memory). */
JNIEXPORT void JNICALL Java_com_example_usbstream_GrayToColor_convert(JNIEnv *env, jobject thiz,
        jobject gray, jint gOffset, jobject color, jint cOffset, jint size, jint start)
{
    const unsigned char *g = (unsigned char *) (*env)->GetDirectBufferAddress(env, gray) + gOffset;
    unsigned char *c = (unsigned char *) (*env)->GetDirectBufferAddress(env, color) + cOffset;

    for (int i = start; i < start + size; i++) {
        const unsigned char *p = palette[g[i]];
        unsigned char *out = c + 4 * i;
        out[0] = p[0];
        out[1] = p[1];
        out[2] = p[2];
        out[3] = 255;
    }
}
