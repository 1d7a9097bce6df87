/*
 * Reports whether the device's "manufacturer model" string exactly equals an entry in the list of
 * devices needing the IPhone2G user agent. The result is logged as well.
 */
package hk.d100;

import java.util.Arrays;

public class NeedsIPhone2GUserAgent {

	public static final String[] nonPermittingDevices = new String[] { "motorola MB525"};

	/**
	 * The match is case-sensitive and covers the whole name, so "Motorola MB525" or a longer model
	 * name returns false.
	 */
	public static boolean isCurrentDeviceNeedingIPhone2GAgent() {
		boolean isNeedsIPhone2GAgent = false;
		String deviceName = getDeviceName();
		Log.e("NeedsIPhone2GUserAgent", "deviceName is " + deviceName);
		if (deviceName != null) {
			isNeedsIPhone2GAgent = Arrays.asList(nonPermittingDevices).contains(deviceName);
			Log.e("NeedsIPhone2GUserAgent", "returning " + isNeedsIPhone2GAgent);
		} else {
			Log.e("NeedsIPhone2GUserAgent",
					"returning false for null input");
		}
		return isNeedsIPhone2GAgent;
	}

	public static String getDeviceName() {
		return new StringBuilder().append(android.os.Build.MANUFACTURER)
				.append(" ").append(android.os.Build.MODEL).toString();
	}

}
