/*
 * Stand-in for the altimeter's settings class (org.openaltimeter), which cannot be had here.
 * It holds only what this app calls, and lays the settings out in its own little-endian byte
 * form: V6 ends after additionalLog, V7 adds BTPower and sinkAlarm. Each choice is stored as the
 * position in its list.
 */
package org.openaltimeter.settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Settings {
	public static final int SETTINGS_SIZE_V6 = 4 + 4 + 4 + 4 + 6;
	public static final int SETTINGS_SIZE_V7 = SETTINGS_SIZE_V6 + 1 + 4;

	public int logIntervalMS;
	public float heightUnits;
	public float lowVoltageThreshold;
	public float batteryMonitorCalibration;
	public int batteryType;
	public boolean sensitive;
	public boolean audiovario;
	public int midPositionAction;
	public int onPositionAction;
	public int additionalLog;
	public int BTPower;
	public int sinkAlarm;

	public Settings(byte[] data, String version) {
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		logIntervalMS = b.getInt();
		heightUnits = b.getFloat();
		lowVoltageThreshold = b.getFloat();
		batteryMonitorCalibration = b.getFloat();
		batteryType = b.get();
		sensitive = b.get() != 0;
		audiovario = b.get() != 0;
		midPositionAction = b.get();
		onPositionAction = b.get();
		additionalLog = b.get();
		if ("V7".equals(version) && data.length >= SETTINGS_SIZE_V7) {
			BTPower = b.get();
			sinkAlarm = b.getInt();
		}
	}

	public byte[] toByteArray(String version) {
		ByteBuffer b = ByteBuffer.allocate("V7".equals(version) ? SETTINGS_SIZE_V7 : SETTINGS_SIZE_V6)
				.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(logIntervalMS).putFloat(heightUnits).putFloat(lowVoltageThreshold).putFloat(batteryMonitorCalibration);
		b.put((byte) batteryType).put((byte) (sensitive ? 1 : 0)).put((byte) (audiovario ? 1 : 0));
		b.put((byte) midPositionAction).put((byte) onPositionAction).put((byte) additionalLog);
		if ("V7".equals(version))
			b.put((byte) BTPower).putInt(sinkAlarm);
		return b.array();
	}

	public int parseBatteryTypeByte(int position) {
		return position;
	}

	public int batteryTypeToByte(int batteryType) {
		return batteryType;
	}

	public int parseActionByte(int position) {
		return position;
	}

	public int actionToByte(int action) {
		return action;
	}

	public int parseAdditionalLogByte(int position) {
		return position;
	}

	public int logToByte(int log) {
		return log;
	}

	public int parsePowerByte(int position) {
		return position;
	}

	public int powerToByte(int power) {
		return power;
	}
}
