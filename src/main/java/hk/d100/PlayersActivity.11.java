package hk.d100;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;
import android.widget.Toast;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import org.apache.commons.lang3.StringEscapeUtils;

public class PlayersActivity extends FragmentActivity implements
		Callback {
	private DownloadManager dm;
	public static ArrayList<LocalArchive> downloads;
	public static PlayersActivity instance;
	public ScheduleChannelOne fragment5;
	public ScheduleChannelTwo fragment6;
	public ScheduleChannelThree fragment7;
	public ScheduleChannelFour fragment8;

	public static boolean downloadNotInDownloadsList(LocalArchive la) {
		boolean isNotThere = true;
		if (isNotEmptyOrNull(downloads) && la != null) {
			loop: for (int i = 0; i < downloads.size(); i++) {
				LocalArchive laTemp = downloads.get(i);
				if (laTemp != null) {
					if (isNotEmptyOrNull(laTemp.id)) {
						if (laTemp.id.equals(la.id)) {
							isNotThere = false;
							break loop;
						}
					}
				}
			}
			if (!isNotThere) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}

	}

	public static String getDatePart(SearchResultPost searchResultPost) {
		if (searchResultPost != null) {
			if (isNotEmptyOrNull(searchResultPost.date)) {
				String[] parts = searchResultPost.date.split(" ");
				if (parts != null) {
					if (parts.length == 2) {
						return parts[0];
					}
				}
			}
		}
		return "";
	}

	public void saveSearchResultPostAsLastPlayed(SearchResultPost srp) {
		if (mPref != null && srp != null) {
			SharedPreferences.Editor editor = mPref.edit();
			editor.remove(getString(R.string.pref_last_played_id));
			editor.remove(getString(R.string.pref_last_played_url));
			editor.remove(getString(R.string.pref_last_played_title));
			editor.remove(getString(R.string.pref_last_played_thumbnail));
			editor.remove(getString(R.string.pref_last_played_tags));
			editor.remove(getString(R.string.pref_last_played_date));
			editor.remove(getString(R.string.pref_last_played_listen));
			editor.remove(getString(R.string.pref_last_played_download));
			editor.remove(getString(R.string.pref_last_played_watch));
			editor.remove(getString(R.string.pref_last_played_total_length));
			editor.remove(getString(R.string.pref_last_played_listened_length));
			editor.commit();

			editor.putString(getString(R.string.pref_last_played_id), srp.id);
			editor.putString(getString(R.string.pref_last_played_url), srp.url);
			editor.putString(getString(R.string.pref_last_played_title),
					srp.title);
			editor.putString(getString(R.string.pref_last_played_thumbnail),
					srp.thumbnail);
			editor.putString(getString(R.string.pref_last_played_tags),
					srp.tags);
			editor.putString(getString(R.string.pref_last_played_date),
					srp.date);
			editor.putString(getString(R.string.pref_last_played_listen),
					srp.listen_link);
			editor.putString(getString(R.string.pref_last_played_download),
					srp.download_link);
			editor.putString(getString(R.string.pref_last_played_watch),
					srp.watch_link);
			editor.putInt(getString(R.string.pref_last_played_total_length),
					(int) srp.total_length);
			editor.putInt(getString(R.string.pref_last_played_listened_length),
					(int) srp.length_played);
			editor.commit();
		}
	}

	public SearchResultPost getLastPlayedSearchResultPost() {
		SearchResultPost srp = null;
		try {
			srp = new SearchResultPost();
			srp.id = mPref.getString(getString(R.string.pref_last_played_id),
					srp.id);
			srp.url = mPref.getString(getString(R.string.pref_last_played_url),
					srp.url);
			srp.title = mPref.getString(
					getString(R.string.pref_last_played_title), srp.title);
			srp.thumbnail = mPref.getString(
					getString(R.string.pref_last_played_thumbnail),
					srp.thumbnail);
			srp.tags = mPref.getString(getString(R.string.pref_last_played_tags),
					srp.tags);
			srp.date = mPref.getString(getString(R.string.pref_last_played_date),
					srp.date);
			srp.listen_link = mPref.getString(
					getString(R.string.pref_last_played_listen),
					srp.listen_link);
			srp.download_link = mPref.getString(
					getString(R.string.pref_last_played_download),
					srp.download_link);
			srp.watch_link = mPref.getString(
					getString(R.string.pref_last_played_watch),
					srp.watch_link);
			Log.e("D100ChannelThree", "srp is " + srp);
			srp.total_length = mPref.getInt(
					getString(R.string.pref_last_played_total_length),
					(int) srp.total_length);
			srp.length_played = mPref.getInt(
					getString(R.string.pref_last_played_listened_length),
					(int) srp.length_played);
		} catch (Throwable t) {
			srp = null;
			Log.e("D100ChannelThree", "error in getting last played item ", t);
		}
		return srp;
	}

	public static String getFileName(SearchResultPost srp) {
		String filename = null;
		if (srp != null) {
			if (isNotEmptyOrNull(srp.download_link)) {
				String url = getDownloadLink(srp);
				filename = ImageGetterSetter.getFileNameFromUrl(url);
			}
		}
		return filename;
	}

	public static String getImageFileName(SearchResultPost srp) {
		String filename = null;
		if (srp != null) {
			if (isNotEmptyOrNull(srp.thumbnail)) {
				String url = srp.thumbnail;
				filename = ImageGetterSetter.getFileNameFromUrl(url);
			}
		}
		return filename;
	}

	public static ArrayList<String> getFavoritesList() {
		ArrayList<String> fav_archives = null;
		if (PlayersActivity.instance != null) {
			String fav_archive = PlayersActivity.instance.mPref.getString(
					PlayersActivity.instance
							.getString(R.string.pref_favorite_archives), "");
			String[] favArchivesTemp = fav_archive.split(",");
			fav_archives = new ArrayList<String>(Arrays.asList(favArchivesTemp));
			Log.e("D100ArchivesFavchecker", "PlayersActivity favs being returned is " + fav_archives);
		}
		return fav_archives;
	}

	public static boolean doesExistsFileInResources(String fileNameWithExtension) {
		boolean filePresent = false;
		try {
			File path = Environment.getExternalStorageDirectory();
			File directory = new File(path, "D100");
			if (!directory.isDirectory())
				directory.mkdir();
			File innerDirectory = new File(directory, "Resources");
			if (!innerDirectory.isDirectory())
				innerDirectory.mkdir();
			File file = new File(innerDirectory, fileNameWithExtension);
			filePresent = file.exists();
		} catch (Throwable t) {
			filePresent = false;
			t.printStackTrace();
		}
		return filePresent;
	}

	public boolean downloadImageFile(String fileNameWithExtension, String urlink) {
		return downloadImageFile(fileNameWithExtension, urlink, 1);
	}
	public boolean downloadImageFile(String fileNameWithExtension, String urlink, int mode) {
		Log.e("D100ArchiveImagesDownload", "filename is " + fileNameWithExtension + "urlink is " + urlink + " mode is " + mode);
		boolean fileDownloaded = false;
		if (mode != 1 && mode != 2 && mode != 3) return fileDownloaded;
		String oldUrlink = new String(urlink);
		try {
			String fileNameinUrl = ImageGetterSetter.getFileNameFromUrl(urlink);
			Log.e("D100ArchiveImagesDownload", "fileNameinUrl is " + fileNameinUrl);
			String encodedFileNameInUrl = "";
			
			// Each mode escapes the file name in the url differently;
			// a failed attempt is retried with the next mode
			if (mode == 1) {encodedFileNameInUrl = urlEncoded(fileNameinUrl);}
			else if (mode == 2) {encodedFileNameInUrl = urlEncoded(StringEscapeUtils.escapeJava(fileNameinUrl));}
			else if (mode == 3) {encodedFileNameInUrl = fileNameinUrl;}
			
			Log.e("D100ArchiveImagesDownload", "encodedFileNameInUrl is " + encodedFileNameInUrl);
			// File names in urls may hold spaces and other characters that
			// make new URL(...) fail, so the escaped name replaces the raw one
			String newUrlink = urlink.replace(fileNameinUrl, encodedFileNameInUrl);
			Log.e("D100ArchiveImagesDownload", "new url is " + newUrlink);
			File path = Environment.getExternalStorageDirectory();
			File directory = new File(path, "D100");
			if (!directory.isDirectory())
				directory.mkdir();
			File innerDirectory = new File(directory, "Resources");
			if (!innerDirectory.isDirectory())
				innerDirectory.mkdir();
			File file = new File(innerDirectory, fileNameWithExtension);
			if (!file.exists()) {
				file.createNewFile();
			}
			Log.e("D100ArchiveImagesDownload", "file is " + file);
			URL url = new URL(newUrlink);
			Log.e("D100ArchiveImagesDownload", "url is " + url);
			URLConnection ucon = url.openConnection();
			int timeOut = 15000;
			ucon.setConnectTimeout(timeOut);
			ucon.setReadTimeout(timeOut);
			
			Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "ucon is " + ucon);
			int contlength = ucon.getContentLength();
			Log.e("D100ArchiveImagesDownload", "contlength is " + contlength);
			
			DataInputStream inputStream = new DataInputStream(url.openStream());
			Log.e("D100ArchiveImagesDownload", "is is " + inputStream);
			byte[] data = new byte[contlength];
			inputStream.readFully(data);
			inputStream.close();
			DataOutputStream outputStream = new DataOutputStream(
					new FileOutputStream(file));
			Log.e("D100ArchiveImagesDownload", "os is " + outputStream);
			outputStream.write(data);
			outputStream.flush();
			outputStream.close();
			Log.e("D100ArchiveImagesDownload", "file is " + file);
			fileDownloaded = true;
		} catch (Throwable t) {
			Log.e("D100ArchiveImagesDownload", "error is " + t, t);
			fileDownloaded = downloadImageFile(fileNameWithExtension, oldUrlink,
					mode+1);
		}
		return fileDownloaded;
	}

	public SharedPreferences mPref;
	private AudioManager am;

	@Override
	public void setVolume(int progress) {
		Log.e("VolumeControlSetter", "setting the volume ");
		if (am != null) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}
	}

	public ChannelOne channelOneFragment;
	public ChannelTwo channelTwoFragment;
	public ArchivePlayer archiveFragment;
	public ChannelThree channelThreeFragment;
	public ChannelFour channelFourFragment;

	@Override
	public void updateSystemVolume(int max, int progress) {
		if (channelOneFragment != null) {
			channelOneFragment.updateVolume(max, progress);
		}
		if (channelTwoFragment != null) {
			channelTwoFragment.updateVolume(max, progress);
		}
		Log.e("VolumeControl", "fragment3 is" + archiveFragment);
		if (archiveFragment != null) {
			Log.e("VolumeControl", "updating frag 3 volume");
			archiveFragment.updateVolume(max, progress);
		}
		if (channelThreeFragment != null) {
			Log.e("VolumeControl", "updating frag 3 volume");
			channelThreeFragment.updateVolume(max, progress);
		}
		if (channelFourFragment != null) {
			Log.e("VolumeControl", "updating frag 3 volume");
			channelFourFragment.updateVolume(max, progress);
		}
	}

	public  static void executeAsyncTask(AsyncTask myTask) {
		if (myTask != null) {
if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    myTask.execute();
} else {
    myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}
	 }
	}
	public static boolean isEmptyOrNull(CharSequence str) {
		return (str == null || isEmptyOrNull(str.toString()));
	}

	public static boolean isNotEmptyOrNull(CharSequence str) {
		return (str != null && !isEmptyOrNull(str.toString()));
	}
	//IS DOWNLOADING
	public boolean isDownloading(SearchResultPost fr) {
		boolean download_exists = false;
		if (fr != null) {
			if (isNotEmptyOrNull(downloads)) {
				loop: for (int i = 0; i < downloads.size(); i++) {
					LocalArchive laTemp = downloads.get(i);
					if (laTemp != null) {
						if (isNotEmptyOrNull(laTemp.id)) {
							if (isNotEmptyOrNull(fr.id)) {
								if (laTemp.id.equals(fr.id)) {
									download_exists = true;
									break loop;
								}
							}
						}
					}
				}
			}
		}
		if (!download_exists) {
			if (fr != null) {
				if (isNotEmptyOrNull(fr.id)) {
					if (isNotEmptyOrNull(downloads)) {
						for (int i = 0; i < downloads.size(); i++) {
							LocalArchive la = downloads.get(i);
							if (la != null) {
								if (isNotEmptyOrNull(la.id)) {
									if (la.id.equals(fr.id)) {
										return true;
									}
								}
							}
						}
					}
				}
			}
			download_exists = false;
		}
		return download_exists;
	}

	/**
	 * Gravatar wants emails to be MD5 encoded before they're used.
	 */
	public static String getMD5for(String stringToMD5) {
		try {
			if (isNotEmptyOrNull(stringToMD5)) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.reset();
				md.update(stringToMD5.getBytes());
				byte messageDigest[] = md.digest();
				BigInteger number = new BigInteger(1, messageDigest);
				String q = number.toString(16);
				while (q.length() < 32)
					q = "0" + q;
				return q;
			}
		} catch (Throwable e) {
		}
		return null;
	}

	public static String getGravatarIconLink(String email) {
		String gravatarLink = null;
		if (isNotEmptyOrNull(email)) {
			String hash = PlayersActivity.getMD5for(email);
			String url = String
					.format("http://www.gravatar.com/avatar/%s?&d=404", hash);
			gravatarLink = url;
			Log.e("AvatarGet", "link for Downloading is " + gravatarLink);
		}
		return gravatarLink;
	}

	public static void removeFromDownloadsArray(LocalArchive fr) {
		if (fr != null) {
			if (isNotEmptyOrNull(fr.id)) {
				int i = 0;
				while (isNotEmptyOrNull((downloads)) && i < downloads.size()) {
					LocalArchive fr_temp = downloads.get(i);
					if (fr_temp != null && isNotEmptyOrNull(fr_temp.id)
							&& fr_temp.id.equals(fr.id)) {
						downloads.remove(i);
					} else {
						i++;
					}
				}
			}
		}
	}

	public static double screenSizeInInches() {
		double screenInches = 0.0;
		if (instance != null) {
			DisplayMetrics dm = instance.getResources().getDisplayMetrics();
			double x = 0, y = 0, rd = dm.density * 160;

			x = Math.pow(dm.widthPixels / rd, 2);
			y = Math.pow(dm.heightPixels / rd, 2);

			screenInches = Math.sqrt(x + y); // Screen size
		}
		return screenInches;
	}

	LongToastRun ltr;

	public void doStopShowingToast() {
		if (ltr != null) {
			if (ltr.isRunning) {
				ltr.doStop();
			}
		}
	}

	public void fireLongToast(Toast toast) {
		Log.e("LongToastRun", "in fireLongToast t is" + toast);
		if (ltr != null) {
			if (ltr.isRunning) {
				Log.e("LongToastRun", "ltr was running, stopping it");
				ltr.doStop();
			}
		}
		Log.e("LongToastRun", "creating new ltr");
		ltr = new LongToastRun(toast);
		Log.e("LongToastRun", "starting new ltr");
		ltr.start();
	}

	public void openUrlInBrowser(String url) {
		if (isNotEmptyOrNull(url)) {
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(browserIntent);
			} catch (Throwable t) {
				Toast.makeText(this, getString(R.string.error_occured),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public void reenableWatchInAll() {
		if (channelOneFragment != null && channelOneFragment.video != null) {
			channelOneFragment.video.setEnabled(true);
		} else if (channelTwoFragment != null && channelTwoFragment.video != null) {
			channelTwoFragment.video.setEnabled(true);
		} else if (channelThreeFragment != null && channelThreeFragment.video != null) {
			channelThreeFragment.video.setEnabled(true);
		} else if (channelFourFragment != null && channelFourFragment.video != null) {
			channelFourFragment.video.setEnabled(true);
		}
	}

	public class ChannelScheduleSectionsPagerAdapter extends
			FragmentPagerAdapter {

		public ChannelScheduleSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			if (position == 0) {
				Log.e("Instantiated Chaanel 1", "ok");
				if (fragment5 == null || fragment5.programListView == null) {
					fragment5 = new ScheduleChannelOne();
				}
				fragment = fragment5;
			}else if (position == 1) {
				Log.e("Instantiated Chaanel 1", "ok");
				if (fragment6 == null || fragment6.programListView == null) {
					fragment6 = new ScheduleChannelTwo();					
				}
				fragment = fragment6;
			}else if (position == 2) {
					if (fragment7 == null) {
					fragment7 = new ScheduleChannelThree();					
				}
				fragment = fragment7;
			}
			else {
					if (fragment8 == null) {
					fragment8 = new ScheduleChannelFour();					
				}
				fragment = fragment8;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			String title = null;
			switch (position) {
			case 0:
				title = getString(R.string.channel_one).toUpperCase(l);
				break;
			case 1:
				title = getString(R.string.channel_two).toUpperCase(l);
				break;
			case 2:
				title = getString(R.string.channel_three).toUpperCase(l);
				break;
				case 3:
				title = getString(R.string.channel_four).toUpperCase(l);
				break;
			}
			return title;
		}
	}
}
