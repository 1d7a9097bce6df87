/*
 * Handles the broadcast sent when a download notification is tapped. If the main activity instance
 * exists, it brings the activity to the front when it is not visible, returns it to the main
 * screen and, when the channelOneFragment exists, sets Downloads.showingList to 1 before calling
 * showDownloads on it.
 */
package hk.d100;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadNotificationOnClick extends BroadcastReceiver {

	@Override
	public void onReceive(Context c, Intent i) {
		
		Log.e("DownloadsNotificationOnClick","in broadcast PlayersActivity.instance is "+ PlayersActivity.instance);
		
		if(PlayersActivity.instance != null){
			
			if(PlayersActivity.instance.isVisible == false){
				
				Intent intent = new Intent(c, PlayersActivity.class);

				intent.setFlags(
		    	Intent.FLAG_ACTIVITY_NEW_TASK
		        		| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
		                |Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
		               );
		    	
		    	Log.e("DownloadsNotificationOnClick","started intent");
				
				PlayersActivity.instance.startActivity(intent);

			}
			
			PlayersActivity.instance.comeBackToMain();
			
			if(PlayersActivity.instance.channelOneFragment != null){
				Downloads.showingList = 1;
				PlayersActivity.instance.channelOneFragment.showDownloads();
			}
			
		}
		
	}

}
