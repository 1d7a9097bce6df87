/*
 * Checks the phone-in registration form and its code screen, reached from the players screen
 * through PhoneInTest's helpers. openForm fills the name, email and phone fields, and submit
 * presses the request button, settles 1000 ms and returns the text of the answering dialog. Tests
 * store an SMS count, form details or a message sent time beforehand to reach the limit and wait
 * rules, and answerRegistration picks the code the service answers with.
 */
package hk.d100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hk.d100.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.setup.CountryCodePicker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the phone-in registration form and the code screen. */
@RunWith(RobolectricTestRunner.class)
public class PhoneInRegistrationTest {

	@Before
	public void startServer() {
		StandInServer.start();
	}

	@After
	public void stopServer() {
		PhoneInTest.endPhoneIn();
	}

	static Activity openForm(String name, String email, String phone) {
		// phoneIn goes from the players screen to the set-up activity that is filled and returned
		// here.
		Activity setup = PhoneInTest.phoneIn(PhoneInTest.startToPlayers());
		((EditText) setup.findViewById(R.id.name_field)).setText(name);
		((EditText) setup.findViewById(R.id.email_field)).setText(email);
		((EditText) setup.findViewById(R.id.phone_number_field)).setText(phone);
		return setup;
	}

	static String submit(Activity setup) {
		setup.findViewById(R.id.requestRegistration).performClick();
		AppRunner.settle(1000);
		return PhoneInTest.answerDialog();
	}

	@Test
	public void theFormAsksForANameAndAValidMobileNumberBeforeAnyCodeIsSent() {
		Activity setup = openForm("", "ann@example.com", "91234567");
		assertEquals(setup.getString(R.string.check_form_name), submit(setup));
		((EditText) setup.findViewById(R.id.name_field)).setText("Ann");
		((EditText) setup.findViewById(R.id.phone_number_field)).setText("21234567");
		assertEquals("a fixed line is refused", setup.getString(R.string.check_form_number_invalid), submit(setup));
		// No code was issued for the refused fixed line, so the number is refused before the
		// service is asked.
		assertNull(StandInServer.issuedCode("852", "21234567"));
		// A UK mobile number passes and goes to the service, which here cannot text it.
		((EditText) setup.findViewById(R.id.country_code_field)).setText("+44");
		((EditText) setup.findViewById(R.id.phone_number_field)).setText("7400123456");
		// The service answers 0.5 for the UK number, which the form shows as a send error.
		StandInServer.answerRegistration("0.5");
		assertEquals(setup.getString(R.string.message_send_error), submit(setup));
	}

	@Test
	public void afterTenMessagesChangedDetailsAndResendsAreRefused() {
		Context app = RuntimeEnvironment.getApplication();
		// Ten messages already sent with these details stored; a form with a different number
		// shows the limit text and disables the request.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(app.getString(R.string.pref_total_sms_sent), 10)
				.putString(app.getString(R.string.pref_registeration_form_name), "Ann")
				.putString(app.getString(R.string.pref_registeration_form_email), "ann@example.com")
				.putString(app.getString(R.string.pref_registeration_form_country_code), "+852")
				.putString(app.getString(R.string.pref_registeration_form_personal_number), "91234567").commit();
		Activity setup = openForm("Ann", "ann@example.com", "98765432");
		TextView waitText = (TextView) setup.findViewById(R.id.time_to_wait);
		assertEquals(setup.getString(R.string.max_no_sms_reached), waitText.getText().toString());
		assertFalse(setup.findViewById(R.id.requestRegistration).isEnabled());

		// The same details may still ask once more; then the code screen allows no resend.
		((EditText) setup.findViewById(R.id.phone_number_field)).setText("91234567");
		// With the stored number back the request is let through and a code is issued, but the
		// code screen allows no resend.
		setup.findViewById(R.id.requestRegistration).performClick();
		AppRunner.settle(1000);
		assertNotNull(StandInServer.issuedCode("852", "91234567"));
		waitText = (TextView) setup.findViewById(R.id.time_to_wait);
		assertEquals(setup.getString(R.string.max_no_sms_reached), waitText.getText().toString());
		assertFalse(setup.findViewById(R.id.resend).isEnabled());
	}

