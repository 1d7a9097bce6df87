/*
 * Fragment that inflates only the blank schedule layout, keeps the inflated root in a public field
 * and returns it as its view.
 */
package hk.d100;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressLint("HandlerLeak")
public class BlankFragment extends Fragment {

	public View thisActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		thisActivity = inflater.inflate(R.layout.schedule_blank_fragment,
				container, false);
		
		return thisActivity;
	}

}
