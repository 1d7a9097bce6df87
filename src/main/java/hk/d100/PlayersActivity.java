/*
 * Runs the main player screen. A horizontal scroll view holds a settings menu, a pager of four
 * live channels plus an archive player, and a schedule pager, and a one-page overlay pager shows
 * secondary screens such as preferences, favourites and downloads. ScheduleOrganiser, an
 * AsyncTask, syncs a server-corrected clock, asks the server whether the stored schedule is stale,
 * and parses the schedule JSON into the static programsList and channelSchedule, falling back to
 * the local database; it then writes each channel's current program name into the channel
 * fragments. Static helpers compare "H:M" times in a broadcast day that starts at 6:00 and pick
 * English or Chinese typefaces for whole view trees. Archive downloads run through
 * DownloadManager, a 2.5-second polling thread and ".part" files for resumed downloads. Most state
 * is static and reached through instance, so it outlives one activity object and is shared with
 * the fragments and background threads.
 */
package hk.d100;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.Character.UnicodeBlock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.linphone.ui.MyHorizontalScrollView;
import org.linphone.ui.OnSwipeTouchListener;
import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.WindowManager;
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
import java.util.Arrays;
import java.util.Date;
import javax.crypto.Cipher;
import org.apache.commons.lang3.StringEscapeUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import android.animation.LayoutTransition;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import com.markupartist.android.widget.PullToRefreshListView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.AdapterView;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import org.linphone.KeepRegisterationTimer;
import org.linphone.LinphoneActivity;
import org.linphone.setup.RegistrationFragment;
import org.linphone.setup.SetupActivity;
import android.view.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import android.text.Html;
import org.json.JSONArray;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.Iterator;
import android.os.Environment;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import android.widget.HorizontalScrollView;
import java.net.HttpURLConnection;
import android.graphics.drawable.AnimationDrawable;
import android.view.Display;
import org.apache.http.HttpEntity;

/**
 * Host activity for the channel, schedule and menu pagers. Much of its state is static and shared
 * through instance, so it lives beyond any single activity object.
 * Main player activity. Holds static helpers for font styling, time-of-day
 * lookups and schedule comparisons, plus the methods that reset and return
 * the view pager and the menus.
 * Much of the state is static (time, schedules, download lists), so it outlives this activity
 * instance and is shared through `instance`.
 * Hosts the main player screen as three side-by-side panels: settings menu, channel changer and
 * schedule. Lists, flags and typefaces are static, so they are shared with other classes and
 * survive a recreate of this activity.
 * Places the current program names on the channel views, sets the lock
 * screen and remote control metadata, shows favourites, and a few time helpers.
 */
public class PlayersActivity extends FragmentActivity implements Callback {

	/**
	 * Set elsewhere when the user asks to quit. onDestroy reads it to stop the service, unregister
	 * the lock-screen client and sign out. Both onDestroy and onResume reset it to false, so it
	 * only affects the next destroy.
	 */
	public static boolean hadClickedOnExit = false;

	/**
	 * Points to the live activity. onCreate and onResume set it, and onDestroy clears it only if
	 * it still points to the object being destroyed, so a newer activity keeps it. Static helpers,
	 * threads and listeners reach views and fragments through it, and mostly do nothing, or return
	 * false or null, while it is null.
	 */
	public static PlayersActivity instance;

	private ProgressDialog progressDialog;

	/**
	 * Used both as the pager position and as the row to select in the left menu.
	 * Channel index shared across the class. It is reduced modulo 4 wherever it drives a
	 * selection.
	 */
	public static int currentChannelBeingDisplayed;
	
	/**
	 * The right-edge swipe and the schedule button set this to true just before calling
	 * getTheSchedule. ScheduleOrganiser.onPreExecute clears it. Only when it was true does
	 * onPreExecute slide the schedule panel into view and select today and the current programs.
	 */
	public static boolean hasExecutedForScrolling = false;
	
	/**
	 * Default shared preferences, assigned in onCreate. The channel, the schedule id, the time
	 * inaccuracy, favourites and download records all live here, so listeners and helpers that use
	 * it must not run before onCreate.
	 */
	public SharedPreferences mPref;

	VolumeValueUpdater vvu ;

	/**
	 * app is the centre panel with the channel pager and the overlay pager. leftMenu and rightMenu
	 * are the settings and schedule panels, which onCreate places on either side of it in lsv.
	 */
	View app;
	public View announceButton;
	View leftMenu;
	View rightMenu;
	
	/**
	 * Guards ScheduleOrganiser. doInBackground runs its fetch only when this is false, and sets it
	 * while working. onPostExecute skips all UI updates while it is true, so a refresh that starts
	 * during another fetch leaves the screen alone.
	 */
	public static boolean scheduleOrganiserIsRunning;
	
	public static String tvChannelName;
	
	/**
	 * The toast loop now running, if any. fireLongToast stops it before starting a new one, and
	 * doStopShowingToast stops it when a video link lookup ends.
	 */
	LongToastRun ltr;

	/******************SectionAdapters and Views*************************************/
	public ChannelOne channelOneFragment;
	public ChannelTwo channelTwoFragment;
	public ChannelThree channelThreeFragment;
	public ChannelFour channelFourFragment;
	
	/**
	 * The last video link lookup started by initAndStartVlf; each call replaces it with a new
	 * task.
	 */
	public VideoLinkFinder vlf;
	
	private boolean pendingAnnounce;

	/**
	 * Fifth page of the channel pager, at position 4, created by ChannelSectionsPagerAdapter.
	 */
	public ArchivePlayer archiveFragment;

	/******************SectionAdapters and Views*************************************/
	
	/*******************************Menu views**************************************/
	MyHorizontalScrollView lsv;

	/**
	 * Adapter for mChannelChangerViewPager: positions 0 to 3 are the live channels and position 4
	 * is the archive player.
	 */
	PlayersActivity.ChannelSectionsPagerAdapter mChannelSectionsPagerAdapter;
	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mChannelChangerViewPager;

	/******************************Schedule Views**********************************/
	private ViewPager mScheduleChangerViewPager;
	/**
	 * The normal adapter of the schedule pager. showNoScheduleInfoLayouts swaps in
	 * mNoScheduleAdapter, and ScheduleOrganiser.onPostExecute puts this one back once valid
	 * content exists.
	 */
	private ChannelScheduleSectionsPagerAdapter mChannelScheduleSectionsPagerAdapter;
	/*********************Schedule Views ends here*********************************/
	
	/*************************Channel title caption section************************************/
	private PagerTitleStrip mChannelTitlePagerTitleStrip;
	/**
	 * Seven blank pages titled Monday to Sunday. They follow the same Monday-first order as the
	 * day indexes held in ScheduleChannelOne.showDay and the other schedule classes.
	 */
	private ChannelTitleSectionsPagerAdapter mChannelTitleSectionsAdapter;
	private ViewPager mChannelTitleViewPager;
	/*************************Channel title caption section ends here************************************/
	
	/*****************No Scedule Found Section*****************************************/
    /*
     * shows a placeholder page in the schedule pager when no schedule is available */
	private NoScheduleAdapter mNoScheduleAdapter;
	
	private PagerTitleStrip mChannelPagerTitleStrip;
	private PagerTitleStrip mPagerTitleStrip;
	
	/**
	 * Set only on API 9 and above, where DownloadManager exists. Every download helper checks it
	 * for null first, and the polling thread's loop never runs while it is null.
	 */
	private DownloadManager dm;
	/**
	 * Used to set the music stream volume and to feed the volume updater; setProgramName gets its
	 * own AudioManager instead.
	 */
	private AudioManager am;

	/**
	 * A one-page overlay pager. changeOtherViewTo sets positionOutside and installs a new adapter,
	 * whose single page is the screen that value selects. The overlay is hidden again with
	 * View.GONE.
	 */
	OtherViewsSectionAdapter mOtherViewsSectionAdapter;
	ViewPager otherViews;

	/**
	 * ampm is a wheel of the seven day names, Monday first, and channelName is a wheel of the four
	 * channel names. Selecting in either changes the schedule day or the schedule page.
	 */
	Gallery ampm;
	ArrayAdapter<String> ampmAdapter;
	Gallery channelName;
	private ArrayAdapter<String> channelNameAdapter;

	Fragment f;
	
	/**
	 * Static schedule shared by all channels. Each entry holds a cid and weeklyProgrammes, which
	 * the lookups index by day with Monday as 0, so the list must keep the server's day order.
	 * Static getCurrentProgram(int) picks a channel by list index, while
	 * getCurrentProgram(Context) keys its result by cid.
	 */
	public static ArrayList<ChannelSchedule> channelSchedule;
	

	public static final String CHECK_TIME_LINK = "";
	
	/**
	 * myLocalTime is a server-corrected clock in milliseconds, and lastTimeCheck is the device
	 * time when that clock was last advanced. Every reader adds the device time passed since
	 * lastTimeCheck to myLocalTime, then moves lastTimeCheck to now. The pair must always change
	 * together: changing one alone would add the same interval twice or skip it.
	 */
	static long lastTimeCheck = System.currentTimeMillis();
	static long myLocalTime = System.currentTimeMillis();
	/**
	 * Hours in broadcast-day order, starting at 6:00. positionInOrder turns an hour into its index
	 * here, so 5 sorts after 23. For example 6 gives 0, 23 gives 17, 0 gives 18 and 5 gives 23.
	 */
	public static int[] DAY_HOURS_ORDER = { 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 0, 1, 2, 3, 4, 5, };
	

	/**
	 * View ids that applyFontsToAll treats as headings. They get the bold English typeface, or the
	 * Chinese one. Chinese headings other than heading, itemHeader and WebViewsheading are also
	 * enlarged.
	 */
	public static final int[] boldHeadings = new int[] {
			R.id.heading,
			R.id.itemHeader,
			R.id.country_code,
			R.id.view_count,
			R.id.header,
			R.id.privacy_policy_matter_two,
			R.id.privacy_policy_matter_four,
			R.id.privacy_policy_matter_six,
			R.id.privacy_policy_matter_eight,
			R.id.privacy_policy_matter_ten,
			R.id.privacy_policy_matter_twelve,
			R.id.privacy_policy_matter_fourteen,
			R.id.privacy_policy_matter_sixteen,
			R.id.privacy_policy_matter_eighteen,
			R.id.privacy_policy_matter_twenty,
			R.id.privacy_policy_matter_twentytwo,
			R.id.privacy_policy_matter_twentyfour,
			R.id.privacy_policy_matter_twentysix,
			R.id.privacy_policy_matter_twentyeight,
			R.id.privacy_policy_matter_thirty,
			R.id.privacy_policy_matter_thirtytwo,
			R.id.privacy_policy_matter_thirtyfour,
			R.id.WebViewsheading
	};
	
	/**
	 * Texts that must keep the English typeface. isToBeForcedToEnglish compares the whole text
	 * with each entry, as an exact, case-sensitive match.
	 */
	public static final String[] forceEnglishFont = new String[] {
		"Listen"
	};
	
	/**
	 * Unicode blocks that containsChineseCharacter counts as Chinese. The double braces make an
	 * anonymous HashSet subclass whose initializer adds the blocks once, when the class is loaded.
	 */
	public static Set<UnicodeBlock> chineseUnicodeBlocks = new HashSet<UnicodeBlock>()
	{{
	    add(UnicodeBlock.CJK_COMPATIBILITY);
	    add(UnicodeBlock.CJK_COMPATIBILITY_FORMS);
	    add(UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS);
	    add(UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT);
	    add(UnicodeBlock.CJK_RADICALS_SUPPLEMENT);
	    add(UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION);
	    add(UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS);
	    add(UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A);
	    add(UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B);
	    add(UnicodeBlock.KANGXI_RADICALS);
	    add(UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS);
	}};
	
	/**
	 * Programs whose icon must be downloaded. processMessageNew clears and refills it, and
	 * ImagesRetriever walks it on its own thread.
	 */
	ArrayList<Program> imageRetrievalPrograms;
	
	/**
	 * Adapter with a single NoScheduleFragment page. showNoScheduleInfoLayouts puts it in the
	 * schedule pager while no schedule can be loaded.
	 */
	class NoScheduleAdapter extends FragmentStatePagerAdapter {
		public NoScheduleAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			return new NoScheduleFragment();
		}

