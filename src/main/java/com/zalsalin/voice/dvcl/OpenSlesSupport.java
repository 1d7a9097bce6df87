package com.zalsalin.voice.dvcl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.zalsalin.voice.dvcl.OpenSlesDeviceTypes.DeviceOp;
import com.zalsalin.voice.dvcl.OpenSlesDeviceTypes.DeviceType;
import com.zalsalin.voice.dvcl.OpenSlesDeviceTypes.HasMic;
import com.zalsalin.voice.dvcl.OpenSlesDeviceTypes.Route;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Helper class for OpenSLES support.
 *
 * This class manages the system support for OpenSLES functions and Bluetooth
 * SCO audio handling. It's responsibilities are:
 * <ul>
 * <li>
 * Monitor global Android setings and route audio accordingly.
 * </li>
 * <li>
 * Handle Bluetooth SCO audio connection.
 * </li>
 * <li>
 * Notify native code of audio mode, route, device and volume changes.
 * </li>
 * </ul>
 *
 */
public class OpenSlesSupport implements Runnable {
	private StopThread stopThread = new StopThread();
	private ConcurrentLinkedQueue<Runnable> runnableQueue = new ConcurrentLinkedQueue<Runnable>();

	private NativeLogWrapper NLog = new NativeLogWrapper();
	private Context context = null;
	private AudioManager audioManager = null;
	private AudioStreamVolumeObserver volumeObserver = null;
	private long nativeHandle = 0;
	private int currentMode = 0;
	private int currentRoute = 0;
	private boolean isNativeInitialized = false;
	private volatile boolean isJavaInitialized = false;
	private boolean supportStarted = false;
	public boolean bluetoothEnabled = true;
	public boolean expectedScoStarted = false;
	private boolean wiredHeadsetConnected = false;
	private boolean usbDeviceConnected = false;
	private boolean usbDeviceSupported = false;
	private OpenSlesUsbDevice usbAudioDevice = null;
	private UsbManager usbManager = null;
	private AudioIntentReceiver audioIntentReciever = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private BTServiceListener btServiceListener = null;
	private Thread thread = null;
	public static final String TAG = "DV";
	public static final int MONITOR_THREAD_POLL_PERIOD = 500;
	private HandlerThread delayedThread = null;
	private Handler delayedHandler = null;
	private int mBluetoothHeadsetAudioState = BluetoothHeadset.STATE_AUDIO_DISCONNECTED;
	private long mBluetoothConnectionRequestTime;
	private boolean mBluetoothConnectionPending = false;
	private AudioDeviceCallback audioDeviceCallback = null;
    
	public static String LOG_TAG_ON_ROUTE_CHANGE = "OSLS001";
	public static String LOG_TAG_ON_DEVICE_EVENT = "OSLS002";
	public static String LOG_TAG_INIT_ALREADY = "OSLS003";
	public static String LOG_TAG_INIT_SUCCESS = "OSLS004";
	public static String LOG_TAG_SHUT_NOTIF_ERROR = "OSLS005";
	public static String LOG_TAG_SHUT_JOIN_ERROR = "OSLS006";
	public static String LOG_TAG_SHUT_NATIVE_ERROR = "OSLS007";
	public static String LOG_TAG_REST_EXT_ROUTE = "OSLS008";
	public static String LOG_TAG_SET_ROUTE = "OSLS009";
	public static String LOG_TAG_SET_ROUTE_NOTIF = "OSLS010";
	public static String LOG_TAG_SUPP_THREAD_START = "OSLS011";
	public static String LOG_TAG_SUPP_THREAD_STOP = "OSLS012";
	public static String LOG_TAG_SUPP_THREAD_ERROR1 = "OSLS013";
	public static String LOG_TAG_SUPP_THREAD_ERROR2 = "OSLS014";
	public static String LOG_TAG_SUPP_THREAD_ERROR3 = "OSLS015";
	public static String LOG_TAG_SET_ROUTE_UNKWN = "OSLS016";
	public static String LOG_TAG_HEAD_PLG_STATE_UNKNWN = "OSLS017";
	public static String LOG_TAG_INTENT_UNKNWN = "OSLS018";
	public static String LOG_TAG_INTENT_DEBUG_ERROR = "OSLS019";
	public static String LOG_TAG_BTSERV_CONN = "OSLS020";
	public static String LOG_TAG_BTSERV_CONN_HEAD = "OSLS021";
	public static String LOG_TAG_BTSERV_DISC = "OSLS022";
	public static String LOG_TAG_INIT_NATIVE_FAIL = "OSLS023";
	public static String LOG_TAG_BTSERV_PERM = "OSLS024";
	public static String LOG_TAG_ONDEVEVT_NOTIF_ERROR = "OSLS025";
	public static String LOG_TAG_ON_MODE_CHANGE = "OSLS026";
	public static String LOG_TAG_SET_MODE_NOTIF = "OSLS027";
	public static String LOG_TAG_SET_MODE = "OSLS030";
	public static String LOG_TAG_SET_MODE_VERIFY = "OSLS031";
	public static String LOG_TAG_SET_ROUTE_VERIFY = "OSLS032";
	public static String LOG_TAG_REST_EXT_MODE = "OSLS033";
	public static String LOG_TAG_POLL = "OSLS034";
	public static String LOG_TAG_NOT_INITIALIZED = "OSLS035";
	public static String LOG_TAG_START_ERROR = "OSLS036";
	public static String LOG_TAG_STOP_ERROR = "OSLS037";
	public static String LOG_TAG_INSUFFICIENT_PERM = "OSLS038";
	public static String LOG_TAG_ON_VOLUME_CHANGE = "OSLS039";
	public static String LOG_TAG_ONVOL_NOTIF_ERROR = "OSLS040";
	public static String LOG_TAG_DEVICE_ADDED = "OSLS041";
	public static String LOG_TAG_DEVICE_REMOVED = "OSLS042";

	public static int INIT_SUCCESS = 0;
	public static int INIT_FAILED = -1;
	public static int INIT_INSUF_PERM = -2;

	/**
	 * Stop thread switch class.
	 *
	 * This class provides a stop flag. If this class stop flag is true, the support thread stops processing.
	 *
	 */
	public class StopThread {
		/**
		 * Starts true, meaning no thread is running. The object is also the monitor for every
		 * enqueue notifyAll and for the support thread's timed wait.
		 */
		public Boolean stop = true;

		private StopThread() {}
	};

	/**
	 * Logging helper.
	 *
	 * <p>
	 *
	 * Routes messages to the native DVL log stream once native code is initialized,
	 * otherwise to android.util.Log.
	 *
	 */
	public class NativeLogWrapper {
		public static final int A = 4;
		public static final int C = 8;
		public static final int E = 16;
		public static final int W = 32;
		public static final int N = 64;
		public static final int I = 128;
		public static final int D = 512;
		public static final int D1 = 1024;
		public static final int D2 = 2048;

		private void logWrapper(int level, String tag, String msg) {
			// Before native init this goes to logcat; afterwards every message goes to the native
			// log regardless of level.
			if (!isNativeInitialized) {
				// Thresholds run from the highest value down: 512 and above go to debug, 64 and
				// above to info, 32 to warn, 16 to error, anything lower to wtf. For example, c()
				// at 8 goes to wtf and n() at 64 goes to info.
				if (level >= D) {
					android.util.Log.d(TAG, tag + ":" + msg);
				}
				else if (level >= I || level >= N) {
					android.util.Log.i(TAG, tag + ":" + msg);
				}
				else if (level >= W) {
					android.util.Log.w(TAG, tag + ":" + msg);
				}
				else if (level >= E) {
					android.util.Log.e(TAG, tag + ":" + msg);
				}
				else {
					android.util.Log.wtf(TAG, tag + ":" + msg);
				}
			} else {
				OpenSlesSupport.this.nativeLog(level, tag, msg);
			}
		}

		public void d(String tag, String msg)  { logWrapper(D, tag, msg); }
		public void e(String tag, String msg)  { logWrapper(E, tag, msg); }
		public void w(String tag, String msg)  { logWrapper(W, tag, msg);  }
		public void n(String tag, String msg)  { logWrapper(N, tag, msg); }
		public void i(String tag, String msg)  { logWrapper(I, tag, msg);  }
		public void d1(String tag, String msg) { logWrapper(D1, tag, msg); }
		public void d2(String tag, String msg) { logWrapper(D2, tag, msg); }
		public void c(String tag, String msg)  { logWrapper(C, tag, msg); }
		public void a(String tag, String msg)  { logWrapper(A, tag, msg); }
	};

	/**
	 * Runnable used to signal audio stream volume change.
	 *
	 * This class is used to queue onAudioStreamVolumeChange notification the the support thread.
	 *
	 */
	public static class OnVolumeChangeRunnable implements Runnable {
		public float vol;
		public OpenSlesSupport obj;

		@Override
		public void run() {
			obj.nativeOnVolumeChange(vol);
		}
	};

	/**
	 * Runnable used to signal device event.
	 *
	 * This class is used to queue onDeviceEvent notification the the support thread.
	 *
	 */
	public static class NativeOnDeviceEvent implements Runnable {
		public int type;
		public int op;
		public String name;
		public int hasMic;
		public OpenSlesSupport obj;

