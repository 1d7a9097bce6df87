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

/**
 * Host activity for the channel, schedule and menu pagers. Much of its state is static and shared
 * through instance, so it lives beyond any single activity object.
 */
public class PlayersActivity extends FragmentActivity implements Callback {

	public static boolean hadClickedOnExit = false;

	public static PlayersActivity instance;

	private ProgressDialog progressDialog;

	public static int currentChannelBeingDisplayed;
	
	public static boolean hasExecutedForScrolling = false;
	
	public SharedPreferences mPref;

	VolumeValueUpdater vvu ;

	View app;
	public View announceButton;
	View leftMenu;
	View rightMenu;
	
	public static boolean scheduleOrganiserIsRunning;
	
	public static String tvChannelName;
	
	LongToastRun ltr;

	/******************SectionAdapters and Views*************************************/
	public ChannelOne channelOneFragment;
	public ChannelTwo channelTwoFragment;
	public ChannelThree channelThreeFragment;
	public ChannelFour channelFourFragment;
	
	public VideoLinkFinder vlf;
	
	private boolean pendingAnnounce;

	public ArchivePlayer archiveFragment;

	/******************SectionAdapters and Views*************************************/
	
	/*******************************Menu views**************************************/
	MyHorizontalScrollView lsv;

	PlayersActivity.ChannelSectionsPagerAdapter mChannelSectionsPagerAdapter;
	ViewPager mChannelChangerViewPager;

	/******************************Schedule Views**********************************/
	private ViewPager mScheduleChangerViewPager;
	private ChannelScheduleSectionsPagerAdapter mChannelScheduleSectionsPagerAdapter;
	/*********************Schedule Views ends here*********************************/
	
	/*************************Channel title caption section************************************/
	private PagerTitleStrip mChannelTitlePagerTitleStrip;
	private ChannelTitleSectionsPagerAdapter mChannelTitleSectionsAdapter;
	private ViewPager mChannelTitleViewPager;
	/*************************Channel title caption section ends here************************************/
	
	/*****************No Scedule Found Section*****************************************/
	private NoScheduleAdapter mNoScheduleAdapter;
	
	private PagerTitleStrip mChannelPagerTitleStrip;
	private PagerTitleStrip mPagerTitleStrip;
	
	private DownloadManager dm;
	private AudioManager am;

	OtherViewsSectionAdapter mOtherViewsSectionAdapter;
	ViewPager otherViews;

	Gallery ampm;
	ArrayAdapter<String> ampmAdapter;
	Gallery channelName;
	private ArrayAdapter<String> channelNameAdapter;

	Fragment f;
	
	public static ArrayList<ChannelSchedule> channelSchedule;
	

	public static final String CHECK_TIME_LINK = "";
	
	static long lastTimeCheck;
	static long myLocalTime;
	public static int[] DAY_HOURS_ORDER;
	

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
	
	public static final String[] forceEnglishFont = new String[] {
		"Listen"
	};
	
