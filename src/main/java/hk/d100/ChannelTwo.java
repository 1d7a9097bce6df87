/*
 * Drives the second radio channel's player screen inside a view pager. onCreateView inflates the
 * shared player layout and wires play/pause, channel switching, calls, sharing, volume and two web
 * views. onResume reloads call permissions, the broadcast panel and the playback state. Playback
 * itself runs in D100Service: this fragment starts and stops it and records the state in default
 * SharedPreferences as "isPlaying" plus the channel preference, where the value 1 marks this
 * channel. Button drawables and a cached hit-test bitmap are shared through
 * PlayersActivity.instance and its channel one fragment, and notifications are deduplicated
 * against a text that ChannelOne also uses.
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
 * Suppresses the lint warning for the inner Handler subclass, which holds an implicit reference to
 * this fragment.
 */
@SuppressLint("HandlerLeak")
public class ChannelTwo extends Fragment implements Callback,LinphoneSliders.LinphoneSliderTriggered {
	// Some constants
	public static final String PREFS_NAME = "d100";
	public static boolean isGuest = true;

	/**
	 * Three stream addresses chosen by the "region" preference: 1 gives the first, 2 the second,
	 * and any other value, including the default 3, the third.
	 */
	private final String stream_region1 = "http://stream.example:8000/Channel2-64AAC";
	private final String stream_region2 = "http://stream.example:8000/Channel2-128AAC";
	private final String stream_region3 = "http://203.0.113.10:8000/Channel2";
	/**
	 * Starts on the first address and is reassigned only from the three fields above, so
	 * updateLocation can detect a change by comparing references.
	 */
	private String stream_path = stream_region1;
	WifiManager.WifiLock wifiLock;

	private ImageView spinner;
	AnimationDrawable frameAnimation;
	private AnimationDrawable frameAnimationTwo;

	private String text_d100 = "";
	private String text_playing = "";
	private String text_paused = "";
	private String text_noNetwork = "";
	private String text_buffering = "";
	private String text_checkLocation_when_stop = "";

	public  VideoEnabledWebView broadcorner;
	
	VideoEnabledWebView expandedView;
	String expandedViewURL;
	private VideoEnabledWebChromeClient webChromeClient;
	private WebViewClient client;
	
	String email,name,membership;
	String accessValidTill;
	String username,password;
	boolean doLoginAutomatically;
	/**
	 * Static and shared with the web view clients. It starts without a font value, and onResume
	 * rebuilds it with small, medium or large before each load. shouldOverrideUrlLoading matches
	 * URLs against it exactly, so any difference in the string sends a link outside the panel.
	 */
	public static String theBroadCastLink = D100Application.SERVER_TO_USE+"broadcast.php?channel=2&font="; 
	
	private LinphoneSliders mIncomingCallWidget;
	
	View previewSpace;
	private View goRight,goLeft;
	public View thisActivity = null;
	public View playPauseButton;
	Runnable connectivityRunnable;
	Runnable enableRunnable;
	
	
	/**
	 * Each view is null-checked because these fields are only assigned once onCreateView has run;
	 * an earlier call simply skips them.
	 */
	public void enableDisableSwitchers(boolean enableOrDisable){
		if(rightButton != null){
			rightButton.setEnabled(enableOrDisable);
		}
		
		if(leftButton != null){
			leftButton.setEnabled(enableOrDisable);
		}
		
		if(header != null){
			header.setEnabled(enableOrDisable);
		}

		if(goRight != null){
			goRight.setEnabled(enableOrDisable);
		}
		
		if(goLeft != null){
			goLeft.setEnabled(enableOrDisable);
		}
	}
	
	
	
	public View callBar,volumeBar;
	public View layoutOne,layoutTwo;
	
	View layout_type;
	VerticalSeekBar volumeControl;
	int currentVolume;
	/**
	 * Applies maxVolume and currentVolume to the vertical slider and shows the muted speaker icon
	 * when the level is 0, or the normal icon otherwise. A failed cast or a missing icon view is
	 * swallowed. Does nothing before the slider is inflated.
	 */
	void setAboutVolumeControl(){
		if(volumeControl != null){
			Log.e("VolumeControl", "in method to set seekbar");
			volumeControl.setMax(maxVolume);
			volumeControl.setProgress(currentVolume);
			if(currentVolume == 0){
				try{
					((ImageView)volume).setImageResource(R.drawable.volume_mute);
				}catch(Throwable t){
					
				}
			}else{
				try{
					((ImageView)volume).setImageResource(R.drawable.volume);
				}catch(Throwable t){
					
				}
			}
		}
	}
	int maxVolume;
	/**
	 * Records both levels and posts updateVolume to the activity's handler, so the slider is
	 * changed on that handler's thread rather than the caller's. Example: updateVolume(15, 0)
	 * stores both values, and the posted run shows an empty slider with the mute icon. If the
	 * activity or its handler is absent, the values are only stored.
	 */
	public void updateVolume(int max, int current){
		Log.e("VolumeControl", "max is "+max + " current is "+current);
		maxVolume = max;
		currentVolume = current;
		
		if(PlayersActivity.instance != null && PlayersActivity.instance.h != null && updateVolume != null){
			PlayersActivity.instance.h.post(updateVolume);
		}
	}
	Runnable updateVolume = new Runnable(){
		@Override
		public void run() {
			Log.e("VolumeControl", "in runnable going to set seekbar");
			setAboutVolumeControl();
		}
		
	};
	
