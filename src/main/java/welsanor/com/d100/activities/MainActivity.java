/*
 * Hosts one content container and switches it between numbered pages: openPage(index) records the
 * index, builds that page's fragment and usually its presenter, places it in R.id.container_body,
 * then updates the title, toolbar mode, main-menu selection and options menu. onCreate first
 * prepares four stores, the AssetCache, the repositories and the main-menu and schedule drawers,
 * and only then opens page 0, so the presenters it creates can be handed those shared objects. The
 * listener methods it implements route presenter and fragment callbacks back into openPage, the
 * toolbar and the program cover. While transitioning is true, page changes and back presses wait
 * for the player fragment's transition.
 */
package welsanor.com.d100.activities;

import aboutus.AboutUsFragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import archive.ArchiveFragment;
import archive.ArchivePresenter;

import archivedata.ArchiveRepository;

import archivehost.ArchiveHostPresenter;

import archivelocal.ArchiveLocalDataSource;

import archivemodel.ArchiveProgram;

import archiveremote.ArchiveRemoteDataSource;

import c.f_2;

import cache.AssetCache;

import channel.ChannelFragment;
import channel.ChannelPresenter;

import channeldata.ChannelRepository;

import channellocal.ChannelLocalDataSource;

import channelmodel.ChannelProgram;

import channelremote.ChannelRemoteDataSource;

import chatdata.ChatRepository;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import contactus.ContactUsFragment;
import contactus.ContactUsPresenter;

import data.AppPrefs;
import data.AppRepository;

import welsanor.com.d100.application.D100Application;
import welsanor.com.d100.channel.scheduledrawer.ScheduleFragment;
import welsanor.com.d100.custom.views.D100DrawerLayout;
import welsanor.com.d100.mainmenu.MainMenuFragment;
import welsanor.com.d100.module.chat.ChatService;
import welsanor.com.d100.module.phonein.PhoneInService;
import welsanor.com.d100.player.PlayerService;
import welsanor.com.d100.service.DownloadProgressService;

import feedback.FeedbackFragment;
import feedback.FeedbackPresenter;

import hk.d100.R;

import java.util.Date;

import l0.i_2;
import l0.o_2;

import live.LiveFragment;
import live.LivePresenter;

import livehost.LiveHostPresenter;

import menu.MainMenuPresenter;

import menuhost.MenuHostListener;

import messenger.MessengerFragment;
import messenger.MessengerPresenter;

import playback.PlayerFragment;
import playback.PlayerPresenter;

import playbackprefs.PlaybackPrefs;

import playlist.PlaylistFragment;

import prefs.PrefsHelper;

import profile.ProfileFragment;
import profile.ProfilePresenter;

import programhost.ProgramHostPresenter;

import programplayer.ProgramPlayerFragment;
import programplayer.ProgramPlayerPresenter;

import schedule.SchedulePresenter;

import settings.SettingsFragment;
import settings.SettingsPresenter;

import store.CatalogStore;
import store.ListStore;
import store.PageStore;
import store.SettingsStore;

