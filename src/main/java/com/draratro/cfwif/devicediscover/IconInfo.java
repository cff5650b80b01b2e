/*
 * One entry of DeviceInfo.IconList; unset sizes stay 0 and unset strings empty.
 */
package com.draratro.cfwif.devicediscover;

public class IconInfo {
	public String Mimetype = new String(""); // マイムTYPE
	public int Width       = 0; // 横ピクセルサイズ
	public int Height      = 0; // 縦ピクセルサイズ
	public int Depth       = 0; // bit数
	public String URL      = new String(""); // アイコンURL

	IconInfo() {}
}
