/*
 * Names the setup screens, from welcome through echo canceller calibration.
 */
package org.linphone.setup;

public enum SetupFragments {
	WELCOME,
	MENU,
	WIZARD,
	WIZARD_CONFIRM,
	LINPHONE_LOGIN,
	GENERIC_LOGIN,
	REGISTRATION_FRAGMENT,
	ECHO_CANCELLER_CALIBRATION
}
