/*
 * Fetches one page of archive posts or category entries from the server's JSON API on a background
 * thread and adds them to a list the caller supplies. onPreExecute notifies the listener, then
 * doInBackground copies the page counter. It picks a query with queryFormer, fetches and checks it
 * in processMessageNew, and parses it with jsonProcessor, which appends to searchResults. Then it
 * removes entries that fail the channel, program or keyword criteria. onPostExecute writes the
 * page counts back and hands the criteria to the listener. The parsers set
 * hasObtainedChannelCategories or hasObtainedPosts on the shared SearchCriteria, and later runs
 * read these flags to choose a different query.
 */
package hk.d100;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * With all three type parameters Void, results go out only through the shared searchResults list,
 * the pageCounter fields and the criteria flags, not through the task's return value.
 */
public class ArchiveJSONFetcher extends AsyncTask<Void, Void, Void> {
	public static final String
	TAG_ARCHIVE_DOWNLOAD = "archive_audio_link",     TAG_DATE = "date",          TAG_ID = "id",

	TAG_ARCHIVE_AUDIO_LINK = "archive_audio_link",   TAG_CUSTOM_FIELDS ="custom_fields", TAG_POSTS = "posts", TAG_STATUS = "status", 
	TAG_ARCHIVE_VIDEO_LINK = "archive_video_link",  	TAG_TAGS = "tags",
	TAG_THUMBNAIL = "thumbnail",  TAG_TITLE = "title",  TAG_URL = "url"

	;
	private static final String	TAG_CATEGORIES = "categories", TAG_PARENT = "parent", TAG_POST_COUNT = "post_count",
			TAG_PAGES = "pages", TAG_THUMBNAIL_IMAGES = "thumbnail_images", TAG_ATTACHMENTS = "attachments", TAG_IMAGES = "images",
			TAG_IMAGES_FULL = "full", TAG_IMAGES_MEDIUM = "medium",  TAG_IMAGES_BLOG_LARGE = "blog-large", TAG_IMAGES_BLOG_MEDIUM = "blog-medium", TAG_IMAGES_RELATED_IMG = "related-img", TAG_IMAGES_PORTFOLIO_ONE = "portfolio-one",
			TAG_IMAGES_PORTFOLIO_TWO = "portfolio-two",  TAG_IMAGES_PORTFOLIO_THREE = "portfolio-three", TAG_IMAGES_PORTFOLIO_FOUR = "portfolio-four",
			TAG_PORTFOLIO_FULL = "portfolio-full", TAG_RECENT_POSTS = "recent-posts", TAG_RECENT_WORKS_THUMBNAIL = "recent-works-thumbnail", TAG_SHOP_THUMBNAIL = "shop_thumbnail", TAG_SHOP_CATALOG = "shop_catalog", TAG_SHOP_SINGLE = "shop_single";
	/**
	 * URLs go into thumbnail_link_for_category in this order, and missing sizes are skipped, so a
	 * list position does not stand for a fixed image size.
	 */
	private static final String[] IMAGE_FIELDS = {TAG_THUMBNAIL, TAG_URL, TAG_IMAGES, TAG_IMAGES_FULL, TAG_IMAGES_MEDIUM, TAG_IMAGES_BLOG_LARGE, TAG_IMAGES_BLOG_MEDIUM, TAG_IMAGES_RELATED_IMG, TAG_IMAGES_PORTFOLIO_ONE, TAG_IMAGES_PORTFOLIO_TWO, TAG_IMAGES_PORTFOLIO_THREE, TAG_IMAGES_PORTFOLIO_FOUR, TAG_PORTFOLIO_FULL, TAG_RECENT_POSTS, TAG_RECENT_WORKS_THUMBNAIL, TAG_SHOP_THUMBNAIL, TAG_SHOP_CATALOG, TAG_SHOP_SINGLE};

	/**
	 * pageNo and totalpages are copied from pageCounter when doInBackground starts and copied back
	 * in onPostExecute.
	 */
	int pageNo = 0;
	int totalpages = 1;
	View view;

