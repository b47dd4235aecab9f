package com.example.usbstream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes preview bitmaps to H.264 in an MP4 file under DCIM. Frames enter through the encoder's
 * input surface, and the encoded output is drained into MediaMuxer.
 */
public class VideoRecorder {
    private static final String TAG = "Video Recorder";
    private static final int FRAME_RATE = 25;               // 25fps
    private static final int IFRAME_INTERVAL = 10;          // 10 seconds between I-frames

    private boolean valid = true;

    private MediaCodec mEncoder;
    private CodecInputSurface mInputSurface;
    private MediaMuxer mMuxer;

    private MediaCodec.BufferInfo mBufferInfo;
    private int mTrackIndex;
    private boolean mMuxerStarted;
    private int mWidth = -1;
    private int mHeight = -1;
    private int mBitRate = -1;
    private File OUTPUT_DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/blazespark");
    private Rect beforeScale;
    private Rect afterScale;
    private boolean mLegacySupport = false;

    /**
     * Configures encoder
     * @param width Source frame width.
     * @param height Source frame height.
     * @param outputWidth Recording frame width.
     * @param outputHeight Recording frame height.
     * @param bitRate Recording bit rate.
     * @param legacySupport whether to draw through a software canvas instead of a hardware canvas.
     */
    public  VideoRecorder(int width, int height, int outputWidth, int outputHeight, int bitRate, boolean legacySupport) {
        // mkdir creates only the last directory level. If the directory still doesn't exist, the
        // check below disables recording for the lifetime of this object.
        if (!OUTPUT_DIR.exists()) {
            OUTPUT_DIR.mkdir();
        }

        if (!OUTPUT_DIR.isDirectory()) {
            valid = false;
            Log.e(TAG, "Output directory is not valid. No recording will be made.");
        }

        // These map the full source frame onto the output size, so each preview is scaled when
        // drawn into the encoder surface.
        beforeScale = new Rect(0, 0, width, height);
        afterScale = new Rect(0, 0, outputWidth, outputHeight);

        mWidth = outputWidth;
        mHeight = outputHeight;
        mBitRate = bitRate;
        mLegacySupport = legacySupport;
    }

    public void startRecord() {
        if (valid) {
            try {
                prepareEncoder();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Drains pending output before submitting the next frame, so encoded data does not pile up
     * inside the codec.
     */
    public void recordImage(int index) {
        if (mEncoder != null) {
            drainEncoder(false);
            mInputSurface.updateSurface(MediaUi.showPreview[index]);
        }
    }

    public void stopRecord() {
        if (mEncoder != null) {
            // With endOfStream set, draining waits for the end-of-stream buffer, so every sample
            // is written before the muxer stops.
            drainEncoder(true);
            releaseEncoder();
        }
    }

    private void prepareEncoder() throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // MediaCodec requires createInputSurface after configure and before start.
        mInputSurface = new CodecInputSurface(mEncoder.createInputSurface(), mLegacySupport);

        mEncoder.start();
        // The millisecond timestamp gives each recording its own file name.
        String outputPath = new File(OUTPUT_DIR, "Blaze_Spark_" + System.currentTimeMillis() + ".mp4").toString();
        try {
            mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }

        // The track index is unknown until the encoder reports its output format. The muxer is
        // started at that point.
        mTrackIndex = -1;
        mMuxerStarted = false;
    }

    private void releaseEncoder() {
        if (mEncoder != null) {
            // The encoder is stopped before its input surface is released, and the muxer is
            // stopped last.
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mMuxer != null) {
            mMuxer.stop();
            mMuxer.release();
            mMuxer = null;
        }
    }

    /**
     * Extracts all pending data from the encoder.
     * <p>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
     * Calling this with endOfStream set should be done once, right before stopping the muxer.
     */
    private void drainEncoder(boolean endOfStream) {

        // Each dequeue waits up to 10 ms. Without end of stream, one timeout ends the drain; with
        // it, the loop keeps waiting until the EOS flag arrives.
        final int TIMEOUT_USEC = 10000;

        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + newFormat);

                // now that we have the output format, start the muxer
                mTrackIndex = mMuxer.addTrack(newFormat);
                // MediaMuxer needs every track added before start. This file has a single video
                // track.
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(mBufferInfo.offset);
                    // position and limit restrict the write to exactly this sample.
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                }

                // Every dequeued buffer is returned, including empty ones. Otherwise the codec
                // runs out of output buffers.
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Holds state associated with a Surface used for MediaCodec encoder input.
     * <p>
     * update the surface with recorded image data by getting to a Canvas object.
     */
    private class CodecInputSurface {
        private Surface mSurface;
        private boolean mLegacySupport = false;
        private Canvas canvas = null;

        /**
         * Creates a CodecInputSurface from a Surface.
         */
        public CodecInputSurface(Surface surface, boolean legacySupport) {
            if (surface == null) {
                throw new NullPointerException();
            }
            mSurface = surface;
            mLegacySupport = legacySupport;
        }

        /**
         * Draws a bitmap onto the Surface.
         */
        private void updateSurface(Bitmap preview) {
            // lockHardwareCanvas exists only from API 23, so older releases and legacy mode use a
            // software canvas.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mLegacySupport) {
                canvas = mSurface.lockCanvas(null);
            } else {
                canvas = mSurface.lockHardwareCanvas();
            }
            canvas.drawBitmap(preview, beforeScale, afterScale, null);
            // Posting the canvas submits the frame to the encoder.
            mSurface.unlockCanvasAndPost(canvas);
        }

        /**
         * Releases the Surface that was passed to our constructor.
         */
        public void release() {
            mSurface.release();
            mSurface = null;
        }
    }

}