		@Override
		public void run() {
			obj.nativeOnDeviceEvent(type, op, name, hasMic);
		}
	};

	/**
	 * Runnable used to signal audio mode change.
	 *
	 * This class is used to queue onModeChange notification the the support thread.
	 *
	 */
	public static class OnModeChangeRunnable implements Runnable {
		public int to;
		public OpenSlesSupport obj;

		@Override
		public void run() {
			// This runs on the support thread. The old currentMode is reported as "from" before
			// being overwritten, so native code sees each transition in queue order.
			obj.onModeChange(obj.currentMode, to);
			obj.currentMode = to;
		}
	};

	/**
	 * Runnable used to signal audio route change.
	 *
	 * This class is used to queue onRouteChange notification the the support thread.
	 *
	 */
	public static class OnRouteChangeRunnable implements Runnable {
		public int to;
		public OpenSlesSupport obj;

		@Override
		public void run() {
			// The same from/to pattern as the mode runnable. currentRoute is only written after
			// native code has been told.
			obj.onRouteChange(obj.currentRoute, to);
			obj.currentRoute = to;
		}
	};

	/**
	 * OpenSLES support constructor.
	 *
	 * This contrstuctor is private.
	 */
	private OpenSlesSupport() {}

	/**
	 * Start Bluetooth headset connected audio.
	 *
	 * Starts SCO, turns it on and waits up to about a second for it to be reported on.
	 * <p>
	 * Note this function is called from setRouteNoNotify when a Bluetooth SCO route is requested.
	 * </p>
	 */
	private void connectBluetoothAudio() {
		if (audioManager != null && isBluetoothHeadsetAvailable()) {
			audioManager.startBluetoothSco();

			long startTime = System.currentTimeMillis();
			audioManager.setBluetoothScoOn(true);
			int count = 0;
			// This waits at most 11 sleeps of 100 ms, about 1.1 s, then carries on even if SCO
			// never reports on.
			while(!audioManager.isBluetoothScoOn()) {
				NLog.d(TAG, "Wait for bluetooth SCO turn on");
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) { /* intentionally empty */ }

				if (++count > 10) {
					NLog.d(TAG, "Error: Set Bluetooth SCO on repeated more the 100 times and still doesn't change");
					break;
				}
			}
			long endTime = System.currentTimeMillis();
			NLog.d(TAG, "Set Bluetooth SCO on takes = " + (endTime - startTime) + " miliseconds");
			// The pending flag and its timestamp let isBluetoothAudioConnectedOrPending treat SCO
			// as coming up for 5000 ms after this request.
			mBluetoothConnectionPending = true;
			mBluetoothConnectionRequestTime = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Stop Bluetooth headset connected audio.
	 *
	 * Turns SCO off, waits up to about a second for it to be reported off and stops SCO.
	 * <p>
	 * Note this function is called from setRouteNoNotify when no Bluetooth SCO route is requested.
	 * </p>
	 */
	private void disconnectBluetoothAudio() {
		if (audioManager != null && isBluetoothHeadsetAvailable()) {
			// This is the reverse order of connect: SCO is reported off first, then
			// stopBluetoothSco releases the link.
			audioManager.setBluetoothScoOn(false);
			long startTime = System.currentTimeMillis();
			int count = 0;
			while(audioManager.isBluetoothScoOn()) {
				NLog.d(TAG, "Wait for bluetooth SCO turn off");
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) { /* Don't care */ }

				if (++count > 10) {
					NLog.d(TAG, "Error: Set Bluetooth SCO off repeated more the 100 times and still doesn't change");
					break;
				}
			}
			long endTime = System.currentTimeMillis();
			NLog.d(TAG, "Set Bluetooth SCO off takes = " + (endTime - startTime) + " miliseconds");
			audioManager.stopBluetoothSco();
			mBluetoothConnectionPending = false;
		}
	}

	/**
	 * Driver specific: Notifies the stop thread that mode changed
	 *
	 * @param mode The new mode.
	 */
	private void enqueueModeChange(int mode) {
		try
		{
			// The runnable is added and the waiting thread woken under one lock, so it cannot miss
			// the wake-up between its stop check and its wait. All native notifications then run
			// in order on that single thread.
			synchronized (stopThread) {
				OnModeChangeRunnable modeChangeRunnable = new OnModeChangeRunnable();
				modeChangeRunnable.obj = this;
				modeChangeRunnable.to = mode;

				runnableQueue.add(modeChangeRunnable);

				stopThread.notifyAll();
			}
		}
		catch (Exception e)
		{
			NLog.e(LOG_TAG_SET_MODE_NOTIF, "Failed to notify the monitor thread for early wakeup. Error: " + e);
		}
	}

	/**
	 * Driver specific: Notifies the stop thread that route changed
	 *
	 * @param route The new route.
	 */
	private void enqueueRouteChange(int route) {
		try
		{
			synchronized (stopThread) {
				OnRouteChangeRunnable routeChangeRunnable = new OnRouteChangeRunnable();
				routeChangeRunnable.obj = this;
				routeChangeRunnable.to = route;

				runnableQueue.add(routeChangeRunnable);

				stopThread.notifyAll();
			}
		}
		catch (Exception e)
		{
			NLog.n(LOG_TAG_SET_ROUTE_NOTIF, "Failed to notify monitor thread for early wakeup. Error: " + e);
		}
	}

	/**
	 * Get the global local playback route currently
	 *
	 * @return Local route.
	 */
	private int getRoute() {
		// The order gives priority: speaker, then SCO, then wired headset, then USB (only when
		// supported and connected), then earpiece. Exactly one Route id is returned, never a
		// combination.
		if (audioManager.isSpeakerphoneOn()) {
			return Route.ROUTE_BUILTIN_SPEAKER.getId();
		}
		else if (audioManager.isBluetoothScoOn()) {
			return Route.ROUTE_BLUETOOTH_SCO.getId();
		}
		else if (wiredHeadsetConnected) {
			return Route.ROUTE_WIRED_HEADSET.getId();
		}
		else if (usbDeviceSupported && usbDeviceConnected) {
			return Route.ROUTE_USB_DEVICE.getId();
		}
		else {
			return Route.ROUTE_BUILTIN_EARPIECE.getId();
		}
	}

	 /**
	 * Returns a list of currently attached usb audio devices.
	 *
	 */
	private List<UsbDevice> hasUsbAudio() {
		// Null is returned below API 21 and when usbManager is null, which it is unless USB
		// support was requested. An empty list means devices exist but none stream audio.
		if (android.os.Build.VERSION.SDK_INT < 21)
			return null;

		List<UsbDevice> usbDevices = new ArrayList<UsbDevice>();

		HashMap<String, UsbDevice> deviceMap;

		try {
			deviceMap = usbManager.getDeviceList();
		}
		catch (NullPointerException e) {
			return null;
		}

		Collection<UsbDevice> deviceIterator = deviceMap.values();

		for (UsbDevice usbDevice : deviceIterator) {
			if (hasUsbAudioCommInterface(usbDevice)) {
				usbDevices.add(usbDevice);
			}
		}

		return usbDevices;
	}

	private boolean hasUsbAudioCommInterface(UsbDevice usbDevice) {
		final int USB_CLASS_AUDIO = 1;
		final int USB_SUBCLASS_STREAMING        = 0x02;
		boolean interfaceFound = false;

		// Iterate over USB interfaces looking for class and subclass
		// corresponding to an audio streaming interface.
		for (int n = 0; n < usbDevice.getInterfaceCount(); n++) {
			UsbInterface usbInterface = usbDevice.getInterface(n);
			// USB class 1 is Audio and subclass 2 is AudioStreaming, per the USB audio class. A
			// device counts only if it has a streaming interface, not just a control interface.
			if ((usbInterface.getInterfaceClass() == USB_CLASS_AUDIO) &&
					(usbInterface.getInterfaceSubclass() == USB_SUBCLASS_STREAMING)) {
				interfaceFound = true;
				break; // Stop checking interfaces - success
			}
		}

		return interfaceFound;
	}

	/**
	 * True only while some connected headset has an active SCO audio link; a paired but idle
	 * headset gives false. It is also false while bluetooth is disabled by the caller.
	 */
	private boolean isBluetoothAudioConnected() {
		if (btServiceListener != null && btServiceListener.bluetoothHeadset != null && bluetoothEnabled) {
			List<BluetoothDevice> bluetoothDevices = btServiceListener.bluetoothHeadset.getConnectedDevices();
			if (bluetoothDevices.isEmpty()) return false;

			for (int i = 0; i < bluetoothDevices.size(); i++) {
				BluetoothDevice bluetoothDevice = bluetoothDevices.get(i);
				if (btServiceListener.bluetoothHeadset.isAudioConnected(bluetoothDevice)) return true;
			}
		}

		return false;
	}

	private boolean isBluetoothAudioConnectedOrPending() {
		if (isBluetoothAudioConnected()) return true;

		if (mBluetoothConnectionPending) {
			// Approximates connection status. If the request is too old, we assume there is no
			// pending request anymore.
			long elapsedMills = SystemClock.elapsedRealtime() - mBluetoothConnectionRequestTime;
			if (elapsedMills < 5000) return true;
			mBluetoothConnectionPending = false;
		}

		return false;
	}

