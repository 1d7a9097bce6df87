/*
 * Runs live-channel and archive audio playback in a bound, sticky service and mirrors its progress
 * to a media session, a notification and local broadcasts. Start and stop commands arrive through
 * onStartCommand and are routed to startArchive, startLive or releasePlayers. At most one player
 * is held at a time: each start first tears down whatever was playing without stopping the
 * service. Player listener callbacks become broadcasts and session state updates. Every teardown
 * path, whether headphones unplugged, sleep timer expiry, session transport controls or a stop
 * command, converges on releasePlayers, which also tells ChatService to stop or reset.
 */
package welsanor.com.d100.player;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.Log;

import androidx.media.session.MediaButtonReceiver;

import welsanor.com.d100.activities.MainActivity;
import welsanor.com.d100.module.chat.ChatService;

import playback.ArchivePlayer;
import playback.LivePlayer;

import region.RegionHelper;

import notification.MediaNotificationManager;

import java.util.HashMap;
import java.util.Map;

import broadcast.LocalBroadcaster;

import prefs.PrefsHelper;

import account.Credentials;
import account.CredentialsManager;

import archive.ArchiveItem;

import archives.ArchiveRepository;

import content.ChannelDetails;
import content.ProgramInfo;

import repository.DataRepository;

import people.Presenter;

/**
 * Plays live channels and archives and publishes their state through a media session.
 */
public class PlayerService extends Service {

    private static final String TAG = "PlayerService";

    /**
     * Non-null only while a live stream is loaded; releasePlayers nulls it, so other code uses
     * this null check to tell whether live playback is active.
     */
    public LivePlayer liveDelegate;
    /**
     * Non-null only while an archive is loaded; the noisy receiver and sleep timer check it before
     * liveDelegate, so archive playback wins if both were set.
     */
    public ArchivePlayer archivePlayer;
    public MediaNotificationManager notificationManager;
    public MediaSessionCompat mediaSession;
    /**
     * Minutes the sleep timer still has to run; 10 is the idle value restored by cancelSleepTimer,
     * and onTick counts it down once per elapsed minute.
     */
    public long sleepMinutesLeft = 10;
    public boolean sleepTimerActive = false;

    /**
     * Index of the loaded live channel, or -1 when none; startArchive sets it to 4, so a later
     * start still sees a non -1 value and broadcasts a live state change before switching.
     */
    public int channelIndex = -1;
    public CountDownTimer sleepTimer;

