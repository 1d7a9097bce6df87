/*
 * Thin wrapper that passes each message to the Android log, turning a null message into the text
 * "null". The file variant also appends a timestamped line to a file on external storage.
 */
package hk.d100;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.os.Environment;

/**
 * The app's log: hands each line to android.util.Log; logToFile also appends it to D100/log.txt on
 * the external storage.
 */
public class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void logToFile(String msg) {
		logToFile("D100", msg);
	}

	public static void logToFile(String tag, String msg) {
		// The file line is also logged at error level, so it appears in logcat even when writing
		// the file fails.
		e(tag, msg);
		File dir = new File(Environment.getExternalStorageDirectory(), "D100");
		dir.mkdirs();
		try {
			// Opened in append mode, so the file grows across calls; each call opens and closes it
			// again.
			FileWriter writer = new FileWriter(new File(dir, "log.txt"), true);
			try {
				writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + tag + ": " + msg + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			android.util.Log.e(tag, "Could not write the log file", e);
		}
	}
}
