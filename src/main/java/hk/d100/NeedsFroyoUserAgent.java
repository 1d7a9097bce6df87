/*
 * Reports whether the device's "manufacturer model" string exactly equals an entry in the list of
 * devices that need the Froyo user agent.
 */
package hk.d100;

import java.util.Arrays;

public class NeedsFroyoUserAgent {

	public static final String[] nonPermittingDevices = new String[] { "Technicolor eye 2828"};

	public static boolean isCurrentDeviceNeedingFroyoAgent() {
		boolean isNeedsFroyoAgent = false;
		String deviceName = getDeviceName();
		if (deviceName != null) {
			isNeedsFroyoAgent = Arrays.asList(nonPermittingDevices).contains(deviceName);
		}
		return isNeedsFroyoAgent;
	}

	/**
	 * Builds the manufacturer and model separated by one space, the same form as the list entries.
	 */
	public static String getDeviceName() {
		return new StringBuilder().append(android.os.Build.MANUFACTURER)
				.append(" ").append(android.os.Build.MODEL).toString();
	}

}
