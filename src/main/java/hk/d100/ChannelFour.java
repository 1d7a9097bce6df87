/*
 * Runs one radio channel's player page as a fragment. It starts and stops a background streaming
 * service, shows a broadcast web panel, and offers an in-page browser for the current program's
 * page, volume and phone-in call controls, and paging to neighbouring channels. Playback state is
 * kept in the default SharedPreferences as an "isPlaying" flag plus a channel index, and this page
 * counts as playing only when the flag is set and the index is 3. onCreateView finds the views and
 * attaches every listener; onResume then rereads the call permissions, reloads the broadcast panel
 * and brings the play button into line with the stored state. Much of the behaviour goes through
 * the static PlayersActivity.instance and its shared ChannelOne fragment, which holds the play and
 * pause drawables and the cached bitmap used for hit-testing. A notification is rebuilt only when
 * its text differs from ChannelOne.lastNotification.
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
 * The lint warning is suppressed because the anonymous Handler in the field handler keeps an
 * implicit reference to this fragment for as long as a message is queued.
 */
@SuppressLint("HandlerLeak")
public class ChannelFour extends Fragment implements hk.d100.Callback, LinphoneSliders.LinphoneSliderTriggered {

	// handler
	Handler h1;

	/**
	 * Root view inflated in onCreateView. Most methods call findViewById on it without a null
	 * check, so they assume onCreateView has already returned a real layout.
	 */
	public View thisActivity = null;
	private VideoEnabledWebChromeClient webChromeClient;

	/**
	 * Loading overlay for the expanded browser. It is assigned only when fullScreenBrowserShow
	 * runs, so it stays null until that button is first pressed; the progress and error callbacks
	 * check for that.
	 */
	protected View loader;
	// 64k setting
	private final String stream_region1 = "http://radio.example:8000/Channel2-64AAC";
	// 128k setting
	private final String stream_region2 = "http://radio.example:8000/Channel2-128AAC";
	private final String stream_region3 = "http://203.0.113.10:8000/Channel2";

	/**
	 * Chosen from the "region" preference: 1 picks stream_region1, 2 picks stream_region2, and any
	 * other value, including the default 3, picks stream_region3. updateLocation compares it by
	 * reference, which works because it only ever holds one of these three final fields.
	 */
	private String stream_path = stream_region1;

	// 2 layer
	public View layoutOne;
	public View layoutTwo;

	public View volumeBar;

	public View back;
	public View forward;
	public View reload;

	View previewSpace;

	private View goLeft;
	private View goRight;

        public View callBar;

	public static final String PREFS_NAME = "d100";

	// here for progress bar
	private ImageView spinner;

	/**
	 * Static, so every instance of this class shares it. It starts with an empty font value, and
	 * onResume rebuilds it with channel 4 and a font size. The broadcast panel's
	 * shouldOverrideUrlLoading compares URLs against it to decide which ones stay inside the
	 * panel.
	 */
	public static String theBroadCastLink = D100Application.SERVER_TO_USE + "broadcast.php?channel=2&font=";

  	/**
  	 * Set to true on every onCreateView. The two-argument updateNotification reads it to choose
  	 * the paused-state text shown while no service instance exists.
  	 */
  	static public boolean isStartingUpFirstTime = false;
	// *************************************************************************
	// Player part
	private View header;
	private View rightButton;
	private View leftButton;

	boolean doLoginAutomatically;

	String accessValidTill;
	String email;
	String membership;
	String name;
	String password;
	String username;

	boolean isArchiveDownloadAllowed;
	boolean isArchiveListenAllowed;
	boolean isChannelTwoPlayAllowed;

	Runnable connectivityRunnable;
	View.OnClickListener toggleSpeed;
	WifiManager.WifiLock wifiLock;

	private LinphoneSliders mIncomingCallWidget;
	


	/**
	 * Turns on or off every view on this page that can switch channels. Each one is null-checked
	 * because the fields are only assigned in onCreateView.
	 */
	public void enableDisableSwitchers(boolean whichState) {
		if (rightButton != null) {
			rightButton.setEnabled(whichState);
		}
		if (leftButton != null) {
			leftButton.setEnabled(whichState);
		}
		if (header != null) {
			header.setEnabled(whichState);
		}

		if (goRight != null) {
			goRight.setEnabled(whichState);
		}

		if (goLeft != null) {
			goLeft.setEnabled(whichState);
		}
	}

	// phone

	private boolean isAudioCallAllowed;

	private boolean isVideoCallAllowed;

	public static boolean isGuest = true;

  	VerticalSeekBar volumeControl;

	ImageView volume;
	
	int maxVolume;
	
	int currentVolume;
	
	/**
	 * Posted by updateVolume to the activity's handler, so the seek bar and the icon are changed
	 * on the thread that owns them.
	 */
	Runnable updateVolume=new Runnable()
	{
		public void run()
		{
			Log.e("VolumeControl", "in runnable going to set seekbar");
			setAboutVolumeControl();
		}
	};
	
	/**
	 * Copies maxVolume and currentVolume into the slider and picks the icon. For example, after
	 * updateVolume(15, 0) the slider gets max 15 and progress 0, and the mute icon is shown.
	 * Errors while setting the icon are swallowed, so a missing icon view leaves the slider
	 * updated anyway.
	 */
	void setAboutVolumeControl()
	{
		if(volumeControl!=null)
		{
			Log.e("VolumeControl", "in method to set seekbar");
			volumeControl.setMax(maxVolume);

                        volumeControl.setProgress(currentVolume);

			if(currentVolume==0)
			{
				try
				{
					volume.setImageResource(R.drawable.volume_mute);
				}
				catch(Throwable e)
				{

				}
			}
			else
			{
					try
					{
						volume.setImageResource(R.drawable.volume);
					}
					catch(Throwable t)
					{

					}
			}
		}
	}
	
	/**
	 * Stores the values before posting, so they are kept even when no activity or handler exists
	 * yet; they take effect the next time setAboutVolumeControl runs.
	 */
	public void updateVolume(int max,int current)
	{
		Log.e("VolumeControl", "max is "+max+" current is "+current);
		this.maxVolume=max;
		this.currentVolume=current;
		if(PlayersActivity.instance!=null)
		{
			if(PlayersActivity.instance.h!=null)
			{
				if(updateVolume!=null)
				{
					PlayersActivity.instance.h.post(updateVolume);
				}
			}
		}
	}
	
	/**
	 * When true, the next onProgressChanged is ignored and the flag is cleared. It starts false,
	 * and this class only ever clears it.
	 */
	boolean firstTimeInVolumeSliderBlock;	
	
	Runnable enableRunnable;
	
	NotificationData notificationManager;

	private SharedPreferences mPref;

	public void onDestroy()
	{
		super.onDestroy();

	}
	
	/**
	 * Returns true as soon as any network listed by getAllNetworkInfo is CONNECTED, and false for
	 * an empty list. It needs the fragment to be attached, because it reaches the system service
	 * through getActivity().
	 */
	public boolean isConnected(){
	    ConnectivityManager conMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    for (int i = 0; i<conMgr.getAllNetworkInfo().length;i++) {
	        if (conMgr.getAllNetworkInfo()[i].getState() == NetworkInfo.State.CONNECTED) {
	            return true;
	        }
	    }

	    return false;
	  }

