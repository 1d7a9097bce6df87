package hk.d100;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.linphone.ui.VideoEnabledWebChromeClient;
import org.linphone.ui.VideoEnabledWebView;

public class VideoPlayer extends Activity
{

	VideoEnabledWebView wv;
	/**
	 * Read by onCreate for the first load and by the retry touch listeners that the error handlers
	 * install.
	 */
	public static String  theLink;
	View thisActivity ;
	private EditText deviceName ; 
	TextView heading ; 
	View reload ; 
	private View loadingView;
	
	private VideoEnabledWebChromeClient webChromeClient;
	/**
	 * Read only in onCreate: true selects webViewClientForArchivePlay and the archive user-agent
	 * rules, false the TV client and its rules.
	 */
	public static boolean isforArchivePlay = false ;
	  @Override
	  public void onDestroy() {
	    super.onDestroy();
	    // After destroy the WebView must not be called again.
	    wv.destroy();
	  }
	  View titleBar ; 
	  View titleBarshower ; 
	  View openInBrowser ; 
		/**
		 * Always true, so titleBarHider hides the bar as well as the status bar; with false only
		 * the status bar would hide.
		 */
		public static final boolean ONLY_SHOW_TITLE_BAR_WHEN_ITS_HIDDEN = true ; 
		
		public static final String uaStringForFroyo = "Mozilla/5.0 (BlackBerry; U; BlackBerry 9900; en) AppleWebKit/534.11+ (KHTML, like Gecko) Version/7.1.0.346 Mobile Safari/534.11+" ; 
		public static final String uaStringForGingerbreadAndOlder = "Opera/9.80 (J2ME/MIDP; Opera Mini/5.0.15650/756; U; en) Presto/2.2.0" ;  
		public static final String uaString = "Mozilla/5.0(iPad; U; CPU iPhone OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B314 Safari/531.21.10" ;
		
		public static final String uaStringAlterativeForGingerbread= "Mozilla/5.0 (Linux; Android 4.1.1; Nexus 7 Build/JRO03D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166  Safari/535.19" ;
		 
		public static final String uaStringAlterativeForOther ="Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30" ; 
		
		/**
		 * Same string as uaStringForFroyo, so in the TV branch API 11 to 18 devices that pass
		 * neither device check send it.
		 */
		public static final String uaStringNewerThanGingerbreadAndOlderThanKiKat = uaStringForFroyo ; 
		public static final String uaStringFixForKitKat = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 7 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.166 Safari/537.36" ; 
		
