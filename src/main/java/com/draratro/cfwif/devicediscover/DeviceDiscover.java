package com.draratro.cfwif.devicediscover;

import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Thin wrapper over DeviceDiscoverJni. The JNI field is static, and DeviceDiscoverJni also keeps
 * its owner in a static field. Each new DeviceDiscover therefore replaces the shared instance, and
 * native events reach only the most recently constructed one.
 */
public final class DeviceDiscover {
	
	// Log tag
	private static final String TAG = "CFW";

	// JNI instance
	private static DeviceDiscoverJni mDeviceDiscoverJni = null;
	
	// Callback instance
	private OnNotifyDeviceStatusListener  mNotify = null;

	// Device notify event
	public static final int EVENT_TYPE_ADDED      = 0;
	/**
	 * Passed unchanged to OnNotifyDeviceStatus as EventType.
	 */
	public static final int EVENT_TYPE_REMOVED    = 1;
	public static final int EVENT_TYPE_UPDATED    = 2;

	// Search type
	public static final int SEARCH_TYPE_SSDP    = 0;
	public static final int SEARCH_TYPE_BONJOUR = 1;
	
    // Device Status
	public static final int DEVICE_STATE_UNKNOWN      = 0;
	/**
	 * States range from 0 to 4; DEVICE_STATE_ERROR is the highest value.
	 */
	public static final int DEVICE_STATE_ONLINE       = 1;
	public static final int DEVICE_STATE_OFFLINE      = 2;
	public static final int DEVICE_STATE_DISCONNECTED = 3;
	public static final int DEVICE_STATE_ERROR        = 4;

	// Return value
	public static final int DD_FAILED  = -1;
	/**
	 * DD_SUCCESS is 0, the same value Start and Stop report on success.
	 */
	public static final int DD_SUCCESS = 0;
	
	
	
	/**
	 * DeviceDiscover
	 * @brief Construct
	 * @param Interface      Interface name (default eth0)
	 * @param SearchTarget   Search key on SSDP (default ssdp:all)
	 * @return none
	 */
	public DeviceDiscover(String Interface, String SearchTarget) {
		String netif;
		String st;
		
		// Only null falls back to the default; an empty string is passed through as is.
		if (Interface == null) {
			netif = "eth0";
		} else {
			netif = Interface;
		}
		
		if (SearchTarget == null) {
			st = "ssdp:all";
		} else {
			st = SearchTarget;
		}
		
		// This only stores the values. The native Construct runs later, in Initialize, so call
		// Initialize before Start or any query.
		mDeviceDiscoverJni = new DeviceDiscoverJni(netif, st, this);
	}
	
	
	
	/**
	 * postEvent
	 * @brief Called from native layer
	 * @param EventType   Device notify type
	 * @param UpdateInfo  Device notify information  
	 * @return none
	 */
	public void postEvent(int EventType, DeviceUpdateInfo UpdateInfo) {
		// mNotify starts null. SetDeviceStatusCallback must run before the native layer can post,
		// or this call throws NullPointerException.
		mNotify.OnNotifyDeviceStatus(EventType, UpdateInfo);
	}
	
	
	
	/**
	 * Initialize
	 * @brief Enable to do SSDP Search
	 * @param  none
	 * @return none
	 */
	public void Initialize() {
		// Hands the interface and search target resolved in the constructor to the native
		// Construct.
		mDeviceDiscoverJni.Initialize();
	}
	
	
	
	/**
	 * Finalize
	 * @brief Disable to do SSDP Search
	 * @param  none
	 * @return none
	 */
	public void Finalize() {
		mDeviceDiscoverJni.Finalize();
	}
	
	
	
	/**
	 * SetDeviceStatusCallback
	 * @brief Set device information notify callback method
	 * @param  Callback  Call back method to notify device status
	 * @return none
	 */
	public void SetDeviceStatusCallback(OnNotifyDeviceStatusListener Callback) {
		// Register Callback method
		mNotify = Callback;
		
		// Register Callback instance
		mDeviceDiscoverJni.SetDeviceStatusCallback(new WeakReference<DeviceDiscoverJni>(mDeviceDiscoverJni));
	}
	
	
	
	/**
	 * Start
	 * @brief Start search operation
	 * @param  none
	 * @return 0         ... Success
	 *         otherwise ... Error
	 */
	public int Start() {
		// The native result is returned unchanged: 0 means success, and any other value is an
		// error.
		return mDeviceDiscoverJni.Start();
	}
	
	
	
	/**
	 * Stop
	 * @brief Stop search operation
	 * @param  none
	 * @return 0         ... Success
	 *         otherwise ... Error
	 */
	public int Stop() {
		return mDeviceDiscoverJni.Stop();
	}
	
	
	
	/**
	 * GetNumOfDevices
	 * @brief Get number of discovered devices
	 * @param SearchKey[]  Keyword for search (e.g MediaServer, MediaRenderer)
	 * @return not negative value ... Number of discovered devices
	 *         negative value	  ... Error
	 */
	public int GetNumOfDevices(String[] SearchKey) {
		// A negative result is an error, not a count; check the sign before using it.
		return mDeviceDiscoverJni.GetNumOfDevices(SearchKey);
	}
	
	
	
