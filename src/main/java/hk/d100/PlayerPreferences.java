/*
 * Builds a settings page whose controls are filled from the default shared preferences and write
 * back with commit() as soon as they change. Language and bandwidth are radio pairs driven by two
 * small click-listener classes, and the three call checkboxes share one binding helper. The sleep
 * timer is not a preference: it lives in the static D100Service.timeToSleep as an absolute
 * wall-clock time in milliseconds, with 0 meaning off, and the checkbox, seek bar and label here
 * set, clear and display it. onResume rereads the verification state and the timer because both
 * can change while the page is hidden.
 */
package hk.d100;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.linphone.setup.SetupActivity;

/**
 * The settings page (page 2 of the players' other views): language, live sound quality, which
 * phone-in calls are offered, verification of the phone-in number, and a sleep timer for the
 * radio. Every choice is stored at once under the preference keys the players read.
 */
public class PlayerPreferences extends Fragment {

	/** Set while the phone-in number is verified from here: SetupActivity then places no call. */
	public static boolean verifyOnly = false;
	/** Set when the players are rebuilt (new language), so that they come back to this page. */
	public static boolean wasShowingSettings = false;
	/** Screen density the players measured, used by convertDpToPixel. */
	public static int dpi = DisplayMetrics.DENSITY_DEFAULT;

	/**
	 * Scales by density relative to the 160 dpi baseline: with dpi 320, 10 dp gives 10 * 2 = 20
	 * px.
	 */
	public static float convertDpToPixel(int dp) {
		return dp * (dpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	private View thisActivity;
	private SharedPreferences mPref;
	private CheckBox wantSleep;
	private SeekBar wantSleepSeeker;
	private TextView remainingSleepTime;
	private TextView verificationStatus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		thisActivity = inflater.inflate(R.layout.player_prefs, container, false);
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		PlayersActivity.applyFontsToAll(thisActivity);

		// The menu buttons get listeners only when the players activity instance exists.
		if (PlayersActivity.instance != null) {
			thisActivity.findViewById(R.id.schedule).setOnClickListener(new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv, PlayersActivity.instance.rightMenu, false));
			ImageView settingButton = (ImageView) thisActivity.findViewById(R.id.settingsButton);
			settingButton.setOnClickListener(new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv, PlayersActivity.instance.leftMenu, true));
		}

		// Only a stored "zh" selects Chinese; an empty or any other value shows English.
		boolean isChinese = "zh".equals(mPref.getString(getString(R.string.pref_language), ""));
		RadioButton english = (RadioButton) thisActivity.findViewById(R.id.lang_choice_english);
		RadioButton chinese = (RadioButton) thisActivity.findViewById(R.id.lang_choice_chinese);
		english.setChecked(!isChinese);
		chinese.setChecked(isChinese);
		english.setOnClickListener(new LanguageChoice("en"));
		chinese.setOnClickListener(new LanguageChoice("zh"));

		// A missing bandwidth preference counts as "128", so 128k is checked unless "64" was
		// stored.
		boolean is64 = "64".equals(mPref.getString(getString(R.string.pref_wanted_bandwidth), "128"));
		RadioButton choose64k = (RadioButton) thisActivity.findViewById(R.id.button_64k);
		RadioButton choose128k = (RadioButton) thisActivity.findViewById(R.id.button_128k);
		choose64k.setChecked(is64);
		choose128k.setChecked(!is64);
		choose64k.setOnClickListener(new BandwidthChoice("64"));
		choose128k.setOnClickListener(new BandwidthChoice("128"));

		// All three call types count as allowed while their preference has never been written.
		bindCheckBox(R.id.audio_calls, R.string.pref_allow_audio_call);
		bindCheckBox(R.id.video_calls, R.string.pref_allow_video_call_setting);
		bindCheckBox(R.id.gsm_calls, R.string.pref_allow_gsm_call);

