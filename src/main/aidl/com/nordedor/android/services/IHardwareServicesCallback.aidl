package com.nordedor.android.services;

interface IHardwareServicesCallback {
    void launchTriggered(long time);
    void landTriggered(long time);
    boolean isFlying();
}
