/*
 * Loads thumbnail images for a list of archive entries in the background and passes them to the
 * list view's adapter. getInstance keeps one live task and flags the previous one to stop.
 * onPreExecute installs or refreshes the adapter, doInBackground fills each entry's drawable in
 * place, and onPostExecute asks the adapter to redraw. Post entries use their own thumbnail URL.
 * Category entries first query the server's search API for a matching portfolio post and then try
 * its image links in turn. Images are cached as files in D100/Resources under external storage and
 * reused by name before any download.
 */
package hk.d100;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadsArchivesImageGetterSetter extends AsyncTask<Void, Void, Void> {
	String heading;
	Context context;
	ArrayList<LocalArchive> searchResults;
	ListView programListView;
	Downloads downloads;
	public static final String TAG_ID = "id";
	public static final String TAG_TITLE = "title";
	public static final String TAG_STATUS = "status";
	public static final String TAG_DATE = "date";
	public static final String TAG_TAGS = "tags";
	public static final String TAG_URL = "url";
	public static final String TAG_THUMBNAIL = "thumbnail";
	public static final String TAG_POSTS = "posts";
	private static final String TAG_POST_COUNT = "post_count";
	public static final String TAG_ARCHIVE_DOWNLOAD = "archive_audio_link";
	public static final String TAG_ARCHIVE_VIDEO_LINK = "archive_video_link";
	public static final String TAG_ARCHIVE_AUDIO_LINK = "archive_audio_link";
	public static final String TAG_CUSTOM_FIELDS = "custom_fields";
	private static final String TAG_CATEGORIES = "categories";
	private static final String TAG_PARENT = "parent";
	private static final String TAG_ATTACHMENTS = "attachments";
	private static final String TAG_IMAGES = "images";
	private static final String TAG_IMAGES_FULL = "full";
	private static final String TAG_IMAGES_MEDIUM = "medium";
	private static final String TAG_IMAGES_BLOG_LARGE = "blog-large";
	private static final String TAG_IMAGES_BLOG_MEDIUM = "blog-medium";
	private static final String TAG_IMAGES_RELATED_IMG = "related-img";
	private static final String TAG_IMAGES_PORTFOLIO_ONE = "portfolio-one";
	private static final String TAG_IMAGES_PORTFOLIO_TWO = "portfolio-two";
	private static final String TAG_IMAGES_PORTFOLIO_THREE = "portfolio-three";
	private static final String TAG_IMAGES_PORTFOLIO_FOUR = "portfolio-four";
	private static final String TAG_PORTFOLIO_FULL = "portfolio-full";
	private static final String TAG_RECENT_POSTS = "recent-posts";
	private static final String TAG_RECENT_WORKS_THUMBNAIL = "recent-works-thumbnail";
	private static final String TAG_SHOP_THUMBNAIL = "shop_thumbnail";
	private static final String TAG_SHOP_CATALOG = "shop_catalog";
	private static final String TAG_SHOP_SINGLE = "shop_single";
	/**
	 * Keys probed in this order, both directly on an attachment and inside its images object; each
	 * URL found is appended to the candidate link list, so links from earlier keys are tried
	 * first.
	 */
	private static final String[] IMAGE_FIELDS = new String[] { TAG_THUMBNAIL, TAG_URL, TAG_IMAGES, TAG_IMAGES_FULL, TAG_IMAGES_MEDIUM, TAG_IMAGES_BLOG_LARGE, TAG_IMAGES_BLOG_MEDIUM, TAG_IMAGES_RELATED_IMG,
			TAG_IMAGES_PORTFOLIO_ONE, TAG_IMAGES_PORTFOLIO_TWO, TAG_IMAGES_PORTFOLIO_THREE, TAG_IMAGES_PORTFOLIO_FOUR, TAG_PORTFOLIO_FULL, TAG_RECENT_POSTS, TAG_RECENT_WORKS_THUMBNAIL, TAG_SHOP_THUMBNAIL,
			TAG_SHOP_CATALOG, TAG_SHOP_SINGLE };
	/**
	 * The task most recently returned by getInstance; onPostExecute clears it only while it still
	 * points at the finishing task, so a newer task stays registered.
	 */
	private static DownloadsArchivesImageGetterSetter instance;
	public boolean isRunning;
	/**
	 * Set by doStop; doInBackground checks it after each entry and returns early, and
	 * onPostExecute then skips the adapter refresh.
	 */
	public boolean cancelRunning;
	
	public void doStop() {
		cancelRunning = true;
	}

	private DownloadsArchivesImageGetterSetter() {
	}

	private DownloadsArchivesImageGetterSetter(String heading, Context context, ArrayList<LocalArchive> searchResults, ListView programListView, Downloads downloads) {
		this.searchResults = searchResults;
		this.heading = heading;
		this.context = context;
		this.programListView = programListView;
		this.downloads = downloads;
	}
	
	/**
	 * Replaces the shared instance on every call. The old task is not cancelled through AsyncTask;
	 * it is only flagged, so its loop ends after the entry it is working on.
	 */
	public static DownloadsArchivesImageGetterSetter getInstance(String heading, Context context, ArrayList<LocalArchive> searchResults, ListView programListView, Downloads downloads) {
		if(instance != null) {
			instance.doStop();
		}
		instance = new DownloadsArchivesImageGetterSetter(heading, context, searchResults, programListView, downloads);
		return instance;
	}

	/**
	 * Runs before the background work. With no adapter yet, it builds a DownloadListFiller over
	 * searchResults and sets it on the list. Otherwise it swaps the adapter's content to the new
	 * list and notifies it, so rows show before any image is ready. Does nothing if downloads is
	 * null.
	 */
	public void onPreExecute() {
		Log.e("PartFileDownloadsStatus", "dF is " + downloads);
		if (downloads != null) {
			Log.e("PartFileDownloadsStatus", "dF.dlf is " + downloads.dlf);
			if (downloads.no_downloads != null) {
				downloads.no_downloads.setVisibility(View.GONE);
			}
			if (downloads.dlf == null) {
				Log.e("PartFileDownloadsStatus", "reseting adapter");
				downloads.dlf = new DownloadListFiller(heading, context, searchResults, programListView);
				Log.e("D100ArchiveArchiveJSONFetcherImageGetter", "I'm setting adapter ");
				programListView.setAdapter(downloads.dlf);
			} else {
				Log.e("PartFileDownloadsStatus", "notifying dataset srs is " + searchResults);
				downloads.dlf.mContent = searchResults;
				downloads.dlf.notifyDataSetChanged();

			}
		}
	}

	/**
	 * Walks searchResults in order and fills a drawable only where it is still null, so entries
	 * already loaded are skipped. Any Throwable outside the per-category handlers ends the whole
	 * loop.
	 */
	public Void doInBackground(Void... arg0) {
		SearchResult sr;
		isRunning = true;
		try {
			for (int i = 0; searchResults != null && i < searchResults.size(); i++) {
				sr = searchResults.get(i);
				Log.e("D100ArchiveArchiveJSONFetcherImageGetter", "sr is " + sr);
				if (sr != null && sr instanceof SearchResultPost) {
					SearchResultPost srp = (SearchResultPost) sr;
					Log.e("D100ArchiveArchiveJSONFetcherImageGetter", "srp.d is " + srp.drawable);
					if (srp.drawable == null) {
						// The cache name is the URL's base name plus extension, so two posts whose
						// thumbnails share a file name share one cached file.
						String fileName = makeFileNameUnique(srp, getFileNameFromUrl(srp.thumbnail));
						Log.e("D100ArchiveArchiveJSONFetcherImageGetter", "filename is " + fileName);
						boolean alreadyExists = doesExistsFile(fileName);
						if (alreadyExists) {
							srp.drawable = ImageGetterSetter.getDrawableFromPath(fileName);
						}
						// Reached when there was no cached file or it did not decode. The download
						// runs only if isNotEmptyOrNull accepts both the name and the URL, and the
						// decode is attempted either way.
						if (srp.drawable == null) {
							Log.e("D100ArchiveArchiveJSONFetcherImageGetter", "in download block");
							if (PlayersActivity.isNotEmptyOrNull(fileName) && PlayersActivity.isNotEmptyOrNull(srp.thumbnail)) {
								downloadImageFile(fileName, srp.thumbnail);
							}
							Log.e("D100ArchiveArchiveJSONFetcherImageGetter", "filename is " + fileName + "doesExistsFile(fileName) is " + doesExistsFile(fileName));
							srp.drawable = ImageGetterSetter.getDrawableFromPath(fileName);
						}
						Log.e("D100ArchiveArchiveJSONFetcherImageGetter", "filename is " + fileName + "srp.d is " + srp.drawable);
					}
				} else if (sr instanceof SearchResultCategories) {
					try {
						SearchResultCategories src = (SearchResultCategories) sr;
						if (src != null && src.drawable == null) {
							Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "getting links ");
							// Null when the search fails or no post matches; the loop below then
							// does not run and the drawable stays null.
							ArrayList<String> thumnailLinks = getThumbailLinkFor(src);
							Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "thumbnail is " + thumnailLinks);
							boolean result = false;
							// try each candidate link until one yields an image
							for (int j = 0; thumnailLinks != null && !result && j < thumnailLinks.size(); j++) {
								try {
									String thumbnailLink = thumnailLinks.get(j);
									String fileName = makeFileNameUnique(src, getFileNameFromUrl(thumbnailLink));
									Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "filename is " + fileName);
									boolean alreadyExists = doesExistsFile(fileName);
									if (alreadyExists) {
										src.drawable = ImageGetterSetter.getDrawableFromPath(fileName);
										if (src.drawable != null) {
											result = true;
										}
									}
									if (src.drawable == null) {
										Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "in downlaod block ");
										// The loop also stops once a download reports success,
										// whether or not the file then decodes.
										result = downloadImageFile(fileName, thumbnailLink);
										src.drawable = ImageGetterSetter.getDrawableFromPath(fileName);
									}
								} catch (Throwable t) {
									Log.e("D100ArchiveImagesCatedories", "exception", t);
								}
							}
						}
					} catch (Throwable t) {
						Log.e("D100ArchiveImagesCatedories", "exception", t);
					}
				}
				// Checked after each entry, so a stop requested through getInstance takes effect
				// only once the current entry's downloads finish.
				if (cancelRunning) {
					return null;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * Turns a search response into one SearchResultPost per element of posts. Only the first
	 * attachment of each post is read: its title, parent id and url, then each IMAGE_FIELDS key
	 * found on the attachment, then each one inside its images object. Example: url a.jpg, a
	 * thumbnail t.jpg on the attachment and full f.jpg under images give links [a.jpg, t.jpg,
	 * f.jpg]. Returns null when posts is missing.
	 */
	ArrayList<SearchResult> jsonProcessorForRecentArchive(JSONObject json) {
		ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
		try {
			Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "inputin jsonProcessorForRecentArchive 1");
			// Getting Array of Posts
			JSONArray posts = json.getJSONArray(TAG_POSTS);
			Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "in jsonProcessorForRecentArchive 2");
			// looping through All Posts
			for (int i = 0; posts != null && i < posts.length(); i++) {
				JSONObject post = (JSONObject) posts.get(i);
				Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "in jsonProcessorForRecentArchive 3");
				SearchResultPost sr = new SearchResultPost();
				Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "in jsonProcessorForRecentArchive 6");
				// A post without attachments, or whose first attachment lacks title, url or
				// parent, is still added below with only the fields set so far.
				try {
					Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "in jsonProcessorForCategories 1");
					JSONArray attachments = post.getJSONArray(TAG_ATTACHMENTS);
					Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "in jsonProcessorForCategories 2");
					JSONObject attachment = (JSONObject) attachments.get(0);
					sr.title_for_category = attachment.getString(TAG_TITLE);
					sr.thumbnail_link_for_category = new ArrayList<String>();
					sr.thumbnail_link_for_category.add(attachment.getString(TAG_URL));
					sr.parent_id_in_attachments = attachment.getString(TAG_PARENT);
					// May be null; every lookup in the second loop then throws and is skipped.
					JSONObject images = attachment.optJSONObject(TAG_IMAGES);
					// Keys that are absent or lack a url throw and are ignored, so only images
					// that are present add links.
					for (int k = 0; k < IMAGE_FIELDS.length; k++) {
						try {
							JSONObject fullImage = attachment.getJSONObject(IMAGE_FIELDS[k]);
							sr.thumbnail_link_for_category.add(fullImage.getString(TAG_URL));
						} catch (Throwable t) {
						}
					}
					for (int k = 0; k < IMAGE_FIELDS.length; k++) {
						try {
							JSONObject fullImage = images.getJSONObject(IMAGE_FIELDS[k]);
							sr.thumbnail_link_for_category.add(fullImage.getString(TAG_URL));
						} catch (Throwable t) {
						}
					}
					Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "sr.title_for_category is " + sr.title_for_category + " \tsr.thumbnail_link_for_category  is "
							+ sr.thumbnail_link_for_category);
				} catch (Throwable t) {
					t.printStackTrace();

				}
				// adding SearchResult to SearchResult list
				searchResults.add(sr);
			}
			return searchResults;
		} catch (Throwable t) {
			t.printStackTrace();

		}

		return null;
	}

	/**
	 * Searches the server's portfolio posts by the category title, keeps the posts that match the
	 * category by title or parent id, and returns the first match's candidate links. If filtering
	 * leaves nothing, get(0) throws, the catch logs it and null is returned. Null also comes back
	 * on a parser error or a null response.
	 */
	private ArrayList<String> getThumbailLinkFor(SearchResultCategories src) {
		if (src != null) {
			try {

				String url = D100Application.getServerToUseFivePointZero(true) + "api/get_search_results/?search=" + PlayersActivity.urlEncoded(src.title) + "&post_type=avada_portfolio";
				Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "url is " + url);
				JSONObject json = JSONParser.getJSONFromUrl(url);
				if (!JSONParser.errorOccured && json != null) {
					ArrayList<SearchResult> searchResults = jsonProcessorForRecentArchive(json);
					if (searchResults != null && searchResults.size() > 0) {
						ArrayList<SearchResult> searchResultsTemp = filterOutFor(searchResults, src);
						SearchResult sr = searchResultsTemp.get(0);
						Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "sr first is " + sr);
						if (sr instanceof SearchResultPost) {
							Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "returning " + ((SearchResultPost) sr).thumbnail_link_for_category);
							return ((SearchResultPost) sr).thumbnail_link_for_category;
						}
					}
				}
			} catch (Throwable t) {
				Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", " exception occured getting link ", t);
			}
		}
		return null;
	}

	/**
	 * Keeps posts whose attachment title equals the category title, or whose attachment parent id
	 * equals the category id, both ignoring case. Posts with a null title are dropped even when
	 * the parent id matches. When isNotEmptyOrNull rejects both the id and the title, no post is
	 * examined and the list is empty.
	 */
	ArrayList<SearchResult> filterOutFor(ArrayList<SearchResult> input, SearchResultCategories id) {

		Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", " i'm filterout id is" + id);
		ArrayList<SearchResult> tempResults = new ArrayList<SearchResult>();
		if (PlayersActivity.isNotEmptyOrNull(id.id) || PlayersActivity.isNotEmptyOrNull(id.title)) {
			for (int i = 0; input != null && i < input.size(); i++) {
				SearchResult sr = input.get(i);
				if (sr != null && sr instanceof SearchResultPost) {
					if (((SearchResultPost) sr).title_for_category != null
							&& (((SearchResultPost) sr).title_for_category.equalsIgnoreCase(id.title) || (((SearchResultPost) sr).parent_id_in_attachments != null && ((SearchResultPost) sr).parent_id_in_attachments.equalsIgnoreCase(id.id)))) {
						tempResults.add(sr);
					}
					Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", " tempResults is" + tempResults);
				}
			}

		}
		Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategoriesFiltering", " tempResults is" + tempResults);
		return tempResults;
	}

	public boolean downloadImageFile(String fileNameWithExtension, String urlink) {
		return downloadImageFile(fileNameWithExtension, urlink, 1);
	}

	/**
	 * Downloads the image, retrying with the next file name encoding mode (1 to 3) on failure.
	 */
	public boolean downloadImageFile(String fileNameWithExtension, String urlink, int mode) {
		Log.e("D100ArchiveImagesDownload", "filename is " + fileNameWithExtension + "urlink is " + urlink + " mode is " + mode);
		// Modes 1 to 3 rebuild the file-name part of the URL differently. Mode 1 URL-encodes it,
		// mode 2 Java-escapes it and then URL-encodes it, and mode 3 leaves it raw. Any Throwable
		// retries with the next mode, so at most three attempts run, and mode 4 falls through to
		// false.
		if (mode == 1 || mode == 2 || mode == 3) {
			// Kept so each retry starts from the unmodified URL rather than one already rewritten
			// by this attempt.
			String oldUrlink = new String(urlink);
			try {
				URL url;
				File file;
				String fileNameinUrl = getFileNameFromUrl(urlink);
				Log.e("D100ArchiveImagesDownload", "fileNameinUrl is " + fileNameinUrl);
				String encodedFileNameInUrl = "";
				if (mode == 1) {
					encodedFileNameInUrl = PlayersActivity.urlEncoded(fileNameinUrl);
				} else if (mode == 2) {
					encodedFileNameInUrl = PlayersActivity.urlEncoded(StringEscapeUtils.escapeJava(fileNameinUrl));
				} else if (mode == 3) {
					encodedFileNameInUrl = fileNameinUrl;
				}
				Log.e("D100ArchiveImagesDownload", "encodedFileNameInUrl is " + encodedFileNameInUrl);
				// Replaces every occurrence of the name text anywhere in the URL, not only in the
				// last path segment.
				urlink = urlink.replace(fileNameinUrl, encodedFileNameInUrl);
				Log.e("D100ArchiveImagesDownload", "new url is " + urlink);
				// Same folder that doesExistsFile checks, so a file written here is found by name
				// on later runs.
				File path = Environment.getExternalStorageDirectory();
				File directory = new File(path, "D100");

				if (!directory.isDirectory()) {
					directory.mkdir();
				}
				directory = new File(directory, "Resources");
				if (!directory.isDirectory()) {
					directory.mkdir();
				}

				// The FileOutputStream below truncates the file, so a retry overwrites the bytes
				// left by a failed attempt.
				file = new File(directory, fileNameWithExtension);

				if (!file.exists()) {
					file.createNewFile();
				}
				Log.e("D100ArchiveImagesDownload", "file is " + file);
				url = new URL(urlink);
				Log.e("D100ArchiveImagesDownload", "url is " + url);
				URLConnection ucon = url.openConnection();

				// 15 seconds for connecting and for each read; a timeout throws and moves on to
				// the next mode.
				ucon.setConnectTimeout(15000);
				ucon.setReadTimeout(15000);
				Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "ucon is " + ucon);
				// Minus one when the server sends no length, which disables the completeness check
				// below.
				int contlength = ucon.getContentLength();
				Log.e("D100ArchiveImagesDownload", "contlength is " + contlength);
				// The bytes are read from the same connection that gave the length.
				DataInputStream is = new DataInputStream(ucon.getInputStream());
				Log.e("D100ArchiveImagesDownload", "is is " + is);
				DataOutputStream os = new DataOutputStream(new FileOutputStream(file));
				Log.e("D100ArchiveImagesDownload", "os is " + os);
				byte[] buffer = new byte[8192];
				long total = 0;
				try {
					int read;
					while ((read = is.read(buffer)) != -1) {
						os.write(buffer, 0, read);
						total += read;
					}
					os.flush();
				} finally {
					is.close();
					os.close();
				}
				// Example: a reported length of 5000 with 4096 bytes read throws EOFException,
				// which the catch turns into a retry with the next mode.
				if (contlength >= 0 && total < contlength) {
					throw new EOFException();
				}
				Log.e("D100ArchiveImagesDownload", "file is " + file);
				return true;
			} catch (Throwable t) {
				Log.e("D100ArchiveImagesDownload", "error is " + t, t);
				return downloadImageFile(fileNameWithExtension, oldUrlink, mode + 1);
			}
		}
		return false;
	}

	public static String getFileNameFromUrl(String url) {
		String fileName = null;
		if (url != null) {
			String baseName = FilenameUtils.getBaseName(url);
			String extension = FilenameUtils.getExtension(url);
			fileName = baseName + "." + extension;
		}
		return fileName;
	}

	/**
	 * Returns fileName unchanged for any input; the type checks do not alter it.
	 */
	public String makeFileNameUnique(SearchResult sr, String fileName) {
		if (sr != null) {
			if (sr instanceof SearchResultCategories) {
				SearchResultCategories src = (SearchResultCategories) sr;
			} else if (sr instanceof SearchResultPost) {
				SearchResultPost srp = (SearchResultPost) sr;
			}
		}
		return fileName;
	}

	/**
	 * Looks for the name in D100/Resources under external storage and creates both folders if they
	 * are missing. Any Throwable, including the one from a null name, gives false.
	 */
	public boolean doesExistsFile(String fileNameWithExtension) {
		try {
			File path = Environment.getExternalStorageDirectory();
			File directory = new File(path, "D100");

			if (!directory.isDirectory()) {
				directory.mkdir();
			}
			directory = new File(directory, "Resources");
			if (!directory.isDirectory()) {
				directory.mkdir();
			}

			File file = new File(directory, fileNameWithExtension);
			return file.exists();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;

	}

	/**
	 * Runs after the background loop and refreshes the existing adapter so the drawables filled in
	 * place are shown, unless this task was stopped by a newer one.
	 */
	public void onPostExecute(Void result) {
		if (instance == this) {
			instance = null;
		}
		if (!cancelRunning) {
			DownloadListFiller dlf = new DownloadListFiller(heading, context, searchResults, programListView);
			Log.e("D100ArchiveArchiveJSONFetcherImageGetter", "I'm setting adapter ");
			if (downloads != null) {
				if (downloads.dlf != null) {
					downloads.dlf.notifyDataSetChanged();
				}
			}
		}
	}
}
