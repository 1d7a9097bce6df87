package hk.d100;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.TimeZone;
import org.linphone.ui.MyHorizontalScrollView;

public class PlayersActivity extends FragmentActivity implements Callback {

	public static PlayersActivity instance;
	public static boolean scheduleOrganiserIsRunning;
	boolean isVisible;
	ViewPager mChannelChangerViewPager;
	ViewPager otherViews;
	int retryCount;
	public ChannelOne channelOneFragment;
	public ChannelTwo channelTwoFragment;
	public ChannelThree channelThreeFragment;
	public ChannelFour channelFourFragment;
	public static int currentChannelBeingDisplayed;

	public static boolean hadClickedOnExit;
	Fragment f;

	private DownloadManager dm;

	public static boolean rightMenuShowing;
	public static boolean leftMenuShowing;

	MyHorizontalScrollView lsv;
	public SharedPreferences mPref;
	FavoritesActivity fragment12;
	public WebViewsPage fragment13;
	public AboutUs fragment14;
	public Fragment fragment15;
	public ContactUs fragment10;
	public D100MembersLogin fragment16;
	public D100Archive fragment17;
	public Downloads fragment18;
	public ReportSender fragment9;
	public PlayerPreferences fragment11;
	
	boolean isFreshSchedule;
	
	String name;
	
	long offset;
	
	/**
	 * Unbinds a view's drawables on a separate thread, off the UI thread.
	 */
	static class Unbinder extends Thread {
		View v;

		public Unbinder(View toUnbind) {
			v = toUnbind;
		}

		@Override
		public void run() {
			unbindDrawables(v);
		}
	}


	/**
	 * True when no secondary fragment (9 to 18) is held, meaning only the channel pages are in
	 * use.
	 */
	public boolean allOtherViewsAreNull() {
		return fragment9 == null && fragment10 == null &&
		fragment11 == null && fragment12 == null &&
		fragment13 == null && fragment14 == null &&
		fragment15 == null && fragment16 == null &&
		fragment17 == null && fragment18 == null;
	}
	
	
	
	/**
	 * A missing folder does nothing. Errors are logged and swallowed.
	 */
	public static void deleteFileInDownloadFolder(String internationalFilename) {
		try {
			File directory = getDownloadsFolderAsFile();
			if(directory != null) {
				File file = new File(directory, internationalFilename);
				file.delete();
			}
		} catch(Throwable t) {
			Log.e("DownloadFailedDeleteFailed", "error occured");
		}
	}
	/**
	 * Renames name to name.part in the downloads folder.
	 */
	public void renameAsPartFile(String internationalFilename) {
		try {
			File directory = getDownloadsFolderAsFile();
			if(directory != null) {
				File file = new File(directory, internationalFilename);
				File renameTo = new File(directory, internationalFilename+".part");
				file.renameTo(renameTo);
			}
		} catch(Throwable t) {
			Log.e("DownloadStatusFailedDeleteFailed", "error occured", t);
		}
	}
	/**
	 * Renames name.part back to name, only if the part file exists.
	 */
	public void renameAsNormalFile(String internationalFilename) {
		try {
			File directory = getDownloadsFolderAsFile();
			if(directory != null) {
				File file = new File(directory, internationalFilename);
				File renameTo = new File(directory, internationalFilename+".part");
				if(renameTo.exists()) {
					renameTo.renameTo(file);
				}
			}
		} catch(Throwable t) {
			Log.e("DownloadFailedDeleteFailed", "error occured");
		}
	}

	public boolean partFileExists(String internationalFilename) {
		try {
			File directory = getDownloadsFolderAsFile();
			if(directory != null) {
				File []files = directory.listFiles();
				for(int i=0;isEmptyOrNull(files) && i<files.length;i++) {
					File f = files[i];
					String s = f.getName();
					// This is a prefix match, so the plain file and its ".part" copy both count,
					// and the first one listed wins.
					if(isNotEmptyOrNull(s) && s.startsWith(internationalFilename)) {
						return true;
					}
				}
			}
		} catch(Throwable t) {
			Log.e("DownloadFailedDeleteFailed", "error occured");
		}
		return false;
	}

