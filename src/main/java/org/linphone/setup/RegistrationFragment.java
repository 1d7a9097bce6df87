/*
 * Runs the account registration form, where the user enters a name, email, country calling code
 * and phone number. The shared static country list is parsed in the background on first use. When
 * parsing finishes, onPostExecute either restores the last saved form or fills the saved region's
 * code and country label. A submit is checked with libphonenumber as a mobile number, then sent by
 * LoginRequester through SetupActivity.genericRequestLogIn, and the reply code picks an error
 * dialog or a login. The request button is enabled by comparing the form with the copy saved in
 * preferences, together with ReenableThread's state and the stored count of sent messages.
 */
package org.linphone.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber;

import hk.d100.CountryCode;
import hk.d100.CountryCodesListParser;
import hk.d100.D100Application;
import hk.d100.D100Archive;
import hk.d100.PlayerPreferences;
import hk.d100.PlayersActivity;
import hk.d100.R;

import java.util.ArrayList;

import org.linphone.OnPreOnPostExecute;

public class RegistrationFragment extends Fragment implements OnClickListener, OnPreOnPostExecute {

	/**
	 * Set by onClick just before LoginRequester starts, and read by its doInBackground; being
	 * static they outlive this fragment instance.
	 */
	public static String nameString = "", emailString = "", phoneNumberString = "", countryCodeString = "";
	public  View backOut ;
    private TextView requestReqistration, cancel, country, domainHint, usernameHint, passwordHint;
	private EditText name, emailAddress, phoneNumber, country_code_field;
	/**
	 * Static so every instance shares one list; it is built once by CountryCodesListParser, and a
	 * null or empty list triggers a new parse in onCreateView.
	 */
	public static ArrayList<CountryCode> countryCodes;
	PhoneNumberUtil pnu;
	 String countryCode, countryName, personalPartNumber,  name_entered, email;
	 /**
	  * isFillingDetails mutes the formChanged watcher while fillUpDetails writes the fields;
	  * isFormChanged caches the last hasFormChanged result for recheckTime.
	  */
	 boolean isFillingDetails , isFormChanged;
	 SharedPreferences mPref;
	 TextView time_to_wait;
	 View view;
	 ReenableThread rt;
	 long secondsRemainingToRenable;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		view = inflater.inflate(R.layout.setup_registration_form, container, false);
		backOut = view.findViewById(R.id.back);
		time_to_wait = (TextView) view.findViewById(R.id.time_to_wait);
		
		
		// Preferences come from SetupActivity's static instance when one exists, otherwise from
		// PlayersActivity.instance.
		mPref = PreferenceManager.getDefaultSharedPreferences(SetupActivity.instance()!= null?SetupActivity.instance():PlayersActivity.instance);
		pnu = PhoneNumberUtil.getInstance();
		
		name = (EditText) view.findViewById(R.id.name_field);
		country = (TextView) view.findViewById(R.id.country) ;
		country.setOnClickListener(showCountriesList);
		emailAddress = (EditText) view.findViewById(R.id.email_field);
		phoneNumber = (EditText) view.findViewById(R.id.phone_number_field);
		
		country_code_field =(EditText)  view.findViewById(R.id.country_code_field);
		// The country code field has two watchers: this one relabels the country on each
		// keystroke, and formChanged (added below) re-evaluates the request button.
		country_code_field.addTextChangedListener(countryCodeChanged);
		requestReqistration = (TextView) view.findViewById(R.id.requestRegistration);
		
