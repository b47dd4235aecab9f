/*
 * Drives MediaUi end to end under Robolectric, with the host shadows providing the display, the
 * USB camera and the video encoder. Each test launches the activity through AndroidHost, which
 * grants storage permission, or builds it directly, and plugs a camera file with Usb. It then
 * serves the main looper so that messages posted by the app's worker threads get handled. Results
 * are read back from the Screen bitmap, MediaUi's static buffers, private fields reached by
 * reflection, toasts and the files under DCIM. The camera file is one 320x240 grey frame, 64 on
 * the left half and 192 on the right, so the expected colours are the palette's values at those
 * two greys.
 */
package com.example.usbstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ImageView;

import com.example.usbstream.host.AndroidHost;
import com.example.usbstream.host.Screen;
import com.example.usbstream.host.Usb;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaUiTest {
    /**
     * The colour the screen shows before any frame and again after unplug; the tests compare whole
     * ARGB ints, so the 255 alpha that Color.rgb adds is part of the match.
     */
    private static final int BACKGROUND = Color.rgb(30, 144, 255);
    /**
     * Expected RGB bytes for the cold half (grey 64) of the camera frame; shown() turns them into
     * the int the display reports.
     */
    private static final int[] PURPLE = {64, 0, 128};   // palette at 64
    private static final int[] ORANGE = {255, 160, 0};  // palette at 192

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each test that runs an activity, so close() can tear it down; a test that destroys
     * the activity itself sets it back to null to skip a second destroy.
     */
    private ActivityController<MediaUi> app;

    @After
    public void close() {
        if (app != null) {
            app.pause().stop().destroy();
        }
    }

    @Test
    public void launchFillsTheBackgroundAndStartsStreaming() {
        app = AndroidHost.launch();

        assertEquals(BACKGROUND, Screen.get().getPixel(5, 5));
        assertEquals(R.drawable.camera_on, shownDrawable(recordButton()));
        assertNotNull(ReflectionHelpers.getField(app.get(), "vp"));
        // Four bytes per pixel of a 320x240 frame: 320 * 240 * 4 = 307200, the layout that
        // assertRgb indexes as 4 * pixel + channel.
        assertEquals(320 * 240 * 4, MediaUi.pixels[0].capacity());
        assertEquals(320, MediaUi.showPreview[0].getWidth());
        assertEquals(240, MediaUi.showPreview[0].getHeight());
    }

    @Test
    public void deniedStoragePermissionNeverStartsStreaming() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        MediaUi activity = Robolectric.buildActivity(MediaUi.class).setup().get();
        assertEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The activity has asked for storage on setup; denying it in the result callback must
        // leave vp unset.
        activity.onRequestPermissionsResult(0, new String[] {storage}, new int[] {PackageManager.PERMISSION_DENIED});

        assertNull(ReflectionHelpers.getField(activity, "vp"));
    }

    @Test
    public void converterColoursEveryPixelThroughThePalette() throws InterruptedException {
        app = AndroidHost.launch();
        // The cast keeps the low eight bits, so byte i gets grey i % 256; for example byte 300
        // holds 44.
        ByteBuffer gray = MediaUi.guiBuffer[0];
        for (int i = 0; i < gray.capacity(); i++) {
            gray.put(i, (byte) i);
        }

        app.get().uiHandler.sendEmptyMessage(MediaUi.CONVERT_GRAY2COLOR);
        ByteBuffer color = MediaUi.pixels[0];
        // Conversion runs off the main thread, so this polls until the last byte, the alpha of the
        // last pixel, turns non-zero, for at most 100 rounds of 20 ms, about 2 s.
        for (int wait = 0; wait < 100 && color.get(color.capacity() - 1) == 0; wait++) {
            AndroidHost.serve(20);
        }

        // pixel i holds grey value i % 256: black, the stops, a value between two, white
        assertRgb(color, 0, 0, 0, 0);
        // Grey 32 is halfway from black to the stop at 64, which is (64, 0, 128), so each channel
        // is halved to 32, 0, 64.
        assertRgb(color, 32, 32, 0, 64);
        assertRgb(color, 64, PURPLE);
        assertRgb(color, 128, 224, 32, 0);
        assertRgb(color, 192, ORANGE);
        assertRgb(color, 255, 255, 255, 255);
        // the three fragments together cover every pixel of the frame
        for (int i = 0; i < 320 * 240; i++) {
            assertEquals("alpha of pixel " + i, (byte) 255, color.get(4 * i + 3));
        }
    }

    @Test
    public void pluggedCameraFramesReachTheScreenColouredAndScaled() throws Exception {
        stream();

        // the whole frame, cold left half and hot right half: no packet's status bytes in it
        ByteBuffer color = MediaUi.pixels[0];
        for (int i = 0; i < 320 * 240; i++) {
            // i % 320 is the column: columns 0 to 159 must be PURPLE and 160 to 319 ORANGE. For
            // example, pixel 479 is row 1, column 159, so it is PURPLE.
            assertRgb(color, i, i % 320 < 160 ? PURPLE : ORANGE);
        }
        Bitmap screen = Screen.get();
        // A quarter of the screen width lies in the frame's left half and three quarters in its
        // right; sampling near the bottom (height - 2) and the top (1) checks that the scaled
        // frame reaches both edges.
        assertEquals(shown(PURPLE), screen.getPixel(screen.getWidth() / 4, screen.getHeight() - 2));
        assertEquals(shown(ORANGE), screen.getPixel(screen.getWidth() * 3 / 4, 1));
    }

    @Test
    public void unplugFinishesTheRecordingStopsReaderAndConverterAndClearsTheScreen() throws Exception {
        stream();
        // Taken before unplug so they can still be checked afterwards.
        Thread reader = ReflectionHelpers.getField(app.get(), "thVP");
        Thread converter = ReflectionHelpers.getField(app.get(), "thGC");
        VideoRecorder recorder = ReflectionHelpers.getField(app.get(), "vr");
        recordButton().performClick();
        // Gives frames 200 ms to reach the recorder before the camera goes away.
        AndroidHost.serve(200);

        Usb.unplug();
        AndroidHost.serve(300);

        // A null mMuxer is how the test sees that the recording was finished.
        assertNull(ReflectionHelpers.getField(recorder, "mMuxer"));
        assertEquals(R.drawable.camera_on, shownDrawable(recordButton()));
        // join waits at most 2 s for each thread; isAlive then tells whether the thread really
        // ended.
        reader.join(2000);
        converter.join(2000);
        assertFalse(reader.isAlive());
        assertFalse(converter.isAlive());
        // This spot showed PURPLE while streaming, so BACKGROUND here means the screen was
        // cleared.
        assertEquals(BACKGROUND, Screen.get().getPixel(Screen.get().getWidth() / 4, 5));
    }

    @Test
    public void plugWhileRunningRecreatesTheActivityAndStreams() throws Exception {
        app = AndroidHost.launch();
        MediaUi first = app.get();

        Usb.plug(camera(320 * 240));
        AndroidHost.serve(500);

        // A plug while running must leave the controller holding a new MediaUi instance.
        assertNotSame(first, app.get());
        assertEquals(shown(PURPLE), Screen.get().getPixel(5, 5));
    }

    @Test
    public void cameraThatCannotBeOpenedShowsUsbInitError() throws Exception {
        // A file one byte shorter than a 320x240 frame; with it plugged before launch, MediaUi
        // must show the USB init error toast.
        Usb.plug(camera(320 * 240 - 1));
        app = AndroidHost.launch();
        AndroidHost.serve(300);

        assertTrue(ShadowToast.showedToast("USB init error!"));
    }

    @Test
    public void destroyClosesTheReaderAndFinishesTheRecording() throws Exception {
        stream();
        Thread reader = ReflectionHelpers.getField(app.get(), "thVP");
        VideoRecorder recorder = ReflectionHelpers.getField(app.get(), "vr");
        recordButton().performClick();
        AndroidHost.serve(200);
        Thread.sleep(200); // frames queue up their messages

        app.pause().stop().destroy();
        // Cleared so close() does not destroy the activity a second time.
        app = null;
        AndroidHost.serve(100); // the queued frames are handled after the activity is gone

        assertNull(ReflectionHelpers.getField(recorder, "mMuxer"));
        reader.join(2000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void recordButtonRecordsTheShownFramesToAnMp4() throws Exception {
        stream();

        recordButton().performClick();
        assertEquals(R.drawable.camera_off, shownDrawable(recordButton()));
        AndroidHost.serve(500);
        recordButton().performClick();
        assertEquals(R.drawable.camera_on, shownDrawable(recordButton()));

        File[] recordings = AndroidHost.recordings();
        // One start/stop pair must give exactly one file, named Blaze_Spark_ followed by digits.
        assertEquals(1, recordings.length);
        assertTrue(recordings[0].getName().matches("Blaze_Spark_\\d+\\.mp4"));
        byte[] mp4 = Files.readAllBytes(recordings[0].toPath());
        // The encoder shadow stores each frame as a JPEG sample, so decoding the bytes yields the
        // first frame.
        Bitmap first = BitmapFactory.decodeByteArray(mp4, 0, mp4.length);
        // The frame is recorded at 960x540, three times 320x240 on each side; x 240 and x 720 at
        // row 270 are the centres of its left and right halves.
        assertEquals(960, first.getWidth());
        assertEquals(540, first.getHeight());
        assertNear(shown(PURPLE), first.getPixel(240, 270));
        assertNear(shown(ORANGE), first.getPixel(720, 270));
        // more samples follow the first
        assertTrue(new String(mp4, StandardCharsets.ISO_8859_1).indexOf("\u00ff\u00d8\u00ff", 1) > 0);
    }

    @Test
    public void recordButtonWithoutARecordingsFolderKeepsStreaming() throws Exception {
        // A plain file at DCIM/blazespark stops the recordings folder being made there; two taps
        // must still leave thVP running and the frame shown.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        assertTrue(new File(dcim, "blazespark").createNewFile()); // a file where the folder goes
        stream();

        recordButton().performClick();
        AndroidHost.serve(300);
        recordButton().performClick();

        assertTrue(ReflectionHelpers.<Thread>getField(app.get(), "thVP").isAlive());
        assertEquals(shown(PURPLE), Screen.get().getPixel(5, 5));
    }

    /** Plugs a camera, launches MediaUi and serves it while frames flow. */
    private void stream() throws Exception {
        Usb.plug(camera(320 * 240));
        app = AndroidHost.launch();
        // 500 ms lets frames flow to the screen before the test asserts.
        AndroidHost.serve(500);
    }

    /** A camera file of one frame, cold (64) on the left half and hot (192) on the right, cut to bytes. */
    private File camera(int bytes) throws IOException {
        // Row-major 8-bit grey with 320 columns per row; the column decides whether a byte is cold
        // or hot.
        byte[] frame = new byte[320 * 240];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i % 320 < 160 ? 64 : 192);
        }
        File file = folder.newFile();
        // Arrays.copyOf cuts the frame to the given length, or pads it with zeros if that length
        // is larger.
        Files.write(file.toPath(), Arrays.copyOf(frame, bytes));
        return file;
    }

    private ImageView recordButton() {
        return app.get().findViewById(R.id.recordButton);
    }

    private static int shownDrawable(ImageView view) {
        // getCreatedFromResId gives the drawable's resource id, so callers compare it with
        // R.drawable.camera_on or camera_off.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The colour that the display shows for a coloured pixel, after the copy into its bitmap. */
    private static int shown(int[] rgb) {
        // The bytes R, G, B, 255 pass through an IntBuffer into an ARGB_8888 bitmap, so the
        // expected int comes from the same conversion as a displayed pixel and is not built by
        // hand.
        ByteBuffer pixel = ByteBuffer.allocateDirect(4);
        pixel.put(new byte[] {(byte) rgb[0], (byte) rgb[1], (byte) rgb[2], (byte) 255}).rewind();
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixel.asIntBuffer());
        return bitmap.getPixel(0, 0);
    }

    /** Equal but for the JPEG encoder's loss. */
    private static void assertNear(int expected, int actual) {
        // Compares blue (shift 0), green (8) and red (16) within 12 each and ignores alpha (24);
        // for example an expected red of 64 accepts 52 to 76.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 12);
        }
    }

    private static void assertRgb(ByteBuffer color, int pixel, int... rgb) {
        for (int c = 0; c < 3; c++) {
            // & 0xff reads the byte unsigned, so 255 compares as 255 and not -1.
            assertEquals("pixel " + pixel + " byte " + c, rgb[c], color.get(4 * pixel + c) & 0xff);
        }
    }
}
