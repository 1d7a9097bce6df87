/*
 * Stand-in for org.linphone.core.LinphoneCoreListenerBase of the linphone SIP stack (not served
 * by any registry): the listener the core tells of each registration and call step. Every
 * method does nothing here, so a subclass overrides only the steps it follows.
 */
package org.linphone.core;

public class LinphoneCoreListenerBase {

	public void registrationState(LinphoneCore lc, LinphoneCore.RegistrationState state,
			String message) {
	}

	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state,
			String message) {
	}
}
