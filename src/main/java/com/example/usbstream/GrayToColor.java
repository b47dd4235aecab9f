/*
 * Converts each filled one-byte-per-pixel frame into a four-bytes-per-pixel buffer through native
 * code, then tells the UI handler which slot is ready. Gray2Color is reached from the UI handler
 * for each CONVERT_GRAY2COLOR message and adds one to a pending count guarded by token. run waits
 * while that count is zero, converts slot currBuffNum in three slices, posts UPDATE_IMAGE with the
 * slot, moves to the next slot and lowers the count. Slots are visited in the same rotating order
 * in which VpJni fills them, and MediaUi.screenSize must be set before construction because each
 * slice's range is computed from it.
 */
package com.example.usbstream;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

public class GrayToColor implements Runnable
{
    private final String TAG = "GrayToColor";
    private Handler uiMsg;
    /**
     * Cleared by ExitGray2Color from another thread; volatile so the run loop sees the change. It
     * is tested only once per frame, so an interrupt is needed to leave a wait.
     */
    public volatile boolean loop = true;
    static {
        System.loadLibrary("usb-jni");
    }
    /**
     * Slot to convert next; only the run loop changes it, and the slices read it during Convert on
     * that same thread.
     */
    private int currBuffNum = 0;
    /**
     * Frames signalled but not yet converted; read and written only while holding token, and never
     * above numBuffers.
     */
    private int currBuffLength = 0;
    private int numOfThreads = 3;
    private GrayToColorSub convertThread[] = new GrayToColorSub[numOfThreads];
    private Object token = new Object();

    /**
     * Each slice's run() is called directly rather than start(), so the three native calls execute
     * one after another on the caller's thread and are all done when the first loop ends.
     */
    public void Convert()
    {
        int i;
        for(i = 0; i < numOfThreads; i++) {
            convertThread[i].run();
        }
        for(i = 0; i < numOfThreads; i++)
        {
            try
            {
                convertThread[i].join();
            }
            catch(Exception e)
            {
            }
        }
    }

    public GrayToColor(Handler handler)
    {
        uiMsg = handler;

        for(int i = 0; i < numOfThreads; i++)
        {
            convertThread[i] = new GrayToColorSub(i);
            convertThread[i].setPriority(9);
        }
    }

    public void ExitGray2Color()
    {
        loop = false;
    }

    public void Gray2Color(){
        synchronized(token) {
            // Signals past the cap are dropped: with 4 slots and 4 pending, a fifth call leaves
            // the count at 4.
            if(currBuffLength < MediaUi.numBuffers) {
                currBuffLength++;
                token.notify();
            }
        }
    }

    public native void convert(ByteBuffer gray, int gOffset, ByteBuffer color, int cOffset, int screenSize, int ys);

    @Override
    public void run() {
        while(loop){
            synchronized(token) {
                // A single check rather than a loop: an interrupt from detach or destroy lands in
                // the catch, and continue re-tests loop so the thread can exit.
                if(currBuffLength == 0){
                    try {
                        token.wait();
                    } catch (InterruptedException e1) {
                        continue;
                    }
                }
            }
            // Runs outside the lock so Gray2Color can keep counting new frames during conversion.
            this.Convert();

            Message msg = uiMsg.obtainMessage(MediaUi.UPDATE_IMAGE);
            msg.arg1 = currBuffNum;
            uiMsg.sendMessage(msg);

            // With 4 buffers, slot 3 wraps to 0.
            currBuffNum = (currBuffNum + 1) % MediaUi.numBuffers;
            synchronized(token) {
                currBuffLength--;
            }
        }
    }

    private class GrayToColorSub extends Thread
    {
        private int frag = 0;
        private int start = 0;
        private int size = 0;
        public GrayToColorSub(int no)
        {
            this.frag = no;

            // For a 320x240 frame, screenSize 76800 gives size 25600 and starts 0, 25600 and
            // 51200.
            this.start = this.frag * (MediaUi.screenSize / numOfThreads);
            this.size = MediaUi.screenSize / numOfThreads;
        }

        @Override
        public void run()
        {
            // currBuffNum is read when the call happens, so every worker in one pass uses the same
            // pair of buffers. Both are direct buffers whose address the native side takes, so each
            // frame begins at offset 0 (arrayOffset() has no meaning for them).
            convert(MediaUi.guiBuffer[currBuffNum], 0,
                    MediaUi.pixels[currBuffNum], 0, size, start);
        }
    }
}
