/*
 * Drives the player page for one radio channel, stored as channel index 2 in preferences and shown
 * under the channel-three title. onCreateView inflates the layout and wires the play button, two
 * web views (a broadcast strip and an in-page browser), call and volume panels, and the
 * channel-switch controls. onResume reloads the broadcast strip and matches the play icon to the
 * saved state. Playback state is shared with the other channel pages through the default
 * SharedPreferences keys "isPlaying" and pref_channel, and D100Service does the actual playing.
 * Most handlers go through the static PlayersActivity.instance and the shared ChannelOne fragment
 * for images, menus and schedule lookups.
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
import android.content.SharedPreferences.Editor;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
 * The lint suppression covers the anonymous Handler subclass kept in the handler field, which
 * queues location updates.
 */
@SuppressLint("HandlerLeak")
public class ChannelThree extends Fragment implements Callback, LinphoneSliders.LinphoneSliderTriggered
{

	
	public static final String PREFS_NAME = "d100";

	public View thisActivity = null;
	/**
	 * The stored "region" preference picks among these three streams in onCreateView and
	 * updateLocation: 1 picks the first, 2 the second, and any other value, including the default
	 * 3, picks the third.
	 */
	private final String stream_region1 = "http://radio.example:8000/Channel2-64AAC";
	private final String stream_region2 = "http://radio.example:8000/Channel2-128AAC";
	private final String stream_region3 = "http://203.0.113.10:8000/Channel2";
	/**
	 * Starts on the first stream, but onCreateView reassigns it from the region preference before
	 * anything compares it.
	 */
	private String stream_path = stream_region1;

	/**
	 * Filled from string resources in onCreateView; updateNotification matches incoming messages
	 * against these texts case-insensitively to choose the notification wording.
	 */
	private String text_d100 = "";
	private String text_playing = "";
	private String text_paused = "";
	private String text_noNetwork = "";
	private String text_buffering = "";
	private String text_checkLocation_when_stop = "";
	public View forward;
	public View back;
	
	 View playPauseButton;
	 public View reload;
	 View broadCornerButton;
	 ImageView broadCornerIcon;
	 public VideoEnabledWebView broadcorner;
	 VideoEnabledWebView expandedView;
	 View postNow;
	 View previewSpace;
	 View video;

	/**
	 * Holds a NotificationData helper, not the system NotificationManager; updateNotification
	 * fetches the system manager into a local of the same name.
	 */
	NotificationData notificationManager;
	private TextView currentProgram;
	String expandedViewURL;

	/**
	 * frameAnimation is the buffering spinner shown in the play button (state 3).
	 * frameAnimationTwo belongs to the schedule loading spiral and is set back to null by
	 * hideLoadingView, so the next showLoadingView loads a fresh drawable.
	 */
	private AnimationDrawable frameAnimation;
	private AnimationDrawable frameAnimationTwo;


	/**
	 * Filled lazily by getChannelName the first time each name is needed.
	 */
	private String CHANNEL_NAME_ONE;
	private String CHANNEL_NAME_TWO;

	/**
	 * Set when the in-page browser opens; hidden again once page progress passes 90 or a load
	 * error arrives.
	 */
	protected View loader;

	private View goLeft;
	private View goRight;

	private View header;
	private View rightButton;

	private View leftButton;
	private static final int CLICK_ON_WEBVIEW = 1;

	private static final int CLICK_ON_URL = 2;

	/**
	 * Assigned in onCreateView and read for the region when play is pressed; some methods shadow
	 * it with a local of the same name.
	 */
	private SharedPreferences mPref;

	private WebViewClient client;
	Runnable connectivityRunnable;
	/**
	 * The sliding call widget reports to this fragment: the left handle asks for an audio call,
	 * the right handle for a video call when the device supports video.
	 */
	private LinphoneSliders mIncomingCallWidget;

	/**
	 * Refreshed by recheckEverything on each resume and before the direct call dialog;
	 * refillEverthing and that dialog read them to enable or disable call controls.
	 */
	private boolean isAudioCallAllowed;
	private boolean isVideoCallAllowed;
	
	public static boolean isGuest=true;
	/**
	 * Set to true each time onCreateView runs; updateNotification checks it when choosing the text
	 * for a paused notification.
	 */
	public static boolean isStartingUpFirstTime=false;
	/**
	 * Copied from ReadCredentials by getUserNamePassword; isChannelTwoPlayAllowed and
	 * doLoginAutomatically decide whether playback may start outside region 1.
	 */
	boolean isArchiveListenAllowed;
	boolean isArchiveDownloadAllowed;
	boolean isChannelTwoPlayAllowed;
	String name;
	String username;
	String password;
	String email;
	String membership;
	String accessValidTill;
	private ImageView spinner;
	boolean doLoginAutomatically;
	
