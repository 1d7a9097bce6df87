/*
 * Runs the verification-code step of setup. It can also log in directly when an account username
 * is already stored. onCreateView picks the path. With a stored username it hides code entry and
 * starts LoginTasker with stage 1. Otherwise it shows the code field and attaches to or starts the
 * resend countdown in ReenableThread. Tapping next sends the typed code through LoginTasker with
 * stage 2. Tapping resend runs LoginRequester with stage 1, which requests a new message using the
 * details the registration form saved. Both tasks share the fragment's stage, pin, preferences and
 * form fields. Both also share the spinner drawable held by PlayersActivity.
 */
package org.linphone.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hk.d100.D100Application;
import hk.d100.D100Archive;
import hk.d100.PlayerPreferences;
import hk.d100.PlayersActivity;
import hk.d100.R;

import org.linphone.LinphoneActivity;

public class GenericLoginFragment extends Fragment implements
		View.OnClickListener {
	View view;
	View d100Logo, next, back;
	public View backOut;
	TextView time_to_wait, callStartingText;
	private ImageView forgetMe;
	ImageView spinner;
	public static String loginString = "", passwordString = "",
			domainString = "";
	SharedPreferences mPref;
	View resend;
	View callStarting, codeLayout;
	TextView helpText;
	/**
	 * Set from the code field in onClick. It is still null when onCreateView starts LoginTasker on
	 * the stored-username path.
	 */
	private String pin;
	private EditText verificationCode;
	/**
	 * Countdown thread shared through ReenableThread's static accessors. recheckTime refreshes
	 * this reference and renableButton clears it once resending is allowed again.
	 */
	ReenableThread rt;
	/**
	 * Copied from rt.wt by recheckTime. Resend is enabled only when this is zero or less.
	 */
	long secondsRemainingToRenable;

	/**
	 * Finishes the hosting setup activity. It prefers the static SetupActivity instance and falls
	 * back to getActivity only if that is a SetupActivity. If neither exists, it does nothing.
	 */
	View.OnClickListener backOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SetupActivity a = null;
			if (SetupActivity.instance() != null) {
				a = SetupActivity.instance();
			} else if (getActivity() != null
					&& getActivity() instanceof SetupActivity) {
				a = (SetupActivity) getActivity();
			}

			if (a != null) {
				a.finish();
			}
		}
	};

	/**
	 * Resend stays disabled after this tap. Nothing here turns it back on; renableButton or
	 * recheckTime enable it again.
	 */
	View.OnClickListener resender = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			resend.setEnabled(false);
			// LoginRequester sends name_entered, email_entered, countryCode and
			// personalPartNumber. Those come from getRegistrationDetailsInForm, last run by
			// setHelpText, not from the fields this call fills.
			getRegistrationDetails();
			stage = 1;
			// The channel comes from the channel PlayersActivity is displaying, while LoginTasker
			// is given SetupActivity.channelNo.
			new LoginRequester(PlayersActivity.currentChannelBeingDisplayed)
					.execute();
		}
	};

	/**
	 * Returns to the registration fragment and refills its inputs. The static activity instance is
	 * preferred over getActivity.
	 */
	View.OnClickListener goBack = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (SetupActivity.instance() != null) {
				SetupActivity.instance().displayRegistrationFragment();
				SetupActivity.instance().registerationFragment
						.fillUpDetails();
			} else if (getActivity() != null) {
				((SetupActivity) getActivity()).displayRegistrationFragment();
				((SetupActivity) getActivity()).registerationFragment
						.fillUpDetails();
			}

		}
	};

	String name, email, number, countryName, countryCode, personalPartNumber;
	String name_entered, email_entered;
	/**
	 * Passed unchanged to genericRequestLogIn. 1 is used for resend requests and for the
	 * stored-username login, 2 for submitting a typed code. LoginTasker's success branch clears
	 * the message counters only on 2.
	 */
	int stage = 0;// represents which stage of sending messages we're on

	/**
	 * Needs mPref, which onCreateView sets. When PlayersActivity.instance is null, all three
	 * values stay empty strings.
	 */
	public void getRegistrationDetails() {
		name = "";
		email = "";
		number = "";
		if (PlayersActivity.instance != null) {
			name = mPref.getString(D100Archive.getStringFromPlayers(R.string.pref_name), "");
			email = mPref.getString(D100Archive.getStringFromPlayers(R.string.pref_email), "");
			number = mPref.getString(D100Archive.getStringFromPlayers(R.string.pref_phone_number), "");
		}
	}

	/**
	 * Loads the values the registration form stored, each defaulting to an empty string. When
	 * mPref is null, the reset values above are kept.
	 */
	public void getRegistrationDetailsInForm() {
		name_entered = "";
		email = "";
		countryCode = "";
		countryName = "";
		personalPartNumber = "";

		if (mPref != null) {
			name_entered = mPref.getString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_name), "");
			email_entered = mPref.getString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_email), "");
			countryName = mPref.getString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_countryName), "");
			countryCode = mPref.getString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_country_code), "");
			personalPartNumber = mPref.getString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_personal_number), "");
		}
	}

	/**
	 * Joins country code and local number without a separator: "44" and "7700900000" become
	 * "447700900000" inside the help text. If String.format throws, the unformatted resource text
	 * is shown instead. Nothing happens until helpText is bound.
	 */
	public void setHelpText() {
		if (helpText != null) {
			getRegistrationDetailsInForm();
			String numberSentMessageTo = countryCode + personalPartNumber;
			String text;
			text = D100Archive.getStringFromPlayers(R.string.verification_code_help_text);

			try {
				text = String.format(D100Archive.getStringFromPlayers(R.string.verification_code_help_text), numberSentMessageTo);
			} catch (Throwable t) {

			}

			helpText.setText(text);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.setup_generic_login, container, false);

		// Both candidate contexts belong to the same app, so either yields the app's default
		// preferences file. At least one instance must exist here.
		mPref = PreferenceManager.getDefaultSharedPreferences(SetupActivity
				.instance() != null ? SetupActivity.instance()
				: PlayersActivity.instance);
		// The stored username decides the branch below. The password and domain are read only for
		// the Runnable further down.
		final String usernametoshow = mPref.getString(
				getString(R.string.pref_username_key), "");
		final String passwordtoshow = mPref.getString(
				getString(R.string.pref_passwd_key), "");
		final String domaintoshow = mPref.getString(
				getString(R.string.pref_domain_key), "");

		d100Logo = view.findViewById(R.id.d100Logo);
		verificationCode = (EditText) view.findViewById(R.id.setup_username);
		verificationCode.setOnEditorActionListener(codeAction);
		verificationCode.setOnFocusChangeListener(codeFocus);
		// The code field is prefilled with the stored username. When that is non-empty, the field
		// is disabled and hidden below.
		verificationCode.setText(usernametoshow);
		back = view.findViewById(R.id.back);
		back.setOnClickListener(goBack);

		backOut = view.findViewById(R.id.backOut);
		
		backOut.setOnClickListener(backOnClick);
		resend = view.findViewById(R.id.resend);
		resend.setOnClickListener(resender);

		Typeface tf = Typeface.createFromAsset(getResources().getAssets(),
				"arial.ttf");
		Typeface.createFromAsset(getResources().getAssets(),
				"myriad_pro_regular.otf");
		// Only the Arial typeface is applied here; applyFontsToAll runs over the whole view at the
		// end.
		verificationCode.setTypeface(tf);

		next = view.findViewById(R.id.setup_apply);
		next.setOnClickListener(this);

		mPref.getBoolean(getString(R.string.pref_guest_logged_in), false);
		new Handler();
		// created but never posted
		new Runnable() {
			@Override
			public void run() {
				Log.e("About to restart checking", "ok");
				SetupActivity.instance().logIn(usernametoshow, passwordtoshow,
						domaintoshow, false);
			}
		};
		Log.e("GenericLoginFragment", "usernametoshow is " + usernametoshow);
		resend = view.findViewById(R.id.resend);
		callStarting = view.findViewById(R.id.call_starting);
		callStartingText = (TextView) view
				.findViewById(R.id.call_starting_text);
		spinner = (ImageView) view.findViewById(R.id.spinner);
		codeLayout = view.findViewById(R.id.verification_code_layout);

		// A stored username means an account already exists. The code UI is hidden and LoginTasker
		// logs in directly with stage 1, so no pin is sent.
		if (usernametoshow.length() > 0) {

			verificationCode.setEnabled(false);
			verificationCode.setVisibility(View.GONE);
			next.setVisibility(View.GONE);
			if (callStarting != null) {
				callStarting.setVisibility(View.VISIBLE);
			}

			if (codeLayout != null) {
				codeLayout.setVisibility(View.GONE);
			}
			// This line requires SetupActivity.instance() to be non-null; it hides the activity's
			// menu.
			SetupActivity.instance().findViewById(R.id.menu).setVisibility(
					View.GONE);
			if (view != null
					&& view.findViewById(R.id.verification_help_text) != null) {
				((TextView) view.findViewById(R.id.verification_help_text))
						.setVisibility(View.GONE);
			}
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(getActivity().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			stage = 1;
			new LoginTasker(SetupActivity.channelNo).execute();
		} else {
			Log.e("GenericLoginFragment", "I'm else of showVerificationHelpText");
			if (view != null
					&& view.findViewById(R.id.verification_help_text) != null) {
				((TextView) view.findViewById(R.id.verification_help_text))
						.setVisibility(View.VISIBLE);
			}
			if (callStarting != null) {
				callStarting.setVisibility(View.GONE);
			}
			stage = 2;
			resend.setEnabled(false);
			int noOfMsgs = getNoOfMsgSent();
			Log.e("SetupActivityNoOfMessages", "noOfMsgs is " + noOfMsgs);

			// An already running countdown is reused so a new fragment does not start a second
			// one. A new instance is requested only when none exists or the existing one has
			// stopped.
			rt = ReenableThread.getExistingInstanceDontInstantiate();
			if (rt == null || rt.isRunning == false) {
				rt = ReenableThread.getInstance(noOfMsgs);
			}
			// Thread.start on a thread that has already started throws
			// IllegalThreadStateException, so isRunning guards the call.
			if (!rt.isRunning)
				rt.start();
		}

		// helpText is bound only here, after both branches, so this setHelpText call is the one
		// that fills the help text.
		helpText = (TextView) view.findViewById(R.id.verification_help_text);
		setHelpText();

		time_to_wait = (TextView) view.findViewById(R.id.time_to_wait);

		PlayersActivity.applyFontsToAll(view);

		return view;
	}

	/**
	 * Any editor action, such as the keyboard's done key, acts like tapping next. Returning false
	 * leaves the default handling in place.
	 */
	TextView.OnEditorActionListener codeAction = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			onClick(next);
			return false;
		}
	};
	/**
	 * The logo view is hidden while the code field has focus and shown again when focus leaves.
	 */
	View.OnFocusChangeListener codeFocus = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (d100Logo != null) {
				if (hasFocus) {
					d100Logo.setVisibility(View.GONE);
				} else {
					d100Logo.setVisibility(View.VISIBLE);
				}
			}
		}

	};

	/**
	 * Returns 0 before onCreateView has set mPref, and 0 when no count is stored.
	 */
	int getNoOfMsgSent() {
		return mPref != null ? mPref.getInt(D100Archive.getStringFromPlayers(R.string.pref_total_sms_sent), 0) : 0;
	}

	/**
	 * Registers this fragment on the setup activity each time it resumes, preferring the static
	 * instance.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (SetupActivity.instance() != null) {
			SetupActivity.instance().genericLoginFragment = this;
		} else if (getActivity() != null) {
			((SetupActivity) getActivity()).genericLoginFragment = this;
		}
	}

	/**
	 * The tapped view is disabled first so repeated taps do not start several tasks. It is
	 * re-enabled on empty input, for ids other than the two handled, or by LoginTasker when it
	 * finishes. syncComplete is set whatever view was tapped.
	 */
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		v.setEnabled(false);
		LinphoneActivity.syncComplete = true;
		if (id == R.id.setup_apply || id == R.id.image) {
			Log.e("D100PhoneIn",
					"Inside signIn onclick block login.getText() is "
							+ verificationCode.getText());

			// A code of only spaces counts as empty. A non-empty code is sent untrimmed.
			if (verificationCode.getText().toString().trim().length() == 0) {
				messageOK(getString(R.string.first_launch_no_login_password),
						false);
				v.setEnabled(true);
				verificationCode.setEnabled(true);
				Log.e("D100PhoneIn",
						"Inside signIn onclick empty fields block");

			} else {
				Log.e("D100PhoneIn", "Starting async task");

				pin = verificationCode.getText().toString();
				stage = 2;
				// This set to the inverse of PlayerPreferences.verifyOnly.
				doStartCalling = !PlayerPreferences.verifyOnly;
				new LoginTasker(SetupActivity.channelNo).execute();

			}
		} else {
			v.setEnabled(true);
		}
	}

	/**
	 * The dialog uses SetupActivity.instance() as its context and cannot be cancelled, so OK is
	 * the only way out. With doFinish true, OK also finishes the setup activity if it still
	 * exists.
	 */
	public void messageOK(String message, final boolean doFinish) {
		if (message != null) {
			final AlertDialog ad = new AlertDialog.Builder(
					SetupActivity.instance()).create();
			ad.setCancelable(false);
			ad.setMessage(message);
			ad.setButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					if (SetupActivity.instance() != null && doFinish) {
						SetupActivity.instance().finish();
					}
				}
			});
			ad.show();
		}
	}

	/**
	 * After OK it finishes getActivity(), not the static setup instance.
	 */
	public void messageOKDoFinish(String message) {
		if (message != null) {
			final AlertDialog ad = new AlertDialog.Builder(
					SetupActivity.instance() != null ? SetupActivity.instance()
							: getActivity()).create();
			ad.setCancelable(false);
			ad.setMessage(message);
			ad.setButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					getActivity().finish();
				}
			});
			ad.show();
		}
	}

	/**
	 * Sends the code, or performs the direct login, and then logs in with the stored account.
	 * onPreExecute runs on the UI thread. Its name, email and countryCode writes go to this
	 * class's own fields declared at the bottom, which hide the fragment's fields of the same
	 * names.
	 */
	class LoginTasker extends AsyncTask<Void, Void, Void> {
		String[] resultint;
		int channelNo;

		LoginTasker(int cNo) {
			channelNo = cNo;
		}

		@Override
		protected void onPreExecute() {
			name = mPref.getString(getString(R.string.pref_name), "");
			email = mPref.getString(getString(R.string.pref_email), "");
			countryCode = mPref.getString(
					getString(R.string.pref_country_code), "");
			phoneNumber = mPref.getString(
					getString(R.string.pref_phone_number), "");
			callStarting.setVisibility(View.VISIBLE);
			callStartingText.setText(R.string.verifying);
			codeLayout.setVisibility(View.GONE);

			if (PlayersActivity.instance != null
					&& PlayersActivity.instance.spinningGraphic != null) {
				spinner.setImageDrawable(PlayersActivity.instance.spinningGraphic);
				((AnimationDrawable) PlayersActivity.instance.spinningGraphic)
						.start();
			}
		}

		/**
		 * If the setup activity is gone, resultint stays null and onPostExecute takes the first
		 * error branch.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			SetupActivity sa = SetupActivity.instance();
			if (sa != null) {
				Log.e(" In doinbackground generic login, ((PlayersActivity) GenericLoginFragment.this) is",
						 "ok" + GenericLoginFragment.this);

				// In debug mode no request is made. A number to call is chosen from the displayed
				// channel and the result is set to "0", the success code.
				if (D100Application.DEBUG_MODE) {
					if (PlayersActivity.currentChannelBeingDisplayed == 0) {
						PlayersActivity.numberToCall = "1009";
					} else if (PlayersActivity.currentChannelBeingDisplayed == 1) {
						PlayersActivity.numberToCall = "1004";
					} else {
						PlayersActivity.numberToCall = "1009";
					}

					resultint = new String[] { "0" };
				} else {
					// stage and pin are read from the fragment when the task runs, not when it was
					// created.
					resultint = SetupActivity.genericRequestLogIn(
							getActivity(), name, email, countryCode,
							phoneNumber, pin, stage, channelNo);

				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			hk.d100.Log
					.e("ReenableD100PhoneInCalling",
							"in generic login resultint is " + resultint
									+ " stage is " + stage);
			if (PlayersActivity.instance != null
					&& PlayersActivity.instance.spinningGraphic != null) {
				((AnimationDrawable) PlayersActivity.instance.spinningGraphic)
						.stop();
			}

			// Result codes: null or empty shows the generic error and finishes; "0.5" send error;
			// "0.75" pin send error; "0.6" wrong pin; any other value but "0" is the generic error
			// with finish. Every failure branch re-enables next and brings back the code layout.
			if (PlayersActivity.isEmptyOrNull(resultint)) {
				messageOKDoFinish(getString(R.string.error));
				next.setEnabled(true);
				callStarting.setVisibility(View.GONE);
				codeLayout.setVisibility(View.VISIBLE);
			} else if (resultint[0].equalsIgnoreCase("0.5")) {
				messageOK(getString(R.string.message_send_error), false);
				next.setEnabled(true);
				callStarting.setVisibility(View.GONE);
				codeLayout.setVisibility(View.VISIBLE);
			} else if (resultint[0].equalsIgnoreCase("0.75")) {
				messageOK(getString(R.string.pin_send_error), false);
				next.setEnabled(true);
				callStarting.setVisibility(View.GONE);
				codeLayout.setVisibility(View.VISIBLE);
			} else if (resultint[0].equalsIgnoreCase("0.6")) {
				messageOK(getString(R.string.message_pin_incorrect), false);
				next.setEnabled(true);
				callStarting.setVisibility(View.GONE);
				codeLayout.setVisibility(View.VISIBLE);
			} else if (!resultint[0].equalsIgnoreCase("0")) {
				messageOKDoFinish(SetupActivity.instance().getString(
						R.string.error));
				next.setEnabled(true);
				callStarting.setVisibility(View.GONE);
				codeLayout.setVisibility(View.VISIBLE);
			} else {

				// Only a verified code (stage 2) clears the sent-message count and the ten
				// per-message timestamps. Each timestamp key is the base string with a number
				// appended, for example the base key plus "3".
				if (stage == 2) {
					SharedPreferences.Editor e = mPref.edit();
					e.remove(getString(R.string.pref_total_sms_sent));
					e.remove(getString(R.string.pref_sent_time_of_message_number)
							+ 1);
					e.remove(getString(R.string.pref_sent_time_of_message_number)
							+ 2);
					e.remove(getString(R.string.pref_sent_time_of_message_number)
							+ 3);
					e.remove(getString(R.string.pref_sent_time_of_message_number)
							+ 4);
					e.remove(getString(R.string.pref_sent_time_of_message_number)
							+ 5);
					e.remove(getString(R.string.pref_sent_time_of_message_number)
							+ 6);
					e.remove(getString(R.string.pref_sent_time_of_message_number)
							+ 7);
					e.remove(getString(R.string.pref_sent_time_of_message_number)
							+ 8);
					e.remove(getString(R.string.pref_sent_time_of_message_number)
							+ 9);
					e.remove(getString(R.string.pref_sent_time_of_message_number)
							+ 10);
					e.commit();

					// In verify-only mode the success dialog finishes the activity. The flag is
					// reset and the method returns before logIn, so next is not re-enabled.
					if (PlayerPreferences.verifyOnly) {
						messageOKDoFinish(getString(R.string.verification_successful));
						PlayerPreferences.verifyOnly = false;
						return;
					} else {
						if (SetupActivity.instance() != null) {
							Toast.makeText(
									SetupActivity.instance(),
									getString(R.string.verification_successful),
									Toast.LENGTH_LONG).show();
						}

					}

				}
				hk.d100.Log.e("D100PhoneInCalling", "logging in ");
				// Reached on success for stage 1, and for stage 2 when not verify-only. It logs in
				// with the stored username, password and domain, reading the key names through
				// SetupActivity's resources.
				SetupActivity
						.instance()
						.logIn(mPref.getString(
								SetupActivity
										.instance()
										.getString(R.string.pref_username_key),
								""),
								mPref.getString(
										SetupActivity
												.instance()
												.getString(
														R.string.pref_passwd_key),
										""),
								mPref.getString(
										SetupActivity
												.instance()
												.getString(
														R.string.pref_domain_key),
										""), false);
				Log.e(" In onPostExecute generic login 2 after if block",
						 " PlayersActivity.instance() is "
								+ SetupActivity.instance());
				next.setEnabled(true);
				verificationCode.setEnabled(true);
			}

		}

		/**
		 * These hide the fragment fields of the same names, so LoginTasker's reads stay inside the
		 * task.
		 */
		private String phoneNumber;
		private String name;
		private String countryCode;
		private String email;
	}

	/**
	 * With the sent count at or above MAX_NO_MSG_TILL_BLOCK, it shows the limit message, keeps
	 * resend visible but disabled, and disables back. Otherwise it enables resend, clears rt and
	 * hides the wait text.
	 */
	Runnable renableButton = new Runnable() {
		@Override
		public void run() {

			int noOfMsgs = getNoOfMsgSent();
			Log.e("Reenable", "noOfMsgs " + noOfMsgs);
			if (noOfMsgs >= D100Application.MAX_NO_MSG_TILL_BLOCK) {
				time_to_wait
						.setText(R.string.max_no_sms_reached);

				time_to_wait.setVisibility(View.VISIBLE);
				resend.setVisibility(View.VISIBLE);
				resend.setEnabled(false);

				back.setEnabled(false);
			} else {

				resend.setVisibility(View.VISIBLE);
				resend.setEnabled(true);
				rt = null;
				time_to_wait.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Refreshes the countdown text from the current ReenableThread instance; resend is enabled
	 * once wt reaches zero or below. When no instance exists, nothing changes.
	 */
	Runnable recheckTime = new Runnable() {
		@Override
		public void run() {
			rt = ReenableThread.getExistingInstanceDontInstantiate();
			if (rt != null) {
				secondsRemainingToRenable = rt.wt;


				resend.setEnabled(secondsRemainingToRenable <= 0);

				String timeRemaing = PlayersActivity.secondsToTimeString(
						secondsRemainingToRenable, false);
				String finalString = String
						.format(D100Archive.getStringFromPlayers(R.string.please_wait_x_before_requesting_message),
								timeRemaing);

				time_to_wait.setVisibility(View.VISIBLE);
				time_to_wait
						.setText(finalString);

			}
		}
	};

	boolean doStartCalling = false;

	/**
	 * Requests a new message for the number saved by the registration form. It sends an empty pin
	 * and the fragment's current stage.
	 */
	class LoginRequester extends AsyncTask<Void, Void, Void> {
		String[] resultint;
		int channelNo;

		LoginRequester(int cNo) {
			channelNo = cNo;
		}

		@Override
		protected void onPreExecute() {
			codeLayout.setVisibility(View.GONE);
			callStarting.setVisibility(View.VISIBLE);
			callStartingText.setText(R.string.call_starting);
			if (PlayersActivity.instance != null
					&& PlayersActivity.instance.spinningGraphic != null) {
				spinner.setImageDrawable(PlayersActivity.instance.spinningGraphic);
				((AnimationDrawable) PlayersActivity.instance.spinningGraphic)
						.start();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (SetupActivity.instance() != null) {
				// Stored in this task's own phoneNumber for the toast text. It uses the same
				// concatenation as setHelpText.
				phoneNumber = countryCode + personalPartNumber;
				resultint = SetupActivity.instance().genericRequestLogIn(
						getActivity(), name_entered, email_entered,
						countryCode, personalPartNumber, "", stage, channelNo);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (PlayersActivity.instance != null
					&& PlayersActivity.instance.spinningGraphic != null) {
				((AnimationDrawable) PlayersActivity.instance.spinningGraphic)
						.stop();
			}
			Log.e("Reenable", " In onPostExecute generic name, resultint is " + resultint);
			// The UI is updated only while the setup activity exists. On a null or empty result,
			// the code layout returns and no message is shown.
			if (SetupActivity.instance() != null) {
				callStarting.setVisibility(View.GONE);
				codeLayout.setVisibility(View.VISIBLE);
				if (PlayersActivity.isNotEmptyOrNull(resultint)) {

					// "1" shows an error and finishes the activity. "2" and "3" ask to check the
					// connection. "0.5", "0.6" and "0.75" match LoginTasker's messages. Any other
					// value is taken as a sent message.
					if (resultint[0].equalsIgnoreCase("1")) {
						messageOK(getString(R.string.error_occured), true);
						next.setEnabled(true);
					} else if (resultint[0].equalsIgnoreCase("2")) {
						messageOK(getString(R.string.check_connection), false);
						next.setEnabled(true);
					} else if (resultint[0].equalsIgnoreCase("3")) {
						messageOK(getString(R.string.check_connection), false);
						next.setEnabled(true);
					} else if (resultint[0].equalsIgnoreCase("0.5")) {
						messageOK(getString(R.string.message_send_error), false);
						next.setEnabled(true);
					} else if (resultint[0].equalsIgnoreCase("0.6")) {
						messageOK(getString(R.string.message_pin_incorrect), false);
						next.setEnabled(true);
					} else if (resultint[0].equalsIgnoreCase("0.75")) {
						messageOK(getString(R.string.pin_send_error), false);
						next.setEnabled(true);
					} else {
						Toast.makeText(
								SetupActivity.instance(),
								String.format(D100Archive.getStringFromPlayers(R.string.message_sent),
										phoneNumber), Toast.LENGTH_LONG)
								.show();
						// The countdown is set up from the count in preferences as read now. It is
						// started only if not already running, for the same reason as in
						// onCreateView.
						int noOfMsgSent = getNoOfMsgSent();

						ReenableThread rt = ReenableThread
								.getInstance(noOfMsgSent);
						if (!rt.isRunning) {
							rt.start();
						}
						callStarting.setVisibility(View.GONE);
						codeLayout.setVisibility(View.VISIBLE);
						next.setEnabled(true);
					}
				}
			}

		}

		/**
		 * Holds the full number built in doInBackground, shown by the sent-message toast.
		 */
		String phoneNumber;
	}

}
