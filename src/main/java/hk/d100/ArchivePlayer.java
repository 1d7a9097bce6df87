/*
 * Runs the archive-playback screen. It inflates the player layout, wires its buttons and sliders,
 * and keeps the views and the status-bar notification in step with the current archive post (srp)
 * and the playback service. Playback state lives in the default shared preferences as the
 * "isPlaying" flag plus pref_channel, where 4 marks the archive channel, and getIsPlaying counts
 * only that pair as playing. Playback starts through startPlayback, which checks login, permission
 * and whether a downloaded file exists before setPlayPauseButton(3), updateNotification and
 * startMediaPlayer launch D100Service; stopMediaPlayer stops the service and clears the flag.
 * Other screens are reached through the static PlayersActivity.instance and D100Service.instance,
 * and work from other threads is posted to the root view thisActivity so it runs on the view's
 * thread.
 */
package hk.d100;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VerticalSeekBar;

import java.util.ArrayList;

import org.linphone.ui.LinphoneSliders;
import org.linphone.ui.VideoEnabledWebChromeClient;

/**
 * Of the two implemented interfaces, the slider callback onRightHandleTriggered is the one with
 * work to do: it starts a download of the current post.
 */
@SuppressLint("HandlerLeak")
public class ArchivePlayer extends Fragment implements hk.d100.Callback,
		LinphoneSliders.LinphoneSliderTriggered {
	/**
	 * Default share text, used by sharer when the current program has no share URL of its own.
	 */
	public static final String D100Url = "http://m.facebook.com/ExampleRadio";

	WifiManager.WifiLock wifiLock;
	private static final int CLICK_ON_WEBVIEW = 1;

	private static final int CLICK_ON_URL = 2;

	public static final String PREFS_NAME = "d100";

	private ArrayList<String> favArchives;

	private SharedPreferences mPref;
	String CHANNEL_NAME_ARCHIVE;

	private VideoEnabledWebChromeClient webChromeClient;

	View playPauseButton;
	private View goLeft;

	private View goRight;

	/**
	 * Concatenated once when the class loads, so it keeps whatever D100Application.SERVER_TO_USE
	 * held at that moment.
	 */
	public static String theBroadCastLink = D100Application.SERVER_TO_USE
			+ "broadcast.php?channel=2&font=";

	private View rightButton;

	private View leftButton;
	View postNow;
	private View favorite;
	private View download;
	private View volume;

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that builds the fragment. Any message refreshes the location LEDs, whatever its what or
	 * arguments.
	 */
	private final android.os.Handler handler = new android.os.Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			updateLocation();
		}
	};

	public View forward;
	public View back;
	public View reload;
	private ImageView spinner;

	private View header;

	View archiveShortcut;

	View myArchiveShortcut;

	/**
	 * Both shortcuts pass the work to the channel-one fragment and do nothing when the activity or
	 * that fragment is not available.
	 */
	View.OnClickListener archiveShortcutOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (PlayersActivity.instance != null
					&& PlayersActivity.instance.channelOneFragment != null) {
				PlayersActivity.instance.channelOneFragment.showArchives();
			}
		}
	};

	View.OnClickListener myArchiveShortcutOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (PlayersActivity.instance != null
					&& PlayersActivity.instance.channelOneFragment != null) {
				PlayersActivity.instance.channelOneFragment.showDownloads();
			}
		}
	};
	/**
	 * layout_main is the volume panel. volumeShowHide toggles it, and a click on it or on any of
	 * the four inner layouts hides it through volumeHide.
	 */
	View layout_main;
	View layout_one;
	View layout_two;
	View layout_three;
	View layout_four;
	VerticalSeekBar volumeControl;
	/**
	 * Posted by updateVolume so that the slider and icon are changed on the root view's thread,
	 * not on the caller's.
	 */
	Runnable updateVolume = new Runnable() {
		@Override
		public void run() {
			Log.e("VolumeControl", "in runnable going to set seekbar");
			setAboutVolumeControl();
		}
	};

	/**
	 * The panel's visibility is mirrored into the static VolumeValueUpdater.isVisible, so code
	 * there can tell whether the slider is on screen.
	 */
	View.OnClickListener volumeShowHide = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int visibilty = layout_main.getVisibility();
			if (visibilty == View.VISIBLE) {
				layout_main.setVisibility(View.GONE);
				VolumeValueUpdater.isVisible = false;
			} else {
				layout_main.setVisibility(View.VISIBLE);
				VolumeValueUpdater.isVisible = true;
			}
		}
	};

	View.OnClickListener volumeHide = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			layout_main.setVisibility(View.GONE);
			VolumeValueUpdater.isVisible = false;
		}
	};
	private LinphoneSliders mIncomingCallWidget;
	private View preview_space;
	View previewSpace;
	/**
	 * Cached by updateVolume and applied later by setAboutVolumeControl, because the post may run
	 * after updateVolume returns.
	 */
	int maxVolume;
	int currentVolume;

	/**
	 * The maximum is set before the progress because SeekBar clamps progress to the current max.
	 * With an old max of 7 and new values max 15 and current 10, setting progress first would
	 * clamp it to 7. A current volume of 0 switches the icon to the mute image; a failed cast or
	 * resource load is swallowed and leaves the icon unchanged.
	 */
	void setAboutVolumeControl() {
		if (volumeControl != null) {
			Log.e("VolumeControl", "in method to set seekbar");
			volumeControl.setMax(maxVolume);
			volumeControl.setProgress(currentVolume);
			if (currentVolume == 0) {
				try {
					((ImageView) volume)
							.setImageResource(R.drawable.archive_volume_mute);
				} catch (Throwable t) {

				}
			} else {
				try {
					((ImageView) volume)
							.setImageResource(R.drawable.archive_player_volume);
				} catch (Throwable t) {

				}
			}
		}
	}

	/**
	 * Each view is null-checked because the method can be called before onCreateView has looked
	 * the views up, or when the layout lacks one of them.
	 */
	public void enableDisableSwitchers(final boolean enable) {
		if (rightButton != null) {
			rightButton.setEnabled(enable);
		}
		if (leftButton != null) {
			leftButton.setEnabled(enable);
		}
		if (header != null) {
			header.setEnabled(enable);
		}
		if (goRight != null) {
			goRight.setEnabled(enable);
		}
		if (goLeft != null) {
			goLeft.setEnabled(enable);
		}
	}

	/**
	 * Values are stored even when thisActivity is null. They are then shown only by a later call
	 * that can post updateVolume.
	 */
	public void updateVolume(final int max, final int current) {
		Log.e("VolumeControl", "max is " + max + " current is " + current);
		this.maxVolume = max;
		this.currentVolume = current;
		if (thisActivity != null && updateVolume != null) {
			thisActivity.post(updateVolume);
		}
	}

	/**
	 * Clears three fixed notification ids, one of them the id this class posts to, so exactly one
	 * player notification remains after the repost that follows.
	 */
	void cancelAllUnrequiredNotifications(NotificationManager notificationManager) {
		notificationManager.cancel(0);
		notificationManager.cancel(NotificationData.NOTFICATION_ID);
		notificationManager.cancel(17622);
	}

	/**
	 * Returns true only when the pixel at (x, y) of the pressed-play image, scaled to the
	 * ImageView's size, has alpha 0. The scaled bitmap is created once and kept on
	 * channelOneFragment, so later calls reuse it. If anything fails, such as a missing fragment
	 * or coordinates outside the bitmap, color stays Color.BLACK, whose alpha is 255, and the
	 * result is false. For example, a pixel 0x00FFFFFF has alpha 0 and gives true.
	 */
	private boolean checkPixelTransparent(ImageView iv, int x, int y) {
		int color = Color.BLACK;
		try {
			if (PlayersActivity.instance != null
					&& PlayersActivity.instance.channelOneFragment != null
					&& PlayersActivity.instance.channelOneFragment.scaledBitmap == null) {
				BitmapDrawable bd = (BitmapDrawable) this.getResources()
						.getDrawable(R.drawable.play_pressed);
				PlayersActivity.instance.channelOneFragment.scaledBitmap = Bitmap
						.createScaledBitmap(bd.getBitmap(), iv.getWidth(),
								iv.getHeight(), true);
			}
			color = PlayersActivity.instance.channelOneFragment.scaledBitmap
					.getPixel(x, y);
		} catch (Throwable t) {

		}
		try {
			Log.e("x is " + x + " y is " + y,
					"Color.alpha(bitmap.getPixel(x, y) is "
							+ Color.alpha(color));
			if (Color.alpha(color) == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Asks before phoning in. On confirm it stops playback, records whether the call is a video
	 * call in the allow-video-call preference, and starts CallDecisionTaker with 2 and forVideo.
	 * Cancel only closes the dialog.
	 */
	public void confirmStartPhoneIn(final boolean forVideo) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		// set title
		alertDialogBuilder.setTitle(getString(R.string.phone_in));
		// set dialog message
		alertDialogBuilder
				.setMessage(getString(R.string.phone_in_warning))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.phone_in),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// stopMediaPlayer writes isPlaying false when the activity exists.
								// The earlier value is restored right after, so the saved state
								// still says playing after the call.
								boolean wasPlaying = getIsPlaying();
								stopMediaPlayer();
								setIsPlaying(wasPlaying);
								SharedPreferences.Editor e = PreferenceManager
										.getDefaultSharedPreferences(
												getActivity()).edit();
								e.putBoolean(
										getString(R.string.pref_allow_video_call),
										forVideo);
								e.commit();
								Log.e("I'm in call now onclick", " ok");
								new CallDecisionTaker(getActivity(), 2,
										forVideo).execute(new Void[0]);
							}
						})
				.setNegativeButton(getString(R.string.phone_in_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// just close the dialog box and do nothing
								dialog.cancel();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Names are read from resources only on first use and then cached in the fields. pref_channel
	 * 0 to 4 maps to channels one to four and then the archive; for example 4 gives
	 * archive_simple. A missing preference reads as 0, and any value outside 0 to 4 returns null.
	 */
	public String getChannelName() {
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		int currentChannelBeingPlayed;
		String name = null;
		currentChannelBeingPlayed = mPref.getInt(
				getString(R.string.pref_channel), 0);// channel one to be
														// default
		if (CHANNEL_NAME_ONE == null) {
			CHANNEL_NAME_ONE = getString(R.string.channel_one);
		}
		if (CHANNEL_NAME_TWO == null) {
			CHANNEL_NAME_TWO = getString(R.string.channel_two);
		}
		if (CHANNEL_NAME_THREE == null) {
			CHANNEL_NAME_THREE = getString(R.string.channel_three);
		}
		if (CHANNEL_NAME_FOUR == null) {
			CHANNEL_NAME_FOUR = getString(R.string.channel_four);
		}
		if (CHANNEL_NAME_ARCHIVE == null) {
			CHANNEL_NAME_ARCHIVE = getString(R.string.archive_simple);
		}

		switch (currentChannelBeingPlayed) {
		case 0:
			name = CHANNEL_NAME_ONE;
			break;
		case 1:
			name = CHANNEL_NAME_TWO;
			break;
		case 2:
			name = CHANNEL_NAME_THREE;
			break;
		case 3:
			name = CHANNEL_NAME_FOUR;
			break;
		case 4:
			name = CHANNEL_NAME_ARCHIVE;
			break;
		}
		return name;

	}

	/**
	 * Returns the root view's handler, or null before onCreateView has inflated it.
	 */
	public Handler getHandler() {
		if (thisActivity != null) {
			return thisActivity.getHandler();
		}
		return null;
	}

	/**
	 * Acts only on ACTION_UP. The arrows are disabled while the pager moves to
	 * CHANNEL_FOUR_POSITION and enabled again afterwards. Returning true consumes every touch
	 * event, including those before the finger is lifted.
	 */
	View.OnTouchListener scrollToLeft = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (PlayersActivity.instance != null) {
					PlayersActivity.instance.enableDisableRightLeftButtons(false);
					PlayersActivity.instance.comeBackToMain();
					PlayersActivity.instance.mChannelChangerViewPager
							.setCurrentItem(D100Application.CHANNEL_FOUR_POSITION);
					PlayersActivity.instance.enableDisableRightLeftButtons(true);
				}
			}
			return true;
		}
	};

	/**
	 * Shares the program found through getCurrentProgram(1). An empty or null facebookURL falls
	 * back to D100Url, and no chooser is shown when there is no current slot or no matching
	 * program.
	 */
	View.OnClickListener sharer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String urlToUse = null;
			TimeSlot t = PlayersActivity.getCurrentProgram(1);
			if (t != null) {
				Program currentlyViewing = null;
				currentlyViewing = PlayersActivity.nameOfProgramWithId(t.pid);
				if (currentlyViewing != null) {
					final Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					if (currentlyViewing.facebookURL != null
							&& currentlyViewing.facebookURL.length() >= 1) {
						urlToUse = currentlyViewing.facebookURL;
					} else {
						urlToUse = D100Url;
					}
					share.putExtra(Intent.EXTRA_TEXT, urlToUse);
					startActivity(Intent.createChooser(share,
							getString(R.string.share)));
				}
			}
		}
	};
	View broadCornerButton;
	ImageView broadCornerIcon;
	/**
	 * Filled from string resources in onCreateView; updateNotification compares messages against
	 * these texts to pick the notification style.
	 */
	private String text_buffering = "";
	private String text_checkLocation_when_stop = "";
	private String text_d100 = "";
	private String text_noNetwork = "";
	private String text_paused = "";
	private String text_playing = "";

	/**
	 * Root view inflated in onCreateView and null until then. Runnables are posted to it, and
	 * views are looked up from it.
	 */
	public View thisActivity = null;
	/**
	 * Same pattern as scrollToLeft, but moves the pager to CHANNEL_ONE_POSITION.
	 */
	private final View.OnTouchListener scrollToFirst = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (PlayersActivity.instance != null) {
					PlayersActivity.instance.enableDisableRightLeftButtons(false);
					PlayersActivity.instance.comeBackToMain();
					PlayersActivity.instance.mChannelChangerViewPager
							.setCurrentItem(D100Application.CHANNEL_ONE_POSITION);
					PlayersActivity.instance.enableDisableRightLeftButtons(true);
				}
			}
			return true;
		}
	};

	/**
	 * total_length and length_played are divided by 1000 before formatting, so they are in
	 * milliseconds. For example, 185000 becomes 185 seconds. The bar's max and progress use the
	 * raw millisecond values, so the bar's progress stays in milliseconds.
	 */
	Runnable seekBarUpdater = new Runnable() {

		@Override
		public void run() {
			if (srp != null) {
				if (playerPosition != null) {
					playerPosition.setMax((int) srp.total_length);
				}
				if (playerPosition != null) {
					playerPosition.setProgress((int) srp.length_played);
				}
				String totalLength = PlayersActivity.secondsToTimeString(
						srp.total_length / 1000, true);
				String played = PlayersActivity.secondsToTimeString(
						srp.length_played / 1000, true);
				currentTime.setText(played);
				totalTime.setText(totalLength);
			}
		}

	};
	/**
	 * Static flag set on every onCreateView; updateNotification reads it to choose the start-up
	 * text for a paused notification.
	 */
	public static boolean isStartingUpFirstTime;

	/**
	 * Takes milliseconds, like the seek bar's progress, and converts them to seconds before
	 * formatting.
	 */
	public void changePlayedText(long time) {
		String played = PlayersActivity.secondsToTimeString(time / 1000, true);

		currentTime.setText(played);

	}

	/**
	 * Posting makes the update safe to request from a background thread; with no root view yet the
	 * request is dropped.
	 */
	public void updateSeekBar() {

		if (thisActivity != null && seekBarUpdater != null) {
			thisActivity.post(seekBarUpdater);
		}
	}

	public static boolean isGuest = true;

	/**
	 * Only changes made by the user act. While the service plays the archive channel, the service
	 * seeks to the new position. Otherwise the position is written into srp and saved as the last
	 * played post. Start and stop of a drag only refresh the time label.
	 */
	SeekBar.OnSeekBarChangeListener playerPositionChangedListerner = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			long progress = seekBar.getProgress();
			changePlayedText(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			long progress = seekBar.getProgress();
			changePlayedText(progress);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				if (D100Service.instance != null
						&& D100Service.instance.currentChannelBeingPlayed == D100Application.CHANNEL_ARCHIVE_POSITION) {
					D100Service.instance.seekTo(progress);
				} else {
					if (srp != null) {
						srp.length_played = progress;
						if (PlayersActivity.instance != null) {
							PlayersActivity.instance
									.saveSearchResultPostAsLastPlayed(srp);
						}
					}
				}
			}
		}
	};

	/**
	 * Java's default leaves this false, and a change is skipped only while it is true.
	 */
	boolean firstTimeInVolumeSliderBlock;

	SeekBar.OnSeekBarChangeListener volumeChangedListerner = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// the first change after the slider is set up is ignored
			boolean notSetYet = firstTimeInVolumeSliderBlock;
			// Cleared before the check, so at most one change is skipped after the flag is set.
			firstTimeInVolumeSliderBlock = false;
			if (!notSetYet) {
				if (fromUser) {
					Log.e("VolumeControlSetter",
							"setting the volume via the slider, progress is "
									+ progress);
					if (PlayersActivity.instance != null) {
						PlayersActivity.instance.setVolume(progress);
					}
				}
			}
		}
	};

	/**
	 * Hands the event to the view's own onTouchEvent and returns its result. The play button sets
	 * this on the seek bar only when a local file will be played, and removes it otherwise.
	 */
	View.OnTouchListener defaultOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return v.onTouchEvent(event);
		}
	};
	View.OnClickListener toggleSpeed;
	View.OnClickListener fullScreenBrowserShow;
	Runnable connectivityRunnable;
	Runnable enableRunnable;
	Handler h1;
	private RibbonMenuView rbmView;

	/**
	 * Posted by hidePreviewSpace to hide the placeholder shown when there is no post to display.
	 */
	Runnable r = new Runnable() {
		public void run() {
			if (preview_space != null) {
				preview_space.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * The post being shown and played. It is reloaded from the last-played post in onCreateView
	 * and onResume, and replaced by startPlayback(SearchResultPost).
	 */
	protected SearchResultPost srp;
	/**
	 * Last state passed to setPlayPauseButton; refreshPlayPauseButton reapplies it after the icon
	 * resources change.
	 */
	int currentState = 0;

	int playButtonResource;

	int pauseButtonResource;

	private AnimationDrawable frameAnimationTwo;

	TextView currentTime;

	TextView totalTime;

	SeekBar playerPosition;

	public TextView broadcorner;

	protected View loader;

	public TextView choose64k;

	public TextView choose128k;

	boolean doneOnce = false;
	String username;
	String password;

	String name;
	String membership;
	String expandedViewURL;

	String email;
	String accessValidTill;
	private AnimationDrawable frameAnimation;

	boolean doLoginAutomatically;

	private String CHANNEL_NAME_ONE;

	private String CHANNEL_NAME_TWO;

	String CHANNEL_NAME_THREE;

	String CHANNEL_NAME_FOUR;

	private boolean isAudioCallAllowed;

	private boolean isVideoCallAllowed;

	/**
	 * Picks the "file" play and pause icons when the post's download file exists and is not being
	 * downloaded right now, and the streaming icons otherwise. Callers apply the choice through
	 * setPlayPauseButton or refreshPlayPauseButton.
	 */
	void checkAndSetResources() {
		String link = PlayersActivity.getDownloadLink(srp);
		String fileName = ImageGetterSetter.getFileNameFromUrl(link);
		if (PlayersActivity.isNotEmptyOrNull(fileName)
				&& PlayersActivity.doesExistsFileInDownloads(fileName)
				&& !PlayersActivity.instance.isDownloading(srp)) {
			playButtonResource = R.drawable.archive_player_listen_file;
			pauseButtonResource = R.drawable.archive_player_pause_file;
		} else {
			playButtonResource = R.drawable.archive_player_listen;
			pauseButtonResource = R.drawable.archive_player_pause;
		}
	}

	/**
	 * Since && binds tighter than ||, this reads as null OR (empty id AND empty title). A post
	 * with an empty id but a title counts as not empty.
	 */
	boolean everythingIsNull(SearchResultPost searchResultPost) {
		return searchResultPost == null
				|| PlayersActivity.isEmptyOrNull(searchResultPost.id)
				&& PlayersActivity.isEmptyOrNull(searchResultPost.title);
	}

	/**
	 * Goes through a post so it may be called off the UI thread; without a root view nothing
	 * happens.
	 */
	void hidePreviewSpace() {
		if (thisActivity != null && r != null) {
			thisActivity.post(r);
		}
	}

	/**
	 * Renders srp. With no usable post it only shows the preview placeholder, looking it up again
	 * if needed. Otherwise it hides the placeholder, then binds the download, video, share and
	 * favorite buttons to this post, updates the seek bar and title, loads or fetches the cover,
	 * and refreshes the play/pause icon.
	 */
	@SuppressLint("NewApi")
	void fillOutScreenForSRP() {
		Log.e("D100ChannelThree", "in filloutscreen srp is " + srp);
		if (srp == null || everythingIsNull(srp)) {
			if (preview_space == null) {
				if (thisActivity != null) {
					preview_space = thisActivity
							.findViewById(R.id.preview_space);
				}
			}
			if (preview_space != null) {
				preview_space.setVisibility(View.VISIBLE);
			}
		} else {
			hidePreviewSpace();
			// An already downloaded post switches the button to open the downloads, passing
			// whether it is still downloading. Any other post gets a Download action for it.
			if (download != null) {
				if (PlayersActivity.doesExistsFileInDownloads(srp)
						&& PlayersActivity.instance != null) {
					download.setOnClickListener(new SwitchToDownloadOnClick(
							srp, !PlayersActivity.instance.isDownloading(srp)));
					((ImageView) download)
							.setImageResource(R.drawable.archive_player_my_archive);
				} else {
					download.setOnClickListener(new Download(srp));
					((ImageView) download)
							.setImageResource(R.drawable.archive_player_download);
				}
			}

			favArchives = PlayersActivity.getFavoritesList();
			// Watching needs a non-empty watch_link and a device that NonTvDevices does not report
			// as non-TV.
			if (video != null) {
				video.setOnClickListener(new Watch(srp));
				video.setEnabled(PlayersActivity.isNotEmptyOrNull(srp.watch_link) && !NonTvDevices.isCurrentDeviceNonTv());
			}
			updateSeekBar();
			if (srp != null && PlayersActivity.isNotEmptyOrNull(srp.title)) {
				if (broadcorner != null) {
					broadcorner.setText(srp.title);
				}
				Log.e("D100ChannelThree", "setting title");
			}
			if (PlayersActivity.isNotEmptyOrNull(srp.url)) {
				if (broadCornerButton != null) {
					broadCornerButton.setOnClickListener(new Sharer(srp));
				}
				Log.e("D100ChannelThree", "setting url");

			}
			// The star is selected when the post's id is in the saved favorites list; the Favorite
			// listener receives that same list.
			if (favorite != null) {
				favorite.setOnClickListener(new Favorite(srp, favArchives,
						null));
				if (PlayersActivity.isNotEmptyOrNull(favArchives)
						&& favArchives.contains(srp.id)) {
					favorite.setSelected(true);
				} else {
					favorite.setSelected(false);
				}
			}
			String imageFileName = "";
			String imageURL = "";
			// A cover is looked for only when the post has no drawable yet. A cached file sets the
			// drawable at once; otherwise imageFileName stays set so the block below can download
			// it.
			if (srp != null) {
				if (srp.drawable == null) {
					imageFileName = PlayersActivity.getImageFileName(srp);
					imageURL = srp.thumbnail;
					if (PlayersActivity.doesExistsFileInResources(imageFileName)) {
						Drawable d = ImageGetterSetter
								.getDrawableFromPath(imageFileName);
						srp.drawable = d;
					}
				}
			}
			// image not cached yet, fetch it in the background
			if (srp != null && srp.drawable == null
					&& PlayersActivity.isNotEmptyOrNull(imageFileName)) {
				if (Build.VERSION.SDK_INT >= 13) {
					// on Honeycomb MR2 and above run the task in the thread pool
					new GetAnImage(srp, imageFileName, imageURL)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				} else {
					new GetAnImage(srp, imageFileName, imageURL).execute(new Void[0]);
				}
			}
			// Falls back to the default cover until GetAnImage delivers the image.
			if (broadCornerIcon != null) {
				if (srp != null) {
					if (srp.drawable != null) {
						broadCornerIcon.setImageDrawable(srp.drawable);
					} else {
						broadCornerIcon
								.setImageResource(R.drawable.programme_cover);
					}
				} else {
					broadCornerIcon
							.setImageResource(R.drawable.programme_cover);
				}
			}
			// Called last, so that it uses the icon resources checkAndSetResources chose for this
			// post.
			refreshPlayPauseButton();
		}
	}

	/**
	 * Runs comeBackToMain before super. All later work sits in a try that swallows any failure,
	 * including a null PlayersActivity.instance.
	 */
	@Override
	public void onResume() {
		if (PlayersActivity.instance != null) {
			PlayersActivity.instance.comeBackToMain();

		}
		try {

			super.onResume();
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			int currentChannelBeingDisplayed = settings.getInt(
					getString(R.string.pref_channel), 0);
			Log.e("currentChannelBeingDisplayed is", " "
					+ currentChannelBeingDisplayed);

			// Reloads the last played post, so changes made on other screens show here when the
			// fragment returns.
			srp = PlayersActivity.instance.getLastPlayedSearchResultPost();
			checkAndSetResources();
			Log.e("D100ChannelThree", "srp is " + srp);
			fillOutScreenForSRP();
			// When the saved state says the archive is playing, startMediaPlayer starts the
			// service only if it is not running. When paused with no service, a paused
			// notification is posted.
			if (getIsPlaying()) {
				startMediaPlayer();
				setPlayPauseButton(1);
			} else {
				setPlayPauseButton(0);
				if (D100Service.instance == null) {
					updateNotification(text_paused, true);
				}
			}

			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.enableDisableRightLeftButtons(true);
			}
		} catch (Throwable t) {

		}
	}

	/**
	 * Loads stored credentials into ReadCredentials and copies its static fields. Automatic login
	 * needs both the stored flag and a last access time that isPDateTooOld does not reject.
	 */
	public void getUserNamePassword() {
		ReadCredentials.getUserNamePassword(PlayersActivity.instance);
		username = ReadCredentials.username;
		password = ReadCredentials.password;
		name = ReadCredentials.name;
		email = ReadCredentials.email;
		membership = ReadCredentials.membership;
		doLoginAutomatically = ReadCredentials.doLoginAutomatically
				&& !PlayersActivity
						.isDateTooOld(ReadCredentials.login_last_access_time);
		isChannelTwoPlayAllowed = ReadCredentials.isChannelTwoPlayAllowed;
		isArchiveListenAllowed = ReadCredentials.isArchiveListenAllowed;
		isArchiveDownloadAllowed = ReadCredentials.isArchiveDownloadAllowed;
	}

	boolean isChannelTwoPlayAllowed, isArchiveListenAllowed,
			isArchiveDownloadAllowed;

	/**
	 * Stops any current playback and redraws the screen first. A post can play locally when its
	 * file exists and is not being downloaded. Without automatic login, and with no local file,
	 * the member login is shown instead. Without archive permission, and with no local file, a
	 * message is shown and playback stays stopped. Otherwise the archive channel is stored, the
	 * post is saved as last played, and the service is started.
	 */
	public void startPlayback() {
		boolean canPlayLocally = false;
		stopMediaPlayer();
		fillOutScreenForSRP();
		SharedPreferences.Editor e = mPref.edit();
		getUserNamePassword();
		PlayersActivity.comeBackToMainStatic();
		boolean suchAFileExists = PlayersActivity
				.doesExistsFileInDownloads(srp);
		boolean isNotDownloading = !(PlayersActivity.instance != null && PlayersActivity.instance
				.isDownloading(srp));
		if (suchAFileExists && isNotDownloading) {
			canPlayLocally = true;
		}
		Log.e("D100ChannelThreeReadingCredentials", "doLoginAutomatically is "
				+ doLoginAutomatically);
		// A local file bypasses both the login and the permission checks.
		if (!doLoginAutomatically && !canPlayLocally) {
			PlayersActivity.comeBackToMainStatic();
			// Set before showing the login so that the login screen knows the request came from
			// archive listening.
			D100MembersLogin.isForListeningArchive = true;
			PlayersActivity.instance.channelOneFragment
					.showMemberLoginWithConfirmation();
			PlayersActivity.comeBackToMainStatic();
		} else {
			Log.e("D100ChannelThreeReadingCredentials",
					"isArchiveListenAllowed is "
							+ ReadCredentials.isArchiveListenAllowed);
			if (!isArchiveListenAllowed && !canPlayLocally) {
				if (PlayersActivity.instance != null) {
					PlayersActivity.instance
							.messageOK(getString(R.string.archive_play_not_permitted));
				}
				stopMediaPlayer();
			} else {
				Log.e("D100ChannelThreeReadingCredentials", "startingplayback");
				// The buffering toast is shown only when streaming, since a local file needs no
				// network.
				if (!canPlayLocally) {
					Toast.makeText(getActivity(), text_buffering,
							Toast.LENGTH_LONG).show();
				}
				// pref_channel 4 is the archive channel; getIsPlaying and the service read it.
				e.putInt(getString(R.string.pref_channel), 4);
				e.commit();
				// A null srp falls back to the last played post. If that is null too, playback
				// ends with an error message before the service is touched.
				if (srp == null) {
					srp = PlayersActivity.instance
							.getLastPlayedSearchResultPost();
				}
				if (srp == null) {
					PlayersActivity.instance
							.messageOK(getString(R.string.error_occured));
					return;
				}
				PlayersActivity.instance.saveSearchResultPostAsLastPlayed(srp);
				// State 3 shows the buffering animation until other code moves the button to
				// another state.
				setPlayPauseButton(3);
				updateNotification(text_playing);
				startMediaPlayer();

			}
			PlayersActivity.comeBackToMainStatic();
		}
		PlayersActivity.comeBackToMainStatic();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Downloads a post's cover in the background. The post is captured at construction, so if the
	 * user moves to another post meanwhile the image is still stored on the post it belongs to.
	 */
	class GetAnImage extends AsyncTask<Void, Void, Void> {
		SearchResultPost srpLocal;
		String fN;
		String u;
		boolean result;

		GetAnImage(SearchResultPost searchResultPost, String fileName, String url) {
			srpLocal = searchResultPost;
			fN = fileName;
			u = url;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on a worker thread; the drawable is built only when the download reports
			// success.
			result = PlayersActivity.instance.downloadImageFile(fN, u);
			if (result) {
				srpLocal.drawable = ImageGetterSetter.getDrawableFromPath(fN);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// The icon is set only when the post still on screen has the same id as the captured
			// one, so a late download never shows another post's cover.
			if (srpLocal.drawable != null && srp != null) {
				if (PlayersActivity.isNotEmptyOrNull(srp.id)) {
					if (srp.id.equals(srpLocal.id)) {
						broadCornerIcon.setImageDrawable(srpLocal.drawable);
					}
				}
			}
		}
	}

	NotificationData notificationManager;

	/**
	 * Non-cancelable dialog closed only by its single OK button.
	 */
	@SuppressLint("ValidFragment")
	public void messageOK(String message) {
		AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setMessage(message);
		ad.setButton(getString(R.string.confirm_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		ad.show();
	}

	public void menuDidAppear(RibbonMenuView rbv) {
		// does nothing
	}

	/**
	 * Builds the view tree, stores it in thisActivity and wires every listener. Any failure in the
	 * main block returns an empty View instead, and then fillOutScreenForSRP is not run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isStartingUpFirstTime = true;
		checkAndSetResources();
		mPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Reads PlayersActivity.instance without a null check; the check below guards only the
		// play-button setup.
		srp = PlayersActivity.instance.getLastPlayedSearchResultPost();
		if (PlayersActivity.instance != null
				&& PlayersActivity.instance.channelOneFragment != null) {
			// The channel-one fragment's play button image is set once here if that fragment has
			// none yet.
			if (PlayersActivity.instance.channelOneFragment.getPlayButton() == null) {
				try {
					PlayersActivity.instance.channelOneFragment
							.setPlayButton(this.getResources().getDrawable(
									R.drawable.play_press));
				} catch (Throwable t) {

				}
			}
		}

		try {
			thisActivity = inflater.inflate(R.layout.player_archive, container,
					false);
			layout_main = thisActivity.findViewById(R.id.layout_main);
			layout_one = thisActivity.findViewById(R.id.layout_one);
			layout_two = thisActivity.findViewById(R.id.layout_two);
			layout_three = thisActivity.findViewById(R.id.layout_three);
			layout_four = thisActivity.findViewById(R.id.layout_four);

			layout_main.setOnClickListener(volumeHide);
			layout_one.setOnClickListener(volumeHide);
			layout_two.setOnClickListener(volumeHide);
			layout_three.setOnClickListener(volumeHide);
			layout_four.setOnClickListener(volumeHide);

			volumeControl = (VerticalSeekBar) thisActivity
					.findViewById(R.id.volumeSlider);

			Log.e("VolumeControlSetter", "setting listener");
			volumeControl.setOnSeekBarChangeListener(volumeChangedListerner);
			// The buffering animation is the activity's shared archiveSpinningGraphic; a failed
			// cast leaves it null, and setPlayPauseButton then skips the animation calls.
			if (frameAnimation == null) {
				try {
					frameAnimation = (AnimationDrawable) PlayersActivity.instance.archiveSpinningGraphic;
				} catch (Throwable t) {

				}
			}
			preview_space = thisActivity.findViewById(R.id.preview_space);
			currentTime = (TextView) thisActivity
					.findViewById(R.id.currentTime);
			totalTime = (TextView) thisActivity.findViewById(R.id.totalTime);
			rightButton = thisActivity.findViewById(R.id.rightButton);
			leftButton = thisActivity.findViewById(R.id.leftButton);

			header = thisActivity.findViewById(R.id.heading);

			playerPosition = (SeekBar) thisActivity
					.findViewById(R.id.playerPosition);

			// Removes any touch listener from the seek bar on devices D100Application.isTooOld
			// reports.
			if (D100Application.isTooOld()) {
				playerPosition.setOnTouchListener(null);
			}

			if (playerPosition != null) {
				playerPosition
						.setOnSeekBarChangeListener(playerPositionChangedListerner);
			}

			if (rightButton != null) {
				rightButton.setBackgroundResource(R.drawable.transperancy);
				((ImageView) rightButton)
						.setImageResource(R.drawable.transperancy);
				rightButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
			}
			if (leftButton != null) {
				leftButton.setOnTouchListener(scrollToLeft);
			}
			header.setOnTouchListener(scrollToFirst);
			forward = thisActivity.findViewById(R.id.forward);

			spinner = (ImageView) thisActivity.findViewById(R.id.spinner);

			goRight = thisActivity.findViewById(R.id.goRight);

			goLeft = thisActivity.findViewById(R.id.goLeft);

			text_d100 = getString(R.string.text_d100);
			// The first format argument is the literal "%s", so the stored text keeps a
			// placeholder in that spot. updateNotification searches for this text and later
			// formats the resource again with the program and channel names.
			text_playing = String.format(getString(R.string.text_playing),
					"%s", getString(R.string.channel_two));
			text_paused = getString(R.string.text_paused);
			text_noNetwork = getString(R.string.text_noNetwork);
			text_buffering = getString(R.string.text_buffering);
			text_checkLocation_when_stop = getString(R.string.text_checkLocation_when_stop);

			Log.e("Channel 1", "onCreate()");
			video = thisActivity.findViewById(R.id.video);
			choose64k = (TextView) thisActivity
					.findViewById(R.id.button_64k);
			choose128k = (TextView) thisActivity
					.findViewById(R.id.button_128k);
			Log.e("VVPlayer", "channel 2 video button is " + this.video);
			notificationManager = new NotificationData(getActivity());
			ImageView view = (ImageView) thisActivity
					.findViewById(R.id.local_on);
			ImageView view1 = (ImageView) thisActivity
					.findViewById(R.id.local_off);
			ImageView view2 = (ImageView) thisActivity
					.findViewById(R.id.foreign_on);
			ImageView view3 = (ImageView) thisActivity
					.findViewById(R.id.foreign_off);
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			ImageView v_play = (ImageView) thisActivity
					.findViewById(R.id.play);
			ImageView v_pause = (ImageView) thisActivity
					.findViewById(R.id.pause);
			playPauseButton = thisActivity.findViewById(R.id.playPauseButton);

			// The initial play/pause views follow only the raw isPlaying flag, not the channel
			// test in getIsPlaying.
			if (settings.getBoolean("isPlaying", false)) {
				v_play.setVisibility(View.INVISIBLE);
				v_pause.setVisibility(View.VISIBLE);
				updateNotification(text_playing);
			} else {
				v_play.setVisibility(View.VISIBLE);
				v_pause.setVisibility(View.INVISIBLE);
				updateNotification(text_d100);
			}

			archiveShortcut = thisActivity
					.findViewById(R.id.archiveShortcut);
			myArchiveShortcut = thisActivity
					.findViewById(R.id.myArchiveShortcut);

			archiveShortcut.setOnClickListener(archiveShortcutOnClick);
			myArchiveShortcut.setOnClickListener(myArchiveShortcutOnClick);

			// The button is disabled while the click is handled and enabled again on every exit,
			// including the early no-network return, so a second tap can't run while this one is
			// in progress.
			playPauseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PlayersActivity.comeBackToMainStatic();
					boolean suchAFileExists = PlayersActivity
							.doesExistsFileInDownloads(srp);
					boolean isNotDownloading = !(PlayersActivity.instance != null && PlayersActivity.instance
							.isDownloading(srp));
					boolean canPlayLocally = false;
					if (suchAFileExists && isNotDownloading) {
						canPlayLocally = true;
					}
					playPauseButton.setEnabled(false);
					checkAndSetResources();
					SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor e = settings.edit();
					// Defaults to 4 here, unlike getIsPlaying, where a missing channel counts as
					// -1.
					int currentChannel = settings.getInt(
							getString(R.string.pref_channel), 4);
					boolean getIsPlaying = getIsPlaying();
					Log.e("ChannelTwoGetIsPlaying", " getIsPlaying is "
							+ getIsPlaying);
					// When playing, the icon and notification switch to paused before the service
					// stops.
					if (getIsPlaying) {
						setPlayPauseButton(0);
						updateNotification(text_paused);
						stopMediaPlayer();
						Log.e("Current channel is", "" + currentChannel);
						if (currentChannel != 4) {
							e.putInt(getString(R.string.pref_channel), 4);
							startMediaPlayer();
							setPlayPauseButton(1);
						}
						updateNotification(text_paused);
					} else {
						// Playback needs either a connected network or a local file.
						if (!isConnected() && !canPlayLocally) {
							Toast.makeText(getActivity(), text_noNetwork,
									Toast.LENGTH_LONG).show();
							playPauseButton.setEnabled(true);
							return;
						}
						// The seek bar takes touches only for local playback; when streaming, its
						// touch listener is removed.
						if (canPlayLocally) {
							playerPosition
									.setOnTouchListener(defaultOnTouchListener);
						} else {
							playerPosition.setOnTouchListener(null);
						}
						startPlayback();
					}
					playPauseButton.setEnabled(true);
					e.commit();
					PlayersActivity.comeBackToMainStatic();
				}

			});
			Log.logToFile("ChannelTwoOnCreate",
					"Setting the on click of the schedule button");
			// The schedule and settings buttons open the activity's right and left menus through
			// its shared listener, and stay unwired when the activity is missing.
			if (PlayersActivity.instance != null) {
				(thisActivity.findViewById(R.id.schedule))
						.setOnClickListener(new PlayersActivity.ClickListenerForShowing(
								PlayersActivity.instance.lsv,
								PlayersActivity.instance.rightMenu, false));
			}

			// The audioCallNow view acts as the volume button and the videoCallNow view as the
			// download button.
			volume = thisActivity.findViewById(R.id.audioCallNow);

			volume.setOnClickListener(volumeShowHide);

			download = thisActivity // downloads
					.findViewById(R.id.videoCallNow);
			favArchives = PlayersActivity.getFavoritesList();
			favorite = thisActivity // favorites
					.findViewById(R.id.favoriteArchive);

			ImageView settingButton = (ImageView) thisActivity
					.findViewById(R.id.settingsButton);
			if (PlayersActivity.instance != null) {
				settingButton.setOnClickListener(new PlayersActivity.ClickListenerForShowing(
						PlayersActivity.instance.lsv,
						PlayersActivity.instance.leftMenu, true));
			}

			postNow = thisActivity.findViewById(R.id.post);
			postNow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
				}
			});

			broadcorner = (TextView) thisActivity
					.findViewById(R.id.broadcast_message_corner);
			broadCornerButton = thisActivity
					.findViewById(R.id.current_program_button);
			broadCornerIcon = (ImageView) thisActivity
					.findViewById(R.id.current_program_icon);
			// fillOutScreenForSRP later replaces this listener with a Sharer for any post whose
			// url is non-empty.
			broadCornerButton.setOnClickListener(fullScreenBrowserShow);

			// Applies the app fonts to the whole tree after every view has been bound.
			PlayersActivity.applyFontsToAll(thisActivity);

			goRight = thisActivity.findViewById(R.id.goRight);
			goLeft = thisActivity.findViewById(R.id.goLeft);

			// Consumes every touch and only calls comeBackToMain, so the view's own click handling
			// never runs.
			goRight.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (PlayersActivity.instance != null) {
						PlayersActivity.instance.comeBackToMain();
					}
					return true;
				}
			});

			// Moves the pager to channel four only while neither side menu is showing; otherwise
			// it only calls comeBackToMain.
			goLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!PlayersActivity.rightMenuShowing
							&& !PlayersActivity.leftMenuShowing) {
						PlayersActivity.instance
								.enableDisableRightLeftButtons(false);
						PlayersActivity.instance.comeBackToMain();
						PlayersActivity.instance.mChannelChangerViewPager
								.setCurrentItem(D100Application.CHANNEL_FOUR_POSITION);
						PlayersActivity.instance
								.enableDisableRightLeftButtons(true);
					} else {
						if (PlayersActivity.instance != null) {
							PlayersActivity.instance.comeBackToMain();
						}
					}
				}
			});

			// A tap on empty space calls comeBackToMain and hides the volume panel.
			thisActivity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayersActivity.instance.comeBackToMain();
					volumeHide.onClick(v);
				}
			});
		} catch (Throwable t) {
			return new View(PlayersActivity.instance);
		}
		// Runs only after a successful inflation, so the screen shows the post loaded above.
		fillOutScreenForSRP();
		return thisActivity;
	}

	@Override
	public void onAudioCallStarted() {
	}

	@Override
	public void returnServiceResponse() {

	}

	@Override
	public void onRightHandleTriggered() {
		Log.e("PlayersActivityDownload",
				"PlayersActivity.instance != null "
						+ (PlayersActivity.instance != null));
		// Passes the current post, which may be null, to the activity's download manager.
		if (PlayersActivity.instance != null) {
			PlayersActivity.instance.startNewDowloadAndShowDownloadManager(srp);
		}
	}

	@Override
	public void onPause() {
		Log.e("Channel Two", "onPause");
		super.onPause();
	}

	/**
	 * Committed synchronously. pref_channel is set to 4 only when playing is turned on, so
	 * stopping leaves the last channel in place.
	 */
	void setIsPlaying(boolean isPlaying) {
		Log.e("setIsPlaying() is being set", "" + isPlaying);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isPlaying", isPlaying);
		if (isPlaying) {
			editor.putInt(getString(R.string.pref_channel), 4);// set pref_channel only
																// when started, not
																// when stopped
		}
		editor.commit();
	}

	/**
	 * The visibility change is posted to otherViews so it runs on that view's thread.
	 */
	public void setOtherViewsToVisisble() {
		PlayersActivity.instance.otherViews.post(new Runnable() {

			@Override
			public void run() {
				PlayersActivity.instance.otherViews.setVisibility(View.VISIBLE);
			}
		});
	}

	public void refreshPlayPauseButton() {
		setPlayPauseButton(currentState);
	}

	// state 1: playing, state 3: buffering animation, otherwise paused
	public void setPlayPauseButton(int state) {
		// The state is stored before the icon changes, so refreshPlayPauseButton reapplies the
		// requested state even if a cast or resource call fails. States 1 and 0 stop the shared
		// animation; state 3 puts the animation drawable into the button and starts it.
		currentState = state;
		Log.e("I'm in channel one setPlayPauseButton", "state is" + state);
		if (state == 1) {

			if (frameAnimation != null) {
				frameAnimation.stop();
			}
			Log.e("I'm in state == 1", "state is" + state);
			try {
				((ImageView) playPauseButton)
						.setImageResource(pauseButtonResource);
				// Playing clears the selected look on both this button and channel one's.
				unselectButtons();
			} catch (Throwable t) {

			}
		} else if (state == 3) {
			try {
				((ImageView) playPauseButton).setImageDrawable(frameAnimation);

				if (frameAnimation != null) {
					frameAnimation.start();
				}
			} catch (Exception ex) {

			} catch (Throwable t) {
				Log.e("SetPP",
						"Throwable thrown while creating animation drawable", t);
			}

		} else {
			if (frameAnimation != null) {
				frameAnimation.stop();
			}
			try {
				((ImageView) playPauseButton)
						.setImageResource(playButtonResource);

			} catch (Throwable t) {

			}
		}
	}

	/**
	 * Playing means the isPlaying flag is true and pref_channel equals 4; a missing channel reads
	 * as -1. For example, isPlaying true with channel 1 returns false, because another channel is
	 * playing, not the archive.
	 */
	boolean getIsPlaying() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		Log.e("ChannelTwoGetIsPlaying",
				" settings.getBoolean(isPlaying, false) is "
						+ settings.getBoolean("isPlaying", false)
						+ " (settings.getInt(pref_channel, -1) is "
						+ settings.getInt(getString(R.string.pref_channel), -1));
		if (settings.getBoolean("isPlaying", false)
				&& ((settings.getInt(getString(R.string.pref_channel), -1) == 4))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Resetting the drawable to null makes the next showLoadingView load and start a fresh
	 * animation.
	 */
	public void hideLoadingView() {
		if (frameAnimationTwo != null) {
			frameAnimationTwo.stop();
		}
		thisActivity.findViewById(R.id.loadingSpiral)
				.setVisibility(View.GONE);
		frameAnimationTwo = null;
	}

	/**
	 * Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED, and false
	 * when there are none.
	 */
	public boolean isConnected() {
		ConnectivityManager conMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int i = 0; i < conMgr.getAllNetworkInfo().length; i++) {
			if (conMgr.getAllNetworkInfo()[i].getState() == NetworkInfo.State.CONNECTED)
				return true;
		}
		return false;
	}

	/**
	 * The spiral drawable is created and started only when none is active, so repeated calls don't
	 * restart the animation.
	 */
	public void showLoadingView() {

		thisActivity.findViewById(R.id.loadingSpiral).setVisibility(
				View.VISIBLE);
		if (frameAnimationTwo == null) {
			try {
				Drawable temp = getResources().getDrawable(
						R.drawable.transparent_black_spining_progress_indicator);

				((ImageView) thisActivity.findViewById(R.id.loadingSpiral))
						.setImageDrawable(temp);
				frameAnimationTwo = (AnimationDrawable) temp;
				frameAnimationTwo.start();
			} catch (Throwable t) {

			}
		}

	}

	public void speedToggler() {
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String pref_wanted_bandwidth = mPref.getString(
				getString(R.string.pref_wanted_bandwidth), "128");
		pref_wanted_bandwidth.equals("64");
	}

	/**
	 * doneOnce is reset for the new session. The service is started unless the archive is already
	 * marked as playing and the service instance exists. isPlaying is written before startService,
	 * so getIsPlaying reports true at once.
	 */
	void startMediaPlayer() {
		doneOnce = false;

		Log.e("D100ChannelThreeReadingCredentials", "start service");
		if (!getIsPlaying() || D100Service.instance == null) {
			Intent intent = new Intent(getActivity(), D100Service.class);
			setIsPlaying(true);
			PlayersActivity.instance.startService(intent);
			setIsPlaying(true);
		}
	}

	/**
	 * stopSelf on a null service instance throws and is swallowed. The service is then stopped by
	 * intent and the flag cleared, but only when the activity exists.
	 */
	void stopMediaPlayer() {
		doneOnce = false;
		Log.e("D100 Activity", "stop service");
		try {
			D100Service.instance.stopSelf();
		} catch (Throwable t) {

		}
		if (PlayersActivity.instance != null) {
			Intent intent = new Intent(getActivity(), D100Service.class);
			PlayersActivity.instance.stopService(intent);
			setIsPlaying(false);
		}
	}

	public void unselectButtons() {
		playPauseButton.setSelected(false);
		if (PlayersActivity.instance != null) {
			if (PlayersActivity.instance.channelOneFragment != null) {
				PlayersActivity.instance.channelOneFragment.playPauseButton
						.setSelected(false);
			}
		}
	}

	/**
	 * isLocal defaults to true. Local shows the local-on and foreign-off LEDs; otherwise the
	 * opposite pair shows. This must run on the view's thread, which the handler field provides.
	 */
	public void updateLocation() {
		ImageView led_local_on = (ImageView) thisActivity
				.findViewById(R.id.local_on);
		ImageView led_local_off = (ImageView) thisActivity
				.findViewById(R.id.local_off);
		ImageView led_foreign_on = (ImageView) thisActivity
				.findViewById(R.id.foreign_on);
		ImageView led_foreign_off = (ImageView) thisActivity
				.findViewById(R.id.foreign_off);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (settings.getBoolean("isLocal", true)) {
			led_local_on.setVisibility(android.view.View.VISIBLE);
			led_local_off.setVisibility(android.view.View.INVISIBLE);
			led_foreign_on.setVisibility(android.view.View.INVISIBLE);
			led_foreign_off.setVisibility(android.view.View.VISIBLE);
		} else {
			led_local_on.setVisibility(android.view.View.INVISIBLE);
			led_local_off.setVisibility(android.view.View.VISIBLE);
			led_foreign_on.setVisibility(android.view.View.VISIBLE);
			led_foreign_off.setVisibility(android.view.View.INVISIBLE);

		}
	}

	private void updateNotification(String msg) {
	}

	/**
	 * Messages that contain neither the playing nor the paused text go through NotificationData.
	 * Playing and paused texts get a notification with a play/pause action, titled with srp's
	 * title or "D100". A new notification is posted only when the message differs, ignoring case,
	 * from ChannelOne.lastNotification. While D100Service runs, startForeground attaches the
	 * notification to it; otherwise it is posted with notify.
	 */
	@SuppressLint("NewApi")
	void updateNotification(String msg, boolean toNotify) {
		Log.e("D100 Service", "update notif: " + msg);
		NotificationManager notificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			if (!msg.contains(text_playing) && !msg.contains(text_paused)) {
				// The message is lowercased here but text_buffering is not, so only the buffering
				// text in its lowercase form is normalised in this branch.
				if (msg.toLowerCase().contains(text_buffering)) {
					msg = text_buffering;
				}
				NotificationData notificationData = new NotificationData(
						getActivity());
				Notification n = notificationData.SetNotification(
						R.drawable.icon, msg, "D100", msg,
						PlayersActivity.class, toNotify);
				// only post when the text differs from the last one shown
				if (ChannelOne.lastNotification == null
						|| ChannelOne.lastNotification.length() <= 0
						|| !ChannelOne.lastNotification.equalsIgnoreCase(msg)) {
					// Old player notifications are cleared only when a different message will be
					// posted.
					cancelAllUnrequiredNotifications(notificationManager);
					if (D100Service.instance != null) {
						Log.e("ChannelOneNotificationManager",
								"I'm using notify");
						D100Service.instance.startForeground(NotificationData.NOTFICATION_ID, n);
					} else {
						Log.e("ChannelOneNotificationManager",
								"I'm using notify");
						notificationManager.notify(NotificationData.NOTFICATION_ID, n);
					}
					ChannelOne.lastNotification = msg;
				}
			} else {
				Log.e("I'm in the msg contain textplaying block", "ok");
				String currentProgram = null;
				Log.e("the program is", " " + srp);
				if (srp != null && PlayersActivity.isNotEmptyOrNull(srp.title)) {
					currentProgram = srp.title;
				}
				if (currentProgram == null) {
					currentProgram = "D100";
				}
				// isForPlay picks a pause action for buffering or playing and a play action
				// otherwise. For example, text_playing becomes the formatted "playing" text with
				// the program title and getChannelName(), with a pause action.
				boolean isForPlay = false;
				if (msg.toLowerCase().contains(text_buffering.toLowerCase())) {
					msg = text_buffering;
					isForPlay = true;
				} else if (msg.toLowerCase().contains(
						text_playing.toLowerCase())) {
					msg = String.format(getString(R.string.text_playing),
							currentProgram, getChannelName());
					Log.e("the final msg is", " " + msg);
					isForPlay = true;
				} else if (msg.toLowerCase().contains(
						text_paused.toLowerCase())
						&& isStartingUpFirstTime
						&& D100Service.instance == null) {
					// A paused message during start-up with no service is replaced: the channel
					// name when the activity is past its own start-up, otherwise the start-up
					// text.
					if (PlayersActivity.instance != null
							&& !PlayersActivity.instance.isStartingUpFirstTime) {
						if (currentProgram != null
								&& currentProgram.length() >= 1) {
							msg = getChannelName();
						} else {
							msg = getString(R.string.text_d100);
						}
					} else {
						msg = getString(R.string.text_d100_start_up_text);
					}
				}
				if (ChannelOne.lastNotification == null
						|| ChannelOne.lastNotification.length() <= 0
						|| !ChannelOne.lastNotification.equalsIgnoreCase(msg)) {
					cancelAllUnrequiredNotifications(notificationManager);
					Intent intent = new Intent(getActivity(),
							NotificationsButtonPressReceiver.class);
					Intent intentPlayer = new Intent(getActivity(),
							Launcher.class);
					// Request code 0 and flags 0 for both intents. The action button broadcasts to
					// NotificationsButtonPressReceiver and a tap on the notification opens
					// Launcher.
					PendingIntent pIntent = PendingIntent
							.getBroadcast(getActivity(), 0, intent, 0);
					PendingIntent pIntentPlayer = PendingIntent
							.getActivity(getActivity(), 0, intentPlayer, 0);
					// setup the notification with a play/pause action
					Notification noti = new Notification.Builder(
							getActivity())
							.setContentTitle("" + currentProgram)
							.setContentText(msg)
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntentPlayer)
							.addAction(
									isForPlay ? R.drawable.notif_pause
											: R.drawable.notif_play,
									isForPlay ? getString(R.string.pause_text)
											: getString(R.string.play_text),
									pIntent).build();

					// keep the notification from being cleared
					noti.flags |= Notification.FLAG_ONGOING_EVENT;
					// Marked ongoing through FLAG_ONGOING_EVENT, and with startForeground it is
					// also tied to the running service.
					if (D100Service.instance != null) {
						Log.e("ChannelOneNotificationManager",
								"I'm using startForeground");
						D100Service.instance.startForeground(NotificationData.NOTFICATION_ID, noti);
					} else {
						Log.e("ChannelOneNotificationManager",
								"I'm using notify");
						notificationManager.notify(NotificationData.NOTFICATION_ID, noti);
					}
					ChannelOne.lastNotification = msg;
				}
			}
		} catch (Throwable t) {
			// Fallback when any step above throws, for example Notification.Builder methods
			// missing on an older platform. It builds a plain NotificationData notification and
			// takes the program name from the schedule's current slot rather than from srp.
			String currentProgram = null;
			if (msg.toLowerCase().contains(text_paused.toLowerCase())
					&& isStartingUpFirstTime
					&& D100Service.instance == null) {
				msg = getString(R.string.text_d100);
			}

			TimeSlot ts = PlayersActivity.getCurrentProgram(1);// get
																// current
																// program
			if (ts != null && PlayersActivity.instance != null) {
				Program p = PlayersActivity.nameOfProgramWithId(ts.pid);
				if (p != null) {
					currentProgram = p.name;
				}
			}
			if (currentProgram == null) {
				currentProgram = "D100";
			}

			if (msg.toLowerCase().contains(text_buffering.toLowerCase())) {
				msg = text_buffering;
			} else if (msg.toLowerCase().contains(
					text_playing.toLowerCase())) {
				msg = String.format(getString(R.string.text_playing),
						currentProgram, getChannelName());
			}
			Log.e("msg is now", " " + msg);
			NotificationData notificationManagerLocal = new NotificationData(
					getActivity());
			Notification n = notificationManagerLocal.SetNotification(
					R.drawable.icon, msg, "D100", msg, PlayersActivity.class,
					toNotify);
			// Unlike the main path, this path posts every time, with no comparison against the
			// last message.
			ChannelOne.lastNotification = msg;
			cancelAllUnrequiredNotifications(notificationManager);
			if (D100Service.instance != null) {
				D100Service.instance.startForeground(NotificationData.NOTFICATION_ID, n);
				Log.e("ChannelOneNotificationManager",
						"I'm using startForeground");
			} else {
				Log.e("ChannelOneNotificationManager", "I'm using notify");
				notificationManager.notify(NotificationData.NOTFICATION_ID, n);
			}
		}
	}

	class BroadcastUpdater extends Thread {
		boolean stopExecuting = false;

		@Override
		public void run() {
		}
	}

	/**
	 * A null argument keeps the current srp, which startPlayback then falls back from if it is
	 * still null.
	 */
	public void startPlayback(SearchResultPost srpLocal) {
		if (srpLocal != null) {
			srp = srpLocal;
		}
		startPlayback();
	}

	/**
	 * Recycles the bitmap on its own thread, and only on SDK 9 or lower; a failure is logged with
	 * its full stack trace.
	 */
	class BitmapRecycler extends Thread {
		Bitmap bitmap;

		BitmapRecycler(Bitmap b) {
			bitmap = b;
		}

		@Override
		public void run() {
			if (bitmap != null) {
				try {
					if (Build.VERSION.SDK_INT <= 9) {
						bitmap.recycle();
					}
				} catch (Throwable t) {
					StackTraceElement[] stes = t.getStackTrace();
					String message = " ";
					for (StackTraceElement s : stes) {
						message += s + "\n";
					}
					Log.e("recycle bitmap exception", message);
				}
			}
		}
	}

	/**
	 * Posted by fillOutScreenForSRPThreadSafe so the screen is redrawn on the main thread.
	 */
	Runnable refresherRunner = new Runnable() {

		@Override
		public void run() {
			fillOutScreenForSRP();
		}
	};

	/**
	 * Uses the activity's handler h when there is one, otherwise the root view; without either the
	 * refresh is dropped.
	 */
	public void fillOutScreenForSRPThreadSafe() {
		// run on the main thread
		if (PlayersActivity.instance != null
				&& PlayersActivity.instance.h != null) {
			PlayersActivity.instance.h.post(refresherRunner);
		} else {
			if (thisActivity != null) {
				thisActivity.post(refresherRunner);
			}
		}

	}

	/**
	 * Video button; fillOutScreenForSRP binds it to a Watch action and enables it only for posts
	 * with a watch link.
	 */
	View video;
}
