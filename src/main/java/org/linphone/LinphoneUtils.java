package org.linphone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Helpers over the calls of the SIP core.
 */
public class LinphoneUtils {

	/**
	 * The core's calls whose state is one of the given states, in the core's order. Empty when
	 * none matches.
	 */
	public static List<LinphoneCall> getCallsInState(LinphoneCore lc,
			Collection<LinphoneCall.State> states) {
		List<LinphoneCall> foundCalls = new ArrayList<LinphoneCall>();
		for (LinphoneCall call : lc.getCalls()) {
			if (states.contains(call.getState())) {
				foundCalls.add(call);
			}
		}
		return foundCalls;
	}
}
