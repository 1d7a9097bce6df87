/*
 * Turns a list of search results into rows for the archive screen, where each result is either a
 * dated post or a programme category. getView inflates a new row for each position and picks its
 * layout by result type. It fills the row's text, icon and action buttons from the post's
 * favourite, download and video state, then decides whether a section heading shows above the row.
 * A heading appears either once at the top, for listings the constructor recognised, or wherever
 * isDifferentFromEarlier sees the type or date change. The one expanded row is tracked in
 * lastShowingPostion, which ArchiveItemOnClick sets and getView reads back.
 */
package hk.d100;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

class SearchListFiller extends ArrayAdapter<SearchResult> {
	Context context;
	LayoutInflater mInflate;
	ArrayList<SearchResult> mContent;
	public ArrayList<hk.d100.Program> imageRetrievalPrograms;
	/**
	 * Index of the row whose schedule items are expanded, or -1 when none is. getView compares
	 * each position against it, so the expansion comes back when a row is inflated again after
	 * scrolling.
	 */
	int lastShowingPostion=-1;
	private final ListView programListView;

	SharedPreferences mPref;
	ArrayList<String> favArchives;
	
	int descriptionShowingPosition;
	
	ImageObtainerThread imageObtainer;
	
	ArrayList<Drawable> obtainedImages;
	
	String head;		// the heading shown at the top of the list
	
	/**
	 * Receives startNewSearch when a category row is tapped; it stays null with the second
	 * constructor, so category taps then do nothing.
	 */
	D100Archive archiveFragment;
	/**
	 * The newest entry of D100Archive.searches when this adapter was built. Its program, channelId
	 * and keyword decide the heading mode.
	 */
	SearchCriteria currentSearchCriteria;
	
	@Override
	public int getCount() {
		// Reports zero for a null or empty list, so the adapter never indexes into missing
		// content.
		return (PlayersActivity.isEmptyOrNull(mContent)) ? 0 : mContent.size();
	}
	
	public SearchListFiller(String heading, Context context, ArrayList<SearchResult> objects, ListView actualpLv, D100Archive archiveFragment) {
		super(context, 0, 0, objects);
		this.context = context;
		this.head = heading;
		mInflate = LayoutInflater.from(this.context);
		mContent = objects;
		this.programListView = actualpLv;
		lastShowingPostion = -1;
		favArchives = PlayersActivity.getFavoritesList();
		descriptionShowingPosition  = -1;
		if (PlayersActivity.instance != null  && PlayersActivity.instance.defaultIcon == null) {
		    try {
		        PlayersActivity.instance.defaultIcon = context.getResources().getDrawable(R.drawable.programme_icon); 
		    } catch (Throwable ex) {;}
		}
		obtainedImages = new ArrayList<Drawable>();
		this.archiveFragment = archiveFragment;
		// Only the last search counts, because it is the one whose results are being shown.
		if (this.archiveFragment != null && PlayersActivity.isNotEmptyOrNull(D100Archive.searches))
			currentSearchCriteria = D100Archive.searches.get(D100Archive.searches.size()-1);
		
		// Three cases give a single heading at position 0: a programme search shows the programme
		// name, a channel search with no keyword shows the formatted channel title, and no
		// criteria with the recent-archives heading keeps that heading. Every other case gets
		// per-section headings.
		this.doShowOnlyOneHead = false;
		if (currentSearchCriteria != null) {
			if (PlayersActivity.isNotEmptyOrNull(currentSearchCriteria.program)){	// if the user is browsing by category
				head = currentSearchCriteria.program;
				this.doShowOnlyOneHead = true;
			} else if (PlayersActivity.isNotEmptyOrNull(currentSearchCriteria.channelId) && 
					PlayersActivity.isEmptyOrNull(currentSearchCriteria.keyword)) {			// if the user is browsing by Channel
				this.head = String.format(D100Archive.getStringFromPlayers(R.string.programmes_of_channel), currentSearchCriteria.channel);
				this.doShowOnlyOneHead = true;
			}
		} else if (head.equals(context.getString(R.string.recent_archives)))
			this.doShowOnlyOneHead = true;
		
	}
	
