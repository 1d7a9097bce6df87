/*
 * Stand-in for com.zalsalin.voice.dvcl.OpenSlesDeviceTypes, the vendor's audio route and device
 * event codes (not served by any registry). OpenSlesSupport ORs and masks the Route ids, so each
 * one is a distinct single bit. The other ids only go to native code and are distinct numbers.
 */
package com.zalsalin.voice.dvcl;

public class OpenSlesDeviceTypes {

	public enum Route {
		ROUTE_BUILTIN_SPEAKER(1),
		ROUTE_BLUETOOTH_SCO(1 << 1),
		ROUTE_BLUETOOTH_A2DP(1 << 2),
		ROUTE_WIRED_HEADSET(1 << 3),
		ROUTE_BUILTIN_EARPIECE(1 << 4),
		ROUTE_USB_DEVICE(1 << 5);

		private final int id;

		Route(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	public enum DeviceType {
		DEVICE_TYPE_HEADSET_PLUG(0),
		DEVICE_TYPE_BLUETOOTH_SCO(1),
		DEVICE_TYPE_USB_DEVICE(2);

		private final int id;

		DeviceType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	public enum DeviceOp {
		DEVICE_OP_ADD(0),
		DEVICE_OP_REM(1);

		private final int id;

		DeviceOp(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	public enum HasMic {
		HAS_MIC_YES(0),
		HAS_MIC_NO(1),
		HAS_MIC_UNKNOWN(2);

		private final int id;

		HasMic(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}
}
