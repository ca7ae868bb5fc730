package com.nordedor.android.services;

interface ITimerServiceCallback {
    void windowUpdated(long elapsed, long time);
    void flightUpdated(long elapsed, long time);
}
