/*
 * Stand-in for the phone's hardware video encoder (a Robolectric shadow of MediaCodec). Its input
 * surface draws into a bitmap of the configured size, and each unlockCanvasAndPost turns that
 * bitmap into one JPEG sample. dequeueOutputBuffer gives INFO_OUTPUT_FORMAT_CHANGED first, then the
 * samples, then, after signalEndOfInputStream, an empty END_OF_STREAM buffer. Robolectric's own
 * MediaMuxer writes the samples to the file.
 */
package com.example.usbstream.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Keeps encoder state per codec: samples queue up as the surface posts frames, and one output slot
 * holds the buffer handed out until it is released.
 */
@Implements(MediaCodec.class)
public class Encoder {
    private final Queue<byte[]> samples = new ArrayDeque<>();
    private final ByteBuffer[] output = new ByteBuffer[1];
    private MediaFormat format;
    private boolean formatGiven;
    private boolean endOfStream;

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.format = format;
    }

    @Implementation
    protected Surface createInputSurface() {
        Bitmap frame = Bitmap.createBitmap(format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888);
        return new Surface() {
            @Override
            public Canvas lockCanvas(Rect inOutDirty) {
                return new Canvas(frame);
            }

            @Override
            public Canvas lockHardwareCanvas() {
                return new Canvas(frame);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                samples.add(jpeg.toByteArray());
            }
        };
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void signalEndOfInputStream() {
        endOfStream = true;
    }

    @Implementation
    protected ByteBuffer[] getOutputBuffers() {
        return output;
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        return format;
    }

    /**
     * timeoutUs is ignored and the call returns at once, unlike MediaCodec, which may wait up to
     * the timeout.
     */
    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!formatGiven) {
            formatGiven = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        byte[] sample = samples.poll();
        if (sample == null && !endOfStream) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        int flags = sample == null ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
        output[0] = ByteBuffer.wrap(sample == null ? new byte[0] : sample);
        info.set(0, output[0].capacity(), System.nanoTime() / 1000, flags);
        return 0;
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        output[index] = null;
    }

    @Implementation
    protected void stop() {
    }

    @Implementation
    protected void release() {
    }
}