	String CHANNEL_NAME_THREE;
	String CHANNEL_NAME_FOUR;
	String CHANNEL_NAME_ARCHIVE;
	WifiManager.WifiLock wifiLock;
	/**
	 * The starting value names channel 2 with no font size; onResume replaces it with channel 3
	 * and a font size for the screen. The broadcast strip's client compares link URLs against this
	 * exact string.
	 */
	public static String theBroadCastLink=D100Application.SERVER_TO_USE+
			"broadcast.php?channel=2&font=";
			

	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		
	}
	/**
	 * Calls getAllNetworkInfo again on every pass and returns true as soon as any network reports
	 * CONNECTED; an empty array gives false.
	 */
	public boolean isConnected()
	{
		ConnectivityManager conMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		for(int i=0;i<conMgr.getAllNetworkInfo().length;i++)
			if(conMgr.getAllNetworkInfo()[i].getState() == NetworkInfo.State.CONNECTED)
				return true;
		return false;
	}

	private VideoEnabledWebChromeClient webChromeClient;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.e("D100ChannelThree","in oncreate");
		// Reset on every view build, so a notification for a paused state after this point can use
		// the start-up wording.
		isStartingUpFirstTime=true;
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// setPlayPauseButton takes its play and pause images from the shared ChannelOne fragment,
		// so the images are cached there if they are missing; failures to load them are ignored.
		if(PlayersActivity.instance!=null && PlayersActivity.instance.channelOneFragment!=null)
		{
			
			if(PlayersActivity.instance.channelOneFragment.getPauseButton()==null)
			{
			try
			{
				PlayersActivity.instance.channelOneFragment.setPauseButton(getResources().getDrawable(R.drawable.pause_press));
			}catch(Throwable t)
			{
				
			}
			}
		}
		if(PlayersActivity.instance!=null)
		{
			// Creates the ChannelOne fragment when it is missing, so the image getters and setters
			// below and in setPlayPauseButton have an object to work on.
			if(PlayersActivity.instance.channelOneFragment==null)
			{
				PlayersActivity.instance.channelOneFragment=new ChannelOne();
			}
			if(PlayersActivity.instance.channelOneFragment!=null &&
					PlayersActivity.instance.channelOneFragment.getPlayButton()==null)
			{
				try
				{
					PlayersActivity.instance.channelOneFragment.setPlayButton(getResources().getDrawable(R.drawable.play_press));
				}catch(Throwable t)
				{
					
				}
			}
		}
		
		
		// Loaded once per fragment; if the resource cannot be cast the field stays null, and
		// setPlayPauseButton checks for null before starting or stopping it.
		if(frameAnimation == null)
		{
			try
			{
				frameAnimation =(AnimationDrawable)getResources().getDrawable(R.drawable.black_spining_progress_indicator);
			}catch(Throwable t)
			{
				
			}
			
		}
			
		try
		{
			// If inflation fails, a blank View is returned at once, all later wiring is skipped
			// and the view fields stay null.
			thisActivity = inflater.inflate(R.layout.player_one, container, false);
		}catch(Throwable t)
		{
			return new View(getActivity());
		}
		((TextView)thisActivity.findViewById(R.id.heading)).setText(getString(R.string.channel_three));
		
		expandedView  = (VideoEnabledWebView)thisActivity.findViewById(R.id.inPageWebView);

		
		back =  thisActivity.findViewById(R.id.back);
		reload =thisActivity.findViewById(R.id.reload);
		
		rightButton = thisActivity.findViewById(R.id.rightButton);
		
		leftButton = thisActivity.findViewById(R.id.leftButton);
		header = thisActivity.findViewById(R.id.heading);
		
		// The touch listener set next consumes every touch by returning true, so this click
		// handler does not run; the page switch happens on ACTION_UP inside scrollToRight.
		rightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		

		rightButton.setOnTouchListener(scrollToRight);
		leftButton.setOnTouchListener(scrollToLeft);
		header.setOnTouchListener(scrollToRight);
		
		forward =  thisActivity.findViewById(R.id.forward);
		spinner = (ImageView)thisActivity.findViewById(R.id.spinner);
		back.setOnClickListener(goBack);
		forward.setOnClickListener(goForward);
		 previewSpace = thisActivity.findViewById(R.id.preview_space);
		 
		 // Progress above 90 counts as loaded: a report of 91 hides the loader and stops the
		 // shared spinner animation, while 90 leaves them running.
		 webChromeClient = new VideoEnabledWebChromeClient(thisActivity.findViewById(R.id.loading_view), (ViewGroup)previewSpace)
		 {
			 @Override
			 public void onProgressChanged(WebView view, int progress)
			 {
				 Log.e(" The progress is "," "+progress);
				 if(progress>90)
				 {
					 if(loader!=null)
					 {
						 loader.setVisibility(View.GONE);
					 }
					 
					 ((AnimationDrawable)PlayersActivity.instance.spinningGraphic).stop();
					 spinner.setImageDrawable(null);
				 }
			 }
		 };
		 
		 
			expandedView.setWebChromeClient(webChromeClient);
		 
		 goRight =thisActivity.findViewById(R.id.goRight);
		 goLeft =thisActivity.findViewById(R.id.goLeft);
		 
		 // If a side menu is open, the touch only closes it. Otherwise the pager moves to the
		 // channel-four page, with the switch buttons turned off while setCurrentItem runs. No
		 // action check is made, so every touch event, including down and up, runs this code.
		 goRight.setOnTouchListener(new OnTouchListener() {
			 
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(PlayersActivity.instance!=null && 
							(PlayersActivity.rightMenuShowing || PlayersActivity.leftMenuShowing))
					{
						PlayersActivity.instance.comeBackToMain();

					}
					else
					{
						if(PlayersActivity.instance!=null)
						{
							PlayersActivity.instance.enableDisableRightLeftButtons(false);
						}
						PlayersActivity.instance.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_FOUR_POSITION);
						PlayersActivity.instance.enableDisableRightLeftButtons(true);
					}
					return true;
				}
			});
		 // Moves the pager to the channel-two page, calling comeBackToMain both before and after
		 // the move so no side menu is left open.
		 goLeft.setOnClickListener(new OnClickListener()
		 {
			
			@Override
			public void onClick(View v)
			{
					if(PlayersActivity.rightMenuShowing || PlayersActivity.leftMenuShowing)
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
				

						PlayersActivity.instance.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_TWO_POSITION);
						PlayersActivity.instance.enableDisableRightLeftButtons(true);
						PlayersActivity.instance.comeBackToMain();
					}
					
			
				
			}
		});
		 
		 
		// The close control may be missing from the layout; when it exists it hides the preview
		// area and pauses the in-page browser.
		View closePreview=  thisActivity.findViewById(R.id.closePreview);
		if(closePreview != null)
		{
			closePreview.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					previewSpace.setVisibility(View.GONE);
					expandedView.onPause();
					
				}
			});
		}

		text_d100 = getString(R.string.text_d100);
		// With a template that has two %s slots, the first is filled with a literal "%s" and the
		// second with the channel name, so the stored text still carries one open slot.
		// updateNotification later fills that slot with the program name when it rebuilds the
		// text.
		text_playing = String.format( getString(R.string.text_playing),"%s",getString(R.string.channel_three) );
		text_paused = getString(R.string.text_paused);
		text_noNetwork = getString(R.string.text_noNetwork);
		text_buffering = getString(R.string.text_buffering);
		text_checkLocation_when_stop = getString(R.string.text_checkLocation_when_stop);

		Log.e("Channel 1", "onCreate()");


		// The TV button starts video for this channel on devices that support it. The play flag is
		// read first and written back after stopMediaPlayer, so the audio state is kept while
		// video plays.
		video =  thisActivity.findViewById(R.id.video);
		choose64k = (TextView)thisActivity.findViewById(R.id.button_64k);
		choose128k = (TextView)thisActivity.findViewById(R.id.button_128k);
	
		Log.e("VVPlayer","channel 2 video button is "+video);
		if (video != null) {
			Log.e("VVPlayer","setting on click");
			video.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if(!NonTvDevices.isCurrentDeviceNonTv())
					{
			            	
							VideoPlayer.isforArchivePlay=false;
							video.setEnabled(false);
							PlayersActivity.tvChannelName=D100Archive.getStringFromPlayers(R.string.channel_three);
							boolean wasPlaying=getIsPlaying();
							doneOnce=false;
							stopMediaPlayer();
							// Writing true here also sets pref_channel to 2, so getIsPlaying stays
							// true for this page after video ends.
							setIsPlaying(wasPlaying);
							VideoPlayer.theLink=D100Application.SERVER_TO_USE+
									"tv.php?channel=3&link=1";
			            	PlayersActivity.instance.initAndStartVlf(2);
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
		notificationManager =new NotificationData(getActivity());

		
		
		ImageView led_local_on = (ImageView)thisActivity.findViewById(R.id.local_on);
		ImageView led_local_off = (ImageView)thisActivity.findViewById(R.id.local_off);
		ImageView led_foreign_on = (ImageView)thisActivity.findViewById(R.id.foreign_on);
		ImageView led_foreign_off = (ImageView)thisActivity.findViewById(R.id.foreign_off);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	

		 // All four location lamps are hidden first; the queued handler message then runs
		 // updateLocation after onCreateView returns, and that shows the correct pair.
		 led_local_on.setVisibility(View.INVISIBLE);
		 led_local_off.setVisibility(View.INVISIBLE);
		 led_foreign_on.setVisibility(View.INVISIBLE);
		 led_foreign_off.setVisibility(View.INVISIBLE);
		 
			// The region choice here matches the one in updateLocation, so the first
			// updateLocation call finds the same stream and does not stop playback.
			if(settings.getInt("region", 3)==1)
			{
				stream_path=stream_region1;
			}
			else if(settings.getInt("region", 3)==2)
			{
				stream_path=stream_region2;
			}
			else
			{
				stream_path=stream_region3;
			}
			handler.sendEmptyMessage(0); // lights the location lamps
		

		
		if(!isConnected())
			Toast.makeText(getActivity(), text_noNetwork, Toast.LENGTH_LONG).show();

		ImageView v_play = (ImageView)thisActivity.findViewById(R.id.play);
		ImageView v_pause =  (ImageView)thisActivity.findViewById(R.id.pause);

		 playPauseButton = thisActivity.findViewById(R.id.playPauseButton);

		// The first icon uses only the isPlaying flag, without checking the channel. The
		// one-argument updateNotification has an empty body, so these calls post nothing; onResume
		// posts through the two-argument form.
		if (settings.getBoolean("isPlaying", false)) {
			v_play.setVisibility(View.INVISIBLE);
			v_pause.setVisibility(View.VISIBLE);
			updateNotification(text_playing);
		} else {
			v_play.setVisibility(View.VISIBLE);
			v_pause.setVisibility(View.INVISIBLE);
			updateNotification(text_d100);
		}

		// playpause button
		playPauseButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				 // touches on transparent pixels of the button go back to the main view
				 boolean touchPass = checkPixelTransparent((ImageView) v, (int) event.getX(), (int) event.getY());
				 // Returning true consumes the gesture so no click reaches playPauseButtonOnclick;
				 // touches on opaque pixels go to the view's own onTouchEvent, which performs the
				 // click.
				 if(touchPass)
				 {
					 Log.e("Called comeback to main from playbutton block","ok");
					 if(PlayersActivity.instance!=null)
					 {
						 PlayersActivity.instance.comeBackToMain();

					 }
					 return true;
				 }
				 else
				 {
					 return v.onTouchEvent(event);
				 }
				
			}
		});
		
		
		
		


	    
        
		playPauseButton.setOnClickListener(playPauseButtonOnclick);

		/**** Here I am launching the schedule *****/
		Log.logToFile("ChannelThreeOnCreate", "Setting the on click of the schedule button");
		// The schedule and settings buttons open the right and left menus held by PlayersActivity;
		// they get no listener when no activity instance exists.
		if(PlayersActivity.instance!=null)
		{
			thisActivity.findViewById(R.id.schedule).setOnClickListener(
					new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv, PlayersActivity.instance.rightMenu, false));
		}
		// Both call buttons go through the confirmation dialog; the video button asks for video
		// only when VideoSupportingDevices reports support, otherwise it sets up an audio call.
		thisActivity.findViewById(R.id.audioCallNow)
        .setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	onLeftHandleTriggered();
            }
        });
		
		thisActivity.findViewById(R.id.videoCallNow)
        .setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            	onRightHandleTriggered();
            }
        });
		
		ImageView settingButton = (ImageView)thisActivity.findViewById(R.id.settingsButton);
		if(PlayersActivity.instance!=null)
		{
			settingButton.setOnClickListener(
					new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv, 
							PlayersActivity.instance.leftMenu, true));
		}
		postNow = thisActivity.findViewById(R.id.post);
		
		postNow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		mIncomingCallWidget = (LinphoneSliders) thisActivity.findViewById(R.id.sliding_widget);
		mIncomingCallWidget.setOnTriggerListener(this);
		
		
		
		// The broadcast strip runs JavaScript so the served page can update itself; its content is
		// loaded in onResume, not here.
		broadcorner = (VideoEnabledWebView)thisActivity.findViewById(R.id.broadcast_message_corner);

		broadcorner.getSettings().setJavaScriptEnabled(true);
		broadcorner.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		broadcorner.getSettings().setPluginsEnabled(true);
		
		
		// On a load error the strip hides the loader, stops the spinner, blanks itself, and sets
		// up a single touch that clears its own listener and reloads the broadcast link.
		broadcorner.setWebViewClient(new WebViewClient() 
		{
			
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
            	if(loader!=null)
           	 {
           		 loader.setVisibility(View.GONE);
           	 }
            	if(PlayersActivity.instance!=null && PlayersActivity.instance.spinningGraphic!=null)
            	{
           	 		((AnimationDrawable)PlayersActivity.instance.spinningGraphic).stop();
            	}
           	 spinner.setImageDrawable(null);
         	 
         	 view.loadUrl("about:blank");
         	
		    	// a touch on the failed view reloads the broadcast
		    	broadcorner.setOnTouchListener(new OnTouchListener() {
		
		    		@Override
		    		public boolean onTouch(View v, MotionEvent event) {
		    			broadcorner.setOnTouchListener(null);
		    			broadcorner.loadUrl(theBroadCastLink);
		    			return true;
		    		}
		    	});
            }
			
			// Only a link equal to the current broadcast link loads inside the strip; any other
			// URL is handed to an external viewer, and if no app can open it the link is logged
			// and dropped. Returning true stops the WebView from loading it on its own.
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    {
				
				if(url.equals(theBroadCastLink))
				{
					view.loadUrl(url);

				}
				else
				{
					Uri uri = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					try
					{
						startActivity(i);
					}
					catch(ActivityNotFoundException e)
					{
						Log.e("ChannelThree","no handler for "+url);
					}
				}
		        return true;
		    }

		});
	
		 // currentProgramField and currentProgram are bound to the same view; setSelected(true)
		 // lets a single-line marquee scroll.
		 currentProgramField = (TextView)thisActivity.findViewById(R.id.current_program);
		 currentProgramField.setSelected(true);
		 broadCornerButton = thisActivity.findViewById(R.id.current_program_button);
		
		 broadCornerIcon = (ImageView)thisActivity.findViewById(R.id.current_program_icon);
		 // Opens the in-page browser on the current program's page for channel index 2, or on the
		 // default page when the program has no link or a blank one. For example, a link of "   "
		 // trims to length 0, so the default stays. Showing the area is posted so it happens after
		 // the load call returns.
		 this.fullScreenBrowserShow = new OnClickListener()
		    {
		    	
		    
				@Override
				public void onClick(View v) {
					
					Log.e("The view is"," "+previewSpace);
					expandedViewURL="http://m.facebook.com/ExampleStation";
							
					Program p=null;
					PlayersActivity playersActivity = PlayersActivity.instance;
					TimeSlot t = playersActivity.getCurrentProgram(2);
					Log.e("t is"," "+t);
					if(t!=null)
					{
						p = playersActivity.nameOfProgramWithId(t.pid);
					}
					Log.e("p is"," "+p);
					if(p!=null)
					{
						Log.e("p.facebookURL is"," "+p.facebookURL);
						if(p.facebookURL!=null && p.facebookURL.trim().length()>0)
						{
							expandedViewURL=p.facebookURL;
							
						}
					}
					 expandedView.loadUrl(expandedViewURL);
					 loader = thisActivity.findViewById(R.id.loading_view);
					 previewSpace.post(new Runnable() {
						
						@Override
						public void run() {
							previewSpace.setVisibility(View.VISIBLE);
							 if(loader!=null)
							 {
								 loader.setVisibility(View.VISIBLE);
							 }
								 
							 
							 spinner.setImageDrawable(PlayersActivity.instance.spinningGraphic);
							 ((AnimationDrawable)PlayersActivity.instance.spinningGraphic).start();
						}
					});
				

				}
			};
		 broadCornerButton.setOnClickListener(fullScreenBrowserShow);

			 
			 expandedView.getSettings().setJavaScriptEnabled(true);
			 expandedView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			 expandedView.getSettings().setPluginsEnabled(true);
			 
			 expandedView.getSettings().setBuiltInZoomControls(true);
			 expandedView.getSettings().setLoadWithOverviewMode(true);
			 expandedView.getSettings().setUseWideViewPort(true);

			 // Does the same URL choice as the open handler, but into a local variable, so the
			 // expandedViewURL field keeps its old value; it also shows no loader or spinner.
			 if(reload != null)
			 {
				 reload.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.e("The view is"," "+previewSpace);
						String expandedViewURL="http://m.facebook.com/ExampleStation";
								
						Program p=null;
						PlayersActivity playersActivity = PlayersActivity.instance;
						TimeSlot t = playersActivity.getCurrentProgram(2);
						Log.e("t is"," "+t);
						if(t!=null)
						{
							p = playersActivity.nameOfProgramWithId(t.pid);
						}
						Log.e("p is"," "+p);
						if(p!=null)
						{
							Log.e("p.facebookURL is"," "+p.facebookURL);
							if(p.facebookURL!=null && p.facebookURL.trim().length()>0)
							{
								expandedViewURL=p.facebookURL;
								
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
	
				
		// Tablets get a desktop browser identity and other devices a phone identity, so the loaded
		// pages serve the matching layout.
		String ua="Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.63 Safari/537.31";
		if(PlayersActivity.isTablet())
		{
			Log.e("p.facebookURL"," setting to desktop ua ");
			expandedView.getSettings().setUserAgentString(ua);
		}
		else
		{
			expandedView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");	
		}
			
		 // On an error the browser blanks itself and sets up a one-shot touch that retries the
		 // failed URL.
		 expandedView.setWebViewClient(new WebViewClient() 
		 
		 {
		
	            @Override
	            public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl)
	            {
	            	
	            	view.loadUrl("about:blank");
	            	Log.e("p.facebookURL"," I received an error");
	            	
	            	// A one-shot listener: the first touch after an error removes itself and loads
	            	// the failed URL again.
	            	expandedView.setOnTouchListener(new OnTouchListener() {
				
	            		@Override
	            		public boolean onTouch(View v, MotionEvent event) {
	            			expandedView.setOnTouchListener(null);
	            			expandedView.loadUrl(failingUrl);
	            			return true;
	            		}
	            	});
	            }
				
				// Any URL starting with "http", including https, loads in place. Other schemes
				// close the preview, clear history and cache, and go to an external app if one
				// exists.
				@Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) 
			    {
					if(url.startsWith("http"))
					{
						view.loadUrl(url);
					}
					else
					{
						previewSpace.setVisibility(View.GONE);
						view.clearHistory();
						view.clearCache(true);
						Uri uri = Uri.parse(url);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						try
						{
							startActivity(i);
						}
						catch(ActivityNotFoundException e)
						{
							Log.e("ChannelThree","no handler for "+url);
						}
					}
					
			        return true;
			    }

				

	        });
		
	
		/****** GETTING THE CURRENT PROGRAM *******/
		 currentProgram = (TextView) thisActivity.findViewById(R.id.current_program);
		 currentProgram.setOnClickListener(sharer);
			// Before layout the height is usually 0. On phones at SDK 9 or later the top padding
			// is minus (height minus text size) times 0.8: with height 50 and text size 20 that is
			// -24, and with height 0 it is +16. Below SDK 9 the factor is one half, and tablets
			// and small screens keep their padding.
			double viewHeight = (double) currentProgram.getHeight();
			double textHeight = (double) currentProgram.getTextSize();
			
			if(!PlayersActivity.isTablet() && !PlayersActivity.isSmall() && Build.VERSION.SDK_INT>=9)
			{
				double aptMargin = 0- (viewHeight - textHeight) * 0.8;
				currentProgram.setPadding(5, (int) aptMargin, 5, 0);
			}
			else if(Build.VERSION.SDK_INT<9)
			{
				double aptMargin = 0- (viewHeight - textHeight) / 2.0;

				currentProgram.setPadding(5,(int) aptMargin , 5, 0);
			}
			
		PlayersActivity.applyFontsToAll(thisActivity);	

		
		// With no programs or schedule loaded yet, the spinner shows and the program text stays
		// empty; otherwise the current slot for channel index 2 is looked up and handed to
		// PlayersActivity.
		if(PlayersActivity.programsList==null ||
		PlayersActivity.programsList.size()<1 ||
		PlayersActivity.channelSchedule==null || 
		PlayersActivity.channelSchedule.size()<1
		)
		{
			showLoadingView();
		}
		else
		{
			Program p = null;
			PlayersActivity playersActivity = PlayersActivity.instance;
			TimeSlot t = playersActivity.getCurrentProgram(2);
			if(t!=null)
			{
				p = playersActivity.nameOfProgramWithId(t.pid);
			}
			if(p!=null && PlayersActivity.instance!=null)
			{

				
				PlayersActivity.instance.setCurrentProgram(p,2);
				
			}
		}
		

		// A tap on any part of the page not taken by a child view closes an open side menu.
		thisActivity.setOnClickListener(new OnClickListener()
		         {
		             public void onClick(View v) {
		            	 PlayersActivity.instance.comeBackToMain();
		             }
		         }
		);
		
		// Pages that declare no charset are read as UTF-8.
		WebSettings bcSettings = broadcorner.getSettings();
        bcSettings.setDefaultTextEncodingName("utf-8");
        
        WebSettings evSettings = expandedView.getSettings();
        evSettings.setDefaultTextEncodingName("utf-8");
		
		Log.e("D100ChannelThree","returning thisActivity");
		// layoutOne is the volume panel and layoutTwo the call panel. Both start hidden; the
		// volume band and icon toggle the first, while the call band and the second video button
		// open the call dialog.
		layoutOne = thisActivity.findViewById(R.id.layout_one);
		layoutTwo = thisActivity.findViewById(R.id.layout_two);
		volumeBar = thisActivity.findViewById(R.id.volumeBand);
		

		callBar = thisActivity.findViewById(R.id.call_band);

		volumeBar.setOnClickListener(layoutOneShowHide);
		callBar.setOnClickListener(layoutTwoShowHide);
		layoutOne.setVisibility(View.GONE);
		layoutTwo.setVisibility(View.GONE);
		
		volume = (ImageView)thisActivity.findViewById(R.id.audioCallNow2);
		volume.setOnClickListener(layoutOneShowHide);

		thisActivity.findViewById(R.id.videoCallNow2).setOnClickListener(layoutTwoShowHide);
			
			
		
		volumeControl = (VerticalSeekBar)thisActivity.findViewById(R.id.volumeSlider);

		Log.e("VolumeControlSetter","setting listener");
		volumeControl.setOnSeekBarChangeListener(volumeChangedListerner);
		layout_type = thisActivity.findViewById(R.id.layout_type);
		layout_type.setVisibility(View.GONE);
		return thisActivity;
	}

	/**
	 * Each view is checked for null because this may be called before onCreateView has built the
	 * page.
	 */
	public void enableDisableSwitchers(boolean b)
	{
		if(rightButton!=null)
		{
			rightButton.setEnabled(b);
		}
		if(leftButton!=null)
		{
			leftButton.setEnabled(b);
		}
		if(header!=null)
		{
			header.setEnabled(b);
		}
		if(goRight !=null)
		{
			goRight.setEnabled(b);
		}

		if(goLeft !=null)
		{
			goLeft.setEnabled(b);
		}
		
	}

	/**
	 * Moves the slider to the values stored by updateVolume and shows the mute icon when the level
	 * is 0; errors setting the icon are ignored.
	 */
	void setAboutVolumeControl()
	{

	

		if(volumeControl!=null)
		{
			
			Log.e("VolumeControl","in method to set seekbar");
			volumeControl.setMax(maxVolume);
			volumeControl.setProgress(currentVolume);
			int val = currentVolume;
			
			if(val == 0)
			{
				try
				{
					volume.setImageResource(R.drawable.volume_mute);
				} catch(Throwable t){}
			}
			else 
			{
				
				try
				{
					volume.setImageResource(R.drawable.volume);
				} catch(Throwable t){}
			}

		}

		
	}


	/**
	 * Stores the values and posts the refresh to PlayersActivity's handler so the slider is
	 * changed on that handler's thread. Without a handler the values are kept and shown at the
	 * next successful post.
	 */
	public void updateVolume(int max, int current)
	{
		
		Log.e("VolumeControl","max is "+max+" current is "+current);
		maxVolume = max;
		currentVolume = current;
		if( PlayersActivity.instance!=null
				&& PlayersActivity.instance.h!=null && updateVolume!=null)
		PlayersActivity.instance.h.post(updateVolume);
	
	}
	
	/**
	 * When true, the next slider change is skipped and the flag is cleared.
	 */
	boolean firstTimeInVolumeSliderBlock;
	SeekBar.OnSeekBarChangeListener volumeChangedListerner = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser)
		{
			if(firstTimeInVolumeSliderBlock)
			{
				firstTimeInVolumeSliderBlock = false;
			}
			else
			{
				// setProgress in setAboutVolumeControl reports fromUser false, so only drags by
				// the user reach setVolume, and a volume refresh does not send the level back.
				if(fromUser)
				{
					Log.e("VolumeControlSetter","setting the volume via the slider, progress is "+progress);
					if( PlayersActivity.instance!=null )
					{
				    	PlayersActivity.instance.setVolume(progress);
					}
				}
			}
			
		}

	};
	
	/**
	 * State 1 shows ChannelOne's pause image, state 3 shows the running buffering spinner, and any
	 * other value shows ChannelOne's play image. Errors from missing images or fragments are
	 * ignored, so the icon may stay unchanged.
	 */
	public void setPlayPauseButton(int state)
	{
		Log.e("I'm in channel one setPlayPauseButton","state is"+state );
		if(playPauseButton != null)
		{
			if(state == 1)
			{
				((ImageView)playPauseButton).setBackgroundDrawable(null);
				if(frameAnimation!=null)
				{
					frameAnimation.stop();
				}
				Log.e("I'm in state == 1","state is"+state );
					try
					{
						((ImageView)playPauseButton).setImageDrawable(PlayersActivity.instance.channelOneFragment.getPauseButton());
						unselectButtons();
					} catch(Throwable t){}
					
			}
			else if(state == 3)
			{
				
				try
				{
					((ImageView)playPauseButton).setImageDrawable(frameAnimation);
					if(frameAnimation!=null)
					{
						frameAnimation.start();
					}
				} catch(Throwable t)
				{
					Log.e("SetPP", "Throwable thrown while creating animation drawable", t); 
				}
				

			}
			else
			{
				((ImageView)playPauseButton).setBackgroundDrawable(null);
				if(frameAnimation!=null)
				{
					frameAnimation.stop();
				}
				try
				{
					((ImageView)playPauseButton).setImageDrawable(PlayersActivity.instance.channelOneFragment.getPlayButton());
				} catch(Throwable t){}
			}
		}
	}
	
	
	
	

	boolean doneOnce=false;

	
	/**
	 * playPauseButton must already be set; the ChannelOne button is cleared too so neither page
	 * keeps a pressed look.
	 */
	public void unselectButtons()
	{
		playPauseButton.setSelected(false);
		if(PlayersActivity.instance!=null 
				&& PlayersActivity.instance.channelOneFragment!=null)
		{
			PlayersActivity.instance.channelOneFragment.playPauseButton.setSelected(false);
		}
	}
	
	


	/**
	 * A null view is allowed and replaced with the page's play button. The button is turned off
	 * while the handler runs and turned back on before returning.
	 */
	OnClickListener playPauseButtonOnclick = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if(v==null)
			{
				if(playPauseButton==null)
				{
					playPauseButton = thisActivity.findViewById(R.id.playPauseButton);
				}
				v=playPauseButton;
			}
			
			if(v!=null)
			{
				v.setEnabled(false);
			}
			PlayersActivity.comeBackToMainStatic();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			Editor e = settings.edit();
			int currentChannel=  settings.getInt(getString(R.string.pref_channel),2);
			boolean getIsPlaying=getIsPlaying();
			int region = mPref.getInt("region", 3);
			Log.e("ChannelTwoGetIsPlaying"," getIsPlaying is "+getIsPlaying);
			PlayersActivity.comeBackToMainStatic();
			// getIsPlaying is true only when this page's channel is the one playing, so this
			// branch stops playback and shows the play icon.
			if(getIsPlaying)
			{
				
				setPlayPauseButton(0);
				
				updateNotification(text_paused);
				
				stopMediaPlayer();
				Log.e("Current channel is",""+currentChannel);
				if(currentChannel!=2)
				{
					e.putInt(getString(R.string.pref_channel), 2);
					startMediaPlayer();
					setPlayPauseButton(1);
					PlayersActivity.comeBackToMainStatic();
				}
				updateNotification(text_paused);
				PlayersActivity.comeBackToMainStatic();
			}
			else
			{
				


				// Without a network the handler returns early: the button is turned back on and
				// the editor is never committed, so no preference changes.
				if(!isConnected())
				{
					Toast.makeText(getActivity(), text_noNetwork, Toast.LENGTH_LONG).show();
					if( v!= null )
					{
						 v.setEnabled(true);
					}
					return;
				}
				
				getUserNamePassword();

				// Outside region 1 a valid automatic login is required, otherwise the member login
				// flow starts for channel 2 and nothing plays. With region 3, a valid login and
				// isChannelTwoPlayAllowed false, the not-permitted toast shows instead. Region 1
				// plays with no credential check.
				if(region!=1 && !doLoginAutomatically)
				{
					D100MembersLogin.isForPlaying=true;
					D100MembersLogin.channelNumber=2;
					PlayersActivity.instance.channelOneFragment.showMemberLoginWithConfirmation();
					
					PlayersActivity.comeBackToMainStatic();
				}
				else if( ( region!=1 && !isChannelTwoPlayAllowed ) )
				{
					Toast.makeText(getActivity(), getString(R.string.channel_two_play_not_permitted), Toast.LENGTH_LONG).show();
					stopMediaPlayer();
					PlayersActivity.comeBackToMainStatic();
				}
				else
				{
					
					Toast.makeText(getActivity(), text_buffering, Toast.LENGTH_LONG).show();
					// Buffering state 3 is shown until something else calls setPlayPauseButton
					// with the playing state.
					e.putInt(getString(R.string.pref_channel), 2);
					setPlayPauseButton(3);
					updateNotification(text_playing);
					startMediaPlayer();
					
					PlayersActivity.comeBackToMainStatic();
				}
				PlayersActivity.comeBackToMainStatic();
			}
			if( v!= null )
			{
				 v.setEnabled(true);
			}
			
			// Commits pref_channel 2 when a play or switch branch wrote it; startMediaPlayer has
			// already committed the same value through setIsPlaying.
			e.commit();
			PlayersActivity.comeBackToMainStatic();
			if(PlayersActivity.instance!=null)
			{
				PlayersActivity.instance.comeBackToMainthreadSafe();
			}
		}
	};

	/**
	 * The pressed-play bitmap is scaled to the button size on first use and kept on the ChannelOne
	 * fragment for both pages, so later size changes keep the first scale. Any error, such as
	 * touch coordinates outside the bitmap, leaves the color black with full alpha, which counts
	 * as opaque. Only a pixel with alpha 0 returns true.
	 */
	private boolean checkPixelTransparent(ImageView iv, int x, int y) 
	{
		int color = Color.BLACK;
		try
		{

			 if( PlayersActivity.instance!=null && PlayersActivity.instance.channelOneFragment!=null && PlayersActivity.instance.channelOneFragment.scaledBitmap==null)
			 {
				 BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.play_pressed);
				 PlayersActivity.instance.channelOneFragment.scaledBitmap = Bitmap.createScaledBitmap(bd.getBitmap(), iv.getWidth(),iv.getHeight(), true);
			 }
			 color = PlayersActivity.instance.channelOneFragment.scaledBitmap.getPixel(x, y);
		} catch(Throwable t){}
		
        try
        {
        	Log.e("x is "+x+" y is "+y,"Color.alpha(bitmap.getPixel(x, y) is "+Color.alpha(color));
    		if(Color.alpha(color)==0)
    		{	
    			return true;
    		}
    		else
    		{
    			return false;
    		}
        } catch(Exception e)
        {
        	return false;
        }
         

    }

	@Override
	public void onPause()
	{
		Log.e("Channel Three","onPause");
		
		super.onPause();

		
	}

	/**
	 * Everything runs inside a catch-all, so a failure midway is logged and the rest of the
	 * refresh is skipped.
	 */
	@Override
	public void onResume()
	{
		try
		{
			super.onResume();
			Log.e("D100ChannelThree","in onresume");
			doneOnce=false;
			// recheckEverything must run before refillEverthing, which enables call controls from
			// the flags it sets.
			recheckEverything();
			refillEverthing();
			Log.e("D100ChannelThree","onResume");
			Log.e("D100ChannelThree","ChannelThreeGetIsPlaying() is"+getIsPlaying());
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			int currentChannel = settings.getInt(getString(R.string.pref_channel),0);
			Log.e("D100ChannelThree","currentChannelBeingDisplayed is "+currentChannel);
			String fontSize;
			// Tablets get "large", xhdpi phones "medium" and all others "small"; the size is part
			// of the broadcast link, so the link changes with the screen class.
			if(PlayersActivity.isTablet())
			{
				fontSize="large";
			}
			else if(PlayersActivity.isXHdpi())
			{
				fontSize="medium";
			}
			else
			{
				fontSize="small";
			}
			theBroadCastLink = D100Application.SERVER_TO_USE+
					"broadcast.php?channel=3&font="+fontSize;
			Log.e("D100ChannelThree"," loading for channel three broadcorner "+theBroadCastLink);
			broadcorner.loadUrl(theBroadCastLink);
			// startMediaPlayer restarts the service only when none is running, so resuming while
			// this channel plays keeps the current stream.
			if(getIsPlaying())
			{
				startMediaPlayer();
				setPlayPauseButton(1);
			}
			else
			{
				setPlayPauseButton(0);
				// The paused notification is posted here only when no service exists; a running
				// service owns the notification.
				if(D100Service.instance==null)
				{
					updateNotification(text_paused, true);
				}
			}
			Log.e("D100ChannelTwo"," onresume complete ");
			if(PlayersActivity.instance!=null)
			{
				PlayersActivity.instance.enableDisableRightLeftButtons(true);
			}
		}
		catch(Throwable t)
		{
			Log.e("D100ChannelTwo","throwable occured while resuming",t);
		}
	}

	/*
	 * update the current place. change the stream according to the
	 * corresponding location.
	 */
	public void updateLocation() {
		// Keeps the old stream reference. stream_path is only ever set to one of the three final
		// fields, so the reference comparison below detects a region change: region 2 becoming 3
		// differs and stops playback, while the same region leaves it running.
		String stream_path_new = stream_path;

		
		
		ImageView led_local_on = (ImageView)thisActivity.findViewById(R.id.local_on);
		ImageView led_local_off = (ImageView)thisActivity.findViewById(R.id.local_off);
		ImageView led_foreign_on = (ImageView)thisActivity.findViewById(R.id.foreign_on);
		ImageView led_foreign_off = (ImageView)thisActivity.findViewById(R.id.foreign_off);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// "isLocal" defaults to true, which lights the local-on and foreign-off lamps.
		if(settings.getBoolean("isLocal", true))
		{
			led_local_on.setVisibility(View.VISIBLE);
			led_local_off.setVisibility(View.INVISIBLE);
			led_foreign_on.setVisibility(View.INVISIBLE);
			led_foreign_off.setVisibility(View.VISIBLE);
		}
		else
		{
			led_local_on.setVisibility(View.INVISIBLE);
			led_local_off.setVisibility(View.VISIBLE);
			led_foreign_on.setVisibility(View.VISIBLE);
			led_foreign_off.setVisibility(View.INVISIBLE);

		}
		if(settings.getInt("region", 3)==1)
		{
			stream_path=stream_region1;
		}
		else if(settings.getInt("region", 3)==2)
		{
			stream_path=stream_region2;
		}
		else
		{
			stream_path=stream_region3;
		}
		
		
		if (stream_path_new != stream_path) {
			Log.e("Player", "Update Location");
			stopMediaPlayer();
		}
	}


	
	/**
	 * The dialog cannot be cancelled with back; the OK button is the only way to close it.
	 */
	public void messageOK(String message) 
	{
		new AlertDialog.Builder(getActivity()).setCancelable(false).setMessage(message).setPositiveButton(getString( R.string.confirm_ok), new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
	}

	
	
	/**
	 * Posted to the view's queue, so the change runs on the thread that owns that view.
	 */
	public void setOtherViewsToVisisble()
	{
		PlayersActivity.instance.otherViews.post(new Runnable() 
		{
			
			@Override
			public void run()
			{
				PlayersActivity.instance.otherViews.setVisibility(View.VISIBLE);
			}
		});
	}

	public void menuDidAppear(RibbonMenuView rbv) {
		
	}

	
	
	/**
	 * On confirm, the play flag is kept across stopMediaPlayer, the video choice is saved to
	 * preferences, and CallDecisionTaker starts with 3 and the video flag. From Honeycomb on,
	 * AsyncTasks run one at a time by default, so the thread pool executor is used to keep the
	 * call from waiting behind other tasks.
	 */
	public void confirmStartPhoneIn( final boolean forVideo)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		// set title
		alertDialogBuilder.setTitle(getString(R.string.phone_in));
 
			// set dialog message
			alertDialogBuilder
				.setMessage(getString(R.string.phone_in_warning))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.phone_in),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) 
					{
						dialog.cancel();
						boolean wasPlaying=getIsPlaying();
						stopMediaPlayer();
						setIsPlaying(wasPlaying);
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
						Editor e = settings.edit();
						e.putBoolean(D100Archive.getStringFromPlayers(R.string.pref_allow_video_call), forVideo);
						e.commit();
						Log.e("I'm in call now onclick"," ok");
						CallDecisionTaker ct = new CallDecisionTaker(getActivity(),3,forVideo);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						{
							ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else
						{
							ct.execute();
						}
					}
				  })
				.setNegativeButton(getString(R.string.phone_in_cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						}
					});
				
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
		
				// show it
				alertDialog.show();
		
	}

	public void onLeftHandleTriggered() {
		confirmStartPhoneIn(false);
		
	}

	public void onAudioCallStarted() {
		confirmStartPhoneIn(false);
	}

	public void onRightHandleTriggered() {
		confirmStartPhoneIn(VideoSupportingDevices.isCurrentDeviceSupportingVideo());
	}

	@Override
	public void returnServiceResponse() {
		
	}
	
	/**
	 * The spiral animation is created only while frameAnimationTwo is null, so repeated calls
	 * start one animation; hideLoadingView stops it and clears the field.
	 */
	public void showLoadingView()
	{

		thisActivity.findViewById(R.id.loadingSpiral).setVisibility(View.VISIBLE);
		currentProgram.setText("");
		currentProgram.setSelected(true);
		if(frameAnimationTwo == null)
		{
			try
			{
				Drawable temp = getResources().getDrawable(R.drawable.transparent_black_spining_progress_indicator);
				((ImageView)thisActivity.findViewById(R.id.loadingSpiral)).setImageDrawable(temp);
				frameAnimationTwo = (AnimationDrawable)temp;
				frameAnimationTwo.start();
			}catch(Throwable t)
			{
				
			}
			
				
		}
	}
	
	
	public void hideLoadingView()
	{	
		if(frameAnimationTwo!=null)
		{
			frameAnimationTwo.stop();
		}
		if(thisActivity!=null)
		thisActivity.findViewById(R.id.loadingSpiral).setVisibility(View.GONE);
		frameAnimationTwo=null;
	}
	

	
	/**
	 * Call controls are on when either audio or video calls are allowed; the listeners are set
	 * again each time they are turned on.
	 */
	void refillEverthing()
	{
		if(isAudioCallAllowed	|| isVideoCallAllowed )
		{
			thisActivity.findViewById(R.id.videoCallNow2).setEnabled(true);
			callBar.setEnabled(true);
			thisActivity.findViewById(R.id.videoCallNow2).setOnClickListener(layoutTwoShowHide);
			callBar.setOnClickListener(layoutTwoShowHide);
		}
		else
		{
			thisActivity.findViewById(R.id.videoCallNow2).setEnabled(false);
			callBar.setEnabled(false);
		}
			
	
		
		
		video.setEnabled((NonTvDevices.isCurrentDeviceNonTv()? false:true));
	}
	
	/**
	 * Audio calls default to allowed; video needs device support and a setting that also defaults
	 * to allowed.
	 */
	void recheckEverything()
	{
		Log.e("Rechecking everything","ok");
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		isAudioCallAllowed = mPref.getBoolean(getString(R.string.pref_allow_audio_call), true);
		isVideoCallAllowed = VideoSupportingDevices.isCurrentDeviceSupportingVideo() && mPref.getBoolean(getString(R.string.pref_allow_video_call_setting), true);
		Log.e("isAudioCallAllowed is "+isAudioCallAllowed,	"isVideoCallAllowed is "+isVideoCallAllowed);
	}
	
	
	public TextView currentProgramField;
	
	/**
	 * Maps the stored channel index to its display name: 0 through 3 give the four channels and 4
	 * the archive. A missing value counts as 0, and any other value returns null.
	 */
	public String getChannelName()
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String theChannelName=null;
		int currentChannelBeingPlayed =  mPref.getInt(getString(R.string.pref_channel),0);

		if(CHANNEL_NAME_ONE==null)
		{
			CHANNEL_NAME_ONE = getString(R.string.channel_one);
		}
		if(this.CHANNEL_NAME_TWO==null)
		{
			CHANNEL_NAME_TWO=getString(R.string.channel_two);
		}
		if(CHANNEL_NAME_THREE==null)
		{
			CHANNEL_NAME_THREE=getString(R.string.channel_three);
		}
		if( CHANNEL_NAME_FOUR==null)
		{
			CHANNEL_NAME_FOUR=getString(R.string.channel_four);
		}
		if(CHANNEL_NAME_ARCHIVE == null)
		{
			CHANNEL_NAME_ARCHIVE = getString(R.string.archive_simple);
		}
		
		switch(currentChannelBeingPlayed)
		{
		case 0:
			theChannelName = CHANNEL_NAME_ONE;
			break;
		case 1:
			theChannelName=	CHANNEL_NAME_TWO;
			break;
		case 2:
			theChannelName=CHANNEL_NAME_THREE;
			break;
		case 3:
			theChannelName=CHANNEL_NAME_FOUR;
			break;
		case 4:
			theChannelName=CHANNEL_NAME_ARCHIVE;
			break;
		}
		return theChannelName;
	}
	

    /**
     * Clears earlier player notifications so that only the one about to be posted stays.
     */
    void cancelAllUnrequiredNotifications(NotificationManager notificationManager)
    {
    	notificationManager.cancel(0);
    	notificationManager.cancel(NotificationData.NOTFICATION_ID);
    	notificationManager.cancel(17622);
    }
	
	

	
	
	
	
	
	/**
	 * Recycles the bitmap only on SDK 9 and lower; any error is logged with its full stack trace.
	 */
	class BitmapRecycler extends Thread
	{
		Bitmap bitmap;
		BitmapRecycler(Bitmap b)
		{
			bitmap = b;
		}
		
		@Override
		public void run() 
		{
			if(bitmap!=null)
			{
				try
				{
					if(Build.VERSION.SDK_INT<=9)
					{
						bitmap.recycle();
					}
				}catch(Throwable t)
				{
					StackTraceElement[] stes = t.getStackTrace();
					String message = " ";
					for(StackTraceElement s: stes)
					{
						message+=s+"\n";
					}
					Log.e("recycle bitmap exception",message);
				}
			}
		}
		
		
	}
	
	
	Handler h1;
	private void updateNotification( String msg  ) 
	{
	}
	
	 /**
	  * Messages containing the playing or paused text get a built notification with a play or
	  * pause action. Any other message goes through NotificationData. Both routes skip posting
	  * when the new text equals ChannelOne.lastNotification, ignoring case. If anything throws,
	  * for example a builder method missing on an older API level, which the NewApi suppression
	  * lets through, the catch block builds a simple notification and posts it without the
	  * duplicate check.
	  */
	 @SuppressLint("NewApi")
	void updateNotification( String msg, boolean toNotify ) 
	 {
	 Log.e("D100 Service","update notif: " + msg);

	 NotificationManager notificationManager =
	 (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	 
	 try
	 {
		 
	 if( msg.contains(text_playing)
			 || msg.contains(text_paused)
			 )
	 {
		 Log.e("I'm in the msg contain textplaying block", "ok");
	
	String currentProgram = null;
		

		// The program name for channel index 2 becomes the title; a fixed default title is used
		// when no slot or program is found, so currentProgram is never null below.
		Program p=null;
		PlayersActivity playersActivity = PlayersActivity.instance;
		TimeSlot t = playersActivity.getCurrentProgram(2);
		Log.e("the timeslot is"," "+t);
		if(t!=null)
		{
			p = playersActivity.nameOfProgramWithId(t.pid);
		}
		Log.e("the program is"," "+p);
		if(p!=null)
		{
			currentProgram = p.name;
		}
		
		if(currentProgram==null)
		{
			currentProgram="D100";
		}
		 boolean isForPlay=false;
		 if( msg.toLowerCase().contains(text_buffering.toLowerCase()))
		 {
			 isForPlay = true;
			 msg = text_buffering;
		 }
		 else if (msg.toLowerCase().contains(text_playing.toLowerCase()))
		 {
			 msg = String.format( getString(R.string.text_playing),currentProgram, getChannelName() );
			 Log.e("the final msg is"," "+msg);
			 isForPlay=true;
		 }
		 else if (msg.toLowerCase().contains(text_paused.toLowerCase()) && 
				 isStartingUpFirstTime && D100Service.instance==null)
		 {
			if(PlayersActivity.instance!=null && !PlayersActivity.instance.isStartingUpFirstTime)
			 {
				
			 	if(currentProgram!=null && currentProgram.length()>=1)
			 	{
			 		msg = getChannelName();
			 	}
			 	else
			 	{
			 		msg =getString(R.string.text_d100);
			 	}
			 }
			 else
			 {
				 msg = getString(R.string.text_d100_start_up_text);
			 }
		 }
		 
		 if(ChannelOne.lastNotification==null 
			 		|| ChannelOne.lastNotification.length()<=0 
			 		|| !ChannelOne.lastNotification.equalsIgnoreCase(msg) )
		 {
			 
		 
		        cancelAllUnrequiredNotifications(notificationManager);
		        
			   /*
			    * The intent sent to the player activity!. Getting ready to make the intent
			    * 
			    */
			   Intent intent = new Intent(getActivity(), NotificationsButtonPressReceiver.class);
			   // Tapping the notification opens Launcher; the action button broadcasts to
			   // NotificationsButtonPressReceiver and shows pause while playing or buffering, play
			   // otherwise.
			   Intent intentPlayer =  new Intent(getActivity(),Launcher.class);
			   PendingIntent pIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
			   PendingIntent pIntentPlayer = PendingIntent.getActivity(getActivity(), 0, intentPlayer, 0);

			   Notification noti = new Notification.Builder(getActivity())
			        .setContentTitle(""+currentProgram)
			        .setContentText(msg)
			        
			        .setSmallIcon(R.drawable.icon)
			        .setContentIntent(pIntentPlayer)
			        .addAction(
			        		isForPlay?
			        				R.drawable.notif_pause:R.drawable.notif_play, 
			        				isForPlay?getString(R.string.pause_text):
			        				getString(R.string.play_text), 
			        				pIntent)
			       .build();
	   
			   
				 
			   noti.flags |= Notification.FLAG_ONGOING_EVENT;

			   // With a running service, startForeground ties the notification to it; without one
			   // it is posted directly under the same id, so either route replaces the earlier
			   // one.
			   if(D100Service.instance!=null)
			   {
			    	Log.e("ChannelOneNotificationManager","I'm using startForeground");
			    	D100Service.instance.startForeground(NotificationData.NOTFICATION_ID, noti);
			   }
			   else
			   {
				
				 Log.e("ChannelOneNotificationManager","I'm using notify");
				 notificationManager.notify(NotificationData.NOTFICATION_ID, noti);
			   }
			   ChannelOne.lastNotification=msg;
		 }
		       
	 }
	 else
	 {
		   // Any message that contains the buffering text is reduced to exactly that text, so
		   // buffering updates with different wording count as duplicates.
		   if(msg.toLowerCase().contains(text_buffering.toLowerCase()))
		   {
			   msg = text_buffering;
		   }
		   NotificationData notificationData = new NotificationData(getActivity());
		   Notification n = notificationData.SetNotification(R.drawable.icon, msg ,
		    "D100", msg, PlayersActivity.class,toNotify);
		   if(ChannelOne.lastNotification==null 
				   || ChannelOne.lastNotification.length()<=0 
				   || !ChannelOne.lastNotification.equalsIgnoreCase(msg) )
		   {
			   cancelAllUnrequiredNotifications(notificationManager);
			   if(D100Service.instance!=null)
			   {
				   Log.e("ChannelOneNotificationManager","I'm using notify");
				   D100Service.instance.startForeground(NotificationData.NOTFICATION_ID, n);
			   }
			   else
			   {
				   Log.e("ChannelOneNotificationManager","I'm using notify");
				   notificationManager.notify(NotificationData.NOTFICATION_ID, n);
			   }
			   ChannelOne.lastNotification=msg;
		   }
	 }
	 }
	 catch(Throwable t)
	 {
		 // The catch path repeats the wording rules in a shorter form and records the message
		 // before posting.
		 String currentProgram = null;
		 if (msg.toLowerCase().contains(text_paused.toLowerCase()) && isStartingUpFirstTime && D100Service.instance==null)
		 {
			msg = getString(R.string.text_d100);
			
		 }	
		 
		 PlayersActivity playersActivity = PlayersActivity.instance;
			TimeSlot ts = playersActivity.getCurrentProgram(2);
			if(ts!=null && PlayersActivity.instance!=null)
			{
				Program p = playersActivity.nameOfProgramWithId(ts.pid);
				if(p!=null)
				{
					currentProgram = p.name;
				}
			}
			
		if(currentProgram==null)
		{
			currentProgram="D100";
		}
			
		if(msg.toLowerCase().contains(text_buffering.toLowerCase()))
		 {
			 msg = text_buffering;
		 }
		 else if (msg.toLowerCase().contains(text_playing.toLowerCase()))
		 {
			 msg = String.format( getString(R.string.text_playing),currentProgram, getChannelName() );
		 }
		 Log.e("msg is now"," "+msg);
	   NotificationData notificationManagerLocal = new NotificationData(getActivity());
	   Notification n = notificationManagerLocal.SetNotification(R.drawable.icon,msg,
	     "D100", msg, PlayersActivity.class,toNotify);
	   ChannelOne.lastNotification=msg;
	   cancelAllUnrequiredNotifications(notificationManager);
	   if(D100Service.instance!=null)
		{
			D100Service.instance.startForeground(NotificationData.NOTFICATION_ID, n);
			Log.e("ChannelOneNotificationManager","I'm using startForeground");
		}
	  else
	  {
		 Log.e("ChannelOneNotificationManager","I'm using notify");
		 notificationManager.notify(NotificationData.NOTFICATION_ID, n);
	  }
	 }
	 
	}
	 
	  class BroadcastUpdater extends Thread 
	  {

		   boolean stopExecuting = false;

		   @Override
		   public void run() 
		   {

		   }

		  }

	/**
	 * Returns null before the view exists, and also when the view is not attached to a window.
	 */
	public Handler getHandler() 
	{
		if(thisActivity!=null)
		{
			return thisActivity.getHandler();
		}
		else
		{
			return null;
		}
	}
	
	 /**
	  * Setting true also marks channel 2 as the current channel, so getIsPlaying on this page
	  * turns true; setting false leaves pref_channel as it is.
	  */
	 void setIsPlaying(boolean isPlaying)
	  {
	   Log.e("setIsPlaying() is being set", ""+isPlaying);
	   SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	   Editor e = settings.edit();
	   
	   e.putBoolean("isPlaying", isPlaying);
	   if(isPlaying)
	   {
		   e.putInt(getString(R.string.pref_channel), 2);
	   }
	   e.commit();
	  }
	 
	 
	 /**
	  * True only when isPlaying is set and the stored channel is 2: with isPlaying true and
	  * channel 1 the result is false.
	  */
	 boolean getIsPlaying()
	  {
	   SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	   Log.e("ChannelThreeGetIsPlaying"," settings.getBoolean(isPlaying, false) is "+settings.getBoolean("isPlaying", false)
			   +" (settings.getInt(pref_channel, -1) is "+settings.getInt( D100Archive.getStringFromPlayers(R.string.pref_channel), -1)
			   		);
	   return settings.getBoolean("isPlaying", false) && settings.getInt( D100Archive.getStringFromPlayers(R.string.pref_channel), -1)==2;
	  }
	 
	/**
	 * The bandwidth setting defaults to "128"; wantedSpeed is true only for "64".
	 */
	public void speedToggler()
	{
		
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String wantedBandWidth = mPref.getString
				(getString(R.string.pref_wanted_bandwidth),"128");
		boolean wantedSpeed = wantedBandWidth.equals("64");
	}
	


	public View layoutOne;
	public View layoutTwo;


	/**
	 * Always hides the volume panel and opens the audio and video call dialog; the call panel
	 * itself is not shown.
	 */
	View.OnClickListener layoutTwoShowHide = new OnClickListener() {

		@Override
		public void onClick(View v) {
			layoutOne.setVisibility(View.GONE);
			VolumeValueUpdater.isVisible=false;
			confirmStartPhoneInAudioVideoDirect();
			
		}

		
	};


	public View volumeBar;
	
	/**
	 * Toggles the volume panel, always hides the call panel, and records the panel's visibility in
	 * VolumeValueUpdater.isVisible.
	 */
	View.OnClickListener  layoutOneShowHide = new OnClickListener()
	{
		
		@Override
		public void onClick(View v) {
			layoutTwo.setVisibility(View.GONE);
			int visibility = layoutOne.getVisibility();
			if(visibility == View.VISIBLE)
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

	public View callBar;
	int maxVolume;
	int  currentVolume;

	 VerticalSeekBar volumeControl;
	ImageView volume;

	/**
	 * Any message, whatever its code, runs updateLocation.
	 */
	private final Handler handler = new Handler()
	{

		@Override
		public void handleMessage ( Message msg)
		{
			updateLocation();
		}
	};

	  Runnable updateVolume= new Runnable() {

	            @Override
	            public void run() {
	            	Log.e("VolumeControl","in runnable going to set seekbar");
	            	setAboutVolumeControl();
	            }
	        
	
	};



	View layout_type;

	
	/**
	 * Steps through the in-page browser's history; nothing happens when there is no earlier or
	 * later page.
	 */
	OnClickListener goBack  = new OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			expandedView.goBack();
		}
		
	};
	OnClickListener goForward  = new OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			expandedView.goForward();
		}
		
	};
	OnClickListener fullScreenBrowserShow;
	
	/**
	 * Returning true for every event keeps the whole gesture coming to this listener, but the page
	 * switch to channel four happens only on ACTION_UP.
	 */
	OnTouchListener scrollToRight = new OnTouchListener() 
	{
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.e("ChannelThreeGoRightButtonOnClick","PlayersActivity.instance.mChannelChangerViewPager size is "+
		PlayersActivity.instance.mChannelChangerViewPager.getChildCount());
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				if(PlayersActivity.instance!=null)
				{
					
					if(PlayersActivity.instance!=null)
					{
						PlayersActivity.instance.enableDisableRightLeftButtons(false);
					}
					
					PlayersActivity.instance.comeBackToMain();
					PlayersActivity.instance.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_FOUR_POSITION);
					PlayersActivity.instance.enableDisableRightLeftButtons(true);
					PlayersActivity.instance.comeBackToMain();
				}
			}
			return true;
		}
	};
	
	/**
	 * Switches to the channel-two page on ACTION_UP, closing any open side menu before and after
	 * the move.
	 */
	OnTouchListener scrollToLeft = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
					if(PlayersActivity.instance!=null)
					{
						
						if(PlayersActivity.instance!=null)
						{
							PlayersActivity.instance.enableDisableRightLeftButtons(false);
						}
						PlayersActivity.instance.comeBackToMain();
				
	
						PlayersActivity.instance.mChannelChangerViewPager.setCurrentItem(D100Application.CHANNEL_TWO_POSITION);
						PlayersActivity.instance.enableDisableRightLeftButtons(true);
						PlayersActivity.instance.comeBackToMain();
					}
					
			}
			return true;
		}
	};
	
	/**
	 * Shares the current program's link, or the default page when the link is empty; nothing
	 * happens when no slot or program is found.
	 */
	OnClickListener sharer = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			PlayersActivity playersActivity = PlayersActivity.instance;
			TimeSlot t = playersActivity.getCurrentProgram(2);
			
			if(t!=null)
			{
				Program p = playersActivity.nameOfProgramWithId(t.pid);
				if(p!=null)
				{
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, 
							 (p.facebookURL!=null&& p.facebookURL.length()>=1)?p.facebookURL:
									 "http://m.facebook.com/ExampleStation");
					sendIntent.setType("text/plain");
					startActivity(Intent.createChooser(sendIntent,getString(R.string.share)));
				}	
			}
		}
	};


	public TextView choose64k;
	public TextView choose128k;
	
	/**
	 * Call flags are refreshed first. Buttons can only be looked up after show(), because before
	 * that an AlertDialog's getButton returns null, so the disabling is done last.
	 */
	public void confirmStartPhoneInAudioVideoDirect() 
	{
		recheckEverything();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		// set title
		alertDialogBuilder.setTitle(D100Archive.getStringFromPlayers(R.string.phone_in));
 
			// set dialog message
			alertDialogBuilder
				.setMessage(D100Archive.getStringFromPlayers(R.string.phone_in_warning))
				.setCancelable(false)
				.setPositiveButton(D100Archive.getStringFromPlayers(R.string.audio_call),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						boolean wasPlaying=getIsPlaying();
						stopMediaPlayer();
						setIsPlaying(wasPlaying);
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
						Editor e = settings.edit();
						e.putBoolean(D100Archive.getStringFromPlayers(R.string.pref_allow_video_call), false);
						e.commit();
						Log.e("I'm in call now onclick"," ok");
						// This path passes 1 to CallDecisionTaker where confirmStartPhoneIn passes
						// 3; the audio choice saves video as not allowed.
						CallDecisionTaker ct = new CallDecisionTaker(getActivity(),1,false);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						{
							ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else
						{
							ct.execute();
						}
					}
				  })
				.setNeutralButton(D100Archive.getStringFromPlayers(R.string.video_call),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
							boolean wasPlaying=getIsPlaying();
							stopMediaPlayer();
							setIsPlaying(wasPlaying);
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
							Editor e = settings.edit();
							e.putBoolean(D100Archive.getStringFromPlayers(R.string.pref_allow_video_call), true);
							e.commit();
							Log.e("I'm in call now onclick"," ok");
							CallDecisionTaker ct = new CallDecisionTaker(getActivity(),1,true);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
							{
								ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
							else
							{
								ct.execute();
							}
							
							
						}
				})
				.setNegativeButton(D100Archive.getStringFromPlayers(R.string.phone_in_cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						}
					});
				
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
		
				// show it
				alertDialog.show();
				if(isAudioCallAllowed == false)
				{
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
				if(isVideoCallAllowed == false)
				{
					alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
				}
				
	}
	
	
	/**
	 * ReadCredentials fills static fields that are copied here. Automatic login counts only when
	 * the stored flag is set and the last access time is not too old.
	 */
	public void getUserNamePassword()
	{
		ReadCredentials.getUserNamePassword( PlayersActivity.instance);
		 username=ReadCredentials.username;
	     password=ReadCredentials.password;
	     name=ReadCredentials.name;
	     email=ReadCredentials.email;
	     membership=ReadCredentials.membership;
	     doLoginAutomatically= ReadCredentials.doLoginAutomatically &&
	     !PlayersActivity.isDateTooOld(ReadCredentials.login_last_access_time);
	     
	     isChannelTwoPlayAllowed=ReadCredentials.isChannelTwoPlayAllowed;
	     isArchiveListenAllowed = ReadCredentials.isArchiveListenAllowed;
	     isArchiveDownloadAllowed = ReadCredentials.isArchiveDownloadAllowed;
	}
	

	View.OnClickListener toggleSpeed;
	
	     /**
	      * The service restarts only when this channel is not already marked playing or no service
	      * exists. For example, a service playing another channel makes getIsPlaying false, so
	      * that service is stopped and a new one started. The flag, and with it pref_channel 2, is
	      * written before startService.
	      */
	     void startMediaPlayer() 
	     {
	      doneOnce=false;
	      Log.e("Channel2", "start service");
	      
	      if(!getIsPlaying() || D100Service.instance==null)
	      {
	       
	       if(D100Service.instance != null)
	       {
	    	   
	    	   D100Service.instance.stopSelf();
	       }
	    		   
	       Intent intent = new Intent(getActivity(), D100Service.class);
	       
	       this.setIsPlaying(true);
	         getActivity().startService(intent);
	      
	        
	         
	         this.setIsPlaying(true);
	      }
	      
	     }
	     
		  /**
		   * Stops the running service through its instance. If there is no instance, the null
		   * access is caught, the service is stopped by intent and the play flag is cleared. When
		   * an instance exists, the flag is left as it was.
		   */
		  void stopMediaPlayer() 
		  {
		   doneOnce=false;
		   Log.e("D100 Activity", "stop service");
		   try
		   {
			   D100Service.instance.stopSelf();
		   }
		   catch(Throwable t)
		   {
			   Intent intent = new Intent(getActivity(), D100Service.class);
			   getActivity().stopService(intent);
			   setIsPlaying(false);
		   }
		   
		  } 

		  Runnable enableRunnable;
	  
}
