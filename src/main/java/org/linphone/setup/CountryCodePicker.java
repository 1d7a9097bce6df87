/*
 * Shows the codes in RegistrationFragment.countryCodes as a searchable list, passes the tapped
 * entry to the setup registration fragment and then closes. onCreate fills the list with a copy of
 * all codes and wires up the search field and the cancel and back buttons. Each edit stores the
 * term and reschedules the filtering runnable for 700 ms later on one Handler. The runnable
 * replaces codesList, which both the adapter and the click listener read, so tapped positions
 * match the rows shown.
 */
package org.linphone.setup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import hk.d100.CountryCode;
import hk.d100.PlayersActivity;
import hk.d100.R;

import java.util.ArrayList;

public class CountryCodePicker extends Activity{
	ListView items = null;
	CountryCodesListAdapter ccla = null;
	EditText searchField = null;
	View noResults = null;
	String term = null;
	ArrayList<CountryCode> codesList = null;
	View leftButton = null;
	Handler handler;
	View cancelSearch = null;
	
	
	AdapterView.OnItemClickListener countryCodePicked = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CountryCode temp = null;
			try {
				// The position indexes codesList, the same list last given to the adapter. If the
				// lookup fails, temp stays null and the activity closes without a selection.
				temp = codesList.get(position);
			} catch (Throwable ex){
				
			}
			
			if (temp != null){
				if (SetupActivity.instance() != null && SetupActivity.instance().registerationFragment != null){
					SetupActivity.instance().registerationFragment.setSelectedCountryCode(temp);
				}
			}
			finish();
		}
		
	};
	
	/**
	 * Shows the no-results view for an empty list. Otherwise it builds a fresh adapter over
	 * codesList, so the rows follow the latest filter.
	 */
	void setAdapterWith(){
		if (PlayersActivity.isNotEmptyOrNull(codesList)){
			noResults.setVisibility(View.GONE);
    		items.setVisibility(View.VISIBLE);
    		ccla = new CountryCodesListAdapter(this, 0, 0, codesList);
    		
	    	if (ccla != null && items != null){
	    		items.setAdapter(ccla);
	    	}
		} else {
			noResults.setVisibility(View.VISIBLE);
    		items.setVisibility(View.GONE);
		}
	}
	
	// Rebuilds the list from the current search term; posted with a delay so typing is debounced
	Runnable r = new Runnable() {
		public void run() {
			codesList = new ArrayList<CountryCode>();
			
			// Matching is a case-insensitive substring test. With the term "+44", the code "44"
			// matches only through its "+"-prefixed form, while the term "44" matches the bare
			// code. Names match in either their English or their localised form.
			for (int i=0; PlayersActivity.isNotEmptyOrNull(RegistrationFragment.countryCodes) && (i < RegistrationFragment.countryCodes.size()); i++){
				CountryCode cc = RegistrationFragment.countryCodes.get(i);
				
				if (PlayersActivity.isEmptyOrNull(term)){
					codesList.add(cc);
				} else if (cc!= null && ( 
						(PlayersActivity.isNotEmptyOrNull(cc.countryCode) && cc.countryCode.toLowerCase().contains(term.toLowerCase()))
						|| ((PlayersActivity.isNotEmptyOrNull(cc.countryCode) && ("+"+cc.countryCode).toLowerCase().contains(term.toLowerCase())))
						|| (PlayersActivity.isNotEmptyOrNull(cc.englishName) && cc.englishName.toLowerCase().contains(term.toLowerCase()))
						|| (PlayersActivity.isNotEmptyOrNull(cc.localisedName) && cc.localisedName.toLowerCase().contains(term.toLowerCase()))
					)){
					codesList.add(cc);
				}
			}
			setAdapterWith();
		}
	};

	
	View.OnClickListener finisher = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	View.OnClickListener cancelOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			term = "";
			cancelSearch.setVisibility(View.GONE);
			searchField.setText(null);
			// Drops any pending filter run and schedules a single run with the empty term, which
			// rebuilds the full list.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(r, 700);
		}
	};
	
	
	TextWatcher searchFieldChanged = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			term = s.toString();
			if (term != null && term.length() > 0){
				cancelSearch.setVisibility(View.VISIBLE);
			} else {
				cancelSearch.setVisibility(View.GONE);
			}
			// Clearing pending messages before posting makes typing debounce. Typing "fra" quickly
			// gives one filter run, 700 ms after the last letter.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(r, 700);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_code_picker);
		items = (ListView) findViewById(R.id.codes);
		searchField = (EditText) findViewById(R.id.searchField);
		searchField.addTextChangedListener(searchFieldChanged);
		noResults = findViewById(R.id.notFound);
		
		leftButton = findViewById(R.id.leftButton);
		leftButton.setOnClickListener(finisher);
		
		// Starts from a copy, so later filtering replaces codesList without changing the shared
		// static list.
		codesList = new ArrayList<CountryCode>(RegistrationFragment.countryCodes);
		
		if (PlayersActivity.isNotEmptyOrNull(RegistrationFragment.countryCodes)){
    		ccla = new CountryCodesListAdapter(this, 0, 0, codesList);
    	}
    	
    	if (ccla != null && items != null){
    		items.setAdapter(ccla);
    	}
    	
    	items.setOnItemClickListener(countryCodePicked);
		
		View v = findViewById(android.R.id.content);
		
		// The handler is created on the UI thread, so the delayed filter runs there and can update
		// the views.
		handler = new Handler();
		
		cancelSearch = findViewById(R.id.cancelSearch);
		cancelSearch.setOnClickListener(cancelOnClick);
		
		hideTheKeyboard(v);
		PlayersActivity.applyFontsToAll(v);
	}
	
	public void hideTheKeyboard(View v){
		// Keeps the soft keyboard hidden when the screen opens instead of raising it for the
		// search field.
		getWindow().setSoftInputMode ( LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