	/**
	 * Builds the whole page: it inflates the layout, wires the channel switchers, the two web
	 * views, the play button, the call and volume controls, and the program-dependent labels. It
	 * returns the root view, or a bare empty View if inflation fails.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e("D100ChannelThree", "in oncreate");

                // Marks a fresh creation, so a paused notification posted while no service runs
                // uses the start-up text rather than the channel name.
                isStartingUpFirstTime = true;
               mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		

		// setPlayPauseButton takes its play and pause images from the shared ChannelOne fragment.
		// This page therefore fills in those drawables when they are missing; until that happens
		// it cannot show them.
		if (PlayersActivity.instance != null) {
				if (PlayersActivity.instance.channelOneFragment != null && (PlayersActivity.instance.channelOneFragment.getPauseButton() == null)) {
				try {
					PlayersActivity.instance.channelOneFragment
							.setPauseButton(ChannelFour.this.getResources().getDrawable(R.drawable.pause_press));
				} catch (Throwable t) {

				}
			}
		}

		if (PlayersActivity.instance != null) {
			if (PlayersActivity.instance.channelOneFragment == null) {
				// Creates the shared ChannelOne fragment if none exists, so the drawable setters
				// below and checkPixelTransparent have an object to work with.
				PlayersActivity.instance.channelOneFragment = new ChannelOne();
			}
			if (PlayersActivity.instance.channelOneFragment != null&&PlayersActivity.instance.channelOneFragment.getPlayButton()== null)
			{
			try {
				PlayersActivity.instance.channelOneFragment
							.setPlayButton(ChannelFour.this.getResources().getDrawable(R.drawable.play_press));
				}
			 catch (Throwable t) {

			}
			
			}
		}

		// Loaded once and kept. If the drawable is not an AnimationDrawable, the failed cast is
		// swallowed and the field stays null; setPlayPauseButton allows for that.
		if (frameAnimation == null) {
			try {

				frameAnimation = (AnimationDrawable) getResources().getDrawable(
						R.drawable.black_spining_progress_indicator);
			} catch (Throwable t) {

			}
		}
		
		try
		{
		// If inflation throws, an empty view is returned before any field below is assigned. Later
		// calls that use thisActivity or the view fields would then find them null.
		thisActivity = inflater.inflate(R.layout.player_one, container, false);
		}
		catch(Throwable t)
		{
			return new View(getActivity());
		}

		((TextView) (thisActivity.findViewById(R.id.heading))).setText(getString(R.string.channel_four));

		expandedView = (VideoEnabledWebView) thisActivity.findViewById(R.id.inPageWebView);
		back = thisActivity.findViewById(R.id.back);
		reload = thisActivity.findViewById(R.id.reload);
		rightButton = thisActivity.findViewById(R.id.rightButton);
		leftButton = thisActivity.findViewById(R.id.leftButton);
		header = thisActivity.findViewById(R.id.heading);

		// This click listener is empty. The touch listener set next returns true for every event,
		// so the button's own click handling never runs; switching happens on ACTION_UP inside
		// scrollToRight.
		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
			}
		});

		rightButton.setOnTouchListener(scrollToRight);
		leftButton.setOnTouchListener(scrollToLeft);

		header.setOnTouchListener(scrollToRight);

		forward = thisActivity.findViewById(R.id.forward);

		spinner = (ImageView) thisActivity.findViewById(R.id.spinner);

		back.setOnClickListener(goBack);
		forward.setOnClickListener(goForward);

		previewSpace = thisActivity.findViewById(R.id.preview_space);

                // When page progress passes 90 percent, the loader, the shared spinning graphic
                // and the spinner image are all cleared, which ends the loading indication started
                // in fullScreenBrowserShow.
                webChromeClient = new VideoEnabledWebChromeClient(
                                                 thisActivity.findViewById(R.id.loading_view),
                                                         (ViewGroup)previewSpace) {
							 @Override
							 public void onProgressChanged(WebView view, int progress) {
									 Log.e(" The progress is ", " "+progress);
									 if (progress > 90) {
                                                                      if (loader != null) {
                                                                                   loader.setVisibility(View.GONE);
                                                                      }     
                                                                     ((AnimationDrawable) (PlayersActivity.instance.spinningGraphic)).stop();
                                                                     spinner.setImageDrawable(null);
                                                                   }
                                                        }
                                                };

		expandedView.setWebChromeClient(webChromeClient);

		goRight = thisActivity.findViewById(R.id.goRight);
		goLeft = thisActivity.findViewById(R.id.goLeft);


// If either side menu is open, a touch only closes it. Otherwise the pager moves to the archive
// position, with the side buttons disabled for the switch. This runs for every touch event, not
// only ACTION_UP, and returns true to consume it.
goRight.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v,MotionEvent event)
			{

				if((PlayersActivity.instance!=null)&&(PlayersActivity.rightMenuShowing||PlayersActivity.leftMenuShowing))
				{
					if(PlayersActivity.instance!=null)
					{
						PlayersActivity.instance.comeBackToMain();
					}
				}
				else
				{
					if(PlayersActivity.instance!=null)
					{
					 	PlayersActivity.instance.enableDisableRightLeftButtons(false);

					}

					PlayersActivity.instance.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_ARCHIVE_POSITION);

					if(PlayersActivity.instance!=null)
					{
						PlayersActivity.instance.enableDisableRightLeftButtons(true);

					}

				}
				return true;
			}});



		// Works like goRight but on click, targeting the channel-three position. It calls
		// comeBackToMain both before and after the pager switch, so any open menu is closed around
		// the page change.
		goLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				if((PlayersActivity.rightMenuShowing||PlayersActivity.leftMenuShowing))
				{
					if(PlayersActivity.instance!=null)
					{
						PlayersActivity.instance.comeBackToMain();
					}
				}
				else
				{
					if(PlayersActivity.instance!=null)
					{
					 	PlayersActivity.instance.enableDisableRightLeftButtons(false);

					}

					PlayersActivity.instance.comeBackToMain();

					PlayersActivity.instance.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_THREE_POSITION);

					if(PlayersActivity.instance!=null)
					{
						PlayersActivity.instance.enableDisableRightLeftButtons(true);

					}

					PlayersActivity.instance.comeBackToMain();
				}

			}
		});

		// Closing the preview also pauses the expanded WebView, so a hidden page does not keep
		// running.
		View closePreview = thisActivity.findViewById(R.id.closePreview);

		if (closePreview != null) {
			closePreview.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					previewSpace.setVisibility(View.GONE);
					expandedView.onPause();
				}

			});
		}

		// The strings are cached here because updateNotification matches incoming messages against
		// them by substring.
		text_d100 = getString(R.string.text_d100);
		// The literal "%s" passed as the first argument puts a placeholder back into that slot.
		// text_playing therefore stays partly a template, and updateNotification later formats the
		// real message from the resource again.
		text_playing = String.format(getString(R.string.text_playing), "%s", getString(R.string.channel_three));
		text_paused = getString(R.string.text_paused);
		text_noNetwork = getString(R.string.text_noNetwork);
		text_buffering = getString(R.string.text_buffering);
		text_checkLocation_when_stop = getString(R.string.text_checkLocation_when_stop);

		Log.e("Channel 1", "onCreate()");
		video = thisActivity.findViewById(R.id.video);
		
		choose64k=(TextView)thisActivity.findViewById(R.id.button_64k);

		choose128k=(TextView)thisActivity.findViewById(R.id.button_128k);

		Log.e("VVPlayer", "channel 2 video button is " + video);

		// On devices that support TV, the button stops the audio service but then restores the
		// earlier isPlaying flag, so the page still counts as playing afterwards. It then points
		// VideoPlayer at the channel-4 link and starts video mode 3. On other devices it only
		// shows a toast.
		if (video != null) {
			Log.e("VVPlayer", "setting on click");
			video.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

					if (!NonTvDevices.isCurrentDeviceNonTv()) {
                                                VideoPlayer.isforArchivePlay = false;

						video.setEnabled(false);
                                                PlayersActivity.tvChannelName = D100Archive.getStringFromPlayers(R.string.channel_four);

                                                boolean wasPlaying = getIsPlaying();

                                                doneOnce = false;

						stopMediaPlayer();

						setIsPlaying(wasPlaying);

						VideoPlayer.theLink = D100Application.SERVER_TO_USE + "tv.php?channel=4&link=1";

						PlayersActivity.instance.initAndStartVlf(3);
					} else {
						PlayersActivity.showNoTVSupportToast();
					}

				}
			});
			// The button starts disabled on devices without TV support, and refillEverthing
			// repeats this check on each resume.
			video.setEnabled(!(NonTvDevices.isCurrentDeviceNonTv()));
		}

  	 // The four lamps are hidden here and set again by updateLocation when the queued handler
  	 // message runs.
  	 notificationManager = new NotificationData(
				getActivity());
		ImageView led_local_on = (ImageView) thisActivity.findViewById(R.id.local_on);
		ImageView led_local_off = (ImageView) thisActivity.findViewById(R.id.local_off);
		ImageView led_foreign_on = (ImageView) thisActivity.findViewById(R.id.foreign_on);
		ImageView led_foreign_off = (ImageView) thisActivity.findViewById(R.id.foreign_off);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		led_local_on.setVisibility(View.INVISIBLE);
		led_local_off.setVisibility(View.INVISIBLE);
		led_foreign_on.setVisibility(View.INVISIBLE);
		led_foreign_off.setVisibility(View.INVISIBLE);

		if (settings.getInt("region", 3) == 1) {
			stream_path = stream_region1;
		} else if (settings.getInt("region", 3) == 2) {
			stream_path = stream_region2;
		} else {
			stream_path = stream_region3;
		}
		// The message is queued, so updateLocation runs after this method returns, when
		// thisActivity is already assigned.
		handler.sendEmptyMessage(0); // lights the location lamps

		if (!isConnected()) {
			Toast.makeText(getActivity(), text_noNetwork, Toast.LENGTH_LONG).show();
		}

		ImageView v_play = (ImageView) thisActivity.findViewById(R.id.play);
		ImageView v_pause = (ImageView) thisActivity.findViewById(R.id.pause);
		playPauseButton = thisActivity.findViewById(R.id.playPauseButton);

		// Reads the raw isPlaying flag without the channel-3 check that getIsPlaying adds. The
		// icons therefore show pause whenever any channel is recorded as playing.
		if (settings.getBoolean("isPlaying", false)) {

			v_play.setVisibility(View.INVISIBLE);
			v_pause.setVisibility(View.VISIBLE);
			updateNotification(text_playing);
		} else {
			v_play.setVisibility(View.VISIBLE);
			v_pause.setVisibility(View.INVISIBLE);
			updateNotification(text_d100);
		}

		// Touches that land on a fully transparent pixel of the button image close any open menu
		// and are consumed. All other touches go to the view's own onTouchEvent, which lets the
		// click listener below fire.
		playPauseButton.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v,MotionEvent event)
			{
				boolean isPixelAlphaZero=checkPixelTransparent((ImageView)v, (int)event.getX(), (int)event.getY());
				
				boolean toReturn;
				
				if(isPixelAlphaZero)
				{
					Log.e("Called comeback to main from playbutton block", "ok");
					
					if(PlayersActivity.instance!=null)
					{
						PlayersActivity.instance.comeBackToMain();
					}
					
					toReturn=true;
				}
				else
				{
					toReturn=v.onTouchEvent(event);
				}
				
				return toReturn;
			}
		});
		// The button is disabled while the handler runs and enabled again at the end. The editor's
		// pending values are committed last, after startMediaPlayer has already committed its own
		// flag changes.
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				playPauseButton.setEnabled(false);
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor e = settings.edit();

				int currentChannel = settings.getInt(getString(R.string.pref_channel), 0);

				boolean getIsPlaying = getIsPlaying();
				
				Log.e("ChannelThreeGetIsPlaying", " getIsPlaying is " + getIsPlaying);

				// Playing branch: the play icon is shown and the service stopped. If the stored
				// channel index is not 3, channel 3 is stored and playback restarts with the pause
				// icon.
				if (getIsPlaying) {
					setPlayPauseButton(0);

					updateNotification(text_paused);

					stopMediaPlayer();
					Log.e("Current channel is", currentChannel + "");
					if (currentChannel != 3) {
						e.putInt(getString(R.string.pref_channel), 3);
						startMediaPlayer();
						setPlayPauseButton(1);
					}

					updateNotification(text_paused);
				} else {

					// Paused branch: channel index 3 is stored, the spinning animation (state 3)
					// is shown, and the service is started. The animation remains until something
					// later calls setPlayPauseButton with another state.
					Toast.makeText(getActivity(), text_buffering, Toast.LENGTH_LONG).show();

					e.putInt(getString(R.string.pref_channel), 3);

					setPlayPauseButton(3);

					updateNotification(text_playing);
					startMediaPlayer();
				}
				
				playPauseButton.setEnabled(true);
 				e.commit();
 
			}
		});


		Log.logToFile("ChannelThreeOnCreate", "Setting the on click of the schedule button");

		// The schedule button gets its listener only when the activity instance exists, because
		// the listener needs that activity's menu views.
		if(PlayersActivity.instance!=null)
		{
			thisActivity.findViewById(R.id.schedule).setOnClickListener(
			new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv, PlayersActivity.instance.rightMenu, false));

		}

		// Both call buttons reuse the slider trigger handlers. Audio always asks for a call
		// without video; video asks for video only when the device supports it.
		thisActivity.findViewById(R.id.audioCallNow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				onLeftHandleTriggered();
			}
		});
		thisActivity.findViewById(R.id.videoCallNow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRightHandleTriggered();
			}
		});
		ImageView settingButton = (ImageView) thisActivity.findViewById(R.id.settingsButton);
		
		if(PlayersActivity.instance!=null)
		{
			settingButton.setOnClickListener(new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv, PlayersActivity.instance.leftMenu, true));

		}

		postNow = thisActivity.findViewById(R.id.post);


		postNow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

			}
		});
		// The sliding widget reports its handle triggers to this fragment through the
		// LinphoneSliderTriggered methods below.
		mIncomingCallWidget = (LinphoneSliders) thisActivity.findViewById(R.id.sliding_widget);
		mIncomingCallWidget.setOnTriggerListener(this);


		broadcorner = (VideoEnabledWebView) thisActivity.findViewById(R.id.broadcast_message_corner);
		broadcorner.getSettings().setJavaScriptEnabled(true);
		broadcorner.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		broadcorner.getSettings().setPluginsEnabled(true);

		broadcorner.setWebViewClient(new WebViewClient() {
			// On a load error the panel clears the loading indicators and blanks itself. It then
			// arms a touch listener that removes itself on the first touch and reloads the current
			// theBroadCastLink.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                               if(loader!=null)
		               {
	                              loader.setVisibility(View.GONE);

		               }
		               if(PlayersActivity.instance!=null&&PlayersActivity.instance.spinningGraphic!=null)
		               {
                                      ((AnimationDrawable)PlayersActivity.instance.spinningGraphic).stop();
		                }

			        spinner.setImageDrawable(null);
				view.loadUrl("about:blank");
				broadcorner.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						broadcorner.setOnTouchListener(null);
						broadcorner.loadUrl(theBroadCastLink);
						return true;
					}
				});
			}

			// Only the exact theBroadCastLink is loaded inside the panel. Any other URL is handed
			// to an external browsable activity and only logged if no app can open it. Both paths
			// return true, so the WebView never navigates on its own.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.equals(theBroadCastLink)) {
					view.loadUrl(url);
				} else {
					Uri uri = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.addCategory(Intent.CATEGORY_BROWSABLE);
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						Log.e("ChannelFour", "no handler for " + url);
					}
				}
				return true;
			}

		});

		currentProgramField = (TextView) thisActivity.findViewById(R.id.current_program);
		currentProgramField.setSelected(true);

		broadCornerButton = thisActivity.findViewById(R.id.current_program_button);

		broadCornerIcon = (ImageView) thisActivity.findViewById(R.id.current_program_icon);

 			// Chooses the current channel-3 program's page URL. It falls back to the default
 			// address when there is no time slot, no program, or only a blank URL: for example, a
 			// facebookURL of "  " trims to length 0 and gets the default. It then loads the page
 			// and posts the reveal of the preview and spinner.
 			fullScreenBrowserShow = new View.OnClickListener() {

			public void onClick(View v) {

                               Log.e("The view is", " "+previewSpace);

     			       expandedViewURL = "http://m.facebook.com/example.page";

			       PlayersActivity instance=PlayersActivity.instance;

			       TimeSlot t = PlayersActivity.getCurrentProgram(3);

			       Program p = null;

			       Log.e("t is", " "+t);

			       if(t!=null)
			       {
	                            p = PlayersActivity.nameOfProgramWithId(t.pid);
			       }


			       Log.e("p is", " "+p);

			       if(p!=null)
			       {
                                       Log.e("p.facebookURL is", " "+p.facebookURL);

                                      if(p.facebookURL==null||p.facebookURL.trim().length()<=0)
                                      {
                                            expandedViewURL = "http://m.facebook.com/example.page";
                                      }
                                      else
                                      {
                                           expandedViewURL = p.facebookURL;
                                      }
			       }

			       expandedView.loadUrl(expandedViewURL);

			       // The loader is looked up again on each press and stored in the field, so the
			       // progress and error callbacks can hide it.
			       loader = thisActivity.findViewById(R.id.loading_view);

    			       previewSpace.post(new Runnable(){public void run(){

                                              previewSpace.setVisibility(View.VISIBLE);
					      if(loader!=null)
					      {
					     	  loader.setVisibility(View.VISIBLE);
					      }

					      spinner.setImageDrawable(PlayersActivity.instance.spinningGraphic);

					      ((AnimationDrawable)(PlayersActivity.instance.spinningGraphic)).start();
                                      }});

			}
		};

		broadCornerButton.setOnClickListener(fullScreenBrowserShow);

		// expanded browser

		expandedView.getSettings().setJavaScriptEnabled(true);
		expandedView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		expandedView.getSettings().setPluginsEnabled(true);
		expandedView.getSettings().setBuiltInZoomControls(true);
		expandedView.getSettings().setLoadWithOverviewMode(true);
		expandedView.getSettings().setUseWideViewPort(true);

		// Same URL choice as fullScreenBrowserShow, but into a local variable and without the
		// loader or spinner, so a reload shows no loading indication.
		if (reload != null) {
			reload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

				Log.e("The view is", " "+previewSpace);

			       String expandedViewURL = "http://m.facebook.com/example.page";

			       PlayersActivity instance=PlayersActivity.instance;

			       TimeSlot t = PlayersActivity.getCurrentProgram(3);

			       Program p = null;

			       Log.e("t is", " "+t);

			       if(t!=null)
			       {
		                    p = PlayersActivity.nameOfProgramWithId(t.pid);
			       }


			       Log.e("p is", " "+p);

			       if(p!=null)
			       {
	                                   Log.e("p.facebookURL is", " "+p.facebookURL);
                                          if(p.facebookURL==null||p.facebookURL.trim().length()<=0)
                                          {
                                                expandedViewURL = "http://m.facebook.com/example.page";
                                          }
                                           else
                                          {
                                              expandedViewURL = p.facebookURL;
                                           }
			       }

			       expandedView.loadUrl(expandedViewURL);

	    		       previewSpace.post(new Runnable(){public void run(){

                                       previewSpace.setVisibility(View.VISIBLE);

			       }});
				}

			});
		}

		String ua = "Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.63 Safari/537.31";

		// Tablets send a desktop user-agent string and other devices a mobile one, so the loaded
		// site sees a desktop or a mobile browser.
		if(PlayersActivity.isTablet())
		{
			Log.e("p.facebookURL", " setting to desktop ua ");
			expandedView.getSettings().setUserAgentString(ua);
		}
		else
		{
				 String ua1="Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
		         expandedView.getSettings().setUserAgentString(ua1);
		}



		// After an error, a tap loads the URL that failed again. The touch listener removes itself
		// after one use.
		expandedView.setWebViewClient(new WebViewClient() {
			// The page is replaced with about:blank before the retry listener is armed, so the
			// error page is not left visible.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
				view.loadUrl("about:blank");

				Log.e("p.facebookURL", " I received an error");

                               expandedView.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						expandedView.setOnTouchListener(null);
						expandedView.loadUrl(failingUrl);
						return true;
					}
				});
			}

			// Any URL starting with "http", which includes https, stays in the expanded view. Any
			// other scheme closes the preview, clears its history and cache, and goes to an
			// external handler. Both paths return true.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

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
						Log.e("ChannelFour", "no handler for " + url);
					}

				}

				return true;
			}

		});

		// expanded browser

		currentProgram = (TextView) thisActivity.findViewById(R.id.current_program);

		// Tapping the program label shares the current program's page through sharer.
		currentProgram.setOnClickListener(sharer);

		// If the label has not been laid out yet, its height is 0. With 30px text the top padding
		// is then -(0 - 30) / 2 = 15 before SDK 9, and -(0.8 * (0 - 30)) = 24 from SDK 9 on.
		double viewHeight = currentProgram.getHeight();
		double textHeight = currentProgram.getTextSize();

		// Phones that are neither tablets nor small get an adjustment on every SDK level. Tablets
		// and small screens get one only below SDK 9.
		if ((!PlayersActivity.isTablet()) && (!PlayersActivity.isSmall())) {

			if ((Build.VERSION.SDK_INT < 9)) {
				double aptMargin = -(viewHeight - textHeight) / 2.0;

				currentProgram.setPadding(5, (int) aptMargin, 5, 0);

			} else if (Build.VERSION.SDK_INT >= 9) {
				double aptMargin = -(0.8 * (viewHeight - textHeight));

				currentProgram.setPadding(5, (int) aptMargin, 5, 0);
			}
		} else if ((Build.VERSION.SDK_INT < 9)) {
			double aptMargin = -(viewHeight - textHeight) / 2.0;

			currentProgram.setPadding(5, (int) aptMargin, 5, 0);

		}
		
		PlayersActivity.applyFontsToAll(thisActivity);

		// While the program list or the channel schedule is missing or empty, the loading spiral
		// is shown. Otherwise the program in the current channel-3 time slot is pushed to the
		// activity.
		if ((PlayersActivity.programsList == null) || (PlayersActivity.programsList.size() < 1)
				|| (PlayersActivity.channelSchedule == null) || (PlayersActivity.channelSchedule.size() < 1)) {
			showLoadingView();
		}

		else if ((PlayersActivity.programsList != null) || (PlayersActivity.programsList.size() > 0)
				|| (PlayersActivity.channelSchedule != null) || (PlayersActivity.channelSchedule.size() > 0)) {

			TimeSlot t = PlayersActivity.getCurrentProgram(3);

		 	Program p = null;

			if (t != null)
			{
				p = PlayersActivity.nameOfProgramWithId(t.pid);
			}

			if (p != null)
			{
                                if(PlayersActivity.instance!=null)
                                {
                                        PlayersActivity.instance.setCurrentProgram(p,3);
                                }

			}

		}

			// A tap on empty parts of the page returns the activity to its main view, which closes
			// any open side menu.
			thisActivity.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					PlayersActivity.instance.comeBackToMain();
				}
			});



		WebSettings bcSettings = broadcorner.getSettings();
		bcSettings.setDefaultTextEncodingName("utf-8");

		WebSettings evSettings = expandedView.getSettings();
		evSettings.setDefaultTextEncodingName("utf-8");

 		Log.e("D100ChannelThree", "returning thisActivity");


                layoutOne = thisActivity.findViewById(R.id.layout_one);
                layoutTwo = thisActivity.findViewById(R.id.layout_two);
                volumeBar = thisActivity.findViewById(R.id.volumeBand);


                callBar = thisActivity.findViewById(R.id.call_band);
                // The volume band toggles the slider panel. The call band opens the audio or video
                // call dialog; refillEverthing attaches it again and turns it on or off on each
                // resume.
                volumeBar.setOnClickListener(layoutOneShowHide);
                callBar.setOnClickListener(layoutTwoShowHide);

                layoutOne.setVisibility(View.GONE);
                layoutTwo.setVisibility(View.GONE);

                
         		volume = (ImageView)thisActivity.findViewById(R.id.audioCallNow2);
			volume.setOnClickListener(layoutOneShowHide);
			thisActivity.findViewById(R.id.videoCallNow2).setOnClickListener(layoutTwoShowHide);
                volumeControl = (VerticalSeekBar)thisActivity.findViewById(R.id.volumeSlider);
                Log.e("VolumeControlSetter", "setting listener");
                // Listeners are attached before any updateVolume post can reach the slider.
                volumeControl.setOnSeekBarChangeListener(volumeChangedListerner);
                
                layout_type = thisActivity.findViewById(R.id.layout_type);

                layout_type.setVisibility(View.GONE);

                return thisActivity;

        }
	
	/**
	 * Only changes with fromUser set reach setVolume. The programmatic setProgress in
	 * setAboutVolumeControl reports fromUser as false, so it does not echo back to the player.
	 */
	SeekBar.OnSeekBarChangeListener volumeChangedListerner=new 	SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			if(firstTimeInVolumeSliderBlock)
			{
				firstTimeInVolumeSliderBlock=false;
				return;
			}
			if (fromUser)
			{
				Log.e("VolumeControlSetter", "setting the volume via the slider, progress is "+progress);

				if(PlayersActivity.instance!=null)
				{
					PlayersActivity.instance.setVolume(progress);
				}
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};


