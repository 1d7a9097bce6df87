/*
 * Stand-in for com.zalsalin.voice.dvcl.OpenSlesUsbDevice, the vendor's description of a
 * connected USB audio device (not served by any registry). OpenSlesSupport finds one either by
 * its ALSA card and device numbers, named from /proc/asound/cards, or from the sink and source
 * AudioDeviceInfo Android reports, matched against the attached USB devices.
 */
package com.zalsalin.voice.dvcl;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenSlesUsbDevice {

	/** A card's first line in /proc/asound/cards: " 1 [Device ]: USB-Audio - USB Audio Device". */
	private static final Pattern CARD_LINE = Pattern.compile("^\\s*(\\d+)\\s+\\[[^\\]]*\\]:\\s*.*?\\s+-\\s+(.+)$");

	private final String productName;

	private OpenSlesUsbDevice(String productName) {
		this.productName = productName;
	}

	/** @return the device's product name, or null if it has none. */
	public String getProductName() {
		return productName;
	}

	/**
	 * @return the USB audio device on ALSA card {@code card}, or null if no such card is listed.
	 *         The device number picks a stream of that card; the card names the product.
	 */
	public static OpenSlesUsbDevice getUsbAudioDevice(int card, int device) {
		if (card < 0 || device < 0) {
			return null;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/asound/cards"));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = CARD_LINE.matcher(line);
				if (m.matches() && Integer.parseInt(m.group(1)) == card) {
					return new OpenSlesUsbDevice(m.group(2).trim());
				}
			}
		} catch (IOException e) {
			// No ALSA card list readable: the card cannot be found.
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * @return the USB audio device whose output is {@code sink} (its input {@code source} may be
	 *         null), named as Android names the sink; when Android gives no name, the name of the
	 *         first attached USB audio device is used. Null when there is no sink.
	 */
	public static OpenSlesUsbDevice getUsbAudioDevice(AudioDeviceInfo sink, AudioDeviceInfo source, List<UsbDevice> usbDevices) {
		if (sink == null) {
			return null;
		}
		String name = sink.getProductName() != null ? sink.getProductName().toString().trim() : "";
		if (name.length() == 0 && usbDevices != null) {
			for (UsbDevice usbDevice : usbDevices) {
				if (usbDevice.getProductName() != null) {
					name = usbDevice.getProductName();
					break;
				}
			}
		}
		return new OpenSlesUsbDevice(name.length() > 0 ? name : null);
	}
}