		// hides the title bar and the status bar once the auto-hide delay has passed
		Runnable titleBarHider = new Runnable()
		{
			@Override
			public void run() {
				if(VideoPlayer.ONLY_SHOW_TITLE_BAR_WHEN_ITS_HIDDEN) 
					titleBar.setVisibility(View.GONE);
				hideStatusBar() ;
			}
			
		};
		/**
		 * Used on titleBarshower and, once loading passes 90, on wv. A move is reported as
		 * consumed without reaching the view, so dragging cannot scroll. Any other action shows
		 * the bar and status bar, restarts the five-second timer and lets the view handle the
		 * event.
		 */
		View.OnTouchListener titleBarShow = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean capturedIt = false ; 
             if( event.getAction() ==  MotionEvent.ACTION_MOVE) {
            	 capturedIt = true; 
             }
             else {
            	 
            	 if(titleBar != null) {
            		 titleBar.setVisibility(View.VISIBLE);
                     showStatusBar();
                     scheduleTitleBarAutoHide();
            	 }
            	 // The view's own result is returned, so taps still reach the page.
            	 capturedIt = v.onTouchEvent(event);
            	
             }
             return capturedIt;
			}
		};
		
		// swallows move events so the page cannot be scrolled
		View.OnTouchListener regularOnTouch =   new View.OnTouchListener()  {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if( event.getAction() ==  MotionEvent.ACTION_MOVE) {
					return true ; 
				}
				else return v.onTouchEvent(event);
			}
		} ;
	
		/**
		 * Uses the URL the WebView shows now, which can differ from theLink after navigation;
		 * nothing happens while PlayersActivity.instance is null.
		 */
		View.OnClickListener openInBrowserOnClick = new View.OnClickListener() {
			
			@Override 
			public void onClick(View v) {
					 String link = wv.getUrl();
					 if(PlayersActivity.instance != null) 
						 PlayersActivity.instance.openUrlInBrowser(link);
				}

				
		} ;
	
	WebViewClient webViewClientForTVPlay = new WebViewClient() 
	{
		// Set just before the error handler loads about:blank, so onPageStarted can tell that
		// blank page from one reached any other way.
		boolean blankAfterError = false ;
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) 
		{
			// Loading about:blank triggers onPageStarted, which skips goBack for this blank page.
			blankAfterError = true ;
			view.loadUrl("about:blank");
			
			// the next touch retries loading the link
			wv.setOnTouchListener(new android.view.View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean consumeIt = true ; 
					wv.loadUrl(theLink);
					// Restores the no-scroll handler, so each error allows one retry; a further
					// error installs a new retry listener.
					wv.setOnTouchListener(regularOnTouch) ;
				
					return consumeIt ; 
				}
				});
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			String logString = "Inside the videoplayer webview client onPageStarted, The URL is "
					+ url+"\n url.equals(about:blank) is "+url.equals("about:blank");
			Log.e("VideoPlayer", logString);
			// A blank page that does not follow an error is stepped back from. The flag is cleared
			// on the first blank page after an error, so a later blank page is stepped back from
			// again.
			if (url.equals("about:blank")) {
				if (blankAfterError)
					blankAfterError = false ;
				else
					view.goBack();
			}
		}
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view , String url) {
			String logString = "Inside the videoplayer webview client shouldInterceptRequest, The URL is "
					+ url+"\n";
			Log.e("VideoPlayerShouldInterceptRequest", logString);
			
			return super.shouldInterceptRequest(view,url);
		}
		@Override
		public void onLoadResource(WebView view , String url) {
			String logString = "Inside the videoplayer webview client onloadresurce, The URL is "
					+ url+"\n";
			Log.e("VideoPlayer", logString);
			String[] parts = url.split("[?]");
			Log.e("parts is",  " the length is "+(parts == null?"null":parts.length+" it is  "+parts[0]+" , "+(parts.length >1?parts[1]:"") ));
			
			if(url.toLowerCase().startsWith("rtsp://") ) {
				checkM3U8Support(url) ;
			}
			else {
				if(parts != null && parts.length >0){
					if((parts[0].toLowerCase().endsWith(".m3u8") || parts[0].toLowerCase().endsWith(".mp4")) ){
					// Hand-off happens at API 19 or higher on any device, and at API 15 or lower
					// only on non-tablets; on API 16 to 18 the WebView loads the resource itself.
					if (Build.VERSION.SDK_INT <= 15 || Build.VERSION.SDK_INT >= 19  ) {
						if(!PlayersActivity.isTablet() || Build.VERSION.SDK_INT >= 19 ) {
							checkM3U8Support(parts[0]) ; }
						}
						}}
			}
			
		}
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			String logString = "Inside the videoplayer webview client shouldovreloadurlloading, The URL is "
					+ url+"\n";
			Log.e("VideoPlayer", logString);
			String[] parts = url.split("[?]");
			
			Log.e("VideoPlayer", "for parts " +" the length is "+(parts == null?"null":parts.length+" it is  "+parts[0]+" , "+(parts.length >1?parts[1]:"") )+
									" Build.VERSION.SDK_INT is "+Build.VERSION.SDK_INT); 
           // Stream paths are handed off with the query removed.
           if(parts[0].toLowerCase().endsWith(".m3u8") || parts[0].toLowerCase().endsWith(".mp4")) {            
              	checkM3U8Support(parts[0]);
            }
            else {
                
            	// Only plain http links load in the WebView; anything else, https included, goes
            	// to checkM3U8Support. Returning true below means the WebView never navigates on
            	// its own.
            	if(url.toLowerCase().startsWith("http://")) 
            		view.loadUrl(url);
            	else
            	checkM3U8Support(url) ; 
            	
           }

            return true;

	    }
	}; 
	
	WebViewClient webViewClientForArchivePlay= new WebViewClient() 
	{
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl)
		{
			((AnimationDrawable)PlayersActivity.instance.spinningGraphic).stop();
			thisActivity.findViewById(R.id.loading_view).setVisibility(View.GONE);
			// This client has no onPageStarted, so the blank page stays until the retry touch.
			view.loadUrl("about:blank");
			// the next touch retries loading the link
			wv.setOnTouchListener(new android.view.View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean consumeIt = true ; 
					wv.loadUrl(theLink);
					// Removing the listener lets moves scroll again until autoHideTitleBar
					// installs titleBarShow after the next load.
					wv.setOnTouchListener(null) ;
				
					return consumeIt ; 
				}
				});
		}
		
		@Override
		public void onLoadResource(WebView view , String url) {
			String logString = "Inside the videoplayer webview client onloadresurce, The URL is "
					+ url+"\n";
			Log.e("WebViewsPage", logString);
			String[] parts = url.split("[?]");
			Log.e("parts is"+parts,  " the length is "+(parts == null?"null":parts.length));
			
			if(url.toLowerCase().startsWith("rtsp://") ) {
				checkM3U8Support(url) ;
				// checkM3U8Support has already called finish; stopping the load keeps the page
				// from going on in the background.
				view.stopLoading();
			}
			else if(parts != null && parts.length >0){
				if((parts[0].toLowerCase().endsWith(".m3u8") || parts[0].toLowerCase().endsWith(".mp4")) ){
					// Unlike the TV client, the full URL, query included, is handed off.
					checkM3U8Support(url) ;
					view.stopLoading();
				}
				
			}
		}
		
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			String logString = "Inside the videoplayer webview client shouldovreloadurlloading, The URL is "
					+ url+"\n";
			Log.e("WebViewsPage", logString);

			
           String[] splitURL = url.split("[?]");
            // The archive client also hands off .mp3 paths here.
            if(splitURL != null && splitURL.length > 0 && (splitURL[0].toLowerCase().endsWith(".m3u8") || splitURL[0].toLowerCase().endsWith(".mp4") || splitURL[0].toLowerCase().endsWith(".mp3")  ) ) 
					checkM3U8Support(url) ; 
            else if(!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            	// Any non-web scheme is offered to whatever app handles it; a failing start is
            	// ignored, and loading stops and PlayersActivity's otherViews is hidden either
            	// way.
            	Uri uri = Uri.parse(url);
            	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
  				try {
  					startActivity(intent);
  				}
  				catch(Throwable t) {}
  				// now also stop the current thing 

				ViewGroup control = (ViewGroup)view.getParent();
				view.stopLoading();
				PlayersActivity.instance.otherViews.setVisibility(View.GONE);
            }
            else {
            	
                // Web links, https included, stay in this WebView.
                view.loadUrl(url);
            }
            return true ; 
        }
	}; 
	

	/**
	 * Only the pending hider is removed from the title bar's handler before it is posted again.
	 * Before the bar is attached the handler is null, and nothing is
	 * scheduled.
	 */
	void scheduleTitleBarAutoHide() {
	    if (titleBar != null) {
	      Handler handler = titleBar.getHandler();
	      if (handler != null) {
	        // remove the previous timer and set a new one
	        handler.removeCallbacks(titleBarHider);
	        handler.postDelayed(titleBarHider, 5000);
	      }
	    }
	  }
	  
	  /**
	   * Called from onProgressChanged; switching the page to titleBarShow makes touches bring the
	   * bar back.
	   */
	  public void autoHideTitleBar() {
		    if (titleBar != null) { 
		      scheduleTitleBarAutoHide();
		      wv.setOnTouchListener(titleBarShow) ;
		    }
		  }

