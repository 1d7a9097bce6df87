/*
 * Shows a member login form, signs the member in against a remote authentication endpoint, and
 * then shows the membership details or resumes a paid action that was waiting for login. On resume
 * with both fields empty, it loads saved credentials and starts a background
 * LoginInformationObtainer if saved auto-login is on; the login button starts the same task with
 * the typed credentials. The task RSA-encrypts the credentials and sends them as a URL parameter,
 * first to a local server and then to an international one if the first gives no usable reply, and
 * fills the fragment's fields from the JSON reply. On success onPostExecute saves everything to
 * SharedPreferences and acts on the static isFor flags and channelNumber; on failure it clears or
 * disables the saved login. The fields username, password, name, email and the permission booleans
 * are written both on the UI thread and inside the background task.
 */
package hk.d100;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.timroes.base64.Base64;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

public class D100MembersLogin extends Fragment {

	/**
	 * The inflated root view of this fragment, not an activity; every child view is found through
	 * it.
	 */
	View thisActivity; // the activity view
	EditText usernameField, passwordField;
	/**
	 * Login state shared by the form, the saved preferences and the background task:
	 * getUserNamePassword loads it, the login button and processMessageNew overwrite it, and
	 * saveUserNamePassword persists it.
	 */
	String username, password, name, email, accessValidTill, membership;
	/**
	 * Set by isAllowed from the server reply, persisted by saveUserNamePassword, and checked in
	 * onPostExecute to decide whether a pending action may proceed.
	 */
	boolean  isChannelTwoPlayAllowed, isArchiveListenAllowed, isArchiveDownloadAllowed;
	View signOut, forgetMe;
	View membershipDetails; // membership
															// information
	ListView membershipDetailsList; // information
	SharedPreferences mPref; // shared preference
	View loginButton , loginLayout; // the login button
													// and layout
	View loadingView, d100Logo; // the loading screen
	/**
	 * Copied from ReadCredentials in getUserNamePassword; when false, autoLoginRunnable only hides
	 * the spinner and does not log in.
	 */
	private boolean doLoginAutomatically;
	private ImageView spinner;
	private TextView loading_text;
	
