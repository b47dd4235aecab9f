/*
 * Activity that builds and shows the capture pipeline. startVP reads the frame size from VpJni,
 * sizes the shared static buffers, and starts VpJni and GrayToColor on their own threads. VpJni
 * fills guiBuffer[slot] and posts CONVERT_GRAY2COLOR, and the main-thread handler forwards each
 * one to GrayToColor. GrayToColor writes pixels[slot] and posts UPDATE_IMAGE, and updateImage
 * copies that into showPreview[slot] before DRAW_IMAGE paints it and RECORD_IMAGE passes it to
 * VideoRecorder. pauseLock holds drawing back while paused or detached, a USB attach recreates the
 * activity, and a detach stops both worker loops.
 */
package com.example.usbstream;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.nio.ByteBuffer;

public class MediaUi extends Activity {
    private static final String TAG = "MediaUi";

    /**
     * Message codes shared with VpJni and GrayToColor through uiHandler; arg1 carries a buffer
     * slot, or a 4-bit value for BATTERY_LEVEL and IR_STATE.
     */
    public static final int UPDATE_IMAGE= 1001;
    public static final int DRAW_IMAGE= 1002;
    public static final int RECORD_IMAGE= 1003;
    public static final int CONVERT_GRAY2COLOR= 1004;
    public static final int USB_ERR= 1005;
    public static final int BATTERY_LEVEL= 1006;
    public static final int IR_STATE= 1007;

    /**
     * An instance flag guarding static buffers, so an activity rebuilt by recreate() allocates
     * them again.
     */
    private boolean memoryAllocated = false;
    private boolean pauseLock = false;
    private boolean startRecord = false;
    /**
     * Set in onCreate for one Build.MODEL value and passed to VideoRecorder, where it selects a
     * software canvas over a hardware canvas.
     */
    private boolean mLegacySupport = false;

    // Multi-buffers for preview display, in UI thread as well as the USB callback thread
    public static final int numBuffers = 4;
    /**
     * Slot i of guiBuffer, pixels and showPreview hold the same frame at three stages. guiBuffer
     * has one byte per pixel and is filled by VpJni, while pixels has four bytes per pixel and is
     * written by the native convert.
     */
    public static final ByteBuffer[] guiBuffer = new ByteBuffer[numBuffers];
    public static final ByteBuffer[] pixels = new ByteBuffer[numBuffers];
    public static final Bitmap[] showPreview = new Bitmap[numBuffers];
    /**
     * Pixel count, width times height, set in startVP before GrayToColor is built because its
     * slices read it. For 320x240 it is 76800, so each guiBuffer is 76800 bytes and each pixels
     * buffer is 307200.
     */
    public static int screenSize = 0;
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    private SurfaceView sv;
    private SurfaceHolder surfaceHolder;
    private Canvas vCanvas;
    private Rect beforeScale;
    private Rect afterScale;

    private VpJni vp;
    private BroadcastReceiver mUsbReceiver;

    private VideoRecorder vr;
    private ImageView recordButton;

    /**
     * Bound to the main looper, so drawing, recording and the Gray2Color counting all run on the
     * main thread in the order the messages were posted.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case UPDATE_IMAGE:
                    // updateImage queues DRAW_IMAGE and RECORD_IMAGE for the same slot.
                    updateImage(msg.arg1);
                    break;
                case DRAW_IMAGE:
                    drawFrameBuffer(msg.arg1);
                    break;
                case RECORD_IMAGE:
                    // Frames are passed to the recorder only while recording; at other times the
                    // message is ignored.
                    if (startRecord)
                        vr.recordImage(msg.arg1);
                    break;
                case CONVERT_GRAY2COLOR:
                    // g2c is null before startVP and after onDestroy, so messages that arrive then
                    // are ignored.
                    if (g2c != null)
                        g2c.Gray2Color();
                    break;
                case USB_ERR:
                    Context context = getApplicationContext();
                    CharSequence text = "USB init error!";
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    break;
                case BATTERY_LEVEL:
                    break;
                case IR_STATE:
                    break;
                default:
                    Log.i(TAG, "unknown message");
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private GrayToColor g2c;
    private Thread thVP;
    private Thread thGC;

    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 0;

	@Override
    protected void onResume()
    {
        pauseLock = false;
        // A new receiver is built on each resume and unregistered in onPause, so each registration
        // is matched by one removal.
        mUsbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    synchronized (this) {
                        // recreate() tears the activity down through onDestroy and builds it
                        // again, so a newly attached device restarts the whole pipeline.
                        recreate();
                    }
                }
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    synchronized (this) {
                        // Set first so drawFrameBuffer stops painting frames before the surface is
                        // repainted with the background.
                        pauseLock = true;
                        if (startRecord && vr != null) {
                            recordButton.setImageResource(R.drawable.camera_on);
                            startRecord = false;
                            // Stopping the recorder drains the encoder, so frames already sent are
                            // written before the file closes.
                            vr.stopRecord();
                        }
                        if(thVP != null)
                        {
                            // Clearing loop and then interrupting lets GrayToColor leave its wait
                            // at once; VpJni stops at its next loop check.
                            vp.loop = false;
                            thVP.interrupt();
                        }
                        if(thGC != null)
                        {
                            g2c.loop = false;
                            thGC.interrupt();
                        }
                        // Repaints the plain background so the last frame does not stay on screen
                        // after the device is removed.
                        vCanvas = sv.getHolder().lockCanvas(null);
                        drawBackground(vCanvas);
                        sv.getHolder().unlockCanvasAndPost(vCanvas);
                    }
                }
            }
        };

        /* Register broadcast receiver to handler device-attached and device-deattached events. */
        registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        registerReceiver(mUsbReceiver, new IntentFilter((UsbManager.ACTION_USB_DEVICE_DETACHED)));

        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Frames that keep arriving while paused are converted but not drawn.
        pauseLock = true;

