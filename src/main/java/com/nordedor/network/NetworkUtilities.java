package com.nordedor.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtilities {

	/**
	 * The Wi-Fi subnet's broadcast address from the DHCP lease, or the loopback broadcast
	 * 127.255.255.255 when there is no Wi-Fi address. No name lookup is done.
	 */
	public static InetAddress getBroadcastAddress(Context context) {
		int broadcast = 0xFFFFFF7F; // 127.255.255.255, little-endian like DhcpInfo
		if (context != null) {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;
			if (dhcp != null && dhcp.ipAddress != 0) {
				broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			}
		}
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> (k * 8)) & 0xFF);
		try {
			return InetAddress.getByAddress(quads);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