	/**
	 * Leaves head and archiveFragment null and doShowOnlyOneHead false, so rows only get
	 * per-section date or programme headings, and category taps start no search.
	 */
	public SearchListFiller(Context context, ArrayList<SearchResult> objects, ArrayList<Drawable> images, ListView programListView) {
		super(context, 0, 0, objects);
		this.context = context;
		mInflate = LayoutInflater.from(this.context);
		mContent = objects;
		this.programListView = programListView;
		descriptionShowingPosition = -1;
		lastShowingPostion = -1;
		if (PlayersActivity.instance != null  && PlayersActivity.instance.defaultIcon == null) {
		    try {
		        PlayersActivity.instance.defaultIcon = context.getResources().getDrawable(R.drawable.programme_icon); 
		    } catch (Throwable ex) {;}
		}
		obtainedImages = images;
	}
	
	@Override
	public View getView(final int position, View convertViewOne, ViewGroup parent) {
		// The recycled view is not reused, so every call inflates a new row. convertViewOne is
		// used only as the fallback when building the row throws.
		View convertView = null;
		Log.e((position > 20) ? "D100ArchiveChannelTypeFilteringChangesSharer" : "D100ArchiveProgramIDListFiller", "In am in getView for position " + position);
		try {
			SearchResult searchResult = mContent.get(position);
			favArchives = PlayersActivity.getFavoritesList();
			
			boolean doShowCateogry = (searchResult != null && searchResult instanceof SearchResultCategories);
			
			Log.e((position > 20) ? "D100ArchiveChannelTypeFilteringChangesSharer" : "D100ArchiveProgramIDListFiller", 
					"In getview , convertViewOne is " + convertViewOne + 
					" searchResult is  " + searchResult
					+ " mContent.size is" + ((mContent == null) ? "null" : mContent.size()));
			
			// Category results get their own layout, and posts get the full layout with action
			// buttons. Both are looked up by the same ids below.
			convertView = mInflate.inflate(
					(doShowCateogry)
						? R.layout.archive_search_category_list_item
						: R.layout.archive_search_list_item, null);
			TextView time = (TextView) convertView.findViewById(R.id.time);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView host = (TextView) convertView.findViewById(R.id.host);
			View scheduleItems = convertView.findViewById(R.id.schedule_items);
			ImageView show_icon = (ImageView) convertView.findViewById(R.id.programLogo);
			// Shows the shared default icon first, and a result's own drawable replaces it only
			// when it has been loaded.
			show_icon.setImageDrawable(PlayersActivity.instance.defaultIcon);
			
			ImageView isFavorited = (ImageView) convertView.findViewById(R.id.favorited);
			ImageView isDownloaded = (ImageView) convertView.findViewById(R.id.downloaded);
			ImageView isVideoAvailable = (ImageView) convertView.findViewById(R.id.videoAvailable);
			View statusIcons = convertView.findViewById(R.id.statusIcons);
			
			

			if (searchResult instanceof hk.d100.SearchResultPost) {
				statusIcons.setVisibility(View.VISIBLE);
				
				time.setText(((SearchResultPost)searchResult).date);
				time.setVisibility(View.VISIBLE);

				name.setText(((SearchResultPost)searchResult).title);
				name.setVisibility(View.VISIBLE);

				host.setText(((SearchResultPost)searchResult).tags);
				host.setVisibility(View.VISIBLE);

				convertView.setOnClickListener(new ArchiveItemOnClick((SearchResultPost)searchResult, position));

				if (((SearchResultPost)searchResult).drawable != null) {
					show_icon.setImageDrawable(((SearchResultPost)searchResult).drawable);
				}

				ImageView facebook = (ImageView) convertView.findViewById(R.id.facebook);
				ImageView favorite = (ImageView) convertView.findViewById(R.id.favorite);
				ImageView listen = (ImageView) convertView.findViewById(R.id.listen);
				ImageView download = (ImageView) convertView.findViewById(R.id.download);

				ImageView watch = (ImageView) convertView.findViewById(R.id.watch);

				facebook.setOnClickListener(new Sharer((SearchResultPost)searchResult));


				favorite.setOnClickListener(new Favorite((SearchResultPost)searchResult , favArchives, this));
				Log.e("D100ArchivesFavchecker", "favArchives is " + favArchives + " ((SearchResultPost) searchResult).id is " + ((SearchResultPost)searchResult).id);
				// Favorites are matched by post id, and the list is re-read on each getView call
				// so a change made by the Favorite listener shows on the next redraw.
				if (favArchives.contains(((SearchResultPost)searchResult).id)) {
					favorite.setImageResource(R.drawable.archive_star_fill);
					isFavorited.setImageResource(R.drawable.archive_star_fill);
				} else {
					favorite.setImageResource(R.drawable.archive_star);
					isFavorited.setImageResource(R.drawable.archive_star_disable);
				}

				listen.setOnClickListener(new Play((SearchResultPost)searchResult));

				// A completed download turns the listen button into a file icon. A file that is
				// still downloading keeps the normal listen icon.
				if (PlayersActivity.doesExistsFileInDownloads((SearchResultPost)searchResult) && !PlayersActivity.instance.isDownloading((SearchResultPost)searchResult)) {
					listen.setImageResource(R.drawable.archive_file_music);
				} else {
					listen.setImageResource(R.drawable.archive_listen);
				}

				watch.setOnClickListener(new Watch((SearchResultPost)searchResult));

				// Only the video indicator set here lasts, because the enabled state is set again
				// just below with the device check added.
				if (isEmptyOrNull(((SearchResultPost)searchResult).watch_link)) {
					watch.setEnabled(false);
					isVideoAvailable.setImageResource(R.drawable.archive_watch_disable);
				} else {
					watch.setEnabled(true);
					isVideoAvailable.setImageResource(R.drawable.archive_watch_available_indicator);
				}
			
				// Enabled only for a post with a video, on a device that can play it.
				watch.setEnabled(isNotEmptyOrNull(((SearchResultPost)searchResult).watch_link) && !NonTvDevices.isCurrentDeviceNonTv());

				if (PlayersActivity.doesExistsFileInDownloads((SearchResultPost)searchResult) && !PlayersActivity.instance.isDownloading((SearchResultPost)searchResult)) {
				}

				
				// The local file name comes from the post's download link, and it decides which of
				// three download states the row shows. The states are: downloading, which shows
				// the spinner and jumps to the downloads view on tap; downloaded, which offers
				// trash if a local archive record exists and download otherwise; and not present,
				// which offers download.
				String fileName = ImageGetterSetter.getFileNameFromUrl(PlayersActivity.getDownloadLink(((SearchResultPost)searchResult)));
				if (PlayersActivity.instance != null 
						&& PlayersActivity.doesExistsFileInDownloads(fileName)) {
					if (PlayersActivity.instance.isDownloading((SearchResultPost)searchResult)) {
						download.setOnClickListener(new SwitchToDownloadOnClick((SearchResultPost)searchResult));
						download.setImageDrawable(PlayersActivity.instance.spinningGraphic);
						((AnimationDrawable) PlayersActivity.instance.spinningGraphic).start();
						isDownloaded.setImageResource(R.drawable.archive_file_music_disable);
					} else { 
						isDownloaded.setImageResource(R.drawable.archive_listen_file_available_indicator);
						LocalArchive la = PlayersActivity.localArchiveWithId(((SearchResultPost)searchResult).id);
						Log.e("D100ArchivesFavs", "la is " + la + "" +
								" PlayersActivity.instance.isDownloading(la) is " + PlayersActivity.instance.isDownloading(la));
						// Trash is offered only when a local archive record exists and is not
						// downloading. Otherwise the download button downloads.
						if (la != null && !PlayersActivity.instance.isDownloading(la))
						{
							download.setImageResource(R.drawable.archive_trash);
							download.setOnClickListener(new FavoriteListFiller.Deleter(fileName));
						}
						else
							download.setOnClickListener(new Download((SearchResultPost)searchResult));
					}
				} else {
					download.setOnClickListener(new Download((SearchResultPost)searchResult));
					isDownloaded.setImageResource(R.drawable.archive_file_music_disable);
				}
				// Posts hide the view count, which is used only by category rows.
				TextView viewCount = (TextView) convertView.findViewById(R.id.view_count);
				if (viewCount != null) viewCount.setVisibility(View.GONE);
			} else if (searchResult instanceof SearchResultCategories){
				statusIcons.setVisibility(View.GONE);
				time.setVisibility(View.GONE);
				name.setText(((SearchResultCategories)searchResult).title);

				TextView viewCount = (TextView) convertView.findViewById(R.id.view_count);
				if (((SearchResultCategories)searchResult).drawable != null) {
					show_icon.setImageDrawable(((SearchResultCategories)searchResult).drawable);
				} 
				if (viewCount != null) viewCount.setText(((SearchResultCategories)searchResult).postCount);
				host.setVisibility(View.GONE);
				convertView.setOnClickListener(new CategoryItemOnClick((SearchResultCategories)searchResult));
				ImageView facebook = (ImageView) convertView.findViewById(R.id.facebook);
				ImageView favorite = (ImageView) convertView.findViewById(R.id.favorite);
				ImageView listen = (ImageView) convertView.findViewById(R.id.listen);
				ImageView download = (ImageView) convertView.findViewById(R.id.download);
				ImageView watch = (ImageView) convertView.findViewById(R.id.watch);
				// Clears the action button listeners so no post action can fire from a category
				// row.
				facebook.setOnClickListener(null);
				favorite.setOnClickListener(null);
				listen.setOnClickListener(null);
				download.setOnClickListener(null);
				watch.setOnClickListener(null);
			}
			TextView desctiption = (TextView) convertView.findViewById(R.id.description);
			View headerLayout = convertView.findViewById(R.id.headerLayout);
			// Gives the heading its own listener so a tap on the heading is taken there and does
			// not toggle the row.
			headerLayout.setOnClickListener(new DoNothingOnClick());
			TextView header = (TextView) convertView.findViewById(R.id.header);
			
			
			if (position == 0)
				Log.e("SearchResultFiller", "I'm in getview for positon 0, head is " + head);
			else
				Log.e("SearchResultFiller", "I'm in getview for positon " + position + " isDifferentFromEarlier(position) " + isDifferentFromEarlier(position));
			// Every row starts with the heading hidden, and only the branches below make it
			// visible.
			if (headerLayout != null)
				headerLayout.setVisibility(View.GONE);
			
			if (position == 0 && PlayersActivity.isNotEmptyOrNull(head) && doShowOnlyOneHead) { // when browsing a programme, a channel or the recent archives
																								// show a single heading at the top
		        headerLayout.setVisibility(View.VISIBLE);
		        header.setText(head);
		        
			} else if (isDifferentFromEarlier(position) && !doShowOnlyOneHead && (head == null || !head.equals(context.getString(R.string.recent_archives)))) {
		        headerLayout.setVisibility(View.VISIBLE);
				if (searchResult instanceof SearchResultCategories)
				{
					header.setText(context.getString(R.string.programmes));  // in case we are showing categories show the programmes heading
				}
				else
				{
					String dateText = PlayersActivity.getDatePart((SearchResultPost)searchResult);
			        header.setText(String.format(context.getString(R.string.archives_on), dateText));
				}
			} else if (headerLayout != null) {
				headerLayout.setVisibility(View.GONE);
			}
			
			// Re-expands the row that ArchiveItemOnClick last opened and collapses all others.
			boolean showScheduleItems = ((scheduleItems != null) && (lastShowingPostion == position));
			if (showScheduleItems) {
				scheduleItems.setVisibility(View.VISIBLE);
				convertView.setSelected(true);
			} else if (scheduleItems != null) {
				scheduleItems.setVisibility(View.GONE);
				convertView.setSelected(false);
			}
			
			PlayersActivity.applyFontsToAll(convertView);
		} catch (Throwable ex) {
			Log.e("D100ArchiveChannelTypeFilteringChanges", " exception occured getting view ", ex);
			if (convertViewOne!= null) convertView = convertViewOne;
			else convertView = new View(context);
		}
		return convertView;
	}

