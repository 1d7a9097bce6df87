/*
 * Wraps one File to read and set its last-modified time, logging each access and swallowing any
 * Throwable.
 */
package hk.d100;

import java.io.File;

/**
 * This class provides methods to set and get the last-modified time of a file
 */

public class GetSetFileLastModified{
	
	File file;
	
	public GetSetFileLastModified(String filePath){
		file = new File(filePath);
	}
	
	public  GetSetFileLastModified(File f){
		file=f;
	}
	
	public void setLastDate(long timestamp){
		try {
			Log.e("UnnecessaryResourcesRemover","for file"+file.getName()+" setting lastmodified to "+timestamp);
			// The boolean result of setLastModified is not checked.
			file.setLastModified(timestamp);
		}catch (Throwable t) {
		}
	}
	
	public long getLastDate(){
		// Stays 0 if the call throws; File.lastModified also returns 0 for a missing file.
		long timeLastModified=0;
		try {
			Log.e("UnnecessaryResourcesRemover","for file"+file.getName()+" getting lastmodified as "+file.lastModified());
			timeLastModified=file.lastModified();
		}catch (Throwable t) {
		}
		return timeLastModified;
	}
	


}
