/*
 * Start-up screen that restores the phone-service registration while it is still within its time
 * window, applies the stored language, and then opens the next screen. onCreate computes
 * timeElapsed since the stored last setup time; when staying registered is permitted, credentials
 * are stored and the window has not passed, it starts the phone service and a
 * ServiceWaitThreadInLauncher. That thread polls until the service is ready, then posts
 * onServiceReady with the remaining time to the main-thread mHandler. A delayed launchRunnable,
 * cancelled in onDestroy, finally finishes this activity and opens the first-launch, in-call or
 * players screen.
 */
package hk.d100;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.vov.vitamio.LibsChecker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.linphone.D100PhoneInService;
import org.linphone.InCallActivity;
import org.linphone.KeepRegisterationTimer;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;

public class Launcher extends Activity {

	/**
	 * Weak, so that the static field does not keep a destroyed activity alive; set in onCreate and
	 * cleared in onDestroy.
	 */
	static public WeakReference<Launcher> instance;
	static public String message;
	static public String location;
	SharedPreferences mPref;
	public final static String PREFS_NAME = "d100";
	public Handler mHandler;
	public ServiceWaitThreadInLauncher mThread;
	public long timeElapsed;
	boolean isFirstLaunch;

	Handler delayHandler = new Handler();
	Runnable launchRunnable;

	@Override
	public void onDestroy() {
		instance = null;
		// Removing the pending launchRunnable stops a destroyed launcher from opening the next
		// screen later.
		delayHandler.removeCallbacks(launchRunnable);
		super.onDestroy();
		ImageView launcherGraphic = (ImageView) findViewById(R.id.launcher_graphic);
		if (launcherGraphic != null) {
			if (launcherGraphic.getDrawable() != null) {
				// Detaching the drawable's callback and the image drops the links between the
				// splash drawable and the view.
				launcherGraphic.getDrawable().setCallback(null);
				launcherGraphic.setImageDrawable(null);
			}
		}
	}

	/**
	 * True when audio calls are allowed or, on devices that support video, video calls are
	 * allowed; both preferences default to true when unset.
	 */
	public boolean isStayingRegisteredPermitted() {
		boolean isAudioCallAllowed = mPref.getBoolean(
				getString(R.string.pref_allow_audio_call), true);

		Log.e("LinphoneManagerImAliveLogger",
				"isAudioCallAllowed is " + isAudioCallAllowed);

		boolean isVideoCallAllowed = false;
		if (VideoSupportingDevices.isCurrentDeviceSupportingVideo()) {
			isVideoCallAllowed = mPref
					.getBoolean(
							getString(R.string.pref_allow_video_call_setting),
							true);
		} else {
			isVideoCallAllowed = false;
		}

		Log.e("LinphoneManagerImAliveLogger",
				"isVideoCallAllowed is " + isVideoCallAllowed);

		return isVideoCallAllowed || isAudioCallAllowed;
	}

	public class ServiceWaitThreadInLauncher extends Thread {
		public String username;
		public String password;
		public String domain;

