/*
 * Shows the favorites list held in PlayersActivity.favoriteProgramsList as a cover-flow carousel,
 * with one dot per entry. Tapping or scrolling to an item goes through setContent, which
 * highlights its dot, fills the program and channel labels, and after a short device-dependent
 * delay shows the description and host list. The info and schedule buttons swap the shared list
 * view between host names and air times. Removing a favorite asks for confirmation, rewrites the
 * saved preference set, shrinks the shared list and rebuilds the carousel and dots. onCreateView
 * must run first, because it binds every view the listeners use, and PlayersActivity.instance must
 * already be set.
 */
package hk.d100;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FavoritesActivity extends Fragment {

	/**
	 * Text that sharer sends when the selected program has no non-empty facebookURL.
	 */
	public static final String D100Url = "http://www.facebook.com/D100HK";
	public TextView programName, channelName;
	LinearLayout programsListDots;
	FancyCoverFlow carousel;
	TextView description;
	private ScrollView descriptionScroll;
	public View favorite;
	private View share, info, schedule;
	View detailBar, archive;
	ListView hosts;
	/**
	 * Static, reloaded from resources on each onCreateView; HostListAdapter uses it as its divider
	 * colour.
	 */
	public static int transparentColor;
	/**
	 * Set only by setContent, so it stays null until an item is first selected; the info listener,
	 * r and both adapters read it.
	 */
	public Program currentProgram;
	public Bitmap placeHolderBitmap;
	public String channel_one, channel_two, channel_three;

	/**
	 * channelName and detailBar take turns: the schedule view shows the channel name, and the info
	 * view (showTagBar) shows the tag bar instead.
	 */
	public void showChannelName() {
		channelName.setVisibility(View.VISIBLE);
		detailBar.setVisibility(View.GONE);
	}

	public void showTagBar() {
		channelName.setVisibility(View.GONE);
		detailBar.setVisibility(View.VISIBLE);
	}

	private View thisActivity;
	private boolean doScrollNow;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e("I'm in favorites on create", "ok");

		try {
			thisActivity = inflater.inflate(R.layout.favorites_acitivity,
					container, false);
		} catch (Throwable t) {
		}

		channel_one = getString(R.string.channel_one);
		channel_two = getString(R.string.channel_two);
		channel_three = getString(R.string.channel_three);
		archive = (thisActivity.findViewById(R.id.archive));

		channelName = ((TextView) thisActivity.findViewById(R.id.channel_name));

		transparentColor = this.getResources().getColor(R.color.transparent);

		// The settings button opens PlayersActivity's left menu through its shared listener, and
		// the header's schedule button (below) opens the right menu.
		View settings = thisActivity.findViewById(R.id.settingsButton);
		settings.setOnClickListener(new PlayersActivity.ClickListenerForShowing(
				PlayersActivity.instance.lsv, PlayersActivity.instance.leftMenu, true));

		programName = (TextView) thisActivity.findViewById(R.id.programName);
		programsListDots = (LinearLayout) thisActivity
				.findViewById(R.id.programsListDots);
		carousel = (FancyCoverFlow) thisActivity
				.findViewById(R.id.coverflowReflect);
		carousel.setReflectionRatio(0.3f);
		carousel.setReflectionGap(0);

		// fill up the dots list
		refreshnumberOfDots();
		Log.e("I'm in favorites on create", "2");

		Log.e("PlayersActivity.favoriteProgramsList is",
				PlayersActivity.favoriteProgramsList + "PlayersActivity.favoriteProgramsList.size() is "
						+ (PlayersActivity.favoriteProgramsList == null ? "null"
								: PlayersActivity.favoriteProgramsList.size()));

		// The adapter is set only when the list is non-empty; otherwise the no_favorites view
		// appears and, with no adapter, no selection event fires to call setContent.
		if (PlayersActivity.favoriteProgramsList != null 
				&& PlayersActivity.favoriteProgramsList.size() > 0) {
			carousel.setAdapter(new FavoritesCoverFlowAdapter(carousel, getActivity(), PlayersActivity.favoriteProgramsList));
		} else {
			thisActivity.findViewById(R.id.no_favorites).setVisibility(
					View.VISIBLE);
		}
		Log.e("I'm in favorites on create", "3");

		// Click and selection both go to setContent, so both tapping and scrolling update the
		// details; a click on the item already selected runs setContent again and re-posts the
		// panel refresh.
		carousel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				setContent(arg2);
			}

		});

		carousel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				setContent(arg2);
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		Log.e("I'm in favorites on create", "4");
		carousel.setUnselectedSaturation(0.5f);
		carousel.setUnselectedScale(0.5f);

		// Negative spacing makes neighbouring covers overlap: -120 on a tablet, -35 on a device
		// that is neither tablet nor small, and -20 when isSmall is true.
		int spacing = -20;
		if ((PlayersActivity.instance.isTablet())) {
			spacing = -120;
		} else if (!PlayersActivity.instance.isTablet()
				&& !PlayersActivity.instance.isSmall()) {
			spacing = -35;
		}

		carousel.setSpacing(spacing); // Spacing between images
		carousel.setMaxRotation(0);
		carousel.setScaleDownGravity(0.2f);
		carousel.setActionDistance(Integer.MAX_VALUE);

		hosts = (ListView) thisActivity.findViewById(R.id.hostList);
		description = (TextView) thisActivity.findViewById(R.id.description);
		descriptionScroll = (ScrollView) thisActivity.findViewById(R.id.descriptionScroll);

		info = thisActivity.findViewById(R.id.button_info);
		schedule = thisActivity.findViewById(R.id.button_schedule);
		detailBar = thisActivity.findViewById(R.id.tagBar);
		Log.e("I'm in favorites on create", "5");
		// Does the same as r, except that a null or blank description keeps the previous text,
		// whereas r always sets the text.
		infoOnClick = new View.OnClickListener() {

			public void onClick(View v) {
				schedule.setSelected(false);
				info.setSelected(true);

				description.setVisibility(View.VISIBLE);
				descriptionScroll.setVisibility(View.VISIBLE);
				descriptionScroll.scrollTo(0, 0);
				showTagBar();
				if (currentProgram.description != null && 
						currentProgram.description.trim().length() > 0) {
					description.setText(currentProgram.description);
				}
				hosts.setAdapter(new HostListAdapter(getActivity(), 0));
			}
		};

		scheduleOnClick = new View.OnClickListener() {

			public void onClick(View v) {
				schedule.setSelected(true);
				info.setSelected(false);

				description.setVisibility(View.GONE);
				descriptionScroll.setVisibility(View.GONE);
				showChannelName();

				hosts.setAdapter(new ScheduleListAdapter(getActivity(), 0));
			}
		};

		info.setOnClickListener(infoOnClick);
		schedule.setOnClickListener(scheduleOnClick);

		favorite = thisActivity.findViewById(R.id.favorite);
		Log.e("I'm in favorites on create", "6");

		// Starts selected because every entry here is a favorite; clicking it prompts for removal
		// rather than toggling it.
		favorite.setSelected(true);
		favorite.setOnClickListener(favoriteRemove);

		share = thisActivity.findViewById(R.id.share);
		share.setOnClickListener(sharer);

		PlayersActivity.applyFontsToAll(thisActivity);

		thisActivity.findViewById(R.id.schedule).setOnClickListener(
				new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv,
						PlayersActivity.instance.rightMenu, false));

		Log.e("I'm in favorites on create", "7 - returning");
		
		// A tap on the fragment's background returns to the main screen through comeBackToMain.
		thisActivity.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				PlayersActivity.instance.comeBackToMain();
			}
		});
		PlayersActivity.applyOnTouchListenerToAll(thisActivity);
		
		doScrollNow = true;
		return thisActivity;

	}

	View.OnClickListener infoOnClick;
	View.OnClickListener scheduleOnClick;
	/**
	 * Indexes the shared list by the carousel's selected position. Example: facebookURL "" has
	 * length 0, so D100Url is shared instead.
	 */
	View.OnClickListener sharer = new View.OnClickListener() {

		public void onClick(View v) {
			int selectedItemPosition = carousel.getSelectedItemPosition();
			Program currentlyViewing = PlayersActivity.favoriteProgramsList.get(selectedItemPosition);
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(
					android.content.Intent.EXTRA_TEXT,
					currentlyViewing.facebookURL != null
							&& currentlyViewing.facebookURL.length() >= 1 ? currentlyViewing.facebookURL
							: D100Url);
			startActivity(Intent.createChooser(i,
					FavoritesActivity.this.getString(R.string.share)));
		}
	};
	/**
	 * The button is set selected again after the dialog is shown, so it stays highlighted whether
	 * the user confirms or cancels.
	 */
	View.OnClickListener favoriteRemove = new View.OnClickListener() {

		public void onClick(View v) {
			int pos = carousel.getSelectedItemPosition();
			Program p = PlayersActivity.favoriteProgramsList.get(pos);
			confirmBeforeRemoving(p, pos);
			v.setSelected(true);
		}
	};
	/**
	 * h only ever carries r; setContent clears pending callbacks before posting, so fast scrolling
	 * refreshes the panel once, for the last selection.
	 */
	Handler h = new Handler();
	Runnable r = new Runnable() {

		public void run() {
			schedule.setSelected(false);
			info.setSelected(true);

			description.setVisibility(View.VISIBLE);
			descriptionScroll.setVisibility(View.VISIBLE);
			descriptionScroll.scrollTo(0, 0);
			showTagBar();
			// The text is set on a later turn of the description view's message queue, after the
			// visibility changes above.
			description.post(new Runnable() {
				public void run() {
					description.setText(currentProgram.description);
				}
			});

			hosts.setAdapter(new HostListAdapter(thisActivity.getContext(), 0));

		}
	};

	/**
	 * Appends a search for the program's name to the shared D100Archive.searches list and opens
	 * the archives through channelOneFragment. The list is created with one null entry before the
	 * first criteria. Nothing happens if the program, its name, the activity instance or
	 * channelOneFragment is missing.
	 */
	class ArchiveSearcher implements View.OnClickListener {
		Program p;

		public ArchiveSearcher(Program p) {
			this.p = p;
		}

		public void onClick(View v) {
			if (p != null && PlayersActivity.isNotEmptyOrNull(p.name)) {
				if (PlayersActivity.instance != null
						&& PlayersActivity.instance.channelOneFragment != null) {
					if (D100Archive.searches == null) {
						D100Archive.searches = new ArrayList<SearchCriteria>();
						D100Archive.searches.add(null);
					}
					SearchCriteria sc = new SearchCriteria();
					sc.program = p.name;
					Log.e("D100ArchiveChannelTypeFilteringChanges", "sc is "
							+ sc);
					D100Archive.searches.add(sc);
					PlayersActivity.instance.channelOneFragment.showArchives();
				}
			}
		}
	}

	/**
	 * Ignores its own backing array: both the row count and the row text come from
	 * currentProgram.host. Building one also sets a transparent divider on hosts.
	 */
	class HostListAdapter extends ArrayAdapter<String> {
		public HostListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			hosts.setDivider(new ColorDrawable(transparentColor));
		}

		/**
		 * Any exception, such as a null currentProgram or host list, gives zero rows.
		 */
		public int getCount() {
			int count = 0;
			try {
				count = currentProgram.host.size();
			} catch (Throwable t) {

			}
			return count;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when one is given; otherwise it inflates host_list_item with
			// no parent.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.host_list_item, null);
			}

			TextView t = (TextView) v.findViewById(R.id.mywidget);
			t.setText(currentProgram.host.get(position));
			PlayersActivity.applyFontsToAll(t);
			return v;
		}
	}

	/**
	 * Rows come from currentProgram.airTimes; building one sets a black divider on the same hosts
	 * list.
	 */
	class ScheduleListAdapter extends ArrayAdapter<String> {
		public ScheduleListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			hosts.setDivider(new ColorDrawable(getResources().getColor(
					R.color.black)));
			Log.e("New ScheduleListAdapter object created", "ok");
		}

		public int getCount() {
			int count = 0;
			try {
				Log.e("returning a count of", " "
						+ currentProgram.airTimes.size());
				count = currentProgram.airTimes.size();
			} catch (Throwable t) {
				Log.e("current program or airtimes was null", " ok ");
			}
			return count;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.schedule_times_list_item, null);
			}

			TextView theDay = (TextView) v.findViewById(R.id.day);
			TextView theTime = (TextView) v.findViewById(R.id.time);
			DayAndTime dt = currentProgram.airTimes.get(position);
			// Day 1 through 7 maps to Monday through Sunday. Any other value keeps whatever text
			// the row, possibly a recycled one, already had.
			switch (dt.day) {
			case 1:
				theDay.setText(getString(R.string.monday));
				break;
			case 2:
				theDay.setText(getString(R.string.tuesday));
				break;
			case 3:
				theDay.setText(getString(R.string.wednesday));
				break;
			case 4:
				theDay.setText(getString(R.string.thursday));
				break;
			case 5:
				theDay.setText(getString(R.string.friday));
				break;
			case 6:
				theDay.setText(getString(R.string.saturday));
				break;
			case 7:
				theDay.setText(getString(R.string.sunday));
				break;
			}

			// Example: a start printed as 20:00 and an end as 21:00 give "20:00 - 21:00".
			theTime.setText(dt.startTime + " - " + dt.endTime);

			PlayersActivity.applyFontsToAll(v);
			return v;
		}
	}

	/**
	 * Rebuilds the dots from scratch, one ● per favorite, so that dot i matches carousel position
	 * i. The loop stops early if the fragment has no activity. A dot's click selects its position,
	 * and the selection listener then calls setContent.
	 */
	void refreshnumberOfDots() {
		programsListDots.removeAllViews();
		for (int i = 0; PlayersActivity.favoriteProgramsList != null
				&& i < PlayersActivity.favoriteProgramsList.size(); i++) {
			Activity a = getActivity();
			if (a == null) {
				break;
			}
			TextView v = new TextView(a);
			v.setTextSize(20f);
			v.setText("\u25CF");
			v.setTextColor(getResources().getColor(R.color.light_blue));
			final int positionOfI = i;
			v.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					carousel.setSelection(positionOfI);
				}
			});
			programsListDots.addView(v);
		}
	}

	/**
	 * The dot is highlighted before currentProgram changes, so arg2 must be a valid index for both
	 * the dots and the list. A cid from 1 to 4 picks a channel label; any other cid leaves the
	 * previous label. The panel refresh waits 50 ms on a tablet, 100 ms on a small device and 75
	 * ms otherwise. The archive button gets a new searcher bound to this program.
	 */
	void setContent(int arg2) {
		selectAptDot(arg2);

		currentProgram = PlayersActivity.favoriteProgramsList.get(arg2);

		programName.setText(currentProgram.name);
		switch (currentProgram.cid) {
		case 1:
			channelName.setText(R.string.channel_one);
			break;
		case 2:
			channelName.setText(R.string.channel_two);
			break;
		case 3:
			channelName.setText(R.string.channel_three);
			break;
		case 4:
			channelName.setText(R.string.channel_four);
			break;
		}
		PlayersActivity.applyFontsToAll(channelName);
		h.removeCallbacksAndMessages(null);
		int delay = 75;
		if ((PlayersActivity.instance.isTablet())) {
			delay = 50;
		} else if (PlayersActivity.instance.isSmall()) {
			delay = 100;
		}
		h.postDelayed(r, delay);
		archive.setOnClickListener(new ArchiveSearcher(currentProgram));
	}

	/**
	 * Resets every dot to light blue, then marks the one at index dark blue; index must be less
	 * than the dot count.
	 */
	void selectAptDot(int index) {
		for (int i = 0; programsListDots != null
				&& i < programsListDots.getChildCount(); i++) {
			TextView v = (TextView) programsListDots.getChildAt(i);
			v.setTextColor(getResources().getColor(R.color.light_blue));
		}
		((TextView) programsListDots.getChildAt(index)).setTextColor(getResources()
				.getColor(R.color.dark_blue));
	}

	/**
	 * The dialog can't be dismissed except through its buttons. "No" only cancels it. "Yes" first
	 * removes p's pid from preferences, then removes the entry at index from the shared list,
	 * rebuilds the carousel and dots, and refreshes any schedule fragments that exist.
	 */
	void confirmBeforeRemoving(final Program p, final int index) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());

		// set title
		alertDialogBuilder
				.setTitle(getString(R.string.unfavorite_program_heading));

		// set dialog message
		alertDialogBuilder
				.setMessage(
						String.format(
								getString(R.string.unfavorite_program_detail),
								p.name))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								removeProgramFromFavorites(p);
								dialog.dismiss();
								// Removes by position, so index must still point at p; this holds
								// while the list is unchanged between the click and the
								// confirmation.
								PlayersActivity.favoriteProgramsList.remove(index);
								if (PlayersActivity.favoriteProgramsList.size() > 0) {
									carousel.setAdapter(new FavoritesCoverFlowAdapter(carousel, 
											getActivity(), PlayersActivity.favoriteProgramsList));
									refreshnumberOfDots();
								} else {
									carousel.setAdapter(null);
									refreshnumberOfDots();
									favorite.setEnabled(false);
									share.setEnabled(false);
									thisActivity.findViewById(R.id.no_favorites).setVisibility(View.VISIBLE);
								}
								if (PlayersActivity.instance.scheduleChannelOneFragment != null) {
									PlayersActivity.instance.scheduleChannelOneFragment.refresh();
								}
								if (PlayersActivity.instance.scheduleChannelTwoFragment != null) {
									PlayersActivity.instance.scheduleChannelTwoFragment.refresh();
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
	 * Copies every saved pid string except p's into a new set. Example: with pid 42, "42" is
	 * dropped and "7" is kept. The new set is then saved in place of the old one.
	 */
	void removeProgramFromFavorites(Program p) {
		Set<String> favPrograms = getFavPrograms();
		Iterator<String> i = favPrograms.iterator();
		HashSet<String> result = new HashSet<String>();
		while (i.hasNext()) {
			String s = i.next();
			if (!s.equals("" + p.pid)) {
				result.add(s);
			}
		}
		saveStringSet(result);
	}

	/**
	 * Saves the set as a string set under the preference key. If that call throws, the set is
	 * saved under the same key as one comma-joined string instead; for example {"3","7"} becomes
	 * "3,7" or "7,3", in iteration order. commit writes it synchronously.
	 */
	public void saveStringSet(Set<String> favPrograms) {
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor e = mPref.edit();
		try {
			e.putStringSet(getString(R.string.pref_favorite_programs),
					favPrograms);
		} catch (Throwable t) {
			Iterator<String> i = favPrograms.iterator();
			String stringToPut = "";
			int count = 0;
			while (i.hasNext()) {
				stringToPut += ((count == 0 ? "" : ",") + i.next());
				count++;
			}
			e.putString(getString(R.string.pref_favorite_programs),
					stringToPut);
		}
		e.commit();
	}

	/**
	 * Reads the saved set in the same way saveStringSet writes it: a string set first, and if that
	 * throws, the comma-joined string split back apart, so "3,7" gives {"3","7"}. It returns null
	 * when nothing is stored under the key.
	 */
	public java.util.Set<String> getFavPrograms() {
		java.util.Set<String> favPrograms = null;
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		try {
			favPrograms = mPref.getStringSet(
					getString(R.string.pref_favorite_programs), null);
		} catch (Throwable t) {
			String commaSeparated = mPref.getString(
					getString(R.string.pref_favorite_programs), null);
			if (commaSeparated != null) {
				String[] pids = commaSeparated.split(",");
				favPrograms = new java.util.HashSet<String>();
				for (String s : pids) {
					favPrograms.add(s);
				}
			}
		}
		return favPrograms;
	}
}
