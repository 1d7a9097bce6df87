package hk.d100;

/**
 * Shows the favorites in the player activity.
 */
class ShowFavoritesRunnable implements Runnable{
	final PlayersActivity.ImagesRetriever owner;
	ShowFavoritesRunnable(final PlayersActivity.ImagesRetriever owner){
		this.owner=owner;
	}
	/**
	 * Requires PlayersActivity.instance to be non-null when this runs.
	 */
	public void run(){
		PlayersActivity.instance.showFavorites();
	}
}
