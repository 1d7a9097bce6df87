/*
 * Click handler for a search result. While PlayersActivity.instance exists, it starts the
 * download, then refreshes the downloads list and the archive adapter if present; otherwise it
 * only logs.
 */
package hk.d100;

import android.view.View;

class Download implements View.OnClickListener {
	
	public Download(SearchResultPost s) {
		src = s;
	}
	
	SearchResultPost src;

	public void onClick(View v) {
		Log.e("PlayersActivityDownload", "PlayersActivity.instance != null " + (PlayersActivity.instance != null));
		if (PlayersActivity.instance != null) {
			PlayersActivity.instance.startNewDowloadAndShowDownloadManager(src);
			if (PlayersActivity.instance.downloadsFragment != null) {
				PlayersActivity.instance.downloadsFragment.refreshAllList();
			}
			if (PlayersActivity.instance.d100ArchiveFragment != null && PlayersActivity.instance.d100ArchiveFragment.slf != null)
				PlayersActivity.instance.d100ArchiveFragment.slf.notifyDataSetChanged();
		}
	}

}
