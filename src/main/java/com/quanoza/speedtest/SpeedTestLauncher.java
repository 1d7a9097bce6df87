/*
 * Measures download speed by streaming one file over HTTP on a background thread and reporting
 * through a Handler. bindListeners starts mWorker, which times the connection and then reads the
 * body one byte at a time for roughly UPDATE_THRESHOLD ms. It then posts a connection-time
 * message, at most one status message and a completion message to mHandler, in that order.
 * calculate turns a byte count and elapsed milliseconds into a SpeedInfo and stores it in results.
 * Callers poll testComplete and results, which both the worker thread and the handler's thread
 * write.
 */
package com.quanoza.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class SpeedTestLauncher {

    /**
     * Progress is a percentage of this size, so 524288 bytes read gives (524288 / 1048576) * 100 =
     * 50.
     */
    private static final int EXPECTED_SIZE_IN_BYTES = 1048576;
    private static final String TAG = SpeedTestLauncher.class.getSimpleName();
    /**
     * Multiplies bytes by 8/1024, so 1024 bytes per second becomes 8 kilobits.
     */
    private static final double BYTE_TO_KILOBIT = 0.0078125;
    /**
     * Divides by 1024, so 8 kilobits becomes 0.0078125 megabits.
     */
    private static final double KILOBIT_TO_MEGABIT = 0.0009765625;
    /**
     * networkType compares a speed in kilobits per second against this value.
     */
    private static final double EDGE_THRESHOLD = 176.000; // Kbps
    // By creating threshold, we are throttling the publishing of results to prevent the
    // UI from being upated to quickly
    private static final int UPDATE_THRESHOLD = 50; // update threshold in
    // miliseconds

    private final int MSG_UPDATE_STATUS = 0;
    private final int MSG_UPDATE_CONNECTION_TIME = 1;
    private final int MSG_COMPLETE_STATUS = 2;

    public double progress = 0.0;
    public String result = "";
    /**
     * Volatile because the worker thread and the handler thread both write it while other code
     * polls it.
     */
    public volatile boolean testComplete = false;
    public SpeedInfo results = null;
    public Context mContext;

    /**
     * Each call starts another thread running mWorker, and every run shares this object's fields.
     */
    public void bindListeners() {
        Thread th = new Thread(mWorker);
        th.start();
    }

    public final Runnable mWorker = new Runnable() {
        public void run() {
            long start = 0;
            int bytesIn = 0;
            long updateDelta = 0;
            long updateStart = 0;
            int bytesInThreshold = 0;
            InputStream is = null;
            String downloadFileUrl = "http://www.speedtest.example/wp-content/uploads/2009/03/dummy.txt";
            Message msg;

            Log.e("I'm in worker", "ok");

            try {
                // The latency includes URL parsing, openConnection and connect, but not reading
                // any of the body.
                long startCon = System.currentTimeMillis();
                URL url = new URL(downloadFileUrl);
                URLConnection con = url.openConnection();
                // Caching is turned off so the bytes counted come from the network.
                con.setUseCaches(false);
                con.connect();
                long connectionLatency = System.currentTimeMillis() - startCon;

                is = con.getInputStream();
                // This is sent before any reading starts. arg1 holds the latency in milliseconds,
                // cast to int.
                msg = Message.obtain(mHandler, MSG_UPDATE_CONNECTION_TIME);
                msg.arg1 = (int) connectionLatency;
                mHandler.sendMessage(msg);
                start = System.currentTimeMillis();
                int currentByte = 0;

                // update
                updateStart = System.currentTimeMillis();
                updateDelta = 0;
                // Clears the state of the previous run before the new measurement starts. If
                // connecting throws first, this line is never reached.
                results = null;
                testComplete = false;

                // Read bytes until EOF or until the first status update has been sent
                while ((currentByte = is.read()) != -1) {
                    Log.e("I'm in worker", "updateDelta is " + updateDelta);

                    bytesIn++;
                    bytesInThreshold++;
                    // While under the threshold, bytes are only counted and the elapsed time is
                    // refreshed. The check uses the delta computed at the previous byte, so the
                    // status fires on the first byte read after 50 ms have passed.
                    if (updateDelta < UPDATE_THRESHOLD) {
                        updateDelta = System.currentTimeMillis() - updateStart;
                        continue;
                    }
                    // This local int shadows the progress field, which stays unchanged. The cast
                    // truncates, so 99.9 becomes 99.
                    int progress = (int) ((bytesIn / (double) EXPECTED_SIZE_IN_BYTES) * 100);
                    // bytesInThreshold rises with bytesIn and is never reset, so the two are equal
                    // here. updateDelta is at least 50, so calculate cannot divide by zero.
                    msg = Message.obtain(mHandler, MSG_UPDATE_STATUS, calculate(updateDelta, bytesInThreshold));
                    msg.arg1 = progress;
                    msg.arg2 = bytesIn;
                    mHandler.sendMessage(msg);
                    System.currentTimeMillis();
                    testComplete = true;
                    break;
                }

                // end of loop
                // the file is not downloaded completely from the server
                // but if bytesIn is equal to or greater than zero msg handler would calculate the result
                long timeElpased = System.currentTimeMillis() - start;
                // A zero interval is raised to 1 ms to avoid an ArithmeticException in calculate.
                // For example, 1500 bytes in 0 ms reports 1500000 bytes/s.
                if (timeElpased == 0)
                    timeElpased = 1;
                msg = Message.obtain(mHandler, MSG_COMPLETE_STATUS, calculate(timeElpased, bytesIn));
                msg.arg1 = bytesIn;
                mHandler.sendMessage(msg);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } catch (Throwable e) {
            } finally {
                // Runs even after an exception, so anything polling testComplete stops waiting
                // whether or not a result arrived.
                testComplete = true;
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {

                    }
                }
            }
        }

    };

    /**
     * A Handler built without a Looper binds to the Looper of the thread that constructs the
     * launcher, and handleMessage runs on that thread.
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_UPDATE_CONNECTION_TIME:
                    Log.e("I'm in handler", "message is MSG_UPDATE_CONNECTION_TIME 1");

                    // testComplete is reset by the worker thread before reading starts.
                    break;

                case MSG_UPDATE_STATUS:
                    Log.e("I'm in handler", "message is MSG_UPDATE_STATUS 0");

                    testComplete = true;
                    break;

                case MSG_COMPLETE_STATUS:
                    Log.e("I'm in handler", "message is MSG_COMPLETE_STATUS" + 2);
                    testComplete = true;
                    // The same SpeedInfo was already stored by calculate on the worker thread, so
                    // this assigns it again on the handler thread.
                    results = (SpeedInfo) msg.obj;
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    };

    void setProgress(double d) {
        this.progress = d;
    }

    /**
     * A speed of 100.0 gives 0, while 176.0 gives 1 because only values strictly below the
     * threshold return 0.
     */
    private int networkType(double downloadSpeedKbps) {
        if (downloadSpeedKbps < EDGE_THRESHOLD) {
            return 0;
        }
        return 1;
    }

    // calculate the download speed and create the results to send back
    private SpeedInfo calculate(long mills, long bytesIn) {

        SpeedInfo results = new SpeedInfo();

        // The multiplication happens before the integer division. 1500 bytes over 1000 ms gives
        // 1500 bytes/s, and mills must be non-zero.
        long bytespersecond = (((bytesIn * 1000) / mills));

        // For example, 1500 bytes/s gives 11.71875 kilobits and about 0.01144 megabits.
        double kilobits = bytespersecond * BYTE_TO_KILOBIT;
        double megabits = kilobits * KILOBIT_TO_MEGABIT;

        // downspeed holds bytes per second, stored as a double.
        results.downspeed = bytespersecond;
        results.kilobits = kilobits;
        results.megabits = megabits;

        // This runs on the worker thread, so results changes before the handler receives the
        // message.
        this.results = results;
        return results;
    }

    public static class SpeedInfo {
        public double kilobits = 0;
        public double megabits = 0;
        public double downspeed = 0;
    }

}
