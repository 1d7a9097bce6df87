/*
 * Checks the schedule's path from StandInServer into SQLite through DatabaseHandler, whether a
 * later refresh keeps that stored copy or fetches again, and how each channel's schedule list
 * shows a chosen day. Before each test newProcess clears the app's static state, the default time
 * zone is set to UTC, and the server clock is pinned to WEDNESDAY_1530 so the programme on air is
 * the same on every run. After each test the zone is restored. markStoredCopy renames one
 * programme in the database only, so its name afterwards tells whether a refresh kept the stored
 * copy or replaced it. slots and rows turn a day of TimeSlots into comparable "start name" lists.
 */
package hk.d100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import hk.d100.standin.StandInServer;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The schedule from the stand-in server (stubs/server/data/schedule.txt, station time UTC+8) seen
 * from UTC, on a Wednesday at 15:30 (23:30 at the station). A broadcast day runs from 6:00.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	/**
	 * Passed to StandInServer.setClock before every test, so the programme on air is fixed.
	 */
	static final long WEDNESDAY_1530 = Instant.parse("2024-06-05T15:30:00Z").toEpochMilli();
	/**
	 * Channel one's Wednesday, weeklyProgrammes index 2, as slots renders it. The order follows
	 * the broadcast day from 6:00, so times after midnight such as 1:00 and 4:00 come last.
	 */
	static final String CHANNEL_ONE_WEEKDAY = "[6:00 Midday News, 7:00 Afternoon Drive, 11:00 Evening Talk, 15:00 Night Music, "
			+ "22:00 Morning Call, 1:00 Caf\u00e9 Mornings, 4:00 Midday News]";

	private final Context app = RuntimeEnvironment.getApplication();
	private TimeZone zone;

	/**
	 * Clears what an earlier test left in the app's static fields, as a new process would have
	 * them: Robolectric gives each test a new Application but keeps the loaded classes.
	 */
	static void newProcess() throws ReflectiveOperationException {
		PlayersActivity.instance = null;
		PlayersActivity.programsList = null;
		PlayersActivity.channelSchedule = null;
		PlayersActivity.rightMenuShowing = PlayersActivity.leftMenuShowing = false;
		PlayersActivity.hasExecutedForScrolling = PlayersActivity.shouldScrollUptoCurrentItem = false;
		// 1 is the value each schedule fragment's showDay is reset to here.
		ScheduleChannelOne.showDay = ScheduleChannelTwo.showDay = ScheduleChannelThree.showDay = ScheduleChannelFour.showDay = 1;
		AlarmWaiterService.alarmWaiterServiceIsRunning = false;
		Launcher.instance = null;
		// SleeperThread's instance field is not reachable from this package, so it is cleared by
		// reflection.
		Field sleeper = SleeperThread.class.getDeclaredField("instance");
		sleeper.setAccessible(true);
		sleeper.set(null, null);
	}

	@Before
	public void startServer() throws ReflectiveOperationException {
		newProcess();
		zone = TimeZone.getDefault();
		// setDefault changes the zone for the whole JVM, which is why the previous zone is kept in
		// zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		AppRunner.settle(1000);
		StandInServer.start();
		StandInServer.setClock(WEDNESDAY_1530);
	}

	@After
	public void stopServer() {
		StandInServer.stop();
		TimeZone.setDefault(zone);
	}

	static PlayersActivity startPlayers() {
		AppRunner.launch(Launcher.class);
		// 8100 ms covers the Launcher's first-launch wait, since newProcess and fresh preferences
		// make this a first launch; the bandwidth selector then opens.
		AppRunner.settle(8100);
		AppRunner.followStartedActivity().findViewById(R.id.button_128k).performClick();
		PlayersActivity players = (PlayersActivity) AppRunner.followStartedActivity();
		// Gives the schedule fetch and the players' pages time to finish before the test reads
		// them.
		AppRunner.settle(3000);
		return players;
	}

	private SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Runs the schedule refresh as the app's start, its wake-up timer and a reconnect do. */
	private void refreshWithoutScheduleInMemory() {
		// With both in-memory lists null, the refresh has to read the schedule from the database
		// or fetch it from the server.
		PlayersActivity.programsList = null;
		PlayersActivity.channelSchedule = null;
		new AlarmReceiver().onReceive(app);
		AppRunner.settle(3000);
	}

	/** Renames a programme in the stored copy only, so that a fetch would undo it. */
	private void markStoredCopy() {
		// Programme 101 is read, renamed and written back with addContact. A later "Stored copy"
		// means the database was reused, and "Morning Call" means a fetch replaced it.
		Program p = AlarmReceiver.nameOfProgramWithId(101);
		p.name = "Stored copy";
		new DatabaseHandler(app).addContact(p);
	}

	private static String slots(List<TimeSlot> day) {
		List<String> s = new ArrayList<>();
		for (TimeSlot t : day)
			s.add(t.startTime + " " + PlayersActivity.nameOfProgramWithId(t.pid).name);
		return s.toString();
	}

	private static String rows(ListView list) {
		List<TimeSlot> day = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			day.add((TimeSlot) list.getAdapter().getItem(i));
		return slots(day);
	}

	@Test
	public void theScheduleIsFetchedIntoSqliteAndASecondStartWithTheSameSidKeepsTheStoredCopy() {
		startPlayers();
		DatabaseHandler db = new DatabaseHandler(app);
		// The fetch stores 24 programmes and 4 channel schedules of 7 days each, and it records
		// the schedule's id in preferences.
		assertEquals(24, db.getAllPrograms().size());
		List<ChannelSchedule> stored = db.getChannelSchedule();
		assertEquals(4, stored.size());
		assertEquals(7, stored.get(3).weeklyProgrammes.size());
		assertEquals(CHANNEL_ONE_WEEKDAY, slots(stored.get(0).weeklyProgrammes.get(2).daysProgrammes));
		assertEquals("20240601", pref().getString(app.getString(R.string.pref_last_schedule_id), null));

		markStoredCopy();
		PlayersActivity.programsList = null;
		PlayersActivity.channelSchedule = null;
		// Rerunning the Application's onCreate with the in-memory lists cleared acts like a
		// restart. Because the stored id matches the server's, the renamed stored copy survives.
		RuntimeEnvironment.getApplication().onCreate();
		AppRunner.launch(Launcher.class);
		AppRunner.settle(600);
		AppRunner.followStartedActivity();
		AppRunner.settle(3000);
		assertEquals("Stored copy", PlayersActivity.nameOfProgramWithId(101).name);
	}

	@Test
	public void anotherSidOrAnotherTimeZoneFetchesTheScheduleAgain() {
		refreshWithoutScheduleInMemory();
		markStoredCopy();
		// An older stored id makes the refresh fetch again; the rename is undone and the server's
		// id is stored.
		pref().edit().putString(app.getString(R.string.pref_last_schedule_id), "20240101").commit();
		refreshWithoutScheduleInMemory();
		assertEquals("Morning Call", AlarmReceiver.nameOfProgramWithId(101).name);
		assertEquals("20240601", pref().getString(app.getString(R.string.pref_last_schedule_id), null));

		markStoredCopy();
		// Changing only the time zone also forces a fetch, and the days are then cut in station
		// time.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
		refreshWithoutScheduleInMemory();
		assertEquals("Morning Call", AlarmReceiver.nameOfProgramWithId(101).name);
		// now in station time: Wednesday's channel 1 starts with the morning call at 6:00
		assertTrue(slots(PlayersActivity.channelSchedule.get(0).weeklyProgrammes.get(2).daysProgrammes).startsWith("[6:00 Morning Call,"));
	}

	@Test
	public void findingTheProgrammeOnAirKeepsTheClockAndASlotAcrossSixHoldsOnlyItsOwnHours() throws InterruptedException {
		// These show that a slot crossing 6:00 holds only its own hours: 4:00 to 7:00 does not
		// hold 2:00, while 4:00 to 7:30 holds 7:15.
		assertFalse(PlayersActivity.timeInBetweenDayChangingDay("4:00", "7:00", "2:00"));
		assertTrue(PlayersActivity.timeInBetweenDayChangingDay("4:00", "7:30", "7:15"));

		refreshWithoutScheduleInMemory();
		// ahead is the offline clock's offset from the system clock. After 200 ms and three
		// look-ups of the programme on air it must still match within 50 ms, so a look-up never
		// shifts that clock.
		long ahead = PlayersActivity.getCurrentLocalTimeOffline() - System.currentTimeMillis();
		Thread.sleep(200);
		for (int i = 0; i < 3; i++)
			assertNotNull(PlayersActivity.getCurrentProgram(0));
		assertEquals(ahead, PlayersActivity.getCurrentLocalTimeOffline() - System.currentTimeMillis(), 50);
	}

	@Test
	public void eachChannelListsTheChosenDayInTimeOrderFromTheProgrammeOnAir() {
		PlayersActivity players = startPlayers();
		players.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_THREE_POSITION);
		AppRunner.settle(1000);
		// The schedule button on channel three's page opens the schedule with the channel spinner
		// already on position 2.
		players.channelThreeFragment.getView().findViewById(R.id.schedule).performClick();
		AppRunner.settle(3000);
		assertEquals(2, players.channelName.getSelectedItemPosition());
		// The programme on air at the pinned clock for each channel, in channel order.
		String[] onAir = {"Night Music", "Late Lounge", "Studio Sessions", "Night Owls"};
		for (int channel = 0; channel < 4; channel++) {
			players.channelName.setSelection(channel);
			AppRunner.settle(1500);
			ListView list = scheduleList(players, channel);
			// Each row must start after the one before it, compared with
			// AlarmReceiver.timeLesserThan.
			for (int i = 1; i < list.getAdapter().getCount(); i++)
				assertTrue(AlarmReceiver.timeLesserThan(((TimeSlot) list.getAdapter().getItem(i - 1)).startTime,
						((TimeSlot) list.getAdapter().getItem(i)).startTime));
			// The list is scrolled so that the programme on air is the first visible row.
			TimeSlot first = (TimeSlot) list.getAdapter().getItem(list.getFirstVisiblePosition());
			assertEquals(onAir[channel], PlayersActivity.nameOfProgramWithId(first.pid).name);
		}
		assertEquals(CHANNEL_ONE_WEEKDAY, rows(players.scheduleChannelOneFragment.programListView));
		assertTrue(players.channelOneFragment.currentProgramField.getText().toString().startsWith("Night Music"));
		assertTrue(players.channelTwoFragment.currentProgramField.getText().toString().startsWith("Late Lounge"));
		assertTrue(players.channelOneFragment.broadCornerIcon.getDrawable() instanceof BitmapDrawable);

		players.channelName.setSelection(1);
		AppRunner.settle(1500);
		// Channel two's satButton shows that day's four slots, scrolled to the top rather than to
		// a programme on air.
		players.scheduleChannelTwoFragment.satButton.performClick();
		AppRunner.settle(1500);
		assertEquals("[6:00 Classic Hits, 14:00 Late Lounge, 22:00 \u65b0\u805e\u5929\u5730, 2:00 Weekend Review]",
				rows(players.scheduleChannelTwoFragment.programListView));
		assertEquals(0, players.scheduleChannelTwoFragment.programListView.getFirstVisiblePosition());

		// Selecting position 6 in ampm switches every channel's list to day index 6 of its weekly
		// schedule.
		players.ampm.setSelection(6);
		AppRunner.settle(1500);
		for (int channel = 0; channel < 4; channel++)
			assertEquals(slots(PlayersActivity.channelSchedule.get(channel).weeklyProgrammes.get(6).daysProgrammes),
					rows(scheduleList(players, channel)));
	}

	private static ListView scheduleList(PlayersActivity players, int channel) {
		switch (channel) {
			case 0: return players.scheduleChannelOneFragment.programListView;
			case 1: return players.scheduleChannelTwoFragment.programListView;
			case 2: return players.scheduleChannelThreeFragment.programListView;
			default: return players.scheduleChannelFourFragment.programListView;
		}
	}

	@Test
	public void aRowOpensItsDetailsInOneTapAndASwipeOnItChangesTheDay() {
		PlayersActivity players = startPlayers();
		players.channelOneFragment.getView().findViewById(R.id.schedule).performClick();
		AppRunner.settle(3000);
		for (int channel = 1; channel <= 2; channel++) {
			players.channelName.setSelection(channel);
			AppRunner.settle(1500);
			ListView list = scheduleList(players, channel);
			View first = list.getChildAt(0), second = list.getChildAt(1);
			// Opening the second row collapses the first one, and tapping the first one again
			// reopens it with a single tap.
			first.performClick();
			second.performClick();
			assertEquals(View.GONE, first.findViewById(R.id.schedule_items).getVisibility());
			assertEquals(View.VISIBLE, second.findViewById(R.id.schedule_items).getVisibility());
			first.performClick();
			assertEquals(View.VISIBLE, first.findViewById(R.id.schedule_items).getVisibility());
		}

		View row = players.scheduleChannelTwoFragment.programListView.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A horizontal drag across the row from x 300 to 100 over 40 ms counts as a swipe. It
		// moves ampm and channel two's showDay to 1 and scrolls the list to the top.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 20, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 20, 0));
		AppRunner.settle(1500);
		assertEquals(1, players.ampm.getSelectedItemPosition());
		assertEquals(1, ScheduleChannelTwo.showDay);
		assertEquals(0, players.scheduleChannelTwoFragment.programListView.getFirstVisiblePosition());
	}
}
