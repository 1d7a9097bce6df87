/*
 * Checks the screens beyond the players: the web pages and the video page, the about and privacy
 * texts, the settings, a reminder's launch and the download progress service. Tests start from
 * FeedbackTest's launchPlayers and open screens with its menu(), or build an activity or service
 * directly. status() requests a loaded address for real, so a page check fails unless the
 * StandInServer answers it with 200.
 */
package hk.d100;

import static hk.d100.FeedbackTest.latestDialog;
import static hk.d100.FeedbackTest.launchPlayers;
import static hk.d100.FeedbackTest.menu;
import static hk.d100.FeedbackTest.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import hk.d100.standin.StandInServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import welsanor.com.d100.service.DownloadProgressService;

/** The web pages, the about and privacy pages, the settings, the reminder's screen and download progress. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	@Before
	public void startServer() {
		StandInServer.start();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	/**
	 * Opening the connection sends nothing; getResponseCode makes the request and returns the HTTP
	 * status, or throws if the connection fails.
	 */
	private static int status(String url) throws IOException {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	@Test
	public void theWebPagesLoadTheirAddressesWithBackAndReload() throws IOException {
		PlayersActivity players = launchPlayers();
		String broadcast = shadowOf(players.channelOneFragment.broadcorner).getLastLoadedUrl();
		assertEquals(D100Application.SERVER_TO_USE + "broadcast.php?channel=1&font=small", broadcast);
		assertEquals(200, status(broadcast));

		menu(players, R.id.facebook);
		WebView page = players.webViewsPageFragment.wv;
		ShadowWebView shadow = shadowOf(page);
		assertEquals(ChannelOne.D100Url, shadow.getLastLoadedUrl());
		assertEquals(200, status(ChannelOne.D100Url));
		assertEquals(players.getString(R.string.d100_facebook),
				((TextView) players.findViewById(R.id.WebViewsheading)).getText().toString());
		// Calls the view's client as a tapped link would; the loaded address must become the link,
		// so links stay in this view.
		shadow.getWebViewClient().shouldOverrideUrlLoading(page, ChannelOne.D100Url + "?v=info");
		assertEquals("a link opens in the same view", ChannelOne.D100Url + "?v=info", shadow.getLastLoadedUrl());
		// The shadow is told it has history, so the back button reaches goBack once; reload is
		// counted the same way.
		shadow.setCanGoBack(true);
		players.webViewsPageFragment.getView().findViewById(R.id.back).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		players.webViewsPageFragment.getView().findViewById(R.id.reload).performClick();
		assertEquals(1, shadow.getReloadInvocations());

		// The video button asks for an activity; after 2000 ms its intent is taken from the
		// application and a VideoPlayer is built and set up with it.
		players.channelOneFragment.getView().findViewById(R.id.video).performClick();
		AppRunner.settle(2000);
		Activity tv = Robolectric.buildActivity(VideoPlayer.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		String tvPage = shadowOf((WebView) tv.findViewById(R.id.youtube_view)).getLastLoadedUrl();
		assertEquals(D100Application.SERVER_TO_USE + "tv.php?channel=1", tvPage);
		assertEquals(200, status(tvPage));
	}

	@Test
	public void aboutUsAndThePrivacyPolicyShowTheirTexts() {
		PlayersActivity players = launchPlayers();
		menu(players, R.id.general_info);
		assertTrue(AppRunner.screenText(players).contains("A Hong Kong internet radio station"));
		menu(players, R.id.privacy_policy);
		assertTrue(AppRunner.screenText(players).contains("This policy explains what information the app uses and why."));

		// Back with the side menu open closes the menu only, and the page stays
		players.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(PlayersActivity.leftMenuShowing);
		// Back with the menu open only closes it; otherViews stays visible, so the privacy page
		// remains.
		players.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(PlayersActivity.leftMenuShowing);
		assertEquals(View.VISIBLE, players.otherViews.getVisibility());
	}

	@Test
	public void theSettingsStoreWhatTheOtherScreensRead() {
		PlayersActivity players = launchPlayers();
		menu(players, R.id.settings);
		players.playerPreferencesFragment.getView().findViewById(R.id.button_64k).performClick();
		players.playerPreferencesFragment.getView().findViewById(R.id.audio_calls).performClick();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(players);
		assertEquals("64", pref.getString(players.getString(R.string.pref_wanted_bandwidth), null));

		menu(players, R.id.contact_us);
		// The neutral button of the call dialog must be disabled now that the settings switched
		// audio calls.
		players.findViewById(R.id.freeCallTwo).performClick();
		assertFalse("no audio call once the settings turned it off",
				latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
	}

	@Test
	public void aReminderOpensThePlayersOnItsChannel() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_first_launch", false).commit();
		Application app = RuntimeEnvironment.getApplication();
		Intent reminder = new Intent(app, NotificationInformation.class)
				.putExtra(app.getString(R.string.pref_channel), 2)
				.putExtra(app.getString(R.string.pref_do_start_playing), true);
		// The reminder screen must finish during setup, having asked for the player service and
		// the launcher.
		assertTrue(Robolectric.buildActivity(NotificationInformation.class, reminder).setup().get().isFinishing());
		boolean serviceStarted = false;
		// Drains every started service; |= keeps the result true once any of them is D100Service.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			serviceStarted |= D100Service.class.getName().equals(i.getComponent().getClassName());
		}
		assertTrue("the player service is started", serviceStarted);
		assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		AppRunner.launch(Launcher.class);
		AppRunner.settle(600);
		PlayersActivity players = (PlayersActivity) AppRunner.followStartedActivity();
		AppRunner.settle(1000);
		// An extra of 2 leads to currentChannelBeingDisplayed 1 after the new launch.
		assertEquals(1, players.currentChannelBeingDisplayed);
	}

	@Test
	public void downloadProgressIsBroadcastWhileTheDownloadRuns() {
		Application app = RuntimeEnvironment.getApplication();
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://www.broadcast-host.example/a.mp3")));
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
		request.setStatus(DownloadManager.STATUS_RUNNING);
		ServiceController<DownloadProgressService> service = Robolectric.buildService(DownloadProgressService.class,
				new Intent(app, DownloadProgressService.class).putExtra("downloadId", id)).create();
		service.startCommand(0, 1);
		BooleanSupplier broadcast = () -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "downloadProgressServiceBroadcast".equals(i.getAction()));
		BooleanSupplier stopped = () -> shadowOf(service.get()).isStoppedBySelf();
		// settleUntil settles until the condition holds; the assert after it fails if it never
		// did.
		settleUntil(broadcast);
		assertTrue(broadcast.getAsBoolean());
		assertFalse("it keeps watching a running download", stopped.getAsBoolean());
		// Once the request succeeds the service must stop itself.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		settleUntil(stopped);
		assertTrue("the service stops once the download is done", stopped.getAsBoolean());
	}
}
