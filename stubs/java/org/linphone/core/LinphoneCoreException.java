/*
 * Stand-in for org.linphone.core.LinphoneCoreException of the linphone SIP stack (not served by
 * any registry): the checked exception of a refused core operation.
 */
package org.linphone.core;

public class LinphoneCoreException extends Exception {

	public LinphoneCoreException(String message) {
		super(message);
	}
}
