/*
 * Covers the Launcher: the first launch waits and then asks for a bandwidth, while later launches
 * go straight to PlayersActivity. Leaving during the wait opens nothing. The location look-up
 * decides which local or overseas lamp pair each channel page shows. StandInServer runs around
 * each test, and assertLamps checks the lamps of all four pages.
 */
package hk.d100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import hk.d100.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Before
	public void startServer() {
		StandInServer.start();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void firstLaunchAsksForTheBandwidthThenLaterLaunchesGoStraightToThePlayers() {
		AppRunner.launch(Launcher.class);
		AppRunner.settle(8100);
		Activity selector = AppRunner.followStartedActivity();
		assertTrue(selector instanceof FirstLaunchBandwidthSelector);
		selector.findViewById(R.id.button_64k).performClick();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The 64k button stores "64" as the wanted bandwidth and clears pref_first_launch, so the
		// next launch skips the selector.
		assertEquals("64", pref.getString(selector.getString(R.string.pref_wanted_bandwidth), null));
		assertFalse(pref.getBoolean("pref_first_launch", true));
		assertTrue(AppRunner.followStartedActivity() instanceof PlayersActivity);

		AppRunner.launch(Launcher.class);
		// With the first launch done, 600 ms of settling already reaches PlayersActivity.
		AppRunner.settle(600);
		assertTrue(AppRunner.followStartedActivity() instanceof PlayersActivity);
	}

	@Test
	public void leavingTheLauncherDuringItsWaitOpensNothing() {
		// Back is pressed before the Launcher's wait ends; settling past the full 8100 ms then
		// shows that nothing was started later either.
		AppRunner.launch(Launcher.class).onBackPressed();
		assertNull(AppRunner.followStartedActivity());
		AppRunner.settle(8100);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Each channel page lights the lamp pair of the launcher's location look-up. */
	@Test
	public void channelPagesLightLocalOrOverseasAsLookedUpWithoutStoppingPlayback() {
		// ShadowMediaPlayer plays a source only if media info is registered for it: here an
		// hour-long stream that takes 200 ms to prepare.
		ShadowMediaPlayer.addMediaInfo(LiveRadioTest.CHANNEL_FOUR, new ShadowMediaPlayer.MediaInfo(3600000, 200));
		AppRunner.launch(Launcher.class);
		AppRunner.settle(8100);
		AppRunner.followStartedActivity().findViewById(R.id.button_64k).performClick();
		PlayersActivity players = (PlayersActivity) AppRunner.followStartedActivity();
		AppRunner.settle(500);
		assertLamps(players, R.id.local_on, R.id.foreign_off); // ends on channel 4's page
		players.channelFourFragment.playPauseButton.performClick();
		assertEquals(LiveRadioTest.CHANNEL_FOUR, LiveRadioTest.playing());

		// From this address the server's look-up reports the client as overseas.
		StandInServer.locateClientAt("203.0.113.7"); // overseas (geo.txt)
		AppRunner.launch(Launcher.class);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(players);
		// The look-up runs in the background, so the looper is settled until the Launcher has
		// stored isLocal as false.
		FeedbackTest.settleUntil(() -> !pref.getBoolean("isLocal", true));
		AppRunner.settle(600);
		players = (PlayersActivity) AppRunner.followStartedActivity();
		AppRunner.settle(500);
		assertLamps(players, R.id.local_off, R.id.foreign_on);
		// Relaunching and relighting the lamps must not stop the stream started on channel four.
		assertTrue(D100Service.instance.player.isPlaying());
	}

	/** Turns to each channel's page and checks that exactly these two of its four lamps show. */
	static void assertLamps(PlayersActivity players, int... lit) {
		// Only lit[0] and lit[1] are read, so exactly two ids are expected; each of the four lamps
		// must be visible exactly when it is one of them.
		for (int channel = 0; channel < 4; channel++) {
			players.mChannelChangerViewPager.setCurrentItem(channel);
			AppRunner.settle(500);
			Fragment page = new Fragment[] {players.channelOneFragment, players.channelTwoFragment,
					players.channelThreeFragment, players.channelFourFragment}[channel];
			for (int lamp : new int[] {R.id.local_on, R.id.local_off, R.id.foreign_on, R.id.foreign_off})
				assertEquals(page + " lamp " + players.getResources().getResourceEntryName(lamp),
						lamp == lit[0] || lamp == lit[1], page.getView().findViewById(lamp).getVisibility() == View.VISIBLE);
		}
	}
}
