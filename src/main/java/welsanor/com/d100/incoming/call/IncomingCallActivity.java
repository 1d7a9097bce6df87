/*
 * Shows the incoming-call screen over the lock screen for the call log id passed in the launching
 * intent. onCreate registers callStateReceiver through a_2, then starts and binds PhoneInService.
 * Once the service is bound, onServiceConnected pairs an IncomingCallFragment with an
 * IncomingCallPresenter that gets the id and the service, and puts the fragment in the container.
 * The receiver finishes the activity on CallEnd or Error, and onDestroy unregisters it and
 * unbinds.
 */
package welsanor.com.d100.incoming.call;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import c.f_2;

import welsanor.com.d100.module.phonein.PhoneInService;

import hk.d100.R;

import incoming.IncomingCallFragment;
import incoming.IncomingCallPresenter;

import l0.o_2;

import org.linphone.core.LinphoneCall;

import r0.a_2;

/**
 * Activity that shows the incoming call fragment over the lock screen and closes when the
 * call ends or fails.
 */

public class IncomingCallActivity extends f_2 implements ServiceConnection {
    public PhoneInService service;
    public String callLogId = "";

    public int windowFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;


    public BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LinphoneCall.State state;
            // The state arrives as a string extra holding the integer state value.
            // Integer.parseInt throws NumberFormatException if that extra is absent or is not a
            // number.
            state = LinphoneCall.State.fromInt(Integer.parseInt(intent.getStringExtra(
                    "welsanor.com.d100.phoneinservice.callState")));
            if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PhoneInService", "IncomingCallActivity onCreate()");
        setContentView(R.layout.activity_incoming_call);
        // These flags keep the screen on, wake it, and show the window above the keyguard, so the
        // call can be answered on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // The launching intent must carry extras. The id is kept until the service connects, when
        // it is handed to the presenter.
        callLogId = getIntent().getExtras().getString("com.welsanor.key.extra.call.log.id");

        a_2.b(this).c(callStateReceiver,
                new IntentFilter("welsanor.com.d100.phoneinservice.notify:call:state:result"));
        // Starting the service before binding keeps it running after unbindService in onDestroy.
        // With binding alone, its lifetime would end with this activity's binding.
        Intent intent = new Intent(IncomingCallActivity.this, PhoneInService.class);
        startService(intent);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        Log.d("PhoneInService", "IncomingCallActivity onDestry()");
        super.onDestroy();
        a_2.b(this).e(callStateReceiver);
        unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PhoneInService.LocalBinder binder = (PhoneInService.LocalBinder) service;
        this.service = binder.getService();
        IncomingCallFragment fragment = new IncomingCallFragment();
        // No reference to the presenter is kept here. It receives the fragment, this activity, the
        // call log id and the bound service.
        new IncomingCallPresenter(fragment, this, callLogId, this.service);
        o_2 transaction = B().b();
        transaction.l(R.id.container_body, fragment);
        transaction.h();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so that the activity holds no reference to a service that has disconnected.
        this.service = null;
    }
}