public class MainActivity extends f_2 implements MainMenuPresenter.Listener,
        ChannelFragment.Listener,
        PlayerPresenter.Listener,
        LiveHostPresenter.Listener,
        ArchiveHostPresenter.Listener, ProgramHostPresenter.Listener, MenuHostListener, ArchivePresenter.Listener {

    public static String TAG = "MainActivity";
    /**
     * Index last passed to openPage; the drawer callback compares it with 2 and initListener uses
     * it to refresh the title. It is assigned before openPage can return early, so during a
     * deferred transition or after index 11 it already holds the requested value.
     */
    public int pageIndex = 0;
    /**
     * Titles indexed by page index; setTitleForPage reads menuTitles[page], so the array needs an
     * entry for every index that reaches it. initListener reloads it from R.array.menu_titles.
     */
    public String[] menuTitles;
    public Toolbar toolbar;
    public k0.a_2 drawerLayout;
    public View navigationDrawerView;
    public MainMenuFragment mainMenuFragment;
    /**
     * scheduleDrawerOpen and rightMenuOpen are one-shot flags: initListener sets both true, and
     * the drawer-open callback passes the matching one to its fragment's onDrawerOpened and then
     * resets it to false.
     */
    public boolean scheduleDrawerOpen = false;
    public boolean rightMenuOpen = false;
    public c.b_2 drawerToggle;
    public SettingsStore settingsStore;
    public CatalogStore catalogStore;
    /**
     * Holds the PageStore; PlayerPresenter on page 1 is the only code here that receives it.
     */
    public PageStore pageFragment;
    public ListStore listStore;
    public AssetCache assetCache;
    /**
     * Set only when page 1 is opened and kept afterwards; openPage and onBackPressed check both
     * for null before deferring on transitioning.
     */
    public PlayerPresenter playerPresenter;
    public PlayerFragment playerFragment;
    /**
     * Created on each visit to page 2 and not cleared on leaving it, so the FAB listeners and the
     * drawer callback see null only until page 2 has been opened once.
     */
    public ChannelFragment channelFragment;
    public ChannelPresenter channelPresenter;
    public MainMenuPresenter drawerPresenter;
    public ArchivePresenter archivePresenter;
    public ArchiveFragment archiveFragment;
    public AppRepository appRepository;
    public AppPrefs appPrefs;
    public ScheduleFragment scheduleFragment;
    public View rightDrawerView;
    /**
     * Built once in onCreate; handed to every LivePresenter created for page 0 and asked to
     * refresh favorites after an unfavorite.
     */
    public SchedulePresenter scheduleHelper;
    public LivePresenter programPresenter;
    /**
     * Set through setTransitioning; while true and a player fragment and presenter exist, openPage
     * and onBackPressed pass their work to runAfterTransition instead of acting at once.
     */
    public boolean transitioning = false;

    public AppBarLayout appBarLayout;
    public CollapsingToolbarLayout collapsingToolbar;
    public FloatingActionMenu programsMenu;
    public TextView titleText, subtitleText;
    public LinearLayout titleLayout;
    public ImageView programImage;
    public FloatingActionButton unfavoriteFab, searchFab, shareFab;
    public FrameLayout programsFrame;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The prompt is started only while the quality key is absent; AudioQualityActivity writes
        // it on any choice, so later launches skip it. onCreate does not wait for the prompt, so
        // the rest of this setup still runs beneath it.
        if (!PrefsHelper.getInstance(this)
                .contains("welsanor.com.d100.shared.prefs.sound.quality.key")) {
            startActivity(new Intent(this, AudioQualityActivity.class));
        }

        menuTitles = this.getResources()
                .getStringArray(R.array.menu_titles);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        collapsingToolbar = ((CollapsingToolbarLayout) this.findViewById(R.id.collapsingToolbarLayout));
        collapsingToolbar.setExpandedTitleColor(u.i_2.c(this, android.R.color.transparent));

        // Sets the Toolbar to act as the ActionBar for this Activity window.
        S(toolbar);
        // Displays back button
        M().t(true);
        // The stores must exist before the presenters below: MainMenuPresenter takes settingsStore
        // in this method, and openPage(0) at the end passes settingsStore, listStore and
        // catalogStore to LivePresenter.
        initPageFragment();
        initAppStore();
        initFavoritesStore();
        initCatalogStore();

        // One AssetCache is made here and passed to each presenter and fragment below that takes a
        // cache; the repository and prefs come from the D100Application instance.
        assetCache = new AssetCache(this);
        appRepository = ((D100Application) getApplication()).getAppRepository();
        appPrefs = ((D100Application) getApplication()).getAppPrefs();
        drawerLayout = (D100DrawerLayout) findViewById(R.id.drawer_layout);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

        programsFrame = (FrameLayout) findViewById(R.id.flPrograms);
        programImage = (ImageView) findViewById(R.id.ivMyProgram);

        unfavoriteFab = (FloatingActionButton) findViewById(R.id.fabUnfavorite);
        shareFab = (FloatingActionButton) findViewById(R.id.fabShare);
        searchFab = (FloatingActionButton) findViewById(R.id.fabSearch);

        titleText = (TextView) findViewById(R.id.tvTitle);
        titleLayout = (LinearLayout) findViewById(R.id.llTitle);
        subtitleText = (TextView) findViewById(R.id.tvSubtitle);
        programsMenu = (FloatingActionMenu) findViewById(R.id.facMyProgrammes);

        // channelFragment exists only after page 2 has been opened, hence the null checks;
        // refreshFavorites is called after unfavoriteProgram has returned.
        unfavoriteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.getChannelFragment(MainActivity.this) != null) {
                    MainActivity.getChannelFragment(MainActivity.this).unfavoriteProgram();
                }
                if (MainActivity.getScheduleHelper(MainActivity.this) != null) {
                    MainActivity.getScheduleHelper(MainActivity.this).refreshFavorites();
                }
            }
        });

        // Like the unfavorite button, the share and search buttons forward to the channel fragment
        // and do nothing before page 2 has been opened once.
        shareFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.getChannelFragment(MainActivity.this) != null) {
                    MainActivity.getChannelFragment(MainActivity.this).shareProgram();
                }
            }
        });

        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.getChannelFragment(MainActivity.this) != null) {
                    MainActivity.getChannelFragment(MainActivity.this).searchProgram();
                }
            }
        });


        programsMenu.setIconAnimated(false);

        // init main menu
        navigationDrawerView = findViewById(R.id.fragment_navigation_drawer);
        // Both drawer fragments are taken from the layout and given their views before the
        // presenters are built, because MainMenuPresenter and SchedulePresenter receive these same
        // fragment instances.
        mainMenuFragment = ((MainMenuFragment) B().e(R.id.fragment_navigation_drawer));
        mainMenuFragment.setUp(navigationDrawerView, drawerLayout, toolbar);

        // init schedule drawer
        rightDrawerView = findViewById(R.id.fragment_navigation_drawer_right);
        scheduleFragment = (ScheduleFragment) B().e(R.id.fragment_navigation_drawer_right);
        scheduleFragment.setUp(rightDrawerView, drawerLayout);
        drawerPresenter = new MainMenuPresenter(this, mainMenuFragment, settingsStore, this);
        // Built once here and later handed to each LivePresenter; the channel repository comes
        // from getInstance with the same two data sources that openPage uses.
        scheduleHelper = new SchedulePresenter(this,
                ChannelRepository.getInstance(ChannelRemoteDataSource.getInstance(this), ChannelLocalDataSource.getInstance(this)),
                scheduleFragment,
                assetCache,
                appRepository,
                ChatRepository.getInstance(this));
        // init drawer toggle
        drawerToggle = new c.b_2(this,    /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                toolbar,
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            // Branches on view identity against rightDrawerView and navigationDrawerView. The
            // matching fragment's onDrawerOpened gets the current one-shot flag, which is then
            // reset, so after initListener runs the next opening passes true and every later one
            // passes false.
            @Override
            public void a(View drawerView) {
                super.a(drawerView);
                // check which drawer was opened
                if (drawerView == MainActivity.getRightDrawerView(MainActivity.this)) {
                    Log.d(TAG, "scheduleDrawer open()");
                    MainActivity.getScheduleFragment(MainActivity.this)
                            .onDrawerOpened(MainActivity.isScheduleDrawerOpen(MainActivity.this));
                    MainActivity.setScheduleDrawerOpen(MainActivity.this, false);
                    // lock drawer open
                    MainActivity.getDrawerLayout(MainActivity.this).T(2, 8388613/*right*/);
                } else if (drawerView == MainActivity.getNavigationDrawerView(MainActivity.this)) {
                    MainActivity.getMainMenuFragment(MainActivity.this)
                            .onDrawerOpened(MainActivity.isRightMenuOpen(MainActivity.this));
                    MainActivity.setRightMenuOpen(MainActivity.this, false);
                }
            }

            // The channel restart at the end sits outside the right-drawer check, so it runs for
            // any view this callback receives: for example on page 2, with a channel presenter
            // built, the main-menu drawer also triggers start().
            @Override
            public void b(View drawerView) {
                super.b(drawerView);
                // check which drawer was closed
                if (drawerView == MainActivity.getRightDrawerView(MainActivity.this)) {
                    MainActivity.getScheduleFragment(MainActivity.this).onDrawerClosed();
                    // unlock drawer
                    MainActivity.getDrawerLayout(MainActivity.this).T(0, 8388613/*right*/);
                    Log.d(TAG, "scheduleDrawer close()");
                }
                if (MainActivity.getPageIndex(MainActivity.this) == 2
                        && MainActivity.getChannelPresenter(MainActivity.this) != null) {
                    MainActivity.getChannelPresenter(MainActivity.this).start();
                }
            }

            // Fades the toolbar with the drawer offset: an offset of 0 gives alpha 1, 0.5 gives
            // 0.75, and 1 gives 0.5.
            @Override
            public void d(View drawerView, float slideOffset) {
                super.d(drawerView, slideOffset);
                MainActivity.getToolbar(MainActivity.this).setAlpha(1 - slideOffset / 2);
            }
        };
        // Set the drawer toggle as the DrawerListener
        drawerLayout.a(drawerToggle);

        // Posted to the drawer layout so the toggle call runs after onCreate has finished rather
        // than during it.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.getDrawerToggle(MainActivity.this).i();
            }
        });
        // open the first page

        openPage(0);
    }

    /**
     * Static accessors like this one let the anonymous listeners above reach fields through an
     * explicit MainActivity argument; each reads or writes the field directly, so this one returns
     * null until page 2 has been opened.
     */
    public static ChannelFragment getChannelFragment(MainActivity mainActivity) {
        return mainActivity.channelFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_main, menu);
        // The search action is shown only on page 3; openPage calls invalidateOptionsMenu at its
        // end, so the visibility follows each page change.
        menu.findItem(R.id.action_search).setVisible(isArchivePage(pageIndex));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The schedule item is consumed here; the search item calls the archive presenter and then
        // still falls through to super. archivePresenter is set once page 3 has been opened, the
        // only page where the search item is visible.
        if (id == R.id.action_schedule) {
            scheduleFragment.openDrawer();
            return true;
        } else if (id == R.id.action_search) {
            archivePresenter.onSearchClicked();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void selectPage(int index) {
        openPage(index);
    }

    /**
     * The keyword travels through the activity's intent: it is stored under the archive keyword
     * extra and read back by case 3 of openPage, which then clears it.
     */
    @Override
    public void searchArchive(String keyword) {
        getIntent().putExtra("welsanor.com.d100.archive.archivelist.keyword.to.search", keyword);
        openPage(3);
    }

    /**
     * Zeroes the stored start time and play position, then stores 4 as the track extra, so
     * openPage(0) passes 4 to LivePresenter instead of the default -1.
     */
    @Override
    public void resetPlayback() {
        PlaybackPrefs.setStartTime(this, 0L);
        PlaybackPrefs.setPlayPosition(this, 0L);
        getIntent().putExtra("android.media.metadata.TRACK_NUMBER", 4L);
        openPage(0);
    }

    /**
     * Callback that reloads the menu titles and refreshes the current page title
     */
    public interface InitListener {
        void onInit();
    }

    /**
     * Passed only to FeedbackPresenter on page 8. It reloads the titles, re-applies the current
     * page's title, and arms both one-shot drawer flags so each drawer's next opening reports
     * true.
     */
    public InitListener initListener = new InitListener() {
        @Override
        public void onInit() {
            // reset menu titles
            menuTitles = getResources().getStringArray(R.array.menu_titles);
            MainActivity.refreshTitle(MainActivity.this, MainActivity.getPageIndex(MainActivity.this));
            MainActivity.setScheduleDrawerOpen(MainActivity.this, true);
            MainActivity.setRightMenuOpen(MainActivity.this, true);
        }
    };

    /**
     * Initiate settings store
     */
    public final void initAppStore() {
        // A new store is created only when the lookup by SettingsStore.TAG returns null, and it is
        // registered under that same TAG, so the check and the registration share one key. The
        // other three init methods follow the same pattern with their own TAG.
        settingsStore = (SettingsStore) B().f(SettingsStore.TAG);
        if (settingsStore == null) {
            settingsStore = SettingsStore.newInstance();
            B().b().d(settingsStore, SettingsStore.TAG).g();
        }
    }

    /**
     * Initiate catalog store
     */
    public final void initCatalogStore() {
        catalogStore = (CatalogStore) B().f(CatalogStore.TAG);
        if (catalogStore == null) {
            catalogStore = CatalogStore.newInstance();
            B().b().d(catalogStore, CatalogStore.TAG).g();
        }
    }

    /**
     * Initiate page fragment
     */
    public final void initPageFragment() {
        pageFragment = (PageStore) B().f(PageStore.TAG);
        if (pageFragment == null) {
            pageFragment = PageStore.newInstance();
            B().b().d(pageFragment, PageStore.TAG).g();
        }
    }

    public final void initFavoritesStore() {
        listStore = (ListStore) B().f(ListStore.TAG);
        if (listStore == null) {
            listStore = ListStore.newInstance();
            B().b().d(listStore, ListStore.TAG).g();
        }
    }

    /**
     * Open the specified fragment
     */
    public final void openPage(final int index) {
        // set page index
        this.pageIndex = index;

        // if transitioning, wait
        if (transitioning && playerFragment != null && playerPresenter != null) {
            // The requested index is already stored; the page is built only when the transition
            // ends, by navigateTo calling openPage again with the same index, which checks
            // transitioning afresh.
            playerFragment.runAfterTransition(new PlayerPresenter.TransitionCallback() {
                @Override
                public void onTransitionEnd() {
                    MainActivity.navigateTo(MainActivity.this, index);
                }
            });
            return;
        }

        l0.d_2 fragment = null;
        switch (index) {
            case 0:
                // track number passed with the intent, -1 if none
                Intent intent = getIntent();
                LiveFragment liveFragment = new LiveFragment();
                // Reads the track extra as a long, defaulting to -1 when it is missing or there is
                // no intent, then narrows it to int for LivePresenter. The extra is left on the
                // intent, so later visits to page 0 read the same value.
                long trackNumber = intent != null
                        ? intent.getLongExtra("android.media.metadata.TRACK_NUMBER", -1L)
                        : -1L;
                programPresenter = new LivePresenter(this,
                        ChannelRepository.getInstance(ChannelRemoteDataSource.getInstance(this), ChannelLocalDataSource.getInstance(this)),
                        liveFragment,
                        settingsStore,
                        this,
                        scheduleHelper,
                        listStore,
                        catalogStore,
                        assetCache,
                        appRepository,
                        (int) trackNumber);
                fragment = liveFragment;
                break;

            case 1:
                playerFragment = PlayerFragment.newInstance();
                // Page 1 gets a new fragment and presenter on every visit; setListener(this) lets
                // the presenter call back into this activity.
                playerPresenter = new PlayerPresenter(this, playerFragment, pageFragment);
                playerPresenter.setListener(this);
                fragment = playerFragment;
                break;

            case 3:
                // remove keyword
                String keyword = null;
                if (getIntent() != null) {
                    keyword = getIntent().getStringExtra("welsanor.com.d100.archive.archivelist.keyword.to.search");
                    getIntent().putExtra("welsanor.com.d100.archive.archivelist.keyword.to.search", "");
                }

                archiveFragment = ArchiveFragment.newInstance();
                archivePresenter = new ArchivePresenter(this,
                        ArchiveRepository.getInstance(ArchiveRemoteDataSource.getInstance(this), ArchiveLocalDataSource.getInstance(this)),
                        archiveFragment,
                        settingsStore,
                        this,
                        assetCache,
                        this,
                        this, keyword);
                fragment = archiveFragment;
                break;

            case 2:
                channelFragment = ChannelFragment.newInstance();
                channelPresenter = new ChannelPresenter(this,
                        ChannelRepository.getInstance(ChannelRemoteDataSource.getInstance(this), ChannelLocalDataSource.getInstance(this)),
                        channelFragment,
                        assetCache,
                        this,
                        ChatRepository.getInstance(this));
                // set MainActivity as listener
                channelFragment.setListener(this);
                fragment = channelFragment;
                break;

            case 4:
                // The playlist page has no presenter; its store, cache and listener are set
                // directly on the fragment.
                PlaylistFragment playlistFragment = PlaylistFragment.newInstance();
                fragment = playlistFragment;
                playlistFragment.setSettingsStore(settingsStore);
                playlistFragment.setAssetCache(assetCache);
                playlistFragment.setListener(this);
                break;

            case 5:
                ProfileFragment profileFragment = ProfileFragment.newInstance();
                fragment = profileFragment;
                // The presenters for cases 5 to 9 are not kept in fields; the activity holds no
                // reference to them after construction.
                new ProfilePresenter(this,
                        ArchiveRepository.getInstance(ArchiveRemoteDataSource.getInstance(this), ArchiveLocalDataSource.getInstance(this)),
                        profileFragment,
                        settingsStore,
                        this,
                        assetCache);
                break;

            case 6:
                MessengerFragment chatFragment = MessengerFragment.newInstance();
                fragment = chatFragment;
                new MessengerPresenter(this, chatFragment);
                break;

            case 7:
                ContactUsFragment submitAFeedbackFragment = ContactUsFragment.newInstance();
                fragment = submitAFeedbackFragment;
                new ContactUsPresenter(this, submitAFeedbackFragment, listStore);
                break;

            case 8:
                FeedbackFragment submitAFeedbackFrag = FeedbackFragment.newInstance();
                fragment = submitAFeedbackFrag;
                new FeedbackPresenter(this, submitAFeedbackFrag,
                        listStore,
                        initListener,
                        appPrefs);
                break;

            case 9:
                SettingsFragment settingsFragment = SettingsFragment.newInstance();
                fragment = settingsFragment;
                new SettingsPresenter(this, settingsFragment);
                break;

            case 10:
                fragment = new AboutUsFragment();
                break;

            // Returns before the container, toolbar, title and menu updates below, so the current
            // page stays in place behind the dialog.
            case 11:
                // show exit dialog
                showExitDialog();
                return;

            // Any other index builds a bare LiveFragment with no presenter.
            default:
                fragment = new LiveFragment();
        }

        // Page 2 expands the toolbar and shows the programs menu but leaves programsFrame as it
        // is; showProgramCover makes the frame visible. Every other page collapses the toolbar,
        // hides the frame and menu and calls programsMenu.g(false), as hideProgramsPanel does with
        // animation.
        if (isChannelPage(index)) {
            expandToolbar(false);
            programsMenu.setVisibility(View.VISIBLE);
        } else {
            collapseToolbar(false);
            programsFrame.setVisibility(View.GONE);
            programsMenu.setVisibility(View.GONE);
            programsMenu.g(false);
        }

        if (fragment != null) {
            // update main content by replacing fragments
            o_2 fragmentManager = this.B().b();
            fragmentManager.l(R.id.container_body, fragment);
            // Commit the transaction
            fragmentManager.g();
            setTitleForPage(index);
        }

        if (mainMenuFragment != null) {
            // set main menu selection
            mainMenuFragment.setSelectedPage(index);
        }

        // reset menu
        invalidateOptionsMenu();
    }

    /**
     * The R.string.exit button stops the player, download, chat and phone-in services by Intent
     * before System.exit(0) ends the process; the R.string.cancel button only dismisses the
     * dialog.
     */
    public final void showExitDialog() {
        new androidx.appcompat.app.a_2.a_3(this)
                .g(R.string.exit_message)
                .m(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopService(new Intent(MainActivity.this, PlayerService.class));
                        stopService(new Intent(MainActivity.this, DownloadProgressService.class));
                        stopService(new Intent(MainActivity.this, ChatService.class));
                        stopService(new Intent(MainActivity.this, PhoneInService.class));
                        System.exit(0);
                        dialog.dismiss();
                    }
                })

                .i(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .a().show();
    }

    /**
     * Handles one step per press, in order: the schedule drawer, then waiting for a running player
     * transition, then the nested back-stack walk, and only when none applies the default
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.C(8388613/*right*/)) {
            // unlock and close schedule drawer
            drawerLayout.T(0, 8388613/*right*/);
            drawerLayout.d(8388613/*right*/);
        } else if (transitioning && playerFragment != null && playerPresenter != null) {
            // Once the transition ends the whole method runs again, so the drawer and
            // transitioning are checked afresh before anything is popped.
            playerFragment.runAfterTransition(new PlayerPresenter.TransitionCallback() {
                @Override
                public void onTransitionEnd() {
                    onBackPressed();
                }
            });
        } else {
            // Fragments are scanned in order; for each qualifying fragment its children are
            // checked before its own manager, and the method returns after a single pop. If no
            // fragment or child has entries, super.onBackPressed() handles the press.
            for (l0.d_2 fragment : this.B().i()) {
                if (fragment != null && fragment.d3()) {
                    // check if fragment contains child fragment
                    i_2 childFragmentManager = fragment.v2();
                    if (childFragmentManager.i() != null
                            && childFragmentManager.i().size() > 0) {
                        for (l0.d_2 childFragment : childFragmentManager.i()) {
                            if (childFragment != null && childFragment.d3()) {
                                i_2 fragmentManager = childFragment.v2();
                                if (fragmentManager.g() > 0) {
                                    // child has backstack, pop it
                                    fragmentManager.k();
                                    return;
                                }
                            }
                        }
                    }
                    if (childFragmentManager.g() > 0) {
                        // fragment has backstack, pop it
                        childFragmentManager.k();
                        return;
                    }
                }
            }
            super.onBackPressed();
        }
    }

    /**
     * Only replaces the array; the shown title changes once refreshTitle or setTitleForPage runs.
     */
    public static String[] setMenuTitles(MainActivity mainActivity, String[] strings) {
        mainActivity.menuTitles = strings;
        return strings;
    }

    public static void refreshTitle(MainActivity mainActivity, int pageIndex) {
        mainActivity.setTitleForPage(pageIndex);
    }

    /**
     * Collapses the collapsing toolbar layout.
     *
     * @param animate true to animate the transition, false to transition without animation.
     */
    public void collapseToolbar(boolean animate) {
        // Pins the app bar to the standard action bar height and clears the scroll flags so the
        // collapsing layout no longer scrolls, and shows titleLayout as the visible title.
        appBarLayout.setExpanded(false, animate);
        appBarLayout.setActivated(false);
        appBarLayout.setEnabled(false);
        CoordinatorLayout.LayoutParams appBarParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        appBarParams.height = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
        AppBarLayout.LayoutParams collapsingParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        collapsingParams.setScrollFlags(0);

        titleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Expands the collapsing toolbar layout.
     *
     * @param animate true to animate the transition, false to transition without animation.
     */
    public void expandToolbar(boolean animate) {
        // Mirror of collapseToolbar: restores the taller collapsible height, enables scroll with
        // exit-until-collapsed, and hides titleLayout.
        appBarLayout.setExpanded(true, animate);
        appBarLayout.setActivated(true);
        appBarLayout.setEnabled(true);
        CoordinatorLayout.LayoutParams appBarParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        appBarParams.height = (int) getResources().getDimension(R.dimen.collapsible_app_bar_height);
        AppBarLayout.LayoutParams collapsingParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        collapsingParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);

        titleLayout.setVisibility(View.GONE);
    }

    /**
     * subtitle must be non-null because isEmpty is called on it; an empty string hides the view,
     * and the text is set in either case.
     */
    public final void setSubtitle(String subtitle) {
        if (subtitle.isEmpty()) {
            subtitleText.setVisibility(View.GONE);
        } else {
            subtitleText.setVisibility(View.VISIBLE);
        }
        subtitleText.setText(subtitle);
    }

    /**
     * Writes the same title to the collapsing toolbar and to titleText, because collapseToolbar
     * shows titleLayout and expandToolbar hides it. Every page except 3 has its subtitle cleared,
     * so page 3 keeps whatever updateSubtitle last set.
     */
    public final void setTitleForPage(int page) {
        collapsingToolbar.setTitle(menuTitles[page]);
        titleText.setText(menuTitles[page]);
        if (page != 3) {
            setSubtitle("");
        }
    }

    /**
     * Index 2 is the only channel page and 3 the only archive page; openPage and
     * onCreateOptionsMenu branch on these checks.
     */
    public final boolean isChannelPage(int index) {
        return index == 2;
    }

    public final boolean isArchivePage(int index) {
        return index == 3;
    }

    /**
     * Same hiding as the non-channel branch of openPage, but the toolbar collapse is animated.
     */
    @Override
    public void hideProgramsPanel() {
        collapseToolbar(true);
        programsFrame.setVisibility(View.GONE);
        programsMenu.setVisibility(View.GONE);
        programsMenu.g(false);
    }

    @Override
    public void updateSubtitle(String subtitle) {
        setSubtitle(subtitle);
    }

    @Override
    public void setTransitioning(boolean transitioning) {
        this.transitioning = transitioning;
    }

    /**
     * Shows the frame and menu, expands the toolbar with animation, then loads the cover;
     * getCoverUrl must be non-null. An empty URL uses the default cover drawable. Otherwise
     * Picasso first tries with NetworkPolicy.OFFLINE, which skips the network, and on error loads
     * again with the normal policy and the default drawable as the error image.
     */
    @Override
    public void showProgramCover(final ChannelProgram program) {
        programsFrame.setVisibility(View.VISIBLE);
        programsMenu.setVisibility(View.VISIBLE);

        expandToolbar(true);

        if (program.getCoverUrl().isEmpty()) {
            programImage.setImageResource(R.drawable.p_cover_default_no_corner);
        } else {
            Picasso.with(this).load(program.getCoverUrl())
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .placeholder(R.drawable.p_cover_default_no_corner)
                    .into(programImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            Picasso.with(MainActivity.this).load(program.getCoverUrl())
                                    .placeholder(R.drawable.p_cover_default_no_corner)
                                    .error(R.drawable.p_cover_default_no_corner)
                                    .into(MainActivity.getProgramImage(MainActivity.this));
                        }
                    });
        }
    }

    /**
     * These callbacks map to fixed page indices: the archive is page 3 and the playlist page 4.
     */
    @Override
    public void showArchive() {
        openPage(3);
    }

    @Override
    public void showPlaylist() {
        openPage(4);
    }

    /**
     * Each call pops at most one back-stack entry, then places a new ProgramPlayerFragment in
     * R.id.container_body and records that transaction on the back stack. The local playerFragment
     * shadows the field, which is left unchanged.
     */
    @Override
    public void showProgramDetail(String archiveUrl, Date startDate, ArchiveProgram p) {
        // pop the back stack
        if (this.B().g() > 0) {
            this.B().k();
        }

        ProgramPlayerFragment playerFragment = new ProgramPlayerFragment();
        new ProgramPlayerPresenter(this,
                ArchiveRepository.getInstance(ArchiveRemoteDataSource.getInstance(this), ArchiveLocalDataSource.getInstance(this)),
                playerFragment,
                settingsStore,
                this,
                assetCache,
                archiveUrl, startDate, p, this);
        o_2 ft = this.B().b();
        ft.b(R.id.container_body, playerFragment);
        // Add the transaction to the back stack
        ft.e(null);
        // Commit the transaction
        ft.g();
    }

    public static Toolbar getToolbar(MainActivity mainActivity) {
        return mainActivity.toolbar;
    }

    public static c.b_2 getDrawerToggle(MainActivity mainActivity) {
        return mainActivity.drawerToggle;
    }

    /**
     * Used by the deferred transition callback in openPage to re-enter openPage with the saved
     * index.
     */
    public static void navigateTo(MainActivity mainActivity, int pageIndex) {
        mainActivity.openPage(pageIndex);
    }

    public static ImageView getProgramImage(MainActivity mainActivity) {
        return mainActivity.programImage;
    }

    public static int getPageIndex(MainActivity mainActivity) {
        return mainActivity.pageIndex;
    }

    public static boolean isScheduleDrawerOpen(MainActivity mainActivity) {
        return mainActivity.scheduleDrawerOpen;
    }

    public static ChannelPresenter getChannelPresenter(MainActivity mainActivity) {
        return mainActivity.channelPresenter;
    }

    public static View getNavigationDrawerView(MainActivity mainActivity) {
        return mainActivity.navigationDrawerView;
    }

    public static boolean isRightMenuOpen(MainActivity mainActivity) {
        return mainActivity.rightMenuOpen;
    }

    /**
     * The static setters return the value they stored, as an assignment expression would.
     */
    public static boolean setRightMenuOpen(MainActivity mainActivity, boolean rightMenuOpen) {
        mainActivity.rightMenuOpen = rightMenuOpen;
        return rightMenuOpen;
    }

    public static k0.a_2 getDrawerLayout(MainActivity mainActivity) {
        return mainActivity.drawerLayout;
    }

    public static MainMenuFragment getMainMenuFragment(MainActivity mainActivity) {
        return mainActivity.mainMenuFragment;
    }

    public static ScheduleFragment getScheduleFragment(MainActivity mainActivity) {
        return mainActivity.scheduleFragment;
    }

    public static SchedulePresenter getScheduleHelper(MainActivity mainActivity) {
        return mainActivity.scheduleHelper;
    }

    public static boolean setScheduleDrawerOpen(MainActivity mainActivity, boolean scheduleDrawerOpen) {
        mainActivity.scheduleDrawerOpen = scheduleDrawerOpen;
        return scheduleDrawerOpen;
    }

    public static View getRightDrawerView(MainActivity mainActivity) {
        return mainActivity.rightDrawerView;
    }

    /**
     * TAG is a public non-final static, so getTag returns its current value.
     */
    public static String getTag() {
        return TAG;
    }

}
