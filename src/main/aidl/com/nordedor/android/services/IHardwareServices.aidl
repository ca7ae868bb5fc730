package com.nordedor.android.services;

import com.nordedor.android.services.IHardwareServicesCallback;

interface IHardwareServices {
    void addListener(IHardwareServicesCallback listener);
    void vibrate(long milliseconds);
    float getLightMax();
    float getLightReading();
    int getLightPercent();
    boolean isMotionSensorRunning();
    boolean setMotionSensorRunning(boolean running);
    int getLaunchSensitivity();
    void setLaunchSensitivity(int sensitivity);
    int getLandingSensitivity();
    void setLandingSensitivity(int sensitivity);
    void setFlying(boolean flying);
    boolean isFlying();
    boolean isEnableMotion();
    void setEnableMotion(boolean enabled);
    boolean isUseMotionWhenScreenOff();
    void setUseMotionWhenScreenOff(boolean use);
    String getAccellerometerStats();
}
