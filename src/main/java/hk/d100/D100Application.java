/*
 * Holds app-wide settings as static fields and adjusts them when the process starts. A
 * debug-signed package keeps debug mode with a five-minute SIP registration timer; any other
 * signing gets three hours. onCreate also writes preference values and, on a first launch, runs
 * one-time upgrade steps. It then triggers the alarm receiver once and listens for connectivity
 * changes. The static getters pick an archive host from the stored region or fall back to
 * SERVER_TO_USE.
 */
package hk.d100;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class D100Application extends Application {
	
	/**
	 * Starts true so that onCreate runs the signing check. It stays true only when a signing
	 * certificate matches DEBUG_DN.
	 */
	public static boolean DEBUG_MODE = true;
	public static final boolean INTERNAL_DEBUG_MODE = false;
	public static final boolean DO_SHOW_IMAGE_IN_SHARE = false;
	public static final int[] SMS_WAIT_TIMES = new int[] {0, 1, 3, 5, 5, 5, 5, 5, 5, 5, 5};
	public static final long MIN_VERSION_FOR_ANDROID_PLAYER = 14L;
	public static final boolean DO_SHOW_DOWNLOADS_ON_START_DOWNLOAD = false;
	protected static final long DOWNLOAD_MANAGER_QUERY_TIMING = 2500L;

	/**
	 * 30 days in milliseconds, 30 × 24 × 3600 × 1000 = 2,592,000,000. This is above the int range,
	 * hence the long arithmetic.
	 */
	public static final long REMOVE_RESOURCES_TIMEOUT = 30L * 24L * 3600L * 1000L;
	public static final long MAX_INTERVAL_BETWEEN_CHECKS = 7L * 24L * 3600L * 1000L;

	public static final boolean DO_SUPPORT_RESUME_DOWNLOAD = false;

	public static final String GRAVATAR_GET_ICON_LINK = "http://www.gravatar.com/avatar/%s?&d=404";

	public final static int TOTAL_NUMBER_OF_CHANNELS = 5;
	public final static int  CHANNEL_ONE_POSITION = 0;
	public final static int CHANNEL_TWO_POSITION = 1;
	public final static int CHANNEL_THREE_POSITION = 2;
	public final static int CHANNEL_FOUR_POSITION = 3;
	public final static int CHANNEL_ARCHIVE_POSITION = 4;
	
	public static boolean DO_CHECK_SPEED_FOR_VIDEO_CALLS = false;
	/**
	 * 300,000 ms until onCreate overwrites it: five minutes again for debug builds, three hours
	 * (10,800,000 ms) otherwise.
	 */
	public static long KEEP_SIP_REGISTERATION_LIMIT_TIMER_MS = 5 * 60 * 1000;
	public static final boolean DO_STOP_DOWNLOADS_ON_EXIT = false;
	public static final int SEEK_TO_MS = 30 * 1000;
	
	public static final boolean DO_SHOW_LAYOUT_TYPE_TEXT = false;
	public static final boolean DO_FORCE_INTERNATIONAL = false;
	public static final boolean DO_FORCE_LOCAL = false;
	public static final boolean DO_FORGET_EVERYTHING_ON_SIGNOUT = true;

	/**
	 * Null until onCreate assigns it, so before then the getters return null for requests that are
	 * not new.
	 */
	public static String SERVER_TO_USE;
	public static final String HK_LOCATION_ARCHIVE_SERVER = "http://www.broadcast-host.example/";
	public static final String OTHER_LOCATION_ARCHIVE_SERVER = "http://usa2.broadcast-host.example/";
	public static final boolean DO_SEARCH_PROGRAM_ID = false;
	public static final boolean DO_SHOW_ACCESS_EXPIRY_WHEN_NO_MEMBERSHIP_EXPIRY = true;
	public static final boolean DO_DISABLE_TV_FOR_EYE_2828 = true;
	
	public static final int MAX_NO_MSG_TILL_BLOCK = 10;
	
	SharedPreferences mPref;
	
	/**
	 * Takes the context from whichever of the activity or service instance exists. With neither,
	 * or with no stored region, the region defaults to 3, so only a stored region of exactly 1
	 * gives the HK host.
	 */
	public static String getServerToUseFivePointZero(boolean isNewStuff) {
		if (isNewStuff) {
			Context context = PlayersActivity.instance == null ? D100Service.instance : PlayersActivity.instance;
			SharedPreferences mPref = null;
			if (context != null)
				mPref = PreferenceManager.getDefaultSharedPreferences(context);
			
			int region = mPref == null ? 3 : mPref.getInt("region", 3);
			
			boolean isHk = region == 1;
			return isHk ? HK_LOCATION_ARCHIVE_SERVER : OTHER_LOCATION_ARCHIVE_SERVER;
		} else 
			return SERVER_TO_USE;
	}
	
	/**
	 * Same choice as above without reading preferences: new requests always get the HK host.
	 */
	public static String getServerToUseFivePointZeroForceLocal(boolean isNewStuff) {
		return isNewStuff ? HK_LOCATION_ARCHIVE_SERVER : SERVER_TO_USE;
	}
	
	public static String getServerToUseFivePointZeroForceInternational(boolean isNewStuff) {
		return isNewStuff ? OTHER_LOCATION_ARCHIVE_SERVER : SERVER_TO_USE;
	}

    /**
     * Example: API level 10 gives 10 < 14, so it is too old; level 14 and above pass.
     */
    public static boolean isTooOld() {
    	return Build.VERSION.SDK_INT < MIN_VERSION_FOR_ANDROID_PLAYER;
    }
    
    public void onLowMemory() {
		super.onLowMemory();
	}
    
	
	public void onCreate() {
		super.onCreate();
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPref.edit();

		// Set on every start, whatever the field's declared default, so guest login is forbidden
		// once onCreate has run.
		FORBID_GUEST_LOGIN = true;

		// Checked only while the flag is still true, so a package that is not debug-signed turns
		// debug mode off.
		if (DEBUG_MODE ) DEBUG_MODE = isDebuggable(this);
		if (DEBUG_MODE) {
			SERVER_TO_USE = "http://live.broadcast-host.example/";
			KEEP_SIP_REGISTERATION_LIMIT_TIMER_MS = 5 * 60 * 1000L;
			editor.putString(this.getString(R.string.pref_domain_key), "sip.broadcast-host.example");
			DO_CHECK_SPEED_FOR_VIDEO_CALLS = false;
		} else {
			KEEP_SIP_REGISTERATION_LIMIT_TIMER_MS = 3 * 60 * 60 * 1000L;
			
			SERVER_TO_USE = "http://live.broadcast-host.example/";
			editor.putString(this.getString(R.string.pref_domain_key), "sip.broadcast-host.example");
			
			// Read before the flag is cleared further down. On a first launch, the stored username
			// and password are overwritten with empty strings.
			boolean d100FiveFirstLaunch = mPref.getBoolean(this.getString(R.string.pref_version_five_first_launch), true);
			if (d100FiveFirstLaunch) {
				editor.putString(this.getString(R.string.pref_username_key), "");
				editor.putString(this.getString(R.string.pref_passwd_key), "");
			}
			
			DO_CHECK_SPEED_FOR_VIDEO_CALLS = false;
		}
		PlayersActivity.scheduleOrganiserIsRunning = false;
		editor.putBoolean(this.getString(R.string.pref_reset_alarm), false);
		editor.commit();
		
		// Still sees the value from before this launch, because the false written on the next line
		// stays in the editor until the second commit.
		boolean newVersionFourFirstLaunch = mPref.getBoolean(this.getString(R.string.pref_version_five_first_launch), true);
		editor.putBoolean(getString(R.string.pref_version_five_first_launch), false);
		if (newVersionFourFirstLaunch) {

			DatabaseHandler db = new DatabaseHandler(this);
			db.modifyTableVersionFour();
			db.onCreate();
			
			editor.remove(this.getString(R.string.pref_channel));
			editor.remove(this.getString(R.string.pref_last_schedule_id));
			editor.remove(this.getString(R.string.pref_old_offset));
		}
		editor.putBoolean(this.getString(R.string.pref_first_launch_4_2), false);
		editor.commit();

		// Calls the receiver directly instead of waiting for a broadcast, so its work runs once on
		// every process start.
		AlarmReceiver aR = new AlarmReceiver();
		aR.onReceive(this);
		registerReceiver(new ConnectivityChangeNotificationsReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/**
	 * Cancels three fixed notification IDs; on Android, cancelling an ID that is not showing has
	 * no effect.
	 */
	void cancelAllUnrequiredNotifications(NotificationManager notMgr) {
		notMgr.cancel(0);
		notMgr.cancel(NotificationData.NOTFICATION_ID);
		notMgr.cancel(17622);
	}
	
	/**
	 * Returns true at the first signing certificate whose subject equals DEBUG_DN. Null
	 * signatures, an unknown package or an unparsable certificate give false.
	 */
	private boolean isDebuggable(Context ctx) {
	    try {
	        PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
	        Signature signatures[] = pinfo.signatures;
	        if (signatures == null) return false;

	        CertificateFactory cf = CertificateFactory.getInstance("X.509");

	        for (int i = 0; i < signatures.length; i++) {
	            ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
	            X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
	            boolean b = cert.getSubjectX500Principal().equals(DEBUG_DN);
	            if (b) 
	            	return true;
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	    	return false;
	    } catch (CertificateException e) {
	    	return false;
	    }
		return false;
	}
	
	/**
	 * Subject of the certificate that the Android SDK generates for debug signing.
	 */
	private static final X500Principal	DEBUG_DN	= new X500Principal(
			"CN=Android Debug,O=Android,C=US");

    /**
     * Declared false, but onCreate sets it true on every start.
     */
    public static boolean FORBID_GUEST_LOGIN = false;
    
}
