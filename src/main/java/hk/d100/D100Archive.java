/*
 * Runs the archive search screen. The user builds a SearchCriteria from a keyword, a date and a
 * channel picker, and each new search is pushed onto the static searches stack. ArchiveJSONFetcher
 * then runs in the background and calls back into onPreExecute and onPostExecute. The first search
 * loaded is a category index. Its results map the localized channel titles to parent ids and sort
 * categories into one list per channel, and it is then popped so the previous or default search
 * runs. Results are de-duplicated, filtered by the channel spinner, and reordered with categories
 * first by post count before ImageGetterSetter displays them; TotalPageCount drives paging when
 * the list end is reached.
 */
package hk.d100;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * The fragment is also the OnPostExecutor that each ArchiveJSONFetcher reports back to. Search
 * history is static, so it outlives a recreated fragment, while every other piece of state lives
 * in instance fields.
 */
public class D100Archive extends Fragment implements OnPostExecutor {
	public static boolean isForWatchingTV;
	public static boolean isForDownloadingArchive;
	public static boolean isForListeningArchive;
	public static boolean isForPlaying;

	/**
	 * thisActivity is the inflated root view of the fragment, not an activity. loadingMore is
	 * shown only while a further page is being fetched.
	 */
	View thisActivity, loadingMore;
	PullToRefreshListView searchResultsView;
	View back, home, searchLayout, searchButton, loadingView,
			loginLayout, loginButton, cancel, remove_date;
	private View bottomBar;
	EditText searchBar, passwordField, usernameField;
	Spinner channelType, channelNamesInSearch;
	TextView search_bar_button;
	private TextView date_select;
	/**
	 * This is the channel spinner position saved just before a next-page fetch, so onPostExecute
	 * can restore the same filter. It is null after a clearing search, which onPostExecute treats
	 * as position 0.
	 */
	Integer lastSelectedChannel;
	/**
	 * This is the stack of searches; the last element is the current one, and null entries mean
	 * the default search. Back pops it, home clears it, and startNewSearch pushes onto it.
	 */
	public static ArrayList<SearchCriteria> searches;
	/**
	 * searchResults is the list handed to the fetcher and filtered for display. The per-channel
	 * lists stay null until the category index search has been processed in onPostExecute.
	 */
	ArrayList<SearchResult> searchResults, generalCategoriesIndexQueryResult,
			channelOneCategories, channelTwoCategories,
			channelThreeCategories, channelFourCategories, knowledgeCategories;
	/**
	 * This controls whether onPreExecute shows the full loading overlay. It is true for fresh or
	 * refreshed searches and false when only the next page is appended.
	 */
	boolean doHide;
	/**
	 * These parent ids start as "-1" in onCreateView and are replaced by category ids whose titles
	 * match the channel names in the index search.
	 */
	String currentChannelOneParentId, currentChannelTwoParentId,
			currentChannelThreeParentId, currentKnowledgeParentId;
	private String currentChannelFourParentId;
	String[] channels;
	private View noSearchResult;
	private ImageView spinner;
	/**
	 * This heading is passed to ImageGetterSetter and set in onPostExecute. setAllFields declares
	 * its own local heading, so it never changes this field.
	 */
	String heading = "";
	

	/**
	 * Paging trigger: it fires only when another page exists. For example, with pagecount 3 and
	 * pageNumber 1, it moves to page 2 and fetches; once pageNumber reaches 3 it does nothing.
	 */
	PullToRefreshBase.OnLastItemVisibleListener olivl = new PullToRefreshBase.OnLastItemVisibleListener() {

		@Override
		public void onLastItemVisible() {
			if (tpc != null && tpc.pagecount > tpc.pageNumber) {

				tpc.pageNumber++;
				// The scroll listener is detached so further scroll events cannot start
				// overlapping page loads. onPostExecute reattaches it.
				searchResultsView.setOnScrollListener(null);
				loadingMore.setVisibility(View.VISIBLE);

				// The current channel filter is saved so that the list shown after the new page
				// arrives keeps the same spinner selection.
				lastSelectedChannel = channelType.getSelectedItemPosition();

				searchResultsView.requestFocusFromTouch();
				searchResultsView.setSelection(searchResultsView.getAdapter()
						.getCount() - 1);

				// This reruns the top search with doHide false, and without replacing
				// searchResults or tpc, so the fetcher receives the same list and the advanced
				// page number.
				startLastSearch();

			}

		}
	};
	/**
	 * The empty-results view has its own pull-to-refresh, so a search that returned nothing can
	 * still be retried.
	 */
	PullToRefreshBase.OnRefreshListener<ScrollView> searchResultsRefresherNoResult = new PullToRefreshBase.OnRefreshListener() {

		@Override
		public void onRefresh(PullToRefreshBase arg0) {
			pulledToRefresh();

		}
	};

