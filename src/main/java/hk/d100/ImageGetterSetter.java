package hk.d100;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Image loader of the archive list. onPreExecute shows the results through the fragment's
 * SearchListFiller, then each post thumbnail and category image is read from D100/Resources on
 * external storage, or downloaded there first, and the list is refreshed as images arrive.
 * The static helpers are the shared image-file cache used elsewhere.
 */
public class ImageGetterSetter extends AsyncTask<Void, Void, Void> {

	private static final String TAG_POSTS = "posts";
	private static final String TAG_ATTACHMENTS = "attachments";
	private static final String TAG_TITLE = "title";
	private static final String TAG_URL = "url";
	private static final String TAG_PARENT = "parent";
	private static final String TAG_IMAGES = "images";

	public volatile boolean cancelRunning;

	String heading;
	Context context;
	ArrayList<SearchResult> searchResults;
	ListView programListView;
	D100Archive archive;

	private static ImageGetterSetter instance;

	private ImageGetterSetter(String heading, Context context, ArrayList<SearchResult> searchResults, ListView programListView, D100Archive archive) {
		this.heading = heading;
		this.context = context;
		this.searchResults = searchResults;
		this.programListView = programListView;
		this.archive = archive;
	}

	/**
	 * The task still running, or null.
	 */
	public static ImageGetterSetter getInstance() {
		return instance;
	}

	/**
	 * A previous task is only flagged to stop; it ends after its current item and then leaves the
	 * list alone. The returned task has not been started.
	 */
	public static ImageGetterSetter getInstance(String heading, Context context, ArrayList<SearchResult> searchResults, ListView programListView, D100Archive archive) {
		if (instance != null) {
			instance.cancelRunning = true;
		}
		instance = new ImageGetterSetter(heading, context, searchResults, programListView, archive);
		return instance;
	}

	/**
	 * The adapter is made once per search and kept in archive.slf; later pages only swap its
	 * content.
	 */
	@Override
	public void onPreExecute() {
		if (archive != null && programListView != null && searchResults != null) {
			if (archive.slf == null) {
				archive.slf = new SearchListFiller(heading, context, searchResults, programListView, archive);
				programListView.setAdapter(archive.slf);
			} else {
				archive.slf.mContent = searchResults;
				archive.slf.notifyDataSetChanged();
			}
		}
	}

	@Override
	public Void doInBackground(Void... arg0) {
		try {
			for (int i = 0; searchResults != null && i < searchResults.size() && !cancelRunning; i++) {
				SearchResult sr = searchResults.get(i);
				boolean gotOne = false;
				if (sr instanceof SearchResultPost) {
					SearchResultPost srp = (SearchResultPost) sr;
					if (srp.drawable == null && PlayersActivity.isNotEmptyOrNull(srp.thumbnail)) {
						srp.drawable = obtainImage(srp.thumbnail);
						gotOne = srp.drawable != null;
					}
				} else if (sr instanceof SearchResultCategories) {
					SearchResultCategories src = (SearchResultCategories) sr;
					if (src.drawable == null) {
						ArrayList<String> links = getThumbailLinkFor(src);
						// Links are tried in order until one gives an image.
						for (int k = 0; links != null && k < links.size() && src.drawable == null; k++) {
							src.drawable = obtainImage(links.get(k));
						}
						gotOne = src.drawable != null;
					}
				}
				if (gotOne && !cancelRunning && archive != null) {
					archive.refreshListTheadSafe();
				}
			}
		} catch (Throwable t) {
			Log.e("D100ArchiveImageGetter", "exception occured", t);
		}
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		if (instance == this) {
			instance = null;
		}
		if (cancelRunning) return;
		if (archive != null && archive.slf != null) {
			archive.slf.notifyDataSetChanged();
		}
	}

	/**
	 * The cached file for link, downloading it first when missing or unreadable.
	 */
	static Drawable obtainImage(String link) {
		String fileName = getFileNameFromUrl(link);
		if (PlayersActivity.isEmptyOrNull(fileName)) return null;
		Drawable d = null;
		if (doesExistsFile(fileName)) {
			d = getDrawableFromPath(fileName);
		}
		if (d == null && downloadImageFile(fileName, link)) {
			d = getDrawableFromPath(fileName);
		}
		return d;
	}

