/*
 * Turns a list of LocalArchive entries into rows for the downloads screen, in one of two modes set
 * by the shared static showingList. Mode 1 shows a progress bar, percentage, byte counts, speed
 * and remaining time, plus a stop button. Any other value shows the file size and duration of a
 * finished file. For each row, getView rebinds a recycled view from mContent, reloads the
 * favorites list and attaches the inner listener classes for share, favorite, play, delete and
 * watch. Which row is expanded is kept in lastShowingPostion: ArchiveItemOnClick updates it and
 * getView reapplies it. Many calls go through the static PlayersActivity.instance, so the adapter
 * expects that activity to exist.
 */
package hk.d100;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

class DownloadListFiller extends ArrayAdapter<LocalArchive> {

	Context context;
	LayoutInflater mInflate;
	ArrayList<LocalArchive> mContent;
	/**
	 * Position whose schedule_items panel is open, or -1 when none is; ArchiveItemOnClick writes
	 * it and getView reads it.
	 */
	int lastShowingPostion = -1;
    private final ListView programListView;
    ImageObtainerThread iob;
    public ArrayList<Program> imageRetrievalPrograms;
    String head;
    int descriptionShowingPosition;
    
    SharedPreferences mPref;
    
    
    /**
     * A new empty list in the heading constructor, and the caller's own list in the other
     * constructor.
     */
    ArrayList<Drawable> obtainedImages;

	/**
	 * Favorite ids, read again from PlayersActivity on every getView so the star icons follow
	 * changes made elsewhere.
	 */
	ArrayList<String> favArchives;
	
	/**
	 * Static, so every instance shares one mode, copied from downloadsFragment when an adapter is built.
	 * 1 selects the in-progress layout; any other value selects the local-file layout.
	 */
	private static int showingList ;
    
	/**
	 * Resource ids of 0 go to super because getView inflates its own layout and never uses
	 * ArrayAdapter's default row.
	 */
	public DownloadListFiller( String heading, Context context, ArrayList<LocalArchive> objects,  ListView programListView) {
		super(context, 0,0, objects);
		this.context = context;
		this.head = heading;
		mInflate = LayoutInflater.from(context);
		this.mContent = objects;
		this.programListView = programListView;
		

		lastShowingPostion = -1;
		
		favArchives = PlayersActivity.getFavoritesList();

		descriptionShowingPosition = -1;
		
		// Loads the default icon once into the activity so all adapters share it; any failure is
		// swallowed and leaves the icon null, so rows without a drawable then show no image.
		if(( PlayersActivity.instance != null) && ( PlayersActivity.instance.defaultIcon == null)){
			try{
				 PlayersActivity.instance.defaultIcon = context.getResources().getDrawable(R.drawable.programme_icon);

			}catch(Throwable e){}
		}
		
		obtainedImages = new ArrayList<Drawable>();

		// Copies the fragment's current mode; without a fragment, the static value stays at
		// whatever an earlier adapter set.
		if(( PlayersActivity.instance != null) && ( PlayersActivity.instance.downloadsFragment != null)){
			
			showingList = PlayersActivity.instance.downloadsFragment.showingList;
		}

	}
	
	/**
	 * Takes no heading and uses the caller's image list; favorites are not loaded here and are
	 * first read in getView.
	 */
	public DownloadListFiller( Context context, ArrayList<LocalArchive> objects, ArrayList<Drawable> oIs, ListView programListView) {
		super(context, 0,0, objects);
		this.context = context;
		mInflate = LayoutInflater.from(context);
		this.mContent = objects;
		this.programListView = programListView;
		
		descriptionShowingPosition = -1;
		lastShowingPostion = -1;
		
		if(( PlayersActivity.instance != null) && ( PlayersActivity.instance.defaultIcon == null)){
			try{
				 PlayersActivity.instance.defaultIcon = context.getResources().getDrawable(R.drawable.programme_icon);

			}catch(Throwable e){}
		}
		
		obtainedImages = oIs;

		if(( PlayersActivity.instance != null) && ( PlayersActivity.instance.downloadsFragment != null)){
			
			showingList = PlayersActivity.instance.downloadsFragment.showingList;
		}
	}
	
	/**
	 * Returns the size of mContent when PlayersActivity.isNotEmptyOrNull accepts the list, and 0
	 * otherwise.
	 */
	@Override
	public int getCount() {
		
		int m = 0;
		if(PlayersActivity.isNotEmptyOrNull(this.mContent)){
		m = mContent.size();
		
		}
		
	    return m;
	}
	
