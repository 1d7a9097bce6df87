/*
 * Turns an HTTP status into a download-failure message carrying the archive's title; it returns
 * null without an archive, message or title.
 */
package hk.d100;

public class GetHttpStatusString {
	public static String forCode(int httpStatusCode, LocalArchive la){
		if(la!=null) {
			String baseText=null;
			switch(httpStatusCode){
			case 404:baseText=D100Archive.getStringFromPlayers(R.string.download_failed_file_not_found);
			break;
			// 301 falls through to the same message as 401.
			case 301:	
			case 401:baseText= D100Archive.getStringFromPlayers(R.string.download_failed_auth);
			break;
			default: baseText=D100Archive.getStringFromPlayers(R.string.download_failed_file_other);
			}
			
			if(PlayersActivity.isNotEmptyOrNull(baseText) && la !=null && PlayersActivity.isNotEmptyOrNull(la.title))
				return String.format(baseText, la.title);
		}
		return null;
	}
}