        /**
         * Hides the volume panel, records that it is no longer visible in
         * VolumeValueUpdater.isVisible, and opens the call choice dialog.
         */
        View.OnClickListener layoutTwoShowHide=new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			layoutOne.setVisibility(View.GONE);
                        VolumeValueUpdater.isVisible=false;
			confirmStartPhoneInAudioVideoDirect();
		}
	};

        /**
         * Toggles the volume panel, always hides the call panel, and mirrors the new visibility
         * into VolumeValueUpdater.isVisible so other code knows whether the slider is on screen.
         */
        View.OnClickListener layoutOneShowHide=new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
                        layoutTwo.setVisibility(View.GONE);

                        int visible = layoutOne.getVisibility();

                        if(visible == View.VISIBLE)
                        {
	      			layoutOne.setVisibility(View.GONE);
			        VolumeValueUpdater.isVisible=false;
                        }
                        else
                        {
	      			layoutOne.setVisibility(View.VISIBLE);
			        VolumeValueUpdater.isVisible=true;
                        }
		}
	};


	private AnimationDrawable frameAnimation;

	private AnimationDrawable frameAnimationTwo;

        View layout_type;

	// true when the touched pixel of the scaled play button image is fully transparent
	private boolean checkPixelTransparent(ImageView iv,int x,int y)
	{
		boolean toReturn;
		
		// The starting colour is opaque black. Any failure, such as no shared fragment or a touch
		// outside the bitmap that makes getPixel throw, therefore counts as opaque and the touch
		// goes to the button.
		int pixelColor=Color.BLACK;
		
		try
		{
			if(PlayersActivity.instance!=null&&PlayersActivity.instance.channelOneFragment!=null)
			{
				// The scaled bitmap is cached on the shared ChannelOne fragment, sized to this
				// view on the first call. Later calls reuse it whatever size this view has.
				if(PlayersActivity.instance.channelOneFragment.scaledBitmap==null)
				{
					BitmapDrawable bd=(BitmapDrawable)getResources().getDrawable(R.drawable.play_pressed);
					PlayersActivity.instance.channelOneFragment.scaledBitmap=Bitmap.createScaledBitmap(bd.getBitmap(), iv.getWidth(), iv.getHeight(), true);
				}

				pixelColor=PlayersActivity.instance.channelOneFragment.scaledBitmap.getPixel(x,y);
			}
		}
		catch(Throwable t)
		{

		}
		
		try
		{
			Log.e("x is "+x+" y is "+y, "Color.alpha(bitmap.getPixel(x, y) is "+Color.alpha(pixelColor));
			
			if (Color.alpha(pixelColor) == 0)
			{
				toReturn= true;
			}

			else
			{
				toReturn= false;
			}
		}
		catch(Exception e)
		{
			toReturn= false;
		}
		return toReturn;
		
	}
	
