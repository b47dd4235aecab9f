/*
 * Producer side of the pipeline, run on its own thread. run finds the first attached USB device
 * whose vendor id is 1027 and polls every 200 ms until permission is granted, asking only once on
 * API 23 and later. GetMultipleFrames then sets up the native USB side and loops: it hands the
 * native code the current guiBuffer slot, reads one frame, and on success posts CONVERT_GRAY2COLOR
 * and IR_STATE before moving to the next slot. Slots rotate through 0 to numBuffers-1, the same
 * order GrayToColor follows. The loop ends when loop is cleared, either by close or by MediaUi
 * when the device is detached.
 */
package com.example.usbstream;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;

public class VpJni implements Runnable {
    private static final String TAG = "VpJni";

    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    /**
     * Written from the main thread by close and by the detach handler; volatile so this thread
     * sees the change.
     */
    public volatile boolean loop = true;
    /**
     * Battery level is reported once every 200 read attempts, counting both good and failed reads.
     */
    private final int testFrames = 200;
    /**
     * Byte positions within a received frame; only the low 4 bits of each are sent, giving 0 to
     * 15.
     */
    private final int IR_ON = 4;
    private final int BATT_LEVEL = 5;

    private Context pContext;
    private Handler uiMsgHandler;

    /**
     * Slot of the last complete frame. It starts at 0, so a battery report made before any frame
     * arrives reads slot 0.
     */
    private int completeFrameIdx = 0;

    static {
        System.loadLibrary("usb-jni");
    }

    public VpJni(Context context, Handler handler) {
        pContext = context;
        uiMsgHandler = handler;
    }

    /**
     * Opens mUsbDevice and returns the connection's file descriptor, or -1 below API 12; run must
     * have set mUsbManager and mUsbDevice first.
     */
    public int openUSBDevice() {
        int fileDescriptor = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            UsbDeviceConnection connection = mUsbManager.openDevice(mUsbDevice);

            UsbInterface intf = mUsbDevice.getInterface(0);
            int c = intf.getEndpointCount();
            for (int i = 0; i < c; ++i) {
                intf.getEndpoint(i);
            }

            fileDescriptor = connection.getFileDescriptor();
        }

        return fileDescriptor;
    }

    public void close() {
        // Cleared before the native close so the read loop stops after its current pass.
        loop = false;
        jniUsbClose();
    }


    public native int getFrameSize();
    public native int getFrameWidth();
    public native int getFrameHeight();
    public native int initUsbDevice(int latencyTimer);
    private native int readUsbDevice();
    private native void sendNewRequest();
    private native void setFrameBuffer(ByteBuffer frame, int o);
    private native void jniUsbClose();


    public void GetMultipleFrames() {
        int rt;
        int w = 0; // index of the buffer being written

        // A nonzero result from the native init counts as failure and leads to the USB_ERR toast.
        int latencyTimer = 2;
        rt = initUsbDevice(latencyTimer);

        if(rt == 0)
        {
            int frameCount = 0;
            int idleCount = 0;
            while (loop) {
                // The native side receives the current slot before each read. A failed read leaves
                // w unchanged, so the same slot is refilled. The slot is a direct buffer: its frame
                // begins at offset 0.
                setFrameBuffer(MediaUi.guiBuffer[w], 0);

                if (readUsbDevice() == 0) {
                    frameCount++;
                    // For example, with 4 buffers a good read into slot 3 makes w 4 and
                    // completeFrameIdx 3, and the modulo below returns w to 0.
                    w++;

                    completeFrameIdx = w - 1;

                    if(uiMsgHandler != null) {
                        Message msg = uiMsgHandler.obtainMessage(MediaUi.CONVERT_GRAY2COLOR);
                        msg.arg1 = completeFrameIdx;
                        uiMsgHandler.sendMessage(msg);

                        msg = uiMsgHandler.obtainMessage(MediaUi.IR_STATE);
                        // Reads the state from byte 4 of the frame just completed, masked to its
                        // low 4 bits.
                        msg.arg1 = MediaUi.guiBuffer[completeFrameIdx].get(IR_ON) & 0xf;
                        uiMsgHandler.sendMessage(msg);
                    }
                } else {
                    // Failed reads are counted too, so the battery report keeps its rate while no
                    // frames arrive.
                    idleCount++;
                }

                w %= MediaUi.numBuffers;

                // For example, 150 frames plus 50 failures make 200, which sends one report and
                // resets both counts.
                if(((frameCount + idleCount) % testFrames) == 0){
                    if(uiMsgHandler != null) {
                        Message msg = uiMsgHandler.obtainMessage(MediaUi.BATTERY_LEVEL);
                        msg.arg1 = MediaUi.guiBuffer[completeFrameIdx].get(BATT_LEVEL) & 0xf;
                        uiMsgHandler.sendMessage(msg);
                    }

                    frameCount = 0;
                    idleCount = 0;
                }
            }
        }
        else {
            Log.i(TAG, "init usb failed2");
            if(uiMsgHandler != null) {
                uiMsgHandler.sendEmptyMessage(MediaUi.USB_ERR);
            }
        }
    }

    @Override
    public void run() {
        boolean hasRequestPermission = false;
        // Below API 21 the thread ends at once without opening anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mUsbManager = (UsbManager) pContext.getSystemService(Context.USB_SERVICE);
            // find device
            UsbDevice device = getDevice();

            // The loop ends when permission is granted or the device disappears. requestPermission
            // is given no PendingIntent, so the result is found by polling.
            while (device != null && !mUsbManager.hasPermission(device)) {
                // One call for request permission;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasRequestPermission) {
                    hasRequestPermission = true;
                    mUsbManager.requestPermission(device, null);
                }

                device = getDevice();
                try {
                    Thread.sleep(200);
                } catch (Exception e) {

                }
            }
            // Frames are read only if a permitted device was found; otherwise the thread simply
            // ends.
            if (device != null) {
                mUsbDevice = device;
                GetMultipleFrames();
            }
        }
    }

    // Returns the first attached device with the supported vendor id
    private UsbDevice getDevice() {
        // Only the vendor id is checked, so with several matching devices the first one in the map
        // is used.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if(device.getVendorId()== 1027) {
                return device;
            }
        }
        return null;
    }
}