	/**
	 * Supplied by the caller and changed in place: the parsers append to it without clearing it,
	 * and the filters remove from it, so entries from earlier runs on the same list are filtered
	 * again.
	 */
	ArrayList<SearchResult> searchResults;
	SearchCriteria searchCriteria;
	OnPostExecutor postExecutor;
	D100Archive.TotalPageCount pageCounter;
	/**
	 * Only stores references; nothing is fetched until the task is executed.
	 */
	public ArchiveJSONFetcher(SearchCriteria searchFor, ArrayList<SearchResult> searchResultHolder, OnPostExecutor onPostExecutor, D100Archive.TotalPageCount pageCounter) {
		Log.e("D100ArchiveArchiveJSONFetcher", "I'm in ArchiveJSONFetcher constructor "+ searchFor);
		this.searchCriteria = searchFor;

		this.searchResults = searchResultHolder;
		this.postExecutor = onPostExecutor;
		this.pageCounter = pageCounter;

	}
	
	/**
	 * Runs on the UI thread before doInBackground, so the listener and PlayersActivity are updated
	 * before the network call starts.
	 */
	@Override
	public void onPreExecute() {
		Log.e("D100ArchiveArchiveJSONFetcher", "I'm in ArchiveJSONFetcher onpreexecute ");

		if(postExecutor != null)
		{
			postExecutor.onPreExecute();
		}

		if(PlayersActivity.instance != null)
		{
			PlayersActivity.instance.comeBackToMain();
		}
		
	}
	
	/**
	 * Keeps posts whose category ids include id and category entries whose parent equals id, and
	 * removes everything else, including null entries and other SearchResult types. An empty or
	 * null id leaves the list unchanged.
	 */
	void filterOutFor(String id)
	{
		
		Log.e("D100ArchiveChannelTypefiltering", " i'm filterout id is"+ id);

		if(this.isNotEmptyOrNull(id))
		{
			// i advances only when an entry is kept, because remove(i) shifts the next entry into
			// slot i. For example, with id "5", the list [post in 5, category with parent 7, post
			// in 5] loses only the middle entry.
			for(int i = 0; this.searchResults != null && i < this.searchResults.size(); )
			{
				SearchResult sr = this.searchResults.get(i);
				boolean matchFound = false;
				
				if(sr != null)
				{
					if(sr instanceof SearchResultPost)			
					{
						Log.e("D100ArchiveChannelTypefiltering", " ((SearchResultPost) sr).categories is"+ ((SearchResultPost) sr).categories);
						if(PlayersActivity.stringArrayContainsItem(((SearchResultPost) sr).categories, id))
						{
							Log.e("D100ArchiveChannelTypefiltering", " contains, adding");
							
							matchFound = true;
						}
					}
					else if(sr instanceof SearchResultCategories)			
					{
						Log.e("D100ArchiveChannelTypefiltering", " ((SearchResultCategories) sr).parent is"+ ((SearchResultCategories) sr).parent);

						
						if((((SearchResultCategories) sr).parent != null) && ((SearchResultCategories) sr).parent.equals(id))
						{
							matchFound = true;
						}
					}
				}
				
				if(!matchFound)
				
				{
					this.searchResults.remove(i);

				}
				
				else
				{
					i++;
				}
			}
		}

		Log.e("D100ArchiveChannelTypefiltering", " tempResults is"+ this.searchResults);

	}
	
