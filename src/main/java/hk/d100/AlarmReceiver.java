/*
 * Refreshes a programme schedule in the background, works out when to wake again, and posts a
 * notification when a favourite programme is on air. A broadcast, or a direct call to
 * onReceive(Context), starts a Notifier task. Its doInBackground runs getLocalTimeFrom,
 * checkIfNewSchedule, processMessageNew and timeToSleep in that order, and each step relies on
 * fields the step before set: offset, isFreshSchedule, and the corrected clock myLocalTime with
 * its base lastTimeCheck. The parsed schedule is kept in the static lists
 * PlayersActivity.programsList and PlayersActivity.channelSchedule, and is mirrored to a local
 * database. Times are "H:M" strings compared within a broadcast day that starts at 6 am.
 * onPostExecute uses them to find each channel's current slot, notify, and refresh any open
 * screen.
 */
package hk.d100;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Grace period in minutes that itsNotTooLate allows after a favourite's start before a
	 * notification is no longer issued.
	 */
	public static final int MAX_MINUTES_DELAY_TO_NOTIFY = 3;

	/**
	 * timeToSleep schedules a wake-up only while this is true; with a positive delay it hands the
	 * wait to AlarmWaiterService.
	 */
	public static final boolean DO_TRY_WITH_OWN_SLEEP_TIMER = true;

	/**
	 * Static flag raised by both onReceive overloads and at the start of Notifier.doInBackground,
	 * and lowered when doInBackground completes, so other classes can see whether a refresh is
	 * underway.
	 */
	public static boolean alarmReceiverIsRunning = false;

	/**
	 * Server-corrected current time in milliseconds, valid as of lastTimeCheck; getNextProgram and
	 * getCurrentProgram add the device time elapsed since then before using it.
	 */
	private long myLocalTime;

	/**
	 * Device clock reading taken when myLocalTime was last set or advanced. Moving it forward
	 * after each advance keeps the same interval from being added twice.
	 */
	private long lastTimeCheck;

	/**
	 * The default time zone's offset from UTC in milliseconds, daylight saving included, as
	 * computed by getLocalTimeFrom. It is sent to the server in seconds and compared with the
	 * stored offset in checkIfNewSchedule.
	 */
	private int offset;

	/**
	 * Set by checkIfNewSchedule: true makes processMessageNew download the schedule, false leaves
	 * the database copy in use; onPostExecute also passes it to reloadAllViews.
	 */
	private boolean isFreshSchedule;

	NotificationData notificationManager;

	private Notification noti;

	private String timeString;

	/**
	 * Programmes whose icon must be downloaded. processMessageNew fills it and ImagesRetriever
	 * reads it through its reference to this receiver; the list is created lazily, so null means
	 * nothing is queued.
	 */
	private ArrayList<Program> imageRetrievalPrograms;

	/**
	 * Context of the latest onReceive call; isTablet, isSmall, isXHdpi and the drawable setters in
	 * processMessageNew read it, so it must be set before they run.
	 */
	Context con;

	/**
	 * JSON keys of the fetched schedule: a "schedule" object holding "sid", a "programme" array
	 * and a "channel" array; each channel holds "day" entries whose "slot" arrays give pid, start
	 * and end.
	 */
	private static final String TAG_SCHEDULE = "schedule"; 
	private static final String TAG_SCHEDULE_ID = "sid"; 

	private static final String TAG_PROGRAMME = "programme";
	private static final String TAG_PROGRAMME_NAME = "name";
	private static final String TAG_PROGRAMME_COVER_HASH = "coverhash";
	private static final String TAG_PROGRAMME_IMAGE_HASH = "iconhash";
	private static final String TAG_PROGRAMME_INFO = "info";
	private static final String TAG_PROGRAMME_HOST = "host";
	private static final String TAG_PROGRAMME_ICON = "icon"; 
	private static final String TAG_PROGRAMME_COVER = "cover"; 
	private static final String TAG_PROGRAMME_FACEBOOK_URL = "facebook"; 
	private static final String TAG_PROGRAMME_ID = "pid";

	private static final String TAG_CHANNEL = "channel";
	private static final String TAG_CHANNEL_ID = "cid";

	private static final String TAG_DAY = "day";
	private static final String TAG_DAY_OF_WEEK = "dayofweek";

	private static final String TAG_SLOT = "slot";
	private static final String TAG_START_TIME = "start"; 
	private static final String TAG_END_TIME = "end"; 


	public boolean oneTimeOnly = false;

	/**
	 * Hours of the broadcast day in order, starting at 6 am. positionInOrder turns an hour into
	 * its index here (6 ranks 0, 23 ranks 17, 0 ranks 18, 5 ranks 23), so every comparison below
	 * treats after-midnight times as later than the evening.
	 */
	public static int[] DAY_HOURS_ORDER = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 0, 1, 2, 3, 4, 5};

	/**
	 * Tells whether timeToCheck lies in a slot whose end does not rank after its start in the 6 am
	 * based order, such as a slot crossing 6 am. For any other slot it returns false. Minutes are
	 * looked at only when the checked hour equals the start or end hour.
	 */
	public static boolean timeInBetweenDayChangingDay(String fromTime, String toTime, String timeToCheck)
	{
		// A malformed time, such as one missing ':' or holding a non-number, throws inside this
		// try and ends in false.
		try
		{
			if (timeLesserThanOrEqualTo(toTime, fromTime))
			{
				String[] ahourmins = fromTime.split(":");
				String[] bhourmins = toTime.split(":");
				String[] chourmins = timeToCheck.split(":");

				int ahours = Integer.parseInt(ahourmins[0]);
				int amins = Integer.parseInt(ahourmins[1]);
				int bhours = Integer.parseInt(bhourmins[0]);
				int bmins = Integer.parseInt(bhourmins[1]);
				int chours = Integer.parseInt(chourmins[0]);
				int cmins = Integer.parseInt(chourmins[1]);

				// Moves the end hour and the checked hour into a second day when they fall before
				// the start hour, so they can be compared with it. For a slot from "05:00" to
				// "07:00", checking "06:30" gives 6 > 5 and 6 < 7, so it is inside.
				int bHoursContinous = bhours < ahours ? bhours + 24 : bhours;
				int cHoursContinous = chours < ahours ? chours + 24 : chours;

				// Example of the equal-hour cases: a slot from "05:30" to "07:15" contains "05:45"
				// (start hour, 45 >= 30) and "07:10" (end hour, 10 <= 15), but not "07:20".
				if ( (cHoursContinous > ahours && cHoursContinous < bHoursContinous) || (cHoursContinous == ahours && cmins >= amins)  || (cHoursContinous == bHoursContinous && cmins <= bmins) )
				{
					return true;
				}
			}
		}
		catch (Throwable t)
		{

		}
		return false;
	}

	/**
	 * Sets the corrected clock without the network, using the device-minus-server difference last
	 * stored by getLocalTimeFrom, or 0 if it never ran. With the device at 50,000 ms and a stored
	 * 2,000, myLocalTime becomes 48,000; the value is also copied to PlayersActivity.myLocalTime.
	 */
	void setLocalTime(Context con)
	{

		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(con);
		long inaccurracy = mPref.getLong(con.getString(R.string.pref_time_inaccuracy), 0);

		this.lastTimeCheck = System.currentTimeMillis();
		this.myLocalTime = this.lastTimeCheck - inaccurracy;
		PlayersActivity.myLocalTime = this.myLocalTime;
		Log.e("myLocalTime is", " " + myLocalTime);
	}

	/**
	 * Kills this app's own process at once, so nothing after the call runs.
	 */
	public void exit()
	{
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}

	/**
	 * Broadcast entry point. After a boot with no favourite programmes it ends the process.
	 * Otherwise it corrects the clock from the cached difference, starts a Notifier and, ten
	 * seconds later, moves an open launcher screen on to the next activity.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmReceiver.alarmReceiverIsRunning = true;
		Log.e("Received Broadcast in alarmreceiver", "ok intent is " + intent.getAction());
		String action = intent.getAction();
		Log.e("Received Broadcast in alarmreceiver", "ok intent is " + action);
		this.con = context;

		// Read before the boot check; a null set and an empty set both count as no favourites.
		Set<String> favpgs = getFavPrograms(this.con);

		// On boot with no favourite programmes there is nothing to notify about
		if (Intent.ACTION_BOOT_COMPLETED.equals(action) && (favpgs == null || favpgs.size() < 1))
		{
			exit();
		}
		else
		{
			// Gives myLocalTime and lastTimeCheck values before Notifier.onPreExecute, which may
			// call onPostExecute, and so getCurrentProgram, before the server time has been
			// fetched.
			setLocalTime(context);

			this.notificationManager = new NotificationData(context);
			try
			{
				Notifier n = new Notifier(context);
				// From API 11, AsyncTask.execute runs tasks one at a time, so the thread pool
				// executor lets this refresh run beside other tasks; earlier versions only offer
				// execute.
				if(Build.VERSION.SDK_INT >= 11) {
					n.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					n.execute();
				}
			}
			catch (Throwable t)
			{

			}
			// The Handler is bound to the thread running onReceive, normally the main thread.
			// launchRunnable is posted even if starting the Notifier failed.
			Handler h = new Handler();
			h.postDelayed(launchRunnable, 10000);
		}
	}

	/**
	 * Acts only if Launcher.instance still yields an activity. It finishes that activity and opens
	 * FirstLaunchBandwidthSelector when isFirstLaunch is set, otherwise PlayersActivity, with the
	 * mainfadein animation.
	 */
	Runnable launchRunnable = new Runnable(){
		@Override
		public void run(){
			if (Launcher.instance != null && Launcher.instance.get() != null)
			{
				Launcher.instance.get().finish();
				Intent i = new Intent(Launcher.instance.get(), Launcher.instance.get().isFirstLaunch ? FirstLaunchBandwidthSelector.class : PlayersActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				Launcher.instance.get().startActivity(i);
				Launcher.instance.get().overridePendingTransition(R.anim.mainfadein, 0);
			}
		}
	};



	/**
	 * Entry point for direct calls without an intent. Before starting the Notifier it runs a
	 * PlayerPausedReceiver with a null intent, after setting that receiver's static channel to the
	 * last played one and clearing its programme. Unlike the broadcast path, it neither calls
	 * setLocalTime nor posts launchRunnable.
	 */
	public void onReceive(Context context) {
		AlarmReceiver.alarmReceiverIsRunning = true;
		Log.e("Received Broadcast in alarmreceiver method with no intent", "ok");
		this.con = context;
		this.notificationManager = new NotificationData(context);

		PlayerPausedReceiver.currentChannel = getLastPlayedChannel(con);
		PlayerPausedReceiver.currentProgram = null;
		PlayerPausedReceiver ppr = new PlayerPausedReceiver();
		ppr.onReceive(context, null);

		try
		{
			if (context != null)
			{
				// If this instance never ran setLocalTime, lastTimeCheck is 0, so an early
				// onPostExecute from onPreExecute advances myLocalTime by the whole device time
				// and works from the uncorrected device clock.
				if(Build.VERSION.SDK_INT >= 11) {
					new Notifier(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					new Notifier(context).execute();
				}
			}
		}
		catch (Throwable t)
		{

		}
	}

	/**
	 * Whether playback was stopped properly, as stored in preferences; true when nothing was ever
	 * stored.
	 */
	private boolean getDidCloseCorrectly(Context con)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
		boolean result = settings.getBoolean(con.getString(R.string.pref_playback_was_stopped_properly), true);
		Log.e("getDidCloseCorrectly", "returning " + result);
		return result;
	}

	/**
	 * Fetches the server time and stores the device clock error. The zone offset is sent in
	 * seconds, so UTC+8 sends 28800 (from 28,800,000 ms). The reply's "timestamp" is in seconds:
	 * with the device at 10,000 ms after the reply and a timestamp of 7, myLocalTime is 7,000 and
	 * a difference of 3,000 is stored.
	 */
	public void getLocalTimeFrom(String url, Context context)
	{

		TimeZone zone = TimeZone.getDefault();
		// Taken for the current instant, so a daylight saving shift changes it, and
		// checkIfNewSchedule treats that change as a reason to download.
		this.offset = zone.getOffset((new Date()).getTime());
		Log.e("My offset is", " " + this.offset);

		JSONObject json = JSONParser.getJSONFromUrl(url + (offset / 1000));
		// Taken right after the reply, so later elapsed-time adjustments count from the moment
		// myLocalTime describes.
		this.lastTimeCheck = System.currentTimeMillis();

		try
		{
			long startTime = System.currentTimeMillis();

			myLocalTime = 1000L * json.getLong("timestamp");

			long inaccurracy = startTime - myLocalTime;
			SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPref.edit();

			editor.putLong(context.getString(R.string.pref_time_inaccuracy), inaccurracy);
			editor.commit();

			Log.e("myLocalTime is", " " + myLocalTime);
		}
		catch (Throwable e)
		{
			// Reached when the request failed or the reply had no timestamp, a null json included.
			// The clock then uses the last stored difference, or the raw device clock if none is
			// stored.
			SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
			long inaccurracy = mPref.getLong(context.getString(R.string.pref_time_inaccuracy), 0);

			myLocalTime = System.currentTimeMillis() - inaccurracy;
		}
	}


	/**
	 * Rank of an hour in DAY_HOURS_ORDER, found by linear search. An hour outside 0 to 23 gives -1
	 * and so ranks before every valid hour in the comparisons.
	 */
	public static int positionInOrder(int hour)
	{
		for (int i = 0; i < 24; i++)
		{
			if (DAY_HOURS_ORDER[i] == hour)
			{
				return i;
			}
		}
		return -1;
	}

	// a is greater than b
	public static boolean timeGreaterThan(String timeA, String timeB)
	{
		// Parses unpadded "H:M" strings, so "7:5" and "07:05" read alike; a missing ':' or a
		// non-number throws, and callers must expect that. Hours compare by rank, so ("1:00",
		// "23:00") gives true because 1 ranks 19 and 23 ranks 17; only equal hours fall back to
		// minutes.
		String[] ahourmins = timeA.split(":");
		String[] bhourmins = timeB.split(":");

		int ahours = Integer.parseInt(ahourmins[0]);
		int amins = Integer.parseInt(ahourmins[1]);
		int bhours = Integer.parseInt(bhourmins[0]);
		int bmins = Integer.parseInt(bhourmins[1]);

		if (positionInOrder(ahours) > positionInOrder(bhours))
		{
			return true;
		}
		else if (positionInOrder(ahours) == positionInOrder(bhours))
		{
			if (amins > bmins)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	// a is greater than or equal to b
	public static boolean timeGreaterThanOrEqualTo(String timeA, String timeB)
	{

		// Same ranking as timeGreaterThan, with equal times also passing: "10:05" against "10:5"
		// gives true, while "5:59" against "6:00" gives false, since 5 ranks last.
		String[] ahourmins = timeA.split(":");
		String[] bhourmins = timeB.split(":");

		int ahours = Integer.parseInt(ahourmins[0]);
		int amins = Integer.parseInt(ahourmins[1]);
		int bhours = Integer.parseInt(bhourmins[0]);
		int bmins = Integer.parseInt(bhourmins[1]);

		if (positionInOrder(ahours) > positionInOrder(bhours))
		{
			return true;
		}
		else if (positionInOrder(ahours) == positionInOrder(bhours))
		{
			if (amins >= bmins)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

	}

	/**
	 * For valid hours, ranks are unique, so this amounts to equal numeric hours and minutes; "7:5"
	 * equals "07:05".
	 */
	public static boolean timeEqualTo(String timeA, String timeB)
	{

		String[] ahourmins = timeA.split(":");
		String[] bhourmins = timeB.split(":");

		int ahours = Integer.parseInt(ahourmins[0]);
		int amins = Integer.parseInt(ahourmins[1]);
		int bhours = Integer.parseInt(bhourmins[0]);
		int bmins = Integer.parseInt(bhourmins[1]);

		if (positionInOrder(ahours) == positionInOrder(bhours) && amins == bmins)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	// a is lesser than or equal to b
	public static boolean timeLesserThanOrEqualTo(String timeA, String timeB)
	{
		// Mirror of timeGreaterThanOrEqualTo: "23:59" against "0:00" gives true, since 23 ranks 17
		// and 0 ranks 18. timeToSleep uses it to pick the earlier end, and itsNotTooLate uses it
		// to test the notify deadline.
		String[] ahourmins = timeA.split(":");
		String[] bhourmins = timeB.split(":");

		int ahours = Integer.parseInt(ahourmins[0]);
		int amins = Integer.parseInt(ahourmins[1]);
		int bhours = Integer.parseInt(bhourmins[0]);
		int bmins = Integer.parseInt(bhourmins[1]);

		if (positionInOrder(ahours) < positionInOrder(bhours))
		{
			return true;
		}
		else if (positionInOrder(ahours) == positionInOrder(bhours))
		{
			if (amins <= bmins)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

	}

	// a is lesser than b
	public static boolean timeLesserThan(String timeA, String timeB)
	{
		// Strict form, true only when A's hour ranks earlier, or the hours match and A has fewer
		// minutes. getCurrentProgram uses it so that a slot's end minute already belongs to the
		// following slot.
		String[] ahourmins = timeA.split(":");
		String[] bhourmins = timeB.split(":");

		int ahours = Integer.parseInt(ahourmins[0]);
		int amins = Integer.parseInt(ahourmins[1]);
		int bhours = Integer.parseInt(bhourmins[0]);
		int bmins = Integer.parseInt(bhourmins[1]);

		if (positionInOrder(ahours) < positionInOrder(bhours))
		{
			return true;
		}
		else if (positionInOrder(ahours) == positionInOrder(bhours))
		{
			if (amins < bmins)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

	}

	/**
	 * Decides isFreshSchedule. A changed zone offset forces a download; otherwise the server is
	 * asked whether the stored schedule id is still current, and a missing id also forces a
	 * download. Must run after getLocalTimeFrom, which sets offset.
	 */
	public void checkIfNewSchedule(String url, Context con, int attemptNo)
	{
		this.isFreshSchedule = false;
		try
		{
			SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(con);
			String lastId = mPref.getString(con.getString(R.string.pref_last_schedule_id), "");
			Log.e("AlarmReceiver lastId is", " " + lastId + "" );
			// Defaults to the current offset, so a first run with nothing stored is not a change.
			// The current value is stored straight away, so only this call sees a given change.
			long oldOffset = mPref.getLong(con.getString(R.string.pref_old_offset), this.offset);

			SharedPreferences.Editor editor = mPref.edit();
			editor.putLong(con.getString(R.string.pref_old_offset), this.offset);
			editor.commit();

			if (oldOffset != this.offset)
			{
				this.isFreshSchedule = true;
			}
			else if (lastId != null && lastId.length() > 0)
			{
				Log.e("AlarmReceiver", " lastId is valid " + lastId + "" );
				// A 5 s connect timeout and an 8 s read timeout bound how long the background task
				// waits here.
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				HttpConnectionParams.setSoTimeout(httpParameters, 8000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				try
				{
					HttpPost httpPost = new HttpPost(url + lastId);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
					// Only the first response line is read, and any line containing "OK" means the
					// stored schedule is current. A null body throws and goes to the retry below.
					String body = reader.readLine();
					reader.close();
					Log.e("The body is", " " + body + "" );
					if (body.contains("OK"))
					{
						this.isFreshSchedule = false;
					}
					else
					{
						this.isFreshSchedule = true;
					}
				}
				finally
				{
					// Shutting the connection manager down in finally releases the connection
					// whether the read succeeded or threw.
					httpClient.getConnectionManager().shutdown();
				}
			}
			else
			{
				this.isFreshSchedule = true;
			}

		}
		catch (Throwable t)
		{
			// One retry with attemptNo 2. If that also fails, isFreshSchedule stays false and
			// processMessageNew works from the database.
			if (attemptNo == 1)
			{
				Log.e("AlarmReceiver", "First Try Failed, trying again", t);
				checkIfNewSchedule(url, con, 2);
			}
			else
			{
				Log.e("AlarmReceiver", "Second Try Failed, set to is not a freshschedule");
				this.isFreshSchedule = false;
			}
		}

		return;
	}

	public long sleepFor;

	/**
	 * Refreshes the server time, then builds the current time as an unpadded "H:M" string. The gap
	 * to the chosen end time becomes a delay in milliseconds for AlarmWaiterService; a negative
	 * gap sets the pref_reset_alarm flag instead.
	 */
	public void timeToSleep(Context con)
	{

		// want to get the current programs for both of the channels,
		// calculate the time between now and the end of each of them,
		// and wake up at the shorter of the two.


		String  fromTime = "";
		String toTime = "";

		getLocalTimeFrom(D100Application.SERVER_TO_USE + "getCurrentTime.php?offset=", con);


		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(myLocalTime);
		calendar.get(Calendar.DAY_OF_WEEK);
		HashMap<Integer, TimeSlot> nextFavoriteProgram = null;
		getFavPrograms(con);
		String currentTime = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);

		nextFavoriteProgram = getCurrentProgram(con);
		// if no current program, use next program instead
		if (nextFavoriteProgram == null)
		{
			nextFavoriteProgram = this.getNextProgram(con);
		}
		TimeSlot nextProgramChannelOne;
		TimeSlot nextProgramChannelTwo;

		if (nextFavoriteProgram != null)
		{
			nextProgramChannelOne = nextFavoriteProgram.get(new Integer(1));
			nextProgramChannelTwo = nextFavoriteProgram.get(new Integer(2));
			// With nothing playing on either channel, toTime is the current time, giving a zero
			// gap that becomes 500 ms below.
			if (nextProgramChannelOne == null && nextProgramChannelTwo == null)
			{
				Log.e("SleeperThreadWillAlarmAgain", "both are null, stting toTime to currentTime");
				toTime = currentTime;
			}
			else if (nextProgramChannelOne == null)
			{
				Log.e("SleeperThreadWillAlarmAgain", "channel one current is null, setting to of channel two");
				toTime = nextProgramChannelTwo.endTime;
			}
			else if (nextProgramChannelTwo == null)
			{
				Log.e("SleeperThreadWillAlarmAgain", "channel two current is null, setting to of channel one");
				toTime = nextProgramChannelOne.endTime;
			}
			else
			{
				Log.e("SleeperThreadWillAlarmAgain", "comparing times of channel one and two current programs");
				if (timeLesserThanOrEqualTo(nextProgramChannelOne.endTime, nextProgramChannelTwo.endTime))
				{
					toTime = nextProgramChannelOne.endTime;
				}
				else
				{
					toTime = nextProgramChannelTwo.endTime;
				}
			}
			fromTime = currentTime;
		}

		Log.e("SleeperThreadWillAlarmAgain", "fromTime is " + fromTime + " toTime is " + toTime + "");

		// Stays 5000 when parsing fails, as when no schedule was found and fromTime and toTime are
		// still empty.
		int alarmAfter = 5000;
		try
		{
			String[] fromTimeArr = fromTime.split(":");
			String[] toTimeArr = toTime.split(":");
			// Example: from "21:50" to "23:0" gives 2 hours and -50 minutes, so (7200 - 3000) *
			// 1000 = 4,200,000 ms, which is 70 minutes; the negative minute part is what makes the
			// total right.
			int hourDifference = hourDifference(Integer.parseInt(fromTimeArr[0]), Integer.parseInt(toTimeArr[0]));
			int minDiffernce = minDifference(Integer.parseInt(fromTimeArr[1]), Integer.parseInt(toTimeArr[1]));
			alarmAfter = (hourDifference * 60 * 60 + minDiffernce * 60) * 1000;

			Log.e("alarmAfter is", "" + alarmAfter);
		}
		catch (Throwable t)
		{

		}
		if (alarmAfter >= 0)
		{

			Log.e("SleeperThreadWillAlarmAgain", "in " + alarmAfter + "ms" );
			if (alarmAfter == 0)
			{
				// A zero gap is raised to 500 ms so the wait below still gets a positive delay.
				alarmAfter = 500;
			}
			// register for a wake up at this time.
			Calendar cal = Calendar.getInstance();
			if (AlarmReceiver.DO_TRY_WITH_OWN_SLEEP_TIMER)
			{
				Log.e("SleeperThreadAlarmReceiver", "DO_TRY_WITH_OWN_SLEEP_TIMER is true");
				if (alarmAfter > 0)
				{
					Log.e("SleeperThreadAlarmReceiver", "starting AlarmWaiterService");
					// The delay reaches the service through the static
					// AlarmWaiterService.alarmAfter, set before the service is started, not
					// through the intent.
					AlarmWaiterService.alarmAfter = alarmAfter;
					Intent intent = new Intent(con, AlarmWaiterService.class);
					if (con != null)
					{
						con.getApplicationContext().startService(intent);
						Log.e("SleeperThreadAlarmReceiver", "tried to start AlarmWaiterService");
					}
				}
				else
				{
					Intent intent = new Intent(con, AlarmReceiver.class);
					PendingIntent sender = PendingIntent.getBroadcast(con, 192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager am = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
					am.cancel(sender);
					am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 30000, sender);
				}
			}
		}
		else
		{
			// A negative gap schedules nothing and sets pref_reset_alarm, the same flag
			// onPostExecute sets when content is invalid.
			SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(con);
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean(con.getString(R.string.pref_reset_alarm), true);
			editor.commit();
		}

	}

	/**
	 * Whole hours forward across midnight: 22 to 1 gives 3, 9 to 11 gives 2, and equal hours give
	 * 0, not 24.
	 */
	int hourDifference(int from, int to)
	{
		Log.e("from hour" + from, "to hour" + to);
		if (from > to)
		{
			Log.e(" returning ", "24 - from + to = " + ((24 - from) + to));
			return (24 - from) + to;
		}
		else
		{
			Log.e(" returning ", "to - from = " + (to - from));
			return (to - from);
		}
	}

	/**
	 * Plain difference, negative when the target minute is smaller. timeToSleep adds it to the
	 * hours, so 22:50 to 1:10 is 3 hours and -40 minutes, 140 minutes in all.
	 */
	int minDifference(int from, int to)
	{
		Log.e("from minute" + from, "to minute" + to);
		Log.e(" returning ", "to - from = " + ((to - from)));
		return (to - from);
	}

	/**
	 * Finds, per channel, the first slot of today's broadcast day whose start and end bound the
	 * current time inclusively, with no case for slots crossing 6 am. Returns null when no
	 * schedule is loaded or any channel lacks today's entry. Also stores the time string in the
	 * timeString field.
	 */
	public HashMap<Integer, TimeSlot> getNextProgram(Context con)
	{
		if (PlayersActivity.channelSchedule == null || PlayersActivity.channelSchedule.size() < 1)
		{
			return null;
		}

		// schedule days run from 6 am to 6 am

		Calendar calendar = Calendar.getInstance();
		long currentTime = System.currentTimeMillis();
		// myLocalTime is advanced by the device time since lastTimeCheck, and lastTimeCheck moves
		// to now before the normal return, so the next call adds only the newer interval.
		long elapsedTime = currentTime - this.lastTimeCheck;

		Log.e("The elapsed time is", elapsedTime + "");
		this.myLocalTime += elapsedTime;

		calendar.setTimeZone(calendar.getTimeZone());
		calendar.setTimeInMillis(myLocalTime);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		// Calendar gives Sunday 1 to Saturday 7. Monday 03:00 gives 2, minus 2 is 0, and the hour
		// before 6 makes it -1, which wraps to 6, Sunday's schedule.
		int day = calendar.get(Calendar.DAY_OF_WEEK);

		// Monday is day 0, Sunday day 6; before 6 am counts as the previous day
		day -= 2;
		if (day < 0)
		{
			day = 6;
		}
		if (hour < 6)
		{
			day--;
		}
		if (day < 0)
		{
			day = 6;
		}

		Log.e("the day is  ", day + "");

		timeString = hour + ":" + min;

		HashMap<Integer, TimeSlot> toReturn = new HashMap<Integer, TimeSlot>();

		for (ChannelSchedule channelToCheck : PlayersActivity.channelSchedule)
		{
			DaySchedule dayToCheck = null;
			try
			{
				// weeklyProgrammes is read by position, so it must be ordered Monday first. An
				// index past its end throws, is caught, and leads to the null return.
				dayToCheck = channelToCheck.weeklyProgrammes.get(day);
			}
			catch (Exception e)
			{

			}
			if (dayToCheck == null)
			{
				return null;
			}
			for (int i = 0; dayToCheck != null && i < dayToCheck.daysProgrammes.size(); i++)
			{
				TimeSlot t = dayToCheck.daysProgrammes.get(i);

				if (timeGreaterThanOrEqualTo(timeString, t.startTime) && timeLesserThanOrEqualTo(timeString, t.endTime))
				{
					toReturn.put(channelToCheck.cid, t);
					break;
				}
			}
		}

		this.lastTimeCheck = currentTime;
		return toReturn;
	}

	/**
	 * For each channel, keeps the first slot in today's list that holds the current time. A slot
	 * whose start ranks before its end is tested as start <= now < end; any other slot goes to
	 * timeInBetweenDayChangingDay. Unmatched channels get no key. Returns null when no schedule is
	 * loaded or any channel lacks a weekly list or today's entry.
	 */
	public HashMap<Integer, TimeSlot> getCurrentProgram(Context con)
	{
		if (PlayersActivity.channelSchedule == null || PlayersActivity.channelSchedule.size() < 1)
		{
			return null;
		}

		// schedule days run from 6 am to 6 am

		Calendar calendar = Calendar.getInstance();
		long currentTime = System.currentTimeMillis();
		long elapsedTime = currentTime - this.lastTimeCheck;
		Log.e("The elapsed time is", elapsedTime + "" );
		// Same clock advance and broadcast-day computation as getNextProgram; here lastTimeCheck
		// is reset after each channel inside the loop.
		this.myLocalTime += elapsedTime;

		calendar.setTimeZone(calendar.getTimeZone());
		calendar.setTimeInMillis(myLocalTime);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		int day = calendar.get(Calendar.DAY_OF_WEEK);

		// Monday is day 0, Sunday day 6; before 6 am counts as the previous day
		day -= 2;
		if (day < 0)
		{
			day = 6;
		}
		if (hour < 6)
		{
			day--;
		}
		if (day < 0)
		{
			day = 6;
		}

		Log.e("the day is  ", "" + day);

		String timeString = hour + ":" + min;

		HashMap<Integer, TimeSlot> toReturn = new HashMap<Integer, TimeSlot>();

		for (ChannelSchedule channelToCheck : PlayersActivity.channelSchedule)
		{

			if (channelToCheck.weeklyProgrammes == null || channelToCheck.weeklyProgrammes.size() < 1)
			{
				return null;
			}

			DaySchedule dayToCheck = null;
			try
			{
				dayToCheck = channelToCheck.weeklyProgrammes.get(day);
			}
			catch (Exception e)
			{

			}
			if (dayToCheck == null)
			{
				return null;
			}
			Log.e("dayToCheck size is  ", dayToCheck.daysProgrammes.size() + "");
			for (int i = 0; dayToCheck != null && i < dayToCheck.daysProgrammes.size(); i++)
			{
				TimeSlot t = dayToCheck.daysProgrammes.get(i);

				Log.e("getCurrentProgram", "timeString is " + timeString + " t.startTime is " + t.startTime + " t.startTime is " + t.endTime + "" );
				// a program that ends before it starts runs past midnight
				if (!timeGreaterThanOrEqualTo(t.startTime, t.endTime))
				{
					// Example: at "21:15" a slot from "21:00" to "22:00" matches. At "22:0" it
					// does not, since the end is excluded, and a following slot starting "22:00"
					// matches instead.
					if (timeGreaterThanOrEqualTo(timeString, t.startTime) && timeLesserThan(timeString, t.endTime))
					{
						toReturn.put(channelToCheck.cid, t);
						break;
					}
				}
				else
				{

					if (timeInBetweenDayChangingDay(t.startTime, t.endTime, timeString))
					{
						toReturn.put(channelToCheck.cid, t);
						break;
					}
				}
			}

			Log.e("About to setup the next wakeup time", "ok");
			this.lastTimeCheck = currentTime;
		}

		return toReturn;
	}

	/**
	 * Reads a boolean resource, giving false on any failure, including con still being null.
	 * ImagesRetriever uses these checks to choose the icon size it requests.
	 */
	public boolean isTablet() {
		boolean result = false;
		try {
			result = con.getResources().getBoolean(R.bool.isTablet);
		}
		catch (Throwable t){

		}
		return result;
	}

	/**
	 * Same as isTablet, for R.bool.isSmall.
	 */
	public boolean isSmall() {
		boolean result = false;
		try {
			result = con.getResources().getBoolean(R.bool.isSmall);
		}
		catch (Throwable t){

		}
		return result;
	}

	public boolean isXHdpi() {
		boolean result = false;
		try {
			result = con.getResources().getBoolean(R.bool.isXHdpi);
		}
		catch (Throwable t){

		}
		return result;
	}

	/**
	 * Channel 1 maps to channel_one; every other number, 0 included, maps to channel_two.
	 */
	String getChannelName(Context con, int num)
	{
		return num == 1 ? con.getString(R.string.channel_one) : con.getString(R.string.channel_two);
	}

	/**
	 * Last played channel as stored under pref_channel, 0 when none was stored.
	 */
	int getLastPlayedChannel(Context con)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(con);
		return mPref.getInt(con.getString(R.string.pref_channel), 0);
	}


	/**
	 * Ensures the d100 raw resource is copied to D100/d100.mp3 on external storage and returns a
	 * File for that path. The resource id is found by reflection on R.raw, using the URI's last
	 * segment as the field name. The File is returned whether or not copying worked, so callers
	 * must check that it exists.
	 */
	private File getMP3fromSDCard(Context con)
	{
		String uri = "android.resource://hk.d100/raw/d100";

		File f = null;

		if (uri.contains("/raw/"))
		{
			String[] fileParts = uri.split("/");
			String fn = fileParts[fileParts.length - 1];
			String dest = Environment.getExternalStorageDirectory() + "/D100/" + "d100.mp3";
			f = new File(dest);
			// Copies only once; an existing file is returned as it is.
			if (!f.exists())
			{
				try {
					R.raw r = new R.raw();
					Field frame  = R.raw.class.getDeclaredField(fn);
					frame.setAccessible(true);
					int id = (Integer) frame.get(r);

					InputStream inputStream = con.getResources().openRawResource(id);
					FileOutputStream fileOutputStream = new FileOutputStream(dest);
					IOUtils.copy(inputStream, fileOutputStream);
					fileOutputStream.close();
					f = new File(dest);
				} catch (NoSuchFieldException e) {
					Log.e("MyApp", "NoSuchFieldException in getFileFromRawResource()");
				} catch (IllegalAccessException e) {
					Log.e("MyApp", "IllegalAccessException in getFileFromRawResource()");
				} catch (FileNotFoundException e) {
					Log.e("MyApp", "FileNotFoundException in getFileFromRawResource()");
				} catch (IOException e) {
					Log.e("MyApp", "IOException in getFileFromRawResource()");
				}
			}
		}
		return f;
	}

	/**
	 * A null or empty string, or a null context, gives false without parsing; otherwise the parsed
	 * Uri goes to the overload below.
	 */
	public static boolean isValidURI(Context con, String contentUri)
	{
		if (contentUri == null || contentUri.length() < 1 || con == null)
		{
			Log.e("isValidURI", "It is not a valid URI");
			return false;
		}
		Uri uri = Uri.parse(contentUri);
		return isValidURI(con, uri);
	}

	/**
	 * True only when the content resolver maps the Uri to a path in the MediaStore DATA column and
	 * that file exists. A null cursor, an empty result or an empty path gives false; the cursor is
	 * closed before the file check.
	 */
	public static boolean isValidURI(Context con, Uri uri)
	{
		if (uri == null || con == null)
		{
			return false;
		}

		ContentResolver cr = con.getContentResolver();
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cur = cr.query(uri, projection, null, null, null);

		if (cur != null)
		{
			String filePath = cur.moveToFirst() ? cur.getString(0) : null;
			cur.close();
			if (filePath == null || filePath.isEmpty())
			{
				Log.e("isValidURI", "It is not a valid URI, filepath is empty or null");
				return false;
			}
			else
			{
				File file = new File(filePath);
				if (file.exists())
				{
					Log.e("isValidURI", "It is  a valid URI, it exists");
					return true;

				}
				else
				{
					Log.e("isValidURI", "It is not a valid URI, for other reasons");
					return false;
				}
			}
		}
		else
		{
			Log.e("isValidURI", "It is not a valid URI, cursor was not formed");
			return false;
		}
	}

	/**
	 * Favourite programme ids as strings, compared elsewhere with pid + "". If reading a string
	 * set throws, for instance because the value was stored as one string, the value is split as a
	 * comma-separated list. Returns null when nothing is stored.
	 */
	public Set<String> getFavPrograms(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> favPrograms;
		try
		{
			favPrograms = mPref.getStringSet(context.getString(R.string.pref_favorite_programs), null);
		}
		catch (Throwable t)
		{
			String commaSeparated = mPref.getString(context.getString(R.string.pref_favorite_programs), null);
			if (commaSeparated != null)
			{

				// A stored "3,7,12" yields the set {"3", "7", "12"}.
				String[] pids = commaSeparated.split(",");
				favPrograms = new HashSet<String>();
				for (String s: pids)
				{
					favPrograms.add(s);
				}
			}
			else
			{
				favPrograms = null;
			}
		}
		return favPrograms;
	}

	/**
	 * True when the current time, taken from myLocalTime in the default zone, is not past the
	 * slot's start plus MAX_MINUTES_DELAY_TO_NOTIFY. There is no lower bound, so an earlier time
	 * in the broadcast day also passes. A null slot, an empty start, a start not of the form
	 * "H:M", or a non-number gives false.
	 */
	public boolean itsNotTooLate(TimeSlot t)
	{
		if (t != null && t.startTime != null && t.startTime.length() > 0)
		{
			Log.e("itsNotTooLate", "t is not null myLocalTime is " + myLocalTime);
			Time time = new Time(myLocalTime);
			// MAX_MINUTES_DELAY_TO_NOTIFY minutes are added to the start, with no carry into the
			// hour, and both are compared as plain numbers. A 10:00 slot gives a deadline of
			// "10:3": at 10:03 the time now is "10:3", which gives true, and at 10:04 false.
			String timeNow = time.getHours() + ":" + time.getMinutes();
			Log.e("itsNotTooLate", "timeNow is " + timeNow);
			String[] comps = t.startTime.split(":");
			if (comps != null && comps.length == 2)
			{
				try
				{
					int hour = Integer.parseInt(comps[0]);
					int min = Integer.parseInt(comps[1]);
					String timeShouldNotifyBy = hour + ":" + (min + MAX_MINUTES_DELAY_TO_NOTIFY);
					Log.e("itsNotTooLate", "timeShouldNotifyBy is " + timeShouldNotifyBy);
					boolean timeLesserThanOrEqualTo = timeLesserThanOrEqualTo(timeNow, timeShouldNotifyBy);
					Log.e("itsNotTooLate", "result is " + timeLesserThanOrEqualTo);
					Log.e("itsNotTooLate", "result is " + timeLesserThanOrEqualTo);
					Log.e("itsNotTooLate", "result is " + timeLesserThanOrEqualTo);
					Log.e("itsNotTooLate", "result is " + timeLesserThanOrEqualTo);
					Log.e("itsNotTooLate", "result is " + timeLesserThanOrEqualTo);
					Log.e("itsNotTooLate", "result is " + timeLesserThanOrEqualTo);
					return timeLesserThanOrEqualTo;
				}
				catch (NumberFormatException nfe)
				{
					Log.e("itsNotTooLate", "exception occured ", nfe);
					Log.e("itsNotTooLate", "exception occured ", nfe);
					Log.e("itsNotTooLate", "exception occured ", nfe);
					Log.e("itsNotTooLate", "exception occured ", nfe);
					Log.e("itsNotTooLate", "exception occured ", nfe);
				}
			}
		}
		return false;
	}

	/**
	 * Replaces both static lists with the database copies; the casts expect DatabaseHandler to
	 * return ArrayLists.
	 */
	public void scheduleFromDataBase (Context context)
	{
		DatabaseHandler dh = new DatabaseHandler(context);

		PlayersActivity.programsList = (ArrayList<Program>) dh.getAllPrograms();

		PlayersActivity.channelSchedule = (ArrayList<ChannelSchedule>) dh.getChannelSchedule();


	}

	/**
	 * Clears the database, then writes each programme and then the channel schedule. The static
	 * lists are read when this runs, so on its own thread it stores whatever they hold at that
	 * moment.
	 */
	public void saveScheduleToDataBase (final Context context)
	{
		DatabaseHandler dh = new DatabaseHandler(context);

		dh.deleteAll();

		for (int i = 0; PlayersActivity.programsList != null && i < PlayersActivity.programsList.size(); i++)
		{
			dh.addContact(PlayersActivity.programsList.get(i));
		}

		dh.addChannelSchedule(PlayersActivity.channelSchedule);

	}

	/**
	 * Loads the database copy, then, only for a fresh schedule, downloads and parses the JSON into
	 * new programme and channel lists. Each new programme reuses the old image when its hash is
	 * unchanged; other icons are queued for download. On success the new lists replace the static
	 * ones, the sid is stored, and the lists are saved to the database on a new thread.
	 */
	public void processMessageNew (String url, final Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		String newId = "";


		Log.e("PlayersActivitySchedProcessMessageNew", " getting schedule from database ");
		// Filling the static lists first gives nameOfProgramWithId the previous programmes to
		// compare hashes with, and leaves a usable schedule when nothing is downloaded.
		scheduleFromDataBase(context);
		Log.e("PlayersActivitySchedProcessMessageNew", " got schedule from database ");

		JSONObject json = null;

		Log.e("PlayersActivitySchedProcessMessageNew", "It is a freshSchedule " + this.isFreshSchedule);
		if (this.isFreshSchedule)
		{
			json = JSONParser.getJSONFromUrl(url);
			Log.e("PlayersActivitySchedProcessMessageNew", "Obtaining JSON complete ");
		}

		getFavPrograms(context);

		// When nothing is downloaded, json stays null, so a schedule that is not fresh ends here
		// with the database copy in place.
		if (JSONParser.errorOccured || json == null)
		{
			return;
		}

		// set when the JSON held no programmes or channels, so nothing gets saved to the database.
		boolean isFromDatabase = false;

		ArrayList<ChannelSchedule> tempChannelSchedule = (new ArrayList<ChannelSchedule>());
		ArrayList<Program> tempProgramsList = (new ArrayList<Program>());
		int i;

		try {

			JSONObject schedule = json.getJSONObject(TAG_SCHEDULE);
			JSONArray programme = schedule.getJSONArray(TAG_PROGRAMME);
			for (i = 0; i < programme.length(); i++)
			{
				Program p = new Program();
				JSONObject pj = programme.getJSONObject(i);

				// getLong and getString throw JSONException on a missing key, which aborts the
				// whole parse and lands in the catch below.
				p.pid = (int) pj.getLong(AlarmReceiver.TAG_PROGRAMME_ID);
				p.cid = (int) pj.getLong(AlarmReceiver.TAG_CHANNEL_ID);
				p.coverHash = pj.getString(AlarmReceiver.TAG_PROGRAMME_COVER_HASH);
				p.imageHash = pj.getString(AlarmReceiver.TAG_PROGRAMME_IMAGE_HASH);

				p.name = Html.fromHtml(pj.getString(AlarmReceiver.TAG_PROGRAMME_NAME)).toString();
				p.description = Html.fromHtml(pj.getString(AlarmReceiver.TAG_PROGRAMME_INFO)).toString();


				Log.e("PlayersActivitySchedProcessMessageNew", "Looping through JSON");
				JSONArray hj = pj.getJSONArray(AlarmReceiver.TAG_PROGRAMME_HOST);
				p.host = new ArrayList<String>();
				for (int j = 0; j < hj.length(); j++){
					p.host.add(Html.fromHtml(hj.getString(j)).toString());
				}

				// i need to set boolean doObtainImage
				p.image = pj.getString(AlarmReceiver.TAG_PROGRAMME_ICON);
				if (p.image != null && p.image.length() > 0)
				{
					p.doObtainImage = true;
				}
				p.cover = pj.getString(AlarmReceiver.TAG_PROGRAMME_COVER);
				if (p.cover != null && p.cover.length() > 0)
				{
					p.doObtainCover = true;
				}
				p.facebookURL = pj.getString(AlarmReceiver.TAG_PROGRAMME_FACEBOOK_URL);
				Log.e("The facebook URL is", " " + p.facebookURL);


				// Looked up in the static list, which still holds the database copy here; the new
				// list replaces it only after this loop.
				Program pTemp = nameOfProgramWithId(p.pid);
				// if hash is of program doesn't match, we will have to retrieve it
				if (p.image != null && p.image.length() > 0 && (pTemp == null || pTemp.imageHash == null || pTemp.imageHash.length() < 1 || !pTemp.imageHash.equals(p.imageHash)))
				{
					Log.e("AlarmReceiverProcessMessageNew", "Found a program item with links, and new hash " + " icon: " + p.image + " \n cover " + p.cover);
					if (imageRetrievalPrograms == null)
					{
						imageRetrievalPrograms = new ArrayList<Program>();
					}
					imageRetrievalPrograms.add(p);
				}
				else if (pTemp != null && pTemp.imageHash != null && pTemp.imageHash.length() > 0 && pTemp.imageHash.equals(p.imageHash))
				{
					Drawable dTemp = pTemp.getImageDrawable();
					if (dTemp != null)
					{
						p.setImageDrawable(dTemp, con);
						Log.e("AlarmReceiverProcessMessageNew", "Found a program with matching hash of icon, using existing image in memory: " + p.image + " \n cover " + p.cover);
					}
					// if no image in program list, that means throwable occured or something, retrieve it
					else if (pTemp.image != null && pTemp.image.length() > 0)
					{
						if (imageRetrievalPrograms == null)
						{
							imageRetrievalPrograms = new ArrayList<Program>();
						}
						imageRetrievalPrograms.add(p);
						Log.e("AlarmReceiverProcessMessageNew", "Found a program with matching hash of icon, but no existing image in memory, will have to retrieve: " + p.image + " \n cover " + p.cover);
					}
					else
					{
						// if no image in program list, & no link to an image. don't have to retrieve
					}
				}

				// Covers are only reused, never queued, so a cover whose hash changed gets no
				// drawable here.
				if (pTemp != null && pTemp.coverHash != null && pTemp.coverHash.length() > 0 && pTemp.coverHash.equals(p.coverHash))
				{
					Drawable dTemp = pTemp.getCoverDrawable();
					if (dTemp != null)
					{
						p.setCoverDrawable(dTemp, con);
					}
				}

				tempProgramsList.add(p);
			}

			// Only a non-empty list replaces the static one. An empty programme array keeps the
			// database copy and stops the result from being saved.
			if (tempProgramsList != null && tempProgramsList.size() > 0)
			{
				PlayersActivity.programsList = tempProgramsList;
			}
			else
			{
				isFromDatabase = true;
			}

			JSONArray ch = schedule.getJSONArray(TAG_CHANNEL);
			for(i=0; i < ch.length(); i++ ){
				ChannelSchedule cs = new ChannelSchedule();
				JSONObject cj = ch.getJSONObject(i);
				cs.cid = (int) cj.getLong( TAG_CHANNEL_ID);

				cs.weeklyProgrammes = new ArrayList<DaySchedule>();
				JSONArray dj = cj.getJSONArray(TAG_DAY);

				for (int j = 0; j < dj.length(); j++){
					DaySchedule ds = new DaySchedule();
					JSONObject djo = dj.getJSONObject(j);

					ds.dayOfWeek = (int) djo.getLong(AlarmReceiver.TAG_DAY_OF_WEEK);
					ds.daysProgrammes = new ArrayList<TimeSlot>();
					JSONArray tj = djo.getJSONArray(TAG_SLOT);
					for (int k = 0; k < tj.length(); k++){
						JSONObject tjo = tj.getJSONObject(k);
						TimeSlot t = new TimeSlot();

						t.pid = (int) tjo.getLong(TAG_PROGRAMME_ID);
						t.startTime = tjo.getString(AlarmReceiver.TAG_START_TIME);
						t.endTime = tjo.getString(AlarmReceiver.TAG_END_TIME);
						// The slot's 1-based position within its day.
						t.orderInDay = k + 1;
						DayAndTime dt = new DayAndTime();
						dt.day = (int) ds.dayOfWeek;
						dt.startTime = t.startTime;
						dt.endTime = t.endTime;
						// Resolved against the new programme list when one was parsed, so air
						// times go on the new Program objects; each slot adds one DayAndTime, so a
						// programme aired five times gets five entries.
						Program p = nameOfProgramWithId(t.pid);
						if (p != null)
						{
							if (p.airTimes == null)
							{
								p.airTimes = new ArrayList<DayAndTime>();
							}
							if (p.airTimes != null)
							{
								p.airTimes.add(dt);
							}
						}

						ds.daysProgrammes.add(t);
					}
					cs.weeklyProgrammes.add(ds);
				}
				tempChannelSchedule.add(cs);
			}

			if (tempChannelSchedule != null && tempChannelSchedule.size() > 0)
			{
				PlayersActivity.channelSchedule = tempChannelSchedule;
			}
			else
			{
				isFromDatabase = true;
			}

			// it was a success, save it as the last schedule
			SharedPreferences.Editor editor = mPref.edit();
			// Storing the sid makes the next checkIfNewSchedule ask the server about this
			// schedule.
			editor.putString(context.getString(R.string.pref_last_schedule_id), schedule.getLong(TAG_SCHEDULE_ID) + "");
			editor.commit();

			if (!isFromDatabase)
			{
				// Runs only when both lists came from the JSON, and on its own thread, so the
				// database writes do not hold up the Notifier task.
				Thread saveThread = new Thread() {
					public void run()
					{
						saveScheduleToDataBase(context);
					}
				};
				saveThread.start();
			}

		} catch (Throwable t) {

			// should try to get the schedule from the database.
			scheduleFromDataBase(context);
			String stacktrace = " ";
			StackTraceElement [] f = t.getStackTrace();
			for (i = 0; i < f.length; i++)
			{
				stacktrace += f[i] + "\n";
			}

			// An empty stored id makes the next checkIfNewSchedule treat the schedule as fresh, so
			// a failed parse is tried again on the next run.
			SharedPreferences.Editor editor = mPref.edit();
			editor.putString(context.getString(R.string.pref_last_schedule_id), newId);
			editor.commit();


			Log.e("The trace is", " " + stacktrace + "");
		}
	}

	/**
	 * Linear search of PlayersActivity.programsList for the first programme with this pid; null
	 * when none matches or the list is null.
	 */
	public static Program nameOfProgramWithId (int id)
	{
		for (int i = 0; PlayersActivity.programsList != null && i < PlayersActivity.programsList.size(); i++)
		{
			Program p = PlayersActivity.programsList.get(i);
			if (p.pid == id)
			{
				return p;
			}
		}
		return null;
	}

	/**
	 * Same search as nameOfProgramWithId, reporting only whether a match exists.
	 */
	public static boolean isValidPid (int id)
	{
		for (int i = 0; PlayersActivity.programsList != null && i < PlayersActivity.programsList.size(); i++)
		{
			Program p = PlayersActivity.programsList.get(i);
			if (p.pid == id)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Thread that downloads queued icons and shows those belonging to a current programme. One
	 * instance is shared through PlayersActivity.ImagesRetriever.imageRetrieverInstance. run
	 * clears that field on every exit, so the next getInstance builds a new thread, since a Thread
	 * can be started only once.
	 */
	static class ImagesRetriever extends Thread
	{
		AlarmReceiver ar;
		Context con;
		int reqDim;

		boolean didObtainAnImage;
		private ImagesRetriever(AlarmReceiver alarmReceiver, Context context)
		{
			this.ar = alarmReceiver;
			this.con = context;
			// Requested icon size: 250 on a tablet, otherwise 100 on a small screen, otherwise
			// 175.
			reqDim = ar.isTablet() ? 250 : (ar.isSmall() ? 100 : 175);
		}

		/**
		 * Creates an instance only when none is stored; an existing one keeps the receiver and
		 * context it was built with. The caller starts it only while its state is NEW.
		 */
		public static Thread getInstance(AlarmReceiver ar, Context con)
		{
			if (PlayersActivity.ImagesRetriever.imageRetrieverInstance == null)
			{
				PlayersActivity.ImagesRetriever.imageRetrieverInstance = new ImagesRetriever(ar, con);
			}
			return PlayersActivity.ImagesRetriever.imageRetrieverInstance;
		}

		/**
		 * Downloads one image, appending "&size=" and reqDim to url. Returns a BitmapDrawable of
		 * the decoded stream, or null after any failure; the stream and the connection are closed
		 * in finally blocks on both paths.
		 */
		public Drawable drawableOtainer(String url)
		{
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection) new URL(url + "&size=" + reqDim).openConnection();
				connection.setRequestProperty("User-agent","Mozilla/4.0");

				connection.connect();

				InputStream input = connection.getInputStream();

				Bitmap x;
				try
				{
					x = BitmapFactory.decodeStream(input);
				}
				finally
				{
					input.close();
				}

				Drawable drawable = new BitmapDrawable(con.getResources(), x);
				didObtainAnImage = true;
				return drawable;

			}
			catch (Throwable t)
			{
				Log.e("Caught throwable durin image retrival", "type is" + t.getClass().toString());
				return null;
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			}
		}

		@Override
		public void run() {
			didObtainAnImage = false;
			Log.e("I'm in run of imageretrival", " the size of imageRetrievalPrograms is" + (ar.imageRetrievalPrograms == null ? "null" : ar.imageRetrievalPrograms.size()));
			new DatabaseHandler(con);
			long currentTime = System.currentTimeMillis();
			for (int i = 0; ar.imageRetrievalPrograms != null && i < ar.imageRetrievalPrograms.size(); i++)
			{
				// Measured from the start of run and checked before each item, so a download
				// already begun can run past the 15 second limit.
				long currentTimeInside = System.currentTimeMillis() - currentTime;
				Log.e("AlarmReceiver image retriever loop", "The time current time inside is " + currentTimeInside);
				// stop once no screen is showing or after 15 seconds
				if ((PlayersActivity.instance != null && !PlayersActivity.instance.isFinishing()) || (Launcher.instance != null && Launcher.instance.get() != null && !Launcher.instance.get().isFinishing()) || (FirstLaunchBandwidthSelector.instance != null && !FirstLaunchBandwidthSelector.instance.isFinishing()))
				{
					if (currentTimeInside < 1000L * 15L)
					{
						Program p = ar.imageRetrievalPrograms.get(i);
						// A programme that already has a drawable, such as one reused by
						// processMessageNew, is not downloaded again but may still be pushed to
						// the screen.
						Drawable d = p.getImageDrawable();
						if (p.image != null && p.image.length() > 0 && d == null)
						{
							d = drawableOtainer(p.image);
							p.setImageDrawable(d, con);
						}

						Log.e("AlarmReceiver image retriever loop", "afterwards, current time inside is " + currentTimeInside);
						if (d != null && PlayersActivity.instance != null)
						{

							// Shown on the first index, 0 to 3, that PlayersActivity reports as
							// current for this programme, provided the fragment checked beside
							// that index is not null.
							if (PlayersActivity.instance.isCurrentProgram(p, 0) && PlayersActivity.instance.channelOneFragment != null)
							{
								PlayersActivity.instance.setCurrentProgram(p, 0);
								PlayersActivity.instance.updateImage(p, 0);
							}
							else if (PlayersActivity.instance.isCurrentProgram(p, 1) && PlayersActivity.instance.channelTwoFragment != null)
							{
								PlayersActivity.instance.setCurrentProgram(p, 1);
								PlayersActivity.instance.updateImage(p, 1);
							}
							else if (PlayersActivity.instance.isCurrentProgram(p, 2) && PlayersActivity.instance.channelThreeFragment != null)
							{
								PlayersActivity.instance.setCurrentProgram(p, 2);
								PlayersActivity.instance.updateImage(p, 2);
							}
							else if (PlayersActivity.instance.isCurrentProgram(p, 3) && PlayersActivity.instance.channelThreeFragment != null)
							{
								PlayersActivity.instance.setCurrentProgram(p, 3);
								PlayersActivity.instance.updateImage(p, 3);
							}
						}
						else
						{
							Log.e("AlaramReceiverImagesRetriver", "It is not the current program");
						}
					}
					else
					{
						PlayersActivity.ImagesRetriever.imageRetrieverInstance = null;
						return;
					}
				}
				else
				{
					PlayersActivity.ImagesRetriever.imageRetrieverInstance = null;
					return;
				}
			}

			Log.e("didObtainAnImage is ", " " + didObtainAnImage);
			// Clearing the shared instance lets getInstance create a new thread next time.
			PlayersActivity.ImagesRetriever.imageRetrieverInstance = null;
		}

	}


	/**
	 * Runs one refresh for the enclosing receiver, whose fields it reads and sets. onPreExecute
	 * and onPostExecute run on the main thread; doInBackground does the network and database work
	 * between them.
	 */
	class Notifier extends AsyncTask<Void, Void, Void>
	{

		private WifiManager.WifiLock mWakeLock;
		private NotificationManager mNotificationManager;
		Context con;

		public Notifier (Context c)
		{
			con = c;
		}

		/**
		 * False only during the early onPostExecute called from onPreExecute, so that pass
		 * refreshes views without notifying.
		 */
		boolean doAlarm = true;

		@Override
		public void onPreExecute() {
			Log.e("in alarmreceiver onpreexecute", " PlayersActivity.scheduleOrganiserIsRunning is" + PlayersActivity.scheduleOrganiserIsRunning);
			doAlarm = true;
			// With valid content already loaded, views refresh from it at once. The wifi lock is
			// not yet acquired, so that pass finds mWakeLock null and releases nothing.
			if (PlayersActivity.contentValid())
			{
				Log.e("in alarmreceiver onpreexecute", " contentvalid, posteexcecuting first"+ PlayersActivity.scheduleOrganiserIsRunning);
				doAlarm = false;
				onPostExecute(null);
				doAlarm = true;
			}

			WifiManager manager = (WifiManager) con
					.getSystemService(Context.WIFI_SERVICE);
			// A high-performance wifi lock keeps wifi active during the downloads; the
			// onPostExecute after doInBackground releases it.
			mWakeLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "D100Alarm");
			mWakeLock.acquire();
		}

		/**
		 * Order matters: getLocalTimeFrom sets offset and the clock, checkIfNewSchedule needs
		 * offset, processMessageNew needs isFreshSchedule, and timeToSleep runs only once
		 * PlayersActivity.contentValid() holds. Image downloads start last, from the queue
		 * processMessageNew filled.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			Log.e("in alarmreceiver doInBackground", " starting ");
			AlarmReceiver.alarmReceiverIsRunning = true;
			PlayersActivity.scheduleOrganiserIsRunning = true;
			Log.e("in alarmreceiver doInBackground", " alarmReceiverIsRunning is" + AlarmReceiver.alarmReceiverIsRunning);
			AlarmReceiver.this.getLocalTimeFrom(D100Application.SERVER_TO_USE + "getCurrentTime.php?offset=", con);
			AlarmReceiver.this.checkIfNewSchedule(D100Application.SERVER_TO_USE + "checkSchedule.php?sid=", con, 1);
			AlarmReceiver.this.processMessageNew(D100Application.SERVER_TO_USE + "fetchSchedule.php?offset=" + (AlarmReceiver.this.offset / 1000), con);

			if (PlayersActivity.contentValid()) {
				AlarmReceiver.this.timeToSleep(con);
			}

			if (imageRetrievalPrograms != null && imageRetrievalPrograms.size() > 0)
			{
				Thread t = ImagesRetriever.getInstance(AlarmReceiver.this, con);
				// Only a thread not yet started is started; one already running keeps working
				// through its own receiver's queue.
				if (t.getState() == Thread.State.NEW)
				{
					t.start();
				}
			}

			PlayersActivity.scheduleOrganiserIsRunning = false;
			Log.e("in alarmreceiver doInBackground", " finshed ");
			AlarmReceiver.alarmReceiverIsRunning = false;
			Log.e("in alarmreceiver doInBackground", " set flag to false ");
			return null;
		}

		/**
		 * Releases the wifi lock and records in pref_reset_alarm whether content is invalid. Then,
		 * for channels 1 and 2, it notifies when the current slot is a favourite passing
		 * itsNotTooLate, and updates any open screen or service with the current programme.
		 */
		@Override
		public void onPostExecute(Void result) {
			Log.e("in alarmreceiver onPostExecute", " alarmReceiverIsRunning is" + AlarmReceiver.alarmReceiverIsRunning);
			if (mWakeLock != null)
				mWakeLock.release();

			SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(con);
			SharedPreferences.Editor editor = mPref.edit();

			// When content is neither invalid nor valid by these two checks, the flag is left
			// unchanged.
			if (PlayersActivity.contentInvalid())
			{
				Log.e("in alarmreceiver onPostExecute", " content is invalid ");
				editor.putBoolean(con.getString(R.string.pref_reset_alarm), true);
				editor.commit();
			}
			else // means one or more schedules are valid
			{
				if (PlayersActivity.contentValid())
				{
					editor.putBoolean(con.getString(R.string.pref_reset_alarm), false);
					editor.commit();
				}

				Log.e("in alarmreceiver onPostExecute", " getting current programs ");

				HashMap<Integer, TimeSlot> currentProgramsHashmap = AlarmReceiver.this.getCurrentProgram(con);
				Set<String> favoriteProgram = getFavPrograms(con);
				// Lets only the first notification of this pass play a sound, so two favourites
				// starting together ring once.
				boolean hasAlreadySoundedOnce = false;
				if (currentProgramsHashmap != null) {
					// Channels are numbered 1 and 2 here, while the player and service use 0-based
					// indexes, hence cNo - 1 below.
					for (int cNo = 1; cNo < 3; cNo++)
					{
						TimeSlot t = currentProgramsHashmap.get(new Integer(cNo));
						Log.e("getCurrentProgram is" + t, " favoriteProgram is " + favoriteProgram);
						if (t != null)
						{
							try
							{
								Log.e("favoriteProgram.contains(t.pid) is", " " + (favoriteProgram == null ? "null" : (favoriteProgram.contains(t.pid + ""))));
							}
							catch (Throwable th)
							{

							}
						}

						// Null when the slot's pid is not in the programme list; such a slot is
						// neither notified nor shown.
						Program p = (t != null ? AlarmReceiver.nameOfProgramWithId(t.pid) : null);
						boolean itsNotTooLate = itsNotTooLate(t);
						Log.e("Its not too late is", " " + itsNotTooLate);
						Log.e("Its not too late is", " " + itsNotTooLate);
						Log.e("Its not too late is", " " + itsNotTooLate);
						Log.e("Its not too late is", " " + itsNotTooLate);
						Log.e("Its not too late is", " " + itsNotTooLate);
						Log.e("Its not too late is", " " + itsNotTooLate);
						Log.e("Its not too late is", " " + itsNotTooLate);
						if (t != null && favoriteProgram != null && p != null && favoriteProgram.contains(t.pid + "") && itsNotTooLate && doAlarm)
						{
							try
							{
								mNotificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);

								Intent i = new Intent(con, NotificationInformation.class);
								i.putExtra(con.getString(R.string.pref_do_start_playing), true);
								i.putExtra(con.getString(R.string.pref_channel), p.cid);
								// Request code 0 with FLAG_UPDATE_CURRENT reuses one
								// PendingIntent, so its extras carry the channel of the latest
								// notification.
								PendingIntent pi = PendingIntent.getActivity(con, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);


								Notification notification = new Notification();

								notification.tickerText = String.format(con.getString(R.string.fav_program_begining), p.name, getChannelName(con, p.cid));

								AudioManager am;
								am = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);

								int currentMode = AudioManager.RINGER_MODE_NORMAL;
								try
								{
									currentMode = am.getRingerMode();
								}catch(Throwable e)									{

								}
								Log.e("Current mode is ", " " + currentMode);
								Log.e("Current mode is ", " " + currentMode);
								Log.e("Current mode is ", " " + currentMode);


								// Sound plays only in normal ringer mode, while the vibrate
								// default below is added in every mode except silent, so vibrate
								// mode still vibrates.
								if (currentMode == AudioManager.RINGER_MODE_NORMAL && hasAlreadySoundedOnce == false)
								{
									Log.e("setting ring ", " " + currentMode);
									Log.e("setting ring ", " " + currentMode);

									try
									{
										String userChosenTask ="d100";
										String pathString = "android.resource://hk.d100/raw/"+userChosenTask;
										Log.e("The path string is", " " + pathString);
										Uri soundUri = Uri.parse(pathString);
										Log.e("The soundUri is", " " + soundUri.toString());
										if (soundUri != null)
										{
											notification.sound = soundUri;
										}

										Log.e("setting ring ", " notification.sound is " + notification.sound);
										Log.e("setting ring ", " notification.sound is " + notification.sound);
										hasAlreadySoundedOnce = true;
									}
									catch (Throwable td)
									{
										td.printStackTrace();
									}

								}

								notification.icon = R.drawable.icon;

								notification.setLatestEventInfo(con, "D100", notification.tickerText, pi );

								notification.flags |= Notification.FLAG_AUTO_CANCEL;

								if (currentMode != AudioManager.RINGER_MODE_SILENT)
								{
									notification.defaults |= Notification.DEFAULT_VIBRATE;

								}

								Log.e("I'm issuing notification", "ok");
								Log.e("I'm issuing notification", "ok");
								Log.e("I'm issuing notification", "ok");
								// Every notification uses the same id, so a second favourite in
								// one pass replaces the first in the status bar.
								mNotificationManager.notify(1902, notification);

							}
							catch (Throwable td)
							{
								Log.e("set notification failed", " exception: " ,td);
							}

						}

						// While a launcher reference is held, the hand-off is posted for 10 s
						// later and the return leaves onPostExecute at once, so channel 2 and the
						// PlayersActivity refresh are skipped on that pass.
						if (Launcher.instance != null)
						{
							Handler h = new Handler();
							long delay = 10000;


							Runnable launchRunnable = new Runnable(){
								@Override
								public void run(){
									if (Launcher.instance != null && Launcher.instance.get() != null)
									{
										Launcher.instance.get().finish();
										Intent i = new Intent(Launcher.instance.get(), Launcher.instance.get().isFirstLaunch ? FirstLaunchBandwidthSelector.class : PlayersActivity.class);
										i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
										Launcher.instance.get().startActivity(i);
										Launcher.instance.get().overridePendingTransition(R.anim.mainfadein, 0);
									}
								}
							};
							h.postDelayed(launchRunnable, delay);
							return;
						}
						else if (PlayersActivity.instance != null)
						{
							PlayersActivity.scheduleOrganiserIsRunning = false;
							Log.e("Players activity instance is not null", "ok");
							// Reloads the views for this channel's index; the programme name and
							// image are set only when the slot's programme belongs to this
							// channel.
							PlayersActivity.instance.reloadAllViews(AlarmReceiver.this.isFreshSchedule, cNo - 1);

							if (p != null && p.cid == cNo)
							{
								PlayersActivity.instance.setProgramName(p, cNo - 1);
								PlayersActivity.instance.updateImage(p, cNo - 1);
							}
						}
						if (D100Service.instance != null && p != null)
						{
							// currentChannelBeingPlayed is 0-based, so a programme on channel 2
							// matches the value 1.
							if (D100Service.instance.currentChannelBeingPlayed == (p.cid - 1))
							{
								D100Service.instance.setProgramName(p);
							}
						}
					}
				}

			}

		}
	}
}
