/*
 * Toggles a post's id in the favorites list when its view is clicked and stores the list in
 * default SharedPreferences as one comma-separated string. Adding a post also saves it through
 * PlayersActivity. After saving, the downloads refresher and the given adapter run so the lists
 * redraw.
 */
package hk.d100;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

class Favorite implements View.OnClickListener {
	SearchResultPost src;
	ArrayList<String> favArchives;
	SharedPreferences mPref;
	Context context;
	ArrayAdapter ad;

	public Favorite(SearchResultPost sr, ArrayList<String> fA, ArrayAdapter ad) {
		src = sr;
		favArchives = fA;
		if (PlayersActivity.instance != null) {
			mPref = PreferenceManager.getDefaultSharedPreferences(PlayersActivity.instance);
		}
		context = PlayersActivity.instance;
		this.ad = ad;
	}

	@Override
	public void onClick(View v) {
		// Reloads the list on each click, so the list passed to the constructor is replaced before
		// use.
		favArchives = PlayersActivity.getFavoritesList();
		Log.e("D100ArchivesFavchecker", " favArchives is  " + favArchives);
		if (favArchives != null && favArchives.contains(src.id)) {
			favArchives.remove(src.id);
			v.setSelected(false);
		} else {
			if (favArchives == null) {
				favArchives = new ArrayList<String>();
			}
			favArchives.add(src.id);
			v.setSelected(true);
			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.saveSearchResultPost(src);
			}
		}
		saveFavList();
		Log.e("D100ArchivesFavchecker", " ad is  " + ad);
		if (ad != null) {
			if (PlayersActivity.instance != null && PlayersActivity.instance.downloadsFragment != null) {
				PlayersActivity.instance.downloadsFragment.refresherRunner.run();
			}
			ad.notifyDataSetChanged();
		}
	}

	/**
	 * Skips empty ids and puts a comma after each kept id except the last. Example: [12, empty,
	 * 34] gives 12,34. Does nothing when mPref was not set because PlayersActivity.instance was
	 * null at construction.
	 */
	void saveFavList() {
		if (mPref != null) {
			SharedPreferences.Editor editor = mPref.edit();
			String favs = "";
			Log.e("D100ArchivesFavchecker", " favArchives is  " + favArchives);
			// comma-separated list of favorite ids
			for (int i = 0; favArchives != null && i < favArchives.size(); i++) {
				favs += (PlayersActivity.isNotEmptyOrNull(favArchives.get(i)) ? favArchives.get(i) + (i < favArchives.size() - 1 ? "," : "") : "");
			}
			Log.e("D100ArchivesFavchecker", " putting string " + favs);
			editor.putString(context.getString(R.string.pref_favorite_archives), favs);
			editor.commit();
		}
	}
}
