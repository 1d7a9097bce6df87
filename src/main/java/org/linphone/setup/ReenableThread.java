/*
 * Counts down the wait for the current number of sent messages, then posts the login and
 * registration fragments' renableButton runnables to the main thread. getInstance reuses one
 * static instance, loads the start time saved for that count (recording one if none exists) and
 * stores the remaining seconds in wt. run decrements wt once per second and posts each fragment's
 * recheckTime.
 */
package org.linphone.setup;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import hk.d100.D100Application;
import hk.d100.D100Archive;
import hk.d100.PlayersActivity;
import hk.d100.R;

public class ReenableThread extends Thread {
	private static ReenableThread instance = null;
	public boolean isRunning = false;
	private boolean stopRunning = false;
	SharedPreferences mPref = null;

	private ReenableThread() {
		instance = this;
		
		isRunning = false;
		stopRunning = false;
	}
	
	public static boolean isInstantiatedAndRunning(){
		return instance != null && instance.isRunning;
	}
	
	/**
	 * Clears the static slot only if it still points at this thread, so a newer instance is kept.
	 */
	public void stopRunning(){
		 this.stopRunning = true;
		 isRunning = false;
		 if (instance == this){
			 instance = null;
		 }
	}
	
	int msgs;
	long currentTime;
	long timeStartedAt, timeElapsed, wt;
	
	
	void recordStartTime(){
		if (SetupActivity.instance() == null){
			return;
		}
		
		currentTime = getCurrentTime();
		
		if (PlayersActivity.instance != null){
			// Uses PlayersActivity's offline local time when that activity exists, so stored and
			// compared times come from one clock.
			currentTime = PlayersActivity.getCurrentLocalTimeOffline();
		}
		
		timeStartedAt = currentTime;
		
		SharedPreferences.Editor e = mPref.edit();
			// The key is the resource string followed by msgs, so each message count keeps its own
			// start time: counts 2 and 3 are stored under separate keys.
			e.putLong(D100Archive.getStringFromPlayers(R.string.pref_sent_time_of_message_number) + msgs, currentTime);
		e.commit();
	}
	
	long getCurrentTime(){
		currentTime = System.currentTimeMillis();
		
		if (PlayersActivity.instance != null){
			currentTime = PlayersActivity.getCurrentLocalTimeOffline();
		}
		
		return currentTime;
	}
	
	
	long getStartTimeOfMsgSentNumber(){
		long returnable = -1;
		
		if (mPref != null){
			returnable = mPref.getLong(D100Archive.getStringFromPlayers(R.string.pref_sent_time_of_message_number) + msgs, -1);
		}
		
		// A stored time above zero means the wait for this count already began. The current time
		// is refreshed so the elapsed time can be measured against it.
		if ( returnable > 0 ){
			 currentTime = getCurrentTime();
		} else {
			// recordStartTime returns early when SetupActivity is absent, which leaves
			// timeStartedAt unchanged.
			recordStartTime();
			returnable = timeStartedAt;
		}
		
		return returnable;
	}
	
	long getTimeElapsed(){
		return (currentTime - timeStartedAt);
	}
	
	
	public static ReenableThread getInstance(int noOfMsgSent) {
		if (instance == null){
			instance = new ReenableThread();
		}
		
		if (SetupActivity.instance() != null){
			instance.mPref = SetupActivity.instance().mPref;
		}
		
		instance.msgs = noOfMsgSent;
		
		Log.e("Reenable thread", "no of msg sent is" + instance.msgs);
		
		instance.timeStartedAt = instance.getStartTimeOfMsgSentNumber();
		Log.e("Reenable thread", "timestarted is" + instance.timeStartedAt);
		Log.e("Reenable thread", "currenttime is" + instance.currentTime );
		
		instance.timeElapsed = instance.getTimeElapsed();
		Log.e("Reenable thread", "timeelapsed is" + instance.timeElapsed);
		
		// Remaining wait in seconds: configured minutes minus seconds already elapsed
		if (instance.msgs < 10){
			// For example, a table entry of 2 minutes with 45 s elapsed gives 2*60 - 45 = 75
			// ticks. A negative elapsed time counts as zero, and counts of 10 or more leave wt
			// unchanged.
			instance.wt = D100Application.SMS_WAIT_TIMES[instance.msgs] * 60 - Math.max(instance.timeElapsed / 1000, 0);
		}
		
		Log.e("SetupActivityNoOfMessagesReenable", "instance.wt is " + instance.wt);
		
		return instance;
	}
	
	
	@Override
	public void run() {
		isRunning = true;
		boolean didRun = false;
		
		// wt drops by one after each sleep of about one second, so it counts seconds. A zero or
		// negative wt goes straight to the final posts.
		while(wt > 0){
			try {
				Thread.sleep(1000);
			} catch (Throwable e) {
				
			}
			
			didRun = true;
			wt--;
			
			Log.e("Reenable thread", "SetupActivity.instance()  is" + SetupActivity.instance() );
			if (SetupActivity.instance() != null){
				if (SetupActivity.instance().genericLoginFragment != null && SetupActivity.instance().genericLoginFragment.view != null){
					// Posting to the fragment's view runs recheckTime on the UI thread rather than
					// on this background thread.
					SetupActivity.instance().genericLoginFragment.view.post(SetupActivity.instance().genericLoginFragment.recheckTime);
				}
				if (SetupActivity.instance().registerationFragment != null && SetupActivity.instance().registerationFragment.view != null){
					SetupActivity.instance().registerationFragment.view.post(SetupActivity.instance().registerationFragment.recheckTime);
				}
			}
		}
		
		stopRunning();
		
		Log.e("Reenable thread", "SetupActivity.instance()  is" + SetupActivity.instance() );
		
		Handler h = new Handler(Looper.getMainLooper());
		
		if (SetupActivity.instance() != null){
			if (SetupActivity.instance().genericLoginFragment != null && SetupActivity.instance().genericLoginFragment.view != null){
				Log.e("ReenableThreadAndroid","posting it, \tSetupActivity.instance().genericLoginFragment.renableButton is " + SetupActivity.instance().genericLoginFragment.renableButton );
				if (!didRun){
					h.post(SetupActivity.instance().genericLoginFragment.renableButton);
				} else{
					h.post(SetupActivity.instance().genericLoginFragment.renableButton);
				}
			}
			
			if (SetupActivity.instance().registerationFragment != null && SetupActivity.instance().registerationFragment.view != null){
				h.post(SetupActivity.instance().registerationFragment.renableButton);
			}
		}
		
		stopRunning();
	}

	public static ReenableThread getExistingInstanceDontInstantiate() {
		return instance;
	}
}
