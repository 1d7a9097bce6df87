/*
 * Checks whether the device's "manufacturer model" string exactly matches an entry in the list of
 * devices that should not animate.
 */
package hk.d100;

public class NonAnimatingDevices {

	public static final String[] nonPermittingDevices = new String[]{ "Technicolor eye 2828", "motorola ME865"};
	
	public static boolean isCurrentDeviceNonAnimation(){
		boolean isNonTv = false;
		String deviceName = getDeviceName();
		if(deviceName != null){
			// A linear scan that stops at the first exact, case-sensitive match.
			for(int i = 0; i < nonPermittingDevices.length; i++){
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
