package hk.d100;

import android.view.View;

class Download implements View.OnClickListener {
	
	public Download(SearchResultPost s) {
		src = s;
	}
	
	SearchResultPost src;

	/**
	 * Does nothing unless PlayersActivity.instance exists. The two lists are refreshed only when
	 * their fragments exist.
	 */
	public void onClick(View v) {
		Log.e("PlayersActivityDownload", "PlayersActivity.instance != null " + (PlayersActivity.instance != null));
		if (PlayersActivity.instance != null) {
			PlayersActivity.instance.startNewDowloadAndShowDownloadManager(src);
			if (PlayersActivity.instance.fragment18 != null) {
				PlayersActivity.instance.fragment18.refreshAllList();
			}
			if (PlayersActivity.instance.fragment17 != null && PlayersActivity.instance.fragment17.slf != null)
				PlayersActivity.instance.fragment17.slf.notifyDataSetChanged();
		}
	}

}
