// Stand-in for BluetoothKit (com.inuker.bluetooth.library, served by no registry here): a connected device's services.
package com.inuker.bluetooth.library.model;

public class BleGattProfile {
}