	/**
	 * Asks the archive for the portfolio post named after the category and returns its image
	 * links, the attachment's own url first. Null when nothing matches.
	 */
	private ArrayList<String> getThumbailLinkFor(SearchResultCategories src) {
		try {
			String url = D100Application.getServerToUseFivePointZero(true)
					+ "api/get_search_results/?search=" + PlayersActivity.urlEncoded(src.title)
					+ "&post_type=avada_portfolio";
			JSONObject jsonobj = JSONParser.getJSONFromUrl(url);
			if (JSONParser.errorOccured || jsonobj == null) return null;
			JSONArray posts = jsonobj.getJSONArray(TAG_POSTS);
			for (int i = 0; i < posts.length(); i++) {
				try {
					JSONObject attachment = posts.getJSONObject(i).getJSONArray(TAG_ATTACHMENTS).getJSONObject(0);
					String title = attachment.optString(TAG_TITLE, null);
					String parent = attachment.optString(TAG_PARENT, null);
					if ((title != null && title.equalsIgnoreCase(src.title))
							|| (parent != null && parent.equalsIgnoreCase(src.id))) {
						ArrayList<String> links = new ArrayList<String>();
						links.add(attachment.getString(TAG_URL));
						JSONObject images = attachment.optJSONObject(TAG_IMAGES);
						for (Iterator<String> it = images == null ? null : images.keys(); it != null && it.hasNext();) {
							JSONObject image = images.optJSONObject(it.next());
							if (image != null && image.has(TAG_URL)) {
								links.add(image.getString(TAG_URL));
							}
						}
						return links;
					}
				} catch (Throwable t) {
				}
			}
		} catch (Throwable t) {
			Log.e("D100ArchiveImageGetter", "exception occured getting link", t);
		}
		return null;
	}

	public static String getFileNameFromUrl(String url) {
		if (url != null) {
			String fileNameWithoutExt = FilenameUtils.getBaseName(url);
			String extension = FilenameUtils.getExtension(url);
			return fileNameWithoutExt + "." + extension;
		}
		return null;
	}

	/**
	 * D100/Resources on external storage, made when missing.
	 */
	static File getResourcesDirectory() {
		File directory = new File(Environment.getExternalStorageDirectory(), "D100");
		if (!directory.isDirectory()) {
			directory.mkdir();
		}
		File innerDirectory = new File(directory, "Resources");
		if (!innerDirectory.isDirectory()) {
			innerDirectory.mkdir();
		}
		return innerDirectory;
	}

	public static boolean doesExistsFile(String fileNameWithExtension) {
		return PlayersActivity.doesExistsFileInResources(fileNameWithExtension);
	}

	/**
	 * Decodes the cached file, or returns null. A file in use gets a fresh last-modified time, so
	 * UnnecessaryResourcesRemover keeps it.
	 */
	public static Drawable getDrawableFromPath(String fileNameWithExtension) {
		try {
			File file = new File(getResourcesDirectory(), fileNameWithExtension);
			if (!file.exists()) return null;
			Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (b == null) return null;
			new GetSetFileLastModified(file).setLastDate(System.currentTimeMillis());
			return (PlayersActivity.instance != null)
					? new BitmapDrawable(PlayersActivity.instance.getResources(), b)
					: new BitmapDrawable(b);
		} catch (Throwable t) {
			Log.e("D100ArchiveImageGetter", "unable to read " + fileNameWithExtension, t);
			return null;
		}
	}

	public static boolean downloadImageFile(String fileNameWithExtension, String urlink) {
		return downloadImageFile(fileNameWithExtension, urlink, 1);
	}

	/**
	 * Tries up to three ways of encoding the file name in the url before giving up.
	 */
	static boolean downloadImageFile(String fileNameWithExtension, String urlink, int mode) {
		if (mode != 1 && mode != 2 && mode != 3) return false;
		try {
			String fileNameinUrl = getFileNameFromUrl(urlink);
			String encodedFileNameInUrl;
			if (mode == 1)
				encodedFileNameInUrl = PlayersActivity.urlEncoded(fileNameinUrl);
			else if (mode == 2)
				encodedFileNameInUrl = PlayersActivity.urlEncoded(StringEscapeUtils.escapeJava(fileNameinUrl));
			else
				encodedFileNameInUrl = fileNameinUrl;
			URL url = new URL(urlink.replace(fileNameinUrl, encodedFileNameInUrl));
			URLConnection ucon = url.openConnection();
			ucon.setConnectTimeout(15000);
			ucon.setReadTimeout(15000);
			int contlength = ucon.getContentLength();
			DataInputStream is = new DataInputStream(ucon.getInputStream());
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			long remaining = contlength >= 0 ? contlength : Long.MAX_VALUE;
			try {
				int read;
				while (remaining > 0 && (read = is.read(chunk, 0, (int) Math.min(chunk.length, remaining))) != -1) {
					buffer.write(chunk, 0, read);
					remaining -= read;
				}
			} finally {
				is.close();
			}
			if (contlength >= 0 && remaining > 0) {
				throw new EOFException();
			}
			File outFile = new File(getResourcesDirectory(), fileNameWithExtension);
			DataOutputStream os = new DataOutputStream(new FileOutputStream(outFile));
			boolean written = false;
			try {
				os.write(buffer.toByteArray());
				os.flush();
				written = true;
			} finally {
				os.close();
				if (!written) {
					outFile.delete();
				}
			}
			return true;
		} catch (Throwable t) {
			Log.e("D100ArchiveImagesDownload", "error is " + t, t);
			return downloadImageFile(fileNameWithExtension, urlink, mode + 1);
		}
	}
}
