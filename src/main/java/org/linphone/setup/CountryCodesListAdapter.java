/*
 * Draws each CountryCode as a list row with its English name, its localised name and its code
 * prefixed by "+". It reuses the recycled row view when the list passes one in.
 */
package org.linphone.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hk.d100.CountryCode;
import hk.d100.PlayersActivity;
import hk.d100.R;

import java.util.List;

public class CountryCodesListAdapter extends ArrayAdapter<CountryCode> {
	LayoutInflater lf = null;
	
	
	public CountryCodesListAdapter(Context context,	int resource, int textViewResourceId, List<CountryCode> objects) {
		super(context, resource, textViewResourceId, objects);
		lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			// With a null parent, inflation does not apply layout params from the list to the row
			// root.
			convertView = lf.inflate(R.layout.country_code_list_item, null);
		}
		
		CountryCode cc = getItem(position);
		
		TextView localName = (TextView) convertView.findViewById(R.id.local_name);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		TextView code = (TextView) convertView.findViewById(R.id.country_code);
		
		name.setText(cc.englishName);
		localName.setText(cc.localisedName);
		code.setText("+"+cc.countryCode);
		code.setSelected(true);
		// Fonts are applied again on every bind, including recycled rows.
		PlayersActivity.applyFontsToAll(convertView);
		
		return convertView;
	}
}
