// Stand-in for BluetoothKit (com.inuker.bluetooth.library, served by no registry here): the answer to a write.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {

    void onResponse(int code);
}