	/**
	 * Binds row p: it reuses cV when given, fills the fields for the current mode, then the shared
	 * fields and listeners. Any Throwable is caught so one bad row cannot break the list, and the
	 * fallback returns cV or a blank View.
	 */
	@Override
	public View getView(final int p, View cV, ViewGroup parent) {
		View v;

		Log.e("PartFileDownloadsStatus","In am in getView for position "+ p);
			try{
				Log.e("PartFileDownloadsStatus","In getview , convertViewOne is "+ cV+" mContent.size is"+ (mContent == null ? "null" : mContent.size()));

				
				if(cV == null){
					v = mInflate.inflate(R.layout.archive_download_list_item, null);
					
				}else{
					v = cV;
				}
				
				favArchives = PlayersActivity.getFavoritesList();

				TextView t, n, h;
				t = (TextView) v.findViewById(R.id.time);
				n = (TextView) v.findViewById(R.id.name);
				h = (TextView) v.findViewById(R.id.host);
				
				View ll = v.findViewById(R.id.schedule_items);
				ImageView image = (ImageView)v.findViewById(R.id.programLogo);

				ProgressBar downloadProgress = (ProgressBar)v.findViewById(R.id.download_progress);
				
				LocalArchive searchResult = null;
				
				// An out-of-range p throws here, and the catch turns that into the fallback view.
				searchResult = mContent.get(p);
				
				View stop = v.findViewById(R.id.stop);

				
				Button pauseDownload = (Button)v.findViewById(R.id.pauseDownload);
				
				
				// The pause button is hidden on every row; ReDownload and PauseDownload are not
				// attached in this method.
				pauseDownload.setVisibility(View.GONE);
				
				
				View downloadLayout = v.findViewById(R.id.download_layout);
				
				TextView percentage = (TextView)v.findViewById(R.id.percentage);
				TextView done = (TextView)v.findViewById(R.id.done);
				TextView time = (TextView)v.findViewById(R.id.timeText);
				TextView speed = (TextView)v.findViewById(R.id.speed);

				TextView filesize = (TextView)v.findViewById(R.id.filesize);

				ImageView isFavorited = (ImageView)v.findViewById(R.id.favorited);
				ImageView isDownloaded = (ImageView)v.findViewById(R.id.downloaded);
				ImageView isVideoAvailable = (ImageView)v.findViewById(R.id.videoAvailable);

				
				if(searchResult != null){
					
					
					if(showingList == 1){
						
						if(downloadLayout != null) downloadLayout.setVisibility(View.VISIBLE);
						
						downloadProgress.setVisibility(View.VISIBLE);
						// progress is rounded to the nearest int for the bar.
						downloadProgress.setProgress(Math.round((float) searchResult.progress));
						
						stop.setVisibility(View.VISIBLE);
						
						stop.setOnClickListener(new StopDownload(searchResult));
						
						
						NumberFormat df = DecimalFormat.getInstance();
						df.setMinimumFractionDigits(2);
				        df.setMaximumFractionDigits(2);

				        String percentageText;
				        
						// progress is divided by 100 and formatted with exactly two fraction
						// digits in the default locale before the percent sign is added.
						percentageText = df.format(searchResult.progress/((double)100));
						
						
						percentage.setText(percentageText+"%");
						
						long remaingBytes =  searchResult.total_bytes - searchResult.bytes_downloaded;
						

						Log.e("DownloadsGetViewTimeChecker","searchResult.speed is "+ searchResult.speed +" remaining bytes is "+ remaingBytes);

						
						// Skipped when speed is zero or negative, which avoids dividing by zero.
						// Integer division then gives whole seconds: for example, 3,000,000 bytes
						// left at 100,000 bytes per second gives 30.
						if(searchResult.speed > 0) {
							long timeSecond = remaingBytes/searchResult.speed;
							
							Log.e("DownloadsGetViewTimeChecker","timeSecond is "+ timeSecond);

							
							String timeString = PlayersActivity.secondsToTimeString(timeSecond, false);
							
							if(PlayersActivity.isNotEmptyOrNull( timeString )){
								Log.e("DownloadsGetViewTimeChecker","setting text is "+ timeString);

								time.setText(  timeString );
							}else{
								time.setText( "" );

							}
						}
						String doneAmount = PlayersActivity.humanReadableByteCount(searchResult.bytes_downloaded, true);	
						String totalAmount = PlayersActivity.humanReadableByteCount(searchResult.total_bytes, true);	
						String speedNow = PlayersActivity.humanReadableByteCount(searchResult.speed, true);	

						done.setText(doneAmount +"/"+ totalAmount);
						speed.setText(speedNow +"/s");
						
						speed.setVisibility(View.VISIBLE);
						// In progress mode the speed line takes the place of the file size line.
						filesize.setVisibility(View.GONE);

					}else{
						filesize.setVisibility(View.VISIBLE);
						long bytes = PlayersActivity.instance.getFilesizeOfDowload(searchResult);
						
						String sizeText = "";
						// A negative size leaves the size text empty.
						if(bytes >= 0 ){
							sizeText = PlayersActivity.humanReadableByteCount(bytes, true);
						}
						
						Log.e("LocalArchiveDuration","I'm getting duration");

						long duration = PlayersActivity.instance.getFileDuration(searchResult);
	
						Log.e("LocalArchiveDuration"," duration is "+ duration);

	
						// A non-negative duration with a non-empty time string is appended in
						// parentheses, so size S and time T give "S (T)"; with no size, the text
						// starts with a space.
						if( duration >= 0){
							
							Log.e("LocalArchiveDuration"," getting timestring ");

							String timeString = PlayersActivity.secondsToTimeString(duration, true);
							Log.e("LocalArchiveDuration","  timestring is "+ timeString);

							if( timeString.length() >0){
								sizeText = sizeText +" ("+ timeString +")";
							}
							
							Log.e("LocalArchiveDuration", " size text is "+ sizeText);

						}
						
						// Hidden when neither the size nor the duration produced any text.
						if(PlayersActivity.isNotEmptyOrNull(sizeText)){
							
							filesize.setText(sizeText);
							filesize.setVisibility(View.VISIBLE);
						}else{
							filesize.setVisibility(View.GONE);
						}
						
						downloadProgress.setVisibility(View.GONE);
						stop.setVisibility(View.GONE);
						if(downloadLayout != null) downloadLayout.setVisibility(View.GONE);

					}
				}
				
				// Also false when searchResult is null, so a null entry skips all the shared
				// binding below.
				if(searchResult instanceof LocalArchive){
					
					t.setText(searchResult.date);			
					n.setText(searchResult.title);
					h.setText(searchResult.tags);
					
					// Rows in progress mode get no expand listener.
					if(showingList != 1){
						v.setOnClickListener(new ArchiveItemOnClick(searchResult, p));
					}
					
					if(searchResult.drawable != null){
						image.setImageDrawable(searchResult.drawable);					
					}else{
						image.setImageDrawable(PlayersActivity.instance.defaultIcon);
					}
					
					
					ImageView share = ((ImageView)v.findViewById(R.id.facebook));
					ImageView favorite = ((ImageView)v.findViewById(R.id.favorite));
					ImageView listen = ((ImageView)v.findViewById(R.id.listen));
					ImageView download = ((ImageView)v.findViewById(R.id.download));
					ImageView watch = ((ImageView)v.findViewById(R.id.watch));
					
					
					share.setOnClickListener(new Sharer(searchResult));
					// Favorite receives this same list instance and this adapter.
					favorite.setOnClickListener(new Favorite(searchResult, favArchives, this));

					
					Log.e("D100ArchivesFavchecker", "favArchives is "+ favArchives +" ((SearchResultPost) searchResult).id is "+ searchResult.id);
					
					// Membership uses contains, so it depends on equals for the list's element
					// type.
					if(favArchives.contains( searchResult.id)){
						favorite.setImageResource(R.drawable.archive_star_fill);
						isFavorited.setImageResource(R.drawable.archive_star_fill);

					}else{
						favorite.setImageResource(R.drawable.archive_star);
						isFavorited.setImageResource(R.drawable.archive_star_disable);
					}
					
					
					
					boolean isListenText = false;
					// The file counts as playable only when it exists in the downloads folder and
					// is not still being downloaded.
					if( (PlayersActivity.doesExistsFileInDownloads( searchResult )) 
							&& (!PlayersActivity.instance.isDownloading(searchResult))){
						isListenText = true;
					}
					
					if(isListenText == true){
						isDownloaded.setImageResource(R.drawable.archive_listen_file_available_indicator);
					}else{
						isDownloaded.setImageResource(R.drawable.archive_file_music_disable);
						
					}
					
					
					listen.setOnClickListener(new Play(searchResult));
					
					if(isListenText == true){
						listen.setImageResource(R.drawable.archive_file_music);
					}else{
						listen.setImageResource(R.drawable.archive_listen);
					}
					
					// Despite its name, this button deletes the local file and shows a trash icon.
					download.setOnClickListener(new Deleter(searchResult));
					download.setImageResource(R.drawable.archive_trash);

					watch.setOnClickListener(new Watch(searchResult));
					
					// An empty or null watch_link greys the video indicator; the enabled state set
					// here is then recomputed just below.
					if(isEmptyOrNull(searchResult.watch_link)){
						watch.setEnabled(false);

						isVideoAvailable.setImageResource(R.drawable.archive_watch_disable);
					}else{
						watch.setEnabled(true);

						isVideoAvailable.setImageResource(R.drawable.archive_watch_available_indicator);
					}
					
					
					// Enabled only for a post with a video, on a device that can play it.
					watch.setEnabled(isNotEmptyOrNull(searchResult.watch_link) && !NonTvDevices.isCurrentDeviceNonTv());
					
					// The view count is hidden on every row of this list.
					TextView count = (TextView)v.findViewById(R.id.view_count);
					
					if(count != null){
							count.setVisibility(View.GONE);
					}
				}
				
				TextView view = (TextView)v.findViewById(R.id.description);
				
				// s holds View visibility codes: 0 is VISIBLE and 8 is GONE.
				int s = 8;
				
				View headerLayout = v.findViewById(R.id.headerLayout);
				
				if(headerLayout != null) headerLayout.setVisibility(View.GONE);
				
				headerLayout.setOnClickListener(new DoNothingOnClick());
				

				
				// Because views are recycled, the panel is opened only at the remembered position
				// and closed on every other row.
				if((ll != null) && (lastShowingPostion == p)){
					s = 0;
				}else{
					s = 8;
				}
				
				if(s == 0){
					ll.setVisibility(View.VISIBLE);
				}else if(ll != null){
					ll.setVisibility(View.GONE);
				}
				
				PlayersActivity.applyFontsToAll(v);
				
				
				Log.e("D100ArchivesFavchecker", "favArchives is "+ favArchives +" ((SearchResultPost) searchResult).id is "+ searchResult.id);
				
	
			return v;
			}catch(Throwable e){

				Log.e("PartFileDownloadsStatus"," error caught ",e);
				
				// A blank View is created only when there is no view to hand back.
				if(cV == null){
					cV = new View(context);
				}
				
				return cV;
			}
		
	}
	
