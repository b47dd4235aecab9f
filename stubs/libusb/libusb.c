/*
 * Stand-in for libusb-1.0 and the USB thermal camera behind it, for the host build: only the calls
 * that usb-jni.c makes. The file descriptor handed to libusb_wrap_sys_device is a file of whole raw
 * 320x240 8-bit frames; a file shorter than one frame is a camera that is not there. Control
 * requests are accepted. Each bulk OUT request queues the file's next frame (looping at its end),
 * and bulk IN returns it as 512-byte FTDI packets, 2 status bytes and 510 data bytes each, paced
 * to 25 frames a second.
 */
#include <libusb.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FRAME_SIZE (320 * 240)
#define PACKET_SIZE 512
#define STATUS_BYTES 2
#define FRAME_NS 40000000L

struct libusb_context {
    int unused;
};

struct libusb_device_handle {
    int fd;
    long frames;                /* whole frames in the file */
    long next;                  /* the frame that the next request queues */
    int queued;                 /* bytes of the queued frame not yet read */
    struct timespec last;       /* when the previous frame began to go out */
    unsigned char frame[FRAME_SIZE];
};

int libusb_set_option(libusb_context *ctx, enum libusb_option option, ...)
{
    return LIBUSB_SUCCESS;
}

int libusb_init(libusb_context **ctx)
{
    *ctx = calloc(1, sizeof **ctx);
    return *ctx != NULL ? LIBUSB_SUCCESS : LIBUSB_ERROR_NO_MEM;
}

void libusb_exit(libusb_context *ctx)
{
    free(ctx);
}

int libusb_wrap_sys_device(libusb_context *ctx, intptr_t sys_dev, libusb_device_handle **dev_handle)
{
    struct stat st;
    if (fstat((int) sys_dev, &st) != 0 || st.st_size < FRAME_SIZE)
        return LIBUSB_ERROR_NO_DEVICE;
    libusb_device_handle *handle = calloc(1, sizeof *handle);
    if (handle == NULL)
        return LIBUSB_ERROR_NO_MEM;
    handle->fd = (int) sys_dev;
    handle->frames = st.st_size / FRAME_SIZE;
    clock_gettime(CLOCK_MONOTONIC, &handle->last);
    *dev_handle = handle;
    return LIBUSB_SUCCESS;
}

void libusb_close(libusb_device_handle *dev_handle)
{
    free(dev_handle);
}

int libusb_claim_interface(libusb_device_handle *dev_handle, int interface_number)
{
    return interface_number == 0 ? LIBUSB_SUCCESS : LIBUSB_ERROR_NOT_FOUND;
}

int libusb_release_interface(libusb_device_handle *dev_handle, int interface_number)
{
    return LIBUSB_SUCCESS;
}

int libusb_control_transfer(libusb_device_handle *dev_handle, uint8_t request_type,
        uint8_t bRequest, uint16_t wValue, uint16_t wIndex, unsigned char *data, uint16_t wLength,
        unsigned int timeout)
{
    return wLength;
}

/* Waits until one frame time has passed since the previous frame began to go out. */
static void pace(struct timespec *last)
{
    struct timespec due = *last;
    due.tv_nsec += FRAME_NS;
    if (due.tv_nsec >= 1000000000L) {
        due.tv_sec++;
        due.tv_nsec -= 1000000000L;
    }
    clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &due, NULL);
    clock_gettime(CLOCK_MONOTONIC, last);
}

int libusb_bulk_transfer(libusb_device_handle *h, unsigned char endpoint, unsigned char *data,
        int length, int *transferred, unsigned int timeout)
{
    *transferred = 0;
    if (!(endpoint & LIBUSB_ENDPOINT_IN)) {
        off_t at = (off_t) (h->next++ % h->frames) * FRAME_SIZE;
        if (pread(h->fd, h->frame, FRAME_SIZE, at) != FRAME_SIZE)
            return LIBUSB_ERROR_IO;
        h->queued = FRAME_SIZE;
        *transferred = length;
        return LIBUSB_SUCCESS;
    }
    if (h->queued == 0) {
        usleep(timeout * 1000);
        return LIBUSB_ERROR_TIMEOUT;
    }
    if (h->queued == FRAME_SIZE)
        pace(&h->last);
    while (length - *transferred > STATUS_BYTES && h->queued > 0) {
        unsigned char *packet = data + *transferred;
        int n = length - *transferred - STATUS_BYTES;
        if (n > PACKET_SIZE - STATUS_BYTES)
            n = PACKET_SIZE - STATUS_BYTES;
        if (n > h->queued)
            n = h->queued;
        packet[0] = 0x01;       /* modem status */
        packet[1] = 0x60;       /* line status: transmitter empty */
        memcpy(packet + STATUS_BYTES, h->frame + FRAME_SIZE - h->queued, n);
        h->queued -= n;
        *transferred += STATUS_BYTES + n;
    }
    return LIBUSB_SUCCESS;
}
