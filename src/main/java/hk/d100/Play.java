/*
 * Click handler for a search-result entry that starts archive playback. It acts only when the
 * entry has a non-empty id. If the service is not already playing that id, it stops the service,
 * saves the entry as last played and moves the pager to the archive channel. It then hides the
 * other views and asks the archive fragment to play the entry.
 */
package hk.d100;

import android.view.View;

public class Play implements View.OnClickListener {
	public SearchResultPost srp = null;
	boolean isRestarting = false;

	public Play(SearchResultPost srp) {
		this.srp = srp;
		this.isRestarting = false;
	}
	
	public Play(SearchResultPost srp, boolean isRestarting) {
		this.srp = srp;
		this.isRestarting = isRestarting;
	}

	@Override
	public void onClick(View arg0) {
		if (srp != null && !PlayersActivity.isEmptyOrNull(srp.id)) {
			// The service counts as playing this entry only when its current result has the same
			// non-empty id. A click on the entry that is already playing leaves playback running.
			if (!(D100Service.instance != null
					&& D100Service.instance.currentSearchResultBeingPlayed != null
					&& !PlayersActivity.isEmptyOrNull(D100Service.instance.currentSearchResultBeingPlayed.id) && D100Service.instance.currentSearchResultBeingPlayed.id
				.equals(srp.id))) {
				if (D100Service.instance != null) {
					D100Service.instance.stopSelf();
				}
				Log.e("D100ChannelThree", "i received click, srp is "+ srp);
				// PlayersActivity.instance must be set here, because it is dereferenced without a
				// check.
				PlayersActivity.instance.saveSearchResultPostAsLastPlayed(srp);
				PlayersActivity.instance.mChannelChangerViewPager
						.setCurrentItem(D100Application.CHANNEL_ARCHIVE_POSITION);
				PlayersActivity.instance.otherViews
						.setVisibility(View.GONE);
				if (PlayersActivity.instance.archiveFragment != null) {
					PlayersActivity.instance.archiveFragment
							.startPlayback(srp);
				}
			}else if (D100Service.instance != null
					&& D100Service.instance.currentSearchResultBeingPlayed != null
					&& PlayersActivity.isNotEmptyOrNull(D100Service.instance.currentSearchResultBeingPlayed.id)
					&& !D100Service.instance.currentSearchResultBeingPlayed.id
							.equals(srp.id)) {
				D100Service.instance.stopSelf();
			}
		}
	}
}
