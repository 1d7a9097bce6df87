/*
 * A Runnable that moves the ribbon menu's list to its first item after the header view, logging
 * rather than throwing any Exception this raises.
 */
package hk.d100;

/**
 * Scrolls the ribbon menu list back to its top.
 */
class ScrollToTopRunnable implements Runnable{
	final PlayersActivity.ClickListenerForShowing owner;
	private final RibbonMenuView rmv;
	ScrollToTopRunnable(final PlayersActivity.ClickListenerForShowing owner, final RibbonMenuView rmv){
		this.owner=owner;
		this.rmv=rmv;
	}
	@Override
	public void run(){
		try{
			 Log.e("Trying to scroll to top","ok");
			 rmv.rbmListView.setSelectionAfterHeaderView();
		}catch(Exception e){
			Log.e("Exception occured trying to scroll"," "+e.getMessage()+" "+e.getClass().toString());
		}
	}
}
