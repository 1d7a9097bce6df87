/*
 * Contact page fragment. It inflates the contact layout and wires two free-call buttons to set
 * PlayersActivity.numberToCall and open a call-choice dialog. Two address views open a map search,
 * and the schedule, settings and background taps go to the menus of PlayersActivity. The dialog
 * rereads the audio and video permissions and offers cancel, audio and, on video-capable devices,
 * video. It stores the chosen video flag, stops D100Service if it is running, and starts a
 * CallDecisionTaker on channel 1 without the login step. Buttons for call types that are not
 * allowed are shown but disabled.
 */
package hk.d100;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ContactUs extends Fragment {

	private View thisActivity;

	View addressOne, addressTwo;	

	View numberOne, numberTwo, numberThree;

	View freeCallOne, freeCallTwo;

	/**
	 * These are the values messageForCallType accepts; any other value gives an empty message.
	 */
	public static final int CALL_TYPE_HOTLINE = 0, CALL_TYPE_SHOP = CALL_TYPE_HOTLINE+1;

	private boolean isAudioCallAllowed;

	private boolean isVideoCallAllowed;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If inflation throws, a blank view is returned and none of the wiring below runs.
		try{
		thisActivity = inflater.inflate(R.layout.contact_us, container, false);
		} catch (Throwable t) {
			return new View(getActivity());
		}
		numberOne = thisActivity.findViewById(R.id.main_matter_two);
		freeCallOne = thisActivity.findViewById(R.id.freeCallOne);

		numberTwo = thisActivity.findViewById(R.id.main_matter_three);
		numberThree = thisActivity.findViewById(R.id.shop_number);
		freeCallTwo = thisActivity.findViewById(R.id.freeCallTwo);

		addressOne = thisActivity.findViewById(R.id.address_one);
		addressTwo = thisActivity.findViewById(R.id.address_two);
		
		// Each of these views may be absent from the layout; a missing view is simply left without
		// a listener.
		if (freeCallOne != null) {
			freeCallOne.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					PlayersActivity.numberToCall = "+85200000000";
					messageAboutCall(CALL_TYPE_HOTLINE);
				}
				
			});
		}

		if (freeCallTwo != null) {
			freeCallTwo.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					PlayersActivity.numberToCall = "+85200000001";
					messageAboutCall(CALL_TYPE_SHOP);
				}
				
			});
		}

		if (addressOne != null) {
			addressOne.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					// The linkage string becomes the query of a geo URI at 0,0, so the map app
					// searches for it. Nothing starts when PlayersActivity.instance is null.
					Intent geoIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("geo:0,0?q=" 
									+ D100Archive.getStringFromPlayers(R.string.address_one_linkage)));
					if (PlayersActivity.instance != null)
					PlayersActivity.instance.startActivity(geoIntent);
				}
				
			});
		}
		
		if (addressTwo != null) {
			addressTwo.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					Intent geoIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("geo:0,0?q=" 
									+ D100Archive.getStringFromPlayers(R.string.address_two_linkage)));
					if (PlayersActivity.instance != null)
					PlayersActivity.instance.startActivity(geoIntent);
				}
				
			});
	
		}

		PlayersActivity.applyFontsToAll(thisActivity);
		// These lines require the schedule and settings views and PlayersActivity.instance to
		// exist, because none of them is null-checked here.
		thisActivity.findViewById(R.id.schedule).setOnClickListener(
				new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv, 
						PlayersActivity.instance.rightMenu, false));

		ImageView settingButton = (ImageView) thisActivity.findViewById(R.id.settingsButton);

		settingButton.setOnClickListener(
				new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv, 
						PlayersActivity.instance.leftMenu, true));

		// A tap on the page background returns to the main screen.
		thisActivity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PlayersActivity.instance.comeBackToMain();
			}
		});
		PlayersActivity.applyOnTouchListenerToAll(thisActivity);
		return thisActivity;

	}

	/**
	 * Video counts as allowed only when the device supports it and the video setting (default
	 * true) is on. Audio defaults to true.
	 */
	void recheckEverything() { 
		Log.e("Rechecking everything","ok");
		SharedPreferences mPref = 
				PreferenceManager.getDefaultSharedPreferences(PlayersActivity.instance);
		isAudioCallAllowed = 
				mPref.getBoolean(D100Archive.getStringFromPlayers(R.string.pref_allow_audio_call), true);

		isVideoCallAllowed = 
				VideoSupportingDevices.isCurrentDeviceSupportingVideo()
				&& mPref.getBoolean(D100Archive.getStringFromPlayers(R.string.pref_allow_video_call_setting), true);
		Log.e("isAudioCallAllowed is "+isAudioCallAllowed, "isVideoCallAllowed is "+isVideoCallAllowed);
	}	

	public String messageForCallType(int callType) {
		switch (callType) {
		case CALL_TYPE_HOTLINE:
			return D100Archive.getStringFromPlayers(R.string.call_d100_hotline);
		case CALL_TYPE_SHOP:
			return D100Archive.getStringFromPlayers(R.string.call_d100_shop);
		}
		return "";
	}

	/**
	 * Permissions are refreshed first so that the enabled state of the buttons matches the current
	 * settings.
	 */
	public void messageAboutCall(int callType) {

		recheckEverything();

		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setMessage(messageForCallType(callType));
		ad.setNegativeButton(getString(R.string.phone_in_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {			
				dialog.dismiss();																
			}
		});

		ad.setNeutralButton(getString(R.string.audio_call), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {		
				// The task started below also writes its own video flag, false here, into this
				// same preference.
				SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
				e.putBoolean(getString(R.string.pref_allow_video_call), false);
				e.commit();
				if (D100Service.instance != null) {
					D100Service.instance.stopSelf();
				}

				// Passing false skips the login request, and channel 1 is handed on to
				// SetupActivity.
				new CallDecisionTaker(getActivity(), false, 1, false).execute();

				dialog.dismiss();																
			}
		});

		if (VideoSupportingDevices.isCurrentDeviceSupportingVideo())			
			ad.setPositiveButton(getString(R.string.video_call), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {		
					SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
					e.putBoolean(getString(R.string.pref_allow_video_call), true);
					e.commit();
					if (D100Service.instance != null) {
						D100Service.instance.stopSelf();
					}

					CallDecisionTaker ct = new CallDecisionTaker(getActivity(), false, 1, true);
					// From API 11, plain execute runs tasks one after another, so the thread-pool
					// executor lets this task run beside other pending AsyncTasks.
					if (Build.VERSION.SDK_INT >= 11) {
						ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						ct.execute();
					}

					dialog.dismiss();																
				}
			});

		AlertDialog alertDialog = ad.create();
		alertDialog.show();

		// The buttons are fetched only after show(), once the dialog has created them.
		if (!isAudioCallAllowed) {
			alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
		}
		if (!isVideoCallAllowed) {
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}
	}
}
