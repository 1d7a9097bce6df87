/*
 * Opened from a notification: it saves the requested channel, restarts playback and returns to the
 * launcher. The intent's channel extra is 1-based and defaults to 1, while the saved preference is
 * 0-based. The activity finishes itself at once, so it never stays on screen.
 */
package hk.d100;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

public class NotificationInformation extends Activity {
	public int channelToBePlayed;
	void setIsPlaying(int channelNo){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(this.getString(R.string.pref_channel), channelNo);
		editor.commit();
		
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.noti_receive);
		Log.e("SleeperThreadNotificationInformation","setting channelToBePlayed  to "+ channelToBePlayed );
		channelToBePlayed = getIntent().getIntExtra(this.getString(R.string.pref_channel), 1);
		Log.e("SleeperThreadNotificationInformation","setting channelToBePlayed  to "+ channelToBePlayed);
		// Example: an extra of 2 saves 1 and stops the service unless it is already on channel 1.
		// An extra of 0 or less leaves the preference and the running service alone, but the
		// service is still started.
		if(channelToBePlayed > 0){
			if (D100Service.instance != null
					&& D100Service.instance.currentChannelBeingPlayed != channelToBePlayed - 1) {
				D100Service.instance.stopSelf();
			}
			setIsPlaying(channelToBePlayed - 1);
		}
		startService(new Intent(this, D100Service.class));
		Intent launcherIntent = new Intent(this, Launcher.class);
		// CLEAR_TOP removes the activities above an existing launcher in the task, so the user
		// goes back to it instead of a new copy.
		launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(launcherIntent);
		finish();
		
			
	}
}
