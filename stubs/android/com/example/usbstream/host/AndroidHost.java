/*
 * The start on a machine without a phone: runs MediaUi under Robolectric with the stand-ins of this
 * folder for the display, the USB camera and the encoder. It grants the storage permission,
 * launches MediaUi, runs the actions, destroys the activity and prints each toast and each
 * recording, which it copies to target/recordings/.
 *
 *   mvn -q test -Dtest=AndroidHost -Dactions="plug stubs/camera/sample.raw; wait 2000; tap; wait 2000; tap; screen target/screen.png"
 *
 * Actions, separated by ';': plug FILE, unplug, tap (the record button), wait MS (serve the main
 * looper for MS ms), screen FILE (save the display as PNG).
 */
package com.example.usbstream.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.example.usbstream.MediaUi;
import com.example.usbstream.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {
    private int toasts;

    /** Launches MediaUi with the storage permission granted. */
    public static ActivityController<MediaUi> launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MediaUi.class).setup();
    }

    /** Serves the main looper for ms milliseconds, as the app's threads post to it. */
    public static void serve(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** The files that VideoRecorder wrote to DCIM/blazespark. */
    public static File[] recordings() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "blazespark").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void run() throws Exception {
        String actions = System.getProperty("actions", "plug stubs/camera/sample.raw; wait 2000; screen target/screen.png");
        ActivityController<MediaUi> app = launch();
        for (String action : actions.split(";")) {
            String[] words = action.trim().split("\\s+", 2);
            switch (words[0]) {
                case "plug":
                    Usb.plug(new File(words[1]));
                    break;
                case "unplug":
                    Usb.unplug();
                    break;
                case "tap":
                    app.get().findViewById(R.id.recordButton).performClick();
                    break;
                case "wait":
                    serve(Long.parseLong(words[1]));
                    break;
                case "screen":
                    Screen.save(new File(words[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown action: " + action);
            }
            serve(0);
            printToasts();
        }
        app.pause().stop().destroy();
        printToasts();
        File recordings = new File("target/recordings");
        recordings.mkdirs();
        for (File file : recordings()) {
            Files.copy(file.toPath(), new File(recordings, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("recording: target/recordings/" + file.getName() + ", " + file.length() + " bytes");
        }
    }

    private void printToasts() {
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