	/**
	 * Keeps posts whose title or space-joined tags contain the keyword, ignoring case, and
	 * category entries whose title contains it. For example, "News" keeps a post titled "Morning
	 * news".
	 */
	void filterOutForKeyword(String keyword)
	{
		
		Log.e("D100ArchiveChannelTypefiltering", " i'm filterout id is"+ keyword);

		if(this.isNotEmptyOrNull(keyword))
		{
			for(int i = 0; this.searchResults != null && i < this.searchResults.size(); )
			{
				SearchResult sr = this.searchResults.get(i);
				// The keyword is lowercased once per pass; repeating it changes nothing, and
				// category titles are compared against this lowercased form.
				keyword = keyword.toLowerCase();
				boolean matchFound = false;
				
				if(sr != null)
				{
					if(sr instanceof SearchResultPost)			
					{
						Log.e("D100ArchiveChannelTypefiltering", " ((SearchResultPost) sr).categories is"+ ((SearchResultPost) sr).title);
						if((((SearchResultPost) sr).title != null && ((SearchResultPost) sr).title.toLowerCase().contains(keyword.toLowerCase()))
								|| 
								((((SearchResultPost) sr).tags != null) && ((SearchResultPost) sr).tags.toLowerCase().contains(keyword .toLowerCase())))
						{
							matchFound = true;
						}
					}
					else if(sr instanceof SearchResultCategories)			
					{
						Log.e("D100ArchiveChannelTypefiltering", " ((SearchResultCategories) sr).parent is"+ ((SearchResultCategories) sr).title);

						
						if((((SearchResultCategories) sr).title != null) && (((SearchResultCategories) sr).title).toLowerCase().contains(keyword))
						{
							matchFound = true;
						}
					}
				}
				
				if(!matchFound)
				
				{
					this.searchResults.remove(i);

				}
				else
				{
					i++;
				}
			}
		}


		Log.e("D100ArchiveChannelTypefiltering", " tempResults is"+ this.searchResults);

	}
	
	/**
	 * Matches post dates by exact string equality, so the format must be the same as the server's
	 * date field. Category entries are always kept.
	 */
	void filterOutForDate(String date)
	{

		Log.e("D100ArchiveChannelTypefiltering", " i'm filterout id is"+ date);

		if(this.isNotEmptyOrNull(date))
		{
			for(int i = 0; this.searchResults != null && i < this.searchResults.size(); )
			{
				SearchResult sr = this.searchResults.get(i);
				boolean matchFound = false;
				
				if(sr != null)
				{
					if(sr instanceof SearchResultPost)			
					{
						if((((SearchResultPost) sr).date != null) && ((SearchResultPost) sr).date.equals(date))
						{
							matchFound = true;
						}
					}
					else if(sr instanceof SearchResultCategories)			
					{
						matchFound = true;
					}
				}
				
				if(!matchFound)
				
				{
					this.searchResults.remove(i);
				}
				
				else
				{
					i++;
				}
			}
		}


		Log.e("D100ArchiveChannelTypefiltering", " tempResults is"+ this.searchResults);

	}

	/**
	 * programId and the general-index flag are not considered, so criteria holding only a
	 * programId still count as empty here.
	 */
	public boolean isEmptyOrNullSc(SearchCriteria sc)
	{
		return
				sc == null ||
				(isEmptyOrNull(sc.channelId)) && (isEmptyOrNull(sc.date)) && (isEmptyOrNull(sc.keyword)) 
				                      
				;
	}

	public boolean isForGeneralCategoriesSc(SearchCriteria sc)
	{
		return sc != null ? 
				sc.getGeneralCategoryIndex
		                      
				: false;
	}

	/**
	 * True only for a channel-only search after the category index has been loaded. In that case
	 * doInBackground skips the network call and only narrows the list it already has.
	 */
	public boolean isForChannelIdRelated(SearchCriteria sc)
	{
		return sc != null && 
				(isNotEmptyOrNull(sc.channelId)) && (isEmptyOrNull(sc.date)) && (isEmptyOrNull(sc.keyword))
				&& sc.hasObtainedChannelCategories		                      
				;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		
		// pageCounter is dereferenced here without a null check, so a non-null counter is required
		// to reach this point.
		this.pageNo = this.pageCounter.pageNumber;
		this.totalpages = this.pageCounter.pagecount;

		if(
				!isForChannelIdRelated(searchCriteria)
				 )
		{
			this.processMessageNew(D100Application.getServerToUseFivePointZero(true));
		}

		
		// Filters run after any fetch. A channel search keeps the sub-categories of that channel,
		// a program search keeps posts tagged with that program, and a keyword then narrows
		// whatever is left.
		if(searchCriteria != null)
		{
			
			if(isNotEmptyOrNull(searchCriteria.channelId))
			{				
				this.filterOutFor(searchCriteria.channelId);
			}
			if(isNotEmptyOrNull(searchCriteria.programId))
			{				
				this.filterOutFor(searchCriteria.programId);
			}
			
			if(this.isNotEmptyOrNull(searchCriteria.keyword))
			{
				this.filterOutForKeyword(searchCriteria.keyword);
			}

			
		}
		
		return null;
	}
	
