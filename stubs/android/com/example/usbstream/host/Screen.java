/*
 * Stand-in for the device's display behind SurfaceView (a Robolectric shadow). Its holder draws
 * into one screen bitmap of the display's size, and surfaceCreated is called when the view is
 * attached, as a device does; Robolectric's own holder has no canvas and never calls it.
 */
package com.example.usbstream.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {
    private static Bitmap screen;

    @RealObject
    private SurfaceView view;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (screen == null) {
                Point size = new Point();
                ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getSize(size);
                screen = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(screen);
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** What the display shows now. */
    public static Bitmap get() {
        return screen;
    }

    public static void save(File png) throws IOException {
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
