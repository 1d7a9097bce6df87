/*
 * Decides how a phone-in call proceeds once the user asks for one. Each constructor loads the call
 * preferences into fields through recheckEverything. doInBackground then stores the video choice,
 * lets the Linphone manager enable or disable each video codec, and may reissue the login request
 * with the saved profile for the chosen channel; it then stops the Linphone screens and the
 * registration timer. onPostExecute runs on the UI thread: with any connected network it starts
 * SetupActivity for the channel, otherwise it may offer a GSM call. The static instance backs
 * getInstance and isExecuting and is cleared at the end of onPostExecute.
 */
package hk.d100;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.linphone.KeepRegisterationTimer;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.PayloadType;
import org.linphone.setup.SetupActivity;

public class CallDecisionTaker extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Passed to the login request, and copied into SetupActivity.channelNo just before
	 * SetupActivity starts.
	 */
	private final int channelNo;

	private boolean isRegistered;

	private String preferredBandwidth;

	private String preferredLanguage;

	private Object isAutomaticWanted;
	
	private boolean isAudioCallAllowed;
	
	private boolean isVideoCallAllowed;
	
	/**
	 * Read from preferences with a default of true; it is consulted only when no network is
	 * connected.
	 */
	private boolean isGsmCallAllowed;

	/**
	 * True only when the device supports video and the caller asked for video; doInBackground
	 * writes it to the allow-video preference.
	 */
	public boolean isWantingVideo;

	
	Context mContext;
	
	LinphoneManager lManagerInstance;
	
	LinkSpeedUpdater lsu;
	
	LinphoneCore mLc;
	
	private boolean isVideoAllowOnlyWifi;
	
	/**
	 * Static, so every constructor call overwrites it for all tasks; when false, doInBackground
	 * skips the login request.
	 */
	public static boolean shouldChangeNumber = true;
	
	String[] mResult = null;

	/**
	 * Set only by getInstance and cleared at the end of onPostExecute, so the next getInstance
	 * call builds a fresh task.
	 */
	private static CallDecisionTaker instance;
	
	/**
	 * Reports on the shared instance, not on this object; it returns false before getInstance has
	 * created one or after onPostExecute has cleared it.
	 */
	public boolean isExecuting() {
		if (instance != null) {
			Log.e("instance.getStatus() "+"is", ""+instance.getStatus());
			return instance.getStatus() == Status.RUNNING;
		}
		return false;
	}
	
	/**
	 * Package-private form that always turns the login request on.
	 */
	CallDecisionTaker(Context context, int channelNumber, boolean forVideo) {
		shouldChangeNumber = true;
		mContext = context;
		channelNo = channelNumber;
		isWantingVideo = VideoSupportingDevices.isCurrentDeviceSupportingVideo() && forVideo;
		recheckEverything();
	}

	public CallDecisionTaker(Context context, boolean changeNumber, int channelNumber, boolean forVideo) {
		shouldChangeNumber = changeNumber;
		mContext = context;
		channelNo = channelNumber;
		isWantingVideo = VideoSupportingDevices.isCurrentDeviceSupportingVideo() && forVideo;
		recheckEverything();
	}

	/**
	 * While an instance exists it is returned unchanged, so the context, channel and video flag of
	 * later calls are ignored until onPostExecute clears it.
	 */
	public static CallDecisionTaker getInstance(Context context, int channelNo, boolean forVideo) {
		if (instance == null) {
			instance = new CallDecisionTaker(context, channelNo, forVideo);
		}
		return instance;
	}

	public void onPreExecute() {
		
	}

	@Override
	protected Void doInBackground(Void... params) {
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor e = mPref.edit();
		// The commit is synchronous on the background thread, so the value is stored before the
		// codec and login steps run.
		e.putBoolean(mContext.getString(R.string.pref_allow_video_call), isWantingVideo);

		e.commit();
		
		lManagerInstance = LinphoneManager.getInstance();
		mLc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		// Codecs are toggled only when both the manager and its core exist. A failure on one codec
		// is ignored so that the remaining codecs are still processed.
		if (lManagerInstance != null && mLc != null) {
			PayloadType pts[] = mLc.getVideoCodecs();
			for (PayloadType videoCodec : pts) {
				try {
					lManagerInstance.enableDisableVideoCodecs(videoCodec);
				} catch (LinphoneCoreException ex) {
					
				}
			}
		}
		// The login runs only with a live Linphone manager and shouldChangeNumber set, and its
		// result goes to mResult. Missing profile values are sent as empty strings.
		if (LinphoneManager.isInstanciated() && shouldChangeNumber) {
			String name = mPref.getString(mContext.getString(R.string.pref_name), "");
			String email = mPref.getString(mContext.getString(R.string.pref_email), "");
			String countryCode = mPref.getString(mContext.getString(R.string.pref_country_code), "");
			String phoneNumber = mPref.getString(mContext.getString(R.string.pref_phone_number), "");
			mResult = SetupActivity.genericRequestLogIn(mContext, name, email, countryCode, phoneNumber, "", 1, channelNo);
		}
		// Runs after the login step, so the Linphone screens and the keep-registration timer are
		// already stopped when onPostExecute starts SetupActivity.
		LinphoneActivity.finishEverythingThreadSafe();
	if (KeepRegisterationTimer.instance() != null) {
			KeepRegisterationTimer.instance().end();
		}
		return null;
	}

    public void onPostExecute(Void result) {
    	Log.e("I'm in call now onclick"," ok");
    	Log.e("D100PhoneInCalling", "in calldecisiontaker onPostExecute, lManagerInstance is " + lManagerInstance);
    	ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

    	NetworkInfo[] netInfo = cm.getAllNetworkInfo(); 

    	boolean thereIsConnection = false;
    	// Stops at the first connected network; one connected interface of any type is enough to
    	// go to SetupActivity.
    	for (NetworkInfo ni : netInfo) {      
			if (ni.isConnected()) { 
				Log.e("the ni type is"+ni.getSubtypeName(), ("ni.isConnected() is "+ni.isConnected()));
				thereIsConnection = true;
				break;
			}
		}

    	if (thereIsConnection) {
    		SetupActivity.channelNo = channelNo;
    		Log.e("D100PhoneInCalling", "in calldecisiontaker onPostExecute, starting setupactivity ");
    		mContext.startActivity(new Intent(mContext, SetupActivity.class));
    	} else {
    		if (!thereIsConnection && isGsmCallAllowed) {
    			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE); 
    			// Only GSM or CDMA phones are offered a regular call. Other devices, such as those
    			// with phone type NONE, see the no-connection message instead.
    			if (tm != null 
    					&& (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)) {
    				messageAboutGSMCall();
    			} else {
    				messageOK(mContext.getString(R.string.no_connection));
    			}
    		}
    	}
    	// Cleared on every path, so getInstance can create a new task next time.
    	instance = null;
    }

	/**
	 * The dialog cannot be cancelled. Both buttons close any running SetupActivity, and the
	 * confirm button also dials PlayersActivity.numberToCall as a tel: URI with ACTION_CALL.
	 */
	public void messageAboutGSMCall() {
		AlertDialog ad = new AlertDialog.Builder(mContext).create();
		ad.setCancelable(false);
		ad.setMessage(mContext.getString(R.string.bandwidth_low_gsm_call));
		ad.setButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SetupActivity sa = SetupActivity.instance();
				if (sa != null) {
					sa.finish();
				}
			}
		});
		ad.setButton2(mContext.getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				SetupActivity sa = SetupActivity.instance();
				if (sa != null) {
					sa.finish();
				}

				TelephonyManager tm = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE); 
				if (tm != null ) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:"+PlayersActivity.numberToCall));
					mContext.startActivity(callIntent);
				}																	
			}
		});
		ad.show();
	}

	public void messageOK(String message) {
		AlertDialog ad = new AlertDialog.Builder(mContext).create();
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setMessage(message);
		ad.setButton(mContext.getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();																
			}
		});
		ad.show();
	}

	/**
	 * Takes a snapshot of preferences at construction. The user counts as registered when the
	 * trimmed saved name is non-empty, so a name of "  " gives false. Defaults are bandwidth "128"
	 * and language "en", and every allow flag defaults to true except Wi-Fi-only video.
	 */
	void recheckEverything() { 
		SharedPreferences mPref = 
				PreferenceManager.getDefaultSharedPreferences(mContext);
		mPref.edit();
		isAutomaticWanted = 
				mPref.getBoolean(mContext.getString(R.string.pref_automatic_bandwidth), true);
		String username = mPref.getString(mContext.getString(R.string.pref_name), "").trim();
		Log.e("The name is ", ""+username);
		isRegistered = username.length() > 0;
		preferredBandwidth = 
				mPref.getString(mContext.getString(R.string.pref_wanted_bandwidth),
						"128");
		preferredLanguage =
				mPref.getString(mContext.getString(R.string.pref_language), "en");
		
		isAudioCallAllowed = 
				mPref.getBoolean(mContext.getString(R.string.pref_allow_audio_call), true);
		
		isVideoCallAllowed = 
						mPref.getBoolean(mContext.getString(R.string.pref_allow_video_call), true);
		
		isGsmCallAllowed = 
				mPref.getBoolean(mContext.getString(R.string.pref_allow_gsm_call), true);
		
		isVideoAllowOnlyWifi = mPref.getBoolean(mContext.getString(R.string.pref_allow_video_wifi_only), false);
	}

}
