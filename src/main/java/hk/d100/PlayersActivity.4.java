package hk.d100;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Much of the state is static (time, schedules, download lists), so it outlives this activity
 * instance and is shared through `instance`.
 */
public class PlayersActivity extends FragmentActivity implements Callback {
	public static PlayersActivity instance;
	public ReportSender fragment9;
	public ChannelOne channelOneFragment;
	public static ArrayList<LocalArchive> downloads, localArchives;
	public SharedPreferences mPref;
	ViewPager otherViews;
	public VideoLinkFinder vlf;
	boolean doLoginAutomatically, isArchiveListenAllowed;
	static long myLocalTime, lastTimeCheck;
	long offset;
	public static ArrayList<ChannelSchedule> channelSchedule;
	public static ArrayList<Program> monfri, sat, sun;
	private DownloadManager dm;

	boolean isFreshSchedule;

	/**
	 * Yes stops the preview before dropping `fragment9`, so `fragment9` must be non-null whenever
	 * this dialog can be confirmed.
	 */
	public void confirmDiscardReport(final boolean doExit) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(getString(R.string.discard_report));

		// set dialog message
		alertDialogBuilder
		.setMessage(getString(R.string.discard_report_detail))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				fragment9.videoPreview.stopPlayback();
				fragment9 = null;
				otherViews.setVisibility(View.GONE);
				if (doExit) {
					PlayersActivity.this.finish();
				}
			}
		})
		.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Returns null, not an empty map, when there is no schedule or when any channel lacks the
	 * day's entry. It returns an empty map when no slot matches the current time.
	 */
	public HashMap<Integer, TimeSlot> getCurrentProgram(Context con) {
		if (channelSchedule == null || channelSchedule.size() < 1) {
			return null;
		}



		Calendar calendar = Calendar.getInstance();
		long currentTime = System.currentTimeMillis();
		long elapsedTime = currentTime - lastTimeCheck; 
		Log.e("The elapsed time is", elapsedTime+"");
		// Advances the cached server-based clock by the device time elapsed since the last check,
		// rather than reading the device clock directly.
		PlayersActivity.myLocalTime += elapsedTime;

		calendar.setTimeZone(calendar.getTimeZone());
		calendar.setTimeInMillis(myLocalTime);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		// DAY_OF_WEEK is 1 for Sunday to 7 for Saturday. After subtracting 2, Monday is 0 and
		// Saturday is 5, and Sunday (-1) wraps to 6.
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		day -= 2;
		if (day < 0) {
			day = 6;
		}

		// A schedule day runs from 06:00 to 06:00. For example, Monday 03:00 gives day -1, which
		// wraps to 6 (Sunday).
		if (hour < 6 ) {
			day--;
		}
		if (day < 0) { // if the day was 0 reduced to 0-1
			day = 6; 
		}
		Log.e("the day is  ", day+"");


		// Hours and minutes are not zero-padded, so 09:05 becomes "9:5".
		String timeString = hour+":"+min;

		HashMap<Integer, TimeSlot> toReturn = new HashMap<Integer, TimeSlot>();
		for (ChannelSchedule channelToCheck : channelSchedule) {
			if (channelToCheck.weeklyProgrammes == null || channelToCheck.weeklyProgrammes.size() < 1) {
				return null;
			}

			
			DaySchedule dayToCheck = null;
			// An index outside weeklyProgrammes leaves dayToCheck null, so the method returns null
			// instead of throwing.
			try {
				dayToCheck = channelToCheck.weeklyProgrammes.get(day);
			} catch (Exception e) {
				
			}
			
			if (dayToCheck == null) {
				return null;
			}
			
			Log.e("dayToCheck size is  ", ""+dayToCheck.daysProgrammes.size());


			for (int i = 0; dayToCheck != null && i < dayToCheck.daysProgrammes.size(); i++) {
				TimeSlot t = dayToCheck.daysProgrammes.get(i);
				Log.e("FindingCurrentProgram", "timeString is " + timeString + " t.startTime " + t.startTime +" t.endTime "+ t.endTime);

				// deal with the problem if the time slot spans across midnight
				//(in general that endTime < startTime)
				if (PlayersActivity.timeGreaterThanOrEqualTo(t.startTime, t.endTime)) {
					if (PlayersActivity.timeInBetweenDayChangingDay(t.startTime, t.endTime, timeString)) {
						toReturn.put(channelToCheck.cid, t);
						break;
					}
				} else { // if it doesn't then just perform a regular check:
					if (PlayersActivity.timeGreaterThanOrEqualTo(timeString, t.startTime) 
							&& PlayersActivity.timeLesserThanOrEqualTo(timeString, t.endTime)) {
						toReturn.put(channelToCheck.cid, t);
						break;
					}
				}
			}
			
			Log.e("About to setup the next wakeup time", "ok");
			// Moves the reference point up to this call, so the next call adds only the time
			// elapsed since now.
			lastTimeCheck =  currentTime;
		}
		return toReturn;
	}

	public Set<String> getFavPrograms() {
		Set<String> potentialFavsSet;
		// A value stored as one comma-joined string makes getStringSet throw. Throwable also
		// covers an Error raised where the method is unavailable.
		try {
			potentialFavsSet = mPref.getStringSet(getString(R.string.pref_favorite_programs), null);
		} catch (Throwable e) {
			String potentialFavs = mPref.getString(getString(R.string.pref_favorite_programs), null);
			if (potentialFavs != null) {
				String [] favs = potentialFavs.split(",");
				potentialFavsSet = new HashSet<String>();
				for (String fav : favs) {
					potentialFavsSet.add(fav);
				}
			} else {
				potentialFavsSet = null;
			}
		}
		return potentialFavsSet;
	}

	private boolean getIsPlaying() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean("isPlaying", false);
	}

	/**
	 * Advances lastTimeCheck and myLocalTime by the same amount, keeping the difference between
	 * them unchanged.
	 */
	public static long getCurrentLocalTimeOffline() {
		long timeElapsed = System.currentTimeMillis() - lastTimeCheck;
		lastTimeCheck += timeElapsed;
		myLocalTime += timeElapsed;
		return PlayersActivity.myLocalTime;
	}


	public void getLocalTimeFrom(final String url) {
		TimeZone timeZone = TimeZone.getDefault();
		offset = timeZone.getOffset(new Date().getTime());
		Log.e("My offset is", " " + offset);
		// Offset is in milliseconds and is sent as seconds. UTC+8 gives 28800000 ms, so "28800" is
		// appended.
		JSONObject json = JSONParser.getJSONFromUrl(url + offset/1000);
		lastTimeCheck = System.currentTimeMillis();
		try {
			long startTime = System.currentTimeMillis();

			// The server timestamp is in seconds.
			PlayersActivity.myLocalTime = json.getLong("timestamp")*1000;
			Log.e("myLocalTime is", " " + myLocalTime);

			// Device clock minus server time, stored so it can be reused when the server cannot be
			// reached.
			long inaccurracy = startTime - myLocalTime;

			SharedPreferences.Editor editor = mPref.edit();
			editor.putLong(getString(R.string.pref_time_inaccuracy), inaccurracy);
			editor.commit();


			Log.e("myLocalTime is", " " + myLocalTime);
		} catch (Throwable e) {
			// A null or malformed response falls back to the saved correction. With nothing saved,
			// the correction is 0 and the device clock is used as is.
			long inaccurracy = mPref.getLong(this.getString(R.string.pref_time_inaccuracy), 0);
			PlayersActivity.myLocalTime = System.currentTimeMillis() - inaccurracy;
			Log.e("myLocalTime is", " " + myLocalTime);
		}

	}

	public void getScheduleAdapter() {
		try {
			URL urlm = new URL("http://live.station.example/station/schedule/schedule_mon-fri.txt");

			URLConnection con = urlm.openConnection();
			InputStream in     = con.getInputStream();
			String encoding    = con.getContentEncoding();
			// UTF-16 is used whenever the connection reports no content encoding.
			encoding           = encoding == null ? "UTF-16" : encoding;
			String message       = IOUtils.toString(in, encoding);
			monfri = processMessage(message);




			URL urls = new URL("http://live.station.example/station/schedule/schedule_sat.txt");
			con = urls.openConnection();
			in     = con.getInputStream();
			encoding    = con.getContentEncoding();
			encoding           = encoding == null ? "UTF-16" : encoding;
			message       = IOUtils.toString(in, encoding);
			sat = processMessage(message);


			URL urlh = new URL("http://live.station.example/station/schedule/schedule_sun.txt");
			con = urlh.openConnection();
			in     = con.getInputStream();
			encoding    = con.getContentEncoding();
			encoding           = encoding == null ? "UTF-16" : encoding;
			message       = IOUtils.toString(in, encoding);
			sun = processMessage(message);

		} catch(Exception e){

			String str = "";
			for (StackTraceElement ste : e.getStackTrace()) {
				str += ste.toString()+"\n";
			}

			Log.e(e.getClass().toString(), str);

		}
	}

	public void getTheSchedule(int channelNo, boolean isFreshSchedule) {
		this.isFreshSchedule = isFreshSchedule;
		new ScheduleOrganiser(channelNo, isFreshSchedule).execute();
	}
	
	public void getTheSchedule(int channelNo, boolean forceRefresh, boolean isFreshSche) {
		new ScheduleOrganiser(channelNo, false, true);
	}

	/**
	 * Wraps across midnight: from 22 to 2 gives 4, and equal hours give 0.
	 */
	int hourDifference(int from, int to) {
		Log.e("from hour" + from, "to hour" + to);
		if (from > to) {
			Log.e(" returning ", "24 - from + to = " + (24 - from + to));
			return 24 - from + to;
		} else {
			Log.e(" returning ", "to - from = " + (to - from));
			return to - from;
		}
	}




	int getRegion() {
		return mPref.getInt("region", 3);
	}

	public void initAndStartVlf(int i) {
		int region = getRegion();

		// For a paid channel, nothing happens while channelOneFragment is null.
		if (D100Service.isPaidChannel(i, region)) {
			if (channelOneFragment != null) {
				ReadCredentials.getUserNamePassword(this);
				if (!ReadCredentials.doLoginAutomatically && channelOneFragment != null) {

					D100MembersLogin.falseEverything();
					D100MembersLogin.isForWatchingTV = true;
					D100MembersLogin.channelNumber = i;


					channelOneFragment.showMemberLoginWithConfirmation();

				} else if (ReadCredentials.isChannelTwoPlayAllowed) {
					// The finder is given the channel index plus one, not the index itself.
					vlf = new VideoLinkFinder(i+1, region);
					vlf.execute();
				} else {
					messageOK(this.getString(R.string.channel_two_play_not_permitted));
				}
			}
		} else {
			vlf = new VideoLinkFinder(i+1, region);
			vlf.execute();
		}
	}

	public void initAndStartVlf(SearchResultPost link) {

		Log.e("D100ArchivesVideoChecker", "in init and startvlf link is" + link);
		// A null link does nothing.
		if (link != null) {
			getUserNamePassword();
			if (!doLoginAutomatically) {
				D100MembersLogin.falseEverything();
				D100MembersLogin.isForWatchingArchive = true;
				instance.channelOneFragment.showMemberLoginWithConfirmation();
				
			} else if (isArchiveListenAllowed) {

				Log.e("D100ArchivesVideoChecker", "going for init vlf");
				vlf = new VideoLinkFinder(link);
				vlf.execute();

			} else {
				if (instance != null) {
				instance.messageOK(this.getString(R.string.archive_watch_not_permitted));
				}
			}
		}
	}


	public Program initProgram() {
		Program p = new Program();
		p.name = new String("");
		return p;
	}

	public boolean isCurrentProgram(Program p, int channelNo) {
		if (p == null) {
			return false;
		}
		TimeSlot timeSlot = getCurrentProgram(channelNo);
		if (timeSlot == null) {
			return false;
		}
		Program pr = nameOfProgramWithId(timeSlot.pid); 
		return (pr != null && p.equals(pr));
	}

	public boolean isWithinViewBounds(MotionEvent event, View v) {
		if (event == null || v == null) {
			return false;
		}

		float x = event.getX();
		float y = event.getY();

		int locationOnScreenX = v.getLeft();
		int locationOnScreenY = v.getTop();

		Rect rect =
				new Rect(locationOnScreenX,
						locationOnScreenY,
						v.getRight(),
						v.getBottom());

		// MotionEvent coordinates are relative to the view, so the view's left and top are added
		// to compare in the parent's coordinates. Rect.contains excludes the right and bottom
		// edges.
		return rect.contains((int)x + locationOnScreenX,(int)y + locationOnScreenY);
	}



	public void languageDecision() {
		SharedPreferences.Editor editor = mPref.edit();
		String lang = mPref.getString(getString(R.string.pref_language), "");

		Locale locales = getResources().getConfiguration().locale;
		String currentLang = locales.toString();
		Log.e("The current locales is" + locales.toString(), "lang is" + lang);
		// A stored language that the current locale does not contain, such as "en" under "zh_HK",
		// switches the locale and restarts. The preference editor is committed only on the other
		// branch.
		if ((lang.length() > 0 && !locales.toString().toLowerCase().contains(lang.toLowerCase())) ) {

			Locale locale = new Locale(lang); 
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(config, null); 

			restartActivity();
		} else {
			if (lang.length() == 0) {
				// With no stored choice, any locale containing "zh" maps to "zh", and every other
				// locale maps to "en".
				if (currentLang.toLowerCase().contains("zh"))  {
					editor.putString(this.getString(R.string.pref_language), "zh");
				} else {
					editor.putString(this.getString(R.string.pref_language), "en");
				}
			}
			editor.commit();
		}
	}

	public void messageAboutExit() {
		AlertDialog ad = new AlertDialog.Builder(this).create();  
		ad.setCancelable(false); 
		ad.setMessage(getString(R.string.bandwidth_low_gsm_call));  

		ad.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();                      
				// Cancel only sends the task to the background; OK finishes the activity.
				PlayersActivity.this.moveTaskToBack(true);
			}  
		});  

		ad.setButton2(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();   

				PlayersActivity.this.finish();
			}  
		});  


		ad.show();
	}

	/**
	 * No wrap is applied, so from 50 to 10 gives -40.
	 */
	int minDifference(int from, int to) {
		Log.e("from minute" + from, "to minute" + to);
		Log.e(" returning ", "to - from = " + (to - from));
		return to - from;
	}

	static Program nameOfProgramWithId(TimeSlot t) {
		return t == null ? null : nameOfProgramWithId(t.pid);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("I'm in onConfigurationChanged", "ok");
		if (fragment9 != null) {
			fragment9.onConfigurationChanged(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

	void checkForRunningDownloadsNoResumeSupport() {
		if (isNotEmptyOrNull(localArchives) && dm != null) {
			for (int i = 0; i < localArchives.size(); i++) {
				LocalArchive la = localArchives.get(i);
				if (isDownloading(la)) {
					downloads.add(la);
				} if (la.status == DownloadManager.STATUS_FAILED) {
					deleteFileInDownloadFolder(la.filename);
				}
			}
		}
	}
	
	void checkForRunningDownloadsNoResumeSupportOlderThanGingerbread() {
	}

	void checkForRunningDownloadsWithResumeSupport() {
		Log.e("DownloadStatus", "in checkForRunningDownloads");
		if (isNotEmptyOrNull(localArchives) && dm != null) {
			for (int i = 0; i < localArchives.size(); i++) {
				LocalArchive la = localArchives.get(i);
				if (la == null) {
					continue;
				}
				if (hasDownloadingStatus(la)) {
					downloads.add(la);
				} else {

					// Only records that are not currently running are queried again here. A status
					// of 0 is neither re-added nor removed.
					int status = statusForDownloadID(la.dm_id);

					if (status == DownloadManager.STATUS_SUCCESSFUL) {

						final String filename = getFileName(la);

						// merge a leftover part file into the finished download
						boolean hasPartFile = partFileExists(filename);
						// The part file is merged before the entry is removed from
						// DownloadManager.
						if (hasPartFile) {
							concatenateWithPartFileAndMakeNormalIfCan(la);
						}
						partFileExists(filename);

						dm.remove(la.dm_id);

					}

					else if (status != 0) {
						downloads.add(la);
					}
				}
			}
			if (isNotEmptyOrNull(downloads)) {
				// The list is reversed before deduplication, which keeps the first occurrence. As
				// a result, the later entry in localArchives survives.
				Collections.reverse(downloads);
			}
			removeDuplicateFromDownloadsArray();
		}
	}

	/**
	 * Each removed duplicate is also removed from DownloadManager, so dm must be non-null. Entries
	 * with a null or empty id are never treated as duplicates.
	 */
	public void removeDuplicateFromDownloadsArray() {
		if (isNotEmptyOrNull(downloads)) {
			for (int i = 0; i >= 0 && i < downloads.size(); i++) {
				LocalArchive la = downloads.get(i);
				int k = i + 1;
				while (k >= 0 && k < downloads.size()) {
					LocalArchive laNext = downloads.get(k);
					if ( laNext != null && la != null &&
							isNotEmptyOrNull(la.id) && isNotEmptyOrNull(laNext.id) && la.id.equals(laNext.id)) {
						downloads.remove(k);
						dm.remove(laNext.dm_id);
						// the next element has moved into index k
						continue;
					}
					k++;
				}
			}
		}
	}

	@SuppressLint("InlinedApi")
	boolean isDownloading(final LocalArchive la) {

		Log.logToFile("Adding a download", "Build.VERSION.SDK_INT is " + Build.VERSION.SDK_INT +
				" dm is " + dm +
				" la is " + la +
				"la.dm_id is " + ((la == null) ? "null" : la.dm_id)+
				" the whole condition is " + (Build.VERSION.SDK_INT < 9 || dm == null || la == null || la.dm_id < 1));

		// DownloadManager exists only from API 9. Here id 0 is accepted, whereas getHTTPStatus
		// rejects it.
		if (Build.VERSION.SDK_INT < 9 || dm == null || la == null || la.dm_id < 0) {
			return false;
		}

		la.status = statusForDownloadID(la.dm_id);
		Log.e("D100ArchivesFavs", "la.status is "+la.status);
		boolean result = la.status == DownloadManager.STATUS_RUNNING;
		Log.logToFile("Adding a download", "result is "+result);
		return result;
	}

	@SuppressLint("InlinedApi")
	boolean hasDownloadingStatus(final LocalArchive la) {

		if (Build.VERSION.SDK_INT < 9 || dm == null || la == null || la.dm_id < 0) {
			return false;
		}

		la.status = statusForDownloadID(la.dm_id);
		Log.e("D100ArchivesFavs", "la.status is "+la.status);
		return la.status == DownloadManager.STATUS_RUNNING;
	}

	@SuppressLint("InlinedApi")
	int getHTTPStatus(final LocalArchive la) {
		if (Build.VERSION.SDK_INT < 9 || dm == null || la == null || la.dm_id < 1) {
			return 0;
		}


		la.status = statusForDownloadID(la.dm_id);
		Log.e("DownloadStatus", "la.status is "+la.status);
		boolean isDownloading = la.status == DownloadManager.STATUS_RUNNING;
		Log.e("DownloadStatus", "isDownloading is "+isDownloading);

		if (isDownloading) {
			return 200; // 200 means okay
		}

		try {
			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(la.dm_id);
			Cursor cursor = dm.query(q);  
			cursor.moveToFirst();
			int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
			int reason = cursor.getInt(columnReason);

			Log.e("DownloadStatus", "the reason is "+reason);
			cursor.close();
			return reason;


		} catch (Throwable e) {
			Log.e("DownloadStatus", "caught throwable ", e);

		}
		return 0;
	}

	public static boolean isGingerbreadOrOlder() {
		// True only below API 9, where DownloadManager is not available.
		return Build.VERSION.SDK_INT <= 8;
	}


}