	View volume,video;
	public TextView choose64k,choose128k;

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * Checks for internet connection
	 * 
	 */
	public boolean isConnected() {
		ConnectivityManager conMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int i = 0; i < conMgr.getAllNetworkInfo().length; i++) {
			if (conMgr.getAllNetworkInfo()[i].getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Copies the static fields that ReadCredentials fills into this fragment. Automatic login is
	 * allowed only when the stored flag is set and PlayersActivity.isDateTooOld does not reject
	 * the last access time. The three permission flags are copied unchanged.
	 */
	public void getUserNamePassword(){
		ReadCredentials.getUserNamePassword(PlayersActivity.instance);
		username = ReadCredentials.username;
		password = ReadCredentials.password;
		name = ReadCredentials.name;
		email = ReadCredentials.email;
		membership = ReadCredentials.membership;
		doLoginAutomatically = ReadCredentials.doLoginAutomatically && (!PlayersActivity.isDateTooOld(ReadCredentials.login_last_access_time));
		
		isChannelTwoPlayAllowed = ReadCredentials.isChannelTwoPlayAllowed;
		isArchiveListenAllowed = ReadCredentials.isArchiveListenAllowed;
		isArchiveDownloadAllowed = ReadCredentials.isArchiveDownloadAllowed;
	}
	/**
	 * Inflates player_one and wires every control. If inflation fails, a blank View is returned
	 * and none of the wiring is done. The play and pause drawables are created once and stored on
	 * the channel one fragment, which is created here if missing, so both channels show the same
	 * images.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup contdainer,Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Log.e("D100ChannelTwo", "in oncreate");
		// Marks a fresh start; updateNotification rewrites a paused message differently while this
		// is set.
		isStartingUpFirstTime = true;
		 mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(PlayersActivity.instance != null && PlayersActivity.instance.channelOneFragment != null && 
				PlayersActivity.instance.channelOneFragment.getPauseButton() == null){
			try{
				PlayersActivity.instance.channelOneFragment.setPauseButton(getResources().getDrawable(R.drawable.pause_press));
			}catch(Throwable t){
				
			}
		}
		if(PlayersActivity.instance != null){
			if(PlayersActivity.instance.channelOneFragment == null){
				PlayersActivity.instance.channelOneFragment = new ChannelOne(); 
			}
			if(PlayersActivity.instance.channelOneFragment != null && 
					PlayersActivity.instance.channelOneFragment.getPlayButton() == null){
				try{
					PlayersActivity.instance.channelOneFragment.setPlayButton(getResources().getDrawable(R.drawable.play_press));
				}catch(Throwable t){
					
				}
			}
		}
		// The buffering animation is loaded once and reused by setPlayPauseButton for state 3; if
		// it can't be loaded, state 3 sets no image.
		if(frameAnimation == null){
			try{
				frameAnimation = (AnimationDrawable) (getResources().getDrawable(R.drawable.black_spining_progress_indicator));
			}catch(Throwable t){
				
			}
		}
		
		try{
			thisActivity = inflater.inflate(R.layout.player_one, contdainer,false);
		}catch(Throwable t){
			return new View(getActivity());
		}
		playPauseButton = thisActivity.findViewById(R.id.playPauseButton);
		
		TextView heading = (TextView) thisActivity.findViewById(R.id.heading);
		heading.setText(this.getString(R.string.channel_two));
		expandedView =(VideoEnabledWebView)  thisActivity.findViewById(R.id.inPageWebView);
		back = thisActivity.findViewById(R.id.back);
		reload = thisActivity.findViewById(R.id.reload);
		rightButton = thisActivity.findViewById(R.id.rightButton);
		leftButton = thisActivity.findViewById(R.id.leftButton);
		header = thisActivity.findViewById(R.id.heading);

		thisActivity.findViewById(R.id.rightButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
			}
		});
		// The right button and the header switch to the third channel on touch-up, and the left
		// button switches to the first.
		rightButton.setOnTouchListener(scrollToRight);
		leftButton.setOnTouchListener(scrollToLeft);
		header.setOnTouchListener(scrollToRight);
		
		forward =  thisActivity.findViewById(R.id.forward);

		spinner = (ImageView) thisActivity.findViewById(R.id.spinner);
		
		back.setOnClickListener(goBack);
		forward.setOnClickListener(goForward);
		
		previewSpace = thisActivity.findViewById(R.id.preview_space);
		
		// Chrome client for the in-page browser. loading_view and previewSpace are handed to the
		// video-capable client. Once progress passes 90, the loader and spinner are hidden instead
		// of waiting for 100.
		webChromeClient = new VideoEnabledWebChromeClient
		(
			thisActivity.findViewById(R.id.loading_view),
			(ViewGroup)previewSpace
		)
		{
		    public void onProgressChanged(WebView view, int progress)
		    {
		        Log.e(" The progress is ", " "+progress);
		    	if(progress > 90){
		    		if(loader != null){
		    			loader.setVisibility(View.GONE);
		    		}
		    		((AnimationDrawable)(PlayersActivity.instance.spinningGraphic)).stop();
					spinner.setImageDrawable(null);
		    	}
		    }
		};
		expandedView.setWebChromeClient(webChromeClient);
		
		
		
		goRight = thisActivity.findViewById(R.id.goRight);
		goLeft = thisActivity.findViewById(R.id.goLeft);
		// Unlike the header buttons, this listener reacts to every touch action, not just
		// ACTION_UP, and always consumes it. With a side menu open, the touch only closes the
		// menu. Otherwise the pager moves to the third channel, with the switch buttons disabled
		// during the change.
		goRight.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						if( (PlayersActivity.instance != null) && 
								(PlayersActivity.rightMenuShowing ||
								 PlayersActivity.leftMenuShowing )){
							PlayersActivity.instance.comeBackToMain();
						}else{
							if(PlayersActivity.instance != null){
								PlayersActivity.instance.enableDisableRightLeftButtons(false);
							}
							PlayersActivity.instance.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_THREE_POSITION);
							PlayersActivity.instance.enableDisableRightLeftButtons(true);
						}
						return true;
					}
				});
		// When a side menu is open, a click only returns to the main view. Otherwise the pager
		// moves to the first channel, with the switch buttons disabled around setCurrentItem and
		// comeBackToMain called before and after it.
		goLeft.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if( PlayersActivity.rightMenuShowing ||
								 PlayersActivity.leftMenuShowing ){
							if(PlayersActivity.instance != null){
								PlayersActivity.instance.comeBackToMain();
							}
						}
						else{
							if(PlayersActivity.instance != null){
								PlayersActivity.instance.enableDisableRightLeftButtons(false);
							}
							
							PlayersActivity.instance.comeBackToMain();
							PlayersActivity.instance.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_ONE_POSITION);
							PlayersActivity.instance.enableDisableRightLeftButtons(true);
							PlayersActivity.instance.comeBackToMain();
						}
					}
				});
		
		// Closing the preview also calls onPause on the expanded web view, pausing its processing
		// while it is hidden.
		View closePreview = thisActivity.findViewById(R.id.closePreview);
		if(closePreview!= null){
			closePreview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					previewSpace.setVisibility(View.GONE);
					expandedView.onPause();
				}
			});
		}
		
		text_d100 = getString(R.string.text_d100);
		// The literal "%s" is passed as the first argument, so the first placeholder survives and
		// only the channel name is filled in. updateNotification later formats the raw resource
		// with both the program name and the channel name.
		text_playing = String.format(getString(R.string.text_playing),"%s",getString(R.string.channel_two));
		text_paused = getString(R.string.text_paused);
		text_noNetwork = getString(R.string.text_noNetwork);
		text_buffering = getString(R.string.text_buffering);
		text_checkLocation_when_stop = getString(R.string.text_checkLocation_when_stop);
		
		
		Log.e("Channel 1", "onCreate()");
		video = thisActivity.findViewById(R.id.video);
		choose64k = (TextView) thisActivity.findViewById(R.id.button_64k);
		choose128k = (TextView) thisActivity.findViewById(R.id.button_128k);
		Log.e("VVPlayer", "channel 2 video button is "+ video);
		// The video button exists only in some layouts. On devices that NonTvDevices does not
		// list, a click records the channel name, stops audio while keeping the stored isPlaying
		// flag, and asks the activity to start the video player with 1. Listed devices get a
		// toast, and the button is disabled for them.
		if(video != null){
			Log.e("VVPlayer", "setting on click");
			video.setOnClickListener(new View.OnClickListener(){
			    @Override
			    public void onClick(View v) {
			    	if(!NonTvDevices.isCurrentDeviceNonTv()){
			    		Log.e("VVPlayer", "I received a click");
			    		VideoPlayer.isforArchivePlay = false;
			    		video.setEnabled(false);
			    		PlayersActivity.tvChannelName = getString(R.string.channel_two);
						// wasPlaying is written back after stopMediaPlayer because that call may
						// clear the flag, so the stored state still says audio was on.
						boolean wasPlaying = getIsPlaying();
						doneOnce = false;
						stopMediaPlayer();
						setIsPlaying(wasPlaying);
			    		
		    			PlayersActivity.instance.initAndStartVlf(1);
			    		
			    	}else{
			    		PlayersActivity.showNoTVSupportToast();
			    	}
			    }
			});
			video.setEnabled(!NonTvDevices.isCurrentDeviceNonTv());
			
		}
		notificationManager = new NotificationData(getActivity());
		// Find the LED icons
		ImageView led_local_on = (ImageView) thisActivity.findViewById(R.id.local_on);
		ImageView led_local_off = (ImageView) thisActivity.findViewById(R.id.local_off);
		ImageView led_foreign_on = (ImageView) thisActivity.findViewById(R.id.foreign_on);
		ImageView led_foreign_off = (ImageView) thisActivity.findViewById(R.id.foreign_off);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The LEDs are hidden here and set later by updateLocation, which the handler runs when
		// the empty message is delivered.
		int region = settings.getInt("region", 3);

		// Before starting to fetch LED info and toggle local/foreign, remove
		// them from view
		led_local_on.setVisibility(View.INVISIBLE);
		led_local_off.setVisibility(View.INVISIBLE);
		led_foreign_on.setVisibility(View.INVISIBLE);
		led_foreign_off.setVisibility(View.INVISIBLE);
		// Same mapping as updateLocation. Because stream_path is set before the handler runs,
		// updateLocation finds no change for the same region and does not stop playback.
		if(region == 1){
			stream_path = stream_region1;
		}else if (region == 2){
			stream_path = stream_region2;
		}else{
			stream_path = stream_region3;
		}
		handler.sendEmptyMessage(0); // lights the location lamps

		if (!isConnected()) {
			Toast.makeText(getActivity(), this.text_noNetwork,
					Toast.LENGTH_LONG).show();
		}

		// Get views
		ImageView v_play = (ImageView) thisActivity.findViewById(R.id.play);
		ImageView v_pause = (ImageView) thisActivity.findViewById(R.id.pause);
		// First time initialization
		if( settings.getBoolean("isPlaying", false) ){
			
			v_play.setVisibility(View.INVISIBLE);
			v_pause.setVisibility(View.VISIBLE);
			updateNotification(text_playing);
			
		} else {
			v_play.setVisibility(View.VISIBLE);
			v_pause.setVisibility(View.INVISIBLE);			
			updateNotification(text_d100);
		}
		
		// Touches on transparent pixels of the round button image count as taps outside it: they
		// close any side menu and are consumed. Opaque hits go to the view's own onTouchEvent,
		// which then delivers the click to playPauseButtonOnclick.
		playPauseButton.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = checkPixelTransparent((ImageView)v,(int)event.getX(),(int)event.getY());
				if(result){
					Log.e("Called comeback to main from playbutton block", "ok");
					if(PlayersActivity.instance != null){
						PlayersActivity.instance.comeBackToMain();
					}
				}
				else {
					return v.onTouchEvent(event);
				}
				return true;
			}});
		
		playPauseButton.setOnClickListener(playPauseButtonOnclick);
		Log.logToFile("ChannelTwoOnCreate", "Setting the on click of the schedule button");
		
		// Schedule and settings open the right and left menus through the activity's shared
		// listener; without an activity instance they stay unwired.
		if(PlayersActivity.instance != null){
			thisActivity.findViewById(R.id.schedule).setOnClickListener(new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv,PlayersActivity.instance.rightMenu,false));
		}
		thisActivity.findViewById(R.id.audioCallNow).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				onAudioCallStarted();
			}
		});
		thisActivity.findViewById(R.id.videoCallNow).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				onRightHandleTriggered();
			}
		});
		
		ImageView settingButton = (ImageView) thisActivity.findViewById(R.id.settingsButton);
		if(PlayersActivity.instance != null){
			settingButton.setOnClickListener(new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv,PlayersActivity.instance.leftMenu,true));
		}
		postNow = thisActivity.findViewById(R.id.post);
		postNow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		// The sliding call widget reports back through the LinphoneSliderTriggered callbacks
		// below, which open the phone-in dialog.
		mIncomingCallWidget = (LinphoneSliders) thisActivity.findViewById(R.id.sliding_widget);
		mIncomingCallWidget.setOnTriggerListener(this);
		
		// The broadcast corner runs JavaScript and may open windows. Its content is loaded in
		// onResume, not here.
		broadcorner = (VideoEnabledWebView) thisActivity.findViewById(R.id.broadcast_message_corner);
		
		broadcorner.getSettings().setJavaScriptEnabled(true);
		broadcorner.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		broadcorner.getSettings().setPluginsEnabled(true);
		// On a load error, the loader and spinner are cleared, the panel shows a blank page, and a
		// one-shot touch listener is armed. The first touch removes that listener and reloads
		// theBroadCastLink.
		broadcorner.setWebViewClient(
				new WebViewClient() {
					@Override
				    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						if(loader != null){
							loader.setVisibility(View.GONE);
						}
						if(PlayersActivity.instance != null && PlayersActivity.instance.spinningGraphic != null){
							((AnimationDrawable)(PlayersActivity.instance.spinningGraphic)).stop();
						}
						spinner.setImageDrawable(null);
							view.loadUrl("about:blank");
							// a touch on the blank page reloads the broadcast
							broadcorner.setOnTouchListener(new View.OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
								
									broadcorner.setOnTouchListener(null);
									broadcorner.loadUrl(ChannelTwo.theBroadCastLink);
									return true;
								}
							});
				    }
					// Only the exact broadcast link loads in place. Every other URL goes to
					// whichever app handles ACTION_VIEW, and a missing handler is only logged.
					// Returning true stops the WebView from loading those links itself.
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if(url.equals(ChannelTwo.theBroadCastLink)){
							view.loadUrl(url);
						}else{
							Uri uri = Uri.parse(url);
							 Intent i = new Intent(Intent.ACTION_VIEW, uri);
		                        try {
		                        	startActivity(i);
		                        } catch (ActivityNotFoundException e) {
		                        	Log.e("ChannelTwo", "no handler for " + url);
		                        }
						}
		                return true;
		            }
				}
		);
		
		
		currentProgramField = (TextView) thisActivity.findViewById(R.id.current_program);
		currentProgramField.setSelected(true);
		broadCornerButton = thisActivity.findViewById(R.id.current_program_button);
		broadCornerIcon = ((ImageView)thisActivity.findViewById(R.id.current_program_icon));
		
		// Picks the page for the expanded browser: a fixed fallback page, unless the current
		// channel-two time slot maps to a program with a non-blank facebookURL. Loading starts at
		// once. Showing the panel and starting the spinner is posted, so it runs after the current
		// click has been handled.
		fullScreenBrowserShow = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("The view is"," "+previewSpace);
				ChannelTwo.this.expandedViewURL = "http://m.facebook.com/ExamplePage";
				TimeSlot t = PlayersActivity.instance.getCurrentProgram(1);
				Program p = null;
				Log.e("t is"," "+t);
				if(t != null){
					p = PlayersActivity.nameOfProgramWithId(t.pid);
				}
				Log.e("p is"," "+p);
				if(p != null){
					Log.e("p.facebookURL is"," "+p.facebookURL);
					if(p.facebookURL != null && p.facebookURL.trim().length() > 0){
						ChannelTwo.this.expandedViewURL = p.facebookURL;
					}
				}
				expandedView.loadUrl(expandedViewURL);
				loader = thisActivity.findViewById(R.id.loading_view);
				previewSpace.post(new Runnable() {
					
					@Override
					public void run() {
						
						previewSpace.setVisibility(View.VISIBLE);
						if(loader != null){
							loader.setVisibility(View.VISIBLE);
						}
						spinner.setImageDrawable(PlayersActivity.instance.spinningGraphic);
						((AnimationDrawable)(PlayersActivity.instance.spinningGraphic)).start();
					}
				});
			}
		};
		broadCornerButton.setOnClickListener(fullScreenBrowserShow);
		
		// Wide viewport and overview mode fit full-width pages to the screen, and the built-in
		// zoom controls let the user enlarge them.
		expandedView.getSettings().setJavaScriptEnabled(true);
		expandedView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		expandedView.getSettings().setPluginsEnabled(true);
		expandedView.getSettings().setBuiltInZoomControls(true);
		expandedView.getSettings().setLoadWithOverviewMode(true);
		expandedView.getSettings().setUseWideViewPort(true);
		
		
		if(reload != null){
			// Reload makes the same URL choice as fullScreenBrowserShow but keeps the URL in a
			// local variable, so the expandedViewURL field is left unchanged. It shows the panel
			// without starting the spinner.
			reload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("The view is"," "+previewSpace);
					String expandedViewURL = "http://m.facebook.com/ExamplePage";
					TimeSlot t = PlayersActivity.instance.getCurrentProgram(1);
					Program p = null;
					Log.e("t is"," "+t);
					if(t != null){
						p = PlayersActivity.nameOfProgramWithId(t.pid);
					}
					Log.e("p is"," "+p);
					if(p != null){
						Log.e("p.facebookURL is"," "+p.facebookURL);
						if(p.facebookURL != null && p.facebookURL.trim().length() > 0){
							expandedViewURL = p.facebookURL;
						}
					}
					expandedView.loadUrl(expandedViewURL);
					previewSpace.post(new Runnable() {
						
						@Override
						public void run() {
							
							previewSpace.setVisibility(View.VISIBLE);
							
						}
					});
					
				}
			});
		}
		
		
		// Tablets get a desktop user agent, so servers that choose by user agent send desktop
		// pages; other devices identify as a mobile Android browser.
		String ua = "Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.63 Safari/537.31";
		if(PlayersActivity.isTablet()){
			Log.e("p.facebookURL"," setting to desktop ua ");
			expandedView.getSettings().setUserAgentString(ua);
		}
		
		else{
			expandedView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
		}
		
		expandedView.setWebViewClient(
				new WebViewClient() {
					// failingUrl is final so the retry listener can capture it. After a blank page
					// is shown, the first touch removes the listener and reloads the page that
					// failed.
					@Override
				    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
							view.loadUrl("about:blank");
							Log.e("p.facebookURL"," I received an error");
							expandedView.setOnTouchListener(new View.OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
								
									expandedView.setOnTouchListener(null);
									expandedView.loadUrl(failingUrl);
									return true;
								}
							});
				    }
					// Links starting with http, including https, stay in the panel. Any other
					// scheme closes the preview, clears history and cache, and is passed to an
					// external ACTION_VIEW handler; a missing handler is logged.
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if(url.startsWith("http")){
							view.loadUrl(url);
						}else{
							previewSpace.setVisibility(View.GONE);
							view.clearHistory();
							view.clearCache(true);
							Uri uri = Uri.parse(url);
							 Intent i = new Intent(Intent.ACTION_VIEW, uri);
		                        try {
		                        	startActivity(i);
		                        } catch (ActivityNotFoundException e) {
		                        	Log.e("ChannelTwo", "no handler for " + url);
		                        }
							
						}
		                return true;
		            }
				}
		);
		 
		this.currentProgram = (TextView) thisActivity.findViewById(R.id.current_program);
		currentProgram.setOnClickListener(sharer);
		
		// Pulls the program text up with a negative top padding. Example on a Gingerbread-or-later
		// phone that is neither a tablet nor small: height 40 and text size 20 give -(40-20)*0.8 =
		// -16. Before Gingerbread the gap is halved instead: -(40-20)/2 = -10. Tablets and small
		// screens on newer versions keep their padding.
		double viewHeight = this.currentProgram.getHeight();
		double textHeight = this.currentProgram.getTextSize();
		
		if(!PlayersActivity.isTablet() && !PlayersActivity.isSmall() &&(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)){
			double divisor = 0.8;
			double aptMargin = -(viewHeight-textHeight)*divisor;
			this.currentProgram.setPadding(5, (int)aptMargin, 5, 0);
		}
		
		
		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
			double divisor = 2.0;
			double aptMargin = -(viewHeight-textHeight)/divisor;
			this.currentProgram.setPadding(5, (int)aptMargin, 5, 0);
		}
		
		PlayersActivity.applyFontsToAll(thisActivity);
		// Without a loaded program list and schedule, the loading spiral is shown in place of the
		// program name. Otherwise the current slot for channel index 1 is resolved to a program
		// and passed to the activity.
		if(PlayersActivity.programsList == null || PlayersActivity.programsList.size() < 1 || PlayersActivity.channelSchedule == null || PlayersActivity.channelSchedule.size() < 1) {
				this.showLoadingView();
		}
		else if(PlayersActivity.programsList != null || PlayersActivity.programsList.size() > 0 || PlayersActivity.channelSchedule != null || PlayersActivity.channelSchedule.size() > 0){
				TimeSlot t = PlayersActivity.instance.getCurrentProgram(1);
				Program p = null;
				if(t != null){
					p = PlayersActivity.nameOfProgramWithId(t.pid);
				}
				if(p != null && PlayersActivity.instance != null){
					PlayersActivity.instance.setCurrentProgram(p,1);
				}
		}
		
		
		
		// A tap anywhere on the background returns from any open side menu.
		thisActivity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PlayersActivity.instance.comeBackToMain();
			}
		});
		WebSettings webSettings = broadcorner.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		WebSettings evSettings = expandedView.getSettings();
		evSettings.setDefaultTextEncodingName("utf-8");
		Log.e("D100ChannelTwo", "returning thisActivity");
		
		// Both drop-down panels start hidden: layoutOne holds the volume slider and layoutTwo the
		// call options. The volume band and the speaker icon toggle the first; the call band and
		// the video-call icon open the call dialog.
		layoutOne = thisActivity.findViewById(R.id.layout_one);
		layoutTwo = thisActivity.findViewById(R.id.layout_two);
		volumeBar =  thisActivity.findViewById(R.id.volumeBand);
		callBar =  thisActivity.findViewById(R.id.call_band);
		volumeBar.setOnClickListener(layoutOneShowHide);
		callBar.setOnClickListener(layoutTwoShowHide);
		layoutOne.setVisibility(View.GONE);
		layoutTwo.setVisibility(View.GONE);
		
		volume = thisActivity.findViewById(R.id.audioCallNow2);
		volume.setOnClickListener(layoutOneShowHide);
		thisActivity.findViewById(R.id.videoCallNow2).setOnClickListener(layoutTwoShowHide);
		
		
		// The listener forwards only user drags to the activity, so progress set by
		// setAboutVolumeControl is not sent back as a volume change.
		volumeControl = (VerticalSeekBar) thisActivity.findViewById(R.id.volumeSlider);
		Log.e("VolumeControlSetter", "setting listener");
		volumeControl.setOnSeekBarChangeListener(volumeChangedListerner);
		
		layout_type = thisActivity.findViewById(R.id.layout_type);
		layout_type.setVisibility(View.GONE);
		return thisActivity;
	}
	
	
	/**
	 * Checks the pixel of the scaled play_pressed image, which is cached on the
	 * channel one fragment. Returns true if the pixel is transparent.
	 * 
	 * */
	private boolean checkPixelTransparent(ImageView iv,int x,int y){
		// The bitmap is scaled to the view's current size on first use and cached on the channel
		// one fragment, so both channels share it and x,y can be read directly as view
		// coordinates. The default pixel is opaque black, with alpha 255. A missing activity, or a
		// touch outside the bitmap where getPixel throws, therefore counts as opaque and returns
		// false.
		int pixel = Color.BLACK;
		try{
			if(PlayersActivity.instance != null && PlayersActivity.instance.channelOneFragment != null && PlayersActivity.instance.channelOneFragment.scaledBitmap == null ){
				BitmapDrawable bd=(BitmapDrawable) this.getResources().getDrawable(R.drawable.play_pressed);
		 		PlayersActivity.instance.channelOneFragment.scaledBitmap = Bitmap.createScaledBitmap(bd.getBitmap(), iv.getWidth(), iv.getHeight(), true);
			}
			pixel = PlayersActivity.instance.channelOneFragment.scaledBitmap.getPixel(x, y);
		}catch(Throwable tt){
		}
		
		try{
			Log.e("x is "+x + " y is "+y,"Color.alpha(bitmap.getPixel(x, y) is "+Color.alpha(pixel)); 
			if(Color.alpha(pixel) == 0){
				return true;
			}
		}catch(Exception ex){
		}
		
		return false;
	}
	
	/**
	 * Run through handler. Redraws the LED pair from the "isLocal" preference, which defaults to
	 * local, and works out stream_path again from "region". Example: if the path held the first
	 * stream and region now reads 2, the references differ and playback is stopped. Requires an
	 * inflated view, since the LEDs are looked up on thisActivity.
	 */
	public void updateLocation() {
		String stream_path_new = stream_path;		

		ImageView led_local_on = (ImageView) thisActivity.findViewById(R.id.local_on);
		ImageView led_local_off = (ImageView) thisActivity.findViewById(R.id.local_off);
		ImageView led_foreign_on = (ImageView) thisActivity.findViewById(R.id.foreign_on);
		ImageView led_foreign_off = (ImageView) thisActivity.findViewById(R.id.foreign_off);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if( settings.getBoolean("isLocal", true) ){
			led_local_on.setVisibility(View.VISIBLE);
			led_local_off.setVisibility(View.INVISIBLE);
			led_foreign_on.setVisibility(View.INVISIBLE);
			led_foreign_off.setVisibility(View.VISIBLE);
		}
		else{
			led_local_on.setVisibility(View.INVISIBLE);
			led_local_off.setVisibility(View.VISIBLE);
			led_foreign_on.setVisibility(View.VISIBLE);
			led_foreign_off.setVisibility(View.INVISIBLE);
		}
		int region = settings.getInt("region", 3);

		if(region == 1){
			stream_path = stream_region1;
		}else if (region == 2){
			stream_path = stream_region2;
		}else{
			stream_path = stream_region3;
		}
		
		if(stream_path_new != stream_path){
			Log.e("Player", "Update Location");
			stopMediaPlayer();
		}
	}

	private static final int CLICK_ON_WEBVIEW = 1;
	private static final int CLICK_ON_URL = 2;
	/**
	 * Every message, whatever its what value, just runs updateLocation on the looper of the thread
	 * that constructed this fragment.
	 */
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			updateLocation();	
		}
	};

	
	public void speedToggler(){
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		mPref.getString(this.getString(R.string.pref_wanted_bandwidth),"128").equals("64");
	}
	
