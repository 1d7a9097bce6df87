/*
 * Drives the phone-in flow against StandInServer: a channel's call button or call slider, the
 * warning dialog, SMS-code registration in SetupActivity, and the in-call screen. It also checks
 * how the Launcher handles a SIP account that is already stored. startToPlayers reaches the main
 * screen, and phoneIn confirms the warning through answerDialog, then follows whatever activity
 * was started next. launchWithSetupDoneAgo seeds the account in preferences, starts
 * D100PhoneInService by hand and records every registration state the core reports. The server is
 * started before each test; endPhoneIn runs after each one, because the SIP core and the
 * registration timers are shared instances that would otherwise outlive the test.
 */
package hk.d100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import hk.d100.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.D100PhoneInService;
import org.linphone.InCallActivity;
import org.linphone.LinphoneActivity;
import org.linphone.KeepRegisterationTimer;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreImpl;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.setup.ReenableThread;
import org.linphone.setup.SetupActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneInTest {

	@Before
	public void startServer() {
		StandInServer.start();
	}

	@After
	public void stopServer() {
		// Runs in @After, so the core and timers are torn down even when an assertion has already
		// failed.
		endPhoneIn();
	}

	/** Stops the server and the phone-in parts that outlive a test: the SIP core and the timers. */
	static void endPhoneIn() {
		StandInServer.stop();
		LinphoneManager.destroy();
		// Only an existing thread is stopped; the null check makes this a no-op when no test
		// created one.
		if (ReenableThread.getExistingInstanceDontInstantiate() != null)
			ReenableThread.getExistingInstanceDontInstantiate().stopRunning();
		if (KeepRegisterationTimer.instance() != null)
			KeepRegisterationTimer.instance().end();
	}

	/** Launches the app past the first-launch screen to PlayersActivity. */
	static PlayersActivity startToPlayers() {
		// Marking the first launch as done makes the Launcher skip FirstLaunchBandwidthSelector,
		// as StartupTest shows.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_first_launch", false).commit();
		AppRunner.launch(Launcher.class);
		// 600 ms covers the Launcher's wait only on a later launch; the first-launch path is
		// settled for 8100 ms in the other tests.
		AppRunner.settle(600);
		PlayersActivity players = (PlayersActivity) AppRunner.followStartedActivity();
		AppRunner.settle(1000);
		return players;
	}

	/** Presses OK (or the positive button) of the dialog shown last and returns its message. */
	static String answerDialog() {
		// The message is read before reset, and reset clears the latest dialog, so the next
		// getLatestAlertDialog sees only dialogs shown after this one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		ShadowAlertDialog.reset();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the button's click handler posted before the caller
		// checks what happened.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** Presses channel one's call button and confirms the phone-in; returns the screen it opens. */
	static Activity phoneIn(PlayersActivity players) {
		// The call button of channel one's page leads first to the phone_in_warning dialog; the
		// next screen opens only after that is confirmed.
		players.channelOneFragment.thisActivity.findViewById(R.id.audioCallNow).performClick();
		assertEquals(players.getString(R.string.phone_in_warning), answerDialog());
		AppRunner.settle(1000);
		return AppRunner.followStartedActivity();
	}

	/**
	 * Every non-digit is removed from the countdown text before parsing, so a text such as "Wait
	 * 45 s" gives 45; a text with no digits makes parseInt throw.
	 */
	static int waitSeconds(Activity setup) {
		String text = ((TextView) setup.findViewById(R.id.time_to_wait)).getText().toString();
		return Integer.parseInt(text.replaceAll("\\D", ""));
	}

	@Test
	public void callButtonRegistersWithAnSmsCodeThenCallsTheStudioAndASecondCallSkipsRegistration()
			throws InterruptedException {
		PlayersActivity players = startToPlayers();
		Activity setup = phoneIn(players);
		assertTrue(setup instanceof SetupActivity);
		((EditText) setup.findViewById(R.id.name_field)).setText("Ann");
		((EditText) setup.findViewById(R.id.email_field)).setText("ann@example.com");
		((EditText) setup.findViewById(R.id.phone_number_field)).setText("91234567");
		setup.findViewById(R.id.requestRegistration).performClick();
		AppRunner.settle(1000);
		// The server records the code it sent for the entered phone number; a null here would mean
		// the registration request never reached it.
		String code = StandInServer.issuedCode("852", "91234567");
		assertNotNull(code);

		// The resend button waits SMS_WAIT_TIMES[1] minutes, counted down each second.
		Thread.sleep(1200);
		AppRunner.settle(100);
		// The resend button stays disabled while the countdown runs.
		assertFalse(setup.findViewById(R.id.resend).isEnabled());
		int wait = waitSeconds(setup);
		Thread.sleep(1200);
		AppRunner.settle(100);
		// After another 1.2 s the remaining seconds must have dropped, and the countdown must have
		// started under 60.
		assertTrue(waitSeconds(setup) < wait && wait < 60);

		EditText codeField = (EditText) setup.findViewById(R.id.setup_username);
		// This picks a code that is surely wrong: "1111" if the issued code happens to be "0000",
		// otherwise "0000".
		codeField.setText(code.equals("0000") ? "1111" : "0000");
		setup.findViewById(R.id.setup_apply).performClick();
		AppRunner.settle(1000);
		// A wrong code gives message_pin_incorrect; dismissing it through answerDialog leaves the
		// form open for the retry with the real code.
		assertEquals(setup.getString(R.string.message_pin_incorrect), answerDialog());
		codeField.setText(code);
		setup.findViewById(R.id.setup_apply).performClick();
		AppRunner.settle(1000);

		// The correct code makes SetupActivity start InCallActivity.
		Activity inCall = AppRunner.followStartedActivity();
		assertTrue(inCall instanceof InCallActivity);
		ImageView icon = (ImageView) inCall.findViewById(R.id.call_in_progress);
		// While the call rings the icon is an animation; after 2.5 s of settling it has been
		// replaced by the outgoing_received drawable, compared by resource id.
		assertTrue("ringing shows the animated icon", icon.getDrawable() instanceof AnimationDrawable);
		AppRunner.settle(2500);
		assertEquals(R.drawable.outgoing_received, shadowOf(icon.getDrawable()).getCreatedFromResId());
		inCall.findViewById(R.id.hangUp).performClick();
		AppRunner.settle(1500);
		// Hanging up leaves the core with no calls and finishes the in-call screen.
		assertEquals(0, LinphoneManager.getLc().getCallsNb());
		assertTrue(inCall.isFinishing());

		Activity again = phoneIn(players);
		assertTrue(again instanceof SetupActivity);
		// The second time SetupActivity has no registration form, because the stored account is
		// reused and the screen goes straight on to the call.
		assertNull(again.findViewById(R.id.name_field));
		AppRunner.settle(1000);
		assertTrue(AppRunner.followStartedActivity() instanceof InCallActivity);
		assertNull("no second code was sent", StandInServer.issuedCode("852", "91234567"));
	}

	@Test
	public void withoutANetworkTheSlidersOfferAPhoneCallOrSayThereIsNoConnection() {
		// Every network the ConnectivityManager reports is set to disconnected, so the call path
		// finds no data connection.
		PlayersActivity players = startToPlayers();
		for (NetworkInfo network : ((ConnectivityManager) players.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		TelephonyManager tm = (TelephonyManager) players.getSystemService(Context.TELEPHONY_SERVICE);

		players.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_THREE_POSITION);
		AppRunner.settle(1000);
		// With a GSM phone type and no data, confirming the warning shows bandwidth_low_gsm_call;
		// the dialog is only cleared, never answered.
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		slide(players.channelThreeFragment.thisActivity.findViewById(R.id.sliding_widget));
		assertEquals(players.getString(R.string.phone_in_warning), answerDialog());
		AppRunner.settle(1000);
		assertEquals(players.getString(R.string.bandwidth_low_gsm_call),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.reset();

		// With no phone type the app says no_connection, and no activity is started.
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		slide(players.channelFourFragment.thisActivity.findViewById(R.id.sliding_widget));
		assertEquals(players.getString(R.string.phone_in_warning), answerDialog());
		AppRunner.settle(1000);
		assertEquals(players.getString(R.string.no_connection), answerDialog());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Drags the left handle of a call slider across the bar. */
	static void slide(View slider) {
		// Laying the slider out at 400 by 40 pixels gives the touch coordinates meaning: a press
		// at x 10 on the left handle, a drag to 390 near the right end, and a release there.
		slider.layout(0, 0, 400, 40);
		long t = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 390, 20, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 390, 20, 0));
	}

	/**
	 * Stores the SIP account of a set-up done this long ago, launches the app and starts the phone
	 * service the Launcher asks for; returns the registration states the core then reports.
	 */
	static List<LinphoneCore.RegistrationState> launchWithSetupDoneAgo(long ago) {
		Context app = RuntimeEnvironment.getApplication();
		// The stored last_setup_time is now minus ago, so the Launcher sees a setup made that many
		// milliseconds earlier.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_first_launch", false)
				.putString(app.getString(R.string.pref_username_key), "85291234567")
				.putString(app.getString(R.string.pref_passwd_key), "12345678")
				.putLong(app.getString(R.string.last_setup_time), System.currentTimeMillis() - ago).commit();
		AppRunner.launch(Launcher.class);
		Intent service;
		// Services the Launcher started before D100PhoneInService are skipped in the
		// started-service queue.
		do
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!service.getComponent().getClassName().equals(D100PhoneInService.class.getName()));
		// Robolectric only records started services, so the service is built and created here with
		// the Launcher's own intent; that creates the core the listener is then added to.
		Robolectric.buildService(D100PhoneInService.class, service).create();
		final List<LinphoneCore.RegistrationState> states = new ArrayList<LinphoneCore.RegistrationState>();
		LinphoneManager.getLc().addListener(new LinphoneCoreListenerBase() {
			@Override
			public void registrationState(LinphoneCore lc, LinphoneCore.RegistrationState state, String message) {
				states.add(state);
			}
		});
		// Registration reports arrive while the looper settles, after the listener is in place.
		AppRunner.settle(600);
		assertTrue(AppRunner.followStartedActivity() instanceof PlayersActivity);
		return states;
	}

	@Test
	public void theLauncherKeepsARecentSetupRegisteredUntilTheTimerRunsOut() throws InterruptedException {
		// Back-dating the setup to 2000 ms before KEEP_SIP_REGISTERATION_LIMIT_TIMER_MS leaves the
		// keep-registered timer about 2 s to run, so the 3 s sleep below outlasts it.
		List<LinphoneCore.RegistrationState> states = launchWithSetupDoneAgo(D100Application.KEEP_SIP_REGISTERATION_LIMIT_TIMER_MS - 2000);
		assertEquals(LinphoneCore.RegistrationState.RegistrationOk, states.get(states.size() - 1));
		assertNotNull(KeepRegisterationTimer.instance());
		Thread.sleep(3000); // the timer counts the device's real time
		AppRunner.settle(500);
		// When the timer runs out the account is unregistered, ending on RegistrationCleared, and
		// LinphoneManager is destroyed.
		assertEquals(LinphoneCore.RegistrationState.RegistrationCleared, states.get(states.size() - 1));
		assertFalse(LinphoneManager.isInstanciated());
	}

	@Test
	public void aRingingCallOpensLinphoneActivityAndItsRejectButtonEndsTheCall() throws Exception {
		// A setup only 1 s old keeps the account registered, so an incoming call can reach it.
		launchWithSetupDoneAgo(1000);
		// The core is cast to LinphoneCoreImpl, whose receiveCall injects an incoming call from
		// the given SIP address.
		LinphoneCall call = ((LinphoneCoreImpl) LinphoneManager.getLc()).receiveCall("sip:1009@sip.broadcast-host.example");
		AppRunner.settle(100);
		Activity ringing = AppRunner.followStartedActivity();
		assertTrue(ringing instanceof LinphoneActivity);
		// The dialog's negative button rejects the call; the call is then released, no calls
		// remain and the activity finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRunner.settle(100);
		assertEquals(LinphoneCall.State.CallReleased, call.getState());
		assertEquals(0, LinphoneManager.getLc().getCallsNb());
		assertTrue(ringing.isFinishing());
	}
}
