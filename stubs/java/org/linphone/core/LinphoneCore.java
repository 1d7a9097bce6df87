/*
 * Stand-in for org.linphone.core.LinphoneCore, the SIP user agent of the linphone SIP stack (not
 * served by any registry). Only the members the program calls are here. The core the factory
 * makes (LinphoneCoreImpl) keeps the account, the codecs and the calls in memory: there is no
 * network, so the registrar accepts every complete account and the called party answers after a
 * short ring. Listeners are told of every step on the main looper.
 */
package org.linphone.core;

public interface LinphoneCore {

	enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared
	}

	/** Calls not yet released, in any state. */
	int getCallsNb();

	LinphoneCall[] getCalls();

	PayloadType[] getVideoCodecs();

	/** @throws LinphoneCoreException for a payload type this core does not offer */
	void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException;

	void addListener(LinphoneCoreListenerBase listener);

	void removeListener(LinphoneCoreListenerBase listener);

	/**
	 * Registers sip:username@domain: RegistrationProgress, then RegistrationOk.
	 *
	 * @throws LinphoneCoreException when the username, password or domain is empty
	 */
	void register(String username, String password, String domain) throws LinphoneCoreException;

	/**
	 * Calls the SIP address: OutgoingInit, OutgoingProgress, OutgoingRinging, then Connected and
	 * StreamsRunning when the called party answers.
	 *
	 * @throws LinphoneCoreException when not registered or the address is empty
	 */
	LinphoneCall invite(String destination) throws LinphoneCoreException;

	/**
	 * Answers a ringing incoming call: Connected, then StreamsRunning.
	 *
	 * @throws LinphoneCoreException when the call is not in IncomingReceived
	 */
	void acceptCall(LinphoneCall call) throws LinphoneCoreException;

	/** Hangs up or rejects the call: CallEnd, then CallReleased. */
	void terminateCall(LinphoneCall call);

	void terminateAllCalls();

	/** Ends every call and clears the registration; the core is not used afterwards. */
	void destroy();
}