		verificationStatus = (TextView) thisActivity.findViewById(R.id.verification_status);
		verificationStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before the activity starts, so it is already in place when
				// SetupActivity runs.
				verifyOnly = true;
				startActivity(new Intent(getActivity(), SetupActivity.class));
			}
		});

		wantSleep = (CheckBox) thisActivity.findViewById(R.id.wantSleep);
		wantSleepSeeker = (SeekBar) thisActivity.findViewById(R.id.wantSleepSeeker);
		remainingSleepTime = (TextView) thisActivity.findViewById(R.id.remainingSleepTime);
		wantSleepSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags while the box is checked restart the timer, counting the new
				// value from now; other progress changes just refresh the label.
				if (fromUser && wantSleep.isChecked()) {
					setSleepTimer();
				}
				showSleepTimer();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		return thisActivity;
	}

	@Override
	public void onResume() {
		super.onResume();
		verificationStatus.setText(SetupActivity.thereIsValidRegistrationData() ? R.string.verified : R.string.verify_now);
		// The timer may have run out, or playback stopped, while this page was away.
		wantSleep.setOnCheckedChangeListener(null);
		// The box counts as checked only while a deadline is set and the service instance exists.
		// The listener is detached around this call so the change neither restarts the timer nor
		// shows the toast, and it is reattached right after.
		wantSleep.setChecked(D100Service.timeToSleep > 0 && D100Service.instance != null);
		wantSleep.setOnCheckedChangeListener(sleepChoice);
		showSleepTimer();
	}

	private void bindCheckBox(int id, final int prefKey) {
		CheckBox box = (CheckBox) thisActivity.findViewById(id);
		box.setChecked(mPref.getBoolean(getString(prefKey), true));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPref.edit().putBoolean(getString(prefKey), isChecked).commit();
			}
		});
	}

	/**
	 * The sleep timer works on what is playing: with nothing playing it cannot be set.
	 */
	private final CompoundButton.OnCheckedChangeListener sleepChoice = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The setChecked(false) below calls this listener again with false, which clears
			// timeToSleep.
			if (isChecked && D100Service.instance == null) {
				Toast.makeText(getActivity(), getString(R.string.begin_playing_to_set_sleep_timer), Toast.LENGTH_LONG).show();
				buttonView.setChecked(false);
			} else if (isChecked) {
				setSleepTimer();
			} else {
				D100Service.timeToSleep = 0;
			}
			showSleepTimer();
		}
	};

	private int sleepMinutes() {
		// A slider at 0 still means one minute, so a newly set deadline always lies at least a
		// minute ahead.
		return Math.max(1, wantSleepSeeker.getProgress());
	}

	private void setSleepTimer() {
		// Thirty minutes on the slider gives now + 30 * 60000 = now + 1,800,000 ms.
		D100Service.timeToSleep = System.currentTimeMillis() + sleepMinutes() * 60000L;
	}

	private void showSleepTimer() {
		if (D100Service.timeToSleep > 0) {
			// Adding 59999 rounds the remaining time up to whole minutes: 90,000 ms left gives
			// 149,999 / 60000 = 2. A deadline already well past gives a negative quotient, which
			// the max below shows as 0.
			long minutesLeft = (D100Service.timeToSleep - System.currentTimeMillis() + 59999L) / 60000L;
			remainingSleepTime.setText(String.format(getString(R.string.sleep_after), Math.max(0, minutesLeft)));
		} else {
			// With no timer, the label shows what the slider would set, using the same one-minute
			// floor.
			remainingSleepTime.setText(String.format(getString(R.string.play_forever), sleepMinutes()));
		}
	}

	class LanguageChoice implements View.OnClickListener {
		final String lang;

		LanguageChoice(String lang) {
			this.lang = lang;
		}

		/**
		 * The players are rebuilt in the new language and open this page again.
		 */
		@Override
		public void onClick(View v) {
			// Picking the language already stored does nothing, so the activity is not finished
			// needlessly.
			if (lang.equals(mPref.getString(getString(R.string.pref_language), ""))) {
				return;
			}
			// commit() stores the choice synchronously before the activity finishes. The default
			// Locale and the application resources are then switched, so strings loaded afterwards
			// come in the new language.
			mPref.edit().putString(getString(R.string.pref_language), lang).commit();
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getActivity().getApplicationContext().getResources().updateConfiguration(config, null);
			wasShowingSettings = true;
			getActivity().finish();
		}
	}

	class BandwidthChoice implements View.OnClickListener {
		final String bandwidth;

		BandwidthChoice(String bandwidth) {
			this.bandwidth = bandwidth;
		}

		/**
		 * A live channel that is playing switches to the new quality at once.
		 */
		@Override
		public void onClick(View v) {
			mPref.edit().putString(getString(R.string.pref_wanted_bandwidth), bandwidth).commit();
			// A start request is sent only when a service instance already exists, so choosing a
			// quality never starts playback on its own.
			if (D100Service.instance != null) {
				getActivity().startService(new Intent(getActivity(), D100Service.class));
			}
		}
	}
}
