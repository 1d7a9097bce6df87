package org.linphone.ui;

/**
 * Callback that reports removal of the item identified by an integer.
 */
public interface RemoveListener {
	public void onRemove(int which);
}
