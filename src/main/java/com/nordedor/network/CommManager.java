package com.nordedor.network;

import android.content.Context;

import com.nordedor.f3k.Contest;

/**
 * Sends the contest clock to a connected Bluetooth clock (a device that answered CLOCK*), one line
 * per call: "T<seconds>;<red>;<green>;<blue>;<light percent>*\n".
 */
public class CommManager {

	public static void sendCommPortTimeMessage(int seconds, int lightPercent, int[] rgb, Contest contest, Context context) {
		if (!BluetoothManager.isConnected() || !BluetoothManager.isClock())
			return;
		BluetoothManager.sendBluetoothMessage("T" + seconds + ";" + rgb[0] + ";" + rgb[1] + ";" + rgb[2] + ";"
				+ lightPercent + "*\n", context);
	}
}
