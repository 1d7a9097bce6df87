package hk.d100;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import java.util.ArrayList;
import java.util.Set;
import org.linphone.KeepRegisterationTimer;
import org.linphone.LinphoneActivity;
import org.linphone.setup.RegistrationFragment;
import org.linphone.setup.SetupActivity;
import org.linphone.ui.MyHorizontalScrollView;

/**
 * Hosts the main player screen as three side-by-side panels: settings menu, channel changer and
 * schedule. Lists, flags and typefaces are static, so they are shared with other classes and
 * survive a recreate of this activity.
 */
public class PlayersActivity extends FragmentActivity implements hk.d100.Callback {

    public static ArrayList<ChannelSchedule> channelSchedule;
    public static ArrayList<Program> programsList;
    public static ArrayList<LocalArchive> localArchives = null;
    public static ArrayList<LocalArchive> downloads = null;
    public static boolean shouldScrollUptoCurrentItem;
    public static boolean scheduleOrganiserIsRunning;
    private AudioManager am;

    VolumeValueUpdater vvu;
    String email;
    boolean doLoginAutomatically;
    public static boolean rightMenuShowing, leftMenuShowing, hadClickedOnExit;
    View rightMenu, leftMenu, app;
    MyHorizontalScrollView lsv;
    public Drawable avatarDrawable;
    public static int currentChannelBeingDisplayed = 0;
    private Bitmap defaultCover;
    Drawable defaultIcon;
    public Drawable spinningGraphic, archiveSpinningGraphic;
    private DownloadManager dm;
    public static PlayersActivity instance;
    String currentUser = "";
    public Handler h = new Handler();
    boolean isStartingUpFirstTime = true;
    public SharedPreferences mPref;
    InputMethodManager imm;
    Gallery ampm;
    ArrayAdapter<String> ampmAdapter;
    Gallery channelName;
    private ArrayAdapter<String> channelNameAdapter;
    public ChannelOne channelOneFragment;
    public ChannelTwo channelTwoFragment;
    public ChannelThree channelThreeFragment;
    public ChannelFour channelFourFragment;
    public ArchivePlayer archiveFragment;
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
    private ChannelScheduleSectionsPagerAdapter mChannelScheduleSectionsPagerAdapter;
    private ChannelTitleSectionsPagerAdapter mChannelTitleSectionsAdapter;
    ChannelSectionsPagerAdapter mChannelSectionsPagerAdapter;
    OtherViewsSectionAdapter mOtherViewsSectionAdapter;
    private ViewPager mScheduleChangerViewPager;
    private ViewPager mChannelTitleViewPager;
    ViewPager mChannelChangerViewPager, otherViews;
    hk.d100.Callback callback;
    public static Typeface tfChi;
    public static Typeface tfEng;
    public static Typeface tfEngBold;


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static reference is published before any task is started. onDestroy clears it only
        // while it still points at this instance.
        instance = this;

        if (isGingerbreadOrOlder())
            requestWindowFeature(Window.FEATURE_NO_TITLE);

        CountryCodesListParser cclp;
        if (isEmptyOrNull(RegistrationFragment.countryCodes)) {
            cclp = new CountryCodesListParser(this, RegistrationFragment.countryCodes, null);

            if (cclp != null)
                if (Build.VERSION.SDK_INT >= 11) {
                    cclp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    cclp.execute();
        }


        // A fresh empty list on every create, before the download checks below run, so entries
        // from an earlier instance do not carry over.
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

        // DownloadManager exists only from API 9. Below that dm stays null, and the
        // older-than-Gingerbread paths are used instead.
        if (Build.VERSION.SDK_INT > 8)
            dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        localArchives = getLocalArchivePosts();
        if (Build.VERSION.SDK_INT > 8)
            checkForRunningDownloadsNoResumeSupport();
        else
            checkForRunningDownloadsNoResumeSupportOlderThanGingerbread();


        am = (AudioManager) getSystemService(AUDIO_SERVICE);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Log.e("VolumeControl", "creating thread");


        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);


