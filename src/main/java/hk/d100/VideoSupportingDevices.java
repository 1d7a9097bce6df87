/*
 * Decides whether video playback is offered on the running device from its processor architecture
 * and a manufacturer-plus-model string. isCurrentDeviceSupportingVideo compares the result of
 * getDeviceName exactly against nonPermittingDevices.
 */
package hk.d100;

import android.os.Build;

public class VideoSupportingDevices {

	public static final String [] nonPermittingDevices = 
		{
			"Technicolor eye 2828",
			"samsung GT-P5210"
		};
	
	// Video is unsupported on i686 devices and on the listed models
	public static boolean isCurrentDeviceSupportingVideo ()
	{
		boolean returnthis = true;
		
		
		String currentDeviceName = getDeviceName();
		
		String proc = System.getProperty("os.arch");
		
		Log.e ("IsCurrentDeviceSupportingVideo", "current device is" + currentDeviceName + " arch " + proc);		

		// os.arch is compared exactly, so only the value "i686" is rejected here; any other
		// architecture name goes on to the model check.
		if (!proc.equals("i686")) {
			if (currentDeviceName != null) {
				for (int i = 0; (nonPermittingDevices != null)
						&& (i < nonPermittingDevices.length); i++) {
					Log.e("IsCurrentDeviceSupportingVideo",
							"comparing with " + nonPermittingDevices[i]);
					if (nonPermittingDevices[i] != null
							&& nonPermittingDevices[i].equals(currentDeviceName))
						return false;
				}
			}
		}		
		else returnthis = false;				
		
		return returnthis;
	}
	
	 /**
	  * Joins the two Build fields with one space, giving text such as "samsung GT-P5210", which
	  * matches the form of the nonPermittingDevices entries.
	  */
	 public static String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  return manufacturer + " " + model;
		}
}