	/**
	 * Returns 0 when no matching file is found.
	 */
	public long getPartFileLength(String internationalFilename) {
		try {
			File directory = getDownloadsFolderAsFile();
			if(directory != null) {
				File []files = directory.listFiles();
				for(int i=0;isEmptyOrNull(files) && i<files.length;i++) {
					File f = files[i];
					String s = f.getName();
					if(isNotEmptyOrNull(s) && s.startsWith(internationalFilename)) {
						return f.length();
					}
				}
			}
		} catch(Throwable t) {
			Log.e("DownloadFailedDeleteFailed", "error occured");
		}
		return 0;
	}
	/**
	 * Returns null when no matching file is found.
	 */
	public File getPartFile(String a_name) {
		try {
			File directory = getDownloadsFolderAsFile();
			if(directory != null) {
				File []files = directory.listFiles();
				for(int i=0;isEmptyOrNull(files) && i<files.length;i++) {
					File f = files[i];
					String s = f.getName();
					if(isNotEmptyOrNull(s) && s.startsWith(a_name)) {
						return f;
					}
				}
			}
		} catch(Throwable t) {
			Log.e("DownloadFailedDeleteFailed", "error occured");
		}
		return null;
	}
	public void concatenateWithPartFileAndMakeNormalIfCan(LocalArchive la) {
		try {
			File directory = getDownloadsFolderAsFile();
			String a_name = getFileName(la);
			if(directory != null) {
				File normalFileDownloaded = new File(directory, a_name);
				File partFile = getPartFile(a_name);
				if(partFile!=null) {
					BufferedWriter out = new BufferedWriter(new FileWriter(partFile));
					BufferedReader in = new BufferedReader(new FileReader(normalFileDownloaded));
					for (String str = in.readLine(); str != null; str = in.readLine()) {
						out.write(str);
					}
					in.close();
					out.close();
					File partFileNew = getPartFile(a_name);
					// once the part file holds the whole download it becomes the normal file
					if(partFileNew != null && la.total_bytes > 0
							&& partFileNew.length() >= la.total_bytes) {
						// The plain file is deleted first so the ".part" file can be renamed to
						// its name.
						deleteFileInDownloadFolder(a_name);
						renameAsNormalFile(a_name);
					}
				}
			}
		} catch(Throwable t) {
			Log.e("DownloadFailedDeleteFailed", "error occured");
		}
	}

	public static ArrayList<LocalArchive> localArchives;
	public static ArrayList<LocalArchive> downloads;
	
	public void removeDownload(LocalArchive la) {

		// DownloadManager exists only from API level 9. Older devices stop the entry's own
		// downloader (daf) and drop it instead.
		if(Build.VERSION.SDK_INT > 8) {
			if(dm != null && la != null) {
				dm.remove(la.dm_id);
			}
		} else {
			Log.e("D100FileDownloadOlderThanGingerbread", "la is " + la + " la.daf is " + la.daf);
			if(la != null && la.daf != null) {
				la.daf.doStop();
				la.daf = null;
			}
		}

		deleteFileInDownloadFolder(la.filename);
		int i=0;
		// The index only advances when nothing is removed, so consecutive entries with the same id
		// are all removed. Entries match by id only, and both ids must be non-empty.
		while(isNotEmptyOrNull(downloads) && i < downloads.size()) {
			LocalArchive laTemp = downloads.get(i);
			if(laTemp != null && isNotEmptyOrNull(laTemp.id) && isNotEmptyOrNull(la.id) 
					&& laTemp.id.equals(la.id)) {
				downloads.remove(i);
			} else {
				i++;
			}
		}
		i=0;
		while(isNotEmptyOrNull(localArchives) && i < localArchives.size()) {
			LocalArchive laTemp = localArchives.get(i);
			if(laTemp != null && isNotEmptyOrNull(laTemp.id) && isNotEmptyOrNull(la.id) 
					&& laTemp.id.equals(la.id)) {
				dm.remove(laTemp.dm_id);
				localArchives.remove(i);
			} else {
				i++;
			}
		}
	}
	