		@Override
		public int getCount() {
			return 1;
		}	
	}

	/**
	 * Listener for the channel pager. On each page selection it records the channel index, hides
	 * the overlay bars of every channel fragment so the new page starts clean, and saves the index
	 * under pref_channel_being_displayed, which onCreate reads back. onResume reads pref_channel
	 * instead, the key setLastPlayedChannel writes.
	 */
	ViewPager.OnPageChangeListener channelChanger = new ViewPager.OnPageChangeListener() {
		int pageIndex;
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {	
		}
		@Override
		public void onPageSelected(int pagenumber) {
			Log.e("page number is",pagenumber+"");
			currentChannelBeingDisplayed = pagenumber;
			hideAllBars();

			
			// commit writes synchronously, so the value is stored before the next page change can
			// happen.
			SharedPreferences.Editor e = mPref.edit();
			e.putInt(getString(R.string.pref_channel_being_displayed), pagenumber);
			e.commit();
			switch(pagenumber) {
			default:
				break;
			}
			
		}
	};

	/**
	 * Day-title listener. It sets the shown day of all four schedule classes to the selected page,
	 * with Monday as 0, and schedules r to reload the day lists.
	 */
	ViewPager.OnPageChangeListener channelTitlePageChangeListener = new ViewPager.OnPageChangeListener() {		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {}
		@Override
		public void onPageSelected(int arg0) {
			Log.e("I'm in day changer listener","arg0 is"+arg0);
			ScheduleChannelOne.showDay = arg0;
			ScheduleChannelTwo.showDay = arg0;
			ScheduleChannelThree.showDay = arg0;
			ScheduleChannelFour.showDay = arg0;
			
			// reload the day schedules once the day selection settles
			h.removeCallbacksAndMessages(null);
			// removeCallbacksAndMessages(null) drops every pending message and runnable on h, not
			// just r. A burst of selections therefore reloads once, 500 ms after the last one. Any
			// other runnable posted to h and still waiting is dropped too.
			h.postDelayed(r, 500);
		}	
	};

	public Thread currentProgramUpdater = null;
	public static boolean doStartPlaying = false;
	
	String currentUser = "";
	
	public static boolean isForAnnounce = false;
	
	/**
	 * Touch listener for the left edge strip. A left swipe closes an open side menu. With no menu
	 * open it scrolls lsv to x = 0, where the settings menu lies, without setting leftMenuShowing.
	 */
	OnSwipeTouchListener edgeOnSwipeListener = new OnSwipeTouchListener() {
		 public void onSwipeRight() {
			
		 }
		 public void onSwipeLeft() {
			Log.e("PlayersActivityKitkatScrollingProb", "I'm in onSwipeLeft ok");
			if(rightMenuShowing == true || leftMenuShowing == true) {
				comeBackToMain();
				
			}
			else {
				lsv.smoothScrollTo(0,0);
			}
		 }
		
	};
	
	/**
	 * Touch listener for the right edge strip. A right swipe closes an open menu. Otherwise it
	 * marks the schedule as showing and calls getTheSchedule. No scroll happens here:
	 * hasExecutedForScrolling makes ScheduleOrganiser.onPreExecute slide the schedule panel in.
	 */
	OnSwipeTouchListener edgeRightOnSwipeListener = new OnSwipeTouchListener() {
		 public void onSwipeRight() {
			Log.e("I'm in onSwipeRight","ok");
			

			if(rightMenuShowing == true || leftMenuShowing == true) {
				comeBackToMain();
			}
			else {
				hasExecutedForScrolling = true;
				
				rightMenuShowing = true;
				leftMenuShowing = false;
				
				
				if(instance != null) {
					instance.getTheSchedule(currentChannelBeingDisplayed,false);
				}

			}

		 }
		 public void onSwipeLeft() {
			
		 }
		
	};
	
	public boolean forceGetSchedule = false;
	
	/**
	 * Which side panel is in view. comeBackToMain and comeBackToMainForce reset both. Touch and
	 * key handlers read them to decide whether a gesture should only close the menu.
	 */
	public static boolean leftMenuShowing;
	public static boolean rightMenuShowing;
	/**
	 * Created with the activity on the main thread, so it posts to the UI looper. Background
	 * threads use it, often as instance.h, for toasts and schedule reloads.
	 */
	public Handler h = new Handler();

	/**
	 * Reloads the day list of each schedule fragment that exists, using the day held in each
	 * schedule class's static showDay. It is always posted to h, so it runs on the UI thread.
	 */
	Runnable r = new Runnable() {
		@Override
		public void run() {
			if(scheduleChannelOneFragment != null) {
				Log.e("PlayersActivityAmpmOnItemSelected", "scheduleChannelOneFragment is not null, getting the day schedule");
				scheduleChannelOneFragment.getDaySchedule(ScheduleChannelOne.showDay);
			}
			if(scheduleChannelTwoFragment != null) {
				Log.e("PlayersActivityAmpmOnItemSelected", "scheduleChannelTwoFragment is not null, getting the day schedule");
				scheduleChannelTwoFragment.getDaySchedule(ScheduleChannelTwo.showDay);
			}
			if(scheduleChannelThreeFragment != null) {
				scheduleChannelThreeFragment.getDaySchedule(ScheduleChannelThree.showDay);
			}
			if(scheduleChannelFourFragment != null) {
				scheduleChannelFourFragment.getDaySchedule(ScheduleChannelFour.showDay);
			}
		}
	};
	
	ViewPager.OnPageChangeListener scheduleChanger = new ViewPager.OnPageChangeListener() {
		int pageIndex;
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
		@Override
		public void onPageScrollStateChanged(int arg0) {	
		}
		@Override
		public void onPageSelected(int pagenumber) {
			Log.e("page number is",pagenumber+"");
			
			// Pages 0 to 3 map to scheduleChannelOneFragment through scheduleChannelFourFragment. Calling onResume directly refreshes
			// the page just shown. Any other index does nothing.
			switch(pagenumber) {
			case 0:

				if(scheduleChannelOneFragment != null) {
					scheduleChannelOneFragment.onResume();
				}

				break;
			case 1:

				if(scheduleChannelTwoFragment != null) {
					scheduleChannelTwoFragment.onResume();
				}

				break;
			case 2:

				if(scheduleChannelThreeFragment != null) {
					scheduleChannelThreeFragment.onResume();
				}

				break;
			case 3:

				if(scheduleChannelFourFragment != null) {
					scheduleChannelFourFragment.onResume();
				}

				break;
			default:
				break;
			}

		}
	};

	/************************Menu Items**********************************/
	public ScheduleChannelOne scheduleChannelOneFragment;
	public ScheduleChannelTwo scheduleChannelTwoFragment;
	public ScheduleChannelThree scheduleChannelThreeFragment;
	public ScheduleChannelFour scheduleChannelFourFragment;
	/**
	 * Non-null while a report form exists. onKeyDown asks confirmDiscardReport before dropping it
	 * when confirmation is needed, changeOtherViewTo leaves it alone, and onConfigurationChanged
	 * forwards to it.
	 */
	public ReportSender reportSenderFragment;
	public ContactUs contactUsFragment;
	public PlayerPreferences playerPreferencesFragment;
	FavoritesActivity favoritesFragment;
	public WebViewsPage webViewsPageFragment;
	public AboutUs aboutUsFragment;
	public Fragment privacyPolicyFragment;

	public D100MembersLogin membersLoginFragment;
	public Downloads downloadsFragment;
	public D100Archive d100ArchiveFragment;
	/************************Menu Items**********************************/

	public static ArrayList<Program> sun;
	/**
	 * Per-day program lists built by getScheduleAdapter from three tab-separated text files:
	 * Monday to Friday, Saturday and Sunday.
	 */
	public static ArrayList<Program> sat;
	public static ArrayList<Program> monfri;
	
	String name;
	
	/**
	 * While true, ScheduleOrganiser.onPreExecute shows loading views when there is no content, or
	 * shows cached content at once when there is. onPostExecute sets it false once a valid
	 * schedule is on screen, and back to true when content is missing.
	 */
	boolean isStartingUpFirstTime = true;
	/**
	 * Selects the single page OtherViewsSectionAdapter builds: 0 report, 1 contact, 2 preferences,
	 * 3 favourites, 4 web page, 5 about, 6 privacy policy, 7 members login, 8 archive, 9
	 * downloads. Any other value gives a blank page.
	 */
	public int positionOutside = 0;

	private static final int REAUTH_ACTIVITY_CODE = 100;
	private static final String TAG = "SelectionFragment";
	/**
	 * Keys of the schedule JSON. processMessageNew spells the same keys as string literals, so
	 * changing a key here only takes effect if those literals change too.
	 */
	private static final String TAG_SCHEDULE = "schedule";
	private static final String TAG_DAY = "day";
	private static final String TAG_DAY_OF_WEEK = "dayofweek";
	private static final String TAG_SLOT = "slot";
	private static final String TAG_START_TIME = "start";
	private static final String TAG_END_TIME = "end";
	private static final String TAG_PROGRAMME = "programme";
	private static final String TAG_PROGRAMME_ID = "pid";
	private static final String TAG_SCHEDULE_ID = "sid";
	private static final String TAG_CHANNEL_ID = "cid";
	private static final String TAG_PROGRAMME_NAME = "name";
	private static final String TAG_PROGRAMME_HOST = "host";
	private static final String TAG_PROGRAMME_FACEBOOK_URL = "facebook";
	private static final String TAG_PROGRAMME_COVER = "cover";
	private static final String TAG_PROGRAMME_ICON = "icon";
	private static final String TAG_CHANNEL = "channel";
	private static final String TAG_PROGRAMME_INFO = "info";
	
	private static final String TAG_PROGRAMME_COVER_HASH = "coverhash";
	private static final String TAG_PROGRAMME_IMAGE_HASH = "iconhash";

	
	/**
	 * Counts schedule refetches triggered by setCurrentProgram(null, ...). At 5 no more are
	 * started until a program is found or onResume resets it to 0.
	 */
	int retryCount = 0;

	// user data
	String username;
	String password;
	String membership;
	String email;
	String accessValidTill;
	/**
	 * Time zone offset in milliseconds. getLocalTimeFrom stores the offset for the current
	 * instant, daylight saving included, while checkIfNewSchedule and onResume store the raw
	 * offset. The schedule URL sends it divided by 1000, in seconds.
	 */
	long offset;
	/**
	 * True only when the stored credentials ask for automatic login and the last access is at most
	 * seven days old; see getUserNamePassword and isDateTooOld.
	 */
	boolean doLoginAutomatically = false;
	
	/**
	 * True between onResume and onPause.
	 */
	boolean isVisible = false;

	/**
	 * Every download record stored in preferences, read in onCreate as indexes 1 to
	 * pref_downloads_count. saveLocalArchive appends to it, and removeDownload removes entries
	 * with a matching id.
	 */
	public static ArrayList<LocalArchive> localArchives;
	/**
	 * Programs of the current schedule, from JSON or the database. nameOfProgramWithId searches it
	 * by pid, and contentValid needs both it and channelSchedule to be non-empty.
	 */
	public static ArrayList<Program> programsList;
	/**
	 * Rebuilt by showFavorites from the favourite program ids before the favourites page is shown.
	 */
	public static ArrayList<Program> favoriteProgramsList;
	
	InputMethodManager imm;
	
	private static final Uri M_FACEBOOK_URL = Uri.parse("http://m.facebook.com");
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream");
	private static final String POST_ACTION_PATH = "me/d_onehundred_fb:listens";

	private static final String PENDING_ANNOUNCE_KEY = "pendingAnnounce";
	
	private TextView userNameView;
	/**
	 * VideoLinkFinder.onPreExecute casts this to AnimationDrawable and starts it, so the resource
	 * must be an animation list.
	 */
	public Drawable spinningGraphic;
	public Drawable archiveSpinningGraphic;
	public Drawable avatarDrawable;
	Program currentProgram;
	Drawable defaultIcon;
	/**
	 * Toasts saying the schedule is being fetched; the list is created lazily on the UI thread.
	 */
	ArrayList<Toast> retrievingToast;
	
	hk.d100.Callback callback;
	
	/**
	 * Downloads being tracked, newest at index 0. It is static and shared between the UI thread,
	 * the polling thread and the broadcast receiver, which is why the poller removes entries by
	 * object and not by index. onCreate replaces it with an empty list on every create and refills
	 * it from localArchives.
	 */
	public static ArrayList<LocalArchive> downloads;
	
	/**
	 * Set false when the user touches the day wheel and at the start of each ScheduleOrganiser.
	 * Set true when the schedule panel is opened by swipe or button, and when channel one's day
	 * list is rebuilt after a fetch.
	 */
	public static boolean shouldScrollUptoCurrentItem = false;
	
	
	/**
	 * Permission flags copied from ReadCredentials by getUserNamePassword and cleared by resetAll.
	 * They gate archive download, archive viewing and paid channel viewing.
	 */
	boolean isArchiveDownloadAllowed = false;
	boolean isArchiveListenAllowed;
	boolean isChannelTwoPlayAllowed = false; 
	
	public static String numberToCall = "+85255500000";
	
	/**
	 * Lock-screen artwork that setProgramName uses when no cover drawable is available. It is
	 * decoded once in onCreate and dropped in onDestroy.
	 */
	private Bitmap defaultCover;
	/**
	 * True when the server says the schedule changed, when the time zone offset changed, or when
	 * no schedule id is stored. processMessageNew downloads the JSON only when this is true or
	 * content is missing.
	 */
	boolean isFreshSchedule = false;
	
	public static Typeface tfEng;
	public static Typeface tfEngBold;
	public static Typeface tfChi;

	/**
	 * Broadcast-day index, Monday 0, written as a side effect by every getCurrentProgram and
	 * getCurrentProgramPosition call. onPreExecute selects it in the day wheel.
	 */
	int selectDay = 0;
	long sleepFor = 0;
	
	boolean isReversingFirstTime = true;
	
	/**************************THE BROADCAST RECEIVER****************************/
	DownloadNotificationOnClick downloadNotificationOnClick = new DownloadNotificationOnClick();
	/**
	 * Runs when DownloadManager reports any finished download. It ignores the id in the intent.
	 * Instead it queries every entry of downloads by its own dm_id and passes each row's status to
	 * downloadsFragment, so the fragment sees the state of all tracked downloads.
	 */
	BroadcastReceiver downloadsBroadcastReceiver = new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {
			// DownloadManager only exists from API 9, and onCreate registers this receiver only
			// from API 10.
			if(Build.VERSION.SDK_INT >= 9) {
				String action = intent.getAction();  
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {  
					intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0); 
					DownloadManager.Query query = new DownloadManager.Query();

					// The same Query object is reused; setFilterById replaces the filter for each
					// entry before querying.
					for(int i = 0; downloads != null && i < downloads.size() ; i++) {

						LocalArchive la = downloads.get(i);
						long d_id = la.dm_id;
						query.setFilterById(d_id);  

					
						Cursor c = dm.query(query);
						// No row means DownloadManager no longer knows that id, and the entry is
						// skipped.
						if (c.moveToFirst()) {  
							
							int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS); 
							int status = c.getInt(columnIndex);  
						
							/********************************Let the DownloadsFragment know that its completed********************************/
							if(downloadsFragment != null) {
								downloadsFragment.downloadCompletedNotification(d_id,status);
							}
	
						}
					}
				}             
			}
		}
	};

	/**
	 * Posted by comeBackToMainthreadSafe so the menus can be closed from any thread.
	 */
	Runnable comingbacktoBack = new Runnable() {
		@Override
		public void run() {
			comeBackToMain();
		}	
	};

	// polls the download manager, drops finished or failed downloads and refreshes the lists
	Thread downloadStatusQueryNoResume = new Thread() {

		@Override
		public void run() {
			// Runs until the activity is finishing, polling every 2.5 seconds. dm is null before
			// API 9, where onCreate starts an AsyncTask loop instead of this thread. A Thread can
			// only be started once, so this field serves one activity object only.
			while(dm != null && !isFinishing()) {
				Log.e("PartFileDownloadsStatus", "I'm checking downloading items in downloadStatusQueryNoResume");
				// i advances only when an entry stays. Removing the entry at i shifts the next one
				// into its place, so i must not move in that case.
				for(int i = 0; isNotEmptyOrNull(downloads) && i < downloads.size() ;) {


					LocalArchive la = downloads.get(i);
					// isDownloading, called next, also writes the latest DownloadManager status
					// into la.status, so the later checks of la.status read a fresh value. A
					// status of 0 means the record is gone.
					if(la != null && la.dm_id >= 0) {
						// Queued (pending) and waiting (paused) downloads stay in the list.
						if(isDownloading(la) == false && la.status != DownloadManager.STATUS_PENDING && la.status != DownloadManager.STATUS_PAUSED) {


							Log.logToFile("Adding a download", "isDownloading(la) is false");

							
							// The entry is removed by itself, not by index, because the shared
							// static list could have changed since the entry was read: a download
							// started meanwhile goes in at index 0.
							if(isNotEmptyOrNull(downloads)) {
								downloads.remove(la);
							}

							Log.e("PartFileDownloadsStatus", "la.status is "+la.status);

							// A download that has ended, or is gone from DownloadManager, is
							// dropped from the list. A failed one also has its file deleted and its
							// DownloadManager record removed; a finished resumed one is joined to
							// its part file.
							if(la.status == DownloadManager.STATUS_SUCCESSFUL && partFileExists(la.filename)) {
								// progressForDownloadID refreshes la.total_bytes, which the merge
								// below compares with the part file's size.
								progressForDownloadID(la);
								concatenateWithPartFileAndMakeNormalIfCan(la);
							}
							if(la.status == DownloadManager.STATUS_FAILED) {
								PlayersActivity.deleteFileInDownloadFolder(la.filename);
								
								// For a download that is not running, getHTTPStatus returns
								// DownloadManager's COLUMN_REASON, which GetHttpStatusString turns
								// into a message.
								int status = getHTTPStatus(la);
								String msg = GetHttpStatusString.forCode(status,la);
								
								// hasShownToast limits the message to one per entry. Posting to
								// instance.h shows it on the UI thread, since this is a worker
								// thread.
								if(instance != null && instance.h != null && la.hasShownToast == false && isNotEmptyOrNull(msg)) {									
									la.hasShownToast = true;
									instance.h.post(new ToastRunnable(msg));
								}
								
								/*****************Removes the details from the dm***************************/
								dm.remove(la.dm_id);
								/***************************************************************************/
							}
						}
						else {

							// Progress runs from 0 to 10000, in hundredths of a percent.
							double progress_now = progressForDownloadID(la);
							la.progress = progress_now;
							
							Log.e("DownloadsProgress", "la.progress is "+la.progress);
							i += 1;
						}
						Log.e("Downloads","downloads is "+downloads);
					}
					else {
						i += 1;
					}
				}
				
				// After each pass the open downloads screen, archive list and archive player are
				// refreshed, even when nothing changed.
				if(downloadsFragment != null) {
					downloadsFragment.refreshList();
				}
				
				if(d100ArchiveFragment != null) {
					d100ArchiveFragment.refreshListTheadSafe();
				}
				
				if(archiveFragment != null) {
					archiveFragment.fillOutScreenForSRPThreadSafe();
				}

				try {
					// The 2.5-second interval is also the divisor progressForDownloadID uses to
					// turn the bytes gained between calls into bytes per second.
					Thread.sleep(2500);
				} catch (Throwable error) {
					Log.e("Downloads","");
				}
			}
		}
	};

	/**
	 * Must run on the UI thread with instance set, because Toast.makeText needs a context and a
	 * looper.
	 */
	public static void showNoTVSupportToast() {

		Toast u = Toast.makeText(instance, D100Archive.getStringFromPlayers(R.string.m3u8_no_support), Toast.LENGTH_LONG);

		u.show();

	}

	/**
	 * Clears the user's display name, email, expiry and permission flags. username, password and
	 * membership are left as they are.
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
	 * Passes the flag to every channel fragment, and to the archive player, that exists.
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

	/**
	 * Loads the stored credentials into ReadCredentials, using instance as the context, then
	 * copies them here. Automatic login also needs the last access time to be at most seven days
	 * old, so an older login brings up the members login screen on the next paid action.
	 */
	public void getUserNamePassword() {
		ReadCredentials.getUserNamePassword(instance);
		username = ReadCredentials.username;
		password = ReadCredentials.password;
		name = ReadCredentials.name;
		email = ReadCredentials.email;
		membership = ReadCredentials.membership;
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
				// The value is in seconds and is scaled to milliseconds; the formatted strings
				// only feed the logs. An expiry equal to the current time still counts as within
				// date, and an unparsable value leaves the result false.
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
				// Here the value is already in milliseconds, unlike in isWithinDate. A time 3 days
				// old gives 259200000, which is at most 604800000, so it is not too old. A future
				// time gives a negative difference and is never too old.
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
			// The public exponent is 65537. Adding the provider again on each call does no harm:
			// Security.addProvider leaves the list unchanged when a provider of that name is
			// already installed. Any failure yields null, which makes cipher.init in rsaEncrypt
			// throw, so rsaEncrypt returns null.
			RSAPublicKeySpec rpks = new RSAPublicKeySpec(modulus, new BigInteger("65537"));
			Security.addProvider(new BouncyCastleProvider());
			KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
			key = kf.generatePublic(rpks);
		} catch (Throwable e) {
			Log.e("D100ArchivesVideoChecker", "exception occured in getting key it is " + e.getMessage() + " " + String.valueOf(e.getClass()));
			key = null;
		}
		return key;
	}

	/**
	 * Encrypts the UTF-8 bytes with RSA and PKCS#1 v1.5 padding through the BouncyCastle provider,
	 * and returns the ciphertext in Base64. The padding is random, so the same input gives a
	 * different result on each call. The input can be at most the key size in bytes minus 11.
	 * Longer input, a null key or any other failure returns null.
	 */
	public static String rsaEncrypt(String plain) {
		String encrypted;
		try {
			Security.addProvider(new BouncyCastleProvider());
			byte[] input = plain.getBytes("UTF-8");
			Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");
			Log.e("D100ArchivesVideoChecker", "cipher: " + cipher);
			SecureRandom random = new SecureRandom();
			Key pubKey = getPublicKey();
			cipher.init(Cipher.ENCRYPT_MODE, pubKey, random);
			byte[] cipherText = cipher.doFinal(input);
			Log.e("D100ArchivesVideoChecker", "cipher: " + cipherText);
			encrypted = Base64.encode(cipherText);
			Log.e("D100ArchivesVideoChecker", "cipher: " + encrypted);
		} catch (Throwable e) {
			Log.e("D100ArchivesVideoChecker", "exception occured in encrypting it is " + e.getMessage() + " " + String.valueOf(e.getClass()));
			encrypted = null;
		}
		return encrypted;
	}

	/**
	 * Builds a username=...&password=... form from the stored credentials and encrypts it. The
	 * result is Base64, so callers pass it through urlEncoded before putting it in a URL. null
	 * means encryption failed.
	 */
	String getAuthString() {
		String authString;
		try {
			getUserNamePassword();
			String plainText = "username=" + username + "&password=" + password;
			authString = rsaEncrypt(plainText);
			Log.e("D100ArchivesVideoChecker", authString);
		} catch (Throwable t) {
			Log.e("PlayerActivityGetAuthString", " exception occured ", t);
			authString = null;
		}
		return authString;
	}

	/**
	 * A URLSpan that keeps the link's colour and clickability but draws no underline;
	 * removeUnderlines swaps it in.
	 */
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

	/**
	 * Whitespace counts as empty: spaces, tabs and newlines are removed before the length check. A
	 * string of only spaces and newlines is empty, while one letter surrounded by spaces is not.
	 */
	public static boolean isNotEmptyOrNull(String s) {
		return s != null && s.replaceAll("\\s+", "").length() > 0;
	}

	public static boolean isEmptyOrNull(String s) {
		return s == null || s.replaceAll("\\s+", "").length() < 1;
	}

	/**
	 * The list and array overloads only test for null and size 0; null elements still count as
	 * content.
	 */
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
	 * Returns null for null or blank input, or when encoding fails. Spaces become + and reserved
	 * characters become percent escapes, so "a b&c" gives "a+b%26c".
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
	 * Expects each char of utf8 to hold one byte of UTF-8, as when bytes are read as ISO-8859-1,
	 * and rebuilds code points from lead and continuation bytes as decimal entities. For example,
	 * chars 0xC3 and 0xA9 give (3 << 6) | 0x29 = 233, so "&#233;". A lead byte without enough
	 * chars after it makes codePointAt throw StringIndexOutOfBoundsException.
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

	/**
	 * True only if the whole text equals one entry of forceEnglishFont. applyFontsToAll then
	 * treats that text as not Chinese.
	 */
	public static boolean isToBeForcedToEnglish(CharSequence buttonName) {
		if (isNotEmptyOrNull(buttonName)) {
			String title = buttonName.toString();
			for (int i = 0; isNotEmptyOrNull(forceEnglishFont) && i < forceEnglishFont.length; i++) {
				if (isNotEmptyOrNull(forceEnglishFont[i]) && forceEnglishFont[i].equals(title)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each URLSpan is removed, and a URLSpanNoUnderline with the same URL is set over the same
	 * start and end.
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

	/**
	 * Applies fonts with the pager-title flag off; see the two-argument overload.
	 */
	@SuppressLint("NewApi")
	public static void applyFontsToAll(View v) {
		applyFontsToAll(v, false);
	}

	/**
	 * True when v is the root view kept in the thisActivity field of one of the four channel
	 * fragments. applyFontsToAll turns off layout animations inside those trees.
	 */
	public static boolean isOnOftheChannelLayouts(View v) {
		return v != null && instance != null && ((instance.channelOneFragment != null && v == instance.channelOneFragment.thisActivity) || (instance.channelTwoFragment != null && v == instance.channelTwoFragment.thisActivity) || (instance.channelThreeFragment != null && v == instance.channelThreeFragment.thisActivity) || (instance.channelFourFragment != null && v == instance.channelFourFragment.thisActivity));
	}

	
	/**
	 * Linear search; false for a null or empty array.
	 */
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

	/**
	 * Hides layoutOne and layoutTwo of each channel fragment and layout_main of the archive
	 * player, skipping any that are null. It runs on page change and in onResume so no stale bars
	 * stay visible.
	 */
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

	/**
	 * Hides the soft keyboard, keeps it hidden for the window and closes any open side menu. Does
	 * nothing without instance, its InputMethodManager or v.
	 */
	public static void hideTheKeyboard(View v) {

		if (instance != null && instance.imm != null && v != null) {
			instance.imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			instance.comeBackToMain();
			instance.comeBackToMain();
		}
	}

	/**
	 * Asks for the soft keyboard for v and closes any open side menu, under the same conditions as
	 * hideTheKeyboard.
	 */
	public static void showTheKeyboard(View v) {
		if (instance != null && instance.imm != null && v != null) {
			instance.imm.showSoftInput(v, 0);

			instance.comeBackToMain();
			instance.comeBackToMain();
		}
	}

	/**
	 * A polling loop for resumable downloads that runs every 2.5 seconds until the activity
	 * finishes. A tracked download that is not running is kept as a .part file or merged into one,
	 * and is dropped once its part is gone and the full file exists. A running download has its
	 * progress updated, and is merged and dropped once it reaches 10000. k advances only when the
	 * entry stays.
	 */
	Thread downloadStatusQueryWithResume = new Thread() {
		public void run() {
			while (dm != null && !isFinishing()) {
				Log.e("Downloads", "I'm checking downloading items in downloadStatusQueryWithResume");
				// imm is read on every pass, so this thread must not start before onCreate has set
				// it.
				Log.e("InputMethodCheck", "imm.isAcceptingText() is " + imm.isAcceptingText());

				Log.e("DownloadStatus", "downloads is " + downloads);

				int k = 0;
				while (PlayersActivity.isNotEmptyOrNull(downloads) && k < downloads.size()) {

					LocalArchive la = downloads.get(k);
					Log.e("DownloadStatus", "la is " + la);

					if (la != null && la.dm_id > 0) {

						// 200 means running; any other value is a COLUMN_REASON code or 0.
						int status = getHTTPStatus(la);

						la.httpStatus = status;

						Log.e("PartFileDownloadStatus", "status is " + status);

						String fileName = getFileName(la);
						Log.e("PartFileDownloadStatus", "fileName is " + fileName);

						boolean partFileExists = partFileExists(fileName);

						Log.e("PartFileDownloadStatus", "partFileExists is " + partFileExists);

						Log.e("PartFileDownloadStatus", "status is " + status);

						// The download is paused, failed or gone. The reason is shown once, then
						// the bytes are kept: with a part file the new bytes are appended to it,
						// and without one the file itself becomes the part, so a restarted
						// download can resume from its length.
						if (status != 200) {

							String msg = GetHttpStatusString.forCode(getHTTPStatus(la), la);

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

							// The entry leaves the list only when no part file is left and the
							// complete file exists, that is, after
							// concatenateWithPartFileAndMakeNormalIfCan has promoted the part.
							if (!partFileExists && doesExistsFileInDownloads(la)) {
								downloads.remove(k);
							} else
								k++;

							Log.e("PartFileDownloadStatus", "downloads is " + downloads);

						} else {

							if (status > 0 && status / 400 != 1) {

								la.progress = progressForDownloadID(la);

								Log.e("PartFileDownloadStatusProgress", "la.progress is " + la.progress);

								// 10000 is 100%, so any value below it means the download is still
								// going.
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
					// The archive player rechecks its local resources after every entry, not once
					// per pass.
					if (archiveFragment != null) {
						archiveFragment.checkAndSetResources();
					}
				}

				// Refreshes the open downloads screen and archive player once per pass.
				refreshDownloadsList();

				try {
					sleep(2500);
				} catch (Throwable t) {
					Log.e("Downloads", "");
				}

			}
		}
	};
	

	   /**
	    * Checks each UTF-16 char against chineseUnicodeBlocks and stops at the first hit; t must
	    * not be null.
	    */
	   public static boolean containsChineseCharacter(String t) {
	     for (int i = 0; i < t.length(); i++) {
	     	if (chineseUnicodeBlocks.contains(Character.UnicodeBlock.of(t.charAt(i)))) {
	        	return true;
	        }
	     }
	     return false;
	   }
	
	
	/**
	 * Opens overlay page n. The page fragments are nulled so the new adapter builds fresh ones,
	 * except reportSenderFragment and downloadsFragment, which are kept and reused. A new adapter
	 * is set rather than notifying the old one, and any exception is swallowed.
	 */
	public void changeOtherViewTo(int n) {
		try {
			positionOutside = n;
			contactUsFragment=null;
			playerPreferencesFragment=null;
			favoritesFragment=null;
			webViewsPageFragment=null;
			aboutUsFragment=null;
			privacyPolicyFragment=null;
			membersLoginFragment=null;
			d100ArchiveFragment=null;
			mOtherViewsSectionAdapter = new OtherViewsSectionAdapter(getSupportFragmentManager()) ;
		
			mOtherViewsSectionAdapter.notifyDataSetChanged();
			otherViews.setAdapter(mOtherViewsSectionAdapter);
			otherViews.setCurrentItem(0);
		}
		catch (Throwable t) {}
	}

	/**
	 * Walks a view tree and sets typefaces. A TextView or EditText gets the Chinese typeface when
	 * its text, or the hint of an empty EditText, contains Chinese and is not forced to English;
	 * otherwise it gets the English one, or the bold English one for heading ids. From API 12,
	 * ViewGroups get a new LayoutTransition except on non-animating devices and in channel
	 * layouts, pager title strips, spinners, cover flows and pull-to-refresh lists. Does nothing
	 * below API 9.
	 */
	@SuppressLint("NewApi")
	  public static void applyFontsToAll(View v,boolean isParentPagerSlidingTitleStrip) {
			if (android.os.Build.VERSION.SDK_INT < 9) {
				return;
			}
			if (v==null) 
				return;
			try {
				if (v instanceof TextView || v instanceof EditText) {
					boolean hasChinese = false;
		
					try {
						CharSequence text;
						if (((v instanceof EditText)) && (isEmptyOrNull(((EditText)v).getText()))) {
							text = ((EditText)v).getHint();
						} else {
							text = ((TextView)v).getText();
						}
		
						hasChinese = (isNotEmptyOrNull(text))
								&& (!isToBeForcedToEnglish(text))
								&& (containsChineseCharacter(text.toString()));
					}
					catch (Throwable t) {}
						
					if (intArrayContainsInt(boldHeadings, v.getId())) {
						if (hasChinese) {
							if (tfChi != null) {
								((TextView) v).setTypeface(tfChi);
							}
							/**
							 * change text size for bold chinese headings 
							 */
							int id = v.getId();
							if (id != R.id.heading && id != R.id.itemHeader && id != R.id.WebViewsheading) {
								// Chinese headings grow by 30% in sp: a 30 px size at
								// scaledDensity 2 is 15 sp and becomes 19.5 sp. Running this again
								// on the same view grows it again, to 1.69 times the original
								// size.
								float orgSize = pixelsToSp(v.getContext(),((TextView)v).getTextSize());
								((TextView)v).setTextSize((float)(orgSize*1.3)); 
							}
						} else {
							if (tfEngBold != null)
								((TextView) v).setTypeface(tfEngBold);
						}
					} else {
						if (hasChinese) {
							if (tfChi != null)
								((TextView) v).setTypeface(tfChi);
						} else {
							if (tfEng != null)
								((TextView) v).setTypeface(tfEng);
						}
					}
				} else if (v instanceof ViewGroup) {
					if (android.os.Build.VERSION.SDK_INT > 11) {
						if (NonAnimatingDevices.isCurrentDeviceNonAnimation() || isParentPagerSlidingTitleStrip || isOnOftheChannelLayouts(v) || (v instanceof Spinner) ||  (v instanceof FancyCoverFlow) || (v instanceof PullToRefreshListView)) {
							((ViewGroup) v).setLayoutTransition(null);
						}
						else {
				              LayoutTransition layoutTransition = new LayoutTransition();
				              ((ViewGroup) v).setLayoutTransition(layoutTransition);
				        }
					}
				    for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				        View h = ((ViewGroup) v).getChildAt(i);
				        // The flag is true for children of a cover flow or channel layout and
				        // stays true further down, so no group inside those trees gets a
				        // transition.
				        applyFontsToAll(h,((v instanceof FancyCoverFlow) || isOnOftheChannelLayouts(v) || isParentPagerSlidingTitleStrip));
				    }
					
				}
			} catch (Throwable t) {
				StackTraceElement[] stes = t.getStackTrace();
				String message = " ";
				for (StackTraceElement s : stes) {
					message+=s+"\n";
				}
				Log.e(" apple font exception",message);
				return;
			}
			try {
				// The cast throws for views that are not TextViews or whose text is not Spannable,
				// and the catch ignores them. For the rest, link underlines are removed.
				removeUnderlines((Spannable) ((TextView) v).getText());
			}
			catch (Throwable t) {
				
			}
	  }

	
	public static void applyOnTouchListenerToAll(View v) {
	}
 
	
	/**
	 * contentInvalid and contentValid are exact opposites: content is valid only when programsList
	 * and channelSchedule are both non-empty.
	 */
	public static boolean contentInvalid() {
		return ( (programsList == null || programsList.size()< 1) || (channelSchedule == null || channelSchedule.size()< 1 ));
	}
	
	public static boolean contentValid() {
		return ( (programsList != null && programsList.size()> 0) && (channelSchedule != null && channelSchedule.size()> 0 ));
	}
	
	
	/**
	 * Formats d in the default time zone only for the log, then returns the formatter's own
	 * Calendar, which format has just set to d's instant. The returned object belongs to the
	 * formatter.
	 */
	static public Calendar convertTimeToLocal(Calendar d) {
		String formatPattern = "HH:mm";
	    SimpleDateFormat sdf = new SimpleDateFormat(formatPattern);
	    TimeZone timeZone = TimeZone.getDefault();
	    /* set SimpleDateFormat's TimeZone to 'timeZone' */
	    sdf.setTimeZone(timeZone);
	    Log.e("The local time is",sdf.format(d.getTime()));
	    return sdf.getCalendar();
	}

	
	/**
	 * Finds the slot now airing on the channel at list index cid. It first advances the
	 * server-corrected clock, then converts the date to a broadcast day: Monday is 0, and hours
	 * before 6:00 belong to the day before. Sunday 03:00 gives DAY_OF_WEEK 1, minus 2 is -1, so 6,
	 * then minus 1 for the early hour, so 5, Saturday. Any lookup failure, or no matching slot,
	 * returns null.
	 */
	static public TimeSlot getCurrentProgram(int cid) {
		
		 Calendar d = Calendar.getInstance();
		 long currentTime = System.currentTimeMillis();
		 long elapsedTime = currentTime - lastTimeCheck;
		 Log.e("The elapsed time is", elapsedTime+"");
		 myLocalTime+=elapsedTime;
		 lastTimeCheck = currentTime;
		 d.setTimeZone(d.getTimeZone());
		 d.setTimeInMillis(myLocalTime);
		 int hour = d.get(Calendar.HOUR_OF_DAY);
		 int min =  d.get(Calendar.MINUTE);
		 int day = d.get(Calendar.DAY_OF_WEEK);
		 
		 // Monday is day 0; hours before 6:00 still belong to the previous day
		 day = day -2;
		 if (day < 0) {
			 day = 6;
		 }
		 if (hour < 6) {
			 day--;
		 }
		 
		 if (day < 0) {
			 day = 6;
		 }
		 
		 if(instance!=null) {
			 instance.selectDay = day;
		 }
		 
		 
		 Log.e("the day is  ", day+"");
		 
		 // Minutes are not zero-padded, so 9:05 becomes "9:5". The comparisons parse the numbers,
		 // so this still compares correctly.
		 String timeString = hour + ":" + min;
		 
		 Log.e("the time is  ", timeString + "");
		 
		 ChannelSchedule channelToCheck = null;
		 DaySchedule dayToCheck = null;
		 try {
			 channelToCheck = channelSchedule.get(cid);
			 dayToCheck = channelToCheck.weeklyProgrammes.get(day);
		 }
		 catch (Exception e) {}
		 
		 if (channelToCheck == null || dayToCheck == null) {
			 return null;
		 }
		 
		 for (int i=0;i<dayToCheck.daysProgrammes.size();i++) {
			 TimeSlot t = dayToCheck.daysProgrammes.get(i);
			 Log.e("getCurrentProgram" , "timeString is " + timeString + " t.startTime is " + t.startTime + " t.endTime is " + t.endTime);
			 // Times are compared in 6:00-based order, so a slot from 23:00 to 2:00 already has
			 // its start before its end and takes this branch. Only a slot running across 6:00,
			 // such as 5:00 to 7:00, or one of zero length, takes the other branch. Both ends are
			 // inclusive, so at 10:00 a slot ending at 10:00 that comes earlier in the list wins
			 // over the one starting at 10:00.
			 if (!timeGreaterThanOrEqualTo(t.startTime, t.endTime)) {
				 if (timeGreaterThanOrEqualTo(timeString, t.startTime) && timeLesserThanOrEqualTo(timeString, t.endTime)) {
					 return t;
				 }
			 }
			 else {
				 if (timeInBetweenDayChangingDay(t.startTime,t.endTime, timeString)) {
					 return t;
				 }
			 }
		}
		 //still if nothing is found for current time, return null
		 return null;
	}
	
	/**
	 * Index of the current slot on the channel at list index 0.
	 */
	static public int getCurrentProgramPosition() {
		return getCurrentProgramPosition(0);
	}
	
	
	/**
	 * Uses the same clock and day handling as getCurrentProgram(int), but returns the slot's index
	 * in the day list, or -1 when nothing matches or the data is missing.
	 */
	static public int getCurrentProgramPosition(int cid) {
		
		 Calendar d = Calendar.getInstance();
		 long currentTime = System.currentTimeMillis();
		 long elapsedTime = currentTime - lastTimeCheck;
		 Log.e("The elapsed time is", elapsedTime+"");
		 myLocalTime+=elapsedTime;
		 lastTimeCheck = currentTime;
		 d.setTimeZone(d.getTimeZone());
		 d.setTimeInMillis(myLocalTime);
		 int hour = d.get(Calendar.HOUR_OF_DAY);
		 int min =  d.get(Calendar.MINUTE);
		 int day = d.get(Calendar.DAY_OF_WEEK);
		 
		 // Monday is day 0; hours before 6:00 still belong to the previous day
		 day = day -2;
		 if (day < 0) {
			 day = 6;
		 }
		 if (hour < 6) {
			 day--;
		 }
		 
		 if (day < 0) {
			 day = 6;
		 }
		 
		 if(instance!=null) {
			 instance.selectDay = day;
		 }
		 
		 
		 Log.e("the day is  ", day+"");
		 
		 String timeString = hour + ":" + min;
		 
		 Log.e("the time is  ", timeString + "");
		 
		 ChannelSchedule channelToCheck = null;
		 DaySchedule dayToCheck = null;
		 try {
			 channelToCheck = channelSchedule.get(cid);
			 dayToCheck = channelToCheck.weeklyProgrammes.get(day);
		 }
		 catch (Exception e) {}

		 int returnThis = -1;
		 if (dayToCheck == null) {
			 return returnThis;
		 }
		 
		 try {
			 channelToCheck = channelSchedule.get(cid);
			 dayToCheck = channelToCheck.weeklyProgrammes.get(day);
		 }
		 catch (Exception e) {}

		 if (channelToCheck == null || dayToCheck == null) {
			 return returnThis;
		 }
		 
		 for (int i=0;i<dayToCheck.daysProgrammes.size();i++) {
			 TimeSlot t = dayToCheck.daysProgrammes.get(i);
			 if (!timeGreaterThanOrEqualTo(t.startTime, t.endTime)) {
				 if (timeGreaterThanOrEqualTo(timeString, t.startTime) && timeLesserThanOrEqualTo(timeString, t.endTime)) {
					 return i;
				 }
			 }
			 else {
				 if (timeInBetweenDayChangingDay(t.startTime,t.endTime, timeString)) {
					 return i;
				 }
			 }
		}
		 //still if nothing is found for current time, return -1
		 return returnThis;
	}

	
    
	/**
	 * Position of hour in DAY_HOURS_ORDER, or -1 for values outside 0 to 23. 0 gives 18, because
	 * midnight follows 23:00 in the broadcast day.
	 */
	public static int positionInOrder(int hour) {
		for (int i=0;i<24;i++) {
			if (DAY_HOURS_ORDER[i] == hour) {
				return i;
			}
		}
		return -1;
	}
	

	/**
	 * a and b are "H:M" strings compared in broadcast-day order: "1:00" comes after "23:30"
	 * because hour 1 has position 19 and hour 23 has position 17. This version returns false on
	 * bad input; the other three comparisons throw instead.
	 */
	public static boolean timeGreaterThan(String a, String b) {
		try {
		String[] ahourmins = a.split(":");
		String[] bhourmins = b.split(":");
		int ahours = Integer.parseInt(ahourmins[0]);
		int amins = Integer.parseInt(ahourmins[1]);
		int bhours = Integer.parseInt(bhourmins[0]);
		int bmins = Integer.parseInt(bhourmins[1]);
		if (positionInOrder(ahours) > positionInOrder(bhours)) {
			return true;
		}
		else if (positionInOrder(ahours) == positionInOrder(bhours) && amins > bmins) {
			return true;
		}
		}
		catch (Throwable t) {}
		return false;
	}
	
	
	/**
	 * Compares hour positions first, then minutes; equal times give true.
	 */
	public static boolean timeGreaterThanOrEqualTo(String a, String b) {
		String[] ahourmins = a.split(":");
		String[] bhourmins = b.split(":");
		int ahours = Integer.parseInt(ahourmins[0]);
		int amins = Integer.parseInt(ahourmins[1]);
		int bhours = Integer.parseInt(bhourmins[0]);
		int bmins = Integer.parseInt(bhourmins[1]);
		if (positionInOrder(ahours) > positionInOrder(bhours)) {
			return true;
		}
		else if (positionInOrder(ahours) == positionInOrder(bhours) && amins >= bmins) {
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Strictly earlier in broadcast-day order; equal times give false.
	 */
	public static boolean timeLesserThan(String a, String b) {
		String[] ahourmins = a.split(":");
		String[] bhourmins = b.split(":");
		int ahours = Integer.parseInt(ahourmins[0]);
		int amins = Integer.parseInt(ahourmins[1]);
		int bhours = Integer.parseInt(bhourmins[0]);
		int bmins = Integer.parseInt(bhourmins[1]);
		if (positionInOrder(ahours) < positionInOrder(bhours)) {
			return true;
		}
		else if (positionInOrder(ahours) == positionInOrder(bhours) && amins < bmins) {
			return true;
		}
		return false;
	}
	
	/**
	 * Earlier or equal in broadcast-day order. Throws NumberFormatException or
	 * ArrayIndexOutOfBoundsException on text that is not "H:M".
	 */
	public static boolean timeLesserThanOrEqualTo(String a, String b) {
		String[] ahourmins = a.split(":");
		String[] bhourmins = b.split(":");
		int ahours = Integer.parseInt(ahourmins[0]);
		int amins = Integer.parseInt(ahourmins[1]);
		int bhours = Integer.parseInt(bhourmins[0]);
		int bmins = Integer.parseInt(bhourmins[1]);
		if (positionInOrder(ahours) < positionInOrder(bhours)) {
			return true;
		}
		else if (positionInOrder(ahours) == positionInOrder(bhours) && amins <= bmins) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only applies when toTime is at or before fromTime. The end and check hours are shifted by
	 * 24 when they fall before the start hour. Example: from 23:00 to 2:00, checking 1:30 gives
	 * 25 > 23 and 25 < 26, so it returns true.
	 */
	public static boolean timeInBetweenDayChangingDay(String fromTime, String toTime, String timeToCheck) {
		try {
		// Callers only reach this for slots whose end is not after the start in 6:00-based order,
		// that is, slots running across 6:00. For 5:00 to 7:00, checking 6:30 gives 6 > 5 and 6 <
		// 7, so true. Checking 4:00 shifts it to 28, which is not below 7, so false.
		if (timeLesserThanOrEqualTo(toTime,fromTime)) {
			String[] ahourmins = fromTime.split(":");
			String[] bhourmins = toTime.split(":");
			String[] chourmins = timeToCheck.split(":");
			int ahours = Integer.parseInt(ahourmins[0]);
			int amins = Integer.parseInt(ahourmins[1]);
			int bhours = Integer.parseInt(bhourmins[0]);
			int bmins = Integer.parseInt(bhourmins[1]);
			int chours = Integer.parseInt(chourmins[0]);
			int cmins = Integer.parseInt(chourmins[1]);
			int bHoursContinous = bhours < ahours ? bhours+24 : bhours;
			int cHoursContinous = chours < ahours ? chours+24 : chours;
			// Hours strictly between start and end match outright. On the start hour or the end
			// hour the minutes decide, inclusive at both ends.
			if (cHoursContinous > ahours  && cHoursContinous < bHoursContinous) {
				return true;
			}
			else if (cHoursContinous == ahours  && cmins >= amins) {
				return true;
			}
			else if (cHoursContinous == bHoursContinous  && cmins <= bmins) {
				return true;
			}
		}
		}
		catch (Throwable t) {}
		return false;
		
	}
	
	
	/**
	 * Recursively detaches background callbacks and clears ImageView drawables so the bitmaps can
	 * be collected. It asks for garbage collection at every node it visits.
	 */
	public static void unbindDrawables(View view) {
		if (view!=null) {
		    System.gc();
		    Runtime.getRuntime().gc();

		    try {
		      if (view.getBackground() != null) {
		        view.getBackground().setCallback(null);
		      }
		      if (view instanceof ImageView) {
		          ((ImageView)view).setImageDrawable(null);
		      }
		      if (view instanceof ViewGroup) {
		        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		          unbindDrawables(((ViewGroup) view).getChildAt(i));
		        }
		      }
		    }
		    catch (Throwable t) {
		      Log.e("Exception Occurred", "ok");
		    }
		}  
	  }
	
	

	/**
	 * Scrolls lsv to the left menu's width, where the centre panel starts. It also clears both
	 * menu flags and the open description of the channel one and two schedule lists. leftMenu and
	 * lsv must be set, so this must not run before onCreate has built the layout.
	 */
	public void comeBackToMain() {
		Log.e("I'm coming back to main","ok");
		rightMenuShowing = false;
		leftMenuShowing = false;
		int left =  leftMenu.getMeasuredWidth();
		lsv.smoothScrollTo(left,0);
		lsv.smoothScrollTo(left,0);
		if (scheduleChannelOneFragment !=  null && scheduleChannelOneFragment.programListFiller != null) {
			scheduleChannelOneFragment.programListFiller.descriptionShowingPosition = -1;
		}
		if (scheduleChannelTwoFragment !=  null && scheduleChannelTwoFragment.programListFiller != null) {
			scheduleChannelTwoFragment.programListFiller.descriptionShowingPosition = -1;
		}
	}
	
	/**
	 * Same as comeBackToMain, but jumps without animation.
	 */
	public void comeBackToMainForce() {
		Log.e("I'm coming back to main","ok");
		rightMenuShowing = false;
		leftMenuShowing = false;
		int left =  leftMenu.getMeasuredWidth();
		lsv.scrollTo(left,0);
		if (scheduleChannelOneFragment !=  null && scheduleChannelOneFragment.programListFiller != null) {
			scheduleChannelOneFragment.programListFiller.descriptionShowingPosition = -1;
		}
		if (scheduleChannelTwoFragment !=  null && scheduleChannelTwoFragment.programListFiller != null) {
			scheduleChannelTwoFragment.programListFiller.descriptionShowingPosition = -1;
		}
	}
	
	/**
	 * Read from resource booleans, so the value follows the resource qualifiers of the current
	 * configuration. False when there is no instance.
	 */
	public static boolean isXHdpi() {
		if (instance!=null) {
		return instance.getResources().getBoolean(R.bool.isXHdpi);
		}
		else {
			return false;
		}
	}
	
	 public static boolean isTablet() {
		 boolean isTablet = false;
		 try {
    		isTablet = instance.getResources().getBoolean(R.bool.isTablet);
		 }
		 catch (Throwable t) {}
    	return isTablet;
    }
	
	public static boolean isSmall() {
		 boolean isSmall = false;
		 try {
			isSmall = instance.getResources().getBoolean(R.bool.isSmall);
		 }
		 catch (Throwable t) {}
    	return isSmall;
    }
	

	/**
	 * Closes the menus from static code; any failure, including a null instance, is ignored.
	 */
	public static void comeBackToMainStatic() {
		try {
		instance.comeBackToMain();
		}
		catch (Throwable t) {
			
		}
	}
	/**
	 * Sets every schedule class to day index 1, the second entry of the Monday-first day wheel.
	 */
	public static void resetAllSchedulesToOne() {
		 ScheduleChannelOne.showDay = 1;
		 ScheduleChannelTwo.showDay = 1;
		 ScheduleChannelThree.showDay = 1;
		 ScheduleChannelFour.showDay = 1;
	}
	
	/**
	 * The first program in programsList with that pid, or null.
	 */
	public static Program nameOfProgramWithId(int id) {
		for (int i=0;programsList!=null && i< programsList.size();i++) {
			Program p = programsList.get(i);
			if (p.pid == id) {
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Divides by scaledDensity, which includes the user's font scale: 30 px at 2.0 is 15 sp.
	 */
	public static float pixelsToSp(Context context, Float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px/scaledDensity;
    }
	
	/**
	 * Decides isFreshSchedule. A changed raw time zone offset makes the schedule fresh at once;
	 * the new offset is saved before the comparison so the change counts once, and a missing saved
	 * value defaults to the current one. Otherwise, with a stored schedule id, it sends a POST of
	 * url plus the id, and a first line containing OK means the stored schedule is current. No
	 * stored id means fresh. Any exception, including a null body, retries once; a second failure
	 * leaves it not fresh.
	 */
	public void checkIfNewSchedule(String url,int attemptNo) {
		isFreshSchedule = false;
		try {
		offset = TimeZone.getDefault().getRawOffset();
		String lastId = mPref.getString(getString(R.string.pref_last_schedule_id), "");
		Log.e("AlarmReceiver lastId is", " " + lastId);
		long oldOffset = mPref.getLong(getString(R.string.pref_old_offset), offset);
		SharedPreferences.Editor e1 = mPref.edit();				
		e1.putLong(getString(R.string.pref_old_offset), offset);
		e1.commit();
		if (oldOffset!=offset) {
			isFreshSchedule = true;
		}
		else {
			if (lastId != null && lastId.length() > 0) {
				Log.e("AlarmReceiver" , " lastId is valid " + lastId);
				HttpParams httpParameters = new BasicHttpParams();
		        int connTimeOut = 30000;
				// Older API levels get longer connect and read timeouts: 30 and 40 seconds instead
				// of 10 and 15.
				if  (android.os.Build.VERSION.SDK_INT>10) {
		        	connTimeOut = 10000;
		        }
		        int soTimeOut = 40000;
		        if  (android.os.Build.VERSION.SDK_INT>10) {
		        	soTimeOut = 15000;
		        }

		        HttpConnectionParams.setConnectionTimeout(httpParameters, connTimeOut);
		        HttpConnectionParams.setSoTimeout(httpParameters, soTimeOut);
	    		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	    		HttpPost httpPost = new HttpPost(url+lastId);
	    		
	    		HttpResponse httpResponse = httpClient.execute(httpPost);
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(),"UTF-8"));
	    		String body =reader.readLine();
	    		     
	    		Log.e("The body is", " " + body);
	    		if (body.contains("OK")) {
	    			isFreshSchedule = false;
	    		}
	    		else {
	    			isFreshSchedule = true;
	    		}
	    		
	    	}
	    	else {
    			isFreshSchedule = true;
    		}
	    	}
		}
		catch (Throwable t) {
			if (attemptNo == 1) {
				Log.e("AlarmReceiver","First Try Failed, trying again");
				checkIfNewSchedule(url, 2);
			}
			else {
				Log.e("AlarmReceiver","Second Try Failed, set to is not a freshschedule");
				isFreshSchedule = false;
			}
		}
	}

	/**
	 * Yes stops the preview before dropping `reportSenderFragment`, so `reportSenderFragment` must be non-null whenever
	 * this dialog can be confirmed.
	 */
	public void confirmDiscardReport(final boolean doExit) {
		// Back can't dismiss the dialog. No only closes it. Yes stops the preview, drops the
		// report and hides the overlay, then finishes the activity if doExit is set.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(getString(R.string.discard_report));

		// set dialog message
		alertDialogBuilder
		.setMessage(getString(R.string.discard_report_detail))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				reportSenderFragment.videoPreview.stopPlayback();
				reportSenderFragment = null;
				otherViews.setVisibility(View.GONE);
				if (doExit) {
					PlayersActivity.this.finish();
				}
			}
		})
		.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Finds the current slot of every channel and returns them keyed by cid. It uses the same
	 * broadcast-day rules as getCurrentProgram(int) and stops at the first matching slot per
	 * channel. It returns null for the whole map if there is no schedule or any channel lacks that
	 * day. con is not used.
	 */
	public HashMap<Integer, TimeSlot> getCurrentProgram(Context con) {
		if (channelSchedule == null || channelSchedule.size() < 1) {
			return null;
		}



		Calendar calendar = Calendar.getInstance();
		long currentTime = System.currentTimeMillis();
		long elapsedTime = currentTime - lastTimeCheck; 
		Log.e("The elapsed time is", elapsedTime+"");
		PlayersActivity.myLocalTime += elapsedTime;
		lastTimeCheck = currentTime;

		calendar.setTimeZone(calendar.getTimeZone());
		calendar.setTimeInMillis(myLocalTime);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		int day = calendar.get(Calendar.DAY_OF_WEEK);
		day -= 2;
		if (day < 0) {
			day = 6;
		}

		if (hour < 6 ) {
			day--;
		}
		if (day < 0) { // if the day was 0 reduced to 0-1
			day = 6; 
		}
		Log.e("the day is  ", day+"");


		String timeString = hour+":"+min;

		HashMap<Integer, TimeSlot> toReturn = new HashMap<Integer, TimeSlot>();
		for (ChannelSchedule channelToCheck : channelSchedule) {
			if (channelToCheck.weeklyProgrammes == null || channelToCheck.weeklyProgrammes.size() < 1) {
				return null;
			}

			
			DaySchedule dayToCheck = null;
			try {
				dayToCheck = channelToCheck.weeklyProgrammes.get(day);
			} catch (Exception e) {
				
			}
			
			if (dayToCheck == null) {
				return null;
			}
			
			Log.e("dayToCheck size is  ", ""+dayToCheck.daysProgrammes.size());


			for (int i = 0; dayToCheck != null && i < dayToCheck.daysProgrammes.size(); i++) {
				TimeSlot t = dayToCheck.daysProgrammes.get(i);
				Log.e("FindingCurrentProgram", "timeString is " + timeString + " t.startTime " + t.startTime +" t.endTime "+ t.endTime);

				// deal with the problem if the time slot spans across midnight
				//(in general that endTime < startTime)
				if (PlayersActivity.timeGreaterThanOrEqualTo(t.startTime, t.endTime)) {
					if (PlayersActivity.timeInBetweenDayChangingDay(t.startTime, t.endTime, timeString)) {
						toReturn.put(channelToCheck.cid, t);
						break;
					}
				} else { // if it doesn't then just perform a regular check:
					if (PlayersActivity.timeGreaterThanOrEqualTo(timeString, t.startTime) 
							&& PlayersActivity.timeLesserThanOrEqualTo(timeString, t.endTime)) {
						toReturn.put(channelToCheck.cid, t);
						break;
					}
				}
			}
			
			Log.e("About to setup the next wakeup time", "ok");
		}
		return toReturn;
	}

	/**
	 * Reads the favourite program ids, normally stored as a string set. If the key holds a plain
	 * string, or getStringSet is missing on an API level below 11, the catch reads the value as
	 * comma-separated text instead. Returns null when nothing is stored.
	 */
	public Set<String> getFavPrograms() {
		Set<String> potentialFavsSet;
		try {
			potentialFavsSet = mPref.getStringSet(getString(R.string.pref_favorite_programs), null);
		} catch (Throwable e) {
			String potentialFavs = mPref.getString(getString(R.string.pref_favorite_programs), null);
			if (potentialFavs != null) {
				String [] favs = potentialFavs.split(",");
				potentialFavsSet = new HashSet<String>();
				for (String fav : favs) {
					potentialFavsSet.add(fav);
				}
			} else {
				potentialFavsSet = null;
			}
		}
		return potentialFavsSet;
	}

	/**
	 * Reads the isPlaying flag that setLastPlayedChannel clears.
	 */
	private boolean getIsPlaying() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean("isPlaying", false);
	}

	/**
	 * Advances the server-corrected clock by the device time passed since the last check and
	 * returns it, without any network access. If myLocalTime was set to server time T at
	 * lastTimeCheck L, a call 5000 ms later returns T + 5000.
	 */
	public static long getCurrentLocalTimeOffline() {
		long timeElapsed = System.currentTimeMillis() - lastTimeCheck;
		lastTimeCheck += timeElapsed;
		myLocalTime += timeElapsed;
		return PlayersActivity.myLocalTime;
	}


	/**
	 * A blocking network call, run from ScheduleOrganiser's background thread. It sends the offset
	 * in seconds, so UTC+8 sends 28800, and sets myLocalTime to the returned timestamp in seconds
	 * times 1000. The gap between device and server time is saved. If the request or parsing
	 * fails, including a null json, the saved gap is used instead. With a device 5000 ms ahead,
	 * later estimates are device time minus 5000.
	 */
	public void getLocalTimeFrom(final String url) {
		TimeZone timeZone = TimeZone.getDefault();
		offset = timeZone.getOffset(new Date().getTime());
		Log.e("My offset is", " " + offset);
		JSONObject json = JSONParser.getJSONFromUrl(url + offset/1000);
		// lastTimeCheck is set before the timestamp is read, so both clocks start from the same
		// moment.
		lastTimeCheck = System.currentTimeMillis();
		try {
			long startTime = System.currentTimeMillis();

			PlayersActivity.myLocalTime = json.getLong("timestamp")*1000;
			Log.e("myLocalTime is", " " + myLocalTime);

			long inaccurracy = startTime - myLocalTime;

			SharedPreferences.Editor editor = mPref.edit();
			editor.putLong(getString(R.string.pref_time_inaccuracy), inaccurracy);
			editor.commit();


			Log.e("myLocalTime is", " " + myLocalTime);
		} catch (Throwable e) {
			long inaccurracy = mPref.getLong(this.getString(R.string.pref_time_inaccuracy), 0);
			PlayersActivity.myLocalTime = System.currentTimeMillis() - inaccurracy;
			Log.e("myLocalTime is", " " + myLocalTime);
		}

	}

	/**
	 * Downloads three tab-separated schedule files in turn and parses each with processMessage.
	 * Without a content encoding header the body is read as UTF-16. A failure stops the sequence:
	 * lists fetched before it keep their new value and the rest keep their old one.
	 */
	public void getScheduleAdapter() {
		try {
			URL urlm = new URL("http://live.station.example/station/schedule/schedule_mon-fri.txt");

			URLConnection con = urlm.openConnection();
			InputStream in     = con.getInputStream();
			String encoding    = con.getContentEncoding();
			encoding           = encoding == null ? "UTF-16" : encoding;
			String message       = IOUtils.toString(in, encoding);
			monfri = processMessage(message);




			URL urls = new URL("http://live.station.example/station/schedule/schedule_sat.txt");
			con = urls.openConnection();
			in     = con.getInputStream();
			encoding    = con.getContentEncoding();
			encoding           = encoding == null ? "UTF-16" : encoding;
			message       = IOUtils.toString(in, encoding);
			sat = processMessage(message);


			URL urlh = new URL("http://live.station.example/station/schedule/schedule_sun.txt");
			con = urlh.openConnection();
			in     = con.getInputStream();
			encoding    = con.getContentEncoding();
			encoding           = encoding == null ? "UTF-16" : encoding;
			message       = IOUtils.toString(in, encoding);
			sun = processMessage(message);

		} catch(Exception e){

			String str = "";
			for (StackTraceElement ste : e.getStackTrace()) {
				str += ste.toString()+"\n";
			}

			Log.e(e.getClass().toString(), str);

		}
	}

	/**
	 * Starts a fetch. The flag also serves as skipScheduleNewCheck, so when a fresh schedule is
	 * already known the server check is skipped and the schedule is downloaded straight away.
	 */
	public void getTheSchedule(int channelNo, boolean isFreshSchedule) {
		this.isFreshSchedule = isFreshSchedule;
		new ScheduleOrganiser(channelNo, isFreshSchedule).execute();
	}
	
	public void getTheSchedule(int channelNo, boolean forceRefresh, boolean isFreshSche) {
		new ScheduleOrganiser(channelNo, false, true);
	}

	/**
	 * Hours from one clock hour to another, wrapping past midnight: 22 to 1 gives 24 - 22 + 1 = 3,
	 * and equal hours give 0.
	 */
	int hourDifference(int from, int to) {
		Log.e("from hour" + from, "to hour" + to);
		if (from > to) {
			Log.e(" returning ", "24 - from + to = " + (24 - from + to));
			return 24 - from + to;
		} else {
			Log.e(" returning ", "to - from = " + (to - from));
			return to - from;
		}
	}




	/**
	 * Region code stored in preferences, 3 when unset. It is combined with the channel number to
	 * decide whether a channel is paid.
	 */
	int getRegion() {
		return mPref.getInt("region", 3);
	}

	/**
	 * i is the 0-based channel. A paid channel needs channelOneFragment, which shows the members
	 * login when automatic login is off. With login, the link is fetched only if channel viewing
	 * is allowed; otherwise a message is shown. Free channels are fetched at once. VideoLinkFinder
	 * takes the 1-based number, hence i + 1.
	 */
	public void initAndStartVlf(int i) {
		int region = getRegion();

		if (D100Service.isPaidChannel(i, region)) {
			if (channelOneFragment != null) {
				ReadCredentials.getUserNamePassword(this);
				if (!ReadCredentials.doLoginAutomatically && channelOneFragment != null) {

					D100MembersLogin.falseEverything();
					D100MembersLogin.isForWatchingTV = true;
					D100MembersLogin.channelNumber = i;


					channelOneFragment.showMemberLoginWithConfirmation();

				} else if (ReadCredentials.isChannelTwoPlayAllowed) {
					vlf = new VideoLinkFinder(i+1, region);
					vlf.execute();
				} else {
					messageOK(this.getString(R.string.channel_two_play_not_permitted));
				}
			}
		} else {
			vlf = new VideoLinkFinder(i+1, region);
			vlf.execute();
		}
	}

	/**
	 * The same flow for an archive video. Without automatic login, the login screen opens with the
	 * post remembered. With archive listening permission the lookup starts; otherwise a message is
	 * shown. A null link does nothing, and instance and its channelOneFragment must exist for the
	 * login path.
	 */
	public void initAndStartVlf(SearchResultPost link) {

		Log.e("D100ArchivesVideoChecker", "in init and startvlf link is" + link);
		if (link != null) {
			getUserNamePassword();
			if (!doLoginAutomatically) {
				D100MembersLogin.falseEverything();
				D100MembersLogin.isForWatchingArchive = true;
				D100MembersLogin.theSearchResult = link;
				instance.channelOneFragment.showMemberLoginWithConfirmation();
				
			} else if (isArchiveListenAllowed) {

				Log.e("D100ArchivesVideoChecker", "going for init vlf");
				vlf = new VideoLinkFinder(link);
				vlf.execute();

			} else {
				if (instance != null) {
				instance.messageOK(this.getString(R.string.archive_watch_not_permitted));
				}
			}
		}
	}


	public Program initProgram() {
		Program p = new Program();
		p.name = new String("");
		return p;
	}

	/**
	 * True when p equals the program of the slot now airing on the channel at list index
	 * channelNo. It also advances the clock.
	 */
	public boolean isCurrentProgram(Program p, int channelNo) {
		if (p == null) {
			return false;
		}
		TimeSlot timeSlot = getCurrentProgram(channelNo);
		if (timeSlot == null) {
			return false;
		}
		Program pr = nameOfProgramWithId(timeSlot.pid); 
		return (pr != null && p.equals(pr));
	}

	/**
	 * Adding v's left and top to both the point and the rectangle cancels out. The test is
	 * therefore 0 <= x < width and 0 <= y < height of v, using the event's coordinates relative to
	 * the view that received it. Rect.contains excludes the right and bottom edges.
	 */
	public boolean isWithinViewBounds(MotionEvent event, View v) {
		if (event == null || v == null) {
			return false;
		}

		float x = event.getX();
		float y = event.getY();

		int locationOnScreenX = v.getLeft();
		int locationOnScreenY = v.getTop();

		Rect rect =
				new Rect(locationOnScreenX,
						locationOnScreenY,
						v.getRight(),
						v.getBottom());

		return rect.contains((int)x + locationOnScreenX,(int)y + locationOnScreenY);
	}



	/**
	 * Applies the stored language. If a language is stored and the current locale's text doesn't
	 * contain it, ignoring case, the default locale and app resources are switched and the
	 * activity restarts: stored en with zh_HK restarts, stored zh with zh_TW does not. If none is
	 * stored, zh or en is saved based on the current locale. It runs in every onResume.
	 */
	public void languageDecision() {
		SharedPreferences.Editor editor = mPref.edit();
		String lang = mPref.getString(getString(R.string.pref_language), "");

		Locale locales = getResources().getConfiguration().locale;
		String currentLang = locales.toString();
		Log.e("The current locales is" + locales.toString(), "lang is" + lang);
		if ((lang.length() > 0 && !locales.toString().toLowerCase().contains(lang.toLowerCase())) ) {

			Locale locale = new Locale(lang); 
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(config, null); 

			restartActivity();
		} else {
			if (lang.length() == 0) {
				if (currentLang.toLowerCase().contains("zh"))  {
					editor.putString(this.getString(R.string.pref_language), "zh");
				} else {
					editor.putString(this.getString(R.string.pref_language), "en");
				}
			}
			editor.commit();
		}
	}

	/**
	 * A non-cancellable dialog: Cancel only moves the task to the background, while OK finishes
	 * the activity.
	 */
	public void messageAboutExit() {
		AlertDialog ad = new AlertDialog.Builder(this).create();  
		ad.setCancelable(false); 
		ad.setMessage(getString(R.string.bandwidth_low_gsm_call));  

		ad.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();                      
				PlayersActivity.this.moveTaskToBack(true);
			}  
		});  

		ad.setButton2(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();   

				PlayersActivity.this.finish();
			}  
		});  


		ad.show();
	}

	/**
	 * Minute difference without wrapping, so it can be negative; timeToSleep adds it to the hours.
	 * 10:50 to 11:10 gives 1 hour and -40 minutes, 20 minutes in all.
	 */
	int minDifference(int from, int to) {
		Log.e("from minute" + from, "to minute" + to);
		Log.e(" returning ", "to - from = " + (to - from));
		return to - from;
	}

	/**
	 * The program for a slot, or null for a null slot or an unknown pid.
	 */
	static Program nameOfProgramWithId(TimeSlot t) {
		return t == null ? null : nameOfProgramWithId(t.pid);
	}

	/**
	 * Lets the report form react first, then runs the usual handling.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("I'm in onConfigurationChanged", "ok");
		if (reportSenderFragment != null) {
			reportSenderFragment.onConfigurationChanged(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Rebuilds downloads from the stored records: running ones are added, and failed ones have
	 * their file deleted. isDownloading stores the fresh status in la.status, so the second check
	 * reads it.
	 */
	void checkForRunningDownloadsNoResumeSupport() {
		if (isNotEmptyOrNull(localArchives) && dm != null) {
			for (int i = 0; i < localArchives.size(); i++) {
				LocalArchive la = localArchives.get(i);
				if (isDownloading(la)) {
					downloads.add(la);
				} if (la.status == DownloadManager.STATUS_FAILED) {
					deleteFileInDownloadFolder(la.filename);
				}
			}
		}
	}
	
	void checkForRunningDownloadsNoResumeSupportOlderThanGingerbread() {
	}

	/**
	 * Rebuilds downloads for resumable downloads. Running ones are added. A finished one has its
	 * part file merged and its DownloadManager record removed. Any other known status, such as
	 * pending, paused or failed, is added too, while 0 means DownloadManager has no record. The
	 * list is then reversed so the newest stored record comes first, and duplicates are removed,
	 * keeping the first.
	 */
	void checkForRunningDownloadsWithResumeSupport() {
		Log.e("DownloadStatus", "in checkForRunningDownloads");
		if (isNotEmptyOrNull(localArchives) && dm != null) {
			for (int i = 0; i < localArchives.size(); i++) {
				LocalArchive la = localArchives.get(i);
				if (la == null) {
					continue;
				}
				if (hasDownloadingStatus(la)) {
					downloads.add(la);
				} else {

					int status = statusForDownloadID(la.dm_id);

					if (status == DownloadManager.STATUS_SUCCESSFUL) {

						final String filename = getFileName(la);

						// merge a leftover part file into the finished download
						boolean hasPartFile = partFileExists(filename);
						if (hasPartFile) {
							concatenateWithPartFileAndMakeNormalIfCan(la);
						}
						partFileExists(filename);

						dm.remove(la.dm_id);

					}

					else if (status != 0) {
						downloads.add(la);
					}
				}
			}
			if (isNotEmptyOrNull(downloads)) {
				Collections.reverse(downloads);
			}
			removeDuplicateFromDownloadsArray();
		}
	}

	/**
	 * Keeps the first entry for each id and removes later ones, also removing their
	 * DownloadManager records: ids [a, b, a] become [a, b]. Entries without an id are never
	 * removed.
	 */
	public void removeDuplicateFromDownloadsArray() {
		if (isNotEmptyOrNull(downloads)) {
			for (int i = 0; i >= 0 && i < downloads.size(); i++) {
				LocalArchive la = downloads.get(i);
				int k = i + 1;
				while (k >= 0 && k < downloads.size()) {
					LocalArchive laNext = downloads.get(k);
					if ( laNext != null && la != null &&
							isNotEmptyOrNull(la.id) && isNotEmptyOrNull(laNext.id) && la.id.equals(laNext.id)) {
						downloads.remove(k);
						dm.remove(laNext.dm_id);
						// the next element has moved into index k
						continue;
					}
					k++;
				}
			}
		}
	}

	/**
	 * True only for STATUS_RUNNING. It writes the fresh status into la.status, 0 when the record
	 * is gone. It returns false before API 9, without dm, for a null la or for a negative dm_id.
	 */
	@SuppressLint("InlinedApi")
	boolean isDownloading(final LocalArchive la) {

		Log.logToFile("Adding a download", "Build.VERSION.SDK_INT is " + Build.VERSION.SDK_INT +
				" dm is " + dm +
				" la is " + la +
				"la.dm_id is " + ((la == null) ? "null" : la.dm_id)+
				" the whole condition is " + (Build.VERSION.SDK_INT < 9 || dm == null || la == null || la.dm_id < 1));

		if (Build.VERSION.SDK_INT < 9 || dm == null || la == null || la.dm_id < 0) {
			return false;
		}

		la.status = statusForDownloadID(la.dm_id);
		Log.e("D100ArchivesFavs", "la.status is "+la.status);
		boolean result = la.status == DownloadManager.STATUS_RUNNING;
		Log.logToFile("Adding a download", "result is "+result);
		return result;
	}

	/**
	 * The same check and side effect as isDownloading, without the file log.
	 */
	@SuppressLint("InlinedApi")
	boolean hasDownloadingStatus(final LocalArchive la) {

		if (Build.VERSION.SDK_INT < 9 || dm == null || la == null || la.dm_id < 0) {
			return false;
		}

		la.status = statusForDownloadID(la.dm_id);
		Log.e("D100ArchivesFavs", "la.status is "+la.status);
		return la.status == DownloadManager.STATUS_RUNNING;
	}

	/**
	 * Returns 200 for a running download, so callers can read it as OK. Otherwise it returns
	 * DownloadManager's COLUMN_REASON, which holds the HTTP or error code of a failed download or
	 * the reason for a paused one. It returns 0 before API 9, without dm, for ids below 1, or when
	 * the query fails, as when the record is gone.
	 */
	@SuppressLint("InlinedApi")
	int getHTTPStatus(final LocalArchive la) {
		if (Build.VERSION.SDK_INT < 9 || dm == null || la == null || la.dm_id < 1) {
			return 0;
		}


		la.status = statusForDownloadID(la.dm_id);
		Log.e("DownloadStatus", "la.status is "+la.status);
		boolean isDownloading = la.status == DownloadManager.STATUS_RUNNING;
		Log.e("DownloadStatus", "isDownloading is "+isDownloading);

		if (isDownloading) {
			return 200; // 200 means okay
		}

		try {
			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(la.dm_id);
			Cursor cursor = dm.query(q);  
			cursor.moveToFirst();
			int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
			int reason = cursor.getInt(columnReason);

			Log.e("DownloadStatus", "the reason is "+reason);
			cursor.close();
			return reason;


		} catch (Throwable e) {
			Log.e("DownloadStatus", "caught throwable ", e);

		}
		return 0;
	}

	/**
	 * True for API 8 and lower.
	 */
	public static boolean isGingerbreadOrOlder() {
		return Build.VERSION.SDK_INT <= 8;
	}


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance is set first because helpers called during creation read it, such as
        // ReadCredentials.getUserNamePassword(instance).
        instance = this;

        if (isGingerbreadOrOlder())
            requestWindowFeature(Window.FEATURE_NO_TITLE);

        CountryCodesListParser cclp;
        // Country codes are parsed once into the shared list; later creates skip this while the
        // list has content.
        if (isEmptyOrNull(RegistrationFragment.countryCodes)) {
            cclp = new CountryCodesListParser(this, RegistrationFragment.countryCodes, null);

            if (cclp != null)
                if (Build.VERSION.SDK_INT >= 11) {
                    cclp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    cclp.execute();
        }


        // The static list is replaced on each create and refilled from the stored records below,
        // so downloads tracked by an earlier activity are rebuilt rather than carried over.
        downloads = new ArrayList<LocalArchive>();

        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        Log.e("PlayersActivityRegCheck", "SetupActivity.thereIsValidRegistrationData() is " + SetupActivity.thereIsValidRegistrationData());
        if (!SetupActivity.thereIsValidRegistrationData()) {
            Log.e("PlayersActivityRegCheck", "starting login checker");
            SetupActivity.LoginChecker slc = new SetupActivity.LoginChecker(PlayersActivity.this);

            if (Build.VERSION.SDK_INT >= 11) {
                slc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
                slc.execute();
        }

        UnnecessaryResourcesRemover urr = new UnnecessaryResourcesRemover();

        if (Build.VERSION.SDK_INT >= 11) {
            urr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            urr.execute();

        // dm must be set before checkForRunningDownloadsNoResumeSupport runs, because that method
        // does nothing without it.
        if (Build.VERSION.SDK_INT > 8)
            dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        localArchives = getLocalArchivePosts();
        if (Build.VERSION.SDK_INT > 8)
            checkForRunningDownloadsNoResumeSupport();
        else
            checkForRunningDownloadsNoResumeSupportOlderThanGingerbread();


        am = (AudioManager) getSystemService(AUDIO_SERVICE);

        // While this activity is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Log.e("VolumeControl", "creating thread");


        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);


        // The polling thread needs dm. Before API 9, a self-repeating AsyncTask refreshes the
        // screens instead.
        if (Build.VERSION.SDK_INT > 8)
            downloadStatusQueryNoResume.start();
        else {
            Log.e("PartFileDownloadsStatusOlderThanGingerBread", "executing asynctask");
            new DownloadStatusQueryNoResumeOlderThanGingerBread().execute();
        }

        Log.e("Downloads", "Running Downloads are:" + downloads);
        Log.e("Downloads", " localArcchives is  " + localArchives);
        // Registered from API 10 only; onDestroy unregisters under the same condition.
        if (Build.VERSION.SDK_INT > 9) {
            registerReceiver(downloadsBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            Log.e("DownloadsNotificationOnClick", " registering for on ckick  ");
            registerReceiver(downloadNotificationOnClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        }

        if (defaultIcon == null)
            try {
                defaultIcon = getResources().getDrawable(R.drawable.programme_icon);
            } catch (Throwable e) {
            }
        if (defaultCover == null)
            try {
                defaultCover = BitmapFactory.decodeResource(getResources(), R.drawable.programme_cover);
            } catch (Throwable e) {
            }
        isStartingUpFirstTime = true;
        try {
            spinningGraphic = getResources().getDrawable(R.drawable.transparent_black_spining_progress_indicator);
        } catch (Throwable e) {
        }

        try {
            archiveSpinningGraphic = getResources().getDrawable(R.drawable.transparent_archive_spining_progress_indicator);
        } catch (Throwable e) {
        }


        // The typefaces are static, so they are loaded once per process and shared by
        // applyFontsToAll.
        if (tfEng == null)
            try {
                tfEng = Typeface.createFromAsset(PlayersActivity.this.getAssets(), "ITCAvantGardeStd-Bk.otf");
            } catch (Throwable e) {
            }
        if (tfChi == null)
            try {
                tfChi = Typeface.createFromAsset(PlayersActivity.this.getAssets(), "DFLiYuanHK-W7.otf");
            } catch (Throwable e) {
            }
        if (tfEngBold == null)
            try {
                tfEngBold = Typeface.createFromAsset(PlayersActivity.this.getAssets(), "avgr65w.ttf");
            } catch (Throwable e) {
            }

        edgeRightOnSwipeListener.isForLeft = false;

        Log.e("Players Activity in oncreate", "ok");
        callback = this;

        currentUser = mPref.getString(getString(R.string.pref_current_user), "");

        LayoutInflater inflater = LayoutInflater.from(this);
        // Devices that are not TVs are held in portrait, upright or upside down by the sensor. TVs
        // keep their default orientation.
        if (NonTvDevices.isCurrentDeviceNonTv()) {
            Log.e("PlayersActivitySetOrientation", "Setting orientation");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else
            Log.e("PlayersActivitySetOrientation", "Didn't Setting orientation");


        // setContentView must come before findViewById for the swipers, the scroll view and the
        // wheels.
        setContentView(R.layout.player_main_view);

        vvu = new VolumeValueUpdater(am);
        vvu.start();

        mChannelScheduleSectionsPagerAdapter = new ChannelScheduleSectionsPagerAdapter(getSupportFragmentManager());
        mChannelTitleSectionsAdapter = new ChannelTitleSectionsPagerAdapter(getSupportFragmentManager());


        rightMenu = inflater.inflate(R.layout.layout_for_schedule_changer, null);
        app = inflater.inflate(R.layout.layout_for_channel_changer, null);
        // While no overlay page is showing, any touch on the centre panel closes the side menus
        // and is then handled by the panel itself.
        app.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean result = false;

                if (otherViews.getVisibility() != View.VISIBLE) {
                    Log.e("Called comeback to main from app ontouch block", "ok");
                    comeBackToMain();

                    try {
                        result = app.onTouchEvent(event);
                    } catch (Throwable e) {
                    }
                }

                return result;
            }
        });
        leftMenu = inflater.inflate(R.layout.layout_for_settings_menu, null);

        // Panel order in lsv is settings menu, centre panel, schedule. Index 1 is the panel shown
        // at start.
        View children[] = new View[3];
        children[0] = leftMenu;
        children[1] = app;
        children[2] = rightMenu;

        // The cast requires the layout to use a JazzyViewPager here. Paging is disabled, so swipes
        // don't change the channel and pages change only through setCurrentItem.
        mChannelChangerViewPager = (JazzyViewPager) app.findViewById(R.id.pager);
        mChannelSectionsPagerAdapter = new ChannelSectionsPagerAdapter(getSupportFragmentManager());
        mChannelChangerViewPager.setAdapter(mChannelSectionsPagerAdapter);
        Log.e("PlayersActivityOnCreate", "Checking viewpager is jazzyviewpager");
        if (mChannelChangerViewPager instanceof JazzyViewPager) {
            Log.e("PlayersActivityOnCreate", "Viewpager is jazzyviewpager");
            ((JazzyViewPager) mChannelChangerViewPager).setPagingEnabled(false);
        }

        otherViews = (ViewPager) app.findViewById(R.id.otherViews);
        mOtherViewsSectionAdapter = new OtherViewsSectionAdapter(getSupportFragmentManager());
        otherViews.setAdapter(mOtherViewsSectionAdapter);
        // With a menu open, a touch only closes it. Otherwise, touches inside the favourites
        // carousel or the report attachments go to those views, and any other touch goes to the
        // pager.
        otherViews.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean result = false;
                if (leftMenuShowing || rightMenuShowing) {
                    Log.e("in other views on touch", "ok");

                    comeBackToMain();
                    result = true;
                } else {
                    try {
                        if (favoritesFragment != null && favoritesFragment.carousel != null && isWithinViewBounds(event, favoritesFragment.carousel)) {
                            comeBackToMain();
                            result = favoritesFragment.carousel.onTouchEvent(event);
                        } else if (reportSenderFragment != null && reportSenderFragment.attachments != null && isWithinViewBounds(event, reportSenderFragment.attachments)) {
                            comeBackToMain();
                            result = reportSenderFragment.attachments.onTouchEvent(event);
                        }
                    } catch (Throwable e) {
                    }
                    if (!result)
                        try {
                            result = v.onTouchEvent(event);
                        } catch (Throwable e) {
                        }

                }
                return result;
            }
        });
        mChannelChangerViewPager.setOnPageChangeListener(channelChanger);
        findViewById(R.id.side_swiper).setOnTouchListener(edgeOnSwipeListener);
        findViewById(R.id.right_side_swiper).setOnTouchListener(edgeRightOnSwipeListener);
        mScheduleChangerViewPager = (ViewPager) rightMenu.findViewById(R.id.schedulepager);
        if (mScheduleChangerViewPager instanceof JazzyViewPager) {
            ((JazzyViewPager) mScheduleChangerViewPager).setPagingEnabled(false);
            ((JazzyViewPager) mScheduleChangerViewPager).setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
        }
        mScheduleChangerViewPager.setAdapter(mChannelScheduleSectionsPagerAdapter);

        mChannelTitleViewPager = (ViewPager) rightMenu.findViewById(R.id.channelpager);

        lsv = (MyHorizontalScrollView) findViewById(R.id.mainScrollBar);
        int scrollToViewIdx = 1;
        // 50 is the width passed to SizeCallbackForMenu, which only logs it; the callback itself
        // sizes the side panels.
        lsv.initViews(children, scrollToViewIdx, new SizeCallbackForMenu(50));


        /**
         * Initializing the objects for the ribon menu
         */
        ampm = (Gallery) findViewById(R.id.mins);
        channelName = (Gallery) findViewById(R.id.channelNo);


        ampm.setUnselectedAlpha(0.5f);
        // Monday-first day names. The selected position becomes each schedule's showDay and
        // matches the schedule's day index.
        ampmAdapter = new ArrayAdapter<String>(this, R.layout.wheel_text_centered, R.id.text, new String[]{getString(R.string.monday),
                getString(R.string.tuesday), getString(R.string.wednesday), getString(R.string.thursday), getString(R.string.friday), getString(R.string.saturday), getString(R.string.sunday)}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                applyFontsToAll(v);
                return v;
            }
        };

        channelName.setUnselectedAlpha(0.5f);
        channelNameAdapter = new ArrayAdapter<String>(this, R.layout.wheel_text_centered, R.id.text, new String[]{getString(R.string.channel_one),
                getString(R.string.channel_two), getString(R.string.channel_three), getString(R.string.channel_four)}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Positions are folded into 0 to 3, the range of the four channel names.
                View v = super.getView(position % 4, convertView, parent);
                applyFontsToAll(v);
                return v;
            }
        };
        channelName.setAdapter(channelNameAdapter);
        ampm.setAdapter(ampmAdapter);


        ampm.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch by the user stops the schedule from scrolling back to the current
                // program.
                shouldScrollUptoCurrentItem = false;
                return v.onTouchEvent(event);
            }
        });


        ampm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, final View selectedView, final int position, long id) {
                /**
                 * job of this method is to change the programs list based on the selected day
                 */
                Log.e("PlayersActivityAmpmOnItemSelected", " The item selected is " + position);
                // The thread only sets static fields and posts r. h belongs to the main looper, so
                // the reload still runs on the UI thread, 500 ms after the last selection.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        Log.e("PlayersActivityAmpmOnItemSelected", " running thread for the item selected ," + position);
                        ScheduleChannelOne.showDay = position;
                        ScheduleChannelTwo.showDay = position;
                        ScheduleChannelThree.showDay = position;
                        ScheduleChannelFour.showDay = position;
                        h.removeCallbacksAndMessages(null);
                        h.postDelayed(r, 500);
                    }
                };
                t.start();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });


        channelName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                /**
                 * job of this method is to change the program channel to show the selected channel
                 * 0=one 1=two so on
                 */

                Log.e("PlayersActivityChanOnItem", "I'm setting the mScheduleChangerViewPager to" + position);

                // Channel wheel position 0 to 3 selects the same schedule page.
                mScheduleChangerViewPager.setCurrentItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });


        // With no usable content, the running flag is cleared so the next ScheduleOrganiser is not
        // blocked.
        if (channelSchedule == null || programsList == null || channelSchedule.size() < 1 || programsList.size() < 1)
            scheduleOrganiserIsRunning = false;

        currentChannelBeingDisplayed = mPref.getInt(getString(R.string.pref_channel_being_displayed), 0);

        getUserNamePassword();


        // With automatic login and an email, the avatar is the file named by getImageFileName in
        // the resources folder, or the default member icon. Without automatic login it is the off
        // icon. With automatic login but no email it keeps its current value.
        if (doLoginAutomatically && isNotEmptyOrNull(email)) {
            String fileName = getImageFileName();
            if (doesExistsFileInResources(fileName))
                avatarDrawable = ImageGetterSetter.getDrawableFromPath(fileName);
            else
                avatarDrawable = getResources().getDrawable(R.drawable.menu_member);
        } else if (!doLoginAutomatically)
            avatarDrawable = getResources().getDrawable(R.drawable.menu_member_off);


        // The pager adapter reuses this object, because it only creates a ChannelOne when the
        // field is null. reloadRibbonMenu runs on it before it is attached.
        channelOneFragment = new ChannelOne();

        channelOneFragment.reloadRibbonMenu();

    }

    /**
     * Avatar file name for the current email: its MD5 hash with a .png extension, or null without an email.
     */
    public String getImageFileName() {
        if (isNotEmptyOrNull(email))
            return getMD5for(email) + ".png";
        return null;
    }

    /**
     * Tears down what onCreate set up. If the user chose to exit, the service stops, the remote
     * control client is unregistered, and LinphoneActivity.exit and signOut are called. Returning
     * from settings restarts the activity with the same intent. Otherwise, an exit with no
     * favourite programs ends the whole process, and instance is cleared only if it still points
     * here.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // Matches the registration in onCreate, which happens only from API 10.
        if (Build.VERSION.SDK_INT > 9) {
            unregisterReceiver(downloadsBroadcastReceiver);
            unregisterReceiver(downloadNotificationOnClick);
        }
        defaultCover = null;
        if (defaultIcon != null)
            defaultIcon.setCallback(null);
        defaultIcon = null;
        if (channelOneFragment != null) {
            channelOneFragment.setPlayButton(null);
            channelOneFragment.setPauseButton(null);
            channelOneFragment.scaledBitmap = null;
            channelOneFragment.playPauseButton = null;

        }

        if (channelTwoFragment != null)
            channelTwoFragment.playPauseButton = null;
        if (channelThreeFragment != null)
            channelThreeFragment.playPauseButton = null;
        if (channelFourFragment != null)
            channelFourFragment.playPauseButton = null;

        scheduleOrganiserIsRunning = false;
        boolean hadclickedorg = hadClickedOnExit;

        if (hadClickedOnExit) {
            if (D100Service.instance != null)
                D100Service.instance.stopSelf();
            ChannelOne.isStartingUpFirstTime = true;
            ChannelOne.lastNotification = "";
            try {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (D100Service.myRemoteControlClient != null && am != null)
                    am.unregisterRemoteControlClient(D100Service.myRemoteControlClient);
            } catch (Throwable e) {
            }
            LinphoneActivity.exit();
            LinphoneActivity.signOut();
            if (KeepRegisterationTimer.instance() != null)
                KeepRegisterationTimer.instance().end();
        }
        hadClickedOnExit = false;

        // Fragment references are dropped only when the activity is finishing.
        if (isFinishing()) {

            channelOneFragment = null;
            channelTwoFragment = null;
            archiveFragment = null;
            channelThreeFragment = null;
            scheduleChannelOneFragment = null;
            scheduleChannelTwoFragment = null;
            scheduleChannelThreeFragment = null;
            scheduleChannelFourFragment = null;
            reportSenderFragment = null;
            contactUsFragment = null;
            playerPreferencesFragment = null;
            favoritesFragment = null;
            webViewsPageFragment = null;
            aboutUsFragment = null;
            privacyPolicyFragment = null;

        }
        System.gc();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }


        // PlayerPreferences.wasShowingSettings marks a restart from the preferences page. instance
        // is cleared before startActivity so the new activity sets its own.
        if (PlayerPreferences.wasShowingSettings) {
            instance = null;
            final Intent intent = getIntent();
            startActivity(intent);
        } else {
            System.gc();
            Set<String> favProgs = getFavPrograms();
            // The process is killed only when the user asked to exit and no favourite programs are
            // saved; with favourites it keeps running.
            if (hadclickedorg && (favProgs == null || favProgs.size() < 1))
                if (instance == this)
                    exit();

            if (instance == this)
                instance = null;
        }


    }

    public void removeAllDownloads() {
        for (int i = 0; downloads != null && i < downloads.size(); i++) {
            LocalArchive la = downloads.get(i);
            if (la != null)
                removeDownload(la);
        }
    }
	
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
	 * True when no overlay page fragment exists; onResume then hides the overlay.
	 */
	public boolean allOtherViewsAreNull() {
		return reportSenderFragment == null && contactUsFragment == null &&
		playerPreferencesFragment == null && favoritesFragment == null &&
		webViewsPageFragment == null && aboutUsFragment == null &&
		privacyPolicyFragment == null && membersLoginFragment == null &&
		d100ArchiveFragment == null && downloadsFragment == null;
	}
	
	
	
	/**
	 * Deletes a file in the downloads folder under external storage. A missing file or any error
	 * is ignored.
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
	 * Renames name to name.part in the downloads folder. File.renameTo reports failure only by
	 * returning false, and that result is ignored.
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
	 * Moves name.part back to name if the part exists. concatenateWithPartFileAndMakeNormalIfCan
	 * deletes name first, since renaming onto an existing file can fail.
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

	/**
	 * Lists the folder and compares file names exactly, case included. True means a resumable part
	 * of that download exists.
	 */
	public boolean partFileExists(String internationalFilename) {
		try {
			File directory = getDownloadsFolderAsFile();
			if(directory != null) {
				File []files = directory.listFiles();
				for(int i=0;isNotEmptyOrNull(files) && i<files.length;i++) {
					File f = files[i];
					String s = f.getName();
					// Only the ".part" copy counts, not the plain file.
					if(isNotEmptyOrNull(s) && s.equals(internationalFilename + ".part")) {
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
	 * Size of name.part in bytes, or 0 when it is missing. It is used as the start of the Range
	 * header when a download resumes.
	 */
	public long getPartFileLength(String internationalFilename) {
		try {
			File directory = getDownloadsFolderAsFile();
			if(directory != null) {
				File []files = directory.listFiles();
				for(int i=0;isNotEmptyOrNull(files) && i<files.length;i++) {
					File f = files[i];
					String s = f.getName();
					if(isNotEmptyOrNull(s) && s.equals(internationalFilename + ".part")) {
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
	 * The name.part file, or null.
	 */
	public File getPartFile(String a_name) {
		try {
			File directory = getDownloadsFolderAsFile();
			if(directory != null) {
				File []files = directory.listFiles();
				for(int i=0;isNotEmptyOrNull(files) && i<files.length;i++) {
					File f = files[i];
					String s = f.getName();
					if(isNotEmptyOrNull(s) && s.equals(a_name + ".part")) {
						return f;
					}
				}
			}
		} catch(Throwable t) {
			Log.e("DownloadFailedDeleteFailed", "error occured");
		}
		return null;
	}
	/**
	 * Appends the whole freshly downloaded file to the end of its .part file. Once the part is at
	 * least la.total_bytes long, it replaces the normal file: with total_bytes 10000000, a part of
	 * 10000000 bytes is promoted and one of 9999999 stays a part. Each call appends the file
	 * again, so it must run once per finished piece. A total of 0 or less never promotes.
	 */
	public void concatenateWithPartFileAndMakeNormalIfCan(LocalArchive la) {
		try {
			File directory = getDownloadsFolderAsFile();
			String a_name = getFileName(la);
			if(directory != null) {
				File normalFileDownloaded = new File(directory, a_name);
				File partFile = getPartFile(a_name);
				if(partFile!=null) {
					FileOutputStream out = new FileOutputStream(partFile, true);
					InputStream in = new java.io.FileInputStream(normalFileDownloaded);
					IOUtils.copy(in, out);
					in.close();
					out.close();
					File partFileNew = getPartFile(a_name);
					// once the part file holds the whole download it becomes the normal file
					if(partFileNew != null && la.total_bytes > 0
							&& partFileNew.length() >= la.total_bytes) {
						deleteFileInDownloadFolder(a_name);
						renameAsNormalFile(a_name);
					}
				}
			}
		} catch(Throwable t) {
			Log.e("DownloadFailedDeleteFailed", "error occured");
		}
	}
	
	/**
	 * Cancels the download, through DownloadManager from API 9 or by stopping the DownloadFile
	 * thread before that, and deletes its file. It then removes every entry with the same id from
	 * downloads and localArchives, cancelling each matching stored dm_id as well. la must not be
	 * null, because its filename is read after the guarded block.
	 */
	public void removeDownload(LocalArchive la) {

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
	
	/**
	 * Stops a download but keeps its bytes. Without a part file, the current file becomes the part
	 * and la is marked incomplete; with one, the new bytes are appended to it. Every tracked entry
	 * with the same id is then marked incomplete.
	 */
	public void pauseDownload(LocalArchive la) {
		boolean hasPartFile = false;
		String filename = getFileName(la);
		hasPartFile = partFileExists(filename);
		if(!hasPartFile) {
			renameAsPartFile(la.filename);

			la.isComplete = false;
		} else {
			concatenateWithPartFileAndMakeNormalIfCan(la);
		}
		// Removing a download deletes its file, so this comes after the file is kept as a part.
		if(dm != null && la != null) {
			dm.remove(la.dm_id);
		}

		int i=0;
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
	 * Stops AlarmWaiterService, then kills this process. Nothing after this runs, so callers must
	 * save what they need first.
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

		// startTracking is needed for onKeyLongPress to fire for the menu key. Any other key but
		// Back first closes open side menus; Back closes them in its turn below.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			event.startTracking();
			return true;
		} else if(keyCode != KeyEvent.KEYCODE_BACK) {
			comeBackToMain();
		}

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Back clears the members login flags, then closes the first open layer in this order:
			// a full-screen web video, web history, a channel preview, a side menu, the overlay
			// page. Only when none of these is open does the app go to the background.
			D100MembersLogin.falseEverything();
			
			if(webViewsPageFragment != null) {
				if(webViewsPageFragment.webChromeClient.isVideoFullscreen()) {
					webViewsPageFragment.webChromeClient.onHideCustomView();
					return true;
				} else {
					if (webViewsPageFragment.wv.canGoBack()) {
						webViewsPageFragment.wv.goBack();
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

			// This reference is dropped on every Back that gets this far, before the menus and
			// overlay are checked.
			if(channelTwoFragment != null) {
				channelTwoFragment.playPauseButton = null;
			}

			// if a menu is showing, just close it
			if(rightMenuShowing || leftMenuShowing) {
				comeBackToMain();

				return true;
			}

			// Closing the overlay page: page views are stripped on separate threads, the web view
			// is detached and destroyed, and the favourites, web and about references are dropped
			// so changeOtherViewTo builds new ones.
			if(otherViews != null && otherViews.getVisibility() == View.VISIBLE) {
				if(favoritesFragment != null) {
					new Unbinder(favoritesFragment.getView()).start();
				}
				if(webViewsPageFragment != null) {
					try {
						((ViewGroup)webViewsPageFragment.thisActivity.findViewById(R.id.web_view_root_layout)).removeView(webViewsPageFragment.wv);
						webViewsPageFragment.wv.destroy();
					} catch(Throwable t) {
						t.printStackTrace();
					}
					new Unbinder(webViewsPageFragment.getView()).start();
				}
				if(aboutUsFragment != null) {
					new Unbinder(aboutUsFragment.getView()).start();
				}
				if(playerPreferencesFragment != null) {
					new Unbinder(playerPreferencesFragment.getView()).start();
				}
				if(contactUsFragment != null) {
					new Unbinder(contactUsFragment.getView()).start();
				}

				favoritesFragment = null;
				webViewsPageFragment = null;
				aboutUsFragment = null;

				
				Log.e("reportSenderFragment is", " " + reportSenderFragment);
				
				if(reportSenderFragment != null) {

					Log.e("reportSenderFragment is", " " + reportSenderFragment);
					// When shouldAskConfirmation holds and sending hasn't started, the dialog
					// decides and the overlay stays open. A report with no submit button, or a
					// disabled one, is dropped. A report with an enabled submit button that needs
					// no confirmation is kept.
					if(reportSenderFragment.submit != null && reportSenderFragment.shouldAskConfirmation() && !reportSenderFragment.hasStartedSending) {
						confirmDiscardReport(false);
						return true;
					} else if(reportSenderFragment.submit == null || !reportSenderFragment.submit.isEnabled()) {
						reportSenderFragment = null;
					}
				}

				favoritesFragment = null;
				webViewsPageFragment = null;
				aboutUsFragment = null;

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
		// A long press of Menu keeps the soft keyboard hidden. Every long press is consumed.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.e("PlayersActivityKitkatScrollingProb", "i'm in onKeyup, keyCode is " + keyCode);

		// Delete closes the side menus; Menu toggles the settings menu.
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
			// A second Menu press closes the settings menu.
			if(leftMenuShowing) {
				Log.e("Called comeback to main from keycode block", "ok");
				comeBackToMain();
				return true;
			}

			// otherwise scroll the left menu into view
			if(lsv != null) {
				lsv.smoothScrollTo(0, 0);
			}
			leftMenuShowing = true;
			rightMenuShowing = false;
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Parses tab-separated lines. Column 1 becomes the program name and the other columns are
	 * ignored, so a line of time, tab, Morning, tab, host gives the name Morning. A line with one
	 * column, even an empty one, still adds a program with an empty name.
	 */
	public ArrayList<Program> processMessage(String message) {
		ArrayList<Program> temp = new ArrayList<Program>();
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
	 * Hides all previews and closes the side menus, so the screen is clean when the activity comes
	 * back.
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
	 * True only for the members login item, and only while its fragment exists.
	 */
	boolean determineIsSameFragment(int newFragmentId) {
		boolean ret = false;
		if(newFragmentId == R.id.d100_members) {
			ret = membersLoginFragment != null;
		}
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		// instance is set again here in case another activity object has replaced or cleared it.
		instance = this;
		isVisible = true;
		hideAllBars();

		// Reads pref_channel, the last played channel written by setLastPlayedChannel, not the
		// last page shown.
		currentChannelBeingDisplayed = mPref.getInt(getString(R.string.pref_channel), 0);

		Log.e("PlayersActivityOnResume", " D100Service.instance " + D100Service.instance);
		// Without the service running, the lock screen shows that channel's current program as
		// stopped.
		if(D100Service.instance == null) {
			Program current1 = nameOfProgramWithId(getCurrentProgram(currentChannelBeingDisplayed));
			setProgramName(current1, currentChannelBeingDisplayed);
		}
		mChannelChangerViewPager.setCurrentItem(currentChannelBeingDisplayed);

		retryCount = 0;
		hadClickedOnExit = false;
		instance = this;
		// May restart the activity when the stored language differs from the locale.
		languageDecision();

		Log.e("I'm in PlayersActivity onResume", " PlayerPreferences.wasShowingSettings  is " + PlayerPreferences.wasShowingSettings);
		PlayerPreferences.verifyOnly = false;

		// Returning from settings reopens the preferences page, position 2, in the overlay.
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
		long oldOffset = mPref.getLong(getString(R.string.pref_old_offset), offset);
		SharedPreferences.Editor ed = mPref.edit();
		ed.putLong(getString(R.string.pref_old_offset), offset);
		ed.commit();
		if(oldOffset != offset) {
			isFreshSchedule = true;
		}
		
		// Evaluates as (no content and AlarmReceiver.alarmReceiverIsRunning false) or fresh
		// schedule. A fresh schedule always refetches; missing content refetches only while the
		// alarm receiver flag is off.
		if(contentInvalid() && !AlarmReceiver.alarmReceiverIsRunning || isFreshSchedule) {

			scheduleOrganiserIsRunning = false;
			getTheSchedule(currentChannelBeingDisplayed, isFreshSchedule);
		} else if(contentValid()) {

			DatabaseHandler db = new DatabaseHandler(this);

			// With content present nothing is fetched. The clock is estimated offline from the
			// saved inaccuracy, and onPostExecute is called directly on the UI thread to refresh
			// the names and lists.
			ScheduleOrganiser so = new ScheduleOrganiser(currentChannelBeingDisplayed, isFreshSchedule);
			
			setLocalTime();

			
			so.onPostExecute(null);

		}

		// cancel notification if back in PlayersActivity
		try {
			NotificationManager manager = 
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// 17622 is the notification id cancelled when the player comes back to the front.
			manager.cancel(17622);
		} catch(Exception e) {
			
		}
		
		// A login started for playback reopens the members login item of the menu.
		if(D100MembersLogin.isForPlaying && channelOneFragment != null) {
			// open the d100 members item
			channelOneFragment.RibbonMenuItemClick(R.id.d100_members);
		}
	}
	
	/**
	 * Runs on ScheduleOrganiser's background thread. It loads the database first, so older
	 * programs are available for image hash checks and as a fallback. It downloads the schedule
	 * JSON only when the schedule is fresh or content is missing, and replaces programsList and
	 * channelSchedule only with non-empty results. The schedule id is saved only when both parts
	 * came out non-empty, and both are written back to the database on another thread when both
	 * came from the JSON.
	 */
	public void processMessageNew(String messageType) {
		if(imageRetrievalPrograms!=null) imageRetrievalPrograms.clear();
		Log.e("PlayersActivitySchedProcessMessageNew"," getting schedule from database ");
		scheduleFromDataBase();
		Log.e("PlayersActivitySchedProcessMessageNew"," got schedule from database ");
		
		JSONObject jsonObj = null;
		
		Log.e("PlayersActivitySchedProcessMessageNew","It is a freshSchedule "+isFreshSchedule);
		// Without a fresh schedule and with content present, jsonObj stays null and the database
		// data is used as it is.
		if(isFreshSchedule || contentInvalid()){
			forceGetSchedule = false;
			jsonObj = JSONParser.getJSONFromUrl(messageType);
			Log.e("PlayersActivitySchedProcessMessageNew","Obtaining JSON complete ");
		}
		
		getFavPrograms();
		
		if(!JSONParser.errorOccured && jsonObj != null){

			// Toasts need the UI thread, so the message is posted to the content view.
			if(instance!=null) instance.findViewById(android.R.id.content).post(new Runnable() {
				@Override
				public void run() {
					if(retrievingToast == null) retrievingToast = new ArrayList<Toast>();
					Toast t = Toast.makeText(instance, getString(R.string.fetching_schedule), Toast.LENGTH_LONG);
					t.show();
					retrievingToast.add(t);
				}
			});
			
			
			boolean scheduleObtainedCorrect = true;
			boolean scheduleProgramsCorrect = true;
			boolean isFromDatabase = false;
			
			ArrayList<ChannelSchedule> tempChannelSchedule = new ArrayList<ChannelSchedule>();
			ArrayList<Program> tempProgramsList = new ArrayList<Program>();
				try{
		        	JSONObject schedule = jsonObj.getJSONObject("schedule");

					
					JSONArray programme = schedule.getJSONArray("programme");
					
					for (int i = 0; i < programme.length(); i++) {
						try{
							Program p = new Program();
							JSONObject pj = programme.getJSONObject(i);
			
							p.pid = (int)pj.getLong("pid");
							p.cid = (int)pj.getLong("cid");
							
							p.coverHash = pj.getString("coverhash");
							p.imageHash = pj.getString("iconhash");
							
							// Html.fromHtml decodes entities and drops tags in names and
							// descriptions.
							p.name = Html.fromHtml(pj.getString("name")).toString();
							p.description = Html.fromHtml(pj.getString("info")).toString();
							Log.e("PlayersActivitySchedProcessMessageNew","Looping through JSON");
							

							JSONArray hj = pj.getJSONArray("host");
							p.host = new ArrayList<String>();
							for(int j=0;j<hj.length();j++){
								p.host.add(Html.fromHtml(hj.getString(j)).toString());
							}
							
							p.image = pj.getString("icon");
							if(p.image!=null && p.image.length() > 0) p.doObtainImage = true;
							p.cover = pj.getString("cover");
							if(p.cover!=null && p.cover.length() > 0) p.doObtainCover = true;
							p.facebookURL = pj.getString("facebook");
							Log.e("The facebook URL is"," "+p.facebookURL);
							
							// Looked up in the old list, which still holds the previous programs
							// at this point.
							Program pTemp = nameOfProgramWithId(p.pid);
							
							// The icon is downloaded again when the program is new, had no icon
							// hash, or its hash changed. With an unchanged hash the icon already
							// in memory is reused, and it is downloaded only when that copy is
							// missing.
							if(p.image!=null && p.image.length() > 0 && (pTemp==null || pTemp.imageHash==null || pTemp.imageHash.length() < 1 || !pTemp.imageHash.equals(p.imageHash))){
								Log.e("AlarmReceiverProcessMessageNew","Found a program item with links, and new hash "+" icon: "+p.image+" \n cover "+p.cover);
								
								if(imageRetrievalPrograms==null) imageRetrievalPrograms = new ArrayList<Program>();
								imageRetrievalPrograms.add(p);
							}else if(pTemp!=null && pTemp.imageHash!=null && pTemp.imageHash.length() > 0 && pTemp.imageHash.equals(p.imageHash)){
								Drawable dTemp = pTemp.getImageDrawable();
								if(dTemp!=null) {
									p.setImageDrawable(dTemp, this);
									Log.e("AlarmReceiverProcessMessageNew","Found a program with matching hash of icon, using existing image in memory: "+p.image+" \n cover "+p.cover);
								}else if(pTemp.image!=null && pTemp.image.length() > 0){
									if(imageRetrievalPrograms==null) imageRetrievalPrograms = new ArrayList<Program>();
									imageRetrievalPrograms.add(p);
									Log.e("AlarmReceiverProcessMessageNew","Found a program with matching hash of icon, but no existing image in memory, will have to retrieve: "+p.image+" \n cover "+p.cover);
								}
							}
							
							// A cover is reused only when its hash is unchanged; this method has
							// no download path for covers.
							if(pTemp!=null && pTemp.coverHash!=null && pTemp.coverHash.length() > 0 && pTemp.coverHash.equals(p.coverHash) ){
								Drawable dTemp = pTemp.getCoverDrawable();
								if(dTemp!=null) {
									p.setCoverDrawable(dTemp, this);
								}
							}
							
							// A program that fails to parse is skipped by the catch, and the rest
							// continue.
							tempProgramsList.add(p);
						}catch(Throwable t){
							// a malformed program entry is skipped
						}	
					}
					if(tempProgramsList!=null && tempProgramsList.size() > 0){
						Log.e("PlayersActivitySchedProcessMessageNew","equating programsList to tempProgramsList");
						// programsList is replaced before the channels are parsed, so the air
						// times below attach to the new Program objects.
						programsList = tempProgramsList;
					}else{
						isFromDatabase = true;
						Log.e("PlayersActivitySchedProcessMessageNew","problem occured in program list obtained from json or database");
					}
					
					if(programsList == null || programsList.size() <  1) scheduleProgramsCorrect = false; 
					
					JSONArray ch = schedule.getJSONArray("channel");
					for (int i = 0; i < ch.length(); i++) {
						try{
							ChannelSchedule cs = new ChannelSchedule();
							JSONObject cj = ch.getJSONObject(i);
			
							cs.cid = (int)cj.getLong("cid");
														
							cs.weeklyProgrammes = new ArrayList<DaySchedule>();
							
							JSONArray dj = cj.getJSONArray("day");
							for (int j = 0; j < dj.length(); j++) {
								DaySchedule ds = new DaySchedule();
								JSONObject djo = dj.getJSONObject(j);
								
								ds.dayOfWeek = (int)djo.getLong("dayofweek");
								
								ds.daysProgrammes = new ArrayList<TimeSlot>();
								
								JSONArray tj = djo.getJSONArray("slot");
								
								for (int k = 0; k < tj.length(); k++) {
									
									JSONObject tjo = tj.getJSONObject(k);
									TimeSlot t = new TimeSlot();
									
									
									t.pid = (int)tjo.getLong("pid");
									t.startTime = tjo.getString("start");
									t.endTime = tjo.getString("end");
									
									// orderInDay is 1-based: the slot's place in its day.
									t.orderInDay = k+1;
									{
										DayAndTime dt = new DayAndTime();
										dt.day = ds.dayOfWeek;
										dt.startTime = t.startTime;
										dt.endTime = t.endTime;
										
										// Every slot of a program adds one DayAndTime to that
										// program's airTimes, so a program on three days gets
										// three entries.
										Program p = nameOfProgramWithId(t.pid);
										
										if(p!=null){
											if(p.airTimes == null){ 
												p.airTimes = new ArrayList<DayAndTime>();
											}

											if(p.airTimes!=null){
												p.airTimes.add(dt);
											}
										}
										
									}
									
									ds.daysProgrammes.add(t);
								}
								
								
								cs.weeklyProgrammes.add(ds);
							}
							
							tempChannelSchedule.add(cs);
		
						}catch(Throwable t){
							Log.e("PlayersActivitySchedProcessMessageNew","error parsing schedule part of json",t);
						}
					}
					
					if(tempChannelSchedule!=null && tempChannelSchedule.size() > 0){
						Log.e("PlayersActivitySchedProcessMessageNew","equating channelSchedule to tempChannelSchedule");
						channelSchedule = tempChannelSchedule;
					}else{
						isFromDatabase = true;
						Log.e("PlayersActivitySchedProcessMessageNew","problem occured in channel list obtained from json or database");
					}
					
					if(channelSchedule == null || channelSchedule.size() <  1) scheduleObtainedCorrect = false;
					SharedPreferences.Editor e = mPref.edit();
					
					String s = "";
					// An empty id is saved when either part failed, which makes checkIfNewSchedule
					// treat the next check as fresh.
					if(scheduleObtainedCorrect && scheduleProgramsCorrect) s = 	(schedule.getLong("sid"))+"";
					Log.e("PlayersActivitySchedProcessMessageNew","putting pref_last_schedule_id as "+s);
					
					e.putString(getString(R.string.pref_last_schedule_id), s);
					e.commit();
					
					
					
					Log.e("PlayersActivitySchedProcessMessageNew","isFromDatabase ? - "+isFromDatabase);
					
					if(!isFromDatabase){
						Log.e("PlayersActivitySchedProcessMessageNew","not from db, starting storage to dB.. isFromDatabase ? - "+isFromDatabase);

						// Database writes also run off this thread, using the static lists as they
						// are when the thread runs.
						Thread sthread =  new Thread(){
							@Override
							public void run() {
								saveScheduleToDataBase();
							}
						};
						sthread.start();
					}
					
					
				}catch(Throwable t){
					// fall back to the stored schedule and clear the last schedule id
					scheduleFromDataBase();
					String stacktrace = " ";

					StackTraceElement[] f = t.getStackTrace();
					for (int i = 0; i < f.length; i++) {
						stacktrace += f[i]+"\n";
					}
					
					SharedPreferences.Editor e = mPref.edit();
					e.putString(getString(R.string.pref_last_schedule_id), "");
					e.commit();

					Log.e("The trace is", " "+stacktrace);
				}
	        
		}
	}
	
	public void releaseAllGraphics() {
		
		contentValid();
		
	}
	
	/**
	 * Reloads the corner views and the web view, hides the previews and refreshes the current program and schedule
	 */
	public void reloadAllViews(boolean dontResyncChannelView,
			int currentChannel) {
		if (channelOneFragment!=null && channelOneFragment.broadcorner!=null){
			channelOneFragment.broadcorner.reload();
		}
		if (channelTwoFragment!=null && channelTwoFragment.broadcorner!=null){
			channelTwoFragment.broadcorner.reload();
		}
		if (channelThreeFragment!=null && channelThreeFragment.previewSpace!=null){
			channelThreeFragment.previewSpace.setVisibility(View.GONE);
		}
		if (channelFourFragment!=null && channelFourFragment.previewSpace!=null){
			channelFourFragment.previewSpace.setVisibility(View.GONE);
		}
		{
			// The current program is looked up by list index currentChannel and written directly
			// to the channel view.
			TimeSlot t = getCurrentProgram(currentChannel);
			Program p = null;
			if(t!=null) p = nameOfProgramWithId(t.pid);
			if(p!=null) setCurrentProgram(p, currentChannel);
		}
		if (webViewsPageFragment!=null){
			webViewsPageFragment.wv.reload();
		}
		// With content present, the organiser's onPostExecute runs directly; otherwise the full
		// fetch runs in the background.
		ScheduleOrganiser so = new ScheduleOrganiser(currentChannel);
		if(channelSchedule != null 
				&& programsList != null 
				&& channelSchedule.size() >= 1 
				&& programsList.size() >= 1){
			so.onPostExecute(null);
		}else{
			so.execute();
		}

	}
	
	/**
	 * Finishes, then starts the same intent, so the new activity picks up the changed locale.
	 */
	void restartActivity(){
        Intent intent = getIntent();
        finish();
        startActivity(intent);
	}
	@Override
	public void returnServiceResponse() {
		
	}
	
	/**
	 * Replaces the whole database content with the current programs and schedule; it runs on a
	 * background thread.
	 */
	public void saveScheduleToDataBase(){
		DatabaseHandler dh = new DatabaseHandler(this);
		dh.deleteAll();
		for(int i = 0;programsList!=null&&i<programsList.size();++i) dh.addContact(programsList.get(i));
		dh.addChannelSchedule(channelSchedule);
	}
	
	/**
	 * Loads programs and schedule from the database, replacing each static list only when the
	 * database returned rows.
	 */
	public void scheduleFromDataBase(){
		Log.e("In schedule from database","ok");
		
		DatabaseHandler dh = new DatabaseHandler(this);
		ArrayList<Program> tempProgramsList = (ArrayList<Program>)dh.getAllPrograms();
		if(tempProgramsList!=null && tempProgramsList.size() > 0) programsList = tempProgramsList;
		Log.e("PlayersActivitySched","programsList is null?"+(programsList == null));
		ArrayList<ChannelSchedule> tempChannelSchedule = (ArrayList<ChannelSchedule>)dh.getChannelSchedule();
		if(tempChannelSchedule!=null && tempChannelSchedule.size() > 0) channelSchedule = tempChannelSchedule;
		Log.e("PlayersActivitySched","channelSchedule is null?"+(channelSchedule == null));
	}
	/**
	 * Posted to the list's queue, so it runs on the UI thread after the current work.
	 */
	public void scrollMenuToTop(){
		final RibbonMenuView rmv = (RibbonMenuView)instance.leftMenu.findViewById(R.id.ribbonRootLayout);
		rmv.rbmListView.post(new Runnable() {

            @Override
            public void run() {
            	try {
            		Log.e("Trying to scroll to top","ok");
            		rmv.rbmListView.setSelectionAfterHeaderView();
            	} catch (Exception e) {
            		Log.e("Exception occured trying to scroll"," "+e.getMessage()+" "+e.getClass().toString());
            	}
                
            }
        });
	}
    /**
     * Writes p as the current program of channel index channelNo, 0 to 3. A null p means no
     * program is known: if no fetch is running it refetches, up to five times in a row. Otherwise
     * the name is padded for a single line and posted, together with the icon, to the channel's
     * currentProgramField.
     */
    public void setCurrentProgram(Program p, int channelNo)
    {
        if(p == null)
        {
            if(scheduleOrganiserIsRunning == false)
            {
                if(retryCount < 5)
                {
                    retryCount++ ;
                    getTheSchedule(channelNo, true) ;
                }
            }
        }
        else
        {
            retryCount = 0 ;
            Log.e("PlayersActivitySchedSetCurrentProgram", "p is not null p cNo is" + p.cid + " channel no is  " + channelNo + " fragment4 != null && fragment4.currentProgramField != null is " + (channelThreeFragment != null && channelThreeFragment.currentProgramField != null)) ;

            switch(channelNo)
            {


                case 0 :
                {


                    Program pOrg = null ;

                    if(channelOneFragment != null && channelOneFragment.currentProgramField != null)
                    {
                        try
                        {
                            pOrg = (Program) channelOneFragment.currentProgramField.getTag();
                        }
                        catch(Exception ee)
                        {

                        }
                    }


                    Log.e("PlayersActivitySchedSetCurrentProgram", "p is not same as currently displayed") ;



                    String name = null ;

                    if(p == null)
                    {
                        name = this.getString(R.string.offline) ;
                    }
                    else
                    {
                        name = p.name ;
                    }




                    boolean isTablet = isTablet();
                    boolean xhdpi = isXHdpi();
                    Log.e("is xhdpi is", " "+xhdpi) ;
                    // On phones that aren't small, names of up to 10 characters are centred with
                    // padding. Two-space blocks are appended up to half of len, then prepended up
                    // to len. With len 25, "News" grows to 12 characters, then to 26 with 14
                    // leading spaces.
                    if(isTablet == false && isSmall() == false && name.length() <= 10)
                    {
                        String nameOrg = name ;
                        String suffix = "" ;

                        int len = 0 ;
                        if(xhdpi)
                        {
                            len = 22 ;
                        }
                        else {
                            len = 25 ;
                        }


                        while((name.length() < len/2))
                        {
                            name += "  " ;
                        }


                        while((name.length() < len))
                        {
                            name = "  " + name ;
                        }
                        // With the 26-character padded "News", four copies are needed, giving 104
                        // characters.
                        if(nameOrg.length() < 10)
                        {
                            // repeat short names until the text is at least 100 characters long
                            suffix = "" ;
                            while(suffix.length() < 100)
                            {
                                suffix = name + suffix ;
                            }



                            name = suffix ;
                        }
                    }
                    else
                    {
                        // Tablets, small screens and longer names are padded at the end only: to
                        // at least 22 characters on small screens and 35 otherwise, with 4 leading
                        // spaces on xhdpi. A 20-character name gets 8 blocks, giving 36
                        // characters.
                        int len = 0 ;
                        if(isSmall())
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }

                        if(xhdpi)
                        {
                            name = "    " + name ;
                        }


                        while((name.length() < len))
                        {
                            name += "  " ;
                        }
                    }



                    final String finalisedName = name ;


                    Log.e("PlayersActivitySchedSetCurrentProgram", "(fragment1 != null) is "+(channelOneFragment != null)) ;


                    if((channelOneFragment != null) && (channelOneFragment.currentProgramField != null))
                    {
                        Log.e("PlayersActivitySchedSetCurrentProgram", "posting runnable") ;
                        // post runs the update on the UI thread, so this method can be called from
                        // the background. The tag keeps the Program shown, which the next call
                        // reads back as pOrg.
                        channelOneFragment.currentProgramField.post(new Runnable(){

                            @Override
                            public void run()
                            {
                                channelOneFragment.currentProgramField.setText(finalisedName) ;

                                Log.e("PlayersActivitySchedSetCurrentProgram", "text for channel 1 current set inside run") ;

                                channelOneFragment.currentProgramField.setTag(p);


                                applyFontsToAll(channelOneFragment.currentProgramField);

                                channelOneFragment.currentProgramField.setLines(1);




                                updateImage(p, 0);

                            }}) ;
                    }
                    break ;
                }



                // Same as channel 0, except that the centred width on non-xhdpi phones is 35
                // instead of 25 and the tablet flag is read from resources directly.
                case 1 :
                {


                    Program pOrg = null ;
                    if(channelTwoFragment != null && channelTwoFragment.currentProgramField != null)
                    {
                        try
                        {
                            pOrg = (Program) channelTwoFragment.currentProgramField.getTag();
                        }
                        catch(Exception ee)
                        {

                        }


                    }

                    String name = null ;

                    if(p == null)
                    {
                        name = this.getString(R.string.offline) ;
                    }
                    else
                    {
                        name = p.name ;
                    }


                    boolean isTablet = getResources().getBoolean(R.bool.isTablet) ;
                    boolean xhdpi = isXHdpi();
                    Log.e("is xhdpi is", " "+xhdpi) ;





                    if(isTablet == false && isSmall() == false && name.length() <= 10)
                    {
                        String nameOrg = name ;
                        String suffix = "" ;

                        int len = 0 ;
                        if(xhdpi)
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }

                        while((name.length() < len/2))
                        {
                            name += "  " ;
                        }


                        while((name.length() < len) )
                        {
                            name = "  " + name ;
                        }

                        if(nameOrg.length() < 10)
                        {
                            // repeat short names until the text is at least 100 characters long
                            suffix = "" ;
                            while(suffix.length() < 100)
                            {
                                suffix = name + suffix ;
                            }
                            name = suffix ;
                        }


                    }
                    else
                    {
                        int len = 0 ;
                        if(isSmall())
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }
                        if(xhdpi)
                        {
                            name = "    " + name ;
                        }
                        while((name.length() < len))
                        {
                            name += "  " ;
                        }
                    }


                    final String finalisedName = name ;

                    if((channelTwoFragment != null) && (channelTwoFragment.currentProgramField != null))
                    {

                        channelTwoFragment.currentProgramField.post(new Runnable(){

                            @Override
                            public void run()
                            {
                                channelTwoFragment.currentProgramField.setText(finalisedName) ;
                                channelTwoFragment.currentProgramField.setTag(p);

                                applyFontsToAll(channelTwoFragment.currentProgramField);

                                channelTwoFragment.currentProgramField.setLines(1);

                                updateImage(p, 1);

                            }}) ;
                    }


                    break ;
                }



                // Same padding rules as channel 1, plus an early return when the program is
                // already shown.
                case 2 :
                {

                    Log.e("PlayersActivitySchedSetCurrentProgram", "inside the case of channel 3") ;


                    Program pOrg = null ;
                    if(channelThreeFragment != null && channelThreeFragment.currentProgramField != null)
                    {
                        try
                        {
                            pOrg = (Program) channelThreeFragment.currentProgramField.getTag();

                            Log.e("PlayersActivitySchedSetCurrentProgram", "porg is "+pOrg+ " p is "+p) ;

                        }
                        catch(Exception ee)
                        {

                        }


                    }


                    // Channels 2 and 3 return early when the field already contains p's name, so
                    // an unchanged program is not redrawn and updateImage is skipped. Channels 0
                    // and 1 always redraw.
                    if((p != null && channelThreeFragment != null && channelThreeFragment.currentProgramField != null))
                    {
                        if(channelThreeFragment.currentProgramField.getText().toString().contains(p.name))
                        {
                            Log.e("PlayersActivitySchedSetCurrentProgram", "same, returning ") ;
                            return ;
                        }
                    }



                    String name = null ;

                    if(p == null)
                    {
                        name = this.getString(R.string.offline) ;
                    }
                    else
                    {
                        name = p.name ;
                    }



                    boolean isTablet = getResources().getBoolean(R.bool.isTablet) ;
                    boolean xhdpi = isXHdpi();
                    Log.e("is xhdpi is", " "+xhdpi) ;



                    if(isTablet == false && isSmall() == false && name.length() <= 10)
                    {
                        String nameOrg = name ;
                        String suffix = "" ;

                        int len = 0 ;
                        if(xhdpi)
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }

                        while((name.length() < len/2))
                        {
                            name += "  " ;
                        }


                        while((name.length() < len) )
                        {
                            name = "  " + name ;
                        }

                        if(nameOrg.length() < 10)
                        {
                            // repeat short names until the text is at least 100 characters long
                            suffix = "" ;
                            while(suffix.length() < 100)
                            {
                                suffix = name + suffix ;
                            }
                            name = suffix ;
                        }


                    }
                    else
                    {
                        int len = 0 ;
                        if(isSmall())
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }
                        if(xhdpi)
                        {
                            name = "    " + name ;
                        }
                        while((name.length() < len))
                        {
                            name += "  " ;
                        }
                    }

                    final String finalisedName = name ;

                    if((channelThreeFragment != null) && (channelThreeFragment.currentProgramField != null))
                    {
                        channelThreeFragment.currentProgramField.post(new Runnable(){

                            @Override
                            public void run()
                            {
                                channelThreeFragment.currentProgramField.setText(finalisedName) ;

                                channelThreeFragment.currentProgramField.setTag(p);


                                applyFontsToAll(channelThreeFragment.currentProgramField);

                                channelThreeFragment.currentProgramField.setLines(1);




                                updateImage(p, 2);

                            }}) ;
                    }
                    break ;
                }


                case 3 :
                {

                    Log.e("PlayersActivitySchedSetCurrentProgram", "inside the case of channel 4") ;


                    Program pOrg = null ;
                    if(channelFourFragment != null && channelFourFragment.currentProgramField != null)
                    {
                        try
                        {
                            pOrg = (Program) channelFourFragment.currentProgramField.getTag();

                            Log.e("PlayersActivitySchedSetCurrentProgram", "porg is "+pOrg+ " p is "+p) ;

                        }
                        catch(Exception ee)
                        {

                        }


                    }


                    // Same early return as channel 2.
                    if((p != null && channelFourFragment != null && channelFourFragment.currentProgramField != null))
                    {
                        if(channelFourFragment.currentProgramField.getText().toString().contains(p.name))
                        {
                            Log.e("PlayersActivitySchedSetCurrentProgram", "same, returning ") ;
                            return ;
                        }
                    }



                    String name = null ;

                    if(p == null)
                    {
                        name = this.getString(R.string.offline) ;
                    }
                    else
                    {
                        name = p.name ;
                    }



                    boolean isTablet = getResources().getBoolean(R.bool.isTablet) ;
                    boolean xhdpi = isXHdpi();
                    Log.e("is xhdpi is", " "+xhdpi) ;



                    if(isTablet == false && isSmall() == false && name.length() <= 10)
                    {
                        String nameOrg = name ;
                        String suffix = "" ;

                        int len = 0 ;
                        if(xhdpi)
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }

                        while((name.length() < len/2))
                        {
                            name += "  " ;
                        }


                        while((name.length() < len) )
                        {
                            name = "  " + name ;
                        }

                        if(nameOrg.length() < 10)
                        {
                            // repeat short names until the text is at least 100 characters long
                            suffix = "" ;
                            while(suffix.length() < 100)
                            {
                                suffix = name + suffix ;
                            }
                            name = suffix ;
                        }


                    }
                    else
                    {
                        int len = 0 ;
                        if(isSmall())
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }
                        if(xhdpi)
                        {
                            name = "    " + name ;
                        }
                        while((name.length() < len))
                        {
                            name += "  " ;
                        }
                    }

                    final String finalisedName = name ;

                    if((channelFourFragment != null) && (channelFourFragment.currentProgramField != null))
                    {
                        channelFourFragment.currentProgramField.post(new Runnable(){

                            @Override
                            public void run()
                            {
                                channelFourFragment.currentProgramField.setText(finalisedName) ;

                                channelFourFragment.currentProgramField.setTag(p);


                                applyFontsToAll(channelFourFragment.currentProgramField);

                                channelFourFragment.currentProgramField.setLines(1);




                                updateImage(p, 3);

                            }}) ;
                    }
                    break ;
                }

            }
        }

    }

    /**
     * Saves the 0-based channel last played and marks playback as stopped; onResume reads this
     * channel back.
     */
    void setLastPlayedChannel(int channelNumberInLocalSystem)
    {
        SharedPreferences.Editor e = mPref.edit() ;
        e.putInt(this.getString(R.string.pref_channel), channelNumberInLocalSystem) ;
        e.putBoolean("isPlaying", false) ;
        e.commit() ;
    }

    /**
     * Offline clock estimate: device time minus the inaccuracy saved by getLocalTimeFrom.
     */
    void setLocalTime()
    {
        long inaccurracy = mPref.getLong(this.getString(R.string.pref_time_inaccuracy), 0) ;
        lastTimeCheck = System.currentTimeMillis() ;
        myLocalTime = lastTimeCheck - inaccurracy ;
        Log.e("myLocalTime is", " " + myLocalTime) ;
    }



    /**
     * Refreshes the lock-screen and media-button controls. The old RemoteControlClient is
     * unregistered and replaced by a new one whose media button intent goes to a receiver picked
     * by isPlaying. Title and artwork come from p, or from the archive post when the last played
     * channel is 2, with defaultCover and the app's text as fallbacks. Errors in the client setup
     * are swallowed, and the media button receiver is registered either way.
     */
    @SuppressLint("NewApi")
    public void setProgramName(Program p, boolean isPlaying, int channelNo)
    {

        Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", new StringBuilder().append( "I'm in setProgramName, isPlaying is ").append(isPlaying).append(" p is ").append(p).toString()) ;

        try
        {
            if(isPlaying == false)
            {
                Log.e("D100ServiceOnDestroyPlayersActivitySetProgramName", new StringBuilder().append( "isPlaying is ").append(isPlaying).append(" setting up for restart").toString()) ;

            }

            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);


            try {
                if (D100Service.myRemoteControlClient != null)
                {
                    am.unregisterRemoteControlClient(D100Service.myRemoteControlClient);
                }
            } catch (Throwable e) {

            }

            Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " setting up audiomanager ") ;

            ComponentName myEventReceiver = new ComponentName(this, isPlaying ? LockScreenNotificationsReceiver.class : LockScreenNotificationsReceiverToPlay.class);
            Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " setting up ComponentName ") ;
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " setting up mediaButtonIntent ") ;
            // Extras take no part in PendingIntent matching. With request code 0 and flags 0, an
            // existing PendingIntent for the same receiver is returned with its earlier extras.
            mediaButtonIntent.putExtra("intent_number", System.currentTimeMillis());

            mediaButtonIntent.setComponent(myEventReceiver);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                    this.getApplicationContext(), 0, mediaButtonIntent, 0);




            try {
                D100Service.myRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
                Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " setting up D100Service.myRemoteControlClient ") ;



                int lastPlayedChannel = mPref.getInt(this.getString(R.string.pref_channel), 0) ;

                SearchResultPost srp = null ;
                // The archive player's current post is preferred; the last played post saved in
                // preferences is the fallback.
                if(PlayersActivity.instance != null && PlayersActivity.instance.archiveFragment != null)
                {
                    srp = PlayersActivity.instance.archiveFragment.srp ;
                }


                if(srp == null)
                {
                    srp = this.getLastPlayedSearchResultPost() ;
                }


                Log.e("D100ChannelThreePlayStopped", new StringBuilder().append( "lastPlayedChannel is ").append(lastPlayedChannel).append(" srp.d is ").append(srp.drawable).toString()) ;

                Drawable d = null ;

                if(lastPlayedChannel == 2)
                {
                    d = srp.drawable ;
                }
                else
                {
                    d = ((p == null ) ? null :p.getCoverDrawable()) ;
                }


                Bitmap AlbumArt = null ;
                if(d != null)
                {
                    // The drawable must be a BitmapDrawable; any other type throws, and the catch
                    // skips the rest of the client setup.
                    AlbumArt = ((BitmapDrawable)d).getBitmap() ;
                }
                else
                {
                    AlbumArt = defaultCover ;
                }





                String textToPut = null ;

                if(( p != null && p.name != null && p.name.length() > 0 ))
                {
                    textToPut = p.name ;
                }
                else
                {
                    textToPut = this.getString(R.string.text_d100) ;
                }


                if(lastPlayedChannel == 2 && srp != null && PlayersActivity.isNotEmptyOrNull(srp.title))
                {
                    textToPut = srp.title  ;
                }

                D100Service.myRemoteControlClient.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, textToPut)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, AlbumArt)
                        .apply();


                Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " setting up name and album art ") ;
                // The play state follows isPlaying, and the transport flags offer play/pause,
                // pause and stop.
                D100Service.myRemoteControlClient.setPlaybackState(isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_STOPPED) ;
                D100Service.myRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);


                Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " registerRemoteControlClient ") ;

                am.registerRemoteControlClient(D100Service.myRemoteControlClient);
            } catch (Throwable e) {

            }

            am.registerMediaButtonEventReceiver(myEventReceiver);
            Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " registerRemoteControlClient done ") ;
        }
        catch(Throwable t)
        {
            StackTraceElement[]stes = t.getStackTrace() ;
            String s = "" ;

            for(int i = 0; stes != null && i < stes.length; i++)
            {
                s += stes[i] + "\n" ;
            }


            Log.e("in throwable the exception is", " " + s) ;
        }
    }

    /**
     * Lock-screen update for a stopped player.
     */
    public void setProgramName(Program p,  int channelNo)
    {
        setProgramName(p, false,channelNo) ;
    }



    public void showFavorites()
    {
        Set<String> favPrograms = getFavPrograms() ;

        favoriteProgramsList = new ArrayList<Program>() ;
        if(favPrograms != null && programsList != null && programsList.size() > 0)
        {



            Iterator<String> i = favPrograms.iterator() ;

            Log.e("the size of i is", ""+favPrograms.size()) ;
            while(i.hasNext())
            {
                String s = i.next() ;
                for(int k =0 ; k < programsList.size(); k++)
                {
                    Program p = programsList.get(k) ;
                    boolean notContains = true ;
                    for(int l = 0; favoriteProgramsList != null && l < favoriteProgramsList.size(); l++)
                    {
                        Program pr = favoriteProgramsList.get(l) ;
                        if(pr != null && s.equals(""+pr.pid))
                        {
                            notContains = false ;
                            break ;
                        }
                    }
                    if(s.equals(""+p.pid) && notContains == true)
                    {

                        favoriteProgramsList.add(p) ;
                    }
                }
            }
        }

        changeOtherViewTo(3) ;
        otherViews.setVisibility(View.VISIBLE) ;

    }

    void showNoScheduleInfoLayouts()
    {
        try{

            mNoScheduleAdapter = new NoScheduleAdapter(getSupportFragmentManager());

            mScheduleChangerViewPager.setAdapter(mNoScheduleAdapter);

        }
        catch(Exception e)
        {
            /*
             * do nothing */
        }
    }



    public void timeInHK()
    {



        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss Z");

            Date datetime = new Date();
            sdf.setTimeZone(TimeZone.getTimeZone("UTC+8"));
            Log.e("utc +8 "+sdf.format(datetime), " ok ") ;
            Log.e("utc +8 "+sdf.format(datetime), " ok ") ;
            Log.e("utc +8 "+sdf.format(datetime), " ok ") ;
            Log.e("utc +8 "+sdf.format(datetime), " ok ") ;

            Calendar calendar = new GregorianCalendar (TimeZone.getTimeZone ("GMT"));
            DateFormat formatter = new SimpleDateFormat ("dd MMM yyyy HH:mm:ss z");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC+8"));
            String hkTime =  formatter.format(calendar.getTime()) ;
            Log.e("using calendar " + hkTime, " ok ") ;
        }
        catch(Exception e)
        {
            Log.e("using calendar in exception ", "" + e.getClass().toString()) ;
        }

    }

	public void timeToSleep() {
    	  String fromTime = "";
          String toTime = "";

          getCurrentLocalTimeOffline();
          Calendar c = Calendar.getInstance();
          c.setTimeInMillis(myLocalTime);
          c.get(Calendar.DAY_OF_WEEK);
         
          getFavPrograms();
             	  
    	 String currentTime = c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE);
    	 HashMap<Integer, TimeSlot> nextFavoriteProgram = getCurrentProgram(this);
		    	  
		    	  if(nextFavoriteProgram!=null)
		    	  {
		    		  TimeSlot nextProgramChannelOne = nextFavoriteProgram.get(new Integer(1)), nextProgramChannelTwo = nextFavoriteProgram.get(new Integer(2));
		    		  if(nextProgramChannelOne==null&&nextProgramChannelTwo==null)
		    		  {
		    			  Log.e("SleeperThreadWillAlarmAgain", "both are null, stting toTime to currentTime" );
		    			  toTime = currentTime;
		    		  }
		    		  else 
		    			  if(nextProgramChannelOne==null)
		    			  {
		    				  Log.e("SleeperThreadWillAlarmAgain", "channel one current is null, setting to of channel two" );
		    				  toTime = nextProgramChannelTwo.endTime;
		    			  }
		    			  else if(nextProgramChannelTwo==null)
		    			  {
		    				  Log.e("SleeperThreadWillAlarmAgain", "channel two current is null, setting to of channel one" );
		    				  toTime = nextProgramChannelOne.endTime;
		    			  }
		    			  else
		    			  {
		    				  Log.e("SleeperThreadWillAlarmAgain", "comparing times of channel one and two current programs" );
		    				  if(timeLesserThanOrEqualTo(nextProgramChannelOne.endTime, nextProgramChannelTwo.endTime))
		    				  {
		    					  toTime = nextProgramChannelOne.endTime;
		    				  }
		    				  else toTime = nextProgramChannelTwo.endTime;
		    			  }
		    		  
		    		  fromTime = currentTime;
		    	  }
		    	  
		    	  Log.e("SleeperThreadWillAlarmAgain", "fromTime is "+fromTime+" toTime is "+toTime);
		    	  
		    	  int alarmAfter=5000;
		    	  try{ 
		    	 String[] fromTimeArr = fromTime.split(":");
		    	 String[] toTimeArr = toTime.split(":");
		    	  int hours = hourDifference(Integer.parseInt(fromTimeArr[0]), Integer.parseInt(toTimeArr[0])) ;
		    	  int minutes = minDifference(Integer.parseInt(fromTimeArr[1]), Integer.parseInt(toTimeArr[1])) ;
		    	  int seconds = 0;
		    	  alarmAfter = ((hours*3600)+(minutes*60)+(seconds))*1000;
		    	  Log.e("alarmAfter is", ""+alarmAfter);
		    	  }catch(Throwable t){}
		    	  if(alarmAfter>=0){
		    		  Log.e("SleeperThreadWillAlarmAgain", "in "+alarmAfter+"ms");
                      if(alarmAfter==0)
    						alarmAfter = 500;
    					c = Calendar.getInstance();
    					
    					if(alarmAfter>60000)
    						alarmAfter-=60*1000;
    					if(alarmAfter>0)
    					{
    						Log.e("SleeperThreadAlarmReceiver", "starting AlarmWaiterService");
    						AlarmWaiterService.alarmAfter = alarmAfter;
    						if(AlarmWaiterService.alarmWaiterServiceIsRunning)
    						{
    							SleeperThread st = SleeperThread.getInstance(this, alarmAfter);
    							if(st.getState()==Thread.State.NEW )
    							{
    								Log.e("AlarmReceiverSleeperThread", " thread is new, starting it ");
    								st.start();
    							}
    							else
    							{
    								Log.e("AlarmReceiverSleeperThread", " thread is old, restarting it ");
    								st.setSleepTime(alarmAfter);
    								
    							}
    						}
    						else
    							startService(new Intent(this, AlarmWaiterService.class));
    					}
		    	  }
		    	  else	{
		    		  SharedPreferences.Editor e = mPref.edit();
		    		  e.putBoolean(getString(R.string.pref_reset_alarm), true);
		    		  e.commit();
		    	  }
      }
	
	public long timeToSleep(String fromTime, String toTime) {
              
        Log.e("The fromTime is "+fromTime ," The toTime is "+toTime);
                            
            long sleepTime =0;
          
              try {
            	 String[] fromTimeArr = fromTime.split(":");
            	 String[] toTimeArr = toTime.split(":");
            	  int hours = Integer.parseInt(toTimeArr[0]) - Integer.parseInt(fromTimeArr[0]);
            	  int minutes = Integer.parseInt(toTimeArr[1]) - Integer.parseInt(fromTimeArr[1]);
            	  int seconds = 0;
            	  sleepTime = ((hours*3600)+(minutes*60)+(seconds))*1000;
              } catch (Throwable e) {
            	  
              }
          
              return sleepTime;
      }
	public void updateImage(final Program p, final int channelNo) {
		Log.e("PlayersActivity", "I'm in update image, p is "+p);
		if(p==null||p.cid!=channelNo+1)return;
		final Drawable d = p.getImageDrawable();
		if(p!=null)
			if(channelNo==0 && channelOneFragment!=null && d!=null)
			{
				try
				{
					channelOneFragment.broadCornerIcon.post(new Runnable() {
						
						@Override
						public void run() {
							
							channelOneFragment.broadCornerIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
							
							if(p!=null&&d!=null)
								channelOneFragment.broadCornerIcon.setImageDrawable(d);
							else if(p!=null)
								channelOneFragment.broadCornerIcon.setImageDrawable(defaultIcon);
						}
					});
				}catch(Exception e)
				{
					
				}
			}
			else
				if(channelNo==1 && channelTwoFragment!=null && d!=null)
				{
					try
					{
						channelTwoFragment.broadCornerIcon.post(new Runnable() {
							
							@Override
							public void run() {
								
								channelTwoFragment.broadCornerIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
								if(p!=null&&d!=null)
									channelTwoFragment.broadCornerIcon.setImageDrawable(d);
								else if(p!=null)
									channelTwoFragment.broadCornerIcon.setImageDrawable(defaultIcon);
							}
						});
					}catch(Exception e)
					{
						
					}
				}
				else
					if(channelNo==2 && channelThreeFragment!=null && d!=null)
					{
						try
						{
							channelThreeFragment.broadCornerIcon.post(new Runnable() {
								
								@Override
								public void run() {
									
									channelThreeFragment.broadCornerIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
									if(p!=null&&d!=null)
										channelThreeFragment.broadCornerIcon.setImageDrawable(d);
									else if(p!=null)
										channelThreeFragment.broadCornerIcon.setImageDrawable(defaultIcon);
								}
							});
						}catch(Exception e)
						{
							
						}
					}
					else
						if(channelNo==3 && channelFourFragment!=null && d!=null)
						{
							try
							{
								channelFourFragment.broadCornerIcon.post(new Runnable() {
									
									@Override
									public void run() {
										
										channelFourFragment.broadCornerIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
										if(p!=null&&d!=null)
											channelFourFragment.broadCornerIcon.setImageDrawable(d);
										else if(p!=null)
											channelFourFragment.broadCornerIcon.setImageDrawable(defaultIcon);
									}
								});
							}catch(Exception e)
							{
								
							}
						}
	}
	
	public boolean viewsAreInvalid()
	{
		boolean ret= scheduleChannelOneFragment == null|| scheduleChannelTwoFragment == null;
		return ret;
	}
	
	public void messageOK(final String message) 
	{

		AlertDialog ad = new AlertDialog.Builder(PlayersActivity.this).create();
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setMessage(message);
		ad.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		});
		ad.show();
	
	}
	
	public static boolean doesExistsFileInDownloads(String fileNameWithExtension)
	{
		boolean ret = false;
		if(PlayersActivity.instance!=null)
		{
		try
		{
            File innerDirectory = PlayersActivity.getDownloadsFolderAsFile();
            File file = new File(innerDirectory, fileNameWithExtension);
            ret = file.exists();
        }catch(Throwable t)
        { t.printStackTrace();}
		}
        
        return ret;
	}
	
	public static String fileNameForSRP(SearchResultPost srp)
	{
		String fileName = null;
		if(srp!=null)
		{
			String link = PlayersActivity.getDownloadLink(srp);
			fileName= ImageGetterSetter.getFileNameFromUrl(link);
		}
		return fileName;
	}
	
	public static boolean doesExistsFileInDownloads(SearchResultPost srp)
	{
		boolean ret = false;
        if(PlayersActivity.instance!=null)
        {
            try
            {
            	String fileName = fileNameForSRP(srp);
                ret= doesExistsFileInDownloads( fileName);
            }catch(Throwable t)
            { t.printStackTrace();}
        }
		
        return ret;
	}
	
	public static String getDownloadLink(SearchResultPost srp)
	{
		return srp!=null&&isNotEmptyOrNull(srp.download_link)?new StringBuilder(String.valueOf(D100Application.getServerToUseFivePointZero(true))).append("?s2member_file_inline=no&s2member_file_remote=yes&s2member_file_download=access-s2member-ccap-archive/file/").append(srp.download_link).toString():null;
	}
	
	
	public void startNewDowloadAndShowDownloadManager(SearchResultPost src) {

		startNewDowloadAndShowDownloadManager(src,false);

	}

    @SuppressLint("NewApi")
	public void startNewDowloadAndShowDownloadManager(SearchResultPost src, boolean isRestarting) {

			Log.e("D100MemebrsSuccessfulSignIn", "getting unam and pass");
			getUserNamePassword();
			Log.e("D100MemebrsSuccessfulSignIn",
					"doLoginAutomatically is " + doLoginAutomatically
							+ " isArchiveDownloadAllowed is "
							+ isArchiveDownloadAllowed);

			if (!doLoginAutomatically) {
				Log.e("PlayersActivityDownload", "going for login");

				D100MembersLogin.falseEverything();
				D100MembersLogin.isForDownloadingArchive = true;
				D100MembersLogin.theSearchResult = src;
				if(channelOneFragment!=null)
                    channelOneFragment.showMemberLoginWithConfirmation();
			} else {
				
				if (isArchiveDownloadAllowed) {

					// a download of the same post is already running or partly saved
					for (int i =0; isNotEmptyOrNull(downloads) && i<downloads.size(); i++) {
						LocalArchive laTemp = downloads.get(i);
						if(laTemp!=null&&isNotEmptyOrNull(laTemp.id)&&!isRestarting&&laTemp.id.equals(src.id)
								&&(doesExistsFileInDownloads(src)||partFileExists(getFileName(src))))
						{
							Toast.makeText(PlayersActivity.this, getString(R.string.download_started_already), 1).show();
							return;
						}
					}

									String link = PlayersActivity.getDownloadLink(src);
									
									
									if (!isEmptyOrNull(link)) {

										String authorizationString = username + ":" + password;

                                        String fileName = ImageGetterSetter.getFileNameFromUrl(link);
                                        
										boolean isPreviouslySavedLocalArchive = false;
										LocalArchive laPrevious = null;
										for (int i =0; isNotEmptyOrNull(localArchives) && i<localArchives.size(); i++) {
											laPrevious = localArchives.get(i);
											if(laPrevious!=null&&isNotEmptyOrNull(laPrevious.id)&&laPrevious.id.equals(src.id))
											{
												isPreviouslySavedLocalArchive =true;
												break;
											}
										}
										if(isNotEmptyOrNull(fileName)&&!isRestarting&&isPreviouslySavedLocalArchive&&doesExistsFileInDownloads( fileName)&&laPrevious!=null&&statusForDownloadID(laPrevious.dm_id)==DownloadManager.STATUS_SUCCESSFUL){
                                            Toast.makeText(PlayersActivity.this, getString(R.string.downloaded_already), 1).show();
                                            return;
                                        }
                                        if(doesExistsFileInDownloads( fileName))
                                            deleteFileInDownloadFolder( fileName);
										
										LocalArchive la;
										if(Build.VERSION.SDK_INT < 9)
										{	la = new LocalArchive(src);
											
											la.filename = fileName;
										   DownloadFile daf = new DownloadFile(la, authorizationString, fileName, link);
										   la.daf = daf;
										   Log.e("D100FileDownloadOlderThanGingerbread", "la is "+la+"la.daf is "+la.daf+" starting it");
										   daf.start();
										}
										else
										{
											Log.e("D100MemebrsSuccessfulSignIn",
											"will use download manager");

											Log.e("DownloadLinkFinder",
											"the link is " + link);

											boolean partFileExsists = partFileExists(fileName);

											DownloadManager.Request request = new DownloadManager.Request(
											Uri.parse(link));
											
											Log.e("PlayersActivityDownload", "request is "+request );
											
											request.setTitle(src.title);

											request.addRequestHeader("Authorization",
											"Basic " + Base64.encode(authorizationString.getBytes()));
											if(partFileExsists)
											{
												long startFrom = getPartFileLength(fileName);
												if(startFrom>0) 
													request.addRequestHeader("Range", new StringBuilder("bytes=").append(startFrom).append("-").toString());
											}
											
											Log.e("PlayersActivityDownload", "added auth header, it is "+request);
												
												
												request.setDestinationUri(getDownloadFolder(fileName));
									
												long enqueue = dm.enqueue(request);
												
												 la = new LocalArchive(src);
												 la.dm_id = enqueue;
												 la.filename = fileName; 
											
												Log.e("DownloadsFilteringDuplicates", "la.dm_id  is"+la.dm_id+"\n downloads is \n"+downloads);
										}
										
										
										
										 int count = mPref.getInt(getString(R.string.pref_downloads_count), 0);
										
										 count++; 
										 Log.e("PlayersActivityDownload", "count is "+count);
										 SharedPreferences.Editor e = mPref.edit();
										 
										 e.putInt(getString(R.string.pref_downloads_count), count); 
										 e.commit();
										
										  
										 if (downloads == null) downloads = new ArrayList<LocalArchive>();
										 Log.logToFile("Adding a download", "downloads size before adding is "+downloads+" la is "+la);
										 downloads.add(0, la);
										 Log.logToFile("Adding a download", "downloads size before adding is "+downloads+" la is "+la);
										 saveLocalArchive(la);
										
										 String msg = D100Archive.getStringFromPlayers(isRestarting?R.string.download_readded:R.string.download_added);
										 if(h!=null)
											 h.post(new ToastRunnable(msg)); 
										 
										 Log.e("PlayersActivityDownload", "DO_SHOW_DOWNLOADS_ON_START_DOWNLOAD is false");
										 removeDuplicateFromDownloadsArray();

									}

				}
				else
					messageOK(getString(R.string.archive_download_not_permitted)); 
				
			}

	}

	
	public static File getDownloadsFolderAsFile()
	  {
		  File a = null;
		  try{
		  File rootDirectory = Environment.getExternalStorageDirectory();

		    File d100Directory = new File(rootDirectory, "D100");

		    if (!(d100Directory.isDirectory())) {

			d100Directory.mkdir();

		    }

		    File innerDirectory = new File(d100Directory, "Downloads");
		    
		     a = innerDirectory ;
		    
		  }catch(Throwable t)
		  {
		  }
		return a;
	  }
	
    public static File getResourceFolderAsFile()
    {
        File a = null;
        try{
            File rootDirectory = Environment.getExternalStorageDirectory();

            File d100Directory = new File(rootDirectory, "D100");

            if (!(d100Directory.isDirectory())) {

                d100Directory.mkdir();

            }

            File innerDirectory = new File(d100Directory, "Resources");

            a = innerDirectory ;

        }catch(Throwable t)
        {
        }
        return a;
    }

	
	 public Uri getDownloadFolder(String filename) {
		    
		  Uri a = null;
		  try{
		  File rootDirectory = Environment.getExternalStorageDirectory();

		    File d100Directory = new File(rootDirectory, "D100");

		    if (!(d100Directory.isDirectory())) {

			d100Directory.mkdir();

		    }

		    File innerDirectory = new File(d100Directory, "Downloads");

		    if (!(innerDirectory.isDirectory())) {

			innerDirectory.mkdir();

		    }
		    
		    File fname = new File(innerDirectory, filename);
		    
		     a = Uri.fromFile(fname);
		    
		  }catch(Throwable t)
		  {
		  }
		return a;
		    
	    }
	 
	 public Uri getTempDownloadFolder(String filename) {
		    
		  Uri a = null;
		  try{
		  File rootDirectory = Environment.getExternalStorageDirectory();

		    File d100Directory = new File(rootDirectory, "D100");

		    if (!(d100Directory.isDirectory())) {

			d100Directory.mkdir();

		    }

		    File innerDirectory = new File(d100Directory, "TempDownloads");

		    if (!(innerDirectory.isDirectory())) {

			innerDirectory.mkdir();

		    }
		    
		    File fname = new File(innerDirectory, filename);
		    
		     a = Uri.fromFile(fname);
		    
		  }catch(Throwable t)
		  {
		  }
		return a;
		    
	    }
	
	public static boolean stringArrayContainsItem(ArrayList<String> list, String item)
	{
		boolean ret = false;
		if(isNotEmptyOrNull(list)&&isNotEmptyOrNull(item))
			for(int i=0;i<list.size();i++)
		{
			String element = list.get(i);
			ret = isNotEmptyOrNull(element)&&element.equals(item);
			if(ret)
				break;
		}
		return ret;
	}
	
	long [] getEnquequedIds()
	{
		long [] a= null;
		return a;
	}
	
	public void saveSearchResultPost(SearchResultPost srp)
	{
		if(mPref!=null&&srp!=null)
		{
			SharedPreferences.Editor e = mPref.edit();
			int count = mPref.getInt(getString(R.string.pref_local_count), 0);
			count++;
			e.putString(getString(R.string.pref_local_id_count)+count, srp.id);
			e.putString(getString(R.string.pref_local_url_count)+count, srp.url);
			e.putString(getString(R.string.pref_local_title_count)+count, srp.title);
			e.putString(getString(R.string.pref_local_thumbnail_count)+count, srp.thumbnail);
			e.putString(getString(R.string.pref_local_tags_count)+count, srp.tags);
			e.putString(getString(R.string.pref_local_date_count)+count, srp.date);
			e.putString(getString(R.string.pref_local_listen_count)+count, srp.listen_link);
			e.putString(getString(R.string.pref_local_download_count)+count, srp.download_link);
			e.putString(getString(R.string.pref_local_watch_count)+count, srp.watch_link);
			e.putInt(getString(R.string.pref_local_count), count);
			e.commit();
		}
	}
	
	public static LocalArchive localArchiveWithId(String id)
	{
		Log.e("D100ArchivesFavs", "localArchives is "+localArchives+" id is "+id);
		LocalArchive ret = null;
		if(isNotEmptyOrNull(localArchives)&&isNotEmptyOrNull(id))
			for(int i=0;i<localArchives.size();i++)
		{
			LocalArchive laTmp = localArchives.get(i);
			if(laTmp!=null&&isNotEmptyOrNull(laTmp.id)&&laTmp.id.equals(id))
			{
				ret=laTmp;
				break;
			}
		}
		return ret;
	}
	
	public void saveLocalArchive(LocalArchive la){
		if(localArchives == null) localArchives = new ArrayList<LocalArchive>();
		localArchives.add(la);
		if(mPref !=null && la != null){//save data for the download under the next index
			
			SharedPreferences.Editor e = mPref.edit();
			int count = mPref.getInt(getString(R.string.pref_download_id_count), 0);
			++count;
			e.putString(getString(R.string.pref_download_id_count) + count, la.id);
			e.putString(getString(R.string.pref_download_url_count) + count, la.url);
			e.putString(getString(R.string.pref_download_title_count) + count, la.title);
			e.putString(getString(R.string.pref_download_thumbnail_count)  + count, la.thumbnail);
			e.putString(getString(R.string.pref_download_tags_count) + count, la.tags);
			e.putString(getString(R.string.pref_download_date_count) + count, la.date);
			e.putString(getString(R.string.pref_download_listen_count) + count, la.listen_link);
			e.putString(getString(R.string.pref_download_download_count) + count, la.download_link);
			e.putString(getString(R.string.pref_download_watch_count) + count, la.watch_link);
			e.putString(getString(R.string.pref_download_location_count) + count, la.location);
			e.putString(getString(R.string.pref_download_filename_count) + count, la.filename);
			e.putLong(getString(R.string.pref_download_dm_id_count) + count, la.dm_id);
			e.putInt(getString(R.string.pref_download_id_count), count);
			e.commit();
		}
	}
	
	public LocalArchive getLocalArchive(int count){
		
		if(mPref !=null){
			LocalArchive la = new LocalArchive();
			la.id = mPref.getString(getString(R.string.pref_download_id_count) + count, la.id);
			la.title = mPref.getString(getString(R.string.pref_download_title_count) + count, la.title);
			la.url = mPref.getString(getString(R.string.pref_download_url_count) + count, la.url);
			la.thumbnail = mPref.getString(getString(R.string.pref_download_thumbnail_count) + count, la.thumbnail);
			la.tags = mPref.getString(getString(R.string.pref_download_tags_count) + count, la.tags);
			la.date = mPref.getString(getString(R.string.pref_download_date_count) + count, la.date);
			la.listen_link = mPref.getString(getString(R.string.pref_download_listen_count) + count, la.listen_link);
			la.download_link = mPref.getString(getString(R.string.pref_download_download_count) + count, la.download_link);
			la.watch_link = mPref.getString(getString(R.string.pref_download_watch_count) + count, la.watch_link);
			la.location = mPref.getString(getString(R.string.pref_download_location_count) + count, la.location);
			la.filename = mPref.getString(getString(R.string.pref_download_filename_count) + count, la.filename);
			la.dm_id = mPref.getLong(getString(R.string.pref_download_dm_id_count) + count, la.dm_id);
			
			return la;
		}
		return null;
	}
	
	
	public SearchResultPost getFavoriteArchive(int count){
		
		
		try{
			if(count>0){
				SearchResultPost srp = new SearchResultPost();
				srp.id = mPref.getString(getString(R.string.pref_local_id_count) + count, srp.id);
				Log.e("Downloads", "srp id is " + srp.id);
				srp.url = mPref.getString(getString(R.string.pref_local_url_count) + count, srp.url);
				srp.title = mPref.getString(getString(R.string.pref_local_title_count) + count, srp.title);
				srp.thumbnail = mPref.getString(getString(R.string.pref_local_thumbnail_count) + count, srp.thumbnail);
				srp.tags = mPref.getString(getString(R.string.pref_local_tags_count) + count, srp.tags);
				srp.date = mPref.getString(getString(R.string.pref_local_date_count) + count, srp.date);
				srp.listen_link = mPref.getString(getString(R.string.pref_local_listen_count) + count, srp.listen_link);
				srp.download_link = mPref.getString(getString(R.string.pref_local_download_count) + count, srp.download_link);
				srp.watch_link = mPref.getString(getString(R.string.pref_local_watch_count) + count, srp.watch_link);
				
				return srp;
			}
			
		} catch (Throwable t) {
			Log.e("Downloads", "error in getting item " + count, t);
		}
		return null;
	}
	
	public ArrayList<SearchResultPost> convertToFavoriteList(ArrayList<SearchResultPost> srplistParam){
		ArrayList<SearchResultPost> srplist;
		if(srplistParam != null){
			srplist = srplistParam;
			
			ArrayList<SearchResultPost> currentFavList = getFavArchivePosts();
			
			//remove the ones that are no longer in the favorites list
			if(PlayersActivity.isNotEmptyOrNull(currentFavList)){
				for(int i=0;i<srplist.size();){
					SearchResultPost org = srplist.get(i);
					boolean isStillThere = false;
					for(int k=0;org != null && k<currentFavList.size();++k){
						SearchResultPost now = currentFavList.get(k);
						if(now.id.equals(org.id)){
							isStillThere = true;
							break;
						}
					}
					if(isStillThere){
						++i;
					} else {
						srplist.remove(i);
					}
				}
				//add the favorites that are not in the list yet
				for(int i=0;i<currentFavList.size();++i){
					SearchResultPost org = currentFavList.get(i);
					boolean doesContain = false;
					for(int k=0;org != null && k<srplist.size();++k){
						SearchResultPost now = srplist.get(k);
						if(now.id.equals(org.id)){
							doesContain = true;
							break;
						}
					}
					if(!doesContain){
						srplist.add(org);
					}
				}
				//remove duplicates
				for(int i=0;i<srplist.size();){
					SearchResultPost org = srplist.get(i);
					boolean isDuplicate = false;
					for(int k=i+1;org != null && k<srplist.size();++k){
						SearchResultPost now = srplist.get(k);
						if(now.id.equals(org.id)){
							isDuplicate = true;
							break;
						}
					}
					if(!isDuplicate){
						++i;
					} else {
						srplist.remove(i);
					}
				}
				return srplist;
			}
			return currentFavList;
		}
		return srplistParam;
	}
	
	public ArrayList<SearchResultPost> getFavArchivePosts(){
		
		
		try{
			ArrayList<SearchResultPost> tempResult = new ArrayList<SearchResultPost>();
			int count = mPref.getInt(getString(R.string.pref_local_count), 0);
			
			Log.e("D100ArchivesFavchecker", "count is " + count);
			
			for(int i=1;i<=count;++i){
				tempResult.add(getFavoriteArchive(i));
			}
			Log.e("D100ArchivesFavchecker", "tempResult is " + tempResult);
			
			ArrayList<String> favPostIndexes = getFavoritesList();
			
			Log.e("D100ArchivesFavchecker", "tempResult is " + tempResult);
			
			for(int i=0;isNotEmptyOrNull(tempResult) && i<tempResult.size();){
				SearchResultPost srp = tempResult.get(i);
				boolean foundAmatch = false;
				for(int j=0;srp != null && isNotEmptyOrNull(favPostIndexes) && j<favPostIndexes.size();++j){
					String id = favPostIndexes.get(j);
					if(isNotEmptyOrNull(id) && isNotEmptyOrNull(srp.id) && id.equals(srp.id)){
						foundAmatch = true;
						break;
					}
				}
				if(!foundAmatch){
					tempResult.remove(i);
				} else {
					++i;
				}
			}
			
			for(int i=0;isNotEmptyOrNull(tempResult) && i<tempResult.size() && tempResult.size()>1;++i){
				SearchResultPost srpthis = tempResult.get(i);
				Log.e("DownloadsFavListFiltering", "i is " + i + " srpthis id is " + srpthis.id);
				for(int j=i+1;isNotEmptyOrNull(tempResult) && j<tempResult.size() && tempResult.size()>1;){
					SearchResultPost srplast = tempResult.get(j);
					Log.e("DownloadsFavListFiltering", "j is " + j + "srplast id is " + srplast.id);
					if(srpthis != null && isNotEmptyOrNull(srpthis.id) && srpthis.id.equals(srplast.id)){
						tempResult.remove(j);
					} else {
						++j;
					}
				}
			}
			Log.e("DownloadsFavListFiltering", "tempResult is " + tempResult);
			return tempResult;
		} catch (Throwable t){
			Log.e("Downloads", "error in getting list ", t);
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	private ArrayList<String> getFavArchiveIndexes(){
		
		String[] favArchivesTemp = mPref.getString(getString(R.string.pref_favorite_archives), "").split(",");
		return new ArrayList<String>(Arrays.asList(favArchivesTemp));
	}
	
	
	public ArrayList<LocalArchive> getLocalArchivePosts(){
		
		
		try{
			ArrayList<LocalArchive> list = new ArrayList<LocalArchive>();
			int count = mPref.getInt(getString(R.string.pref_downloads_count), 0);
			Log.e("Downloads", "getLocalArchivePosts is " + count);
			for(int i=1;i<=count;++i){
				list.add(getLocalArchive(i));
			}
			return list;
		} catch (Throwable t){
			
		}
		return null;
	}
	
	
	
	public ArrayList<LocalArchive> getAlreadyDownloadedFiles(){
		
		try {
			File root = android.os.Environment.getExternalStorageDirectory();
	        File dir = new File(root, "D100");
	        File dir2 = new File(dir, "Downloads");
	        if(!dir.isDirectory()) dir.mkdir();
	        if(!dir2.isDirectory()) dir2.mkdir();
			Log.e("PartFileDownloadsStatus", "getting file objects from directory");
			File list[] = dir2.listFiles();
			Log.e("PartFileDownloadsStatus", "Files Size: "+ list.length);
			
			
			ArrayList<LocalArchive> temp = new ArrayList<LocalArchive>();
			Log.e("PartFileDownloadsStatus", "temp is " + temp);
			for( int i=0; i< list.length; ++i ){
				String filename = list[i].getName();
				String extension;
				String[] filenameArray = filename.split("\\.");
				extension = filenameArray[filenameArray.length-1];
				Log.e("PartFileDownloadsStatus", "extension is " + extension);
				if(extension.equals("mp3")){
					LocalArchive la = getArchiveForFile(filename);
					Log.e("PartFileDownloadsStatus", "la is " + la);
					if(la != null){
						temp.add(la);
					}
				}
			}
			
			Log.e("PartFileDownloadsStatus", "temp is " + temp);
			
			return temp;
		} catch (Throwable t){
			Log.e("PartFileDownloadsStatus", "error is " + t, t);
		}
		return null;
	}
	
	LocalArchive getArchiveForFile(String filename){
		Log.e("PartFileDownloadsStatus", "in getLocalarchive for filename " + filename + " PlayersActivity.isNotEmptyOrNull(localArchives) is " + PlayersActivity.isNotEmptyOrNull(localArchives));
		if(PlayersActivity.isNotEmptyOrNull(filename) && PlayersActivity.isNotEmptyOrNull(localArchives)){
			for(int i=0;i<localArchives.size();++i){
				LocalArchive la = localArchives.get(i);
				if(la != null && la.filename.equals(filename)){
					return la;
				}
			}
		}
		Log.e("PartFileDownloadsStatus", "for filename " + filename + " returning null");
		return null;
	}
	
	
	public synchronized double progressForDownloadID(LocalArchive la){
		double result = 0;
		int bytes_downloaded;
		int total_bytes;
		try
		{
			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(la.dm_id);
			Cursor cursor = dm.query(q);
			cursor.moveToFirst();
			bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			total_bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			cursor.close();
			la.total_bytes = total_bytes;
			la.speed = (long) ((bytes_downloaded - la.bytes_downloaded) / 2.5);
			la.bytes_downloaded = bytes_downloaded;
			result = ((double)bytes_downloaded / (double)total_bytes) * 10000;
	    } catch(Throwable t){}
		return result;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public synchronized int statusForDownloadID(long id){
	    try
	    {
	        DownloadManager.Query q = new DownloadManager.Query();
	        q.setFilterById(id);
	        Cursor cursor = dm.query(q);

	        if(cursor.moveToFirst()){
	            
	            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
	            cursor.close();
	            return status;
	        }
	    }
	    catch(Throwable t)
	    {
	    	
	    }
	    return 0;
	}

	
	public void comeBackToMainthreadSafe(){
		Log.e("PlayerActivityscrollingprob", "in comeBackToMainthreadSafe posting ");
		if(h != null){
			h.postDelayed(comingbacktoBack, 10);
		}
	}
	
	
	
	void refreshDownloadsList() {
		if(downloadsFragment != null){
			Log.e("PartFileDownloadStatus", "calling downloadsFragment.refreshList();");
			downloadsFragment.refreshList();
		}
		
		if(archiveFragment != null){
			archiveFragment.fillOutScreenForSRPThreadSafe();
		}
	}
	
	public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    NumberFormat df = DecimalFormat.getInstance();
	    df.setMinimumFractionDigits(2);
	    df.setMaximumFractionDigits(2);
	    return String.format("%s %sB", df.format(bytes / Math.pow(unit, exp)), pre);
	}
	
	public static int[] splitToComponentTimes(long longVal)
	{
	    int hours = (int) longVal / 3600;
	    Log.e("DownloadsGetViewTimeChecker", "hours is " + hours);
	    int remainder = (int) longVal - hours * 3600;
	    int mins = remainder / 60;
	    Log.e("DownloadsGetViewTimeChecker", "mins is " + mins);
	    remainder = remainder - mins * 60;
	    int secs = remainder;
	    Log.e("DownloadsGetViewTimeChecker", "secs is " + secs);

	    return new int[] {hours , mins , secs};
	}
	
	@SuppressLint("NewApi")
	public long getFileDuration(LocalArchive la){
		try{
			Log.e("LocalArchiveDuration", "In method for duration");
	        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
	        File f = new File(getDownloadsFolderAsFile(),la.filename);
	        metaRetriever.setDataSource(f.getPath());
	        String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
	        Log.e("LocalArchiveDuration", "returning value " + duration);
	        Log.e("LocalArchiveDuration", "returning value " + Long.parseLong(duration));
	        return Long.parseLong(duration) / 1000;
		} catch(Throwable t){
			Log.e("LocalArchiveDuration", "Exception occured", t);
		}
		return -1;
	}
	
	public long getFilesizeOfDowload(LocalArchive la){
		try{
			File f = new File(getDownloadsFolderAsFile(), la.filename);
			if(f.exists()){
				return f.length();
			}
		} catch(Throwable t){}
		return -1;
	}
	
	public static String secondsToTimeString(long timeSecond, boolean colonSeparated){
		int[] timeOrg = splitToComponentTimes(timeSecond);
		Log.e("DownloadsGetViewTimeCheckerLocalArchiveDuration", "timeOrg is " + timeOrg);
		if(isNotEmptyOrNull(timeOrg)){
			String timeString = "";
			try{
				DecimalFormat formatter = new DecimalFormat("#00.###");
				if(timeOrg[0] > 0)
					timeString += (colonSeparated ? (formatter.format(timeOrg[0]) + ":") : (timeOrg[0] + " " + instance.getString(timeOrg[0] > 1 ? R.string.hours : R.string.hour)));
				else if(colonSeparated)
					timeString += ((colonSeparated ? "" : " ") + "00" + (colonSeparated ? ":" : " "));
				if(timeOrg[1] > 0)
					timeString += ((colonSeparated ? "" : " ") + (colonSeparated ? (formatter.format(timeOrg[1]) + ":") : (timeOrg[1] + " " + instance.getString(timeOrg[1] > 1 ? R.string.minutes : R.string.minute))));
				else if(colonSeparated)
					timeString += ((colonSeparated ? "" : " ") + "00" + (colonSeparated ? ":" : " "));
				if(timeOrg[2] > 0)
					timeString += ((colonSeparated ? "" : " ") + (colonSeparated ? (formatter.format(timeOrg[2])) : (timeOrg[2] + " " + instance.getString(timeOrg[2] > 1 ? R.string.seconds : R.string.second))));
				else if(colonSeparated)
					timeString += ((colonSeparated ? "" : " ") + "00" + (colonSeparated ? "" : " "));
	        
				Log.e("DownloadsGetViewTimeCheckerLocalArchiveDuration", "timeString is " + timeString);
				return timeString.trim();
			} catch(Throwable t){}
		}
		
		return null;
	}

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
			
			DataInputStream inputStream = new DataInputStream(ucon.getInputStream());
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

	public void setVolume(int progress) {
		Log.e("VolumeControlSetter", "setting the volume ");
		if (am != null) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}
	}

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
				if (scheduleChannelOneFragment == null || scheduleChannelOneFragment.programListView == null) {
					scheduleChannelOneFragment = new ScheduleChannelOne();
				}
				fragment = scheduleChannelOneFragment;
			}else if (position == 1) {
				Log.e("Instantiated Chaanel 1", "ok");
				if (scheduleChannelTwoFragment == null || scheduleChannelTwoFragment.programListView == null) {
					scheduleChannelTwoFragment = new ScheduleChannelTwo();					
				}
				fragment = scheduleChannelTwoFragment;
			}else if (position == 2) {
					if (scheduleChannelThreeFragment == null) {
					scheduleChannelThreeFragment = new ScheduleChannelThree();					
				}
				fragment = scheduleChannelThreeFragment;
			}
			else {
					if (scheduleChannelFourFragment == null) {
					scheduleChannelFourFragment = new ScheduleChannelFour();					
				}
				fragment = scheduleChannelFourFragment;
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

	static class ClickListenerForShowing implements View.OnClickListener {
		View menu;
		HorizontalScrollView scrollView;

		boolean menuOut = false, isOnLeft;

		public ClickListenerForShowing(HorizontalScrollView scrollView,
				View menu, boolean isOnLeft) {
			Log.logToFile("PlayersActivityClickListenerForShowing",
					"class instantiated");

			this.scrollView = scrollView;
			this.menu = menu;
			this.isOnLeft = isOnLeft;
		}

		@Override
		public void onClick(View v) {
			if (instance != null) {
				instance.imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

			Log.e("rightMenuShowing is" + rightMenuShowing,
					"leftMenuShowing is" + leftMenuShowing);

			if (rightMenuShowing || leftMenuShowing) {
				instance.comeBackToMain();
			} else {
				if (!isOnLeft) {
					hasExecutedForScrolling = true;
					rightMenuShowing = true;
					leftMenuShowing = false;

					if (instance != null) {
						instance.getTheSchedule(
								hk.d100.PlayersActivity.currentChannelBeingDisplayed,
								false);
					}
				} else {
					leftMenuShowing = true;
					rightMenuShowing = false;
					int scrollTo = 0;

					try {
						final RibbonMenuView rmv = (RibbonMenuView) instance.leftMenu
								.findViewById(R.id.ribbonRootLayout);
						rmv.rbmListView.post(new Runnable() {
							
							public void run() {
								rmv.rbmListView
										.setSelection(hk.d100.PlayersActivity.currentChannelBeingDisplayed);

								try {
									rmv.rbmListView
											.setItemChecked(
													hk.d100.PlayersActivity.currentChannelBeingDisplayed,
													true);
								} catch (Throwable t) {
									Log.e("setting checked on the menu",
											"threw " + t);
								}

								ChannelOne channelOneFragment = instance.channelOneFragment;
								if (channelOneFragment != null) {
									channelOneFragment
											.determineMenuNumberForChannel();
								}
							}
						});
					} catch (Exception e1) {
						Log.e("Exception occured trying to scroll", " "
								+ e1.getMessage() + " "
								+ e1.getClass().toString());
					}

					scrollView.smoothScrollTo(scrollTo, 0);

					ChannelOne channelOneFragment = instance.channelOneFragment;
					ChannelTwo channelTwoFragment = instance.channelTwoFragment;
					ArchivePlayer archiveFragment = instance.archiveFragment;
					ChannelThree channelThreeFragment = instance.channelThreeFragment;
				}
			}
		}

	}

	static class ClickListenerForScrolling implements View.OnClickListener {
		View menu;
		HorizontalScrollView scrollView;

		boolean menuOut = false;
		boolean isOnLeft;

		public ClickListenerForScrolling(HorizontalScrollView scrollView,
				View menu, boolean isOnLeft) {
			super();
			this.scrollView = scrollView;
			this.menu = menu;
			this.isOnLeft = isOnLeft;
		}

		@Override
		public void onClick(View v) {
			menu.getContext();
			int menuWidth = menu.getMeasuredWidth();

			Log.e("ClickListenerForScrolling",
					"v is " + v + " isOnLeft is " + isOnLeft
							+ " time now is ");

			// Ensure menu is visible
			menu.setVisibility(View.VISIBLE);

			if (!menuOut) {
				// Scroll to reveal menu
				int left;
				if (isOnLeft) {
					left = 0;
				} else {
					left = scrollView.getMeasuredWidth();
				}
				scrollView.smoothScrollTo(left, 0);
			} else {
				// Scroll so menu isn't on screen
				int left;
				if (isOnLeft) {
					left = menuWidth;
				} else {
					left = scrollView.getMeasuredWidth() - menuWidth;
				}
				scrollView.smoothScrollTo(left, 0);
			}
			menuOut = !menuOut;
		}

	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class ChannelSectionsPagerAdapter extends FragmentPagerAdapter {

		public ChannelSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void resetFirstTimeVolumeFlag() {
			if (channelOneFragment != null) {
				channelOneFragment.firstTimeInVolumeSliderBlock = true;
			}
			if (channelTwoFragment != null) {
				channelTwoFragment.firstTimeInVolumeSliderBlock = true;
			}
			if (archiveFragment != null) {
				archiveFragment.firstTimeInVolumeSliderBlock = true;
			}
			if (channelThreeFragment != null) {
				channelThreeFragment.firstTimeInVolumeSliderBlock = true;
			}
			if (channelFourFragment != null) {
				channelFourFragment.firstTimeInVolumeSliderBlock = true;
			}
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;

			if (position == 0) {
				Log.e("Instantiated Chaanel 1", "ok");
				if (channelOneFragment == null) {
					channelOneFragment = new ChannelOne();
				}
				resetFirstTimeVolumeFlag();
				f = channelOneFragment;
			} else if (position == 1) {
				Log.e("D100ChannelTwo", "Instantiated Chaanel 2 ok");
				if (channelTwoFragment == null) {
					channelTwoFragment = new ChannelTwo();
				}

				Log.e("D100ChannelTwo", "fragment2 is " + channelTwoFragment);
				resetFirstTimeVolumeFlag();
				f = channelTwoFragment;
			} else if (position == 4) {
				if (archiveFragment == null) {
					archiveFragment = new ArchivePlayer();
				}
				resetFirstTimeVolumeFlag();
				f = archiveFragment;
			} else if (position == 2) {
				if (channelThreeFragment == null) {
					channelThreeFragment = new ChannelThree();
				}
				resetFirstTimeVolumeFlag();
				f = channelThreeFragment;
			} else if (position == 3) {
				if (channelFourFragment == null) {
					channelFourFragment = new ChannelFour();
				}
				resetFirstTimeVolumeFlag();
				f = channelFourFragment;
			}

			return f;
		}

		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			Locale l = Locale.getDefault();

			switch (position) {
			case 0:
				return getString(R.string.channel_one).toUpperCase(l);
			case 1:
				return getString(R.string.channel_two).toUpperCase(l);
			case 2:
				return getString(R.string.channel_three).toUpperCase(l);
			case 3:
				return getString(R.string.channel_four).toUpperCase(l);
			}

			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			Object obj = super.instantiateItem(container, position);
			if (mChannelChangerViewPager != null
					&& mChannelChangerViewPager instanceof JazzyViewPager
					&& Build.VERSION.SDK_INT > 10) {
				((JazzyViewPager) mChannelChangerViewPager)
						.setObjectForPosition(obj, position);
			}

			return obj;

		}
	}

	class DownloadStatusQueryNoResumeOlderThanGingerBread extends
			AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			Log.e("PartFileDownloadsStatusOlderThanGingerBread",
					"in DownloadStatusQueryNoResumeOlderThanGingerBread onPreExecute");
			if (downloadsFragment != null && downloadsFragment.refresherRunner != null) {
				downloadsFragment.refresherRunner.run();
			}

			if (d100ArchiveFragment != null && d100ArchiveFragment.slf != null) {
				(d100ArchiveFragment.slf).notifyDataSetChanged();
			}

			if (archiveFragment != null) {
				archiveFragment.fillOutScreenForSRPThreadSafe();
			}
		}

		@Override
		public Void doInBackground(Void... arg0) {

			Log.e("PartFileDownloadsStatusOlderThanGingerBread",
					"in DownloadStatusQueryNoResumeOlderThanGingerBread doInBackground");

			try {
				Thread.sleep(2500);
			} catch (Throwable t) {
				Log.e("PartFileDownloadsStatusOlderThanGingerBread",
						"throwable ", t);

			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			Log.e("PartFileDownloadsStatusOlderThanGingerBread",
					"in DownloadStatusQueryNoResumeOlderThanGingerBread onPostExecute");

			if (!isFinishing() || instance == null) {
				new DownloadStatusQueryNoResumeOlderThanGingerBread()
						.execute(new Void[0]);
			}

		}

	};

	public class ChannelTitleSectionsPagerAdapter extends FragmentPagerAdapter {

		public ChannelTitleSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return new BlankFragment();
		}

		@Override
		public int getCount() {
			return 7;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.monday).toUpperCase(l);
			case 1:
				return getString(R.string.tuesday).toUpperCase(l);
			case 2:
				return getString(R.string.wednesday).toUpperCase(l);
			case 3:
				return getString(R.string.thursday).toUpperCase(l);
			case 4:
				return getString(R.string.friday).toUpperCase(l);
			case 5:
				return getString(R.string.saturday).toUpperCase(l);
			case 6:
				return getString(R.string.sunday).toUpperCase(l);
			}
			return null;
		}
	}

	public class ImageObtainerThread extends Thread {
		Program program;
		ImageView iv;

		ImageObtainerThread(Program p, ImageView v) {
			program = p;
			iv = v;
		}

		@Override
		public void run() {
			new DatabaseHandler(PlayersActivity.this);
			Drawable drawable = null;

			if (program != null) {
				drawable = program.getImageDrawable();
			}

			if (iv != null) {
				final Drawable d = drawable;
				iv.post(new Runnable() {
					public void run() {
						Log.e("Setting the imageView", "program is " + program
								+ " program.imageDrawable is "
								+ ((program == null) ? "null" : d) + " iv is " + iv);

						if (program == null || iv == null || d == null) {
							return;
						}

						iv.setTag(program);
						iv.setImageDrawable(d);
						iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						iv.invalidate();
					}

				});
			}
		}
	}

	static class ImagesRetriever extends Thread {

		PlayersActivity pa;
		static Thread imageRetrieverInstance;
		int reqDim;
		int channelNo;

		public static Thread getInstance(PlayersActivity pla, int currentChannel) {
			if (imageRetrieverInstance == null) {
				imageRetrieverInstance = new ImagesRetriever(pla, currentChannel);
			}
			return imageRetrieverInstance;
		}

		private ImagesRetriever(PlayersActivity pla, int currentChannel) {
			pa = pla;

			reqDim = ((isTablet() || isXHdpi()) ? 250 : (isSmall() ? 100 : 175));
			channelNo = currentChannel;
		}

		boolean isRunning = false;

		boolean didObtainAnImage = false;

		public Drawable drawableOtainer(String url) {
			Drawable drawable = null;
			try {
				URL urlInstance = new URL(url + "&size=" + reqDim);
				HttpURLConnection DAOurlConnection = (HttpURLConnection) urlInstance
						.openConnection();
				DAOurlConnection.setRequestProperty("User-agent",
						"Mozilla/4.0");

				DAOurlConnection.connect();

				InputStream input = DAOurlConnection.getInputStream();

				Bitmap x = BitmapFactory.decodeStream(input);
				drawable = new BitmapDrawable(pa.getResources(), x);

				didObtainAnImage = true;
			} catch (Throwable t) {
				Log.e("Caught throwable durin image retrival",
						"type is" + t.getClass().toString());

				drawable = null;
			}

			return drawable;
		}

		@Override
		public void run() {
			if (pa == null || pa.isFinishing()) {
				imageRetrieverInstance = null;
				return;
			}

			didObtainAnImage = false;

			Log.e("PlayersActivityScheduleDoInBackSize",
					"I'm in run of imageretrival,\t the size of imageRetrievalPrograms is"
							+ ((pa.imageRetrievalPrograms != null) ? pa.imageRetrievalPrograms
									.size() : "null"));
			new DatabaseHandler(pa);
			Program p;

			long startTime = System.currentTimeMillis();

			int i = 0;

			while (pa.imageRetrievalPrograms != null
					&& i < pa.imageRetrievalPrograms.size()) {
				try {

					long currentTimeInside = System.currentTimeMillis()
							- startTime;
					Log.e("AlarmReceiver image retriever loop",
							"The time current time inside is "
									+ currentTimeInside);
					if (instance == null || instance.isFinishing() || currentTimeInside >= 15000) {
						imageRetrieverInstance = null;
						return;
					}

					p = pa.imageRetrievalPrograms.get(i);

					/*
					 * Text based program has no image
					 */
					Drawable d = null;
					if (p.image != null && p.image.length() > 0) {
						d = drawableOtainer(p.image);
						p.setImageDrawable(d, instance);

						if (d != null) {
							Log.e("PlayersActivtyImagesRetriever",
									"obtained an image for p " + p.pid);
						}
					}

					Log.e("AlarmReceiver image retriever loop",
							"afterwards, current time inside is "
									+ currentTimeInside);


					if (d != null && pa != null) {
						if (pa.isCurrentProgram(p, 0)) {
							pa.updateImage(p, 0);
						} else {
							if (pa.isCurrentProgram(p, 1)) {
								pa
										.updateImage(p, 1);
							}
						}
					}
				} catch (Throwable e1) {

				}

				i++;
			}
			Log
					.e("didObtainAnImage is ",
							" " + didObtainAnImage);
			try {
				if (pa.favoritesFragment != null) {
					pa.favoritesFragment.getView().post(new Runnable() {

						
						public void run() {
							FavoritesViewGroup vg = (FavoritesViewGroup) pa.favoritesFragment
									.getView().findViewById(R.id.text);
							vg.setOrReplaceBitmap(pa.favoritesFragment.placeHolderBitmap);
						}

					});
				}
			} catch (Throwable t) {

				Log.e("PlayersActivityScheduleDoInBackSize",
						"Exception occured, " + t.getClass());

				String message = " " + t.getMessage() + "\n";
				for (StackTraceElement st : t.getStackTrace()) {
					message = message + " " + st + "\n";
				}

				Log.e("PlayersActivityScheduleDoInBackSize",
						"The message is , " + message);
			}
			imageRetrieverInstance = null;

			Log.e("PlayersActivityScheduleDoInBackSize",
					"I'm in run of imageretrival, the number of images completed is RetrievalPrograms is"
							+ i);

			return;
		}

	}

	class LongToastRun extends Thread {
		ToastShow toastShow;
		ToastHider toastHide;

		Toast mToast;
		boolean mStopThread;
		boolean isRunning;

		LongToastRun(Toast t) {
			mToast = t;
			toastHide = new ToastHider(t);
			mStopThread = false;
			isRunning = false;
		}

		public void doStop() {
			mStopThread = true;
		}

		@Override
		public void run() {
			isRunning = true;

			Log.e("LongToastRun", "in run block");
			try {
				Log.e("LongToastRun", "in try block");
				while (!mStopThread && mToast != null && h != null
						&& !isFinishing()) {
					Log.e("LongToastRun", "toastshow is " + toastShow);
					if (toastShow != null) {
						Log.e("LongToastRun", "removing callbacks");
						h.removeCallbacks(toastShow);
					}

					Log.e("LongToastRun", "new toast object");
					toastShow = new ToastShow(mToast);
					Log.e("LongToastRun", "about to post");
					h.post(toastShow);
					Log.e("LongToastRun", "posted, sleeping");
					Thread.sleep(2500);
				}
			} catch (Throwable e1) {
				Log.e("LongToastRun", "exception occured", e1);
			}

			Log.e("LongToastRun", "toastshow is " + toastShow);
			if (toastShow != null) {
				Log.e("LongToastRun", "removing callbacks");
				h.removeCallbacks(toastShow);
			}

			Log.e("LongToastRun", "toastHide is " + toastHide);
			if (h != null) {
				Log.e("LongToastRun", "toastHide posting");
				h.post(toastHide);
			}

			isRunning = false;
		}
	};

	class ToastHider implements Runnable {

		Toast mToast;

		ToastHider(Toast t) {
			mToast = t;
		}

		@Override
		public void run() {
			Log.e("LongToastRun", "in run of toastshow mToast is " + mToast);

			if (mToast != null) {
				Log.e("LongToastRun", "cancelling toast");
				mToast.cancel();
			}
		}
	};

	class ToastShow implements Runnable {

		Toast mToast;

		ToastShow(Toast t) {
			mToast = t;
		}

		@Override
		public void run() {
			Log.e("LongToastRun", "in run of toastshow mToast is " + mToast);

			if (mToast != null) {
				Log.e("LongToastRun", "showing toast");
				mToast.show();
			}
		}
	};

	public class OtherViewsSectionAdapter extends FragmentStatePagerAdapter {

		public int getCount() {
			return 1;
		}

		public OtherViewsSectionAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {

			otherViews.setVisibility(View.VISIBLE);

			Log.e("Instantiated otherView getItem", "position is" + position
					+ " positionOutside is " + positionOutside);

			// positionOutside selects which page the single slot shows
			switch (positionOutside) {

			case 0:
				Fragment ret;
				{
					Log.e("Instantiated Report Sender", "ok");
					if (reportSenderFragment == null) {
						reportSenderFragment = new ReportSender();
					}
					ReportSender.doResetForm = true;
					ret = reportSenderFragment;
				}
				return ret;
			case 1:
				Fragment ret1;
				{
					Log.e("Instantiated Contact Us", "ok");
					if (contactUsFragment == null) {
						contactUsFragment = new ContactUs();
					}
					ret1 = contactUsFragment;
				}
				return ret1;
			case 2:
				Fragment ret2 = null;
				Log.e("playerPreferencesFragment is", " " + playerPreferencesFragment);
				if (playerPreferencesFragment == null) {
					playerPreferencesFragment = new PlayerPreferences();
				}
				ret2 = playerPreferencesFragment;
				return ret2;
			case 3:
				Fragment ret3 = null;
				Log.e("favoritesFragment is", " " + favoritesFragment);
				if (favoritesFragment == null) {
					favoritesFragment = new FavoritesActivity();
				}
				ret3 = favoritesFragment;
				return ret3;
			case 4:
				Fragment ret4 = null;
				Log.e("webViewsPageFragment is", " " + webViewsPageFragment);
				if (webViewsPageFragment == null) {
					webViewsPageFragment = new WebViewsPage();
				}
				ret4 = webViewsPageFragment;
				return ret4;
			case 5:
				ret2 = null;
				{
					Log.e("Instantiated AboutUs", "ok");
					if (aboutUsFragment == null) {
						aboutUsFragment = new AboutUs();
					}
					ret2 = aboutUsFragment;
				}
				return ret2;
			case 6:
				ret2 = null;
				{
					Log.e("Instantiated Privacypolicy", "ok");
					if (privacyPolicyFragment == null) {
						privacyPolicyFragment = new PrivacyPolicy();
					}
					ret2 = privacyPolicyFragment;
				}

				return ret2;
			case 7:
				ret2 = null;
				{
					Log.e("OtherViewsAdapter", "Instantiated Privacypolicy");
					if (membersLoginFragment == null) {
						membersLoginFragment = new D100MembersLogin();
					}
					ret2 = membersLoginFragment;
				}

				return ret2;

			case 8:
				ret2 = null;
				{
					Log.e("OtherViewsAdapter", "Instantiated Privacypolicy");
					if (d100ArchiveFragment == null) {
						d100ArchiveFragment = new D100Archive();
					}
					ret2 = d100ArchiveFragment;
				}

				return ret2;
			case 9:
				ret2 = null;
				{
					Log.e("OtherViewsAdapter", "Instantiated Privacypolicy");
					if (downloadsFragment == null) {
						downloadsFragment = new Downloads();
					}
					ret2 = downloadsFragment;
				}

				return ret2;

			default:
				ret2 = new BlankFragment();
				return ret2;
			}

		}

		@Override
		public CharSequence getPageTitle(int position) {
			String val = null;
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				val = getString(R.string.channel_one).toUpperCase(l);
				break;
			case 1:
				val = getString(R.string.channel_two).toUpperCase(l);
				break;
			case 2:
				val = getString(R.string.channel_three).toUpperCase(l);
				break;
			case 3:
				val = getString(R.string.channel_four).toUpperCase(l);
				break;

			}

			return val;
		}
	}

	class ScheduleOrganiser extends AsyncTask<Void, Void, Void> {

		boolean doScrollUptoCurrentItem = false;
		int channelNo;
		boolean skipScheduleNewCheck;

		ScheduleOrganiser(int cNo) {
			channelNo = cNo;
			skipScheduleNewCheck = false;
		}

		ScheduleOrganiser(int cNo, boolean sSNC) {
			channelNo = cNo;
			skipScheduleNewCheck = sSNC;
		}

		private boolean onlyGetFromDB;

		public ScheduleOrganiser(int cNo, boolean b, boolean c) {
			channelNo = cNo;
			skipScheduleNewCheck = b;
			onlyGetFromDB = c;
			isFreshSchedule = !c;
		}

		@Override
		protected synchronized Void doInBackground(Void... params) {

			Log.e("PlayersActivityScheduleDoInBack", "scheduleOrganiserIsRunning is "
					+ scheduleOrganiserIsRunning + " 1 ");

			if (!scheduleOrganiserIsRunning) {
				scheduleOrganiserIsRunning = true;

				getLocalTimeFrom(D100Application.SERVER_TO_USE
						+ "getCurrentTime.php?offset=");

				Log.e("PlayersActivityScheduleDoInBack", "scheduleOrganiserIsRunning is "
						+ scheduleOrganiserIsRunning + " 1.25 ");

				if (!skipScheduleNewCheck) {
					checkIfNewSchedule(D100Application.SERVER_TO_USE
							+ "checkSchedule.php?sid=", 1);
				}

				Log.e("PlayersActivityScheduleDoInBack", "scheduleOrganiserIsRunning is "
						+ scheduleOrganiserIsRunning + " 1.5 ");

				processMessageNew(D100Application.SERVER_TO_USE
						+ "fetchSchedule.php?offset=" + (offset / 1000));

				Log.e("PlayersActivityScheduleDoInBack", "scheduleOrganiserIsRunning is "
						+ scheduleOrganiserIsRunning + " 2 ");

				if (imageRetrievalPrograms != null
						&& imageRetrievalPrograms.size() > 0) {
					Thread t = ImagesRetriever.getInstance(
							PlayersActivity.this,
							currentChannelBeingDisplayed);
					try {
						if (t.getState() == Thread.State.NEW && !t.isAlive()) {
							Log.e("PlayersActivityScheduleDoInBackSize",
									"images retrieval starting, size is "
											+ imageRetrievalPrograms.size());
							t.start();
						}
					} catch (Throwable e) {
					}
				}

				if (PlayersActivity.contentValid()
						&& PlayersActivity.instance != null) {
					PlayersActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timeToSleep();
						}
					});
				}

				scheduleOrganiserIsRunning = false;
				Log.e("PlayersActivityScheduleDoInBack", "scheduleOrganiserIsRunning is "
						+ scheduleOrganiserIsRunning + " 3 ");
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			Log.e("PlayersActivityScheduleOnPost", "scheduleOrganiserIsRunning is "
					+ scheduleOrganiserIsRunning + " 1 ");
			if (!scheduleOrganiserIsRunning) {
				Log.e("PlayersActivitySchedOnPost", " currentChannelBeingDisplayed is "
						+ currentChannelBeingDisplayed);
				channelName
						.setSelection((currentChannelBeingDisplayed) % 4);

				if (PlayersActivity.instance != null)
				{
					if (PlayersActivity.instance != null
							&& PlayersActivity.instance.channelOneFragment != null) {
							PlayersActivity.instance.channelOneFragment.hideLoadingView();
					}
					if (PlayersActivity.instance != null
							&& PlayersActivity.instance.channelTwoFragment != null) {
						PlayersActivity.instance.channelTwoFragment.hideLoadingView();
					}
					if (PlayersActivity.instance != null
							&& PlayersActivity.instance.channelThreeFragment != null) {
						PlayersActivity.instance.channelThreeFragment.hideLoadingView();
					}
					if (PlayersActivity.instance != null
							&& PlayersActivity.instance.channelFourFragment != null) {
						PlayersActivity.instance.channelFourFragment.hideLoadingView();
					}
					Log.e("PlayersActivityScheduleOnPost",
							"scheduleOrganiserIsRunning is " + scheduleOrganiserIsRunning + " 2 ");
					Log.e("PlayersActivity", "I'm in scheduleorganiser onpostexecute");
					// The map is keyed by channel 1 to 4, like Program.cid, while setCurrentProgram
					// takes 0 to 3. Key 1 pairs with index 0.
					HashMap<Integer, TimeSlot> tSlotsNow = getCurrentProgram(PlayersActivity.this);
					TimeSlot tChOne = null;
					Log.e("PlayersActiSchedonPosExecute", "tSlotsNow is " + tSlotsNow + "  ");
					if (tSlotsNow != null) {
						tChOne = tSlotsNow.get(new Integer(1));
					}
					Log.e("PlayersActiSchedOrgonPosExecute", "tChOne is " + tChOne + "  ");
					Program pChOne = null;
					if (tChOne != null) {
						pChOne = PlayersActivity.nameOfProgramWithId(tChOne.pid);

					}

					TimeSlot tChTwo = null;
					if (tSlotsNow != null) {
						tChTwo = tSlotsNow.get(new Integer(2));
					}
					Log.e("PlayersActiSchedOrgonPosExecute", "tChTwo is " + tChTwo + "  ");
					Program pChTwo = null;
					if (tChTwo != null) {
						pChTwo = PlayersActivity.nameOfProgramWithId(tChTwo.pid);

					}

					TimeSlot tChThree = null;
					if (tSlotsNow != null) {
						tChThree = tSlotsNow.get(new Integer(3));
					}
					Log.e("PlayersActiSchedOrgonPosExecute", "tChThree is " + tChThree + "  ");
					Program pChThree = null;
					if (tChThree != null) {
						pChThree = PlayersActivity.nameOfProgramWithId(tChThree.pid);

					}
					Log.e("PlayersActiSchedOrgonPosExecute", "pChThree is " + pChThree + "  ");

					TimeSlot tChFour = null;
					if (tSlotsNow != null) {
						tChFour = tSlotsNow.get(new Integer(4));
					}
					Log.e("PlayersActiSchedOrgonPosExecute", "tChFour is " + tChFour + "  ");
					Program pChFour = null;
					if (tChFour != null) {
						pChFour = PlayersActivity.nameOfProgramWithId(tChFour.pid);

					}
					Log.e("PlayersActivityScheduleOnPost",
							"scheduleOrganiserIsRunning is " + scheduleOrganiserIsRunning + " 3 ");

						if (PlayersActivity.contentValid()) {
							Log.e("PlayersActivitySched", "I'm about to set the adapter");
							try {
								Log.e("PlayersActivityScheduleOnPost",
										"I'm starting up for firstTime " + isStartingUpFirstTime);
								isStartingUpFirstTime = false;
								Log.e("PlayersActivityScheduleOnPost",
										"Inside if of I'm starting up for firstTime 1 "
												+ isStartingUpFirstTime);

								mScheduleChangerViewPager
										.setAdapter(mChannelScheduleSectionsPagerAdapter);
								Log.e("PlayersActivityScheduleOnPost",
										"Inside if of I'm starting up for firstTime 2 "
												+ isStartingUpFirstTime);
								mScheduleChangerViewPager
										.setCurrentItem((currentChannelBeingDisplayed) % 4);
								Log.e("PlayersActivityScheduleOnPost",
										"Inside if of I'm starting up for firstTime 3 "
												+ isStartingUpFirstTime);

								channelName
										.setSelection((currentChannelBeingDisplayed) % 4);

								Log.e("PlayersActivityScheduleOnPost",
										"Inside if of I'm starting up for firstTime 4 "
												+ isStartingUpFirstTime);

								if (instance != null)
								{
									Log.e("PlayersActivityScheduleOnPost", "pChOne is " + pChOne + "  ");
									Log.e("PlayersActivityScheduleOnPost", "pChTwo is " + pChTwo + "  ");
									if (pChOne != null && pChOne.cid == 1) {
										instance.setCurrentProgram(pChOne, 0);
									}
									if (pChTwo != null && pChTwo.cid == 2) {
										instance.setCurrentProgram(pChTwo, 1);
									}
									if (pChThree != null && pChThree.cid == 3) {
										instance.setCurrentProgram(pChThree, 2);
									}
									if (pChFour != null && pChFour.cid == 4) {
										instance.setCurrentProgram(pChFour, 3);
									}
								}

								Log.e("PlayersActivityScheduleOnPost", "fragment 5 is "
										+ scheduleChannelOneFragment);
								Log.e("PlayersActivityScheduleOnPost",
										"scheduleOrganiserIsRunning is " + scheduleOrganiserIsRunning + " 4 ");
								if (scheduleChannelOneFragment != null)
								{
									Log.e("I'm reseting the schedule list adapter inonpostexeccute", "ok");
									scheduleChannelOneFragment.getView().post(new Runnable() {
										@Override
										public void run() {
											// Stuff that updates the UI
											if (scheduleChannelOneFragment != null) {
												ScheduleChannelOne.showDay = ampm.getSelectedItemPosition();
												PlayersActivity.shouldScrollUptoCurrentItem = true;
												Log.e("PlayersActivityScheduleOnPost",
														"I'm setting the adapter for channel 1");

												scheduleChannelOneFragment.getDaySchedule(ScheduleChannelOne.showDay);
											}
										}
									});
								} else {
									Log.e("PlayersActivityScheduleOnPost",
											"I did not set the adapter for Channel 1");
								}

								if (scheduleChannelTwoFragment != null) {
									Log.e("PlayersActivityScheduleOnPost",
											"I'm reseting the schedule list adapter inonpostexeccute");
									scheduleChannelTwoFragment.getView().post(new Runnable() {
										@Override
										public void run() {
											// Stuff that updates the UI
											if (scheduleChannelTwoFragment != null) {
												ScheduleChannelTwo.showDay = ampm.getSelectedItemPosition();
												PlayersActivity.shouldScrollUptoCurrentItem = doScrollUptoCurrentItem;
												Log.e("PlayersActivityScheduleOnPost",
														"I'm setting the adapter for channel 2");

												scheduleChannelTwoFragment.getDaySchedule(ScheduleChannelTwo.showDay);
											}
										}
									});
								} else {
									Log.e("PlayersActivityScheduleOnPost",
											"I did not set the adapter for Channel 2");
								}

								if (scheduleChannelThreeFragment != null) {
									Log.e("PlayersActivityScheduleOnPost",
											"I'm reseting the schedule list adapter inonpostexeccute");
									scheduleChannelThreeFragment.getView().post(new Runnable() {
										@Override
										public void run() {
											// Stuff that updates the UI
											if (scheduleChannelThreeFragment != null) {
												ScheduleChannelThree.showDay = ampm.getSelectedItemPosition();
												PlayersActivity.shouldScrollUptoCurrentItem = doScrollUptoCurrentItem;
												Log.e("PlayersActivityScheduleOnPost",
														"I'm setting the adapter for channel 3");

												scheduleChannelThreeFragment.getDaySchedule(ScheduleChannelThree.showDay);
											}
										}
									});
								} else {
									Log.e("PlayersActivityScheduleOnPost",
											"I did not set the adapter for Channel 3");
								}

								isStartingUpFirstTime = false;
								Log.e("PlayersActivityScheduleOnPost",
										"scheduleOrganiserIsRunning is " + scheduleOrganiserIsRunning + " 7 ");

								Log.e("PlayersActivitySchedOnPost", " setting selection ");
								channelName
										.setSelection((currentChannelBeingDisplayed) % 4);

							} catch (Throwable e) {
								StackTraceElement[] stes = e.getStackTrace();
								String message = " " + e.getMessage() + "\n";
								for (StackTraceElement st : stes) {
									message += st + "\n";
								}
								Log.e(" throwable in schedule organiser ", " "
										+ message);
								return;

							}
						} else if (contentInvalid()) {

							setCurrentProgram(null, 0);
							setCurrentProgram(null, 1);
							setCurrentProgram(null, 2);
							setCurrentProgram(null, 3);

							showNoScheduleInfoLayouts();

							isStartingUpFirstTime = true;
						}
					}
				}
			}

		public void onPreExecute()
		{
			shouldScrollUptoCurrentItem = false;
			Log.e("PlayersActivityScheduleOnPre", "scheduleOrganiserIsRunning is "+scheduleOrganiserIsRunning+" 1 ");
			
			if ((channelOneFragment!=null)&& (channelOneFragment.broadcorner!=null))
			{
				channelOneFragment.broadcorner.reload();
			}
			if ((channelTwoFragment!=null)&& (channelTwoFragment.broadcorner!=null))
			{
				channelTwoFragment.broadcorner.reload();
			}
			
			if ((channelFourFragment!=null)&& (channelFourFragment.broadcorner!=null))
			{
				channelFourFragment.broadcorner.reload();
			}
			if (isStartingUpFirstTime)
			{
				if ((instance.channelOneFragment!=null))
				{
					if (contentInvalid() && (instance.channelOneFragment.getView()!=null))
					{
						
						final Runnable r = new Runnable()
						{
							public void run() 
							{
								if (instance!=null)
								{
									if (instance.channelOneFragment!=null)
									{
										instance.channelOneFragment.showLoadingView();
									}
								
									if (instance.channelTwoFragment!=null)
									{
										instance.channelTwoFragment.showLoadingView();
									}
									
									if (instance.channelThreeFragment!=null)
									{
										instance.channelThreeFragment.showLoadingView();
									}
								
									if (instance.channelFourFragment!=null)
									{
										instance.channelFourFragment.showLoadingView();
									}
								}
							}
						};
						
						instance.channelOneFragment.getView().post(r);
					}
					else
					if (contentValid())
					{
						onPostExecute(null);
					}		
				}
			}
			Log.e("PlayersActivityScheduleOnPre", "scheduleOrganiserIsRunning is "+scheduleOrganiserIsRunning+" 2 ");
			
			if (hasExecutedForScrolling)
			{
				hasExecutedForScrolling = false;
				shouldScrollUptoCurrentItem = true;
				
				doScrollUptoCurrentItem = true;
				
			{
				int left = instance.lsv.getChildAt(0).getMeasuredWidth();
				instance.lsv.smoothScrollTo(left,0);
				
				mScheduleChangerViewPager.setCurrentItem((currentChannelBeingDisplayed%4));
				channelName.setSelection((currentChannelBeingDisplayed%4));
				rightMenuShowing = true;
				leftMenuShowing = false;
				if ((instance!=null)&&(instance.ampm!=null))
				{
					final Runnable r = new Runnable()
					{
	
						public void run() 
						{
							if ((instance!=null)&&(instance.ampm!=null))
							{
								instance.ampm.setSelection(selectDay,true);
							}
							
							
							if (scheduleChannelOneFragment!=null)
							{
								if (scheduleChannelOneFragment.programListView!=null)
								{
									int position = getCurrentProgramPosition();
									if (position<0)
									{
										position = 0;
									}
									scheduleChannelOneFragment.programListView.setSelection(position);
									scheduleChannelOneFragment.hideAllDetails();
								}
							}
							
							
							if (scheduleChannelTwoFragment!=null)
							{
								if (scheduleChannelTwoFragment.programListView!=null)
								{
									int position = getCurrentProgramPosition(D100Application.CHANNEL_TWO_POSITION);
									if (position<0)
									{
										position = 0;
									}
									scheduleChannelTwoFragment.programListView.setSelection(position);
									scheduleChannelTwoFragment.hideAllDetails();
								}
							}
							
							if (scheduleChannelThreeFragment!=null)
							{
								if (scheduleChannelThreeFragment.programListView!=null)
								{
									int position = getCurrentProgramPosition(D100Application.CHANNEL_THREE_POSITION);
									if (position<0)
									{
										position = 0;
									}
									scheduleChannelThreeFragment.programListView.setSelection(position);
									scheduleChannelThreeFragment.hideAllDetails();
								}
							}
							
							if (scheduleChannelFourFragment!=null)
							{
								if (scheduleChannelFourFragment.programListView!=null)
								{
									int position = getCurrentProgramPosition(D100Application.CHANNEL_FOUR_POSITION);
									if (position<0)
									{
										position = 0;
									}
									scheduleChannelFourFragment.programListView.setSelection(position);
									scheduleChannelFourFragment.hideAllDetails();
								}
							}
						}
					};
					
					instance.ampm.post(r);
				}
			}
			
			}
			Log.e("PlayersActivityScheduleOnPre", "scheduleOrganiserIsRunning is "+scheduleOrganiserIsRunning+" 3 ");
		}
	}
	static class SizeCallbackForMenu implements MyHorizontalScrollView.SizeCallback 
	{
		int btnWidth;
		View btnSlide;
		
		public SizeCallbackForMenu(int btnWidth) 
		{
			this.btnWidth = btnWidth;
			
		}
		
		public void getViewSize(int idx, int w, int h, int[] dims)
		{
			dims[0] = w;
			dims[1] = h;
			
			if (instance!=null)
			{
				if (idx == 0) 
				{  
					dims[0] = instance.leftMenu.getMeasuredWidth();
				}
				else
				if (idx == 2)
				{
		            Display display = instance.getWindowManager().getDefaultDisplay(); 
		            
		            
			        DisplayMetrics metrics = instance.getResources().getDisplayMetrics();
			        PlayerPreferences.dpi = metrics.densityDpi;
			        dims[0] = (int)((display.getWidth() - (PlayerPreferences.convertDpToPixel(60))));
					
				}
			}
		}
		
		public void onGlobalLayout() 
		{
			System.out.println("btnWidth=" +btnWidth);
		}
	}
	public class VideoLinkFinder extends AsyncTask<Void, Void, Void>
	{
		String authSting;
		int channelNo;
		int region;
		String theLinkOfArchive;
		ImageView spinner;
		View v;
		public VideoLinkFinder(int i, int r)
		{
			channelNo = i;
			region = r;
			theLinkOfArchive = null;
			if (D100Service.isPaidChannel((i-1), r))
			{
				getUserNamePassword();
				authSting = getAuthString();
				
				VideoPlayer.theLink = D100Application.getServerToUseFivePointZero(false)+"/tv.php?channel=2&auth="+urlEncoded(authSting);
			}
		}
		
		public VideoLinkFinder(SearchResultPost link)
		{
			getUserNamePassword();
			authSting = getAuthString();
			
			theLinkOfArchive = D100Application.getServerToUseFivePointZero(true)+"/archive_watch_video.php?"+"auth="+urlEncoded(authSting)+"&tv="+urlEncoded(link.watch_link)+"&title="+urlEncoded(link.title);
			// the query carries the auth string, so only the part before it is logged
			Log.e("D100ArchiveVideoChecker", "The link i will access is "+theLinkOfArchive.split("\\?")[0]);
		}

		
		protected Void doInBackground(Void... params)
		{
			getTvLink();
			
			return null;
		}

		
		public void getTvLink() 
		{
			Log.e("D100ArchivesVideoChecker","gettvlink theLinkOfArchive is "+String.valueOf(theLinkOfArchive).split("\\?")[0]);
			String theLinkToUse = VideoPlayer.theLink;

			try 
			{
				if (!isEmptyOrNull(theLinkOfArchive))
				{
					
					Log.e("D100ArchivesVideoChecker","about to make client and post");
					
					HttpParams httpParameters = new BasicHttpParams();		
					int timeoutConnection = (Build.VERSION.SDK_INT > 10) ? 10000:30000;
					int timeoutSocket =  (Build.VERSION.SDK_INT > 10) ? 15000:40000;
					
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
					
					HttpPost httpPost = new HttpPost(theLinkOfArchive);
					Log.e("D100ArchivesVideoChecker","I made HttpPost");
					HttpResponse response = httpClient.execute(httpPost);
					HttpEntity entity = response.getEntity();
			        InputStream in = entity.getContent();
			        
			        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
			        StringBuilder sb = new StringBuilder();
			        String line = null;
			        Log.e("D100ArchivesVideoChecker","reading to start");
			        while ((line = reader.readLine()) != null) 
			        {
			            sb.append(line + "\n");
			        }
			        in.close();
			        Log.e("D100ArchivesVideoChecker","sb is "+sb);
					if ((sb==null)||(sb.length()<1))
					{
						theLinkToUse = "";
					}
					else
					{
						theLinkToUse = theLinkOfArchive;
					}
				}
				else
				{
					
					URL url = new URL(VideoPlayer.theLink);
					URLConnection con = url.openConnection();
					InputStream in = con.getInputStream();
					String encoding = con.getContentEncoding();
					encoding = encoding == null ? "UTF-8" : encoding;
					String message = IOUtils.toString(in, encoding);
					Log.e("D100ArchivesVideoChecker","The message is "+message);
					if ((message==null)||(message.trim().length()<1))
					{
						theLinkToUse = "";
					}
					else
					{
						
						theLinkToUse = D100Application.SERVER_TO_USE+"tv.php?channel="+channelNo+((D100Service.isPaidChannel((channelNo-1), region))?("&auth="+urlEncoded(authSting)):"");
					}
					
					Log.e("D100ArchivesVideoChecker", "theLinkOfArchive link is "+String.valueOf(theLinkToUse).split("\\?")[0]);
					
				}
				
				
			} 
			catch (Throwable e1)
			{
				theLinkToUse = "error";
				e1.printStackTrace();
			}
			
			VideoPlayer.theLink = theLinkToUse;
		}

		
		
		
		public void onPostExecute(Void result)
		{
			Log.e("LongToastRun", "videolinkfinder in onpostexecute calling doshowtoast");
			doStopShowingToast();
			if ((instance!=null)&&(instance.channelOneFragment!=null)&&(instance.channelOneFragment.video!=null))
			{
				instance.channelOneFragment.video.setEnabled(!NonTvDevices.isCurrentDeviceNonTv());
			}
			
			if ((instance!=null)&&(instance.channelTwoFragment!=null)&&(instance.channelTwoFragment.video!=null))
			{
				Log.e("VVPlayer","re enabling channel 2 video button");
				instance.channelTwoFragment.video.setEnabled(!NonTvDevices.isCurrentDeviceNonTv());
			}
			

			if ((instance!=null)&&(instance.channelThreeFragment!=null)&&(instance.channelThreeFragment.video!=null))
			{
				Log.e("VVPlayer","re enabling channel 2 video button");
				instance.channelThreeFragment.video.setEnabled(!NonTvDevices.isCurrentDeviceNonTv());
			}
			
			if ((instance!=null)&&(instance.channelFourFragment!=null)&&(instance.channelFourFragment.video!=null))
			{
				Log.e("VVPlayer","re enabling channel 2 video button");
				instance.channelFourFragment.video.setEnabled(!NonTvDevices.isCurrentDeviceNonTv());
			}
			
			if (VideoPlayer.theLink.startsWith("http://"))         
			{
				Log.e("theLinkOfArchive", "starting activity");
				Intent i = new Intent(PlayersActivity.this, VideoPlayer.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				setLastPlayedChannel((channelNo-1));
				startActivity(i);
			} 
			else 
			{
				if (retrievingToast==null)
				{
					retrievingToast = new ArrayList<Toast>();
				}
				
				
				Toast t = Toast.makeText(PlayersActivity.this, getString(R.string.unable_to_fetch_video), Toast.LENGTH_SHORT);
				t.show();
				
			}
		}
		
		
		
		public void onPreExecute()
		
		{
			Log.e("LongToastRun", "videolinkfinder in onpreexecute PlayersActivity.instance is "+PlayersActivity.instance);
			if (PlayersActivity.instance!=null)
			{
				Toast t = new Toast(PlayersActivity.instance);
		       
		        LayoutInflater inflater = (LayoutInflater) PlayersActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = inflater.inflate(R.layout.video_link_fetcher_indefinite_toast_layout, null);
		        spinner = (ImageView)v.findViewById(R.id.spinner);
		        
		        spinner.setImageDrawable(spinningGraphic);
		        ((AnimationDrawable)spinningGraphic).start();
		        applyFontsToAll(v);
		        t.setDuration(Toast.LENGTH_LONG);
		        t.setView(v);
		        Log.e("LongToastRun", "callinf firelong toast toast is "+t);
		        
		        
		        fireLongToast(t);
		        
			}
		}
	}
}