	/**
	 * GetDeviceList
	 * @brief Get devices information from database 
	 * @param StartingIndex Starting index of device list
	 * @param RequestedCount Requested count for device list
	 * @param SearchKey[]  Keyword for search (e.g MediaServer, MediaRenderer)
	 * @return DeviceInfo[] ... Get device information
	 * @return null         ... Get device information failed 
	 */
	public DeviceInfo[] GetDeviceList(int StartingIndex, int RequestedCount, String[] SearchKey) {
		// Null signals failure, so callers must check before indexing.
		return mDeviceDiscoverJni.GetDeviceList(StartingIndex, RequestedCount, SearchKey);
	}
	
	
	
	/**
	 * GetDeviceInfo
	 * @brief Get a devices information from database
	 * @param DeviceId  Device ID (Vendor specific)
	 * @return DeviceInfo ... Get device information
	 * @return null ... Get device information failed
	 */
	public DeviceInfo GetDeviceInfo(String DeviceId) {
		// Null when the native lookup fails or the ID is unknown to the native layer.
		return mDeviceDiscoverJni.GetDeviceInfo(DeviceId);
	}

	
	
	/**
	 * SearchDevice
	 * @brief Search for devices
	 * @param SearchKey  Keyword for search (e.g MediaServer, MediaRenderer)
	 * @return DD_SUCCESS ... Success
	 *         DD_FAILED  ... Error
	 */
	public int SearchDevice(String SearchKey) {
		return mDeviceDiscoverJni.SearchDevice(SearchKey);
	}
	
	
	
	/**
	 * RemoveAllDeviceList
	 * @brief  Device information cleanup
	 * @param  none
	 * @return DD_SUCCESS ... Success
	 *         DD_FAILED  ... Error
	 */
	public int RemoveAllDeviceList() {
		return mDeviceDiscoverJni.RemoveAllDeviceList();
	}

	
	
	/**
	 * dispDeviceInfo
	 * @brief Display Device Information (for Debug)
	 * @param Info	Device Information
	 * @return none
	 */
	private void dispDeviceInfo(DeviceInfo Info) {
		// Logs at verbose level for debugging only. A null Info logs nothing.
		int	i=0;
		if (Info != null) {
			Log.v(TAG, "DDURL: "        + Info.DeviceDescriptionURL);
			Log.v(TAG, "DeviceState: "  + Info.DeviceState);
			Log.v(TAG, "IpAddress: "    + Info.IpAddress);
			Log.v(TAG, "MacAddress: "   + Info.MacAddress);
			Log.v(TAG, "DeviceType: "   + Info.DeviceType);
			Log.v(TAG, "DeviceName: "   + Info.DeviceName);
			Log.v(TAG, "Manufacturer: " + Info.Manufacturer);
			Log.v(TAG, "ModelName: "    + Info.ModelName);
			Log.v(TAG, "DeviceID: "     + Info.DeviceId);
			Log.v(TAG, "PortNumber: "   + Info.PortNumber);

			// Service, X_DLNADOC and IconList default to empty arrays, so these loops run zero
			// times unless the native layer fills them.
			for (i=0;i<Info.Service.length;i++) {
				Log.v(TAG, "Service ==== ["+i+"] ====");
				Log.v(TAG, " ServiceType: " + Info.Service[i].ServiceType);
				Log.v(TAG, " ControlUrl : " + Info.Service[i].ControlUrl);
				Log.v(TAG, " EventSubUrl: " + Info.Service[i].EventSubUrl);
				Log.v(TAG, " ScpdUrl    : " + Info.Service[i].ScpdUrl);
			}
			
			Log.v(TAG, "PrentationURL: "      + Info.PresentationURL);
			Log.v(TAG, "ModelDescription: "   + Info.ModelDescription);
			Log.v(TAG, "ModelNumber: "        + Info.ModelNumber);
			Log.v(TAG, "ManufacturerURL: "    + Info.ManufacturerURL);
			Log.v(TAG, "ModelURL: "           + Info.ModelURL);
			Log.v(TAG, "SerialNumber: "       + Info.SerialNumber);
			Log.v(TAG, "UPC: "                + Info.UPC);
			
			for (i=0;i<Info.X_DLNADOC.length;i++) {
				Log.v(TAG, "X_DLNADOC: " + Info.X_DLNADOC[i]);
			}
			
			Log.v(TAG, "X_DLNACAP: "          + Info.X_DLNACAP);
			Log.v(TAG, "X_AvPhysicalUnitInfo: " + Info.X_AvPhysicalUnitInfo);
			Log.v(TAG, "X_AvServerInfo: "       + Info.X_AvServerInfo);

			for (i=0;i<Info.IconList.length;i++) {
				Log.v(TAG, "------- IconList["+i+"] -------");
				Log.v(TAG, " Mimetype: " + Info.IconList[i].Mimetype);
				Log.v(TAG, " Width/Height/Depth : "
						    +       Info.IconList[i].Width
						    + " / " + Info.IconList[i].Height
						    + " / " + Info.IconList[i].Depth);
				Log.v(TAG, " URL    : " + Info.IconList[i].URL);
			}
		}
	}
	
	
	
	/**
	 * OnNotifyDeviceStatusListener
	 * @brief Callback methods to notification device information 
	 */
	public interface OnNotifyDeviceStatusListener {
		/**
		 * Receives an EVENT_TYPE_* value and the DeviceUpdateInfo built in
		 * DeviceDiscoverJni.postEventFromNative.
		 */
		public void OnNotifyDeviceStatus (int EventType, final DeviceUpdateInfo UpdateInfo);
	}
}
