package hk.d100;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class PlayersActivity extends FragmentActivity implements Callback{
	
	public static PlayersActivity instance;
	
	public Downloads fragment18;
	Fragment f;
	
	public ArchivePlayer archiveFragment;
	
	public Handler h = new Handler();
    Runnable comingbacktoBack = new Runnable(){
    	public void run() {
    		comeBackToMain();
		}
    };
    
    private DownloadManager dm;
	public SharedPreferences mPref;
	
	public static ArrayList<LocalArchive> localArchives;
	
	public void saveLocalArchive(LocalArchive la){
		// The in-memory list is shared across instances and gets the entry even when it is not
		// persisted.
		if(localArchives == null) localArchives = new ArrayList<LocalArchive>();
		localArchives.add(la);
		if(mPref !=null && la != null){//save data for the download under the next index
			
			SharedPreferences.Editor e = mPref.edit();
			// This key is both the record counter and the prefix of each record's id key, so
			// record n's id lives under the key plus n. Records are 1-based: the first save writes
			// index 1.
			int count = mPref.getInt(getString(R.string.pref_download_id_count), 0);
			++count;
			e.putString(getString(R.string.pref_download_id_count) + count, la.id);
			e.putString(getString(R.string.pref_download_url_count) + count, la.url);
			e.putString(getString(R.string.pref_download_title_count) + count, la.title);
			e.putString(getString(R.string.pref_download_thumbnail_count)  + count, la.thumbnail);
			e.putString(getString(R.string.pref_download_tags_count) + count, la.tags);
			e.putString(getString(R.string.pref_download_date_count) + count, la.date);
			e.putString(getString(R.string.pref_download_listen_count) + count, la.listen_link);
			e.putString(getString(R.string.pref_download_download_count) + count, la.download_link);
			e.putString(getString(R.string.pref_download_watch_count) + count, la.watch_link);
			e.putString(getString(R.string.pref_download_location_count) + count, la.location);
			e.putString(getString(R.string.pref_download_filename_count) + count, la.filename);
			e.putLong(getString(R.string.pref_download_dm_id_count) + count, la.dm_id);
			// The counter is stored last, in the same commit, so a reader never sees a count
			// pointing past the written fields.
			e.putInt(getString(R.string.pref_download_id_count), count);
			e.commit();
		}
	}
	
	public LocalArchive getLocalArchive(int count){
		
		// Returns null only when preferences are absent; an unknown index still yields an object
		// filled with defaults.
		if(mPref !=null){
			LocalArchive la = new LocalArchive();
			// Any missing key leaves the default value a new LocalArchive already holds.
			la.id = mPref.getString(getString(R.string.pref_download_id_count) + count, la.id);
			la.title = mPref.getString(getString(R.string.pref_download_title_count) + count, la.title);
			la.url = mPref.getString(getString(R.string.pref_download_url_count) + count, la.url);
			la.thumbnail = mPref.getString(getString(R.string.pref_download_thumbnail_count) + count, la.thumbnail);
			la.tags = mPref.getString(getString(R.string.pref_download_tags_count) + count, la.tags);
			la.date = mPref.getString(getString(R.string.pref_download_date_count) + count, la.date);
			la.listen_link = mPref.getString(getString(R.string.pref_download_listen_count) + count, la.listen_link);
			la.download_link = mPref.getString(getString(R.string.pref_download_download_count) + count, la.download_link);
			la.watch_link = mPref.getString(getString(R.string.pref_download_watch_count) + count, la.watch_link);
			la.location = mPref.getString(getString(R.string.pref_download_location_count) + count, la.location);
			la.filename = mPref.getString(getString(R.string.pref_download_filename_count) + count, la.filename);
			la.dm_id = mPref.getLong(getString(R.string.pref_download_dm_id_count) + count, la.dm_id);
			
			return la;
		}
		return null;
	}
	
	
	public SearchResultPost getFavoriteArchive(int count){
		
		
		try{
			// Indices start at 1; 0 or negative returns null.
			if(count>0){
				SearchResultPost srp = new SearchResultPost();
				srp.id = mPref.getString(getString(R.string.pref_local_id_count) + count, srp.id);
				Log.e("Downloads", "srp id is " + srp.id);
				srp.url = mPref.getString(getString(R.string.pref_local_url_count) + count, srp.url);
				srp.title = mPref.getString(getString(R.string.pref_local_title_count) + count, srp.title);
				srp.thumbnail = mPref.getString(getString(R.string.pref_local_thumbnail_count) + count, srp.thumbnail);
				srp.tags = mPref.getString(getString(R.string.pref_local_tags_count) + count, srp.tags);
				srp.date = mPref.getString(getString(R.string.pref_local_date_count) + count, srp.date);
				srp.listen_link = mPref.getString(getString(R.string.pref_local_listen_count) + count, srp.listen_link);
				srp.download_link = mPref.getString(getString(R.string.pref_local_download_count) + count, srp.download_link);
				srp.watch_link = mPref.getString(getString(R.string.pref_local_watch_count) + count, srp.watch_link);
				
				return srp;
			}
			
		} catch (Throwable t) {
			Log.e("Downloads", "error in getting item " + count, t);
		}
		return null;
	}
	
	public ArrayList<SearchResultPost> convertToFavoriteList(ArrayList<SearchResultPost> srplistParam){
		ArrayList<SearchResultPost> srplist;
		// The list passed in is edited in place and returned. If current favorites are null or
		// empty, that favorites value is returned instead, and the passed list is left unchanged.
		if(srplistParam != null){
			srplist = srplistParam;
			
			ArrayList<SearchResultPost> currentFavList = getFavArchivePosts();
			
			//remove the ones that are no longer in the favorites list
			if(PlayersActivity.isNotEmptyOrNull(currentFavList)){
				// i only advances when an element is kept, because remove(i) shifts the next
				// element into slot i.
				for(int i=0;i<srplist.size();){
					SearchResultPost org = srplist.get(i);
					boolean isStillThere = false;
					for(int k=0;org != null && k<currentFavList.size();++k){
						SearchResultPost now = currentFavList.get(k);
						if(now.id.equals(org.id)){
							isStillThere = true;
							break;
						}
					}
					if(isStillThere){
						++i;
					} else {
						srplist.remove(i);
					}
				}
				//add the favorites that are not in the list yet
				for(int i=0;i<currentFavList.size();++i){
					SearchResultPost org = currentFavList.get(i);
					boolean doesContain = false;
					for(int k=0;org != null && k<srplist.size();++k){
						SearchResultPost now = srplist.get(k);
						if(now.id.equals(org.id)){
							doesContain = true;
							break;
						}
					}
					if(!doesContain){
						srplist.add(org);
					}
				}
				//remove duplicates
				for(int i=0;i<srplist.size();){
					SearchResultPost org = srplist.get(i);
					boolean isDuplicate = false;
					for(int k=i+1;org != null && k<srplist.size();++k){
						SearchResultPost now = srplist.get(k);
						if(now.id.equals(org.id)){
							isDuplicate = true;
							break;
						}
					}
					if(!isDuplicate){
						++i;
					} else {
						srplist.remove(i);
					}
				}
				return srplist;
			}
			return currentFavList;
		}
		return srplistParam;
	}
	
	public ArrayList<SearchResultPost> getFavArchivePosts(){
		
		
		try{
			ArrayList<SearchResultPost> tempResult = new ArrayList<SearchResultPost>();
			int count = mPref.getInt(getString(R.string.pref_local_count), 0);
			
			Log.e("D100ArchivesFavchecker", "count is " + count);
			
			for(int i=1;i<=count;++i){
				tempResult.add(getFavoriteArchive(i));
			}
			Log.e("D100ArchivesFavchecker", "tempResult is " + tempResult);
			
			ArrayList<String> favPostIndexes = getFavoritesList();
			
			Log.e("D100ArchivesFavchecker", "tempResult is " + tempResult);
			
			// This drops entries whose id is not in getFavoritesList(); entries with a null or
			// empty id are always dropped.
			for(int i=0;isNotEmptyOrNull(tempResult) && i<tempResult.size();){
				SearchResultPost srp = tempResult.get(i);
				boolean foundAmatch = false;
				for(int j=0;srp != null && isNotEmptyOrNull(favPostIndexes) && j<favPostIndexes.size();++j){
					String id = favPostIndexes.get(j);
					if(isNotEmptyOrNull(id) && isNotEmptyOrNull(srp.id) && id.equals(srp.id)){
						foundAmatch = true;
						break;
					}
				}
				if(!foundAmatch){
					tempResult.remove(i);
				} else {
					++i;
				}
			}
			
			// This keeps the first entry for each id and removes later ones; j advances only when
			// nothing was removed.
			for(int i=0;isNotEmptyOrNull(tempResult) && i<tempResult.size() && tempResult.size()>1;++i){
				SearchResultPost srpthis = tempResult.get(i);
				Log.e("DownloadsFavListFiltering", "i is " + i + " srpthis id is " + srpthis.id);
				for(int j=i+1;isNotEmptyOrNull(tempResult) && j<tempResult.size() && tempResult.size()>1;){
					SearchResultPost srplast = tempResult.get(j);
					Log.e("DownloadsFavListFiltering", "j is " + j + "srplast id is " + srplast.id);
					if(srpthis != null && isNotEmptyOrNull(srpthis.id) && srpthis.id.equals(srplast.id)){
						tempResult.remove(j);
					} else {
						++j;
					}
				}
			}
			Log.e("DownloadsFavListFiltering", "tempResult is " + tempResult);
			return tempResult;
		} catch (Throwable t){
			Log.e("Downloads", "error in getting list ", t);
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	private ArrayList<String> getFavArchiveIndexes(){
		
		// An empty preference string yields a one-element list holding "".
		String[] favArchivesTemp = mPref.getString(getString(R.string.pref_favorite_archives), "").split(",");
		ArrayList<String> favArchiveIDs = new ArrayList<String>(Arrays.asList(favArchivesTemp));
		return favArchiveIDs;
	}
	
	
	public ArrayList<LocalArchive> getLocalArchivePosts(){
		
		
		try{
			ArrayList<LocalArchive> list = new ArrayList<LocalArchive>();
			// This reads the count from pref_downloads_count, not the pref_download_id_count key
			// that saveLocalArchive increments.
			int count = mPref.getInt(getString(R.string.pref_downloads_count), 0);
			Log.e("Downloads", "getLocalArchivePosts is " + count);
			for(int i=1;i<=count;++i){
				list.add(getLocalArchive(i));
			}
			return list;
		} catch (Throwable t){
			
		}
		return null;
	}
	
	
	
	public ArrayList<LocalArchive> getAlreadyDownloadedFiles(){
		
		try {
			File root = android.os.Environment.getExternalStorageDirectory();
	        File dir = new File(root, "D100");
	        File dir2 = new File(dir, "Downloads");
	        // This creates D100/Downloads under external storage on first use. If the listing
	        // fails, the whole method returns null through the catch.
	        if(!dir.isDirectory()) dir.mkdir();
	        if(!dir2.isDirectory()) dir2.mkdir();
			Log.e("PartFileDownloadsStatus", "getting file objects from directory");
			File list[] = dir2.listFiles();
			Log.e("PartFileDownloadsStatus", "Files Size: "+ list.length);
			
			
			ArrayList<LocalArchive> temp = new ArrayList<LocalArchive>();
			Log.e("PartFileDownloadsStatus", "temp is " + temp);
			for( int i=0; i< list.length; ++i ){
				String filename = list[i].getName();
				String extension;
				String[] filenameArray = filename.split("\\.");
				// The extension is the text after the last dot, compared case-sensitively. A name
				// without a dot is compared whole.
				extension = filenameArray[filenameArray.length-1];
				Log.e("PartFileDownloadsStatus", "extension is " + extension);
				if(extension.equals("mp3")){
					// Only .mp3 files that match an in-memory LocalArchive by filename are
					// returned; other files are skipped.
					LocalArchive la = getArchiveForFile(filename);
					Log.e("PartFileDownloadsStatus", "la is " + la);
					if(la != null){
						temp.add(la);
					}
				}
			}
			
			Log.e("PartFileDownloadsStatus", "temp is " + temp);
			
			return temp;
		} catch (Throwable t){
			Log.e("PartFileDownloadsStatus", "error is " + t, t);
		}
		return null;
	}
	
	LocalArchive getArchiveForFile(String filename){
		Log.e("PartFileDownloadsStatus", "in getLocalarchive for filename " + filename + " PlayersActivity.isNotEmptyOrNull(localArchives) is " + PlayersActivity.isNotEmptyOrNull(localArchives));
		// Matching uses only the static localArchives list, not stored preferences.
		if(PlayersActivity.isNotEmptyOrNull(filename) && PlayersActivity.isNotEmptyOrNull(localArchives)){
			for(int i=0;i<localArchives.size();++i){
				LocalArchive la = localArchives.get(i);
				if(la != null && la.filename.equals(filename)){
					return la;
				}
			}
		}
		Log.e("PartFileDownloadsStatus", "for filename " + filename + " returning null");
		return null;
	}
	
	
	public synchronized double progressForDownloadID(LocalArchive la){
		double result = 0;
		int bytes_downloaded;
		int total_bytes;
		try
		{
			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(la.dm_id);
			Cursor cursor = dm.query(q);
			cursor.moveToFirst();
			bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			total_bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			cursor.close();
			la.total_bytes = total_bytes;
			// Speed is the bytes gained since the previous call divided by 2.5. A gain of 5000
			// bytes gives 2000.
			la.speed = (long) ((bytes_downloaded - la.bytes_downloaded) / 2.5);
			la.bytes_downloaded = bytes_downloaded;
			// Progress is scaled to 0..10000, not 0..1: 512 of 2048 bytes gives 2500. A total of 0
			// gives Infinity or NaN, because double division does not throw.
			result = ((double)bytes_downloaded / (double)total_bytes) * 10000;
	    } catch(Throwable t){}
		return result;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public synchronized int statusForDownloadID(long id){
	    try
	    {
	        DownloadManager.Query q = new DownloadManager.Query();
	        q.setFilterById(id);
	        Cursor cursor = dm.query(q);

	        if(cursor.moveToFirst()){
	            
	            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
	            cursor.close();
	            return status;
	        }
	    }
	    catch(Throwable t)
	    {
	    	
	    }
	    // DownloadManager status constants are all nonzero, so 0 means no row was found or the
	    // query failed.
	    return 0;
	}

	
	public void comeBackToMainthreadSafe(){
		Log.e("PlayerActivityscrollingprob", "in comeBackToMainthreadSafe posting ");
		if(h != null){
			// Runs comeBackToMain on the Handler's thread after 10 ms instead of on the caller's
			// thread.
			h.postDelayed(comingbacktoBack, 10);
		}
	}
	
	
	
	void refreshDownloadsList() {
		if(fragment18 != null){
			Log.e("PartFileDownloadStatus", "calling fragment18.refreshList();");
			fragment18.refreshList();
		}
		
		if(archiveFragment != null){
			archiveFragment.fillOutScreenForSRPThreadSafe();
		}
	}
	
	public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    // exp picks the unit letter: 1536 with si false gives exp 1, so "1.50 KiB". With si true,
	    // 1500 gives "1.50 kB". The separator follows the default locale.
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    NumberFormat df = DecimalFormat.getInstance();
	    df.setMinimumFractionDigits(2);
	    df.setMaximumFractionDigits(2);
	    return String.format("%s %sB", df.format(bytes / Math.pow(unit, exp)), pre);
	}
	
	public static int[] splitToComponentTimes(long longVal)
	{
	    // The cast binds to longVal before the division, so longVal must fit in an int. 3725 gives
	    // {1, 2, 5}.
	    int hours = (int) longVal / 3600;
	    Log.e("DownloadsGetViewTimeChecker", "hours is " + hours);
	    int remainder = (int) longVal - hours * 3600;
	    int mins = remainder / 60;
	    Log.e("DownloadsGetViewTimeChecker", "mins is " + mins);
	    remainder = remainder - mins * 60;
	    int secs = remainder;
	    Log.e("DownloadsGetViewTimeChecker", "secs is " + secs);

	    int[] ints = {hours , mins , secs};
	    return ints;
	}
	
	@SuppressLint("NewApi")
	public long getFileDuration(LocalArchive la){
		try{
			Log.e("LocalArchiveDuration", "In method for duration");
	        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
	        File f = new File(getDownloadsFolderAsFile(),la.filename);
	        metaRetriever.setDataSource(f.getPath());
	        String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
	        Log.e("LocalArchiveDuration", "returning value " + duration);
	        Log.e("LocalArchiveDuration", "returning value " + Long.parseLong(duration));
	        // Duration metadata is in milliseconds; this gives whole seconds. A missing file or a
	        // missing value lands in the catch and returns -1.
	        return Long.parseLong(duration) / 1000;
		} catch(Throwable t){
			Log.e("LocalArchiveDuration", "Exception occured", t);
		}
		return -1;
	}
	
	public long getFilesizeOfDowload(LocalArchive la){
		try{
			File f = new File(getDownloadsFolderAsFile(), la.filename);
			// -1 means no file exists at that name in the downloads folder, or the lookup failed.
			if(f.exists()){
				return f.length();
			}
		} catch(Throwable t){}
		return -1;
	}
	
	public static String secondsToTimeString(long timeSecond, boolean colonSeparated){
		int[] timeOrg = splitToComponentTimes(timeSecond);
		Log.e("DownloadsGetViewTimeCheckerLocalArchiveDuration", "timeOrg is " + timeOrg);
		if(isNotEmptyOrNull(timeOrg)){
			String timeString = "";
			try{
				DecimalFormat formatter = new DecimalFormat("#00.###");
				// Colon form always has three fields padded to two digits: 3725 gives "01:02:05".
				// Word form drops zero parts: 3725 gives "1 hour 2 minutes 5 seconds" and 0 gives
				// "". The word form reads strings through the static instance.
				if(timeOrg[0] > 0)
					timeString += (colonSeparated ? (formatter.format(timeOrg[0]) + ":") : (timeOrg[0] + " " + instance.getString(timeOrg[0] > 1 ? R.string.hours : R.string.hour)));
				else if(colonSeparated)
					timeString += ((colonSeparated ? "" : " ") + "00" + (colonSeparated ? ":" : " "));
				if(timeOrg[1] > 0)
					timeString += ((colonSeparated ? "" : " ") + (colonSeparated ? (formatter.format(timeOrg[1]) + ":") : (timeOrg[1] + " " + instance.getString(timeOrg[1] > 1 ? R.string.minutes : R.string.minute))));
				else if(colonSeparated)
					timeString += ((colonSeparated ? "" : " ") + "00" + (colonSeparated ? ":" : " "));
				if(timeOrg[2] > 0)
					timeString += ((colonSeparated ? "" : " ") + (colonSeparated ? (formatter.format(timeOrg[2])) : (timeOrg[2] + " " + instance.getString(timeOrg[2] > 1 ? R.string.seconds : R.string.second))));
				else if(colonSeparated)
					timeString += ((colonSeparated ? "" : " ") + "00" + (colonSeparated ? "" : " "));
	        
				Log.e("DownloadsGetViewTimeCheckerLocalArchiveDuration", "timeString is " + timeString);
				return timeString.trim();
			} catch(Throwable t){}
		}
		
		return null;
	}
}
