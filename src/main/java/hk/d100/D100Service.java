package hk.d100;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import de.timroes.base64.Base64;

/**
 * The playback service. It is started with no extras: the channel comes from pref_channel (0 to 3
 * live, 4 the archive item last played) and the live quality from pref_wanted_bandwidth. While
 * it plays it keeps "isPlaying" true, shows the playing notification (id 100) with a stop button
 * and keeps the lock-screen client up to date. Paid channels and streamed archives play only
 * for a member whose stored rights allow it (ReadCredentials).
 */
public class D100Service extends Service {

	public static D100Service instance;
	public static RemoteControlClient myRemoteControlClient;
	/**
	 * The sleep timer: the wall-clock time in ms at which playback stops by itself, 0 for none.
	 */
	public static long timeToSleep = 0;

	/** Live stream of channel N (1 to 4) at a bandwidth of "64" or "128" kbit/s. */
	static final String STREAM_URL_FORMAT = "http://radio.example:8000/Channel%d-%sAAC";
	static final long TICK_MS = 1000;

	public int currentChannelBeingPlayed = -1;
	public SearchResultPost currentSearchResultBeingPlayed;

	MediaPlayerCompat player;
	/** What the player plays: the live stream URL or the archive listen link. */
	String playingSource;
	boolean isPrepared;
	boolean isPlayingLocalFile;
	Program currentProgram;
	Handler h;
	SharedPreferences mPref;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		h = new Handler();
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		Log.e("D100Service", "onCreate");
	}

	/**
	 * A start for what is already playing leaves it playing. Anything else (re)starts the player
	 * for the stored channel, once its gate lets it through.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int channel = mPref.getInt(getString(R.string.pref_channel), 0);
		Log.e("D100Service", "onStartCommand channel " + channel + " playing " + currentChannelBeingPlayed);
		SearchResultPost srp = null;
		if (channel == D100Application.CHANNEL_ARCHIVE_POSITION) {
			srp = PlayersActivity.instance != null ? PlayersActivity.instance.getLastPlayedSearchResultPost() : null;
			if (srp == null || PlayersActivity.isEmptyOrNull(srp.listen_link)) {
				stopOnOwn(R.string.nothing_to_play);
				return START_NOT_STICKY;
			}
		}
		if (channel < 0 || channel >= D100Application.TOTAL_NUMBER_OF_CHANNELS) {
			stopOnOwn(R.string.nothing_to_play);
		} else if (!isAllowedToPlay(channel, srp)) {
			stopOnOwn(channel == D100Application.CHANNEL_ARCHIVE_POSITION ? R.string.archive_play_not_permitted
					: R.string.channel_two_play_not_permitted);
		} else {
			String source = srp == null ? liveStreamUrl(channel) : srp.listen_link;
			if (player == null || !source.equals(playingSource)) {
				startPlaying(channel, srp, source);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Channel 2 is for members everywhere, channel 3 outside region 1 (the rules the channel
	 * screens apply), and the archive is for members.
	 */
	public static boolean isPaidChannel(int channel, int region) {
		return channel == D100Application.CHANNEL_TWO_POSITION
				|| (channel == D100Application.CHANNEL_THREE_POSITION && region != 1)
				|| channel == D100Application.CHANNEL_ARCHIVE_POSITION;
	}

	/**
	 * True while the service plays a members-only stream. A downloaded archive file is not one.
	 */
	public static boolean isPaidChannelPlaying() {
		D100Service s = instance;
		if (s == null || s.currentChannelBeingPlayed < 0) {
			return false;
		}
		int region = s.mPref.getInt("region", 3);
		return isPaidChannel(s.currentChannelBeingPlayed, region) && !s.isPlayingLocalFile;
	}

	/**
	 * Free channels and downloaded files always play. Otherwise the member must be logged in
	 * automatically, with a last access that is not too old, and hold the right for it.
	 */
	boolean isAllowedToPlay(int channel, SearchResultPost srp) {
		if (srp != null && localFileFor(srp) != null) {
			return true;
		}
		if (!isPaidChannel(channel, mPref.getInt("region", 3))) {
			return true;
		}
		ReadCredentials.getUserNamePassword(this);
		boolean loggedIn = ReadCredentials.doLoginAutomatically
				&& !PlayersActivity.isDateTooOld(ReadCredentials.login_last_access_time);
		return loggedIn && (channel == D100Application.CHANNEL_ARCHIVE_POSITION
				? ReadCredentials.isArchiveListenAllowed : ReadCredentials.isChannelTwoPlayAllowed);
	}

	/**
	 * The downloaded file of the item, if it is complete (not still downloading), else null.
	 */
	File localFileFor(SearchResultPost srp) {
		if (PlayersActivity.doesExistsFileInDownloads(srp)
				&& !(PlayersActivity.instance != null && PlayersActivity.instance.isDownloading(srp))) {
			return new File(PlayersActivity.getDownloadsFolderAsFile(), PlayersActivity.fileNameForSRP(srp));
		}
		return null;
	}

	/**
	 * The live stream of a channel at the bandwidth chosen in pref_wanted_bandwidth.
	 */
	String liveStreamUrl(int channel) {
		String bandwidth = "64".equals(mPref.getString(getString(R.string.pref_wanted_bandwidth), "128")) ? "64" : "128";
		return String.format(STREAM_URL_FORMAT, channel + 1, bandwidth);
	}

	/**
	 * Plays source: a live stream URL, or the listen link of the archive item srp.
	 */
	void startPlaying(int channel, SearchResultPost srp, String source) {
		releasePlayer();
		playingSource = source;
		currentChannelBeingPlayed = channel;
		currentSearchResultBeingPlayed = srp;
		isPlayingLocalFile = false;
		currentProgram = currentProgramOf(channel);

		SharedPreferences.Editor e = mPref.edit();
		e.putBoolean("isPlaying", true);
		e.putBoolean(getString(R.string.pref_playback_was_stopped_properly), false);
		e.commit();

		player = D100Application.isTooOld() ? new VitamioMediaPlayer(this) : new AndroidMediaPlayer();
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(playerPrepared);
		player.setOnErrorListener(playerOnError);
		player.setOnCompletionListener(restartPlayer);
		try {
			if (srp == null) {
				Log.e("D100Service", "playing " + source);
				player.setDataSource(this, Uri.parse(source), new HashMap<String, String>());
			} else {
				File local = localFileFor(srp);
				if (local != null) {
					isPlayingLocalFile = true;
					player.setDataSource(local.getAbsolutePath());
				} else {
					// The members' archive is served the way downloads are, with the login as
					// basic authorization.
					String url = D100Application.getServerToUseFivePointZero(true)
							+ "?s2member_file_inline=yes&s2member_file_remote=yes&s2member_file_download=access-s2member-ccap-archive/file/"
							+ source;
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", "Basic " + Base64.encode((ReadCredentials.username + ":" + ReadCredentials.password).getBytes()));
					player.setDataSource(this, Uri.parse(url), headers);
				}
			}
			player.prepareAsync();
		} catch (Throwable t) {
			Log.e("D100Service", "unable to start the player", t);
			stopOnOwn(R.string.unable_to_play);
			return;
		}
		isPrepared = false;
		updateNotification();
		h.removeCallbacks(ticker);
		h.postDelayed(ticker, TICK_MS);
	}

	final MediaPlayer.OnPreparedListener playerPrepared = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			isPrepared = true;
			SearchResultPost srp = currentSearchResultBeingPlayed;
			if (srp != null) {
				srp.total_length = player.getDurationCompat();
				// An archive item goes on from where it was left.
				if (srp.length_played > 0 && srp.length_played < srp.total_length) {
					player.seekTo((int) srp.length_played);
				}
			}
			player.start();
			showState(1);
			setProgramName(currentProgram);
		}
	};

	final MediaPlayer.OnErrorListener playerOnError = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e("D100Service", "player error " + what + " " + extra);
			stopOnOwn(R.string.unable_to_play);
			return true;
		}
	};

	/**
	 * A live stream that ends is reconnected. An archive item that ends is rewound and playback
	 * stops.
	 */
	final MediaPlayer.OnCompletionListener restartPlayer = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			SearchResultPost srp = currentSearchResultBeingPlayed;
			if (srp == null) {
				startPlaying(currentChannelBeingPlayed, null, playingSource);
			} else {
				releasePlayer();
				srp.length_played = 0;
				stopOnOwn(0);
			}
		}
	};

	/**
	 * Once a second: the archive position goes to the archive screen, and the sleep timer is
	 * checked.
	 */
	final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (timeToSleep > 0 && System.currentTimeMillis() >= timeToSleep) {
				timeToSleep = 0;
				stopOnOwn(0);
				return;
			}
			updateArchivePosition();
			h.postDelayed(this, TICK_MS);
		}
	};

	void updateArchivePosition() {
		SearchResultPost srp = currentSearchResultBeingPlayed;
		if (srp == null || player == null || !isPrepared) {
			return;
		}
		long position = player.getCurrentPositionCompat();
		if (position >= 0) {
			srp.length_played = position;
		}
		PlayersActivity a = PlayersActivity.instance;
		if (a != null && a.archiveFragment != null && srp.equals(a.archiveFragment.srp)) {
			a.archiveFragment.srp.length_played = srp.length_played;
			a.archiveFragment.srp.total_length = srp.total_length;
			a.archiveFragment.updateSeekBar();
		}
	}

	/**
	 * Moves the archive item to a position in ms. While it is still buffering, the position is
	 * where it starts once ready.
	 */
	public void seekTo(int position) {
		if (currentSearchResultBeingPlayed != null) {
			currentSearchResultBeingPlayed.length_played = position;
		}
		if (player != null && isPrepared) {
			player.seekTo(position);
		}
	}

	public void goForwardThirtySeconds() {
		if (player != null && isPrepared) {
			long duration = player.getDurationCompat();
			long position = player.getCurrentPositionCompat() + D100Application.SEEK_TO_MS;
			seekTo((int) (duration > 0 ? Math.min(position, duration) : position));
			updateArchivePosition();
		}
	}

	public void goBackThirtySeconds() {
		if (player != null && isPrepared) {
			seekTo((int) Math.max(0, player.getCurrentPositionCompat() - D100Application.SEEK_TO_MS));
			updateArchivePosition();
		}
	}

	/**
	 * Shows the programme (or the archive title) on the lock screen as playing and in the
	 * notification. A null programme shows the app name.
	 */
	public void setProgramName(Program p) {
		currentProgram = p;
		Program shown = p;
		if (currentSearchResultBeingPlayed != null) {
			shown = new Program();
			shown.name = currentSearchResultBeingPlayed.title;
		}
		new PlayerPausedReceiver().setProgramName(this, shown, true, currentChannelBeingPlayed);
		updateNotification();
	}

	Program currentProgramOf(int channel) {
		try {
			TimeSlot ts = PlayersActivity.getCurrentProgram(channel);
			return ts == null ? null : PlayersActivity.nameOfProgramWithId(ts.pid);
		} catch (Throwable t) {
			return null;
		}
	}

	String channelName(int channel) {
		switch (channel) {
		case D100Application.CHANNEL_ONE_POSITION:
			return getString(R.string.channel_one);
		case D100Application.CHANNEL_TWO_POSITION:
			return getString(R.string.channel_two);
		case D100Application.CHANNEL_THREE_POSITION:
			return getString(R.string.channel_three);
		case D100Application.CHANNEL_FOUR_POSITION:
			return getString(R.string.channel_four);
		default:
			return getString(R.string.archive_simple);
		}
	}

	/**
	 * The playing notification, id 100, kept in the foreground. Its button stops playback
	 * through NotificationsButtonPressReceiver and a tap opens the app.
	 */
	void updateNotification() {
		String title;
		if (currentSearchResultBeingPlayed != null && PlayersActivity.isNotEmptyOrNull(currentSearchResultBeingPlayed.title)) {
			title = currentSearchResultBeingPlayed.title;
		} else if (currentProgram != null && PlayersActivity.isNotEmptyOrNull(currentProgram.name)) {
			title = currentProgram.name;
		} else {
			title = getString(R.string.text_d100);
		}
		String text = isPrepared ? String.format(getString(R.string.text_playing), title, channelName(currentChannelBeingPlayed))
				: getString(R.string.text_buffering);
		PendingIntent pIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(this, NotificationsButtonPressReceiver.class), 0);
		PendingIntent pIntentPlayer = PendingIntent.getActivity(this, 0,
				new Intent(this, Launcher.class), 0);
		Notification n = new Notification.Builder(this)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(R.drawable.icon)
				.setContentIntent(pIntentPlayer)
				.setOngoing(true)
				.addAction(R.drawable.notif_pause, getString(R.string.pause_text), pIntent)
				.build();
		startForeground(NotificationData.NOTFICATION_ID, n);
	}

	/**
	 * Puts the play button of the screen for the playing channel in a state (1 playing, other
	 * values paused).
	 */
	void showState(int state) {
		PlayersActivity a = PlayersActivity.instance;
		if (a == null) {
			return;
		}
		try {
			switch (currentChannelBeingPlayed) {
			case D100Application.CHANNEL_ONE_POSITION:
				if (a.channelOneFragment != null) a.channelOneFragment.setPlayPauseButton(state);
				break;
			case D100Application.CHANNEL_TWO_POSITION:
				if (a.channelTwoFragment != null) a.channelTwoFragment.setPlayPauseButton(state);
				break;
			case D100Application.CHANNEL_THREE_POSITION:
				if (a.channelThreeFragment != null) a.channelThreeFragment.setPlayPauseButton(state);
				break;
			case D100Application.CHANNEL_FOUR_POSITION:
				if (a.channelFourFragment != null) a.channelFourFragment.setPlayPauseButton(state);
				break;
			case D100Application.CHANNEL_ARCHIVE_POSITION:
				if (a.archiveFragment != null) a.archiveFragment.setPlayPauseButton(state);
				break;
			}
		} catch (Throwable t) {
			Log.e("D100Service", "unable to update the play button", t);
		}
	}

	/**
	 * Ends playback that the service stops by itself (error, end of an archive item, sleep
	 * timer, refused gate), telling the user why when there is a message.
	 */
	void stopOnOwn(int message) {
		if (message != 0) {
			Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show();
		}
		showState(0);
		SharedPreferences.Editor e = mPref.edit();
		e.putBoolean("isPlaying", false);
		e.commit();
		stopSelf();
	}

	void releasePlayer() {
		h.removeCallbacks(ticker);
		if (player != null) {
			try {
				player.stop();
			} catch (Throwable t) {
			}
			player.release();
			player = null;
		}
		isPrepared = false;
		playingSource = null;
	}

	/**
	 * Saves where an archive item got to (unless another was chosen since), releases the player,
	 * shows the play button, removes the notification and leaves the lock screen showing the
	 * stopped state.
	 */
	@Override
	public void onDestroy() {
		Log.e("D100Service", "onDestroy");
		updateArchivePosition();
		if (currentSearchResultBeingPlayed != null && PlayersActivity.instance != null
				&& currentSearchResultBeingPlayed.equals(PlayersActivity.instance.getLastPlayedSearchResultPost())) {
			PlayersActivity.instance.saveSearchResultPostAsLastPlayed(currentSearchResultBeingPlayed);
		}
		releasePlayer();
		showState(0);
		stopForeground(true);
		// The channel screens may post their own notification 100 again.
		ChannelOne.lastNotification = null;

		SharedPreferences.Editor e = mPref.edit();
		e.putBoolean("isPlaying", false);
		e.putBoolean(getString(R.string.pref_playback_was_stopped_properly), true);
		e.commit();

		PlayerPausedReceiver.currentChannel = currentChannelBeingPlayed;
		PlayerPausedReceiver.currentProgram = currentProgram;
		new PlayerPausedReceiver().onReceive(this, null);

		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
