package welsanor.com.d100.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * DownloadProgressService tracks the download and broadcasts its progress at
 * most every 500 ms, it should be run immediately after download begins.
 * Intent of DownloadProgressService must be started with a "downloadId" extra.
 */
public class DownloadProgressService extends IntentService {

  /******************************** FIELDS **********************************/

  // final, static fields can be defined here
  public static final String TAG = DownloadProgressService.class
    .getSimpleName();

  // logic and state variables can be defined here
  public DownloadManager downloadManager;
  public long lastBroadcastTime = 0;

  /******************************* CONSTRUCTORS *****************************/

  public DownloadProgressService() {
    super("DownloadProgressService");
  }

  /************************ OVERRIDDEN PARENT METHODS ***********************/

  @Override
  public void onCreate() {
    super.onCreate();

    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
  }

  @Override
  public void onHandleIntent(Intent intent) {
    // A missing extra gives 0. If no download matches, the query returns no row and the loop ends
    // after one pass.
    long downloadId = intent.getLongExtra("downloadId", 0);

    boolean isDownloading = true;
    // Polls until the download is neither running nor pending. A failed or finished download ends
    // the loop.
    while (isDownloading) {
      DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
      Cursor c = downloadManager.query(q);
      isDownloading = false;
      if (c.moveToFirst()) {
        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        isDownloading = status == DownloadManager.STATUS_RUNNING
          || status == DownloadManager.STATUS_PENDING;
        long now = System.currentTimeMillis();
        // Throttles broadcasts to at most one per 500 ms, but the final state always broadcasts.
        // lastBroadcastTime starts at 0, so the
        // first row always broadcasts. The value carries over to later intents handled by the same
        // instance.
        if (!isDownloading || now - lastBroadcastTime > 500L) {
          lastBroadcastTime = System.currentTimeMillis();
          // The broadcast has no extras, so receivers must query the progress themselves.
          sendBroadcast(new Intent("downloadProgressServiceBroadcast"));
        }
      }
      // Each pass opens a new cursor, so each one is closed within its own pass.
      c.close();
    }
  }

}
