package com.nordedor.android.services;

interface INetworkClientServicesCallback {
    void networkEvent(String event, String from, long time, String data);
    void serverDiscovered(String server);
}
