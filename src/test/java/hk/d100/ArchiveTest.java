package hk.d100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import hk.d100.standin.StandInServer;
import hk.d100.standin.SystemDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The archive jobs, from the main screen's menu, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

	PlayersActivity players;
	D100Archive archive;

	@Before
	public void openTheArchivePage() {
		// D100Archive.searches and D100Service.instance are static, so without clearing them one
		// test's list or running service would carry into the next.
		D100Archive.searches = null; // as in a new process
		D100Service.instance = null;
		StandInServer.start();
		// the media engine decodes the stand-in's audio as a 3-minute item
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		AppRunner.launch(Launcher.class);
		// Gives the launcher its time before it starts the next activity, which
		// followStartedActivity below needs to find.
		AppRunner.settle(8100);
		AppRunner.followStartedActivity().findViewById(R.id.button_64k).performClick();
		players = (PlayersActivity) AppRunner.followStartedActivity();
		AppRunner.settle(1000);
		chooseFromMenu(R.id.archive);
		archive = players.d100ArchiveFragment;
		// Waits for a full first page of 20 posts and for the last row's image, so every test
		// starts after the initial loading rather than during it.
		settleUntil(() -> archive.slf != null && archive.slf.getCount() == 20
				&& ((SearchResultPost) archive.slf.mContent.get(19)).drawable != null);
	}

	@After
	public void stopServer() {
		// Only a test that played leaves a service instance; stopping it here keeps a running
		// service out of the next test.
		if (D100Service.instance != null) {
			D100Service.instance.stopSelf();
			AppRunner.followStartedService(D100Service.class);
		}
		StandInServer.stop();
		SystemDownloadManager.reset();
	}

	/** Lets time pass until the app's background work has done what the test waits for. */
	static void settleUntil(BooleanSupplier done) {
		// 600 rounds of 100 ms allow up to 60 s of app time. The loop returns quietly if done
		// never holds, leaving the caller's own assertion to fail.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
			AppRunner.settle(100);
	}

	void chooseFromMenu(int item) {
		ListView menu = ((RibbonMenuView) players.leftMenu.findViewById(R.id.ribbonRootLayout)).rbmListView;
		// Clicks each row whose id matches; an id with no row clicks nothing, and the settle still
		// runs.
		for (int i = 0; i < menu.getCount(); i++)
			if (menu.getItemIdAtPosition(i) == item)
				menu.performItemClick(null, i, item);
		AppRunner.settle(500);
	}

	/** Waits for the archive page's search (or next page) to be listed. */
	void settleUntilListed() {
		// Both indicators hidden means the fetch is over; checking both covers a fresh search and
		// a next page.
		settleUntil(() -> archive.loadingView.getVisibility() != View.VISIBLE && archive.loadingMore.getVisibility() != View.VISIBLE);
	}

	/** The posts ("post id") and programmes ("category id") in the archive list. */
	List<String> listed() {
		List<String> items = new ArrayList<String>();
		// Before the first fetch has produced an adapter, slf is null and the list comes back
		// empty.
		for (int i = 0; archive.slf != null && i < archive.slf.getCount(); i++) {
			SearchResult sr = archive.slf.mContent.get(i);
			// Rows are either posts or programmes; any other SearchResult type would fail the
			// cast.
			items.add(sr instanceof SearchResultPost ? "post " + ((SearchResultPost) sr).id
					: "category " + ((SearchResultCategories) sr).id);
		}
		return items;
	}

	/** The row of the archive list showing this post. */
	View rowOf(String id) {
		// The post must be listed: indexOf gives -1 otherwise, and getView is then asked for a row
		// that does not exist.
		int i = listed().indexOf("post " + id);
		return archive.slf.getView(i, null, archive.searchResultsView);
	}

	void search() {
		archive.thisActivity.findViewById(R.id.search).performClick();
		settleUntilListed();
	}

	/** Answers the login prompt through the members' page, as a paid member unless told otherwise. */
	void logInWhenAsked() {
		logInWhenAsked(true);
	}

	void logInWhenAsked(boolean paid) {
		// Membership expiry is in epoch seconds, 30 days ahead: 30 * 86400 = 2,592,000 s after
		// now.
		StandInServer.setMember("Member", "member@broadcast-host.example", paid, System.currentTimeMillis() / 1000 + 30 * 86400);
		AppRunner.settle(300);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRunner.settle(1000);
		D100MembersLogin members = players.membersLoginFragment;
		View login = members.getView();
		((EditText) login.findViewById(R.id.setup_username)).setText("member");
		((EditText) login.findViewById(R.id.setup_password)).setText("secret");
		login.findViewById(R.id.setup_apply).performClick();
		settleUntil(() -> members.loadingView.getVisibility() != View.VISIBLE);
	}

	/** Runs the playback service as the app asked for it, once it has buffered. */
	static D100Service playing() {
		// Returns null when the app asked for no service, which the assertion reports; the settle
		// then lets it buffer.
		D100Service service = AppRunner.followStartedService(D100Service.class);
		assertNotNull("D100Service was started", service);
		AppRunner.settle(500);
		return service;
	}

	@Test
	public void listsRecentPostsWithImagesThenAChannelADateAndAKeyword() {
		assertTrue(AppRunner.screenText(players).contains(players.getString(R.string.recent_archives)));
		assertEquals(20, listed().size());
		assertEquals("post 1025", listed().get(0));
		for (SearchResult post : archive.slf.mContent)
			assertNotNull(((SearchResultPost) post).drawable);

		// Scrolling to the end fetches the next page: 20 posts become 26, the oldest being 1001.
		archive.olivl.onLastItemVisible();
		settleUntilListed();
		assertEquals(26, listed().size());
		assertEquals("post 1001", listed().get(25));

		// This narrows the loaded posts without pressing search, leaving four posts of that
		// channel.
		archive.channelType.setSelection(2);
		AppRunner.settle(500);
		assertEquals(List.of("post 1016", "post 1015", "post 1005", "post 1004"), listed());

		archive.channelNamesInSearch.setSelection(2);
		search();
		// Searching a channel name lists its programmes; clicking the second one, 22, then lists
		// that programme's posts.
		assertEquals(List.of("category 21", "category 22"), listed());
		settleUntil(() -> ((SearchResultCategories) archive.slf.mContent.get(1)).drawable != null);
		assertNotNull(((SearchResultCategories) archive.slf.mContent.get(1)).drawable);
		archive.slf.getView(1, null, archive.searchResultsView).performClick();
		settleUntilListed();
		assertEquals(List.of("post 1016", "post 1005"), listed());

		archive.channelNamesInSearch.setSelection(0);
		archive.thisActivity.findViewById(R.id.date_select).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so (2024, 4, 3) is 3 May 2024.
		picker.updateDate(2024, 4, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle(100);
		search();
		assertEquals(List.of("post 1009", "post 1007", "post 1008"), listed());

		archive.thisActivity.findViewById(R.id.remove_date).performClick();
		AppRunner.settle(100);
		archive.searchBar.setText("morning call");
		search();
		// A keyword can match a programme as well as posts; the programme is listed first.
		assertEquals(List.of("category 11", "post 1023", "post 1012", "post 1001"), listed());
	}

	@Test
	public void playsAPostThroughTheServiceForAPaidMemberThenAnotherAndSeeksThirtySeconds() {
		rowOf("1025").findViewById(R.id.listen).performClick();
		logInWhenAsked();
		D100Service service = playing();
		assertEquals("2024/05/archive-1025.mp3", service.playingSource);
		assertTrue(service.isPrepared);
		assertEquals("Night Music: guitar songs",
				shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));

		// Choosing another post while one plays switches the service to the new source and
		// notification title.
		rowOf("1020").findViewById(R.id.listen).performClick(); // while 1025 plays
		service = playing();
		assertEquals("2024/05/archive-1020.mp3", service.playingSource);
		assertEquals("Science Today: sleep research",
				shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));

		long at = service.player.getCurrentPositionCompat();
		// A single press of the media key is an ACTION_DOWN followed by an ACTION_UP, each
		// delivered and settled in turn.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) { // one press of the key
			new LockScreenNotificationsReceiver().onReceive(players, new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_NEXT)));
			AppRunner.settle(0);
		}
		// Media-next seeks forward by SEEK_TO_MS; 300 ms of slack allows for playback moving on
		// meanwhile.
		assertEquals(at + D100Application.SEEK_TO_MS, service.player.getCurrentPositionCompat(), 300);

		players.archiveFragment.playPauseButton.performClick();
		// Pausing must not ask for the service again; the second press resumes the same source at
		// or after the seek point.
		assertNull(AppRunner.followStartedService(D100Service.class));
		players.archiveFragment.playPauseButton.performClick();
		service = playing();
		assertEquals("2024/05/archive-1020.mp3", service.playingSource);
		assertTrue(service.player.getCurrentPositionCompat() >= at + D100Application.SEEK_TO_MS);
	}

	@Test
	public void anUnpaidMemberIsNotLetListen() {
		rowOf("1025").findViewById(R.id.listen).performClick();
		logInWhenAsked(false);
		// An unpaid member gets a toast, and no service is started.
		assertNull(AppRunner.followStartedService(D100Service.class));
		assertEquals(players.getString(R.string.archive_play_not_permitted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void watchOpensTheVideoOfAPostThatHasOne() {
		// The watch button is disabled for a post with no video (1025) and enabled for one with a
		// video (1020).
		assertFalse(rowOf("1025").findViewById(R.id.watch).isEnabled());
		View watch = rowOf("1020").findViewById(R.id.watch);
		assertTrue(watch.isEnabled());
		watch.performClick();
		logInWhenAsked();
		settleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
		// The video path is URL-encoded in the link, with %2F for each slash.
		assertTrue(VideoPlayer.theLink, VideoPlayer.theLink.contains("archive_watch_video.php?")
				&& VideoPlayer.theLink.contains("&tv=2024%2F05%2Farchive-1020.mp4"));
	}

	@Test
	public void downloadLandsInTheDownloadsListAndIsPlayedAndDeleted() {
		rowOf("1025").findViewById(R.id.download).performClick();
		logInWhenAsked();
		File file = new File(PlayersActivity.getDownloadsFolderAsFile(), "archive-1025.mp3");
		// Waits until no download is pending and the file has its full size: 7778 * 144 =
		// 1,120,032 bytes.
		settleUntil(() -> PlayersActivity.downloads.isEmpty() && file.length() == 7778 * 144);
		assertEquals("280 s at 32 kbit/s", 7778 * 144, file.length());

		// Clicking the system download notification opens the downloads page on its list 1.
		players.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		AppRunner.settle(1000);
		Downloads downloads = players.downloadsFragment;
		assertEquals(1, Downloads.showingList);
		downloads.local.performClick();
		ListAdapter list = downloads.local_list.getAdapter();
		assertEquals(1, list.getCount());
		LocalArchive local = (LocalArchive) list.getItem(0);
		assertEquals("1025", local.id);
		settleUntil(() -> local.drawable != null);
		assertNotNull(local.drawable);

		View row = list.getView(0, null, downloads.local_list);
		row.findViewById(R.id.listen).performClick();
		assertTrue(playing().isPlayingLocalFile);

		// In the local list the download button deletes the file, and the page then shows its
		// empty state.
		row.findViewById(R.id.download).performClick();
		AppRunner.settle(500);
		assertFalse(file.exists());
		assertEquals(View.VISIBLE, downloads.no_downloads.getVisibility());
	}

	@Test
	public void aFavouriteArchiveShowsInTheFavouritesAndPlays() {
		View row = rowOf("1020");
		row.findViewById(R.id.favorite).performClick();
		row.findViewById(R.id.facebook).performClick();
		// The share goes through a chooser, so the text to share is in the intent carried in
		// EXTRA_INTENT.
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://www.broadcast-host.example/archives/1020/",
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		chooseFromMenu(R.id.downloads);
		Downloads downloads = players.downloadsFragment;
		assertEquals(1, downloads.slf.getCount());
		SearchResultPost favourite = downloads.slf.getItem(0);
		assertEquals("1020", favourite.id);
		settleUntil(() -> favourite.drawable != null);
		assertNotNull(favourite.drawable);
		// Listening from the favourites also asks for a login before the service plays.
		downloads.slf.getView(0, null, downloads.local_list).findViewById(R.id.listen).performClick();
		logInWhenAsked();
		assertEquals("2024/05/archive-1020.mp3", playing().playingSource);
	}
}
