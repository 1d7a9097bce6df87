/*
 * Fetches a radio station's current time and weekly schedule in the background and rebuilds the
 * shared channel and programme lists in PlayersActivity from the JSON, falling back to a local
 * database on failure. It then works out how many milliseconds remain until a given programme's
 * next slot and sets a one-shot RTC_WAKEUP alarm for it. Station time is kept in myLocalTime, a
 * server timestamp pushed forward by the device clock's elapsed time since lastTimeCheck. Slot
 * times are "H:M" strings compared in a broadcast-day order that runs from 6:00 to 5:59, so hours
 * 0–5 belong to the previous day, and day indices run from 0 for Monday to 6 for Sunday.
 */
package hk.d100;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class OneTimeAlarmer {

    public long				sleepFor;
    private Notification    noti;
    /**
     * Estimated station time in epoch milliseconds. getLocalTimeFrom sets it, and the two
     * current-slot lookups advance it by the time elapsed since lastTimeCheck.
     */
    private long            myLocalTime;
    /**
     * Device clock reading in milliseconds when myLocalTime was last synced or advanced. Because
     * each lookup resets it, elapsed time is never added twice.
     */
    private long            lastTimeCheck;
    /**
     * Hours in broadcast-day order. positionInOrder maps 23 to 17 and 0 to 18, so 0:30 sorts after
     * 23:00.
     */
    public static int[] DAY_HOURS_ORDER = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
            17, 18, 19, 20, 21, 22, 23, 0, 1, 2, 3, 4, 5 };
    /**
     * Set by checkIfNewSchedule: true only when the server's first reply line contains "OK".
     */
    private boolean isFreshSchedule;
    /**
     * Device time-zone offset in milliseconds at the last getLocalTimeFrom call. For UTC+8 this is
     * 28800000; the time endpoint gets 28800 seconds, while fetchSchedule gets the raw millisecond
     * value.
     */
    private int offset;

	/**
	 * JSON keys of the schedule feed, read by processMessageNew.
	 */
	private static final String TAG_SCHEDULE = "schedule";
	// channel json node keys
	private static final String TAG_CHANNEL = "channel";
	private static final String TAG_CHANNEL_ID = "cid";
	private static final String TAG_DAY = "day";
	private static final String TAG_DAY_OF_WEEK="dayofweek";
	private static final String TAG_SLOT="slot";
	private static final String TAG_PROGRAMME_ID="pid";
	private static final String TAG_START_TIME = "start";
	private static final String TAG_END_TIME = "end";
	// programme json node keys
	private static final String TAG_PROGRAMME = "programme";
	private static final String TAG_PROGRAMME_INFO = "info";
	private static final String TAG_PROGRAMME_ICON = "icon";
	private static final String TAG_PROGRAMME_NAME = "name";
	private static final String TAG_PROGRAMME_HOST = "host";
	private static final String TAG_SCHEDULE_ID = "sid";
	// updates the schedule in the background, then sets the alarm
	
	public void checkAndPost(Context context, TimeSlot t){
		new Notifier(context, t).execute();
	}
	/**
	 * Runs fetch-then-alarm for one time slot: doInBackground refreshes time and schedule, and
	 * onPostExecute reads the rebuilt lists.
	 */
	class Notifier extends AsyncTask<Void, Void, Void>{

		Context con;
		private TimeSlot t;
		
		public Notifier(Context context, TimeSlot timeSlot) {
			con = context;
			t = timeSlot;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// The time fetch comes first because it sets the offset field that the schedule URL
			// below embeds.
			getLocalTimeFrom("http://live.radio.example/getCurrentTime.php?offset=");
		    checkIfNewSchedule("http://live.radio.example/checkSchedule.php?sid=", con);
			processMessageNew("http://live.radio.example/fetchSchedule.php?offset="+offset, con);
		    
			return null;
		}
		@Override
		public void onPostExecute(Void result) {
			// Both values are milliseconds from the current station time, or -1 when nothing
			// matches.
			int timeToPlayFavourite = timeToNextFavoriteProgram(con);
			int timeToNextBroast = timeToNextBroadcastOfProgram(t.pid, con);
			Log.e("timeToNextFavoriteProgram ", " is " + timeToPlayFavourite);
			Log.e("timeToNextBroadcastOfProgram ", " is " + timeToNextBroast);
			// An alarm is set only when the programme's next broadcast was found and the next
			// favourite starts no earlier. If no favourite is found, the favourite value is -1 and
			// the difference is negative, so no alarm is set. Example: favourite in 3600000 and
			// broadcast in 1800000 gives a difference of 1800000, so the alarm is set.
			if(timeToNextBroast >= 0 && (timeToPlayFavourite - timeToNextBroast )>= 0){
				// alarm the phone for the next broadcast of the program
				Log.e("Setting Up alarm", " at " + timeToNextBroast);
				Calendar cal = Calendar.getInstance();
				// The delay was computed from station time but is added to the device clock here.
				cal.add(Calendar.MILLISECOND, timeToNextBroast);
				Intent intent = new Intent(con, AlarmReceiver.class);
				intent.putExtra("oneTimeOnly", true);
				// The fixed request code plus FLAG_UPDATE_CURRENT yields the same PendingIntent
				// each time, so AlarmManager.set replaces any earlier alarm from this path.
				PendingIntent sender = PendingIntent.getBroadcast(con, 192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
			}
		}
	}
	/**
	 * lastTimeCheck is stamped right after the fetch, so later elapsed-time arithmetic starts from
	 * it. The server timestamp is in seconds and is scaled to milliseconds. A null response or a
	 * missing key throws, and the device clock is used instead.
	 */
	public void getLocalTimeFrom(String url){
	    TimeZone tz = TimeZone.getDefault();
	    offset = (tz.getOffset(new Date().getTime()));
	    Log.e("My offset is", " " + offset);
	    // getting JSON string from URL
	    JSONObject json = JSONParser.getJSONFromUrl(url + (offset/1000));
	    lastTimeCheck = System.currentTimeMillis();
	    try {
	    	myLocalTime = json.getLong("timestamp") * 1000;
	    	Log.e("myLocalTime is", " " + myLocalTime);
	    } catch (Throwable e) {
	    	// We do not need to worry that much if we fail to detect current time. just get the system time
	    	myLocalTime = System.currentTimeMillis();
	    }		
	}
	
	/**
	 * Returns the hour's index in DAY_HOURS_ORDER, or -1 for a value outside 0–23.
	 */
	public static int positionInOrder(int hour){
		for(int i =0; i<24;i++){
			if(DAY_HOURS_ORDER[i]== hour){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Compares "H:M" strings by broadcast-day position, then by minutes. Example: "1:00" is
	 * greater than "23:30" because 18 > 17. Minutes are parsed as numbers, so "8:5" equals "8:05".
	 * Malformed strings throw NumberFormatException or ArrayIndexOutOfBoundsException.
	 */
	public static boolean timeGreaterThan(String a, String b){
		String[] ahourmins = a.split(":"); // 12:00 means 12 noon
		String[] bhourmins = b.split(":");
		int ahours = Integer.parseInt( ahourmins[0]);
		int amins = Integer.parseInt( ahourmins[1]);
		int bhours = Integer.parseInt( bhourmins[0]);
		int bmins = Integer.parseInt( bhourmins[1]);
		return ((positionInOrder(ahours) > positionInOrder(bhours)) || (positionInOrder(ahours) == positionInOrder(bhours) && amins > bmins));
	}
	/**
	 * Same ordering as timeGreaterThan, but equal minutes in the same hour count as true.
	 */
	public static boolean timeGreaterThanOrEqualTo(String a, String b){
		String[] ahourmins = a.split(":"); // i:e 12:00 means 12 noon
		String[] bhourmins = b.split(":");
		int ahours = Integer.parseInt( ahourmins[0]);
		int amins = Integer.parseInt( ahourmins[1]);
		int bhours = Integer.parseInt( bhourmins[0]);
		int bmins = Integer.parseInt( bhourmins[1]);
		return ((positionInOrder(ahours) > positionInOrder(bhours)) || (positionInOrder(ahours) == positionInOrder(bhours) && amins >= bmins));
	}
	/**
	 * True when both hour and minute match, so "7:5" equals "07:05".
	 */
	public static boolean timeEqualTo(String a, String b){
		String[] ahourmins = a.split(":"); // i:e 12:00 means 12 noon
		String[] bhourmins = b.split(":");
		int ahours = Integer.parseInt( ahourmins[0]);
		int amins = Integer.parseInt( ahourmins[1]);
		int bhours = Integer.parseInt( bhourmins[0]);
		int bmins = Integer.parseInt( bhourmins[1]);
		return ((positionInOrder(ahours) == positionInOrder(bhours)) && (amins == bmins));
	}
	/**
	 * Inclusive counterpart of timeLesserThan, under the same broadcast-day ordering.
	 */
	public static boolean timeLesserThanOrEqualTo(String a, String b){
		String[] ahourmins = a.split(":"); // i:e 12:00 means 12 noon
		String[] bhourmins = b.split(":");
		int ahours = Integer.parseInt( ahourmins[0]);
		int amins = Integer.parseInt( ahourmins[1]);
		int bhours = Integer.parseInt( bhourmins[0]);
		int bmins = Integer.parseInt( bhourmins[1]);
		return ((positionInOrder(ahours) < positionInOrder(bhours)) || (positionInOrder(ahours) == positionInOrder(bhours) && amins <= bmins));
	}
	/**
	 * Strict less-than under the broadcast-day ordering. Used as the exclusive end test when
	 * finding the slot that covers the current time.
	 */
	public static boolean timeLesserThan(String a, String b){
		String[] ahourmins = a.split(":"); // i:e 12:00 means 12 noon
		String[] bhourmins = b.split(":");
		int ahours = Integer.parseInt( ahourmins[0]);
		int amins = Integer.parseInt( ahourmins[1]);
		int bhours = Integer.parseInt( bhourmins[0]);
		int bmins = Integer.parseInt( bhourmins[1]);
		return ((positionInOrder(ahours) < positionInOrder(bhours)) || (positionInOrder(ahours) == positionInOrder(bhours) && amins < bmins));
	}
	/**
	 * The flag is reset to false first, so any early exit leaves it false. With no stored schedule
	 * id, no request is made. A null first line throws and is swallowed like any other failure.
	 * The finally blocks close the reader and then shut down the client.
	 */
	public void checkIfNewSchedule(String url, Context con) {
	    
	    isFreshSchedule = false;
	    try {
		    SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(con);
		    String lastId = mPref.getString(con.getString(R.string.pref_last_schedule_id), ""); 
		    if(lastId != null && lastId.length()>0){
				DefaultHttpClient httpClient = new DefaultHttpClient(); 
				try {
					HttpPost httpPost = new HttpPost(url + lastId); 
					HttpResponse httpResponse = httpClient.execute(httpPost);
					BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
					try {
						if(reader.readLine().contains("OK")){
							isFreshSchedule = true;
						}
					} finally {
						reader.close();
					}
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
		    } 
	    } catch (Throwable e) {
			//No problem we assume no new schedule
		}
		
	}
    
	/**
	 * Defaults to the channel at index 0.
	 */
	public TimeSlot getCurrentProgram(Context con) {
		return getCurrentProgram(0, con);
	}
	public int getCurrentProgramPosition(Context con) {
		return getCurrentProgramPosition(0, con);
	}
	/**
	 * Advances myLocalTime, then finds the first slot of today's broadcast day whose start is at
	 * or before now and whose end is after now. cid is an index into the channel list. Returns
	 * null when the day is missing or no slot covers the time.
	 */
	public TimeSlot getCurrentProgram(int cid, Context con) {
		
		
		Calendar d = Calendar.getInstance();
		long now = System.currentTimeMillis();
		long elapsedTime = now - lastTimeCheck;
		Log.e("The elapsed time is", elapsedTime + "");
		myLocalTime += elapsedTime;
		lastTimeCheck = now;
		Log.e("d obj before setting  is", d + "");
		d.setTimeInMillis(myLocalTime);
		Log.e("d obj  is", d + "");
		int hour = d.get(Calendar.HOUR_OF_DAY);
		int min = d.get(Calendar.MINUTE);
		int day = d.get(Calendar.DAY_OF_WEEK);
		// Calendar gives Sunday=1 through Saturday=7. Subtracting 2 maps Monday to 0 and Sunday to
		// -1, which becomes 6. Before 6:00 the previous day is used: Tuesday 3:15 maps to 1 and
		// then to 0 (Monday), and Monday 2:00 maps to 0, then -1, then 6 (Sunday).
		day = day - 2; // day 0 corresponds to monday, 6 corresponds to sunday
		if(day < 0) day = 6;
		if(hour < 6) day--;
		if(day < 0) day=6;
		Log.e("the day is  ", day + "");
		String timeString = hour + ":"+ min;
		TimeSlot toReturn = null;
		ChannelSchedule channelToCheck = PlayersActivity.channelSchedule.get(cid);
		DaySchedule dayToCheck = null;
		// A null channel or an out-of-range day leaves dayToCheck null, so the method returns
		// null.
		try{dayToCheck = channelToCheck.weeklyProgrammes.get(day);}catch(Exception e){}
		if(dayToCheck != null){
			for(int i =0; dayToCheck != null && i < dayToCheck.daysProgrammes.size(); i++){
				TimeSlot t = dayToCheck.daysProgrammes.get(i);
				if(timeGreaterThanOrEqualTo(timeString, t.startTime) && 
						timeLesserThan(timeString, t.endTime)){
					toReturn = t;
					break;
				}
			}
			Log.e("About to setup the next wakeup time", "ok");
			return toReturn;
		}
		return null;
	}
	
	/**
	 * Scans channel 0 for the next slot whose pid is in the favourites set. It starts after the
	 * current slot today, then checks the next six days, then today again up to the current slot.
	 * currentTime is captured before the lookups below advance myLocalTime.
	 */
	public int timeToNextFavoriteProgram(Context con){
		String fromTime="", toTime="";
		ChannelSchedule cs = PlayersActivity.channelSchedule.get(0);
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(myLocalTime);
		int day = d.get(Calendar.DAY_OF_WEEK);
		Set<String> favPrgs = getFavPrograms(con);
		String currentTime = d.get(Calendar.HOUR_OF_DAY) + ":" + d.get(Calendar.MINUTE);
		day = day - 2; // day 0 corresponds to monday, 6 corresponds to sunday
		if(day < 0) day = 6;
		if(d.get(Calendar.HOUR_OF_DAY) < 6) day--;
		if(day < 0) day=6;
		Log.e("day is", day+"");
		// The eighth entry repeats today. Example: day 5 gives 5,6,0,1,2,3,4,5.
		int[] tryingOrder = new int[7+1];
		String to = "";
		for(int i = 0; i<7;i++){
			
			tryingOrder[i]= day++;
			to += tryingOrder[i]+",";
			if(day > 6) day=0;	
		}
		tryingOrder[7] = tryingOrder[0];
		
		Log.e("tryingOrder is", to + " favPrgs is "+ favPrgs + " cs is" + cs );
		TimeSlot t = getCurrentProgram(con);
		int currentProgramPosition = getCurrentProgramPosition(con);
		TimeSlot nextFavoriteProgram = null;
		int i = 0, j;
		if(cs != null){
			for(; cs.weeklyProgrammes != null && i < 7+1; i++){
				DaySchedule ds = cs.weeklyProgrammes.get(tryingOrder[i]);
				// If no slot covers now, the position is -1 and today's scan starts at slot 0.
				j =  (i==0)? (currentProgramPosition+1):0; // on the current day start after the current slot
				// With a position of -1, the final pass over today scans nothing.
				int max = (i==7)? currentProgramPosition:ds.daysProgrammes.size(); // the last entry is today again, up to the current slot
				for(; ds.daysProgrammes != null && j< max; j++){
					TimeSlot ts = ds.daysProgrammes.get(j);
					// On the first day the slot must also start after currentTime. Favourite ids
					// are stored as strings. ts != t compares references, so the current slot
					// object is skipped.
					if((i != 0 || timeLesserThan(currentTime, ts.startTime)) && favPrgs != null && favPrgs.contains(ts.pid + "") && (ts != t)){
						nextFavoriteProgram = ts;
						break;
					}	
				}
				if(nextFavoriteProgram != null){
					break;
				}
			}
		}
		Log.e("nextFavoriteProgram is", nextFavoriteProgram + "");
		if(nextFavoriteProgram != null){
			toTime = nextFavoriteProgram.startTime;
			fromTime = currentTime;
		}
		// i is the number of days ahead the program was found
		int alarmAfter = -1;
		try{
			String[] fromTimeArr = fromTime.split(":"); 
			String[] toTimeArr = toTime.split(":");
			int hourDifference = Integer.parseInt( toTimeArr[0]) -  Integer.parseInt( fromTimeArr[0]);
			int minDiffernce = Integer.parseInt( toTimeArr[1]) -  Integer.parseInt( fromTimeArr[1]);
			// The hour difference may be negative and is offset by whole days. Example: at 22:30
			// with a slot at 7:00 found at i=1, (86400 − 54000 − 1800)·1000 = 30600000 ms, which
			// is 8.5 hours. Eight days stays within int range.
			alarmAfter =  (i*24*3600 + hourDifference*3600 + minDiffernce*60)*1000;
			Log.e("alarmAfter is", alarmAfter+"");
		}catch(Throwable e){
			//Nothing to worry about here
		}		
		return alarmAfter;
	}
	/**
	 * Same scan and arithmetic as timeToNextFavoriteProgram, but it matches on a single pid. On
	 * the first day it relies only on starting after the current position, with no start-time
	 * check.
	 */
	public int timeToNextBroadcastOfProgram(int pid, Context con){
			String fromTime="", toTime="";
			ChannelSchedule cs = PlayersActivity.channelSchedule.get(0);
			Calendar d = Calendar.getInstance();
			d.setTimeInMillis(myLocalTime);
			int day = d.get(Calendar.DAY_OF_WEEK);
			Set<String> favPrgs = getFavPrograms(con);
			String currentTime = d.get(Calendar.HOUR_OF_DAY) + ":" + d.get(Calendar.MINUTE);
			day = day - 2; // day 0 corresponds to monday, 6 corresponds to sunday
			if(day < 0) day = 6;
			if(d.get(Calendar.HOUR_OF_DAY) < 6) day--;
			if(day < 0) day=6;
			Log.e("day is", day+"");
			int[] tryingOrder = new int[7+1];
			String to = "";
			for(int i = 0; i<7;i++){
				
				tryingOrder[i]= day++;
				to += tryingOrder[i]+",";
				if(day > 6) day=0;	
			}
			tryingOrder[7] = tryingOrder[0];
			to += tryingOrder[7];
			Log.e("tryingOrder is", to + " favPrgs is "+ favPrgs + " cs is" + cs );
			// Called only to advance myLocalTime and lastTimeCheck; the returned slot is ignored.
			getCurrentProgram(con);
			int currentProgramPosition = getCurrentProgramPosition(con);
			Log.e("The currentPosition is", " "+ currentProgramPosition);
			TimeSlot nextTimeSlotOfProgram = null;
			int i = 0, j;
			if(cs != null){
				for(; cs.weeklyProgrammes != null && i < 7+1; i++){
					DaySchedule ds = cs.weeklyProgrammes.get(tryingOrder[i]);
					j =  (i==0)? (currentProgramPosition+1):0;  // on the current day start after the current slot
					int max = (i==7)? currentProgramPosition:ds.daysProgrammes.size(); // the last entry is today again, up to the current slot
					Log.e("Checking on day "+tryingOrder[i], " starting with " + j + " postion, ending at " + max );
					for(; ds.daysProgrammes != null && j< max; j++){
						TimeSlot ts = ds.daysProgrammes.get(j);
						if(ts.pid == pid){
							nextTimeSlotOfProgram = ts;
							Log.e("found, it is", " " + nextTimeSlotOfProgram);
							break;
						}	
					}
					if(nextTimeSlotOfProgram != null){
						break;
					}
				}
			}
			Log.e("nextTimeSlotOfProgram is", nextTimeSlotOfProgram + "");
			if(nextTimeSlotOfProgram != null){
				toTime = nextTimeSlotOfProgram.startTime;
				fromTime = currentTime;
			}
			// i is the number of days ahead the program was found
			int alarmAfter = -1;
			try{
				String[] fromTimeArr = fromTime.split(":"); 
				String[] toTimeArr = toTime.split(":");
				int hourDifference = Integer.parseInt( toTimeArr[0]) -  Integer.parseInt( fromTimeArr[0]);
				int minDiffernce = Integer.parseInt( toTimeArr[1]) -  Integer.parseInt( fromTimeArr[1]);
				alarmAfter =  (i*24*3600 + hourDifference*3600 + minDiffernce*60)*1000;
				Log.e("alarmAfter is", alarmAfter+"");
			}catch(Throwable e){
				//Nothing to worry about here
			}		
			return alarmAfter;
		}
	/**
	 * Returns the index of the slot covering now on today's broadcast day, or -1, using the same
	 * day mapping as getCurrentProgram. Exceptions from a null channel or an out-of-range day are
	 * not caught here. lastTimeCheck is reset only after the scan, so the elapsed time is counted
	 * once.
	 */
	public int getCurrentProgramPosition(int cid, Context con) {
		Calendar d = Calendar.getInstance();
		long now = System.currentTimeMillis();
		long elapsedTime = now - lastTimeCheck;
		Log.e("The elapsed time is", elapsedTime + "");
		myLocalTime += elapsedTime;
		Log.e("d obj before setting  is", d + "");
		d.setTimeInMillis(myLocalTime);
		Log.e("d obj  is", d + "");
		int hour = d.get(Calendar.HOUR_OF_DAY);
		int min = d.get(Calendar.MINUTE);
		int day = d.get(Calendar.DAY_OF_WEEK);
		day = day - 2; // day 0 corresponds to monday, 6 corresponds to sunday
		if(day < 0) day = 6;
		if(hour < 6) day--;
		if(day < 0) day=6;
		Log.e("the day is  ", day + "");
		String timeString = hour + ":"+ min;
		int toReturn = -1;
		ChannelSchedule channelToCheck = PlayersActivity.channelSchedule.get(cid);
		DaySchedule dayToCheck = channelToCheck.weeklyProgrammes.get(day);
		for(int i =0; dayToCheck != null && i < dayToCheck.daysProgrammes.size(); i++){
			TimeSlot t = dayToCheck.daysProgrammes.get(i);
			if(timeGreaterThanOrEqualTo(timeString, t.startTime) && 
					timeLesserThan(timeString, t.endTime)){
				toReturn = i;
				break;
			}
		}
		lastTimeCheck = now;
		
		return toReturn;	
	}
	/**
	 * If the preference holds a plain string, getStringSet throws ClassCastException and the value
	 * is split on commas instead. Returns null when nothing is stored.
	 */
	public Set<String> getFavPrograms(Context context)
    {
		

		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> favPrograms = null;
		try{
			favPrograms = mPref.getStringSet(context.getString(R.string.pref_favorite_programs), null);
		}catch(Throwable e){
			String commaSeparated = mPref.getString(context.getString(R.string.pref_favorite_programs), null);
			// the favorites may be stored as a comma separated string, so we parse it
			if(commaSeparated != null){
				String[] pids = commaSeparated.split(",");
				favPrograms = new HashSet<String> ();
				for(String s : pids){
					favPrograms.add(s);
				}
			}
	     }
		return favPrograms;
    }
	/**
	 * Replaces both shared lists with the database contents. Used whenever the network schedule
	 * cannot be parsed.
	 */
	public void scheduleFromDataBase(Context context){
		
		DatabaseHandler dh = new DatabaseHandler(context);
		PlayersActivity.programsList =(ArrayList<Program>) dh.getAllPrograms();
		PlayersActivity.channelSchedule = (ArrayList<ChannelSchedule>) dh.getChannelSchedule();
	}
	/**
	 * Clears the database before re-adding, so it mirrors the in-memory lists exactly.
	 */
	public void saveScheduleToDataBase(Context context){
		
		DatabaseHandler dh = new DatabaseHandler(context);
		dh.deleteAll();
		for(int i = 0; PlayersActivity.programsList != null && i < PlayersActivity.programsList.size(); i++){
			dh.addContact(PlayersActivity.programsList.get(i));
		}
		dh.addChannelSchedule(PlayersActivity.channelSchedule);
		
	}
	
	/**
	 * Both shared lists are reset to empty before parsing. Programmes are parsed first so that
	 * nameOfProgramWithId can attach each slot's DayAndTime to its programme's airTimes. The
	 * database is written only after a full successful parse. On any failure, the partly built
	 * lists are replaced from the database.
	 */
	public void processMessageNew(String url, Context context ) {
		PlayersActivity.channelSchedule = new ArrayList<ChannelSchedule>();
		// creating new JSON Parser
		JSONObject json = JSONParser.getJSONFromUrl(url);

		PlayersActivity.channelSchedule = new ArrayList<ChannelSchedule>();
		PlayersActivity.programsList = new ArrayList<Program>();
		getFavPrograms(context);
		if(JSONParser.errorOccured || json == null){
			scheduleFromDataBase(context);
			return;
		}
		try {
			// Getting schedule json node
			JSONObject schedule = json.getJSONObject(TAG_SCHEDULE);

			// We process the programme nodes into Program Objects
			// we save all programs to programme list.
			JSONArray programme = schedule.getJSONArray(TAG_PROGRAMME);

			// looping through all programmes
			for (int i = 0; i < programme.length(); i++) {
				Program p = new Program();
				JSONObject pj = programme.getJSONObject(i);
				// Storing each json item in variable
				p.pid = (int) pj.getLong(TAG_PROGRAMME_ID);
				p.cid = (int)pj.getLong(TAG_CHANNEL_ID);
				// Html.fromHtml turns markup and entities in the feed into plain text.
				p.name = Html.fromHtml(pj.getString(TAG_PROGRAMME_NAME)).toString();
				p.description = Html.fromHtml(pj.getString(TAG_PROGRAMME_INFO)).toString();
				JSONArray hj = pj.getJSONArray(TAG_PROGRAMME_HOST);			
				p.host = new ArrayList<String>();
				for(int j = 0; j < hj.length(); j++){
					p.host.add(Html.fromHtml(hj.getString(j)).toString());
				}
				p.image = pj.getString(TAG_PROGRAMME_ICON);
				PlayersActivity.programsList.add(p);
			}
			
			
			// now we process the channel nodes into DaySchedule, then ChannelSchedule objects
			// the Programme objects are modified with DayAndTime objects inside them
			JSONArray ch = schedule.getJSONArray(TAG_CHANNEL);

			// looping through all channels
			for (int i = 0; i < ch.length(); i++) {
				ChannelSchedule cs = new ChannelSchedule();
				JSONObject cj = ch.getJSONObject(i);
				// Storing each json item in variable
				cs.cid = (int)cj.getLong(TAG_CHANNEL_ID);
				cs.weeklyProgrammes  = new ArrayList<DaySchedule>();
				JSONArray dj = cj.getJSONArray(TAG_DAY);
				for(int j = 0; j < dj.length(); j++){
					DaySchedule ds = new DaySchedule();
					JSONObject djo = dj.getJSONObject(j);
					ds.dayOfWeek = (int)djo.getLong(TAG_DAY_OF_WEEK);
					ds.daysProgrammes  = new ArrayList<TimeSlot>();
					JSONArray tj = djo.getJSONArray(TAG_SLOT);
					for(int k = 0; k < tj.length(); k++){
						JSONObject tjo = tj.getJSONObject(k);
						TimeSlot t = new TimeSlot();
						t.pid = (int) tjo.getLong(TAG_PROGRAMME_ID);
						t.startTime = tjo.getString(TAG_START_TIME);
						t.endTime = tjo.getString(TAG_END_TIME);
						DayAndTime dt = new DayAndTime();
						dt.day = ds.dayOfWeek;
						dt.startTime = t.startTime;
						dt.endTime  = t.endTime;
						// Returns null for a slot whose pid matches no parsed programme. The
						// resulting NullPointerException lands in the catch below, which reloads
						// from the database.
						Program p = nameOfProgramWithId(t.pid);
						if(p.airTimes == null){
							p.airTimes = new ArrayList<DayAndTime>();
						}
						p.airTimes.add(dt);
						// add it to time slots list
						ds.daysProgrammes.add(t);
					}
					cs.weeklyProgrammes.add(ds);
				}
				PlayersActivity.channelSchedule.add(cs);
			}
			saveScheduleToDataBase(context);
		} catch (Throwable t) {
			// Flattens the stack trace into one string for the error log.
			String stacktrace = " ";
			StackTraceElement[] f = t.getStackTrace();
			for(int i =0;i < f.length; i++){
                stacktrace = stacktrace + f[i] + "\n";
			}
			Log.e("The trace is", " " + stacktrace );
			scheduleFromDataBase(context);
		}
	}
	
	/**
	 * Linear search of the shared programme list. Returns the first programme with this pid, or
	 * null.
	 */
	public static Program nameOfProgramWithId(int id){
        for(int i = 0;PlayersActivity.programsList!= null && i < PlayersActivity.programsList.size();i++){
        	Program p = PlayersActivity.programsList.get(i);
        	if(p.pid == id){
        		return p;
        	}
        }
        return null; 
    }
	
    /**
     * Same search as nameOfProgramWithId, reduced to whether any programme has this pid.
     */
    public static boolean isValidPid(int id){
        for(int i = 0; PlayersActivity.programsList != null && i < PlayersActivity.programsList.size();i++){
        	Program p = PlayersActivity.programsList.get(i);
        	if(p.pid == id){
        		return true;
        	}
        }
        return false; 
    }
	
}
