/*
 * Callback that reports an item moving from one position to another.
 */
package org.linphone.ui;

public interface DropListener {
	public void onDrop(int from, int to);
}