		country_code_field.setOnEditorActionListener(countryCodeNextPress);
		name.addTextChangedListener(formChanged);
		emailAddress.addTextChangedListener(formChanged);
		phoneNumber.addTextChangedListener(formChanged);
		phoneNumber.setOnEditorActionListener(phoneNumberNextPress);
		country_code_field.addTextChangedListener(formChanged);
		country_code_field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		country_code_field.setImeActionLabel(D100Archive.getStringFromPlayers(R.string.next), EditorInfo.IME_ACTION_NEXT);
		requestReqistration.setOnClickListener(this);
		cancel = (TextView) view.findViewById(R.id.continueAsGuest);
		cancel.setOnClickListener(this);
		// Replaces the view found earlier under R.id.back; only this view gets the back listener.
		backOut = view.findViewById(R.id.backOut);
		backOut.setOnClickListener(backOnClick);
		domainHint = (TextView) view.findViewById(R.id.domainHint);
		usernameHint = (TextView) view.findViewById(R.id.usernameHint);
		passwordHint = (TextView) view.findViewById(R.id.passwordHint);
		
		
		Log.e(""+getString(R.string.pref_username_toshow_key), getString(R.string.pref_passwd_toshow_key)+getString(R.string.pref_domain_toshow_key));
		// Continues as guest automatically when guest login is allowed
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// Goes through the continueAsGuest branch of onClick, which finishes the host
				// activity.
				onClick(cancel);
			}
		};
		
		
		Handler h = new Handler();
		if(!D100Application.FORBID_GUEST_LOGIN) {
			// Fires one second after the view is created, unless guest login is forbidden.
			h.postDelayed(r, 1000);
		}
		PlayersActivity.applyFontsToAll(view);

		// The parser gets this fragment as its pre/post callback; when the list is already loaded,
		// onPostExecute(null) is called directly so the region defaults are applied at once.
		if(PlayersActivity.isEmptyOrNull(countryCodes)) {
			countryCodes = new ArrayList<CountryCode>();
			CountryCodesListParser cclp = new CountryCodesListParser(PlayersActivity.instance, countryCodes, this);
			// From API 11, execute() runs AsyncTasks one after another, so the thread pool
			// executor lets the parse run alongside other tasks.
			if(Build.VERSION.SDK_INT >= 11) {
				cclp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				cclp.execute();
			}
		} else {
			onPostExecute(null);
		}
		return view;
	}
	
	
	/**
	 * Finishes the setup activity, preferring the static instance; if the host is not a
	 * SetupActivity nothing happens.
	 */
	View.OnClickListener backOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SetupActivity activity = null;
			if(SetupActivity.instance() != null) {
				activity = SetupActivity.instance();
			} else {
				if(getActivity() != null && getActivity() instanceof SetupActivity) {
					activity = (SetupActivity) getActivity();
				}
			}
			if(activity != null) {
				activity.finish();
			}
		}
	};
	
	OnEditorActionListener countryCodeNextPress = new OnEditorActionListener() {
		

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returning false leaves the action unconsumed, so the keyboard's default handling
			// still runs after focus moves.
			phoneNumber.requestFocus();			
			return false;
		}
	};
	
	OnEditorActionListener phoneNumberNextPress = new OnEditorActionListener() {
		

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The keyboard action on the number field submits the form as if the request button
			// were tapped.
			PlayersActivity.hideTheKeyboard(v);
			onClick(requestReqistration);			
			return false;
		}
	};
	
	
OnClickListener showCountriesList = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The picker opens only while SetupActivity's static instance exists.
			if(SetupActivity.instance() != null) {
				Intent intent = new Intent(SetupActivity.instance(), CountryCodePicker.class);
				SetupActivity.instance().startActivity(intent);
			}
		}
	};
		
		
	TextWatcher countryCodeChanged = new TextWatcher() {
		
		
		// Looks up the country for the full current text on each change, so partial codes such as
		// "+8" show the select-country prompt.
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			String newCode = arg0.toString();
			setTextForCountryCode(newCode);
		}
		
		
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {			
			
		}
		
		
		public void afterTextChanged(Editable arg0) {
					
		}
	};


	/**
	 * Non-cancelable dialog: Cancel only dismisses; OK dials PlayersActivity.numberToCall through
	 * ACTION_CALL when a telephony service exists, and finishes the activity either way.
	 */
	public void messageAboutGSMCall() {
		AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
		ad.setCancelable(false);
		ad.setMessage(getString(R.string.bandwidth_low_gsm_call));
		ad.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad.setButton2(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				if(tm != null) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:"+PlayersActivity.numberToCall));
					getActivity().startActivity(callIntent);
				}
				getActivity().finish();
			}
		});
		ad.show();
	}


/**
 * Matches code against each entry's region code, with or without a leading "+", and needs a
 * non-empty calling code and English name. There is no break, so the last matching entry sets the
 * label. With no match the label falls back to the select-country prompt.
 */
