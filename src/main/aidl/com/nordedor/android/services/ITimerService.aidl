package com.nordedor.android.services;

import com.nordedor.android.services.ITimerServiceCallback;

interface ITimerService {
    long startWindowTimer(long started, int interval);
    void stopWindowTimer();
    boolean isWindowRunning();
    long startFlightTimer(long started, int interval);
    void stopFlightTimer();
    boolean isFlightRunning();
    void addListener(ITimerServiceCallback newListener);
    void shutdown();
}