	/**
	 * Runs on the UI thread after doInBackground returns; totalpages may have been updated from
	 * the response's pages field.
	 */
	@Override
	public void onPostExecute(Void result) {
		if(pageCounter != null)
		{

			pageCounter.pagecount = this.totalpages;
			pageCounter.pageNumber = this.pageNo;
		}
		if(postExecutor != null)
		{
			postExecutor.onPostExecute(this.searchCriteria);
		}
	}
	
	/**
	 * The outer condition is the negation of isForChannelIdRelated, so a skipped fetch returns
	 * true. It returns false on a parser error, a null response, a status other than "ok", or any
	 * thrown exception. The list returned by jsonProcessor is not used.
	 */
	public boolean processMessageNew(String serverUrl) {
	    boolean success = true;
	    
	    if(this.searchCriteria == null
	    		||	(
	    				!(isNotEmptyOrNull(searchCriteria.channelId)) || !(isEmptyOrNull(searchCriteria.date)) || !(isEmptyOrNull(searchCriteria.keyword))
	    				|| !searchCriteria.hasObtainedChannelCategories
	    				)
	    			)
	    {
			try {
				String queryString = queryFormer();
				queryString = queryString.startsWith("/") ? queryString.substring(1) : queryString; // serverUrl ends in "/"
				String urlString = serverUrl + queryString;
				
				JSONObject json = JSONParser.getJSONFromUrl(urlString);
				
		        // The whole response, indented by 2, is logged only when isSmall is true.
		        if(PlayersActivity.isSmall() && json != null)
		        {
					String plainText = "!!!!!!!!!! json is !!!!!!!!!!" + json.toString(2);

					Log.e(PlayersActivity.isSmall() ? "D100ArchiveChannelTypeFilteringChanges" :
		    				"D100ArchiveArchiveJSONFetcherLooper", plainText
		    				);

		        }

		        
				// JSONParser.errorOccured is a static flag read together with the null check;
				// either one ends the method before any status field is read.
				if(JSONParser.errorOccured || json == null)
				{
					success = false;
					return success;
				}
				else
				{
					
					String result = json.getString(TAG_STATUS);
					Log.e("D100ArchiveArchiveJSONFetcher", "result is" + result);
					
					if (result.equals("ok"))
					{
	
						// If pages is missing, the exception is ignored and totalpages keeps the
						// value it had on entry.
						try
						{
							totalpages = json.getInt(ArchiveJSONFetcher.TAG_PAGES);
							pageCounter.pagecount = totalpages;
						}
						catch (Throwable e) {
						}

						Log.e("D100ArchiveArchiveJSONFetcher", "totalpages is" + totalpages);
						
						this.jsonProcessor(json);
						
					}				
					else {		      
						success = false;
				        return success;
				        
					}	
						
				}
			} catch (Throwable e) {
				Log.e("D100ArchiveArchiveJSONFetcherLooper", "error occured", e);
		        if(PlayersActivity.isSmall())
		        {
		    		Log.e(PlayersActivity.isSmall() ? "D100ArchiveChannelTypeFilteringChanges" :
		    				"D100ArchiveArchiveJSONFetcherLooper", "!!!!!!!!!! error occured !!!!!!!!!!", e
		    				);

		        }
			
				success = false;
			}

	    }

		return success;
	
	}
	
	boolean isNotEmptyOrNull(String s)
	{
		return
				(
						s != null && s.length() > 0
						);
	}

	boolean isEmptyOrNull(String s)
	{
		return
				(
						s == null || s.length() < 1
						);
	}

	/**
	 * True only when pageNo is positive and criteria are present.
	 */
	boolean doCheckpageNumber()
	{
		return 
		pageNo > 0
		&& searchCriteria != null;
	}

