/*
 * Each test starts the app against StandInServer as a paid member, walks from Launcher through the
 * 64k button to PlayersActivity and stores the paid-service login, then drives downloads of one
 * archive post. SystemDownloadManager.holdAt sets how many bytes a download may receive before it
 * stops (0 keeps it queued, Long.MAX_VALUE lets it finish). The tests check
 * PlayersActivity.downloads, the finished file and the .part file.
 */
package hk.d100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import hk.d100.standin.StandInServer;
import hk.d100.standin.SystemDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download rules of PlayersActivity: the downloading list, pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveDownloadTest {

	/**
	 * 7778 × 144 = 1,120,032 bytes, the full length the finished file must have.
	 */
	static final long WHOLE = 7778 * 144; // archive-1025.mp3: 280 s at 32 kbit/s

	PlayersActivity players;
	SearchResultPost post = new SearchResultPost();
	File file, part;

	@Before
	public void startAsAPaidMember() {
		StandInServer.start();
		// The membership runs until a time 30 days ahead, given in seconds.
		StandInServer.setMember("Member", "member@broadcast-host.example", true, System.currentTimeMillis() / 1000 + 30 * 86400);
		AppRunner.launch(Launcher.class);
		// 8.1 s of app time lets Launcher open its next screen, which followStartedActivity then
		// starts.
		AppRunner.settle(8100);
		AppRunner.followStartedActivity().findViewById(R.id.button_64k).performClick();
		players = (PlayersActivity) AppRunner.followStartedActivity();
		// the member's login as D100MembersLogin stores it
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(players).edit();
		e.putString(players.getString(R.string.pref_paid_service_username), "member");
		e.putString(players.getString(R.string.pref_paid_service_password), "secret");
		// The last access time is in milliseconds, while the valid-till time on the next line is
		// in seconds.
		e.putString(players.getString(R.string.pref_paid_service_login_last_access_time), "" + System.currentTimeMillis());
		e.putString(players.getString(R.string.pref_paid_service_access_valid_till), "" + (System.currentTimeMillis() / 1000 + 86400));
		e.putBoolean(players.getString(R.string.pref_paid_service_do_autologin), true);
		e.putBoolean(players.getString(R.string.pref_paid_service_is_archive_download_allowed), true);
		e.commit();
		post.id = "1025";
		post.title = "Night Music: guitar songs";
		post.download_link = post.listen_link = "2024/05/archive-1025.mp3";
		// file is the finished download and part is where a paused download keeps its fetched
		// bytes.
		file = new File(PlayersActivity.getDownloadsFolderAsFile(), "archive-1025.mp3");
		part = new File(PlayersActivity.getDownloadsFolderAsFile(), "archive-1025.mp3.part");
	}

	@After
	public void stopServer() {
		StandInServer.stop();
		// Resetting holdAt here keeps one test's setting from reaching the next.
		SystemDownloadManager.reset();
	}

	/** Lets the app's download poller (every 2.5 s) look at the downloads. */
	static void poll() {
		// 20 s of app time covers eight polls at 2.5 s.
		AppRunner.settle(20000);
	}

	@Test
	public void aQueuedDownloadStaysListedAndAFinishedOrRefusedOneLeaves() {
		SystemDownloadManager.holdAt = 0;
		players.startNewDowloadAndShowDownloadManager(post);
		poll();
		assertEquals(1, PlayersActivity.downloads.size());

		SystemDownloadManager.holdAt = Long.MAX_VALUE;
		ArchiveTest.settleUntil(() -> PlayersActivity.downloads.isEmpty());
		assertTrue(PlayersActivity.downloads.isEmpty());
		assertEquals(WHOLE, file.length());
		// a favourites row that offered the finished file's trash, reused for a post not downloaded
		SearchResultPost other = new SearchResultPost();
		other.id = "1024";
		other.download_link = "2024/05/archive-1024.mp3";
		FavoriteListFiller rows = new FavoriteListFiller(players, new ArrayList<>(List.of(post, other)), new ArrayList<>(), null);
		View row = rows.getView(0, null, null);
		// Reusing the first row's view for the second post checks that the icon is set again and
		// not left as the trash.
		assertEquals(R.drawable.archive_trash, downloadIcon(row));
		assertEquals(R.drawable.archive_player_download, downloadIcon(rows.getView(1, row, null)));

		// With the member reset on the server, this download is expected to leave the list without
		// writing a file.
		StandInServer.resetMember();
		file.delete();
		players.startNewDowloadAndShowDownloadManager(post);
		assertEquals(1, PlayersActivity.downloads.size());
		ArchiveTest.settleUntil(() -> PlayersActivity.downloads.isEmpty());
		assertTrue(PlayersActivity.downloads.isEmpty());
		assertFalse(file.exists());

		// Finishing and following destroys PlayersActivity, after which no receiver for finished
		// downloads may remain.
		players.finish();
		AppRunner.followStartedActivity();
		assertTrue("the closed screen stops listening for downloads", shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
	}

	/**
	 * Returns the resource id the row's download icon was created from.
	 */
	static int downloadIcon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.download)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pauseKeepsTheFetchedPartAndResumeFetchesTheRest() {
		SystemDownloadManager.holdAt = 100000;
		players.startNewDowloadAndShowDownloadManager(post);
		// While the download runs, its fetched bytes are in file; pausing must move them into
		// part.
		ArchiveTest.settleUntil(() -> file.length() == 100000);
		LocalArchive downloading = PlayersActivity.downloads.get(0);
		players.pauseDownload(downloading);
		assertEquals(100000, part.length());
		assertFalse(file.exists());

		SystemDownloadManager.holdAt = Long.MAX_VALUE;
		players.startNewDowloadAndShowDownloadManager(downloading, true);
		ArchiveTest.settleUntil(() -> file.length() == WHOLE && !part.exists());
		assertEquals(WHOLE, file.length());
		assertFalse(part.exists());
	}
}
