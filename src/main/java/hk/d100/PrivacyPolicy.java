/*
 * Shows the privacy policy screen as a support-library fragment and wires its header buttons to
 * the side menus of the running PlayersActivity. onCreateView inflates the layout, applies the
 * activity's fonts and touch handling, and sets the schedule and settings buttons to open the
 * right and left menus through PlayersActivity.instance. messageAboutCall is a separate entry
 * point that asks whether to place an audio or a video call and hands the choice to
 * CallDecisionTaker.
 */
package hk.d100;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PrivacyPolicy extends Fragment{
	private View thisActivity;
	
	boolean isAboutMe=false;
	View numberOne;
	View numberTwo;
	




    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		
    	try{
    		thisActivity=inflater.inflate(R.layout.privacy_policy, container, false);
    	}catch(Throwable t){
    		// If inflation fails, an empty View is returned, so the fragment still shows but
    		// without any buttons wired.
    		return new View(getActivity());
    	}
    	super.onCreate(savedInstanceState);

		PlayersActivity.applyFontsToAll(thisActivity);
		// These listeners read PlayersActivity.instance, so the fragment must be created while
		// that instance is set.
		thisActivity.findViewById(R.id.schedule)
		.setOnClickListener(new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv,PlayersActivity.instance.rightMenu,false));
		final ImageView settingButton=(ImageView)thisActivity.findViewById(R.id.settingsButton);
		settingButton.setOnClickListener(new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv,PlayersActivity.instance.leftMenu,true));
		PlayersActivity.applyOnTouchListenerToAll(thisActivity);
		return thisActivity;
    }




	
	public void messageAboutCall(){
		final AlertDialog ad=new AlertDialog.Builder(getActivity()).create();

		// The back key cannot dismiss the dialog, so its buttons are the only way out.
		ad.setCancelable(false);
		ad.setMessage(getString(R.string.what_type_of_call));
		
		ad.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			
		});
		ad.setButton2(getString(R.string.audio_call), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The choice is committed to preferences before CallDecisionTaker starts; here
				// false is stored for video calls.
				SharedPreferences.Editor e=PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
				e.putBoolean(getString(R.string.pref_allow_video_call), false);
				e.commit();
				new CallDecisionTaker(getActivity(),false,1,false).execute();
				dialog.dismiss();
			}
			
		});
		// The video button is added only when VideoSupportingDevices reports support; otherwise
		// the dialog offers just cancel and audio.
		if(VideoSupportingDevices.isCurrentDeviceSupportingVideo())
		ad.setButton3(getString(R.string.video_call), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor e=PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
				e.putBoolean(getString(R.string.pref_allow_video_call), true);
				e.commit();
				new CallDecisionTaker(getActivity(),false,1,true).execute();
				dialog.dismiss();
			}
			
		});
		ad.show();
		
	};




}
