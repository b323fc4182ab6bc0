// Stand-in for BluetoothKit (com.inuker.bluetooth.library, served by no registry here): the answer to indicate, then
// each notification.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {

    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