		public void run() {
			// Polls every 30 ms; an interrupt is turned into a RuntimeException, which ends the
			// thread without calling onServiceReady.
			while (!D100PhoneInService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException(
							"waiting thread sleep() has been interrupted");
				}
			}
			// mHandler is created on the main thread in onCreate before this thread starts, so
			// onServiceReady runs on the UI thread. Example: with a limit of 600000 ms and a
			// timeElapsed of 200000 ms, the timer gets 400000 ms.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onServiceReady(D100Application.KEEP_SIP_REGISTERATION_LIMIT_TIMER_MS
							- timeElapsed);
				}
			});
			mThread = null;
		}
	}

	/**
	 * Starts a new registration timer with unregisterAfter, or resets the running one, before
	 * loading the configuration; a configuration failure only shows a toast, and incoming calls
	 * are then routed to LinphoneActivity.
	 */
	protected void onServiceReady(long unregisterAfter) {
		// Service is now ready
		LinphoneManager.getInstance().initializePayloads();
		if (KeepRegisterationTimer.instance() == null) {
			KeepRegisterationTimer.getInstance(unregisterAfter, false).start();
		} else {
			KeepRegisterationTimer.instance().setTime(unregisterAfter);
		}
		
		try {
			LinphoneManager.getInstance().initFromConf();
		} catch (Throwable t) {
			Toast.makeText(Launcher.this, getString(R.string.error),
					Toast.LENGTH_LONG).show();
		}

		D100PhoneInService.instance().setActivityToLaunchOnIncomingReceived(LinphoneActivity.class);
	}

	public void setLastSetupTime(long timeStamp, boolean doReregister) {
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	void kill() {
		final int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}

	public void getCurrentIP() {
		LocationChecker lc = new LocationChecker();
		lc.isLocal(this, null);
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D100Application.isTooOld()) {
			LibsChecker.checkVitamioLibs(this);
		}
		Crashlytics.start(Launcher.this);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		// A layout failure is swallowed, which is why onDestroy checks the splash ImageView for
		// null.
		try {
			setContentView(R.layout.activity_launcher);
		} catch (Throwable t) {

		}

		instance = new WeakReference<Launcher>(this);
		mPref = PreferenceManager.getDefaultSharedPreferences(this);

		isFirstLaunch = mPref.getBoolean("pref_first_launch",
				true);

		SharedPreferences.Editor e = mPref.edit();

		boolean doReregister = false;
		long currentTime = System.currentTimeMillis();
		// Defaults to 0, so without a stored setup time timeElapsed equals the current epoch time
		// in ms.
		long lastSetupTime = mPref.getLong(getString(R.string.last_setup_time),
				0);

		timeElapsed = currentTime - lastSetupTime;

		if (isStayingRegisteredPermitted()
				&& PlayersActivity.isNotEmptyOrNull(mPref
						.getString(getString(R.string.pref_username_key), null))
				&& PlayersActivity.isNotEmptyOrNull(mPref.getString(
						getString(R.string.pref_passwd_key), null))
				) {
			doReregister = true;
		}

		Log.e("LinphoneManagerImAliveLogger",
				"timeelapsed is " + timeElapsed + "\n" + " currentTime is "
						+ currentTime + "\n" + " lastSetupTime is "
						+ lastSetupTime + "\n"
						+ "D100Application.KEEP_SIP_REGISTERATION_LIMIT_TIMER_MS is"
						+ D100Application.KEEP_SIP_REGISTERATION_LIMIT_TIMER_MS
						+ "\n"
						+ "timeElapsed < D100Application.KEEP_SIP_REGISTERATION_LIMIT_TIMER_MS is"
						+ (timeElapsed < D100Application.KEEP_SIP_REGISTERATION_LIMIT_TIMER_MS)
						+ "\n" + "isStayingRegisteredPermitted() is"
						+ isStayingRegisteredPermitted() + "\n"
						+ " PlayersActivity.isNotEmptyOrNull(mPref.getString(getString(R.string.pref_username_key), null))"
						+ PlayersActivity.isNotEmptyOrNull(mPref.getString(
								getString(R.string.pref_username_key), null))
						+ "\n"
						+ "PlayersActivity.isNotEmptyOrNull(mPref.getString(getString(R.string.pref_passwd_key), null))"
						+ PlayersActivity.isNotEmptyOrNull(mPref.getString(
								getString(R.string.pref_passwd_key), null))
						+ "\n" + "doReregiter is" + doReregister);

		// Re-registration needs permission, stored credentials and a timeElapsed below the limit;
		// the last condition also keeps the remaining time handed to onServiceReady positive.
		if (doReregister
				&& timeElapsed < D100Application.KEEP_SIP_REGISTERATION_LIMIT_TIMER_MS) {
			// Will be notified in the runnable thread when the service
			// completely load
			startService(new Intent(Launcher.this, D100PhoneInService.class));

			mThread = new ServiceWaitThreadInLauncher();
			mThread.username = mPref.getString(
					getString(R.string.pref_username_key), "");
			mThread.password = mPref.getString(
					getString(R.string.pref_passwd_key), "");
			mThread.domain = mPref
					.getString(getString(R.string.pref_domain_key), "");
			// mHandler must exist before start(), because the thread posts to it as soon as the
			// service is ready.
			mHandler = new Handler();
			mThread.start();

		}
		
		
		// Automatic bandwidth is switched off on every launch.
		e.putBoolean(getString(R.string.pref_automatic_bandwidth), false);
		e.commit();
		
		String lang = mPref.getString(getString(R.string.pref_language), "");

		Locale LOCALE = getResources().getConfiguration().locale;

		final String currentLang = LOCALE.toString();

		Log.e("The current locales is" + LOCALE.toString(), "lang is" + lang);

		final File appDir = new File(
				Environment.getExternalStorageDirectory() + "/D100/");

		appDir.mkdirs();

		// A stored language that the current locale string does not contain, compared
		// case-insensitively, forces a locale change and a restart; lang zh with locale en_US
		// restarts, while zh_HK continues. The return skips the language commit and the delayed
		// launch for this instance.
		if (lang.length() > 0
				&& !LOCALE.toString().toLowerCase()
						.contains(lang.toLowerCase())) {
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(
					config, null);
			restart();
			return;
		}

		// With no stored language, the system locale decides: zh_TW stores zh, and any locale
		// without zh stores en.
		if (lang.length() == 0) {
			if(currentLang.toLowerCase().contains("zh")){
				e.putString(getString(R.string.pref_language), "zh");
				
			}else{
				e.putString(getString(R.string.pref_language), "en");
			}
		}
		
		e.commit();

		getCurrentIP();
		
		
		
		final boolean reloadAlarm = mPref.getBoolean(getString(R.string.pref_reset_alarm), false);
		
		Log.e("reloadAlarm is", reloadAlarm + "");
		
		// Runs once after the delay. A failure while getting the core is swallowed and leaves lc
		// null, which leads to the players screen. A first launch takes priority over an active
		// call.
		launchRunnable = new Runnable() {
			@Override
			public void run() {

				Launcher.this.finish();
				Intent i;
				LinphoneCore lc = null;
				try {
					lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				} catch (Throwable t) {

				}

				if (isFirstLaunch) {
					i = new Intent(Launcher.this,
							FirstLaunchBandwidthSelector.class);
				} else if (lc != null && lc.getCallsNb() > 0) {
					i = new Intent(Launcher.this, InCallActivity.class);
				} else {
					i = new Intent(Launcher.this, PlayersActivity.class);
				}
				i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(i);
				overridePendingTransition(R.anim.mainfadein, 0);
			}
		};
			// Waits 8000 ms on first launch and 500 ms otherwise.
			delayHandler.postDelayed(launchRunnable, isFirstLaunch ? 8000 : 500);
	}

	/**
	 * Finishes and starts again with the same intent, so onCreate runs again after the locale
	 * change.
	 */
	void restart() {
		final Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
}
