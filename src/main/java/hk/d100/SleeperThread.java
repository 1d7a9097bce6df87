/*
 * Countdown used as a sleep timer. When it finishes, it stops the waiting service if that is its
 * context, clears the running flags and runs AlarmReceiver.onReceive. The static instance is
 * shared, reset and started by resetTimer, and cleared by onFinish.
 */
package hk.d100;

import android.content.Context;
import android.os.CountDownTimer;

public class SleeperThread extends CountDownTimer {
	private static SleeperThread instance;
	/**
	 * Two minutes, in milliseconds.
	 */
	public static final int MAX_TIME_BEFORE_TO_SHOW_MESSAGES = 2 * 60* 1000;
	
	public long timeToSleep;
	public boolean doStopExecuting;
	Context con;
	boolean isRunning;
	
	/**
	 * A zero or negative time keeps the previous duration, but the timer still restarts.
	 */
	public void setSleepTime(int timeToSleep) {
		if (timeToSleep > 0) {
			Log.e("SleeperThread", " setting sleeptime " + timeToSleep);
			this.timeToSleep = timeToSleep;
		}
		this.resetTimer();
	}
	
	/**
	 * Cancels this countdown and clears the shared instance, so getInstance builds a new timer
	 * with this one's context and duration. A running CountDownTimer cannot be given a new length.
	 */
	void resetTimer() {
		this.cancel();
		instance = null;
		SleeperThread sleeper = getInstance(con, this.timeToSleep);
		sleeper.start();
	}
	
	public void stopRunning() {
		doStopExecuting= true;
		cancel();
	}
	
	private SleeperThread(Context con, long timeToSleep) {
		// in milliseconds
		super(timeToSleep, 1000);
		this.con = con;
		this.timeToSleep = timeToSleep;
		doStopExecuting= false;
		isRunning = false;
	}

	/**
	 * The passed duration is used only when no instance exists yet. Otherwise the existing timer
	 * is returned unchanged.
	 */
	public static SleeperThread getInstance(Context con, long timeToSleep) {
		
		if (instance == null) {
			Log.e("SleeperThread", " creating new instance ");
			instance = new SleeperThread(con, timeToSleep);
		}
		
		Log.e("SleeperThread", " returning instance ");
		return instance;
	}
	
	@Override
	public void onTick(long milliSecondsLeft) {
		isRunning = true;
	}

	@Override
	public void onFinish() {
		
		AlarmReceiver reciever = new AlarmReceiver();
		PlayersActivity.scheduleOrganiserIsRunning = false;
		AlarmReceiver.alarmReceiverIsRunning = false;
		if (con instanceof AlarmWaiterService) {
			Log.e("SleeperThread", "countdown finished, stopping");
			((AlarmWaiterService)con).stopSelf();
		}
		reciever.onReceive(con);
		instance = null;
	}
	
	/**
	 * Returns NEW until the first tick, then null.
	 */
	public Thread.State getState() {
		Log.e("SleeperThread", " isRunning is " + isRunning);
		return (!isRunning) ? Thread.State.NEW : null;
	}
}
