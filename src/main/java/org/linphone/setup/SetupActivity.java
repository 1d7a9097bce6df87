package org.linphone.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import hk.d100.D100Application;
import hk.d100.JSONParser;
import hk.d100.PlayersActivity;
import hk.d100.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.linphone.D100PhoneInService;
import org.linphone.InCallActivity;
import org.linphone.KeepRegisterationTimer;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * Phone-in set-up: the registration form (RegistrationFragment) or, once an account is stored,
 * the code and log-in screen (GenericLoginFragment). logIn registers the SIP account and calls
 * PlayersActivity.numberToCall. genericRequestLogIn talks to the registration/SMS service.
 */
public class SetupActivity extends FragmentActivity {

	private static SetupActivity instance;

	/** The channel the phone-in is for, sent with each request. Set before the activity starts. */
	public static int channelNo = 1;

	public SharedPreferences mPref;
	public RegistrationFragment registerationFragment;
	public GenericLoginFragment genericLoginFragment;

	private LinphoneCoreListenerBase mRegistrationListener;

	/** The set-up screen being shown, or null. */
	public static SetupActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.setup);
		// After a re-creation the fragment manager restores the fragment shown last.
		if (savedInstanceState == null) {
			if (thereIsValidRegistrationData()) {
				displayLoginGeneric();
			} else {
				displayRegistrationFragment();
			}
		}
	}

	@Override
	protected void onDestroy() {
		removeRegistrationListener();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public void displayRegistrationFragment() {
		registerationFragment = new RegistrationFragment();
		show(registerationFragment);
	}

	public void displayLoginGeneric() {
		genericLoginFragment = new GenericLoginFragment();
		show(genericLoginFragment);
	}

	private void show(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
	}

	/**
	 * Registers the SIP account, keeps it registered for
	 * D100Application.KEEP_SIP_REGISTERATION_LIMIT_TIMER_MS and, unless registerOnly, calls
	 * PlayersActivity.numberToCall and opens the call screen. This screen then closes; on a
	 * failure it shows an error first.
	 */
	public void logIn(String username, String password, String domain,
			final boolean registerOnly) {
		startService(new Intent(this, D100PhoneInService.class));
		final LinphoneManager lm = LinphoneManager.createAndStart(this);
		lm.initializePayloads();
		if (KeepRegisterationTimer.instance() != null) {
			KeepRegisterationTimer.instance().end();
		}

		removeRegistrationListener();
		mRegistrationListener = new LinphoneCoreListenerBase() {
			@Override
			public void registrationState(LinphoneCore lc, LinphoneCore.RegistrationState state,
					String message) {
				if (state != LinphoneCore.RegistrationState.RegistrationOk) {
					return;
				}
				removeRegistrationListener();
				KeepRegisterationTimer timer = KeepRegisterationTimer.getInstance(
						D100Application.KEEP_SIP_REGISTERATION_LIMIT_TIMER_MS, true);
				if (timer.getState() == Thread.State.NEW) {
					timer.start();
				}
				if (!registerOnly) {
					try {
						lm.newOutgoingCall(PlayersActivity.numberToCall);
						startActivity(new Intent(SetupActivity.this, InCallActivity.class));
					} catch (LinphoneCoreException e) {
						Log.e("SetupActivity", "call failed", e);
						Toast.makeText(SetupActivity.this, R.string.error, Toast.LENGTH_LONG).show();
					}
				}
				finish();
			}
		};
		LinphoneCore lc = LinphoneManager.getLc();
		lc.addListener(mRegistrationListener);
		try {
			lc.register(username, password, domain);
		} catch (LinphoneCoreException e) {
			Log.e("SetupActivity", "registration refused", e);
			removeRegistrationListener();
			Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void removeRegistrationListener() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null && mRegistrationListener != null) {
			lc.removeListener(mRegistrationListener);
		}
		mRegistrationListener = null;
	}

	/** True when a SIP account (username and password) is stored. */
	public static boolean thereIsValidRegistrationData() {
		Context context = instance != null ? instance : PlayersActivity.instance;
		if (context == null) {
			return false;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return PlayersActivity.isNotEmptyOrNull(pref.getString(
				context.getString(R.string.pref_username_key), null))
				&& PlayersActivity.isNotEmptyOrNull(pref.getString(
						context.getString(R.string.pref_passwd_key), null));
	}

	/**
	 * One request to the registration/SMS service; blocking, so it runs on a worker thread.
	 * Stage 1 with no pin asks for the SIP account of the number, and the service texts a
	 * verification code when the number is not verified yet; stage 2 submits the code (pin);
	 * stage 0 only looks the account up (no text). POST
	 * SERVER_TO_USE + "phone_in_registration.php?name=&email=&country_code=&phone_number=&pin=&stage=&channel="
	 * answers JSON {"code":"0", "sms_sent":bool, "username", "password", "domain", "number"}.
	 * On "0" the details are stored as pref_name, pref_email, pref_country_code and
	 * pref_phone_number, a sent text adds one to pref_total_sms_sent, a returned account is
	 * stored (pref_username_key, pref_passwd_key, pref_domain_key) and a returned number becomes
	 * PlayersActivity.numberToCall.
	 *
	 * @return { code }: "0" done; "0.5" the text could not be sent; "0.6" wrong code; "0.75" the
	 *         code could not be checked; "1" refused; "2" no connection; "3" no valid answer
	 */
	public static String[] genericRequestLogIn(Context context, String name, String email,
			String countryCode, String phoneNumber, String pin, int stage, int channelNo) {
		if (context == null) {
			context = instance != null ? instance : PlayersActivity.instance;
		}
		if (context == null) {
			return new String[] { "1" };
		}
		countryCode = countryCode == null ? "" : countryCode.replaceAll("[^\\d]", "");
		phoneNumber = phoneNumber == null ? "" : phoneNumber.replaceAll("[^\\d]", "");

		JSONObject json = JSONParser.getJSONFromUrl(D100Application.SERVER_TO_USE
				+ "phone_in_registration.php?name=" + encode(name) + "&email=" + encode(email)
				+ "&country_code=" + countryCode + "&phone_number=" + phoneNumber + "&pin="
				+ encode(pin) + "&stage=" + stage + "&channel=" + channelNo);
		if (JSONParser.errorOccured) {
			return new String[] { "2" };
		}
		String code = json == null ? "" : json.optString("code", "");
		if (code.length() == 0) {
			return new String[] { "3" };
		}

		if (code.equals("0")) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor e = pref.edit();
			e.putString(context.getString(R.string.pref_name), name == null ? "" : name);
			e.putString(context.getString(R.string.pref_email), email == null ? "" : email);
			e.putString(context.getString(R.string.pref_country_code), countryCode);
			e.putString(context.getString(R.string.pref_phone_number), phoneNumber);
			if (json.optBoolean("sms_sent", false)) {
				String totalKey = context.getString(R.string.pref_total_sms_sent);
				e.putInt(totalKey, pref.getInt(totalKey, 0) + 1);
			}
			String username = json.optString("username", "");
			String password = json.optString("password", "");
			if (username.length() > 0 && password.length() > 0) {
				e.putString(context.getString(R.string.pref_username_key), username);
				e.putString(context.getString(R.string.pref_passwd_key), password);
			}
			String domain = json.optString("domain", "");
			if (domain.length() > 0) {
				e.putString(context.getString(R.string.pref_domain_key), domain);
			}
			e.commit();
			String number = json.optString("number", "");
			if (number.length() > 0) {
				PlayersActivity.numberToCall = number;
			}
		}
		return new String[] { code };
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * With registration details stored but no SIP account, fetches the account of the stored
	 * number (stage 0: no text is sent).
	 */
	public static class LoginChecker extends AsyncTask<Void, Void, Void> {

		private final Context mContext;

		public LoginChecker(Context context) {
			mContext = context.getApplicationContext();
		}

		@Override
		protected Void doInBackground(Void... params) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			String countryCode = pref.getString(mContext.getString(R.string.pref_country_code), "");
			String phoneNumber = pref.getString(mContext.getString(R.string.pref_phone_number), "");
			if (PlayersActivity.isNotEmptyOrNull(countryCode)
					&& PlayersActivity.isNotEmptyOrNull(phoneNumber)) {
				genericRequestLogIn(mContext,
						pref.getString(mContext.getString(R.string.pref_name), ""),
						pref.getString(mContext.getString(R.string.pref_email), ""),
						countryCode, phoneNumber, "", 0, channelNo);
			}
			return null;
		}
	}
}
