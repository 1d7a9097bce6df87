/*
 * Renders each SearchResultPost as a list row showing date, title, tags, an icon and action
 * buttons for share, favorite, listen, download or delete, and watch. The icon for each button is
 * picked from the favorites list and from the post's download state, as reported by the shared
 * PlayersActivity.instance. Tapping a row toggles its schedule_items options panel.
 * lastShowingPostion records which position is expanded so that recycled views are redrawn the
 * same way. The favorites id list is shared with each Favorite listener, and saveFavList writes it
 * to preferences as one comma-joined string.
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

class FavoriteListFiller extends ArrayAdapter<SearchResultPost> {
	Context context;
	/**
	 * Position of the row whose options panel is open, or -1 when none is. ArchiveItemOnClick sets
	 * it, and getView reads it so a recycled view shows the panel only at that exact position.
	 */
	int lastShowingPostion=-1;

	LayoutInflater mInflate;
	ArrayList<SearchResultPost> mContent;
	SharedPreferences mPref;
	private final ListView programListView; 

	int descriptionShowingPosition;
	public ArrayList <Program> imageRetrievalPrograms;
	ArrayList <Drawable> obtainedImages;
	ImageObtainerThread iob;
	int showingList;
	

	String head; 
	/**
	 * Ids of favorited archives, taken from PlayersActivity.getFavoritesList(). getView tests
	 * membership by post id, and this same list reference goes to every Favorite listener together
	 * with this adapter.
	 */
	ArrayList<String> favArchives;

	/**
	 * The heading variant starts with a new empty image list and stores the heading in head.
	 */
	public FavoriteListFiller(String heading, Context context,
			ArrayList<SearchResultPost> objects, ListView programListView) {
		super(context, 0, 0, objects);
		this.context = context;
		this.head = heading;
		mInflate = LayoutInflater.from(context);
		mContent = objects;
		this.programListView = programListView;
		favArchives = PlayersActivity.getFavoritesList();
		descriptionShowingPosition=-1;
		// The default icon is loaded only once, into the field shared on PlayersActivity.instance.
		// Any failure while loading is swallowed, so the constructor still finishes and
		// defaultIcon stays null.
		if(PlayersActivity.instance!=null && PlayersActivity.instance.defaultIcon == null)
			try {
				PlayersActivity.instance.defaultIcon=context.getResources().getDrawable(R.drawable.programme_icon);
			}
			catch (Throwable t){}

		obtainedImages = new ArrayList <Drawable>();
		// showingList is copied only when downloadsFragment exists; otherwise it keeps its default of 0.
		if(PlayersActivity.instance != null && PlayersActivity.instance.downloadsFragment != null) {
			showingList = Downloads.showingList;
		}
		
		
	}
	/**
	 * Unlike the heading constructor, this one keeps the caller's own image list oIs as
	 * obtainedImages.
	 */
	public FavoriteListFiller(Context context,
			ArrayList<SearchResultPost> objects, ArrayList <Drawable> oIs, ListView programListView) {
		super(context, 0, 0, objects);
		this.context = context;
		Log.e("DownloadsAdapterSetter","in adapter constructor");

		mInflate = LayoutInflater.from(context);
		mContent = objects;
		this.programListView = programListView;
		descriptionShowingPosition=-1;
		if(PlayersActivity.instance!=null && PlayersActivity.instance.defaultIcon == null)
			try {
				PlayersActivity.instance.defaultIcon=context.getResources().getDrawable(R.drawable.programme_icon);
			}
			catch (Throwable t){}

		obtainedImages = oIs;
		favArchives = PlayersActivity.getFavoritesList();
		if(PlayersActivity.instance != null && PlayersActivity.instance.downloadsFragment != null) {
			showingList = Downloads.showingList;
		}
		
		
	}

	@Override
	public int getCount() {
		// A null or empty content list reports 0 rows instead of throwing.
		return PlayersActivity.isNotEmptyOrNull(mContent) ? mContent.size() : 0;
	}
	@Override
	public View getView(final int position, View convertViewOne, ViewGroup parent) {
		Log.e("DownloadsAdapterSetterListFiller", "In am in getView for position "+position);
		try {
			// The whole content list is passed to convertToFavoriteList every time any row is
			// drawn.
			if(PlayersActivity.instance !=null)
				PlayersActivity.instance.convertToFavoriteList(mContent);
			View convertView = null;
			Log.e("DownloadsAdapterSetterListFiller", "In getview, convertViewOne is "+convertViewOne+" "+" mContent.size is" +(mContent==null?"null":mContent.size()));

			if (convertViewOne == null) {
				convertView = mInflate.inflate(R.layout.archive_search_list_item, null);
			} else {
				convertView = convertViewOne;
			}
			TextView t = ((TextView) convertView.findViewById(R.id.time));
			TextView n = ((TextView) convertView.findViewById(R.id.name));
			TextView h = ((TextView) convertView.findViewById(R.id.host));
			TextView viewCount = ((TextView) convertView.findViewById(R.id.view_count));
			View scheduleItems = convertView.findViewById(R.id.schedule_items);
			ImageView image = ((ImageView) convertView.findViewById(R.id.programLogo));
			
			
			final SearchResultPost searchResult = (SearchResultPost) mContent.get(position);
			Log.e("Downloads","((SearchResultPost) searchResult).title is "+((SearchResultPost) searchResult).title);
			t.setText(((SearchResultPost) searchResult).date);
			n.setText(((SearchResultPost) searchResult).title);
			h.setText(((SearchResultPost) searchResult).tags);
			convertView.setOnClickListener(new ArchiveItemOnClick((SearchResultPost) searchResult, position));
			Log.e("DownloadsAdapterSetterListFiller","convertViewOne is "+convertViewOne+"((SearchResultPost) searchResult).d is "+((SearchResultPost) searchResult).drawable+" ");
			// If a post has no drawable of its own, the row shows the shared default icon.
			if(((SearchResultPost) searchResult).drawable != null)
				image.setImageDrawable(((SearchResultPost) searchResult).drawable);
			else
				image.setImageDrawable(PlayersActivity.instance.defaultIcon);

			ImageView share=(ImageView) convertView.findViewById(R.id.facebook);
			ImageView favorite=(ImageView) convertView.findViewById(R.id.favorite);
			ImageView listen=(ImageView) convertView.findViewById(R.id.listen);
			ImageView download=(ImageView) convertView.findViewById(R.id.download);
			ImageView watch=(ImageView) convertView.findViewById(R.id.watch);
			ImageView isFavorited=(ImageView) convertView.findViewById(R.id.favorited);
			ImageView isDownloaded=(ImageView) convertView.findViewById(R.id.downloaded);
			ImageView isVideoAvailable=(ImageView) convertView.findViewById(R.id.videoAvailable);
			share.setOnClickListener(new Sharer((SearchResultPost) searchResult));
			favorite.setOnClickListener(new Favorite((SearchResultPost) searchResult, favArchives, FavoriteListFiller.this));
			Log.e("D100ArchivesFavchecker","favArchives is "+favArchives+" ((SearchResultPost) searchResult).id is "+((SearchResultPost) searchResult).id);
			// When the post id is in favArchives, both the favorite button and the favorited
			// indicator use the filled star; otherwise the button uses the plain star and the
			// indicator the disabled one.
			if(favArchives.contains(((SearchResultPost) searchResult).id)) {
				favorite.setImageResource(R.drawable.archive_star_fill);
				isFavorited.setImageResource(R.drawable.archive_star_fill);
			}
			else {
				favorite.setImageResource(R.drawable.archive_star);
				isFavorited.setImageResource(R.drawable.archive_star_disable);
			}
			listen.setOnClickListener(new Play((SearchResultPost) searchResult));
			// The listen button shows the file icon only when the file is in downloads and is not
			// still downloading. A half-finished download keeps the listen icon.
			if(PlayersActivity.doesExistsFileInDownloads((SearchResultPost) searchResult) && !PlayersActivity.instance.isDownloading((SearchResultPost) searchResult)) {
				listen.setImageResource(R.drawable.archive_file_music);
			}
			else
				listen.setImageResource(R.drawable.archive_listen);
			// The file name comes from the post's download link. It is used both for the existence
			// check and as the Deleter's target.
			String fileName=ImageGetterSetter.getFileNameFromUrl(PlayersActivity.getDownloadLink((SearchResultPost) searchResult));
			// This covers three download states. If the file is absent, the button starts a
			// download. If it is present but still downloading, it shows the spinner and switches
			// to the downloads view. If it is finished, it shows the trash icon, but only when a
			// LocalArchive record exists that is not downloading; otherwise it falls back to
			// download.
			if(PlayersActivity.instance == null || !PlayersActivity.doesExistsFileInDownloads(fileName)) {
				download.setOnClickListener(new Download((SearchResultPost) searchResult));
				download.setImageResource(R.drawable.archive_player_download);
				isDownloaded.setImageResource(R.drawable.archive_file_music_disable);
			}
			else
			{
				if(PlayersActivity.instance.isDownloading((SearchResultPost) searchResult)) {
					download.setOnClickListener(new SwitchToDownloadOnClick((SearchResultPost) searchResult));
					download.setImageDrawable(PlayersActivity.instance.spinningGraphic);
					((AnimationDrawable) PlayersActivity.instance.spinningGraphic).start();
					isDownloaded.setImageResource(R.drawable.archive_file_music_disable);
				}
				else {
					isDownloaded.setImageResource(R.drawable.archive_listen_file_available_indicator);
					LocalArchive la = PlayersActivity.localArchiveWithId(((SearchResultPost) searchResult).id);
					Log.e("D100ArchivesFavs","la is "+la+" PlayersActivity.instance.isDownloading(la) is "+PlayersActivity.instance.isDownloading(la));
					if(la != null && !PlayersActivity.instance.isDownloading(la)) {
						download.setImageResource(R.drawable.archive_trash);
						download.setOnClickListener(new Deleter(fileName));
					}
					else {
						download.setOnClickListener(new Download((SearchResultPost) searchResult));
						download.setImageResource(R.drawable.archive_player_download);
					}
				}
			}
			watch.setOnClickListener(new Watch((SearchResultPost) searchResult));

			// The watch button is disabled when watch_link is null or empty, and the indicator
			// changes to match.
			if(isEmptyOrNull(((SearchResultPost) searchResult).watch_link)) {
				watch.setEnabled(false);
				isVideoAvailable.setImageResource(R.drawable.archive_watch_disable);
			}
			else {
				watch.setEnabled(true);
				isVideoAvailable.setImageResource(R.drawable.archive_watch_available_indicator);
			}
			if(viewCount != null) {
				viewCount.setVisibility(View.GONE);
			}
			TextView view1 = (TextView)
					convertView.findViewById(R.id.description);
			View header=  convertView.findViewById(R.id.headerLayout);
			header.setOnClickListener(new DoNothingOnClick());
				if(header != null)
					header.setVisibility(View.GONE);
			
				
			// The panel is shown only when this position equals lastShowingPostion. For example,
			// with lastShowingPostion 3, a view recycled for row 7 has its panel hidden and is
			// unselected.
			boolean wasVisible=false;
			if(scheduleItems != null && lastShowingPostion == position ) {
				wasVisible=true;
			}
			
			if(wasVisible) {
				scheduleItems.setVisibility(View.VISIBLE);
				convertView.setSelected(true);
			}
			else {
				if(scheduleItems != null) {
					scheduleItems.setVisibility(View.GONE);
					convertView.setSelected(false);
				}
			}
			PlayersActivity.applyFontsToAll(convertView);
			Log.e("D100ArchivesFavchecker","favArchives is "+String.valueOf(favArchives)+" ((SearchResultPost) searchResult).id is "+((SearchResultPost) searchResult).id);
	  
			return convertView;

		} catch (Throwable t) {
			Log.e("DownloadsAdapterSetterListFillerD100ArchivesFavcheckerDownloadsAdapterSetterListFiller", "error getting position "+position, t);
			if (convertViewOne == null) convertViewOne = new View(context);
			return convertViewOne;
		}


	}

	boolean isNotEmptyOrNull(String s) {
		return !(s == null || s.length() <= 0);
	}
	/**
	 * For string lengths, "< 1" is the same test as "<= 0" above, so these two helpers are exact
	 * negations of each other.
	 */
	boolean isEmptyOrNull(String s) {
		return (s == null || s.length() < 1);
	}
	/**
	 * Toggles the options panel of the tapped row. The row's position is captured when the
	 * listener is created in getView.
	 */
	class ArchiveItemOnClick implements View.OnClickListener {
		SearchResultPost src;
		int p;
		public ArchiveItemOnClick(
				SearchResultPost searchResultPost, int position) {
			src = searchResultPost;
			p=position;
		}
		@Override
		public void onClick(View v) {
			
			View scheduleItems = v.findViewById(R.id.schedule_items);
			boolean wasVisible=false;
			// A row with no panel counts as visible, so the click takes the collapse branch and
			// never touches the missing view.
			if(scheduleItems == null || scheduleItems.getVisibility() == View.VISIBLE ) {
				wasVisible=true;
			}
			// All attached rows are collapsed first, so at most one panel stays open on screen.
			hideAllOptions();
			
			// For example, tapping closed row 2 opens it and sets lastShowingPostion to 2. Tapping
			// row 2 again collapses it and resets the value to -1.
			if(!wasVisible) {
				scheduleItems.setVisibility(View.VISIBLE);
				v.setSelected(true);
				lastShowingPostion = p;
			}
			else {
				lastShowingPostion = -1;
				v.setSelected(false);
			}
			
			
		}
	}

	/**
	 * Static listener that deletes the downloaded file named by the string it is given. getView
	 * passes it the file name taken from the download link.
	 */
	static class Deleter implements View.OnClickListener {
		String src;
		public Deleter(String download_link) {
			src=download_link;
		}
		@Override
		public void onClick(View arg0) {
			// Nothing happens without an active activity instance or with a null or empty name.
			if(PlayersActivity.instance!=null && PlayersActivity.isNotEmptyOrNull(src)) {
				PlayersActivity.deleteFileInDownloadFolder(src);
				// After deletion, the downloads list and the d100ArchiveFragment adapter are refreshed so
				// their icons drop the deleted file.
				if(PlayersActivity.instance.downloadsFragment != null) {
					PlayersActivity.instance.downloadsFragment.refreshAllList();
				}
				if(PlayersActivity.instance.d100ArchiveFragment != null && PlayersActivity.instance.d100ArchiveFragment.slf != null)
					PlayersActivity.instance.d100ArchiveFragment.slf.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Removes the given local archive's download through the activity. Afterwards the downloads
	 * view is switched back to its favorites list.
	 */
	class StopDownload implements View.OnClickListener {
		LocalArchive la;
		public StopDownload(LocalArchive post) {
			la =post;
		}
		@Override
		public void onClick(View v) {
			if(PlayersActivity.instance!=null && la!=null) {
				// After the download is removed, downloadsFragment is switched back to favorites.
				PlayersActivity.instance.removeDownload(la);
				if(PlayersActivity.instance.downloadsFragment != null) {
					PlayersActivity.instance.downloadsFragment.setToFavorites();
				}
			}
			
		}
		
	}
	/**
	 * Joins the favorite ids with commas and no trailing comma, so ["12","40"] is stored as
	 * "12,40" and an empty or null list as "". Nothing is written unless mPref is set, and
	 * commit() saves synchronously.
	 */
	void saveFavList() {
		if(mPref!=null) {
			SharedPreferences.Editor e = mPref.edit();
			String favs = "";
			Log.e("D100ArchivesFavchecker"," favArchives is  "+favArchives);
			for(int i=0; favArchives!=null && i <favArchives.size();i++)
				favs+=favArchives.get(i)+ (i<favArchives.size()-1 ? "," : "");
			Log.e("D100ArchivesFavchecker"," putting string "+favs);
		e.putString(context.getString(R.string.pref_favorite_archives), favs);
		e.commit();
	}
	}
	/**
	 * Iterates only the children currently attached to the ListView, not every adapter position.
	 * Rows that are off screen depend on lastShowingPostion when getView rebinds them.
	 */
	void hideAllOptions() {
		for(int i=0; programListView != null && i <programListView.getChildCount(); i++) {
			View cV = programListView.getChildAt(i);
			if(cV != null) {
				View scheduleItems = cV.findViewById(R.id.schedule_items);
				if(scheduleItems != null)
					scheduleItems.setVisibility(View.GONE);
				cV.setSelected(false);
			}
		}

	}

}
