/*
 * Shows one web page inside a fragment, using the static thePage and theHeading that must be set
 * before its view is created. onCreateView wires the back, forward and reload buttons and picks a
 * user-agent string on some devices. It also installs clients that hide the loading spinner and
 * divert media links. Links ending in .m3u8 or .mp4, links ending in .mp3 when navigated to, and
 * rtsp resources go to checkM3U8Support, which launches an external video player. Cookie syncing
 * starts in onResume and stops in onPause and onDestroy.
 */
package hk.d100;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.linphone.ui.VideoEnabledWebChromeClient;
import org.linphone.ui.VideoEnabledWebView;

public class WebViewsPage extends Fragment {

	public static final String uaSamsungS3 = "Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
	
	public static final String uaIPhone3G = "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_0 like Mac OS X; en-us) AppleWebKit/532.9 (KHTML, like Gecko) Version/4.0.5 Mobile/8A293 Safari/6531.22.7";
	
	public static final String uaFroyo = "Mozilla/5.0 (Linux; U; Android 2.2.2; en-hk; MB525 Build/JEM_3.4.3-36-1.7) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	
	/**
	 * Uses PlayersActivity.instance when the fragment is not attached, and returns null when
	 * neither context exists; the result is the Locale's toString, such as "zh_HK".
	 */
	public String getCurrentLocale ()
	{
		Context activity = (getActivity() == null)? (PlayersActivity.instance == null ? null : PlayersActivity.instance) : getActivity();
				
		return (activity != null ? activity.getResources().getConfiguration().locale.toString() : null);
	}
	
	public boolean isCurrentLocaleChinese()
	{
		boolean returnThis = false;
		
		String currentLocale = getCurrentLocale();
		
		if (PlayersActivity.isNotEmptyOrNull(currentLocale)) {
			// A prefix test, so "zh_CN", "zh_TW" and plain "zh" all count as Chinese; a locale
			// rejected by isNotEmptyOrNull yields false.
			if (currentLocale.toLowerCase().startsWith("zh")) {

				returnThis = true;
			}
		}
		
		return returnThis;
	}
	
	
	@Override
	public void onResume() {
		try {
		super.onResume();

		Log.e("WebViewsPage", "starting cookie");
		// The manager is created here, before the getInstance calls in this method, in onPause and
		// in onDestroy.
		CookieSyncManager.createInstance(getActivity());
		CookieSyncManager.getInstance().startSync();
		
		
		} catch (Throwable e) {
			
		}
	}
	
	@Override
	public void onDestroy ()
	{
		super.onDestroy();
		
		// wv is still null if onCreateView returned early after a failed inflate.
		if (wv != null) {
			wv.destroy();
		}
		
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		
		CookieSyncManager.getInstance().stopSync();
	}

	View thisActivity;

	View back, reload, forward, numberOne, numberTwo;

	
	/**
	 * The three listeners read wv only when clicked, so they depend on onCreateView having
	 * assigned it first.
	 */
	View.OnClickListener reloader = new View.OnClickListener ()
	{
		@Override
		public void onClick(View v) {
			wv.reload();
		}					
	};	
	
	View.OnClickListener goBack = new View.OnClickListener ()
	{
		@Override
		public void onClick(View v) {
			wv.goBack();
		}					
	};
	
	View.OnClickListener goForward = new View.OnClickListener ()
	{
		@Override
		public void onClick(View v) {
			wv.goForward();
		}					
	};	
	
	VideoEnabledWebView wv;
	VideoEnabledWebChromeClient webChromeClient;
	
	/**
	 * Read in onCreateView, so they must hold the page and its title before the view is created;
	 * thePage is also reloaded by a tap on the heading and by the retry touch after a load error.
	 */
	public static String theHeading;
	public static String thePage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		boolean DEBUG = true;
		
		if (DEBUG) Log.e("I'm in webviews oncreate", "ok");
		
		super.onCreate(savedInstanceState);
		
		try {
		thisActivity = inflater.inflate(
				R.layout.web_views_page, container, false);
		} catch (Throwable e)
		{
			// On an inflate failure an empty view is returned and none of the fields below are
			// set.
			return new View(getActivity());
		}