	/**
	 * The first matching branch wins. The general-index flag comes first, then any non-empty date,
	 * which always sends the date query whatever the channel or keyword. A programId comes next,
	 * then the channel and keyword combinations. For example, channelId "12" with keyword "rock"
	 * requests "/api/get_category_index/?parent=12" until categories are obtained, and a search
	 * for page pageNo after that.
	 */
	String queryFormer()
	{
		Log.e("D100ArchiveArchiveJSONFetcherLooperPageSummary", "sC is "+ searchCriteria + " pageno is " + pageNo);

		if(searchCriteria != null)
		{
			if(searchCriteria.getGeneralCategoryIndex)
			{
				// This path has no leading slash, unlike the others; processMessageNew removes a
				// leading slash, so both forms join the server URL the same way.
				return "api/get_category_index/";
			}
			
			if(isNotEmptyOrNull(this.searchCriteria.date))
			{
				return "/api/get_date_posts/?date="+ searchCriteria.date
						+"&include=id,title,tags,url,thumbnail,date,categories,custom_fields&count=20" +
						"&page=" + pageNo;			
			}

			if(isNotEmptyOrNull(this.searchCriteria.programId))
			{
				return "/api/get_category_posts/?id="+ searchCriteria.programId
						+ "&count=40&page=" + pageNo;			
			}

			if(isNotEmptyOrNull(this.searchCriteria.channelId) && isEmptyOrNull(this.searchCriteria.date) && isEmptyOrNull(this.searchCriteria.keyword))
			{
				return "/api/get_category_index/?parent="+ searchCriteria.channelId;
			}

			if(isEmptyOrNull(this.searchCriteria.channelId) && isNotEmptyOrNull(this.searchCriteria.date) && isEmptyOrNull(this.searchCriteria.keyword))
			{
				return "/api/get_date_posts/?date="+ searchCriteria.date
						+"&include=id,title,tags,url,thumbnail,date,categories,custom_fields&count=20" +
						"&page=" + pageNo;			
			}

			// Before categories are obtained, a keyword-only search loads the full category index
			// instead. Only the keyword is URL-encoded; dates and ids are inserted as they are.
			if(isEmptyOrNull(this.searchCriteria.channelId) && isEmptyOrNull(this.searchCriteria.date) && isNotEmptyOrNull(this.searchCriteria.keyword))
			{
				return 
						searchCriteria.hasObtainedChannelCategories ? 
				"/api/get_search_results/?search="+ PlayersActivity.urlEncoded(searchCriteria.keyword)
						+"&include=id,title,tags,url,thumbnail,categories,date,custom_fields&count="+ "20"
								+ "&page=" + pageNo
				:
					 "/api/get_category_index/"
				;			
			}

			if(isNotEmptyOrNull(this.searchCriteria.channelId) && isNotEmptyOrNull(this.searchCriteria.date) && isEmptyOrNull(this.searchCriteria.keyword))
			{
				return "/api/get_date_posts/?date="+ searchCriteria.date
						+"&include=id,title,tags,url,thumbnail,date,categories,custom_fields&count=20" +
						"&page=" + pageNo;			
			}


			if(isNotEmptyOrNull(this.searchCriteria.channelId) && isEmptyOrNull(this.searchCriteria.date) && isNotEmptyOrNull(this.searchCriteria.keyword))
			{
				return 
				searchCriteria.hasObtainedChannelCategories ? 
						"/api/get_search_results/?search="+ PlayersActivity.urlEncoded(searchCriteria.keyword)
						+"&include=id,title,tags,url,thumbnail,date,categories,custom_fields&count="+ "20"
						+ "&page=" + pageNo
						:

							"/api/get_category_index/" + "?parent=" + searchCriteria.channelId
						
				;			
			}

			if(isEmptyOrNull(this.searchCriteria.channelId) && isNotEmptyOrNull(this.searchCriteria.date) && isNotEmptyOrNull(this.searchCriteria.keyword))
			{
				return "/api/get_date_posts/?date="+ searchCriteria.date
						+"&include=id,title,tags,url,thumbnail,date,categories,custom_fields&count=20" +
						"&page=" + pageNo;			
			}

			if(isNotEmptyOrNull(this.searchCriteria.channelId) && isNotEmptyOrNull(this.searchCriteria.date) && isNotEmptyOrNull(this.searchCriteria.keyword))
			{
				return "/api/get_date_posts/?date="+ searchCriteria.date
						+"&include=id,title,tags,url,thumbnail,date,categories,custom_fields&count=20" +
						"&page=" + pageNo;			
			}
		
		}

			// Used when criteria are null or no branch above matches, for example when channel,
			// date, keyword and programId are all empty and the general-index flag is false.
			return 
					"/api/get_recent_posts/?include=id,title,tags,url,thumbnail,date,categories,custom_fields&count=20" +
							"&page=" + pageNo
					
					;
		
	}
	
