/*
 * Handles media button broadcasts by driving the running D100Service. Play, pause and headset keys
 * stop it, while next and previous skip thirty seconds forward or back only when the archive
 * channel is playing.
 */
package hk.d100;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class LockScreenNotificationsReceiver extends BroadcastReceiver {

	public LockScreenNotificationsReceiver(){
	super();
	}

    @Override
    public void onReceive(Context context, Intent intent) {
    	
      Log.e("D100ServiceAddButtons", "I am in BR of LockScreenNotificationsReceiver action is "+intent.getAction() );  
      if(!intent.getAction().equals("android.intent.action.MEDIA_BUTTON")) return;
      
        {  
        	Log.e("D100ServiceAddButtons", "I received a broadcast, action is "+intent.getAction());  
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);           
            int keyPress = event.getKeyCode();
            Log.e("D100ServiceAddButtons", "I received a broadcast, keyPress is "+keyPress);  
            // Only key-down events act, so a press and its release do not trigger the action
            // twice.
            if(event.getAction() != KeyEvent.ACTION_DOWN) return;

            if(keyPress == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyPress == KeyEvent.KEYCODE_MEDIA_PLAY || keyPress == KeyEvent.KEYCODE_HEADSETHOOK || keyPress == KeyEvent.KEYCODE_MEDIA_PAUSE)
            {
        	   // The program name is cleared before the service stops itself; with no running
        	   // service the key does nothing.
        	   if(D100Service.instance != null)
         	  {
                       D100Service.instance.setProgramName(null);
         		  D100Service.instance.stopSelf();
         	  }
            }
            else if(keyPress == KeyEvent.KEYCODE_MEDIA_NEXT)
 	          {
            	// Seeking applies only to the archive channel; on other channels next and previous
            	// are ignored.
            	if(D100Service.instance != null && D100Service.instance.currentChannelBeingPlayed == D100Application.CHANNEL_ARCHIVE_POSITION) D100Service.instance.goForwardThirtySeconds();
 	          }
 	          else if (keyPress == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
 	          {
 	        	 if(D100Service.instance != null && D100Service.instance.currentChannelBeingPlayed == D100Application.CHANNEL_ARCHIVE_POSITION) D100Service.instance.goBackThirtySeconds();
 	          } 	          
        }
    }
}
