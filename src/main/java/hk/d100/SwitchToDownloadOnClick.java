/*
 * Opens the downloads screen from a row's download button.
 */
package hk.d100;

import android.view.View;

class SwitchToDownloadOnClick implements View.OnClickListener {
	SearchResultPost src;
	/**
	 * Decides which list the downloads fragment shows. When true, it shows the local-files list.
	 * When false, the default, it shows active downloads.
	 */
	boolean doShowLocalList;

	public SwitchToDownloadOnClick(SearchResultPost data) {
		this.src = data;
		doShowLocalList = false;
	}

	public SwitchToDownloadOnClick(SearchResultPost data, boolean doShowLocalList) {
		this.src = data;
		this.doShowLocalList = doShowLocalList; 
	}

	@Override
	public void onClick(View v) {
		Log.e("PlayersActivityDownload", "PlayersActivity.instance != null " + (PlayersActivity.instance != null));
		if (PlayersActivity.instance != null) {	
			if (PlayersActivity.instance.channelOneFragment != null) {
				PlayersActivity.instance.channelOneFragment.showDownloads();
			}
			if (PlayersActivity.instance.downloadsFragment != null)
				if (doShowLocalList) {
					PlayersActivity.instance.downloadsFragment.setToLocal();
				} else {
					PlayersActivity.instance.downloadsFragment.setToDownloads();
				}
		}
	}
}
