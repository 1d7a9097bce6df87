package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import hk.d100.R;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.PayloadType;

/**
 * Owns the SIP core of the phone-in calls. D100PhoneInService creates it, and so does
 * SetupActivity.logIn so a call can start at once; it lives until the service stops or
 * LinphoneActivity.exit() runs. The account and the video choice come from the preferences.
 */
public class LinphoneManager {

	private static LinphoneManager instance;

	final Context mContext;
	private final SharedPreferences mPref;
	private final LinphoneCore mLc;

	private LinphoneManager(Context context) {
		mContext = context;
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mLc = LinphoneCoreFactory.instance().createLinphoneCore();
	}

	/**
	 * Returns the running manager, creating it and its core the first time.
	 */
	public static synchronized LinphoneManager createAndStart(Context context) {
		if (instance == null) {
			instance = new LinphoneManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Ends the calls, unregisters and drops the core. Nothing happens when no manager runs.
	 */
	public static synchronized void destroy() {
		if (instance != null) {
			instance.mLc.destroy();
			instance = null;
		}
	}

	/** The running manager, or null. */
	public static synchronized LinphoneManager getInstance() {
		return instance;
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	/** The core of the running manager, or null when none runs. */
	public static synchronized LinphoneCore getLc() {
		return instance == null ? null : instance.mLc;
	}

	/** Same as getLc: null once the manager is destroyed. */
	public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return getLc();
	}

	/**
	 * Applies the stored video choice to every video codec. A codec the core refuses is skipped.
	 */
	public void initializePayloads() {
		for (PayloadType videoCodec : mLc.getVideoCodecs()) {
			try {
				enableDisableVideoCodecs(videoCodec);
			} catch (LinphoneCoreException e) {
				Log.e("LinphoneManager", "codec " + videoCodec + " refused", e);
			}
		}
	}

	/**
	 * Registers the stored SIP account (pref_username_key, pref_passwd_key, pref_domain_key).
	 *
	 * @throws LinphoneCoreException when no complete account is stored
	 */
	public void initFromConf() throws LinphoneCoreException {
		mLc.register(mPref.getString(mContext.getString(R.string.pref_username_key), ""),
				mPref.getString(mContext.getString(R.string.pref_passwd_key), ""),
				mPref.getString(mContext.getString(R.string.pref_domain_key), ""));
	}

	/**
	 * Enables the video codec when the caller wants video (pref_allow_video_call, written by
	 * CallDecisionTaker), else disables it.
	 */
	public void enableDisableVideoCodecs(PayloadType pt) throws LinphoneCoreException {
		mLc.enablePayloadType(pt,
				mPref.getBoolean(mContext.getString(R.string.pref_allow_video_call), false));
	}

	/**
	 * Calls the number at the stored SIP domain, e.g. "sip:+85255500000@sip.broadcast-host.example".
	 */
	public LinphoneCall newOutgoingCall(String number) throws LinphoneCoreException {
		String domain = mPref.getString(mContext.getString(R.string.pref_domain_key), "");
		return mLc.invite("sip:" + number + "@" + domain);
	}
}
