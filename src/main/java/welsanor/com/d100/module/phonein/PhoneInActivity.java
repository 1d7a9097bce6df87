/*
 * Runs the screen for one SIP call, either placed by this device or answered from an incoming call
 * log entry. On create it reads the call parameters from intent extras and waits for a retained
 * fragment to report ready. It then starts and binds PhoneInService. Once the service is bound, it
 * either shows the call fragment and terminates the call named by the log id, or registers with
 * the server and lets a RegistrationListener place the call on RegistrationOk. Call state arrives
 * as local broadcasts, received only while resumed, and drives the presenter's status text, a
 * half-second elapsed-time timer and finishing with result codes 1, 2 or 3.
 */
package welsanor.com.d100.module.phonein;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import hk.d100.R;

import b9.AudioCallFragment;
import b9.AudioCallPresenter;
import e9.VideoCallFragment;
import e9.VideoCallPresenter;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

import p8.RetainedFragment;

import r8.ServiceController;

import s9.AppUtils;

/**
 * The activity is itself the ServiceConnection passed to bindService and unbindService, so
 * onServiceConnected is where call setup actually begins.
 */
public class PhoneInActivity extends AppCompatActivity implements ServiceConnection {
    public static final String TAG = PhoneInActivity.class.getSimpleName();

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before binding
     * completes; the control callbacks and hasStreamingCall check it first.
     */
    public PhoneInService service;
    /**
     * Holds an AudioCallPresenter for audio and a VideoCallPresenter for video, cast back at the
     * Connected state. A new one replaces it each time a call fragment is shown.
     */
    public AudioCallPresenter presenter;

    public String username, password, callTo;

    public LinphoneCall.State callState = null;
    public CallStateReceiver callStateReceiver;
    /**
     * Wall-clock start of the call in milliseconds; zero means not yet known, and the timer fills
     * it on its first tick.
     */
    public long callStartTime;

    public Handler handler;
    public Runnable timerRunnable;
    /**
     * Saved and restored with the instance state so a recreated activity can restart the timer in
     * onServiceConnected.
     */
    public boolean timerRunning = false;
    public boolean speakerEnabled = false;

    public boolean isVideoCall = false;

    /**
     * Built in onServiceConnected with the current callTo and video flag; releaseService detaches
     * it from the service and nulls it.
     */
    public RegistrationListener registrationListener;
    /**
     * A non-null value selects the incoming-call path in onServiceConnected instead of registering
     * and dialing.
     */
    public String incomingCallLogId;

    /**
     * Callbacks handed to each presenter; every one that needs the service returns false while
     * none is bound.
     */
    public CallControls callControls = new CallControls() {
        @Override
        public void endCall() {
            finishCall();
        }

        @Override
        public boolean isCallReady() {
            // Returns whatever the service's video toggle reports, or false while unbound.
            if (service == null) {
                return false;
            }

            return service.toggleVideo();
        }

        @Override
        public boolean toggleSpeaker() {
            if (service == null) {
                return false;
            }

            // The flag flips before routing so the returned value is the new state: false to true
            // starts the audio route and enables the core's speaker, while true to false only
            // stops the route.
            speakerEnabled = !speakerEnabled;

            if (speakerEnabled) {
                service.getCallManager().startAudioRoute();
                service.getCallManager().getCore().enableSpeaker(speakerEnabled);
            } else {
                service.getCallManager().stopAudioRoute();
            }
            return speakerEnabled;
        }

        @Override
        public boolean isStreaming() {
            // Returns the result of the service's camera switch, or false while unbound.
            if (service == null) {
                return false;
            }

            return service.switchCamera();
        }
    };

    public RelativeLayout dummyLayout;

    /**
     * Survives recreation. Its connect callback gates starting and binding the service.
     */
    public RetainedFragment retainedFragment;

    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean serviceBound = false;

    public final void initRetainedFragment() {
        // Looking up by tag first reuses the instance kept across a configuration change instead
        // of adding a second one.
        retainedFragment = (RetainedFragment) getSupportFragmentManager()
                .findFragmentByTag(RetainedFragment.TAG);

        if (retainedFragment == null) {
            retainedFragment = RetainedFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(retainedFragment, RetainedFragment.TAG).commit();
        }
    }

