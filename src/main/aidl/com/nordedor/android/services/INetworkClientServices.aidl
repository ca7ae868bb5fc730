package com.nordedor.android.services;

import com.nordedor.android.services.INetworkClientServicesCallback;

interface INetworkClientServices {
    void addListener(INetworkClientServicesCallback newListener);
    void shutdownClient();
    boolean isManualServer();
    void setManualServer(boolean newmanual);
    String getServer();
    void setServer(String newServer);
    void enableClient(boolean newState);
    boolean isConnected();
    void sendData(String data);
    void flashNotification(String mode, int timing);
}
