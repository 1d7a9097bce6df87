/*
 * Plays a live channel programme on top of the setup done by VideoPlayerActivity. onCreate reuses
 * or creates the LivePlayerFragment, then reads the channel, the programme and the channel index
 * from the intent extras. Each onStart that has a programme resolves its icon first and only then
 * calls startPlayback, so play gets the resolved icon. stopReceiver, handed to the r0.a_2 calls in
 * onCreate and onDestroy, sends a stop broadcast through the same back path a user takes, which
 * returns RESULT_OK.
 */
package welsanor.com.d100.player.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import data.ChannelRepository;

import hk.d100.R;

import live.LivePlayerFragment;

import media.Channel;
import media.Programme;

public class LiveVideoPlayerActivity extends VideoPlayerActivity {

  public LivePlayerFragment playerFragment;
  public Programme programme;
  public Channel channel;
  public int channelIndex;
  public Drawable programIcon;
  /**
   * Picasso holds a Target only weakly, so this field keeps the anonymous target reachable until
   * one of its callbacks runs.
   */
  private Target iconTarget;
  public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onBackPressed();
    }
  };

  public final void initPlayerFragment() {
    playerFragment = (LivePlayerFragment) B()
      .f(LivePlayerFragment.TAG);
    // A new fragment is made only when the lookup under LivePlayerFragment.TAG yields null, and it
    // is passed on under that same TAG.
    if (playerFragment == null) {
      playerFragment = LivePlayerFragment.newInstance();
      B().b()
        .d(playerFragment, LivePlayerFragment.TAG)
        .g();
    }
  }

  public final void loadProgramIcon(Programme programme) {
    String url = programme.getIconUrl();
    // An empty URL skips loading: the default icon is used and playback starts at once.
    if (url.isEmpty()) {
      programIcon = getResources().getDrawable(
        R.drawable.ic_program_icon_default);
      startPlayback();
      return;
    }

    final int iconSize = (int) getResources().getDimension(
      R.dimen.player_program_icon_size);
    Target target = iconTarget = new Target() {
      @Override
      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        programIcon = new BitmapDrawable(getResources(), bitmap);
        startPlayback();
      }

      @Override
      public void onBitmapFailed(Drawable errorDrawable) {
        programIcon = getResources().getDrawable(
          R.drawable.ic_program_icon_default);
        startPlayback();
      }

      @Override
      public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };
    // OFFLINE limits Picasso to its cache, so an icon not fetched before goes to onBitmapFailed
    // and plays with the default icon; loaded icons are squared to player_program_icon_size.
    Picasso.with(this)
      .load(url)
      .networkPolicy(NetworkPolicy.OFFLINE)
      .resize(iconSize, iconSize)
      .placeholder(R.drawable.ic_program_icon_default)
      .into(target);
  }

  /**
   * Needs playerFragment set by initPlayerFragment, which onCreate runs before any onStart.
   */
  public final void startPlayback() {
    playerFragment.play(channelIndex, channel, programme, programIcon);
  }

  @Override
  public void onBackPressed() {
    // The result is set before the superclass back handling, which also stops the player.
    setResult(RESULT_OK);
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    initPlayerFragment();

    channel = ChannelRepository.getChannel(LiveVideoPlayerActivity.this,
      getIntent().getStringExtra("com.welsanor.key.extra.channel.id"));

    programme = ChannelRepository.getProgramme(LiveVideoPlayerActivity.this,
      getIntent().getStringExtra("com.welsanor.key.extra.programme.id"));

    // Falls back to -1 when the extra is absent.
    channelIndex = getIntent().getIntExtra(
      "com.welsanor.key.extra.channel.index", -1);
    
    r0.a_2.b(this)
      .c(stopReceiver, new IntentFilter("com.welsanor.action.stop.in.chat"));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    r0.a_2.b(this).e(stopReceiver);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Runs on every onStart, so coming back to the activity loads the icon and calls play again;
    // with no programme found, nothing plays.
    if (programme != null) {
      loadProgramIcon(programme);
    }
  }

}
