/*
 * Reacts to connectivity broadcasts. When the network in the intent is connected or connecting, it
 * reloads both views of the players screen and resets its retry count. Then, if the reset-alarm
 * preference is on (default true) and the service is not running, it clears the last schedule id
 * and runs AlarmReceiver directly. The static isConnected holds the latest result, and a missing
 * network extra counts as disconnected.
 */
package hk.d100;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class ConnectivityChangeNotificationsReceiver extends BroadcastReceiver {

	public static boolean wasConnected = false, isConnected = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 NetworkInfo currentNetworkInfo = (NetworkInfo)
		           intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		  isConnected =   currentNetworkInfo != null
				&& currentNetworkInfo.isConnectedOrConnecting();
		   
		    if (isConnected) {
		    	if (PlayersActivity.instance != null) {
		    		PlayersActivity.instance.reloadAllViews(true, 0);
		    		PlayersActivity.instance.reloadAllViews(true, 1);
		    		PlayersActivity.instance.retryCount = 0;
		    	}
		    	SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		    	boolean reloadAlarm = mPref.getBoolean(context.getString(R.string.pref_reset_alarm), true);
				if (reloadAlarm && D100Service.instance == null) {
					SharedPreferences.Editor e = mPref.edit();
					e.putString(context.getString(R.string.pref_last_schedule_id), "");
					e.commit();
					AlarmReceiver.alarmReceiverIsRunning = false;
					AlarmReceiver ar = new AlarmReceiver();
					ar.onReceive(context);
				}	
		    }
		
	}

}