	boolean isNotEmptyOrNull(String testString) {
		return (testString != null && testString.length() > 0);
	}
	
	boolean isEmptyOrNull(String testString) {
		return !isNotEmptyOrNull(testString);
	}
	
	
	// Tells if a certain position in the listview is different from the entry
	// immediately above it.
	private boolean isDifferentFromEarlier(int position) {
		// Returns true at position 0 or when the list is empty. It also returns true when the type
		// switches between post and category, or when two neighbouring posts have different date
		// parts. Two neighbouring categories always compare as the same.
		boolean isDifferent = false;
		if (position != 0 && !PlayersActivity.isEmptyOrNull(mContent)) {
			SearchResult thisPositon = mContent.get(position);
			SearchResult lastPositon = mContent.get(position - 1);
			Log.e("SearchResultFillerIsDifferentFromEarlier", "I'm in getview for thisPositon " + thisPositon + " lastPositon " + lastPositon);
			Log.e("D100ArchiveOfflineFiltering", "position is " + position + " thisPositon is " + thisPositon + " lastPostion " + lastPositon);
			if (thisPositon != null && lastPositon != null
					&& ((thisPositon instanceof hk.d100.SearchResultPost && lastPositon instanceof hk.d100.SearchResultCategories) 
					|| (thisPositon instanceof hk.d100.SearchResultCategories && lastPositon instanceof hk.d100.SearchResultPost))) {
				isDifferent = true;
			} else if (thisPositon != null && lastPositon != null
					&& (thisPositon instanceof hk.d100.SearchResultPost && lastPositon instanceof hk.d100.SearchResultPost)) {
				String datePart1 = PlayersActivity.getDatePart((SearchResultPost)lastPositon);
				String datePart2 = PlayersActivity.getDatePart((SearchResultPost)thisPositon);
				if (!datePart1.equals(datePart2))
					isDifferent = true;
			}
		} else {
			isDifferent = true;
		}
		return isDifferent;
	}
	
