/*
 * Drives the app under Robolectric from the launcher to the players screen at 64k and checks live
 * playback: the volume slider, the paid gate on channel two, play and stop from the channel
 * button, the foreground notification and media keys, and the report of a stream that cannot be
 * prepared. Before the test the StandInServer is started and media info is registered for the
 * channel one and four streams so the shadow player can prepare them. The single test runs its
 * steps in order, each starting from the preferences and player state the previous one left.
 */
package hk.d100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import hk.d100.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LiveRadioTest {

	/**
	 * playing() compares these by equals with the data source the service gave its player, so the
	 * test passes only if the app asks for exactly these addresses.
	 */
	static final DataSource CHANNEL_ONE = DataSource.toDataSource("http://radio.example:8000/Channel1-64AAC");
	static final DataSource CHANNEL_FOUR = DataSource.toDataSource("http://radio.example:8000/Channel4-64AAC");

	@Before
	public void startServer() {
		StandInServer.start();
		// The live streams at 64 kbit/s, long enough not to end during the test.
		ShadowMediaPlayer.addMediaInfo(CHANNEL_ONE, new ShadowMediaPlayer.MediaInfo(3600000, 200));
		// The second argument is the preparation delay in milliseconds; the 500 ms settle in
		// playing() outlasts its 200 ms, so the player is playing when it is checked.
		ShadowMediaPlayer.addMediaInfo(CHANNEL_FOUR, new ShadowMediaPlayer.MediaInfo(3600000, 200));
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	/** Runs the service the app asked for and returns the stream it plays once buffered. */
	static DataSource playing() {
		// The test also uses this call with assertNull to check that no start of the service was
		// asked.
		D100Service service = AppRunner.followStartedService(D100Service.class);
		AppRunner.settle(500);
		assertTrue(service.player.isPlaying());
		// The cast selects the media player shadow, whose data source is the address the service
		// set.
		return shadowOf((AndroidMediaPlayer) service.player).getDataSource();
	}

	/** Presses a media key: Android hands it to the receiver of the registered lock-screen client. */
	static void mediaKey(int key) throws Exception {
		// The saved intent behind the lock-screen client's media button is copied, so adding the
		// key event below leaves the registered one unchanged.
		Intent press = new Intent(shadowOf(D100Service.myRemoteControlClient.getRcMediaIntent()).getSavedIntent());
		// The receiver named by the intent's component is created by reflection and called
		// directly; it needs a public no-argument constructor, and PlayersActivity.instance serves
		// as its context.
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(press.getComponent().getClassName()).newInstance();
		receiver.onReceive(PlayersActivity.instance, press.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
	}

	static void drag(View slider, int action, int y) {
		long now = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
	}

	@Test
	public void liveChannelsPlayAtTheChosenBitrateStopFromButtonNotificationAndMediaKeysVolumeSlidesPaidRefused() throws Exception {
		AppRunner.launch(Launcher.class);
		AppRunner.settle(8100);
		AppRunner.followStartedActivity().findViewById(R.id.button_64k).performClick();
		PlayersActivity players = (PlayersActivity) AppRunner.followStartedActivity();
		View page = players.channelOneFragment.getView();
		page.findViewById(R.id.audioCallNow2).performClick(); // opens the volume panel
		AppRunner.settle(100);
		AudioManager am = (AudioManager) players.getSystemService(Context.AUDIO_SERVICE);
		SeekBar slider = (SeekBar) page.findViewById(R.id.volumeSlider);
		// Polls up to 40 times, one second each, until the slider's maximum matches the music
		// stream's; the volume assert below still fails if it never does.
		for (int i = 0; i < 40 && slider.getMax() != am.getStreamMaxVolume(AudioManager.STREAM_MUSIC); i++)
			AppRunner.settle(1000); // VolumeValueUpdater's thread sets the slider to the stream volume
		// down, up and back down: the first change after the page is made may be swallowed on purpose
		drag(slider, MotionEvent.ACTION_DOWN, 0);
		// A move to the slider's full height must leave the stream at its maximum volume, as the
		// assert below requires.
		drag(slider, MotionEvent.ACTION_MOVE, slider.getHeight());
		drag(slider, MotionEvent.ACTION_UP, 0);
		AppRunner.settle(100);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// a logged-in member without paid access, then with it
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(players);
		// An auto-login member with a last access time of now but no channel two permission, so
		// the press below must give the not-permitted toast and start no service.
		pref.edit().putBoolean(players.getString(R.string.pref_paid_service_do_autologin), true)
				.putString(players.getString(R.string.pref_paid_service_login_last_access_time), "" + PlayersActivity.getCurrentLocalTimeOffline())
				.commit();

		players.channelTwoFragment.playPauseButton.performClick();
		assertEquals(players.getString(R.string.channel_two_play_not_permitted), ShadowToast.getTextOfLatestToast());
		assertNull(AppRunner.followStartedService(D100Service.class));

		// Access ends one day ahead, in seconds: with now at 5,000,000 ms the stored value is
		// 5,000 + 86,400 = 91,400.
		pref.edit().putBoolean(players.getString(R.string.pref_paid_service_is_channel_two_allowed), true)
				.putString(players.getString(R.string.pref_paid_service_access_valid_till), "" + (PlayersActivity.getCurrentLocalTimeOffline() / 1000 + 86400))
				.commit();
		ImageView channelOneButton = (ImageView) players.channelOneFragment.playPauseButton;
		// The same button toggles: the first click starts channel one and shows the pause
		// drawable, the second stops the service and shows play again.
		channelOneButton.performClick();
		assertEquals(CHANNEL_ONE, playing());
		assertSame(players.channelOneFragment.getPauseButton(), channelOneButton.getDrawable());
		channelOneButton.performClick();
		assertNull(AppRunner.followStartedService(D100Service.class));
		assertSame(players.channelOneFragment.getPlayButton(), channelOneButton.getDrawable());

		players.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_FOUR_POSITION);
		AppRunner.settle(500);
		players.channelFourFragment.playPauseButton.performClick();
		assertEquals(CHANNEL_FOUR, playing());
		// Sends the first action of the last foreground notification, which must stop the service
		// and store isPlaying as false.
		shadowOf(D100Service.instance).getLastForegroundNotification().actions[0].actionIntent.send();
		AppRunner.settle(100);
		assertNull(AppRunner.followStartedService(D100Service.class));
		assertFalse(pref.getBoolean("isPlaying", true));
		// With the service stopped, the play key must start channel four again and the pause key
		// must stop it.
		mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertEquals(CHANNEL_FOUR, playing());
		mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertNull(AppRunner.followStartedService(D100Service.class));
		assertSame(players.channelOneFragment.getPlayButton(), ((ImageView) players.channelFourFragment.playPauseButton).getDrawable());

		// a stream the player refuses, as a device refuses to prepare it, is reported
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		try {
			players.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_THREE_POSITION);
			AppRunner.settle(500);
			players.channelThreeFragment.playPauseButton.performClick();
			AppRunner.followStartedService(D100Service.class);
			AppRunner.settle(500);
		} finally {
			System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		}
		assertEquals(players.getString(R.string.unable_to_play), ShadowToast.getTextOfLatestToast());
	}
}
