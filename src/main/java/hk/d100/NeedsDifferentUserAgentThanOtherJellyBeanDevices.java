/*
 * Tells whether this device's "manufacturer model" string exactly matches an entry in a fixed list
 * that needs a different user agent. It also tests for one model on its own. Matching is
 * case-sensitive and requires the whole string.
 */
package hk.d100;

import java.util.Arrays;

public class NeedsDifferentUserAgentThanOtherJellyBeanDevices {

	public static final String[] nonPermittingDevices = new String[] { "motorola ME865", "samsung GT-I9070", "samsung GT-N7100"};

	/**
	 * True only when the whole device name is in the list.
	 */
	public static boolean isCurrentDeviceNeedingDifferentAgent() {
		boolean isNeedsDifferentAgent = false;
		String deviceName = getDeviceName();
		Log.e("NeedsIPhone2GUserAgent", "deviceName is " + deviceName);
		if (deviceName != null) {
			isNeedsDifferentAgent = Arrays.asList(nonPermittingDevices).contains(deviceName);
			Log.e("NeedsIPhone2GUserAgent", "returning " + isNeedsDifferentAgent);
		} else {
			Log.e("NeedsIPhone2GUserAgent",
					"returning false for null input");
		}
		return isNeedsDifferentAgent;
	}
	
	public static boolean isNoteTwo() {
		boolean isNoteTwo = false;
		String deviceName = getDeviceName();
		Log.e("NeedsIPhone2GUserAgent", "deviceName is " + deviceName);
		if (deviceName != null) {
			isNoteTwo = deviceName.equals("samsung GT-N7100");
		} else {
			Log.e("NeedsIPhone2GUserAgent",
					"returning false for null input");
		}
		return isNoteTwo;
	}

	/**
	 * Joins Build.MANUFACTURER and Build.MODEL with one space, for example "samsung GT-N7100".
	 */
	public static String getDeviceName() {
		return new StringBuilder().append(android.os.Build.MANUFACTURER)
				.append(" ").append(android.os.Build.MODEL).toString();
	}

}
