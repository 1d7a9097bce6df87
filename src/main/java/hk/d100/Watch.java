package hk.d100;

import android.view.View;

class Watch implements View.OnClickListener
{
	SearchResultPost src;
	public Watch(SearchResultPost post) {
		src = post;
	}
	
	/**
	 * Starts archive playback of the post only on devices that can show TV. The non-TV devices
	 * NonTvDevices lists get a toast instead.
	 */
	@Override public void onClick(View v) { if (!NonTvDevices.isCurrentDeviceNonTv()) {if (PlayersActivity.instance != null) {

		VideoPlayer.isforArchivePlay = true;
		
		PlayersActivity.instance.initAndStartVlf(src);}} else PlayersActivity.showNoTVSupportToast(); }
}