	/**
	 * The branches here follow queryFormer's choices, so index queries are parsed from
	 * "categories" and all others from "posts". Returns null when searchResults is null.
	 */
	ArrayList<SearchResult> jsonProcessor(JSONObject json)
	{
		Log.e("D100ArchiveArchiveJSONFetcher", "srs is" + this.searchResults
				+ " sc is " + searchCriteria);

		if(this.searchResults != null)
		{
			if(this.searchCriteria != null)
			{
				if(searchCriteria.getGeneralCategoryIndex)
				{
					Log.e("D100ArchiveArchiveJSONFetcher", "going for jsonProcessorForChannelIndexes ");
					return jsonProcessorForChannelIndexes(json);
				}
				else if(isNotEmptyOrNull(this.searchCriteria.programId))
				{
					return jsonProcessorForRecentArchive(json);
				}
				else if(isNotEmptyOrNull(this.searchCriteria.date))
				{
					return jsonProcessorForRecentArchive(json);
				}
				else if(isNotEmptyOrNull(this.searchCriteria.channelId) && isEmptyOrNull(this.searchCriteria.date) && isEmptyOrNull(this.searchCriteria.keyword))
				{
					return jsonProcessorForChannelIndexes(json);
				}
				else if(isEmptyOrNull(this.searchCriteria.channelId) && isEmptyOrNull(this.searchCriteria.date) && isNotEmptyOrNull(this.searchCriteria.keyword))
				{
					return 
							searchCriteria.hasObtainedChannelCategories ?
					jsonProcessorForRecentArchive(json)
					:
					jsonProcessorForChannelIndexes(json);
				}
				else if(isNotEmptyOrNull(this.searchCriteria.channelId) && isNotEmptyOrNull(this.searchCriteria.date) && !isEmptyOrNull(this.searchCriteria.keyword))
				{
					return jsonProcessorForRecentArchive(json);
				}


				else if(isNotEmptyOrNull(this.searchCriteria.channelId) && isEmptyOrNull(this.searchCriteria.date) && isNotEmptyOrNull(this.searchCriteria.keyword))
				{
					return 
							searchCriteria.hasObtainedChannelCategories ?
							jsonProcessorForRecentArchive(json)
							:
							jsonProcessorForChannelIndexes(json)
							;			
				}
				else if(isEmptyOrNull(this.searchCriteria.channelId) && isNotEmptyOrNull(this.searchCriteria.date) && isNotEmptyOrNull(this.searchCriteria.keyword))
				{
					return jsonProcessorForRecentArchive(json);
				}
				else if(isNotEmptyOrNull(this.searchCriteria.channelId) && isNotEmptyOrNull(this.searchCriteria.date) && isNotEmptyOrNull(this.searchCriteria.keyword))
				{
					return jsonProcessorForRecentArchive(json);
				}
				
			}
			else
			{
				return jsonProcessorForRecentArchive(json);
			}
		}
		return null;
	}
	ArrayList<SearchResult> jsonProcessorForChannelOnly(JSONObject json) {
		return null;
	}
	ArrayList<SearchResult> jsonProcessorForKeywordOnly(JSONObject json) {
		return null;
	}
	ArrayList<SearchResult> jsonProcessorForDateOnly(JSONObject json) {
		return null;
	}
	ArrayList<SearchResult> jsonProcessorForChannelKeywordOnly(JSONObject json) {
		return null;
	}
	ArrayList<SearchResult> jsonProcessorForKeywordDateOnly(JSONObject json) {
		return null;
	}
	ArrayList<SearchResult> jsonProcessorForChannelDateOnly(JSONObject json) {
		return null;
	}
	ArrayList<SearchResult> jsonProcessorForChannelDateKeyword(JSONObject json) {
		return null;
	}

