/*
 * Stand-in for the native core behind org.linphone.core.LinphoneCore in the linphone SIP stack
 * (not served by any registry). A plain in-memory core: there is no network, so
 * - a complete account registers at once (RegistrationProgress, RegistrationOk);
 * - a call goes OutgoingInit, OutgoingProgress, OutgoingRinging, and the called party answers
 *   after RING_TIME_MS (Connected, StreamsRunning);
 * - terminating a call gives CallEnd, then CallReleased, which drops it from the call list.
 * - the other end (the station calling back) rings this account through receiveCall:
 *   IncomingReceived.
 * Each step is applied and told to the listeners on the main looper, in order, as the real core
 * does from its iterate loop on the main thread.
 */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCoreImpl implements LinphoneCore {

	/** How long the called party lets the phone ring before answering. */
	static final long RING_TIME_MS = 2000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<LinphoneCoreListenerBase> listeners = new CopyOnWriteArrayList<LinphoneCoreListenerBase>();
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	private final PayloadType[] videoCodecs = { new PayloadType("VP8", 90000),
			new PayloadType("H264", 90000) };
	/** Token of the pending registration steps, so a new register replaces them. */
	private final Object registrationToken = new Object();
	private volatile RegistrationState registrationState = RegistrationState.RegistrationNone;

	public synchronized int getCallsNb() {
		return calls.size();
	}

	public synchronized LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[calls.size()]);
	}

	public PayloadType[] getVideoCodecs() {
		return videoCodecs.clone();
	}

	public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
		if (!Arrays.asList(videoCodecs).contains(pt)) {
			throw new LinphoneCoreException("Unknown payload type " + pt);
		}
		pt.enabled = enable;
	}

	public void addListener(LinphoneCoreListenerBase listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(LinphoneCoreListenerBase listener) {
		listeners.remove(listener);
	}

	public void register(String username, String password, String domain)
			throws LinphoneCoreException {
		if (isEmpty(username) || isEmpty(password) || isEmpty(domain)) {
			throw new LinphoneCoreException("Incomplete account");
		}
		String identity = "sip:" + username + "@" + domain;
		mHandler.removeCallbacksAndMessages(registrationToken);
		registrationStep(RegistrationState.RegistrationProgress, "Registering " + identity);
		registrationStep(RegistrationState.RegistrationOk, "Registered " + identity);
	}

	public LinphoneCall invite(String destination) throws LinphoneCoreException {
		if (registrationState != RegistrationState.RegistrationOk) {
			throw new LinphoneCoreException("Not registered");
		}
		if (isEmpty(destination)) {
			throw new LinphoneCoreException("No address to call");
		}
		LinphoneCall call = new LinphoneCall(destination, LinphoneCall.State.OutgoingInit);
		synchronized (this) {
			calls.add(call);
		}
		callStep(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call", 0);
		callStep(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress", 0);
		callStep(call, LinphoneCall.State.OutgoingRinging, "Remote ringing", 0);
		callStep(call, LinphoneCall.State.Connected, "Connected", RING_TIME_MS);
		callStep(call, LinphoneCall.State.StreamsRunning, "Streams running", RING_TIME_MS);
		return call;
	}

	/**
	 * Stands in for the network: the SIP address "from" calls the registered account, and the
	 * call rings in IncomingReceived until it is accepted or terminated.
	 *
	 * @throws LinphoneCoreException when not registered
	 */
	public LinphoneCall receiveCall(String from) throws LinphoneCoreException {
		if (registrationState != RegistrationState.RegistrationOk) {
			throw new LinphoneCoreException("Not registered");
		}
		LinphoneCall call = new LinphoneCall(from, LinphoneCall.State.IncomingReceived);
		synchronized (this) {
			calls.add(call);
		}
		callStep(call, LinphoneCall.State.IncomingReceived, "Incoming call", 0);
		return call;
	}

	public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		if (call.state != LinphoneCall.State.IncomingReceived) {
			throw new LinphoneCoreException("Call is not ringing");
		}
		callStep(call, LinphoneCall.State.Connected, "Connected", 0);
		callStep(call, LinphoneCall.State.StreamsRunning, "Streams running", 0);
	}

	public void terminateCall(LinphoneCall call) {
		synchronized (this) {
			if (!calls.contains(call) || call.state == LinphoneCall.State.CallEnd) {
				return;
			}
		}
		// Steps still pending (ringing, answer) never happen once the call is hung up.
		mHandler.removeCallbacksAndMessages(call);
		callStep(call, LinphoneCall.State.CallEnd, "Call terminated", 0);
		callStep(call, LinphoneCall.State.CallReleased, "Call released", 0);
	}

	public void terminateAllCalls() {
		for (LinphoneCall call : getCalls()) {
			terminateCall(call);
		}
	}

	public void destroy() {
		terminateAllCalls();
		mHandler.removeCallbacksAndMessages(registrationToken);
		if (registrationState == RegistrationState.RegistrationOk) {
			registrationStep(RegistrationState.RegistrationCleared, "Unregistered");
		}
		// Posted last, so the listeners still hear the steps above.
		mHandler.post(new Runnable() {
			public void run() {
				listeners.clear();
			}
		});
	}

	private void registrationStep(final RegistrationState state, final String message) {
		mHandler.postAtTime(new Runnable() {
			public void run() {
				registrationState = state;
				for (LinphoneCoreListenerBase l : listeners) {
					l.registrationState(LinphoneCoreImpl.this, state, message);
				}
			}
		}, registrationToken, SystemClock.uptimeMillis());
	}

	private void callStep(final LinphoneCall call, final LinphoneCall.State state,
			final String message, long delayMs) {
		mHandler.postAtTime(new Runnable() {
			public void run() {
				call.state = state;
				if (state == LinphoneCall.State.CallReleased) {
					synchronized (LinphoneCoreImpl.this) {
						calls.remove(call);
					}
				}
				for (LinphoneCoreListenerBase l : listeners) {
					l.callState(LinphoneCoreImpl.this, call, state, message);
				}
			}
		}, call, SystemClock.uptimeMillis() + delayMs);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