	void hideAllOptions() {
		// Works only on the rows currently attached to the ListView. Rows off screen are handled
		// by getView through lastShowingPostion.
		for (int i = 0; programListView != null && i < programListView.getChildCount(); i++) {
			View cV = programListView.getChildAt(i);
			if (cV != null) {
				View options = cV.findViewById(R.id.schedule_items);
				if (options != null) {
					options.setVisibility(View.GONE);
				}
				cV.setSelected(false);
			}
		}
	}
	
	
	/**
	 * Toggles a post row's action panel, so that at most one row is expanded at a time.
	 */
	class ArchiveItemOnClick implements View.OnClickListener {
		SearchResultPost src;
		int p;
		
		public ArchiveItemOnClick(SearchResultPost src, int pos) {
			this.src = src;
			this.p = pos;
		}
		
		@Override
		public void onClick(View v) {
			View scheduleItems = v.findViewById(R.id.schedule_items);
			// A row without a schedule_items view counts as already showing, so a tap on it only
			// clears the expansion and never dereferences the missing view.
			boolean wasShowing = ((scheduleItems == null || scheduleItems.getVisibility() == View.VISIBLE));
			// Collapses every visible row first, so opening this one leaves it as the only
			// expanded row.
			hideAllOptions();
			Log.e("D100ArchiveChannelTypeFilteringChanges", "in archive on press position is " + p);
			if (!wasShowing) {
				v.setSelected(true);
				scheduleItems.setVisibility(View.VISIBLE);
				lastShowingPostion = this.p;
			} else {
				lastShowingPostion = -1;
			}
		}
	}

	/**
	 * Starts a search for the tapped programme by using its title and id as the new search
	 * criteria.
	 */
	class CategoryItemOnClick implements View.OnClickListener {
		SearchResultCategories src;
		
		public CategoryItemOnClick(SearchResultCategories src) {
			this.src = src;
		}
		
		@Override
		public void onClick(View v) {
			if (src != null) {
				SearchCriteria sc = new SearchCriteria();
				sc.program = src.title;
				sc.programId = src.id;
				if (archiveFragment != null) {
					archiveFragment.startNewSearch(sc);
				}
			}
		}
	}

	
	/**
	 * True when the list shows one heading at position 0 instead of date or section headings. Set
	 * only by the first constructor.
	 */
	boolean doShowOnlyOneHead;
}