	/**
	 * Requires the HEADSET proxy to be connected, at least one connected headset, and bluetooth
	 * enabled by the caller.
	 */
	private boolean isBluetoothHeadsetAvailable() {
		if (btServiceListener != null && btServiceListener.bluetoothHeadset != null) {
			if (btServiceListener.bluetoothHeadset.getConnectedDevices().size() > 0 && bluetoothEnabled) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This is a utility function for logging the current audio manager mode
	 *
	 * @param mode Audio manager mode.
	 *
	 * @return String containing descriptive mode, suitable for use in output.
	 */
	public static String modeToString(int mode) {
		String modeText = "";

		if (mode == AudioManager.MODE_CURRENT) {
			modeText = "CURRENT";
		}else if (mode == AudioManager.MODE_INVALID) {
			modeText = "INVALID";
		}else if (mode == AudioManager.MODE_IN_CALL) {
			modeText = "IN_CALL";
		}else if (mode == AudioManager.MODE_IN_COMMUNICATION) {
			modeText = "IN_COMMUNICATION";
		}else if (mode == AudioManager.MODE_NORMAL) {
			modeText = "NORMAL";
		}else if (mode == AudioManager.MODE_RINGTONE) {
			modeText = "RINGTONE";
		}
		else {
			// Modes not listed print with their number so logs stay readable.
			modeText = "UNDEFINED(" + mode + ")";
		}

		return modeText;
	}

	/**
	 * Driver specific: Notifies the native code that a device was added or removed.
	 *
	 * @param type    The type of device per the DeviceType enumeration.
	 * @param op      Operation per the DeviceOp enumeration.
	 * @param name    The name of the device added or removed.
	 * @param hasMic  Whether or not device has mic.
	 */
	private void onDeviceEvent(DeviceType type, DeviceOp op, String name, HasMic hasMic) {
		// Device events from receivers, the device callback and the bluetooth listener are
		// funnelled through the queue, so native code sees them on the support thread, never on
		// the callers' threads.
		NLog.i(LOG_TAG_ON_DEVICE_EVENT, "Device event type: " + type.toString() + ", op: " + op.toString() + ", name: " + name + ", hasMic: " + hasMic.toString());
		try
		{
			synchronized (stopThread) {
				NativeOnDeviceEvent onDeviceEvent = new NativeOnDeviceEvent();

				onDeviceEvent.obj = this;
				onDeviceEvent.type = type.getId();
				onDeviceEvent.op = op.getId();
				onDeviceEvent.name = name;
				onDeviceEvent.hasMic = hasMic.getId();

				runnableQueue.add(onDeviceEvent);

				stopThread.notifyAll();
			}
		}
		catch (Exception e)
		{
			NLog.e(LOG_TAG_ONDEVEVT_NOTIF_ERROR, "Notify new event on queue error: " + e);
		}
	}

	private void onUsbAudioDevicePlug(Intent intent) {
		int state = intent.getIntExtra("state", -1);
		int card = intent.getIntExtra("card", -1);
		int device = intent.getIntExtra("device", -1);
		boolean hasPlayback = intent.getBooleanExtra("hasPlayback", false);
		boolean hasCapture = intent.getBooleanExtra("hasCapture", false);

		String cardDevInfo = "";
		if (card != -1 || device != -1) {
			cardDevInfo = "card=" + card + ";device=" + device;
		}

		NLog.d(TAG, "AudioManager.USB_AUDIO_DEVICE_PLUG state:(" + state + ") : " + cardDevInfo + " hasPlayback=" + hasPlayback + " hasCapture=" + hasCapture);

		// Plug events for capture-only devices are ignored completely, both add and remove.
		if (!hasPlayback) return;

		switch (state) {
		case 0:
			usbDeviceConnected = false;
			usbAudioDevice = null;
			onDeviceEvent(DeviceType.DEVICE_TYPE_USB_DEVICE, DeviceOp.DEVICE_OP_REM, "", HasMic.HAS_MIC_UNKNOWN);
			break;
		case 1:
			String usbName = "USB Audio Device";
			// usbDeviceConnected is set only when card and device are both known and a device was
			// found for them. The add event is still sent otherwise, with the default name.
			if (card != -1 && device != -1) {
				usbAudioDevice = OpenSlesUsbDevice.getUsbAudioDevice(card, device);
				if (usbAudioDevice != null) {
					if (usbAudioDevice.getProductName() != null) {
						usbName = usbAudioDevice.getProductName();
					}
					usbDeviceConnected = true;
				}
			}

			if (hasCapture) {
				onDeviceEvent(DeviceType.DEVICE_TYPE_USB_DEVICE, DeviceOp.DEVICE_OP_ADD, usbName, HasMic.HAS_MIC_YES);
			}
			else {
				onDeviceEvent(DeviceType.DEVICE_TYPE_USB_DEVICE, DeviceOp.DEVICE_OP_ADD, usbName, HasMic.HAS_MIC_NO);
			}
			break;
		default:
			NLog.w(LOG_TAG_HEAD_PLG_STATE_UNKNWN, "Unknown USB_AUDIO_DEVICE_PLUG state: " + intent.getIntExtra("state", -1));
		}
	}

	private void poll() {
		boolean handled = false;
		// At most 10 queued notifications run per wake-up. Any left over wait for the next cycle,
		// which comes at once if more notifyAll calls arrived meanwhile or after
		// MONITOR_THREAD_POLL_PERIOD otherwise.
		for (int i = 0;i < 10; i++) {
			Runnable st = runnableQueue.poll();
			if (st == null)
				break;
			else {
				st.run();
				 handled = true;
			}
		}
		// Polling is skipped on any cycle that ran queued work. This keeps a route or mode just
		// delivered by an event from being overwritten at once by a system state that may not have
		// settled yet.
		if (!handled) {
			int mode = getMode();
			if (mode != currentMode) {
				NLog.i(LOG_TAG_POLL, "Mode changed from: " + modeToString(currentMode) + ", to: " + modeToString(mode));
				onModeChange(currentMode, mode);
				currentMode = mode;
			}
			int route = getRoute();
			// Only the speaker bit is compared. A move between earpiece, headset, USB or SCO is
			// not reported by polling, only speaker on versus off. For example, earpiece to
			// speaker is reported, but earpiece to wired headset is not.
			if ((route & Route.ROUTE_BUILTIN_SPEAKER.getId()) != (currentRoute & Route.ROUTE_BUILTIN_SPEAKER.getId())) {
				NLog.i(LOG_TAG_POLL, "Route changed from: " + routeToString(currentRoute) + ", to: " + routeToString(route));
				onRouteChange(currentRoute, route);
				currentRoute = route;
			}
		} else {
			NLog.w(LOG_TAG_POLL, "Polling route change while route just change - skipping !!!");
		}
	}

	/**
	 * This is a utility function for logging the current audio route
	 *
	 * @param route Route bit mask.
	 *
	 * @return String containing descriptive routes, suitable for use in output.
	 */
	public static String routeToString(int route) {
		String routeText = "";

		// Each known bit adds a "|" name and is cleared; leftover bits print as other(n). Example:
		// speaker plus earpiece gives "|SPEAKER|EARPIECE", and 0 gives "none".
		if ((route & Route.ROUTE_BUILTIN_SPEAKER.getId()) != 0) {
			routeText += "|SPEAKER";
			route &= ~Route.ROUTE_BUILTIN_SPEAKER.getId();
		}
		if ((route & Route.ROUTE_BLUETOOTH_SCO.getId()) != 0) {
			routeText += "|BLUETOOTH_SCO";
			route &= ~Route.ROUTE_BLUETOOTH_SCO.getId();
		}
		if ((route & Route.ROUTE_BLUETOOTH_A2DP.getId()) != 0) {
			routeText += "|BLUETOOTH_A2DP";
			route &= ~Route.ROUTE_BLUETOOTH_A2DP.getId();
		}
		if ((route & Route.ROUTE_WIRED_HEADSET.getId()) != 0) {
			routeText += "|HEADSET";
			route &= ~Route.ROUTE_WIRED_HEADSET.getId();
		}
		if ((route & Route.ROUTE_BUILTIN_EARPIECE.getId()) != 0) {
			routeText += "|EARPIECE";
			route &= ~Route.ROUTE_BUILTIN_EARPIECE.getId();
		}
		if ((route & Route.ROUTE_USB_DEVICE.getId()) != 0) {
			routeText += "|USB_DEVICE";
			route &= ~Route.ROUTE_USB_DEVICE.getId();
		}
		if (route != 0) {
			routeText += "other(" + route + ")";
		}

		if (routeText.equals("")) {
			routeText = "none";
		}

		return routeText;
	}

	/**
	 * Driver specific: Sets the global audio mode to the one indicated.
	 *
	 * @param mode The new mode.
	 */
	private int setModeNoNotify(int mode) {
		NLog.i(LOG_TAG_SET_MODE, "Setting mode to: " + modeToString(mode));
		audioManager.setMode(mode);

		int newMode = getMode();
		NLog.i(LOG_TAG_SET_MODE_VERIFY, "After setting mode it is: " + modeToString(newMode));
		return newMode;
	}

	/**
	 * Driver specific: Set Set audio route to the one indicated
	 *
	 * @param route The new route.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private int setRouteNoNotify(int route) {
		NLog.i(LOG_TAG_SET_ROUTE, "Setting route from: " + routeToString(currentRoute) + ", to: " + routeToString(route));

		// An empty mask changes nothing and reports the current route.
		if (route == 0) {
			NLog.w(LOG_TAG_SET_ROUTE_UNKWN, "Unknown route: " + routeToString(route));
			NLog.i(LOG_TAG_SET_ROUTE_VERIFY, "After setting route it is: " + routeToString(getRoute()));
			return getRoute();
		}

		// Routes not requested are torn down first so that they cannot keep priority in getRoute.
		// A speaker left on would mask SCO, for instance.
		if ((route & Route.ROUTE_BUILTIN_SPEAKER.getId()) == 0) {
			audioManager.setSpeakerphoneOn(false);
		}

		if ((route & Route.ROUTE_BLUETOOTH_SCO.getId()) == 0) {
			disconnectBluetoothAudio();
		}

		// This local shadows the field of the same name; the field is not changed here. USB has no
		// direct AudioManager switch, so routing to it only means turning the speaker off, and
		// only when no wired headset is plugged in.
		boolean usbDeviceConnected = usbDeviceSupported && (route & Route.ROUTE_USB_DEVICE.getId()) != 0;
		if (usbDeviceConnected) {
			if (!wiredHeadsetConnected) {
				NLog.d(TAG, "Adding route to USB device");
				audioManager.setSpeakerphoneOn(false);
			}
			else {
				NLog.d(TAG, "Cannot set route to USB device becuase Wired Headset is connected");
			}
			// Each handled bit is cleared so that whatever remains at the end is logged as
			// unknown.
			route &= ~Route.ROUTE_USB_DEVICE.getId();
		}

		if ((route & Route.ROUTE_BUILTIN_SPEAKER.getId()) != 0) {
			NLog.d(TAG, "Adding route to speaker");
			audioManager.setSpeakerphoneOn(true);
			route &= ~Route.ROUTE_BUILTIN_SPEAKER.getId();
		}

		if ((route & Route.ROUTE_BLUETOOTH_SCO.getId()) != 0) {
			NLog.d(TAG, "Adding route to bluetooth SCO");
			connectBluetoothAudio();
			route &= ~Route.ROUTE_BLUETOOTH_SCO.getId();
		}

		if ((route & Route.ROUTE_BLUETOOTH_A2DP.getId()) != 0) {
			NLog.d(TAG, "Adding route to bluetooth A2DP");
			audioManager.setBluetoothA2dpOn(true);
			route &= ~Route.ROUTE_BLUETOOTH_A2DP.getId();
		}

		if ((route & Route.ROUTE_WIRED_HEADSET.getId()) != 0) {
			NLog.d(TAG, "Adding route to headset");
			audioManager.setWiredHeadsetOn(true);
			route &= ~Route.ROUTE_WIRED_HEADSET.getId();
		}

		// Earpiece needs no call of its own; it is what getRoute reports once speaker, SCO,
		// headset and USB are all off.
		if ((route & Route.ROUTE_BUILTIN_EARPIECE.getId()) != 0) {
			NLog.d(TAG, "Adding route to earpiece");
			route &= ~Route.ROUTE_BUILTIN_EARPIECE.getId();
		}

		if (route != 0) {
			NLog.w(LOG_TAG_SET_ROUTE_UNKWN, "Unknown route: " + routeToString(route));
		}

		// The route actually reached is returned, not the one requested. Example: requesting
		// SPEAKER|BLUETOOTH_SCO turns both on, but getRoute then reports only SPEAKER because
		// speaker has priority.
		int newRoute = getRoute();
		NLog.i(LOG_TAG_SET_ROUTE_VERIFY, "After setting route it is: " + routeToString(newRoute));
		return newRoute;
	}

	/**
	 * Helper function to convert null ojects to (null). This is useful for writing.
	 *
	 * @param o object or string.
	 *
	 */
	public static String asString(Object o) {
		// Null becomes "(null)"; primitives passed here are boxed first.
		return (o == null) ? "(null)" : o.toString();
	}

	/**
	 * Driver specific: Dumps OpenSLES information.
	 *
	 * @param indentation A string containing the indentation spaces
	 *
	 * @return OpenSlesSupport data as a string
	 */
	public String dump(String indentation, String it) {
		String data= "";
		data += indentation + "context: " + asString(context) + "\n";
		data += indentation + "audioManager: " + asString(audioManager) + "\n";
		data += indentation + "nativeHandle: " + asString(nativeHandle) + "\n";
		data += indentation + "curentMode: " + asString(currentMode) + "\n";
		data += indentation + "currentRoute: " + asString(currentRoute) + "\n";
		data += indentation + "isNativeInitialized: " + asString(isNativeInitialized) + "\n";
		data += indentation + "audioIntentReciever: " + asString(audioIntentReciever) + "\n";
		data += indentation + "bluetoothEnabled: " + bluetoothEnabled + "\n";
		data += indentation + "expectingScoStarted: " + expectedScoStarted + "\n";
		data += indentation + "bluetoothAdapter: " + asString(bluetoothAdapter) + "\n";
		data += indentation + "btServiceListener: " + asString(btServiceListener)+ "\n";
		data+=indentation + "isBluetoothScoAvailableOffCall: ";
		data+=audioManager.isBluetoothScoAvailableOffCall() ? "true" : "false"; data+= "\n";
		data+=indentation + "isBluetoothScoOn: ";
		data+=audioManager.isBluetoothScoOn() ? "true" : "false"; data+= "\n";
		data+=indentation + "deviceFeatures: \n";
		if (context != null)
		{
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				FeatureInfo[] deviceFeatures = pm.getSystemAvailableFeatures();
				if (deviceFeatures != null) {
					for (int i = 0; i < deviceFeatures.length; i++) {
						// Feature lines use double indentation so they nest under
						// "deviceFeatures".
						data += indentation + indentation+ deviceFeatures[i].name + ": " + deviceFeatures[i].toString() + "\n";
					}
				}
			}
		}

		return data;
	}

	/**
	 * Get the audio manager local mode currently
	 *
	 * @return Local mode.
	 */
	public int getMode() {
		return audioManager.getMode();
	}

	/**
	 * Returns the currently refresh block size as indicated by the system
	 *
	 * @return Block size in samples (frames), 0 if the property cannot be queried.
	 */
	public int getNativeBlockSize() {
		int outputBuffSize = 0;
		String strValue;
		try {
			// getProperty is looked up by reflection. Any failure to find or invoke it returns 0.
			Method method = AudioManager.class.getMethod("getProperty", String.class);
			strValue = (String) method.invoke(audioManager, "android.media.property.OUTPUT_FRAMES_PER_BUFFER");
		}
		catch (Exception e) { return outputBuffSize; }

		if (strValue != null) outputBuffSize = Integer.parseInt(strValue);
		return outputBuffSize;
	}

	/**
	 * Returns the native sample rate of the system
	 *
	 * @return Sample rate in hertz, 0 if the property cannot be queried.
	 */
	public int getNativeSampleRate() {
		int outputSampleRate = 0;
		String strValue;

		try {
			Method method = AudioManager.class.getMethod("getProperty", String.class);
			// Same reflective lookup as the block size; failure returns 0.
			strValue = (String) method.invoke(audioManager, "android.media.property.OUTPUT_SAMPLE_RATE");
		}
		catch (Exception e) { return outputSampleRate; }

		if (strValue != null) outputSampleRate = Integer.parseInt(strValue);
		return outputSampleRate;
	}

    /**
     * Return the USB audio device, if connected
     *
     * @return OpenSlesUsbDevice giving USB audio device information. null if no device detected.
     */
    public OpenSlesUsbDevice getUsbAudioDevice() {
    	// Returns the device only when USB support is on, a device is marked connected, and its
    	// details were found.
    	if (usbDeviceSupported && usbDeviceConnected && usbAudioDevice != null) {
    		return usbAudioDevice;
    	}
    	else {
    		return null;
    	}
    }

	/**
	 * Driver specific: Initialize the OpenSlesSupport helper.
	 *
	 * @param ctx Application context.
	 * @param h1 Native handle to OpenSLES object.
	 * @param bluetooth Whether to enable blueooth audio.
	 * @param supportsUsbDevice Whether to support USB Audio device.
	 *
	 * @return INIT_SUCCESS, INIT_FAILED or INIT_INSUF_PERM.
	 */
	public int initialize(Context ctx, long h1, boolean bluetooth, boolean supportsUsbDevice) {
		Log.d(TAG, "java initialize nativeHandle: " + h1);
		Log.d(TAG, "java initialize this.nativeHandle: " + nativeHandle);

		// The permission is checked before any state is touched, so a denied result leaves the
		// object as it was.
		if (android.os.Build.VERSION.SDK_INT >= 23 && ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
		    NLog.w(LOG_TAG_INSUFFICIENT_PERM, "Insufficent permission - RECORD_AUDIO");
		    return INIT_INSUF_PERM;
		}

		if (nativeHandle != 0) {
			NLog.w(LOG_TAG_INIT_ALREADY, "Native handle is already set (" + nativeHandle + "), must already be initialized ignoring new native handle (" + h1 + ")");
			return INIT_FAILED;
		}

		context = ctx;
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		supportStarted = false;
		bluetoothEnabled = bluetooth;
		expectedScoStarted = false;
		usbDeviceSupported = supportsUsbDevice;
		if (usbDeviceSupported) {
			usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		}
		runnableQueue.clear();
		audioIntentReciever = new AudioIntentReceiver();

		// Non-critical intent
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
		context.registerReceiver(audioIntentReciever, intentFilter);

		intentFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		context.registerReceiver(audioIntentReciever, intentFilter);
		try {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (audioManager.isBluetoothScoAvailableOffCall()) {
				NLog.i("", "Bluetooth SCO is available off call");
			}
			else {
				NLog.w("", "Bluetooth SCO is not available off call");
			}
			if (bluetoothAdapter != null) {
				btServiceListener = new BTServiceListener();
				if (!bluetoothAdapter.getProfileProxy(context, btServiceListener, BluetoothProfile.HEADSET)) {
					NLog.w("", "Bluetooth failed obtaining HEADSET profile proxy");
				}
				else {
					NLog.d("", "Bluetooth successfully obtained HEADSET profile proxy");
				}
			}
		}
		catch (SecurityException e) {
			NLog.e("", "Security exception attempting to start bluetooth services : " + e);
			if (btServiceListener != null) {
				btServiceListener.shutdown();
			}
			btServiceListener = null;
			bluetoothAdapter = null;
		}

		// The mode and route are captured before the thread starts, so the first poll compares
		// against the startup state and does not report it as a change.
		currentMode = getMode();
		currentRoute = getRoute();

		// On native failure, shutdown releases receivers and the bluetooth proxy.
		// isNativeInitialized is still false here, so nativeShutdown is not called for a handle
		// that never initialized.
		if (!nativeInitialize(h1)) {
			NLog.w(LOG_TAG_INIT_NATIVE_FAIL, "Native initialize failed");
			shutdown(h1);
			nativeHandle = 0;
			return INIT_FAILED;
		}

		isNativeInitialized = true;
		Log.d(TAG, "java initialize after native this.nativeHandle: " + nativeHandle);

		stopThread.stop = false;
		thread = new Thread(this);

		boolean started = true;
		try {
			thread.start();
		}
		catch (Exception e) { started = false; }
		// If the thread fails to start, thread stays null and shutdown skips the stop and join.
		if (!started) {
			thread = null;
		}

		delayedThread = new HandlerThread("Support handler thread");
		delayedThread.start();
		delayedHandler = new Handler(delayedThread.getLooper());

		volumeObserver = new AudioStreamVolumeObserver(context);
		volumeObserver.start(this);


		// Track headset and USB audio device plug events
		if (Build.VERSION.SDK_INT >= 23 ) {

			audioDeviceCallback = new AudioDeviceCallback() {
				public AudioDeviceInfo sinkDevice = null; // USB output device
				public AudioDeviceInfo sourceDevice =null; // USB input device
				public boolean usbSinkAvailable = false;
				public boolean usbSourceAvailable = false;

				@TargetApi(Build.VERSION_CODES.M)
				@Override
				public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
					printAudioDeviceInfoList(LOG_TAG_DEVICE_ADDED, addedDevices);

					boolean usbDeviceAdded = false;
					for (AudioDeviceInfo device : addedDevices) {
						switch (device.getType()) {
						case AudioDeviceInfo.TYPE_WIRED_HEADSET:
							// A wired headset usually appears as separate sink and source entries.
							// The source side marks it as having a mic.
							if (device.isSource()) {
								wiredHeadsetConnected = true;
								onDeviceEvent(DeviceType.DEVICE_TYPE_HEADSET_PLUG, DeviceOp.DEVICE_OP_ADD, "", HasMic.HAS_MIC_YES);
							}
							else {
								onDeviceEvent(DeviceType.DEVICE_TYPE_HEADSET_PLUG, DeviceOp.DEVICE_OP_ADD, "", HasMic.HAS_MIC_NO);
							}
							break;
						case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
							wiredHeadsetConnected = true;
							onDeviceEvent(DeviceType.DEVICE_TYPE_HEADSET_PLUG, DeviceOp.DEVICE_OP_ADD, "", HasMic.HAS_MIC_NO);
							break;
						case AudioDeviceInfo.TYPE_USB_DEVICE:
							if (usbDeviceSupported) {
								usbDeviceAdded = true;
								if (device.isSink()) {
									usbSinkAvailable = true;
									sinkDevice = device;
								}
								if (device.isSource()) {
									usbSourceAvailable = true;
									sourceDevice = device;
								}
							}
							break;
						case AudioDeviceInfo.TYPE_USB_HEADSET:
							if (usbDeviceSupported) {
								usbDeviceAdded = true;
								if (device.isSource()) {
									usbSourceAvailable = true;
									sourceDevice = device;
								}
								if (device.isSink()) {
									usbSinkAvailable = true;
									sinkDevice = device;
								}
							}
							break;
						case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
						case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
							break;
						}
					} // end for
					// Sink and source seen in this and earlier callbacks are combined. An add is
					// reported only when this callback brought a USB device and a sink exists, with
					// the mic flag taken from whether a source was also seen; sourceDevice may be null.
					if (usbDeviceSupported && usbDeviceAdded && sinkDevice != null) {
						List<UsbDevice> usbDevices = hasUsbAudio();
						String sinkProductName = sinkDevice.getProductName().toString();

						if (usbSinkAvailable && usbSourceAvailable) {
							usbDeviceConnected = true;
							usbAudioDevice = OpenSlesUsbDevice.getUsbAudioDevice(sinkDevice, sourceDevice, usbDevices);
							onDeviceEvent(DeviceType.DEVICE_TYPE_USB_DEVICE, DeviceOp.DEVICE_OP_ADD, sinkProductName, HasMic.HAS_MIC_YES);
						}
						else if (usbSinkAvailable && !usbSourceAvailable) {
							usbDeviceConnected = true;
							usbAudioDevice = OpenSlesUsbDevice.getUsbAudioDevice(sinkDevice, sourceDevice, usbDevices);
							onDeviceEvent(DeviceType.DEVICE_TYPE_USB_DEVICE, DeviceOp.DEVICE_OP_ADD, sinkProductName, HasMic.HAS_MIC_NO);
						}
					}
				}

				@TargetApi(Build.VERSION_CODES.M)
				@Override
				public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
					printAudioDeviceInfoList(LOG_TAG_DEVICE_REMOVED, removedDevices);

					for (AudioDeviceInfo device : removedDevices) {
						switch (device.getType()) {
						case AudioDeviceInfo.TYPE_WIRED_HEADSET:
						case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
							wiredHeadsetConnected = false;
							onDeviceEvent(DeviceType.DEVICE_TYPE_HEADSET_PLUG, DeviceOp.DEVICE_OP_REM, "", HasMic.HAS_MIC_UNKNOWN);
							break;
						case AudioDeviceInfo.TYPE_USB_DEVICE:
						case AudioDeviceInfo.TYPE_USB_HEADSET:
							if (usbDeviceSupported) {
								// Only removal of the sink clears the USB state. Removing just the
								// input side leaves the device reported as connected.
								if (device.isSink()) {
									usbDeviceConnected = false;
									usbAudioDevice = null;
									sinkDevice = null;
									sourceDevice = null;
									usbSinkAvailable = false;
									usbSourceAvailable = false;
									onDeviceEvent(DeviceType.DEVICE_TYPE_USB_DEVICE, DeviceOp.DEVICE_OP_REM, "",HasMic.HAS_MIC_UNKNOWN);
								}
							}
							break;
						case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
						case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
							break;
						}
					}

				}
			};

			// A null handler makes the callbacks arrive on the main looper's thread.
			audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
		}
		else {
			// Critical intent - we need to ensure we get these so we can switch audio routes
			intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			context.registerReceiver(audioIntentReciever, intentFilter);
			if (usbDeviceSupported) {
				intentFilter = new IntentFilter("android.media.action.USB_AUDIO_DEVICE_PLUG");
				// registerReceiver returns the last sticky broadcast for this action. Replaying it
				// picks up a USB audio device that was already plugged in before registration.
				Intent stickyIntent = context.registerReceiver(audioIntentReciever, intentFilter);
				if (stickyIntent != null) {
					onUsbAudioDevicePlug(stickyIntent);
				}
			}
		}