		super.onCreate(savedInstanceState);
		
		this.back = thisActivity.findViewById(R.id.back);
		this.reload = thisActivity.findViewById(R.id.reload);
		
		
		spinner = (ImageView) thisActivity.findViewById(R.id.spinner);
		
		if (spinner != null) spinner.setImageDrawable(PlayersActivity.instance.spinningGraphic);		
		
		try {
		// The cast throws when spinningGraphic is not an AnimationDrawable; that case is caught,
		// and the spinner then simply does not animate.
		AnimationDrawable spinningReady = (AnimationDrawable)PlayersActivity.instance.spinningGraphic;
	
		spinningReady.start();
		} catch (Exception e)
		{
			
		}
		this.forward = thisActivity.findViewById(R.id.forward);
		
		if (DEBUG) Log.e("I'm in webviews oncreate returning", "ok");
		
		
		back.setOnClickListener(goBack);
		forward.setOnClickListener(goForward);
		reload.setOnClickListener(reloader);
		
		wv = (VideoEnabledWebView) thisActivity.findViewById(R.id.thePageLoader);

		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setPluginsEnabled(true);
		wv.getSettings()
				.setJavaScriptCanOpenWindowsAutomatically(
						true);
		wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    	// Pages are always fetched from the network rather than from the cache.
    	wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);				
		
		String facebook = getString(R.string.facebook);
		String archive = getString(R.string.archive);
		// The heading only has to be a substring of the facebook or archive string resource. The
		// branches are tried in order, so the facebook case wins over both archive cases, and on
		// an archive page the Froyo agent beats the iPhone one when a device needs both.
		if (WebViewsPage.theHeading != null
				&& (facebook) != null
				&& facebook
						.contains(WebViewsPage.theHeading)
				&& PlayersActivity.isTablet()) {

			Log.e("WebViewsPage",
					"I'm setting the ua string");

			wv.getSettings().setUserAgentString(
					uaSamsungS3);

		} else
			if (WebViewsPage.theHeading != null && archive != null && (archive 
					.contains(WebViewsPage.theHeading)) && NeedsFroyoUserAgent.isCurrentDeviceNeedingFroyoAgent()) {

				Log.e("WebViewsPage", "I'm setting the ua string");
				

				wv.getSettings().setUserAgentString(
						uaFroyo);
			
			
		} else if (WebViewsPage.theHeading != null && archive != null && (archive 
				.contains(WebViewsPage.theHeading)) && NeedsIPhone2GUserAgent.isCurrentDeviceNeedingIPhone2GAgent()) {

			Log.e("WebViewsPage", "I'm setting the ua string");
			

			wv.getSettings().setUserAgentString(
					uaIPhone3G);
		
		
	}	
		
		// The loading view and the spinner are cleared only once progress exceeds 90, so a page
		// that reports exactly 90 still shows them.
		webChromeClient = new VideoEnabledWebChromeClient (thisActivity.findViewById(R.id.loading_view), (ViewGroup)thisActivity.findViewById(R.id.web_view_root_layout)) 
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{		
				Log.e ("progress is", " " + progress);
				if (progress > 90) {
					if (PlayersActivity.instance != null) {
						
						if (PlayersActivity.instance
								.spinningGraphic != null)
							((AnimationDrawable) PlayersActivity.instance.spinningGraphic)
									.stop();
				}	
					spinner.setImageDrawable(null);
					
					thisActivity.findViewById(R.id.loading_view).setVisibility(View.GONE);
				}
			}
			
		};
		
		wv.setWebChromeClient(webChromeClient);		
		
		wv.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedError (final WebView view, int errorCode, String description, String failingUrl)
			{
				((AnimationDrawable)PlayersActivity.instance.spinningGraphic).stop();
				
				spinner.setImageDrawable(null);
				
				thisActivity.findViewById(R.id.loading_view).setVisibility(View.GONE);
				
				// Loads about:blank in place of the error page; the spinner and loading_view were
				// already cleared just above, so nothing is left looking as if it is still
				// loading.
				view.loadUrl("about:blank");	
				
				// Touching the blank page retries loading the original page once
				wv.setOnTouchListener(new View.OnTouchListener (){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						
						// Reloads thePage, not failingUrl, so an error on a followed link retries
						// the fragment's starting page.
						wv.loadUrl(thePage);
						
						 // Removing the listener stops later touches from reloading, and returning
						 // true consumes this touch.
						 wv.setOnTouchListener(null);
						
						
						return true;
					}
					
				});
				
				
				
			}
			
			@Override
			public void onLoadResource(final WebView view, final String url) 
			{
				String message = "Inside the videoplayer webview client onloadresurce, The URL is "
					+ (url) + "\n";
				
				boolean DEBUG = true;
				
				if (DEBUG) Log.e("WebViewsPage", message);			

				
				String[] wholeParts = (url.split("[?]"));
				
				Log.e ("parts is" + wholeParts, " the length is " + (wholeParts == null ? "null" : wholeParts.length));
				
				
				// rtsp resources are handed off whatever their extension, and stopLoading then
				// halts the page load inside the web view.
				if (url.toLowerCase().startsWith("rtsp://")) {
					checkM3U8Support(url);
					
				view.stopLoading();}
				
				else if (wholeParts != null && wholeParts.length > 0 && ((wholeParts[0].toLowerCase().endsWith(".m3u8") || wholeParts[0].toLowerCase().endsWith(".mp4")))) {
				
					checkM3U8Support(url);
					
					view.stopLoading();
				}
				
			}			
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				String message = "Inside the videoplayer webview client shouldovreloadurlloading, The URL is "
					+ (url) + "\n";
				
				boolean DEBUG = true;
				
				if (DEBUG) 
					Log.e("WebViewsPage", message);			
		
				String[] wholeParts = (url.split("[?]"));
				
			
					// .mp3 is diverted only for navigations here, not in onLoadResource.
					if (wholeParts != null && wholeParts.length > 0 && (wholeParts[0].toLowerCase().endsWith(".m3u8") || wholeParts[0].toLowerCase().endsWith(".mp4") || wholeParts[0].toLowerCase().endsWith(".mp3"))) {
						
						checkM3U8Support(url);
					}
					
					else if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {

						// Any scheme other than http or https, such as tel: or market:, is offered
						// to other apps; if none can take it, the m3u8_no_support toast is shown.
						Uri uri = Uri.parse(url);

						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(intent);
						} catch (Throwable e) {
							Toast toast = Toast.makeText(getActivity(),
									getString(R.string.m3u8_no_support),
									1);
							toast.show();
						}

						ViewGroup thisView = (ViewGroup) (view
								.getParent());
						view.stopLoading();

						PlayersActivity.instance.otherViews
								.setVisibility(View.GONE);
					} else {
						// http and https links load inside this web view; returning true below
						// tells WebView that this code handled every URL itself.
						view.loadUrl(url);
					}
				
				return true;
			}
		});		
		
		if (DEBUG) Log.e("I'm in webviews oncreate returning", "3");
		
		// The web view saves no downloads itself; the download URL is passed to an ACTION_VIEW
		// intent so another app handles it.
		wv.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
		
		if (DEBUG) Log.e("I'm in webviews oncreate returning", "4");
		
		
		
		heading = (TextView) thisActivity
				.findViewById(R.id.WebViewsheading);
		if (DEBUG)
			Log.e("I'm in webviews oncreate returning", "4.25");
		// With no page set, nothing is loaded. The fragment hides otherViews and clears webViewsPageFragment
		// instead.
		if (WebViewsPage.thePage != null
				&& WebViewsPage.thePage.length() >= 1) {
			

			wv.loadUrl(WebViewsPage.thePage);
			
			if (DEBUG) {
				Log.e("WebViewsPage",  "theHeading is " + WebViewsPage.theHeading + "  PlayersActivity.isTablet()  " + PlayersActivity.isTablet());
			}
				
			if (DEBUG)
				Log.e("I'm in webviews oncreate returning", "4.5");

			if (WebViewsPage.theHeading != null
					&& WebViewsPage.theHeading.length() > 0) {

				// Posting defers setting the text, the click handler and the fonts to the
				// heading's message queue.
				heading.post(new Runnable() {

					@Override
					public void run() {
						heading
								.setText(WebViewsPage.theHeading);
						heading
						.setOnClickListener(new View.OnClickListener ()
						{
							@Override
							public void onClick(View v) {
								// A tap on the heading goes back to the starting page.
								wv.loadUrl(WebViewsPage.thePage);
							}					
						});						
						
						
						PlayersActivity.applyFontsToAll(heading);
					}
					
				});
			}

			if (DEBUG)
				Log.e("I'm in webviews oncreate returning",
						"5");
			PlayersActivity.applyFontsToAll(thisActivity);
			View webviewsBack = (View) thisActivity
					.findViewById(R.id.schedule);
			webviewsBack
			.setOnClickListener(new PlayersActivity.ClickListenerForShowing (
					PlayersActivity.instance.lsv,
					PlayersActivity.instance.rightMenu, false));			

			ImageView webviewssettings = (ImageView) thisActivity
					.findViewById(R.id.settingsButton);
			webviewssettings
					.setOnClickListener(new PlayersActivity.ClickListenerForShowing (
							PlayersActivity.instance.lsv,
							PlayersActivity.instance.leftMenu, true));   

	    	// Zoom controls together with overview mode and a wide viewport let a page wider than
	    	// the screen be fitted and zoomed.
	    	wv.getSettings()
					.setBuiltInZoomControls(true);   

	    	wv.getSettings()
	    	.setLoadWithOverviewMode(true);
	    	wv.getSettings()
	    	.setUseWideViewPort(true);    

			
			if (DEBUG)
				Log.e("I'm in webviews oncreate returning",
						"6");
	    	
			// A click on the root view that no child consumes calls comeBackToMain.
			thisActivity
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							PlayersActivity.instance
									.comeBackToMain();
						}
					});
				
			PlayersActivity.applyOnTouchListenerToAll(thisActivity);
		
		} else {
			PlayersActivity.instance.otherViews
					.setVisibility(View.GONE);
			PlayersActivity.instance.webViewsPageFragment = null;
		}

		return thisActivity;
	}
	
	/**
	 * Writes only to Log.e under the given tag; no file is written.
	 */
	public void writeMessageToFile (String tag, String message)
	{
		Log.e (tag, message);
	}
	
	protected void checkM3U8Support(String archiveUrl) {
		try{
			PackageManager packageman = getActivity().getPackageManager();
			writeMessageToFile ("I am in check m3u8 support", " url is " + archiveUrl + " package manager is " + packageman);
			
			if (archiveUrl != null && archiveUrl.length() >= 1 && packageman != null) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setType("video/*");

				List<ResolveInfo> list = packageman.queryIntentActivities(
						i, 0);
				Log.e("VideoPlayer", "I am in check m3u8 support, list is " + list);
				if (list != null && list.size() > 0) {
					
					writeMessageToFile ("I have retrived", " no of act. " + list.size());

					// Open the stream directly in the first video player found
					ResolveInfo ri = list.get(0);
					ActivityInfo ai = ri.activityInfo;
		             ComponentName name = new ComponentName(
		                     ai.applicationInfo.packageName, ai.name);
		             Intent ivn = new Intent(Intent.ACTION_VIEW);
		             ivn.addCategory(Intent.CATEGORY_LAUNCHER);
		             // NEW_TASK lets the external player start in its own task.
		             ivn.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
		             ivn.setComponent(name);                 

					Uri uri = Uri.parse(archiveUrl);
					ivn.setDataAndType(uri, "video/MP2T");
					
					startActivity(ivn);					

				} else {
					Uri uri = Uri.parse(archiveUrl);

					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "video/*");

					startActivity(intent);
				}

			}
		} catch (Throwable e)
		{
			Toast toast = Toast.makeText(getActivity(), getString(R.string.m3u8_no_support),
					1);
			toast.show();
		}		
		
		
		
	}	

	private TextView heading;
	
	private ImageView spinner;	
}
