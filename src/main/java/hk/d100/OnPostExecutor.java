/*
 * Two callbacks: one with no arguments and one receiving a SearchCriteria.
 */
package hk.d100;

public interface OnPostExecutor {

	public void onPreExecute();
	
	public void onPostExecute(SearchCriteria searchCriteria);

}
