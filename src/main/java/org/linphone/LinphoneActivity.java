package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import hk.d100.D100Application;
import hk.d100.PlayersActivity;
import hk.d100.R;

import java.util.Collections;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * Opened by D100PhoneInService when a call comes in (the station calling back): it asks whether
 * to answer. Answering opens InCallActivity; rejecting goes through RejectButtonPressReceiver.
 * Its statics close the phone-in part of the app.
 */
public class LinphoneActivity extends Activity {

	private static LinphoneActivity instance;

	/** Set when the user submits a verification code. */
	public static boolean syncComplete;

	private LinphoneCall mIncomingCall;
	private AlertDialog mDialog;

	private final LinphoneCoreListenerBase mListener = new LinphoneCoreListenerBase() {
		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state,
				String message) {
			// The caller hung up before an answer.
			if (call == mIncomingCall && state == LinphoneCall.State.CallEnd) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		final LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		List<LinphoneCall> ringing = lc == null ? null : LinphoneUtils.getCallsInState(lc,
				Collections.singletonList(LinphoneCall.State.IncomingReceived));
		if (ringing == null || ringing.isEmpty()) {
			finish();
			return;
		}
		mIncomingCall = ringing.get(0);
		lc.addListener(mListener);

		mDialog = new AlertDialog.Builder(this).create();
		mDialog.setCancelable(false);
		mDialog.setMessage(String.format(getString(R.string.incoming_call_from),
				mIncomingCall.getRemoteAddress()));
		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.answer_call),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							lc.acceptCall(mIncomingCall);
							startActivity(new Intent(LinphoneActivity.this, InCallActivity.class));
						} catch (LinphoneCoreException e) {
							Log.e("LinphoneActivity", "answer failed", e);
						}
						finish();
					}
				});
		mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.reject_call),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendBroadcast(new Intent(LinphoneActivity.this,
								RejectButtonPressReceiver.class));
						finish();
					}
				});
		mDialog.show();
	}

	@Override
	protected void onDestroy() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.removeListener(mListener);
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * From any thread: hangs up every call and closes this screen and the call screen.
	 */
	public static void finishEverythingThreadSafe() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				if (lc != null) {
					lc.terminateAllCalls();
				}
				if (instance != null) {
					instance.finish();
				}
				if (InCallActivity.instance() != null) {
					InCallActivity.instance().finish();
				}
			}
		});
	}

	/**
	 * From any thread: closes everything of the phone-in part and stops the phone service, which
	 * unregisters the SIP account.
	 */
	public static void exit() {
		finishEverythingThreadSafe();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (D100PhoneInService.instance() != null) {
					D100PhoneInService.instance().stopSelf();
				}
				LinphoneManager.destroy();
			}
		});
	}

	/**
	 * Forgets the SIP account and its setup time when D100Application.DO_FORGET_EVERYTHING_ON_SIGNOUT
	 * is set, so the Launcher no longer re-registers it. The registration details stay, so the
	 * account can be fetched again without a new code.
	 */
	public static void signOut() {
		Context context = PlayersActivity.instance;
		if (D100Application.DO_FORGET_EVERYTHING_ON_SIGNOUT && context != null) {
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
			e.remove(context.getString(R.string.pref_username_key));
			e.remove(context.getString(R.string.pref_passwd_key));
			e.remove(context.getString(R.string.last_setup_time));
			e.commit();
		}
	}
}
