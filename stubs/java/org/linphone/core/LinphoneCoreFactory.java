/*
 * Stand-in for org.linphone.core.LinphoneCoreFactory of the linphone SIP stack (not served by
 * any registry): the entry point that makes a core, here the in-memory LinphoneCoreImpl.
 */
package org.linphone.core;

public class LinphoneCoreFactory {

	private static LinphoneCoreFactory instance;

	public static synchronized LinphoneCoreFactory instance() {
		if (instance == null) {
			instance = new LinphoneCoreFactory();
		}
		return instance;
	}

	public LinphoneCore createLinphoneCore() {
		return new LinphoneCoreImpl();
	}
}
