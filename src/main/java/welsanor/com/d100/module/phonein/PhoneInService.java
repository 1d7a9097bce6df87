/*
 * Runs an Android service, both bound and started, that owns a CallManager and registers with a
 * SIP domain on request. It turns core call-state callbacks into activity launches, resource
 * releases and app-wide events. onCreate builds the call manager and attaches coreListener. It
 * also schedules a repeating alarm broadcast and sets up the proximity wake lock, the proximity
 * sensor listener and, on newer SDKs, a Wi-Fi lock. onStartCommand dispatches on three intent
 * actions: release, incoming call and foreground. Shared state covers the wake lock and its held
 * flag, the Wi-Fi lock (acquired when streams run, released on end, error or release) and the
 * orientation listener that startCall starts.
 */
package welsanor.com.d100.module.phonein;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.OrientationEventListener;

import welsanor.com.d100.incoming.call.IncomingCallActivity;

import hk.d100.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Version;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import util.AppUtils;

import compat.AppContainer;
import compat.NotificationBuilder;

import voip.AlarmReceiver;
import voip.CallManager;

public class PhoneInService extends Service implements SensorEventListener {
  /**
   * Built from the class name and used both by the notification builder and by the channel created
   * in the foreground branch, so the two always match.
   */
  public static final String callNotifChannelId = PhoneInService.class.getName() + ":CALL_NOTIF_CHANNEL_ID";
  public CallManager callManager;
  /**
   * Tracks this service's own acquisitions; acquireWakeLock and releaseWakeLock test it, while
   * onSensorChanged and releaseWakeLockIfHeld test the lock's isHeld().
   */
  public boolean wakeLockHeld = false;
  public SensorManager sensorManager;
  public PowerManager powerManager;
  /**
   * Stays null when the device lacks native proximity screen-off support or the reflection in
   * setupProximityWakeLock fails, so every user checks for null first.
   */
  public PowerManager.WakeLock proximityWakeLock;
  /**
   * Static, so the reflected release(int) lookup happens only while this is still null and is then
   * shared by all instances in the process.
   */
  public static Method releaseMethod;
  public OrientationEventListener orientationListener;
  /**
   * Created only when the SDK check in onCreate passes; every acquire and release of it sits
   * behind the same check.
   */
  public WifiManager.WifiLock wifiLock;
  public WifiManager wifiManager;
  public AppContainer container;
  /**
   * Recomputed on each sensor event; true when the reading counts as near under the rule in
   * onSensorChanged.
   */
  public boolean proximitySensorNearby;

  /**
   * Binder handing this service to clients.
   */
  public class LocalBinder extends Binder {
    public PhoneInService getService() {
      // Return this instance so clients can call public methods
      return PhoneInService.this;
    }
  }
  // Binder given to clients
  public final IBinder binder = new LocalBinder();

  /**
   * Returns the same LocalBinder on every bind, so bound clients reach this very instance through
   * getService().
   */
  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d("PhoneInService", "onCreate");

    container = AppContainer.from(this);

    // These factory settings run before CallManager is created, so they are already set when the
    // manager initializes its core.
    LinphoneCoreFactory.instance().setLogCollectionPath(getFilesDir().getAbsolutePath());
    LinphoneCoreFactory.instance().enableLogCollection(true);

    LinphoneCoreFactory.instance().setDebugMode(true, getString(R.string.app_name));

    wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

    if (Version.sdkAboveOrEqual(Version.API12_HONEYCOMB_31)) {
      // The Wi-Fi lock is created before coreListener is attached, so it exists by the time a
      // StreamsRunning callback tries to acquire it.
      createWifiLock();
    }
    callManager=new CallManager(this);
    callManager.initialize(this);
    // coreListener is detached again in onDestroy or when registration is cleared.
    callManager.getCore().addListener(coreListener);

    Intent intent=new Intent(this, AlarmReceiver.class);
    PendingIntent pendingIntent= PendingIntent.getBroadcast(this, 0, intent,
        PendingIntent.FLAG_IMMUTABLE);
    // The first alarm fires 600000 ms after the current elapsed time and then every 600000 ms;
    // ELAPSED_REALTIME_WAKEUP wakes the device to deliver the broadcast.
    AlarmManager alarmManager=(AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
    // repeat every ten minutes
    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 600000L + SystemClock.elapsedRealtime(), 600000L, pendingIntent);

