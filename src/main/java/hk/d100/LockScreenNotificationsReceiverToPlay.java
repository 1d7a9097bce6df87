/*
 * Starts D100Service when a media-button broadcast carries the headset hook, play, pause or
 * play/pause key. Every other key, and every other action, is ignored, so a pause press also
 * starts the service.
 */
package hk.d100;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class LockScreenNotificationsReceiverToPlay extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("I am in BR to Play", "ok");
		if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)){
			Log.e("I received a broadcast, ", " action is " + intent.getAction());
			// The pressed key comes from the KeyEvent stored under EXTRA_KEY_EVENT in the
			// media-button intent.
			KeyEvent event = (KeyEvent)(intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)); 
			int keyPress = event.getKeyCode();
			Log.e("D100ServiceAddButtons","I received a broadcast, keyPress is "+keyPress);
			if(keyPress == KeyEvent.KEYCODE_HEADSETHOOK || keyPress == KeyEvent.KEYCODE_MEDIA_PLAY || keyPress == KeyEvent.KEYCODE_MEDIA_PAUSE || keyPress == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){
				context.startService(new Intent(context, D100Service.class));
			}
		}
	}

}
