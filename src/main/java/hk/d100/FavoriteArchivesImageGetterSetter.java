/*
 * Fills in missing thumbnail images for a list of search results in the background, caching each
 * image as a file under D100/Resources on external storage. getInstance keeps one shared task, and
 * creating a new one sets the old one's stop flag. onPreExecute binds or refreshes the list
 * adapter held by the Downloads fragment. doInBackground walks the list: a post loads its own
 * thumbnail URL from cache or network. A category searches the server, parses the first attachment
 * of each result into candidate links, keeps results matching the category, and tries links until
 * one succeeds. onPostExecute refreshes the adapter unless the task was stopped.
 */
package hk.d100;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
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

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteArchivesImageGetterSetter extends AsyncTask<Void, Void, Void> {

	/**
	 * JSON keys read from the server's replies; the image-size keys also make up IMAGE_FIELDS,
	 * whose order sets which image links are tried first.
	 */
	public static final String TAG_THUMBNAIL= "thumbnail";
	private static final String TAG_POST_COUNT = "post_count";
	public static final String TAG_DATE = "date";
	private static final String TAG_PARENT = "parent";
	private static final String TAG_IMAGES = "images";
	private static final String TAG_IMAGES_FULL = "full";
	private static final String TAG_IMAGES_RELATED_IMG = "related-img";
	private static final String TAG_IMAGES_BLOG_LARGE = "blog-large";
	private static final String TAG_IMAGES_BLOG_MEDIUM = "blog-medium";
	private static final String TAG_RECENT_POSTS = "recent-posts";
	private static final String TAG_RECENT_WORKS_THUMBNAIL = "recent-works-thumbnail";
	private static final String TAG_IMAGES_PORTFOLIO_ONE = "portfolio-one";
	private static final String TAG_IMAGES_PORTFOLIO_TWO = "portfolio-two";
	private static final String TAG_IMAGES_PORTFOLIO_THREE = "portfolio-three";
	private static final String TAG_IMAGES_PORTFOLIO_FOUR = "portfolio-four";
	private static final String TAG_PORTFOLIO_FULL = "portfolio-full";
	private static final String TAG_IMAGES_MEDIUM = "medium";
	private static final String TAG_SHOP_THUMBNAIL = "shop_thumbnail";
	private static final String TAG_SHOP_CATALOG = "shop_catalog";
	private static final String TAG_SHOP_SINGLE = "shop_single";

	public static final String TAG_STATUS = "status";
	public static final String TAG_POSTS = "posts";
	public static final String TAG_URL = "url";
	private static final String TAG_CATEGORIES = "categories";
	public static final String TAG_TAGS = "tags";
	public static final String TAG_ID = "id";
	public static final String TAG_TITLE = "title";
	public static final String TAG_CUSTOM_FIELDS = "custom_fields";
	public static final String TAG_ARCHIVE_VIDEO_LINK = "archive_video_link";
	public static final String TAG_ARCHIVE_AUDIO_LINK = "archive_audio_link";
	public static final String TAG_ARCHIVE_DOWNLOAD = "archive_audio_link";
	private static final String TAG_ATTACHMENTS = "attachments";


	/**
	 * Set when doInBackground begins; this class never clears it.
	 */
	public boolean isRunning;
	/**
	 * Read after each item in doInBackground and again in onPostExecute, so a stop takes effect
	 * only between items.
	 */
	public boolean cancelRunning;

	/**
	 * Only raises a flag and does not cancel the AsyncTask, so the running item still finishes its
	 * download before the loop exits.
	 */
	public void doStop() {
		cancelRunning = true;
		
	}

	/**
	 * Set only by the constructor through getInstance; searchResults is the same list the adapter
	 * shows, and drawables are filled into its items in place.
	 */
	String heading;
	Context context;
	ListView programListView;
	ArrayList<SearchResultPost> searchResults;
	Downloads downloadsFragment;

	private FavoriteArchivesImageGetterSetter()
	{
		
	}

	/**
	 * The constructors are private, so tasks can only come from getInstance, which tracks the
	 * current one.
	 */
	private FavoriteArchivesImageGetterSetter(String heading,Context context,ArrayList<SearchResultPost> searchResults,ListView programListView,Downloads downloadsFragment)
	{
		this.searchResults = searchResults;
		this.heading = heading;
		this.context = context;
		this.programListView = programListView;
		this.downloadsFragment = downloadsFragment;

	}
	/**
	 * The most recently created task; onPostExecute clears it only while it still refers to that
	 * task.
	 */
	private static FavoriteArchivesImageGetterSetter instance;

	/**
	 * Stops the previous task before replacing it but does not start the new one, so the caller
	 * must still call execute; the old task keeps running until its loop next checks
	 * cancelRunning.
	 */
	public static FavoriteArchivesImageGetterSetter getInstance(String heading,Context context,ArrayList<SearchResultPost> searchResults,ListView programListView,Downloads downloadsFragment)
	{
		if(instance!=null)
		{
			instance.doStop();
		}
		instance = new FavoriteArchivesImageGetterSetter(heading, context, searchResults, programListView,downloadsFragment);
		return instance;
	}

	/**
	 * Runs on the UI thread before the background work. It does something only when the fragment
	 * exists, the list is non-empty and the ListView is set: it creates and attaches the adapter
	 * the first time, and later reuses it by swapping its content.
	 */
	public void onPreExecute() {

		if(downloadsFragment!=null){
			if (PlayersActivity.isNotEmptyOrNull(searchResults)
					&& programListView != null) {
				if (downloadsFragment.slf == null) {
					downloadsFragment.slf = new FavoriteListFiller(heading,context, searchResults, programListView);
					Log.e("Downloads", "I'm setting adapter ");
					programListView.setAdapter(downloadsFragment.slf);
				} else {
					downloadsFragment.slf.mContent = searchResults;
					downloadsFragment.slf.notifyDataSetChanged();
				}
			}}
			
	}

	/**
	 * Images are looked up in the cache first and downloaded only when no drawable could be made
	 * from the cached file. An exception in a post item reaches only the outer catch and ends the
	 * whole loop, while category items have their own catches and the loop continues.
	 */
	public Void doInBackground(Void... arg0) {

		
		isRunning = true;
		try {
			if (searchResults != null) {
				for (int i = 0; i < searchResults.size(); i++) {
					
					SearchResult sr = searchResults.get(i);
					Log.e("D100ArchiveArchiveJSONFetcherImageGetter","sr is "+sr);
					if(sr!=null && sr instanceof SearchResultPost)
					{
						SearchResultPost srp = (SearchResultPost)sr;
						Log.e("D100ArchiveArchiveJSONFetcherImageGetter","srp.d is "+srp.drawable);
						if(srp.drawable==null)
						{
							String fileName = getFileNameFromUrl(srp.thumbnail);
							fileName = makeFileNameUnique(srp,fileName);
							
							Log.e("D100ArchiveArchiveJSONFetcherImageGetter","filename is "+fileName);
							if(doesExistsFile(fileName))
							{
								srp.drawable = ImageGetterSetter.getDrawableFromPath(fileName);
							}
							// Checked again because the drawable is still null either when no
							// cached file exists or when the cached file could not be turned into
							// a drawable.
							if(srp.drawable==null)
							{
								Log.e("D100ArchiveArchiveJSONFetcherImageGetter","in download block");

								// The download is skipped when either name is empty, but the load
								// from the path below is still tried.
								if(PlayersActivity.isNotEmptyOrNull(fileName)&&PlayersActivity.isNotEmptyOrNull(srp.thumbnail))
									downloadImageFile(fileName, srp.thumbnail);
								Log.e("D100ArchiveArchiveJSONFetcherImageGetter","filename is "+fileName+"doesExistsFile(fileName) is "+doesExistsFile(fileName));
								srp.drawable = ImageGetterSetter.getDrawableFromPath(fileName);
							}
							Log.e("D100ArchiveArchiveJSONFetcherImageGetter","filename is "+fileName+"srp.d is "+srp.drawable);


						}
					}
					else if(sr!=null &&sr instanceof SearchResultCategories)
					{
						try{
							SearchResultCategories src = (SearchResultCategories)sr;
							if(src!=null&&src.drawable==null)
							{
								// Stops the link loop at the first candidate that either loads
								// from cache or downloads.
								boolean found = false;
								Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","getting links ");
								// Returns null on any failure, and the null check in the loop
								// condition then skips the loop.
								ArrayList<String> thumnailLinks = getThumbailLinkFor(src);
								Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","thumbnail is "+thumnailLinks);

								for(int k  =0; thumnailLinks!=null && !found && k<thumnailLinks.size();k++)
								{
									try{
										String link = thumnailLinks.get(k);
										String fileName = getFileNameFromUrl(link);
										fileName = makeFileNameUnique(src, fileName);
										Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","filename is "+fileName);

										if(doesExistsFile(fileName))
										{
											src.drawable = ImageGetterSetter.getDrawableFromPath(fileName);
											if(src.drawable!=null)
												found = true;
										}
										if(src.drawable==null)
										{
											Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","in downlaod block ");

											// found takes the download's result, so a completed
											// download ends the search over links.
											found  = downloadImageFile(fileName, link);
											src.drawable = ImageGetterSetter.getDrawableFromPath(fileName);
										}
									}
									catch(Throwable t){
										Log.e("D100ArchivesFavchecker","exception",t);

									}
								}
							}
						}
						catch(Throwable t)
						{
							Log.e("D100ArchivesFavchecker","exception",t);

						}
					}

					// Checked at the end of each item.
					if(cancelRunning)break;

					
				}
				
			}
		} catch (Throwable t) {
			Log.e("D100ArchivesFavchecker","exception occured",t);

		} 
		
		return null;
	}
	/**
	 * Builds one SearchResultPost for each post, using only the first attachment. A post whose
	 * attachment data fails to parse is still added with whatever fields were set before the
	 * failure, so the result has as many entries as posts. A missing posts array makes the method
	 * return null.
	 */
	ArrayList<SearchResult> jsonProcessorForRecentArchive(JSONObject jsonobj)
	{
		ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();

		try{
			Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","inputin jsonProcessorForRecentArchive 1");
			JSONArray postArr = jsonobj.getJSONArray(TAG_POSTS);
			Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","in jsonProcessorForRecentArchive 2");


			for(int i =0;postArr!=null&&i<postArr.length();i++)
			{
				JSONObject post = (JSONObject)postArr.get(i);
				Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","in jsonProcessorForRecentArchive 3");

				SearchResultPost sr = new SearchResultPost();
				Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","in jsonProcessorForRecentArchive 6");

				
				try{
					Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","in jsonProcessorForCategories 1");
					JSONArray attachments = post.getJSONArray(TAG_ATTACHMENTS);
					Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","in jsonProcessorForCategories 2");

					JSONObject attachment = (JSONObject)attachments.get(0);
					sr.title_for_category = attachment.getString(TAG_TITLE);

					// Link order: the attachment's own url first, then each IMAGE_FIELDS entry
					// found directly on the attachment, then each one under its images object. The
					// same URL can appear more than once.
					sr.thumbnail_link_for_category = new ArrayList<String>();
					sr.thumbnail_link_for_category.add(attachment.getString(TAG_URL));
					sr.parent_id_in_attachments = attachment.getString(TAG_PARENT);

					// optJSONObject gives null when there is no images object; each read in the
					// second loop then throws, is swallowed, and adds nothing.
					JSONObject images = attachment.optJSONObject(TAG_IMAGES);
					
					int k ;
					// getJSONObject throws for a key that is absent or not an object, so keys such
					// as url, whose value here is a string, are skipped silently.
					for(k = 0;k<IMAGE_FIELDS.length;k++)
					{
						try{
							JSONObject fullImage = attachment.getJSONObject(IMAGE_FIELDS[k]);
							sr.thumbnail_link_for_category.add(fullImage.getString(TAG_URL));
						}
						catch(Throwable t){
						}
					}
					for(k = 0;k<IMAGE_FIELDS.length;k++)
					{
						try{
							JSONObject fullImage = images.getJSONObject(IMAGE_FIELDS[k]);
							sr.thumbnail_link_for_category.add(fullImage.getString(TAG_URL));
						}
						catch(Throwable t){
						}
					}
					Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","sr.title_for_category is "+sr.title_for_category+" \tsr.thumbnail_link_for_category  is "+sr.thumbnail_link_for_category);


				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
				searchResults.add(sr);

			}

		}
		catch(Throwable t)
		{
			t.printStackTrace();
			return null;
		}
		return searchResults;

	}


	/**
	 * Searches the portfolio posts by the category's title and returns the candidate links of the
	 * first post that matches the category. It returns null when the request fails, nothing
	 * matches or an exception occurs.
	 */
	private ArrayList<String> getThumbailLinkFor(SearchResultCategories id) {
		if (id != null) {
			try{
				String url = D100Application.getServerToUseFivePointZero(true)
						+ "api/get_search_results/?search=" + PlayersActivity.urlEncoded(id.title)
						+ "&post_type=avada_portfolio";

				Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","url is "+url);

				JSONObject jsonobj = JSONParser.getJSONFromUrl(url);
				// errorOccured is a flag on JSONParser that is read together with the null check
				// before the reply is used.
				if(!JSONParser.errorOccured&&jsonobj!=null)
				{
					ArrayList<SearchResult> tempResult = jsonProcessorForRecentArchive(jsonobj);
					if(tempResult!=null&&tempResult.size()>0){

						// When filterOutFor keeps nothing, get(0) throws, and the catch below
						// turns that into a null result.
						SearchResult sr = filterOutFor(tempResult,id).get(0);
						Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","sr first is "+sr);
						if(sr instanceof SearchResultPost)
						{
							Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories","returning "+((SearchResultPost)sr).thumbnail_link_for_category);
							return ((SearchResultPost)sr).thumbnail_link_for_category;
						}
					}	
				}}
			catch(Throwable t)
			{

				Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories"," exception occured getting link ",t);
			}


		}
		return null;

	}
	/**
	 * Keeps posts whose attachment title equals the category title, or whose attachment parent
	 * equals the category id, both ignoring case. A post with no attachment title is dropped even
	 * if its parent id matches. When the category has neither an id nor a title, the result is
	 * empty.
	 */
	ArrayList<SearchResult> filterOutFor(
			ArrayList<SearchResult> input, SearchResultCategories id) {
		Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories"," i'm filterout id is"+id);

		ArrayList<SearchResult> tempResults = new ArrayList<SearchResult>();
		if(PlayersActivity.isNotEmptyOrNull(id.id)||PlayersActivity.isNotEmptyOrNull(id.title))
		{
			for(int i =0;input!=null&&i<input.size();i++)
			{
				SearchResult sr = input.get(i);
				if(sr!=null&&sr instanceof SearchResultPost)
				{
					if(	((SearchResultPost)sr).title_for_category!=null 
							&& (((SearchResultPost)sr).title_for_category.equalsIgnoreCase(id.title)|| (((SearchResultPost)sr).parent_id_in_attachments!=null && ((SearchResultPost)sr).parent_id_in_attachments.equalsIgnoreCase(id.id))
									))
					{
						tempResults.add(sr);


					}
					Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories"," tempResults is"+tempResults);
				}

			}
		}
		Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategoriesFiltering"," tempResults is"+tempResults);

		return tempResults;
	}

	


	/**
	 * Starts at mode 1, the first of the encodings.
	 */
	public boolean downloadImageFile(String fileNameWithExtension,String urlink)
	{
		return downloadImageFile(fileNameWithExtension,urlink,1);
	}

	// Tries up to three ways of encoding the file name in the url before giving up
	public boolean downloadImageFile(String fileNameWithExtension,String urlink,int mode)
	{
		Log.e("D100ArchiveImagesDownload","filename is "+fileNameWithExtension + "urlink is "+urlink+" mode is "+mode);
		// Any other mode returns false, which ends the retry chain after mode 3 fails.
		if(mode==1||mode==2||mode==3)
		{
			// Each retry gets this original link, so every mode encodes from the unencoded URL.
			String oldUrlink = new String(urlink);
			try {
				String fileNameinUrl = getFileNameFromUrl(urlink);
				Log.e("D100ArchiveImagesDownload","fileNameinUrl is "+fileNameinUrl);

				String encodedFileNameInUrl = "";

				if(mode==1)
					encodedFileNameInUrl = PlayersActivity.urlEncoded(fileNameinUrl);
				else if(mode==2)
					encodedFileNameInUrl = PlayersActivity.urlEncoded(StringEscapeUtils.escapeJava(fileNameinUrl));
				else if(mode==3)
					encodedFileNameInUrl = fileNameinUrl;

				Log.e("D100ArchiveImagesDownload","encodedFileNameInUrl is "+encodedFileNameInUrl);
				// replace changes every occurrence of the file name in the URL, not only the last
				// path segment.
				String newUrl = urlink.replace(fileNameinUrl,encodedFileNameInUrl);
				Log.e("D100ArchiveImagesDownload","new url is "+newUrl);

				// mkdir creates one level at a time, so D100 is made before Resources.
				File path = Environment.getExternalStorageDirectory();
				File directory = new File(path, "D100");
				if (!directory.isDirectory()) {
					directory.mkdir();
				}
				File innerDirectory = new File(directory, "Resources");
				if (!innerDirectory.isDirectory()) {
					innerDirectory.mkdir();
				}
				// An existing file of this name is created empty if absent and later overwritten
				// by the FileOutputStream.
				File file = new File(innerDirectory, fileNameWithExtension);
				if (!file.exists()) {
					file.createNewFile();
				}
				Log.e("D100ArchiveImagesDownload","file is "+file);

				URL url = new URL(newUrl);
				Log.e("D100ArchiveImagesDownload","url is "+url);
				URLConnection ucon = url.openConnection();
				// A connect or read that exceeds 15 seconds throws, which moves on to the next
				// mode.
				ucon.setConnectTimeout(15000);
				ucon.setReadTimeout(15000);

				Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "ucon is " + ucon);


				//get the total size of the file
				int contlength = ucon.getContentLength();

				Log.e("D100ArchiveImagesDownload","contlength is "+contlength);

				DataInputStream is = new DataInputStream(ucon.getInputStream());

				Log.e("D100ArchiveImagesDownload","is is "+is);

				byte[] data;
				try {
				// read up to the announced size, or until the end of the stream when the size is unknown
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				// With a known length of 20000 the reads take 8192, 8192 and then 3616 bytes. With
				// an unknown length (-1) it reads until the stream ends.
				long remaining = contlength >= 0 ? contlength : Long.MAX_VALUE;
				int read;
				while (remaining > 0 && (read = is.read(chunk, 0, (int) Math.min(chunk.length, remaining))) != -1) {
					buffer.write(chunk, 0, read);
					remaining -= read;
				}
				// A known length that the stream did not deliver becomes an EOFException, which
				// the outer catch answers with the next mode.
				if (contlength >= 0 && remaining > 0) {
					is.close();
					throw new EOFException();
				}
				// The whole body is held in memory, and the file is written only after the read
				// completes.
				data = buffer.toByteArray();
				} finally {
					is.close();
				}

				DataOutputStream os = new DataOutputStream(new FileOutputStream(	file));

				Log.e("D100ArchiveImagesDownload","os is "+os);
				try {
				os.write(data);

				os.flush();
				} finally {
					os.close();
				}
				Log.e("D100ArchiveImagesDownload","file is "+file);
				// Returns true once the bytes are written, even when the body was empty.
				return true;

			}
			catch(Throwable t){
				Log.e("D100ArchiveImagesDownload","error is "+t,t);

				// Every Throwable in this attempt, including file errors, leads to a retry with
				// the next mode.
				return downloadImageFile(fileNameWithExtension, oldUrlink, mode+1);
			}}
		return false;
	}

	/**
	 * Order in which image-size entries are added as candidate links after the attachment's own
	 * url.
	 */
	private static final String[] IMAGE_FIELDS = new String[]{TAG_THUMBNAIL,TAG_URL,TAG_IMAGES,TAG_IMAGES_FULL,TAG_IMAGES_MEDIUM,TAG_IMAGES_BLOG_LARGE,TAG_IMAGES_BLOG_MEDIUM,TAG_IMAGES_RELATED_IMG,TAG_IMAGES_PORTFOLIO_ONE,TAG_IMAGES_PORTFOLIO_TWO,TAG_IMAGES_PORTFOLIO_THREE,TAG_IMAGES_PORTFOLIO_FOUR,TAG_PORTFOLIO_FULL,TAG_RECENT_POSTS,TAG_RECENT_WORKS_THUMBNAIL,TAG_SHOP_THUMBNAIL,TAG_SHOP_CATALOG,TAG_SHOP_SINGLE};


	public static String getFileNameFromUrl(String url)
	{
		if(url!=null)
		{
			String fileNameWithoutExt = FilenameUtils.getBaseName(url);
			String extension = FilenameUtils.getExtension(url);

			String fileNameWithExtension = fileNameWithoutExt+"."+extension;
			return fileNameWithExtension ;
		}
		return null;
	}

	/**
	 * Returns fileName as given for every input, so the cache name depends only on the URL.
	 */
	public String makeFileNameUnique(SearchResult sr,String fileName)
	{
		if(sr!=null)
		{
			if(sr instanceof SearchResultCategories)
			{
				SearchResultCategories src = (SearchResultCategories)sr;
			}
			else if(sr instanceof SearchResultPost)
			{
				SearchResultPost srp = (SearchResultPost)sr;
			}
		}
		return  fileName;
	}

	/**
	 * Creates the D100/Resources directories as a side effect. Any exception, such as one caused
	 * by a null name, makes it report false.
	 */
	public boolean doesExistsFile(String fileNameWithExtension)
	{
		try{
			File path = Environment.getExternalStorageDirectory();
			File directory = new File(path, "D100");
			if (!directory.isDirectory()) {
				directory.mkdir();
			}
			File innerDirectory = new File(directory, "Resources");
			if (!innerDirectory.isDirectory()) {
				innerDirectory.mkdir();
			}
			File file = new File(innerDirectory, fileNameWithExtension);
			return file.exists();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			return false;
		}

	}

	public void onPostExecute(Void result) {
		// Clears the shared instance, if it is still this task, so the next getInstance call has no task to stop.
		if(instance==this)
			instance = null;

		// A stopped task leaves the adapter alone, because getInstance has already created a newer
		// task for the list.
		if(cancelRunning) return;
		if(downloadsFragment!=null){
			if(downloadsFragment.slf!=null)
			{
				// Reassigns the list whose items were filled in place, and notifyDataSetChanged
				// redraws the rows with the new drawables.
				downloadsFragment.slf.mContent = searchResults;

				downloadsFragment.slf.notifyDataSetChanged();
			}}


	}

}
