package hk.d100;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PlayersActivity extends FragmentActivity implements
		hk.d100.Callback {

	ViewPager otherViews;

	Gallery channelName, ampm;

	public PlayerPreferences fragment11;
	public WebViewsPage fragment13;
	FavoritesActivity fragment12;
	public AboutUs fragment14;
	public Fragment fragment15;
	public ContactUs fragment10;
	public D100MembersLogin fragment16;
	public D100Archive fragment17;
	public ReportSender fragment9;
	public Downloads fragment18;

	ArrayList<Program> imageRetrievalPrograms;

	/**
	 * Shared so that background work can reach the live activity. Callers check it for null before
	 * use.
	 */
	public static PlayersActivity instance;

	boolean isFreshSchedule;

	boolean isStartingUpFirstTime = true;

	/**
	 * Picks the page in otherViews: 0 to 9 map to fixed fragments, and any other value gives a
	 * fresh BlankFragment.
	 */
	public int positionOutside = 0;

	/**
	 * Channel index shared across the class. It is reduced modulo 4 wherever it drives a
	 * selection.
	 */
	public static int currentChannelBeingDisplayed;

	public ChannelOne channelOneFragment;
	public ChannelTwo channelTwoFragment;
	public ChannelThree channelThreeFragment;
	public ChannelFour channelFourFragment;

	private ChannelScheduleSectionsPagerAdapter mChannelScheduleSectionsPagerAdapter;

	private ViewPager mScheduleChangerViewPager;

	public ScheduleChannelOne fragment5;
	public ScheduleChannelTwo fragment6;
	public ScheduleChannelThree fragment7;

	/**
	 * Set just before each getDaySchedule call, so the value in effect is the one set by the last
	 * posted reload.
	 */
	public static boolean shouldScrollUptoCurrentItem;

	public static boolean scheduleOrganiserIsRunning;

	long offset;

	public class OtherViewsSectionAdapter extends FragmentStatePagerAdapter {

		public int getCount() {
			// There is a single slot. positionOutside, not the position argument, picks what fills
			// it.
			return 1;
		}

		public OtherViewsSectionAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild its one page on every data-set change, so a
			// new positionOutside swaps in a different fragment instead of keeping the old one.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {

			// Building any page also makes otherViews visible.
			otherViews.setVisibility(View.VISIBLE);

			Log.e("Instantiated otherView getItem", "position is" + position
					+ " positionOutside is " + positionOutside);

			// positionOutside selects which page the single slot shows
			switch (positionOutside) {

			case 0:
				Fragment ret;
				{
					Log.e("Instantiated Report Sender", "ok");
					if (fragment9 == null) {
						fragment9 = new ReportSender();
					}
					// This is set every time the report page is handed out, even when the cached
					// instance is reused, so it is reset on each visit.
					ReportSender.doResetForm = true;
					ret = fragment9;
				}
				return ret;
			case 1:
				Fragment ret1;
				{
					Log.e("Instantiated Contact Us", "ok");
					if (fragment10 == null) {
						fragment10 = new ContactUs();
					}
					ret1 = fragment10;
				}
				return ret1;
			case 2:
				Fragment ret2 = null;
				Log.e("fragment11 is", " " + fragment11);
				if (fragment11 == null) {
					fragment11 = new PlayerPreferences();
				}
				ret2 = fragment11;
				return ret2;
			case 3:
				Fragment ret3 = null;
				Log.e("fragment12 is", " " + fragment12);
				if (fragment12 == null) {
					fragment12 = new FavoritesActivity();
				}
				ret3 = fragment12;
				return ret3;
			case 4:
				Fragment ret4 = null;
				Log.e("fragment13 is", " " + fragment13);
				if (fragment13 == null) {
					fragment13 = new WebViewsPage();
				}
				ret4 = fragment13;
				return ret4;
			case 5:
				ret2 = null;
				{
					Log.e("Instantiated AboutUs", "ok");
					if (fragment14 == null) {
						fragment14 = new AboutUs();
					}
					ret2 = fragment14;
				}
				return ret2;
			case 6:
				ret2 = null;
				{
					Log.e("Instantiated Privacypolicy", "ok");
					if (fragment15 == null) {
						fragment15 = new PrivacyPolicy();
					}
					ret2 = fragment15;
				}

				return ret2;
			case 7:
				ret2 = null;
				{
					Log.e("OtherViewsAdapter", "Instantiated Privacypolicy");
					if (fragment16 == null) {
						fragment16 = new D100MembersLogin();
					}
					ret2 = fragment16;
				}

				return ret2;

			case 8:
				ret2 = null;
				{
					Log.e("OtherViewsAdapter", "Instantiated Privacypolicy");
					if (fragment17 == null) {
						fragment17 = new D100Archive();
					}
					ret2 = fragment17;
				}

				return ret2;
			case 9:
				ret2 = null;
				{
					Log.e("OtherViewsAdapter", "Instantiated Privacypolicy");
					if (fragment18 == null) {
						fragment18 = new Downloads();
					}
					ret2 = fragment18;
				}

				return ret2;

			// Unlike the other cases, this one is not cached, so each call creates a new
			// BlankFragment.
			default:
				ret2 = new BlankFragment();
				return ret2;
			}

		}

		@Override
		public CharSequence getPageTitle(int position) {
			String val = null;
			Locale l = Locale.getDefault();
			// Positions 0 to 3 map to the four channel names. Any other position returns null.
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
			// Asking for database-only data marks the schedule as not fresh. Any other value marks
			// it fresh.
			isFreshSchedule = !c;
		}

		@Override
		protected synchronized Void doInBackground(Void... params) {

			Log.e("PlayersActivityScheduleDoInBack", "scheduleOrganiserIsRunning is "
					+ scheduleOrganiserIsRunning + " 1 ");

			if (!scheduleOrganiserIsRunning) {
				scheduleOrganiserIsRunning = true;

				// Order matters here: the time call runs first, then the new-schedule check, then
				// the fetch that sends offset.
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

				// offset is divided by 1000 before sending, so 5400000 goes out as 5400.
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
						// A Thread can be started only once. The NEW check avoids an
						// IllegalThreadStateException, and the catch below absorbs anything else
						// the start throws.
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
					// timeToSleep runs on the UI thread, not on this background thread.
					PlayersActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timeToSleep();
						}
					});
				}

				// The flag is cleared before onPostExecute runs, so that method's check passes for
				// the task that did the work.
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
			// If another organiser has set the flag in the meantime, this task makes no UI changes
			// at all.
			if (!scheduleOrganiserIsRunning) {
				Log.e("PlayersActivitySchedOnPost", " currentChannelBeingDisplayed is "
						+ currentChannelBeingDisplayed);
				// % 4 keeps the index within the four gallery entries, so 5 selects entry 1.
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
					// The map is keyed by channel 1 to 4, while setCurrentProgram and Program.cid
					// use 0 to 3. Key 1 pairs with cid 0.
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
									// A program is applied only when its cid matches the slot. If
									// it does not match, that slot keeps whatever it showed
									// before.
									if (pChOne != null && pChOne.cid == 0) {
										instance.setCurrentProgram(pChOne, 0);
									}
									if (pChTwo != null && pChTwo.cid == 1) {
										instance.setCurrentProgram(pChTwo, 1);
									}
									if (pChThree != null && pChThree.cid == 2) {
										instance.setCurrentProgram(pChThree, 2);
									}
									if (pChFour != null && pChFour.cid == 3) {
										instance.setCurrentProgram(pChFour, 3);
									}
								}

								Log.e("PlayersActivityScheduleOnPost", "fragment 5 is "
										+ fragment5);
								Log.e("PlayersActivityScheduleOnPost",
										"scheduleOrganiserIsRunning is " + scheduleOrganiserIsRunning + " 4 ");
								if (fragment5 != null)
								{
									Log.e("I'm reseting the schedule list adapter inonpostexeccute", "ok");
									// Posting to the fragment's view defers the reload to a later
									// turn of the UI thread. If the fragment has no view yet,
									// getView() returns null, the catch below takes over, and the
									// remaining steps are skipped.
									fragment5.getView().post(new Runnable() {
										@Override
										public void run() {
											// Stuff that updates the UI
											if (fragment5 != null) {
												// The selected entry in ampm chooses which day the
												// schedule list shows.
												ScheduleChannelOne.showDay = ampm.getSelectedItemPosition();
												// Channel 1 always asks to scroll to the current
												// item. Channels 2 and 3 copy
												// doScrollUptoCurrentItem, which starts false.
												PlayersActivity.shouldScrollUptoCurrentItem = true;
												Log.e("PlayersActivityScheduleOnPost",
														"I'm setting the adapter for channel 1");

												fragment5.getDaySchedule(ScheduleChannelOne.showDay);
											}
										}
									});
								} else {
									Log.e("PlayersActivityScheduleOnPost",
											"I did not set the adapter for Channel 1");
								}

								if (fragment6 != null) {
									Log.e("PlayersActivityScheduleOnPost",
											"I'm reseting the schedule list adapter inonpostexeccute");
									fragment6.getView().post(new Runnable() {
										@Override
										public void run() {
											// Stuff that updates the UI
											if (fragment6 != null) {
												ScheduleChannelTwo.showDay = ampm.getSelectedItemPosition();
												PlayersActivity.shouldScrollUptoCurrentItem = doScrollUptoCurrentItem;
												Log.e("PlayersActivityScheduleOnPost",
														"I'm setting the adapter for channel 2");

												fragment6.getDaySchedule(ScheduleChannelTwo.showDay);
											}
										}
									});
								} else {
									Log.e("PlayersActivityScheduleOnPost",
											"I did not set the adapter for Channel 2");
								}

								if (fragment7 != null) {
									Log.e("PlayersActivityScheduleOnPost",
											"I'm reseting the schedule list adapter inonpostexeccute");
									fragment7.getView().post(new Runnable() {
										@Override
										public void run() {
											// Stuff that updates the UI
											if (fragment7 != null) {
												ScheduleChannelThree.showDay = ampm.getSelectedItemPosition();
												PlayersActivity.shouldScrollUptoCurrentItem = doScrollUptoCurrentItem;
												Log.e("PlayersActivityScheduleOnPost",
														"I'm setting the adapter for channel 3");

												fragment7.getDaySchedule(ScheduleChannelThree.showDay);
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
										.setSelection((currentChannelBeingDisplayed) % 2);

							} catch (Throwable e) {
								// The message and each stack frame are joined into one log entry,
								// one line per frame.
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

							// With no valid schedule, all four channels lose their current program
							// and the empty layouts are shown.
							setCurrentProgram(null, 0);
							setCurrentProgram(null, 1);
							setCurrentProgram(null, 2);
							setCurrentProgram(null, 3);

							showNoScheduleInfoLayouts();

							// Marking startup as first-time again makes the next valid run behave
							// like an initial load.
							isStartingUpFirstTime = true;
						}
					}
				}
			}

	}

}