	/**
	 * Double-brace initialisation builds an anonymous HashSet subclass. Because it is created in a
	 * static field, it holds no reference to an activity. The set is public and mutable.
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
	
	ArrayList<Program> imageRetrievalPrograms;
	
	/**
	 * Shows a single placeholder page. getItem builds a new fragment on each call, so no instance
	 * is shared between pages.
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
			// The selected channel is kept in a static field and also saved to preferences, so it
			// survives a restart. commit() writes synchronously on the UI thread.
			currentChannelBeingDisplayed = pagenumber;
			hideAllBars();

			
			SharedPreferences.Editor e = mPref.edit();
			e.putInt(getString(R.string.pref_channel_being_displayed), pagenumber);
			e.commit();
			switch(pagenumber) {
			default:
				break;
			}
			
		}
	};

	ViewPager.OnPageChangeListener channelTitlePageChangeListener = new ViewPager.OnPageChangeListener() {		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {}
		@Override
		public void onPageSelected(int arg0) {
			Log.e("I'm in day changer listener","arg0 is"+arg0);
			// All four schedule classes share the chosen day, so every channel's schedule shows
			// the same day.
			ScheduleChannelOne.showDay = arg0;
			ScheduleChannelTwo.showDay = arg0;
			ScheduleChannelThree.showDay = arg0;
			ScheduleChannelFour.showDay = arg0;
			
			// reload the day schedules once the day selection settles
			h.removeCallbacksAndMessages(null);
			// h is the same handler the download poller posts its toasts to, so the clear above
			// also drops any toast still pending. The 500 ms delay means a run of swipes causes
			// one reload, 500 ms after the last selection.
			h.postDelayed(r, 500);
		}	
	};

	public Thread currentProgramUpdater = null;
	public static boolean doStartPlaying = false;
	
	String currentUser = "";
	
	public static boolean isForAnnounce = false;
	
	OnSwipeTouchListener edgeOnSwipeListener = new OnSwipeTouchListener() {
		 public void onSwipeRight() {
			
		 }
		 public void onSwipeLeft() {
			Log.e("PlayersActivityKitkatScrollingProb", "I'm in onSwipeLeft ok");
			// A left swipe closes an open side menu. Otherwise it scrolls the menu scroller back
			// to its origin.
			if(rightMenuShowing == true || leftMenuShowing == true) {
				comeBackToMain();
				
			}
			else {
				lsv.smoothScrollTo(0,0);
			}
		 }
		
	};
	
	OnSwipeTouchListener edgeRightOnSwipeListener = new OnSwipeTouchListener() {
		 public void onSwipeRight() {
			Log.e("I'm in onSwipeRight","ok");
			

			// A right swipe closes any open side menu. Otherwise it marks the right menu as
			// showing and asks for the schedule of the channel currently displayed.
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
	
	public static boolean leftMenuShowing;
	public static boolean rightMenuShowing;
	public Handler h = new Handler();

	/**
	 * Only schedule fragments that have been created are reloaded, each with the day held by its
	 * own class.
	 */
	Runnable r = new Runnable() {
		@Override
		public void run() {
			if(fragment5 != null) {
				Log.e("PlayersActivityAmpmOnItemSelected", "fragment5 is not null, getting the day schedule");
				fragment5.getDaySchedule(ScheduleChannelOne.showDay);
			}
			if(fragment6 != null) {
				Log.e("PlayersActivityAmpmOnItemSelected", "fragment6 is not null, getting the day schedule");
				fragment6.getDaySchedule(ScheduleChannelTwo.showDay);
			}
			if(fragment7 != null) {
				fragment7.getDaySchedule(ScheduleChannelThree.showDay);
			}
			if(fragment8 != null) {
				fragment8.getDaySchedule(ScheduleChannelFour.showDay);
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
			
			// Pages 0 to 3 map to fragment5 through fragment8. Calling onResume directly refreshes
			// the page just shown. Any other index does nothing.
			switch(pagenumber) {
			case 0:

				if(fragment5 != null) {
					fragment5.onResume();
				}

				break;
			case 1:

				if(fragment6 != null) {
					fragment6.onResume();
				}

				break;
			case 2:

				if(fragment7 != null) {
					fragment7.onResume();
				}

				break;
			case 3:

				if(fragment8 != null) {
					fragment8.onResume();
				}

				break;
			default:
				break;
			}

		}
	};

	/************************Menu Items**********************************/
	public ScheduleChannelOne fragment5;
	public ScheduleChannelTwo fragment6;
	public ScheduleChannelThree fragment7;
	public ScheduleChannelFour fragment8;
	public ReportSender fragment9;
	public ContactUs fragment10;
	public PlayerPreferences fragment11;
	FavoritesActivity fragment12;
	public WebViewsPage fragment13;
	public AboutUs fragment14;
	public Fragment fragment15;

	public D100MembersLogin fragment16;
	public Downloads fragment18;
	public D100Archive fragment17;
	/************************Menu Items**********************************/

	public static ArrayList<Program> sun;
	public static ArrayList<Program> sat;
	public static ArrayList<Program> monfri;
	
	String name;
	
	boolean isStartingUpFirstTime = true;
	public int positionOutside = 0;

	private static final int REAUTH_ACTIVITY_CODE = 100;
	private static final String TAG = "SelectionFragment";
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

	
	int retryCount = 0;

	// user data
	String username;
	String password;
	String membership;
	String email;
	String accessValidTill;
	long offset;
	boolean doLoginAutomatically = false;
	
	boolean isVisible = false;

	public static ArrayList<LocalArchive> localArchives;
	public static ArrayList<Program> programsList;
	public static ArrayList<Program> favoriteProgramsList;
	
	InputMethodManager imm;
	
	private static final Uri M_FACEBOOK_URL;
	private static final List<String> PERMISSIONS;
	private static final String POST_ACTION_PATH = "me/d_onehundred_fb:listens";

	private static final String PENDING_ANNOUNCE_KEY = "pendingAnnounce";
	
	private TextView userNameView;
	public Drawable spinningGraphic;
	public Drawable archiveSpinningGraphic;
	public Drawable avatarDrawable;
	Program currentProgram;
	Drawable defaultIcon;
	ArrayList<Toast> retrievingToast;
	
	hk.d100.Callback callback;
	
	public static ArrayList<LocalArchive> downloads;
	
	public static boolean shouldScrollUptoCurrentItem = false;
	
	
	boolean isArchiveDownloadAllowed = false;
	boolean isArchiveListenAllowed;
	boolean isChannelTwoPlayAllowed = false; 
	
	public static String numberToCall;
	
	private Bitmap defaultCover;
	boolean isFreshSchedule = false;
	
	public static Typeface tfEng;
	public static Typeface tfEngBold;
	public static Typeface tfChi;

	int selectDay = 0;
	long sleepFor = 0;
	
	boolean isReversingFirstTime = true;
	
	/**************************THE BROADCAST RECEIVER****************************/
	BroadcastReceiver downloadsBroadcastReceiver = new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {
			// DownloadManager exists only from API level 9, so older devices ignore the broadcast.
			if(Build.VERSION.SDK_INT >= 9) {
				String action = intent.getAction();  
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {  
					intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0); 
					DownloadManager.Query query = new DownloadManager.Query();

					// Every tracked download is queried and reported on each completion broadcast,
					// not only the one the broadcast names.
					for(int i = 0; downloads != null && i < downloads.size() ; i++) {

						LocalArchive la = downloads.get(i);
						long d_id = la.dm_id;
						// One Query object is reused, and each pass replaces its id filter.
						query.setFilterById(d_id);  

					
						Cursor c = dm.query(query);
						// Ids the DownloadManager no longer knows give an empty cursor and are
						// skipped.
						if (c.moveToFirst()) {  
							
							int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS); 
							int status = c.getInt(columnIndex);  
						
							/********************************Let the DownloadsFragment know that its completed********************************/
							if(fragment18 != null) {
								fragment18.downloadCompletedNotification(d_id,status);
							}
	
						}
					}
				}             
			}
		}
	};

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
			// The poller runs until the activity finishes or dm is null, refreshing the downloads,
			// archive and player screens once per pass.
			while(dm != null && !isFinishing()) {
				Log.e("PartFileDownloadsStatus", "I'm checking downloading items in downloadStatusQueryNoResume");
				// The index advances only when an entry is kept or skipped. After a removal the
				// next entry shifts into slot i, so i stays put. The list is read again on every
				// pass, so a list that becomes null or empty ends the pass.
				for(int i = 0; isNotEmptyOrNull(downloads) && i < downloads.size() ;) {


					LocalArchive la = downloads.get(i);
					// Null entries and entries with a negative dm_id are left in the list
					// untouched and are never polled.
					if(la != null && la.dm_id >= 0) {
						if(isDownloading(la) == false) {


							Log.logToFile("Adding a download", "isDownloading(la) is false");

							
							// The size is checked again just before removing, because the shared
							// static list could have shrunk since the entry was read.
							if(isNotEmptyOrNull(downloads) && i < downloads.size()) {
								downloads.remove(i);
							}

							Log.e("PartFileDownloadsStatus", "la.status is "+la.status);

							// A download that is no longer running is dropped from the list in
							// every case. Only a failed one also has its file deleted and its
							// DownloadManager record removed.
							if(la.status == DownloadManager.STATUS_FAILED) {
								PlayersActivity.deleteFileInDownloadFolder(la.filename);
								
								int status = getHTTPStatus(la);
								String msg = GetHttpStatusString.forCode(status,la);
								
								// The toast goes through the UI handler because this loop runs on
								// its own thread. The hasShownToast flag limits each failed entry
								// to one toast, and an empty message shows none.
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
				
				if(fragment18 != null) {
					fragment18.refreshList();
				}
				
				if(fragment17 != null) {
					fragment17.refreshListTheadSafe();
				}
				
				if(archiveFragment != null) {
					archiveFragment.fillOutScreenForSRPThreadSafe();
				}

				// Each pass waits 2500 ms. An interrupt is caught and the loop carries on, so only
				// isFinishing() or a null dm stops it.
				try {
					Thread.sleep(2500);
				} catch (Throwable error) {
					Log.e("Downloads","");
				}
			}
		}
	};
}