    /**
     * Needs a bound service. Starts the call, then swaps in the fragment and presenter that match
     * the call type.
     */
    public final void updateCallScreen(String callTo, boolean isVideoCall) {
        service.startCall(callTo, isVideoCall);

        if (isVideoCall) {
            showVideoCallFragment();
        } else {
            showAudioCallFragment();
        }
    }

    public final void registerAndCall(String username, String password, boolean isVideoCall) {
        if (service.isInCall()) {
            // Already in a call, for example after the activity was recreated, so only the screen
            // is rebuilt, without dialing again. The username and password are not used on this
            // path.
            if (isVideoCall) {
                showVideoCallFragment();
            } else {
                showAudioCallFragment();
            }
        } else {
            // Registration completes asynchronously. The attached listener either dials through
            // updateCallScreen or finishes with result 3.
            service.register("sip.phonein.example", username, password);
            service.addListener2(registrationListener);
        }
    }

    public final boolean hasStreamingCall() {
        // Each missing link in the service, call manager, core and current call chain yields
        // false. Only a current call in StreamsRunning counts as streaming.
        boolean isStreaming = false;

        if (service == null) {
            return false;
        }

        if (service.getCallManager() == null) {
            return false;
        }

        if (service.getCallManager().getCore() == null) {
            return false;
        }

        if (service.getCallManager().getCore().getCurrentCall() == null) {
            return false;
        }

        LinphoneCall.State callState = service.getCallManager().getCore().getCurrentCall().getState();

        if (callState == LinphoneCall.State.StreamsRunning) {
            isStreaming = true;
        }

        return isStreaming;
    }

    /**
     * The int code comes from CallStateReceiver and is decoded with fromInt. CallEnd and Error
     * change only callState; the screen closes when CallReleased arrives.
     */
    public void onCallStateChanged(int state, String message) {
        Log.d(TAG, message);

        callState = LinphoneCall.State.fromInt(state);

        if (callState == LinphoneCall.State.OutgoingRinging) {
            presenter.updateStatus(getString(R.string.waiting_for_answer));
        } else if (callState == LinphoneCall.State.Connected) {
            presenter.updateStatus(getString(R.string.call_connected));
            // Starts the elapsed-time display half a second after connecting. The presenter shows
            // it in place of the status text on each tick.
            handler.postDelayed(timerRunnable, 500);
            timerRunning = true;

            if (isVideoCall) {
                ((VideoCallPresenter) presenter).stop();
            }
        } else if (callState == LinphoneCall.State.CallEnd) {

        } else if (callState == LinphoneCall.State.Error) {

        } else if (callState == LinphoneCall.State.CallReleased) {
            finishCall();
        }
    }

    /**
     * Removing the registration listener first stops a later registration callback from reaching
     * updateCallScreen or finish. Result 1 marks a call that ended through this path.
     */
    public final void finishCall() {
        releaseService();

        if (service != null) {
            service.releaseResources();
        }

        handler.removeCallbacks(timerRunnable);
        setResult(1);
        finish();
    }

    /**
     * With no bound service the listener reference is left as it is.
     */
    public final void releaseService() {
        if (service != null) {
            service.removeListener2(registrationListener);
            registrationListener = null;
        }
    }

    /**
     * Carries the call target captured when the service connected. Progress states are ignored,
     * and any state other than RegistrationOk or RegistrationProgress ends the activity with
     * result 3.
     */
    public class RegistrationListener extends LinphoneCoreListenerBase {
        public String callTo;
        public boolean videoCall;

        public RegistrationListener(String callTo, boolean videoCall) {
            this.callTo = callTo;
            this.videoCall = videoCall;
        }