public void stopAutohidingTitleBar() {
    if (titleBar != null) {
      // Clears every pending callback and message on the handler, not only the hider, then keeps
      // the bar shown and restores the no-scroll handler.
      titleBar.getHandler().removeCallbacksAndMessages(null);
      titleBar.setVisibility(View.VISIBLE);
      wv.setOnTouchListener(regularOnTouch) ;
    }
  }

  
  private void hideStatusBar() {
	  WindowManager.LayoutParams attrs = getWindow().getAttributes();
	  // Setting FLAG_FULLSCREEN hides the status bar; showStatusBar clears the same bit.
	  attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	  getWindow().setAttributes(attrs);
	}

    private void showStatusBar() {
    	  WindowManager.LayoutParams attrs = getWindow().getAttributes();
    	  attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
    	  getWindow().setAttributes(attrs);
    	}


    @Override
    public void onPause() {
        super.onPause();
        // Leaves the custom fullscreen video view when the activity pauses, so it is not left up
        // behind other screens.
        if ( webChromeClient.isVideoFullscreen() ) {
        	webChromeClient.onHideCustomView();
        }
    }
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_player);

		thisActivity = findViewById(android.R.id.content);
		
		wv = (VideoEnabledWebView) findViewById(R.id.youtube_view);
		
		deviceName = (EditText) findViewById(R.id.modelNumber);
		if(deviceName != null) {
			// Fills the field, if the layout has one, with manufacturer, model and API level
			// joined by "<<->>".
			deviceName.setText(Build.MANUFACTURER+"<<->>"+Build.MODEL+"<<->>"+ Build.VERSION.SDK_INT +"<<->>") ; 
		}
		heading = (TextView) findViewById(R.id.header);
		heading.setSelected(true);
		heading.setText(PlayersActivity.tvChannelName);
		heading.setSelected(true);
		 titleBar = findViewById(R.id.titleBar);
		 titleBarshower = findViewById(R.id.titleBarShow) ; 
		 openInBrowser = findViewById(R.id.open_in_browser) ; 
		 openInBrowser.setOnClickListener(openInBrowserOnClick);
		 titleBarshower.setOnTouchListener(titleBarShow);
		PlayersActivity.applyFontsToAll(heading);
		
		  View backButton = findViewById(R.id.back) ; 
		  backButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	VideoPlayer.this.onBackPressed();
			    }
			  });
		// Starting with an empty cache and history, with LOAD_NO_CACHE set below, makes the first
		// request go to the network.
		wv.clearCache(true);
		wv.clearHistory();
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		 reload = findViewById(R.id.reload);
		  if(reload != null) {
			  reload.setOnClickListener(new View.OnClickListener() {
		   	      
				  @Override
				  public void onClick(View v) {
					  if(wv != null) {
						  try {
							  wv.reload() ; 
							  // After a reload the bar stays visible until progress passes 90
							  // again.
							  stopAutohidingTitleBar();
		                      }
		                    catch(Throwable t) {	 	
		                    }
					  }
				  }
			  });
		  }
		  loadingView = findViewById(R.id.loading_view);
		  // The loading view, root layout and WebView are given to the chrome client for its
		  // fullscreen video handling.
		  webChromeClient = new VideoEnabledWebChromeClient(findViewById(R.id.loading_view), (ViewGroup) findViewById(R.id.rootLayout), null, wv ) {
			  @Override
			    public void onProgressChanged(WebView view, int progress)
			    {
					// Progress runs 0 to 100. Past 90 the spinner hides and, above API 10 and off
					// about:blank, auto-hide starts, so the blank page after an error keeps the
					// bar shown. Each later callback past 90 restarts the timer.
					if(progress > 90) {
						loadingView.setVisibility(View.GONE);
						 if(Build.VERSION.SDK_INT > 10 && !"about:blank".equals(view.getUrl())) {
	                        autoHideTitleBar(); 
						}
					}
			    }
			  @Override
	          public void onReceivedTitle(WebView view, String sTitle) { 
	  
	              // Turns HTML entities in the title into text, so "&amp;" is shown as "&".
	              sTitle = Html.fromHtml(sTitle).toString();   
	              super.onReceivedTitle(view, sTitle);  
	              heading.setText(sTitle);
	          loadingView.setVisibility(View.GONE);
	          }

	  };
	      webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
	      {
	          @Override
	          public void toggledFullscreen(boolean fullscreen)
	          {
	          }
	      });
	      wv.setWebChromeClient(webChromeClient);
		// The client must be set before loadUrl so it handles the first request.
		if(isforArchivePlay) {
			wv.setWebViewClient(webViewClientForArchivePlay); 
		}
		else {
			wv.setWebViewClient(webViewClientForTVPlay); 
		}

		Log.e("the link is" ,"" +theLink) ;
		PlayersActivity.applyFontsToAll(thisActivity) ; 
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setPluginsEnabled(true);
		wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.setOnTouchListener(regularOnTouch);
	// Archive user-agent: tablets first, then two device checks; when none match, the WebView
	// keeps its default agent.
	if(isforArchivePlay) {
		if(PlayersActivity.isTablet() ) { 
			Log.e("WebViewsPage","I'm setting the ua string");
				wv.getSettings().setUserAgentString(VideoPlayer.uaStringAlterativeForOther) ; 
			}
			else 
			if(NeedsFroyoUserAgent.isCurrentDeviceNeedingFroyoAgent()) {
			Log.e("WebViewsPage","I'm setting the ua string");
				wv.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.2.2; en-hk; MB525 Build/JEM_3.4.3-36-1.7) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
			}
			else if(NeedsIPhone2GUserAgent.isCurrentDeviceNeedingIPhone2GAgent()) {
				Log.e("WebViewsPage","I'm setting the ua string");
				wv.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_0 like Mac OS X; en-us) AppleWebKit/532.9 (KHTML, like Gecko) Version/4.0.5 Mobile/8A293 Safari/6531.22.7") ; 
}
	}
	else {
		// TV user-agent, in order: API 19 and up, then isNoteTwo, then API 10 and below choosing
		// by the device check and whether the package in isFlashSupported is installed; API 11 to
		// 18 choose by the device check alone.
		if (Build.VERSION.SDK_INT >= 19 ) 
			wv.getSettings().setUserAgentString(VideoPlayer.uaStringFixForKitKat); 
		else
		if(NeedsDifferentUserAgentThanOtherJellyBeanDevices.isNoteTwo()) { 
 			Log.e("VVideoPlayer","setting to best for jellybean");
 			wv.getSettings().setUserAgentString(VideoPlayer.uaString) ;
 		}
 		else 
		 if(Build.VERSION.SDK_INT <= 10 ) {
			Log.e("VVideoPlayer","setting to other than jellybean");
            if(!NeedsDifferentUserAgentThanOtherJellyBeanDevices.isCurrentDeviceNeedingDifferentAgent()  && isFlashSupported())
            {
            	wv.getSettings().setUserAgentString(VideoPlayer.uaStringForGingerbreadAndOlder); 
            } 
            else {
            	wv.getSettings().setUserAgentString(VideoPlayer.uaStringAlterativeForGingerbread) ; 
			}
		}
		else
		{
			Log.e("VVideoPlayer","didnt set to either");
			if(!NeedsDifferentUserAgentThanOtherJellyBeanDevices.isCurrentDeviceNeedingDifferentAgent()) {
					   wv.getSettings().setUserAgentString(VideoPlayer.uaStringNewerThanGingerbreadAndOlderThanKiKat) ;
			}
			else { 
				wv.getSettings().setUserAgentString(VideoPlayer.uaStringAlterativeForOther) ;
			} 
			}
		}
	// Loaded last, so the first request uses the chosen client and agent.
	wv.loadUrl(theLink);
	// Stops D100Service if it is running and records "isPlaying" as false; commit writes the
	// preference synchronously.
	if(D100Service.instance != null)
		D100Service.instance.stopSelf();
	SharedPreferences mPref =
			PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = mPref.edit();
	    editor.putBoolean("isPlaying", false);
	    editor.commit();
	}
	
				/**
				 * Returns true when the package manager finds application info for the named
				 * package; NameNotFoundException gives false.
				 */
				public boolean isFlashSupported() {			    	
			    	boolean isInstalled = false;
			    	try {
			    	 ApplicationInfo info = getPackageManager().getApplicationInfo("com.adobe.flashplayer", 0 );

			    	 if(info != null) {
			    	    isInstalled = true;
			    	 }
			    	 else {
			    	    isInstalled = false;
			    	 }
			    	} catch( PackageManager.NameNotFoundException e ) {
			    		return false; 
			    	}
			    	return isInstalled ; 
			    }

				
				// hands the stream to the first installed video player, then closes this screen
				protected void checkM3U8Support(String url){
					Log.e("WebViewsPage","url is "+url);
					try {
						PackageManager packageManager = getPackageManager();
					writeMessageToFile("I am in check m3u8 support"," url is "+url+" package manager is "+packageManager);
					// This return leaves the try before finish, so a null or empty URL keeps the
					// activity open.
					if( !(url != null && url.length() > 0 ) || packageManager == null) {
						return;
					} 
					else {
					    Intent testIntent = new Intent(Intent.ACTION_VIEW);
					    testIntent.setType("video/*");
					    List<ResolveInfo> list =
					            packageManager.queryIntentActivities(testIntent, 0);
					    Log.e("VideoPlayer", "I am in check m3u8 support, list is "+list);
				    
					    if (list != null && list.size() > 0) 
				        {
				    	writeMessageToFile("I have retrived"," no of act. "+list.size());
				            ResolveInfo ri = list.get(0);
				            ActivityInfo activity = ri.activityInfo;
				            ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
				            Intent i = new Intent(Intent.ACTION_VIEW);
				            i.addCategory(Intent.CATEGORY_LAUNCHER);
				            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				            i.setComponent(name);
				            Uri uri = null; 
				            
				                uri = Uri.parse(url);
				            	i.setDataAndType(uri, "video/MP2T");
				            startActivity(i);
				        }
					    else {
						    Uri uri = Uri.parse(url);
				             Intent i = new Intent(Intent.ACTION_VIEW);
				            i.setDataAndType(uri, "video/*");
				            startActivity(i);
					    }
				}
				}
				catch(Throwable t) {	 	
					// Any exception, such as no activity found, falls back to a view intent with
					// no type; the toast shows only when that also fails.
					if(!tryNormally(url)) {		 	
                        Toast.makeText(this, getString(R.string.m3u8_no_support), Toast.LENGTH_LONG).show();
					 	Log.e("WebViewsPage","tried the exception is "+t, t); 
					}
					}
				 	// Runs after either path, so every hand-off attempt closes this screen.
				 	finish();
			}
			/**
			 * Returns true once startActivity returns without throwing, false after any exception.
			 */
			public boolean tryNormally( String url) {
				boolean worked = false ; 
				try {
					Uri uri = null ; 
					uri = Uri.parse(url);
		             Intent i = new Intent(Intent.ACTION_VIEW);
		             i.setData(uri);
		            startActivity(i);
		            worked = true ; 
				}
				catch(Throwable t) {
					Log.e("WebViewsPage","tried the exception is "+t, t);	
				}
				return worked ; 
			}
			
			public void writeMessageToFile(String filename , String message) {
				
				// Writes to the log only, with filename as the tag.
				Log.e(filename, message);
			}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	            // Finishing here skips onBackPressed, so the back key neither leaves fullscreen
	            // video nor stops loading first.
	            finish();
	            return true;
	        default:
	        	return super.onKeyDown(keyCode, event);
	        }

	    }
	
	@Override
    public void onBackPressed() {
	    // Fullscreen video is left before the page stops and the activity finishes; one press does
	    // both.
	    if (webChromeClient.isVideoFullscreen() ) {
	        webChromeClient.onBackPressed();
	    }
	wv.stopLoading();
	finish();
}
}
