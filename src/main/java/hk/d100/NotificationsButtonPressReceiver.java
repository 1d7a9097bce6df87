/*
 * Toggles playback when a notification button is pressed. It stops D100Service if an instance
 * exists and starts it otherwise. It then saves the new "isPlaying" flag and updates the
 * play/pause buttons on the channel fragments. The stored channel preference defaults to 0.
 */
package hk.d100;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationsButtonPressReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("I am in NotificationsButtonPressReceiver BR", "ok");
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		int channelNo = mPref.getInt(
				context.getString(R.string.pref_channel), 0);
		if (D100Service.instance != null) {
			D100Service.instance.stopSelf();
			setIsPlaying(false, context, channelNo);
		} else {
			Intent intentLocal = new Intent(context, D100Service.class);
			context.startService(intentLocal);
			setIsPlaying(true, context, channelNo);
		}
	}

	/**
	 * The flag is committed before the UI update, so a failure while touching the fragments, which
	 * is caught and ignored, still leaves the preference correct.
	 */
	private void setIsPlaying(boolean isPlaying, Context context, int channelNo) {
		Log.e("setIsPlaying() is being set", "" + isPlaying);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isPlaying", isPlaying);
		editor.commit();

		try {
			// On start, only the fragment for the stored channel, 0 for channel one and 1 for
			// channel two, gets state 3. On stop, both fragments are reset to state 0.
			if (isPlaying) {
				 if(channelNo == 0 && PlayersActivity.instance != null && PlayersActivity.instance.channelOneFragment != null){
			    	 PlayersActivity.instance.channelOneFragment.setPlayPauseButton(3);
			     }
			     if(channelNo == 1 && PlayersActivity.instance != null && PlayersActivity.instance.channelTwoFragment != null){
			    	 PlayersActivity.instance.channelTwoFragment.setPlayPauseButton(3);
			     }
			} else {
			
				if (PlayersActivity.instance != null && PlayersActivity.instance.channelOneFragment != null) {
					PlayersActivity.instance.channelOneFragment.setPlayPauseButton(0);
				}
				if (PlayersActivity.instance != null && PlayersActivity.instance.channelTwoFragment != null) {
					PlayersActivity.instance.channelTwoFragment.setPlayPauseButton(0);
				}
			}
		} catch (Throwable t) {

		}

	}
}
