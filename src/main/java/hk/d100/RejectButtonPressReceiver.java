/*
 * A broadcast receiver that throws UnsupportedOperationException for each broadcast it receives;
 * its constructor takes no arguments and does nothing.
 */
package hk.d100;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RejectButtonPressReceiver extends BroadcastReceiver {
	public RejectButtonPressReceiver(){
		
	}
    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