	/**
	 * The keyboard action key in the username box moves focus to the password box and keeps the
	 * soft keyboard visible; returning false lets the default action handling continue as well.
	 */
	TextView.OnEditorActionListener userNameEditAction = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			PlayersActivity.instance.comeBackToMain();
			usernameField.clearFocus();
			passwordField.requestFocus();
			// requestFocus was already called on the line above; only the result of this second
			// call decides whether the keyboard mode is changed.
			if (passwordField.requestFocus()) {
				PlayersActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
			return false;
		}

	};

	/**
	 * The keyboard action key in the password box hides the keyboard and acts as a tap on the
	 * login button, so the same validation and background login run.
	 */
	TextView.OnEditorActionListener passwordEditAction = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			PlayersActivity.hideTheKeyboard(v);
			PlayersActivity.instance.comeBackToMain();
			v.clearFocus();
			loginbutonClickListener.onClick(v);
			return false;
		}
	};

	/**
	 * On API levels above 17, every edit before and after it asks the activity to return to its
	 * main screen through its thread-safe variant; onTextChanged does nothing.
	 */
	TextWatcher keepOnMainScreen = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0) {
			Log.e("PlayersActivityKitkatScrollingProb", "I'm in keepOnMainScreen beforeTextChanged");
			if (Build.VERSION.SDK_INT > 17) {
				PlayersActivity.instance.comeBackToMainthreadSafe();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			if (Build.VERSION.SDK_INT > 17) {
				PlayersActivity.instance.comeBackToMainthreadSafe();
			}
			
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			
		}
	};

	/**
	 * On every focus change in either field, the three comeBackToMain variants run in turn; on
	 * phones the logo is hidden only when a field gains focus, to leave room for the form.
	 */
	View.OnFocusChangeListener keepOnMainOnFocus = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.comeBackToMainForce();
				PlayersActivity.instance.comeBackToMain();
				PlayersActivity.instance.comeBackToMainthreadSafe();
			}
			if (d100Logo != null && !PlayersActivity.isTablet() && hasFocus) {
				d100Logo.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * The view's own onTouchEvent runs first so caret placement and focus still work, then the
	 * keyboard is shown; the touch counts as consumed only if onTouchEvent consumed it. On phones
	 * the logo is hidden on every touch.
	 */
	View.OnTouchListener keepOnMainOnClick = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = v.onTouchEvent(event);
			PlayersActivity.showTheKeyboard(v);
		
			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.comeBackToMainForce();
			}

			if (!PlayersActivity.isTablet()) {
				d100Logo.setVisibility(View.GONE);
			}
			
			return result;
		}
	};

	/**
	 * Inflates the layout, wires every listener and shows the loading overlay; onResume then
	 * decides between auto-login and hiding it. Any Throwable during setup is logged and a blank
	 * View is returned, so later fields may still be null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		try {
			thisActivity = (View) inflater.inflate(R.layout.fragment_d100_members_login, container, false);
			mPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

			PlayersActivity.applyFontsToAll(thisActivity);

			thisActivity.findViewById(R.id.schedule).setOnClickListener(new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv, PlayersActivity.instance.rightMenu, false));
			ImageView settingButton = (ImageView) thisActivity.findViewById(R.id.settingsButton);
			signOut = thisActivity.findViewById(R.id.signoutMember);
			// The sign-out listener is given this fragment so it can call back into it.
			signOut.setOnClickListener(new MembershipDetailsListAdapter.LogOutOnClick(this));
			settingButton.setOnClickListener(new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv, PlayersActivity.instance.leftMenu, true));

			// get views

			membershipDetails = (View) thisActivity.findViewById(R.id.membership_details);
			membershipDetailsList = (ListView) thisActivity.findViewById(R.id.membership_details_list);

			// apply the onTouchListener to all views
			PlayersActivity.applyOnTouchListenerToAll(thisActivity);


			usernameField = (EditText) thisActivity.findViewById(R.id.setup_username);
			passwordField = (EditText) thisActivity.findViewById(R.id.setup_password);

			usernameField.setOnEditorActionListener(userNameEditAction);
			passwordField.setOnEditorActionListener(passwordEditAction);

			usernameField.setOnFocusChangeListener(keepOnMainOnFocus);
			passwordField.setOnFocusChangeListener(keepOnMainOnFocus);

			usernameField.setOnTouchListener(keepOnMainOnClick);
			passwordField.setOnTouchListener(keepOnMainOnClick);

			loginButton = (View) thisActivity.findViewById(R.id.setup_apply);

			loginLayout = (View) thisActivity.findViewById(R.id.login_box);

			loadingView = (View) thisActivity.findViewById(R.id.loading_view);
			// The overlay swallows every touch through doNothingListener, so taps made while
			// loading never reach the form beneath it.
			loadingView.setOnTouchListener(doNothingListener);
			loading_text = (TextView) thisActivity.findViewById(R.id.loading_text);
			spinner = (ImageView) thisActivity.findViewById(R.id.spinner);
			// The null check lets a layout without a spinner view still load.
			if (spinner != null) {
				spinner.setImageDrawable(PlayersActivity.instance.spinningGraphic);
			}
			
			Log.e("D100Members", "I'm setting the onclick listener");
			loginButton.setOnClickListener(loginbutonClickListener);
			// WE'll disable all touch to the login fragment
			thisActivity.setOnTouchListener(doNothingListener);
			forgetMe = (View) thisActivity.findViewById(R.id.forgetMe);
			forgetMe.setOnClickListener(forgetMeListener);

			d100Logo = (View) thisActivity.findViewById(R.id.d100Logo);

			// show the loading screen
			showLoadingSpinner();
			PlayersActivity.applyOnTouchListenerToAll(thisActivity);

		} catch (Throwable t) {
			Log.e("D100MembersLogin", "exception", t);
			// A blank view keeps the fragment attachable even when setup failed.
			return new View(this.getActivity());
		}
		return thisActivity;
	}

	/**
	 * When both boxes are empty, as on a first show, saved credentials are loaded and maybe used
	 * for auto-login. If anything is typed or was filled in earlier, the spinner shown in
	 * onCreateView is just hidden, so the input is kept. Example: username "u1" and password ""
	 * are not both empty, so only hideLoadingSpinner runs.
	 */
	@Override
	public void onResume() {
		if (PlayersActivity.instance != null) {
			PlayersActivity.instance.comeBackToMain();
		}
		super.onResume();
		// These locals hide the fields of the same names and are only used for the emptiness test.
		String username, password;
		if (usernameField == null) {
			username = null;
		} else {
			username = usernameField.getText().toString();
		}

		if (passwordField == null) {
			password = null;
		} else {
			password = passwordField.getText().toString();
		}

		if (PlayersActivity.isEmptyOrNull(username) && PlayersActivity.isEmptyOrNull(password)) {
			setupLoginAutomatically();
		} else {
			hideLoadingSpinner();
		}
	}

	/**
	 * Loads the saved credentials, which also fills the form, then either starts a background
	 * login whose failure message is the auto-login variant or hides the spinner.
	 * setupLoginAutomatically runs it directly on the caller's thread.
	 */
	Runnable autoLoginRunnable = new Runnable() {

		@Override
		public void run() {
			// try to get the username and password
			getUserNamePassword();
			// just try to log in
			if (doLoginAutomatically) {
				// From API 11, AsyncTask.execute runs tasks one after another, so the thread pool
				// executor is named to run this login in parallel with other tasks.
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					new LoginInformationObtainer(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new LoginInformationObtainer(true).execute();
				}
			} else {
				hideLoadingSpinner();
			}
		};

	};

	void setupLoginAutomatically() {
		autoLoginRunnable.run();
	}

	/**
	 * Swallows touches on the root and on the loading overlay: the touched view takes focus and
	 * both text boxes lose it, so tapping outside the form ends editing. Returning true stops the
	 * touch there.
	 */
	View.OnTouchListener doNothingListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.comeBackToMain();
			}
			v.requestFocus();
			usernameField.clearFocus();
			passwordField.clearFocus();

			return true;
		}
	};

	/**
	 * A one-button dialog the user must close with OK, because setCancelable(false) ignores Back;
	 * it uses getActivity(), so it needs the fragment to be attached.
	 */
	public void messageOK(String message) {

		AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setMessage(message);
		ad.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad.show();

	}

	/**
	 * Clears the saved login and permissions through resetEverything, which also empties the form.
	 */
	View.OnClickListener forgetMeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.comeBackToMain();
			}
			Log.e("D100MembersLogin", " I'm in forget me listener ");
			resetEverything();

		}
	};

	/**
	 * Shows a message and stops if either box is empty. Otherwise it copies both values into the
	 * fields before starting the task, because processMessageNew reads the fields, not the boxes.
	 * The default constructor makes a network failure show the network error text, not the
	 * auto-login one.
	 */
	View.OnClickListener loginbutonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.comeBackToMain();
			}

			if (!PlayersActivity.isTablet()) {
				// Brings back the logo that the focus and touch listeners hide on phones.
				d100Logo.setVisibility(View.VISIBLE);
			}
			Log.e("D100Members", "I'm inside the onclick listener");
			String usernameTemp = usernameField.getText().toString();
			String passwordTemp = passwordField.getText().toString();

			Log.e("D100Members", "usernameTemp is " + usernameTemp);
			if (PlayersActivity.isEmptyOrNull(usernameTemp) || PlayersActivity.isEmptyOrNull(passwordTemp)) {
				messageOK(getString(R.string.enter_a_valid_username_password));
				return;
			} else {
				username = usernameTemp;
				password = passwordTemp;
				// log in with the entered credentials
				LoginInformationObtainer lio = new LoginInformationObtainer();
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					lio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					lio.execute();
				}
			}
		}
	};

	/**
	 * Pending-action flags, read in onPostExecute to decide what to resume after a successful
	 * login and cleared only by falseEverything; channelNumber -1 means no channel.
	 * theSearchResult is passed to the archive download and archive video starts.
	 */
	public static boolean isForPlaying;
	public static boolean isForDownloadingArchive;
	public static boolean isForListeningArchive;
	public static boolean isForWatchingTV;
	public static SearchResultPost theSearchResult;
	public static int channelNumber = -1;
	public static boolean isForWatchingArchive;
	

	/**
	 * Methods to set everything to false
	 */
	public static void falseEverything() {
		// theSearchResult is not reset here, so it keeps the last item after the flags are
		// cleared.
		isForPlaying = false;
		isForDownloadingArchive = false;
		isForListeningArchive = false;
		isForWatchingTV = false;
		channelNumber = -1;
		isForWatchingArchive = false;
	}

	/**
	 * Shows the overlay and starts the shared spinner animation; the try block ignores a drawable
	 * that is not an AnimationDrawable or a missing activity.
	 */
	public void showLoadingSpinner() {
		loadingView.setVisibility(View.VISIBLE);
		try {
			((AnimationDrawable) PlayersActivity.instance.spinningGraphic).start();
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the shared spinner animation as well, with the same try block as showLoadingSpinner.
	 */
	public void hideLoadingSpinner() {
		loadingView.setVisibility(View.GONE);
		try {
			((AnimationDrawable) PlayersActivity.instance.spinningGraphic).stop();
		} catch (Exception e) {
		}
	}

	/**
	 * Persists a successful login with credentials, profile, permissions and the offline local
	 * time, and turns auto-login on so a later onResume with empty boxes can log in quietly.
	 * commit writes synchronously; onPostExecute calls this only when result is 1.
	 */
	public void saveUserNamePassword() {
		SharedPreferences.Editor e = mPref.edit();
		// The time is stored as a string by joining it to an empty string.
		e.putString(getString(R.string.pref_paid_service_login_last_access_time), "" + PlayersActivity.getCurrentLocalTimeOffline());
		e.putString(getString(R.string.pref_paid_service_username), username);
		e.putString(getString(R.string.pref_paid_service_password), password);
		e.putString(getString(R.string.pref_paid_service_name), name);
		e.putString(getString(R.string.pref_paid_service_email), email);
		e.putString(getString(R.string.pref_paid_service_access_valid_till), accessValidTill);
		e.putString(getString(R.string.pref_paid_service_membership_type), membership);
		e.putBoolean(getString(R.string.pref_paid_service_do_autologin), true);
		e.putBoolean(getString(R.string.pref_paid_service_is_channel_two_allowed), isChannelTwoPlayAllowed);
		e.putBoolean(getString(R.string.pref_paid_service_is_archive_listen_allowed), isArchiveListenAllowed);
		e.putBoolean(getString(R.string.pref_paid_service_is_archive_download_allowed), isArchiveDownloadAllowed);
		e.commit();
	}

	Runnable onKeyBoardHidden = new Runnable() {

		@Override
		public void run() {

		}
	};

	public void onKeyBoardHidden() {

	}

	/**
	 * Copies the static values filled by ReadCredentials into this fragment, then pushes username
	 * and password into the text boxes through fillOutForm.
	 */
	public void getUserNamePassword() {
		ReadCredentials.getUserNamePassword(PlayersActivity.instance);
		username = ReadCredentials.username;
		password = ReadCredentials.password;
		name = ReadCredentials.name;
		email = ReadCredentials.email;
		membership = ReadCredentials.membership;
		doLoginAutomatically =  ReadCredentials.doLoginAutomatically;
		isChannelTwoPlayAllowed =  ReadCredentials.isChannelTwoPlayAllowed;
		isArchiveListenAllowed =  ReadCredentials.isArchiveListenAllowed;
		isArchiveDownloadAllowed = ReadCredentials.isArchiveDownloadAllowed;  
		
		fillOutForm();
	}

	/**
	 * The asynchronous class that logs the member in and fetches the membership details
	 */
	class LoginInformationObtainer extends AsyncTask<Void, Void, Void> {

		/**
		 * JSON keys of the authentication reply; TAG_ACCESS_EXPIRY and TAG_EXPIRY share the value
		 * "expiry".
		 */
		public static final String TAG_ACCESS = "access";
		public static final String TAG_ACCESS_EXPIRY = "expiry";
		public static final String TAG_ARCHIVE_DOWNLOAD = "archive_download";
		public static final String TAG_ARCHIVE_PLAY = "archive_play";
		public static final String TAG_CHANNEL2 = "channel2";
		public static final String TAG_EMAIL = "email";
		public static final String TAG_EXPIRY = "expiry";
		public static final String TAG_MEMBERSHIP = "membership";
		public static final String TAG_NAME = "name";
		public static final String TAG_RESULT = "result";
		public static final String TAG_STATUS = "status";
		public static final String TAG_USER = "user";
		public static final String TAG_USERNAME = "username";

		/**
		 * 1 for success, -1 when the server rejected the credentials, and 0 for any network,
		 * parsing or encryption failure; written in doInBackground and read in onPostExecute.
		 */
		int result;
		// list to keep the membership details
		ArrayList<MembershipAttribute> listDetails = null;
		/**
		 * True only for the auto-login task; it makes onPreExecute show the loading text and
		 * selects the auto-login failure message.
		 */
		boolean ifFailShowUnableToLoadMessage;

		public LoginInformationObtainer() {
			ifFailShowUnableToLoadMessage = false;
		}

		public LoginInformationObtainer(boolean ifFailShowUnableToLoadMessage) {
			this.ifFailShowUnableToLoadMessage = ifFailShowUnableToLoadMessage;
		}

		/**
		 * Runs on the UI thread before the request: hides the keyboard and shows the loading
		 * overlay with its animation.
		 */
		@Override
		public void onPreExecute() {
			PlayersActivity.hideTheKeyboard(thisActivity);
			loadingView.setVisibility(View.VISIBLE);
			if (ifFailShowUnableToLoadMessage) {
				loading_text.setText(R.string.loading);
			}
			 try
			 {
			 ((AnimationDrawable)PlayersActivity.instance.spinningGraphic).start();
			 }
			 catch(Exception e)
			 {
			 }
		}

		/**
		 * Only a 0 from the local server falls back to the international one; -1 is final, so
		 * rejected credentials are not tried twice. Example: local unreachable gives 0, the
		 * international reply says ok, and result becomes 1.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			result = processMessageNew(D100Application.getServerToUseFivePointZeroForceLocal(true) + "authentication_user.php?auth=");
			// if a zero is returned, it means we could not log, so try the other server international
			if (result == 0) {
				result = processMessageNew(D100Application.getServerToUseFivePointZeroForceInternational(true) + "authentication_user.php?auth=");
			}
			Log.e("D100Members", "result is " + result);
			return null;
		}

		/**
		 * Builds an RSA public key from the hex modulus and exponent 65537 through the
		 * BouncyCastle "BC" provider. Any failure returns null, which makes cipher.init in
		 * rsaEncrypt throw, so rsaEncrypt returns null.
		 */
		private PublicKey getPublicKey() throws Exception {
			PublicKey key;
			try {
				BigInteger modulus = new BigInteger("C1F167575B4CD0E268F6E011518A3DA0D3D35E5D5232F3E8919AF0C8359E612DFEB7594192E7440A4265ABF4434882BA2A40056A233C954ADFDDBE4C23BE62ED7367311A91F29B52E557D68A29135A08A58B8D5DBB7E30913198EBC33D5FDA51B0F2A3832A248FACFF7F793383B8843CF2199EE23547704C91E02EA6ABDEDA53",16);
				Log.e("D100MembersBase64", "In Base 64, it is " + Base64.encode("C1F167575B4CD0E268F6E011518A3DA0D3D35E5D5232F3E8919AF0C8359E612DFEB7594192E7440A4265ABF4434882BA2A40056A233C954ADFDDBE4C23BE62ED7367311A91F29B52E557D68A29135A08A58B8D5DBB7E30913198EBC33D5FDA51B0F2A3832A248FACFF7F793383B8843CF2199EE23547704C91E02EA6ABDEDA53"));
				RSAPublicKeySpec rpks = new RSAPublicKeySpec(modulus, new BigInteger("65537"));
				// addProvider returns -1 and adds nothing when a provider of that name is already
				// installed, so repeat calls install it only once.
				Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
				KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
				key = kf.generatePublic(rpks);
			} catch (Throwable e) {
				Log.e("D100MembersWhatImSending", "exception occured in getting key it is " + e.getMessage() + " " + e.getClass());
				key = null;
			}
			return key;
		}

		/**
		 * Encrypts the UTF-8 bytes with RSA and PKCS#1 v1.5 padding and Base64-encodes the result
		 * for the URL. This padding limits input to the key's byte length minus 11, so long
		 * credentials make doFinal throw and the method return null.
		 */
		private String rsaEncrypt(String plain) {
			String s;
			try {
				Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
				byte[] input = plain.getBytes("UTF-8");
				final String RSA = "RSA/None/PKCS1Padding";
				Cipher cipher = Cipher.getInstance(RSA, "BC");
				Log.e("D100MembersWhatImSending", "cipher: " + cipher);
				// A fresh SecureRandom supplies the random padding bytes, so the same credentials
				// encrypt differently each time.
				SecureRandom random = new SecureRandom();
				Key pubKey = getPublicKey();
				cipher.init(Cipher.ENCRYPT_MODE, pubKey, random);
				byte[] encryptedBytes = cipher.doFinal(input);
				Log.e("D100MembersWhatImSending", "cipher: " + encryptedBytes);
				s = Base64.encode(encryptedBytes);
				Log.e("D100MembersWhatImSending", "cipher: " + s);
			} catch (Throwable e) {
				Log.e("D100MembersWhatImSending", "exception occured in encrypting it is " + e.getMessage() + " " + e.getClass());
				s = null;
			}
			// A null here makes URLEncoder.encode throw inside processMessageNew, whose catch
			// turns it into result 0.
			return s;
		}

		/**
		 * Runs on the UI thread and does nothing, not even hiding the spinner, if the fragment is
		 * detached. On result 1 it shows the details, saves the login, reloads the ribbon, then
		 * resumes one pending action, checked in this order: playing, archive download, archive
		 * listen, TV, archive video.
		 */
		@Override
		public void onPostExecute(Void aVoid) {
			Activity a = getActivity();
			if (a != null) {
				if (result == 1) {
					membershipDetails.setVisibility(View.VISIBLE);
					ArrayAdapter<MembershipAttribute> memberShipExplainList = new MembershipDetailsListAdapter(a, R.layout.membership_detail_list_item, listDetails, D100MembersLogin.this);
					membershipDetailsList.setAdapter(memberShipExplainList);
					saveUserNamePassword();
					Activity act = D100MembersLogin.this.getActivity();
					Log.e("D100MemebrsSuccessfulSignIn", " isForPlaying is " + isForPlaying + " isChannelTwoPlayAllowed " + isChannelTwoPlayAllowed);
					if (PlayersActivity.instance != null && PlayersActivity.instance.channelOneFragment != null) {
						PlayersActivity.instance.channelOneFragment.reloadRibbonMenu();
					}
					if ((isForPlaying || isForDownloadingArchive || isForListeningArchive || isForWatchingTV || isForWatchingArchive) && act != null) {
						// Copied first because falseEverything resets channelNumber to -1.
						int tempChannelNumber = channelNumber;
						// Needs channel-two permission. Channel 1 presses the channel-two
						// fragment's play button, 2 the channel-three one, and 0 the channel-one
						// one; any other value or a missing fragment or handler starts D100Service
						// instead.
						if (isForPlaying) {
							Log.e("D100MembersLogin", "tempChannelNumber is " + tempChannelNumber);
							// Flags are cleared before acting, so a later login does not run this
							// action again.
							D100MembersLogin.falseEverything();
							if (isChannelTwoPlayAllowed) {
								if (PlayersActivity.instance != null) {
									PlayersActivity.instance.otherViews.setVisibility(View.GONE);
									if (tempChannelNumber == 1 && PlayersActivity.instance.channelTwoFragment != null && PlayersActivity.instance.channelTwoFragment.playPauseButtonOnclick != null) {
										Log.e("D100MemebrsSuccessfulSignIn", "PlayersActivity.instance.fragment2.playPauseButton is " + PlayersActivity.instance.channelTwoFragment.playPauseButton);
										PlayersActivity.instance.channelTwoFragment.playPauseButtonOnclick.onClick(PlayersActivity.instance.channelTwoFragment.playPauseButton);
										PlayersActivity.comeBackToMainStatic();
									} else if (tempChannelNumber == 2 && PlayersActivity.instance.channelThreeFragment != null && PlayersActivity.instance.channelThreeFragment.playPauseButtonOnclick != null) {
										Log.e("D100MemebrsSuccessfulSignIn", "PlayersActivity.instance.fragment2.playPauseButton is " + PlayersActivity.instance.channelThreeFragment.playPauseButton);
										PlayersActivity.instance.channelThreeFragment.playPauseButtonOnclick.onClick(PlayersActivity.instance.channelThreeFragment.playPauseButton);
										PlayersActivity.comeBackToMainStatic();
									} else if (tempChannelNumber == 0 && PlayersActivity.instance.channelOneFragment != null && PlayersActivity.instance.channelOneFragment.playPauseButtonOnclick != null) {
										Log.e("D100MembersLoginSuccessful", "PlayersActivity.instance.channelOneFragment.playPauseButton is " + PlayersActivity.instance.channelOneFragment.playPauseButton);
										PlayersActivity.instance.channelOneFragment.playPauseButtonOnclick.onClick(PlayersActivity.instance.channelOneFragment.playPauseButton);
										PlayersActivity.comeBackToMainStatic();
									} else {
										PlayersActivity.instance.startService(new Intent(act, D100Service.class));
										PlayersActivity.comeBackToMainStatic();
									}
								}
							} else {
								Toast.makeText(act, getString(R.string.channel_two_play_not_permitted), Toast.LENGTH_LONG).show();
							}
							PlayersActivity.comeBackToMainStatic();
						} else if (isForDownloadingArchive) {

							// When allowed, starts downloading theSearchResult and shows the
							// archives, then hides the spinner and returns, skipping the shared
							// cleanup at the end. When denied, the flags stay set until the final
							// falseEverything below.
							PlayersActivity.comeBackToMainStatic();
							if (isArchiveDownloadAllowed) {
								PlayersActivity.comeBackToMainStatic();
								D100MembersLogin.falseEverything();
								PlayersActivity.instance.startNewDowloadAndShowDownloadManager(theSearchResult);
								if (PlayersActivity.instance.channelOneFragment != null) {
									PlayersActivity.instance.channelOneFragment.showArchives();
								}
								PlayersActivity.comeBackToMainStatic();
								hideLoadingSpinner();
								return;
							} else {
								Toast.makeText(act, getString(R.string.archive_download_not_permitted), Toast.LENGTH_LONG).show();
							}
						} 
						else if (isForListeningArchive) {

							PlayersActivity.comeBackToMainStatic();
							if (isArchiveListenAllowed) {
								PlayersActivity.comeBackToMainStatic();
								 // this will redirect to the archive channel and start playback
			                    if (PlayersActivity.instance != null) {
			                        // Switches the pager to page 4 unless the archive fragment
			                        // exists and is already displayed, then plays the last played
			                        // search result, not theSearchResult.
			                        if (PlayersActivity.instance.archiveFragment == null ||  PlayersActivity.currentChannelBeingDisplayed != 4)
			                        {
			                        	PlayersActivity.instance.mChannelChangerViewPager.setCurrentItem(4);
			                        }
			                        PlayersActivity.instance.otherViews.setVisibility(View.GONE);
			                        if (PlayersActivity.instance.archiveFragment != null) {
			                            PlayersActivity.instance.archiveFragment.srp = PlayersActivity.instance.getLastPlayedSearchResultPost();
			                            PlayersActivity.instance.archiveFragment.startPlayback();
			                        }
			                        PlayersActivity.comeBackToMainStatic();
			                    }
								
								
							} else {
								PlayersActivity.comeBackToMainStatic();
								Toast.makeText(act, getString(R.string.archive_play_not_permitted), Toast.LENGTH_LONG).show();
							}
							D100MembersLogin.falseEverything();
						} 
						else if (isForWatchingTV) {

							PlayersActivity.comeBackToMainStatic();
							// TV watching is gated by the channel-two permission and starts the
							// channel saved in tempChannelNumber.
							if (isChannelTwoPlayAllowed) {
								PlayersActivity.comeBackToMainStatic();
								D100MembersLogin.falseEverything();
								PlayersActivity.instance.initAndStartVlf(tempChannelNumber);
								PlayersActivity.instance.otherViews.setVisibility(View.GONE);
								PlayersActivity.comeBackToMainStatic();
							} else {
								PlayersActivity.comeBackToMainStatic();
								Toast.makeText(act, getString(R.string.channel_two_play_not_permitted), Toast.LENGTH_LONG).show();
							}
							PlayersActivity.comeBackToMainStatic();
						} 
						else if (isForWatchingArchive) {

							PlayersActivity.comeBackToMainStatic();
							// Archive video is gated by the listen permission, not the download
							// one, and starts theSearchResult.
							if (isArchiveListenAllowed) {
								PlayersActivity.comeBackToMainStatic();
								Log.e("D100MemebrsSuccessfulSignIn", "  in isForDownloadingArchive block ");
								D100MembersLogin.falseEverything();
								Log.e("D100ArchivesVideoChecker", "going again for init and startvlf");
								PlayersActivity.instance.initAndStartVlf(theSearchResult);
								PlayersActivity.comeBackToMainStatic();
								if (PlayersActivity.instance.channelOneFragment != null) {
									PlayersActivity.instance.channelOneFragment.showArchives();
								}
								PlayersActivity.comeBackToMainStatic();
							} else {
								PlayersActivity.comeBackToMainStatic();
								Toast.makeText(act, getString(R.string.archive_watch_not_permitted), Toast.LENGTH_LONG).show();
							}
							PlayersActivity.comeBackToMainStatic();
						}
						// The cast is needed because otherViews belongs to PlayersActivity; any
						// other activity type skips it.
						if (act instanceof PlayersActivity) {
							((PlayersActivity) act).otherViews.setVisibility(View.GONE);
						}
						// Clears the flags on paths that did not clear them already, such as a
						// denied archive download.
						D100MembersLogin.falseEverything();
						PlayersActivity.comeBackToMainStatic();
						PlayersActivity.comeBackToMainStatic();
					}

				} else
				// the username and password does not match or something went
				// wrong
				{
					// -1 wipes the saved login and reloads the now-empty form. 0 keeps the saved
					// credentials but switches the auto-login preference off.
					if (result == -1) {
						resetEverything();
						D100MembersLogin.falseEverything();
						fillOutForm();
					} else {
						// something went wrong, disable it
						SharedPreferences.Editor e = mPref.edit();
						e.putBoolean(getString(R.string.pref_paid_service_do_autologin), false);
						e.commit();
					}

					if (PlayersActivity.instance != null && PlayersActivity.instance.channelOneFragment != null) {
						PlayersActivity.instance.channelOneFragment.reloadRibbonMenu();
					}
					loginLayout.setVisibility(View.VISIBLE);
					membershipDetails.setVisibility(View.GONE);
					// Result 0 from auto-login shows unable_to_load_login_again, 0 from the button
					// shows unable_to_login_network, and -1 shows unable_to_login.
					messageOK(getString(result == 0 ? (this.ifFailShowUnableToLoadMessage ? R.string.unable_to_load_login_again : R.string.unable_to_login_network) : R.string.unable_to_login));
				}

				// Reached on every attached path except a permitted archive download, which
				// returned early.
				loadingView.setVisibility(View.GONE);
				PlayersActivity.comeBackToMainStatic();
				try
				 {
				((AnimationDrawable)PlayersActivity.instance.spinningGraphic).stop();
				 }
				 catch(Exception e)
				 {
				 }
				PlayersActivity.comeBackToMainStatic();
			}
		}


		/**
		 * The avatar file name is the MD5 of the email plus ".png", or null when there is no
		 * email.
		 */
		public String getImageFileName() {
			String s;
			if (PlayersActivity.isNotEmptyOrNull(email)) {
				String hash = PlayersActivity.getMD5for(email);
				Log.e("AvatarGet", "returning image filename " + hash + ".png");
				s = hash + ".png";
			} else {
				s = null;
			}
			return s;
		}

		public boolean doesImageFileExist() {
			boolean doesExistsFile;
			if (PlayersActivity.isNotEmptyOrNull(email)) {
				String fileName = getImageFileName();
				doesExistsFile = ImageGetterSetter.doesExistsFile(fileName);
				Log.e("AvatarGet", "returning result of image file exists " + doesExistsFile);
			} else {
				doesExistsFile = false;
			}
			return doesExistsFile;
		}

		/**
		 * Runs on the background thread. Clears the profile and permissions first, so a failed
		 * attempt keeps none of the previous member's values. Returns 1 when the reply's result
		 * contains "ok" and -1 when it does not. Returns 0 when JSONParser flags an error, the
		 * reply is null, or anything throws, including a missing required key.
		 */
		public int processMessageNew(String url) {
			Log.e("D100Members", " getting member info");
			resetAll();
			try {
				// The parts are joined without URL-encoding, for example
				// "username=u1&password=p1"; only the ciphertext is URL-encoded below.
				String plainText = "username=" + username + "&password=" + password;
				Log.e("D100MembersWhatImSending", "username=" + username);
				plainText = rsaEncrypt(plainText);
				Log.e("D100MembersWhatImSendingEncrypted", plainText);
				JSONObject json = JSONParser.getJSONFromUrl(url + URLEncoder.encode(plainText));
				if (!JSONParser.errorOccured && json != null) {
					String result = json.getString(TAG_RESULT);
					Log.e("D100Members", "There is a response:\n " + json.toString(2) + " result is .." + result + ".. string is " + json.getString(TAG_RESULT) + " result.contains(ok) is " + result.contains("ok"));
					// contains, not equals, so any result text that includes "ok" counts as
					// success.
					if (result.contains("ok")) {
						JSONObject user = json.getJSONObject(TAG_USER);
						name = user.getString(TAG_NAME);
						email = user.getString(TAG_EMAIL);
						// The server's username replaces the typed one when present; if the key is
						// missing, the typed value stays.
						try {
							username = user.getString(TAG_USERNAME);
						} catch (Throwable t) {
						}
						if (PlayersActivity.instance != null) {
							// Drops the old avatar before this member's is found. It then loads
							// the cached file, downloading it first if absent, and falls back to
							// the member icon.
							PlayersActivity.instance.avatarDrawable = null;
						}

						String fileName = getImageFileName();
						if (!doesImageFileExist()) {
							boolean resultofDownloading = ImageGetterSetter.downloadImageFile(fileName, PlayersActivity.getGravatarIconLink(email));
							Log.e("AvatarGet", "resultofDownloading is " + resultofDownloading);
						}

						Log.e("AvatarGet", "PlayersActivity.instance is " + PlayersActivity.instance);
						if (PlayersActivity.instance != null) {
							PlayersActivity.instance.avatarDrawable = ImageGetterSetter.getDrawableFromPath(fileName);
							Log.e("AvatarGet", "trying file, PlayersActivity.instance.avatarDrawable is " + PlayersActivity.instance.avatarDrawable);
							if (PlayersActivity.instance.avatarDrawable == null) {
								PlayersActivity.instance.avatarDrawable = PlayersActivity.instance.getResources().getDrawable(R.drawable.menu_member);
							}
							Log.e("AvatarGet", "trying resource, PlayersActivity.instance.avatarDrawable is " + PlayersActivity.instance.avatarDrawable);
						}
						JSONObject access = user.getJSONObject(TAG_ACCESS);
						String channel2access, archivePlay, archiveDownload;

						channel2access = access.getString(TAG_CHANNEL2);
						// getLong reads each flag as a number, and joining it to "" makes a string
						// that isAllowed can compare; 1 becomes "1".
						archivePlay = "" + access.getLong(TAG_ARCHIVE_PLAY);
						archiveDownload = "" + access.getLong(TAG_ARCHIVE_DOWNLOAD);

						// Membership is optional; when it is missing or conversion fails, the
						// field keeps its prior value, since resetAll does not clear it.
						try {
							membership = user.getString(TAG_MEMBERSHIP);
							membership = D100Archive.membershipTypeToString(membership);
						} catch (Throwable t) {
						}

						isChannelTwoPlayAllowed = isAllowed(channel2access);
						isArchiveListenAllowed = isAllowed(archivePlay);
						isArchiveDownloadAllowed = isAllowed(archiveDownload);

						Log.e("D100MemebrsSuccessfulSignIn"," archiveDownload is " + archiveDownload + "TAG_ARCHIVE_DOWNLOAD isarchive_downloadisAllowed(archiveDownload) is" + isAllowed(archiveDownload) + " isArchiveDownloadAllowed " + isArchiveDownloadAllowed);
						String archiveExpiry = access.getString(TAG_ACCESS_EXPIRY);
						accessValidTill = archiveExpiry;

						// Rows for the details list, in display order; the membership row is left
						// out when it is empty.
						listDetails = new ArrayList<MembershipAttribute>();
						listDetails.add(new MembershipAttribute(TAG_USERNAME, username));
						listDetails.add(new MembershipAttribute(TAG_NAME, name));
						listDetails.add(new MembershipAttribute(TAG_EMAIL, email));
						if (PlayersActivity.isNotEmptyOrNull(membership)) {
							listDetails.add(new MembershipAttribute(TAG_MEMBERSHIP, membership));
						}
						listDetails.add(new MembershipAttribute("channel2access", channel2access));
						listDetails.add(new MembershipAttribute("archivePlay", archivePlay));
						listDetails.add(new MembershipAttribute("archiveDownload", archiveDownload));
						listDetails.add(new MembershipAttribute("archiveExpiry", archiveExpiry));
						return 1;
					} else {
						// wrong password and/or username
						return -1;
					}
				}
			} catch (Throwable t) {
				Log.e("D100Members", "error occured", t);
			}
			return 0;
		}

		/**
		 * True only for an exact match with the configured true-value string; null gives false.
		 */
		public boolean isAllowed(String value) {
			return value != null && value.equals(D100Archive.getStringFromPlayers(R.string.d100_members_authentication_json_true_value));
		}

		/**
		 * Accepts either of two configured status strings; null gives false.
		 */
		public boolean isActiveState(String value) {
			Log.e("D100MembersStatusCheck", "value is " + value + " getString(R.string.d100_members_authentication_json_status_true_value_two) is " + D100Archive.getStringFromPlayers(R.string.d100_members_authentication_json_status_true_value_two) + " value.equals(getString(R.string.d100_members_authentication_json_status_true_value_two)) is " + (value != null && value.equals(D100Archive.getStringFromPlayers(R.string.d100_members_authentication_json_status_true_value_two))));
			return value != null && (value.equals(D100Archive.getStringFromPlayers(R.string.d100_members_authentication_json_status_true_value)) || value.equals(D100Archive.getStringFromPlayers(R.string.d100_members_authentication_json_status_true_value_two)));
		}

		/**
		 * username, password and membership are left as they are.
		 */
		public void resetAll() {
			name = "";
			email = "";
			isChannelTwoPlayAllowed = false;
			isArchiveListenAllowed = false;
			isArchiveDownloadAllowed = false;
			accessValidTill = "";
		}
	}

	/**
	 * Blanks every saved credential and permission and turns auto-login off, including the
	 * account-active flag that saveUserNamePassword never writes. It then reloads through
	 * getUserNamePassword, which fills the form from the now-blank preferences.
	 */
	public void resetEverything() {
		// remove the password
		SharedPreferences.Editor e = mPref.edit();
		e.putString(getString(R.string.pref_paid_service_username), "");
		e.putString(getString(R.string.pref_paid_service_password), "");
		e.putString(getString(R.string.pref_paid_service_name), "");
		e.putString(getString(R.string.pref_paid_service_email), "");
		e.putString(getString(R.string.pref_paid_service_access_valid_till), "");
		e.putString(getString(R.string.pref_paid_service_membership_type), "");
		e.putBoolean(getString(R.string.pref_paid_service_do_autologin), false);
		e.putBoolean(getString(R.string.pref_paid_service_is_account_active), false);
		e.putBoolean(getString(R.string.pref_paid_service_is_channel_two_allowed), false);
		e.putBoolean(getString(R.string.pref_paid_service_is_archive_listen_allowed), false);
		e.putBoolean(getString(R.string.pref_paid_service_is_archive_download_allowed), false);
		e.commit();

		// get the user name and password
		getUserNamePassword();

	}

	/**
	 * Disables auto-login, hides the details, wipes the saved login, drops the avatar and shows
	 * the form again. It then removes all downloads, refreshes the ribbon and stops the service if
	 * a paid channel is playing. getUserNamePassword runs here and again inside resetEverything.
	 */
	public void signout() {
		// disable the automatic login
		SharedPreferences.Editor e = mPref.edit();
		e.putBoolean(getString(R.string.pref_paid_service_do_autologin), false);
		e.commit();

		membershipDetails.setVisibility(View.GONE);
		resetEverything();

		if (PlayersActivity.instance != null) {
			PlayersActivity.instance.avatarDrawable = null;
		}

		// show the edittext
		loginLayout.setVisibility(View.VISIBLE);
		// remove all downloads too
		if (PlayersActivity.instance != null) {
			PlayersActivity.instance.removeAllDownloads();
		}

		// get the user name and password
		getUserNamePassword();

		if (PlayersActivity.instance != null && PlayersActivity.instance.channelOneFragment != null) {
			PlayersActivity.instance.channelOneFragment.reloadRibbonMenu();
		}
		if (D100Service.instance != null && D100Service.isPaidChannelPlaying()) {
			D100Service.instance.stopSelf();
		}
	}

	/**
	 * Copies the username and password fields into the text boxes; the null checks cover calls
	 * made before onCreateView found the boxes.
	 */
	public void fillOutForm() {
		if (usernameField != null) {
			usernameField.setText(username);
		}

		if (passwordField != null)
		{
			passwordField.setText(password);
		}
	}

}
