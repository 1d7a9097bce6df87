package hk.d100;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stands in for the system's download service behind android.app.DownloadManager (Robolectric's
 * own shadow only records requests). Each enqueued request is fetched on its own thread with the
 * request's headers and written to its destination; query() reports status, reason, total size
 * and bytes so far; the end is broadcast as ACTION_DOWNLOAD_COMPLETE. As the system does,
 * remove() stops a download and deletes its file. {@link #holdAt} stops every transfer at that
 * many bytes (0: before it starts, so it stays pending) until it is raised again. It is the shadow
 * of every test (src/test/resources/robolectric.properties), so the download pollers of earlier
 * tests' activities, which keep running, read the same downloads.
 */
@Implements(DownloadManager.class)
public class SystemDownloadManager {

	/** Transfers wait when they reach this many bytes. */
	public static volatile long holdAt = Long.MAX_VALUE;

	static final class Download {
		final ShadowDownloadManager.ShadowRequest request;
		final File file;
		volatile int status = DownloadManager.STATUS_PENDING, reason;
		volatile long total = -1, soFar;

		Download(ShadowDownloadManager.ShadowRequest request) {
			this.request = request;
			file = new File(request.getDestination().getPath());
		}
	}

	private static final AtomicLong IDS = new AtomicLong();
	static final Map<Long, Download> DOWNLOADS = new ConcurrentHashMap<>();

	/** Forgets every download; the transfers still held end. */
	public static void reset() {
		DOWNLOADS.clear();
		holdAt = Long.MAX_VALUE;
	}

	@Implementation
	protected long enqueue(DownloadManager.Request request) {
		long id = IDS.incrementAndGet();
		Download d = new Download(Shadow.extract(request));
		DOWNLOADS.put(id, d);
		Thread t = new Thread(() -> fetch(id, d), "system-download-" + id);
		t.setDaemon(true);
		t.start();
		return id;
	}

	@Implementation
	protected int remove(long... ids) {
		int removed = 0;
		for (long id : ids) {
			Download d = DOWNLOADS.remove(id);
			if (d != null) {
				d.file.delete();
				removed++;
			}
		}
		return removed;
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		MatrixCursor c = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
				DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
				DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_URI});
		long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
		for (long id : ids == null ? new long[0] : ids) {
			Download d = DOWNLOADS.get(id);
			if (d != null) {
				c.addRow(new Object[] {id, d.status, d.reason, d.total, d.soFar, "file://" + d.file.getPath()});
			}
		}
		return c;
	}

	private static void fetch(long id, Download d) {
		ShadowDownloadManager.ShadowRequest r = d.request;
		try {
			while (holdAt <= 0 && DOWNLOADS.get(id) == d) {
				Thread.sleep(20);
			}
			if (DOWNLOADS.get(id) != d) {
				return;
			}
			HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
			for (Pair<String, String> h : r.getRequestHeaders()) {
				c.setRequestProperty(h.first, h.second);
			}
			int code = c.getResponseCode();
			if (code != 200 && code != 206) {
				d.reason = code;
				d.status = DownloadManager.STATUS_FAILED;
			} else {
				d.total = c.getContentLengthLong();
				d.status = DownloadManager.STATUS_RUNNING;
				try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(d.file)) {
					byte[] buffer = new byte[8192];
					for (int n = 0; n >= 0 && DOWNLOADS.get(id) == d; ) {
						if (d.soFar >= holdAt) {
							Thread.sleep(20);
							continue;
						}
						n = in.read(buffer, 0, (int) Math.min(buffer.length, holdAt - d.soFar));
						if (n > 0) {
							out.write(buffer, 0, n);
							out.flush();
							d.soFar += n;
						}
					}
				}
				if (DOWNLOADS.get(id) != d) {
					return;
				}
				d.status = DownloadManager.STATUS_SUCCESSFUL;
			}
		} catch (IOException | InterruptedException e) {
			d.status = DownloadManager.STATUS_FAILED;
		}
		new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
	}
}