	 /**
	  * A null string counts as empty, so this returns true only for a string of length 1 or more.
	  */
	 boolean isNotEmptyOrNull(String s){
		boolean m = false;

		if(( s != null ) && ( s.length() > 0 )){
			m = true;
		}
		
		return m;
	}
	
	 /**
	  * The opposite of isNotEmptyOrNull: true for null or a zero-length string.
	  */
	 boolean isEmptyOrNull(String s){
			boolean m = false;

			if(( s == null ) || ( s.length() < 1 )){
				m = true;
			}
			
			return m;
		}
	
	/**
	 * Returns true at position 0 or when mContent is empty. Otherwise it returns true only when
	 * this entry and the previous one differ between SearchResultPost and SearchResultCategories.
	 * For example, a post after a category gives true, and two posts in a row give false.
	 */
	private boolean isDifferentFromEarlier( int position){
				
		boolean m = true;
		
		if( (position != 0) && (!PlayersActivity.isEmptyOrNull(mContent))){
			
			SearchResult thisPositon = mContent.get(position);
			
			SearchResult lastPostion = mContent.get(position-1);
		
			Log.e("D100ArchiveOfflineFiltering", "position is "+ position +" thisPositon is "+ thisPositon +" lastPostion "+ lastPostion );
			
	
			if( ( (thisPositon instanceof SearchResultPost)  && (lastPostion instanceof SearchResultCategories) )
					||
					( (thisPositon instanceof SearchResultCategories)  && (lastPostion instanceof SearchResultPost) )
					){
				m = true;
			}else{
				m = false; 
			}
				
		}
		
		
		return m;
		
		
	}
	