        @Override
        public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxyConfig, LinphoneCore.RegistrationState state,
                                      String smessage) {
            super.registrationState(lc, proxyConfig, state, smessage);
            Log.d(TAG, state.toString());

            if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                updateCallScreen(callTo, videoCall);
            } else if (state == LinphoneCore.RegistrationState.RegistrationProgress) {

            } else {
                setResult(3);
                finish();
            }
        }
    }

    /**
     * Every call builds a fresh fragment and presenter and replaces whatever occupied the
     * container. It also hides the placeholder layout.
     */
    public final void showAudioCallFragment() {
        AudioCallFragment audioCallFragment = AudioCallFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainer, audioCallFragment);
        fragmentTransaction.commit();

        presenter = new AudioCallPresenter(this, audioCallFragment, callControls);
        dummyLayout.setVisibility(View.GONE);
    }

    public final void showVideoCallFragment() {
        VideoCallFragment videoCallFragment = VideoCallFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainer, videoCallFragment);
        fragmentTransaction.commit();

        // Unlike the audio presenter, the video presenter also receives the service.
        presenter = new VideoCallPresenter(this, videoCallFragment, callControls, service);
        dummyLayout.setVisibility(View.GONE);
    }

    /**
     * Swallowing back means the screen is left only through the call controls, a released call or
     * a failed registration.
     */
    @Override
    public void onBackPressed() {
        // ignore if pressed back in call
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Audio calls are locked to portrait in onCreate, so only a video call rebuilds its
        // fragment and presenter for the new configuration.
        if (isVideoCall) {
            showVideoCallFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_phone_in);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing flag leaves the call as audio.
        if (getIntent() != null && getIntent().getExtras() != null)
            isVideoCall = getIntent().getExtras().getBoolean("welsanor.com.d100.phone.in.is.video.call");

        if (isVideoCall) {
            // Video follows the device orientation; audio is fixed to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initRetainedFragment();

        dummyLayout = findViewById(R.id.flDummy);

        // Absent extras come back as null; a null log id means this device dials callTo itself.
        username = getIntent().getExtras().getString("welsanor.com.d100.phone.in.username");
        password = getIntent().getExtras().getString("welsanor.com.d100.phone.in.password");
        callTo = getIntent().getExtras().getString("welsanor.com.d100.phone.in.call_to");
        incomingCallLogId = getIntent().getExtras().getString("welsanor.com.d100.phone.in.incoming.call.log.id");

        callStateReceiver = new CallStateReceiver();

        handler = new Handler();
        // On the first tick the start time is backdated by the core's reported duration if a call
        // is already streaming, so a recreated screen keeps counting. For example, a duration of
        // 75 s gives a start of now minus 75000 ms, shown as 0:01:15. The runnable then re-posts
        // itself every 500 ms.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (callStartTime == 0) {
                    if (isCallStreaming(PhoneInActivity.this)) {
                        int duration = service.getCallManager().getCore().getCurrentCall().getDuration();
                        long currentSystemTime = System.currentTimeMillis();
                        long callDuration = duration * 1000;

                        callStartTime = currentSystemTime - callDuration;
                    } else {
                        // count from 00:00
                        callStartTime = System.currentTimeMillis();
                    }
                }

                // For example, 3725 s gives hours 1, minutes (3725 − 3600) / 60 = 2 and seconds 5,
                // shown as "1:02:05"; hours are not zero-padded.
                int totalDuration = (int) ((System.currentTimeMillis() - callStartTime) / 1000);
                int hours = totalDuration / 3600;
                int minutes = (totalDuration - hours * 3600) / 60;
                int seconds = totalDuration - hours * 3600 - minutes * 60;

                presenter.updateStatus(hours + ":" + AppUtils.formatTwoDigits(minutes) + ":" + AppUtils.formatTwoDigits(seconds));
                handler.postDelayed(this, 500);
            }
        };

        // resume the timer when a call is already running
        if (timerRunning || hasStreamingCall()) {
            handler.postDelayed(timerRunnable, 500);
        }

        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                retainedFragment.connect(4, new ServiceController.Callback() {
                    @Override
                    public void onReady() {
                        Intent service = new Intent(PhoneInActivity.this, PhoneInService.class);
                        startService(service);
                        serviceBound = bindService(service, PhoneInActivity.this, BIND_AUTO_CREATE);
                    }

                    @Override
                    public void onCancel() {
                        setResult(2);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unlike finishCall, this does not call releaseResources. A recreated activity can
        // therefore find the call still active through isInCall.
        Log.d(TAG, "onDestroy");
        releaseService();
        handler.removeCallbacks(timerRunnable);
        if (serviceBound) {
            serviceBound = false;
            unbindService(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only between onResume and onPause, so call-state broadcasts
        // sent in between are not seen here.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.unregisterReceiver(callStateReceiver);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the keys written in onSaveInstanceState.
        isVideoCall = savedInstanceState.getBoolean("isVideoCall");
        timerRunning = savedInstanceState.getBoolean("mTimerIsRunning");
        speakerEnabled = savedInstanceState.getBoolean("isSpeakerEnabled");
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("welsanor.com.d100.phoneinservice.notify:call:state:result");

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.registerReceiver(callStateReceiver, iFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onRestoreInstanceState. The framework's
        // onSaveInstanceState(Bundle, PersistableBundle) calls this one too.
        outState.putBoolean("isVideoCall", isVideoCall);
        outState.putBoolean("mTimerIsRunning", timerRunning);
        outState.putBoolean("isSpeakerEnabled", speakerEnabled);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to PhoneInService.LocalBinder, so the service must run in this
        // process.
        this.service = ((PhoneInService.LocalBinder) service).getService();
        registrationListener = new RegistrationListener(callTo, isVideoCall);

        // Incoming path: the call screen is shown right away and the service is asked to terminate
        // the call identified by the log id. No registration is done.
        if (incomingCallLogId != null) {
            if (isVideoCall) {
                showVideoCallFragment();
            } else {
                showAudioCallFragment();
            }

            this.service.terminateCall(incomingCallLogId);
        } else {
            registerAndCall(username, password, isVideoCall);
        }

        if (timerRunning || hasStreamingCall()) {
            // Removing any pending tick before posting keeps a single timer chain running.
            handler.removeCallbacks(timerRunnable);
            handler.postDelayed(timerRunnable, 500);
        }

        // Asks the service to move to the foreground, passing whether the call is video.
        Intent serviceIntent = new Intent(this, PhoneInService.class);
        serviceIntent.setAction("com.welsanor.action.foreground");
        serviceIntent.putExtra("com.welsanor.action.extra_is_video", isVideoCall);
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Afterwards the control callbacks return false and hasStreamingCall reports no call.
        this.service = null;
    }

    public class CallStateReceiver extends BroadcastReceiver {
        public CallStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("welsanor.com.d100.phoneinservice.notify:call:state:result")) {
                // The state arrives as a string extra; Integer.parseInt throws
                // NumberFormatException if it is missing or not numeric.
                int callState = Integer.parseInt(intent.getStringExtra("welsanor.com.d100.phoneinservice.callState"));
                String callStateMessage = intent.getStringExtra("welsanor.com.d100.phoneinservice.callStateMessage");
                onCallStateChanged(callState, callStateMessage);
            }
        }
    }

    /**
     * Static accessors give other code access to this activity's fields and methods. They pass
     * values through without checks.
     */
    public static long getCallStartTime(PhoneInActivity target) {
        return target.callStartTime;
    }

    /**
     * Returns the value just stored.
     */
    public static long setCallStartTime(PhoneInActivity target, long callStartTime) {
        target.callStartTime = callStartTime;
        return callStartTime;
    }

    public static boolean isCallStreaming(PhoneInActivity target) {
        return target.hasStreamingCall();
    }

    public static boolean isSpeakerEnabled(PhoneInActivity target) {
        return target.speakerEnabled;
    }

    public static boolean setSpeakerEnabled(PhoneInActivity target, boolean speakerEnabled) {
        target.speakerEnabled = speakerEnabled;
        return speakerEnabled;
    }

    public static PhoneInService getService(PhoneInActivity target) {
        return target.service;
    }

    public static Handler getHandler(PhoneInActivity target) {
        return target.handler;
    }

    public static AudioCallPresenter getPresenter(PhoneInActivity target) {
        return target.presenter;
    }

    public static RetainedFragment getRetainedFragment(PhoneInActivity target) {
        return target.retainedFragment;
    }

    public static String getTag() {
        return TAG;
    }

    public static void updateCallScreenFrom(PhoneInActivity target, String callTo, boolean isVideoCall) {
        target.updateCallScreen(callTo, isVideoCall);
    }

    public static void finishCallFromControls(PhoneInActivity target) {
        target.finishCall();
    }

    /**
     * Implemented by the callControls field and handed to each presenter when its fragment is
     * shown.
     */
    public interface CallControls {
        void endCall();
        boolean isCallReady();
        boolean toggleSpeaker();
        boolean isStreaming();
    }
}