	/**
	 * Sets what is the state of the play/pause button
	 * state == 1 : pause button
	 * state == 3 : buffering animation
	 * otherwise  : play button
	 */
	public void setPlayPauseButton(int state) {
		Log.e("I'm in channel one setPlayPauseButton", "state is" + state);
		// Does nothing until the button is inflated. State 1 and the play branch clear the
		// background and stop the buffering animation, then swap in the shared pause or play
		// drawable from the channel one fragment. If that fragment is missing, the error is
		// swallowed.
		if(playPauseButton != null){
		if (state == 1) {
				
				((ImageView)playPauseButton).setBackgroundDrawable(null);
				if(frameAnimation != null){
					frameAnimation.stop();
				}
				Log.e("I'm in state == 1", "state is" + state);
				
				try{
				((ImageView)playPauseButton).setImageDrawable(PlayersActivity.instance.channelOneFragment.getPauseButton());
				// After pause is shown, both channels' play buttons drop their selected state.
				unselectButtons();
				}catch(Throwable t){
				}
	    }
	    else{
	    	if(state == 3){
				try{
					((ImageView)playPauseButton).setImageDrawable(frameAnimation);
					if(frameAnimation != null){
						frameAnimation.start();
					}
				}catch(Throwable t){
					Log.e("SetPP","Throwable thrown while creating animation drawable", t);
				}
	    	}else{
	    		((ImageView)playPauseButton).setBackgroundDrawable(null);
	    		if(frameAnimation != null){
					frameAnimation.stop();
				}
	    			try{
	    				((ImageView)playPauseButton).setImageDrawable((PlayersActivity.instance.channelOneFragment.getPlayButton()));
	    			}catch(Throwable t){
	    				Log.e("SetPP","Throwable thrown while creating animation drawable", t);
	    			}
	    			
	    	}
	    	
	    }
		}
	}
	
