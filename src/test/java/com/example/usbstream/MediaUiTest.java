package com.example.usbstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import com.example.usbstream.host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class MediaUiTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static MediaUi launch(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        }
        return Robolectric.buildActivity(MediaUi.class).setup().get();
    }

    @Test
    public void launchFillsTheBackgroundAndStartsStreaming() {
        MediaUi activity = launch(true);

        assertEquals(Color.rgb(30, 144, 255), Screen.get().getPixel(5, 5));
        ImageView recordButton = activity.findViewById(R.id.recordButton);
        assertEquals(R.drawable.camera_on, shadowOf(recordButton.getDrawable()).getCreatedFromResId());
        assertNotNull(ReflectionHelpers.getField(activity, "vp"));
        assertEquals(320 * 240 * 4, MediaUi.pixels[0].capacity());
        assertEquals(320, MediaUi.showPreview[0].getWidth());
        assertEquals(240, MediaUi.showPreview[0].getHeight());
    }

    @Test
    public void deniedStoragePermissionNeverStartsStreaming() {
        MediaUi activity = launch(false);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(0, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});

        assertNull(ReflectionHelpers.getField(activity, "vp"));
    }

    @Test
    public void converterColoursEveryPixelThroughThePalette() throws InterruptedException {
        MediaUi activity = launch(true);
        ByteBuffer gray = MediaUi.guiBuffer[0];
        for (int i = 0; i < gray.capacity(); i++) {
            gray.put(i, (byte) i);
        }

        activity.uiHandler.sendEmptyMessage(MediaUi.CONVERT_GRAY2COLOR);
        ByteBuffer color = MediaUi.pixels[0];
        for (int wait = 0; wait < 200 && color.get(color.capacity() - 1) == 0; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // pixel i holds grey value i % 256: black, the stops, a value between two, white
        assertRgb(color, 0, 0, 0, 0);
        assertRgb(color, 32, 32, 0, 64);
        assertRgb(color, 64, 64, 0, 128);
        assertRgb(color, 128, 224, 32, 0);
        assertRgb(color, 192, 255, 160, 0);
        assertRgb(color, 255, 255, 255, 255);
        // the three fragments together cover every pixel of the frame
        for (int i = 0; i < 320 * 240; i++) {
            assertEquals("alpha of pixel " + i, (byte) 255, color.get(4 * i + 3));
        }
        assertRgb(color, 320 * 240 - 1, 255, 255, 255);
    }

    private static void assertRgb(ByteBuffer color, int pixel, int r, int g, int b) {
        assertEquals("pixel " + pixel, Color.rgb(r, g, b), Color.rgb(color.get(4 * pixel) & 0xff,
                color.get(4 * pixel + 1) & 0xff, color.get(4 * pixel + 2) & 0xff));
    }
}