    public final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Stops playback when audio output is about to switch to the speaker, telling listeners which
     * kind of player stopped before tearing everything down and stopping the service.
     */
    public final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.d("PlayerService", "Headphones disconnected.");
                if (archivePlayer != null) {
                    Intent commandIntent = new Intent("com.welsanor.action.archive.player.stopped");
                    LocalBroadcaster.getInstance(PlayerService.this).send(commandIntent);
                } else if (liveDelegate != null) {
                    Intent commandIntent = new Intent("com.welsanor.action.live.player.stopped");
                    commandIntent.putExtra("com.welsanor.extra.channel.index", channelIndex);
                    LocalBroadcaster.getInstance(PlayerService.this).send(commandIntent);
                }
                // stop and release players
                releasePlayers(true);
            }
        }
    };

    /**
     * Guards registerReceiver and unregisterReceiver so each runs at most once per cycle;
     * unregistering a receiver that is not registered would throw IllegalArgumentException.
     */
    public volatile boolean receiverRegistered; // true if registered

    public final IBinder binder = new PlayerBinder();

    /**
     * Lets clients in the same process bound through onBind call this service's public methods
     * directly.
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Hardware media buttons are delivered to MediaButtonReceiver through this immutable
        // PendingIntent, which forwards them to the session callback.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(this, MediaButtonReceiver.class);
        PendingIntent buttonReceiver = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        mediaSession = new MediaSessionCompat(this, TAG, null, buttonReceiver);
        mediaSession.setCallback(mediaCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

        Context context = getApplicationContext();

        Intent mainPlayer = new Intent(context, MainActivity.class);

        // Tapping the session, for example from the notification, opens MainActivity; request code
        // 99 keeps this PendingIntent separate from others built on the same intent.
        PendingIntent mediaButtonIntent = PendingIntent.getActivity(context, 99,
                mainPlayer, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(mediaButtonIntent);

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        // Publishes STATE_NONE with unknown position until a player reports its state.
        stateBuilder.setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releasePlayers uses mediaSession, so the session must be released only after it.
        releasePlayers(true);
        if (notificationManager != null) {
            notificationManager.hide();
        }
        mediaSession.release();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A START_STICKY service that is recreated after being killed receives a null intent here,
        // so nothing is started or stopped in that case.
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals("com.welsanor.command.play")) {
                // start playing
                Uri uri = intent.getParcelableExtra("com.welsanor.extra.archive.uri");
                String archiveId = intent.getStringExtra("com.welsanor.extra.archive.id");
                String programID = intent.getStringExtra("com.welsanor.extra.program.id");
                String channelID = intent.getStringExtra("com.welsanor.extra.channel.id");

                try {
                    // build a mediaNotificationManager that will set up player notifications
                    notificationManager = new MediaNotificationManager(this, uri != null);
                } catch (RemoteException e) {
                    throw new IllegalStateException("Could not create a MediaNotificationManager", e);
                }

                if (uri != null) { // play archive
                    startArchive(uri, archiveId);
                } else { // play live stream
                    // A missing extra yields -1, which startLive logs and rejects after tearing
                    // down any previous player.
                    int channelIndex = intent.getIntExtra("com.welsanor.extra.channel.index", -1);
                    startLive(channelIndex, programID, channelID);
                }
            } else if (action.equals("com.welsanor.command.stop") || action.equals("com.welsanor.command.reset")) {
                // stop player and release players

                if (liveDelegate != null) {
                    Intent commandIntent = new Intent("com.welsanor.action.live.player.stopped");
                    commandIntent.putExtra("com.welsanor.extra.channel.index", channelIndex);
                    LocalBroadcaster.getInstance(PlayerService.this).send(commandIntent);
                }

                // Stop releases and stops the service and sends ChatService a stop command; reset
                // releases but keeps the service alive and sends a reset command instead.
                releasePlayers(action.equals("com.welsanor.command.stop"));
            }


        }

        return START_STICKY;
    }

    /**
     * Restores the idle values; releasePlayers calls this on every teardown, so a running timer
     * never outlives the player it was set for.
     */
    public void cancelSleepTimer() {
        this.sleepMinutesLeft = 10;
        if (sleepTimer != null) {
            sleepTimer.cancel();
        }
        this.sleepTimerActive = false;
    }

    public void startSleepTimer(int minutes) {
        this.sleepTimerActive = true;
        this.sleepMinutesLeft = minutes;
        // start timer
        sleepTimer = new CountDownTimer(minutes * 60_000, 59500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Reports only once remaining time has fallen to within 500 ms past the next whole
                // minute. With sleepMinutesLeft 3 the threshold is 180000 - 60000 + 500 = 120500
                // ms: any tick above that is skipped, and the first tick at or below it lowers the
                // count to 2 and broadcasts 2.
                if (millisUntilFinished > (sleepMinutesLeft * 60_000) - 60_000 + 500) {
                    // skip ticks until the next whole minute has passed
                    return;
                }
                Intent intent = new Intent("com.welsanor.command.sleep.timer");
                intent.putExtra("com.welsanor.extra.time.left", (int) --sleepMinutesLeft);
                LocalBroadcaster.getInstance(PlayerService.this).send(intent);
            }

            @Override
            public void onFinish() {
                // stop player

                if (archivePlayer != null) {
                    Intent commandIntent = new Intent("com.welsanor.action.archive.player.stopped");
                    LocalBroadcaster.getInstance(PlayerService.this).send(commandIntent);
                } else if (liveDelegate != null) {
                    Intent commandIntent = new Intent("com.welsanor.action.live.player.stopped");
                    commandIntent.putExtra("com.welsanor.extra.channel.index", channelIndex);
                    LocalBroadcaster.getInstance(PlayerService.this).send(commandIntent);
                }
                // stop and release players
                releasePlayers(true);
                sleepTimerActive = false;
            }
        }.start();
    }

    public int getSleepMinutesRemaining() {
        return (int) this.sleepMinutesLeft;
    }

    public boolean isSleepTimerOn() {
        return sleepTimerActive;
    }

    /**
     * Returns 1 for any channel that is not the loaded one; for the loaded channel it asks the
     * live player, so callers may only pass the current index while liveDelegate is set.
     */
    public int getChannelState(int channelIndex) {
        if (channelIndex != this.channelIndex) {
            // idle
            return 1;
        }
        return liveDelegate.getState();
    }

    public boolean isLivePlaying() {
        return this.liveDelegate != null && liveDelegate.isPlaying();
    }

    public boolean isArchivePlaying() {
        return this.archivePlayer != null && archivePlayer.isPlaying();
    }

    /**
     * Precondition: archivePlayer must be non-null, as there is no check here.
     */
    public void seekArchive(long seconds) {
        archivePlayer.seekTo(seconds);
    }

    /**
     * Starts archive playback.
     *
     * @param uri       {@link Uri} to play
     * @param archiveId id of the archive whose metadata is shown
     */
    public final void startArchive(Uri uri, String archiveId) {

        // Any previous live or archive playback is torn down first, keeping the service alive
        // because playback continues.
        if (this.channelIndex != -1) {
            // notify that live channel has been stopped
            Intent intent = new Intent("com.welsanor.action.live.player.state.changed");
            intent.putExtra("com.welsanor.extra.channel.index", this.channelIndex);
            LocalBroadcaster.getInstance(PlayerService.this).send(intent);

            // stop and release players
            releasePlayers(false);
        }

        channelIndex = 4;
        archivePlayer = new ArchivePlayer(this, archiveListener);

        Credentials credentials = CredentialsManager.getCredentials(this);
        if (credentials != null) {

            // Builds an HTTP Basic header from "username:password"; NO_WRAP keeps Base64 from
            // adding a line break, which would corrupt the header value.
            String encoding = Base64.encodeToString((credentials.getUsername() + ":"
                    + credentials.getPassword()).getBytes(), Base64.NO_WRAP);
            Map<String, String> header = new HashMap<>();
            header.put("Authorization", "Basic " + encoding);
            archivePlayer.setHeaders(header);
        }

        archivePlayer.load(uri);

        mediaSession.setActive(true);
        // Initial session state comes from the player right after load; the listener callbacks
        // update it as loading progresses.
        mediaSession.setPlaybackState(buildPlaybackState(archivePlayer.getState()));

        ArchiveItem archiveItem = ArchiveRepository.getArchive(this, archiveId);

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, archiveItem.getTitle());
        // Track number 4 matches the channelIndex this method assigned above.
        builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 4L);
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, archiveItem.getIconUri());

        mediaSession.setMetadata(builder.build());

        notificationManager.show();
        registerNoisyReceiver();
    }

    /**
     * Starts live playback.
     *
     * @param channelIndex The channel whose the stream is wanted
     * @param programID    id of the program shown in the metadata
     * @param channelId    id of the channel shown in the metadata
     */
    public final void startLive(int channelIndex, String programID, String channelId) {

        // When switching, both live and archive state-changed broadcasts go out because either
        // kind of player might have been active.
        if (this.channelIndex != -1) {
            Log.d(TAG, "Switching from channel " + this.channelIndex + " to " + channelIndex);
            // notify that live channel has been stopped
            Intent intent = new Intent("com.welsanor.action.live.player.state.changed");
            intent.putExtra("com.welsanor.extra.channel.index", this.channelIndex);
            LocalBroadcaster.getInstance(PlayerService.this).send(intent);

            intent = new Intent("com.welsanor.action.archive.player.state.changed");
            LocalBroadcaster.getInstance(PlayerService.this).send(intent);

            // stop and release players
            releasePlayers(false);
        }

        // Rejected only after the previous player is released, so an invalid index still leaves
        // the service idle rather than playing the old stream.
        if (channelIndex == -1) {
            Log.e(TAG, "-1 channel index");
            return;
        }

        // create or replace delegate
        liveDelegate = new LivePlayer(this, liveListener);
        this.channelIndex = channelIndex;

        Credentials credentials = CredentialsManager.getCredentials(this);
        if (credentials != null) {

            String encoding = Base64.encodeToString((credentials.getUsername() + ":"
                    + credentials.getPassword()).getBytes(), Base64.NO_WRAP);
            Map<String, String> header = new HashMap<>();
            header.put("Authorization", "Basic " + encoding);
            liveDelegate.setHeaders(header);
        }

        final PrefsHelper prefs = PrefsHelper.getInstance(this);
        // Stored quality preference, defaulting to 2 when none has been saved.
        int quality = prefs.getInt("welsanor.com.d100.shared.prefs.sound.quality.key", 2);

        //start loading
        liveDelegate.load(channelIndex + 1, getRegionCode(), quality);

        mediaSession.setActive(true);
        // liveDelegate and this.channelIndex are already set here, so getChannelState asks the new
        // player rather than returning 1.
        mediaSession.setPlaybackState(buildPlaybackState(getChannelState(channelIndex)));

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        ChannelDetails channelDetails = DataRepository.getChannel(this, channelId);
        ProgramInfo program = DataRepository.getProgram(this, programID);

        // Metadata prefers channel details, then the program title, then a generic "Channel N"
        // title; the presenters string joins names with a trailing space, e.g. "Ann Bo ".
        if (channelDetails != null) {
            String presenters = "";
            for (Presenter presenter : channelDetails.getPresenters()) {
                presenters = presenters + presenter.getName() + " ";
            }
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, channelDetails.getName());
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, presenters);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, channelDetails.getDescription());
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, Uri.parse(channelDetails.getIconUrl()).toString());
        } else if (program != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, program.getTitle());
        } else
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Channel " + (channelIndex + 1));
        builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, channelIndex);

        mediaSession.setMetadata(builder.build());

        notificationManager.show();
        registerNoisyReceiver();

        // Each live start asks ChatService to start chat for the same channel index;
        // releasePlayers later stops or resets it.
        Intent intent = new Intent(PlayerService.this, ChatService.class);

        intent.setAction("com.welsanor.command.start.chat");
        intent.putExtra("com.welsanor.extra.key.channel.index", channelIndex);
        startService(intent);
    }

    /**
     * Stops the currently playing audio stream and releases resources used by the audio players
     *
     * @param stopSelf Set to true to stop the service
     */
    public final void releasePlayers(boolean stopSelf) {

        // channelIndex returns to -1 only in this live branch; releasing only an archive leaves it
        // unchanged.
        if (liveDelegate != null) {
            this.channelIndex = -1;

            liveDelegate.stop();
            liveDelegate.release();
            liveDelegate = null;
        }

        if (archivePlayer != null) {
            archivePlayer.stop();
            archivePlayer.release();
            archivePlayer = null;
        }

        cancelSleepTimer();
        unregisterNoisyReceiver();
        // idle
        mediaSession.setPlaybackState(buildPlaybackState(1));
        mediaSession.setActive(false);

        if (notificationManager != null) {
            notificationManager.hide();
        }

        Intent notifyIntent = new Intent(this, ChatService.class);
        // ChatService is always notified, even when no player was loaded.
        notifyIntent.setAction(stopSelf ? "com.welsanor.command.stop.chat" : "com.welsanor.command.reset.chat");
        startService(notifyIntent);

        if (stopSelf) {
            stopSelf();
        }
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mediaSession.getSessionToken();
    }

    /**
     * Each live event is broadcast with the current channel index and then republished to the
     * session through getChannelState.
     */
    public LivePlayer.Listener liveListener = new LivePlayer.Listener() {
        @Override
        public void onReady() {
            Intent intent = new Intent("com.welsanor.action.live.player.ready");
            intent.putExtra("com.welsanor.extra.channel.index", channelIndex);
            LocalBroadcaster.getInstance(PlayerService.this).send(intent);

            mediaSession.setPlaybackState(buildPlaybackState(getChannelState(channelIndex)));
        }

        @Override
        public void onBufferingChanged(boolean waiting) {
            Intent intent = new Intent("com.welsanor.action.live.player.buffering");
            intent.putExtra("com.welsanor.extra.buffering.waiting", waiting);
            intent.putExtra("com.welsanor.extra.channel.index", channelIndex);
            LocalBroadcaster.getInstance(PlayerService.this).send(intent);

            mediaSession.setPlaybackState(buildPlaybackState(getChannelState(channelIndex)));
        }

        @Override
        public void onError(Exception e) {
            Intent intent = new Intent("com.welsanor.action.live.player.error");
            intent.putExtra("com.welsanor.extra.error.localized.message", e.getLocalizedMessage());
            intent.putExtra("com.welsanor.extra.channel.index", channelIndex);
            LocalBroadcaster.getInstance(PlayerService.this).send(intent);

            mediaSession.setPlaybackState(buildPlaybackState(getChannelState(channelIndex)));

            // On error the player is released without stopping the service, so ChatService gets a
            // reset rather than a stop command and a new start command can reuse the service.
            releasePlayers(false);
        }
    };

    public ArchivePlayer.Listener archiveListener = new ArchivePlayer.Listener() {

        // Stores the duration before broadcasting ready, so receivers of the broadcast can read
        // it.
        @Override
        public void onPrepared() {
            ArchivePlayer.saveDuration(getApplicationContext(), archivePlayer.getDuration());
            Intent intent = new Intent("com.welsanor.action.archive.player.ready");
            LocalBroadcaster.getInstance(PlayerService.this).send(intent);

            mediaSession.setPlaybackState(buildPlaybackState(archivePlayer.getState()));
        }

        @Override
        public void onReady() {
            Intent intent = new Intent("com.welsanor.action.archive.player.ready");
            LocalBroadcaster.getInstance(PlayerService.this).send(intent);

            mediaSession.setPlaybackState(buildPlaybackState(archivePlayer.getState()));
        }

        @Override
        public void onEnded() {
            Intent intent = new Intent("com.welsanor.action.archive.player.ended");
            LocalBroadcaster.getInstance(PlayerService.this).send(intent);

            mediaSession.setPlaybackState(buildPlaybackState(archivePlayer.getState()));
        }

        // Progress is only broadcast; the session state is left as last set because its position
        // is always reported as unknown.
        @Override
        public void onProgressChanged(long curr) {
            Intent intent = new Intent("com.welsanor.action.archive.player.progress.changed");
            intent.putExtra("com.welsanor.extra.archive.player.progress", curr);
            LocalBroadcaster.getInstance(PlayerService.this).send(intent);
        }
    };

    /**
     * Transport controls from the notification, lock screen or media buttons are handled here;
     * both stop and pause end playback and stop the service.
     */
    public MediaSessionCompat.Callback mediaCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onStop() {
            Log.d(TAG, "MediaSessionCompat.Callback : onStop");

            if (liveDelegate != null) {
                Intent commandIntent = new Intent("com.welsanor.action.live.player.stopped");
                commandIntent.putExtra("com.welsanor.extra.channel.index", channelIndex);
                LocalBroadcaster.getInstance(PlayerService.this).send(commandIntent);
            }
            releasePlayers(true);
        }

        // A pause does not keep the player paused: it broadcasts an archive stop when an archive
        // is loaded, then releases everything like onStop.
        @Override
        public void onPause() {
            Log.d(TAG, "MediaSessionCompat.Callback : onPause");
            if (archivePlayer != null) {
                Intent commandIntent = new Intent("com.welsanor.action.archive.player.stopped");
                LocalBroadcaster.getInstance(PlayerService.this).send(commandIntent);
            }
            releasePlayers(true);
        }
    };

    /**
     * Resumes archive playback.
     */
    public void resumeArchive() {
        // Like seekArchive, these require a loaded archive player.
        archivePlayer.resume();
    }

    /**
     * Pauses archive playback.
     */
    public void pauseArchive() {
        archivePlayer.pause();
    }

    /**
     * Maps the stored region to the numeric code passed to the live player; any unlisted region
     * falls back to 3, the same as "US".
     */
    public final int getRegionCode() {
        String region = RegionHelper.getRegion(this);

        int code;
        switch (region) {
            case "HK":
                code = 1;
                break;
            case "CN":
                code = 2;
                break;
            case "EU":
                code = 4;
                break;
            case "US":
            default:
                code = 3;
                break;
        }
        return code;
    }

    /**
     * Translates the players' own state codes into session states: 3 becomes buffering, 4 playing,
     * 5 stopped, and anything else, such as the idle code 1, becomes STATE_NONE. Position is
     * always unknown and speed 1.
     */
    public final PlaybackStateCompat buildPlaybackState(int s) {
        int state = PlaybackStateCompat.STATE_PLAYING;
        // map the player's own state codes to session states
        switch (s) {
            case 3:
                state = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case 4:
                state = PlaybackStateCompat.STATE_PLAYING;
                break;
            case 5:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;
            default:
                state = PlaybackStateCompat.STATE_NONE;
                break;
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);

        return stateBuilder.build();
    }

    /**
     * Called on every playback start; the flag makes repeated calls harmless when one player
     * replaces another.
     */
    public final void registerNoisyReceiver() {
        if (!receiverRegistered) {
            registerReceiver(noisyReceiver, noisyFilter);
            receiverRegistered = true;
        }
    }

    public final void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
    }
}
