/*
 * Fills a list supplied by the caller with country codes parsed from the bundled countries JSON
 * resource, working in the background. When it finishes, it notifies the caller's callback on the
 * UI thread. Each country object yields one entry per dialling code in its callingCode array, so a
 * country with two codes appears twice, and empty codes are dropped. The list is cleared first and
 * sorted by English name afterwards.
 */
package hk.d100;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.OnPreOnPostExecute;

public class CountryCodesListParser extends AsyncTask<Void, Void, Void> {
	Context ctx;
	public static final String TAG_REGION_CODE_NAME = "cca2", TAG_ENGLISH_NAME="name", 
	TAG_DIALLING_CODE_NAME="callingCode", TAG_LOCAL_NAME = "nativeName";
	ArrayList<CountryCode> ccl;
	OnPreOnPostExecute opope;
	
	/**
	 * Entries with a null side or an empty English name compare as equal to anything, so they have
	 * no fixed place in the sorted order.
	 */
	Comparator<CountryCode> compareCodes = new Comparator<CountryCode>() {
		@Override
		public int compare(CountryCode lhs, CountryCode rhs) {
			return (lhs != null && rhs != null
					&& PlayersActivity.isNotEmptyOrNull(lhs.englishName) && PlayersActivity.isNotEmptyOrNull(rhs.englishName))
					? lhs.englishName.compareTo(rhs.englishName) 
							: 0;
		} 
		
	};
	
	public CountryCodesListParser(Context context, ArrayList<CountryCode> countryCodesList, 
			OnPreOnPostExecute opope) 
	{
		ctx = context;
		this.ccl = countryCodesList;
		this.opope = opope;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		Log.e("CountryCodesListJSONProcessor","in JSON Processor");
		try {
			JSONArray countries = JSONParser.getJSONArrayFromResource(ctx, R.raw.countries);
			Log.e("CountryCodesListJSONProcessor","countries is "+countries);
			if (ccl != null) {
				ccl.clear();
			}
			for (int i=0; i<countries.length(); i++) {
				JSONObject ccJSON = (JSONObject) countries.get(i);
				JSONArray codes = ccJSON.getJSONArray(TAG_DIALLING_CODE_NAME);
				for (int k=0; k<codes.length(); k++) {
					CountryCode cc = new CountryCode();
					cc.englishName = ccJSON.getString(TAG_ENGLISH_NAME);
					cc.localisedName = ccJSON.getString(TAG_LOCAL_NAME);
					cc.regionCode = ccJSON.getString(TAG_REGION_CODE_NAME);
					
					cc.countryCode = codes.getString(k);
					if (PlayersActivity.isNotEmptyOrNull(cc.countryCode) && ccl != null) {
						ccl.add(cc);
					}
				}
			}
		} catch (Throwable t) {
			Log.e("CountryCodesListJSONProcessor", "exception occured", t);
		}		
		if (PlayersActivity.isNotEmptyOrNull(ccl)) {
			Collections.sort(
					ccl, compareCodes 
					);
		}
		return null;
	} 

	@Override
    public void onPostExecute(Void result) {
		Log.e("CountryCodesListJSONProcessorOPOPE", "opope is"+opope);
		if (opope != null) {
			opope.onPostExecute(result);
		}
	}

}