//########################################################
// Notification Part

	private String text_d100;
	private String text_playing;
	private String text_paused;
	private String text_noNetwork;
	private String text_buffering;
	private String text_checkLocation_when_stop;

	private void updateNotification(String msg) {

	}
//########################################################

	public void updateLocation() {
		// Sets the local and foreign lamps from the "isLocal" preference (default true) and picks
		// the stream for the "region" preference. If the pick differs from the current one,
		// playback is stopped; for example, changing region from 1 to 2 selects stream_region2 and
		// stops the service.
		String stream_path_new = this.stream_path;

		ImageView led_local_on = (ImageView) thisActivity.findViewById(R.id.local_on);
		ImageView led_local_off = (ImageView) thisActivity.findViewById(R.id.local_off);
		ImageView led_foreign_on = (ImageView) thisActivity.findViewById(R.id.foreign_on);
		ImageView led_foreign_off = (ImageView) thisActivity.findViewById(R.id.foreign_off);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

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

		// Reference comparison is enough here because both values are always one of the three
		// final stream fields.
		if (stream_path_new != stream_path) {
			Log.e("Player", "Update Location");
			this.stream_path = stream_path_new;

			stopMediaPlayer();
		}

	}

	/**
	 * Every message, whatever its what value, runs updateLocation on the thread that created the
	 * fragment.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			updateLocation();
		}
	};

	View playPauseButton;
	
	View video;

	View postNow;

	/**
	 * State 1 shows the pause image and stops the animation. State 3 shows and starts the spinning
	 * animation. Any other value, 0 in this class, shows the play image. Errors while reaching the
	 * shared ChannelOne drawables are swallowed, which leaves the previous image.
	 */
	public void setPlayPauseButton(final int state) {
		Log.e("I'm in channel one setPlayPauseButton", "state is" + state);
		if (playPauseButton != null) {

			if (state == 1) {

				((ImageView) playPauseButton).setBackgroundDrawable(null);

				if (frameAnimation != null) {
					frameAnimation.stop();
				}

				Log.e("I'm in state == 1", "state is" + state);

				try {

					((ImageView)playPauseButton).setImageDrawable(PlayersActivity.instance.channelOneFragment.getPauseButton());

					 unselectButtons();

				} catch (Throwable t) {

				}

			} else if (state == 3) {

				try {

					((ImageView) playPauseButton).setImageDrawable(frameAnimation);

					if (frameAnimation != null) {
						frameAnimation.start();
					}

				}

				catch (Throwable t) {

					Log.e("SetPP", "Throwable thrown while creating animation drawable", t);

				}
			}

			else {

				((ImageView) playPauseButton).setBackgroundDrawable(null);

				if (frameAnimation != null) {

					frameAnimation.stop();

				}

				try {
					((ImageView)playPauseButton).setImageDrawable(PlayersActivity.instance.channelOneFragment.getPlayButton());

				} catch (Throwable t) {

				}
			}
		}

	}

	/**
	 * Clears the selected state on this page's button and on the shared ChannelOne button, so
	 * neither stays highlighted.
	 */
	public void unselectButtons()
	{
		playPauseButton.setSelected(false);
		if(PlayersActivity.instance!=null&&PlayersActivity.instance.channelOneFragment!=null)
		{
			PlayersActivity.instance.channelOneFragment.playPauseButton.setSelected(false);
		}
	}

	public void menuDidAppear(RibbonMenuView rbv) {

	}

	boolean isStatusActive;

