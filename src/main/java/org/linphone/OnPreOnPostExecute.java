package org.linphone;

/**
 * Callbacks of a background task, run on the UI thread before and after its work (for example
 * hk.d100.CountryCodesListParser reports to RegistrationFragment through it).
 */
public interface OnPreOnPostExecute {

	void onPreExecute();

	void onPostExecute(Void result);
}