		NLog.i(LOG_TAG_INIT_SUCCESS, "OpenSLES helper initialization successful");
		// Set last, because isInitialized gates both polling and startSupport.
		isJavaInitialized = true;

		return INIT_SUCCESS;
	}

	/**
	 * Informs calling thread whether or OpenSlesSupport initialized.
	 *
	 * @return boolean Whether or not the OpenSlesSupport initialized.
	 */
	public boolean isInitialized() {
		return isJavaInitialized;
	}

	 /**
	 * Driver specific: Notifies the native code audio stream volume.
	 *
	 * @param volume Volume between 0 and 1.
	 */
	public void onAudioStreamVolumeChanged(float volume) {
		NLog.i(LOG_TAG_ON_VOLUME_CHANGE, "Output volume: " + volume);
		try
		{
			synchronized (stopThread) {
				OnVolumeChangeRunnable volChangeRunnable = new OnVolumeChangeRunnable();
				volChangeRunnable.obj = this;
				volChangeRunnable.vol = volume;
				runnableQueue.add(volChangeRunnable);
				stopThread.notifyAll();
			}
		}
		catch (Exception e)
		{
			NLog.e(LOG_TAG_ONVOL_NOTIF_ERROR, "Volume change notify error: " + e);
		}
	}

	public void onModeChange(int from, int to) {
		NLog.i(LOG_TAG_ON_MODE_CHANGE, "Mode was changed from: " + modeToString(from) + ", to: " + modeToString(to));
		nativeOnModeChange(from, to);
	}

	public void onRouteChange(int from, int to) {
		NLog.i(LOG_TAG_ON_ROUTE_CHANGE, "Route changed from: " + routeToString(from) + ", to: " + routeToString(to));
		nativeOnRouteChange(from, to);
	}

	@Override
	public void run() {
		NLog.i(LOG_TAG_SUPP_THREAD_START, "Support thread started");
		boolean stopping = false;
		while (!stopping) {

			// isJavaInitialized is set only at the very end of initialize. The thread, already
			// started, idles until then instead of polling half-built state.
			if (isInitialized()) {
				try
				{
					poll();
				}
				catch (Exception e)
				{
					NLog.w(LOG_TAG_SUPP_THREAD_ERROR1, "Error running support thread poll: " + e);
				}
			}

			try
			{
				// The stop flag is read under the lock both before and after the wait. A stop set
				// during the wait ends the loop without another poll.
				synchronized (stopThread) {
					stopping = stopThread.stop;
					if (!stopping) {
						try {
							// The wait is bounded at 500 ms, so the system is polled at least that
							// often. The enqueue methods call notifyAll on this same monitor to
							// end the wait early when work arrives.
							stopThread.wait(MONITOR_THREAD_POLL_PERIOD);
						}
						catch (Exception e)
						{
							NLog.e(LOG_TAG_SUPP_THREAD_ERROR2, "Error running support thread wait: " + e);
						}
					}
					stopping = stopThread.stop;
				}
			}
			catch (Exception e)
			{
				NLog.e(LOG_TAG_SUPP_THREAD_ERROR3, "Error running support thread sync: " + e);
			}
		}

		NLog.i(LOG_TAG_SUPP_THREAD_STOP, "Support thread stopped");
	}

	/**
	 * Sets the initial OS Volume. Must be called after streams enabled.
	 *
	 */
	 public void setInitialOutputVolume() {
		 if (volumeObserver != null) {
			 volumeObserver.setInitialVolume();
		 }
	 }

	/**
	 * Driver specific: Sets the global audio mode to the one indicated.
	 *
	 * @param mode The new mode.
	 */
	public int setMode(int mode) {
		// The value the system reports after the change is stored, so the next poll compares
		// against it and raises no notification for a change this object made itself.
		currentMode = setModeNoNotify(mode);
		return currentMode;
	}

	/**
	 * Set Set audio route to the one indicated
	 *
	 * @param route The new route.
	 */
	public int setRoute(int route) {
		// As with setMode, the stored route is the one the system reports, so this call raises no
		// route-change notification.
		currentRoute = setRouteNoNotify(route);
		return currentRoute;
	}

	/**
	 * Driver specific: Shuts down OpenSlesSupport helper
	 *
	 * @param h1 Native object handle
	 */
	@SuppressLint("NewApi")
	public boolean shutdown(long h1) {
		Log.d(TAG, "nativeHandle: " + h1);
		Log.d(TAG, "this.nativeHandle: " + nativeHandle);
		// This is cleared first so the support thread stops polling before teardown begins.
		isJavaInitialized = false;
		if (thread != null) {
			if (!stopThread.stop) {
				try
				{
					synchronized (stopThread) {
						// The flag is set under the lock and notifyAll is called so the thread
						// leaves its 500 ms wait at once; join then waits for its final pass.
						stopThread.stop = true;
						stopThread.notifyAll();
						NLog.d(TAG, "Support thread stopping");
					}
				}
				catch (Exception e)
				{
					NLog.e(LOG_TAG_SHUT_NOTIF_ERROR, "Notify stopping thread threw exception: " + e);
				}
			}

			try {
				thread.join();
				NLog.d(TAG, "Support thread joined");
			}
			catch (Exception e) {
				NLog.e(LOG_TAG_SHUT_JOIN_ERROR, "Join of support thread threw exception: " + e);
			}

			thread = null;

		}
		if (delayedThread != null) {
			delayedThread.interrupt();
			// quitSafely, available from API 18, still runs messages already due, but a pending
			// SCO fallback check scheduled for later is dropped.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
				delayedThread.quitSafely();
			else
				delayedThread.quit();

			// join is retried until the thread really has exited, because an interrupt of the
			// calling thread ends join early.
			while(delayedThread.isAlive()) {
				try
				{
					delayedThread.join();
				} catch(InterruptedException e) {
					// No problem to be dealt here
				}
			}

			delayedHandler = null;
			delayedThread = null;
		}

		// This must run before bluetoothAdapter is cleared, because BTServiceListener.shutdown
		// closes the proxy through that field.
		if (btServiceListener != null) {
			btServiceListener.shutdown();
		}
		// SCO is forced off only when bluetooth was set up at initialize.
		boolean disableBluetoothAudio = (bluetoothAdapter != null);
		btServiceListener = null;
		bluetoothAdapter = null;
		if (audioIntentReciever != null) {
			// The receiver is unregistered before context is cleared at the end.
			context.unregisterReceiver(audioIntentReciever);
		}
		audioIntentReciever = null;
		if (audioManager != null) {
			if (audioDeviceCallback != null) {
				audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
				audioDeviceCallback = null;
			}
			if (disableBluetoothAudio) {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
			}
		}
		audioManager = null;
		// Native shutdown runs only after a successful nativeInitialize.
		if (isNativeInitialized) {
			isNativeInitialized = false;
			if (!nativeShutdown(h1)) {
				NLog.e(LOG_TAG_SHUT_NATIVE_ERROR, "Native shutdown failed");
			}
		}

		// Not yet created when native initialization fails on the first initialize
		if (volumeObserver != null) {
			volumeObserver.stop();
		}
		// Queued notifications are dropped and the tracked state is reset so a later initialize
		// starts clean.
		runnableQueue.clear();
		expectedScoStarted = false;
		context = null;
		currentMode = 0;
		currentRoute = 0;

		return true;
	}

	public void startBluetoothSco()
	{
		// The flag makes repeated starts call the AudioManager only once. It is set even when
		// bluetooth is disabled, so a later stopBluetoothSco still pairs with it.
		if (!expectedScoStarted) {
			if (bluetoothEnabled) {
				NLog.d(TAG, "Start Bluetooth SCO - expectedScoStarted: " + expectedScoStarted);
				audioManager.startBluetoothSco();
			}
			expectedScoStarted = true;
		}
		else {           	
			NLog.d(TAG, "Bluetooth SCO already starting");	        	
		}
	}

	/**
	 * Driver specific: Starts support monitoring thread
	 */
	public void startSupport() {
		if (!isInitialized()) {
			NLog.w(LOG_TAG_NOT_INITIALIZED, "startSupport() Java opensles support not initialized");
			return;
		}
		if (supportStarted == false) {
			supportStarted = true;
			NLog.d(TAG, "Support thread resuming");
		}

	}

	public void stopBluetoothSco()
	{
		// Stops only if a start was recorded, so repeated stops are ignored.
		if (expectedScoStarted) {
			NLog.d(TAG, "Stop Bluetooth SCO");
			audioManager.stopBluetoothSco();
			expectedScoStarted = false;
		}
		else {           	
			NLog.d(TAG, "Bluetooth SCO already stopped");	        	
		}
	}

	/**
	 * Driver specific: pauses support monitoring thread
	 */
	public void stopSupport() {
		// Unlike startSupport, this still clears the flag when not initialized.
		if (!isInitialized()) {
			NLog.w(LOG_TAG_NOT_INITIALIZED, "stopSupport() Java opensles support not initialized");
		}

		if (supportStarted == true) {
			supportStarted = false;
			NLog.d(TAG, "Support thread pausing");
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void printAudioDeviceInfoList(String logTag, AudioDeviceInfo[] devInfoList) {
		int i = 1;
		for(AudioDeviceInfo device : devInfoList) {
			NLog.d(logTag, "[" + i + "]" + device.getProductName().toString() + " " + audioDeviceTypeToString(device.getType()) + " isSink: " + device.isSink() + " isSource: " + device.isSource() + " channelCount: " + Arrays.toString(device.getChannelCounts()) + " sampleRates: " + Arrays.toString(device.getSampleRates()));
			i++;
		}
	}

	private String audioDeviceTypeToString(int type) {
		switch(type) {
		case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
			return "TYPE_BLUETOOTH_A2DP";
		case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
			return "TYPE_BLUETOOTH_SCO";
		case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
			return "TYPE_BUILTIN_EARPIECE";
		case AudioDeviceInfo.TYPE_BUILTIN_MIC:
			return "TYPE_BUILTIN_MIC";
		case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
			return "TYPE_BUILTIN_SPEAKER";
		case AudioDeviceInfo.TYPE_FM_TUNER:
			return "TYPE_FM_TUNER";
		case AudioDeviceInfo.TYPE_HDMI:
			return "TYPE_HDMI";
		case AudioDeviceInfo.TYPE_HDMI_ARC:
			return "TYPE_HDMI_ARC";
		case AudioDeviceInfo.TYPE_LINE_ANALOG:
			return "TYPE_LINE_ANALOG";
		case AudioDeviceInfo.TYPE_LINE_DIGITAL:
			return "TYPE_LINE_DIGITAL";
		case AudioDeviceInfo.TYPE_TELEPHONY:
			return "TYPE_TELEPHONY";
		case AudioDeviceInfo.TYPE_TV_TUNER:
			return "TYPE_TV_TUNER";
		case AudioDeviceInfo.TYPE_USB_ACCESSORY:
			return "TYPE_USB_ACCESSORY";
		case AudioDeviceInfo.TYPE_USB_DEVICE:
			return "TYPE_USB_DEVICE";
		case AudioDeviceInfo.TYPE_USB_HEADSET:
			return "TYPE_USB_HEADSET";
		case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
			return "TYPE_WIRED_HEADPHONES";
		case AudioDeviceInfo.TYPE_WIRED_HEADSET:
			return "TYPE_WIRED_HEADSET";
		case AudioDeviceInfo.TYPE_AUX_LINE:
			return "TYPE_AUX_LINE";
		case AudioDeviceInfo.TYPE_DOCK:
			return "TYPE_DOCK";
		case AudioDeviceInfo.TYPE_FM:
			return "TYPE_FM";
		case AudioDeviceInfo.TYPE_IP:
			return "TYPE_IP";
		case AudioDeviceInfo.TYPE_BUS:
			return "TYPE_BUS";
		case AudioDeviceInfo.TYPE_UNKNOWN:
			return "TYPE_UNKNOWN";
		default:
			return "";
		}
	}

	/**
	 *
	 * Stops and starts OS level volume monitoring and notifies OpenSlesSupport
	 * when the output stream volume changes.
	 */
	public class AudioStreamVolumeObserver {
		private AudioStreamVolumeContentObserver mAudioStreamVolumeContentObserver;
		private final Context mContext;

		/**
		 * ContentObserver class that marshals user callback to given Handler
		 * for the stream changes. Uses getOutputVolumeStreamType() to get stream type.
		 *
		 */
		public class AudioStreamVolumeContentObserver extends ContentObserver {
			private final AudioManager mAudioManager;
			private final OpenSlesSupport mOpenSlesSupport;
			private float mLastVolume;
			private int mAudioStreamType;

			/**
			 * Constructor to set up parameters for the ContentObserver and to set the user callback.
			 *
			 * @param handler the handler with which to marshal the user callback
			 * @param audioManager the audio manager to get stream volume
			 * @param openSlesSupport receiver of volume change notifications
			 */
			public AudioStreamVolumeContentObserver(Handler handler, AudioManager audioManager, OpenSlesSupport openSlesSupport) {
				super(handler);
				mAudioManager = audioManager;
				// Voice call is used only for this first reading. updateVolume re-reads the stream
				// type from native code each time.
				mAudioStreamType = AudioManager.STREAM_VOICE_CALL;
				mOpenSlesSupport = openSlesSupport;
				int currentVolume = audioManager.getStreamVolume(mAudioStreamType);
				int maxVolume = audioManager.getStreamMaxVolume(mAudioStreamType);
				// Volume is reported as a ratio of the stream's steps, for example 5 of 7 gives
				// about 0.714.
				mLastVolume = currentVolume / (float) maxVolume;
				// The initial level is queued straight away, so native code has a volume before
				// any change occurs.
				openSlesSupport.onAudioStreamVolumeChanged(mLastVolume);
			}

			/**
			 * Callback that is invoked when a change event occurs.
			 *
			 * @param selfChange whether or this observer caused the change
			 */
			@Override
			public void onChange(boolean selfChange) {
				updateVolume();
			}

			/**
			 * Queries the volume of the current output stream and notifies OpenSlesSupport
			 * if it differs from the last reported volume.
			 */
			public void updateVolume() {
				mAudioStreamType = mOpenSlesSupport.getOutputVolumeStreamType();
				int currentVolume = mAudioManager.getStreamVolume(mAudioStreamType);
				int maxVolume = mAudioManager.getStreamMaxVolume(mAudioStreamType);
				float volume = currentVolume / (float) maxVolume;
				// Only real changes are reported. The observer watches all of Settings.System, so
				// most wake-ups are for unrelated settings.
				if (volume != mLastVolume) {
					mLastVolume = volume;
					mOpenSlesSupport.onAudioStreamVolumeChanged(volume);
				}
			}
		}

		/**
		 * Sets the initial volume. Must be called once after sounds streams are initialized.
		 *
		 */
		public void setInitialVolume() {
			// This requires start to have run first, since it uses the observer created there.
			mAudioStreamVolumeContentObserver.updateVolume();
		}

		/**
		 * Constructor that is called to set up the context needed to observe changes to the
		 * output stream volume.
		 *
		 * @param context the environment the application is running in
		 */
		public AudioStreamVolumeObserver(Context context) {
			mContext = context;
		}

		/**
		 *
		 * Replaces any previous content observer with a new one registered on the system settings.
		 *
		 * @param openSlesSupport receiver of volume change notifications
		 */
		public void start(OpenSlesSupport openSlesSupport) {
			// Any earlier observer is unregistered first, so start can be called again without
			// leaving duplicate registrations.
			this.stop();

			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			// Without a Handler, onChange is called directly on the thread that dispatches the
			// change.
			mAudioStreamVolumeContentObserver = new AudioStreamVolumeContentObserver(null, audioManager, openSlesSupport);
			// Descendants are included so that the volume entries under the system settings
			// trigger it.
			mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mAudioStreamVolumeContentObserver);
		}

		/**
		 * Unregisters the content observer
		 *
		 */
		public void stop() {
			if (mAudioStreamVolumeContentObserver == null) {
				return;
			}
			mContext.getContentResolver().unregisterContentObserver(mAudioStreamVolumeContentObserver);
			mAudioStreamVolumeContentObserver = null;
		}
	}

	/**
	 * Driver specific: Bluetooth service listener obtain proxies for device plugin.
	 *
	 */
	public class BTServiceListener implements BluetoothProfile.ServiceListener
	{

		public BluetoothHeadset bluetoothHeadset = null;

		/**
		 * Driver specific: Bluetooth service connected callback. Intercepts connect event to set device ready
		 *
		 * @param profile Potocol ID.
		 * @param proxy   Protocol Proxy.
		 */
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			NLog.i(LOG_TAG_BTSERV_CONN, "Bluetooth service connected with profile: " + profile);
			if (profile == BluetoothProfile.HEADSET) {
				try
				{
					// The proxy is stored before the call that may throw SecurityException, so
					// later headset checks still see it.
					bluetoothHeadset = (BluetoothHeadset)proxy;
					List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
					for (BluetoothDevice device: devices) {
						// Every headset already connected when the proxy arrives is reported as an
						// add, with mic unknown.
						onDeviceEvent(DeviceType.DEVICE_TYPE_BLUETOOTH_SCO, DeviceOp.DEVICE_OP_ADD, device.getName(), HasMic.HAS_MIC_UNKNOWN);
					}
					if (devices.size() == 0) {
						NLog.i(LOG_TAG_BTSERV_CONN_HEAD, "Bluetooth service connected with headset profile but no devices found");
					}
				}
				catch (SecurityException e) {
					NLog.w(LOG_TAG_BTSERV_PERM, "Security exception attempting to use bluetooth services. Do you have the BLUETOOTH permission");
					NLog.d("", "Exception: " + e);
				}
			}
		}

		/**
		 * Driver specific: Bluetooth service disconnected callback. Intercepts disconnect event to set route.
		 *
		 * @param profile Potocol ID.
		 */
		@Override
		public void onServiceDisconnected(int profile) {
			NLog.i(LOG_TAG_BTSERV_DISC, "Bluetooth service disconnected with profile: " + profile);
			if (profile == BluetoothProfile.HEADSET) {
				bluetoothHeadset = null;
				// A single removal with an empty name stands for every headset, since the proxy is
				// gone.
				onDeviceEvent(DeviceType.DEVICE_TYPE_BLUETOOTH_SCO, DeviceOp.DEVICE_OP_REM, "", HasMic.HAS_MIC_UNKNOWN);
			}
		}

		/**
		 * Driver specific: Shutdown bluetooth handling.
		 *
		 */
		public void shutdown() {
			// Only a proxy that actually connected is closed.
			if (bluetoothHeadset != null) {
				bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
			}
		}
	}


	/**
	 * Driver specific: Audio BroadcastReceiver for headset and Bluetooth device insertion
	 *
	 */
	public class AudioIntentReceiver extends BroadcastReceiver {

		/**
		 * Handles the state of the Bluetooth SCO audio connection to a bluetooth headset. If the headset goes
		 * connected, set the route to SCO. If it goes disconnected, check again after a delay and fall back
		 * to another route if it is still disconnected.
		 *
		 * @param intent intent for bluetooth audio state changed intent.
		 */
		private void handleActionAudioStateChanged (Intent intent)
		{
			// This is kept in a field so the delayed check below can see a later state that
			// arrives within its one-second delay.
			mBluetoothHeadsetAudioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
			if (mBluetoothHeadsetAudioState == BluetoothHeadset.STATE_AUDIO_CONNECTED)
			{
				NLog.d(TAG, "Bluetooth BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED STATE_AUDIO_CONNECTED; supportStarted= " + supportStarted + " expectedScoStarted= " + expectedScoStarted);
				// supportStarted, toggled by startSupport and stopSupport, gates only this SCO
				// handling. The support thread keeps running either way.
				if (supportStarted)
				{
					NLog.d(TAG, "Request use of Bluetooth SCO headset for communications");
					audioManager.setBluetoothScoOn(true);
					if (isBluetoothHeadsetAvailable())
					{
						boolean isScoOn = audioManager.isBluetoothScoOn();
						boolean isScoSet = false;
						int route = getRoute();

						if ((route & Route.ROUTE_BLUETOOTH_SCO.getId()) > 0)
						{
							isScoSet = true;
						}
						boolean isCurRouteOnSco = false;
						if ((currentRoute & Route.ROUTE_BLUETOOTH_SCO.getId()) > 0)
						{
							isCurRouteOnSco = true;
						}
						// A route change is queued only when SCO is both on and winning in
						// getRoute, and the last reported route was not already SCO, so repeated
						// CONNECTED intents do not report it twice. With the speakerphone on,
						// getRoute reports speaker and nothing is queued.
						if (isScoOn && isScoSet && !isCurRouteOnSco)
						{
							route = Route.ROUTE_BLUETOOTH_SCO.getId();
							NLog.i(TAG, "Detected Bluetooth SCO connected - switching route to " + routeToString(route));
							enqueueRouteChange(route);
						}
					}
				}
			}
			else if (mBluetoothHeadsetAudioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
			{
				NLog.d(TAG, "Bluetooth BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED STATE_AUDIO_DISCONNECTED; spportStarted= " + supportStarted + " expectedScoStarted= " + expectedScoStarted);
				if (supportStarted)
				{
					NLog.d(TAG, "Request turn off Bluetooth SCO headset for communications");
					audioManager.setBluetoothScoOn(false);
					NLog.d(TAG, "Bluetooth SCO delay checking if SCO DISCONNECTED");
					// SCO often drops briefly. The fallback is decided one second later on the
					// delayed handler thread, and only if SCO is still off and the last state seen
					// is still DISCONNECTED.
					delayedHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (supportStarted && isBluetoothHeadsetAvailable()) {
								if (!audioManager.isBluetoothScoOn() && mBluetoothHeadsetAudioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED )
								{
									NLog.d(TAG, "Bluetooth SCO delayed check - SCO still disconnected; isScoOn = " + audioManager.isBluetoothScoOn() + "; scoState= " + mBluetoothHeadsetAudioState);
									int route = getRoute();
									// getRoute returns a single id, so this picks that id. When it
									// is SCO, which cannot be the case after the check above, the
									// choice would fall to the earpiece.
									if ((route & Route.ROUTE_BUILTIN_SPEAKER.getId()) > 0)
									{
										route = Route.ROUTE_BUILTIN_SPEAKER.getId();
									}
									else if ((route & (Route.ROUTE_WIRED_HEADSET.getId())) > 0) {
										route = Route.ROUTE_WIRED_HEADSET.getId();
									}
									else if ((route & (Route.ROUTE_USB_DEVICE.getId())) > 0) {
										route = Route.ROUTE_USB_DEVICE.getId();
									}
									else {
										route = Route.ROUTE_BUILTIN_EARPIECE.getId();
									}

									NLog.i(TAG, "Detected Bluetooth SCO disconnected - fallback to " + routeToString(route));
									enqueueRouteChange(route);
								}
								else {
									NLog.d(TAG, "Bluetooth SCO delayed check - SCO connected again; isScoOn = " + audioManager.isBluetoothScoOn() + "; scoState= " + mBluetoothHeadsetAudioState);
								}
							}

						}
					}, 1000);
				}
			}
		}

		/**
		 * Debugging non critical intent handler
		 *
		 * @param context context
		 * @param intent intent for bluetooth audio state changed intent.
		 */
		private boolean onReceiveDebugging(Context context, Intent intent) {
			boolean intentHandled = false;
			try
			{
				/* Debug non critical intents */
				if (intent.getAction().equals(android.content.Intent.ACTION_DOCK_EVENT))
				{
					// Dock events are only logged. They return true so onReceive does not report
					// them as unexpected.
					NLog.d(TAG, "ACTION_DOCK_EVENT: " + intent.toString() + ", " + intent.getExtras().toString() + ", " + intent.getExtras().keySet().toString());
					intentHandled = true;
				}

			}
			catch (Exception e)
			{
				NLog.e(LOG_TAG_INTENT_DEBUG_ERROR,  "Exception handling non-critical debug intent: " + e);
			}
			return intentHandled;
		}

		/**
		 * Driver specific: Audio Broadcast Receiver receive callback.
		 * Receieve headset and bluetooth connection broadcasts and set route accordingly.
		 *
		 * @param context Context.
		 * @param intent  Intent from headset or Bluetooth Broadcaster.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(android.content.Intent.ACTION_HEADSET_PLUG)) {
				switch(intent.getIntExtra("state", -1)) {
				// The "state" extra: 0 means unplugged and 1 means plugged. Any other value,
				// including a missing extra (-1), is only logged.
				case 0:
					wiredHeadsetConnected = false;
					onDeviceEvent(DeviceType.DEVICE_TYPE_HEADSET_PLUG, DeviceOp.DEVICE_OP_REM, "", HasMic.HAS_MIC_UNKNOWN);
					break;
				case 1:
					String name = "(Unknown)";
					if (intent.getStringExtra("name") != null) {
						name = intent.getStringExtra("name");
					}
					wiredHeadsetConnected = true;
					// The "microphone" extra maps 0 to no mic and 1 to mic; anything else,
					// including missing, becomes unknown.
					switch (intent.getIntExtra("microphone", -1))
					{
					case 0:
						onDeviceEvent(DeviceType.DEVICE_TYPE_HEADSET_PLUG, DeviceOp.DEVICE_OP_ADD, name, HasMic.HAS_MIC_NO);
						break;
					case 1:
						onDeviceEvent(DeviceType.DEVICE_TYPE_HEADSET_PLUG, DeviceOp.DEVICE_OP_ADD, name, HasMic.HAS_MIC_YES);
						break;
					default:
						onDeviceEvent(DeviceType.DEVICE_TYPE_HEADSET_PLUG, DeviceOp.DEVICE_OP_ADD, name, HasMic.HAS_MIC_UNKNOWN);
					}
					break;
				default:
					NLog.w(LOG_TAG_HEAD_PLG_STATE_UNKNWN, "Unknown ACTION_HEADSET_PLUG state: " + intent.getIntExtra("state", -1));
				}
			}
			else if (intent.getAction().equals(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				NLog.d(TAG, "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: " + intent.toString() + ", " + intent.getExtras().toString() + ", " + intent.getExtras().keySet().toString());
				int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
				BluetoothDevice bluetoothDevice = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (state == BluetoothHeadset.STATE_CONNECTED) {


					NLog.d(TAG, "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED state:(CONNECTED:" + state +") : " + bluetoothDevice.getName());
					String name = bluetoothDevice.getName();

					// A connected headset is reported only when SCO can be used outside a phone
					// call. Clearing expectedScoStarted lets the next startBluetoothSco call the
					// AudioManager again.
					if (audioManager.isBluetoothScoAvailableOffCall())
					{
						onDeviceEvent(DeviceType.DEVICE_TYPE_BLUETOOTH_SCO, DeviceOp.DEVICE_OP_ADD, name, HasMic.HAS_MIC_UNKNOWN);
						expectedScoStarted = false;
					}
					else
					{
						NLog.d(TAG, "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED ignoring as SCO bluetooth is NOT available off call");
					}
				} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {

					NLog.d(TAG, "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED state:(" +state+") : " + bluetoothDevice.getName());
					onDeviceEvent(DeviceType.DEVICE_TYPE_BLUETOOTH_SCO, DeviceOp.DEVICE_OP_REM, "", HasMic.HAS_MIC_UNKNOWN);
					// The removal is reported before SCO is stopped; stopBluetoothSco itself does
					// nothing unless a start was recorded.
					stopBluetoothSco();

				}
			} else if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
				handleActionAudioStateChanged(intent);
			} else if (intent.getAction().equals("android.media.action.USB_AUDIO_DEVICE_PLUG")) {
				onUsbAudioDevicePlug(intent);
			} else if (!onReceiveDebugging(context, intent))
			{
				// Log the fact that we got an intent we weren't expecting
				NLog.w(LOG_TAG_INTENT_UNKNWN, "Unexpected intent action: " + intent.getAction() + ", details: " + intent.toString() + ", " + intent.getExtras().toString() + ", " + intent.getExtras().keySet().toString());
			}
		}
	}

	/*
	 * Native funtions
	 */
	private native boolean nativeInitialize(long h1);
	private native boolean nativeShutdown(long h1);
	private native void nativeOnRouteChange(int from, int to);
	private native void nativeOnDeviceEvent(int type, int op, String name, int hasMic);
	private native void nativeOnModeChange(int from, int to);
	private native void nativeOnVolumeChange(float volume);
	private native int getOutputVolumeStreamType();
	private native void nativeLog(int level, String tag, String msg);

};