	/**
	 * Each post becomes a SearchResultPost, and each field is read in its own try, so a missing
	 * field leaves the default value instead of dropping the post. A failure on the posts array or
	 * on a post cast returns null, but posts added before it stay in the list.
	 */
	ArrayList<SearchResult> jsonProcessorForRecentArchive(JSONObject json){
		try {
			
			Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForRecentArchive 1");

			JSONArray posts = json.getJSONArray(ArchiveJSONFetcher.TAG_POSTS);

			Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForRecentArchive 2");

			for (int i = 0; posts != null && i < posts.length(); i++)
			{
				JSONObject post = (JSONObject) posts.get(i);

				Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForRecentArchive 3");

				SearchResultPost sr = new SearchResultPost();

				
				try
				{
					// The id is read as a number and stored as text, so a non-numeric id leaves
					// sr.id unset.
					sr.id = "" + post.getLong(ArchiveJSONFetcher.TAG_ID);
				}
				catch (Throwable t) {
				}

				Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForRecentArchive 4");


				try
				{
					sr.title = post.getString(ArchiveJSONFetcher.TAG_TITLE);
				}
				catch (Throwable t) {
				}

				try
				{
					sr.url = "" + post.getString(ArchiveJSONFetcher.TAG_URL);
				}
				catch (Throwable t) {
				}

				try
				{
					sr.date = "" + post.getString(ArchiveJSONFetcher.TAG_DATE);
				}
				catch (Throwable t) {
				}


				Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForRecentArchive 5");

				try
				{
					JSONArray tags = post.getJSONArray(ArchiveJSONFetcher.TAG_TAGS);

					Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForRecentArchive 6");
					// Tag titles are joined with a leading space; for example, tags "a" and "b"
					// give " a b". If tags is missing, sr.tags keeps its default.
					sr.tags = "";

					for (int j = 0; tags != null && j < tags.length(); j++)
					{
						JSONObject tag = (JSONObject) tags.get(j);

						sr.tags = sr.tags + " " + tag.getString("title");

						Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForRecentArchive 7");

					}
					
				}
				catch (Throwable t) {
				}
				try
				{
					sr.thumbnail = post.getString(ArchiveJSONFetcher.TAG_THUMBNAIL);
				}
				catch (Throwable t) {
				}
			
				JSONObject tIs = null;
				
				// images come from the first attachment, else from thumbnail_images
				try
				{
					
					JSONArray atts = post.getJSONArray(ArchiveJSONFetcher.TAG_ATTACHMENTS);
					if(atts != null)
					{
						// getJSONObject(0) throws on an empty attachments array, which also sends
						// control to the thumbnail_images fallback.
						JSONObject att0 = atts.getJSONObject(0);
										
						tIs = att0.getJSONObject(ArchiveJSONFetcher.TAG_IMAGES);
					}
					
				}
				catch (Throwable t) {
					
					try
					{
						tIs = post.getJSONObject(ArchiveJSONFetcher.TAG_THUMBNAIL_IMAGES);

						
					}
					catch (Throwable t1) {
					}

				}
				
				try
				{
					
					sr.thumbnail_link_for_category = new ArrayList<String>();
					// Each size sits in its own try, so a missing size, or a null tIs, is logged
					// and skipped. When no image object was found, the list stays empty.
					for(int j = 0; j < ArchiveJSONFetcher.IMAGE_FIELDS.length; j++)
					{
						try
						{
						JSONObject fullImage = tIs.getJSONObject(ArchiveJSONFetcher.IMAGE_FIELDS[j]);
						
						sr.thumbnail_link_for_category.add(fullImage.getString("url"));
						
						// On SDK levels above 10, finding the "full" size saves the earlier
						// thumbnail into thumbnail_link_safety and makes the full-size URL the
						// thumbnail.
						if((Build.VERSION.SDK_INT) > 10 && (ArchiveJSONFetcher.IMAGE_FIELDS[j].equals(ArchiveJSONFetcher.TAG_IMAGES_FULL)))
						{
							sr.thumbnail_link_safety = sr.thumbnail;
							
							sr.thumbnail =
									fullImage.getString("url");
									
						}

						}
						catch (Throwable t) {
							Log.e("D100ArchivePostImageAlt", "exp occ", t);

						}
					}

				}
				catch (Throwable t) {
					Log.e("D100ArchivePostImageAlt", "exp occ", t);
					
				}

				try
				{

					Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForCategories 1");

					JSONArray tags = post.getJSONArray(ArchiveJSONFetcher.TAG_CATEGORIES);

					Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForCategories 2");

					for (int j = 0; tags != null && j < tags.length(); j++)
					{
						JSONObject tag = (JSONObject) tags.get(j);
						// Category ids are stored as strings so that filterOutFor can compare them
						// with channelId or programId.
						sr.categories.add(tag.getString(ArchiveJSONFetcher.TAG_ID));
					}

					Log.e("D100Archives", " sr.categories is "+ sr.categories);

				}
				catch (Throwable t) {
				}
								
				Log.e("D100Archives", " sr.categories is "+ sr.categories);

				JSONObject cf;
				try
				{
					 cf = post.getJSONObject(ArchiveJSONFetcher.TAG_CUSTOM_FIELDS);
				}
				catch (Throwable t) {
					cf = null;
				}
				
				// Each custom field is an array, and only its first element is used; a missing
				// field leaves its link unset.
				if(cf != null)
				{
					try
					{
						sr.watch_link = cf.getJSONArray(TAG_ARCHIVE_VIDEO_LINK).getString(0);
	
						Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForRecentArchive 8");
	
					}
					catch (Throwable t) {
					}
	
					try
					{
						sr.listen_link = cf.getJSONArray(TAG_ARCHIVE_AUDIO_LINK).getString(0);
					}
					catch (Throwable t) {
					}

					try
					{
						sr.download_link = cf.getJSONArray(TAG_ARCHIVE_DOWNLOAD).getString(0);
					}
					catch (Throwable t) {
					}

				}
				
				Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForRecentArchive 9");
				this.searchResults.add(sr);

			}
			
			// Set only after the loop finishes; an exception before this point leaves the flag
			// unchanged.
			if(searchCriteria != null)
			{
				searchCriteria.hasObtainedPosts = true;
			}				

		
			return this.searchResults;
		            	    	        
	        
	    } catch (Throwable t) {
            t.printStackTrace();
	    }				
		return null;

	}


	
	//CHANNELS
	ArrayList<SearchResult> jsonProcessorForChannelIndexes(JSONObject json){
		
		// Unlike the post parser, these fields are not guarded one by one. A missing id, title,
		// parent or post_count aborts the loop at that entry: earlier entries stay in the list,
		// null is returned and the flag is not set.
		try {
			
			Log.e("D100ArchiveArchiveJSONFetcherLooper", "in jsonProcessorForCategories 1");

			JSONArray posts = json.getJSONArray("categories");

			Log.e("D100ArchiveArchiveJSONFetcherLooper", "in jsonProcessorForCategories 2");

			for (int i = 0; posts != null && i < posts.length(); i++)
			{
				JSONObject post = (JSONObject) posts.get(i);

				Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForCategories 3");

				SearchResultCategories sr = new SearchResultCategories();

				sr.id = "" + post.getLong(ArchiveJSONFetcher.TAG_ID);

				Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForCategories 4");


				sr.title = post.getString(ArchiveJSONFetcher.TAG_TITLE);

				Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForCategories 5");

				Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForCategories 6");

				// The parent is kept as text so filterOutFor can compare it with a channel id
				// using equals.
				sr.parent = "" + post.getString(ArchiveJSONFetcher.TAG_PARENT);
				sr.postCount = "" + post.getString(ArchiveJSONFetcher.TAG_POST_COUNT);

				Log.e("D100ArchiveArchiveJSONFetcher", "in jsonProcessorForCategories 7");

				this.searchResults.add(sr);
				
				
		
			}
			
			if(searchCriteria != null)
			{
				// Once set, later keyword searches use the search query, and a channel-only search
				// skips the network fetch.
				searchCriteria.hasObtainedChannelCategories = true;
			}
			
			Log.e("D100ArchiveArchiveJSONFetcherLooper", "sRs is "+ this.searchResults);

			return this.searchResults;
		            	    	        
	        
	    } catch (Throwable t) {
            t.printStackTrace();
	    }				
		return null;

	}

	}
