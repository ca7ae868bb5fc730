package com.nordedor.android.services;

import com.nordedor.android.services.INetworkServerServicesCallback;

interface INetworkServerServices {
    void addListener(INetworkServerServicesCallback newListener);
    void startServer(boolean startListening, int tcpport, int discoveryport);
    void shutdownServer();
    boolean isListening();
    void sendToAll(String data);
    String[] getClients();
}
