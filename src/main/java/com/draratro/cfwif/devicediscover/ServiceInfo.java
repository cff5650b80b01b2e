/*
 * One entry of DeviceInfo.Service; each field defaults to an empty string.
 */
package com.draratro.cfwif.devicediscover;

public class ServiceInfo {
	public String ServiceType = new String("");
	public String ControlUrl  = new String("");
	public String EventSubUrl = new String("");
	public String ScpdUrl     = new String("");

	ServiceInfo() {}
}