	/**
	 * Saves the favorite ids as one comma-joined string under the pref_favorite_archives key;
	 * nothing happens while mPref is null.
	 */
	void saveFavList(){
		
		if(mPref != null){
			SharedPreferences.Editor e = mPref.edit();
			String data = "";
			Log.e("D100ArchivesFavchecker", " favArchives is  "+ favArchives );
			// A comma is added after every id except the last, so ids 7 and 9 give "7,9"; a null
			// or empty list stores "".
			for(int i = 0; (favArchives != null) && (i < favArchives.size()); i++){
				data += favArchives.get(i) + (i < (favArchives.size() -1) ? "," : "");
			}

			Log.e("D100ArchivesFavchecker", " putting string "+ data );
			e.putString(context.getString(R.string.pref_favorite_archives), data);
			// commit writes synchronously.
			e.commit();
		}
		
	}
	
	
	/**
	 * Closes the panel in each child the ListView currently holds; rows that are not attached get
	 * their state from getView through lastShowingPostion.
	 */
	void hideAllOptions(){
		for(int i = 0; ( programListView != null ) && ( i < programListView.getChildCount()); i++){
			View cV = programListView.getChildAt(i);
			
			if( cV != null){
				
				View ll = cV.findViewById(R.id.schedule_items);
				
				if(ll != null) ll.setVisibility(View.GONE);
				
			}
			
		}
	}
	
