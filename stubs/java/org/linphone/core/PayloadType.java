/*
 * Stand-in for org.linphone.core.PayloadType of the linphone SIP stack (not served by any
 * registry): one codec the in-memory core offers, with its enabled flag.
 */
package org.linphone.core;

public class PayloadType {

	private final String mime;
	private final int rate;
	boolean enabled = true;

	PayloadType(String mime, int rate) {
		this.mime = mime;
		this.rate = rate;
	}

	@Override
	public String toString() {
		return mime + "/" + rate;
	}
}
