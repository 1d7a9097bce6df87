/*
 * Downloads one archive file on its own thread, over HTTP with Basic authentication, into
 * D100/Downloads on external storage. While bytes arrive, it writes progress, speed and total size
 * into the LocalArchive. A failed attempt retries with a different encoding of the file name in
 * the URL. An attempt that does not finish deletes the partial file. Afterwards, run detaches the
 * thread from the LocalArchive and removes it from PlayersActivity's download list.
 */
package hk.d100;

import android.os.Environment;

import de.timroes.base64.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadFile extends Thread {
	public boolean isRunning;
	
	String urlink, fileNameWithExtension, authString;
	LocalArchive la;
	
	public void doStop() {
		cancelRunning = true;
	}
	/**
	 * Volatile so that a doStop call from another thread is seen by the read loop, which checks it
	 * before each chunk.
	 */
	public volatile boolean cancelRunning;
	
	public DownloadFile(LocalArchive l, String authS, String f, String u) {
		la = l;
		fileNameWithExtension = f;
		urlink = u;
		authString = authS;
	}
	
	public void run() {
		cancelRunning = false;
		downloadFile(la, authString, fileNameWithExtension, urlink);
		// Runs whether or not the download succeeded.
		if (la != null) la.daf = null;
		PlayersActivity.removeFromDownloadsArray(la);
	}

	public  boolean downloadFile(LocalArchive la, String authString, String fileNameWithExtension, String urlink) {
		return downloadFile(la, authString, fileNameWithExtension, urlink, 1);
	}
	
	/**
	 * Mode picks how the file name is encoded: 1 URL-encodes it, 2 Java-escapes and then
	 * URL-encodes it, and 3 leaves it raw. A failure calls mode + 1; mode 4 matches none of these
	 * and returns false at once, so at most three attempts run.
	 */
	public  boolean downloadFile(LocalArchive la, String authString, String fileNameWithExtension, String urlink, int mode) {
		boolean fileDownloaded = false;
		Log.e("D100FileDownloadOlderThanGingerbread", "filename is " + fileNameWithExtension + "urlink is " + urlink + " mode is " + mode);
		if (mode == 1 || mode == 2 || mode == 3) {
			// Keeps the plain URL so each retry encodes from the original rather than from an
			// already encoded URL.
			String oldUrlink = new String(urlink);
			HttpClient client = null;
			try {
					String fileNameinUrl = getFileNameFromUrl(urlink);
					Log.e("D100FileDownloadOlderThanGingerbread", "fileNameinUrl is " + fileNameinUrl);
					
					// Each retry mode encodes the file name differently
					String encodedFileNameInUrl = mode == 1 ? PlayersActivity.urlEncoded(fileNameinUrl) : (
							mode == 2 ? PlayersActivity.urlEncoded(StringEscapeUtils.escapeJava(fileNameinUrl)) : fileNameinUrl);
														
					Log.e("D100FileDownloadOlderThanGingerbread", "encodedFileNameInUrl is " + encodedFileNameInUrl);
					
					// String.replace swaps every occurrence of the plain name in the URL.
					urlink = urlink.replace(fileNameinUrl, encodedFileNameInUrl);
					Log.e("D100FileDownloadOlderThanGingerbread", "new url is " + urlink);
					File path = Environment.getExternalStorageDirectory();
					File filePath = new File(path, "D100");
		    		// Creates each folder level in turn; failing to create one throws, which leads
		    		// to the next mode.
		    		if (!filePath.isDirectory() && !filePath.mkdir()) throw new Exception();
		    		filePath = new File(filePath, "Downloads");
		    		if (!filePath.isDirectory() && !filePath.mkdir()) throw new Exception();
		    		filePath = new File(filePath, fileNameWithExtension);
		    		if (!filePath.exists()) filePath.createNewFile();
					HttpParams httpParameters = new BasicHttpParams();
					// Integer.MAX_VALUE - 7 ms is about 24.8 days, so the connection timeout does
					// not fire in practice. A read gives up after 15 s, so a stalled download
					// reaches the 30-second give-up below.
					HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.MAX_VALUE - 7);
					HttpConnectionParams.setSoTimeout(httpParameters, 15000);
					HttpConnectionParams.setTcpNoDelay(httpParameters, true);
					client = new DefaultHttpClient(httpParameters);
					Log.e("D100FileDownloadOlderThanGingerbread", "file is " + filePath);
					HttpGet getRequest = new HttpGet(urlink);
					Log.e("D100FileDownloadOlderThanGingerbread", "url is " + urlink);
					// authString is Base64-encoded from its bytes in the platform default charset.
					getRequest.addHeader("Authorization", "Basic " + Base64.encode((authString).getBytes()));
			        getRequest.addHeader("connection", "Keep-Alive");
					HttpResponse resp = client.execute(getRequest);
					Log.e("D100FileDownloadOlderThanGingerbread", "ucon is " + resp);
			
					int resCode = resp.getStatusLine().getStatusCode();
					Log.e("D100FileDownloadOlderThanGingerbread", "rescode is " + resCode);
			        // Any status other than 200 throws into the outer catch, so the next mode is
			        // tried.
			        if (resCode == 200) {
			        	long contentLength = resp.getEntity().getContentLength();
			        	if (la != null) la.total_bytes = contentLength;
			        	Log.e("D100FileDownloadOlderThanGingerbread", "contlength is " + contentLength);
						DataInputStream	input = new DataInputStream(resp.getEntity().getContent());
						DataOutputStream output = new DataOutputStream(new FileOutputStream(filePath));
						Log.e("D100FileDownloadOlderThanGingerbread", "is is " + input);
						byte data[] = new byte[10240];
						long total = 0;
						int count = 0;
						boolean writing = false;
						double timeElapsed = 0;
						// lastTime moves only after a chunk is written. timeElapsed therefore runs
						// from the last written chunk to the start of the current read, and failed
						// reads do not reset it.
						long lastTime = System.currentTimeMillis();
						while (count != -1 && !cancelRunning) {
						try {
							long currTime = System.currentTimeMillis();
							timeElapsed = (currTime - lastTime) / 1000.0;
							
							count = input.read(data);
							if (count == -1) break;
							total += count;
							
							if (timeElapsed <= 0) timeElapsed = 0.001;

							if (la != null) {
								// Example: bytes_downloaded 20,480 and total 30,720 after 0.5 s
								// give a speed of 20,480 bytes per second.
								la.speed = (long) ((double) (total - la.bytes_downloaded) / timeElapsed);
								la.bytes_downloaded = total;
								// Scaled to 0–10,000: 5,000,000 of 10,000,000 bytes gives 5,000.
								// Skipped when the length is unknown (negative).
								if (contentLength > 0) la.progress = ((double) total * 10000.0) / contentLength;
								Log.e("D100FileDownloadOlderThanGingerbread", "count is " + count + " fileNameWithExtension " + fileNameWithExtension +
									  " timeElapsed is " + timeElapsed + " la.speed is " + la.speed);
							}
	
							writing = true;
							output.write(data, 0, count);
							writing = false;
							lastTime = currTime;
						} catch (Throwable t) {
							// A failed write goes to the outer catch and the next mode; a failed
							// read only adds towards the stall limit.
							if (writing) throw t;
							// Give up once reads have stalled for 30 seconds
							if (timeElapsed >= 2 * 15) cancelRunning = true;
						} 
				        }
						input.close();
			            client.getConnectionManager().shutdown();
					    output.flush();
						output.close();
				        
						Log.e("D100FileDownloadOlderThanGingerbread", "os is " + output);
						Log.e("D100FileDownloadOlderThanGingerbread", "file is " + filePath);
						Log.e("D100FileDownloadOlderThanGingerbread", "total " + total + " contlength " + contentLength + " (total == contlength) is " + (total == contentLength));
						// With an unknown length, success needs the end of the stream. With a
						// known length, a 30-byte shortfall is allowed: 975 of 1,000 passes
						// because 975 >= 970. A cancelled download that ends short fails here
						// without any retry.
						if (contentLength < 0 ? count == -1 : total >= contentLength - 30L) {
							fileDownloaded = true;
						}
			        } else throw new Exception();
			        
			} catch (Throwable t) {
					Log.e("AvatarGetD100FileDownloadOlderThanGingerbread", "error is " + t, t);
					if (client != null) client.getConnectionManager().shutdown();
		            // Retries from the original URL and takes on the nested call's result.
		            if (mode < 5) fileDownloaded = downloadFile(la, authString, fileNameWithExtension, oldUrlink, mode + 1);
		      }
			

	    	// Each attempt that ends without success removes the file by name.
	    	if (!fileDownloaded) PlayersActivity.deleteFileInDownloadFolder(fileNameWithExtension);
		}
			
		return fileDownloaded;
	}
	
	/**
	 * Rebuilds the last segment from base name and extension, so a URL ending in /show.mp3 gives
	 * show.mp3. Without an extension the result ends in a dot, and null is returned as is.
	 */
	public static String getFileNameFromUrl(String url) {
		if (url != null) {
			String fileNameWithoutExtension = FilenameUtils.getBaseName(url);
			String extensionWithoutDot = FilenameUtils.getExtension(url);
			url =  fileNameWithoutExtension + "." + extensionWithoutDot;
		}
		return url;
	}

}
