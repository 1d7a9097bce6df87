package hk.d100;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

/**
 * Shown on the first launch instead of the players: the user picks the live stream quality, 64
 * or 128 kbit/s. The choice is stored, the first launch is marked done, and the players open.
 */
public class FirstLaunchBandwidthSelector extends Activity {

	public static FirstLaunchBandwidthSelector instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.first_launch_bandwidth_selector);
		instance = this;
		findViewById(R.id.button_64k).setOnClickListener(new BandwidthChoice("64"));
		findViewById(R.id.button_128k).setOnClickListener(new BandwidthChoice("128"));
	}

	class BandwidthChoice implements View.OnClickListener {
		final String bandwidth;

		BandwidthChoice(String bandwidth) {
			this.bandwidth = bandwidth;
		}

		@Override
		public void onClick(View v) {
			Log.e("FirstLaunchBandwidthSelector", "chosen bandwidth " + bandwidth);
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(FirstLaunchBandwidthSelector.this).edit();
			e.putString(getString(R.string.pref_wanted_bandwidth), bandwidth);
			// Launcher reads this literal key to decide whether to come here.
			e.putBoolean("pref_first_launch", false);
			e.commit();
			Intent i = new Intent(FirstLaunchBandwidthSelector.this, PlayersActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(i);
			overridePendingTransition(R.anim.mainfadein, 0);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
