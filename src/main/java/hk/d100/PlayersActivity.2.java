package hk.d100;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import de.timroes.base64.Base64;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import org.apache.commons.lang3.StringEscapeUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PlayersActivity extends FragmentActivity implements hk.d100.Callback {

	public static ArrayList<LocalArchive> downloads;

	public ArchivePlayer archiveFragment;

	public ChannelOne channelOneFragment;
	public ChannelTwo channelTwoFragment;
	public ChannelThree channelThreeFragment;
	public ChannelFour channelFourFragment;

	public static PlayersActivity instance;

	public static final String[] forceEnglishFont = { "Listen"};
	
	String username, password, email, accessValidTill, membership, name;
	
	boolean doLoginAutomatically;
	
	boolean isChannelTwoPlayAllowed, isArchiveListenAllowed, isArchiveDownloadAllowed;

	InputMethodManager imm;

	/**
	 * Hours of the day in display order, starting at 6 and wrapping past midnight to 5. All 24
	 * hours appear exactly once, so index 18 holds 0 and index 23 holds 5.
	 */
	public static int[] DAY_HOURS_ORDER = { 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 0, 1, 2, 3, 4, 5, };

	public android.os.Handler h = new Handler();

	public static boolean hasExecutedForScrolling = false;

	static long lastTimeCheck = System.currentTimeMillis();

	private static final Uri M_FACEBOOK_URL = Uri.parse("http://m.facebook.com");
	private DownloadManager dm;

	static long myLocalTime = System.currentTimeMillis();

	public static String numberToCall = "+85255500000";

	public static void showNoTVSupportToast() {

		Toast u = Toast.makeText(instance, D100Archive.getStringFromPlayers(R.string.m3u8_no_support), Toast.LENGTH_LONG);

		u.show();

	}

	/**
	 * Clears the profile fields and all permission flags. Username, password and membership keep
	 * their values.
	 */
	public void resetAll() {
		name = "";
		email = "";
		isChannelTwoPlayAllowed = false;
		isArchiveListenAllowed = false;
		isArchiveDownloadAllowed = false;
		accessValidTill = "";
	}

	/**
	 * Each fragment is skipped while its reference is null.
	 */
	public void enableDisableRightLeftButtons(boolean enable) {
		if (channelOneFragment != null)
			channelOneFragment.enableDisableSwitchers(enable);
		if (channelTwoFragment != null)
			channelTwoFragment.enableDisableSwitchers(enable);
		if (archiveFragment != null)
			archiveFragment.enableDisableSwitchers(enable);
		if (channelThreeFragment != null)
			channelThreeFragment.enableDisableSwitchers(enable);
		if (channelFourFragment != null)
			channelFourFragment.enableDisableSwitchers(enable);
	}

	public void getUserNamePassword() {
		ReadCredentials.getUserNamePassword(instance);
		username = ReadCredentials.username;
		password = ReadCredentials.password;
		name = ReadCredentials.name;
		email = ReadCredentials.email;
		membership = ReadCredentials.membership;
		// Automatic login needs both the stored flag and a last access time no older than seven
		// days. A missing or unreadable time turns it off, because isDateTooOld returns true for
		// it.
		doLoginAutomatically = ReadCredentials.doLoginAutomatically && !isDateTooOld(ReadCredentials.login_last_access_time);
		isChannelTwoPlayAllowed = ReadCredentials.isChannelTwoPlayAllowed;
		isArchiveListenAllowed = ReadCredentials.isArchiveListenAllowed;
		isArchiveDownloadAllowed = ReadCredentials.isArchiveDownloadAllowed;
	}

	/** accessValidTill2 is a time in seconds; true while that time has not passed yet */
	public static boolean isWithinDate(String accessValidTill2) {
		boolean withinDate = false;
		if (isNotEmptyOrNull(accessValidTill2)) {
			try {
				// The stored value is in seconds, so "1700000000" becomes 1700000000000 ms. An
				// unparsable value lands in the catch and leaves the result false.
				long timeToCheck = Long.parseLong(accessValidTill2) * 1000L;
				long timeNow = getCurrentLocalTimeOffline();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date parsedTimeToCheck = new Date(timeToCheck);
				Date parsedTimeNow = new Date(timeNow);
				String resultTimeToCheck = format.format(parsedTimeToCheck);
				String resultTimeNow = format.format(parsedTimeNow);
				Log.e("ReadingCredentialsD100HasDatePassed", "hasDatePassed, resultTimeToCheck is" + resultTimeToCheck);
				Log.e("ReadingCredentialsD100HasDatePassed", "hasDatePassed, resultTimeNow is" + resultTimeNow);
				Log.e("ReadingCredentialsD100HasDatePassed", "hasDatePassed, parsedTimeNow.after(parsedTimeToCheck) is" + parsedTimeNow.after(parsedTimeToCheck));
				// after() is false when both times are equal, so the exact expiry moment still
				// counts as within date.
				if (!parsedTimeNow.after(parsedTimeToCheck)) {
					withinDate = true;
				}
			} catch (Throwable e) {
			}
		}
		return withinDate;
	}

	/** true if the given time in milliseconds is more than seven days old, or can't be read */
	public static boolean isDateTooOld(String accessValidTill2) {
		boolean tooOld = true;
		Log.e("D100ChannelThreeReadingCredentials", "accessValidTill2 is " + accessValidTill2);
		if (isNotEmptyOrNull(accessValidTill2)) {
			try {
				// Unlike isWithinDate, this value is already in milliseconds. A time in the future
				// gives a negative difference and so never counts as too old.
				long timeToCheck = Long.parseLong(accessValidTill2);
				Log.e("D100ChannelThreeReadingCredentials", "timeToCheck is " + timeToCheck);
				long timeNow = getCurrentLocalTimeOffline();
				Log.e("D100ChannelThreeReadingCredentials", "timeNow is " + timeNow);
				Log.e("D100ChannelThreeReadingCredentials", " D100Application.MAX_INTERVAL_BETWEEN_CHECKS 604800000(timeToCheck - timeNow) is " + (timeNow - timeToCheck));
				// seven days in milliseconds
				if (timeNow - timeToCheck <= 604800000L) {
					tooOld = false;
				}
			} catch (Throwable e) {
			}
		}
		return tooOld;
	}

	/** RSA public key used to encrypt the login credentials */
	private static PublicKey getPublicKey() throws Exception {
		PublicKey key;
		try {
			BigInteger modulus = new BigInteger("C1F167575B4CD0E268F6E011518A3DA0D3D35E5D5232F3E8919AF0C8359E612DFEB7594192E7440A4265ABF4434882BA2A40056A233C954ADFDDBE4C23BE62ED7367311A91F29B52E557D68A29135A08A58B8D5DBB7E30913198EBC33D5FDA51B0F2A3832A248FACFF7F793383B8843CF2199EE23547704C91E02EA6ABDEDA53", 16);
			Log.e("D100ArchivesVideoChecker", "In Base 64, it is " + Base64.encode("C1F167575B4CD0E268F6E011518A3DA0D3D35E5D5232F3E8919AF0C8359E612DFEB7594192E7440A4265ABF4434882BA2A40056A233C954ADFDDBE4C23BE62ED7367311A91F29B52E557D68A29135A08A58B8D5DBB7E30913198EBC33D5FDA51B0F2A3832A248FACFF7F793383B8843CF2199EE23547704C91E02EA6ABDEDA53"));
			// The key uses the fixed public exponent 65537. The BC provider is registered before
			// the KeyFactory lookup that names it. Adding a provider that is already installed
			// leaves the list unchanged, so repeated calls are harmless.
			RSAPublicKeySpec rpks = new RSAPublicKeySpec(modulus, new BigInteger("65537"));
			Security.addProvider(new BouncyCastleProvider());
			KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
			key = kf.generatePublic(rpks);
		} catch (Throwable e) {
			Log.e("D100ArchivesVideoChecker", "exception occured in getting key it is " + e.getMessage() + " " + String.valueOf(e.getClass()));
			// Any failure is swallowed and reported to the caller as a null key.
			key = null;
		}
		return key;
	}

	public static String rsaEncrypt(String plain) {
		String encrypted;
		try {
			Security.addProvider(new BouncyCastleProvider());
			byte[] input = plain.getBytes("UTF-8");
			// PKCS#1 padding limits the input to the key size minus 11 bytes. The modulus here is
			// 256 hex digits (1024 bits, 128 bytes), so at most 117 bytes of UTF-8 fit. A longer
			// input makes doFinal throw, and the method then returns null.
			Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");
			Log.e("D100ArchivesVideoChecker", "cipher: " + cipher);
			SecureRandom random = new SecureRandom();
			Key pubKey = getPublicKey();
			cipher.init(Cipher.ENCRYPT_MODE, pubKey, random);
			byte[] cipherText = cipher.doFinal(input);
			Log.e("D100ArchivesVideoChecker", "cipher: " + cipherText);
			// The 128-byte ciphertext becomes a 172-character Base64 string.
			encrypted = Base64.encode(cipherText);
			Log.e("D100ArchivesVideoChecker", "cipher: " + encrypted);
		} catch (Throwable e) {
			Log.e("D100ArchivesVideoChecker", "exception occured in encrypting it is " + e.getMessage() + " " + String.valueOf(e.getClass()));
			encrypted = null;
		}
		return encrypted;
	}

	/**
	 * Rereads the stored credentials first, so the result always reflects the latest saved values.
	 * Returns null if reading or encryption fails.
	 */
	String getAuthString() {
		String authString;
		try {
			getUserNamePassword();
			// Username and password are encrypted together as one string, so the UTF-8 of this
			// whole line is what must fit in 117 bytes. A null field appears here as the text
			// "null".
			String plainText = "username=" + username + "&password=" + password;
			authString = rsaEncrypt(plainText);
			Log.e("D100ArchivesVideoChecker", authString);
		} catch (Throwable t) {
			Log.e("PlayerActivityGetAuthString", " exception occured ", t);
			authString = null;
		}
		return authString;
	}

	public static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String p_Url) {
			super(p_Url);
		}

		@Override
		public void updateDrawState(TextPaint p_DrawState) {
			super.updateDrawState(p_DrawState);
			p_DrawState.setUnderlineText(false);
		}
	}

	public static boolean isNotEmptyOrNull(String s) {
		// A string of only whitespace counts as empty, the same as null.
		return s != null && s.replaceAll("\\s+", "").length() > 0;
	}

	public static boolean isEmptyOrNull(String s) {
		return s == null || s.replaceAll("\\s+", "").length() < 1;
	}

	public static <T> boolean isNotEmptyOrNull(ArrayList<T> s) {
		return s != null && s.size() > 0;
	}

	public static <T> boolean isNotEmptyOrNull(T[] s) {
		return s != null && s.length > 0;
	}
	
	public static <T> boolean isEmptyOrNull(T[] s) {
		return s == null|| s.length < 1;
	}

	public static boolean isNotEmptyOrNull(int[] s) {
		return s != null && s.length > 0;
	}

	public static boolean isEmptyOrNull(int[] s) {
		return s == null|| s.length < 1;
	}

	public static <T> boolean isEmptyOrNull(ArrayList<T> s) {
		return s == null || s.size() < 1;
	}

	/**
	 * Returns null both for blank input and when encoding fails. Spaces come out as '+'.
	 */
	public static String urlEncoded(String input) {
		if (isNotEmptyOrNull(input)) {
			try {
				return URLEncoder.encode(input, "UTF-8");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String utfToAscii(String s) {
		Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "s is " + s);
		String output = null;
		if (s != null) {
			output = StringEscapeUtils.escapeJava(s);
			Log.e("D100ArchiveArchiveJSONFetcherImageGetterCategories", "output is " + output);
		}
		return output;
	}

	/**
	 * A null input throws at length(). Output needs at most about twice the input length before
	 * entities grow it.
	 */
	public static String buildHtmlEntityCode(String utf8) {
		StringBuffer utf8Buff = new StringBuffer(utf8.length() * 2);

		int ix = 0;
		int end = utf8.length();
		while (ix < end) {
			final int code1 = utf8.codePointAt(ix);

			/** 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx 4-byte UTF-8 */
			if ((code1 >> 3) == 0x1E) {
				final int code2 = utf8.codePointAt(ix + 1);
				final int code3 = utf8.codePointAt(ix + 2);
				final int code4 = utf8.codePointAt(ix + 3);
				int code = ((code1 & 0x7) << 18) | ((code2 & 0x3F) << 12) | ((code3 & 0x3F) << 6) | (code4 & 0x3F);
				ix = ix + 4;

				utf8Buff.append("&#" + code + ";");
			}
			/** 1110xxxx 10xxxxxx 10xxxxxx 3-byte UTF-8 */
			else if ((code1 >> 4) == 0xE) {
				final int code2 = utf8.codePointAt(ix + 1);
				final int code3 = utf8.codePointAt(ix + 2);
				final int code = ((code1 & 0xF) << 12) | ((code2 & 0x3F) << 6) | (code3 & 0x3F);
				ix = ix + 3;

				utf8Buff.append("&#" + code + ";");
			}
			/** 110xxxxx 10xxxxxx 2-byte UTF-8 */
			else if ((code1 >> 5) == 0x6) {
				final int code2 = utf8.codePointAt(ix + 1);
				final int code = ((code1 & 0x1F) << 6) | (code2 & 0x3F);
				ix = ix + 2;

				utf8Buff.append("&#" + code + ";");
			} else {
				final int code = code1;
				/** 0xxxxxxx 1-byte UTF-8 */
				ix = ix + 1;
				final char chr = (char) code;

				// Only ASCII letters and digits pass through unchanged; every other character
				// becomes a decimal entity. For example "a-1" becomes "a&#45;1".
				if ((chr >= 'a' && chr <= 'z') || (chr >= 'A' && chr <= 'Z') || (chr >= '0' && chr <= '9')) {
					utf8Buff.append(chr);
				} else {
					utf8Buff.append("&#" + code + ";");
				}
			}

		}

		return utf8Buff.toString();
	}

	public static boolean isToBeForcedToEnglish(CharSequence buttonName) {
		if (isNotEmptyOrNull(buttonName)) {
			String title = buttonName.toString();
			// The whole button text must equal an entry exactly, case included.
			for (int i = 0; isNotEmptyOrNull(forceEnglishFont) && i < forceEnglishFont.length; i++) {
				if (isNotEmptyOrNull(forceEnglishFont[i]) && forceEnglishFont[i].equals(title)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each link span is swapped for one with the same URL and range, so links keep working without
	 * an underline.
	 */
	public static void removeUnderlines(Spannable p_Text) {
		URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);

		for (URLSpan span : spans) {
			int start = p_Text.getSpanStart(span);
			int end = p_Text.getSpanEnd(span);
			p_Text.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			p_Text.setSpan(span, start, end, 0);
		}
	}

	@SuppressLint("NewApi")
	public static void applyFontsToAll(View v) {
		applyFontsToAll(v, false);
	}

	public static boolean isOnOftheChannelLayouts(View v) {
		// Compares by identity, so only the exact root view of a channel fragment matches.
		return v != null && instance != null && ((instance.channelOneFragment != null && v == instance.channelOneFragment.thisActivity) || (instance.channelTwoFragment != null && v == instance.channelTwoFragment.thisActivity) || (instance.channelThreeFragment != null && v == instance.channelThreeFragment.thisActivity) || (instance.channelFourFragment != null && v == instance.channelFourFragment.thisActivity));
	}

	
	public static boolean intArrayContainsInt(int[] array, int num) {
		if (isNotEmptyOrNull(array)) {
			for (int i = 0; i < array.length; i++) {
				if(array[i] == num) {
					return true;
				}
			}
		}
		return false;
	}

	void hideAllBars() {

		if (channelOneFragment != null) {
			if (channelOneFragment.layoutOne != null)
				channelOneFragment.layoutOne.setVisibility(View.GONE);
			if(channelOneFragment.layoutTwo != null)
				channelOneFragment.layoutTwo.setVisibility(View.GONE);
		}

		if (channelTwoFragment != null) {
			if (channelTwoFragment.layoutOne != null)
				channelTwoFragment.layoutOne.setVisibility(View.GONE);
			if(channelTwoFragment.layoutTwo != null)
				channelTwoFragment.layoutTwo.setVisibility(View.GONE);
		}
		if (archiveFragment != null) {
			if(archiveFragment.layout_main != null)
				archiveFragment.layout_main.setVisibility(View.GONE);
		}

		if (channelThreeFragment != null) {
			if (channelThreeFragment.layoutOne != null)
				channelThreeFragment.layoutOne.setVisibility(View.GONE);
			if(channelThreeFragment.layoutTwo != null)
				channelThreeFragment.layoutTwo.setVisibility(View.GONE);
		}

		if (channelFourFragment != null) {
			if (channelFourFragment.layoutOne != null)
				channelFourFragment.layoutOne.setVisibility(View.GONE);
			if(channelFourFragment.layoutTwo != null)
				channelFourFragment.layoutTwo.setVisibility(View.GONE);

		}

	}

	public static void hideTheKeyboard(View v) {

		if (instance != null && instance.imm != null && v != null) {
			instance.imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			instance.comeBackToMain();
			instance.comeBackToMain();
		}
	}

	public static void showTheKeyboard(View v) {
		if (instance != null && instance.imm != null && v != null) {
			instance.imm.showSoftInput(v, 0);

			instance.comeBackToMain();
			instance.comeBackToMain();
		}
	}

	/**
	 * Polls every tracked download and updates httpStatus and progress on each entry. It merges or
	 * renames part files and removes finished entries from the shared static list.
	 */
	Thread downloadStatusQueryWithResume = new Thread() {
		public void run() {
			while (dm != null && !isFinishing()) {
				Log.e("Downloads", "I'm checking downloading items in downloadStatusQueryWithResume");
				Log.e("InputMethodCheck", "imm.isAcceptingText() is " + imm.isAcceptingText());

				Log.e("DownloadStatus", "downloads is " + downloads);

				// k is advanced only when the current entry stays. After remove(k), the next entry
				// moves into slot k and is checked on the same pass without skipping. The size is
				// reread on every check because entries are removed inside the loop.
				int k = 0;
				while (PlayersActivity.isNotEmptyOrNull(downloads) && k < downloads.size()) {

					LocalArchive la = downloads.get(k);
					Log.e("DownloadStatus", "la is " + la);

					if (la != null && la.dm_id > 0) {

						int status = getHTTPStatus(la);

						la.httpStatus = status;

						Log.e("PartFileDownloadStatus", "status is " + status);

						String fileName = getFileName(la);
						Log.e("PartFileDownloadStatus", "fileName is " + fileName);

						boolean partFileExists = partFileExists(fileName);

						Log.e("PartFileDownloadStatus", "partFileExists is " + partFileExists);

						Log.e("PartFileDownloadStatus", "status is " + status);

						if (status != 200) {

							String msg = GetHttpStatusString.forCode(getHTTPStatus(la), la);

							// hasShownToast limits each entry to one toast. The toast is posted
							// through h because this loop runs on its own thread.
							if (instance != null && instance.h != null && !la.hasShownToast) {
								la.hasShownToast = true;
								instance.h.post(new ToastRunnable(msg));
							}

							if (partFileExists) {
								concatenateWithPartFileAndMakeNormalIfCan(la);
							} else
								renameAsPartFile(fileName);

							partFileExists = partFileExists(fileName);

							Log.e("PartFileDownloadStatusTest", "partFileExists is " + partFileExists);

							Log.e("PartFileDownloadStatusTest", "downloads is " + downloads);

							// The entry is dropped only when no part file remains and the file is
							// found in the downloads. Otherwise it is kept and checked again on
							// the next pass.
							if (!partFileExists && doesExistsFileInDownloads(la)) {
								downloads.remove(k);
							} else
								k++;

							Log.e("PartFileDownloadStatus", "downloads is " + downloads);

						} else {

							if (status > 0 && status / 400 != 1) {

								la.progress = progressForDownloadID(la);

								Log.e("PartFileDownloadStatusProgress", "la.progress is " + la.progress);

								// A progress below 10000.0 counts as still running. Reaching it is
								// the only way a status-200 entry can leave the list.
								if (la.progress < 10000.0) {
									k++;
								} else {
									// download has successfully finished

									if (partFileExists) {

										concatenateWithPartFileAndMakeNormalIfCan(la);

									}

									partFileExists = partFileExists(fileName);

									if (!partFileExists) {
										downloads.remove(k);
									} else
										k++;
								}

							} else {
								k++;
							}

						}

						Log.e("PartFileDownloadStatus", "downloads is " + (isEmptyOrNull(downloads) ? "null" : downloads.size()));

					} else {
						k++;
					}
					if (archiveFragment != null) {
						archiveFragment.checkAndSetResources();
					}
				}

				refreshDownloadsList();

				try {
					// There is a 2500 ms pause between passes. The loop ends once dm is null or
					// the activity is finishing.
					sleep(2500);
				} catch (Throwable t) {
					Log.e("Downloads", "");
				}

			}
		}
	};

	
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream");
	
	
	public static boolean scheduleOrganiserIsRunning = false;

}
