/*
 * Drives the player screen of the first live radio channel inside a pager hosted by
 * PlayersActivity, whose static instance nearly every handler reaches into. onCreateView inflates
 * and wires the layout: two web views (a broadcast corner and an expandable page browser), the
 * volume and call panels, and the play button. onResume then rereads permissions, loads the
 * broadcast corner and restarts playback when the stored flag says this channel was playing.
 * Playback state is shared with the rest of the app through default SharedPreferences: "isPlaying"
 * with pref_channel equal to 0 means this channel, and "region" and "isLocal" pick the stream and
 * the location lamps. Play and stop go through D100Service, reached by intents or its static
 * instance, while updateNotification mirrors the state in the status bar and ribbon menu taps are
 * dispatched here to pages shown in PlayersActivity's otherViews.
 */
package hk.d100;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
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
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VerticalSeekBar;

import org.linphone.ui.LinphoneSliders;
import org.linphone.ui.VideoEnabledWebChromeClient;
import org.linphone.ui.VideoEnabledWebView;

/**
 * Lint's handler-leak warning is turned off because the anonymous Handler subclass below holds a
 * reference to this fragment.
 */
@SuppressLint("HandlerLeak")
public class ChannelOne extends Fragment implements Callback,
		LinphoneSliders.LinphoneSliderTriggered, iRibbonMenuCallback {
	/**
	 * Root view returned by onCreateView; every later findViewById goes through it, so
	 * updateLocation, refillEverthing, showLoadingView and the call-band helpers need onCreateView
	 * to have run first.
	 */
	public View thisActivity = null;
	public static final String PREFS_NAME = "d100";
	View playPauseButton;
	public View reload, forward, back;
	private View rightButton;
	private View header;
	private View leftButton;
	/**
	 * Stays null until fullScreenBrowserShow looks it up, which is why the page progress and error
	 * callbacks check it before hiding it.
	 */
	protected View loader;
	/**
	 * Spinning frames shown in the play button while buffering (setPlayPauseButton state 3);
	 * loaded once in onCreateView and left null if the drawable is not an AnimationDrawable.
	 */
	AnimationDrawable frameAnimation;
	private AnimationDrawable frameAnimationTwo;
	private View goRight;
	private View goLeft;
	private static final int CLICK_ON_WEBVIEW = 1;
	private static final int CLICK_ON_URL = 2;
	private final String stream_region1 = "http://radio.example:8000/Channel1-64AAC";
	private final String stream_region2 = "http://radio.example:8000/Channel1-128AAC";
	private final String stream_region3 = "http://203.0.113.10:8000/Channel1";
	/**
	 * Chosen from the "region" preference in onCreateView and updateLocation: 1 selects the first
	 * constant, 2 the second, and any other value, including the default 3 when the key is
	 * missing, the third.
	 */
	private String stream_path = stream_region1;
	/**
	 * These user-facing texts are filled from resources in onCreateView; updateNotification
	 * matches messages against them with contains.
	 */
	private String text_d100 = "";
	private String text_playing = "";
	private String text_paused = "";
	private String text_noNetwork = "";
	private String text_buffering = "";
	private String text_checkLocation_when_stop = "";
	/**
	 * Fallback page used by the share button, the in-page browser and the ribbon menu when the
	 * current program has no address of its own.
	 */
	public static final String D100Url = "http://m.facebook.com/radio.page";

	/**
	 * Static, so every instance shares it; onResume rebuilds it with a font size of large, medium
	 * or small, and the broadcast corner's client compares each requested URL against it for an
	 * exact match.
	 */
	public static String theBroadCastLink = D100Application.SERVER_TO_USE
			+ "broadcast.php?channel=1&font=";

	View broadCornerButton;
	ImageView broadCornerIcon;
	public VideoEnabledWebView broadcorner;
	private WebViewClient client;
	ImageView volume;
	View muteLabel;
	VideoEnabledWebView expandedView;
	String expandedViewURL;
	/**
	 * Opens the in-page browser over the player; built in onCreateView and attached to the current
	 * program button.
	 */
	View.OnClickListener fullScreenBrowserShow;
	private LinphoneSliders mIncomingCallWidget;
	Handler h1;
	WifiManager.WifiLock wifiLock;
	String accessValidTill;

	/**
	 * layoutOne is the volume panel toggled by the volume band and icon; layoutTwo is hidden by
	 * layoutOneShowHide, and both start GONE at the end of onCreateView.
	 */
	public View layoutOne, layoutTwo, volumeBar, callBar;
	View previewSpace;
	/**
	 * Despite its name this listener leaves layoutTwo alone: it hides the volume panel, marks the
	 * volume updater as not visible, and opens the three-button phone-in dialog.
	 */
	View.OnClickListener layoutTwoShowHide = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			layoutOne.setVisibility(View.GONE);
			VolumeValueUpdater.isVisible = false;
			confirmStartPhoneInAudioVideoDirect();
		}
	};
	View.OnClickListener toggleSpeed;

	int maxVolume, currentVolume;
	View layout_type;

	/***
	 * toggles layout one and hides layout two
	 */
	View.OnClickListener layoutOneShowHide = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// hide layout two
			layoutTwo.setVisibility(View.GONE);
			// Anything other than VISIBLE, whether GONE or INVISIBLE, is treated as hidden and
			// becomes VISIBLE; VolumeValueUpdater.isVisible is kept equal to the panel's new
			// state.
			int visibility = layoutOne.getVisibility();
			if (View.VISIBLE == visibility) {
				layoutOne.setVisibility(View.GONE);
				VolumeValueUpdater.isVisible = false;
			} else {
				layoutOne.setVisibility(View.VISIBLE);
				VolumeValueUpdater.isVisible = true;
			}

		}
	};

	// refreshes the location indicators whenever a message arrives
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message content is ignored; onCreateView sends one empty message, so the lamps
			// are lit once the main looper reaches it after the view has been returned.
			updateLocation();
		}
	};

	/**
	 * Back and forward step through the in-page browser's history; they are wired to the back and
	 * forward views in onCreateView.
	 */
	View.OnClickListener goBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			expandedView.goBack();
		}
	};

	View.OnClickListener goForward = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			expandedView.goForward();
		}
	};

	/**
	 * Acts on finger lift only and switches the pager to channel two, disabling the side buttons
	 * during the page change and enabling them after. Returning true for every event consumes the
	 * whole gesture, so the right button and heading do not reach their own click handling.
	 */
	View.OnTouchListener scrollToRight = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP
					&& PlayersActivity.instance != null) {
				PlayersActivity.instance.enableDisableRightLeftButtons(false);
				PlayersActivity.instance.comeBackToMain();
				PlayersActivity.instance.mChannelChangerViewPager
						.setCurrentItem(D100Application.CHANNEL_TWO_POSITION);
				PlayersActivity.instance.enableDisableRightLeftButtons(true);
				PlayersActivity.instance.comeBackToMain();
			}
			return true;
		}
	};

	View.OnClickListener sharer = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PlayersActivity instance = PlayersActivity.instance;
			// Nothing is shared when no time slot is current or its program id has no Program;
			// otherwise a plain-text send intent goes through the system chooser.
			TimeSlot t = PlayersActivity.getCurrentProgram(0);
			if (t != null) {
				Program currentlyViewing = PlayersActivity
						.nameOfProgramWithId(t.pid);
				if (currentlyViewing != null) {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					// The program's facebookURL is used when non-null and at least one character
					// long, else D100Url; here a string of only spaces passes, whereas
					// fullScreenBrowserShow trims before testing.
					share.putExtra(Intent.EXTRA_TEXT,
							currentlyViewing.facebookURL != null
									&& currentlyViewing.facebookURL.length() >= 1
									? currentlyViewing.facebookURL : D100Url);
					startActivity(Intent.createChooser(share,
							D100Archive.getStringFromPlayers(R.string.share)));
				}
			}
		}
	};

	public TextView choose64k;

	public TextView choose128k;
	
	View video;

	public TextView currentProgramField;

	/**
	 * Set true on each onCreateView; updateNotification reads it to choose the start-up text for a
	 * paused notification when no service is running.
	 */
	public static boolean isStartingUpFirstTime;

	public static boolean isGuest = true;
	String email, membership, name;
	String username, password;
	boolean doLoginAutomatically;
	/**
	 * Filled by getUserNamePassword from ReadCredentials; the play handler reads
	 * isChannelTwoPlayAllowed before starting this channel.
	 */
	boolean isChannelTwoPlayAllowed, isArchiveDownloadAllowed,
			isArchiveListenAllowed;

	/**
	 * Last text posted to the status bar, static so it outlives a recreated fragment; the main
	 * branches of updateNotification skip posting when the new text equals it ignoring case.
	 */
	public static String lastNotification = "";

	/**
	 * Builds and wires the screen in a fixed order: cached drawables, inflation, the web views and
	 * their clients, preferences for region and play state, the menu and call buttons, then the
	 * volume and call panels. If inflation throws, a blank View is returned and nothing below
	 * runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("D100ChannelOne", " in onCreateView");
		isStartingUpFirstTime = true;
		// Drawables are loaded once per instance; a failure is swallowed and leaves the field
		// null, in which case setPlayPauseButton shows no image.
		if (pausebutton == null) {
			try {
				pausebutton = this.getResources().getDrawable(
						R.drawable.pause_press);
			} catch (Throwable t) {

			}
		}
		Log.e("D100ChannelOne", " in onCreateView 1");
		if (playbutton == null) {
			try {
				playbutton = this.getResources().getDrawable(
						R.drawable.play_press);
			} catch (Throwable t) {

			}
		}

		// The cast fails when the resource is not frame-animated; the ClassCastException is caught
		// and frameAnimation stays null, so state 3 of setPlayPauseButton shows nothing and skips
		// start().
		if (frameAnimation == null) {
			try {
				frameAnimation = (AnimationDrawable) this.getResources()
						.getDrawable(
								R.drawable.black_spining_progress_indicator);
			} catch (Throwable t) {

			}
		}

		Log.e("D100ChannelOne", " in onCreateView 2");
		try {
			thisActivity = inflater.inflate(R.layout.player_one, container,
					false);
		} catch (Throwable t) {
			return new View(getActivity());
		}
		Log.e("D100ChannelOne", " in onCreateView 3");
		expandedView = (VideoEnabledWebView) thisActivity
				.findViewById(R.id.inPageWebView);
		back = thisActivity.findViewById(R.id.back);
		rightButton = thisActivity.findViewById(R.id.rightButton);
		leftButton = thisActivity.findViewById(R.id.leftButton);
		header = thisActivity.findViewById(R.id.heading);
		{
			// The left button gets a transparent background and image; below, its image is cleared
			// and its touch listener consumes every event, so it shows nothing and does nothing on
			// this screen.
			leftButton.setBackgroundResource(R.drawable.transperancy);
			((ImageView) leftButton)
					.setImageResource(R.drawable.transperancy);

		}
		Log.e("D100ChannelOne", " in onCreateView 4");
		leftButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		Log.e("D100ChannelOne", " in onCreateView 5");
		((ImageView) leftButton)
				.setImageDrawable(null);
		rightButton.setOnTouchListener(scrollToRight);
		header.setOnTouchListener(scrollToRight);
		reload = thisActivity.findViewById(R.id.reload);
		forward = thisActivity.findViewById(R.id.forward);
		spinner = (ImageView) thisActivity.findViewById(R.id.spinner);
		back.setOnClickListener(goBack);
		forward.setOnClickListener(goForward);
		Log.e("D100ChannelOne", " in onCreateView 6");
		previewSpace = thisActivity.findViewById(R.id.preview_space);
		// Hooks page progress of the in-page browser: past 90 percent the loading view is hidden,
		// the activity's shared spinning graphic is stopped and the spinner image cleared, so a
		// page reporting 91 stops the animation while one at 90 keeps it running.
		webChromeClient = new VideoEnabledWebChromeClient(
				thisActivity.findViewById(R.id.loading_view),
				(ViewGroup) previewSpace) {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				Log.e(" The progress is ", " " + progress);
				if (progress > 90) {
					if (loader != null) {
						loader.setVisibility(View.GONE);
					}
					((AnimationDrawable) PlayersActivity.instance.spinningGraphic)
							.stop();
					spinner.setImageDrawable(null);
				}
			}
		};
		Log.e("D100ChannelOne", " in onCreateView 7");
		expandedView.setWebChromeClient(webChromeClient);

		View closePreview = thisActivity.findViewById(R.id.closePreview);
		if (closePreview != null) {
			// Closing the preview hides the panel and pauses the web view; fullScreenBrowserShow
			// or reload makes the panel visible again.
			closePreview
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							previewSpace.setVisibility(View.GONE);
							expandedView.onPause();
						}
					});
		}

		Log.e("D100ChannelOne", " in onCreateView 8");
		text_d100 = D100Archive.getStringFromPlayers(R.string.text_d100);
		// Passing "%s" as the first argument keeps a literal %s in the first placeholder while the
		// second gets the channel name, so a pattern such as "%s - %s" becomes "%s - " followed by
		// the channel name.
		text_playing = String.format(getString(R.string.text_playing), "%s",
				getString(R.string.channel_one));
		text_paused = getString(R.string.text_paused);
		text_noNetwork = getString(R.string.text_noNetwork);
		text_buffering = getString(R.string.text_buffering);
		text_checkLocation_when_stop = getString(R.string.text_checkLocation_when_stop);
		Log.e("Channel 1", "onCreate()");

		video = thisActivity.findViewById(R.id.video);
		choose64k = (TextView) (thisActivity
				.findViewById(R.id.button_64k));
		choose128k = (TextView) (thisActivity
				.findViewById(R.id.button_128k));
		if (video != null) {
			video.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// On TV-capable devices the button disables itself, stops audio while keeping
					// the isPlaying flag as it was, points VideoPlayer at this channel's TV link
					// and hands over to the activity's video player; other devices get a toast.
					if(!NonTvDevices.isCurrentDeviceNonTv())
					{
						
						VideoPlayer.isforArchivePlay = false;
						video.setEnabled(false);
						PlayersActivity.tvChannelName = D100Archive.getStringFromPlayers(R.string.channel_one);
						boolean wasPlaying = getIsPlaying();
						doneOnce = false;
						stopMediaPlayer();
						// Restores the flag stopMediaPlayer may clear; a true value also writes
						// pref_channel 0 through setIsPlaying.
						setIsPlaying(wasPlaying);					
						VideoPlayer.theLink = D100Application.SERVER_TO_USE
								+ "tv.php?channel=1&link=1";
						PlayersActivity.instance.initAndStartVlf(0);
					}
					else
					{
						PlayersActivity.showNoTVSupportToast();
					}
				}
			});
			// refillEverthing repeats this on every resume.
			video.setEnabled(!NonTvDevices.isCurrentDeviceNonTv());
		}
		Log.e("D100ChannelOne", " in onCreateView 9" + ", (!(NonTvDevices.isCurrentDeviceNonTv() && D100Application.DO_DISABLE_TV_FOR_EYE_2828)) is" + (!NonTvDevices.isCurrentDeviceNonTv()) + " video != null is " + (video != null));
		// A NotificationData wrapper, not the system NotificationManager, despite the field name.
		notificationManager = new NotificationData(this.getActivity());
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

		// All four lamps start hidden; the empty message sent just below makes updateLocation show
		// one lamp of each pair.
		led_local_on.setVisibility(View.INVISIBLE);
		led_local_off.setVisibility(View.INVISIBLE);
		led_foreign_on.setVisibility(View.INVISIBLE);
		led_foreign_off.setVisibility(View.INVISIBLE);
		// Example: no "region" key gives the default 3 and the third stream; a stored 2 gives the
		// second; 7 falls through to the third.
		if (settings.getInt("region", 3) == 1) {
			stream_path = stream_region1;
		} else if (settings.getInt("region", 3) == 2) {
			stream_path = stream_region2;
		} else {
			stream_path = stream_region3;
		}
		handler.sendEmptyMessage(0); // lights the location lamps

		// check to see if there is internet connection or not

		Log.e("D100ChannelOne", " in onCreateView 10");
		// Without a connected network only a toast is shown; the screen is still built.
		if (!isConnected()) {
			Toast.makeText(getActivity(),
					text_noNetwork, Toast.LENGTH_LONG)
					.show();
		}

		ImageView v_play = (ImageView) thisActivity.findViewById(
				R.id.play);
		ImageView v_pause = (ImageView) thisActivity.findViewById(
				R.id.pause);
		playPauseButton = thisActivity.findViewById(R.id.playPauseButton);
		// Reads the raw flag, whereas getIsPlaying also requires pref_channel 0; onResume redraws
		// the button from getIsPlaying.
		if (settings.getBoolean("isPlaying", false)) {
			v_play.setVisibility(View.INVISIBLE);
			v_pause.setVisibility(View.VISIBLE);
			updateNotification(text_playing);
		} else {
			v_play.setVisibility(View.VISIBLE);
			v_pause.setVisibility(View.INVISIBLE);

			updateNotification(text_d100);
		}

		Log.e("D100ChannelOne", " in onCreateView 11");
		// Hit-tests the touch against the play button's artwork: on a transparent pixel the touch
		// closes the side menus and is consumed, otherwise it goes to the view's own onTouchEvent
		// so the click listener set below can fire.
		playPauseButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				boolean transparent = checkPixelTransparent(
						(ImageView) v, (int) event.getX(),
						(int) event.getY());
				if (transparent) {
					Log.e("Called comeback to main from playbutton block", "ok");	
					if(PlayersActivity.instance != null) PlayersActivity.instance.comeBackToMain();
					return true;
				} else {
					return v.onTouchEvent(event);
				}
			}
		});

		Log.e("D100ChannelOne", " in onCreateView 12");
		goRight = thisActivity.findViewById(R.id.goRight);
		goLeft = thisActivity.findViewById(R.id.goLeft);
		goRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// With both side menus closed, moves the pager to channel two, disabling the side
				// buttons around the change; with either menu open, the tap only closes the menus.
				if(!PlayersActivity.rightMenuShowing && !PlayersActivity.leftMenuShowing)
				{
					if (PlayersActivity.instance != null) {
						PlayersActivity.instance.enableDisableRightLeftButtons(false);
					}
					PlayersActivity.instance.comeBackToMain();
					PlayersActivity.instance.mChannelChangerViewPager
							.setCurrentItem(D100Application.CHANNEL_TWO_POSITION);
					if (PlayersActivity.instance != null) {
						PlayersActivity.instance.enableDisableRightLeftButtons(true);
					}
				}
				else
				{
					if(PlayersActivity.instance != null) PlayersActivity.instance.comeBackToMain();
				}

			}
		});
		// Every touch on the left arrow is consumed and only closes any open side menu.
		goLeft.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(PlayersActivity.instance != null) PlayersActivity.instance.comeBackToMain();
				return true;
			}
		});

		Log.e("D100ChannelOne", " in onCreateView 13");
		playPauseButton.setOnClickListener(playPauseButtonOnclick);
		Log.e("D100ChannelOne", " in onCreateView 14");
		// Schedule and settings open the right and left menus respectively, and only when the
		// activity's menu container exists at this point.
		if (PlayersActivity.instance != null
				&& PlayersActivity.instance.lsv != null) {
			thisActivity.findViewById(R.id.schedule).setOnClickListener(
					new PlayersActivity.ClickListenerForShowing(
							PlayersActivity.instance.lsv,
							PlayersActivity.instance.rightMenu, false));
		}

		// The audio call button asks for an audio-only phone-in; the video button goes through
		// onRightHandleTriggered, which requests video only on devices that support it.
		thisActivity.findViewById(R.id.audioCallNow)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onAudioCallStarted();

					}
				});
		thisActivity.findViewById(R.id.videoCallNow)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onRightHandleTriggered();

					}
				});

		ImageView settingButton = (ImageView) thisActivity
				.findViewById(R.id.settingsButton);
		if (PlayersActivity.instance != null
				&& PlayersActivity.instance.lsv != null) {
			settingButton
					.setOnClickListener(new PlayersActivity.ClickListenerForShowing(
							PlayersActivity.instance.lsv,
							PlayersActivity.instance.leftMenu, true));
		}

		postNow = thisActivity.findViewById(R.id.post);
		postNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		Log.e("D100ChannelOne", " in onCreateView 15");
		if (PlayersActivity.instance != null
				&& PlayersActivity.instance.lsv != null) {
			thisActivity.setOnClickListener(new DoNothingOnClick());
		}

		// The sliding widget reports its two handles back through onAudioCallStarted and
		// onRightHandleTriggered on this fragment.
		mIncomingCallWidget = (LinphoneSliders) thisActivity
				.findViewById(R.id.sliding_widget);
		mIncomingCallWidget.setOnTriggerListener(this);

		broadcorner = (VideoEnabledWebView) thisActivity
				.findViewById(R.id.broadcast_message_corner);
		broadcorner.getSettings().setJavaScriptEnabled(true);
		broadcorner
				.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		broadcorner.getSettings().setPluginsEnabled(true);

		// After a load error the corner hides the loader, stops the spinner, blanks itself and
		// arms a one-shot touch listener that removes itself and reloads theBroadCastLink, so the
		// first tap retries and later taps behave normally.
		broadcorner.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (loader != null) {
					loader.setVisibility(View.GONE);
				}
				if (PlayersActivity.instance != null
						&& PlayersActivity.instance.spinningGraphic != null) {
					((AnimationDrawable) PlayersActivity.instance.spinningGraphic)
							.stop();
				}
				spinner.setImageDrawable(null);
				view.loadUrl("about:blank");
				broadcorner.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						broadcorner.setOnTouchListener(null);
						broadcorner.loadUrl(theBroadCastLink);
						return true;

					}
				});
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Only the exact broadcast link loads inside the corner; any other URL, such as a
				// link inside a message, is offered to an external app, and with no app to handle
				// it the URL is just logged. Returning true in both cases stops the web view from
				// loading it by itself.
				if (url.equals(theBroadCastLink)) {

					view.loadUrl(url);
				} else {
					Uri uri = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.addCategory(Intent.CATEGORY_BROWSABLE);
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						Log.e("ChannelOne", "no handler for " + url);
					}
				}
				return true;
			}
		});

		Log.e("D100ChannelOne", " in onCreateView 16");
		currentProgramField = (TextView) thisActivity
				.findViewById(R.id.current_program);
		currentProgramField.setSelected(true);

		broadCornerButton = thisActivity
				.findViewById(R.id.current_program_button);
		broadCornerIcon = (ImageView) thisActivity
				.findViewById(R.id.current_program_icon);
		// Chooses the page to show: the current program's address when it is non-empty after
		// trimming, else D100Url, so a value of "  " falls back. It loads the page, records it in
		// expandedViewURL, and posts the panel, loader and spinner changes so they run on a later
		// turn of the UI queue.
		fullScreenBrowserShow = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.e("The view is", " " + previewSpace);
				String url = "";
				if (PlayersActivity.isTablet()) {
					url = D100Url;
				} else {
					url = D100Url;
				}

				url = D100Url;
				{
					PlayersActivity instance = PlayersActivity.instance;
					TimeSlot t = PlayersActivity.getCurrentProgram(0);
					Program p = null;
					Log.e("t is", " " + t);
					if (t != null) {
						p = PlayersActivity
								.nameOfProgramWithId(t.pid);

					}
					Log.e("p is", " " + p);
					if (p != null) {
						Log.e("p.facebookURL is", " " + p.facebookURL);
						if (p.facebookURL != null
								&& p.facebookURL.trim().length() > 0) {
							url = p.facebookURL;
						}
					}
				}
				expandedViewURL = url;
				expandedView.loadUrl(expandedViewURL);
				loader = thisActivity.findViewById(R.id.loading_view);
				previewSpace.post(new Runnable() {

					@Override
					public void run() {
						previewSpace.setVisibility(View.VISIBLE);
						if (loader != null) {
							loader.setVisibility(View.VISIBLE);
						}
						// spinningGraphic is shared with the activity; it is stopped again by
						// onProgressChanged above 90 percent or by the broadcast corner's error
						// handler.
						spinner.setImageDrawable(PlayersActivity.instance.spinningGraphic);
						((AnimationDrawable) PlayersActivity.instance.spinningGraphic).start();
						
					}
				});

			}
		};
		Log.e("D100ChannelOne", " in onCreateView 17");
		broadCornerButton.setOnClickListener(fullScreenBrowserShow);
		// Script, plugins and zoom are enabled for the in-page browser; overview mode and wide
		// viewport are applied only when SDK_INT is 12 or more, since the test is strictly greater
		// than 11.
		expandedView.getSettings().setJavaScriptEnabled(
				true);
		expandedView
				.getSettings()
				.setJavaScriptCanOpenWindowsAutomatically(true);
		expandedView.getSettings().setPluginsEnabled(
				true);
		expandedView.getSettings().setBuiltInZoomControls(
				true);
		if (Build.VERSION.SDK_INT > 11) {
			expandedView.getSettings()
					.setLoadWithOverviewMode(true);
			expandedView.getSettings().setUseWideViewPort(
					true);
		}
		// Reports a desktop browser identity, so servers that pick pages by user agent send their
		// desktop layout to this view.
		String ua = "Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.63 Safari/537.31";
		expandedView.getSettings().setUserAgentString(ua);

		Log.e("D100ChannelOne", " in onCreateView 18");
		// Reload repeats the address choice of fullScreenBrowserShow and shows the panel, but
		// leaves expandedViewURL, the loader and the spinner as they are.
		if (reload != null) {
			reload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.e("The view is", " " + previewSpace);
					String url = "";
					if (PlayersActivity.isTablet()) {
						url = D100Url;
					} else {
						url = D100Url;
					}

					url = D100Url;
					{
						PlayersActivity instance = PlayersActivity.instance;
						TimeSlot t = PlayersActivity.getCurrentProgram(0);
						Program p = null;
						Log.e("t is", " " + t);
						if (t != null) {
							p = PlayersActivity
									.nameOfProgramWithId(t.pid);

						}
						Log.e("p is", " " + p);
						if (p != null) {
							Log.e("p.facebookURL is", " " + p.facebookURL);
							if (p.facebookURL != null
									&& p.facebookURL.trim().length() > 0) {
								url = p.facebookURL;
							}
						}
					}
					expandedView.loadUrl(url);
					previewSpace.post(new Runnable() {

						@Override
						public void run() {
							previewSpace.setVisibility(View.VISIBLE);

						}
					});
				}
			});

		}
		Log.e("D100ChannelOne", " in onCreateView 19");
		// After an error the page is blanked, and the next touch loads the URL that failed again.
		expandedView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, final String failingUrl) {
				Log.e("p.facebookURL", " I received an error");
				view.loadUrl("about:blank");
				expandedView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						expandedView.setOnTouchListener(null);
						expandedView.loadUrl(failingUrl);
						return true;

					}
				});
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Any URL beginning "http", https included, loads in place; other schemes close
				// the panel, wipe history and cache, and are offered to an external app.
				if (url.startsWith("http")) {

					view.loadUrl(url);
				} else {
					previewSpace.setVisibility(View.GONE);
					view.clearHistory();
					view.clearCache(true);
					Uri uri = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.addCategory(Intent.CATEGORY_BROWSABLE);
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						Log.e("ChannelOne", "no handler for " + url);
					}
				}
				return true;
			}
		});

		// Same view as currentProgramField, both looked up by current_program; a tap on it shares
		// the current program.
		currentProgram = (TextView) thisActivity
				.findViewById(R.id.current_program);
		Log.e("D100ChannelOne", " in onCreateView 20");
		currentProgram.setOnClickListener(sharer);
		// In onCreateView the view is not laid out yet, so getHeight() returns 0 and the top
		// padding comes from text size alone: with textSize 20, phones on API 9 or later get -(0 -
		// 20) * 0.8 = 16 and older devices get -(0 - 20) / 2 = 10, while tablets and small screens
		// on API 9+ keep their layout padding.
		double viewHeight = currentProgram.getHeight();
		double textHeight = currentProgram.getTextSize();
		if (!(PlayersActivity.isTablet() || PlayersActivity
				.isSmall()) && (Build.VERSION.SDK_INT >= 9)) {
			double offset = 0.8;
			double offSetTwo = -(viewHeight - textHeight)
					* offset;
			currentProgram.setPadding(5, (int) offSetTwo, 5, 0);
		} else if (Build.VERSION.SDK_INT < 9) {
			double offset = 2;
			double offSetTwo = -(viewHeight - textHeight)
					/ offset;
			currentProgram.setPadding(5, (int) offSetTwo, 5, 0);
		}

		PlayersActivity.applyFontsToAll(thisActivity);
		// When both the program list and the schedule hold entries, the activity is told which
		// program is on now; otherwise the loading spiral replaces the program text until
		// hideLoadingView is called.
		if (PlayersActivity.programsList != null
				&& (PlayersActivity.programsList.size() >= 1)
				&& PlayersActivity.channelSchedule != null
				&& PlayersActivity.channelSchedule.size() >= 1) {
			if (PlayersActivity.programsList != null
					|| PlayersActivity.programsList.size() > 0
					|| PlayersActivity.channelSchedule != null
					|| PlayersActivity.channelSchedule.size() > 0) {
				TimeSlot t = PlayersActivity.getCurrentProgram(0);
				Program p = null;
				if (t != null) {
					p = PlayersActivity.nameOfProgramWithId(t.pid);
				}
				if (p != null) {
					if(PlayersActivity.instance != null)
					{
						PlayersActivity.instance.setCurrentProgram(p, 0);
					}
				}
			}
		} else {
			showLoadingView();
		}

		// Replaces the DoNothingOnClick listener set earlier, so a tap on empty screen area closes
		// the side menus.
		thisActivity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PlayersActivity.instance.comeBackToMain();
			}
		});

		Log.e("D100ChannelOne", " in onCreateView 21");
		// UTF-8 is the fallback encoding for pages that declare none, in both web views.
		WebSettings bcSettings = broadcorner.getSettings();
		bcSettings.setDefaultTextEncodingName("utf-8");

		WebSettings evSettings = expandedView.getSettings();
		evSettings.setDefaultTextEncodingName("utf-8");

		Log.e("D100ChannelOne", " in onCreateView 22");
		layoutOne = thisActivity.findViewById(R.id.layout_one);
		layoutTwo = thisActivity.findViewById(R.id.layout_two);
		volumeBar = thisActivity.findViewById(R.id.volumeBand);
		callBar = thisActivity.findViewById(R.id.call_band);
		// The volume band and the volume icon share one toggle for the volume panel.
		volumeBar.setOnClickListener(layoutOneShowHide);
		volume = (ImageView) thisActivity.findViewById(R.id.audioCallNow2);
		volume.setOnClickListener(layoutOneShowHide);

		// isAudioCallAllowed and isVideoCallAllowed are assigned only by recheckEverything, so on
		// the first creation both are still false and the call controls start disabled; onResume
		// runs recheckEverything then refillEverthing, which enables and wires them.
		if (isAudioCallAllowed || isVideoCallAllowed) {
			thisActivity.findViewById(R.id.videoCallNow2)
					.setOnClickListener(layoutTwoShowHide);
			callBar.setOnClickListener(layoutTwoShowHide);
		} else {
			thisActivity.findViewById(R.id.videoCallNow2).setEnabled(
					false);
			callBar.setEnabled(false);
		}
		layoutOne.setVisibility(View.GONE);
		layoutTwo.setVisibility(View.GONE);
		// setAboutVolumeControl does nothing until this assignment, so volume updates arriving
		// earlier only store their numbers.
		volumeControl = (VerticalSeekBar) thisActivity
				.findViewById(R.id.volumeSlider);
		Log.e("VolumeControlSetter", "setting listener");
		volumeControl.setOnSeekBarChangeListener(volumeChangedListerner);
		layout_type = thisActivity.findViewById(R.id.layout_type);
		layout_type.setVisibility(View.GONE);
		return thisActivity;
	}

	View postNow;

	/**
	 * Enables or disables the five channel-switching views together; each is skipped while null,
	 * so a call before onCreateView has no effect.
	 */
	public void enableDisableSwitchers(boolean what) {
		if (rightButton != null) {
			rightButton.setEnabled(what);
		}
		if (leftButton != null) {
			leftButton.setEnabled(what);
		}
		if (header != null) {
			header.setEnabled(what);
		}
		if (goRight != null) {
			goRight.setEnabled(what);
		}
		if (goLeft != null) {
			goLeft.setEnabled(what);
		}
	}

	/**
	 * Points the left menu's ribbon at this fragment's callback and loads its items, after which
	 * ribbon taps arrive at RibbonMenuItemClick; it needs the activity to exist.
	 */
	void reloadRibbonMenu() {
		if (PlayersActivity.instance != null) {
			rbmView = (RibbonMenuView) PlayersActivity.instance.leftMenu
					.findViewById(R.id.ribbonRootLayout);
			rbmView.setMenuClickCallback(this);
			rbmView.setMenuItems(R.menu.ribbon_menu);

		}
	}

	/**
	 * Checks the ribbon menu row of what the screen shows: the page open over the players, else
	 * the archive player or the live channels. Returns that row, or -1 when there is none.
	 */
	public int determineMenuNumberForChannel() {
		if (PlayersActivity.instance == null) {
			return -1;
		}
		if (rbmView == null) {
			rbmView = (RibbonMenuView) PlayersActivity.instance.leftMenu
					.findViewById(R.id.ribbonRootLayout);
		}
		// The array index matches PlayersActivity.instance.positionOutside and the page numbers
		// passed to changeOtherViewTo in RibbonMenuItemClick, for example 0 report, 2 settings, 8
		// archive. With otherViews visible and positionOutside 2 the settings row is checked; with
		// 12 the index is out of range and the archive or live row is used.
		int[] pageItems = { R.id.report, R.id.contact_us, R.id.settings,
				R.id.favorites, R.id.facebook, R.id.general_info,
				R.id.privacy_policy, R.id.d100_members, R.id.archive,
				R.id.downloads };
		int itemId = R.id.listen_live;
		int page = PlayersActivity.instance.positionOutside;
		if (PlayersActivity.instance.otherViews.getVisibility() == View.VISIBLE
				&& page >= 0 && page < pageItems.length) {
			itemId = pageItems[page];
		} else if (PlayersActivity.currentChannelBeingDisplayed == D100Application.CHANNEL_ARCHIVE_POSITION) {
			itemId = R.id.archive;
		}
		// Checks and scrolls to the first row whose id matches; if no ribbon view is found or no
		// row matches, -1 is returned without touching the list.
		for (int i = 0; rbmView != null && i < rbmView.rbmListView.getCount(); i++) {
			if (rbmView.rbmListView.getItemIdAtPosition(i) == itemId) {
				rbmView.rbmListView.setItemChecked(i, true);
				rbmView.rbmListView.setSelection(i);
				return i;
			}
		}
		return -1;
	}

	/**
	 * The pressed play artwork is scaled to the view's size at the first touch and cached in
	 * scaledBitmap. If anything fails, such as a touch outside the bitmap making getPixel throw,
	 * pixel stays opaque black and the method returns false, so the click goes ahead. Example: a
	 * touch at (-3, 10) returns false; a pixel with alpha 0 returns true.
	 */
	private boolean checkPixelTransparent(ImageView iv, int x, int y) {
		int pixel = Color.BLACK;
		try {
			if (scaledBitmap == null) {
				BitmapDrawable bd = (BitmapDrawable) this.getResources()
						.getDrawable(R.drawable.play_pressed);
				scaledBitmap = Bitmap.createScaledBitmap(bd.getBitmap(),
						iv.getWidth(), iv.getHeight(), true);
			}

			pixel = scaledBitmap.getPixel(x, y);
		} catch (Throwable t) {

		}
		try {
			Log.e("x is " + x + " y is " + y, "Color.alpha(bitmap.getPixel(x, y) is " + Color.alpha(pixel));

			return Color.alpha(pixel) == 0;
		} catch (Exception dd) {
			return false;
		}
	}

	/**
	 * Lights the local or foreign lamp pair from "isLocal" (true when missing) and re-derives the
	 * stream from "region"; when the stream changes the player is stopped.
	 */
	public void updateLocation() {

		String stream_path_new;

		stream_path_new = stream_path;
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
			led_local_on.setVisibility(View.VISIBLE);
			led_local_off.setVisibility(View.INVISIBLE);
			led_foreign_on.setVisibility(View.INVISIBLE);
			led_foreign_off.setVisibility(View.VISIBLE);
		} else {
			led_local_on.setVisibility(View.INVISIBLE);
			led_local_off.setVisibility(View.VISIBLE);
			led_foreign_on.setVisibility(View.VISIBLE);
			led_foreign_off.setVisibility(View.INVISIBLE);

		}

		if (settings.getInt("region", 3) == 1) {
			stream_path_new = stream_region1;
		} else if (settings.getInt("region", 3) == 2) {
			stream_path_new = stream_region2;
		} else {
			stream_path_new = stream_region3;
		}

		// This compares references; both variables only ever hold one of the three constant
		// fields, so a different reference means a different region.
		if (stream_path_new != stream_path) {
			Log.e("Player", "Update Location");
			stream_path = stream_path_new;
			// stop the player
			stopMediaPlayer();
		}

	}

	/**
	 * State 1 shows the pause image for playing, state 3 the buffering animation, and any other
	 * value the play image; states other than 3 also stop the animation and unselect both
	 * channels' play buttons. If state 3 throws, it falls back to state 1.
	 */
	public void setPlayPauseButton(int imageView) {
		Log.e("I'm in channel one setPlayPauseButton", "state is" + imageView);
		if (playPauseButton != null) {

			if (imageView == 1) {
				((ImageView) playPauseButton)
						.setBackgroundDrawable(null);
				if (frameAnimation != null) {
					frameAnimation.stop();
				}
				Log.e("I'm in state == 1", "state is" + imageView);

				try {
					((ImageView) playPauseButton)
							.setImageDrawable(getPauseButton());
					unselectButtons();
				} catch (Throwable t) {

				}

			} else if (imageView == 3) {
				try {
					((ImageView) playPauseButton)
							.setImageDrawable(frameAnimation);
					if (frameAnimation != null) {
						frameAnimation.start();
					}
				} catch (Throwable t) {
					setPlayPauseButton(1);
				}
			} else {
				((ImageView) playPauseButton)
						.setBackgroundDrawable(null);
				if (frameAnimation != null) {
					frameAnimation.stop();
				}
				try {
					((ImageView) playPauseButton)
							.setImageDrawable(getPlayButton());
					unselectButtons();
				} catch (Throwable t) {

				}
			}
		}

	}

	/**
	 * Clears the pressed look on this channel's play button and on channel two's, when that
	 * fragment exists.
	 */
	public void unselectButtons() {
		playPauseButton.setSelected(false);
		if (PlayersActivity.instance != null
				&& PlayersActivity.instance.channelTwoFragment != null) {
			PlayersActivity.instance.channelTwoFragment.playPauseButton
					.setSelected(false);
		}
	}

	private Drawable pausebutton;
	private Drawable playbutton;

	/**
	 * These accessors hand out the cached images that setPlayPauseButton swaps into the play
	 * button.
	 */
	Drawable getPauseButton() {
		return pausebutton;
	}

	Drawable getPlayButton() {
		return playbutton;
	}

	void setPauseButton(Drawable d) {
		this.pausebutton = d;
	}

	void setPlayButton(Drawable d) {
		this.playbutton = d;
	}

	/**
	 * True as soon as any network reports CONNECTED; with none, or an empty list, false.
	 */
	public boolean isConnected() {
		ConnectivityManager conMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int i = 0; i < conMgr.getAllNetworkInfo().length; i++)
			if (conMgr.getAllNetworkInfo()[i].getState() == NetworkInfo.State.CONNECTED)
				return true;

		return false;
	}

	private void updateNotification(String channelOneText) {

	}

	/**
	 * Reset by playback start and stop, resume and the video button; the menu page helpers set it
	 * once they have revealed otherViews, and skip that step while it is true and no service
	 * instance exists.
	 */
	boolean doneOnce = false;

	/**
	 * Does nothing when this channel is already playing and the service instance exists. Otherwise
	 * a running instance is stopped, isPlaying is set (which also writes pref_channel 0) and the
	 * service is started. Example: channel two playing leaves pref_channel at 1, so getIsPlaying
	 * is false and the service is restarted for this channel.
	 */
	void startMediaPlayer() {

		doneOnce = false;
		Log.e("Channel1", "start service");

		if (!getIsPlaying() || D100Service.instance == null) {
			if (D100Service.instance != null) {
				D100Service.instance.stopSelf();
			}
			Intent intent = new Intent(getActivity(), D100Service.class);
			setIsPlaying(true);
			getActivity().startService(intent);
			setIsPlaying(true);
		}

	}

	/**
	 * Stops the running service through its static instance. When there is none, the call throws,
	 * the catch finds the instance null and nothing more happens; the intent-based stop and
	 * clearing of isPlaying occur only when stopSelf throws while an instance exists.
	 */
	void stopMediaPlayer() {
		doneOnce = false;
		Log.e("D100 Activity", "stop service");

		try {
			D100Service.instance.stopSelf();

		} catch (Throwable t) {
			if (D100Service.instance != null) {
				Intent intent = new Intent(getActivity(), D100Service.class);
				getActivity().stopService(intent);
				setIsPlaying(false);
			}
		}

	}

	NotificationData notificationManager;
	private ImageView spinner;
	private TextView currentProgram;
	/**
	 * User moves of the slider are passed to the activity's setVolume; while
	 * firstTimeInVolumeSliderBlock is true the next change is swallowed and the flag cleared, and
	 * changes set by code (fromUser false) are ignored.
	 */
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
			if (firstTimeInVolumeSliderBlock) {
				firstTimeInVolumeSliderBlock = false;
			} else {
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
	boolean firstTimeInVolumeSliderBlock;

	/**
	 * Runs setAboutVolumeControl through the activity's handler h, where updateVolume posts it.
	 */
	Runnable updateVolume = new Runnable() {
		@Override
		public void run() {
			Log.e("VolumeControl", "in runnable going to set seekbar");
			setAboutVolumeControl();
		}
	};
	VerticalSeekBar volumeControl;

	/**
	 * Max is set before progress because SeekBar clamps progress to the current max: with an old
	 * max of 10, setting 12 first would keep 10. At 0 the icon switches to the mute image,
	 * otherwise to the normal volume image.
	 */
	void setAboutVolumeControl() {
		if (volumeControl == null) {
			return;
		} else {
			Log.e("VolumeControl", "in method to set seekbar");
			volumeControl.setMax(maxVolume);
			volumeControl.setProgress(currentVolume);
			if (currentVolume == 0) {
				try {
					volume.setImageResource(R.drawable.volume_mute);
				} catch (Throwable t) {
				}
			} else {
				try {
					volume.setImageResource(R.drawable.volume);
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Stores the numbers even when the activity or its handler is missing; the slider then catches
	 * up on the next call that can be posted.
	 */
	public void updateVolume(int max, int current) {
		Log.e("VolumeControl", "max is " + max + " current is " + current);
		maxVolume = max;
		currentVolume = current;
		if (PlayersActivity.instance != null
				&& PlayersActivity.instance.h != null
				&& updateVolume != null) {
			PlayersActivity.instance.h.post(updateVolume);
		}
	}

	/**
	 * Filled by recheckEverything and read by the call-band setup and the three-button phone-in
	 * dialog.
	 */
	private boolean isAudioCallAllowed;
	private boolean isVideoCallAllowed;

	public ChannelOne() {

	}

	private RibbonMenuView rbmView;

	private VideoEnabledWebChromeClient webChromeClient;

	/**
	 * Cached scaled artwork used by checkPixelTransparent.
	 */
	Bitmap scaledBitmap;

	class BroadcastUpdater extends Thread {
		boolean stopExecuting = false;

		@Override
		public void run() {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * True only when "isPlaying" is set and pref_channel is 0; for example isPlaying true with
	 * pref_channel 1 gives false. Preferences come from PlayersActivity.instance rather than this
	 * fragment's activity.
	 */
	boolean getIsPlaying() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(PlayersActivity.instance);
		Log.e("ChannelOneGetIsPlaying",
				" settings.getBoolean(isPlaying, false) is "
						+ settings.getBoolean("isPlaying", false)
						+ " (settings.getInt(getString(R.string.pref_channel), -1) is "
						+ settings.getInt(D100Archive.getStringFromPlayers(R.string.pref_channel),
								-1));
		return settings.getBoolean("isPlaying", false)
				&& (settings.getInt(D100Archive.getStringFromPlayers(R.string.pref_channel),
						-1) == 0);
	}

	/**
	 * Skipped while the fragment is detached. A true value also claims pref_channel 0; false
	 * leaves the channel untouched. commit writes synchronously, so a getIsPlaying right after
	 * sees the new value.
	 */
	void setIsPlaying(boolean isPlaying) {
		if (getActivity() != null) {
			Log.e("setIsPlaying() is being set", "" + isPlaying);
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			android.content.SharedPreferences.Editor editor = settings.edit();

			editor.putBoolean("isPlaying", isPlaying);
			if (isPlaying) {
				editor.putInt(
						D100Archive.getStringFromPlayers(R.string.pref_channel), 0);
			}
			editor.commit();
		}
	}

	@Override
	public void onPause() {
		Log.e("Channel One", "onPause");
		super.onPause();
	}

	/**
	 * Recycles the given bitmap on a separate thread, and only on API 9 or lower; any failure is
	 * logged with its stack trace instead of propagating.
	 */
	class BitmapRecycler extends Thread {
		BitmapRecycler(Bitmap b) {
			this.bitmap = b;
		}

		Bitmap bitmap;

		@Override
		public void run() {
			try {
				if (bitmap != null) {
					if (Build.VERSION.SDK_INT <= 9) {
						bitmap.recycle();
					}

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

	/**
	 * Order matters: recheckEverything refreshes the call permissions before refillEverthing
	 * applies them, then the broadcast link is rebuilt with a font size and loaded. If this
	 * channel was playing, startMediaPlayer makes sure the service runs and the pause image is
	 * shown; otherwise the play image is shown and, without a running service, a paused
	 * notification is posted. Any throwable is logged and swallowed.
	 */
	@Override
	public void onResume() {
		try {
			Log.e("D100ChannelOne", " in onResume 1");
			super.onResume();
			doneOnce = false;
			recheckEverything();
			refillEverthing();
			Log.e("channel one", "onResume");
			Log.e("getIsPlaying() is", "" + getIsPlaying());

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			int currentChannel = settings.getInt(
					getString(R.string.pref_channel), 0);
			Log.e("currentChannelBeingDisplayed is", " " + currentChannel);
			Log.e("D100ChannelOne", " in onResume 2");
			String fontSize = "";
			// Tablets get "large", other extra-high-density screens "medium", everything else
			// "small".
			if (PlayersActivity.isTablet()) {
				fontSize = "large";
			} else if (PlayersActivity.isXHdpi()) {
				fontSize = "medium";
			} else {
				fontSize = "small";
			}
			theBroadCastLink = D100Application.SERVER_TO_USE
					+ "broadcast.php?channel=1&font=" + fontSize;
			Log.e("ChannelTwoOnResume", " loading for channel one broadcorner "
					+ theBroadCastLink);
			Log.e("D100ChannelOne", " in onResume 3");
			broadcorner.loadUrl(theBroadCastLink);

			if (getIsPlaying()) {
				startMediaPlayer();
				setPlayPauseButton(1);
			} else {
				setPlayPauseButton(0);
				if(D100Service.instance == null) {
					updateNotification(text_paused, true);
				}
				
			}

			Log.e("D100ChannelOne", " in onResume 4");
			Log.e("D100ChannelOne", " in onResume 5");
			Log.e("D100ChannelOne", " in onResume 6");
			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.enableDisableRightLeftButtons(true);
			}

		} catch (Throwable t) {
			Log.e("D100ChannelOne", " throwable occured ", t);
		}

	}

	/**
	 * Applies the flags recheckEverything set: with either call type allowed the call band and its
	 * button are enabled and wired to the phone-in dialog, otherwise both are disabled.
	 */
	void refillEverthing() {

		if (isAudioCallAllowed || isVideoCallAllowed) {
			thisActivity.findViewById(R.id.videoCallNow2).setEnabled(true);
			callBar.setEnabled(true);
			thisActivity.findViewById(R.id.videoCallNow2)
					.setOnClickListener(layoutTwoShowHide);
			callBar.setOnClickListener(layoutTwoShowHide);
		} else {
			thisActivity.findViewById(R.id.videoCallNow2).setEnabled(
					false);
			callBar.setEnabled(false);

		}
		
		video.setEnabled(!NonTvDevices.isCurrentDeviceNonTv());
	}

	/**
	 * Audio calls default to allowed; video needs both a supporting device and its preference,
	 * which also defaults to true.
	 */
	void recheckEverything() {
		Log.e("Rechecking everything", "ok");
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		isAudioCallAllowed = mPref.getBoolean(
				D100Archive.getStringFromPlayers(R.string.pref_allow_audio_call), true);
		isVideoCallAllowed = VideoSupportingDevices
				.isCurrentDeviceSupportingVideo()
				&& mPref.getBoolean(
						D100Archive.getStringFromPlayers(R.string.pref_allow_video_call_setting), true);

		Log.e("isAudioCallAllowed is " + isAudioCallAllowed,
				"isVideoCallAllowed is " + isVideoCallAllowed);

	}

	public void speedToggler() {
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String mLastConnType = mPref.getString(
				D100Archive.getStringFromPlayers(R.string.pref_wanted_bandwidth),
				"128");

		mLastConnType.equals("64");
	}

	/**
	 * A null view lets code trigger the click without a real view; the button stays disabled while
	 * the click is handled and is re-enabled at the end or on the no-network return.
	 */
	View.OnClickListener playPauseButtonOnclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == null) {
				if (playPauseButton == null) {
					playPauseButton = thisActivity
							.findViewById(R.id.playPauseButton);
				}
				v = playPauseButton;
			}
			if (v != null) {
				v.setEnabled(false);
			}
			PlayersActivity.comeBackToMainStatic();
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor e = settings.edit();
			int currentChannel = settings.getInt(
					getString(R.string.pref_channel), 0);
			boolean getIsPlaying = getIsPlaying();
			Log.e("ChannelTwoGetIsPlaying", " getIsPlaying is " + getIsPlaying);
			PlayersActivity.comeBackToMainStatic();
			// Playing: stop and show play. Not playing: a network is required, then saved
			// credentials with a still-fresh auto-login; with permission it shows buffering and
			// starts, without permission it refuses, and with no usable login it asks for member
			// login flagged for playing channel 0.
			if (getIsPlaying) {
				setPlayPauseButton(0);
				updateNotification(text_paused);
				stopMediaPlayer();
				Log.e("Current channel is", "" + currentChannel);
				if (currentChannel != 0) {
					e.putInt(getString(R.string.pref_channel), 0);
					startMediaPlayer();
					setPlayPauseButton(1);
					PlayersActivity.comeBackToMainStatic();
				}
				updateNotification(text_paused);
				PlayersActivity.comeBackToMainStatic();
			} else {
				if (!isConnected()) {
					Toast.makeText(getActivity(), text_noNetwork,
							Toast.LENGTH_LONG).show();
					if (v != null) {
						v.setEnabled(true);
					}
					return;
				}
				getUserNamePassword();
				if (doLoginAutomatically) {
					if (isChannelTwoPlayAllowed) {
						Toast.makeText(getActivity(), text_buffering,
								Toast.LENGTH_LONG).show();
						e.putInt(getString(R.string.pref_channel), 0);
						setPlayPauseButton(3);
						updateNotification(text_playing);
						startMediaPlayer();
						PlayersActivity.comeBackToMainStatic();
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.channel_two_play_not_permitted),
								Toast.LENGTH_LONG).show();
						stopMediaPlayer();
						PlayersActivity.comeBackToMainStatic();
					}
				} else {
					D100MembersLogin.isForPlaying = true;
					D100MembersLogin.channelNumber = 0;
					PlayersActivity.instance.channelOneFragment
							.showMemberLoginWithConfirmation();
					PlayersActivity.comeBackToMainStatic();
				}
				PlayersActivity.comeBackToMainStatic();
			}
			if (v != null) {
				v.setEnabled(true);
			}
			// The editor is committed last, so the pref_channel 0 put in the branches above is
			// written after startMediaPlayer's own commit.
			e.commit();
			PlayersActivity.comeBackToMainStatic();
			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.comeBackToMainthreadSafe();
			}
		}
	};

	/**
	 * Shows a message that only the OK button can close.
	 */
	@SuppressLint("ValidFragment")
	public void messageOK(String message) {
		AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setMessage(message);
		ad.setButton(D100Archive.getStringFromPlayers(R.string.confirm_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		ad.show();

	}

	public static final String D100UrlMobile = "http://m.facebook.com/radio.page";

	/**
	 * Posted so the visibility change runs on otherViews' UI queue.
	 */
	public void setOtherViewsToVisisble() {
		PlayersActivity.instance.otherViews.post(new Runnable() {

			@Override
			public void run() {
				PlayersActivity.instance.otherViews.setVisibility(View.VISIBLE);

			}
		});
	}

	@Override
	public void RibbonMenuItemClick(int itemId) {
		RibbonMenuItemClick(itemId, false);
	}

	/**
	 * Clears login flags and closes the side menus first. If a report is being edited, needs
	 * confirmation and has not started sending, the choice waits for confirmDiscardReport, which
	 * calls back with hasAskedAlreadyAboutReport true. Pages are then chosen by changeOtherViewTo
	 * number; several items first reveal otherViews at page 0 when a service instance exists or
	 * doneOnce is false.
	 */
	public void RibbonMenuItemClick(int itemId, boolean hasAskedAlreadyAboutReport) {
		if (PlayersActivity.instance != null) {
			D100MembersLogin.falseEverything();
			PlayersActivity.instance.comeBackToMain();

			if (PlayersActivity.instance.otherViews.getVisibility() == View.VISIBLE
					&& PlayersActivity.instance.reportSenderFragment != null
					&& PlayersActivity.instance.reportSenderFragment
							.shouldAskConfirmation()
					&& PlayersActivity.instance.reportSenderFragment.hasStartedSending == false
					&& !hasAskedAlreadyAboutReport) {
				confirmDiscardReport(itemId);

			} else {
				
				// Returning to live playback hides the overlay and drops the activity's cached
				// page fragments.
				if (itemId == R.id.listen_live) {
					PlayersActivity.instance.otherViews.setVisibility(View.GONE);
					PlayersActivity.instance.contactUsFragment = null;
					PlayersActivity.instance.playerPreferencesFragment = null;
					PlayersActivity.instance.favoritesFragment = null;
					PlayersActivity.instance.webViewsPageFragment = null;
					PlayersActivity.instance.aboutUsFragment = null;
					PlayersActivity.instance.privacyPolicyFragment = null;

				} else if (itemId == R.id.favorites) {
					if (D100Service.instance != null || doneOnce == false) {
						PlayersActivity.instance.otherViews
								.setVisibility(View.VISIBLE);
						PlayersActivity.instance.changeOtherViewTo(0);
						doneOnce = true;
					}

					PlayersActivity.instance.showFavorites();
				} else if (itemId == R.id.settings) {
					if (D100Service.instance != null || doneOnce == false) {
						PlayersActivity.instance.otherViews
								.setVisibility(View.VISIBLE);
						PlayersActivity.instance.changeOtherViewTo(0);
						doneOnce = true;
					}

					PlayersActivity.instance.changeOtherViewTo(2);

				} else if (itemId == R.id.contact_us) {
					if (D100Service.instance != null || doneOnce == false) {
						PlayersActivity.instance.otherViews
								.setVisibility(View.VISIBLE);
						PlayersActivity.instance.changeOtherViewTo(0);
						doneOnce = true;
					}

					PlayersActivity.instance.changeOtherViewTo(1);

				} else if (itemId == R.id.exit) {
					
					// Exit while a report page is open and doneOnce is false: an unsent report
					// with an enabled submit button asks for confirmation instead of quitting, and
					// one whose submit is disabled is dropped. Then playback is stopped, the flag
					// cleared, hadClickedOnExit set and the activity finished.
					if (PlayersActivity.instance.otherViews.getVisibility() == View.VISIBLE
							&& PlayersActivity.instance.reportSenderFragment != null
							&& doneOnce == false) {
						if (PlayersActivity.instance.reportSenderFragment.submit
								.isEnabled()
								&& PlayersActivity.instance.reportSenderFragment.hasStartedSending == false) {
							PlayersActivity.instance.confirmDiscardReport(true);
							return;
						} else if (PlayersActivity.instance.reportSenderFragment.submit
								.isEnabled() == false) {
							PlayersActivity.instance.reportSenderFragment = null;
						}
					}
					D100Service.timeToSleep = 0;
					stopMediaPlayer();

					setIsPlaying(false);
					PlayersActivity.hadClickedOnExit = true;
					PlayersActivity.instance.finish();

				} else if (itemId == R.id.report) {
					PlayersActivity.instance.otherViews
							.setVisibility(View.VISIBLE);
					PlayersActivity.instance.changeOtherViewTo(0);
				} else if (itemId == R.id.privacy_policy) {
					if (D100Service.instance != null || doneOnce == false) {
						PlayersActivity.instance.otherViews
								.setVisibility(View.VISIBLE);
						PlayersActivity.instance.changeOtherViewTo(0);
						doneOnce = true;
					}

					PlayersActivity.instance.changeOtherViewTo(6);

				} else if (itemId == R.id.facebook) {

					if (D100Service.instance != null || doneOnce == false) {
						PlayersActivity.instance.otherViews
								.setVisibility(View.VISIBLE);
						PlayersActivity.instance.changeOtherViewTo(0);
						doneOnce = true;
					}
					Log.e("Setting to facebook", "ok");
					String url = "";
					// Tablets get D100UrlMobile and others D100Url; the page address and heading
					// are handed to WebViewsPage through static fields before switching to page 4.
					if (PlayersActivity.isTablet()) {
						url = D100UrlMobile;
					} else {
						url = D100Url;
					}
					WebViewsPage.thePage = url;
					WebViewsPage.theHeading = D100Archive.getStringFromPlayers(R.string.d100_facebook);
					PlayersActivity.instance.changeOtherViewTo(4);

				} else if (itemId == R.id.archive) {
					showArchives();
				} else if (itemId == R.id.general_info) {
					if (D100Service.instance != null || doneOnce == false) {
						PlayersActivity.instance.otherViews
								.setVisibility(View.VISIBLE);
						PlayersActivity.instance.changeOtherViewTo(0);
						doneOnce = true;
					}

					PlayersActivity.instance.changeOtherViewTo(5);
				} else if (itemId == R.id.d100_members) {
					showMemberLogin();
				} else if (itemId == R.id.downloads) {
					// Downloads opens on list 0.
					Downloads.showingList = 0;
					showDownloads();
				}
			}
		}
	}

	/**
	 * Page 7 holds the member login; the guard decides only whether otherViews is revealed first.
	 */
	public void showMemberLogin() {
		if (D100Service.instance != null || doneOnce == false) {
			PlayersActivity.instance.otherViews.setVisibility(View.VISIBLE);
			PlayersActivity.instance.changeOtherViewTo(7);
			doneOnce = true;
		}
		PlayersActivity.instance.changeOtherViewTo(7);
	}

	/**
	 * Login opens the member page; cancel clears login flags and lets the activity re-enable its
	 * watch buttons. The back button cannot dismiss it.
	 */
	public void showMemberLoginWithConfirmation() {

		AlertDialog ad = new AlertDialog.Builder(PlayersActivity.instance)
				.create();
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setMessage(D100Archive.getStringFromPlayers(R.string.login_required));
		ad.setButton2(D100Archive.getStringFromPlayers(R.string.login),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showMemberLogin();
						dialog.dismiss();
					}
				});

		ad.setButton(D100Archive.getStringFromPlayers(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						D100MembersLogin.falseEverything();
						PlayersActivity.instance.reenableWatchInAll();
					}
				});

		ad.show();

	}

	/**
	 * Downloads is page 9 and archives page 8, matching the positions
	 * determineMenuNumberForChannel uses.
	 */
	public void showDownloads() {
		if (D100Service.instance != null || doneOnce == false) {
			PlayersActivity.instance.otherViews.setVisibility(View.VISIBLE);
			PlayersActivity.instance.changeOtherViewTo(9);
			doneOnce = true;
		}
		PlayersActivity.instance.changeOtherViewTo(9);
	}

	public void showArchives() {
		if (D100Service.instance != null || doneOnce == false) {
			PlayersActivity.instance.otherViews.setVisibility(View.VISIBLE);
			doneOnce = true;
			PlayersActivity.instance.changeOtherViewTo(8);
		}
		PlayersActivity.instance.changeOtherViewTo(8);
	}

	/**
	 * Permissions are reread first so the buttons disabled after show() reflect the current
	 * settings. Both call buttons stop playback while keeping the isPlaying flag, store whether
	 * video was chosen and start CallDecisionTaker with 1 and that choice.
	 */
	public void confirmStartPhoneInAudioVideoDirect() {
		recheckEverything();
		AlertDialog.Builder alertDialogBuilder;
		AlertDialog alertDialog;

		alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(D100Archive
				.getStringFromPlayers(R.string.phone_in));
		alertDialogBuilder
				.setMessage(
						D100Archive.getStringFromPlayers(R.string.phone_in_warning))
				.setCancelable(false)
				.setPositiveButton(
						D100Archive.getStringFromPlayers(R.string.audio_call),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								boolean wasPlaying = getIsPlaying();
								stopMediaPlayer();
								setIsPlaying(wasPlaying);
								SharedPreferences.Editor e = PreferenceManager
										.getDefaultSharedPreferences(getActivity())
										.edit();
								e.putBoolean(
										D100Archive.getStringFromPlayers(R.string.pref_allow_video_call),
										false);
								e.commit();
								Log.e("I'm in call now onclick", " ok");
								CallDecisionTaker ct = new CallDecisionTaker(
										getActivity(), 1, false);
								// From API 11 AsyncTask.execute runs tasks one at a time on a
								// shared serial executor; the thread pool executor lets this task
								// run alongside others.
								if (Build.VERSION.SDK_INT >= 11) {
									ct.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new Void[0]);
								} else {
									ct.execute(new Void[0]);
								}
							}
						})
				.setNeutralButton(
						D100Archive.getStringFromPlayers(R.string.video_call),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								boolean wasPlaying = getIsPlaying();
								stopMediaPlayer();
								setIsPlaying(wasPlaying);
								SharedPreferences.Editor e = PreferenceManager
										.getDefaultSharedPreferences(getActivity())
										.edit();
								e.putBoolean(
										D100Archive.getStringFromPlayers(R.string.pref_allow_video_call),
										true);
								e.commit();
								Log.e("I'm in call now onclick", " ok");
								CallDecisionTaker ct = new CallDecisionTaker(
										getActivity(), 1, true);
								if (Build.VERSION.SDK_INT >= 11) {
									ct.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new Void[0]);
								} else {
									ct.execute(new Void[0]);
								}
							}
						})
				.setNegativeButton(
						D100Archive.getStringFromPlayers(R.string.phone_in_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		// Dialog buttons exist only after show(); before it getButton returns null.
		if (!isAudioCallAllowed) {
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
		if (!isVideoCallAllowed) {
			alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
		}
	}

	/**
	 * Single-button variant used by the call buttons and the slider; unlike the three-button
	 * dialog it does not reread permissions, and it starts the call type given by forVideo.
	 */
	public void confirmStartPhoneIn(final boolean forVideo) {
		AlertDialog.Builder alertDialogBuilder;
		AlertDialog alertDialog;

		alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(D100Archive
				.getStringFromPlayers(R.string.phone_in));
		alertDialogBuilder
				.setMessage(
						D100Archive.getStringFromPlayers(R.string.phone_in_warning))
				.setCancelable(false)
				.setPositiveButton(
						D100Archive.getStringFromPlayers(R.string.phone_in),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								boolean wasPlaying = getIsPlaying();
								stopMediaPlayer();
								setIsPlaying(wasPlaying);
								SharedPreferences.Editor e = PreferenceManager
										.getDefaultSharedPreferences(getActivity())
										.edit();
								e.putBoolean(
										D100Archive.getStringFromPlayers(R.string.pref_allow_video_call),
										forVideo);
								e.commit();
								Log.e("I'm in call now onclick", " ok");
								CallDecisionTaker ct = new CallDecisionTaker(
										getActivity(), 1, forVideo);
								if (Build.VERSION.SDK_INT >= 11) {
									ct.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new Void[0]);
								} else {
									ct.execute(new Void[0]);
								}
							}
						})
				.setNegativeButton(
						D100Archive.getStringFromPlayers(R.string.phone_in_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public void onAudioCallStarted() {
		confirmStartPhoneIn(false);
	}

	@Override
	public void onRightHandleTriggered() {
		confirmStartPhoneIn(VideoSupportingDevices
				.isCurrentDeviceSupportingVideo());
	}

	@Override
	public void returnServiceResponse() {
	}

	/**
	 * Shows the spiral and blanks the program text; the animation is loaded and started only while
	 * frameAnimationTwo is null, so repeated calls keep one running animation.
	 */
	public void showLoadingView() {
		thisActivity.findViewById(R.id.loadingSpiral).setVisibility(
				View.VISIBLE);
		currentProgram.setText("");
		currentProgram.setSelected(true);
		if (frameAnimationTwo == null) {
			try {
				Drawable temp = this.getResources().getDrawable(
						R.drawable.transparent_black_spining_progress_indicator);
				((ImageView) thisActivity.findViewById(R.id.loadingSpiral))
						.setImageDrawable(temp);
				frameAnimationTwo = (AnimationDrawable) temp;
				frameAnimationTwo.start();
			} catch (Throwable t) {

			}
		}
	}

	/**
	 * Stops and hides the spiral and clears frameAnimationTwo, so the next showLoadingView loads a
	 * fresh drawable.
	 */
	public void hideLoadingView() {
		if (frameAnimationTwo != null) {
			frameAnimationTwo.stop();
		}
		View loadingView = null;
		if (thisActivity != null) {
			loadingView = thisActivity.findViewById(R.id.loadingSpiral);
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		frameAnimationTwo = null;
	}

	/**
	 * Yes stops the report's video preview, drops the report, hides the overlay and repeats the
	 * menu choice with the confirmation already given; No keeps the report and closes the menus.
	 */
	public void confirmDiscardReport(final int nextStop) {
		AlertDialog.Builder alertDialogBuilder;
		AlertDialog alertDialog;

		alertDialogBuilder = new AlertDialog.Builder(PlayersActivity.instance);
		alertDialogBuilder
				.setTitle(D100Archive.getStringFromPlayers(R.string.discard_report));
		alertDialogBuilder
				.setMessage(
						D100Archive.getStringFromPlayers(R.string.discard_report_detail))
				.setCancelable(false)
				.setPositiveButton(
						D100Archive.getStringFromPlayers(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								PlayersActivity.instance.reportSenderFragment.videoPreview
										.stopPlayback();
								PlayersActivity.instance.reportSenderFragment = null;
								PlayersActivity.instance.otherViews
										.setVisibility(View.GONE);
								RibbonMenuItemClick(nextStop, true);
							}
						})
				.setNegativeButton(D100Archive.getStringFromPlayers(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								PlayersActivity.instance.comeBackToMain();
							}
						});

		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Null before inflation, and while the root view is not attached to a window.
	 */
	public Handler getHandler() {
		return thisActivity != null ? thisActivity.getHandler() : null;
	}

	@Override
	public void menuDidDisappear(RibbonMenuView rbv) {

	}

	@Override
	public void menuDidAppear(RibbonMenuView rbv) {

	}

	/**
	 * Cleared before each new post so only the current notification remains.
	 */
	void cancelAllUnrequiredNotifications(NotificationManager nm) {
		nm.cancel(0);
		nm.cancel(NotificationData.NOTFICATION_ID);
		nm.cancel(17622);
	}


	private String CHANNEL_NAME_ONE, CHANNEL_NAME_TWO;
	String CHANNEL_NAME_THREE, CHANNEL_NAME_FOUR, CHANNEL_NAME_ARCHIVE;

	/**
	 * Maps pref_channel to a display name: 0 to 3 are the live channels and 4 the archive; a
	 * missing key counts as 0, and any other value, such as 5, returns null. Names are read once
	 * and cached in the fields above.
	 */
	public String getChannelName() {
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		int currentChannelBeingPlayed = mPref.getInt(
				D100Archive.getStringFromPlayers(R.string.pref_channel), 0);
		if (CHANNEL_NAME_ONE == null) {
			CHANNEL_NAME_ONE = D100Archive.getStringFromPlayers(R.string.channel_one);
		}
		if (CHANNEL_NAME_TWO == null) {
			CHANNEL_NAME_TWO = D100Archive.getStringFromPlayers(R.string.channel_two);
		}
		if (CHANNEL_NAME_THREE == null) {
			CHANNEL_NAME_THREE = D100Archive.getStringFromPlayers(R.string.channel_three);
		}
		if (CHANNEL_NAME_FOUR == null) {
			CHANNEL_NAME_FOUR = getString(R.string.channel_four);
		}
		if (CHANNEL_NAME_ARCHIVE == null) {
			CHANNEL_NAME_ARCHIVE = D100Archive.getStringFromPlayers(R.string.archive_simple);
		}
		String currentChannelBeingPlayedName = null;
		switch (currentChannelBeingPlayed) {
		case 0:
			currentChannelBeingPlayedName = CHANNEL_NAME_ONE;
			break;
		case 1:
			currentChannelBeingPlayedName = CHANNEL_NAME_TWO;
			break;
		case 2:
			currentChannelBeingPlayedName = CHANNEL_NAME_THREE;
			break;
		case 3:
			currentChannelBeingPlayedName = CHANNEL_NAME_FOUR;
			break;
		case 4://archive
			currentChannelBeingPlayedName = CHANNEL_NAME_ARCHIVE;
			break;
		}
		return currentChannelBeingPlayedName;
	}

	/**
	 * Posts the status-bar notification for msg. Texts containing text_playing or text_paused get
	 * a custom notification titled with the current program ("D100" when none), with a pause or
	 * play action and a tap that opens Launcher; other texts go through NotificationData. When
	 * D100Service.instance exists the notification is attached with startForeground, otherwise
	 * posted with notify under the same id.
	 */
	@SuppressLint("NewApi")
	void updateNotification(String msg, boolean doNotify) {
		Log.e("D100 Service", "update notif: " + msg);
		NotificationManager nm;
		nm = (NotificationManager) getActivity().getSystemService(
				Context.NOTIFICATION_SERVICE);

		// Create Status Bar notification
		try {

			if (msg.contains(text_playing) || msg.contains(text_paused)) {
				Log.e("I'm in the msg contain textplaying block", "ok");
				String currentProgram = null;
				TimeSlot t = PlayersActivity.getCurrentProgram(0);
				Program p = null;
				Log.e("the timeslot is", " " + t);
				if (t != null) {
					p = PlayersActivity.nameOfProgramWithId(t.pid);
				}
				Log.e("the program is", " " + p);
				if (p != null) {
					currentProgram = p.name;
				}
				if (currentProgram == null) {
					currentProgram = "D100";
				}
				boolean isForPlay = false;
				// The buffering test sits inside the playing-or-paused branch, so a message
				// reaches it only if it also contains one of those texts. Buffering and playing
				// set isForPlay, which gives the action a pause icon and label.
				if (msg.toLowerCase().contains(
						text_buffering.toLowerCase())) {
					msg = text_buffering;
					isForPlay = true;
				} else if (msg.toLowerCase().contains(
						text_playing.toLowerCase())) {
					msg = String.format(
							D100Archive.getStringFromPlayers(R.string.text_playing),
							currentProgram, getChannelName());
					Log.e("the final msg is", " " + msg);
					isForPlay = true;
				} else if (msg.toLowerCase().contains(
						text_paused.toLowerCase())
						&& isStartingUpFirstTime
						&& D100Service.instance == null) {
					// A paused message at start-up with no service becomes the channel name once
					// the activity is past its own start-up, or the start-up text before that.
					if (PlayersActivity.instance != null
							&& !PlayersActivity.instance.isStartingUpFirstTime) {
						if (currentProgram != null
								&& currentProgram.length() >= 1) {
							msg = getChannelName();
						} else {
							msg = D100Archive.getStringFromPlayers(R.string.text_d100);
						}
					} else {
						msg = D100Archive.getStringFromPlayers(R.string.text_d100_start_up_text);
					}

				}
				// Example: posting the same paused text twice in a row, even in another letter
				// case, leaves the first notification as it is.
				if (lastNotification == null || lastNotification.length() <= 0 || !lastNotification.equalsIgnoreCase(msg)) {
					cancelAllUnrequiredNotifications(nm);
					Intent intent = new Intent(getActivity(),
							NotificationsButtonPressReceiver.class);
					Intent intentPlayer = new Intent(getActivity(),
							Launcher.class);
					PendingIntent pIntent = PendingIntent.getBroadcast(
							getActivity(), 0, intent, 0);
					PendingIntent pIntentPlayer = PendingIntent.getActivity(
							getActivity(), 0, intentPlayer, 0);
					Notification noti = new Notification.Builder(
							getActivity())
							.setContentTitle(currentProgram + "")
							.setContentText(msg)
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntentPlayer)
							.addAction(
									isForPlay ? R.drawable.notif_pause
											: R.drawable.notif_play,
									isForPlay ? D100Archive.getStringFromPlayers(R.string.pause_text)
											: D100Archive.getStringFromPlayers(R.string.play_text),
									pIntent).build();
					// FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
					noti.flags |= Notification.FLAG_ONGOING_EVENT;
					if (D100Service.instance != null) {
						Log.e("ChannelOneNotificationManager", "I'm using startForeground");
						D100Service.instance.startForeground(
								NotificationData.NOTFICATION_ID, noti);
					} else {
						Log.e("ChannelOneNotificationManager", "I'm using notify");
						nm.notify(NotificationData.NOTFICATION_ID, noti);
					}
					lastNotification = msg;
				}

			} else {

				NotificationData notificationData = new NotificationData(
						getActivity());
				Notification n = notificationData.SetNotification(
						R.drawable.icon, msg, "D100", msg,
						PlayersActivity.class, doNotify);
				if (lastNotification == null || lastNotification.length() <= 0 || !lastNotification.equalsIgnoreCase(msg)) {
					cancelAllUnrequiredNotifications(nm);
					if (D100Service.instance != null) {
						Log.e("ChannelOneNotificationManager", "I'm using notify");
						D100Service.instance.startForeground(
								NotificationData.NOTFICATION_ID, n);
					} else {
						Log.e("ChannelOneNotificationManager", "I'm using notify");
						nm.notify(NotificationData.NOTFICATION_ID, n);
					}
					lastNotification = msg;
				}			

			}

		} catch (Throwable t) {
			// Fallback when anything above throws: the same text rules are applied to a plain
			// NotificationData notification, which is posted without the repeat check.
			String currentProgram = null;
			
			if (msg.toLowerCase().contains(
					text_paused.toLowerCase())
					&& isStartingUpFirstTime
					&& D100Service.instance == null) {
				msg = D100Archive.getStringFromPlayers(R.string.text_d100);
			}
			
			PlayersActivity instance = PlayersActivity.instance;
			TimeSlot ts = PlayersActivity.getCurrentProgram(0);
			if (ts != null && PlayersActivity.instance!=null) {
				Program p = PlayersActivity
						.nameOfProgramWithId(ts.pid);
				if (p != null) {
					currentProgram = p.name;
				}
			}
			if (currentProgram == null) {
				currentProgram = "D100";
			}			
			if (msg.toLowerCase().contains(
					text_buffering.toLowerCase())) {
				msg = text_buffering;
			} else if (msg.toLowerCase().contains(
					text_playing.toLowerCase())) {
				msg = String.format(
						D100Archive.getStringFromPlayers(R.string.text_playing),
						currentProgram, getChannelName());
			}
			
			Log.e("msg is now", " " + msg);

			NotificationData notificationManagerLocal = new NotificationData(
					getActivity());

			Notification n = notificationManagerLocal.SetNotification(
					R.drawable.icon, msg, "D100", msg,
					PlayersActivity.class, doNotify);
			lastNotification = msg;
			cancelAllUnrequiredNotifications(nm);
			if (D100Service.instance != null) {
				D100Service.instance.startForeground(NotificationData.NOTFICATION_ID, n);
				Log.e("ChannelOneNotificationManager", "I'm using startForeground");
			} else {
				Log.e("ChannelOneNotificationManager", "I'm using notify");
				nm.notify(NotificationData.NOTFICATION_ID, n);
			}
		}

	}

	/**
	 * Reads saved credentials into ReadCredentials' static fields and copies them here; automatic
	 * login counts only when it is enabled and the last access is not too old by
	 * PlayersActivity.isDateTooOld.
	 */
	public void getUserNamePassword() {
				ReadCredentials.getUserNamePassword(PlayersActivity.instance);
				username = ReadCredentials.username;
				password = 	ReadCredentials.password;
				name      = 	ReadCredentials.name;
				email     = 	ReadCredentials.email;
				membership = 	ReadCredentials.membership;
				doLoginAutomatically = ReadCredentials.doLoginAutomatically
						&& !PlayersActivity.isDateTooOld(ReadCredentials.login_last_access_time);
				isChannelTwoPlayAllowed = 	ReadCredentials.isChannelTwoPlayAllowed;
				isArchiveListenAllowed = 	ReadCredentials.isArchiveListenAllowed;
				isArchiveDownloadAllowed = 	ReadCredentials.isArchiveDownloadAllowed;

	}


	Runnable enableRunnable, connectivityRunnable;
}
