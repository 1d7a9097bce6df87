package org.linphone;

import android.preference.PreferenceManager;

import hk.d100.R;

import org.linphone.core.LinphoneCore;

/**
 * Keeps the SIP account registered for a limited time after a phone-in set-up, so the station can
 * call back; then it closes the phone-in part (LinphoneActivity.exit), which unregisters. A call in
 * progress at that time is let finish first. end() stops it without closing anything.
 */
public class KeepRegisterationTimer extends Thread {

	private static KeepRegisterationTimer instance;

	private final boolean isNewSetup;
	private volatile long unregisterAt;
	private volatile boolean ended;

	private KeepRegisterationTimer(long unregisterAfterMs, boolean isNewSetup) {
		this.isNewSetup = isNewSetup;
		setTime(unregisterAfterMs);
		setDaemon(true);
	}

	/** The timer not yet ended, or null. */
	public static synchronized KeepRegisterationTimer instance() {
		return instance;
	}

	/**
	 * Returns the current timer, or a new unstarted one that unregisters after the given time.
	 * isNewSetup means the registration starts now: the timer then stores now as the last
	 * setup time, from which the Launcher works out the time left on the next start.
	 */
	public static synchronized KeepRegisterationTimer getInstance(long unregisterAfterMs,
			boolean isNewSetup) {
		if (instance == null) {
			instance = new KeepRegisterationTimer(unregisterAfterMs, isNewSetup);
		}
		return instance;
	}

	/** Unregisters this many milliseconds from now instead. */
	public void setTime(long unregisterAfterMs) {
		unregisterAt = System.currentTimeMillis() + unregisterAfterMs;
	}

	/** Stops the countdown; the registration is left as it is. */
	public void end() {
		ended = true;
		clearInstance();
		interrupt();
	}

	@Override
	public void run() {
		LinphoneManager lm = LinphoneManager.getInstance();
		if (isNewSetup && lm != null) {
			PreferenceManager.getDefaultSharedPreferences(lm.mContext).edit()
					.putLong(lm.mContext.getString(R.string.last_setup_time),
							System.currentTimeMillis()).commit();
		}
		while (!ended) {
			long left = unregisterAt - System.currentTimeMillis();
			LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
			if (left <= 0 && (lc == null || lc.getCallsNb() == 0)) {
				break;
			}
			try {
				sleep(left > 0 ? Math.min(left, 1000) : 1000);
			} catch (InterruptedException e) {
				// end() interrupts; the loop condition decides.
			}
		}
		if (!ended) {
			clearInstance();
			LinphoneActivity.exit();
		}
	}

	private void clearInstance() {
		synchronized (KeepRegisterationTimer.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