    // powerManager must be set before setupProximityWakeLock, which calls methods on it, and
    // sensorManager before registerSensor, which skips registration when it is null.
    powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    setupProximityWakeLock();
    registerSensor();
  }

  @Override
  public void onDestroy() {
    Log.d("PhoneInService", "onDestroy");

    // Detaching the listener before callManager.destroy() keeps coreListener from receiving
    // callbacks during teardown.
    removeListener2(coreListener);

    callManager.destroy();
    if (orientationListener != null) {
      orientationListener.disable();
      orientationListener = null;
    }

    // unregisterSensor also releases the proximity wake lock if it is held.
    unregisterSensor();

    if (Version.sdkAboveOrEqual(Version.API12_HONEYCOMB_31)) {
      wifiLock.release();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d("PhoneInService", "onStartCommand");

    // A null intent or action does nothing here, so a sticky restart only repeats the onCreate
    // setup.
    if (intent != null && intent.getAction() != null) {
      if (intent.getAction().equals("com.welsanor.action.release")) {
        unregister();
      } else if (intent.getAction().equals("com.welsanor.action.incomingcall")) {
        String username = intent.getStringExtra("com.welsanor.action.extra_username");
        String password = intent.getStringExtra("com.welsanor.action.extra_password");
        Log.d("PhoneInService", "Registering sip. " + username);
        // Missing extras come through as null username or password and are passed to register
        // unchanged.
        register("sip.softphone.example", username, password);
      } else if (intent.getAction().equals("com.welsanor.action.foreground")) {
        boolean isVideo = intent.getBooleanExtra("com.welsanor.action.extra_is_video", false);

        Notification notification = null;
        NotificationManager notificationManager = null;
        NotificationBuilder.Builder notificationBuilder = new NotificationBuilder.Builder(this
            , callNotifChannelId);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Tapping the notification opens PhoneInActivity; with request code 99 and
        // FLAG_UPDATE_CURRENT, an existing pending intent with that code gets its extras replaced.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 99, new Intent(this, PhoneInActivity.class)
            , PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentTitle(AppUtils.getNotificationTitle(this));
        notificationBuilder.setContentText(getString(isVideo ? R.string.video_call : R.string.audio_call));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_d100);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setWhen(System.currentTimeMillis());

        // The posted notification and the later startForeground call both use id 1, so the
        // foreground notification takes the place of this one.
        int notifySrvcId = 1;
        notification = notificationBuilder.build();
        notificationManager.notify(notifySrvcId, notification);

        // On API 26 and above the call channel is created with low importance under
        // callNotifChannelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationChannel callNotificationChannel
              = new NotificationChannel(callNotifChannelId,
              "RootService.CALL_NOTIF_CHANNEL_ID", NotificationManager.IMPORTANCE_LOW);

          notificationManager.createNotificationChannel(callNotificationChannel);

        }
        // Builds the notification again and promotes the service to the foreground under the same
        // id 1.
        startForeground(1, notificationBuilder.build());
      }
    }
    // START_STICKY asks the system to recreate the service after it is killed, and it then
    // redelivers a null intent.
    return START_STICKY;
  }

  public CallManager getCallManager() {
    return callManager;
  }

  public boolean isInCall() {
    return callManager.isInCall();
  }

  /**
   * The orientation listener starts only when callManager.startCall does not throw; a failure is
   * just logged.
   */
  public void startCall(String to, boolean isVideo) {
    try {
      callManager.startCall(to, isVideo);
      startOrientationListener();
    } catch (LinphoneCoreException e) {
      Log.e("PhoneInService", "new phone in call failed");
      e.printStackTrace();
    }
  }

  public void addListener2(LinphoneCoreListenerBase l) {
    callManager.getCore().addListener(l);
  }

  public void removeListener2(LinphoneCoreListenerBase l) {
    callManager.getCore().removeListener(l);
  }

  public void register(String domain, String username, String password) {
    callManager.register(domain, username, password);
  }

  /**
   * Matches on call-log ids and terminates every matching call; when nothing matches, nothing
   * happens.
   */
  public void terminateCall(String callLogCallId) {
    LinphoneCall[] calls = callManager.getCore().getCalls();

    for (LinphoneCall call : calls) {
      if (call.getCallLog().getCallId().equals(callLogCallId)) {
        callManager.terminate(call);
      }
    }
  }

  /**
   * Same id matching as terminateCall, but each matching call is paused.
   */
  public void pauseCall(String callLogCallId) {
    LinphoneCall[] calls = callManager.getCore().getCalls();

    for (LinphoneCall call : calls) {
      if (call.getCallLog().getCallId().equals(callLogCallId)) {
        callManager.pause(call);
      }
    }
  }

  /**
   * Toggle video for the current call.
   *
   * @return true if video is on and false if video is off
   */
  public boolean toggleVideo() {
    // Turning video off always renegotiates with a params copy that has video disabled. Turning it
    // on happens only when the remote has not enabled low bandwidth; otherwise it returns false
    // without an update.
    LinphoneCall call = getCallManager().getCore().getCurrentCall();
    if (call == null) return false;

    if (isVideoEnabled()) {
      LinphoneCallParams params = call.getCurrentParamsCopy();
      params.setVideoEnabled(false);
      getCallManager().getCore().updateCall(call, params);
      return false;
    } else {
      if (!call.getRemoteParams().isLowBandwidthEnabled()) {
        LinphoneCallParams params = call.getCurrentParamsCopy();
        params.setVideoEnabled(true);
        getCallManager().getCore().updateCall(call, params);
        return true;
      }
      return false;
    }
  }

  /**
   * Cycles through the cameras: with 2 cameras, device 0 gives (0+1)%2 = 1 and device 1 gives
   * (1+1)%2 = 0. updateCall with null params renegotiates the current call so the new device is
   * used.
   */
  public boolean switchCamera() {
    try {
      // the modulo throws when no camera is available
      int camId = (getCallManager().getCore().getVideoDevice() + 1)
          % AndroidCameraConfiguration.retrieveCameras().length;
      getCallManager().getCore().setVideoDevice(camId);
      LinphoneCall call = getCallManager().getCore().getCurrentCall();

      getCallManager().getCore().updateCall(call, null);
      return true;
    } catch (ArithmeticException ae) {
      org.linphone.mediastream.Log.e("Cannot swtich camera : no camera");
    }
    return false;
  }

  /**
   * Check if the current call is video enabled.
   *
   * @return true if video is on and false if video is off
   */
  public boolean isVideoEnabled() {
    // Reads a params copy of the current call; with no current call the answer is false.
    LinphoneCall call = getCallManager().getCore().getCurrentCall();
    if (call != null) {
      return call.getCurrentParamsCopy().getVideoEnabled();
    }
    return false;
  }

  /**
   * Accept a call update with video enabled.
   *
   * @param call the current active call
   */
  public final void acceptVideoUpdate(LinphoneCall call) {
    // Video is enabled on the core and prepared by the call manager before the update is accepted.
    // A failing acceptCallUpdate is only printed, with no retry.
    LinphoneCore lc = getCallManager().getCore();
    if (lc == null) {
      return;
    }

    LinphoneCallParams videoParams = call.getCurrentParamsCopy();
    videoParams.setVideoEnabled(true);
    lc.enableVideo(true, true);

    getCallManager().prepareVideo();

    try {
      lc.acceptCallUpdate(call, videoParams);
    } catch (LinphoneCoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * -1 means no reading yet, so the first known orientation always counts as a change.
   */
  public int deviceRotation = -1;
  public class OrientationListener extends OrientationEventListener {

    public OrientationListener(Context context) {
      super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
      // Mapping traced: 0–44 and 316–359 give 0, 45–134 give 90, 135–224 give 180, 225–315 give
      // 270; for example 100 gives 90.
      if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
      int newRotation = 0;
      if ((orientation >= 45) && (orientation <= 315)) {
        if (orientation < 135) newRotation = 90;
        else if (orientation < 225) newRotation = 180;
        else newRotation = 270;
      }
      if (deviceRotation == newRotation) return;
      deviceRotation = newRotation;
      org.linphone.mediastream.Log.d("Phone orientation changed to ", deviceRotation);
      // Inverts the angle for the core: 90 becomes 270, 270 becomes 90, and 0 stays 0 because 360
      // % 360 = 0.
      int rotation = (360 - deviceRotation) % 360;

      if (getCallManager().getCore() != null) {
        getCallManager().getCore().setDeviceRotation(rotation);
        LinphoneCall currentCall = getCallManager().getCore().getCurrentCall();
        if (currentCall != null) {
          // Renegotiates only when the call's camera is enabled and video is on, so audio calls
          // are not updated on rotation.
          if (currentCall.cameraEnabled() && currentCall.getCurrentParamsCopy().getVideoEnabled()) {
            getCallManager().getCore().updateCall(currentCall, null);
          }
        }
      }
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float value = event.values[0];
    int sensorType = event.sensor.getType();

    // Near means 0 ≤ value < 5 and below the sensor's maximum range; for example 0.0 counts as
    // near, while 5.0, or any value on a sensor whose maximum range is 3, does not.
    proximitySensorNearby = (value >= 0 && value < 5)
        && (value < event.sensor.getMaximumRange());


    // Make sure the core is running and that we have a call
    boolean isActiveCall = getCallManager().getCore() != null
        && getCallManager().getCore().getCurrentCall() != null;

    // The wake lock is wanted only while there is a current call, the event is from the proximity
    // sensor and it reads near; every other case releases it.
    if (isActiveCall) {
      if (sensorType == Sensor.TYPE_PROXIMITY) {
        if (proximitySensorNearby) {
          // Also checks isHeld(), in addition to acquireWakeLock's own flag check, before
          // acquiring.
          if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
            acquireWakeLock();
          }
        } else {
          releaseWakeLockIfHeld();
        }
      } else {
        releaseWakeLockIfHeld();
      }
    } else {
      releaseWakeLockIfHeld();
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  public final void unregister() {
    Log.d("PhoneInService", "unregister");
    releaseCallManager();
  }

  /**
   * Synchronized with releaseWakeLock so the flag and the lock change together; the flag blocks a
   * second acquire.
   */
  public synchronized void acquireWakeLock() {
    if (proximityWakeLock != null && !wakeLockHeld) {
      proximityWakeLock.acquire();
      wakeLockHeld = true;
    }
  }

  /**
   * The time argument is handed only to the reflected release(int) overload.
   */
  public synchronized void releaseWakeLock(int time) {
    if (proximityWakeLock != null && wakeLockHeld) {
      // The reflected release(int) and then the plain release run when that overload was found;
      // otherwise only the plain release runs. wakeLockHeld is cleared either way.
      if (releaseMethod!=null) {
        try {
          releaseMethod.invoke(proximityWakeLock, time);
          proximityWakeLock.release();
        } catch (Exception e) {
          org.linphone.mediastream.Log.d("hiddenAPI", "Error calling new release method ",e);
        }
      } else {
        proximityWakeLock.release();
      }
      wakeLockHeld = false;
    }
  }

  /**
   * Tests the lock's own isHeld() and then delegates, and releaseWakeLock acts only when
   * wakeLockHeld is also true.
   */
  public void releaseWakeLockIfHeld() {
    if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
      releaseWakeLock(-1);
      org.linphone.mediastream.Log.i("SensorManager","released?????");
    }
  }

  /**
   * Uses the fastest delivery rate so screen blanking follows the sensor closely.
   */
  public void registerSensor() {
    org.linphone.mediastream.Log.i("SensorManager", "registerSensor");
    if (sensorManager != null) {
      Sensor proximitySensor;

      proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
      sensorManager.registerListener(this,proximitySensor,SensorManager.SENSOR_DELAY_FASTEST);
    }
  }

  public void unregisterSensor() {
    org.linphone.mediastream.Log.i("SensorManager", "unregisterSensor");
    // The wake lock is released before the listener goes away, because after that no sensor event
    // would release it.
    releaseWakeLockIfHeld();

    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }
  }

  /**
   * Stops rotation tracking, frees call resources, and releases the Wi-Fi lock behind the same SDK
   * check as its creation.
   */
  public void releaseResources() {
    stopOrientationListener();

    getCallManager().releaseCallResources();

    if (Version.sdkAboveOrEqual(Version.API12_HONEYCOMB_31)) {
      wifiLock.release();
    }
  }

  /**
   * Reuses an existing listener and enables it on every call.
   */
  public final synchronized void startOrientationListener() {
    if (orientationListener == null) {
      orientationListener = new OrientationListener(this);
    }
    orientationListener.enable();
  }

  /**
   * Reads the PROXIMITY_SCREEN_OFF_WAKE_LOCK level by reflection and checks support. On
   * JELLY_BEAN_MR1 and above it calls isWakeLockLevelSupported(level); otherwise it tests
   * (getSupportedWakeLockFlags() & level) != 0. Any failure only logs, leaving proximityWakeLock
   * null. The lock is not reference-counted, so one release undoes any number of acquires. When no
   * lock was created, the release(int) lookup fails inside its try and releaseMethod stays null.
   */
  public final void setupProximityWakeLock() {

    int proximityScreenOffWakeLock;

    try {
      Field f = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
      proximityScreenOffWakeLock = (Integer) f.get(null);
      boolean isProximitySensorNativelySupported = false;
      if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
        Method method=powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", new Class[] {int.class});
        isProximitySensorNativelySupported=(Boolean) method.invoke(powerManager, proximityScreenOffWakeLock);
        org.linphone.mediastream.Log.d("hiddenAPI", "Use 4.2 detection way for proximity sensor detection. Result is " + isProximitySensorNativelySupported);
      } else {
        Method method=powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags", new Class[] {});
        int supportedFlags=(Integer) method.invoke(powerManager);
        org.linphone.mediastream.Log.d("hiddenAPI", "Proxmity flags supported : " + supportedFlags);
        isProximitySensorNativelySupported=((supportedFlags & proximityScreenOffWakeLock)!=0x0);
      }
      if (isProximitySensorNativelySupported) {
        org.linphone.mediastream.Log.d("hiddenAPI", "We can use native screen locker !!");
        proximityWakeLock = powerManager.newWakeLock(proximityScreenOffWakeLock, "Softphone:" + "CallScreenWakeLock");
        proximityWakeLock.setReferenceCounted(false);
      }
    } catch (Exception e) {
      org.linphone.mediastream.Log.d("hiddenAPI", "Impossible to get power manager supported wake lock flags ");
    }

    if (releaseMethod == null) {

      try {
        releaseMethod = proximityWakeLock.getClass().getDeclaredMethod("release", new Class[] {int.class});
      }
      catch (Exception e) {
        org.linphone.mediastream.Log.d("hiddenAPI", "Impossible to get power manager release with it");
      }
    }
  }
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public final void createWifiLock() {
    int wifiMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
    String lockName = getPackageName() + "-wifi-call-lock";
    wifiLock = wifiManager.createWifiLock(wifiMode, lockName);
    wifiLock.setReferenceCounted(false);
  }

  /**
   * Nulling the field makes the next startOrientationListener build a fresh listener.
   */
  public final synchronized void stopOrientationListener() {
    if (orientationListener != null) {
      orientationListener.disable();
      orientationListener = null;
    }
  }

  public void releaseCallManager() {
    callManager.unregister();
  }

  // Reacts to call and registration state changes of the core
  public LinphoneCoreListenerBase coreListener = new LinphoneCoreListenerBase() {
    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
      Log.d("PhoneInService", state.toString());
      if (state == LinphoneCall.State.IncomingReceived) {
        Intent newIntent = new Intent(PhoneInService.this, IncomingCallActivity.class);

        // NEW_TASK is needed to start an activity from a service context; the call-log id passed
        // along is the one terminateCall and pauseCall match.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtra("com.welsanor.key.extra.call.log.id",
            call.getCallLog().getCallId());

        startActivity(newIntent);
      } else if (state == LinphoneCall.State.CallReleased
          || state == LinphoneCall.State.Error) {
        // On release or error, rotation tracking stops, call resources and the Wi-Fi lock are
        // freed, and registration is dropped.
        disableOrientation(PhoneInService.this);
        callManagerOf(PhoneInService.this).releaseCallResources();
        if (Version.sdkAboveOrEqual(Version.API12_HONEYCOMB_31)) {
          getWifiLock(PhoneInService.this).release();
        }
        unregisterService(PhoneInService.this);
      } else if (state == LinphoneCall.State.CallUpdatedByRemote) {
        // If the correspondent proposes video while audio call
        boolean remoteVideo = call.getRemoteParams().getVideoEnabled();
        boolean localVideo = call.getCurrentParamsCopy().getVideoEnabled();
        if (remoteVideo && !localVideo) {
          try {
            // The remote update is deferred first and then accepted with video enabled by
            // acceptVideoUpdate.
            callManagerOf(PhoneInService.this).getCore().deferCallUpdate(call);

            acceptVideoUpdateFor(PhoneInService.this, call);

          } catch (LinphoneCoreException e) {
            e.printStackTrace();
          }
        }
      } else if (state == LinphoneCall.State.StreamsRunning) {
        if (Version.sdkAboveOrEqual(Version.API12_HONEYCOMB_31)) {
          // Media is flowing, so the Wi-Fi lock is taken to keep the radio at high performance.
          getWifiLock(PhoneInService.this).acquire();
        }
      }

      if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
        // After CallEnd or Error, the Wi-Fi lock is released only when no calls remain on the
        // core.
        if (getCallManager().getCore().getCallsNb() < 1 && Version.sdkAboveOrEqual(Version.API12_HONEYCOMB_31)) {
          getWifiLock(PhoneInService.this).release();
        }
      }

      // broadcast the new call state
      HashMap<String,String> notify = new HashMap<>();
      // The state's integer value is sent as a string through string concatenation.
      notify.put("welsanor.com.d100.phoneinservice.callState", state.value() + "");
      notify.put("welsanor.com.d100.phoneinservice.callStateMessage", message);
      AppUtils.sendEvent(PhoneInService.this.getApplicationContext(),
          "welsanor.com.d100.phoneinservice.notify:call:state:result", notify);
    }

    @Override
    public void registrationState(LinphoneCore lc,
                                  LinphoneProxyConfig cfg,
                                  LinphoneCore.RegistrationState cstate,
                                  String smessage) {
      // Registration cleared is the cue to detach the listener and stop the service, which leads
      // to onDestroy.
      if (cstate == LinphoneCore.RegistrationState.RegistrationCleared) {
        Log.d("PhoneInService", "registration state is cleared. Stopping service");
        removeListener2(coreListener);
        stopSelf();
      }
    }

    @Override
    public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
    }
  };

  /**
   * These static helpers forward to the given instance; coreListener uses them to reach service
   * members.
   */
  public static void disableOrientation(PhoneInService phoneInService) {
    phoneInService.stopOrientationListener();
  }

  public static CallManager callManagerOf(PhoneInService phoneInService) {
    return phoneInService.getCallManager();
  }

  public static WifiManager.WifiLock getWifiLock(PhoneInService phoneInService) {
    return phoneInService.wifiLock;
  }

  public static void unregisterService(PhoneInService phoneInService) {
    phoneInService.unregister();
  }

  public static void acceptVideoUpdateFor(PhoneInService phoneInService, LinphoneCall call) {
    phoneInService.acceptVideoUpdate(call);
  }

  public static int getDeviceRotation(PhoneInService phoneInService) {
    return phoneInService.deviceRotation;
  }

  public static int setDeviceRotation2(PhoneInService phoneInService, int deviceRotation) {
    // Returns the value just assigned.
    return phoneInService.deviceRotation = deviceRotation;
  }

  public static LinphoneCoreListenerBase getCoreListener(PhoneInService phoneInService) {
    return phoneInService.coreListener;
  }


  /**
   * Asks the service to register with the given credentials, starting it with the incomingcall
   * action.
   */
  public static void startIncomingCall(Context context, String username, String password) {
    Intent service = new Intent(context, PhoneInService.class);
    service.setAction("com.welsanor.action.incomingcall");
    service.putExtra("com.welsanor.action.extra_username", username);
    service.putExtra("com.welsanor.action.extra_password", password);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        // On API 26 and above startService throws IllegalStateException when the app may not start
        // background services. In that case a persisted job for PhoneInJobService is scheduled
        // instead, with any network and a five-minute override deadline.
        context.startService(service);
        Log.d("PhoneInService", "Successfully ran service");
      } catch (IllegalStateException ex) {
        Log.d("PhoneInService", "scheduling job");
        ComponentName serviceName = new ComponentName(context, PhoneInJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(999, serviceName);

        builder.setOverrideDeadline(1000 * 60 * 5); // 5 minutes
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());

        Log.d("PhoneInService", "Successfully ran service in the background");
      }
    } else {
      context.startService(service);
    }
  }
}
