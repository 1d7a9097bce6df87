/*
 * Caches the paid-service account in static fields that other code reads to decide whether channel
 * two and archives may be used. getUserNamePassword first clears the profile and permission fields
 * through resetAll, then reloads each field from the default shared preferences. The three
 * permission flags are true only when the stored flag is set and PlayersActivity.isWithinDate
 * accepts accessValidTill, so a date it rejects turns all three off.
 */
package hk.d100;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * these are the variable users rely on to tell them whether they can listen to an archive
 *
 */
public class ReadCredentials {
	public static String login_last_access_time;
	public static String username;
	public static String password;
	public static String name;
	public static String email;
	public static boolean isChannelTwoPlayAllowed;
	public static boolean isArchiveListenAllowed;
	public static boolean isArchiveDownloadAllowed;
	public static String accessValidTill;
	public static boolean doLoginAutomatically;
	public static String membership;

	/**
	 * Clears only the profile and permission fields; username, password, membership, login time
	 * and auto-login keep their last values.
	 */
	public static void resetAll(){
		name="";
		email="";
		isChannelTwoPlayAllowed=false;
		isArchiveListenAllowed=false;
		isArchiveDownloadAllowed=false;
		accessValidTill="";
	}
	
	
	/**
	 * Reads the stored paid-service credentials from the shared preferences.
	 * <pre>
	 * username shared_preferences
		password shared_preferences
		name shared_preferences
		email shared_preferences
		isChannelTwoPlayAllowed user type in preferences
		isArchiveListenAllowed 
		isArchiveDownloadAllowed 
		accessValidTill 
	 * </pre>
	 */
	public static void getUserNamePassword(Context con){
		resetAll();
		// With no context given, PlayersActivity.instance is tried first, then
		// D100Service.instance; if both are null the method returns with only the reset applied.
		if(con==null){
			con=PlayersActivity.instance;
			if(con==null)con=D100Service.instance; //PlayersActivity.instance can be null if the activity has been destroyed
			if(con==null)return;
		}
		
		final SharedPreferences mPref=PreferenceManager.getDefaultSharedPreferences(con);
		if(mPref!=null)try{
			// A missing last-access time defaults to the current offline local time from
			// PlayersActivity.
			login_last_access_time=mPref.getString(PlayersActivity.instance.getString(R.string.pref_paid_service_login_last_access_time), ""+PlayersActivity.getCurrentLocalTimeOffline());
			username=mPref.getString(PlayersActivity.instance.getString(R.string.pref_paid_service_username), "");
			password=mPref.getString(PlayersActivity.instance.getString(R.string.pref_paid_service_password), "");
			name=mPref.getString(PlayersActivity.instance.getString(R.string.pref_paid_service_name), "");
			email=mPref.getString(PlayersActivity.instance.getString(R.string.pref_paid_service_email), "");
			membership=mPref.getString(PlayersActivity.instance.getString(R.string.pref_paid_service_membership_type), "");
			accessValidTill=mPref.getString(PlayersActivity.instance.getString(R.string.pref_paid_service_access_valid_till), "");
			doLoginAutomatically=mPref.getBoolean(PlayersActivity.instance.getString(R.string.pref_paid_service_do_autologin), false);
			
			
			Log.e("ReadingCredentials"," mPref.getBoolean(PlayersActivity.instance.getString(R.string.pref_paid_service_is_channel_two_allowed),false) is "+mPref.getBoolean(PlayersActivity.instance.getString(R.string.pref_paid_service_is_channel_two_allowed),false)+" PlayersActivity.isWithinDate(accessValidTill) "+PlayersActivity.isWithinDate(accessValidTill));
			// Each permission combines the stored flag with the date check: a stored true with an
			// accessValidTill that isWithinDate rejects yields false.
			isChannelTwoPlayAllowed=
					mPref.getBoolean(PlayersActivity.instance.getString(R.string.pref_paid_service_is_channel_two_allowed),false)
						&&PlayersActivity.isWithinDate(accessValidTill);
			isArchiveListenAllowed=
					mPref.getBoolean(PlayersActivity.instance.getString(R.string.pref_paid_service_is_archive_listen_allowed),false)
					&&PlayersActivity.isWithinDate(accessValidTill);
			isArchiveDownloadAllowed=
						mPref.getBoolean(PlayersActivity.instance.getString(R.string.pref_paid_service_is_archive_download_allowed),false)
							&&PlayersActivity.isWithinDate(accessValidTill);
		}catch(Throwable t){
			Log.e("ReadingCredentials","exception occured ",t);
		}
	}
}
