/*
 * Stand-in for org.linphone.core.LinphoneCall of the linphone SIP stack (not served by any
 * registry): one call of the in-memory core, with the state the core moved it to last.
 */
package org.linphone.core;

public class LinphoneCall {

	public enum State {
		IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
		Connected, StreamsRunning, CallEnd, CallReleased
	}

	private final String remoteAddress;
	volatile State state;

	LinphoneCall(String remoteAddress, State state) {
		this.remoteAddress = remoteAddress;
		this.state = state;
	}

	public State getState() {
		return state;
	}

	/** The SIP address of the other party, e.g. "sip:+85255500000@sip.broadcast-host.example". */
	public String getRemoteAddress() {
		return remoteAddress;
	}
}