        if (Build.VERSION.SDK_INT > 8)
            downloadStatusQueryNoResume.start();
        else {
            Log.e("PartFileDownloadsStatusOlderThanGingerBread", "executing asynctask");
            new DownloadStatusQueryNoResumeOlderThanGingerBread().execute();
        }

        Log.e("Downloads", "Running Downloads are:" + downloads);
        Log.e("Downloads", " localArcchives is  " + localArchives);
        // Completion and notification-click broadcasts are only listened for on API 10 and above.
        if (Build.VERSION.SDK_INT > 9) {
            registerReceiver(downloadsBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            Log.e("DownloadsNotificationOnClick", " registering for on ckick  ");
            registerReceiver(new DownloadNotificationOnClick(), new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        }

        // Each resource and font load swallows any Throwable, including OutOfMemoryError. A
        // failure leaves the field null instead of stopping start-up, so every user of these
        // fields must accept null.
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


        // Fonts are static: they load once per process. A failed load stays null and is retried on
        // the next create.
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

        // The left and right edge listeners share one class. This flag makes the right-hand one
        // act for the right edge.
        edgeRightOnSwipeListener.isForLeft = false;

        Log.e("Players Activity in oncreate", "ok");
        callback = this;

        currentUser = mPref.getString(getString(R.string.pref_current_user), "");

        LayoutInflater inflater = LayoutInflater.from(this);
        // Non-TV devices are locked to sensor portrait. TV devices keep the default orientation.
        if (NonTvDevices.isCurrentDeviceNonTv()) {
            Log.e("PlayersActivitySetOrientation", "Setting orientation");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else
            Log.e("PlayersActivitySetOrientation", "Didn't Setting orientation");


        setContentView(R.layout.player_main_view);

        vvu = new VolumeValueUpdater(am);
        vvu.start();

        mChannelScheduleSectionsPagerAdapter = new ChannelScheduleSectionsPagerAdapter(getSupportFragmentManager());
        mChannelTitleSectionsAdapter = new ChannelTitleSectionsPagerAdapter(getSupportFragmentManager());


        rightMenu = inflater.inflate(R.layout.layout_for_schedule_changer, null);
        app = inflater.inflate(R.layout.layout_for_channel_changer, null);
        // When otherViews is hidden, a touch on the main panel first brings it back to centre and
        // then lets the panel handle the event. When otherViews is visible, the touch is reported
        // as unhandled here.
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

        // The order matters: index 1 must be the main panel. scrollToViewIdx = 1 then opens the
        // screen centred on it, with the settings menu to the left and the schedule to the right.
        View children[] = new View[3];
        children[0] = leftMenu;
        children[1] = app;
        children[2] = rightMenu;

        // The cast already requires a JazzyViewPager. Disabling paging stops swipes from changing
        // the channel page.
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
        // While a side menu is open, a touch only closes it and is consumed. Otherwise touches
        // inside the favourites carousel or the report attachments go straight to those views.
        // Anything left unhandled falls back to the pager itself. A failure in either step leaves
        // the touch unhandled rather than crashing.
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
                        if (fragment12 != null && fragment12.carousel != null && isWithinViewBounds(event, fragment12.carousel)) {
                            comeBackToMain();
                            result = fragment12.carousel.onTouchEvent(event);
                        } else if (fragment9 != null && fragment9.attachments != null && isWithinViewBounds(event, fragment9.attachments)) {
                            comeBackToMain();
                            result = fragment9.attachments.onTouchEvent(event);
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
        lsv.initViews(children, scrollToViewIdx, new SizeCallbackForMenu(50));


        /**
         * Initializing the objects for the ribon menu
         */
        ampm = (Gallery) findViewById(R.id.mins);
        channelName = (Gallery) findViewById(R.id.channelNo);


        ampm.setUnselectedAlpha(0.5f);
        // Seven days, Monday first, so position 0 is Monday. That position becomes showDay for
        // every schedule.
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
                // The adapter has four channels. The modulo keeps any position the Gallery asks
                // for within 0..3. For example, position 5 shows item 1, channel two.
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
                // A manual touch on the day wheel stops the automatic scroll to the current item.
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
                // The selected day is copied into all four schedule classes. Then everything
                // pending on h is cleared and r is posted 500 ms later. Selections arriving within
                // 500 ms of each other cancel the earlier post, so r runs once after the wheel
                // settles. removeCallbacksAndMessages(null) drops every pending message on h, not
                // only r.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        Log.e("PlayersActivityAmpmOnItemSelected", " running thread for the item selected ," + position);
                        ScheduleChannelOne.showDay = position;
                        ScheduleChannelTwo.showDay = position;
                        ScheduleChannelThree.showDay = position;
                        ScheduleChannelFour.showDay = position;
                        h.removeCallbacksAndMessages(null);
                        // h is created with the activity on the main thread, so r runs on the main
                        // thread even though it is posted from this worker thread.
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

                // Position 0 is channel one, so the wheel position maps directly to the schedule
                // page.
                mScheduleChangerViewPager.setCurrentItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });


        // With either list missing or empty, the organiser is treated as not running.
        if (channelSchedule == null || programsList == null || channelSchedule.size() < 1 || programsList.size() < 1)
            scheduleOrganiserIsRunning = false;

        // Restores the last viewed channel, defaulting to 0 (channel one).
        currentChannelBeingDisplayed = mPref.getInt(getString(R.string.pref_channel_being_displayed), 0);

        getUserNamePassword();


        // With auto-login and an email, the cached avatar named after the email's MD5 is used if
        // present, else the member icon. With auto-login off, the "off" icon is used. With
        // auto-login on but no email, avatarDrawable is left unchanged.
        if (doLoginAutomatically && isNotEmptyOrNull(email)) {
            String fileName = getImageFileName();
            if (doesExistsFileInResources(fileName))
                avatarDrawable = ImageGetterSetter.getDrawableFromPath(fileName);
            else
                avatarDrawable = getResources().getDrawable(R.drawable.menu_member);
        } else if (!doLoginAutomatically)
            avatarDrawable = getResources().getDrawable(R.drawable.menu_member_off);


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

    @Override
    public void onDestroy() {

        super.onDestroy();

        defaultCover = null;
        // Detaching the callback keeps the drawable from holding on to a view after the activity
        // is gone.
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
        // Copied because the flag is reset below, while the exit decision further down still needs
        // its value.
        boolean hadclickedorg = hadClickedOnExit;

        // Only an explicit exit stops the service and resets ChannelOne's static state, so the
        // next launch behaves like a first start. It also unregisters the remote control client
        // and signs out.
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

        // Fragment references are dropped only when the activity is really finishing.
        if (isFinishing()) {

            channelOneFragment = null;
            channelTwoFragment = null;
            archiveFragment = null;
            channelThreeFragment = null;
            fragment5 = null;
            fragment6 = null;
            fragment7 = null;
            fragment8 = null;
            fragment9 = null;
            fragment10 = null;
            fragment11 = null;
            fragment12 = null;
            fragment13 = null;
            fragment14 = null;
            fragment15 = null;

        }
        System.gc();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Removes every notification this app has posted, on each destroy.
            notificationManager.cancelAll();
        }


        // If settings were showing, the activity relaunches itself with the same intent. instance
        // is cleared first so the new one takes over the static reference. Otherwise the process
        // exit runs only when the user chose exit and there are no favourite programs.
        if (PlayerPreferences.wasShowingSettings) {
            instance = null;
            final Intent intent = getIntent();
            startActivity(intent);
        } else {
            System.gc();
            Set<String> favProgs = getFavPrograms();
            if (hadclickedorg && (favProgs == null || favProgs.size() < 1))
                if (instance == this)
                    exit();

            // A newer instance may already have replaced the static reference, so it is cleared
            // only if it is still this one.
            if (instance == this)
                instance = null;
        }


    }

    public void removeAllDownloads() {
        // A null list or null entries are skipped.
        for (int i = 0; downloads != null && i < downloads.size(); i++) {
            LocalArchive la = downloads.get(i);
            if (la != null)
                removeDownload(la);
        }
    }
}
