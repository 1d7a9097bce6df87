/*
 * A click listener that ignores every click.
 */
package hk.d100;

import android.view.View;

public class DoNothingOnClick implements View.OnClickListener {

	public void onClick(View arg0) {
		// Intentionally empty
	}

}
