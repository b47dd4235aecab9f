/*
 * Stand-in for the phone's USB host side with the camera on its port (a Robolectric shadow of
 * UsbDeviceConnection, and plug/unplug on Robolectric's UsbManager). plug(file) attaches an FTDI
 * camera (vendor 1027) with one interface, bulk IN 0x81 and bulk OUT 0x02, with permission, and
 * sends USB_DEVICE_ATTACHED; unplug() removes it and sends USB_DEVICE_DETACHED. A connection's file
 * descriptor is that of the plugged file, which the libusb stand-in (stubs/libusb) serves as frames.
 */
package com.example.usbstream.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@Implements(UsbDeviceConnection.class)
public class Usb extends ShadowUsbDeviceConnection {
    private static File camera;
    private static UsbDevice device;
    /** Kept open: the native side reads their descriptors. */
    private static final List<FileInputStream> opened = new ArrayList<>();

    public static void plug(File file) {
        camera = file;
        UsbInterface bridge = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 255, 255);
        bridge.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {bridge});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1027, 0x6014, 0, 0, 0, null, null,
                "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    public static void unplug() {
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    @Implementation
    protected int getFileDescriptor() throws Exception {
        FileInputStream in = new FileInputStream(camera);
        opened.add(in);
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        return fd.getInt(in.getFD());
    }
}
