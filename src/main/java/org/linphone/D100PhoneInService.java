package org.linphone;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * Keeps the SIP core alive while the app stays registered for phone-in calls, and opens the
 * chosen activity when a call comes in. Stopping it destroys the core, which unregisters.
 */
public class D100PhoneInService extends Service {

	private static D100PhoneInService instance;

	private Class<? extends Activity> incomingReceivedActivity = LinphoneActivity.class;

	private final LinphoneCoreListenerBase mListener = new LinphoneCoreListenerBase() {
		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state,
				String message) {
			if (state == LinphoneCall.State.IncomingReceived) {
				Intent i = new Intent(D100PhoneInService.this, incomingReceivedActivity);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}
	};

	/** True once the service runs with its core. */
	public static boolean isReady() {
		return instance != null && LinphoneManager.isInstanciated();
	}

	/** The running service, or null. */
	public static D100PhoneInService instance() {
		return instance;
	}

	public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
		incomingReceivedActivity = activity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LinphoneManager.createAndStart(this);
		LinphoneManager.getLc().addListener(mListener);
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		LinphoneCore lc = LinphoneManager.getLc();
		if (lc != null) {
			lc.removeListener(mListener);
		}
		LinphoneManager.destroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
