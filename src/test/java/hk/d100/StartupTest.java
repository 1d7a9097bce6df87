package hk.d100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import hk.d100.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		assertEquals("64", pref.getString(selector.getString(R.string.pref_wanted_bandwidth), null));
		assertFalse(pref.getBoolean("pref_first_launch", true));
		assertTrue(AppRunner.followStartedActivity() instanceof PlayersActivity);

		AppRunner.launch(Launcher.class);
		AppRunner.settle(600);
		assertTrue(AppRunner.followStartedActivity() instanceof PlayersActivity);
	}
}
