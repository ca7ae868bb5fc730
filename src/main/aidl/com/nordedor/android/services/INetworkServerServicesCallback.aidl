package com.nordedor.android.services;

interface INetworkServerServicesCallback {
}
