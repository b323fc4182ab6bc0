// Stand-in for BluetoothKit (com.inuker.bluetooth.library, served by no registry here): told when a device connects (16)
// or disconnects (32).
package com.inuker.bluetooth.library.connect.listener;

public interface BleConnectStatusListener {

    void onConnectStatusChanged(String mac, int status);
}