	public void pauseDownload(LocalArchive la) {
		if(dm != null && la != null) {
			dm.remove(la.dm_id);
		}

		// Downloads resume in pieces. The first pause keeps the fetched bytes as name.part. A
		// later pause merges the new piece into that part file and makes it the normal file once
		// it reaches total_bytes.
		boolean hasPartFile = false;
		String filename = getFileName(la);
		hasPartFile = partFileExists(filename);
		if(!hasPartFile) {
			renameAsPartFile(la.filename);

			la.isComplete = false;
		} else {
			concatenateWithPartFileAndMakeNormalIfCan(la);
		}

		int i=0;
		// Every entry in downloads with this id is marked incomplete, not just the first.
		while(la!=null && isNotEmptyOrNull(downloads) && i < downloads.size()) {
			LocalArchive laTemp = downloads.get(i);
			if(laTemp != null && isNotEmptyOrNull(laTemp.id) && isNotEmptyOrNull(la.id) 
					&& laTemp.id.equals(la.id)) {
				laTemp.isComplete = false;
			}
			i++;
		}

		Log.e("PartFileDownloadStatusPausing", "Pause complete ok");
	}
	
	/**
	 * The service is stopped before the process is killed, since nothing runs after killProcess.
	 */
	public void exit() {
		Intent i = new Intent(this, AlarmWaiterService.class);
		stopService(i);
		
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
		
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.e("PlayersActivityKitkatScrollingProbPlayersActivityOnKeyDown", " keycode is " + keyCode);

		// startTracking is needed for onKeyLongPress to fire for the menu key. Any other key first
		// closes open side menus.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			event.startTracking();
			return true;
		} else {
			comeBackToMain();
		}

		// Back is handled in priority order: fullscreen video, web history, an open preview, side
		// menus, the secondary views, and finally sending the task to the background.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			D100MembersLogin.falseEverything();
			
			if(fragment13 != null) {
				if(fragment13.webChromeClient.isVideoFullscreen()) {
					fragment13.webChromeClient.onHideCustomView();
					return true;
				} else {
					if (fragment13.wv.canGoBack()) {
						fragment13.wv.goBack();
						return true;
					}
				}
			}

			if(channelOneFragment != null
					&& channelOneFragment.previewSpace != null
					&& channelOneFragment.previewSpace.getVisibility() == View.VISIBLE) {
				channelOneFragment.previewSpace.setVisibility(View.GONE);
				return true;
			}
			if(channelTwoFragment != null
					&& channelTwoFragment.previewSpace != null
					&& channelTwoFragment.previewSpace.getVisibility() == View.VISIBLE) {
				channelTwoFragment.previewSpace.setVisibility(View.GONE);
				return true;
			}
			if(channelThreeFragment != null
					&& channelThreeFragment.previewSpace != null
					&& channelThreeFragment.previewSpace.getVisibility() == View.VISIBLE) {
				channelThreeFragment.previewSpace.setVisibility(View.GONE);
				return true;
			}
			if(channelFourFragment != null
					&& channelFourFragment.previewSpace != null
					&& channelFourFragment.previewSpace.getVisibility() == View.VISIBLE) {
				channelFourFragment.previewSpace.setVisibility(View.GONE);
				return true;
			}

			if(channelTwoFragment != null) {
				channelTwoFragment.playPauseButton = null;
			}

			// if a menu is showing, just close it
			if(rightMenuShowing || leftMenuShowing) {
				comeBackToMain();

				return true;
			}

