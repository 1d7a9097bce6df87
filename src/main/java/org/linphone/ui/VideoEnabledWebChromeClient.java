package org.linphone.ui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * A WebChromeClient that plays a page's HTML5 video full screen: the video view the page hands
 * over is put into the given container while the other view (and the web view, if given) is
 * hidden, until the video leaves full screen or onBackPressed is called.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	public interface ToggledFullscreenCallback {
		void toggledFullscreen(boolean fullscreen);
	}

	private final View activityNonVideoView;
	private final ViewGroup activityVideoView;
	private final View loadingView;
	private final VideoEnabledWebView webView;

	private boolean isVideoFullscreen;
	private View videoView;
	private CustomViewCallback videoViewCallback;
	private ToggledFullscreenCallback toggledFullscreenCallback;
	/** The visibility of activityNonVideoView and webView before full screen, put back after. */
	private int nonVideoViewVisibility, webViewVisibility;
	/** The visibility of activityVideoView before full screen, put back after. */
	private int videoContainerVisibility;

	/**
	 * @param activityNonVideoView hidden while a video is full screen (may be null)
	 * @param activityVideoView the container the full-screen video is added to
	 */
	public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView) {
		this(activityNonVideoView, activityVideoView, null, null);
	}

	/**
	 * @param loadingView shown by the page while a video loads (may be null)
	 * @param webView hidden with activityNonVideoView while a video is full screen (may be null)
	 */
	public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView,
			View loadingView, VideoEnabledWebView webView) {
		this.activityNonVideoView = activityNonVideoView;
		this.activityVideoView = activityVideoView;
		this.loadingView = loadingView;
		this.webView = webView;
	}

	public boolean isVideoFullscreen() {
		return isVideoFullscreen;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		toggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// One full-screen video at a time: a second one is refused at once.
		if (isVideoFullscreen || activityVideoView == null) {
			callback.onCustomViewHidden();
			return;
		}
		isVideoFullscreen = true;
		videoView = view;
		videoViewCallback = callback;
		if (activityNonVideoView != null) {
			nonVideoViewVisibility = activityNonVideoView.getVisibility();
			activityNonVideoView.setVisibility(View.INVISIBLE);
		}
		if (webView != null) {
			webViewVisibility = webView.getVisibility();
			webView.setVisibility(View.INVISIBLE);
		}
		videoContainerVisibility = activityVideoView.getVisibility();
		activityVideoView.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activityVideoView.setVisibility(View.VISIBLE);
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(true);
		}
	}

	@Override
	public void onHideCustomView() {
		if (!isVideoFullscreen) {
			return;
		}
		isVideoFullscreen = false;
		activityVideoView.removeView(videoView);
		activityVideoView.setVisibility(videoContainerVisibility);
		if (activityNonVideoView != null) {
			activityNonVideoView.setVisibility(nonVideoViewVisibility);
		}
		if (webView != null) {
			webView.setVisibility(webViewVisibility);
		}
		if (videoViewCallback != null) {
			videoViewCallback.onCustomViewHidden();
		}
		videoView = null;
		videoViewCallback = null;
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(false);
		}
	}

	/** A loading view that is not already placed in a layout. */
	@Override
	public View getVideoLoadingProgressView() {
		if (loadingView != null && loadingView.getParent() == null) {
			loadingView.setVisibility(View.VISIBLE);
			return loadingView;
		}
		return super.getVideoLoadingProgressView();
	}

	/**
	 * Leaves full screen if a video is in it.
	 *
	 * @return true when it did, so the back press is used up
	 */
	public boolean onBackPressed() {
		if (isVideoFullscreen) {
			onHideCustomView();
			return true;
		}
		return false;
	}
}
