/*
 * Fragment shown when there is no schedule. It inflates the blank schedule layout and makes the
 * "no schedule available" text visible. The inflated view is kept in a public field.
 */
package hk.d100;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

@SuppressLint("HandlerLeak")
public class NoScheduleFragment extends Fragment {

	public View thisActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with attachToRoot false, because the fragment manager attaches the returned
		// view itself.
		thisActivity = inflater.inflate(R.layout.schedule_blank_fragment,
				container, false);

		// Show the "no schedule available" text here.
		TextView noScheduleText = (TextView) thisActivity
				.findViewById(R.id.no_schedule_available_text);
		noScheduleText.setVisibility(View.VISIBLE);

		return thisActivity;
	}

}
