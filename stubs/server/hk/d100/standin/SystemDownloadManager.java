package hk.d100.standin;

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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stands in for the system's download service behind android.app.DownloadManager (Robolectric's
 * own shadow only records requests). Each enqueued request with a destination is fetched on its
 * own thread with the request's headers and written there; query() reports status, reason, total
 * size and bytes so far; the end is broadcast as ACTION_DOWNLOAD_COMPLETE. As the system does,
 * remove() stops a download and deletes its file. {@link #holdAt} stops every transfer at that
 * many bytes (0: before it starts, so it stays pending) until it is raised again. A request
 * without a destination is only recorded, as by Robolectric's shadow. It is the shadow of every
 * run, the start included (src/test/resources/robolectric.properties), so the download pollers of earlier tests'
 * activities, which keep running, read the same downloads.
 */
@Implements(DownloadManager.class)
public class SystemDownloadManager extends ShadowDownloadManager {

	/** Transfers wait when they reach this many bytes. */
	public static volatile long holdAt = Long.MAX_VALUE;

	/** The files and failure reasons of the transfers; status and sizes are on the request. */
	static final class Download {
		final File file;
		volatile int reason;

		Download(File file) {
			this.file = file;
		}
	}

	static final Map<Long, Download> DOWNLOADS = new ConcurrentHashMap<>();

	/** Forgets every transfer; the ones still held end. */
	public static void reset() {
		DOWNLOADS.clear();
		holdAt = Long.MAX_VALUE;
	}

	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		long id = super.enqueue(request);
		ShadowRequest r = Shadow.extract(request);
		if (r.getDestination() != null) {
			r.setStatus(DownloadManager.STATUS_PENDING);
			r.setTotalSize(-1);
			Download d = new Download(new File(r.getDestination().getPath()));
			DOWNLOADS.put(id, d);
			Thread t = new Thread(() -> fetch(id, d, r), "system-download-" + id);
			t.setDaemon(true);
			t.start();
		}
		return id;
	}

	@Implementation
	@Override
	protected int remove(long... ids) {
		for (long id : ids) {
			Download d = DOWNLOADS.remove(id);
			if (d != null) {
				d.file.delete();
			}
		}
		return super.remove(ids);
	}

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		MatrixCursor c = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
				DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
				DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_URI});
		long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
		for (long id : ids == null ? new long[0] : ids) {
			DownloadManager.Request request = getRequest(id);
			if (request != null) {
				ShadowRequest r = Shadow.extract(request);
				Download d = DOWNLOADS.get(id);
				c.addRow(new Object[] {id, r.getStatus(), d == null ? 0 : d.reason, r.getTotalSize(), r.getBytesSoFar(),
						d == null ? null : "file://" + d.file.getPath()});
			}
		}
		return c;
	}

	private static void fetch(long id, Download d, ShadowRequest r) {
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
				r.setStatus(DownloadManager.STATUS_FAILED);
			} else {
				r.setTotalSize(c.getContentLengthLong());
				r.setStatus(DownloadManager.STATUS_RUNNING);
				try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(d.file)) {
					byte[] buffer = new byte[8192];
					for (int n = 0; n >= 0 && DOWNLOADS.get(id) == d; ) {
						long soFar = r.getBytesSoFar();
						if (soFar >= holdAt) {
							Thread.sleep(20);
							continue;
						}
						n = in.read(buffer, 0, (int) Math.min(buffer.length, holdAt - soFar));
						if (n > 0) {
							out.write(buffer, 0, n);
							out.flush();
							r.setBytesSoFar(soFar + n);
						}
					}
				}
				if (DOWNLOADS.get(id) != d) {
					return;
				}
				r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			}
		} catch (IOException | InterruptedException e) {
			r.setStatus(DownloadManager.STATUS_FAILED);
		}
		new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
	}
}
