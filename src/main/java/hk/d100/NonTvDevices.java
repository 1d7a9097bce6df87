/*
 * Checks whether the device's "manufacturer model" string exactly equals an entry in the non-TV
 * device list, logging each comparison.
 */
package hk.d100;

public class NonTvDevices {

	public static final String[] nonPermittingDevices = new String[]{ "Technicolor eye 2828", "samsung SM-T230", "samsung SM-T530"};
	
	public static boolean isCurrentDeviceNonTv(){
		boolean isNonTv = false;
		String deviceName = getDeviceName();
		Log.e("IsTVDevice", "current device is" + deviceName);
		if(deviceName != null){
			// Stops at the first exact, case-sensitive match; no match leaves the result false.
			for(int i = 0; nonPermittingDevices != null && i < nonPermittingDevices.length; i++){
				Log.e("IsTVDevice", "comparing with "+ nonPermittingDevices[i]);
				if(nonPermittingDevices[i].equals(deviceName)){
					isNonTv = true;
					break;
				}
			}
		}
		return isNonTv;
	}
	
	
	public static String getDeviceName() {
		  return new StringBuilder().append(android.os.Build.MANUFACTURER).append(" ").append(android.os.Build.MODEL).toString();
	}
	
}
