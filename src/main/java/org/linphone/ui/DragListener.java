/*
 * Callbacks for drag gestures: position updates over a ListView, plus start and stop
 * notifications.
 */
package org.linphone.ui;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
    void onDrag(int x, int y, ListView listView);
    void onStartDrag(View v);
    void onStopDrag(View v);
}