//########################################################
// MediaPlayer Part
	void startMediaPlayer() {

		// Starts the service only when this page is not recorded as playing or no service instance
		// exists. For example, with isPlaying true, channel 3 and a live instance, it does
		// nothing. A live instance is stopped before the new start, and the flag is set before
		// startService so the stored state already says playing.
		doneOnce = false;

		Log.e("Channel2", "start service");

		if (!getIsPlaying() || (D100Service.instance == null)) {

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
	 * Normally calls stopSelf on the live instance and leaves the stored flag alone. If that
	 * throws, for example because no instance exists, it stops the service through an intent and
	 * clears the flag. Callers that want the flag kept restore it themselves.
	 */
	void stopMediaPlayer() {
		doneOnce = false;

		Log.e("D100 Activity", "stop service");
		try {
			D100Service.instance.stopSelf();
		} catch (Throwable t) {
			Intent intent = new Intent(getActivity(), D100Service.class);

			getActivity().stopService(intent);

			setIsPlaying(false);

		}
	}

	/**
	 * Setting true also stores channel index 3, so the flag and the channel always match for this
	 * page. Setting false clears only the flag and leaves the channel index unchanged.
	 */
	void setIsPlaying(boolean b) {
		Log.e("setIsPlaying() is being set", "" + b);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isPlaying", b);
		if (b) {
			editor.putInt(getString(R.string.pref_channel), 3);
		}
		editor.commit();
	}

	/**
	 * Both conditions must hold: for example, isPlaying true with channel index 1 returns false
	 * here, so another channel's playback does not count as this page's.
	 */
	boolean getIsPlaying() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Log.e("ChannelThreeGetIsPlaying", " settings.getBoolean(isPlaying, false) is "
				+ settings.getBoolean("isPlaying", false) + " (settings.getInt(pref_channel, -1) is "
				+ settings.getInt(D100Archive.getStringFromPlayers(R.string.pref_channel), -1));
		return settings.getBoolean("isPlaying", false)
				&& (settings.getInt(D100Archive.getStringFromPlayers(R.string.pref_channel), -1) == 3);
	}

//########################################################

	public void onPause() {
		Log.e("Channel Three", "onPause");
		super.onPause();

	}


	boolean doneOnce=false;

	/**
	 * Relies on the flags set by recheckEverything, so onResume calls that first. When neither
	 * call type is allowed, the call band and the second call button are disabled; otherwise both
	 * are enabled and their listener is attached again.
	 */
	void refillEverthing()
	{

			if(!isAudioCallAllowed&&!isVideoCallAllowed)
			{
				thisActivity.findViewById(R.id.videoCallNow2).setEnabled(false);
                                callBar.setEnabled(false);
			}
			else
			{
				thisActivity.findViewById(R.id.videoCallNow2).setEnabled(true);
				callBar.setEnabled(true);

				thisActivity.findViewById(R.id.videoCallNow2).setOnClickListener(layoutTwoShowHide);

                                callBar.setOnClickListener(layoutTwoShowHide);
			}

			video.setEnabled(!NonTvDevices.isCurrentDeviceNonTv());

	}

	void recheckEverything()
	{
		Log.e("Rechecking everything", "ok");
		// Audio calls default to allowed. Video calls also require device support, so the stored
		// preference alone cannot allow video.
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		isAudioCallAllowed = mPref.getBoolean(getString(R.string.pref_allow_audio_call), true);

		isVideoCallAllowed = (VideoSupportingDevices.isCurrentDeviceSupportingVideo())&&mPref.getBoolean(getString(R.string.pref_allow_video_call_setting), true);

		Log.e("isAudioCallAllowed is "+isAudioCallAllowed, "isVideoCallAllowed is "+isVideoCallAllowed);
	}


	/**
	 * The whole resume sequence is wrapped so any failure is logged instead of thrown. The order
	 * matters: permissions, then call controls, then the broadcast link, then playback state, then
	 * the side buttons.
	 */
	@Override
	public void onResume() {
		
		try
		{
		
		super.onResume();

		Log.e("D100ChannelFour", "in onresume");


		doneOnce = false;

		recheckEverything();

		refillEverthing();

		Log.e("D100ChannelThree", "onResume");
		Log.e("D100ChannelThree", "ChannelThreeGetIsPlaying() is" + getIsPlaying());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int currentChannel = settings.getInt(getString(R.string.pref_channel), 0);

		Log.e("D100ChannelThree", "currentChannelBeingDisplayed is " + currentChannel);

		// Tablets get "large", extra-high-density screens "medium" and everything else "small".
		// The panel is reloaded with channel 4 and that font on every resume.
		String fontSize = "small";

		if (PlayersActivity.isTablet()) {
			fontSize = "large";
		} else if (PlayersActivity.isXHdpi()) {
			fontSize = "medium";
		}

		theBroadCastLink = D100Application.SERVER_TO_USE + "broadcast.php?channel="+4+"&font=" + fontSize;

		Log.e("D100ChannelThree", " loading for channel three broadcorner " + theBroadCastLink);

		broadcorner.loadUrl(theBroadCastLink);

		// If this page is recorded as playing, startMediaPlayer is called; it does nothing when
		// the service is alive. Otherwise the play icon is shown, and a paused notification is
		// posted only when no service instance exists.
		if (getIsPlaying()) {

			startMediaPlayer();
			setPlayPauseButton(1);

		} else {

			setPlayPauseButton(0);
			if(D100Service.instance==null)
			{
				updateNotification(text_paused, true);
			}

		}
		Log.e("D100ChannelTwo", " onresume complete ");



		if (PlayersActivity.instance != null) {

			PlayersActivity.instance.enableDisableRightLeftButtons(true);
		}
	}
		catch(Throwable t)
		{
			Log.e("D100ChannelTwo", "throwable occured while resuming", t);
		}

	}

	/**
	 * Shows a one-button dialog that cannot be closed with BACK; only the OK button dismisses it.
	 */
	public void messageOK(String str) {
		AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setMessage(str);
		ad.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		ad.show();
	}

//########################################################
// Webview Part

	View.OnClickListener goBack = new View.OnClickListener() {

		// Back and forward move through the expanded browser's own history; they do nothing when
		// there is no entry in that direction.
		public void onClick(View v) {

			expandedView.goBack();

		}
	};

	View.OnClickListener goForward = new View.OnClickListener() {

		public void onClick(View v) {

			expandedView.goForward();

		}
	};

	private WebViewClient client;

	View broadCornerButton;

	VideoEnabledWebView expandedView;

	public VideoEnabledWebView broadcorner;

	private static final int CLICK_ON_WEBVIEW = 1;
	private static final int CLICK_ON_URL = 2;

	View.OnClickListener fullScreenBrowserShow;

	ImageView broadCornerIcon;

	String expandedViewURL;

//########################################################
// Share Part
	private TextView currentProgram;

	public TextView currentProgramField;

	/**
	 * Does nothing when there is no current channel-3 slot or no program for it. Otherwise it
	 * shares the program's URL, or the default address, as plain text through a chooser. Unlike
	 * the browser buttons it does not trim, so a URL made of spaces is shared as it stands.
	 */
	View.OnClickListener sharer = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			PlayersActivity instance=PlayersActivity.instance;

			TimeSlot t = PlayersActivity.getCurrentProgram(3);

			if(t==null)
			{
				return;
			}


			Program p = PlayersActivity.nameOfProgramWithId(t.pid);

			if(p==null)
			{
				return;
			}

			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			String currentURL="http://m.facebook.com/example.page";

			if(p.facebookURL==null||p.facebookURL.length()<1)
			{
				currentURL="http://m.facebook.com/example.page";
			}
			else
			{
				currentURL=p.facebookURL;
			}
			share.putExtra(android.content.Intent.EXTRA_TEXT, currentURL	);

			startActivity(Intent.createChooser(share, getString(R.string.share)));
		}
	};

        public TextView choose64k;

        public TextView choose128k;

	/**
	 * Returns the root view's handler. That is null before onCreateView, and also while the view
	 * is not attached to a window.
	 */
	public Handler getHandler() {

		if (thisActivity != null) {
			return thisActivity.getHandler();
		}

		return null;
	}

	/**
	 * The visibility change is posted to the view itself, so it runs on the thread that owns the
	 * view, whichever thread called this.
	 */
	public void setOtherViewsToVisisble() {

		PlayersActivity.instance.otherViews.post(new Runnable() {
			public void run() {
				PlayersActivity.instance.otherViews.setVisibility(View.VISIBLE);
			}
		});

	}

	class BroadcastUpdater extends Thread {
		boolean stopExecuting = false;

		public void run() {

		}
	}

	// ###########################################################

	@Override
	public void returnServiceResponse() {

	}

	/**
	 * Clears the program label and shows the spiral. The animation is created and started only
	 * when none is held; hideLoadingView drops it, so the next show starts a new one.
	 */
	public void showLoadingView() {

		thisActivity.findViewById(R.id.loadingSpiral).setVisibility(View.VISIBLE);

		currentProgram.setText("");

		currentProgram.setSelected(true);

		if (frameAnimationTwo == null) {
			try {

				Drawable temp = getResources().getDrawable(R.drawable.transparent_black_spining_progress_indicator);

				((ImageView) thisActivity.findViewById(R.id.loadingSpiral)).setImageDrawable(temp);

				frameAnimationTwo = (AnimationDrawable) temp;
				frameAnimationTwo.start();

			} catch (Throwable t) {

			}
		}
	}

	public void hideLoadingView() {

		if (frameAnimationTwo != null) {
			frameAnimationTwo.stop();
		}

		if (thisActivity != null)
		thisActivity.findViewById(R.id.loadingSpiral).setVisibility(View.GONE);

		frameAnimationTwo = null;
	}

	/**
	 * Only ACTION_UP switches pages, to the archive position, with comeBackToMain before and after
	 * and the side buttons disabled for the switch. Every event returns true, so click listeners
	 * on the same view are never reached.
	 */
	View.OnTouchListener scrollToRight = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			Log.e("ChannelThreeGoRightButtonOnClick", "PlayersActivity.instance.mChannelChangerViewPager size is "
					+ PlayersActivity.instance.mChannelChangerViewPager.getChildCount());

			boolean justAcceptEvent = true;

			if (event.getAction() == MotionEvent.ACTION_UP && PlayersActivity.instance != null) {

				if (PlayersActivity.instance != null) {
					if (PlayersActivity.instance != null) {
						PlayersActivity.instance.enableDisableRightLeftButtons(false);
					}

				}

				PlayersActivity.instance.comeBackToMain();

				PlayersActivity.instance.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_ARCHIVE_POSITION);

				if (PlayersActivity.instance != null) {
					PlayersActivity.instance.enableDisableRightLeftButtons(true);
				}

				PlayersActivity.instance.comeBackToMain();

			}

			return justAcceptEvent;
		}
	};

	/**
	 * Mirrors scrollToRight but targets the channel-three position.
	 */
	View.OnTouchListener scrollToLeft = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			boolean justAcceptEvent = true;

			if (event.getAction() == MotionEvent.ACTION_UP && PlayersActivity.instance != null) {

				if (PlayersActivity.instance != null) {
					if (PlayersActivity.instance != null) {
						PlayersActivity.instance.enableDisableRightLeftButtons(false);
					}

				}
				PlayersActivity.instance.comeBackToMain();

				PlayersActivity.instance.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_THREE_POSITION);

				if (PlayersActivity.instance != null) {
					PlayersActivity.instance.enableDisableRightLeftButtons(true);
				}

				PlayersActivity.instance.comeBackToMain();

			}

			return justAcceptEvent;
		}
	};

	// ###################################################
	
	public void speedToggler()
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		mPref.getString(getString(R.string.pref_wanted_bandwidth), "128").equals("64");
	}
	
	/**
	 * Confirming the dialog stops playback but restores the previous isPlaying flag, so this page
	 * still counts as playing afterwards. It stores the video choice, then runs CallDecisionTaker.
	 * From API 11 on it uses the thread-pool executor, because plain execute() runs tasks one
	 * after another there.
	 */
	public void confirmStartPhoneIn(final boolean confirmVideoCallAllowed) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		// set title
		alertDialogBuilder.setTitle(getString(R.string.phone_in));
		// set dialog message
		alertDialogBuilder.setMessage(getString(R.string.phone_in_warning)).setCancelable(false)
				.setPositiveButton(getString(R.string.phone_in), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
						boolean tempIsPlaying = getIsPlaying();
						stopMediaPlayer();
						setIsPlaying(tempIsPlaying);

						SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
						e.putBoolean(D100Archive.getStringFromPlayers(R.string.pref_allow_video_call), confirmVideoCallAllowed);
						e.commit();
						
						Log.e("I'm in call now onclick", " ok");
						
						CallDecisionTaker ct=new CallDecisionTaker(getActivity(), 4, confirmVideoCallAllowed);
						
						if (Build.VERSION.SDK_INT >= 11) {
							ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							ct.execute();
						}
					}
				}).setNegativeButton(getString(R.string.phone_in_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

	}

	/**
	 * The left handle always asks for an audio-only call.
	 */
	public void onLeftHandleTriggered() {
		confirmStartPhoneIn(false);
	}

	public void onAudioCallStarted() {
		confirmStartPhoneIn(false);
	}

	/**
	 * The right handle asks for video only when the device supports it, and otherwise falls back
	 * to audio.
	 */
	public void onRightHandleTriggered() {
		confirmStartPhoneIn(VideoSupportingDevices.isCurrentDeviceSupportingVideo());
	}
	
	private String CHANNEL_NAME_ONE;
	private String CHANNEL_NAME_TWO;

	String CHANNEL_NAME_THREE;

        String CHANNEL_NAME_FOUR;

        String CHANNEL_NAME_ARCHIVE;


	/**
	 * Cancels the three notification ids this class clears before posting a new one under
	 * NotificationData.NOTFICATION_ID.
	 */
	void cancelAllUnrequiredNotifications(NotificationManager notificationManager) {
		notificationManager.cancel(0);
		notificationManager.cancel(NotificationData.NOTFICATION_ID);
		notificationManager.cancel(17622);
	}
	
	/**
	 * Caches the five names on first use and maps the stored channel index 0 to 4 onto them. For
	 * example, index 3 gives the channel-four name; any index outside 0 to 4 returns null.
	 */
	public String getChannelName() {
		String CHANNEL_NAME = null;

		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		int currentChannelBeingPlayed = mPref.getInt(getString(R.string.pref_channel), 0);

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

		if(CHANNEL_NAME_ARCHIVE==null)
		{
			  CHANNEL_NAME_ARCHIVE=getString(R.string.archive_simple);
		}

		switch (currentChannelBeingPlayed) {
		case 0: {
			CHANNEL_NAME = CHANNEL_NAME_ONE;
			break;
		}
		case 1: {
			CHANNEL_NAME = CHANNEL_NAME_TWO;
			break;
		}
		case 2: {
			CHANNEL_NAME = CHANNEL_NAME_THREE;
			break;
		}
		case 3: {
			CHANNEL_NAME = CHANNEL_NAME_FOUR;
			break;
		}

		case 4: {
			CHANNEL_NAME = CHANNEL_NAME_ARCHIVE;
			break;
		}

		}

		return CHANNEL_NAME;
	}

	/**
	 * Messages that contain the playing or paused text get a custom notification: the title is the
	 * program name and there is a play or pause action. Other messages go through
	 * NotificationData. Either kind is posted only when its text differs, ignoring case, from the
	 * last one. If anything throws, the catch block rebuilds a simple notification and posts it
	 * without that check.
	 */
	@SuppressLint("NewApi")
	void updateNotification(String msg, boolean toNotify) {

		Log.e("D100 Service", "update notif: " + msg);

		NotificationManager notificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		 try {
		if (msg.contains(text_playing) || (msg.contains(text_paused))) {

                         Log.e("I'm in the msg contain textplaying block", "ok");

                         String tempString = null;

			TimeSlot t = PlayersActivity.getCurrentProgram(3);

			Program p = null;

			Log.e("the timeslot is", " "+t);

			if(t!=null)
			{
				p = PlayersActivity.nameOfProgramWithId(t.pid);
			}

			Log.e("the program is", " "+p);
			
			if (p != null) {

				tempString = p.name;
			}

			
			// "D100" is the title used when there is no current slot or no program for channel
			// index 3.
			if (tempString == null) {
				tempString = "D100";
			}
			
			boolean isForPlay = false;

			// Buffering is checked first. A message containing both the buffering and the playing
			// text is therefore shown as buffering, with the pause action.
			if (msg.toLowerCase().contains(text_buffering.toLowerCase())) {

				msg = text_buffering;

				isForPlay = true;

			} else if (msg.toLowerCase().contains(text_playing.toLowerCase())) {

				msg = String.format(getString(R.string.text_playing), tempString, getChannelName());

				Log.e("the final msg is", " "+msg);

				isForPlay = true;

			} else if(msg.toLowerCase().contains(text_paused.toLowerCase()))
			{
                                  // On a first start-up with no service instance, a paused message
                                  // becomes the channel name once the activity has finished its
                                  // own start-up, and the start-up text before that. The
                                  // empty-name case falls back to the default text.
                                  if((isStartingUpFirstTime)&&(D100Service.instance==null))
				  {
					if(PlayersActivity.instance!=null&&!PlayersActivity.instance.isStartingUpFirstTime)
					{
						if(tempString!=null&&tempString.length()>=1)
						{
							msg =  getChannelName();
						}
						else
						{
						   msg = getString(R.string.text_d100);
						}
					}
					else
					{
						msg= getString(R.string.text_d100_start_up_text);
					}
				  }
			}

			if ((ChannelOne.lastNotification == null) || (ChannelOne.lastNotification.length() <= 0)
					|| !(ChannelOne.lastNotification.equalsIgnoreCase(msg))) {

				cancelAllUnrequiredNotifications(notificationManager);

				Intent intent = new Intent(getActivity(), NotificationsButtonPressReceiver.class);

				Intent intentPlayer = new Intent(getActivity(), Launcher.class);

				PendingIntent pIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);

				PendingIntent pIntentPlayer = PendingIntent.getActivity(getActivity(), 0, intentPlayer, 0);

				// While playing, the notification offers pause; otherwise it offers play. The
				// action broadcasts to NotificationsButtonPressReceiver, and tapping the body
				// opens the launcher activity.
				int pictureCode = isForPlay ? R.drawable.notif_pause : R.drawable.notif_play;

				String corrStrPlay = isForPlay ? getString(R.string.pause_text) : getString(R.string.play_text);

				Notification noti = new Notification.Builder(getActivity()).setContentTitle("" + tempString)
						.setContentText(msg).setSmallIcon(R.drawable.icon).setContentIntent(pIntentPlayer)
						.addAction(pictureCode, corrStrPlay, pIntent).build();

				// Marks the notification as ongoing, so the user cannot swipe it away.
				noti.flags |= Notification.FLAG_ONGOING_EVENT;

				// With a live service the notification is posted through startForeground, which
				// also keeps that service in the foreground; without one it is a plain notify.
				if (D100Service.instance != null) {
					Log.e("ChannelOneNotificationManager", "I'm using startForeground");

					D100Service.instance.startForeground(NotificationData.NOTFICATION_ID, noti);

				} else {
					Log.e("ChannelOneNotificationManager", "I'm using notify");

					notificationManager.notify(NotificationData.NOTFICATION_ID, noti);
				}

				ChannelOne.lastNotification = msg;

			}
		} else {

			// Other messages only have buffering text reduced to the plain buffering string before
			// NotificationData builds the notification.
			if (msg.toLowerCase().contains(text_buffering.toLowerCase())) {

				msg = text_buffering;
			}

			NotificationData notificationData = new NotificationData(getActivity());

			Notification n = notificationData.SetNotification(R.drawable.icon, msg, "D100", msg,
					PlayersActivity.class, toNotify);

			if ((ChannelOne.lastNotification == null) || (ChannelOne.lastNotification.length() <= 0)
					|| !(ChannelOne.lastNotification.equalsIgnoreCase(msg))) {

				cancelAllUnrequiredNotifications(notificationManager);

				if (D100Service.instance != null) {
					Log.e("ChannelOneNotificationManager", "I'm using notify");
					D100Service.instance.startForeground(NotificationData.NOTFICATION_ID, n);
				} else {
					Log.e("ChannelOneNotificationManager", "I'm using notify");
					notificationManager.notify(NotificationData.NOTFICATION_ID, n);
				}

				ChannelOne.lastNotification = msg;
			}
		}
	
	}
	catch(Throwable t)
	{

                // Fallback after any failure above. It recomputes the title and message the same
                // way but always cancels and posts again, with no duplicate check, and records the
                // text as the last notification.
                String tempString = null;

		if (msg.toLowerCase().contains(text_paused.toLowerCase())&&(isStartingUpFirstTime)&&(D100Service.instance==null)) {

			msg = getString(R.string.text_d100);
		}

		TimeSlot ts = PlayersActivity.getCurrentProgram(3);

		if (ts != null&&(PlayersActivity.instance!=null)) {
			Program p = PlayersActivity.nameOfProgramWithId(ts.pid);

			if (p != null) {
				tempString = p.name;
			}

		}

		if (tempString == null) {
			tempString = "D100";
		}

		if (msg.toLowerCase().contains(text_buffering.toLowerCase())) {
			msg = text_buffering;
		} else if (msg.toLowerCase().contains(text_playing.toLowerCase())) {
			msg = String.format(getString(R.string.text_playing), tempString, getChannelName());
		}

		Log.e("msg is now", " "+msg);

		NotificationData notificationManagerLocal = new NotificationData(getActivity());

		Notification n = notificationManagerLocal.SetNotification(R.drawable.icon, msg, "D100", msg,
				PlayersActivity.class, toNotify);

		ChannelOne.lastNotification = msg;

		cancelAllUnrequiredNotifications(notificationManager);

		if (D100Service.instance != null) {
				D100Service.instance.startForeground(NotificationData.NOTFICATION_ID, n);
				Log.e("ChannelOneNotificationManager", "I'm using startForeground");
		} else {
				Log.e("ChannelOneNotificationManager", "I'm using notify");
				notificationManager.notify(NotificationData.NOTFICATION_ID, n);
		}
	}
	}

	public void confirmStartPhoneInAudioVideoDirect() {


		// The permission flags are refreshed first, because the buttons are enabled from them
		// after the dialog is shown.
		recheckEverything();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		// set title
		alertDialogBuilder.setTitle(D100Archive.getStringFromPlayers(R.string.phone_in));
		// set dialog message
		alertDialogBuilder.setMessage(D100Archive.getStringFromPlayers(R.string.phone_in_warning)).setCancelable(false)
				.setPositiveButton(D100Archive.getStringFromPlayers(R.string.audio_call), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();

						boolean tempIsPlaying = getIsPlaying();
						stopMediaPlayer();
						setIsPlaying(tempIsPlaying);

						SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
						e.putBoolean(D100Archive.getStringFromPlayers(R.string.pref_allow_video_call), false);
						e.commit();
						
						Log.e("I'm in call now onclick", " ok");
						
						CallDecisionTaker ct=new CallDecisionTaker(getActivity(), 1, false);
						
						if (Build.VERSION.SDK_INT >= 11) {
							ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							ct.execute();
						}
					}
				}).setNeutralButton(D100Archive.getStringFromPlayers(R.string.video_call), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						boolean tempIsPlaying = getIsPlaying();
						stopMediaPlayer();
						setIsPlaying(tempIsPlaying);

						SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
						e.putBoolean(D100Archive.getStringFromPlayers(R.string.pref_allow_video_call), true);
						e.commit();
						
						Log.e("I'm in call now onclick", " ok");
						
						CallDecisionTaker ct=new CallDecisionTaker(getActivity(), 1, true);
						
						if (Build.VERSION.SDK_INT >= 11) {
							ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							ct.execute();
						}
					}
				}).setNegativeButton(D100Archive.getStringFromPlayers(R.string.phone_in_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
		
		// AlertDialog only creates its buttons in show(), so they can be disabled only after that
		// call. A disallowed call type stays visible but cannot be tapped.
		if(!isAudioCallAllowed)
		{
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}

		if(!isVideoCallAllowed)
		{
			alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
		}

	}

	/**
	 * Holds one bitmap and recycles it on its own thread, only on SDK 9 and below. Any error is
	 * logged with its full stack trace instead of being thrown.
	 */
	class BitmapRecycler extends Thread
	{
		Bitmap bitmap;
		
		BitmapRecycler(Bitmap bitmap)
		{
			this.bitmap=bitmap;
		}
		public void run()
		{
			try
			{
				if(bitmap!=null)
				{
					if (Build.VERSION.SDK_INT <= 9) {
						bitmap.recycle();
					}
				}
		
		}catch(Throwable t)
		{
			StackTraceElement[] stes=t.getStackTrace();
			String message=" ";
			for(StackTraceElement s:stes)
			{
				message+=s+"\n";
			}
			Log.e("recycle bitmap exception", message);
			return;
		}

	}
	}
}
