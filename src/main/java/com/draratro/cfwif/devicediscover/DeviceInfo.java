/*
 * Holds one device's description as returned by DeviceDiscover.GetDeviceList and GetDeviceInfo.
 * Every field starts as an empty string, an empty array or -1, so dispDeviceInfo can loop over
 * Service, X_DLNADOC and IconList without null checks.
 */
package com.draratro.cfwif.devicediscover;

public class DeviceInfo {
	public String DeviceDescriptionURL = new String(""); // 基本ディスクリプションURL、通常はSSDPのLOCATIONがここに入る
	public String DeviceState          = new String(""); // 本デバイスの状態（ssdp:alive/byebye/フラッシュ）
	public String IpAddress            = new String(""); // デバイスのIPアドレス
	public String MacAddress           = new String(""); // デバイスのMACアドレス

	public String DeviceType     = new String(""); // DLNAデバイスタイプ
	public String DeviceName     = new String(""); // DLNAデバイス名
	public String Manufacturer   = new String(""); // DLNAデバイス製造者
	public String ModelName      = new String(""); // DLNAデバイスモデル名
	public String DeviceId       = new String(""); // DLNAデバイスユニークID(UUID)
	/**
	 * -1 stays when no port is set, because a real port is never negative.
	 */
	public int PortNumber        = -1; // ポート番号

	public ServiceInfo[] Service        = new ServiceInfo[0];

	public String PresentationURL       = new String(""); // プレゼンテーションURL
	public String ModelDescription      = new String(""); // モデル概要
	public String ModelNumber           = new String(""); // モデル番号
	public String ManufacturerURL       = new String(""); // 製造者URL
	public String ModelURL              = new String(""); // モデルURL
	public String SerialNumber          = new String(""); // 商品のシリアルナンバー
	public String UPC                   = new String(""); // デバイスのUniversal Product Code
	// DLNADOC
	public String[] X_DLNADOC           = new String[0];
	public String X_DLNACAP             = new String(""); // サポートCAP一覧
	public String X_AvPhysicalUnitInfo  = new String("");
	public String X_AvServerInfo        = new String("");
	public IconInfo[] IconList          = new IconInfo[0];

	/**
	 * Package-private, so code outside this package can't construct one.
	 */
	DeviceInfo() {}
}