	/**
	 * Toggles a row's schedule_items panel so that at most one row is open at a time, and records
	 * the open position in the adapter.
	 */
	class ArchiveItemOnClick implements View.OnClickListener{
		
		SearchResultPost src;
		
		int p; 
		
		public ArchiveItemOnClick(SearchResultPost src,int position){
			
			this.src = src;
			this.p = position;
		}
		
		@Override
		public void onClick(View v) {
			
			// Visibility is read before hideAllOptions, because that call also closes this row's
			// panel. If the panel is missing, it counts as visible, so the click only resets the
			// position to -1.
			View ll = v.findViewById(R.id.schedule_items);
			boolean isVisible = true;
			
			if(ll != null ){
				if(ll.getVisibility() == View.VISIBLE){
					isVisible = true;
				}else{
					isVisible = false;
				}
			}
			
			hideAllOptions();
			
			if( isVisible == false){
				
				if(ll != null) ll.setVisibility(View.VISIBLE);
				lastShowingPostion = p;
				
			}else{
				lastShowingPostion = -1;

			}
			
		}		
	}
	
	/**
	 * Deletes the downloaded file by its filename, then calls setToLocal on the fragment when
	 * there is one; it does nothing without an activity or with an empty filename.
	 */
	class Deleter implements View.OnClickListener{
		
		LocalArchive src;
		
		public Deleter(LocalArchive src){
			this.src = src;
		}
		
		@Override
		public void onClick(View v) {
			
			if(( PlayersActivity.instance != null ) && (src != null) && (PlayersActivity.isNotEmptyOrNull(src.filename))){
				PlayersActivity.deleteFileInDownloadFolder(src.filename);
				if(PlayersActivity.instance.downloadsFragment != null){
					PlayersActivity.instance.downloadsFragment.setToLocal();
				}
			}
			
		}

	}
	
	/**
	 * Restarts the download through the activity, then turns the button into a pause button by
	 * switching its text and listener to PauseDownload.
	 */
	class ReDownload implements View.OnClickListener{
		
		LocalArchive src;
		
		public ReDownload(LocalArchive src){
			this.src = src;
		}
		
		@Override
		public void onClick(View v) {
			
			Log.e("PlayersActivityDownload","PlayersActivity.instance != null "+ (PlayersActivity.instance != null));
			
			if(PlayersActivity.instance != null){
				PlayersActivity.instance.startNewDowloadAndShowDownloadManager(src,true);
			}
			
			src.hasShownToast = false;
			((Button)v).setText(R.string.pause);
			v.setOnClickListener(new PauseDownload(src));
		}

	}
	
	/**
	 * The counterpart of ReDownload: it sets the resume text and a ReDownload listener, then
	 * pauses the download; the button is left as it is when la or the activity is null.
	 */
	class PauseDownload implements View.OnClickListener{
		
		LocalArchive la;
		
		PauseDownload( LocalArchive la){
			this.la = la;
		}
		
		@Override
		public void onClick(View v) {
			
			if(( la != null ) && (PlayersActivity.instance != null)){
				
				((Button)v).setText(R.string.resume);
				v.setOnClickListener(new ReDownload(la));
				
				PlayersActivity.instance.pauseDownload(la);
			}
			
			Log.logToFile("hello");
			
		}

	}
	
	/**
	 * Removes the download through the activity, then calls setToDownloads on downloadsFragment;
	 * nothing happens when la or the activity is null.
	 */
	class StopDownload implements View.OnClickListener{
		
		LocalArchive la;
		
		StopDownload( LocalArchive la){
			this.la = la;
		}
		
		@Override
		public void onClick(View v) {
			
			if(( la != null ) && (PlayersActivity.instance != null)){
				
				PlayersActivity.instance.removeDownload(la);
				PlayersActivity.instance.removeDownload(la);
				PlayersActivity.instance.removeDownload(la);
				PlayersActivity.instance.removeDownload(la);

				PlayersActivity.instance.downloadsFragment.setToDownloads();
			}
			
		}

	}



}
