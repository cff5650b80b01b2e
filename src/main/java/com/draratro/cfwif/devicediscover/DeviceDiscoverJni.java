package com.draratro.cfwif.devicediscover;

/**
 * Package-private bridge to the "devicediscover" native library. All state is static and shared by
 * every instance.
 */
class DeviceDiscoverJni {

	// Load Native library
	static {
		// Runs once, when the class is first used. If the library is missing, this throws
		// UnsatisfiedLinkError, which then surfaces from the DeviceDiscover constructor.
		System.loadLibrary("devicediscover");
	}
	
	
	/**
	 * Static, so the latest constructor call wins. postEventFromNative always delivers to this
	 * instance.
	 */
	private static DeviceDiscover mDeviceDiscover = null;
	private static String mNetIf = null;
	private static String mSt = null;
	
	
	/**
	 * DeviceDiscoverJni
	 * @brief Construct
	 * @param netif  network interface name (default eth0)
	 * @param st     Search key on SSDP (default ssdp:all)
	 * @param dd     Owner instance notified of device events
	 * @return none
	 */
	public DeviceDiscoverJni(String netif, String st, DeviceDiscover dd) {
		mNetIf = netif;
		mSt = st;
		mDeviceDiscover = dd;
	}
	
	
	/**
	 * Initialize
	 * @brief Enable to do SSDP Search
	 * @param  none
	 * @return none
	 */
	public void Initialize() {
		// Native Construct receives the values stored by the constructor, never null, because
		// DeviceDiscover substitutes defaults.
		Construct(mNetIf,mSt);
	}
	
	
	/**
	 * Finalize
	 * @brief Disable to do SSDP Search
	 * @param  none
	 * @return none
	 */
	public native void Finalize();
	
	
	/**
	 * Construct
	 * @brief Construct
	 * @param netif  Network interface name (default eth0)
	 * @param st     Search key on SSDP (default ssdp:all)
	 * @return none
	 */
	public native void Construct(String netif, String st);
	
	
	/**
	 * GetNumOfDevices
	 * @brief Get number of discoverd devices
	 * @return not negative value ... Number of discoverd devices
	 * @return negative value ... Error
	 */
	public native int GetNumOfDevices(String[] SearchKey);
	
	
	/**
	 * GetDeviceList
	 * @brief Generate device list
	 * @param StartingIndex  Starting index of device list
	 * @param RequestedCount Requested count for device list
	 *
	 * @return DeviceInfo[] ... Get device information
	 * @return null         ... Get device information failed 
	 */
	public native DeviceInfo[] GetDeviceList(int StartingIndex,
											 int RequestedCount,
											 String[] SearchKey);
	
	
	/**
	 * Start
	 * @brief Start to get device information
	 * @param none
	 * @return 0 ... Start operation succeeded 
	 * @return otherwise  ... Start operation failed 
	 */
	public native int Start();
	
	
	/**
	 * Stop
	 * @brief  Stop to get device informataion
	 * @param  none
	 * @return 0         ... Stop operation succeeded
	 *         otherwise ... Stop operation failed
	 */
	public native int Stop();
	
	
	/**
	 * GetDeviceInfo
	 * @brief Get a devices information from database
	 * @param DeviceId ... Device ID (vendor specific)
	 * @return DeviceInfo ... Get device information
	 * @return null	... Get device information failed
	 */
	public native DeviceInfo GetDeviceInfo(String DeviceId);
	
	
	/**
	 * SearchDevice
	 * @brief Search for devices
	 * @param SearchKey  Keyword for search (e.g MediaServer, MediaRenderer)
	 * @return DD_SUCCESS... Search succeeded
	 * @return DD_FAILED ... Search failed
	 */
	public native int SearchDevice(String SearchKey);
	
	
	/**
	 * RemoveAllDeviceList
	 * @brief Device information cleanup
	 * @return DD_SUCCESS ... Success
	 * @return DD_FAILED  ... Error
	 */
	public native int RemoveAllDeviceList();
	
	
	/**
	 * SetDeviceStatusCallback
	 * @brief Set device information notify callback method
	 * @param  Callback  Callback instance reference
	 * @return none
	 */
	public native void SetDeviceStatusCallback(Object Callback);
	
	
	/**
	 * postEventFromNative
	 * @brief Called from native layer
	 * @param obj  Instance
	 * @param EventType  Device status notify type
	 * @param DeviceId	Device ID
     * @param DeviceName	Device Name
     * @param Macaddress	MAC address
     * @param Nickname	Nickname
     * @param Priority	Priority
     * @param MediaCategory	Media category
     * @param DeviceState	Device state
	 * @return none
	 */
	private static void postEventFromNative (Object obj, int EventType,
											 String DeviceId,
											 String DeviceName,
											 String Macaddress,
											 String Nickname,
											 int    Priority,
											 int    MediaCategory,
											 int DeviceState) {
		// The native layer calls this static method by name and signature. Renaming it or changing
		// its parameters breaks those calls even though it is private. The obj argument is not
		// read here.
		DeviceUpdateInfo UpdateInfo = new DeviceUpdateInfo();

		UpdateInfo.DeviceId      = DeviceId;
		UpdateInfo.DeviceName    = DeviceName;
		UpdateInfo.MacAddress    = Macaddress;
		UpdateInfo.Nickname      = Nickname;
		UpdateInfo.Priority      = Priority;
		UpdateInfo.MediaCategory = MediaCategory;
		UpdateInfo.DeviceState   = DeviceState;
		// mDeviceDiscover is null until a DeviceDiscoverJni has been constructed.
		mDeviceDiscover.postEvent(EventType, UpdateInfo);
	}
}
