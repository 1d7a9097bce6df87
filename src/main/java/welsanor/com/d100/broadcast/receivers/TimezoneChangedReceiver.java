/*
 * Handles the system time-zone-changed broadcast: it stores the new zone ID under the key
 * D100Application.checkTimezoneChange compares against, then starts a channel resync, so the next
 * launch sees no change and does not sync a second time.
 */
package welsanor.com.d100.broadcast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import local.LocalDb;

import remote.RemoteApi;

import sync.ChannelSync;

import java.util.TimeZone;

import util.PrefsHelper;

public class TimezoneChangedReceiver extends BroadcastReceiver {
    public static final String TAG = TimezoneChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored.
        if (intent != null && intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            // set current timezone
            PrefsHelper.getInstance(context).putString("welsanor.com.d100.timezone.changed.receiver.timezone", TimeZone.getDefault().getID());

            // resync channels and programs by invoking sync() in ChannelSync
            ChannelSync.create(RemoteApi.getInstance(context), LocalDb.getInstance(context)).sync();

            Log.d(TAG, "timezone changed");
        }
    }

}