	/**
	 * Assumes onCreateView has set playPauseButton; the channel one button is touched only when
	 * the activity and its fragment exist.
	 */
	public void unselectButtons(){
		playPauseButton.setSelected(false);
		if(PlayersActivity.instance != null && PlayersActivity.instance.channelOneFragment != null){
			PlayersActivity.instance.channelOneFragment.playPauseButton.setSelected(false);
		}
	}
	
	/**
	 * Toggles this channel's playback. A null view, as from a programmatic call, falls back to the
	 * layout's button, which stays disabled while the click is handled. If playing, the play image
	 * is shown and the service stopped. If stopped and offline, a toast appears and the button is
	 * re-enabled early. Without automatic login, the member login opens for channel 1. Otherwise a
	 * permitted user gets the buffering animation and a started service, and anyone else a
	 * not-permitted toast. The editor is committed once at the end.
	 */
	View.OnClickListener playPauseButtonOnclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == null){
				if(playPauseButton == null){
					playPauseButton = thisActivity.findViewById(R.id.playPauseButton);
				}
				v = playPauseButton;
			}
			if(v != null){
				v.setEnabled(false);
			}
			PlayersActivity.comeBackToMainStatic();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor e = settings.edit();
			int currentChannel = settings.getInt(getString(R.string.pref_channel), 1);
			boolean getIsPlaying = getIsPlaying();
			Log.e("ChannelTwoGetIsPlaying", " getIsPlaying is "+getIsPlaying);
			PlayersActivity.comeBackToMainStatic();
			if (getIsPlaying) {
				setPlayPauseButton(0);
				
				
				updateNotification(text_paused);
				
				stopMediaPlayer();
				Log.e("Current channel is", ""+currentChannel);
				if(currentChannel != 1){
					e.putInt(getString(R.string.pref_channel), 1);
					startMediaPlayer();
					setPlayPauseButton(1);
					PlayersActivity.comeBackToMainStatic();
				}
			    	updateNotification(text_paused);
				PlayersActivity.comeBackToMainStatic();
				
			} else {
				if (!isConnected()) {
					Toast.makeText(getActivity(),text_noNetwork,Toast.LENGTH_LONG).show();
					
					if(v != null){
						v.setEnabled(true);
					}
				return;
			}

				// Credentials are read again on every play attempt, so a login made since the last
				// click is taken into account.
				getUserNamePassword();
				if(!doLoginAutomatically){
					
					D100MembersLogin.isForPlaying = true;
					D100MembersLogin.channelNumber = 1;
						
					PlayersActivity.instance.channelOneFragment.showMemberLoginWithConfirmation();
					PlayersActivity.comeBackToMainStatic();
				}else{
					if(isChannelTwoPlayAllowed){
						Toast.makeText(getActivity(),text_buffering,Toast.LENGTH_LONG).show();
						e.putInt(getString(R.string.pref_channel), 1);
						
						setPlayPauseButton(3);
						updateNotification(text_playing);
						startMediaPlayer();
						
						PlayersActivity.comeBackToMainStatic();
					}else{
						Toast.makeText(getActivity(),getString(R.string.channel_two_play_not_permitted),Toast.LENGTH_LONG).show();
						stopMediaPlayer();
						PlayersActivity.comeBackToMainStatic();
					}
				}
			PlayersActivity.comeBackToMainStatic();
			}
			if(v != null){
				v.setEnabled(true);
			}
			e.commit();
			PlayersActivity.comeBackToMainStatic();
			if(PlayersActivity.instance != null){
				PlayersActivity.instance.comeBackToMainthreadSafe();
			}
		}
	};

	public static boolean isStartingUpFirstTime;
	NotificationData notificationManager;
	private void updateNotification(String msg) {
	}
	
	boolean doneOnce = false;
	/**
	 * Starts only when the stored state is not "playing on this channel" or no service instance
	 * exists. Any existing instance is stopped first so the service starts over.
	 * setIsPlaying(true) also records channel 1, so getIsPlaying returns true once this returns.
	 */
	void startMediaPlayer() {
		doneOnce = false;
		Log.e("Channel2", "start service");
		if(!getIsPlaying() || D100Service.instance == null){
			if(D100Service.instance != null){
				D100Service.instance.stopSelf();
			}
			Intent intent = new Intent(getActivity(), D100Service.class);
			setIsPlaying(true);
			getActivity().startService(intent);
			setIsPlaying(true);
		}

	}
	
	/**
	 * Asks the running instance to stop. If that throws, for example because D100Service.instance
	 * is null, stopService is used and the stored flag is cleared. doneOnce is reset on both
	 * paths.
	 */
	void stopMediaPlayer() {
		doneOnce = false;
		Log.e("D100 Activity", "stop service");
		try{
			D100Service.instance.stopSelf();
		}catch(Throwable t){
			Intent intent = new Intent(getActivity(), D100Service.class);
			getActivity().stopService(intent);
			this.setIsPlaying(false);
		}
	}
	/**
	 * Commits synchronously, so a getIsPlaying call right after sees the new value. Setting true
	 * also stores channel 1; setting false leaves the channel preference untouched.
	 */
	void setIsPlaying(boolean isPlaying){
		Log.e("setIsPlaying() is being set", ""+isPlaying);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isPlaying", isPlaying);
		if(isPlaying){
			editor.putInt(getString(R.string.pref_channel), 1);
		}
		editor.commit();
	}
	/**
	 * True only when playback is flagged and the stored channel is 1, this fragment's index.
	 * Example: isPlaying true with channel 0 returns false, so another channel's playback does not
	 * show as playing here.
	 */
	boolean getIsPlaying(){
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Log.e("ChannelTwoGetIsPlaying", " settings.getBoolean(isPlaying, false) is "+settings.getBoolean("isPlaying", false)+"" +
				" (settings.getInt(pref_channel, -1) is "+settings.getInt(getString(R.string.pref_channel), -1));
		return (settings.getBoolean("isPlaying", false))&& (settings.getInt(getString(R.string.pref_channel), -1) == 1);
		
	}
	private SharedPreferences  mPref;
	@Override
	public void onPause(){
		Log.e("Channel Two", "onPause");
		super.onPause();
	}
	
	@Override
	public void onResume(){
		// The whole body is wrapped so that a failure during resume is logged instead of
		// propagating out of the lifecycle call.
		try{
		super.onResume();
		
		Log.e("D100ChannelTwo", "in onresume");
		doneOnce=false;
		recheckEverything();
		refillEverthing();
		Log.e("D100ChannelTwo", "onResume");
		
		Log.e("D100ChannelTwo", "ChannelTwoGetIsPlaying() is"+getIsPlaying());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int currentChannel = settings.getInt(getString(R.string.pref_channel), 0);
		Log.e("D100ChannelTwo", "currentChannelBeingDisplayed is "+currentChannel);
		   
		   // Font size for the broadcast panel is large on tablets, medium on extra-high-density
		   // screens and small otherwise, so a tablet loads the link ending in font=large.
		   String fontSize = "small";
		   if(PlayersActivity.isTablet()){
			   fontSize = "large";
		   }
		   else if(PlayersActivity.isXHdpi()){
			   fontSize = "medium";
		   }
		   else{
			   fontSize = "small";
		   }
		   theBroadCastLink = D100Application.SERVER_TO_USE+"broadcast.php?channel=2&font="+fontSize;// set the reference to the broadcast string on the server
		   Log.e("D100ChannelTwo", " loading for channel two broadcorner "+theBroadCastLink);
		   broadcorner.loadUrl(theBroadCastLink);
		// If this channel was playing, the service is started if needed and the pause image shown.
		// Otherwise the play image is shown, and a paused notification is posted only when no
		// service instance exists to own one.
		if(getIsPlaying()){
			
				startMediaPlayer();
				setPlayPauseButton(1);
			
		}
		else{
			setPlayPauseButton(0);
			if(D100Service.instance == null){
				updateNotification(text_paused,true);
			}
		}
		Log.e("D100ChannelTwo", " onresume complete ");
		if(PlayersActivity.instance != null){
			
			PlayersActivity.instance.enableDisableRightLeftButtons(true);
		}
		}catch(Throwable t){
			Log.e("D100ChannelTwo", "throwable occured while resuming",t);
		}
	}
	
	/**
	 * The call band and the video-call icon are disabled when neither kind of call is allowed;
	 * otherwise they are enabled and given the call dialog listener again. Relies on
	 * recheckEverything having run first.
	 */
	void refillEverthing(){
		if(	(!isAudioCallAllowed) && !isVideoCallAllowed ){
	        thisActivity.findViewById(R.id.videoCallNow2).setEnabled(false);
	        callBar.setEnabled(false);
		}
		else{
			thisActivity.findViewById(R.id.videoCallNow2).setEnabled(true);
			callBar.setEnabled(true);
			thisActivity.findViewById(R.id.videoCallNow2).setOnClickListener(layoutTwoShowHide);
			callBar.setOnClickListener(layoutTwoShowHide);
		}
		video.setEnabled( !(NonTvDevices.isCurrentDeviceNonTv()) );
		
	}
	/**
	 * Audio calls follow their preference, which defaults to on. Video calls also need the device
	 * to be one that VideoSupportingDevices reports as supporting video.
	 */
	void recheckEverything(){
		Log.e("Rechecking everything", "ok");
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		this.isAudioCallAllowed = mPref.getBoolean(this.getString(R.string.pref_allow_audio_call),true);
		
		this.isVideoCallAllowed = VideoSupportingDevices.isCurrentDeviceSupportingVideo() && mPref.getBoolean(this.getString(R.string.pref_allow_video_call_setting),true);
		Log.e("isAudioCallAllowed is "+isAudioCallAllowed, "isVideoCallAllowed is "+isVideoCallAllowed);
	}
	
	
	boolean isChannelTwoPlayAllowed;
	boolean isArchiveListenAllowed,isArchiveDownloadAllowed;
	private boolean isAudioCallAllowed;
	private boolean isVideoCallAllowed;
	protected View loader;
	/**
	 * Generates a alert dialog showing given message
	 * 
	 * @param message
	 *            Message to be shown
	 */
	@SuppressLint("ValidFragment")
	public void messageOK(String message) {

		// Shows a dialog that can only be closed with its OK button.
		AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
		ad.setCancelable(false); 
		ad.setMessage(message);
		ad.setButton(this.getString(R.string.confirm_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		ad.show();
	}

	public void setOtherViewsToVisisble(){
		// Posting to the view runs the visibility change on that view's thread, whichever thread
		// calls this method.
		PlayersActivity.instance.otherViews.post(new Runnable() {
			@Override
			public void run() {
				PlayersActivity.instance.otherViews.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void menuDidAppear(RibbonMenuView rbv) {
		
	}
	
	/**
	 * Confirms a phone-in. On accept, audio is stopped while the stored isPlaying flag is kept,
	 * the video choice is saved to preferences, and CallDecisionTaker starts with the argument 3.
	 * On API 11 and later it runs on the thread pool, because plain execute() there queues tasks
	 * on one serial thread behind other AsyncTasks.
	 */
	public void confirmStartPhoneIn(final boolean forVideo){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				ChannelTwo.this.getActivity());
	 
			// set title
			alertDialogBuilder.setTitle(getString(R.string.phone_in));
	 
			// set dialog message
			alertDialogBuilder
				.setMessage(getString(R.string.phone_in_warning))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.phone_in),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						boolean wasPlaying = getIsPlaying();
						stopMediaPlayer();
						setIsPlaying(wasPlaying);
						SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor e = mPref.edit();
						e.putBoolean(getString(R.string.pref_allow_video_call),forVideo);
						e.commit();
						Log.e("I'm in call now onclick", " ok"); 
						CallDecisionTaker ct = new CallDecisionTaker(getActivity(),3,forVideo);
						if (Build.VERSION.SDK_INT >= 11) {
				            ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				        } else {
				            ct.execute();
				        }
					}
				  })
				.setNegativeButton(getString(R.string.phone_in_cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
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
	
	
	View.OnClickListener fullScreenBrowserShow;
	private TextView currentProgram ;

	public TextView currentProgramField;
	View broadCornerButton;

	/**
	 * Shares the current program's link as plain text through a chooser, using the fixed fallback
	 * page when the program has no link. Nothing happens when no time slot or program is found.
	 */
	View.OnClickListener sharer = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			
			PlayersActivity instance = PlayersActivity.instance;
			TimeSlot t = PlayersActivity.getCurrentProgram(1);
			if(t != null){
				Program currentlyViewing = PlayersActivity.nameOfProgramWithId(t.pid);
				
				if(currentlyViewing != null){
	    	    	Intent share = new Intent(Intent.ACTION_SEND);
	    	        share.setType("text/plain");
	    	        share.putExtra(Intent.EXTRA_TEXT,(currentlyViewing.facebookURL != null && currentlyViewing.facebookURL.length() >=1) ? currentlyViewing.facebookURL : "http://m.facebook.com/ExamplePage");
	    	    
	    	        startActivity(Intent.createChooser(share, getString(R.string.share)));
	    	    }
				
			}
			
			
		}
	};

	
	@Override
	public void onAudioCallStarted() {
		confirmStartPhoneIn(false);
	}
	@Override
	public void onRightHandleTriggered() {
		confirmStartPhoneIn(VideoSupportingDevices.isCurrentDeviceSupportingVideo());
	}
	@Override
	public void returnServiceResponse() {
		
		
	}
	Handler h1;
	/**
	 * Shows the spiral and blanks the program text. The animation is created and started only
	 * while frameAnimationTwo is null, so repeated calls do not restart it until hideLoadingView
	 * clears that field.
	 */
	public void showLoadingView(){
				thisActivity.findViewById(R.id.loadingSpiral).setVisibility(View.VISIBLE);
				
				currentProgram.setText("");
				currentProgram.setSelected(true);
				if(frameAnimationTwo == null){
					try{
					Drawable temp = ChannelTwo.this.getResources().getDrawable(R.drawable.transparent_black_spining_progress_indicator);
					((ImageView)thisActivity.findViewById(R.id.loadingSpiral)).setImageDrawable(temp);
					frameAnimationTwo = (((AnimationDrawable)temp));
					frameAnimationTwo.start();
					}
					catch(Throwable t){
					}
				}
	}
	/**
	 * Stops and drops the animation, so the next showLoadingView builds a fresh one; a missing
	 * root view is tolerated.
	 */
	public void hideLoadingView(){
		if(frameAnimationTwo != null){
			frameAnimationTwo.stop();
		}
		
		if (thisActivity != null)
			thisActivity.findViewById(R.id.loadingSpiral).setVisibility(View.GONE);
		frameAnimationTwo =  null;
		
	}
	/**
	 * Clears id 0, the shared notification id and one more fixed id before a fresh notification is
	 * posted under NOTFICATION_ID.
	 */
	void cancelAllUnrequiredNotifications(NotificationManager mNotificationManager){
		mNotificationManager.cancel(0);
		mNotificationManager.cancel(NotificationData.NOTFICATION_ID);
		mNotificationManager.cancel(17622);

	}
	/**
	 * Maps the stored channel index to a display name: 0 first, 1 second, 2 third, 3 fourth, 4
	 * archive. An unset preference reads as 0 and gives the first channel's name, and values
	 * outside 0–4 give null. Names are loaded from resources the first time they are needed.
	 */
	public String getChannelName(){
		String result = null;
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int currentChannelBeingPlayed = mPref.getInt(getString(R.string.pref_channel), 0);
		if(CHANNEL_NAME_ONE == null){
			CHANNEL_NAME_ONE = getString(R.string.channel_one);
		}
		if(CHANNEL_NAME_TWO == null){
			CHANNEL_NAME_TWO = getString(R.string.channel_two);
		}
		if(CHANNEL_NAME_THREE == null){
			CHANNEL_NAME_THREE = getString(R.string.channel_three);
		}
		if(CHANNEL_NAME_FOUR == null){
			CHANNEL_NAME_FOUR = getString(R.string.channel_four);
		}
		if(CHANNEL_NAME_ARCHIVE == null){
			CHANNEL_NAME_ARCHIVE = getString(R.string.archive_simple);
		}
		switch (currentChannelBeingPlayed) {
		case 0:
			result = CHANNEL_NAME_ONE;
			break;
		case 1:
			result = CHANNEL_NAME_TWO;
			break;
		case 2:
			result = CHANNEL_NAME_THREE;
			break;
		case 3:
			result = CHANNEL_NAME_FOUR;
			break;
		case 4:
			result = CHANNEL_NAME_ARCHIVE;
			break;
		default:
			break;
		}
		return result;
	}
	private String CHANNEL_NAME_ONE, CHANNEL_NAME_TWO;
	String CHANNEL_NAME_THREE, CHANNEL_NAME_FOUR, CHANNEL_NAME_ARCHIVE;

	/**
	 * Builds the media notification. Messages containing the playing or paused text get a custom
	 * notification with the program name from the current slot (or "D100"), a content intent to
	 * Launcher, and a play or pause action sent to NotificationsButtonPressReceiver. Other
	 * messages go through NotificationData. Both paths post only when the text differs, ignoring
	 * case, from ChannelOne.lastNotification; when a service exists, the notification is made
	 * foreground.
	 */
	@SuppressLint("NewApi") 
	void updateNotification(String msg,boolean toNotify){
		Log.e("D100 Service","update notif: " + msg);	
		NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		try{
		if(msg.contains(ChannelTwo.this.text_playing) || msg.contains(ChannelTwo.this.text_paused)){
			Log.e("I'm in the msg contain textplaying block", "ok");
			String currentProgram = null;
			TimeSlot t = PlayersActivity.getCurrentProgram(1);
			Program p = null;
			Log.e("the timeslot is", " "+t);
			if(t != null){
				p = PlayersActivity.nameOfProgramWithId(t.pid);
			}
			Log.e("the program is", " "+p);
			if(p != null){
				currentProgram = p.name;
			}
			
			if(currentProgram == null){
				currentProgram = "D100";
			}
			boolean isForPlay = false;
			// Buffering is checked before playing, and both set a pause action. Example: any text
			// containing the buffering string becomes exactly text_buffering, with a pause button.
			if(msg.toLowerCase().contains(ChannelTwo.this.text_buffering.toLowerCase())){
				msg = ChannelTwo.this.text_buffering;
				isForPlay = true;
			}
			else if(msg.toLowerCase().contains(ChannelTwo.this.text_playing.toLowerCase())){
				msg = String.format(ChannelTwo.this.getString(R.string.text_playing),currentProgram,this.getChannelName());
				Log.e("the final msg is", " "+msg);
				isForPlay = true;
			}
			else if(msg.toLowerCase().contains(ChannelTwo.this.text_paused.toLowerCase()) && isStartingUpFirstTime && D100Service.instance == null){
				if(PlayersActivity.instance != null && PlayersActivity.instance.isStartingUpFirstTime ){
					msg = ChannelTwo.this.getString(R.string.text_d100_start_up_text);
				}else{
					if(currentProgram != null && currentProgram.length()>= 1){
						msg = this.getChannelName();
					}else{
						msg = ChannelTwo.this.getString(R.string.text_d100);
					}
				}
			}
			
			if(ChannelOne.lastNotification== null || ChannelOne.lastNotification.length()<= 0 ||  !ChannelOne.lastNotification.equalsIgnoreCase(msg)){
				//Illd like to cancel all notifications
				cancelAllUnrequiredNotifications(mNotificationManager);
				
				Intent intent = new Intent(getActivity(), NotificationsButtonPressReceiver.class);
				Intent intentPlayer = new Intent(getActivity(), Launcher.class);
			    
			    
			    PendingIntent pIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
			    PendingIntent pIntentPlayer = PendingIntent.getActivity(getActivity(), 0, intentPlayer, 0);
			    Notification noti = new Notification.Builder(getActivity())
			        .setContentTitle(""+currentProgram)
			        .setContentText(msg)
			        .setSmallIcon(R.drawable.icon)
			        .setContentIntent(pIntentPlayer)
			        .addAction( isForPlay ? R.drawable.notif_pause : R.drawable.notif_play,  isForPlay ? getString(R.string.pause_text) : getString(R.string.play_text), pIntent).build();
			  // FLAG_NO_CLEAR stops a clear-all from removing the notification.
			  noti.flags |= Notification.FLAG_NO_CLEAR;
			  if(D100Service.instance != null){
				  Log.e("ChannelOneNotificationManager", "I'm using startForeground");
				  D100Service.instance.startForeground(NotificationData.NOTFICATION_ID, noti);
			  }else{
				  Log.e("ChannelOneNotificationManager", "I'm using notify");
				  mNotificationManager.notify(NotificationData.NOTFICATION_ID, noti);
			  }
			  
				ChannelOne.lastNotification = msg;
			}
		}else{
			if(msg.toLowerCase().contains(text_buffering.toLowerCase())){
				msg = text_buffering;
			}
			NotificationData notificationData = new NotificationData(getActivity());
			Notification n = notificationData.SetNotification(R.drawable.icon, msg , "D100", msg, PlayersActivity.class,toNotify);
			if(ChannelOne.lastNotification== null || ChannelOne.lastNotification.length()<= 0 ||  !ChannelOne.lastNotification.equalsIgnoreCase(msg)){
				cancelAllUnrequiredNotifications(mNotificationManager);
				if(D100Service.instance != null){
					Log.e("ChannelOneNotificationManager", "I'm using notify");
					D100Service.instance.startForeground(NotificationData.NOTFICATION_ID, n);
				}else{
					Log.e("ChannelOneNotificationManager", "I'm using notify");
					mNotificationManager.notify(NotificationData.NOTFICATION_ID, n);
				}
				ChannelOne.lastNotification = msg;
			}
		}
		}
		catch(Throwable t){
			// If building failed, the text is rewritten in the same way but posted through
			// NotificationData without the duplicate check, and lastNotification is updated before
			// posting.
			String currentProgram = null;
			if(msg.toLowerCase().contains(text_paused.toLowerCase()) && isStartingUpFirstTime && D100Service.instance == null){
				msg = this.getString(R.string.text_d100);
			}
			PlayersActivity instance = PlayersActivity.instance;
			TimeSlot ts = PlayersActivity.getCurrentProgram(1);
			if(ts != null && PlayersActivity.instance != null){
				Program p = PlayersActivity.nameOfProgramWithId(ts.pid);
				if(p != null){
					currentProgram = p.name;
				}
			}
			
			if(currentProgram == null){
				currentProgram = "D100";
			}
			if(msg.toLowerCase().contains(text_buffering.toLowerCase())){
				msg = ChannelTwo.this.text_buffering;
			}
			else if(msg.toLowerCase().contains(text_playing.toLowerCase())){
				msg = String.format(ChannelTwo.this.getString(R.string.text_playing),currentProgram,this.getChannelName());
			}
			Log.e("msg is now"," "+msg);
			NotificationData notificationManagerLocal = new NotificationData(getActivity());
			Notification n = notificationManagerLocal.SetNotification(R.drawable.icon, msg , "D100", msg, PlayersActivity.class, toNotify);
			ChannelOne.lastNotification = msg;
			cancelAllUnrequiredNotifications(mNotificationManager);
			 if(D100Service.instance != null){
				 D100Service.instance.startForeground(NotificationData.NOTFICATION_ID, n);
				 Log.e("ChannelOneNotificationManager", "I'm using startForeground");
			 }else{
				 Log.e("ChannelOneNotificationManager", "I'm using notify");
				mNotificationManager.notify(NotificationData.NOTFICATION_ID, n);
			}

		}
	}

	/**
	 * Returns the handler of the root view, or null before inflation or while the view is not
	 * attached.
	 */
	public Handler getHandler(){
		return thisActivity != null ? thisActivity.getHandler() : null;
	}

	/**
	 * Lets the user pick audio or video directly. Permissions are read again first. Both choices
	 * stop audio while keeping the stored flag, save the video preference and start
	 * CallDecisionTaker with the argument 1. The buttons are disabled only after show(), because
	 * AlertDialog creates them then.
	 */
	public void confirmStartPhoneInAudioVideoDirect(){
		
		this.recheckEverything();
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				ChannelTwo.this.getActivity());
	 
			// set title
			alertDialogBuilder.setTitle(D100Archive.getStringFromPlayers(R.string.phone_in));
	 
			// set dialog message
			alertDialogBuilder
				.setMessage(D100Archive.getStringFromPlayers(R.string.phone_in_warning))
				.setCancelable(false)
				.setPositiveButton(D100Archive.getStringFromPlayers(R.string.audio_call),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						boolean wasPlaying = getIsPlaying();
						stopMediaPlayer();
						setIsPlaying(wasPlaying);
						SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor e = mPref.edit();
						e.putBoolean(D100Archive.getStringFromPlayers(R.string.pref_allow_video_call),false);
						e.commit();
						Log.e("I'm in call now onclick", " ok");
						CallDecisionTaker ct = new CallDecisionTaker(getActivity(),1,false);
						if (Build.VERSION.SDK_INT >= 11) {
				            ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				        } else {
				            ct.execute();
				        }
					}
				  }).
				setNeutralButton(D100Archive.getStringFromPlayers(R.string.video_call),new DialogInterface.OnClickListener() {
				
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						boolean wasPlaying = getIsPlaying();
						stopMediaPlayer();
						setIsPlaying(wasPlaying);
						SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor e = mPref.edit();
						e.putBoolean(D100Archive.getStringFromPlayers(R.string.pref_allow_video_call),true);
						e.commit();
						Log.e("I'm in call now onclick", " ok"); 
						CallDecisionTaker ct = new CallDecisionTaker(getActivity(),1,true);
						if (Build.VERSION.SDK_INT >= 11) {
				            ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				        } else {
				            ct.execute();
				        }
					}
				  })
				.setNegativeButton(D100Archive.getStringFromPlayers(R.string.phone_in_cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();
					}
				});
	 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				
				// show it
				alertDialog.show();
				
				if(!isAudioCallAllowed){
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
				if(!isVideoCallAllowed){
					alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
				}
	}
	ImageView broadCornerIcon;
	View.OnClickListener toggleSpeed;
	private View rightButton ,leftButton,header;
	public View back , reload ,forward;
	View postNow;
	
	
	/**
	 * Back and forward move through the expanded browser's history.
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
	 * Acts only on ACTION_UP but consumes every event. Switches the pager to the third channel
	 * with the switch buttons disabled around the change and comeBackToMain called before and
	 * after.
	 */
	View.OnTouchListener scrollToRight = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.e("ChannelTwoGoRightButtonOnClick","PlayersActivity.instance.mChannelChangerViewPager size is "+PlayersActivity.instance.mChannelChangerViewPager.getChildCount());
			if(event.getAction() == MotionEvent.ACTION_UP){
					if(PlayersActivity.instance != null){
						PlayersActivity.instance.enableDisableRightLeftButtons(false);
						PlayersActivity.instance.comeBackToMain();
						PlayersActivity.instance.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_THREE_POSITION);
						PlayersActivity.instance.enableDisableRightLeftButtons(true);
						
						PlayersActivity.instance.comeBackToMain();
				}
			}
			
			return true;
		}
	};
	
	/**
	 * Mirror of scrollToRight that switches to the first channel.
	 */
	View.OnTouchListener scrollToLeft = new View.OnTouchListener() {
		
	public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP){
				if(PlayersActivity.instance != null){
					PlayersActivity.instance.enableDisableRightLeftButtons(false);
					PlayersActivity.instance.comeBackToMain();
					PlayersActivity.instance.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_ONE_POSITION);
					PlayersActivity.instance.enableDisableRightLeftButtons(true);
					PlayersActivity.instance.comeBackToMain();
					}
				}
			return true;
		}
	};
	boolean firstTimeInVolumeSliderBlock;
	SeekBar.OnSeekBarChangeListener volumeChangedListerner = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// While the flag is set, one progress change is ignored and the flag cleared. After
			// that, only changes made by the user reach setVolume, so progress set from code is
			// not sent back.
			if(firstTimeInVolumeSliderBlock){
				firstTimeInVolumeSliderBlock = false;
			}else{
			if(fromUser){
			Log.e("VolumeControlSetter","setting the volume via the slider, progress is "+progress);
			if(PlayersActivity.instance != null){
					PlayersActivity.instance.setVolume(progress);
			}
			}
			}
		}
	};
	
	/**
	 * Closes the volume panel, marks it hidden for VolumeValueUpdater, and opens the audio/video
	 * call dialog rather than showing layoutTwo.
	 */
	View.OnClickListener layoutTwoShowHide = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			layoutOne.setVisibility(View.GONE);
			VolumeValueUpdater.isVisible = false;
				confirmStartPhoneInAudioVideoDirect();
		}
	};
	/**
	 * Toggles the volume panel after closing the call panel, and mirrors the result in
	 * VolumeValueUpdater.isVisible.
	 */
	View.OnClickListener layoutOneShowHide = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			layoutTwo.setVisibility(View.GONE);
			int visibility = layoutOne.getVisibility();
			if(visibility==View.VISIBLE){
				layoutOne.setVisibility(View.GONE);
				VolumeValueUpdater.isVisible = false;
			}
			else{
				layoutOne.setVisibility(View.VISIBLE);
				VolumeValueUpdater.isVisible = true;
			}
		}
	};

	/**
	 * Recycles the bitmap on its own thread, and only on Gingerbread and earlier; later versions
	 * leave it to the garbage collector. A failure is logged with the stack trace joined one frame
	 * per line.
	 */
	class BitmapRecycler extends Thread{
		Bitmap bitmap;
		BitmapRecycler(Bitmap b){
			bitmap = b;
		}
		@Override
		public void run(){
			if(bitmap != null){
				try{
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD){
						bitmap.recycle();
					}
				}catch(Throwable t){
					StackTraceElement[] stes = t.getStackTrace();
					String message = " ";
					for(StackTraceElement s : stes){
						message = message + s + "\n";
					}
					Log.e("recycle bitmap exception", message);
					return;
				}
			}
		}
	}

	class BroadcastUpdater extends Thread{
		boolean stopExecuting = false;
		@Override
		public void run(){
		}
	}
}
