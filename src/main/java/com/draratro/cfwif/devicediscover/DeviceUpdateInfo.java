/*
 * Carries one device status event: postEventFromNative fills every field from its native
 * arguments, then DeviceDiscover.postEvent hands it to the registered listener.
 */
package com.draratro.cfwif.devicediscover;

// DeviceUpdateInfo
//   - DeviceDiscoverJni.java
//   - DeviceDiscover.java
public class DeviceUpdateInfo {
	public String DeviceId      = new String("");//デバイスのイベント発行元UUID
	public String DeviceName    = new String("");
	public String MacAddress    = new String("");
	public String Nickname      = new String("");
	public int    Priority      = 0;
	public int    MediaCategory = 0;
	public int DeviceState = 0; //デバイスの状態
	                            //ssdp:alive=1,ssdp:byebye=2,フラッシュ=0

	DeviceUpdateInfo() {}
}