         /* Unregister broadcast receiver */
        unregisterReceiver(mUsbReceiver);

        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        if(vp != null)
        {
            // close clears VpJni's loop and closes the native USB side.
            vp.close();
            vp = null;
        }

        if(g2c != null)
        {
            g2c.ExitGray2Color();
            // Wakes the converter thread if it is blocked waiting for a frame.
            thGC.interrupt();
            g2c = null;
        }

        if (vr != null) {
            // The recording is finished before the recorder is dropped, so the file is closed.
            if (startRecord) {
                startRecord = false;
                vr.stopRecord();
            }
            vr = null;
        }
        super.onDestroy();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                // Only one permission was requested, so only the first result is checked; if it is
                // denied nothing is started.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVP();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        switch (Build.MODEL){
            case "SM-G930F":
                mLegacySupport = true;
                break;
            default:
                break;
        }

        setContentView(R.layout.main);

        // Full screen and landscape only, so the preview scaled in drawFrameBuffer fills the
        // display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // landscape only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        sv = findViewById(R.id.vPreview);
        surfaceHolder = sv.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
            // The surface shows the background colour until the first frame is drawn.
            public void surfaceCreated(SurfaceHolder holder) {
                Canvas canvas = holder.lockCanvas(null);
                drawBackground(canvas);
                holder.unlockCanvasAndPost(canvas);
            }
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        recordButton = findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles recording and swaps the icon (camera_off while recording). It does
                // nothing while vr is null, that is, before startVP has run.
                if (startRecord) {
                    if (vr != null) {
                        recordButton.setImageResource(R.drawable.camera_on);
                        startRecord = false;
                        vr.stopRecord();
                    }
                } else {
                    if (vr != null) {
                        recordButton.setImageResource(R.drawable.camera_off);
                        startRecord = true;
                        vr.startRecord();
                    }
                }
            }
        });

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // From API 23 on, startup waits until write access is granted, and
        // onRequestPermissionsResult then calls startVP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                return;
            }
        }
        startVP();

    }

    private void startVP()
    {
        // Raises the priority of the calling thread, which here is the main thread.
        Process.setThreadPriority(-20);
        // Existing vp and g2c objects are kept; only new threads are created for them below.
        if(vp == null && g2c == null)
        {
            vp = new VpJni(getApplicationContext(), uiHandler);

            screenWidth = vp.getFrameWidth();
            screenHeight = vp.getFrameHeight();
            screenSize = screenHeight * screenWidth;

            if(!memoryAllocated) {
                for (int i = 0; i < numBuffers; i++) {
                    // Direct buffers, so the native code can reach their memory. pixels is four
                    // times larger because each pixel is four bytes.
                    guiBuffer[i] = ByteBuffer.allocateDirect(screenSize);
                    pixels[i] = ByteBuffer.allocateDirect(screenSize * 4);
                    if(guiBuffer[i] == null || pixels[i] == null){
                        Log.i(TAG, "memory allocation failure");
                    }
                    // ARGB_8888 uses four bytes per pixel, which matches the size of the pixels
                    // buffers, so copyPixelsFromBuffer has exactly enough data.
                    showPreview[i] = Bitmap.createBitmap(vp.getFrameWidth(),
                            vp.getFrameHeight(), Bitmap.Config.ARGB_8888);
                }
                memoryAllocated = true;
            }
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // The whole frame is stretched onto the whole display, so the aspect ratio is not
            // kept.
            beforeScale = new Rect(0, 0, showPreview[0].getWidth(), showPreview[0].getHeight());
            afterScale = new Rect(0, 0, size.x, size.y);

            g2c = new GrayToColor(uiHandler);

            // Records frames scaled to 960x540 at 2,000,000 bit/s.
            vr = new VideoRecorder(vp.getFrameWidth(), vp.getFrameHeight(), 960, 540, 2000000, mLegacySupport);
        }
        // Both threads start only after the buffers exist, because both read them at once.
        pauseLock = false;
        thVP = new Thread(vp);
        thVP.setName("usbVideoPreview");
        thVP.setPriority(Thread.MAX_PRIORITY);
        thVP.start();

        thGC = new Thread(g2c);
        thGC.setName("gray2color");
        thGC.setPriority(Thread.MAX_PRIORITY);
        thGC.start();
    }

    protected void drawBackground(Canvas canvas){
        canvas.drawColor(Color.rgb(30, 144, 255));
    }

    private void updateImage(final int buffID){
        // Copies the raw bytes of pixels into the bitmap without any colour conversion; 320x240
        // means 76800 ints, one per pixel.
        showPreview[buffID].copyPixelsFromBuffer(pixels[buffID].asIntBuffer());
        // The frame is drawn before it is recorded, since both messages are queued in this order.
        Message msg = uiHandler.obtainMessage(DRAW_IMAGE);
        msg.arg1 = buffID;
        uiHandler.sendMessage(msg);

        msg = uiHandler.obtainMessage(RECORD_IMAGE);
        msg.arg1 = buffID;
        uiHandler.sendMessage(msg);
    }

    private void drawFrameBuffer(final int buffID) {
        // lockCanvas can return null while the surface is not ready, and in that case the frame is
        // skipped.
        if(!pauseLock) {
            vCanvas = sv.getHolder().lockCanvas(null);
            if (vCanvas != null) {
                vCanvas.drawBitmap(showPreview[buffID], beforeScale, afterScale, null);
                sv.getHolder().unlockCanvasAndPost(vCanvas);
            }
        }
    }
}
