// Stand-in for BluetoothKit (com.inuker.bluetooth.library, served by no registry here): the library's log.
package com.inuker.bluetooth.library.utils;

import android.util.Log;

public class BluetoothLog {

    public static void d(String msg) {
        Log.d("BluetoothKit", msg);
    }
}