	@Test
	public void resendIsOfferedWhenTheWaitIsOverAndTextsANewCode() throws InterruptedException {
		Activity setup = openForm("Ann", "ann@example.com", "91234567");
		// The first message was sent 58 s of its 60 s wait ago.
		PreferenceManager.getDefaultSharedPreferences(setup).edit().putLong(
				setup.getString(R.string.pref_sent_time_of_message_number) + 1,
				PlayersActivity.getCurrentLocalTimeOffline() - 58000).commit();
		setup.findViewById(R.id.requestRegistration).performClick();
		AppRunner.settle(1000);
		assertFalse(setup.findViewById(R.id.resend).isEnabled());
		Thread.sleep(2500); // the wait is counted in real seconds
		AppRunner.settle(100);
		assertTrue(setup.findViewById(R.id.resend).isEnabled());
		// Resend sends the second message, so the stored total becomes 2.
		setup.findViewById(R.id.resend).performClick();
		AppRunner.settle(1000);
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(setup).getInt(
				setup.getString(R.string.pref_total_sms_sent), 0));
		// About a second into the 180 s second wait, under three minutes remain, so the text reads
		// 2 minutes.
		Thread.sleep(1200);
		AppRunner.settle(100);
		assertFalse(setup.findViewById(R.id.resend).isEnabled());
		String wait = ((TextView) setup.findViewById(R.id.time_to_wait)).getText().toString();
		assertTrue("the second wait is 3 minutes: " + wait, wait.contains("2 " + setup.getString(R.string.minutes)));
	}

	@Test
	public void everyErrorCodeOfTheRegistrationServiceShowsItsMessage() {
		Activity setup = openForm("Ann", "ann@example.com", "91234567");
		StandInServer.stop();
		assertEquals("2: no connection", setup.getString(R.string.check_connection), submit(setup));
		StandInServer.start();
		// Each pair is the service's answer and the message it must give; 1 comes last because it
		// closes the set-up, while the others leave the request button enabled for the next
		// submit.
		String[][] answers = { { "", setup.getString(R.string.check_connection) },
				{ "0.5", setup.getString(R.string.message_send_error) },
				{ "0.6", setup.getString(R.string.message_pin_incorrect) },
				{ "0.75", setup.getString(R.string.pin_send_error) },
				{ "1", setup.getString(R.string.error_occured) } };
		for (String[] answer : answers) {
			StandInServer.answerRegistration(answer[0]);
			assertEquals("code " + answer[0], answer[1], submit(setup));
			assertTrue(setup.findViewById(R.id.requestRegistration).isEnabled());
		}
		assertTrue("1 closes the set-up", setup.isFinishing());
	}

	@Test
	public void theCountryPickerSearchesNamesAndCodesAndSetsTheCallingCode() {
		Activity setup = openForm("Ann", "ann@example.com", "7400123456");
		// The country control opens CountryCodePicker; each search settles 800 ms before the list
		// is read.
		setup.findViewById(R.id.country).performClick();
		Activity picker = AppRunner.followStartedActivity();
		assertTrue(picker instanceof CountryCodePicker);
		EditText search = (EditText) picker.findViewById(R.id.searchField);
		ListView codes = (ListView) picker.findViewById(R.id.codes);
		search.setText("zzz");
		AppRunner.settle(800);
		assertEquals(View.VISIBLE, picker.findViewById(R.id.notFound).getVisibility());
		search.setText("kingdom");
		AppRunner.settle(800);
		assertEquals(View.GONE, picker.findViewById(R.id.notFound).getVisibility());
		assertEquals(1, codes.getAdapter().getCount());
		search.setText("+44");
		AppRunner.settle(800);
		assertEquals(1, codes.getAdapter().getCount());
		// Clicking the single row closes the picker and puts its calling code and name in the
		// form.
		shadowOf(codes).performItemClick(0);
		assertTrue(picker.isFinishing());
		assertEquals("+44", ((EditText) setup.findViewById(R.id.country_code_field)).getText().toString());
		assertEquals("United Kingdom", ((TextView) setup.findViewById(R.id.country)).getText().toString());
	}
}
