package welsanor.com.d100.player.video;

import android.os.Bundle;

import c.f_2;

import hk.d100.R;

import videoplayer.VideoPlayer;
import videoplayer.VideoPlayerFragment;

/**
 * VideoPlayerActivity hosts VideoPlayerFragment. VideoPlayerFragment plays a
 * video file. To use this activity, send a intent with the video url contained
 * in extras with key "com.welsanor.intent.key.video.url".
 */
public class VideoPlayerActivity extends f_2 {

  public VideoPlayer player;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The player is stopped after the default back handling has run.
    player.stop();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_video_player);

    final Bundle extras = getIntent().getExtras();
    // Only missing extras are rejected. A missing URL key still passes, and the player then gets a
    // null url.
    if (extras == null) {
      throw new IllegalArgumentException(
        "VideoPlayerActivity must be started with a intent with extras");
    }

    // create player fragment and add it to activity, and init player
    VideoPlayerFragment playerFragment = new VideoPlayerFragment();

    String url = extras
      .getString("com.welsanor.intent.key.video.url");
    player = new VideoPlayer(playerFragment, url, this);

    B()
      .b()
      .l(R.id.container_body,
        playerFragment).g();
  }
}
