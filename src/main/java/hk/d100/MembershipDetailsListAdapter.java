/*
 * Renders a member's details as a list, with one row per MembershipAttribute. getView chooses the
 * labels, visibility and icons from the attribute's type. Status and permission values are
 * compared against string resources read through D100Archive, and expiry timestamps are formatted
 * in seconds. Tapping a row returns to the main screen through PlayersActivity.instance. The
 * nested LogOutOnClick also signs the user out and may stop the service.
 */
package hk.d100;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MembershipDetailsListAdapter extends ArrayAdapter<MembershipAttribute> {

	ArrayList<MembershipAttribute> listDetails;
	
    Context context;
	LayoutInflater inflater = null;
	D100MembersLogin loginFragment;
	
	
	/**
	 * The list is not handed to super, so the row count comes only from the getCount override
	 * below. The inflater stays null when context is null.
	 */
	public MembershipDetailsListAdapter(Context context, int resID, ArrayList<MembershipAttribute> listDetails, D100MembersLogin loginFragment) {
		super(context, resID);
		this.context = context;
		this.listDetails = listDetails;
		this.loginFragment = loginFragment;
		if(this.context != null){
		inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}
	
	/**
	 * A null or empty list gives zero rows, instead of a size call on null.
	 */
	@Override
	public int getCount() {
		return ((PlayersActivity.isEmptyOrNull(listDetails)) ? 0 : this.listDetails
				.size());
	}
	
	/**
	 * Takes milliseconds and formats them with the pattern from the history_detail_date_format
	 * resource.
	 */
	public String formattedDate(long timeStamp){
		DateFormat df = new SimpleDateFormat(context.getString(R.string.history_detail_date_format));
		Date date = new Date(timeStamp);
		String reportDate = df.format(date);
		return reportDate;
	}
	
	/**
	 * Treats the string as seconds since the epoch. For example, "1700000000" becomes
	 * 1700000000000 ms before formatting. A string that is not numeric, or any other failure,
	 * gives null.
	 */
	public String formattedDate(String timeStamp){
		Log.e("MembershipInfoListAdapter" , " timeStamp is "+ timeStamp);
		String s = null;
		try{
			long ts = Long.parseLong(timeStamp);
			Log.e("MembershipInfoListAdapter" , "after parsing timeStamp is "+ts);
			ts = ts * 1000;
			s = formattedDate(ts);
		}catch(Throwable t){
			Log.e("MembershipInfoListAdapter" , "caught an exception");
		}
		return s;
		
	}	
	
	/**
	 * True only when the value equals the resource's true string exactly; null gives false.
	 */
	public boolean isAllowed(String value){
		boolean isAllowed = false;
		if(value != null){
			isAllowed = value.equals(D100Archive.getStringFromPlayers(R.string.d100_members_authentication_json_true_value));
		}
		return isAllowed;
	}
	
	/**
	 * Accepts either of two resource strings as active, so both spellings the server may send
	 * count; null gives false.
	 */
	public boolean isActiveState(String value){
		boolean isActive = false;
		Log.e("D100MembersStatusCheck", "value is " + value + " getString(R.string.d100_members_authentication_json_status_true_value_two) is " + D100Archive.getStringFromPlayers(R.string.d100_members_authentication_json_status_true_value_two) + " value.equals(getString(R.string.d100_members_authentication_json_status_true_value_two)) is " + (value != null && value.equals(D100Archive.getStringFromPlayers(R.string.d100_members_authentication_json_status_true_value_two))));
		if(value != null){
			isActive = (value.equals(D100Archive.getStringFromPlayers(R.string.d100_members_authentication_json_status_true_value)) || value.equals(D100Archive.getStringFromPlayers(R.string.d100_members_authentication_json_status_true_value_two)));
		}
		return isActive;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		View mem = null;
		TextView memHeaderDetailText = null;
		TextView memBodyDetailTypeText = null;
		TextView memBodyDetailText = null;
		MembershipAttribute item = null;
		ImageView isAllowedImageView = null;
		
		
		// A new row is inflated on every call, and its child views are looked up inside it. An
		// index outside the list leaves item null, so none of the type branches run.
		if (inflater != null) {
			
			rowView = inflater.inflate(R.layout.membership_detail_list_item, null);
			
			mem = rowView.findViewById(R.id.headerLayout);
			memHeaderDetailText = (TextView)rowView.findViewById(R.id.header);
			
			memBodyDetailTypeText = (TextView)rowView.findViewById(R.id.rbm_item_text_field);
			memBodyDetailText = (TextView)rowView.findViewById(R.id.rbm_item_text);
			isAllowedImageView = (ImageView)rowView.findViewById(R.id.rbm_item_pic);
			
			try{
				item = this.listDetails.get(position);
			}catch(Throwable t){
				
			}
		}
		
		
		if (item != null){
			
		
			// The username row is the only one that keeps the header layout visible, so the member
			// details header shows once, above the list. Each branch catches its own errors, so a
			// missing view or resource leaves that row partly filled instead of failing the list.
			if(item != null && item.type.equals("username")){
				try{
					memHeaderDetailText.setText(context.getString(R.string.member_details));
					memBodyDetailTypeText.setText(context.getString(R.string.username));
					memBodyDetailText.setText(item.value);
				}catch(Throwable t){}
			}
			
		
			else 
			if(item != null && item.type.equals("name")){
				try{
					memHeaderDetailText.setText(context.getString(R.string.member_details));
					memBodyDetailTypeText.setText(context.getString(R.string.name));
					memBodyDetailText.setText(item.value);
					mem.setVisibility(View.GONE);
				}catch(Throwable t){}
			}
		
			else 
			if(item != null && item.type.equals("email")){
				try{
					memBodyDetailTypeText.setText(context.getString(R.string.email));
					memBodyDetailText.setText(item.value);
					mem.setVisibility(View.GONE);
				}catch(Throwable t){}
			}
		
			else 
			if(item != null && item.type.equals("status")){
				try{
					memBodyDetailTypeText.setText(context.getString(R.string.status));
					// The value text is set from a string resource id, either active or suspended,
					// chosen by isActiveState.
					memBodyDetailText.setText((isActiveState(item.value)) ? R.string.active : R.string.suspended);
					mem.setVisibility(View.GONE);
				}catch(Throwable t){}
			}
			
			
			else 
				if(item != null && item.type.equals("expiry")){
				try{
					memBodyDetailTypeText.setText(context.getString(R.string.expiry));
					memBodyDetailText.setText("" + formattedDate(item.value));
					// The value is coloured red when PlayersActivity.isWithinDate rejects it and
					// black otherwise.
					if(!PlayersActivity.isWithinDate(item.value)){
						memBodyDetailText.setTextColor(context.getResources().getColor(R.color.red));
					}else{
						memBodyDetailText.setTextColor(context.getResources().getColor(R.color.black));
					}
					mem.setVisibility(View.GONE);
				}catch(Throwable t){}
			}
				
		
			else 
				if(item != null && item.type.equals("membership")){
				try{
					memBodyDetailTypeText.setText(context.getString(R.string.membership_type));
					memBodyDetailText.setText(item.value);
					mem.setVisibility(View.GONE);
				}catch(Throwable t){}
			}
		
			else 
				if(item != null && item.type.equals("channel2access")){
				// This row opens the privileges section: it sets the header text, shows the
				// allowed or not-allowed icon and hides the value text.
				try{
					memHeaderDetailText.setText(context.getString(R.string.membership_privileges));
					isAllowedImageView.setVisibility(View.VISIBLE);
					isAllowedImageView.setImageResource((!isAllowed(item.value)) ? R.drawable.not_allowed : R.drawable.allowed);
					memBodyDetailTypeText.setText(context.getString(R.string.listen_channel_two));
					memBodyDetailText.setVisibility(View.GONE);
				}catch(Throwable t){}
			}

			else 
				if(item != null && item.type.equals("archivePlay")){
				// The following permission rows hide both the header text and the header layout,
				// so only the first privilege row carries the section header.
				try{
					memBodyDetailTypeText.setText(context.getString(R.string.play_archives));
					memHeaderDetailText.setVisibility(View.GONE);
					isAllowedImageView.setVisibility(View.VISIBLE);
					isAllowedImageView.setImageResource((!isAllowed(item.value)) ? R.drawable.not_allowed : R.drawable.allowed);
					mem.setVisibility(View.GONE);
					memBodyDetailText.setVisibility(View.GONE);
				}catch(Throwable t){}
		
			}else 
				if(item != null && item.type.equals("archiveDownload")){
				try{
					memBodyDetailTypeText.setText(context.getString(R.string.download_archives));
					memHeaderDetailText.setVisibility(View.GONE);
					isAllowedImageView.setVisibility(View.VISIBLE);
					isAllowedImageView.setImageResource((isAllowed(item.value)) ? R.drawable.allowed : R.drawable.not_allowed);
					mem.setVisibility(View.GONE);
					memBodyDetailText.setVisibility(View.GONE);
				}catch(Throwable t){}
			}else 
				if(item != null && item.type.equals("archiveExpiry")){
				try{
					mem.setVisibility(View.GONE);
					memBodyDetailTypeText.setText(context.getString(R.string.expiry));
					memBodyDetailText.setText("" + formattedDate(item.value));
					if(!PlayersActivity.isWithinDate(item.value)){
						memBodyDetailText.setTextColor(context.getResources().getColor(R.color.red));
					}else{
						memBodyDetailText.setTextColor(context.getResources().getColor(R.color.black));
					}
					mem.setVisibility(View.GONE);
				}catch(Throwable t){}
			}
		
		
			
			// Only rows that match an item get the click handler that returns to the main screen.
			rowView.setOnClickListener(new ComeBackListener());
		}
		memBodyDetailText.setSelected(true);
	      PlayersActivity.applyFontsToAll(rowView);
		return rowView;
	}
	
	class ComeBackListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			if (PlayersActivity.instance != null) {
				PlayersActivity.instance.comeBackToMain();
			}

		}
	}
	
	/**
	 * Logout handler: it returns to main, asks the login fragment to sign out, and stops the
	 * service when its current channel is 1 or 4. Each step is skipped when its target is null.
	 */
	static class LogOutOnClick implements View.OnClickListener{
		D100MembersLogin loginFragment = null;
		
		public LogOutOnClick(D100MembersLogin loginFragment) {
			this.loginFragment = loginFragment;
		}

		@Override
		public void onClick(View arg0) {
            if(PlayersActivity.instance != null){
            	PlayersActivity.instance.comeBackToMain();
            }
            if(this.loginFragment != null){
            	this.loginFragment.signout();
            }
            if (D100Service.instance != null
					&& (D100Service.instance.currentChannelBeingPlayed == 1 || D100Service.instance.currentChannelBeingPlayed == 4)) {
				D100Service.instance.stopSelf();
			}
		}
	}

}
