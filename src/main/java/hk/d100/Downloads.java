/*
 * Shows three archive lists on one screen: favourites, downloads in progress and files already
 * stored locally. The three tab views share a single ListView and an empty-state text. Each setTo
 * method records the tab in the static showingList, rebuilds every data set through
 * refreshAllList, and hands the chosen list to an image getter/setter task that fills local_list.
 * Favourites are the activity's posts whose id appears in a comma-separated preference, and the
 * local list drops any file still in the downloads list. Downloader asks for redraws through
 * refreshList, which posts refresherRunner to the activity's Handler.
 */
package hk.d100;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class Downloads extends Fragment {
	private View thisActivity;
	View favorite;
	View download;
	View local;
	View numberOne;
	View numberTwo;
    ViewPager sr;  
    TextView no_downloads;
    ListView local_list;
    Handler h;
    private Context context;
    boolean isAboutMe = false;
    /**
     * This is a new copy of PlayersActivity.downloads on each refresh, but it holds the same
     * LocalArchive objects that Downloader updates, so their status fields show live values.
     */
    ArrayList<LocalArchive> currentDownloads;
    /**
     * This list is replaced by getAlreadyDownloadedFiles and then pruned of ids that are still
     * downloading.
     */
    ArrayList<LocalArchive> alreadyDownloaded;
    FavoriteListFiller slf;
    DownloadsArchivesImageGetterSetter daigs;
    DownloadsArchivesImageGetterSetter daigsLocal;
    DownloadListFiller dlf;
    FavoriteArchivesImageGetterSetter faigs;
    ArrayList<SearchResultPost> favoritePosts;
    private ArrayList<String> favArchives;
    private SharedPreferences mPref;
    // 0 = favorites, 1 = downloading, 2 = local
    static int showingList = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// mPref and filterOutFavList depend on this context, and it comes from the activity
			// singleton.
			context = PlayersActivity.instance;
			mPref = PreferenceManager.getDefaultSharedPreferences(context);
			slf = null;
			dlf = null;

			Log.e("Downloads", "in oncreate 1");
			this.thisActivity = inflater.inflate(R.layout.downloads, container, false);

			Log.e("Downloads",
					"in oncreate 2");

			super.onCreate(savedInstanceState);

			Log.e("Downloads", "in oncreate 3");

			PlayersActivity.applyFontsToAll(this.thisActivity);

			this.thisActivity
					.findViewById(R.id.schedule)
					.setOnClickListener(
							new PlayersActivity.ClickListenerForShowing(
									PlayersActivity.instance.lsv, PlayersActivity.instance.rightMenu, false));

			Log.e("Downloads", "in oncreate 4");

			favorite = this.thisActivity.findViewById(R.id.favorited);

			download = this.thisActivity.findViewById(R.id.downloading);

			local = this.thisActivity.findViewById(R.id.local);

			no_downloads = (TextView) this.thisActivity
					.findViewById(R.id.no_downloads);

			local_list = (ListView) this.thisActivity
					.findViewById(R.id.local_list);

			favorite.setOnClickListener(favoriteOnClick);
			download.setOnClickListener(downloadOnClick);
			local.setOnClickListener(localOnClick);

			ImageView settingButton = (ImageView) this.thisActivity
					.findViewById(R.id.settingsButton);

			settingButton
					.setOnClickListener(new PlayersActivity.ClickListenerForShowing(
							PlayersActivity.instance.lsv, PlayersActivity.instance.leftMenu, true));

			Log.e("Downloads", "in oncreate 5");

			Log.e("Downloads",
					"in oncreate 6 favoritePosts is "
							+ favoritePosts);

			PlayersActivity.applyOnTouchListenerToAll(this.thisActivity);

			Log.e("Downloads",
					"in oncreate 7 favoritePosts is "
							+ favoritePosts);

			// A click on the root view returns to the main screen when the activity exists.
			this.thisActivity.setOnClickListener(new View.OnClickListener() {

	            public void onClick(View v) {
	            	if(PlayersActivity.instance != null)
	            	{
	            		PlayersActivity.instance.comeBackToMain();
	            	}
	            }
			});
			
			h = PlayersActivity.instance.h;

		}
		catch (Throwable t) {
			Log.e("AndroidErrorOccuredOnCreate", "it is ", t);
			return new View(PlayersActivity.instance);
		}
		
		return this.thisActivity;
	}

	View.OnTouchListener touchReporter = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// This stops the parent from taking over the gesture, so v handles the whole touch
			// itself.
			v.getParent().requestDisallowInterceptTouchEvent(true);
			return v.onTouchEvent(event);
		}
	};
	
	View.OnClickListener favoriteOnClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			// With both fillers null, refreshAllList skips assigning mContent, so the new tab's
			// data is not pushed into the previous tab's filler.
			nullifyAll();
			setToFavorites();
		}
	};

	View.OnClickListener downloadOnClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			nullifyAll();
			setToDownloads();
		}
	};

	View.OnClickListener localOnClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			nullifyAll();
			setToLocal();
		}
	};
	
	
	/**
	 * This redraws the tab named by showingList. Values outside 0 to 2 do nothing, and nothing
	 * runs once the activity instance is gone.
	 */
	public final  Runnable refresherRunner = new Runnable() {
	    public void run() {
			Log.e("PartFileDownloadStatus", "refresherRunner showingList is "+showingList);
	    	if(PlayersActivity.instance != null)
	    	{
				if (showingList == 0) {
					setToFavorites();
					setPTS(0);
				} else if (showingList == 1) {
					setToDownloads();
					setPTS(1);
				} else if (showingList == 2) {
					setToLocal();
					setPTS(2);
				} 
			}
	    }
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Returning to the fragment shows fresh data for the last selected tab.
		refresherRunner.run();
	}
	
	/**
	 * Builds the three data sets in order: favourites are filtered, downloads are copied, then the
	 * local files are loaded and pruned against the downloads.
	 */
	void refreshAllList() {
		Log.e("DownloadsAdapterSetterListFiller",
				"favoritePosts is  " + favoritePosts);
		// The list is created on first use, so the activity call and the filter always receive a
		// list.
		if (favoritePosts == null)
			favoritePosts = new ArrayList<SearchResultPost>();
		
		PlayersActivity.instance.convertToFavoriteList(favoritePosts);
		
		Log.e("D100ArchivesFavchecker", "favoritePosts is " + favoritePosts);
		
		filterOutFavList();
		
		currentDownloads = new ArrayList<LocalArchive>();
		
		for (int i = 0;PlayersActivity.isNotEmptyOrNull(PlayersActivity.downloads) && i < PlayersActivity.downloads.size();i++) {
			LocalArchive la = PlayersActivity.downloads.get(i);
			currentDownloads.add(la);
		}
		
		if (Downloads.showingList == 0 && slf != null)
			slf.mContent =  favoritePosts;
		else if (Downloads.showingList == 1 && dlf != null)
			dlf.mContent = currentDownloads;
		
		if (PlayersActivity.instance != null)
		{
			Log.e("PartFileDownloadsStatus",
					"going to check already downloaded");		
			// Without an activity instance, the list from the previous refresh is kept.
			alreadyDownloaded = PlayersActivity.instance.getAlreadyDownloadedFiles();
		}
		try {
			// drop local files that are still in the downloads list
			if (PlayersActivity.isNotEmptyOrNull(currentDownloads) && PlayersActivity.isNotEmptyOrNull(alreadyDownloaded)) {
				
				// i advances only when nothing was removed, because a removal shifts the next file
				// into i. For example, with [A, B] and B still downloading: A has no match so i
				// becomes 1, then B is removed and the size drops to 1, which ends the loop.
				for (int i = 0;PlayersActivity.isNotEmptyOrNull(alreadyDownloaded) && i < alreadyDownloaded.size();) {
						LocalArchive downloaded = alreadyDownloaded.get(i);
						boolean foundAMatch = false;
						for (int j = 0;PlayersActivity.isNotEmptyOrNull(currentDownloads) && j < currentDownloads.size();j++) {
							LocalArchive downloading = currentDownloads.get(j);							
							if (downloaded.id.equals(downloading.id))
							{
									alreadyDownloaded.remove(i);
									foundAMatch  = true;
									break;
							}
						}
						if (!foundAMatch) {
							i++;
						}
				}
			}
			
			// The single dlf filler serves both the downloading and local tabs, so showingList
			// decides which list it receives.
			if (Downloads.showingList == 1 && dlf != null)
				dlf.mContent =  currentDownloads;
			else if (Downloads.showingList == 2 && dlf != null)
				dlf.mContent =  alreadyDownloaded;
		} catch (Throwable t)
		{
			Log.e("Downloads", "error occured ",  t);
		}
	}

	/**
	 * Keeps a post only if its id is one of the comma-separated values in the favourite
	 * preference. For example, with "a,b" stored and posts with ids a and c, only post a remains.
	 */
	void filterOutFavList() {
		Log.e("DownloadsFilteringFavorites","PlayersActivity.isNotEmptyOrNull(favoritePosts) is" + PlayersActivity.isNotEmptyOrNull(favoritePosts));
		if (PlayersActivity.isNotEmptyOrNull(favoritePosts))
		{
			Log.e("DownloadsFilteringFavorites", "inside if block");
			String favArchivesTempStr = mPref.getString(
					context.getString(R.string.pref_favorite_archives), "");
			
			Log.e("DownloadsFilteringFavorites", "favArchivesTempStr is " + favArchivesTempStr);
			
			String favArchivesTemp[] = null;
			
			// An empty preference gives an empty array, so the inner loop never runs and every
			// post is removed.
			if (PlayersActivity.isNotEmptyOrNull(favArchivesTempStr))
				favArchivesTemp = favArchivesTempStr.split(",");
			else
				favArchivesTemp = new String[0];
			
			Log.e("DownloadsFilteringFavorites", "favArchivesTemp is " + favArchivesTemp);
				
			favArchives = new ArrayList<String>(
					Arrays.asList(favArchivesTemp));

			Log.e("DownloadsFilteringFavorites", "favArchives is" + favArchives);
			
			// The index advances only on a keep, since remove(i) shifts the next post into i. A
			// null post skips the inner loop and is therefore removed.
			for (int i = 0; i < favoritePosts.size();) {
				boolean notContains = true;
				SearchResultPost srp = favoritePosts.get(i);
				for (int k=0;srp != null && PlayersActivity.isNotEmptyOrNull(favArchives) && k<favArchives.size();k++) {
					String s = favArchives.get(k);
					Log.e("DownloadsFilteringFavorites", "srp.id is "+srp.id+"s is "+s);
						if (PlayersActivity.isNotEmptyOrNull(s) && s.equals(srp.id)) {
							notContains = false;
							break;
						}
					}

					if (notContains) {
						favoritePosts.remove(i);
					} else {
						i++;
					}
			}
		}
	}


	void setToFavorites() {
		// showingList must be set before refreshAllList, which reads it to choose which filler
		// gets the new data.
		showingList = 0;
		Log.e("D100ArchivesFavcheckerPartFileDownloadStatus", "setToFavorites");
		
		refreshAllList();
		Log.e("D100ArchivesFavchecker", "setToFavorites 2");
		favorite.setSelected(true);
		
		Log.e("D100ArchivesFavchecker", "setToFavorites 3");
		download.setSelected(false);
		
		Log.e("D100ArchivesFavchecker", "setToFavorites 4");
		local.setSelected(false);

		Log.e("D100ArchivesFavchecker", "setToFavorites 5");
		if (PlayersActivity.isEmptyOrNull(favoritePosts)) {
			local_list.setVisibility(View.GONE);
			no_downloads.setVisibility(View.VISIBLE);
			no_downloads.setText(R.string.no_favorite_archive);
		} else {
			local_list.setVisibility(View.VISIBLE);
			no_downloads.setVisibility(View.GONE);	
			
			Log.e("D100ArchivesFavcheckerDownloadsAdapterSetter", "setting adapter");
			faigs = FavoriteArchivesImageGetterSetter.getInstance(
					null, PlayersActivity.instance, favoritePosts, local_list, this);
			
			// On API 11 and later, execute() queues on a shared serial executor, so the thread
			// pool lets the image task run alongside other AsyncTasks.
			if (Build.VERSION.SDK_INT >= 11)
				faigs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				faigs.execute();
		}
		Log.e("PartFileDownloadStatus", "setToFavorites 6");
	}

	/**
	 * NewApi is suppressed because executeOnExecutor is reached only behind the SDK_INT >= 11
	 * check.
	 */
	@SuppressLint("NewApi")
	void setToDownloads() {
		showingList = 1;
		Log.e("PartFileDownloadsStatus", "setToDownloads");
		refreshAllList();
		
		favorite.setSelected(false);
		download.setSelected(true);
		local.setSelected(false);

		Log.e("PartFileDownloadsStatus",
				"setToDownloads 1 current downloads is " + currentDownloads);
		if (!PlayersActivity.isEmptyOrNull(currentDownloads)) {
			local_list.setVisibility(View.VISIBLE);
			no_downloads.setVisibility(View.GONE);	
			
			daigs = DownloadsArchivesImageGetterSetter.getInstance(null,
					PlayersActivity.instance, currentDownloads, local_list, this);
			if (Build.VERSION.SDK_INT >= 11)
				daigs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				daigs.execute();
		} else {
			local_list.setVisibility(View.GONE);
			no_downloads.setVisibility(View.VISIBLE);
			no_downloads.setText(R.string.no_downloading);
		}
		Log.e("PartFileDownloadsStatus", "setToDownloads 2");
	}

	void setToLocal() {
		showingList = 2;
		refreshAllList();
		Log.e("PartFileDownloadsStatus",
				"setToLocal 1 current files is " + alreadyDownloaded + " dlf is " + dlf);
		favorite.setSelected(false);
		download.setSelected(false);
		local.setSelected(true);

		Log.e("PartFileDownloadsStatus", "setToLocal 2");
		// An empty or null list hides the ListView and shows the "no downloads" text instead.
		if (!PlayersActivity.isEmptyOrNull(alreadyDownloaded)) {
			local_list.setVisibility(View.VISIBLE);
			no_downloads.setVisibility(View.GONE);		
			daigsLocal = DownloadsArchivesImageGetterSetter.getInstance(null,
					PlayersActivity.instance, alreadyDownloaded, local_list, this);
			
			if (Build.VERSION.SDK_INT >= 11)
				daigsLocal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				daigsLocal.execute();
		} else {
			local_list.setVisibility(View.GONE);
			no_downloads.setVisibility(View.VISIBLE);
			no_downloads.setText(R.string.no_downloads);
		}
		Log.e("PartFileDownloadsStatus", "setToLocal 3");
	}


	void setPTS(int position) {
	}
	
	
    public void nullifyAll()
    {
    	// Clearing both fillers makes the next refreshAllList leave every filler's mContent alone.
    	dlf = null;
    	slf = null;
    }
    
    public void downloadCompletedNotification(long postID, int status)
    {
    	switch(status)
        {
        }
    }
    
    public void  getDownloadingArchives() {
		mPref = PreferenceManager.getDefaultSharedPreferences(PlayersActivity.instance);
		String favArchivesTemp[] = mPref.getString(
				PlayersActivity.instance.getString(R.string.pref_favorite_archives), "").split(",");
		ArrayList<String> favArchives = new ArrayList<String>(
				Arrays.asList(favArchivesTemp));

	}
	
    /**
     * Provides three titled pages: favourites, downloading and local. getItem returns a new
     * BlankFragment for each position, so pages carry only titles, and getPageTitle accepts
     * positions 0 to 2.
     */
    class TitlesAdapter extends FragmentPagerAdapter {  
        private final String[] TITLES = {D100Archive.getStringFromPlayers(R.string.favorite_archives), D100Archive.getStringFromPlayers(R.string.downloading_archives), D100Archive.getStringFromPlayers(R.string.local_archives)};  
        public TitlesAdapter(FragmentManager fm) {  
            super(fm);  
        }  
          
        @Override  
        public CharSequence getPageTitle(int position) {  
            return TITLES[position];  
        }  
          
        //This is a good place to return the number of pages  
        @Override  
        public int getCount() {  
            return TITLES.length;  
        }  

        @Override
        public Fragment getItem(int position) {
            return new BlankFragment();
        }
   
    }  
	
	/**
	 * Downloader calls this after every 4096-byte chunk. Removing any pending runner before
	 * posting keeps at most one redraw queued. Nothing happens when the activity or its handler is
	 * null.
	 */
	public void refreshList()
	{
		Log.e("PartFileDownloadStatus",
				"thisActivity.post(refresherRunner);");
		if(PlayersActivity.instance != null)
		{
			if(PlayersActivity.instance.h != null)
			{
				PlayersActivity.instance.h.removeCallbacks(refresherRunner);
		        PlayersActivity.instance.h.post(refresherRunner);
			}
		}
	}
}
