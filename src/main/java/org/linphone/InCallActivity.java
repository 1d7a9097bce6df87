package org.linphone;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import hk.d100.R;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * The call screen: hosts AudioCallFragment, which shows whether the call is still being set up or
 * connected, and a hang-up control. It closes shortly after the last call is released.
 */
public class InCallActivity extends FragmentActivity {

	/** How long the screen stays after the last call ends. */
	private static final long CLOSE_DELAY_MS = 1000;

	private static InCallActivity instance;

	private AudioCallFragment audioCallFragment;
	private View callControls;
	private final Handler mHandler = new Handler();

	private final Runnable closeScreen = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	private final LinphoneCoreListenerBase mListener = new LinphoneCoreListenerBase() {
		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state,
				String message) {
			if (audioCallFragment != null) {
				audioCallFragment.changeStateIcon();
			}
			if (state == LinphoneCall.State.CallReleased && lc.getCallsNb() == 0) {
				callControls.setVisibility(View.GONE);
				mHandler.postDelayed(closeScreen, CLOSE_DELAY_MS);
			}
		}
	};

	/** The call screen being shown, or null. */
	public static InCallActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.incall);
		callControls = findViewById(R.id.menu);
		findViewById(R.id.hangUp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				if (lc != null) {
					lc.terminateAllCalls();
				}
			}
		});
		// After a re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragmentContainer, new AudioCallFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null || lc.getCallsNb() == 0) {
			finish();
			return;
		}
		lc.addListener(mListener);
		if (audioCallFragment != null) {
			audioCallFragment.changeStateIcon();
		}
	}

	@Override
	protected void onPause() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.removeListener(mListener);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(closeScreen);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/** Called by the audio fragment when it attaches. */
	public void bindAudioFragment(AudioCallFragment fragment) {
		audioCallFragment = fragment;
	}

	/**
	 * Shows the call controls and cancels a pending close, as the fragment is (again) shown for
	 * a call.
	 */
	public void setCallControlsVisibleAndRemoveCallbacks() {
		mHandler.removeCallbacks(closeScreen);
		callControls.setVisibility(View.VISIBLE);
	}
}
