/*
 * Exercises the members' login: each test reaches the players screen at 64k, logs in through the
 * members fragment's form, then checks the stored preferences and the channel two and archive
 * download gates. setMember and refuseLogin change what the StandInServer answers before a login.
 * pressChannelTwo and download reset the shadow toasts and dialogs first, so the text they return
 * comes from that one action, and startedPlayback drains the queue of started services, so each
 * call sees only starts asked since the previous one.
 */
package hk.d100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import hk.d100.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The members' login from the ribbon menu, and the paid gates it opens (channel 2, archive download). */
@RunWith(RobolectricTestRunner.class)
public class MembersLoginTest {

	/**
	 * JUnit creates a new instance for each test, so these belong to that test's application and
	 * default preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void startServer() {
		StandInServer.start();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void aLoginFromTheMenuShowsTheUnpaidMemberAndKeepsThePaidPartsClosed() {
		PlayersActivity players = startPlayers();
		logInFromTheMenu(players, "someone", "secret");

		// detailRows joins the adapter's rows as type=value pairs separated by single spaces.
		assertEquals("someone", pref.getString(players.getString(R.string.pref_paid_service_username), null));
		assertEquals("username=someone name=Member email=member@broadcast-host.example membership=Non-member channel2access=0"
				+ " archivePlay=0 archiveDownload=0 archiveExpiry=0", detailRows(players));
		assertEquals(players.getString(R.string.channel_two_play_not_permitted), pressChannelTwo(players));
		assertNull(startedPlayback());
		assertEquals(players.getString(R.string.archive_download_not_permitted), download(players));
	}

	@Test
	public void aPaidMemberHasChannelTwoAndDownloadsAfterARestartUntilTheStoredExpiryPasses() {
		PlayersActivity players = startPlayers();
		// Expiry is eight seconds ahead in whole seconds: 5,000,000 ms now gives 5,000 + 8 =
		// 5,008.
		long expiry = PlayersActivity.getCurrentLocalTimeOffline() / 1000 + 8;
		StandInServer.setMember("Paid Member", "paid@broadcast-host.example", true, expiry);
		logInFromTheMenu(players, "paid", "secret");
		// restart() launches again without the 64k click and settles only 600 ms, so the access
		// checked below must come from what the login stored.
		players = restart();

		assertEquals(players.getString(R.string.text_buffering), pressChannelTwo(players));
		assertNotNull(startedPlayback());
		assertEquals(players.getString(R.string.download_added), download(players));

		// Settles one second at a time until the current second passes the expiry, about nine
		// rounds for an expiry 8 s ahead.
		while (PlayersActivity.getCurrentLocalTimeOffline() / 1000 <= expiry)
			AppRunner.settle(1000);
		pressChannelTwo(players); // pauses what the first press started
		assertEquals(players.getString(R.string.channel_two_play_not_permitted), pressChannelTwo(players));
		assertEquals(players.getString(R.string.archive_download_not_permitted), download(players));
	}

	@Test
	public void aPlayAskedBeforeTheLoginOfAnUnpaidMemberEndsWithTheNotPermittedMessage() {
		PlayersActivity players = startPlayers();
		players.channelTwoFragment.playPauseButton.performClick();
		// The channel two press before any login shows a dialog; after its negative button, the
		// play asked for must still end with the not-permitted toast once the login completes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRunner.settle(500);
		logIn(players, "someone", "secret");
		assertEquals(players.getString(R.string.channel_two_play_not_permitted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefusedLoginShowsTheMessageAndClearsTheStoredMember() {
		PlayersActivity players = startPlayers();
		logInFromTheMenu(players, "someone", "secret");
		// The first login succeeds; refuseLogin makes the second fail, which must show the message
		// in a dialog, empty the stored username and turn auto-login off.
		StandInServer.refuseLogin();
		logIn(players, "someone", "wrong");

		assertEquals(players.getString(R.string.unable_to_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", pref.getString(players.getString(R.string.pref_paid_service_username), null));
		assertFalse(pref.getBoolean(players.getString(R.string.pref_paid_service_do_autologin), true));
	}

	@Test
	public void signingOutClearsTheStoredMemberAndStopsThePaidChannel() {
		PlayersActivity players = startPlayers();
		StandInServer.setMember("Paid Member", "paid@broadcast-host.example", true, PlayersActivity.getCurrentLocalTimeOffline() / 1000 + 3600);
		logInFromTheMenu(players, "paid", "secret");
		pressChannelTwo(players);
		// The service is built from the start intent the press asked for and run through create
		// and startCommand, so its stop can be observed; currentChannelBeingPlayed is 1 after the
		// channel two press.
		ServiceController<D100Service> service = Robolectric.buildService(D100Service.class, startedPlayback()).create().startCommand(0, 1);
		assertEquals(1, service.get().currentChannelBeingPlayed);

		// Signing out must stop that service by itself and clear the username, the access end and
		// the channel two permission.
		players.membersLoginFragment.getView().findViewById(R.id.signoutMember).performClick();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals("", pref.getString(players.getString(R.string.pref_paid_service_username), null));
		assertEquals("", pref.getString(players.getString(R.string.pref_paid_service_access_valid_till), null));
		assertFalse(pref.getBoolean(players.getString(R.string.pref_paid_service_is_channel_two_allowed), true));
		service.destroy();
	}

	private static PlayersActivity startPlayers() {
		AppRunner.launch(Launcher.class);
		// Settles 8100 ms on the launcher, then the 64k choice on the next activity starts the
		// players screen.
		AppRunner.settle(8100);
		AppRunner.followStartedActivity().findViewById(R.id.button_64k).performClick();
		return (PlayersActivity) AppRunner.followStartedActivity();
	}

	private static PlayersActivity restart() {
		AppRunner.launch(Launcher.class);
		AppRunner.settle(600);
		return (PlayersActivity) AppRunner.followStartedActivity();
	}

	/** Taps the ribbon menu's Members item, then logs in there. */
	private static void logInFromTheMenu(PlayersActivity players, String user, String password) {
		// The ribbon menu's list is searched for the item with id d100_members, which is clicked
		// with no view; if none matches nothing is clicked.
		ListView menu = ((RibbonMenuView) players.leftMenu.findViewById(R.id.ribbonRootLayout)).rbmListView;
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItemId(i) == R.id.d100_members)
				menu.performItemClick(null, i, R.id.d100_members);
		AppRunner.settle(500);
		logIn(players, user, password);
	}

	private static void logIn(PlayersActivity players, String user, String password) {
		((EditText) players.membersLoginFragment.getView().findViewById(R.id.setup_username)).setText(user);
		((EditText) players.membersLoginFragment.getView().findViewById(R.id.setup_password)).setText(password);
		players.membersLoginFragment.getView().findViewById(R.id.setup_apply).performClick();
		// Settles 1500 ms so the login's answer is applied before callers read preferences, toasts
		// or dialogs.
		AppRunner.settle(1500);
	}

	private static String detailRows(PlayersActivity players) {
		ListView list = (ListView) players.membersLoginFragment.getView().findViewById(R.id.membership_details_list);
		StringBuilder rows = new StringBuilder();
		for (MembershipAttribute a : ((MembershipDetailsListAdapter) list.getAdapter()).listDetails)
			rows.append(rows.length() > 0 ? " " : "").append(a.type).append('=').append(a.value);
		return rows.toString();
	}

	/** Presses channel 2's play button; returns the toast it showed. */
	private static String pressChannelTwo(PlayersActivity players) {
		// Resetting first makes a press that shows no toast return null rather than an older
		// toast.
		ShadowToast.reset();
		players.channelTwoFragment.playPauseButton.performClick();
		AppRunner.settle(200);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The start of D100Service asked for since the last call, or null. */
	private Intent startedPlayback() {
		// getNextStartedService removes each entry it returns, so starts of other services are
		// skipped for good, and null comes back once the queue is empty.
		Intent started;
		do
			started = shadowOf(app).getNextStartedService();
		while (started != null && !D100Service.class.getName().equals(started.getComponent().getClassName()));
		return started;
	}

	/** Asks for an archive's download; returns the toast or message it gave. */
	private static String download(PlayersActivity players) {
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		SearchResultPost post = new SearchResultPost();
		post.id = "1001";
		post.title = "Morning Call: city traffic plans";
		post.download_link = "2024/05/archive-1001.mp3";
		players.startNewDowloadAndShowDownloadManager(post);
		AppRunner.settle(200);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog, if one appeared, wins over a toast; both were reset above, so null means
		// neither was shown.
		return dialog != null ? shadowOf(dialog).getMessage().toString() : ShadowToast.getTextOfLatestToast();
	}
}