void setTextForRegionCode(String code) {
	boolean textWasSet = false;
	Log.e("CountryCodesList", "PlayersActivity.isNotEmptyOrNull(countryCodes) is "+PlayersActivity.isNotEmptyOrNull(countryCodes));
	CountryCode cc;
	for(int i=0; PlayersActivity.isNotEmptyOrNull(countryCodes) && i<countryCodes.size(); i++) {
		cc = countryCodes.get(i);
		
		if(PlayersActivity.isNotEmptyOrNull(code) && cc != null && PlayersActivity.isNotEmptyOrNull(cc.countryCode)
				&& (code.equals(cc.regionCode) || code.equals("+"+cc.regionCode))
					&& PlayersActivity.isNotEmptyOrNull(cc.englishName)) {
						
						setCountryString(cc);
						textWasSet = true;
		}
	}
	
	if(!textWasSet) {
		country.setText(R.string.select_country);
	}
}



/**
 * Set by fillUpDetails; once true, onPostExecute restores the saved form instead of applying
 * region defaults.
 */
boolean isComingBack = false;
	/**
	 * Accepts "44" or "+44" against an entry's calling code "44"; break keeps the first match. For
	 * calling codes shared by several regions, the entry listed first names the country.
	 */
	void setTextForCountryCode(String code) {
		boolean textWasSet = false;
		Log.e("CountryCodesList", "PlayersActivity.isNotEmptyOrNull(countryCodes) is "+PlayersActivity.isNotEmptyOrNull(countryCodes));
		CountryCode cc;
		for(int i=0; PlayersActivity.isNotEmptyOrNull(countryCodes) &&  i<countryCodes.size(); i++) {
			cc = countryCodes.get(i);
			if(PlayersActivity.isNotEmptyOrNull(code) && cc != null && PlayersActivity.isNotEmptyOrNull(cc.countryCode)
					&& (code.equals(cc.countryCode) || code.equals("+"+cc.countryCode)) 
						&& PlayersActivity.isNotEmptyOrNull(cc.englishName)) {
							setCountryString(cc);
							textWasSet = true;
							break;
			}
		}
		
		if(!textWasSet) {
			country.setText(R.string.select_country);
		}
	}



	/**
	 * Builds "English(Localised)" when both names exist and differ, for example "Germany" and
	 * "Deutschland" give "Germany(Deutschland)". A localised name alone is not shown; an empty
	 * result shows the select-country prompt.
	 */
	void setCountryString(CountryCode cc) {
		String s = "";
		if(cc != null) {
			if(PlayersActivity.isNotEmptyOrNull(cc.englishName)) {
				s = cc.englishName;
			}
			if(PlayersActivity.isNotEmptyOrNull(cc.localisedName) && (PlayersActivity.isNotEmptyOrNull(cc.englishName) && !cc.englishName.equals(cc.localisedName))) {
				s+="("+cc.localisedName+")";
			}
		}
		if(PlayersActivity.isNotEmptyOrNull(s)) {
			country.setText(s);
				
		} else {
			country.setText(R.string.select_country);
		}
	}



	/**
	 * Only an exact region code match counts here, with no "+" form. Writing "+" plus the calling
	 * code into the field fires countryCodeChanged, which relabels the country by code. With no
	 * match only the label is reset, and the code field keeps its text.
	 */
	void setCodeForRegionCode(String code) {
		boolean textWasSet = false;
		CountryCode cc;
		for(int i=0; PlayersActivity.isNotEmptyOrNull(countryCodes) &&  i<countryCodes.size(); i++) {
			cc =  countryCodes.get(i);
			if(PlayersActivity.isNotEmptyOrNull(code) && cc != null && PlayersActivity.isNotEmptyOrNull(cc.countryCode)
					&& code.equals(cc.regionCode) && PlayersActivity.isNotEmptyOrNull(cc.countryCode)) {
				country_code_field.setText("+"+cc.countryCode);
					textWasSet = true;	
			}
		}
		
		if(!textWasSet) {
			country.setText(R.string.select_country);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		if(SetupActivity.instance() != null) {
			// Registers this fragment on the setup activity; the fallback cast assumes the host
			// activity is a SetupActivity.
			SetupActivity.instance().registerationFragment = this;
		} else {
			if(getActivity() != null) {
				((SetupActivity)getActivity()).registerationFragment = this;
			}
		}
	}
	
	
	public TextWatcher formChanged = new TextWatcher() {
		
		
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			// Skipped while fillUpDetails writes saved values, so a restore does not count as user
			// editing.
			if(!isFillingDetails) {
				isFormChanged = hasFormChanged();
				// A changed form during a running ReenableThread stays blocked until the wait
				// ends; keeping rt lets recheckTime read its remaining time.
				if(ReenableThread.isInstantiatedAndRunning() && isFormChanged) {
					requestReqistration.setEnabled(false);
					time_to_wait.setVisibility(View.VISIBLE);
					rt = ReenableThread.getExistingInstanceDontInstantiate();
				}
				else {
					int n = getNoOfMsgSent();
					// With no wait running, a changed form is still blocked once the stored
					// sent-message count reaches the limit; an unchanged form is always enabled.
					if( isFormChanged && n >= D100Application.MAX_NO_MSG_TILL_BLOCK) {
						time_to_wait.setVisibility(View.VISIBLE);
						time_to_wait.setText(R.string.max_no_sms_reached);
						requestReqistration.setEnabled(false);
					} else {
						requestReqistration.setEnabled(true);
						time_to_wait.setVisibility(View.GONE);
					}
				}
			}
		}
		
		
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {			
			
		}
		
		
		public void afterTextChanged(Editable arg0) {
					
		}
	};
	
	
	Runnable recheckTime = new Runnable() {
		public void run() {
			
			rt = ReenableThread.getExistingInstanceDontInstantiate();
			if(rt != null && isFormChanged) {
				// rt.wt is taken as seconds left; the button comes back only at zero or below, and
				// the text shows the wait formatted by secondsToTimeString.
				secondsRemainingToRenable = rt.wt;
				requestReqistration.setEnabled(secondsRemainingToRenable <= 0);
				String timeRemaing = PlayersActivity.secondsToTimeString(secondsRemainingToRenable, false);
				String finalString = String.format(D100Archive.getStringFromPlayers(R.string.details_changed_please_wait_x_before_requesting_message), timeRemaing);
				time_to_wait.setText(finalString);
			}
		}
	};


	Runnable renableButton = new Runnable() {
		
		@Override
		public void run() {
			// Even after the wait, a changed form stays blocked at the message limit; otherwise
			// the button is enabled, the hint hidden and the thread reference dropped.
			if(getNoOfMsgSent() >= D100Application.MAX_NO_MSG_TILL_BLOCK && hasFormChanged()) {
				time_to_wait.setText(R.string.max_no_sms_reached);
				requestReqistration.setEnabled(false);
			} else {
				requestReqistration.setEnabled(true);		
				time_to_wait.setVisibility(View.GONE);
				rt = null;
			}
		}
	};
	
	/**
	 * Parses with "HK" as the default region, so digits without "+" are read as a national number
	 * there. True only for a valid number typed exactly MOBILE; FIXED_LINE_OR_MOBILE does not
	 * count. Parse failures are swallowed and give false.
	 */
	public static boolean isValidNumberInItsRegion(String givenNumber) {
		boolean isValid = false;
		if(PlayersActivity.isNotEmptyOrNull(givenNumber)) {
			try {
				PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
				Phonenumber.PhoneNumber pn = pnu.parse(givenNumber, "HK");
				isValid = pnu.isValidNumber(pn) && pnu.getNumberType(pn) == PhoneNumberType.MOBILE;
			} catch (Throwable th) {
				
			}
		}
		return isValid;
	}
	
	
	/**
	 * "+441234567890" gives "+44"; empty input or a parse failure returns the input unchanged.
	 */
	public static String getCountryCode(String givenNumber) {
		if(PlayersActivity.isNotEmptyOrNull(givenNumber)) {
			try {
				
				PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
				Phonenumber.PhoneNumber pn = pnu.parse(givenNumber, "HK");
				givenNumber = "+"+pn.getCountryCode();
			} catch (Throwable th) {
				
			}
		}
		return givenNumber;
	}
	
	/**
	 * Maps the number's region code to the English name from countryCodes; with no match or no
	 * list the region code itself is returned, and empty input or any exception gives "ZZ".
	 */
	public static String getCountryName(String givenNumber) {
		if(PlayersActivity.isNotEmptyOrNull(givenNumber)) {
			try {
				
				PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
				Phonenumber.PhoneNumber pn = pnu.parse(givenNumber, "HK");
				String regionCodeForNumber = pnu.getRegionCodeForNumber(pn);
				if(PlayersActivity.isNotEmptyOrNull(countryCodes)) {
					CountryCode cc;
					for(int i=0; i<countryCodes.size(); i++) {
						cc = countryCodes.get(i);
						if(cc.regionCode.equals(regionCodeForNumber)) {
							return cc.englishName;
						}
					}
					return regionCodeForNumber;
				} else {
					return regionCodeForNumber;
				}
			} catch (Throwable th) {
				
			}
		}
		return "ZZ";
	}
	
	public static String getCountryNameFromCountryCode (String countryCode) {
		if(PlayersActivity.isNotEmptyOrNull(countryCode)) {
			try {
				
				PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
				// Keeps digits and dots, so "+852" becomes 852; an empty result or one with a dot
				// fails parseInt and ends in "ZZ".
				int cCode = Integer.parseInt(countryCode.replaceAll("[^\\d.]", ""));
				String regionCodeForNumber = pnu.getRegionCodeForCountryCode(cCode);
				if(PlayersActivity.isNotEmptyOrNull(countryCodes)) {
					CountryCode cc;
					for(int i=0; i<countryCodes.size(); i++) {
						cc = countryCodes.get(i);
						if(cc.regionCode.equals(regionCodeForNumber)) {
							return cc.englishName;
						}
					}
					return regionCodeForNumber;
				} else {
					return regionCodeForNumber;
				}
			} catch (Throwable th) {
				
			}
		}
		return "ZZ";
	}
	
	


	/**
	 * Cuts the calling code off the front. For "+85291234567", getCountryCode gives "+852" (length
	 * 4), and substring(4) leaves "91234567". Without a "+", one less character is cut, because
	 * the code string counts a "+" that the input lacks.
	 */
	public static String getPersonalNumber(String givenNumber) {
		if(PlayersActivity.isNotEmptyOrNull(givenNumber)) {
			try {
				String countryCode = getCountryCode(givenNumber);
				if(PlayersActivity.isNotEmptyOrNull(countryCode)) {  
					if(givenNumber.startsWith("+")) {
						givenNumber = givenNumber.substring(countryCode.length());
					} else {
						
						givenNumber = givenNumber.substring(countryCode.length()-1);
					}
				}
			} catch (Throwable th) {
				
			}
		}
		return givenNumber;
	}
	
	public void onClick(View v) {
		int id = v.getId();
		// Disabling the tapped view first blocks double taps; each exit path below decides whether
		// it is re-enabled.
		v.setEnabled(false);
		if (id == R.id.requestRegistration) {
			Log.e("Reenable", "Inside signIn onclick block isComingBack is "+isComingBack+" hasFormChanged() is "+hasFormChanged()+" isFormEmpty() "+isFormEmpty()) ;
			// While a wait is running and the form is unchanged or empty, no new request is sent
			// and the generic login screen is shown instead.
			if(ReenableThread.isInstantiatedAndRunning() && (!hasFormChanged() || isFormEmpty())) {
				if(SetupActivity.instance() != null) {
					SetupActivity.instance().displayLoginGeneric();
				} else if (getActivity() != null) {
					((SetupActivity)getActivity()).displayLoginGeneric();
				}
			} else {
				Log.e("Reenable", "Inside signIn onclick block");
				// For example "+852" and "91234567" join to "+85291234567"; if the code field
				// lacks a "+", one is added before validation.
				String givenNumber = country_code_field.getText().toString() + phoneNumber.getText().toString();
				boolean isValid = PlayersActivity.isNotEmptyOrNull(country_code_field.getText().toString()) && PlayersActivity.isNotEmptyOrNull(phoneNumber.getText().toString()) && PlayersActivity.isNotEmptyOrNull(givenNumber);
				isValid  = isValid && isValidNumberInItsRegion(givenNumber.startsWith("+")?givenNumber:"+"+givenNumber);
				String nameStr = name.getText().toString();
				String emailStr = emailAddress.getText().toString();
				// Checks run as name, then number, then validity, and each shows a dialog and
				// re-enables the inputs; email is not checked.
				if (PlayersActivity.isEmptyOrNull(nameStr)) {
					messageOK(getString(R.string.check_form_name), false);
					v.setEnabled(true);
					name.setEnabled(true);
					emailAddress.setEnabled(true);
					phoneNumber.setEnabled(true);
					Log.e("Inside signIn onclick empty fields block no name","ok");
				} else if(PlayersActivity.isEmptyOrNull(givenNumber)) {
					messageOK(getString(R.string.check_form_number), false);
					v.setEnabled(true);
					name.setEnabled(true);
					emailAddress.setEnabled(true);
					phoneNumber.setEnabled(true);
					Log.e("Inside signIn onclick empty fields block no number","ok");
				} else if(!isValid) {
					messageOK(getString(R.string.check_form_number_invalid), false);
					v.setEnabled(true);
					name.setEnabled(true);
					emailAddress.setEnabled(true);
					phoneNumber.setEnabled(true);
					Log.e("Inside signIn onclick empty fields block invalid number","ok");
				} else {
					Log.e("Starting async task", "ok");
					nameString = nameStr;
					emailString = emailStr;
					phoneNumberString = givenNumber.replaceAll("[^\\d.]", "");
					countryCodeString = country_code_field.getText().toString().replaceAll("[^\\d.]", "");
					// This assignment replaces the one two lines up, so the request carries the
					// code and the local number as separate digit strings.
					phoneNumberString = phoneNumber.getText().toString().replaceAll("[^\\d.]", "");		
					new LoginRequester(SetupActivity.channelNo).execute();
				}
			}
		} else {
			if (id == R.id.continueAsGuest) {
				if(SetupActivity.instance() != null) {
					SetupActivity.instance().finish();
				} else if(getActivity() != null){
					getActivity().finish();
				}
			}
			// Runs for every view except the request button, which is re-enabled by validation
			// failures or by LoginRequester.
			v.setEnabled(true);
		}
	}
	
	/**
	 * doFinish true closes the setup activity once OK is pressed.
	 */
	public void messageOK(String message, final boolean doFinish) {
		AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
		ad.setCancelable(false);
		ad.setMessage(message);
		ad.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();			
				if(SetupActivity.instance() != null && doFinish) {
					SetupActivity.instance().finish();
				}
			}
		});
		
		ad.show();
	}
	
	
    public void messageOKDoFinish(String message) {
        // A null message shows no dialog; OK finishes this fragment's host activity.
        if(message != null){
        
        AlertDialog ad = new AlertDialog.Builder((SetupActivity.instance())).create();
        ad.setCancelable(false);
        ad.setMessage(message);
        ad.setButton("OK", new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        ad.show();
    }
          
}
    
	

	/**
	 * Callback from CountryCodesListParser, which is built with this fragment; shows a please-wait
	 * toast while the list loads.
	 */
	public void onPreExecute() {
		if(PlayersActivity.instance != null) {
			Toast t = Toast.makeText(PlayersActivity.instance, D100Archive.getStringFromPlayers(R.string.please_wait), Toast.LENGTH_LONG);
			PlayersActivity.instance.fireLongToast(t);
		}
	}

	public void onPostExecute(Void result) {
		if(PlayersActivity.instance != null) {
			PlayersActivity.instance.doStopShowingToast();
		}
		// On return visits the saved form is restored; otherwise the saved region preference,
		// default "HK", fills the code field and country label.
		if(isComingBack) {
			fillUpDetails();
		} else {
			
			if(SetupActivity.instance() != null) {
				Log.e("CountryCodesListFetchingDone","PlayersActivity.isEmptyOrNull(countryCodes) is "+PlayersActivity.isEmptyOrNull(countryCodes));
				String currentCode = mPref.getString(SetupActivity.instance().getString(R.string.pref_region_code), "HK");
				setTextForRegionCode(currentCode);
				setCodeForRegionCode(currentCode);
			}
		}
	}
	

	/**
	 * Sends one registration request from the static strings that onClick has set.
	 */
	class LoginRequester extends AsyncTask<Void, Void, Void> {

		int channelNo;
		LoginRequester(int cNo) {
			channelNo = cNo;
		}
		
		protected void onPreExecute() {
			if(PlayersActivity.instance != null) {
				Toast t = Toast.makeText(PlayersActivity.instance, D100Archive.getStringFromPlayers(R.string.please_wait), Toast.LENGTH_LONG);
				PlayersActivity.instance.fireLongToast(t);
			}
		}

		String[] resultint;
		
		protected Void doInBackground(Void... params) {
			// Removes stored credentials before the request, so any username read afterwards was
			// written after this point.
			SharedPreferences.Editor e = mPref.edit();
			e.remove(getString(R.string.pref_username_key));
			e.remove(getString(R.string.pref_passwd_key));
			e.commit();
			
			if(SetupActivity.instance() != null ) {
				// resultint stays null when no SetupActivity instance exists; onPostExecute then
				// skips the reply handling.
				resultint = SetupActivity.genericRequestLogIn(getActivity(), nameString,emailString,countryCodeString, phoneNumberString, "", 1, channelNo);
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			if( PlayersActivity.instance != null) {
				PlayersActivity.instance.doStopShowingToast();
			}
			Log.e(" In onPostExecute generic name", "ok");
			
			if(SetupActivity.instance() != null) {
				if(resultint != null) {
				// Any result code not handled below means the request succeeded
				if (resultint[0].equalsIgnoreCase("1")) {
					messageOK(getString(R.string.error_occured), true);
					requestReqistration.setEnabled(true);
				} else if (resultint[0].equalsIgnoreCase("2")) {
					messageOK(getString(R.string.check_connection), false);
					requestReqistration.setEnabled(true);
				} else if(resultint[0].equalsIgnoreCase("3")) {
					messageOK(getString(R.string.check_connection), false);
					requestReqistration.setEnabled(true);
					
				} else if(resultint[0].equalsIgnoreCase("0.5")) {
					messageOK(getString(R.string.message_send_error), false);
					requestReqistration.setEnabled(true);
				} else if(resultint[0].equalsIgnoreCase("0.75")) {
					messageOK(getString(R.string.pin_send_error), false);
					requestReqistration.setEnabled(true);
				} else if(resultint[0].equalsIgnoreCase("0.6")) {
					messageOK(getString(R.string.message_pin_incorrect), false);
					requestReqistration.setEnabled(true);
				} else {
					// Saving the submitted form makes it the baseline for later hasFormChanged
					// checks.
					saveForm();
					String username = mPref.getString(getString(R.string.pref_username_key), null);
					String password = mPref.getString(getString(R.string.pref_passwd_key), null);
					String domain = mPref.getString(getString(R.string.pref_domain_key), null);
					
					Log.e("username and domain are: ", ""+username+" and "+domain+" ");
					
					// With a stored username the app logs in, or in verify-only mode shows success
					// and finishes; without one the generic login screen is shown.
					if(PlayersActivity.isNotEmptyOrNull(username)) {
						if(!PlayerPreferences.verifyOnly) {
							Toast.makeText(SetupActivity.instance(),getString(R.string.verification_successful), Toast.LENGTH_LONG).show();
							SetupActivity.instance().logIn(username, password, domain, false);
						} else {
							messageOKDoFinish(getString(R.string.verification_successful));
						}
					} else {
						SetupActivity.instance().displayLoginGeneric();
					}
					// Returning here skips the re-enable below, so the request button stays
					// disabled after a successful reply.
					return;
				}
				}
				Log.e(" In onPostExecute generic name 2 after if block", " PlayersActivity.instance() is "+SetupActivity.instance());
				// Reached after a handled error code or a null result, so the inputs are usable
				// again.
				requestReqistration.setEnabled(true);
				name.setEnabled(true);
				emailAddress.setEnabled(true);
				phoneNumber.setEnabled(true);
				
			}
		}
	}
	
	public void setSelectedCountryCode(CountryCode temp) {
		if(temp != null) {
			// Writing the code fires countryCodeChanged, which labels the first entry with that
			// code; the setCountryString call after it then shows the picked entry instead.
			country_code_field.setText("+"+temp.countryCode);
			setCountryString(temp);
		}
	}
	
	public void getRegistrationDetails() {
		// Reset first, so missing preferences leave empty strings rather than values from an
		// earlier call.
		name_entered = "";
		email  = "";
		countryCode = "";
		countryName = "";
		personalPartNumber = "";
		
		if(mPref != null) {
			name_entered = mPref.getString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_name), "");
			email = mPref.getString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_email), "");
			countryName = mPref.getString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_countryName), "");
			countryCode = mPref.getString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_country_code), "");
			personalPartNumber = mPref.getString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_personal_number), "");
		}
	}

	
	/**
	 * Stores the fields as displayed, code with its "+" and the country label text, and commits at
	 * once.
	 */
	public void saveForm() {
		if(mPref != null) {
			SharedPreferences.Editor e = mPref.edit();
			name_entered = name.getText().toString();
			e.putString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_name), name_entered);
			email = emailAddress.getText().toString();
			e.putString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_email), email);
			countryName = country.getText().toString();
			e.putString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_countryName), countryName);
			countryCode = country_code_field.getText().toString();
			e.putString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_country_code), countryCode);
			personalPartNumber = phoneNumber.getText().toString();
			e.putString(D100Archive.getStringFromPlayers(R.string.pref_registeration_form_personal_number), personalPartNumber);
			e.commit();
		}
	}

	
	
	
	boolean isFormEmpty() {
		String name_entered_local, countryCode_local, personalPartNumber_local;
		name_entered_local = name.getText().toString();
		countryCode_local = country_code_field.getText().toString();
		personalPartNumber_local = phoneNumber.getText().toString();
		
		// True only when name, code and number are all empty; email is ignored.
		return PlayersActivity.isEmptyOrNull(name_entered_local) 
				&& PlayersActivity.isEmptyOrNull(countryCode_local)  
				&& PlayersActivity.isEmptyOrNull(personalPartNumber_local);
	}
	
	/**
	 * Starts as true, so any exception counts as a change. Name is compared exactly, the email is
	 * compared ignoring case, and code and number are compared digits-only, so a
	 * saved "+44" equals a typed "44". An empty code or number always counts as changed.
	 */
	boolean hasFormChanged() {
		boolean hasChanged = true;
		
		try {
			// Reloads the saved copy on every call, so the comparison follows the latest saveForm.
			getRegistrationDetails();
			String name_entered_local, email_local, countryCode_local, personalPartNumber_local;
			name_entered_local = name.getText().toString();
			email_local = emailAddress.getText().toString();
			countryCode_local = country_code_field.getText().toString();
			personalPartNumber_local = phoneNumber.getText().toString();
			
			Log.e("ComparingFormHistory", "name_entered is "+name_entered+"name_entered_local is "+name_entered_local+"\nemail is "+email+"\nemail_local is "+email_local+"\ncountryCode is "+countryCode+"\ncountryCode_local is "+countryCode_local+"\npersonalPartNumber is "+personalPartNumber+"\npersonalPartNumber_local is "+personalPartNumber_local);
			
			hasChanged = !(name_entered.equals(name_entered_local) && email.equalsIgnoreCase(email_local) && PlayersActivity.isNotEmptyOrNull(countryCode_local) && PlayersActivity.isNotEmptyOrNull(personalPartNumber_local) && (countryCode.replaceAll("[^\\d.]", "").equals(countryCode_local.replaceAll("[^\\d.]", ""))) && (personalPartNumber.replaceAll("[^\\d.]", "").equals(personalPartNumber_local.replaceAll("[^\\d.]", ""))));
		} catch(Throwable th) {
			
		}
		return hasChanged;
	}
	
	
	public void fillUpDetails() {
		getRegistrationDetails();
		isComingBack = true;
		// The code field is written before the country label, so the lookup fired by
		// countryCodeChanged is overwritten with the saved label.
		isFillingDetails = true;
		if(name != null) {
			name.setText(name_entered);
		}
		if(emailAddress !=  null) {
			emailAddress.setText(email);
		}
		if(country_code_field != null) {
			country_code_field.setText(countryCode);
		}
		if(country != null) {
			country.setText(countryName);
		}
		if(phoneNumber != null) {
			phoneNumber.setText(personalPartNumber);
		}
		isFillingDetails = false;
	}
	
	int getNoOfMsgSent() {
		if (mPref != null) {
			// A missing key counts as zero messages sent, as does a missing preferences object.
			return mPref.getInt(D100Archive.getStringFromPlayers(R.string.pref_total_sms_sent), 0);
		}
		
		return 0;
	}
}
