package hk.d100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;

import hk.d100.standin.StandInServer;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Channel 1 on a Wednesday seen from UTC: Evening Talk runs 11:00-15:00, then Night Music (pid
 * 106); channel 2 has Late Lounge (pid 204) from 14:00.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteProgrammeTest {

	/**
	 * 15:00 UTC on a Wednesday, in epoch milliseconds.
	 */
	static final long NIGHT_MUSIC_STARTS = Instant.parse("2024-06-05T15:00:00Z").toEpochMilli();

	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private TimeZone zone;

	@Before
	public void startServer() throws ReflectiveOperationException {
		ScheduleTest.newProcess();
		zone = TimeZone.getDefault();
		// The schedule times in the class comment hold only when local time is UTC; the saved zone
		// is put back in teardown.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		AppRunner.settle(1000);
		StandInServer.start();
		// 30 s before Night Music, so Evening Talk is still on air and nothing has started yet.
		StandInServer.setClock(NIGHT_MUSIC_STARTS - 30000);
	}

	@After
	public void stopServer() {
		StandInServer.stop();
		TimeZone.setDefault(zone);
	}

	private SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Lets the wake-up armed for the end of the programme on air pass, the clock then at this time. */
	private void wakeUpAt(long time) {
		// The armed wake-up fires 60 s after arming; settling 63 s lets it fire and its work
		// finish.
		assertEquals(60000, AlarmWaiterService.alarmAfter);
		StandInServer.setClock(time);
		AppRunner.followStartedService(AlarmWaiterService.class);
		AppRunner.settle(AlarmWaiterService.alarmAfter + 3000);
	}

	private Notification reminder() {
		return shadowOf(notifications).getNotification(1902);
	}

	@Test
	public void aFavouriteMarkedInTheScheduleIsAnnouncedWhenItStarts() {
		PlayersActivity players = ScheduleTest.startPlayers();
		players.channelOneFragment.getView().findViewById(R.id.schedule).performClick();
		AppRunner.settle(3000);
		ListView list = players.scheduleChannelOneFragment.programListView;
		// getChildAt counts only visible rows, so the first visible position is subtracted to
		// reach list row 3, Night Music.
		list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.favorite).performClick();
		assertEquals(Collections.singleton("106"), pref().getStringSet(app.getString(R.string.pref_favorite_programs), null));
		assertNull(reminder());

		wakeUpAt(NIGHT_MUSIC_STARTS + 30000);
		assertEquals("Night Music is starting now on Channel 1", reminder().tickerText);

		// Cleared so the next started service is the one the notification tap asks for.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Intent tap = shadowOf(reminder().contentIntent).getSavedIntent();
		Robolectric.buildActivity(NotificationInformation.class, tap).setup();
		// The tap selects channel 1, stored as index 0, before playback starts.
		assertEquals(0, pref().getInt(app.getString(R.string.pref_channel), -1));
		assertEquals(D100Service.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	private void favourites(String... pids) {
		pref().edit().putStringSet(app.getString(R.string.pref_favorite_programs), new HashSet<>(Arrays.asList(pids))).commit();
	}

	private void refreshAt(long time) {
		StandInServer.setClock(time);
		// Removes an earlier reminder so that each check sees only what this refresh posts.
		notifications.cancelAll();
		new AlarmReceiver().onReceive(app);
		AppRunner.settle(3000);
	}

	@Test
	public void theReminderComesUpToThreeMinutesAfterTheStartOnEitherChannel() {
		favourites("106", "204");
		// At 2.5 min (150,000 ms) after the start a reminder comes; at 4.5 min (270,000 ms) none
		// does; at 14:01 (start - 3,600,000 + 60,000) Late Lounge, begun at 14:00, is announced.
		refreshAt(NIGHT_MUSIC_STARTS + 150000);
		assertEquals("Night Music is starting now on Channel 1", reminder().tickerText);
		refreshAt(NIGHT_MUSIC_STARTS + 270000);
		assertNull(reminder());
		refreshAt(NIGHT_MUSIC_STARTS - 3600000 + 60000);
		assertEquals("Late Lounge is starting now on Channel 2", reminder().tickerText);
	}

	@Test
	public void aBootArmsTheReminderAgain() {
		favourites("106");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppRunner.settle(3000);
		// Boot only arms the wake-up; at 14:59:30 no programme has started, so no reminder yet.
		assertNull(reminder());
		wakeUpAt(NIGHT_MUSIC_STARTS + 30000);
		assertEquals("Night Music is starting now on Channel 1", reminder().tickerText);
	}

	@Test
	public void whenTheNetworkComesBackTheScheduleIsLoadedAndShown() {
		// With the server down at launch the players have no schedule, which contentInvalid
		// reports.
		StandInServer.stop();
		PlayersActivity players = ScheduleTest.startPlayers();
		assertTrue(PlayersActivity.contentInvalid());
		players.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_THREE_POSITION);
		AppRunner.settle(1000);
		StandInServer.start();
		StandInServer.setClock(ScheduleTest.WEDNESDAY_1530);
		// A CONNECTED Wi-Fi broadcast is what makes the players fetch the schedule again and fill
		// all channels.
		Intent back = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		back.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(back);
		AppRunner.settle(5000);
		assertTrue(players.channelOneFragment.currentProgramField.getText().toString().startsWith("Night Music"));
		assertTrue(players.channelThreeFragment.currentProgramField.getText().toString().startsWith("Studio Sessions"));
		assertTrue(players.scheduleChannelOneFragment.programListView.getAdapter().getCount() > 0);
	}
}
