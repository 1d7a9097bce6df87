/*
 * Handles a broadcast by ending every call the Linphone core reports as ringing, and does nothing
 * when no core exists or the call lookup returns null.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class RejectButtonPressReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        LinphoneCore lc = LinphoneManager.getLc();
        if(lc == null){
        	return;
        }
        
        // Only calls in the IncomingReceived state are matched, so answered or outgoing calls are
        // left alone.
        Collection<LinphoneCall.State> incoming = new ArrayList<LinphoneCall.State>();
        incoming.add(LinphoneCall.State.IncomingReceived);
        
        List<LinphoneCall> incomingCalls = LinphoneUtils.getCallsInState(lc, incoming);
        
        if(incomingCalls == null){
        	return;
        }
        
        for(LinphoneCall c : incomingCalls){
        	lc.terminateCall(c);
        }
	}
}
