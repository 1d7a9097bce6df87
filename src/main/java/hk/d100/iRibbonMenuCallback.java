/*
 * Callback for a RibbonMenuView: item clicks by id, and events for the menu appearing and
 * disappearing.
 */
package hk.d100;

public interface iRibbonMenuCallback {

	public void RibbonMenuItemClick(int itemId);

	public void menuDidDisappear(RibbonMenuView view);

	public void menuDidAppear(RibbonMenuView view);	
	
	
}
