/*
 * Runs queued archive downloads on a background thread. It walks PlayersActivity.downloads in
 * order and streams each entry's file into the download folder, holding a partial wake lock so the
 * CPU keeps running while the screen is off. Each LocalArchive is updated in place (status,
 * total_bytes, bytes_downloaded, speed, progress), and the Downloads fragment reads those same
 * objects when it redraws after each chunk. Removing an entry from the shared list cancels it: the
 * loop sees the removal, stops writing and steps its index back.
 */
package hk.d100;

import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import java.net.HttpURLConnection;

public class Downloader extends AsyncTask<Void, Void, Void> {
	private final Context context;
	/**
	 * Set to true when doInBackground starts and back to false when the queue loop ends; it is
	 * static so other code can check it without a reference to the task.
	 */
	public static boolean isRunning;
	public Downloader(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		isRunning = true;
		
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// The wake lock is released in the outer finally, so it is dropped even if the loop
		// throws.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				this.getClass().getName());
		wl.acquire();
		  InputStream input = null;
          OutputStream output = null;
          HttpURLConnection connection = null;
		try {
			// The size and the emptiness are checked again on every pass because entries can be
			// removed, and the check also guards against a null list.
			for(int i=0;PlayersActivity.isNotEmptyOrNull(PlayersActivity.downloads) && i<PlayersActivity.downloads.size();i++)
			{
				LocalArchive la = PlayersActivity.downloads.get(i);
				try
				{
				      // The entry's download_link is appended as the last query parameter after
				      // the server base chosen by getServerToUseFivePointZero(true).
				      String url = D100Application.getServerToUseFivePointZero(true)+"?s2member_file_inline=no&s2member_file_remote=yes&s2member_file_download=access-s2member-ccap-archive/file/"+la.download_link;
				      
	                  java.net.URL url3 = new URL(url);
	  
	                  connection = (HttpURLConnection)url3.openConnection();
	
	                  connection.connect();
	
		          // expect HTTP 200 OK, so we don't mistakenly save error report
		          // instead of the file
		          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) 
		          {
		              // A non-200 reply marks only this entry, and the loop moves on to the next download.
		              la.status = DownloadManager.STATUS_FAILED;
		              continue;
		          }
	
		          // this will be useful to display download percentage
		          // might be -1: server did not report the length
		          int fileLength = connection.getContentLength();
		          // This is stored as reported, so it is -1 when the server sends no length.
		          la.total_bytes = fileLength;

		          // download the file
		          input = connection.getInputStream();
		          String filename = ImageGetterSetter.getFileNameFromUrl(url);
		          // The file name comes from the full request URL, so the same link always writes
		          // to the same file in the download folder.
		          output = new FileOutputStream(new File(PlayersActivity.instance.getDownloadFolder(filename).getPath()));
	
		          byte data[] = new byte[4096];
		          long total = 0;
		          int count;
		          while ((count = input.read(data)) != -1) {
		              total += count;
		              // With bytes_downloaded still holding the previous total, speed becomes the
		              // bytes gained by this read, at most 4096.
		              la.speed = total-la.bytes_downloaded;
		              la.bytes_downloaded = total;
		              la.status = DownloadManager.STATUS_RUNNING;
		              if (fileLength > 0)
		            	  la.progress = (int) (total * 10000 / fileLength);
		              output.write(data, 0, count);
		              // An entry that is no longer in the list has been cancelled, so writing
		              // stops with the file left partial and the entry marked failed.
		              if(PlayersActivity.downloadNotInDownloadsList(la))
		              {
        	            PlayersActivity.instance.removeDownload(la);
        	            la.status = DownloadManager.STATUS_FAILED;
		            	break;
		              }
		              else if(PlayersActivity.instance.downloadsFragment != null && Downloads.showingList == 1)
	            	  {	            		  
	            		  PlayersActivity.instance.downloadsFragment.refreshList();
	            	  }
		          }
		          
		          // A cancelled entry is not marked successful, so it keeps FAILED.
		          if(!PlayersActivity.downloadNotInDownloadsList(la))
		          {
		        	  la.status = DownloadManager.STATUS_SUCCESSFUL; 
		          }
		          
		          if(PlayersActivity.instance.downloadsFragment != null && Downloads.showingList == 1)
            	  {	            		  
            		  PlayersActivity.instance.downloadsFragment.refreshList();
            	  }
		          
				} catch (Exception e) {
		        	// Network and file errors fail only this entry, and the loop continues with
		        	// the next one.
		        	la.status = DownloadManager.STATUS_FAILED;
				} finally {
					try {
						if (output != null)
				          output.close();
				        if (input != null)
				          input.close();
					} catch (IOException ignored) {
						
					}
					if (connection != null)
						connection.disconnect();
					// After this entry leaves the list, the next one shifts into index i, so
					// stepping back makes the loop's i++ land on it instead of skipping it.
					if (PlayersActivity.downloadNotInDownloadsList(la))
						i--;
				}
			}
			isRunning = false;
			return null;
		} finally {
			wl.release();
		}

	}
}
