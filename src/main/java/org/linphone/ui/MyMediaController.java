/*
 * A media controller that shows itself as soon as it is constructed and shows itself again
 * whenever it is asked to hide, so its controls stay on screen.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class MyMediaController extends MediaController {

	public MyMediaController(Context context, boolean useFastForward) {
		super(context, useFastForward);
		show();
	}

	public MyMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		show();
	}

	public MyMediaController(Context context) {
		super(context);
		show();
	}

	@Override
	public void hide() {
		// Never hide the controls
		show();
	}

}
