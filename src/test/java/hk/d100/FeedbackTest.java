package hk.d100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import hk.d100.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

/** Contact us, and the feedback report with its attachments, reached from the ribbon menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedbackTest.EncodingMediaRecorder.class)
public class FeedbackTest {

	/**
	 * The device's recorder: a stopped recording leaves some bytes in its output file, start fails
	 * on a device that cannot record, and a released recorder cannot be stopped.
	 */
	@Implements(MediaRecorder.class)
	public static class EncodingMediaRecorder extends ShadowMediaRecorder {
		/**
		 * Size of each stopped recording's file; the default of 3000 is what the assertions expect
		 * unless a test changes it.
		 */
		static int bytes = 3000;
		static boolean startFails;

		@Implementation
		@Override
		protected void start() {
			if (startFails) {
				throw new IllegalStateException("start failed");
			}
			super.start();
		}

		@Implementation
		@Override
		protected void stop() {
			// Checked before super.stop, so stopping a released recorder fails here rather than
			// reaching the shadow.
			if (getState() == STATE_RELEASED) {
				throw new IllegalStateException("released");
			}
			super.stop();
			// Overwrites the output file with bytes zero bytes, so an attachment's size equals
			// bytes exactly.
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(new byte[bytes]);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Before
	public void startServer() {
		StandInServer.start();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
		// Static, so left unreset a changed size or a failing start would carry into later tests.
		EncodingMediaRecorder.bytes = 3000;
		EncodingMediaRecorder.startFails = false;
	}

	/** The players' lifecycle, for a test that leaves them for another activity and comes back. */
	static ActivityController<PlayersActivity> playersController;

	/** Starts the app as a later launch does and lets the players load their schedule. */
	static PlayersActivity launchPlayers() {
		// With the first launch marked done, the launcher goes straight on to the players.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_first_launch", false).commit();
		ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class).setup();
		AppRunner.settle(600);
		// The launcher is taken down before its started intent is used to build the players, as in
		// a real hand-off.
		launcher.pause().stop().destroy();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		playersController = Robolectric.buildActivity(PlayersActivity.class, next).setup();
		AppRunner.settle(2000);
		return playersController.get();
	}

	/** Taps the ribbon menu's row with this id. */
	static void menu(PlayersActivity players, int itemId) {
		ListView list = (ListView) players.findViewById(R.id.rbm_listview);
		// Unlike the archive test's helper, a missing row fails the test instead of doing nothing.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == itemId) {
				list.performItemClick(list, i, itemId);
				AppRunner.settle(500);
				return;
			}
		}
		throw new AssertionError("no menu row " + itemId);
	}

	/** Lets time pass until the app's background work has done what the test waits for. */
	static void settleUntil(BooleanSupplier done) {
		// 100 rounds of 100 ms allow up to 10 s of app time, then return whether or not done
		// holds.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			AppRunner.settle(100);
		}
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void contactUsCallsThePhoneInAndOpensTheMap() {
		PlayersActivity players = launchPlayers();
		menu(players, R.id.contact_us);
		players.findViewById(R.id.freeCallOne).performClick();
		assertEquals("+85200000000", PlayersActivity.numberToCall);
		// The dialog's neutral choice leads to the phone setup and also turns the video-call
		// preference off.
		latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		settleUntil(() -> shadowOf(players).peekNextStartedActivity() != null);
		Intent next = shadowOf(players).getNextStartedActivity();
		assertEquals(org.linphone.setup.SetupActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(players)
				.getBoolean(players.getString(R.string.pref_allow_video_call), true));

		players.findViewById(R.id.address_two).performClick();
		Intent map = shadowOf(players).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// geo:0,0?q= asks the map app to search for the address instead of opening a fixed point.
		assertEquals("geo:0,0?q=Mong Kok, Hong Kong", map.getDataString());
	}

	@Test
	public void aReportWithAPictureAndARecordingReachesTheServer() throws IOException {
		PlayersActivity players = launchPlayers();
		menu(players, R.id.report);
		ReportSender report = players.reportSenderFragment;
		// Submit stays disabled while the form is empty.
		assertFalse(report.submit.isEnabled());
		((EditText) players.findViewById(R.id.subject)).setText("Reception");
		((EditText) players.findViewById(R.id.content)).setText("The signal drops in the tunnel.");

		File picture = new File(players.getCacheDir(), "tunnel.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		players.findViewById(R.id.btnSelectPhoto).performClick();
		// Item 0 of the attachment dialog opens a picker; its result carries the PNG written
		// above.
		shadowOf(latestDialog()).clickOnItem(0);
		Intent chooser = shadowOf(players).getNextStartedActivityForResult().intent;
		shadowOf(players).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		players.findViewById(R.id.recordAudio).performClick();
		AppRunner.settle(2000);
		assertFalse("no submit while recording", report.submit.isEnabled());
		// The two taps on the record button start and stop one 2 s recording, which adds the
		// second attachment.
		players.findViewById(R.id.recordAudio).performClick();
		assertEquals(2, report.attachments.getAdapter().getCount());
		// The recording is 3000 bytes, so anything above that counts the picture too.
		assertTrue(report.totalBytes > 3000);

		report.submit.performClick();
		settleUntil(() -> !report.hasStartedSending);
		List<StandInServer.Part> parts = StandInServer.reports().get(0);
		assertEquals("The signal drops in the tunnel.", part(parts, "content").text());
		assertEquals("Reception", part(parts, "subject").text());
		// Attachments are sent as file1, file2 in the order they were added: the picture first,
		// then the recording.
		assertEquals("image/jpeg", part(parts, "file1").contentType());
		assertEquals("audio/mp4", part(parts, "file2").contentType());
		assertEquals(3000, part(parts, "file2").data().length);
		assertFalse("a sent report empties the form", report.shouldAskConfirmation());
	}

	private static StandInServer.Part part(List<StandInServer.Part> parts, String name) {
		for (StandInServer.Part p : parts) {
			if (name.equals(p.name())) {
				return p;
			}
		}
		throw new AssertionError("no part " + name + " in " + parts);
	}

	/** Starts the recorder the report asked for, and lets the system give it its surface. */
	static ActivityController<AndroidVideoCapture> openCamera(Intent start) {
		ActivityController<AndroidVideoCapture> capture = Robolectric.buildActivity(AndroidVideoCapture.class, start).setup();
		SurfaceView surface = (SurfaceView) capture.get().findViewById(R.id.videoview);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			// The fake holder creates no surface on its own, so each callback is told here, as the
			// system would when the view appears.
			c.surfaceCreated(holder);
		}
		return capture;
	}

	@Test
	public void aVideoIsRecordedWithTheLightOnAndAttached() {
		PlayersActivity players = launchPlayers();
		menu(players, R.id.report);
		players.findViewById(R.id.btnSelectPhoto).performClick();
		// Item 2 of the attachment dialog starts video capture, with the target file passed as the
		// output extra.
		shadowOf(latestDialog()).clickOnItem(2);
		Intent start = shadowOf(players).getNextStartedActivity();
		File output = (File) start.getExtras().get("output");
		// Stops the players as covering them with another activity would, so they can be restarted
		// later.
		playersController.pause().stop();

		ActivityController<AndroidVideoCapture> controller = openCamera(start);
		AndroidVideoCapture capture = controller.get();
		Camera camera = capture.camera;
		// The light button switches the camera to torch mode; it is disabled while recording.
		capture.findViewById(R.id.flashButton).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		capture.findViewById(R.id.mybutton).performClick();
		assertFalse(capture.findViewById(R.id.flashButton).isEnabled());
		AppRunner.settle(1500);
		capture.findViewById(R.id.mybutton).performClick();
		assertTrue(capture.isFinishing());
		controller.pause().stop().destroy();

		// Coming back to the players picks up the finished capture as a 3000-byte video
		// attachment.
		playersController.restart().resume();
		assertEquals(1, players.reportSenderFragment.attachments.getAdapter().getCount());
		AttachmentItem video = (AttachmentItem) players.reportSenderFragment.attachments.getAdapter().getItem(0);
		assertEquals(output, video.file);
		assertEquals("video/3gpp", video.mimeType);
		assertEquals(3000, players.reportSenderFragment.totalBytes);
	}

	@Test
	public void leavingAnUnsentReportAsksFirstAndAttachmentsMustFitTheLimit() {
		PlayersActivity players = launchPlayers();
		menu(players, R.id.report);
		ReportSender report = players.reportSenderFragment;
		// Sizes are chosen so one recording of MAX_BYTES - 1000 fits, adding 3000 goes 2000 over,
		// and removing the first leaves 3000.
		EncodingMediaRecorder.bytes = ReportSender.MAX_BYTES - 1000;
		players.findViewById(R.id.recordAudio).performClick();
		players.findViewById(R.id.recordAudio).performClick();
		assertTrue(report.submit.isEnabled());
		EncodingMediaRecorder.bytes = 3000;
		players.findViewById(R.id.recordAudio).performClick();
		players.findViewById(R.id.recordAudio).performClick();
		assertFalse("over the limit", report.submit.isEnabled());
		View row = report.attachments.getAdapter().getView(0, null, report.attachments);
		row.findViewById(R.id.btnremovePhoto).performClick();
		assertEquals(3000, report.totalBytes);
		assertTrue(report.submit.isEnabled());

		menu(players, R.id.contact_us);
		// Leaving a filled report asks first: the negative button stays on the report
		// (positionOutside 0), the positive one moves to contact us (1) and empties the form.
		assertEquals(players.getString(R.string.discard_report_detail), shadowOf(latestDialog()).getMessage());
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(players.reportSenderFragment == report && players.positionOutside == 0);
		menu(players, R.id.contact_us);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.settle(500);
		assertEquals(1, players.positionOutside);
		menu(players, R.id.report);
		assertFalse(players.reportSenderFragment.shouldAskConfirmation());
	}

	@Test
	public void aDeviceThatCannotRecordFallsBackToTheCameraApp() {
		PlayersActivity players = launchPlayers();
		menu(players, R.id.report);
		players.findViewById(R.id.btnSelectPhoto).performClick();
		shadowOf(latestDialog()).clickOnItem(2);
		Intent start = shadowOf(players).getNextStartedActivity();
		playersController.pause().stop();
		ActivityController<AndroidVideoCapture> capture = openCamera(start);
		// Set only after the capture screen is up, so setup succeeds and the record press is what
		// fails.
		EncodingMediaRecorder.startFails = true;
		capture.get().findViewById(R.id.mybutton).performClick();
		assertTrue(capture.get().isFinishing());
		capture.pause().stop().destroy();
		// The failure is remembered in a preference, so the capture screen finishes and later
		// captures go to the camera app.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(players)
				.getBoolean(players.getString(R.string.pref_can_use_custom_recorder), true));

		playersController.restart().resume();
		// On return the players ask the camera app for the video with ACTION_VIDEO_CAPTURE.
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(players).getNextStartedActivityForResult().intent.getAction());
	}
}
