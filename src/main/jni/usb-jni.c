/*
 * usb-jni: the natives of VpJni and GrayToColor. VpJni reads the camera's grey frames over USB,
 * GrayToColor colours them through a 256-entry palette.
 */
#include <jni.h>
#include <libusb.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>

#define FRAME_WIDTH 320
#define FRAME_HEIGHT 240
#define FRAME_SIZE (FRAME_WIDTH * FRAME_HEIGHT)

#define EP_IN 0x81
#define EP_OUT 0x02
#define PACKET_SIZE 512
#define STATUS_BYTES 2          /* FTDI modem status at the head of every packet: not image data */
#define FTDI_VENDOR_OUT 0x40
#define FTDI_RESET 0
#define FTDI_SET_LATENCY_TIMER 9
#define FTDI_INTERFACE_A 1
#define TIMEOUT_MS 1000

static libusb_context *context;
static libusb_device_handle *device;
static unsigned char *frame;
/* Held by every call that uses the device, so jniUsbClose waits for a read in progress. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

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

static void close_device(void)
{
    if (device != NULL) {
        libusb_release_interface(device, 0);
        libusb_close(device);
        device = NULL;
    }
    if (context != NULL) {
        libusb_exit(context);
        context = NULL;
    }
}

/* Opens the camera behind the file descriptor that VpJni.openUSBDevice() gives. 0 on success. */
JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_initUsbDevice(JNIEnv *env, jobject thiz,
        jint latencyTimer)
{
    jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "openUSBDevice", "()I");
    jint fd = (*env)->CallIntMethod(env, thiz, open);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }

    pthread_mutex_lock(&lock);
    /* Android gives no device list: libusb is told to use the descriptor alone. */
    int rc = libusb_set_option(NULL, LIBUSB_OPTION_NO_DEVICE_DISCOVERY);
    if (rc == 0)
        rc = libusb_init(&context);
    if (rc == 0)
        rc = libusb_wrap_sys_device(context, (intptr_t) fd, &device);
    if (rc == 0)
        rc = libusb_claim_interface(device, 0);
    if (rc == 0)
        rc = libusb_control_transfer(device, FTDI_VENDOR_OUT, FTDI_RESET, 0, FTDI_INTERFACE_A,
                NULL, 0, TIMEOUT_MS);
    if (rc == 0)
        rc = libusb_control_transfer(device, FTDI_VENDOR_OUT, FTDI_SET_LATENCY_TIMER, latencyTimer,
                FTDI_INTERFACE_A, NULL, 0, TIMEOUT_MS);
    if (rc != 0)
        close_device();
    pthread_mutex_unlock(&lock);
    return rc;
}

static int send_request(void)
{
    unsigned char request = 1;
    int sent;
    return libusb_bulk_transfer(device, EP_OUT, &request, 1, &sent, TIMEOUT_MS);
}

JNIEXPORT void JNICALL Java_com_example_usbstream_VpJni_setFrameBuffer(JNIEnv *env, jobject thiz,
        jobject buffer, jint o)
{
    frame = (unsigned char *) (*env)->GetDirectBufferAddress(env, buffer) + o;
}

/* Asks for a frame and reads it whole into the frame buffer. 0 on success. */
JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_readUsbDevice(JNIEnv *env, jobject thiz)
{
    unsigned char packets[PACKET_SIZE * 16];
    int got = 0, n;

    pthread_mutex_lock(&lock);
    int rc = device == NULL ? LIBUSB_ERROR_NO_DEVICE : send_request();
    while (rc == 0 && got < FRAME_SIZE) {
        rc = libusb_bulk_transfer(device, EP_IN, packets, sizeof packets, &n, TIMEOUT_MS);
        for (int p = 0; rc == 0 && p < n && got < FRAME_SIZE; p += PACKET_SIZE) {
            int data = (n - p < PACKET_SIZE ? n - p : PACKET_SIZE) - STATUS_BYTES;
            if (data > FRAME_SIZE - got)
                data = FRAME_SIZE - got;
            if (data > 0) {
                memcpy(frame + got, packets + p + STATUS_BYTES, data);
                got += data;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT void JNICALL Java_com_example_usbstream_VpJni_jniUsbClose(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    close_device();
    pthread_mutex_unlock(&lock);
}