	/**
	 * Pulling down on the results list reruns the current search from page one.
	 */
	PullToRefreshListView.OnRefreshListener searchResultsRefresher = new PullToRefreshListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			pulledToRefresh();

		}
	};

	/**
	 * One instance is shared with ArchiveJSONFetcher for each search. Paging continues while
	 * pagecount is greater than pageNumber, and both are reset to 1 by
	 * startNewSearchDontPushButClear.
	 */
	public static class TotalPageCount {
		int pagecount;
		int pageNumber;
	}

	SearchListFiller slf;


	/**
	 * This repeats the top search in place, keeping accumulated results and paging state; it does
	 * nothing when the stack is null or empty.
	 */
	public void startLastSearch() {
		if (PlayersActivity.isNotEmptyOrNull(D100Archive.searches)) {

			SearchCriteria sc = D100Archive.searches
					.get(D100Archive.searches.size() - 1);
			startNewSearchDontPush(sc, false);
		}
	}

	/**
	 * This reruns the top search from a clean state (new result list, page 1) without pushing it
	 * again, so the back history is unchanged.
	 */
	void pulledToRefresh() {
		if (PlayersActivity.isNotEmptyOrNull(D100Archive.searches)) {

			SearchCriteria sc = D100Archive.searches
					.get(D100Archive.searches.size() - 1);
			startNewSearchDontPushButClear(sc);
		}
	}

	// input is a number of months; -99 means a lifetime member, -1 a subscriber
	public static String membershipTypeToString(String input) {
		// A null or empty input skips the parse and is returned unchanged.
		String result = input;
		try {
			if (PlayersActivity.isNotEmptyOrNull(input)) {

				// Non-numeric input makes parseInt throw; the catch below returns the input as it
				// came.
				int no_of_months = Integer.parseInt(input);
				if (no_of_months >= 0) {
					// Positive counts are split into years and months. For example, "27" gives
					// 27/12 = 2 years and 27%12 = 3 months, producing "2" plus the plural years
					// text, a space, then "3" plus the plural months text. "12" gives "1" plus the
					// singular year text only. "5" gives a leading space followed by "5" plus the
					// months text, because the year part is empty.
					if (no_of_months > 0) {
						int no_of_years = no_of_months / 12;
						no_of_months = no_of_months % 12;

						result = "";
						if (no_of_years > 0) {
							if (no_of_years > 1) {
								result = result + no_of_years
										+ getStringFromPlayers(R.string.years);
							} else {
								result = result + no_of_years
										+ getStringFromPlayers(R.string.year);
							}
						}
						if (no_of_months > 0) {
							result = result + " ";

							if (no_of_months > 1) {
								result = result + no_of_months
										+ getStringFromPlayers(R.string.months);
							} else {
								result = result + no_of_months
										+ getStringFromPlayers(R.string.month);
							}
						}
					} else {
						// Zero months maps to the non-member text.
						return getStringFromPlayers(R.string.non_member);
					}
				} else {
					// Of the negative codes only -99 and -1 have texts; any other negative number,
					// such as "-5", is returned unchanged.
					if (no_of_months == -99) {
						return getStringFromPlayers(R.string.lifetime_member);
					} else if (no_of_months == -1) {
						return getStringFromPlayers(R.string.subscriber);
					} else {
						return input;
					}
				}

			}
		} catch (Throwable t) {
			return input;
		}
		return result;
	}

	/**
	 * Static callers use this to read string resources through the shared PlayersActivity
	 * instance; it returns null whenever no instance is set.
	 */
	public static String getStringFromPlayers(int id) {
		if (PlayersActivity.instance != null) {
			return PlayersActivity.instance.getString(id);
		}
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.e("D100Archive", "I'm in oncreate");
		// The order of this array is a contract. Index 0 means any channel, 1 to 4 are the
		// channels and 5 is knowledge, matching the switch cases in channelTypeListener and
		// searchButtonClick and the values returned by getPoisitonForChannelId.
		channels = new String[] { getStringFromPlayers(R.string.any_channel),
				getStringFromPlayers(R.string.channel_one),
				getStringFromPlayers(R.string.channel_two),
				getStringFromPlayers(R.string.channel_three),
				getStringFromPlayers(R.string.channel_four),
				getStringFromPlayers(R.string.d100_knowledge) };
		// Until the index search resolves real ids, every channel id is "-1". Filtering by channel
		// in that state compares against "-1".
		currentChannelOneParentId = "-1";
		currentChannelTwoParentId = "-1";
		currentChannelThreeParentId = "-1";
		currentChannelFourParentId = "-1";
		currentKnowledgeParentId = "-1";
		// If inflation fails, a blank view is returned and none of the view fields are assigned.
		try {
			this.thisActivity = inflater.inflate(R.layout.fragment_archive,
					container, false);
		} catch (Throwable t) {
			return new View(getActivity());
		}

		try {
			Log.e("D100Archive", "I'm in oncreate 2");
			search_bar_button = (TextView) thisActivity
					.findViewById(R.id.search_bar_button);
			remove_date = thisActivity.findViewById(R.id.remove_date);

			date_select = (TextView) thisActivity
					.findViewById(R.id.date_select);
			date_select.setOnClickListener(dateSelectOnClick);
			remove_date.setOnClickListener(removeDateSelectOnClick);
			channelNamesInSearch = (Spinner) thisActivity
					.findViewById(R.id.channel_select);

			// This adapter feeds the channel picker inside the search panel; both row views get
			// the app fonts applied.
			ArrayAdapter<String> channelsAdapter = new ArrayAdapter<String>(
					getActivity(), R.layout.simple_spinner_item_channel,
					channels) {

				@Override
				public View getView(final int position,
						final View convertView, final ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					PlayersActivity.applyFontsToAll(view);
					return view;
				}

				@Override
				public View getDropDownView(final int position,
						final View convertView, final ViewGroup parent) {
					View dropDownView = super.getDropDownView(position,
							convertView, parent);
					PlayersActivity.applyFontsToAll(dropDownView);

					return dropDownView;
				}
			};

			channelNamesInSearch.setAdapter(channelsAdapter);

			back = thisActivity.findViewById(R.id.back_button);
			back.setOnClickListener(backListener);
			searchButton = thisActivity.findViewById(R.id.search);
			searchButton.setOnClickListener(searchButtonClick);
			home = thisActivity.findViewById(R.id.home_button);
			home.setOnClickListener(homeListener);

			searchBar = (EditText) thisActivity.findViewById(R.id.search_bar);
			searchBar.addTextChangedListener(searchBarTextChanged);

			searchBar.setOnFocusChangeListener(searchBarFocus);

			searchBar.setOnEditorActionListener(searchFieldGoClickListener);
			search_bar_button.setOnClickListener(searchBarOnClick);

			cancel = thisActivity.findViewById(R.id.cancel);
			cancel.setOnClickListener(cancelListener);

			loadingView = thisActivity.findViewById(R.id.loading_view);
			// Setting a click listener makes the overlay clickable, so it absorbs taps meant for
			// the controls beneath it while loading.
			loadingView.setOnClickListener(new DoNothingOnClick());

			searchResultsView = (PullToRefreshListView) thisActivity
					.findViewById(R.id.search_results);
			// This listener starts paging when the list is scrolled to its last row.
			searchResultsView.setOnScrollListener(scrolledToEnd);

			channelType = (Spinner) thisActivity.findViewById(R.id.channel_name);

			// This adapter feeds the channel filter shown over the results. It resets its
			// drop-down resource each time a drop-down row is built.
			ArrayAdapter<String> channelsAdapterTwo = new ArrayAdapter<String>(
					getActivity(),
					R.layout.simple_spinner_dropdown_item_channel, channels) {

				@Override
				public View getView(final int position,
						final View convertView, final ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					PlayersActivity.applyFontsToAll(view);

					return view;
				}

				@Override
				public View getDropDownView(final int position,
						final View convertView, final ViewGroup parent) {
					setDropDownViewResource(R.layout.simple_spinner_item_channel);
					View dropDownView = super.getDropDownView(position,
							convertView, parent);
					PlayersActivity.applyFontsToAll(dropDownView);

					return dropDownView;
				}
			};

			// This call applies to channelsAdapter, the search-panel picker, not to
			// channelsAdapterTwo.
			channelsAdapter
					.setDropDownViewResource(R.layout.simple_spinner_item_channel);
			channelType.setAdapter(channelsAdapterTwo);

			// Selecting a position re-filters the current results locally without a new fetch.
			channelType.setOnItemSelectedListener(channelTypeListener);

			mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			PlayersActivity.applyFontsToAll(thisActivity);
			searchLayout = thisActivity.findViewById(R.id.search_layout);
			bottomBar = thisActivity.findViewById(R.id.bottom_bar);

			noSearchResult = thisActivity.findViewById(R.id.no_search_results);
			loadingMore = thisActivity.findViewById(R.id.loadingMore);
			((PullToRefreshScrollView) noSearchResult).setOnRefreshListener(searchResultsRefresherNoResult);

			Log.e("D100Archive", "I'm in oncreate 3");
			if (searchLayout != null) {
				searchLayout.setVisibility(View.GONE);
			}

			// The schedule and settings buttons open the side menus held by
			// PlayersActivity.instance. If that instance is null, the catch below returns a blank
			// view.
			thisActivity.findViewById(R.id.schedule).setOnClickListener(
					new PlayersActivity.ClickListenerForShowing(
							PlayersActivity.instance.lsv,
							PlayersActivity.instance.rightMenu, false));

			ImageView settingButton = (ImageView) thisActivity
					.findViewById(R.id.settingsButton);

			settingButton.setOnClickListener(new PlayersActivity.ClickListenerForShowing(
					PlayersActivity.instance.lsv,
					PlayersActivity.instance.leftMenu, true));

			Log.e("D100Archive", "I'm in oncreate 4");
			PlayersActivity.applyOnTouchListenerToAll(thisActivity);
			searchResultsView.setOnRefreshListener(searchResultsRefresher);
			// The first search is the category index. onPostExecute recognises
			// getGeneralCategoryIndex, builds the channel id map and per-channel lists, pops this
			// entry, then runs the previous top search or the default one.
			SearchCriteria sc = new SearchCriteria();
			sc.getGeneralCategoryIndex = true;
			startNewSearch(sc);

			Log.e("D100Archive", "I'm in oncreate returning");
			noSearchResult.setVisibility(View.GONE);

			// Tapping the open search panel's own area hides it.
			searchLayout.setOnClickListener(searchLayoutHider);
			PlayersActivity.hideTheKeyboard(thisActivity);
			spinner = (ImageView) thisActivity.findViewById(R.id.spinner);
			if (spinner != null) {
				spinner.setImageDrawable(PlayersActivity.instance.spinningGraphic);
			}
		} catch (Throwable t) {
			Log.e("D100ArchiveExceptionCaught", "it is : ", t);
			return new View(PlayersActivity.instance);
		}

		return thisActivity;
	}

	@Override
	public void onResume() {

		if (PlayersActivity.instance != null) {
			// This calls back into PlayersActivity each time the fragment resumes, before the
			// superclass runs.
			PlayersActivity.instance.comeBackToMain();
		}

		super.onResume();
	}

	/**
	 * This maps a channel id back to a spinner position, returning 0 for null or unknown ids. The
	 * first match wins, so while every id is still "-1", the id "-1" returns 1.
	 */
	public int getPoisitonForChannelId(String id) {
		if (id != null) {
			if (id.equals(currentChannelOneParentId)) {
				return 1;
			} else if (id.equals(currentChannelTwoParentId)) {
				return 2;
			} else if (id.equals(currentChannelThreeParentId)) {
				return 3;
			} else if (id.equals(currentChannelFourParentId)) {
				return 4;
			} else if (id.equals(currentKnowledgeParentId)) {
				return 5;
			} else {
				return 0;
			}
		}
		return 0;
	}

	public void setAllFields(SearchCriteria sc2) {

		// This local heading only sets the text of search_bar_button and shadows the field of the
		// same name.
		String heading = null;
		if (sc2 != null) {
			// The search controls are refilled from the criteria, so going back or refreshing
			// shows the inputs of that search.
			searchBar.setText(sc2.keyword);
			if (isNotEmptyOrNull(sc2.keyword)) {

				heading = sc2.keyword;
			}
			date_select.setText(sc2.date);
			date_select.setSelected(true);

			// Criteria that still carry a program name get no heading here unless a keyword was
			// set, because the template cases below are skipped.
			if (isEmptyOrNull(sc2.program)) {

				if (isNotEmptyOrNull(sc2.date) && isEmptyOrNull(sc2.keyword)
						&& isEmptyOrNull(sc2.channelId)) {
					// Date only uses the date template, and keyword only uses the keyword
					// template.
					heading = String.format(getStringFromPlayers(R.string.on_date_search_results),sc2.date);
				} else if (isEmptyOrNull(sc2.date)
						&& isNotEmptyOrNull(sc2.keyword)
						&& isEmptyOrNull(sc2.channelId)) {
					heading = String.format(getStringFromPlayers(R.string.on_keyword_search_results),sc2.keyword);
				} else if (isEmptyOrNull(sc2.date) && isEmptyOrNull(sc2.keyword)
						&& isNotEmptyOrNull(sc2.channelId)) {
					// Channel alone yields no heading, so the block below resets every control,
					// including moving the channel picker back to 0.
					heading = null;
				} else if (isNotEmptyOrNull(sc2.date)
						&& isNotEmptyOrNull(sc2.keyword)
						&& isEmptyOrNull(sc2.channelId)) {

					heading = String.format(getStringFromPlayers(R.string.on_date_keyword_search_results),sc2.date,sc2.keyword);
				} else if (isNotEmptyOrNull(sc2.channelId)
						&& isEmptyOrNull(sc2.date)
						&& isNotEmptyOrNull(sc2.keyword)) {

					// Channel with keyword reuses the date-and-keyword template, with the channel
					// name filling its first argument.
					heading = String.format(getStringFromPlayers(R.string.on_date_keyword_search_results),channels[getPoisitonForChannelId(sc2.channelId)],sc2.keyword);
				} else if (isNotEmptyOrNull(sc2.date)
						&& isEmptyOrNull(sc2.keyword)
						&& isNotEmptyOrNull(sc2.channelId)) {

					heading = String.format(getStringFromPlayers(R.string.on_date_channel_search_results),sc2.date,channels[getPoisitonForChannelId(sc2.channelId)]);
				} else if (isNotEmptyOrNull(sc2.date)
						&& isNotEmptyOrNull(sc2.keyword)
						&& isNotEmptyOrNull(sc2.channelId)) {

					// All three fields present pass the arguments in the order keyword, date,
					// channel.
					heading = String.format(getStringFromPlayers(R.string.on_date_channel_keyword_search_results),sc2.keyword,sc2.date,channels[getPoisitonForChannelId(sc2.channelId)]);
				}
			}

		}
		// An empty heading clears every search input and hides the date clear button. This covers
		// null criteria and the channel-only case.
		if (isEmptyOrNull(heading)) {
			search_bar_button.setText(null);
			searchBar.setText(null);
			channelNamesInSearch.setSelection(0);
			date_select.setText(null);
			remove_date.setVisibility(View.GONE);
		} else {
			search_bar_button.setText(heading);
		}

	}

	public void startNewSearch(SearchCriteria sc) {
		Log.e("D100ArchiveProgramID", "I'm in startnewsearch searchfor is "
				+ sc);
		// Any image loading still running for the previous results is told to stop before the new
		// search starts.
		ImageGetterSetter igs = ImageGetterSetter.getInstance();
		if (igs != null) {
			igs.cancelRunning = true;
		}
		// The stack is created lazily. Null criteria are pushed as well and stand for the default
		// search.
		if (D100Archive.searches == null) {
			
			D100Archive.searches = new ArrayList<SearchCriteria>();
		}
		D100Archive.searches.add(sc);
		searchResults = new ArrayList<SearchResult>();

		startNewSearchDontPushButClear(sc);
	}

	TotalPageCount tpc;

	public void startNewSearchDontPushButClear(SearchCriteria sc) {

		searchResults = new ArrayList<SearchResult>();
		// A clearing search restarts at page 1 of 1. Clearing lastSelectedChannel makes the result
		// list return to the any-channel filter.
		tpc = new TotalPageCount();
		lastSelectedChannel = null;
		slf = null;
		tpc.pagecount = 1;
		tpc.pageNumber = 1;
		Log.e("D100ArchiveProgramID", "searchResults is " + searchResults);
		startNewSearchDontPush(sc, true);
	}

	@SuppressLint("NewApi")
	public void startNewSearchDontPush(SearchCriteria sc, boolean doHide) {
		Log.e("D100ArchiveChannelTypefiltering",
				"I'm in startnewsearch searchfor is " + sc);

		if (sc != null) {

			// A program given by name but without an id is rewritten into a keyword search. This
			// changes the criteria object stored in searches, so later reruns see the keyword
			// form.
			if (isNotEmptyOrNull(sc.program) && isEmptyOrNull(sc.programId)) {

				sc.keyword = sc.program;
				sc.program = "";
				sc.programId = "";
			}
		}
		// The inputs and the summary heading are updated before fetching, so the screen reflects
		// the search even while it loads.
		setAllFields(sc);

		this.doHide = doHide;
		if (PlayersActivity.instance != null) {
			PlayersActivity.instance.comeBackToMain();
		}

		// Local category matching is only possible once at least one per-channel list exists,
		// which means after the index search has been processed.
		if (sc != null && (channelOneCategories != null ||  channelTwoCategories != null ||
				channelThreeCategories != null ||  channelFourCategories != null||knowledgeCategories != null)) {
			Log.e("D100ArchiveChannelTypefiltering",
					"I'm in the filter from ready dictionary");

			if (isEmptyOrNull(sc.programId)) {

				// Keyword-only search: each known category whose title contains the keyword,
				// ignoring case, is added before the fetch. For example, "news" matches "Morning
				// News". The lists are scanned in the order one, three, four, knowledge, two.
				if (isEmptyOrNull(sc.channelId)
						&& isNotEmptyOrNull(sc.keyword) && isEmptyOrNull(sc.date)) {

					Log.e("D100ArchiveChannelTypefiltering",
							"I'm in the only keyword block channelOneCategories is"+channelOneCategories+" channelTwoCategories is "+channelTwoCategories);
					if(channelOneCategories!=null){
						for (int i = 0; i < channelOneCategories.size(); i++) {
							SearchResult sr = channelOneCategories.get(i);

							if (sr != null && sr instanceof SearchResultCategories) {
								String title = ((SearchResultCategories) sr).title == null ? null : ((SearchResultCategories) sr).title.toLowerCase();

								if (isNotEmptyOrNull(title) && title.contains(sc.keyword.toLowerCase()))
									searchResults.add(sr);
							}
						}
					}
					
					
					if(channelThreeCategories!=null){
						for (int i = 0; i < channelThreeCategories.size(); i++) {
							SearchResult sr = channelThreeCategories.get(i);

							if (sr != null && sr instanceof SearchResultCategories) {
								String title = ((SearchResultCategories) sr).title == null ? null : ((SearchResultCategories) sr).title.toLowerCase();

								if (isNotEmptyOrNull(title) && title.contains(sc.keyword.toLowerCase()))
									searchResults.add(sr);
							}
						}
					}
					
					if(channelFourCategories!=null){
						for (int i = 0; i < channelFourCategories.size(); i++) {
							SearchResult sr = channelFourCategories.get(i);

							if (sr != null && sr instanceof SearchResultCategories) {
								String title = ((SearchResultCategories) sr).title == null ? null : ((SearchResultCategories) sr).title.toLowerCase();

								if (isNotEmptyOrNull(title) && title.contains(sc.keyword.toLowerCase()))
									searchResults.add(sr);
							}
						}
					}
					
					if(knowledgeCategories!=null){
						for (int i = 0; i < knowledgeCategories.size(); i++) {
							SearchResult sr = knowledgeCategories.get(i);

							if (sr != null && sr instanceof SearchResultCategories) {
								String title = ((SearchResultCategories) sr).title == null ? null : ((SearchResultCategories) sr).title.toLowerCase();

								if (isNotEmptyOrNull(title) && title.contains(sc.keyword.toLowerCase()))
									searchResults.add(sr);
							}
						}
					}

					if(channelTwoCategories!=null){
						for (int i = 0; i < channelTwoCategories.size(); i++) {
							SearchResult sr = channelTwoCategories.get(i);

							if (sr != null && sr instanceof SearchResultCategories) {
								String title = ((SearchResultCategories) sr).title == null ? null : ((SearchResultCategories) sr).title.toLowerCase();

								if (isNotEmptyOrNull(title) && title.contains(sc.keyword.toLowerCase()))
									searchResults.add(sr);
							}
						}
					}



				} else if (isEmptyOrNull(sc.date)) {
					// This point is reached when there is no date and either a channel is set or
					// the keyword is empty. An empty keyword copies every entry of every list;
					// otherwise titles are matched as above. channelId is not used here, and
					// narrowing to one channel happens later through the spinner filter.
					if(channelOneCategories!=null){
						for (int i = 0; i < channelOneCategories.size(); i++) {
							SearchResult sr = channelOneCategories.get(i);
							if (isEmptyOrNull(sc.keyword)) {
								searchResults.add(sr);
							}else if (isNotEmptyOrNull(sc.keyword)&&sr != null && sr instanceof SearchResultCategories&&
									isNotEmptyOrNull(((SearchResultCategories)sr).title)&&
									((SearchResultCategories)sr).title.toLowerCase().contains(sc.keyword.toLowerCase())) {
								searchResults.add(sr);
							}
						}
					}
					if(channelTwoCategories!=null){
						for (int i = 0; i < channelTwoCategories.size(); i++) {
							SearchResult sr = channelTwoCategories.get(i);
							if (isEmptyOrNull(sc.keyword)) {
								searchResults.add(sr);
							}else if (isNotEmptyOrNull(sc.keyword)&&sr != null && sr instanceof SearchResultCategories&&
									isNotEmptyOrNull(((SearchResultCategories)sr).title)&&
									((SearchResultCategories)sr).title.toLowerCase().contains(sc.keyword.toLowerCase())) {
								searchResults.add(sr);
							}
						}
					}

					if(channelThreeCategories!=null){
						for (int i = 0; i < channelThreeCategories.size(); i++) {
							SearchResult sr = channelThreeCategories.get(i);
							if (isEmptyOrNull(sc.keyword)) {
								searchResults.add(sr);
							}else if (isNotEmptyOrNull(sc.keyword)&&sr != null && sr instanceof SearchResultCategories&&
									isNotEmptyOrNull(((SearchResultCategories)sr).title)&&
									((SearchResultCategories)sr).title.toLowerCase().contains(sc.keyword.toLowerCase())) {
								searchResults.add(sr);
							}
						}
					}

					if(channelFourCategories!=null){
						for (int i = 0; i < channelFourCategories.size(); i++) {
							SearchResult sr = channelFourCategories.get(i);
							if (isEmptyOrNull(sc.keyword)) {
								searchResults.add(sr);
							}else if (isNotEmptyOrNull(sc.keyword)&&sr != null && sr instanceof SearchResultCategories&&
									isNotEmptyOrNull(((SearchResultCategories)sr).title)&&
									((SearchResultCategories)sr).title.toLowerCase().contains(sc.keyword.toLowerCase())) {
								searchResults.add(sr);
							}
						}
					}

					if(knowledgeCategories!=null){
						for (int i = 0; i < knowledgeCategories.size(); i++) {
							SearchResult sr = knowledgeCategories.get(i);
							if (isEmptyOrNull(sc.keyword)) {
								searchResults.add(sr);
							}else if (isNotEmptyOrNull(sc.keyword)&&sr != null && sr instanceof SearchResultCategories&&
									isNotEmptyOrNull(((SearchResultCategories)sr).title)&&
									((SearchResultCategories)sr).title.toLowerCase().contains(sc.keyword.toLowerCase())) {
								searchResults.add(sr);
							}
						}
					}
					

				}


			}

		}

		// The fetcher gets the criteria, the shared result list, this fragment as callback and the
		// shared page counter. On page loads, locally matched categories are added again, and
		// removeDuplicateCategories later drops the repeats.
		ArchiveJSONFetcher ajf = new ArchiveJSONFetcher(sc, searchResults,
				D100Archive.this, this.tpc);

		// executeOnExecutor exists only from API 11. The thread pool lets this fetch run in
		// parallel with other tasks, such as image loading.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			ajf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			ajf.execute();
		}
	}

	/**
	 * A string is "not empty" only when it is non-null and has at least one character;
	 * isEmptyOrNull below is its exact inverse.
	 */
	boolean isNotEmptyOrNull(String prameter) {
		if (prameter != null && prameter.length() > 0) {
			return true;
		} else {

			return false;
		}
	}

	boolean isEmptyOrNull(String prameter) {
		if (prameter == null || prameter.length() < 1) {
			return true;
		} else {

			return false;
		}
	}

	/**
	 * This builds a new list and leaves searchResults untouched. Posts are kept when their
	 * categories contains requiredId, and categories are kept when their parent equals it. Other
	 * result types and null entries are dropped, and an empty id yields an empty list.
	 */
	ArrayList<SearchResult> filterOutFor(String requiredId) {
		Log.e("D100ArchiveChannelTypefiltering", " i'm filterout id is"
				+ requiredId);
		ArrayList<SearchResult> tempResults = new ArrayList<SearchResult>();
		if (isNotEmptyOrNull(requiredId)) {
			for (int i = 0; searchResults != null && i < searchResults.size(); i++) {
				SearchResult sr = searchResults.get(i);
				if (sr != null) {
					if (sr instanceof SearchResultPost) {
						Log.e("D100ArchiveChannelTypefiltering",
								" ((SearchResultPost) sr).categories is"
										+ ((SearchResultPost) sr).categories);
						if (((SearchResultPost) sr).categories != null
								&& ((SearchResultPost) sr).categories
										.contains(requiredId)) {
							tempResults.add(sr);
						}

					} else if (sr instanceof SearchResultCategories) {
						Log.e("D100ArchiveChannelTypefiltering",
								" ((SearchResultCategories) sr).parent is"
										+ ((SearchResultCategories) sr).parent);
						if (((SearchResultCategories) sr).parent != null
								&& ((SearchResultCategories) sr).parent
										.equals(requiredId)) {
							tempResults.add(sr);
						}

					}
				}
			}
		}
		Log.e("D100ArchiveChannelTypefiltering", " tempResults is"
				+ tempResults);
		return tempResults;
	}

	private final android.view.View.OnClickListener backListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Back works only when there is history below the current search. For example, the
			// stack [null, A, B] becomes [null, A], and A is rerun from page 1 without being
			// pushed again.
			if (D100Archive.searches != null && D100Archive.searches.size() > 1) {
				Log.e("D100ArchiveArchiveJSONFetcherSizeCheck",
						"searches.size() is " + searches.size());
				D100Archive.searches.remove(D100Archive.searches.size() - 1);
				Log.e("D100ArchiveArchiveJSONFetcherSizeCheck",
						"after removing searches.size() is "
								+ searches.size());
				if (D100Archive.searches.size() > 0) {
					SearchCriteria sc = D100Archive.searches
							.get(D100Archive.searches.size() - 1);
					Log.e("D100ArchiveBackOnPress", "sc is " + sc);

					startNewSearchDontPushButClear(sc);
				} else {
					startNewSearch(null);
				}
			}
		}

	};

	private final android.view.View.OnClickListener homeListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Home clears all history and then pushes a null entry, so the stack holds only the
			// default search.
			if (D100Archive.searches != null) {
				D100Archive.searches.clear();
			}
			startNewSearch(null);
		}

	};

	TextWatcher searchBarTextChanged = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			// Typed text is left-aligned; an empty field is centred again.
			if (arg0 != null && arg0.length() >= 1) {
				searchBar.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			} else {
				searchBar.setGravity(Gravity.CENTER);
			}

		}

	};

	AbsListView.OnScrollListener scrolledToEnd = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView arg0, int arg1) {
			// Paging starts only when the last adapter row is visible and its bottom edge lies
			// within the list's height, so a partly visible last row does not trigger it. The
			// check runs on scroll state changes, not on every scroll step.
			if (searchResultsView.getLastVisiblePosition() == searchResultsView
					.getAdapter().getCount() - 1
					&& searchResultsView.getChildAt(
							searchResultsView.getChildCount() - 1).getBottom() <= searchResultsView
							.getHeight()) {

				olivl.onLastItemVisible();
			}

		}

		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

		}

		private int preLast;
	};

	View.OnClickListener searchLayoutHider = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (searchLayout != null) {
				searchLayout.setVisibility(View.GONE);
			}

		}

	};
	SharedPreferences mPref;
	android.view.View.OnFocusChangeListener searchBarFocus = new android.view.View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.comeBackToMainForce();
				PlayersActivity.instance.comeBackToMain();
				PlayersActivity.instance.comeBackToMainthreadSafe();
			}
			if (hasFocus) {
				searchLayout.setVisibility(View.VISIBLE);

			} else {
				searchLayout.setVisibility(View.GONE);

			}

		}
	};
	View.OnClickListener searchBarOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			searchLayout.setVisibility(View.VISIBLE);

			// The keyboard is forced visible only when the field actually takes focus.
			if (searchBar.requestFocus()) {

				PlayersActivity.instance.getWindow().setSoftInputMode(
						LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}

		}

	};
	TextView.OnEditorActionListener searchFieldGoClickListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The keyboard's action key runs the same code as the search button. Returning false
			// leaves the event unconsumed.
			searchButtonClick.onClick(v);

			return false;
		}
	};
	View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.getWindow().setSoftInputMode(
						LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				PlayersActivity.hideTheKeyboard(v);

			}
			PlayersActivity.instance.comeBackToMain();
			searchBar.setText("");
			searchBar.clearFocus();

			searchLayout.setVisibility(View.GONE);

			PlayersActivity.instance.comeBackToMain();
			PlayersActivity.instance.comeBackToMain();
			PlayersActivity.instance.comeBackToMain();

		}

	};

	/**
	 * The first call to setAdapterWith only hides both the list and the no-results view. A
	 * selection event arriving before any results therefore never shows the empty message.
	 */
	boolean firstTimeSettingAdapter = true;

	AdapterView.OnItemSelectedListener channelTypeListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			ArrayList<SearchResult> tempResults = new ArrayList<SearchResult>();

			Log.e("D100ArchiveChannelTypeFilteringChanges",
					" the channel type is" + arg2
							+ " searchResults is empty or null? "
							+ PlayersActivity.isEmptyOrNull(searchResults));

			// Position 0 copies all current results, and positions 1 to 5 filter by the matching
			// parent id. Each case produces a new list, so later reordering in setAdapterWith
			// leaves searchResults as it is.
			switch (arg2) {

			case 0: {

				tempResults = new ArrayList<SearchResult>(searchResults);
				Log.e("D100ArchiveChannelTypeFilteringChanges",
						" tempResults is empty or null? "
								+ PlayersActivity.isEmptyOrNull(tempResults));
				break;
			}
			case 1: {
				tempResults = filterOutFor(currentChannelOneParentId);
				break;
			}
			case 2: {
				tempResults = filterOutFor(currentChannelTwoParentId);
				break;
			}
			case 3: {
				tempResults = filterOutFor(currentChannelThreeParentId);
				break;
			}
			case 4: {
				tempResults = filterOutFor(currentChannelFourParentId);
				break;
			}
			case 5: {
				tempResults = filterOutFor(currentKnowledgeParentId);
				break;
			}

			}

			setAdapterWith(tempResults);
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	void removeDuplicatePosts() {
		if (PlayersActivity.isNotEmptyOrNull(searchResults)) {
			// Each post id keeps only its first occurrence. j advances only when nothing was
			// removed, because a removal shifts the next item into index j. For example, ids [a,
			// b, a, a] become [a, b]. Posts with empty ids are never treated as duplicates.
			for (int i = 0; i < searchResults.size(); i++) {
				SearchResult iResult = searchResults.get(i);
				for (int j = i + 1; j < searchResults.size();) {
					SearchResult jResult = searchResults.get(j);

					if (iResult != null && jResult != null
							&& iResult instanceof SearchResultPost
							&& jResult instanceof SearchResultPost
							&& PlayersActivity.isNotEmptyOrNull(((SearchResultPost) iResult).id)
							&& PlayersActivity.isNotEmptyOrNull(((SearchResultPost) jResult).id)
							&& ((SearchResultPost) iResult).id
									.equals(((SearchResultPost) jResult).id)) {
						searchResults.remove(j);
					} else {
						j++;
					}
				}
			}
		}
	}

	void setAdapterWith(ArrayList<SearchResult> sRs) {
		((PullToRefreshScrollView) noSearchResult).onRefreshComplete();
		searchResultsView.onRefreshComplete();
		if (firstTimeSettingAdapter) {
			firstTimeSettingAdapter = false;
			noSearchResult.setVisibility(View.GONE);
			searchResultsView.setVisibility(View.GONE);

		} else if (PlayersActivity.isNotEmptyOrNull(sRs)) {
			// A non-empty list is reordered so categories come first, then handed to
			// ImageGetterSetter, which runs as an AsyncTask.
			sRs = normaliseArray(sRs);
			noSearchResult.setVisibility(View.GONE);
			searchResultsView.setVisibility(View.VISIBLE);
			ImageGetterSetter igs = ImageGetterSetter.getInstance(heading,
					getActivity(), sRs, searchResultsView, this);

			if (android.os.Build.VERSION.SDK_INT >= 11) {

				igs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				igs.execute();
			}

		} else if (!firstTimeSettingAdapter) {
			// An empty or null list, after the first call, shows the no-results view instead of
			// the list.
			noSearchResult.setVisibility(View.VISIBLE);
			searchResultsView.setVisibility(View.GONE);
		}
		firstTimeSettingAdapter = false;

	}

	@Override
	public void onPostExecute(SearchCriteria sc2) {
		Log.e("D100ArchiveChannelTypeFilteringChanges", "1 in postexecute sc is " + sc2
				+ " searchResults is null or empty? "
				+ (PlayersActivity.isEmptyOrNull(searchResults) ? " null" : searchResults.size()));
		// Results are ignored while the fragment is detached from an activity, so no views are
		// touched then.
		if (getActivity() != null) {
			// The spinner animation is stopped; any failure, such as a graphic that is not an
			// AnimationDrawable, is swallowed.
			try {
				((AnimationDrawable) PlayersActivity.instance.spinningGraphic)
						.stop();
			} catch (Exception e) {

			}
			PlayersActivity.hideTheKeyboard(this.thisActivity);
			PlayersActivity.instance.comeBackToMain();

			// The paging listener removed in onPreExecute and in olivl is restored here.
			searchResultsView.setOnScrollListener(scrolledToEnd);
			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.comeBackToMain();
			}

			loadingMore.setVisibility(View.GONE);
			// Categories are de-duplicated before posts. Repeats come from local category prefill
			// overlapping with fetched categories, and from page loads re-adding the same local
			// matches.
			removeDuplicateCategories();
			removeDuplicatePosts();
			Log.e("D100ArchiveChannelTypeFilteringChanges", "1.25 in postexecute sc is " + sc2
					+ " searchResults is null or empty? "
					+ (PlayersActivity.isEmptyOrNull(searchResults) ? " null" : searchResults.size()));

			// For the index search, categories whose titles equal the localized channel names
			// supply the parent ids. Knowledge is matched against the d100_knowledge_slug string,
			// not the d100_knowledge display name.
			if (sc2 != null && sc2.getGeneralCategoryIndex) {

				generalCategoriesIndexQueryResult = new ArrayList<SearchResult>(
						searchResults);
				for (int i = 0; generalCategoriesIndexQueryResult != null
						&& i < generalCategoriesIndexQueryResult.size(); i++) {
					SearchResult sr = generalCategoriesIndexQueryResult.get(i);
					if (sr != null && sr instanceof SearchResultCategories) {
						String title = ((SearchResultCategories) sr).title;
						if (title != null&&
								title.equals(getStringFromPlayers(R.string.channel_one))) {
							currentChannelOneParentId = ((SearchResultCategories) sr).id;
							Log.e("D100ArchiveArchiveJSONFetcherLooper",
									"currentChannelOneParentId is "
											+ currentChannelOneParentId);
						} else if (title != null&&
								title.equals(getStringFromPlayers(R.string.channel_two))) {
							currentChannelTwoParentId = ((SearchResultCategories) sr).id;
							Log.e("D100ArchiveArchiveJSONFetcherLooper",
									"currentChannelTwoParentId is "
											+ currentChannelTwoParentId);
						}else if (title != null&&
								title.equals(getStringFromPlayers(R.string.channel_three))) {
							currentChannelThreeParentId = ((SearchResultCategories) sr).id;
							Log.e("D100ArchiveArchiveJSONFetcherLooper",
									"currentChannelTwoParentId is "
											+ currentChannelTwoParentId);
						}else if (title != null&&
								title.equals(getStringFromPlayers(R.string.channel_four))) {
							currentChannelFourParentId = ((SearchResultCategories) sr).id;
							Log.e("D100ArchiveArchiveJSONFetcherLooper",
									"currentChannelTwoParentId is "
											+ currentChannelFourParentId);
						}else if (title != null&&
								title.equals(getStringFromPlayers(R.string.d100_knowledge_slug))) {
							currentKnowledgeParentId = ((SearchResultCategories) sr).id;
							Log.e("D100ArchiveArchiveJSONFetcherLooper",
									"currentChannelTwoParentId is "
											+ currentChannelTwoParentId);
						}
					}

				}
				// The per-channel lists are rebuilt from scratch. Each category goes only to the
				// first list whose parent id matches, and categories matching no channel are left
				// out.
				channelOneCategories = new ArrayList<SearchResult>();
				channelTwoCategories = new ArrayList<SearchResult>();
				channelThreeCategories = new ArrayList<SearchResult>();
				channelFourCategories = new ArrayList<SearchResult>();
				knowledgeCategories = new ArrayList<SearchResult>();
				for (int i = 0; generalCategoriesIndexQueryResult != null
						&& i < generalCategoriesIndexQueryResult.size(); i++) {
					SearchResult sr = generalCategoriesIndexQueryResult.get(i);
					if (sr != null && sr instanceof SearchResultCategories) {
						String parent = ((SearchResultCategories) sr).parent;
						if (parent != null
								&& parent.equals(currentChannelOneParentId)) {
							channelOneCategories.add(sr);
						} else if (parent != null
								&& parent.equals(currentChannelTwoParentId)) {
							channelTwoCategories.add(sr);
						}else if (parent != null
								&& parent.equals(currentChannelThreeParentId)) {
							channelThreeCategories.add(sr);
						}else if (parent != null
								&& parent.equals(currentChannelFourParentId)) {
							channelFourCategories.add(sr);
						}else if (parent != null
								&& parent.equals(currentKnowledgeParentId)) {
							knowledgeCategories.add(sr);
						}
					}
				}

				// This removes the top entry, which is the index search as long as no other search
				// was pushed while it was loading.
				if (searches != null && searches.size() > 0) {
					searches.remove(searches.size() - 1);
				}

				Log.e("D100ArchiveArchiveJSONFetcher",
						"  PlayersActivity.isEmptyOrNull(searches) is "
								+ PlayersActivity.isEmptyOrNull(searches));

				// With no history left, the default search is pushed; otherwise the previous top
				// search is rerun without being pushed again.
				if (PlayersActivity.isEmptyOrNull(searches)) {
					startNewSearch(null);
				} else {

					popAndStartNewSearch();
				}
			} else {
				setAllFields(sc2);

				Log.e("D100ArchiveChannelTypeFilteringChanges", "2 in postexecute sc is " + sc2
						+ " searchResults is null or empty? "
						+ (PlayersActivity.isEmptyOrNull(searchResults)));
				loadingView.setVisibility(View.GONE);
				// Back and home are shown only when there is more than one entry to go back
				// through.
				if (searches.size() <= 1) {
					back.setVisibility(View.INVISIBLE);
					home.setVisibility(View.INVISIBLE);
				} else {
					back.setVisibility(View.VISIBLE);
					home.setVisibility(View.VISIBLE);
				}

				// The heading is updated only when there are results; otherwise the previous
				// heading stays. Null criteria give the recent-archives text, and a keyword wins
				// over a date. The program name is used only when programId is set and there is
				// neither keyword nor date. For example, programId "12" with program "X" and no
				// keyword or date gives the heading "X".
				if (searchResults != null && searchResults.size() > 0) {
					Log.e("D100ArchiveArchiveJSONFetcher",
							"I'm in onpostexecute sc is " + sc2);
					if (sc2 == null) {
						heading = getString(R.string.recent_archives);
					} else {

						if (isNotEmptyOrNull(sc2.programId)) {
							heading = sc2.program;
						}
						if (isNotEmptyOrNull(sc2.keyword)) {
							heading = String.format(getStringFromPlayers(R.string.search_results_for),sc2.keyword);
						} else if (isNotEmptyOrNull(sc2.date)) {
							heading = String.format(getStringFromPlayers(R.string.search_results_on),sc2.date);
						}

					}
				}

				Log.e("D100ArchiveChannelTypeFilteringChanges", "3 in postexecute sc is " + sc2
						+ " searchResults is null or empty? "
						+ (PlayersActivity.isEmptyOrNull(searchResults)));
				// A search tied to a channel selects and hides the channel filter. The listener is
				// then called directly, because setting the position already selected does not
				// report a change to it.
				if (sc2 != null
						&& (isNotEmptyOrNull(sc2.channelId) || isNotEmptyOrNull(sc2.channelId))) {

					int position = getPoisitonForChannelId(sc2.channelId);
					
					Log.e("D100ArchiveChannelTypeFilteringChanges", "4a setting to " + position
							+ " and starting");
					channelType.setSelection(position);
					channelType.setVisibility(View.INVISIBLE);
					
					channelTypeListener.onItemSelected(null, null, position,
							position);
				} else {
					Log.e("D100ArchiveChannelTypeFilteringChanges", "4b setting to any channel and starting");
					// Without a saved selection (a clearing search) the filter goes back to
					// position 0. After a page load, it returns to the position saved in olivl.
					int i=0;
					if(lastSelectedChannel==null){
						
					}else{
						i= lastSelectedChannel;
					}
					channelType.setSelection(i);
					channelType.setVisibility(View.VISIBLE);
					
					channelTypeListener.onItemSelected(null, null, i,i);
				}
			}
		}

	}

	/**
	 * This reruns the top search from a clean state without pushing it; it does nothing when the
	 * stack is empty.
	 */
	private void popAndStartNewSearch() {

		Log.e("D100ArchiveArchiveJSONFetcher", "starting last search, searches is "
				+ D100Archive.searches);
		if (PlayersActivity.isNotEmptyOrNull(D100Archive.searches)) {

			SearchCriteria sc = D100Archive.searches
					.get(D100Archive.searches.size() - 1);
			Log.e("D100ArchiveArchiveJSONFetcher", " last search is " + sc);
			startNewSearchDontPushButClear(sc);
		}
	}

	void removeDuplicateCategories() {
		// Categories sharing an id keep only the first one, using the same index-advance rule as
		// removeDuplicatePosts. Posts and categories are never compared with each other.
		if (PlayersActivity.isNotEmptyOrNull(searchResults) && searchResults.size() > 1) {
			for (int i = 0; i < searchResults.size(); i++) {
				for (int j = i + 1; j < searchResults.size();) {
					SearchResult iResult = searchResults.get(i);
					SearchResult jResult = searchResults.get(j);
					boolean matchFound = false;
					if (iResult != null && jResult != null
							&& iResult instanceof SearchResultCategories
							&& jResult instanceof SearchResultCategories) {
						SearchResultCategories iResultCat = (SearchResultCategories) iResult;
						SearchResultCategories jResultCat = (SearchResultCategories) jResult;
						if (PlayersActivity.isNotEmptyOrNull(iResultCat.id)
								&& PlayersActivity.isNotEmptyOrNull(jResultCat.id)
								&& iResultCat.id.equals(jResultCat.id)) {
							searchResults.remove(j);
							matchFound = true;
						}
					}

					if (!matchFound) {
						j++;
					}
				}
			}
		}
	}

	@Override
	public void onPreExecute() {
		// Each fetch start hides the keyboard. It also detaches the paging listener so no second
		// page load can begin while this one runs.
		PlayersActivity.hideTheKeyboard(this.thisActivity);

		PlayersActivity.instance.comeBackToMainthreadSafe();

		PlayersActivity.instance.comeBackToMainthreadSafe();
		PlayersActivity.instance.comeBackToMain();
		Log.e("D100ArchiveChannelTypefiltering", "In start search onpreexcute");
		searchResultsView.setOnScrollListener(null);
		// The full overlay appears only for clearing searches. Page loads rely on the loadingMore
		// row instead.
		if (doHide) {
			loadingView.setVisibility(View.VISIBLE);
		}
		// Failures are swallowed if spinner is null or the graphic is not an AnimationDrawable.
		try {
			spinner.setImageDrawable(PlayersActivity.instance.spinningGraphic);
			((AnimationDrawable) PlayersActivity.instance.spinningGraphic)
					.start();

		} catch (Exception e) {

		}
		PlayersActivity.instance.comeBackToMainthreadSafe();
	}

	ArrayList<SearchResultCategories> extractAllCategoriesresults(
			ArrayList<SearchResult> sRs) {
		// Categories are moved out of sRs into a new list, keeping their relative order. The input
		// list is changed, and i advances only when nothing was removed at that index.
		ArrayList<SearchResultCategories> output = new ArrayList<SearchResultCategories>();
		for (int i = 0; sRs != null && i < sRs.size();) {
			SearchResult sr = sRs.get(i);
			if (sr != null && sr instanceof SearchResultCategories) {

				output.add((SearchResultCategories) sr);

				sRs.remove(i);
			} else {
				i++;
			}
		}
		Log.e("D100ArchiveSort", "output is " + output);
		return output;
	}

	ArrayList<SearchResultCategories> sortByPostCount(
			ArrayList<SearchResultCategories> sRs) {
		// This orders categories by descending post count by swapping each item forward past
		// smaller earlier ones. For example, counts [1, 3, 2] become [3, 1, 2] at i=1, then [3, 2,
		// 1] at i=2. A null or non-numeric postCount makes parseInt throw; the catch returns the
		// list in whatever order it had reached.
		try {
			for (int i = 0; sRs != null && i < sRs.size(); i++) {
				SearchResultCategories srI = sRs.get(i);
				for (int j = 0; j < i; j++) {
					SearchResultCategories srJ = sRs.get(j);
					if (Integer.parseInt(srI.postCount) > Integer
							.parseInt(srJ.postCount)) {
						Collections.swap(sRs, i, j);
					}
				}
			}
		} catch (Throwable t) {

		}
		Log.e("D100ArchiveSort", "input after processing is  " + sRs);
		return sRs;
	}

	/**
	 * Categories are pulled to the front, sorted by post count, with the remaining results after
	 * them in their original order. For example, [postA, cat 5, postB, cat 9] becomes [cat 9, cat
	 * 5, postA, postB].
	 */
	ArrayList<SearchResult> normaliseArray(ArrayList<SearchResult> sRs) {
		if (sRs != null && sRs.size() > 0) {
			ArrayList<SearchResultCategories> categories = extractAllCategoriesresults(sRs);
			categories = sortByPostCount(categories);
			for (int i = 0; categories != null && i < categories.size(); i++) {
				sRs.add(i, categories.get(i));
			}
		}

		return sRs;
	}

	/**
	 * This refreshes slf's list views when slf is set; it is a no-op while slf is null.
	 */
	Runnable r = new Runnable() {

		@Override
		public void run() {
			if (slf != null) {
				slf.notifyDataSetChanged();
			}

		}
	};


	public View.OnClickListener dateSelectOnClick = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			// process to get Current Date
			final Calendar c = Calendar.getInstance();
			int startYear = c.get(Calendar.YEAR);
			int startMonth = c.get(Calendar.MONTH);
			int startDay = c.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog dpd = new DatePickerDialog(getActivity(),
					datePickerListener, startYear, startMonth, startDay);
			dpd.show();
		}
	};
	 /**
	  * Posting r moves the list refresh onto a queue. The handler of PlayersActivity.instance is
	  * preferred, and View.post on the root view is the fallback, which runs r on the UI thread.
	  */
	 public void refreshListTheadSafe(){
			if(PlayersActivity.instance!=null&&PlayersActivity.instance.h!=null){
				PlayersActivity.instance.h.post(r);
	 		}else if(thisActivity!=null){
				thisActivity.post(r);
	 		}
		}

	public View.OnClickListener removeDateSelectOnClick =new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Clearing the date hides the clear button and zeroes the stored parts. The empty text
			// is what the next search reads from date_select.
			remove_date.setVisibility(View.GONE);

			year=0;
			month=0;
			day=0;
			date_select.getHandler().post(removeDate);
		}

	};
	Runnable removeDate = new Runnable(){

		@Override
		public void run() {
			date_select.setText("");

		}
	};
	/**
	 * These hold the last picked date; searches read the text of date_select, not these fields.
	 */
	private int year;
	private int month;
	private int day;
	private final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
							  int selectedMonth, int selectedDay) {
			year=selectedYear;
			month=selectedMonth;
			day=selectedDay;
			remove_date.setVisibility(View.VISIBLE);

			String monthSting, daySting;
			// The picker's month is zero-based, so 1 is added. Month index 0 becomes "01" and day
			// 7 becomes "07", giving a year-month-day string with two-digit month and day.
			if (month+1<10) {
				monthSting = "0"+(month+1);
			}else{
				monthSting =""+(month+1);
			}
			if (day<10) {
				daySting = "0"+day;
			}else{
				daySting =""+day;
			}

			date_select.setText(year + "-" + monthSting + "-" + daySting);
			PlayersActivity.hideTheKeyboard(view);

			PlayersActivity.hideTheKeyboard(view);

			PlayersActivity.hideTheKeyboard(view);

			view.requestFocus();
			view.requestFocus();
			view.requestFocus();

		}
	};
	View.OnClickListener searchButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.comeBackToMain();
			}

			// Criteria come straight from the inputs. The keyword is the field text, which is an
			// empty string rather than null when nothing is typed, and the date is the text of
			// date_select.
			SearchCriteria sc = new SearchCriteria();
			sc.keyword = searchBar.getText().toString();
			// With any channel this flag stays true. For a specific channel it is true only if
			// that channel's category list is non-empty.
			sc.hasObtainedChannelCategories = true;
			switch (channelNamesInSearch.getSelectedItemPosition()) {
			case 0:
				sc.channel = null;
				sc.channelId = null;
				break;
			case 1:
				sc.channel = channels[1];
				sc.channelId = currentChannelOneParentId;
				sc.hasObtainedChannelCategories = PlayersActivity.isNotEmptyOrNull(channelOneCategories);
				break;
			case 2:
				sc.channel = channels[2];
				sc.channelId = currentChannelTwoParentId;
				sc.hasObtainedChannelCategories = PlayersActivity.isNotEmptyOrNull(channelTwoCategories);
				break;

			case 3:
				sc.channel = channels[3];
				sc.channelId = currentChannelThreeParentId;
				sc.hasObtainedChannelCategories = PlayersActivity.isNotEmptyOrNull(channelThreeCategories);
				break;
			case 4:
				sc.channel = channels[4];
				sc.channelId = currentChannelFourParentId;
				sc.hasObtainedChannelCategories = PlayersActivity.isNotEmptyOrNull(channelFourCategories);
				break;
			case 5:
				sc.channel = channels[5];
				sc.channelId = currentKnowledgeParentId;
				sc.hasObtainedChannelCategories = PlayersActivity.isNotEmptyOrNull(knowledgeCategories);
				break;

			}

			sc.date = date_select.getText().toString();
			Log.e("D100Archive", "startNewSearch(sc), sc is " + sc);
			// The search is pushed onto the history so back can return to the previous one, and
			// then the panel is closed.
			startNewSearch(sc);

			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.comeBackToMain();
			}
			searchLayout.setVisibility(View.GONE);
		}
	};

}
