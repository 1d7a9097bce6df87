/*
 * Hosts the schedule screen with two ViewPagers: one pages four fragments (ChannelOne, ChannelTwo,
 * ArchivePlayer, ChannelThree) and the other pages three BlankFragments titled Mon-Fri, Sat and
 * Sun. onCreate publishes the activity in the static instance field, and onDestroy clears it only
 * if it still points here. When the main pager selects a page, onPageSelected calls onResume on
 * the last fragment SectionsPagerAdapter created for that position. Back stops D100Service and
 * finishes when the isPlaying preference is false.
 */
package hk.d100;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.util.Locale;

public class ScheduleInfo extends FragmentActivity implements ViewPager.OnPageChangeListener{

	
	SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Set in onCreate and cleared in onDestroy, so other classes see null once this screen is
	 * gone.
	 */
	public static ScheduleInfo instance;
	public static String numberToCall = "55500";
	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;
	PagerTitleStrip mPagerTitleStrip;

	int pageIndex;
	
	private ChannelSectionsPagerAdapter mChannelSectionsAdapter;



	/**
	 * These four references are set by SectionsPagerAdapter.getItem and read by onPageSelected;
	 * each stays null until the adapter has created that page.
	 */
	private ArchivePlayer archiveFragment;



	private ChannelThree channelThreeFragment;



	private ChannelTwo channelTwoFragment;



	private ChannelOne channelOneFragment;
	private PagerTitleStrip mChannelPagerTitleStrip;



	ViewPager mChannelViewPager;

	/**
	 * Volatile because the logging thread reads it while onDestroy writes it on the main thread.
	 */
	private volatile boolean destroyed;

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		destroyed = true;
		// A newer instance, for example one started by restartActivity, may already have replaced
		// this one; clearing only our own reference keeps the newer one published.
		if (instance == this)
			instance = null;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android throws if a window feature is requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.schedule_main_view);
		instance = this;
		// Create the adapter that will return a fragment for each of the
		// channel pages.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mChannelSectionsAdapter = new ChannelSectionsPagerAdapter(getSupportFragmentManager());
		
		
		
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// The activity itself listens to the main pager; the channel pager gets the separate
		// listener, whose methods do nothing.
		mViewPager.setOnPageChangeListener(this);
		
		
		mChannelViewPager = (ViewPager) findViewById(R.id.channelpager);
		mChannelViewPager.setAdapter(mChannelSectionsAdapter);
		
		mChannelViewPager.setOnPageChangeListener(channelTitlePageChangeListener);
		
		mPagerTitleStrip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
		// Returning false leaves the touch unconsumed, so the title strip still handles it
		// normally.
		mPagerTitleStrip.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return false;
			}
			
		});
		
		mChannelPagerTitleStrip = (PagerTitleStrip) findViewById(R.id.channel_title_strip);
		mChannelPagerTitleStrip.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				Log.e("In channel page strip touch", " ok");
				
				return false;
			}
			
		});
		
		// Changes these containers' ids to 0 and 1, so later lookups by R.id.pagercontainer or
		// R.id.rootcontainer in this layout no longer find them.
		findViewById(R.id.pagercontainer).setId(0);
		findViewById(R.id.rootcontainer).setId(1);
		
		// Logs the channel pager's visibility every half second until the activity finishes or is destroyed
		Thread t = new Thread(){

			@Override
			public void run() {
				while(true){
				Log.e("mChannelPager is visible: " + (mChannelViewPager.getVisibility() == View.VISIBLE) , " ok");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Checked only after each sleep, so the thread can run for up to half a second
				// after onDestroy; an interrupt is printed and the loop continues.
				if(isFinishing() || destroyed)
					break;
				}
			}
			
		};
		t.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean val = false;
		// Back closes the screen and stops the service only when isPlaying is false, which is also
		// the default when the key is absent; while playing, the key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !getIsPlaying())
		{
			stopService(new Intent(ScheduleInfo.this, D100Service.class));
			finish();
			val = true;
		}
		else
		{
			val = super.onKeyDown(keyCode, event);
		}
		return val;
	}
	
	private boolean getIsPlaying() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isPlaying", false);
	}	
	
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the Sections/Tabs/Pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.

			Fragment f;
			
			// FragmentPagerAdapter calls getItem only for a position it has no fragment for, so
			// each field holds the most recent instance created. Every position above 2 gives a
			// ChannelThree, and getCount keeps positions within 0 to 3.
			if(position == 0){
				Log.e("Instantiated Channel 1", "ok");
				channelOneFragment = new ChannelOne();
				f = channelOneFragment;
			}else if(position == 1){
				Log.e("Instantiated Channel 1", "ok");
				 channelTwoFragment = new ChannelTwo();
				f = channelTwoFragment;
			}else if(position == 2){
				 archiveFragment = new ArchivePlayer();
				f = archiveFragment;
			}else{
				 channelThreeFragment = new ChannelThree();
				f = channelThreeFragment;
			}
			
			return f;
		}

		@Override
		public int getCount() {
			// Show 4 total pages.
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased in the default locale; a position outside 0 to 3 returns
			// null.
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
	}
	
	
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the Sections/Tabs/Pages.
	 */
	public class ChannelSectionsPagerAdapter extends FragmentPagerAdapter {

		public ChannelSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.

			Fragment f;
			
			// Every page is a new BlankFragment, so the three pages differ only by title.
			f = new BlankFragment();
			
			return f;
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.mon_fri).toUpperCase(l);
			case 1:
				return getString(R.string.sat).toUpperCase(l);
			case 2:
				return getString(R.string.sun).toUpperCase(l);
			}
			return null;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int pagenumber) {
		
		
		Log.e("page number is", ""+pagenumber);
		switch(pagenumber){
		case 0:
			// The reference is null if the pager restored the page without calling getItem, so the
			// null check avoids a crash; onResume is then called directly, outside the normal
			// lifecycle.
			if(channelOneFragment != null){
				channelOneFragment.onResume();
			}
			break;
		case 1:
			if(channelTwoFragment != null){
				channelTwoFragment.onResume();
			}
			break;
		case 2:
			if(archiveFragment != null){
				archiveFragment.onResume();
			}
			break;
		case 3:
			if(channelThreeFragment != null){
				channelThreeFragment.onResume();
			}
			break;			
		}
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The static flag is cleared on every resume of this screen, whichever code set it.
		PlayerPreferences.verifyOnly = false;
	}
	
	ViewPager.OnPageChangeListener channelTitlePageChangeListener = new ViewPager.OnPageChangeListener(){

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int arg0) {
			
		}
		
	};
	
	/**
	 * finish() comes before startActivity with the same intent. Whichever order the new onCreate
	 * and this onDestroy run in, the check in onDestroy keeps the new instance published.
	 */
	void restartActivity(){
		Intent intent = getIntent();
		this.finish();
		startActivity(intent);
	}
}
