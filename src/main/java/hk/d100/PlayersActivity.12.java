package hk.d100;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Toast;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class PlayersActivity extends FragmentActivity implements
		Callback {
	
	public static PlayersActivity instance;
	
	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mChannelChangerViewPager;
	/**
	 * Static, so every listener sees and changes the same open-menu state.
	 */
	public static boolean rightMenuShowing = false;
	public static boolean leftMenuShowing = false;
	public static boolean hasExecutedForScrolling;
	public Handler h = new Handler();

	View leftMenu;

	ArrayList<Program> imageRetrievalPrograms;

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

			// While either menu is open, any click closes it instead of opening the other.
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
						// Posted so the selection is applied once the list has laid out its rows.
						// setItemChecked has its own try so that a failure there still lets
						// determineMenuNumberForChannel run.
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

					// Scroll offset 0 brings the left menu into view.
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

			// menuOut starts false, so the first click reveals the menu. This state belongs to
			// each listener and is not tied to the static menu flags.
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
					// The right menu hides with its width showing past the screen edge. For a 480
					// px scroll view and a 400 px menu, that is offset 80.
					left = scrollView.getMeasuredWidth() - menuWidth;
				}
				scrollView.smoothScrollTo(left, 0);
			}
			menuOut = !menuOut;
		}

	}

	public ChannelOne channelOneFragment;
	public ChannelTwo channelTwoFragment;
	public ArchivePlayer archiveFragment;
	public ChannelThree channelThreeFragment;
	public ChannelFour channelFourFragment;
	/**
	 * Used both as the pager position and as the row to select in the left menu.
	 */
	public static int currentChannelBeingDisplayed = 0;

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class ChannelSectionsPagerAdapter extends FragmentPagerAdapter {

		public ChannelSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Resets the flag on every fragment created so far, not only on the one being returned.
		 */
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
			// The page object is registered with the pager only when it is a JazzyViewPager and
			// the SDK is above 10.
			if (mChannelChangerViewPager != null
					&& mChannelChangerViewPager instanceof JazzyViewPager
					&& Build.VERSION.SDK_INT > 10) {
				((JazzyViewPager) mChannelChangerViewPager)
						.setObjectForPosition(obj, position);
			}

			return obj;

		}
	}

	/**
	 * Always exactly one page, holding a fresh NoScheduleFragment.
	 */
	class NoScheduleAdapter extends FragmentStatePagerAdapter {

		public NoScheduleAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Fragment getItem(int arg0) {

			return new NoScheduleFragment();
		}

	}

	class DownloadStatusQueryNoResumeOlderThanGingerBread extends
			AsyncTask<Void, Void, Void> {

		/**
		 * Each pass refreshes the downloads list, archive list and archive screen on the UI
		 * thread, then waits 2.5 s in the background.
		 */
		@Override
		public void onPreExecute() {
			Log.e("PartFileDownloadsStatusOlderThanGingerBread",
					"in DownloadStatusQueryNoResumeOlderThanGingerBread onPreExecute");
			if (fragment18 != null && fragment18.refresherRunner != null) {
				fragment18.refresherRunner.run();
			}

			if (fragment17 != null && fragment17.slf != null) {
				(fragment17.slf).notifyDataSetChanged();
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

			// Starts the next pass whenever this condition holds, which gives a refresh roughly
			// every 2.5 s.
			if (!isFinishing() || instance == null) {
				new DownloadStatusQueryNoResumeOlderThanGingerBread()
						.execute(new Void[0]);
			}

		}

	};

	/**
	 * Seven day tabs whose pages are blank, so only the titles carry content.
	 */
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

	InputMethodManager imm;
	FavoritesActivity fragment12;

	public D100Archive fragment17;
	public Downloads fragment18;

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

			// The drawable is loaded on this background thread. Only the view changes are posted
			// to the ImageView's thread.
			if (iv != null) {
				final Drawable d = drawable;
				iv.post(new Runnable() {
					public void run() {
						Log.e("Setting the imageView", "program is " + program
								+ " program.imageDrawable is "
								+ ((program == null) ? "null" : d) + " iv is " + iv);

						// A null drawable leaves the view's current image and tag untouched.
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
		/**
		 * Holds the single retriever thread, or null when none is live. run() clears it on every
		 * exit path, so a later getInstance() builds a fresh thread; until then the same Thread
		 * object is returned, and a started Thread cannot be started a second time.
		 */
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

			// Requested image edge in pixels: 250 on tablet or xhdpi screens, 100 on small ones,
			// 175 otherwise.
			reqDim = ((isTablet() || isXHdpi()) ? 250 : (isSmall() ? 100 : 175));
			channelNo = currentChannel;
		}

		boolean isRunning = false;

		boolean didObtainAnImage = false;

		/**
		 * Returns null on any failure. didObtainAnImage is set only after a download succeeds and
		 * is never reset here; run() clears it at the start of each pass.
		 */
		public Drawable drawableOtainer(String url) {
			Drawable drawable = null;
			try {
				// The size is appended with '&', so the stored image URL must already carry a
				// query string; a reqDim of 175 yields "...&size=175".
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

			// The list is re-read on every iteration, so the loop follows a list that is replaced
			// or resized while it runs, and a null list ends it.
			while (pa.imageRetrievalPrograms != null
					&& i < pa.imageRetrievalPrograms.size()) {
				try {

					long currentTimeInside = System.currentTimeMillis()
							- startTime;
					Log.e("AlarmReceiver image retriever loop",
							"The time current time inside is "
									+ currentTimeInside);
					// The 15000 ms budget is measured from the start of the pass and checked only
					// before each program, so a slow download in progress still finishes and the
					// total can exceed it.
					if (instance == null || instance.isFinishing() || currentTimeInside >= 15000) {
						imageRetrieverInstance = null;
						return;
					}

					p = pa.imageRetrievalPrograms.get(i);

					/*
					 * Text based program has no image
					 */
					Drawable d = null;
					// Programs with a null or empty image URL are text-only. d stays null, so no
					// download and no view update happen for them.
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
										.updateImage(p, 0);
							}
						}
					}
				} catch (Throwable e1) {

				}

				// The index advances outside the try, so a program whose fetch throws is skipped
				// rather than retried forever.
				i++;
			}
			Log
					.e("didObtainAnImage is ",
							" " + didObtainAnImage);
			try {
				// The favorites view is changed on its own UI thread. A missing view or a missing
				// R.id.text child throws, and the catch below logs it.
				if (pa.fragment12 != null) {
					pa.fragment12.getView().post(new Runnable() {

						
						public void run() {
							FavoritesViewGroup vg = (FavoritesViewGroup) pa.fragment12
									.getView().findViewById(R.id.text);
							vg.setOrReplaceBitmap(pa.fragment12.placeHolderBitmap);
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

		/**
		 * The flag is read only between sleeps, so stopping can take up to 2.5 s. The toast is
		 * cancelled after the loop ends, whether it stops normally or with an exception.
		 */
		public void doStop() {
			mStopThread = true;
		}

		@Override
		public void run() {
			isRunning = true;

			Log.e("LongToastRun", "in run block");
			try {
				Log.e("LongToastRun", "in try block");
				// Showing the same Toast again every 2.5 s keeps it on screen for as long as the
				// loop runs. The pending show is removed before a new one is posted, so at most
				// one is queued.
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

}
