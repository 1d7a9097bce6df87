/*
 * Reports whether the video player may run by checking "manufacturer model" against a block list;
 * any unlisted device, or a null name, counts as supported.
 */
package hk.d100;

import android.os.Build;

import java.util.Arrays;

public class VideoPlayerSupportingDevices {
	
	
	public static final String[] nonPermittingDevices = {"Technicolor eye 2828"} ;  

	
	public static boolean isCurrentDeviceSupportingVideoPlayer() {
		String currentDevice = getDeviceName() ; 
		
		if(currentDevice == null || !Arrays.asList(nonPermittingDevices).contains(currentDevice))
			return true ; 
        else return false ;
	}

	
	public static String getDeviceName() {
		String deviceName = Build.MANUFACTURER
		        + " "
		        + Build.MODEL;
		return deviceName ;
	}

}