			if(otherViews != null && otherViews.getVisibility() == View.VISIBLE) {
				if(fragment12 != null) {
					new Unbinder(fragment12.getView()).start();
				}
				if(fragment13 != null) {
					try {
						((ViewGroup)fragment13.thisActivity.findViewById(R.id.web_view_root_layout)).removeView(fragment13.wv);
						fragment13.wv.destroy();
					} catch(Throwable t) {
						t.printStackTrace();
					}
					new Unbinder(fragment13.getView()).start();
				}
				if(fragment14 != null) {
					new Unbinder(fragment14.getView()).start();
				}
				if(fragment11 != null) {
					new Unbinder(fragment11.getView()).start();
				}
				if(fragment10 != null) {
					new Unbinder(fragment10.getView()).start();
				}

				fragment12 = null;
				fragment13 = null;
				fragment14 = null;

				
				Log.e("fragment9 is", " " + fragment9);
				
				if(fragment9 != null) {

					Log.e("fragment9 is", " " + fragment9);
					// An unsent report that needs confirmation asks first and leaves the secondary
					// views open. The report fragment is only dropped when its submit button is
					// missing or disabled.
					if(fragment9.submit != null && fragment9.shouldAskConfirmation() && !fragment9.hasStartedSending) {
						confirmDiscardReport(false);
						return true;
					} else if(fragment9.submit == null || !fragment9.submit.isEnabled()) {
						fragment9 = null;
					}
				}

				fragment12 = null;
				fragment13 = null;
				fragment14 = null;

				if(otherViews != null) {
					otherViews.setVisibility(View.GONE);
				}
				return true;
			} else {
				
				// don't close main activity, just minimise into background
				moveTaskToBack(true);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		// Long presses of every key are consumed, not just the menu key.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.e("PlayersActivityKitkatScrollingProb", "i'm in onKeyup, keyCode is " + keyCode);

		if(keyCode == KeyEvent.KEYCODE_DEL) {
			comeBackToMain();
		} else if(keyCode == KeyEvent.KEYCODE_MENU) {
			// the menu key does nothing while a preview is showing
			if((channelOneFragment != null
					&& channelOneFragment.previewSpace != null
					&& channelOneFragment.previewSpace.getVisibility() == View.VISIBLE)
					|| (channelTwoFragment != null
					&& channelTwoFragment.previewSpace != null
					&& channelTwoFragment.previewSpace.getVisibility() == View.VISIBLE)
					|| (channelThreeFragment != null
					&& channelThreeFragment.previewSpace != null
					&& channelThreeFragment.previewSpace.getVisibility() == View.VISIBLE)
					|| (channelFourFragment != null
					&& channelFourFragment.previewSpace != null
					&& channelFourFragment.previewSpace.getVisibility() == View.VISIBLE)) {
				return true;
			}

			Log.e("PlayerActivityscrollingprob", "inside if, leftMenuShowing is " + leftMenuShowing);
			if(leftMenuShowing) {
				Log.e("Called comeback to main from keycode block", "ok");
				comeBackToMain();
				return true;
			}

			// otherwise scroll the left menu into view
			if(lsv != null) {
				// Scrolling to x = 0 brings the left menu into view.
				lsv.smoothScrollTo(0, 0);
			}
			leftMenuShowing = true;
			rightMenuShowing = false;
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public ArrayList<Program> processMessage(String message) {
		ArrayList<Program> temp = new ArrayList<Program>();
		// Rows are split on newlines and columns on tabs, and only column 1 becomes the name.
		// Example: "7\tNews\t9" gives name "News". A row without a tab keeps initProgram's
		// default. An empty message still yields one Program.
		String []splitRows = message.split("\n");
		for(int i=0;i<splitRows.length;i++) {
			String []tabDetails = splitRows[i].split("\t");
			Program p = initProgram();
			for(int j=0;j<tabDetails.length;j++) {
				if(j==1) {
					p.name = new String(tabDetails[1]);
				}
			}
			temp.add(p);
		}
		return temp;
	}

	/**
	 * Hides every preview, releases graphics and closes side menus whenever the activity leaves
	 * the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		isVisible = false;

		if(channelOneFragment != null && channelOneFragment.previewSpace != null) {
			channelOneFragment.previewSpace.setVisibility(View.GONE);
		}
		if(channelTwoFragment != null && channelTwoFragment.previewSpace != null) {
			channelTwoFragment.previewSpace.setVisibility(View.GONE);
		}
		if(channelThreeFragment != null && channelThreeFragment.previewSpace != null) {
			channelThreeFragment.previewSpace.setVisibility(View.GONE);
		}
		if(channelFourFragment != null && channelFourFragment.previewSpace != null) {
			channelFourFragment.previewSpace.setVisibility(View.GONE);
		}

		Log.e("Called comeback to main from pause block", "ok");
		releaseAllGraphics();
			
		comeBackToMain();

		Log.e("PlayersActivityOnPause", " D100Service.instance " + D100Service.instance);


	}

	/**
	 * Only the members login id is checked; any other id returns false.
	 */
	boolean determineIsSameFragment(int newFragmentId) {
		boolean ret = false;
		if(newFragmentId == R.id.d100_members) {
			ret = fragment16 != null;
		}
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		isVisible = true;
		hideAllBars();

		// Channel 0 is the default when no channel is stored.
		currentChannelBeingDisplayed = mPref.getInt(getString(R.string.pref_channel), 0);

		Log.e("PlayersActivityOnResume", " D100Service.instance " + D100Service.instance);
		// Without the service running, the current program name is worked out here.
		if(D100Service.instance == null) {
			Program current1 = nameOfProgramWithId(getCurrentProgram(currentChannelBeingDisplayed));
			setProgramName(current1, currentChannelBeingDisplayed);
		}
		mChannelChangerViewPager.setCurrentItem(currentChannelBeingDisplayed);

		retryCount = 0;
		hadClickedOnExit = false;
		instance = this;
		languageDecision();

		Log.e("I'm in PlayersActivity onResume", " PlayerPreferences.wasShowingSettings  is " + PlayerPreferences.wasShowingSettings);
		PlayerPreferences.verifyOnly = false;

		// This flag is one-shot. It reopens the settings view (index 2) once, then is cleared.
		if(PlayerPreferences.wasShowingSettings) {

			PlayerPreferences.wasShowingSettings = false;
			changeOtherViewTo(2);

			otherViews.setVisibility(View.VISIBLE);
		} else {

			if(allOtherViewsAreNull()) {
				otherViews.setVisibility(View.GONE);
			} else {
				comeBackToMain();
			}
		}

		// a changed time zone offset forces a fresh schedule
		offset = TimeZone.getDefault().getRawOffset();
		// On first run the default is the current offset, so no change is seen. The raw offset
		// leaves out daylight saving, so a DST switch alone never forces a fresh schedule.
		long oldOffset = mPref.getLong(getString(R.string.pref_old_offset), offset);
		SharedPreferences.Editor ed = mPref.edit();
		ed.putLong(getString(R.string.pref_old_offset), offset);
		ed.commit();
		if(oldOffset != offset) {
			isFreshSchedule = true;
		}
		
		// && binds tighter than ||, so a fresh schedule always refetches, even while the alarm
		// receiver runs; otherwise invalid content refetches only when the receiver is idle.
		if(contentInvalid() && !AlarmReceiver.alarmReceiverIsRunning || isFreshSchedule) {

			scheduleOrganiserIsRunning = false;
			getTheSchedule(currentChannelBeingDisplayed, isFreshSchedule);
		} else if(contentValid()) {

			DatabaseHandler db = new DatabaseHandler(this);

			ScheduleOrganiser so = new ScheduleOrganiser(currentChannelBeingDisplayed, isFreshSchedule);
			
			setLocalTime();

			
			// The content is still valid, so only ScheduleOrganiser's finishing step is run
			// directly on this thread.
			so.onPostExecute(null);

		}

		// cancel notification if back in PlayersActivity
		try {
			NotificationManager manager = 
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// This id must match the one used when the notification was posted.
			manager.cancel(17622);
		} catch(Exception e) {
			
		}
		
		if(D100MembersLogin.isForPlaying && channelOneFragment != null) {
			// open the d100 members item
			channelOneFragment.RibbonMenuItemClick(R.id.d100_members);
		}
	}

}
